/*
 * One promo page: its layout comes from getLayoutResID, and its purchase image asks the hosting
 * PromoActivity to buy the clock widget and then records the click.
 */
package syvavo.football.market;

import android.view.View;
import android.widget.ImageView;

import syvavo.dortmund.R;

/**
 * Promo page for the clock widget purchase.
 */
public class PromoClockAppWidgetPageFragment extends PromoPageFragment {

    @Override
    protected int getLayoutResID() {
        return R.layout.promo_clockappwidget_layout;
    }
    
    @Override
    protected void onBindView(View rootView) {
        super.onBindView(rootView);
        
        // The cast requires the fragment to be hosted by a PromoActivity; the activity is captured
        // here so the click handler uses the one present when the view was bound.
        final PromoActivity promoActivity = (PromoActivity) getActivity();
        ImageView imageView = (ImageView) rootView.findViewById(R.id.purchase_clock_widget);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product id is the same string as MarketInfo.ITEM_CLOCK_WIDGET, which
                // updatePurchaseState looks for among the owned items.
                promoActivity.attemptPurchase("lwpdortmund_gwallet_clock_widget");
                promoActivity.trackEvent("Click Purchase Button", "click purchase clock widget");
            }
        });
        
    }
}

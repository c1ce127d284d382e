/*
 * Promo page whose purchase image asks the hosting PromoActivity to buy the sounds item and then
 * records the click under the purchase-button category.
 */
package syvavo.football.market;

import android.view.View;
import android.widget.ImageView;

import syvavo.dortmund.R;

/**
 * Promo page for the sounds widgets and notifications purchase.
 */
public class PromoNotificationsPageFragment extends PromoPageFragment {

    @Override
    protected int getLayoutResID() {
        return R.layout.promo_notifications_layout;
    }
    
    @Override
    protected void onBindView(View rootView) {
        super.onBindView(rootView);
        
        // The cast needs a PromoActivity host; the activity is captured once so the handler uses
        // the one present when the view was bound.
        final PromoActivity promoActivity = (PromoActivity) getActivity();
        ImageView imageView = (ImageView) rootView.findViewById(R.id.purchase_notifications);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same string as MarketInfo.ITEM_SOUNDS, which sets the
                // sounds-and-notifications flag once Market reports the item owned.
                promoActivity.attemptPurchase("lwpdortmund_gwallet_sounds");
                promoActivity.trackEvent("Click Purchase Button", "click purchase sounds widgets and notifications");
            }
        });
        
    }
}

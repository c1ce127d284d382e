/*
 * Promo page for the sounds purchase: binding makes the purchase image start that purchase on the
 * host PromoActivity and log a click event.
 */
package syvavo.football.market;

import android.view.View;
import android.widget.ImageView;

import syvavo.dortmund.R;

public class PromoSoundsPageFragment extends PromoPageFragment {

    @Override
    protected int getLayoutResID() {
        return R.layout.promo_sounds_layout;
    }
    
    @Override
    protected void onBindView(View rootView) {
        super.onBindView(rootView);
        
        final PromoActivity promoActivity = (PromoActivity) getActivity();
        ImageView imageView = (ImageView) rootView.findViewById(R.id.purchase_sounds);
        // setOnClickListener replaces any earlier handler, so repeated onBindView calls leave
        // exactly one, using the activity captured at that bind.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoActivity.attemptPurchase("lwpdortmund_gwallet_sounds");
                promoActivity.trackEvent("Click Purchase Button", "click purchase sounds widgets and notifications");
            }
        });

    }
}

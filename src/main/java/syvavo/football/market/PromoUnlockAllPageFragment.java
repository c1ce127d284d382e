/*
 * Promo page for the unlock-all purchase, which is also the default page in
 * PromoPageFragment.getClassForType; binding makes its purchase image start that purchase and log
 * the click.
 */
package syvavo.football.market;

import android.view.View;
import android.widget.ImageView;

import syvavo.dortmund.R;

public class PromoUnlockAllPageFragment extends PromoPageFragment {
    
    @Override
    protected int getLayoutResID() {
        return R.layout.promo_unlockall_layout;
    }

    @Override
    protected void onBindView(View rootView) {
        super.onBindView(rootView);
        
        final PromoActivity promoActivity = (PromoActivity) getActivity();
        ImageView imageView = (ImageView) rootView.findViewById(R.id.purchase_unlock_all);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase is started before the analytics event is sent, and both go through
                // the host PromoActivity.
                promoActivity.attemptPurchase("lwpdortmund_gwallet_unlock_all");
                promoActivity.trackEvent("Click Purchase Button", "click purchase unlock all");
            }
        });

    }}

/*
 * Promo page whose image opens, through the hosting PromoActivity, the address held in the
 * market_keyboard_url string resource, and then records the click.
 */
package syvavo.football.market;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import syvavo.dortmund.R;

/**
 * Promo page for the keyboard app: it sells nothing here and opens the keyboard's store page.
 */
public class PromoKeyboardPageFragment extends PromoPageFragment {

    @Override
    protected int getLayoutResID() {
        return R.layout.promo_keyboard_layout;
    }
    
    @Override
    protected void onBindView(View rootView) {
        super.onBindView(rootView);
        
        // The cast requires a PromoActivity host, and the activity is captured once for the click
        // handler below.
        final PromoActivity promoActivity = (PromoActivity) getActivity();
        ImageView imageView = (ImageView) rootView.findViewById(R.id.purchase_keyboard);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the parsed address lets the system pick the app that shows it;
                // nothing is bought here, so no MarketInfo flag changes because of this page.
                promoActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promoActivity.getString(R.string.market_keyboard_url))));
                // The click is tracked after the activity is started, under the same category that
                // the purchase pages use.
                promoActivity.trackEvent("Click Purchase Button", "click keyboard store page");
            }
        });
        
    }
}

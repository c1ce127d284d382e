/*
 * Untitled screen that registers the app context, records a first-run tracking event with a new
 * analytics tracker, and shows the upsell layout.
 */
package syvavo.football.market;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import syvavo.dortmund.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.AppContext;

public class UpsellActivity extends Activity {
    private Tracker tracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first so that AppContext.getContext() below returns this activity when it is passed
        // to Tracking.
        AppContext.setContext(this);
        // Window features must be requested before any content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("NULL");
        Tracking.trackFirstRun(AppContext.getContext(), tracker,
                        null);

        setContentView(R.layout.upsell_layout);

        Button urlButton = (Button) findViewById(R.id.upsell_button);
        urlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}

/*
 * Configuration screen for a widget. It reads the widget id and the launched flag from the intent,
 * sets a cancelled result in advance, and shows a layout with OK and Cancel buttons. OK calls
 * updateAppWidget, which sets RESULT_OK and starts the widget's service with the values the
 * subclass supplies. Both buttons call onFinish before closing.
 */
package syvavo.football.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseWallpaperSettingsActivity;

/**
 * Baseline configuration activity for an app widget
 */

public abstract class RemoteViewsAppWidgetConfigurationActivity extends BaseWallpaperSettingsActivity
{
    /**
     * Stays 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, when the intent has no extras.
     */
    protected int widgetID = 0;

    protected int getConfigurationActivityLayoutResourceID()
    {
        return AppContext.getResourceID("baseappwidget_configurationactivity", "layout");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        boolean launched = false;

        if (extras != null)
        {
            widgetID = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            launched = extras.getBoolean("appWidgetLaunched", false);
        }

        // Presetting RESULT_CANCELED with the id means that leaving without pressing OK tells the
        // host not to keep the new widget.
        if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            final Intent resultValue = new Intent();
            resultValue.putExtra("appWidgetId", widgetID);
            setResult(RESULT_CANCELED, resultValue);
        }
        else
        {
            setResult(RESULT_CANCELED);
            onFinish();
            finish();
        }

        // Set only when the widget itself opened this screen, so that screen can show the widget's
        // current settings.
        if (launched)
        {
            initializeFromExistingAppWidget(intent);
        }

        setContentView(getConfigurationActivityLayoutResourceID());

        final View okButton = findViewById(AppContext.getResourceID("baseappwidget_configurationactivity_ok_button",
                "id"));
        final View cancelButton = findViewById(AppContext.getResourceID("baseappwidget_configurationactivity_cancel_button",
                "id"));

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                updateAppWidget();
                onFinish();
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onFinish();
                finish();
            }
        });
    }

    protected abstract void initializeFromExistingAppWidget(Intent intent);

    protected void onFinish()
    {}

    protected abstract Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass();

    protected abstract void setAppWidgetUpdateIntentValues(Intent intent);

    protected void updateAppWidget()
    {
        if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            final Intent resultValue = new Intent();
            final Intent intent = new Intent(AppContext.getContext(), getAppWidgetServiceClass());
            resultValue.putExtra("appWidgetId", widgetID);
            intent.putExtra("appWidgetId", widgetID);
            setResult(RESULT_OK, resultValue);

            setAppWidgetUpdateIntentValues(intent);
            startService(intent);

            // Resetting the id makes any later call do nothing, so the result and the update are
            // sent at most once.
            widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }
}

/*
 * Abstract base for one home-screen widget instance, driven by a service: subclasses name the
 * service and configuration activity classes and supply the tap handlers and views. Taps arrive
 * through PendingIntents aimed at the service. processClick tells single from double taps by
 * delaying the single-tap intent for the double-click window and cancelling it if a second tap
 * comes first, using the shared singleClickRunnable and lastWidgetClickTime fields. Updates and
 * configuration are requested by sending intents tagged with the widget id. The inner
 * CustomTextBitmap renders text into a bitmap that is then placed into a RemoteViews image view.
 */
package syvavo.football.appwidget;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;

/**
 * An app widget base class!
 */

public abstract class RemoteViewsAppWidget
{
    /**
     * Draws text into its own ARGB bitmap. The paint state persists between calls, and rotate
     * changes the canvas for every later draw, because the canvas is never saved or restored.
     */
    public class CustomTextBitmap
    {
        final Bitmap bitmap;
        final Canvas canvas;
        final Paint paint;

        public CustomTextBitmap(final int w, final int h, final boolean debug)
        {
            super();

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setStyle(Style.FILL);
            paint.setColor(0xFFFFFFFF);
            // The starting text size equals the bitmap height in pixels, so a 64-pixel-high bitmap
            // starts with 64-pixel text centred on x.
            paint.setTextSize(h);
            paint.setTextAlign(Align.CENTER);

            // In debug mode a red 10-pixel outline is drawn around the bitmap before any text, so
            // the drawing area is visible.
            if (debug)
            {
                final Paint outlinePaint = new Paint();
                outlinePaint.setStyle(Style.STROKE);
                outlinePaint.setStrokeWidth(10);
                outlinePaint.setColor(0xFFFF0000);
                canvas.drawRect(0, 0, w, h, outlinePaint);
            }
        }

        public void setTextColor(final int color)
        {
            paint.setColor(color);
        }

        public void setTextSize(final float textSize)
        {
            paint.setTextSize(textSize);
        }

        public void setTextAlign(final Align align)
        {
            paint.setTextAlign(align);
        }

        public void setAlpha(final int alpha)
        {
            paint.setAlpha(alpha);
        }

        public void setTypeface(final Typeface typeFace)
        {
            // A null typeface is ignored, so the current one stays in effect.
            if (typeFace != null)
                paint.setTypeface(typeFace);
        }

        public void rotate(final float degrees, final float px, final float py)
        {
            canvas.rotate(degrees, px, py);
        }

        public void drawText(final String text, final float x, final float y)
        {
            canvas.drawText(text, x, y, paint);
        }

        public void drawText(final String text, final float x, final float y, final int color, final float textSize,
                final Align align, final Typeface typeFace)
        {
            // Saves the paint settings and restores them after drawing, so the overrides apply to
            // this one string only. The restored colour also brings back the old alpha, which
            // lives in the colour's top byte.
            final int oldColor = paint.getColor();
            final float oldTextSize = paint.getTextSize();
            final Align oldAlign = paint.getTextAlign();
            final Typeface oldTypeface = paint.getTypeface();

            paint.setColor(color);
            paint.setTextSize(textSize);
            paint.setTextAlign(align);

            if (typeFace != null)
                paint.setTypeface(typeFace);

            drawText(text, x, y);

            paint.setColor(oldColor);
            paint.setTextSize(oldTextSize);
            paint.setTextAlign(oldAlign);
            paint.setTypeface(oldTypeface);
        }

        public void drawText(final String text, final float x, final float y, final int color, final float textSize,
                final Align align, final Typeface typeFace, final int alpha)
        {
            final int oldAlpha = paint.getAlpha();
            paint.setAlpha(alpha);

            // Replaces the colour's alpha byte with the given alpha, so alpha should be 0 to 255.
            // Example: colour 0xFF00FF00 with alpha 0x80 gives 0x8000FF00.
            drawText(text, x, y, (color & 0x00FFFFFF) | (alpha << 24), textSize, align, typeFace);

            paint.setAlpha(oldAlpha);
        }

        public void getTextBounds(final String text, final Rect bounds)
        {
            // Measures the whole string with the current paint, so text must not be null.
            paint.getTextBounds(text, 0, text.length(), bounds);
        }

        /**
         * Measures as if the given size and typeface were set, then restores the previous paint
         * settings.
         */
        public void getTextBounds(final String text, final float textSize, final Typeface typeFace, final Rect bounds)
        {
            final float oldTextSize = paint.getTextSize();
            final Typeface oldTypeface = paint.getTypeface();

            paint.setTextSize(textSize);

            if (typeFace != null)
                paint.setTypeface(typeFace);

            getTextBounds(text, bounds);

            paint.setTextSize(oldTextSize);
            paint.setTypeface(oldTypeface);
        }

        public void setToImageView(final RemoteViews views, final int viewId)
        {
            views.setImageViewBitmap(viewId, bitmap);
        }
    }

    public interface RemoteViewsAppWidgetAddIntentExtras
    {
        void addExtras(Intent intent);
    }

    /**
     * Window in milliseconds within which a second tap counts as a double tap. It is also the
     * delay before a pending single tap fires.
     */
    private static final long DOUBLE_CLICK_MS = 500;
    protected boolean enabled = true;
    protected RemoteViewsService.RemoteViewsFactory remoteViewsFactory;
    /**
     * Non-null while a single-tap intent is scheduled and has not yet fired or been cancelled.
     */
    protected Runnable singleClickRunnable = null;
    /**
     * Starts at 0, so the first tap is always far outside the window and is treated as a possible
     * single tap.
     */
    protected long lastWidgetClickTime = 0;

    protected final int widgetID;

    public RemoteViewsAppWidget(final int widgetID)
    {
        this.widgetID = widgetID;
    }

    public int getWidgetID()
    {
        return widgetID;
    }

    /**
     * Links the factory back to this widget so it forwards collection calls here. Passing null
     * only clears the link, which the factory's onDestroy does.
     */
    public void setRemoteViewsFactory(final RemoteViewsAppWidgetRemoteViewsFactory factory)
    {
        remoteViewsFactory = factory;

        if (factory != null)
            factory.setAppWidget(this);

        SysLog.writeV("WIDGET: Setting remote views factory!");
    }

    public abstract void update(RemoteViewsAppWidgetService service, long currentTimeMS);

    public abstract void updateView(RemoteViewsAppWidgetService service, long currentTimeMS);

    public void processClick(final RemoteViewsAppWidgetService service, final String action)
    {
        final long currentTime = System.currentTimeMillis();
        // A non-empty single-click action means this action supports double taps. An empty one
        // means the tap is handled at once.
        final String singleClickAction = service.getSingleClickActionForClickAction(action);

        if (!TextUtils.isEmpty(singleClickAction))
        {
            // Example with the 500 ms window: a tap at t=0 schedules the single-tap intent for
            // t=500. A second tap at t=300 gives 300 <= 500, so the pending intent is cancelled
            // and the double tap is handled instead.
            if (currentTime - lastWidgetClickTime <= getDoubleClickMS())
            {
                if (singleClickRunnable != null)
                {
                    service.cancelDelayedTask(singleClickRunnable);
                    singleClickRunnable = null;
                }

                handleDoubleClick(action);
            }
            else
            {
                // A tap outside the window while a single tap is still pending schedules nothing
                // new, so only one delayed intent exists at a time.
                if (singleClickRunnable == null)
                {
                    final Intent singleClickIntent = new Intent(singleClickAction);
                    singleClickIntent.putExtra("appWidgetId", widgetID);

                    singleClickRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The delayed intent is fed back through the service's onStartCommand,
                            // as if it had arrived from the system.
                            service.onStartCommand(singleClickIntent, 0, 0);
                        }
                    };

                    service.sendDelayedTask(singleClickRunnable, getDoubleClickMS());
                }
            }
        }
        else
        {
            if (singleClickRunnable != null)
            {
                service.cancelDelayedTask(singleClickRunnable);
                singleClickRunnable = null;
            }

            processSingleClick(service, action);
        }

        // Updated on every tap, including double taps, so a third tap within 500 ms of the second
        // is again treated as a double tap.
        lastWidgetClickTime = currentTime;
    }

    public void processSingleClick(final RemoteViewsAppWidgetService service, final String action)
    {
        // Clearing the pending runnable here lets the next tap schedule a fresh single-tap intent.
        singleClickRunnable = null;
        handleSingleClick(action);
    }

    public void enable(final RemoteViewsAppWidgetService service)
    {
        if (!enabled)
            enabled = true;
    }

    public void disable(final RemoteViewsAppWidgetService service)
    {
        if (enabled)
        {
            // Cancels a pending single tap so it does not fire after the widget is disabled.
            if (singleClickRunnable != null)
            {
                service.cancelDelayedTask(singleClickRunnable);
                singleClickRunnable = null;
            }

            enabled = false;
        }
    }

    protected void updateAppWidget()
    {
        updateAppWidget(null);
    }

    /**
     * These defaults describe an empty collection. Subclasses override them to supply items
     * through the linked factory.
     */
    public RemoteViews getViewAt(final int position)
    {
        return null;
    }

    public RemoteViews getLoadingView()
    {
        return null;
    }

    public void onDataSetChanged()
    {}

    public int getCount()
    {
        return 0;
    }

    /**
     * Asks the service to refresh this widget by starting it with the update action and the widget
     * id. Extras are added last, so they can overwrite the id.
     */
    protected void updateAppWidget(final RemoteViewsAppWidgetAddIntentExtras extras)
    {
        final Intent intent = new Intent(AppContext.getContext(), getAppWidgetServiceClass());
        intent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
        intent.putExtra("appWidgetId", widgetID);

        if (extras != null)
            extras.addExtras(intent);

        AppContext.getContext().startService(intent);
    }

    protected void launchAppWidgetConfigurationActivity()
    {
        launchAppWidgetConfigurationActivity(null);
    }

    protected void launchAppWidgetConfigurationActivity(final RemoteViewsAppWidgetAddIntentExtras extras)
    {
        final Intent intent = new Intent(AppContext.getContext(), getAppWidgetConfigurationActivityClass());
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", widgetID);
        // Tells the configuration activity to load the settings of this existing widget rather
        // than a new placement.
        intent.putExtra("appWidgetLaunched", true);

        // Subclass values are written before the caller's extras, so the extras win when keys
        // clash.
        setAppWidgetValuesForConfigurationActivity(intent);

        if (extras != null)
            extras.addExtras(intent);

        AppContext.getContext().startActivity(intent);
    }

    protected abstract Class<? extends RemoteViewsAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass();

    protected long getDoubleClickMS()
    {
        return DOUBLE_CLICK_MS;
    }

    protected abstract void handleDoubleClick(String action);

    protected abstract void handleSingleClick(String action);

    protected abstract void setAppWidgetValuesForConfigurationActivity(Intent intent);

    protected PendingIntent getAppWidgetClickIntent(final String action)
    {
        return getAppWidgetClickIntent(action, null);
    }

    /**
     * Returns null for a null or empty action. Otherwise it returns a PendingIntent that starts
     * the service with the action and the widget id.
     */
    protected PendingIntent getAppWidgetClickIntent(final String action,
            final RemoteViewsAppWidgetAddIntentExtras extras)
    {
        PendingIntent clickPendingIntent = null;

        if (!TextUtils.isEmpty(action))
        {
            final Intent clickIntent = new Intent(AppContext.getContext(), getAppWidgetServiceClass());
            clickIntent.setAction(action);
            clickIntent.putExtra("appWidgetId", widgetID);

            if (extras != null)
                extras.addExtras(clickIntent);

            // Using the widget id as the request code keeps each widget's PendingIntents separate.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the latest values are sent.
            clickPendingIntent = PendingIntent.getService(AppContext.getContext(), widgetID, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return clickPendingIntent;
    }

    protected abstract Class<? extends RemoteViewsAppWidgetService> getAppWidgetServiceClass();
}

/*
 * Static holder of one Context set by setContext, with helpers that look up strings, booleans and
 * raw streams by id or by name; every helper needs setContext to have run first, or it throws
 * NullPointerException.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;

/**
 * Holds the application context for code that has none of its own, and looks resources up in it,
 * by id or by name in the app's package.
 */
public class AppContext {
  private static Context context;

  public static void setContext(Context context) {
    // The application context outlives the activity or service passed in, so keeping it here does
    // not hold on to that component.
    AppContext.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public static Context getContext() {
    return context;
  }

  public static Resources getResources() {
    return context.getResources();
  }

  /** The id of the resource of that name and type in the app's package, 0 when there is none. */
  public static int getResourceID(String name, String type) {
    // getIdentifier returns 0 for an unknown name, and the by-name getters then throw
    // Resources.NotFoundException.
    return context.getResources().getIdentifier(name, type, context.getPackageName());
  }

  public static String getResourceString(int resId) {
    return context.getString(resId);
  }

  public static String getResourceString(String name) {
    return context.getString(getResourceID(name, "string"));
  }

  public static boolean getResourceBoolean(String name) {
    return context.getResources().getBoolean(getResourceID(name, "bool"));
  }

  public static InputStream openResourceRaw(int resId) {
    return context.getResources().openRawResource(resId);
  }
}

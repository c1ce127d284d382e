/*
 * Thin wrappers over android.util.Log that write verbose, debug and warning messages under one
 * fixed tag.
 */
package valrarix._engine30;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class SysLog {
  private static final String TAG = "valrarix";

  public static void writeV(String message) {
    Log.v(TAG, message);
  }

  public static void writeD(String message) {
    Log.d(TAG, message);
  }

  public static void writeW(String message) {
    Log.w(TAG, message);
  }
}

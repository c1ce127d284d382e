/*
 * Stateless static helpers. They make direct, native-order NIO buffers sized in elements for
 * passing arrays to GL, and copy arrays into them so they are ready to read. They also turn a read
 * of the GL frame buffer into an Android bitmap, and wrap queries to the package manager, the
 * alarm clock intent and the location service.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLES20;
import android.provider.AlarmClock;
import android.view.Display;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Helpers shared by the engine and the app: native-order buffers for GL, the display's rotation,
 * screenshots, installed packages, the alarm clock and the last known position.
 */
public class Utility {

  public static void logD(String message) {
    SysLog.writeD(message);
  }

  public static FloatBuffer newFloatBuffer(int count) {
    // The buffer is direct and native-ordered so GL can read it. count is in floats of 4 bytes
    // each, so three xyz vertices need newFloatBuffer(9).
    return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  public static IntBuffer newIntBuffer(int count) {
    return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
  }

  public static ShortBuffer newShortBuffer(int count) {
    return ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
  }

  /** Puts count values of the array, from offset on, into the buffer and rewinds it. */
  public static void putArrayToBuffer(float[] array, int offset, FloatBuffer buffer, int count) {
    // clear() first resets the position to 0 and the limit to the capacity, so earlier contents or
    // a smaller limit cannot cut the put short. count must not exceed the capacity.
    buffer.clear();
    buffer.put(array, offset, count);
    // Rewinds to 0 for the reader. The limit stays at the capacity, not at count.
    buffer.position(0);
  }

  public static void putArrayToBuffer(short[] array, int offset, ShortBuffer buffer, int count) {
    buffer.clear();
    buffer.put(array, offset, count);
    buffer.position(0);
  }

  public static int getDisplayRotation(Display display) {
    return display.getRotation();
  }

  /** Reads the given rectangle of the current GL frame buffer into a bitmap, top row first. */
  public static Bitmap glScreenshot(int x, int y, int width, int height) {
    IntBuffer pixels = newIntBuffer(width * height);
    // glReadPixels returns the bottom row first. The unpacking below takes R from the low byte,
    // which is how RGBA bytes read as a native-order int on a little-endian device.
    GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    int[] rgba = new int[width * height];
    pixels.get(rgba);
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = rgba[row * width + col];
        // Shifting with >>> keeps the alpha byte unsigned. The repack puts the channels in the
        // ARGB order that Bitmap expects.
        int r = p & 0xff, g = (p >> 8) & 0xff, b = (p >> 16) & 0xff, a = (p >>> 24);
        // Rows are written in reverse (height-1-row), so the bitmap's first row is the top of the
        // frame.
        argb[(height - 1 - row) * width + col] = (a << 24) | (r << 16) | (g << 8) | b;
      }
    }
    return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
  }

  public static boolean isPackageInstalled(Context context, String packageName) {
    try {
      // The call throws NameNotFoundException when the package is absent, and that is taken to
      // mean not installed.
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    }
    catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /** The intent that shows the alarm clock. */
  public static Intent getAlarmClockLaunchIntent(Context context) {
    return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
  }

  /** The last known position as [latitude, longitude]; 0.0 for both when there is none. */
  public static double[] getLastGPS(Context context) {
    double[] gps = new double[] { 0.0, 0.0 };
    LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    if (manager == null) {
      return gps;
    }
    Location newest = null;
    // Only enabled providers are asked, and the fix with the newest timestamp among them wins.
    for (String provider : manager.getProviders(true)) {
      try {
        Location location = manager.getLastKnownLocation(provider);
        if (location != null && (newest == null || location.getTime() > newest.getTime())) {
          newest = location;
        }
      }
      catch (SecurityException e) {
        // No location permission: no position.
      }
    }
    if (newest != null) {
      gps[0] = newest.getLatitude();
      gps[1] = newest.getLongitude();
    }
    return gps;
  }
}

/*
 * Drives a live wallpaper engine under Robolectric. The constructor attaches a wrapper that says
 * whether the engine is a preview, then calls onCreate, onSurfaceCreated, onSurfaceChanged at
 * 1080×1920 and onVisibilityChanged(true) in the order Android uses. The other methods replay
 * lifecycle, touch and offset events. Work posted to the engine's GL handler runs only when idle
 * or run drains its looper, so most methods end with idle. The static helpers read package-level
 * state of the renderer and Thing for tests in other packages.
 */
package valrarix._engine30;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper, the host's part of a live wallpaper that Robolectric can't do: gives the engine its
 * attached state (the wrapper that says whether it is a preview), calls its lifecycle with a
 * surface as Android does, and runs what its GL thread has due (frames as the fake clock moves).
 */
public class WallpaperHost {
  public static final int WIDTH = 1080, HEIGHT = 1920;
  private final BaseWallpaperService<?>.BaseWallpaperEngine engine;
  private final ShadowSurfaceView.FakeSurfaceHolder holder;

  public WallpaperHost(WallpaperService.Engine engine, boolean preview) throws Exception {
    // Throws ClassCastException for any engine that is not a BaseWallpaperEngine.
    this.engine = (BaseWallpaperService<?>.BaseWallpaperEngine) engine;
    Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    theUnsafe.setAccessible(true);
    Object unsafe = theUnsafe.get(null);
    // allocateInstance builds the wrapper without running any constructor, so all its fields hold
    // defaults and only mIsPreview is set next.
    Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
        Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
    ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
    // The engine answers isPreview through this field, so the preview flag must be in place before
    // onCreate.
    ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
    holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      // Backed by a SurfaceTexture so getSurface returns a real Surface; destroy releases it.
      final Surface surface = new Surface(new SurfaceTexture(0));
      @Override public Surface getSurface() { return surface; }
    };
    engine.onCreate(holder);
    engine.onSurfaceCreated(holder);
    engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT);
    engine.onVisibilityChanged(true);
    // Lets the GL thread finish its startup work before the test goes on.
    idle();
  }

  /** The surface goes and the engine is destroyed, as when the wallpaper is replaced. */
  public void destroy() {
    engine.onSurfaceDestroyed(holder);
    engine.onDestroy();
    // The surface is released last, after the engine has been told it is gone.
    holder.getSurface().release();
  }

  /** The surface goes and comes again, as when the screen turns off and on. */
  public void newSurface() {
    // No onSurfaceChanged follows, so the engine keeps the size it had.
    engine.onSurfaceDestroyed(holder);
    engine.onSurfaceCreated(holder);
    idle();
  }

  public static <T extends BaseRenderer> T renderer(BaseWallpaperService<T> service) {
    return service.renderer;
  }

  /** Waits until the GL thread has done what is due now. */
  public void idle() {
    // Runs only what is due now; delayed frames wait for run.
    shadowOf(engine.glHandler.getLooper()).idle();
  }

  /** Lets the time pass on the fake clock, running the frames that fall due. */
  public void run(long ms) {
    // Moves the looper's clock forward by ms and runs each frame that falls due on the way.
    shadowOf(engine.glHandler.getLooper()).idleFor(Duration.ofMillis(ms));
  }

  public void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, with metaState 0. The event is recycled after
    // delivery, so the engine must not keep it.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    engine.onTouchEvent(event);
    event.recycle();
  }

  /** A home-screen swipe to the offset (0 first screen, 1 last). */
  public void swipe(float xOffset) {
    // An x step of 0.25 means five home screens (offsets 0, 0.25, 0.5, 0.75, 1), with y fixed at
    // 0.5 and zero pixel offsets.
    engine.onOffsetsChanged(xOffset, 0.5f, 0.25f, 0.0f, 0, 0);
    idle();
  }

  public void setVisible(boolean visible) {
    engine.onVisibilityChanged(visible);
    idle();
  }

  public static float x(Thing thing) {
    return thing.origin.x;
  }

  public static float z(Thing thing) {
    return thing.origin.z;
  }
}

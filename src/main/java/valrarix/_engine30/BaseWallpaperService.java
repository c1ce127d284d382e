/*
 * Live wallpaper base that runs every renderer call on one GL thread. onCreate makes the renderer
 * and a HandlerThread, and each engine posts its surface, visibility, offset and sensor events to
 * that thread. The first surface creates the EGL display, the config and the OpenGL ES 2 context,
 * which all engines then share. Each engine owns its window surface and a frame loop that redraws
 * while the engine is visible. The service's onDestroy releases the renderer and the context on
 * the GL thread and then stops that thread.
 */
package valrarix._engine30;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;

/**
 * A live wallpaper drawn by one renderer, made by createRenderer() when the service is created.
 * The service has one GL thread and one EGL14 context, made for the first surface, so what the
 * renderer loads lives as long as the service; each engine draws to a window surface of its own.
 */
public abstract class BaseWallpaperService<T extends BaseRenderer> extends android.service.wallpaper.WallpaperService {
  /**
   * Created before the GL thread starts, and after that called only from tasks posted to that
   * thread.
   */
  protected T renderer;
  private Handler glHandler;
  private EGLDisplay eglDisplay;
  private EGLConfig eglConfig;
  /**
   * Service-wide and null until the first surface arrives; once it is set, later surfaces reuse
   * it.
   */
  private EGLContext eglContext;

  protected abstract T createRenderer();

  @Override public void onCreate() {
    super.onCreate();
    // Set before createRenderer so the renderer can look up resources through AppContext while it
    // is built.
    AppContext.setContext(this);
    renderer = createRenderer();
    HandlerThread thread = new HandlerThread("GL");
    thread.start();
    glHandler = new Handler(thread.getLooper());
  }

  /** The renderer is destroyed once, with the context that holds what it loaded. */
  @Override public void onDestroy() {
    // Posted behind every task the engines have already queued, so the renderer handles its last
    // events before onDestroy.
    glHandler.post(new Runnable() {
      public void run() {
        renderer.onDestroy();
        if (eglContext != null) {
          EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
          EGL14.eglDestroyContext(eglDisplay, eglContext);
          eglContext = null;
        }
        // quitSafely runs the messages already due and drops later ones, such as a pending frame,
        // and then ends the GL thread.
        glHandler.getLooper().quitSafely();
      }
    });
    // The service does not wait for the GL task, which finishes on the GL thread afterwards.
    super.onDestroy();
  }

  /**
   * Runs the renderer's hooks on the service's GL thread: the first surface gives the context
   * (onContextChangedInternal), each surface onSurfaceChanged; while visible (after onResume)
   * frames call onDrawFrame() at most getRenderFrequencyMax() times a second; hidden calls onPause().
   */
  public class BaseWallpaperEngine extends Engine {
    /**
     * Copied at construction, so the engine always posts to the thread the service made in
     * onCreate.
     */
    final Handler glHandler = BaseWallpaperService.this.glHandler;
    private EGLSurface eglSurface;
    private boolean visible;
    private SensorEventListener accelerometerListener;
    private OrientationEventListener orientationListener;

    /**
     * Each run draws one frame and reposts itself; it stops when the engine is hidden or has no
     * surface, until a visibility change or a new surface posts it again.
     */
    private final Runnable frame = new Runnable() {
      @Override public void run() {
        if (!visible || eglSurface == null)
          return;
        long start = SystemClock.uptimeMillis();
        // Made current with this engine's surface on every frame, because another engine may have
        // bound the shared context to its own surface.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        renderer.onDrawFrame();
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        // postAtTime uses the uptimeMillis clock, so the next frame is due a fixed time after this
        // one began: a maximum of 30 per second gives ceil(33.3) = 34 ms, and if drawing took
        // longer the next frame runs at once.
        glHandler.postAtTime(this, start + (long) Math.ceil(1000.0f / renderer.getRenderFrequencyMax()));
      }
    };

    @Override public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      // isPreview is read here on the engine's thread and passed by value to the GL task.
      final boolean preview = isPreview();
      glHandler.post(new Runnable() {
        public void run() {
          renderer.setPreview(preview);
        }
      });
    }

    @Override public void onSurfaceCreated(final SurfaceHolder holder) {
      super.onSurfaceCreated(holder);
      glHandler.post(new Runnable() {
        public void run() {
          boolean first = eglContext == null;
          // Only the service's first surface builds the display, config and context; later engines
          // reuse them.
          if (first) {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
            eglConfig = renderer.getConfigChooser().chooseConfig(eglDisplay);
            // The attribute list asks for an OpenGL ES 2 context that shares with no other
            // context.
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
          }
          // Each engine gets its own window surface from the shared config, so each engine draws
          // separately.
          eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, holder.getSurface(), new int[] { EGL14.EGL_NONE }, 0);
          EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
          // Called only for a new context, after it has been made current with this surface, so
          // what the renderer loads goes into that context.
          if (first)
            renderer.onContextChangedInternal();
          // Cleared before reposting so a new surface never leaves two frame loops running.
          glHandler.removeCallbacks(frame);
          if (visible)
            glHandler.post(frame);
        }
      });
    }

    @Override public void onSurfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
      super.onSurfaceChanged(holder, format, width, height);
      glHandler.post(new Runnable() {
        public void run() {
          // Only width and height reach the renderer; the format is dropped.
          renderer.onSurfaceChanged(width, height);
        }
      });
    }

    /** Waits until the GL thread has let go of the surface, as Android asks. */
    @Override public void onSurfaceDestroyed(SurfaceHolder holder) {
      // The latch blocks this callback until releaseSurface has run on the GL thread, so no frame
      // draws to the surface after this returns.
      final CountDownLatch done = new CountDownLatch(1);
      glHandler.post(new Runnable() {
        public void run() {
          releaseSurface();
          done.countDown();
        }
      });
      try {
        done.await();
      }
      catch (InterruptedException e) {
        // An interrupt ends the wait early, but the flag stays set on the thread, and the surface
        // is handed back either way.
        Thread.currentThread().interrupt();
      }
      super.onSurfaceDestroyed(holder);
    }

    @Override public void onVisibilityChanged(final boolean visible) {
      super.onVisibilityChanged(visible);
      glHandler.post(new Runnable() {
        public void run() {
          // visible is read and written only on the GL thread; a repeated call with the same value
          // is ignored, so onResume and onPause alternate.
          if (visible == BaseWallpaperEngine.this.visible)
            return;
          BaseWallpaperEngine.this.visible = visible;
          glHandler.removeCallbacks(frame);
          if (visible) {
            renderer.onResume();
            // The frame loop starts right away instead of waiting for the next surface event.
            glHandler.post(frame);
          }
          else {
            renderer.onPause();
          }
        }
      });
    }

    @Override public void onOffsetsChanged(final float xOffset, final float yOffset, float xOffsetStep, float yOffsetStep,
        int xPixelOffset, int yPixelOffset) {
      glHandler.post(new Runnable() {
        public void run() {
          // Only the normalized offsets reach the renderer; the steps and pixel offsets are
          // dropped.
          renderer.onOffsetsChanged(xOffset, yOffset);
        }
      });
    }

    @Override public void onDestroy() {
      super.onDestroy();
      // Sensors are turned off on the engine's thread before the GL cleanup is queued, so no new
      // sensor events are posted after it.
      setAccelerometerEventsEnabled(false);
      setOrientationEventsEnabled(false);
      glHandler.post(new Runnable() {
        public void run() {
          // Clearing visible and the pending frame stops the loop; the shared context stays for
          // other engines and is destroyed only in the service's onDestroy.
          visible = false;
          glHandler.removeCallbacks(frame);
          releaseSurface();
        }
      });
    }

    /** Hands the accelerometer's gravity (low-pass filtered) and the rest of it to the renderer. */
    public void setAccelerometerEventsEnabled(boolean enabled) {
      SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      // Enabling again while a listener exists does nothing; on a device with no accelerometer the
      // listener is kept but never registered.
      if (enabled && accelerometerListener == null) {
        accelerometerListener = new SensorEventListener() {
          private final float[] gravity = new float[3];

          @Override public void onSensorChanged(SensorEvent event) {
            for (int i = 0; i < 3; i++)
              gravity[i] = 0.8f * gravity[i] + 0.2f * event.values[i];
            // New vectors are made for each event, so the GL task gets values that the next event
            // cannot change.
            final Vector3 g = new Vector3(gravity[0], gravity[1], gravity[2]);
            final Vector3 impulse = new Vector3(event.values[0] - g.x, event.values[1] - g.y, event.values[2] - g.z);
            glHandler.post(new Runnable() {
              public void run() {
                renderer.onAccelerometerChanged(g, impulse);
              }
            });
          }

          @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
          }
        };
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null)
          manager.registerListener(accelerometerListener, sensor, SensorManager.SENSOR_DELAY_GAME);
      }
      else if (!enabled && accelerometerListener != null) {
        manager.unregisterListener(accelerometerListener);
        accelerometerListener = null;
      }
    }

    /** Hands the device's orientation in degrees (0-359) to the renderer. */
    public void setOrientationEventsEnabled(boolean enabled) {
      if (enabled && orientationListener == null) {
        orientationListener = new OrientationEventListener(BaseWallpaperService.this) {
          @Override public void onOrientationChanged(final int orientation) {
            glHandler.post(new Runnable() {
              public void run() {
                renderer.onOrientationChanged(orientation);
              }
            });
          }
        };
        // enable starts delivery, and each reading is posted to the GL thread like the other
        // events.
        orientationListener.enable();
      }
      else if (!enabled && orientationListener != null) {
        orientationListener.disable();
        orientationListener = null;
      }
    }

    private void releaseSurface() {
      if (eglSurface == null)
        return;
      // The context is unbound from this surface before the surface is destroyed, but it stays
      // current on the thread and eglContext is kept.
      EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext);
      EGL14.eglDestroySurface(eglDisplay, eglSurface);
      eglSurface = null;
    }
  }
}

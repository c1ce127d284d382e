/*
 * Turns a monotonic clock, one that keeps counting through device sleep, into a per-frame delta
 * and a running total.
 */
package valrarix._engine30;

import android.os.SystemClock;

/**
 * Frame time in seconds: updateTime() once a frame sets the time since the last call (0 on the
 * first) and the time since the first call.
 */
public class GlobalTime {
  public float sTimeDelta;
  public float sTimeElapsed;
  private long lastNanos = -1;

  public void updateTime() {
    long now = SystemClock.elapsedRealtimeNanos();
    // Nanoseconds become seconds: calls 16,666,667 ns apart give a delta of about 0.0167 s.
    sTimeDelta = lastNanos < 0 ? 0.0f : (now - lastNanos) / 1e9f;
    sTimeElapsed += sTimeDelta;
    lastNanos = now;
  }
}

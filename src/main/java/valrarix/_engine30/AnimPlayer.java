/*
 * Tracks a fractional playback position, counted in frames from firstFrame, and maps it to the
 * frame to show, the next frame to blend into and the blend weight.
 */
package valrarix._engine30;

/**
 * Plays the frames firstFrame..lastFrame at fps frames a second, looping or stopping on the last,
 * and tells the frame to blend toward and by how much.
 */
public class AnimPlayer {
  private final int firstFrame;
  private final int lastFrame;
  private final float fps;
  private final boolean loop;
  private float position;

  public AnimPlayer(int firstFrame, int lastFrame, float fps, boolean loop) {
    this.firstFrame = firstFrame;
    this.lastFrame = lastFrame;
    this.fps = fps;
    this.loop = loop;
  }

  public void update(float timeDelta) {
    int count = lastFrame - firstFrame + 1;
    // For example, frames 10 to 13 at 24 fps, looped: count is 4, update(0.1) gives position 2.4,
    // so frame 12 blends 0.4 into 13; a second update(0.1) gives 4.8 % 4 = 0.8, which is frame 10.
    position += timeDelta * fps;
    if (loop)
      position %= count;
    else if (position > count - 1)
      position = count - 1;
  }

  public int getCurrentFrame() {
    return firstFrame + (int) position;
  }

  public int getBlendFrame() {
    int next = getCurrentFrame() + 1;
    // When not looping, position stops at count - 1, so the last frame blends into itself with an
    // amount of 0.
    if (next > lastFrame)
      return loop ? firstFrame : lastFrame;
    return next;
  }

  public float getBlendFrameAmount() {
    return position - (int) position;
  }
}

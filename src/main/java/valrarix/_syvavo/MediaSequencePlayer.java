package valrarix._syvavo;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays raw sound resources one after the other and reports when the last one has finished. A
 * stopped sequence is not reported.
 */
public class MediaSequencePlayer implements MediaPlayer.OnCompletionListener {

	public interface OnMediaSequenceCompleteListener {
		void onMediaSequenceComplete(MediaSequencePlayer player);
	}

	protected final Context context;
	private OnMediaSequenceCompleteListener listener = null;
	private MediaPlayer current = null;
	private int[] sequence = null;
	private int index = 0;

	public MediaSequencePlayer(Context context) {
		this.context = context;
	}

	public void setOnCompletionListener(OnMediaSequenceCompleteListener listener) {
		this.listener = listener;
	}

	/** Stops what is playing and plays the given raw resources in order. */
	public void play(int... rawResIds) {
		stop();
		sequence = rawResIds;
		index = -1;
		playNext();
	}

	public void stop() {
		release();
		sequence = null;
	}

	public boolean isPlaying() {
		return current != null;
	}

	/** The raw resource playing now, or 0. */
	protected int getPlayingResId() {
		return current != null ? sequence[index] : 0;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == current) {
			playNext();
		}
	}

	private void playNext() {
		release();
		while (++index < sequence.length) {
			// A sound that cannot be opened is skipped.
			current = MediaPlayer.create(context, sequence[index]);
			if (current != null) {
				current.setOnCompletionListener(this);
				current.start();
				return;
			}
		}
		sequence = null;
		if (listener != null) {
			listener.onMediaSequenceComplete(this);
		}
	}

	private void release() {
		if (current != null) {
			current.setOnCompletionListener(null);
			current.stop();
			current.release();
			current = null;
		}
	}
}

/*
 * Chooses which raw sound resources to play and passes their ids to the inherited play, one id for
 * the chant and two for an upsell.
 */
package syvavo.football;

import android.content.Context;

import java.util.Calendar;
import java.util.Random;

import syvavo.dortmund.R;
import valrarix._syvavo.MediaSequencePlayer;

/**
 * The app's sounds: the fan chant, and the store's upsell, a greeting for the time of day followed by
 * a random upsell line.
 */
public class DortmundMediaPlayer extends MediaSequencePlayer {
	/**
	 * Adding an id here widens the random pick with no other change, because the index is bounded
	 * by the array length.
	 */
	private static final int[] UPSELL_LINES = { R.raw.upsell_line1, R.raw.upsell_line2 };

	private final Random random = new Random();

	public DortmundMediaPlayer(Context context) {
		super(context);
	}

	public void playFanChant() {
		play(R.raw.fanchant);
	}

	/** Stops the fan chant; other sounds keep playing. */
	public void stopFanChant() {
		// The check makes this a no-op unless the chant is what is playing.
		if (getPlayingResId() == R.raw.fanchant) {
			stop();
		}
	}

	public void playRandomUpsell(Calendar time) {
		int hour = time.get(Calendar.HOUR_OF_DAY);
		// Hours 5 to 11 give the morning greeting, 12 to 17 the afternoon one, and everything else
		// (18 to 23 and 0 to 4) the evening one; e.g. hour 4 is evening.
		int greeting = hour >= 5 && hour < 12 ? R.raw.upsell_morning : hour >= 12 && hour < 18 ? R.raw.upsell_afternoon : R.raw.upsell_evening;
		play(greeting, UPSELL_LINES[random.nextInt(UPSELL_LINES.length)]);
	}
}

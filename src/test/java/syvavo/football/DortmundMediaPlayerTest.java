/*
 * Plays the fan chant through DortmundMediaPlayer on Robolectric's shadow media player and checks
 * that the completion listener hears of it exactly once. The shadow only knows media registered
 * with addMediaInfo, so the test registers the chant's raw resource URI with a length of 150 ms
 * and no preparation delay. The main looper's clock then drives playback to its end.
 */
package syvavo.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import syvavo.dortmund.R;
import valrarix._syvavo.MediaSequencePlayer;

@RunWith(RobolectricTestRunner.class)
public class DortmundMediaPlayerTest {

	@Test
	public void playsTheFanChantAndReportsCompletion() {
		Application app = RuntimeEnvironment.getApplication();
		// the host part: only the fan chant can be played, for 150 ms
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.fanchant),
				new ShadowMediaPlayer.MediaInfo(150, 0));
		// Collects every player the listener is called with, so the final check sees both how many
		// calls there were and which player was passed.
		final List<MediaSequencePlayer> completed = new ArrayList<MediaSequencePlayer>();
		DortmundMediaPlayer player = new DortmundMediaPlayer(app);
		player.setOnCompletionListener(new MediaSequencePlayer.OnMediaSequenceCompleteListener() {
			public void onMediaSequenceComplete(MediaSequencePlayer sequencePlayer) {
				completed.add(sequencePlayer);
			}
		});

		player.playFanChant();
		assertTrue(player.isPlaying());
		// 200 ms is more than the 150 ms length registered above, so playback ends and the
		// completion callback runs during this idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		assertFalse(player.isPlaying());
		// A one-element list holding the player itself means exactly one completion, reported with
		// this player as the sequence player.
		assertEquals(Collections.singletonList(player), completed);
	}
}

/*
 * Runs the live wallpaper service through WallpaperHost, with SceneGL installed as the GL. It
 * checks the sky and field for the time of day, the camera turn on home-screen swipes, and the
 * tappable ball. It also checks the fan chant toggle, frame pacing after a preview hands over to
 * the set wallpaper, the first-run upsell, and the SMS notification icon controlled by the
 * sounds-and-notifications purchase. Preferences and the local hour are set before start or across
 * a visibility change. host.run advances the wallpaper's clock by the given milliseconds and draws
 * the frames that fall in it. After each test the host and service are destroyed, the plain GL20
 * is reinstalled and the saved default zone is restored.
 */
package syvavo.football.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import phonecontent.PhoneContentProvider;
import syvavo.dortmund.R;
import syvavo.football.market.UpsellActivity;
import valrarix._engine30.Camera;
import valrarix._engine30.GL20;
import valrarix._engine30.Vector4;
import valrarix._engine30.WallpaperHost;
import valrarix._market.PlayHost;
import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("WallpaperPrefs", 0);
  /**
   * The inbox rows that newSms inserts into. Tests that use it register PhoneContentProvider under
   * the sms authority first.
   */
  private static final Uri INBOX = Uri.parse("content://sms/inbox");
  /**
   * Saved when the test object is created, so restore can put the zone back after localHour
   * changes it.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private SceneGL gl;
  private WallpaperService service;
  private WallpaperHost host;
  private IsolatedRenderer renderer;

  /**
   * Installed before each test, so every GL call the service makes is recorded.
   */
  @Before public void recordGL() {
    gl = new SceneGL();
    GL20.gl = gl;
  }

  /**
   * Without resetting GL20.gl, later code would keep logging into this SceneGL.
   */
  @After public void restore() {
    if (host != null)
      host.destroy();
    if (service != null)
      service.onDestroy();
    GL20.gl = new GL20();
    TimeZone.setDefault(zone);
  }

  /** Started as Android starts a live wallpaper; the host attaches its engine, shown. */
  private void start() throws Exception {
    service = Robolectric.setupService(WallpaperService.class);
    host = new WallpaperHost(service.onCreateEngine(), false);
    // Taken from the service so tests can read camera, ball and notification state directly.
    renderer = WallpaperHost.renderer(service);
  }

  /** Makes the local time that hour (it may tick on to the next while the test runs). */
  private static void localHour(int hour) {
    // offset is the number of hours to add to UTC. At 10 UTC, hour 13 gives (13 - 10 + 24) % 24 =
    // 3. At 20 UTC it gives 17, which becomes -7 below, so the zone stays within -11 to +12 hours.
    int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
    TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "test"));
  }

  /** Where the world point is on the screen, as [x, y] pixels. */
  private static float[] onScreen(Camera camera, float x, float y, float z) {
    // Projects with the camera's combined matrix, then divides by the fourth component to get
    // coordinates in -1..1. x maps to 0..WIDTH, and y is flipped because screen y grows downward;
    // for example (0, 0) lands at the screen centre.
    Vector4 p = new Vector4(x, y, z, 1.0f);
    camera.getMatProjCamera().vec4Multiply(p, p);
    p.divide(p.a);
    return new float[] { (p.x * 0.5f + 0.5f) * WallpaperHost.WIDTH, (0.5f - p.y * 0.5f) * WallpaperHost.HEIGHT };
  }

  /** An unread SMS comes in; the SMS check's next round, 10 s on, finds it. */
  private void newSms() {
    ContentValues unread = new ContentValues();
    unread.put("read", 0);
    app.getContentResolver().insert(INBOX, unread);
    host.run(10000);
  }

  private void tap(float[] at) {
    // Sends only a down event. Two in a row make the double tap the chant tests use.
    host.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
  }

  /** The ball's heights told by its drop shadow's shade (10 - z) / 10, frame after frame. */
  private List<Float> ballHeights() throws Exception {
    List<Float> heights = new ArrayList<Float>();
    String prefix = "u4 " + SceneGL.texture("dropshadow") + " ";
    for (String entry : gl.log)
      if (entry.startsWith(prefix))
        heights.add(10.0f - 10.0f * Float.parseFloat(entry.substring(prefix.length()).split(" ")[0]));
    // Clearing means each call sees only frames logged since the previous call.
    gl.log.clear();
    return heights;
  }

  @Test public void framesDrawTheStadiumTheCrowdAndTheSkyOfTheTimeOfDay() throws Exception {
    localHour(13);
    start();
    host.run(100);
    for (String texture : new String[] { "sky_day", "dortmund_field", "dortmund1", "dortmund4", "crowd_mask" })
      assertTrue(texture, gl.log.contains("draw " + SceneGL.texture(texture)));
    assertTrue("crowd sections drawn with the crowd picture", gl.log.contains("draw target"));

    // Hiding and showing the engine makes it pick up the new hour. The log is cleared afterwards,
    // so the night checks see only frames drawn at 23:00.
    host.setVisible(false);
    localHour(23);
    host.setVisible(true);
    gl.log.clear();
    host.run(100);
    assertTrue(gl.log.contains("draw " + SceneGL.texture("sky_night")));
    assertTrue(gl.log.contains("draw " + SceneGL.texture("dortmund_field_night")));
    assertFalse(gl.log.contains("draw " + SceneGL.texture("sky_day")));
  }

  @Test public void aHomeScreenSwipeTurnsTheCamera() throws Exception {
    start();
    host.run(100);
    assertEquals(0.0f, renderer.cameraPos.x, 0.01f);
    // Offsets 0 and 1 are the two ends of the home screens, and 3000 ms lets the camera finish
    // turning each time. The two ends must land mirror-image either side of x 0, each more than 10
    // from it.
    host.swipe(0.0f);
    host.run(3000);
    float left = renderer.cameraPos.x;
    host.swipe(1.0f);
    host.run(3000);
    assertTrue(left + " then " + renderer.cameraPos.x, Math.abs(left) > 10);
    assertEquals(-left, renderer.cameraPos.x, 0.1f);
  }

  @Test public void aTapShootsTheBallOnlyWhenInteractiveAndItFliesAndLands() throws Exception {
    prefs.edit().putBoolean("pref_interactive_ball", false).commit();
    start();
    host.run(3000);
    // The ball rests at world (0, 0, 1). Its screen spot is taken after 3000 ms, once the scene
    // camera has settled.
    float[] ball = onScreen(renderer.cameraScene, 0, 0, 1);
    // Drops heights logged so far, so only frames after the tap are read.
    ballHeights();
    tap(ball);
    host.run(1500);
    for (float z : ballHeights())
      assertEquals(1.0f, z, 0.05f);

    // The same running service picks up the change, and after 3000 ms more a tap launches the
    // ball.
    prefs.edit().putBoolean("pref_interactive_ball", true).commit();
    host.run(3000);
    ballHeights();
    tap(ball);
    host.run(1500);
    float highest = 0;
    for (float z : ballHeights())
      highest = Math.max(highest, z);
    assertTrue("flies " + highest, highest > 2.0f);
    // 5000 ms more lets it come back down to rest at height 1.
    host.run(5000);
    List<Float> landed = ballHeights();
    assertEquals(1.0f, landed.get(landed.size() - 1), 0.05f);
  }

  /** The players made from now on, the fan chant's media known and the sound effects on. */
  private List<MediaPlayer> chantPlayers() {
    // Gives ShadowMediaPlayer a 60 s duration for the raw fanchant resource, so a player using it
    // can be prepared and started.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.fanchant),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    // Collects every MediaPlayer created from here on, so tests see how many players the chant
    // used.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    prefs.edit().putBoolean("pref_soundfx", true).commit();
    return players;
  }

  @Test public void aDoubleTapWithSoundFXStartsTheFanChantAndAnotherStopsIt() throws Exception {
    List<MediaPlayer> players = chantPlayers();
    start();
    host.run(1000);
    // World (0, 90, 15) is on the stand, where a double tap toggles the chant.
    float[] stand = onScreen(renderer.cameraScene, 0, 90, 15);
    tap(stand);
    tap(stand);
    assertEquals(1, players.size());
    assertTrue(players.get(0).isPlaying());

    // After 1000 ms, a second double tap stops the same player and creates none.
    host.run(1000);
    tap(stand);
    tap(stand);
    assertFalse(players.get(0).isPlaying());
    assertEquals(1, players.size());
  }

  @Test public void setFromItsPreviewTheWallpaperKeepsDrawingAtTheCapAndItsChantPlays() throws Exception {
    localHour(13);
    List<MediaPlayer> players = chantPlayers();
    service = Robolectric.setupService(WallpaperService.class);
    // A preview engine and a shown engine are both created, and then the preview is destroyed, as
    // when the wallpaper is set from its preview. Only the shown engine's accelerometer listener
    // may remain registered.
    WallpaperHost preview = new WallpaperHost(service.onCreateEngine(), true);
    host = new WallpaperHost(service.onCreateEngine(), false);
    renderer = WallpaperHost.renderer(service);
    preview.destroy();
    assertEquals("the shown engine's accelerometer listener alone", 1, shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
    // Gives the shown engine a new surface and then runs 1000 ms of frames. With one sky draw per
    // frame, 29 to 31 draws means about 30 frames per second.
    host.newSurface();
    gl.log.clear();
    host.run(1000);
    int frames = gl.count("draw " + SceneGL.texture("sky_day"));
    assertTrue(frames + " frames", frames >= 29 && frames <= 31);

    float[] stand = onScreen(renderer.cameraScene, 0, 90, 15);
    tap(stand);
    tap(stand);
    assertTrue(players.get(0).isPlaying());
  }

  @Test public void theFirstRunOpensTheUpsellOnceAMomentAfterTheWallpaperIsSet() throws Exception {
    start();
    // Even after queued work runs, nothing has launched yet. The upsell is delayed and appears
    // only after one more second.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Intent upsell = shadowOf(app).getNextStartedActivity();
    assertEquals(UpsellActivity.class.getName(), upsell.getComponent().getClassName());
    // Builds the started intent into an UpsellActivity and checks that it shows its button.
    assertNotNull(Robolectric.buildActivity(UpsellActivity.class, upsell).setup().get().findViewById(R.id.upsell_button));

    host.destroy();
    // The first launch is remembered, so a new engine on the same service opens no second upsell.
    host = new WallpaperHost(service.onCreateEngine(), false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test public void withTheNotificationsPurchaseANewSmsShowsItsIconAndATapOpensMessaging() throws Exception {
    // Marks the upsell as already launched, so no upsell intent sits in the queue ahead of the
    // messaging intent read below.
    prefs.edit().putBoolean("pref_appwidgetsounds_and_notifications_purchased", true).putBoolean("pref_upsell_launched", true).commit();
    Robolectric.setupContentProvider(PhoneContentProvider.class, "sms");
    start();
    shadowOf(Looper.getMainLooper()).idle();
    newSms();
    // Cleared after the SMS round, so the icon draw checked below comes from the slide-in frames.
    gl.log.clear();
    shadowOf(Looper.getMainLooper()).idle();

    // 34 ms in, the icon is still more than 20 from its final x of 0. It is closer but not there
    // 340 ms later, and at 0 after 1000 ms more.
    host.run(34);
    float first = Math.abs(WallpaperHost.x(renderer.notificationSMS));
    host.run(340);
    float half = Math.abs(WallpaperHost.x(renderer.notificationSMS));
    assertTrue("slides in: " + first + " then " + half, first > 20 && half < first && half > 0);
    host.run(1000);
    assertEquals(0.0f, WallpaperHost.x(renderer.notificationSMS), 0.001f);
    assertTrue(gl.log.contains("draw " + SceneGL.texture("notify_icon_sms")));

    // World (3.5, 10, 10) in the notifications camera lies on the icon. The tap starts messaging
    // through a selector with CATEGORY_APP_MESSAGING and removes the notification.
    tap(onScreen(renderer.notificationsCamera, 3.5f, 10, 10));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_APP_MESSAGING));
    assertNull(renderer.notificationSMS);
  }

  @Test public void anUnpaidReturningUserWithTheStoreBoundGetsNoIconForANewSms() throws Exception {
    // firsttimetracked marks the user as returning, and the store is bound. With no purchase flag,
    // neither the 10 s round nor 1000 ms more produces an icon.
    prefs.edit().putBoolean("firsttimetracked", true).commit();
    PlayHost.bindStore(app);
    Robolectric.setupContentProvider(PhoneContentProvider.class, "sms");
    start();
    shadowOf(Looper.getMainLooper()).idle();
    newSms();
    shadowOf(Looper.getMainLooper()).idle();
    host.run(1000);
    assertNull(renderer.notificationSMS);
  }

  @Test public void withoutThePurchaseAPreferenceChangeAfterTheFirstRestoreLeavesTheChecksOff() throws Exception {
    Robolectric.setupContentProvider(PhoneContentProvider.class, "sms");
    start();
    shadowOf(Looper.getMainLooper()).idle();
    // pref_sms is switched on after startup's restore has run. Without the purchase this change
    // leaves the SMS check off, so no icon exists or is drawn.
    prefs.edit().putBoolean("pref_sms", true).commit();
    newSms();
    shadowOf(Looper.getMainLooper()).idle();
    host.run(1000);
    assertNull(renderer.notificationSMS);
    assertFalse(gl.log.contains("draw " + SceneGL.texture("notify_icon_sms")));
  }
}

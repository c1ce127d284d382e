package valrarix.skymanager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Splits the local day into night (index 0), dawn (1), day (2) and dusk (3) from today's sunrise
 * and sunset at a latitude and longitude; dawn and dusk last an hour around sunrise and sunset.
 * update() finds the period of a time of day and, near its end, how far it blends into the next.
 */
public class TimeOfDay {
	private static final int NIGHT = 0;
	private static final int DAWN = 1;
	private static final int DAY = 2;
	private static final int DUSK = 3;

	private static final int MINUTES_PER_DAY = 1440;
	private static final int TWILIGHT_MINUTES = 30;
	private static final int BLEND_MINUTES = 15;

	/** Start of each period in minutes since local midnight, by index. */
	private final int[] periodStart = new int[4];
	/** -1 while the sun rises and sets; NIGHT or DAY when it stays down or up all day. */
	private int allDayIndex = -1;

	private int mainIndex = NIGHT;
	private int blendIndex = NIGHT;
	private float blendAmount = 0.0f;

	public TimeOfDay() {
		setSunTimes(390, 1110);
	}

	/** Today's sun times (NOAA's approximation) at a latitude and longitude in degrees, east positive. */
	public void calculateTimeTable(float latitude, float longitude) {
		Calendar now = Calendar.getInstance();
		double gamma = 2.0 * Math.PI / 365.0 * (now.get(Calendar.DAY_OF_YEAR) - 1);
		double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
				- 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
		double decl = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma)
				- 0.006758 * Math.cos(2 * gamma) + 0.000907 * Math.sin(2 * gamma)
				- 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
		double lat = Math.toRadians(latitude);
		double cosHourAngle = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl))
				- Math.tan(lat) * Math.tan(decl);
		if (cosHourAngle > 1.0) {
			allDayIndex = NIGHT;
			return;
		}
		if (cosHourAngle < -1.0) {
			allDayIndex = DAY;
			return;
		}
		allDayIndex = -1;
		double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
		double offsetMinutes = TimeZone.getDefault().getOffset(now.getTimeInMillis()) / 60000.0;
		double sunrise = 720.0 - 4.0 * (longitude + hourAngle) - eqTime + offsetMinutes;
		double sunset = 720.0 - 4.0 * (longitude - hourAngle) - eqTime + offsetMinutes;
		setSunTimes((int)Math.round(sunrise), (int)Math.round(sunset));
	}

	private void setSunTimes(int sunrise, int sunset) {
		periodStart[DAWN] = wrap(sunrise - TWILIGHT_MINUTES);
		periodStart[DAY] = wrap(sunrise + TWILIGHT_MINUTES);
		periodStart[DUSK] = wrap(sunset - TWILIGHT_MINUTES);
		periodStart[NIGHT] = wrap(sunset + TWILIGHT_MINUTES);
	}

	private static int wrap(int minutes) {
		return ((minutes % MINUTES_PER_DAY) + MINUTES_PER_DAY) % MINUTES_PER_DAY;
	}

	/**
	 * Sets the period holding minutesSinceMidnight; with blend, the last BLEND_MINUTES of a period
	 * blend into the next one (blend amount 0..1), else the blend index is the main one.
	 */
	public void update(int minutesSinceMidnight, boolean blend) {
		blendAmount = 0.0f;
		if (allDayIndex != -1) {
			mainIndex = blendIndex = allDayIndex;
			return;
		}
		int minutes = wrap(minutesSinceMidnight);
		for (int index = 0; index < periodStart.length; ++index) {
			int next = (index + 1) % periodStart.length;
			int length = wrap(periodStart[next] - periodStart[index]);
			int elapsed = wrap(minutes - periodStart[index]);
			if (elapsed < length) {
				mainIndex = blendIndex = index;
				int remaining = length - elapsed;
				if (blend && remaining <= BLEND_MINUTES) {
					blendIndex = next;
					blendAmount = 1.0f - (float)remaining / BLEND_MINUTES;
				}
				return;
			}
		}
	}

	public int getMainIndex() {
		return mainIndex;
	}

	public int getBlendIndex() {
		return blendIndex;
	}

	public float getBlendAmount() {
		return blendAmount;
	}
}

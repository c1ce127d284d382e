package valrarix._syvavo.data;

/**
 * The weather at the device's last location. condition is one of "sunny", "rain", "overcast",
 * "partly cloudy", "cloudy", "snow", "icy", "storm", "thunderstorm", "mist" or "none".
 */
public class Weather {
	public String condition;
	public boolean isNight;
	public int temperatureC;
	public int temperatureF;
}

package valrarix._syvavo.datafeed;

import valrarix._datafeed.DataFeedListener;
import valrarix._syvavo.data.Weather;

public interface WeatherDataFeedListener extends DataFeedListener {
	void onWeatherRetrieved(Weather weather);
}

package valrarix._syvavo;

/**
 * Holds the interface of the items whose text a ticker shows.
 */
public class TickerManager {
	public interface TickerTextData {
		String getTextData();

		void setTextData(String textData);
	}
}

/*
 * Callback through which the schedule parser hands its sorted match list to listeners.
 */
package syvavo.football.datafeed.schedule;

import valrarix._datafeed.DataFeedListener;

import java.util.ArrayList;

public interface ScheduleDataListener extends DataFeedListener {
	void onScheduleDataRetrieved(int errorCode, ArrayList<MatchSchedule> data);
}

/*
 * Fetches club emblem images into the app cache on a background thread and records the outcome per
 * club id. downloadEmblem starts one AsyncTask when none is running and otherwise appends the
 * requests to downloadQueue. When a task finishes, onPostExecute stores every processed entry in
 * teamEmblems, notifies each registered listener, and starts one new task with everything queued
 * meanwhile. teamEmblems is read and written only under teamEmblemInfoLock.
 */
package syvavo.football.appwidget.clock;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

import syvavo.football.appwidget.AppWidgetUtility;

import valrarix._engine30.AppContext;

import java.util.ArrayList;

public class TeamLogos
{
	public static interface EmblemDownloadListener
	{
		public void OnEmblemDownloaded();
	}
	
	public static void downloadEmblem(TeamEmblemInfo...teamEmblemInfos)
	{
		if (teamEmblemDownloadTask == null)
		{
			teamEmblemDownloadTask = new TeamEmblemDownloadTask().executeTask(teamEmblemInfos); 
		}
		else
		{
			// A download is already running; queue these until it finishes
			for (TeamEmblemInfo teamEmblemInfo : teamEmblemInfos)
			{
				downloadQueue.add(teamEmblemInfo);
			}
		}
	}
	
	protected static class TeamEmblemDownloadTask extends AsyncTask<TeamEmblemInfo, Integer, Integer>
	{
		TeamEmblemInfo[] teamEmblemInfos;
		
		public TeamEmblemDownloadTask executeTask(TeamEmblemInfo...teamEmblemInfos)
		{
			this.execute(teamEmblemInfos);
			return this;
		}
		
		@Override
		protected Integer doInBackground(TeamEmblemInfo... teamEmblemInfos)
		{
			// Kept because onPostExecute receives only the Integer result, so it needs this array
			// to store each processed entry.
			this.teamEmblemInfos = teamEmblemInfos;
			for (TeamEmblemInfo teamEmblemInfo : teamEmblemInfos)
			{
				// Entries lacking a url or filename are not fetched and keep downloaded false.
				if (teamEmblemInfo != null && teamEmblemInfo.url != null && teamEmblemInfo.filename != null)
				{
					teamEmblemInfo.downloaded = AppWidgetUtility.copyImageUriToCache(AppContext.getContext(), Uri.parse(teamEmblemInfo.url), teamEmblemInfo.filename, 1048576, false, Bitmap.CompressFormat.PNG);					
				}
			}
			
			// The result is ignored; onPostExecute works from the stored array instead.
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			for (TeamEmblemInfo teamEmblemInfo : this.teamEmblemInfos)
			{
				setTeamEmblemInfo(teamEmblemInfo.clubId, teamEmblemInfo);
			}
			
			for (EmblemDownloadListener listener : listeners)
			{
				listener.OnEmblemDownloaded();
			}
			
			// Cleared first so that, when the queue is empty, the next downloadEmblem call starts
			// a fresh task instead of queuing behind a finished one.
			TeamLogos.teamEmblemDownloadTask = null;
			
			// Start the next batch from whatever was queued meanwhile
			if (!downloadQueue.isEmpty())
			{
				TeamEmblemInfo[] infos = new TeamEmblemInfo[downloadQueue.size()];
				infos = downloadQueue.toArray(infos);
				// Cleared after copying so a queued entry is handed to exactly one new task.
				downloadQueue.clear();
				TeamLogos.teamEmblemDownloadTask = new TeamEmblemDownloadTask().executeTask(infos);
			}
		}
	}
	
	private static TeamEmblemDownloadTask teamEmblemDownloadTask;
	private static ArrayList<TeamEmblemInfo> downloadQueue = new ArrayList<TeamEmblemInfo>();
	
	private static ArrayList<EmblemDownloadListener> listeners = new ArrayList<EmblemDownloadListener>(); 
	
	public static void registerListener(EmblemDownloadListener listener)
	{
		// The contains check keeps each listener in the list once, so it is notified once per
		// finished batch.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	public static void unregisterListener(EmblemDownloadListener listener)
	{
		if (listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}
	
	public static TeamEmblemInfo getTeamEmblem(int clubId)
	{
		synchronized (teamEmblemInfoLock)
		{
			return teamEmblems.get(clubId);
		}
	}
	
	protected static void setTeamEmblemInfo(int clubId, TeamEmblemInfo teamEmblemInfo)
	{
		synchronized (teamEmblemInfoLock)
		{
			teamEmblems.put(clubId, teamEmblemInfo);	
		}
	}
	
	/**
	 * downloaded is set on the background thread and becomes visible to readers once onPostExecute
	 * has stored the entry.
	 */
	public static class TeamEmblemInfo
	{
		public int clubId;
		public String url;
		public String filename;
		public boolean downloaded = false;
		
		public TeamEmblemInfo(int clubId, String url, String filename)
		{
			this.clubId = clubId;
			this.url = url;
			this.filename = filename;
		}
	}
	
	private static final SparseArray<TeamEmblemInfo> teamEmblems = new SparseArray<TeamEmblemInfo>();
	private static final Object teamEmblemInfoLock = new Object();
}

/*
 * An IntentService that sends queued log, error log and tapp stats entries to a remote server by
 * HTTP POST. A START intent carries a JSON LogCollection. onHandleIntent merges it with entries
 * left unsent in the default shared preferences, drops entries whose level the configuration does
 * not allow, caps each list at the configured maximum, then posts each non-empty list through
 * sendEntries. When a list is sent, its stored key is removed; when sending fails, the list is
 * written back under its key for the next START. A STOP intent only clears the three stored keys,
 * and the nested Builder creates and fires these intents.
 */
package com.Renrivo.android.log.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Renrivo.android.log.sdk.exceptions.NotInitializedException;
import com.Renrivo.android.log.sdk.logModels.ErrorLogModel;
import com.Renrivo.android.log.sdk.logModels.LogCollection;
import com.Renrivo.android.log.sdk.logModels.LogModel;
import com.Renrivo.android.log.sdk.logModels.StatsCollection;
import com.Renrivo.android.log.sdk.logModels.TappStatsLogModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

public class LoggingService extends IntentService {

	/***
	 * Serveradressen. Nur in Bibliothek verfügbar.
	 */
	private static final String SERVER_URL_DEBUG = "https://logs.example/dev/v2.1/";
	private static final String SERVER_URL_LIVE = "https://logs.example/v2.1/";
	/**
	 * getServerURL appends one of these to the chosen base address: stats lists go to the stats
	 * path, and log and error lists go to this one.
	 */
	private static final String SERVER_BASE_SUFFIX = "Log/";
	private static final String SERVER_STATS_SUFFIX = "Stats/";

	/**
	 * Used by the stored-entry helpers to read and write the JSON lists; onHandleIntent builds its
	 * own local instance instead.
	 */
	private Gson gson = new Gson();
	
	/***
	 * IntentExtras und Actions. Nur in Bibliothek verfügbar.
	 */
	static final String INTENT_ACTION_START = "INTENT_ACTION_START";
	static final String INTENT_ACTION_STOP = "INTENT_ACTION_STOP";
	/**
	 * Holds the whole LogCollection as one JSON string, written by Builder.start and parsed back
	 * with Gson in onHandleIntent.
	 */
	static final String INTENT_EXTRA_EXTRIES = "INTENT_EXTRA_EXTRIES";

	/***
	 * Preferences. Nur in Bibliothek verfügbar.
	 */
	static final String PREF_TOBIT_LOGGING_OLD_ENTRIES = "PREF_TOBIT_LOGGING_OLD_ENTRIES";
	/**
	 * Each of these three keys holds one JSON list of unsent entries of a single kind; every read,
	 * save and delete below uses exactly one of them.
	 */
	static final String PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS = "PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS";
	static final String PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_ERROR = "PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_ERROR";
	static final String PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_STATS_TAPP= "PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_STATS_TAPP";
	
	public LoggingService() {
		// IntentService uses this name for its worker thread and handles intents there one at a
		// time, so the blocking network and preference calls below run off the main thread.
		super(LoggingService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Gson gson = new Gson();
		if (intent != null && intent.getAction() != null)
			if (intent.getAction().equalsIgnoreCase(INTENT_ACTION_START)) {
				LogCollection items;
				// A START without the extra still runs the whole pass, so it only retries entries
				// stored after earlier failures.
				if (intent.hasExtra(INTENT_EXTRA_EXTRIES)) {
					items = gson.fromJson(intent.getStringExtra(INTENT_EXTRA_EXTRIES), LogCollection.class);
				} else {
					items = new LogCollection(); // Keine Items übergeben
				}
				ArrayList<LogModel> logEntries = items.getLogList();
				ArrayList<ErrorLogModel> errorLogEntries = items.getErrorLogList();
				ArrayList<TappStatsLogModel> statsLogEntries = items.getStatsLogList().getTapps();
				
				// Each getter returns null when its key is absent, hence the null checks below.
				ArrayList<LogModel> oldLogEntries = getOldLogs();
				ArrayList<ErrorLogModel> oldErrorEntries = getOldErrorLogs();
				ArrayList<TappStatsLogModel> oldTappStatsEntries = getOldTappStatsLogs();

				// Entries nachladen
				if (oldLogEntries != null && oldLogEntries.size() > 0) {
					// Stored entries are appended after the new ones, so the tail trimming below
					// drops stored entries before new ones.
					logEntries.addAll(oldLogEntries);
				}
				if (oldErrorEntries != null && oldErrorEntries.size() > 0) {
					errorLogEntries.addAll(oldErrorEntries);
				}
				if (oldTappStatsEntries != null && oldTappStatsEntries.size() > 0) {
					statsLogEntries.addAll(oldTappStatsEntries);
				}
				
				// Noch nicht zum senden erlaubte Logmodels ignorieren und löschen
				for (int i = 0; i < logEntries.size(); i++) {
					try {
						if (!TobitLogger.getConfiguration().allowSending(logEntries.get(i).getLevel())){
							logEntries.remove(i);
							i--;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Same level filtering for error entries here and for stats entries below.
				for (int i = 0; i < errorLogEntries.size(); i++) {
					try {
						if (!TobitLogger.getConfiguration().allowSending(errorLogEntries.get(i).getLevel())){
							errorLogEntries.remove(i);
							i--;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (int i = 0; i < statsLogEntries.size(); i++) {
					try {
						if (!TobitLogger.getConfiguration().allowSending(statsLogEntries.get(i).getLevel())){
							statsLogEntries.remove(i);
							i--;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Überflüssige Entries löschen
				try {
					int indexToDelete;
					// Entries past the maximum are removed from the end. For example, with a
					// maximum of 100, 80 new and 50 stored entries give 130, so 30 are removed,
					// all of them stored ones. An exception stops trimming for the remaining
					// lists, but sending still goes ahead.
					if (logEntries.size() > TobitLogger.getConfiguration().getMaxEntries()) {
						indexToDelete = logEntries.size()-TobitLogger.getConfiguration().getMaxEntries();
						for (int x = 0;x < indexToDelete;x++) {
							logEntries.remove(logEntries.size()-1);
						}
					}
					if (errorLogEntries.size() > TobitLogger.getConfiguration().getMaxEntries()) {
						indexToDelete = errorLogEntries.size()-TobitLogger.getConfiguration().getMaxEntries();
						for (int x = 0;x < indexToDelete;x++) {
							errorLogEntries.remove(errorLogEntries.size()-1);
						}
					}
					if (statsLogEntries.size() > TobitLogger.getConfiguration().getMaxEntries()) {
						indexToDelete = statsLogEntries.size()-TobitLogger.getConfiguration().getMaxEntries();
						for (int x = 0;x < indexToDelete;x++) {
							statsLogEntries.remove(statsLogEntries.size()-1);
						}
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
				
					
				// Jetzt das senden
				if (logEntries.size() > 0) {
					// On success the stored key is cleared, since the stored entries were part of
					// this batch; on failure the filtered and trimmed list replaces the stored
					// one.
					if (sendEntries(gson.toJson(logEntries), false)) {
						deleteOldLogs(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS);
					} else {
						saveOldLogs(logEntries);
					}
				}
				if (errorLogEntries.size() > 0) {
					if (sendEntries(gson.toJson(errorLogEntries), false)) {
						deleteOldLogs(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_ERROR);
					} else {
						saveOldErrorLogs(errorLogEntries);
					}
				}
				if (statsLogEntries.size() > 0) {
					// Stats entries are wrapped in a StatsCollection and posted to the stats
					// address.
					if (sendEntries(gson.toJson(new StatsCollection(statsLogEntries)), true)) {
						deleteOldLogs(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_STATS_TAPP);
					} else {
						saveOldTappStatsLogs(statsLogEntries);
					}
				}
				
			} else if (intent.getAction().equalsIgnoreCase(INTENT_ACTION_STOP)) {
				// Clears stored entries of all three kinds without sending anything.
				deleteOldLogs(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS);
				deleteOldLogs(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_ERROR);
				deleteOldLogs(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_STATS_TAPP);
			} 
	}
	
	/**
	 * Posts one JSON string and returns true only when the server answers 200, 201, 400 or 403, so
	 * for those codes the caller discards the entries. Any other code, a missing allowed network,
	 * or any exception returns false, and the caller keeps the entries.
	 */
	private boolean sendEntries(String log, boolean isStats) {
		TobitLogger.getStatusCallbacks();
		HttpURLConnection conn;
		boolean printSend = false;
		// Erlaubnis checken
		try {
			if (TobitLogger.getConfiguration() != null) {
				printSend = TobitLogger.getConfiguration().allowPrintSend(null);
				// WLAN requires a Wi-Fi connection and ALWAYS requires any connection; other
				// network types skip the check. A failing configuration lookup returns false.
				if (TobitLogger.getConfiguration().getNetworkType() == Configuration.NETWORK_TYPE.WLAN) {
		    		if (!Utils.isWifiConnected(this)) {
		    			if (printSend)
		    				Log.i(TobitLogger.class.getSimpleName(), "Cant send: Reason --> OnlyWIFI allowed");
		    			return false;
		    		}
		    	} else if (TobitLogger.getConfiguration().getNetworkType() == Configuration.NETWORK_TYPE.ALWAYS) {
		    		if (!Utils.isConnected(this)) {
		    			if (printSend)
		    				Log.i(TobitLogger.class.getSimpleName(), "Cant send: Reason --> Not connected");
		    			return false;
		    		}
		    	}
			}
		} catch (Exception e) {
			return false;
		}
		
		String server;
		// This is null when the configuration is not initialized; new URL then throws, and the
		// catch below returns false.
		server = getServerURL(isStats);
		
		try {
			int responseLength;
			if (printSend)
				Log.i(TobitLogger.class.getSimpleName(), "---> POST " + server + " :" + log);
			URL url = new URL(server);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// -- Header
			if (TobitLogger.getConfiguration().useGZIP()) {
				conn.setRequestProperty("Content-Encoding","gzip");
			}
			conn.setRequestProperty("Accept-Encoding","gzip");
			conn.setRequestProperty("Connection","Keep-Alive");
			
			conn.setRequestProperty("X-ApplicationGuid",TobitLogger.getApplicationUUID());
			conn.setRequestProperty("X-Api-Key",TobitLogger.getApiToken());
			if (TobitLogger.getConfiguration().getIdentifier() != null)
				conn.setRequestProperty("X-Identifier",TobitLogger.getConfiguration().getIdentifier());
			conn.setRequestProperty("User-Agent", TobitLogger.getAppName()+"/"+TobitLogger.getAppVersion() + " (Android "+Build.VERSION.RELEASE+") "+TobitLogger.getDeviceID());
			
			byte requestBuffer[];
			if (TobitLogger.getConfiguration().useGZIP()) {
				requestBuffer = gzip(log.getBytes());
			} else {
				requestBuffer = log.getBytes();
			}
			
			// -- Body
			conn.addRequestProperty("Content-length", requestBuffer.length+"");
			OutputStream dos = conn.getOutputStream();
			dos.write( requestBuffer );
			dos.close();
			conn.connect();
			responseLength = conn.getResponseCode();
			if (printSend)
				Log.i(TobitLogger.class.getSimpleName(), "<--- POST " + responseLength + " ->" + server + " :" + log);
			
			if (conn.getResponseCode() == 200 || conn.getResponseCode() == 201 || conn.getResponseCode() == 400 || conn.getResponseCode() == 403) {
				TobitLogger.getStatusCallbacks();
				return true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			TobitLogger.getStatusCallbacks();
			if (printSend)
				Log.e(TobitLogger.class.getSimpleName(), "<--- POST ERROR " + server + " :" + log);
		}

		return false;
	}
	
	/**
	 * Compresses data in memory with GZIP and returns the complete compressed stream as bytes.
	 */
	private byte[] gzip(byte[] data) throws IOException {

		ByteArrayOutputStream byteStream = null;
		GZIPOutputStream os = null;
		try {
			byteStream = new ByteArrayOutputStream();
			os = new GZIPOutputStream(byteStream);
			os.write(data);
			os.flush();
			// Closing finishes the compressed stream and writes its trailer; this must happen
			// before toByteArray, or the returned bytes would be incomplete.
			os.close();
			return byteStream.toByteArray();
		} finally {
			// Closes the stream if write or flush threw before the close above was reached.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Reads the stored log list as JSON and parses it with a TypeToken so Gson knows the element
	 * type. Returns null when the key is absent or the stored value cannot be read as a string.
	 */
	private ArrayList<LogModel> getOldLogs() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String jsonOldOngoingEntriesString = null;
		try {
			jsonOldOngoingEntriesString = sp.getString(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonOldOngoingEntriesString != null) {
			Type type = new TypeToken<ArrayList<LogModel>>(){}.getType();
	    	return (ArrayList<LogModel>)gson.fromJson(jsonOldOngoingEntriesString,type);
		}
		return null;
	}
	
	/**
	 * Same as getOldLogs, but for error entries under their own key.
	 */
	private ArrayList<ErrorLogModel> getOldErrorLogs() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String jsonOldOngoingEntriesString = null;
		try {
			jsonOldOngoingEntriesString = sp.getString(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_ERROR, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonOldOngoingEntriesString != null) {
			Type type = new TypeToken<ArrayList<ErrorLogModel>>(){}.getType();
	    	return (ArrayList<ErrorLogModel>)gson.fromJson(jsonOldOngoingEntriesString,type);
		}
		return null;
	}
	
	/**
	 * Same as getOldLogs, but for tapp stats entries under their own key.
	 */
	private ArrayList<TappStatsLogModel> getOldTappStatsLogs() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String jsonOldOngoingEntriesString = null;
		try {
			jsonOldOngoingEntriesString = sp.getString(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_STATS_TAPP, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonOldOngoingEntriesString != null) {
			Type type = new TypeToken<ArrayList<TappStatsLogModel>>(){}.getType();
	    	return (ArrayList<TappStatsLogModel>)gson.fromJson(jsonOldOngoingEntriesString,type);
		}
		return null;
	}
	
	/**
	 * commit writes synchronously on this worker thread; its result is not checked.
	 */
	private void deleteOldLogs(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove(key);
		ed.commit();
	}
	/**
	 * Overwrites any earlier list under the key, so only the latest unsent list of this kind is
	 * kept.
	 */
	private void saveOldLogs(ArrayList<LogModel> logEntries) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS, gson.toJson(logEntries));
		ed.commit();
	}
	private void saveOldErrorLogs(ArrayList<ErrorLogModel> errorLogEntries) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_ERROR, gson.toJson(errorLogEntries));
		ed.commit();
	}
	private void saveOldTappStatsLogs(ArrayList<TappStatsLogModel> tappTrackEntries) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(PREF_TOBIT_LOGGING_OLD_ENTRIES_LOGS_STATS_TAPP, gson.toJson(tappTrackEntries));
		ed.commit();
	}
	
	/**
	 * The test server flag selects the base address, then the stats flag picks the suffix. If the
	 * configuration is not initialized, the exception is printed and null is returned.
	 */
	private String getServerURL(boolean stats) {
		String url = null;
		try {
			if (TobitLogger.getConfiguration().isTestServer()) {
				url = SERVER_URL_DEBUG;
			} else {
				url = SERVER_URL_LIVE;
			}
			url = url + (stats==true?SERVER_STATS_SUFFIX:SERVER_BASE_SUFFIX);
		} catch (NotInitializedException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Static entry points that build START and STOP intents for this service and start it with the
	 * given context.
	 */
	public static class Builder {
		
		/**
		 * Starts a pass with no new entries, which only resends stored ones. Does nothing when
		 * sending is disabled or the configuration cannot be read.
		 */
		public static void start(Context context) {
			try {
				if (TobitLogger.getConfiguration().getSendingLevel() == Configuration.SENDING_LEVEL_DISABLE){
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		
			Intent i = new Intent(context, LoggingService.class);
        	i.setAction(LoggingService.INTENT_ACTION_START);
        	context.startService(i);
		}
		
		public static void start(Context context, LogCollection items) {
			try {
				if (TobitLogger.getConfiguration().getSendingLevel() == Configuration.SENDING_LEVEL_DISABLE){
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			// Items klonen
			LogCollection clonedItems = null;
			try {
				// The clone, not items, is serialized. If clone throws, including when items is
				// null, no intent is started.
				clonedItems = (LogCollection) items.clone();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (clonedItems != null) {
				// über Callback melden, dass Daten zum Senden in den Service übergeben wurden
				if (TobitLogger.getStatusCallbacks() != null) {
					// The callback receives the same clone that is serialized into the intent
					// below.
					TobitLogger.getStatusCallbacks().onSendToServiceEntries(clonedItems);
				}
				
				Intent i = new Intent(context, LoggingService.class);
	        	i.setAction(LoggingService.INTENT_ACTION_START);
	        	Bundle bundle = new Bundle();
	        	bundle.putString(LoggingService.INTENT_EXTRA_EXTRIES, new Gson().toJson(clonedItems));
	        	i.putExtras(bundle);
	        	context.startService(i);
			}
    	}
    	
    	/**
    	 * Unlike both start methods, this does not check the sending level, so stored entries can
    	 * be cleared even while sending is disabled.
    	 */
    	public static void stop(Context context) {
    		Intent i = new Intent(context, LoggingService.class);
	    	i.setAction(LoggingService.INTENT_ACTION_STOP);
	    	context.startService(i);
		}
	}	
}

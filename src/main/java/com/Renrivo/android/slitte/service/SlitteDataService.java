/*
 * Turns request intents into calls on a SlitteDataConnector. Intents come from DataIntentFactory,
 * which needs initialize(context) first, or carry one of the push or setting extras.
 * onHandleIntent picks a branch by which extra is present, checking SLITTE_DATA_TYPE first. For
 * certain types it drops the request when the logged-in user's web token has expired. Otherwise it
 * refreshes the access token and runs the connector calls, handing data-type work to TaskExecutor
 * and then posting OnUpdateCompleteEvent. While alive, the service stays registered on the
 * EventBus so OnStopDataTransferEvent can stop the connector's transfer.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.renrivo.utilities.logger.LogstashData;

public class SlitteDataService extends IntentService 
{

	/**
	 * SLITTE_DATA_TYPE carries an eDataTypes ordinal; SLITTE_SETTING, SLITTE_MYCHAYNS_PUSH and
	 * GET_MYCHAYNS_PUSH are tested only for presence.
	 */
	public static final String SLITTE_DATA_TYPE = "SLITTE_DATA_TYPE",
			EXTRA_CHAYNS_AREA_ID = "EXTRA_CHAYNS_AREA_ID",
			EXTRA_TAPP_ID = "EXTRA_TAPP_ID",
			SLITTE_SETTING = "SLITTE_SETTING",
			SLITTE_SAVE_DEVICE_NAME = "SLITTE_SAVE_DEVICE_NAME",
			SLITTE_MYCHAYNS_PUSH = "SLITTE_MYCHAYNS_PUSH",
			GET_MYCHAYNS_PUSH = "GET_MYCHAYNS_PUSH",
			CHAYNS_SAVE_LOCAL_TAPPS = "CHAYNS_SAVE_LOCAL_TAPPS";
	
	public static final String TAG = SlitteDataService.class.getName();
	
	private SlitteDataConnector m_sdcDataService;
	/**
	 * Set by initialize. It must be set before any factory method builds an intent, and before the
	 * Tabs branch or any preference read uses it.
	 */
	private static Context context;
	
	public static class DataIntentFactory
	{
		public static Intent createDataRequestIntent(Globals.eDataTypes edtDataType)
		{
			Log.v(TAG, "createDataRequestIntent");
			Intent intDataRequest = new Intent(context, SlitteDataService.class);
			
			// The ordinal is decoded by indexing values(), so both sides must share the same enum
			// order.
			intDataRequest.putExtra(SLITTE_DATA_TYPE, edtDataType.ordinal());
			
			return intDataRequest;
		}
		
		public static Intent createTappRequest(int iTappId)
		{
			Log.v(TAG, "createTappRequest");
			Intent intDataRequest = new Intent(context, SlitteDataService.class);
			
			intDataRequest.putExtra(SLITTE_DATA_TYPE, Globals.eDataTypes.Tabs.ordinal());
			// Without this extra, Tabs loads suffixes and the full tapp list; with it, only the
			// one tapp.
			intDataRequest.putExtra(EXTRA_TAPP_ID, iTappId);
			
			return intDataRequest;
		}
		
		public static Intent createDataRequestIntent(Globals.eDataTypes edtDataType, int iChaynsAreaId)
		{
			Intent intDataRequest = new Intent(context, SlitteDataService.class);
			
			intDataRequest.putExtra(SLITTE_DATA_TYPE, edtDataType.ordinal());
			intDataRequest.putExtra(EXTRA_CHAYNS_AREA_ID, iChaynsAreaId);
			
			return intDataRequest;
		}
	}
	
	public SlitteDataService() 
	{
		super("SlitteDataService");
		Log.v(TAG, "SlitteDataConnector");
		m_sdcDataService = new SlitteDataConnector();
	}
	
	public static void initialize(Context c)
	{
		context = c;
	}
	
	@Override
	public void onCreate()
	{
		Log.v(TAG, "onCreate");
		super.onCreate();
		
		EventBus.getInstance().register(this);
	}
	
	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		
		EventBus.getInstance().unregister(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.v(TAG, "onHandleIntent");
		if(intent == null)
		{
			return;
		}

		// When true, the request is dropped if the user is logged in with an expired web token;
		// only User, PushRegistration, UserSettings, Suffixes and the two mychayns push extras set
		// it.
		boolean ignoreToken = false;
		Globals.eDataTypes edtCurrentType;

		LogstashData logData = new LogstashData();
		try
		{
			if(intent.hasExtra(SLITTE_DATA_TYPE))
			{
				edtCurrentType = Globals.eDataTypes.values()[intent.getIntExtra(SLITTE_DATA_TYPE, 0)];

				if (edtCurrentType == Globals.eDataTypes.User ||
							edtCurrentType == Globals.eDataTypes.PushRegistration ||
							edtCurrentType == Globals.eDataTypes.UserSettings ||
							edtCurrentType == Globals.eDataTypes.Suffixes) {
					ignoreToken = true;
					logData.add("type", edtCurrentType);
				}
			}
			else if(intent.hasExtra(SLITTE_MYCHAYNS_PUSH))
			{
				ignoreToken = true;
				logData.add("type", SLITTE_MYCHAYNS_PUSH);
			}
			else if(intent.hasExtra(GET_MYCHAYNS_PUSH))
			{
				ignoreToken = true;
				logData.add("type", GET_MYCHAYNS_PUSH);
			}
			else if(!intent.hasExtra(SLITTE_SETTING))
			{
				return;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e(TAG, ex, "Failed to detect type while token expired");
			// If the type cannot be decoded, the request goes ahead without the expiry check.
			ignoreToken = false;
		}

		// Example: a User request while logged in with an expired token sets the activity flag,
		// logs a warning and sends nothing. A logged-out user passes.
		if (ignoreToken && LoginManager.Companion.getInstance().isLoggedIn() && LoginManager.Companion.getInstance().isWebTokenExpired())
		{
			logData.setPersonId(LoginManager.Companion.getInstance().getPersonID())
						 .add("isLoggedIn", LoginManager.Companion.getInstance().isLoggedIn())
						 .add("isExpired", LoginManager.Companion.getInstance().isWebTokenExpired());
			if(SlitteActivity.getInstance() != null)
				SlitteActivity.getInstance().setWasChaynsSVCTokenExpired(true);
			Log.w(TAG, "Token expired or missing. Prevent chaynsSVC request.", logData);
			return;
		}


		// Runs for every request that gets past the expiry check, before any connector call.
		m_sdcDataService.updateAccessToken();

		if(intent.hasExtra(SLITTE_DATA_TYPE)) //Anfrage für Daten vom Chayns Server
		{
			edtCurrentType = Globals.eDataTypes.values()[intent.getIntExtra(SLITTE_DATA_TYPE, 0)];

			try
			{
				Log.v(TAG, edtCurrentType.name());
				switch(edtCurrentType)
				{
					case Tabs:
						// With forced login and no login, nothing is fetched, but the completion
						// event below is still posted.
						if (SettingsManager.getINSTANCE(context).isForceLogin()
								&& !LoginManager.Companion.getInstance().isLoggedIn())
							break;
						// Integer.MIN_VALUE marks "no tapp id". Suffixes are fetched before the
						// full list, inside the same task.
						final int tappId = intent.getIntExtra(EXTRA_TAPP_ID, Integer.MIN_VALUE);
						TaskExecutor.executeAsynchronous(new Runnable() 
						{
							public void run() 
							{
								if(tappId > Integer.MIN_VALUE)
								{
									m_sdcDataService.getTapp(tappId);
								}
								else
								{
									m_sdcDataService.getTappSuffixes();
									m_sdcDataService.getTapps();
								}
							}
						});
						
						// The value read is discarded.
						Preferences.getPreference(context, "first_start", true);
						break;
					case Settings:
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							public void run()
							{
								m_sdcDataService.getLocationSettings();
							}
						});

						TaskExecutor.executeAsynchronous(new Runnable()
						{
							public void run()
							{
								m_sdcDataService.getDeviceSettings();
							}
						});

						// Push settings are saved only until SettingsManager reports them saved.
						if(!SettingsManager.getINSTANCE(context).isPushSaved())
						{
							TaskExecutor.executeAsynchronous(new Runnable() {
								public void run() {
									m_sdcDataService.savePushSettings();
								}
							});
						}
						break;
					case PushRegistration:
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							public void run()
							{
								m_sdcDataService.saveDeviceToken();
							}
						});
						
						break;
					case LocationSettings:
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							public void run()
							{
								m_sdcDataService.getLocationSettings();
							}
						});
						break;
					case DeviceSettings:
					{
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							public void run()
							{
								m_sdcDataService.getDeviceSettings();
							}
						});

						break;
					}
					case User:
					{
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							public void run()
							{
								m_sdcDataService.getUser();
								m_sdcDataService.getMyChaynsPush();
							}
						});

						break;
					}
					case UserSettings:
					{
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							public void run()
							{
								m_sdcDataService.getUser();
							}
						});
						break;
					}
					case Suffixes:
					{
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							public void run()
							{
								m_sdcDataService.getTappSuffixes();
							}
						});
						break;
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogData logData2 = new LogData().add("ex_message", ex.getMessage());
				Log.e(TAG, "onHandleIntent", logData2);
			}
			
			// Posted after the work has been handed to TaskExecutor, always with true, even when
			// the switch threw or broke early.
			EventBus.getInstance().post(new OnUpdateCompleteEvent(edtCurrentType, true));
		}
		else if(intent.hasExtra(SLITTE_SETTING))
		{
			// These three branches call the connector directly on the service's worker thread, not
			// through TaskExecutor.
			m_sdcDataService.savePushSettings();
		}
		else if(intent.hasExtra(SLITTE_MYCHAYNS_PUSH))
		{
			m_sdcDataService.saveMyChaynsPush();
		}
		else if(intent.hasExtra(GET_MYCHAYNS_PUSH))
		{
			Log.v(TAG, "getMyChaynsPush");
			m_sdcDataService.getMyChaynsPush();
		}
	}
	
	/**
	 * Delivered by the EventBus only between onCreate's register and onDestroy's unregister.
	 */
	@Subscribe
	public void onStopTransfer(OnStopDataTransferEvent event)
	{
		Log.v(TAG,"onStopTransfer");
		m_sdcDataService.stopDataTransfer();
	}
}

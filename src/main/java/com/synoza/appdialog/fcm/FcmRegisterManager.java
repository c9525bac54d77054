/*
 * Switches a device's push registration token between active and inactive on the app's backend,
 * asks the backend for its current state, and keeps the last successful switch in a local
 * preference. setActiveState and getActiveState each POST the token, app id and device uuid to a
 * URL built from the stored server info, or from the GenConfig defaults when that info is
 * incomplete. Each reads the FCM field of the reply through Config.getServerResponse. Only an
 * exact "success" reply to a switch calls setFcmState, and getFcmState reads that "Y"/"N" flag
 * back from the same preferences file.
 */
package com.synoza.appdialog.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.BuildConfig;
import com.synoza.util.Config;
import com.synoza.util.GenConfig;
import com.synoza.util.JSONParser;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;

import java.util.HashMap;

import org.mozilla.gecko.util.ThreadUtils;

public class FcmRegisterManager
{

	private final static String LOG_TAG = FcmRegisterManager.class.getSimpleName();

	public FcmRegisterManager()
	{

	}


	/**
	 * Returns "" when regId is null and nothing is sent, but null when the request fails or the
	 * reply cannot be parsed, so callers must handle both. Otherwise it returns the server's FCM
	 * response string, and only the exact value "success" updates the local flag.
	 */
	public static String setActiveState(boolean newActiveState, Context mContext, String uuid, String regId)
	{
		String jsonRtn = "";
		if( regId != null ) // if the firebase registration was successful	
		{
			// Call server to activate or deactivate reg id
			JSONParser jsonParser = new JSONParser();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(Config.PARAM_FCM_TOKEN, regId);
			Log.d(LOG_TAG, "regId: " + regId);
			params.put(Config.PARAM_APP, GenConfig.APP_ID);
			params.put(Config.PARAM_UUID, uuid);

			OperationFileHelper helper = new OperationFileHelper(mContext);
			ServerXMLInfo serverInfos = ServerXMLInfo.read(mContext, helper.getFileFolder());

			String serverProtocol = "";
			String serverName = "";
			String serverPath = "";
			String serverFile = "";
			// All four stored parts must be non-null and non-empty to be used. If any one is
			// missing, all four come from GenConfig, so stored and built-in parts are never mixed.
			if (serverInfos != null && serverInfos.getServerProtocol() != null && !serverInfos.getServerProtocol().equals("")
					&& serverInfos.getServerName() != null && !serverInfos.getServerName().equals("")
					&& serverInfos.getServerPath() != null && !serverInfos.getServerPath().equals("")
					&& serverInfos.getServerFile() != null && !serverInfos.getServerFile().equals(""))
			{
				serverProtocol = serverInfos.getServerProtocol();
				serverName = serverInfos.getServerName();
				serverPath = serverInfos.getServerPath();
				serverFile = serverInfos.getServerFile();
			} else
			{
				serverProtocol = GenConfig.SERVER_PROTOCOL;
				serverName = GenConfig.SERVER_NAME;
				serverPath = GenConfig.SERVER_PATH;
				serverFile = GenConfig.SERVER_FILE;
			}

			// The protocol already carries its separator and the path its slashes, so plain
			// concatenation forms the URL. An activate call ends in ?action=fcm&method=activate,
			// because the method constants carry their own "method=" prefix.
			String fcmUrl = serverProtocol + serverName + serverPath + serverFile + "?action=" + Config.PARAM_ACTION_FCM;
			if( newActiveState ) // activate the device reg id
				fcmUrl += "&" + Config.PARAM_FCM_ACTION_ACTIVATE;
			else
				fcmUrl += "&" + Config.PARAM_FCM_ACTION_DEACTIVATE;


			String jsonStr = "";
			// A thrown request leaves jsonStr as "", which getServerResponse turns into null. A
			// failed call therefore returns null and leaves the preference unchanged.
			try
			{
				jsonStr = jsonParser.makeHttpRequest(fcmUrl, "POST", params);
			}
			catch (Exception e)
			{
				Log.w(LOG_TAG, "The JSON call to " +
						(newActiveState ? "activate" : "deactivate") + " reg id failed");
				e.printStackTrace();
			}

			Log.d(LOG_TAG, "active register id and response from server: " + jsonStr);

			ServerXMLInfo serverResponse = Config.getServerResponse(jsonStr);
			jsonRtn = serverResponse != null ? serverResponse.getFCMResponse() : null;
			
			// A null reply or any other text skips setFcmState, so the stored flag keeps its old
			// value.
			if( jsonRtn != null && jsonRtn.equals( "success" ) )
				setFcmState(mContext, newActiveState);
			else
			{
				// Toast needs a thread with a Looper, so it is posted to the main thread. This runs
				// only in debug builds.
				if (BuildConfig.DEBUG) ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "the status is not changed", Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		return jsonRtn;
	}

	/**
	 * Sends the same request as setActiveState but with method=check, and writes nothing locally.
	 * Returns null both when regId is null and when the call or parsing fails; otherwise it
	 * returns the server's FCM response string.
	 */
	public static String getActiveState(Context mContext, String uuid, String regId)
	{
		if( regId != null ) // if the firebase registration was successful	
		{
			// Call server to check the state of the reg id
			JSONParser jsonParser = new JSONParser();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(Config.PARAM_FCM_TOKEN, regId);
			params.put(Config.PARAM_APP, GenConfig.APP_ID);
			params.put(Config.PARAM_UUID, uuid);

			OperationFileHelper helper = new OperationFileHelper(mContext);
			ServerXMLInfo serverInfos = ServerXMLInfo.read(mContext, helper.getFileFolder());

			String serverProtocol = "";
			String serverName = "";
			String serverPath = "";
			String serverFile = "";
			if (serverInfos != null && serverInfos.getServerProtocol() != null && !serverInfos.getServerProtocol().equals("")
					&& serverInfos.getServerName() != null && !serverInfos.getServerName().equals("")
					&& serverInfos.getServerPath() != null && !serverInfos.getServerPath().equals("")
					&& serverInfos.getServerFile() != null && !serverInfos.getServerFile().equals(""))
			{
				serverProtocol = serverInfos.getServerProtocol();
				serverName = serverInfos.getServerName();
				serverPath = serverInfos.getServerPath();
				serverFile = serverInfos.getServerFile();
			} else
			{
				serverProtocol = GenConfig.SERVER_PROTOCOL;
				serverName = GenConfig.SERVER_NAME;
				serverPath = GenConfig.SERVER_PATH;
				serverFile = GenConfig.SERVER_FILE;
			}

			String fcmUrl = serverProtocol + serverName + serverPath + serverFile + "?action=" + Config.PARAM_ACTION_FCM;
			fcmUrl += "&" + Config.PARAM_FCM_ACTION_CHECK;


			String jsonStr = "";
			try
			{
				jsonStr = jsonParser.makeHttpRequest(fcmUrl, "POST", params);
			}
			catch (Exception e)
			{
				Log.w(LOG_TAG, "The JSON call to get reg state failed");
				e.printStackTrace();
			}

			Log.d(LOG_TAG, "active register id and response from server: " + jsonStr);

			ServerXMLInfo serverResponse = Config.getServerResponse(jsonStr);
			return serverResponse != null ? serverResponse.getFCMResponse() : null;
		}

		return null;
	}
	
	public static void setFcmState(Context mContext, boolean newActiveState)
	{
		SharedPreferences settings = Config.getActivityPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so an immediate getFcmState already sees the new value.
		editor.putString(Config.PREFTAG_FCMSTATE, newActiveState ? "Y" : "N");
		editor.apply();
	}

	public static boolean getFcmState(Context mContext)
	{
		SharedPreferences settings = Config.getActivityPreferences(mContext);
		// A missing key counts as active, so a device that never completed a switch reads true.
		// Any stored value other than "Y" reads false.
		return settings.getString(Config.PREFTAG_FCMSTATE, "Y").equals("Y");
	}


}

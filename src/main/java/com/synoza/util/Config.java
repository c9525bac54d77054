/*
 * Holds the app-wide string keys and numeric settings shared by the other classes. These cover
 * backend request parameter names and values, XML tag names, preference keys, notification extras
 * and bundle keys, result codes, timeouts and size limits. It also supplies the one shared
 * preferences file that every caller uses, and a parser that turns a raw server reply into a
 * ServerXMLInfo record.
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.util.List;

public class Config
{

	public static final String VERSION_FILE = "info.xml";
	public static final String INDEX_HTML = "index.html";
	public static final String DEFAULT_HTML = "file:///android_asset/" + Config.LOCAL_VERSION_FILE.substring(0, Config.LOCAL_VERSION_FILE.lastIndexOf("/")) + "/index.html";
	public static final String ZIP_TEMP_FILE = "Appdialog_update.zip";
	public static final String ZIP_TEMP_FILE_FULL = "full.zip"; //use this file name on the server in case of full update
	public static final String ZIP_TEMP_FILE_INC = "incremental.zip"; //use this file name on the server in case of incremental update

	/**
	 * Names for the kind of unpacking to perform. The first two equal the names of the full and
	 * incremental zip files above without the ".zip" ending.
	 */
	public static final String UNZIP_TYPE_FULL = "full";
	public static final String UNZIP_TYPE_INC = "incremental";
	public static final String UNZIP_TYPE_NON = "nop";

	/**
	 * Asset-relative path of the bundled info file. DEFAULT_HTML needs it to contain a slash,
	 * because a lastIndexOf result of -1 would make substring throw while the class is
	 * initialised.
	 */
	public static final String LOCAL_VERSION_FILE = "app/info.xml";
	public static final String FILE_FOLDER = "files";
	public static final String SYNC_FOLDER = "sync"; // used to store the unizp version folder temporary
	public static final String UPLOAD_FOLDER = "upload";
	public static final String CACHE_FOLDER = "cache";

	public static final String splashIconSVGAssetPath = "app/splash/icon.svg";
	public static final String splashIconPNGAssetPath = "app/splash/icon.png";
	public static final String splashBackgroundJPGAssetPath = "app/splash/background.jpg";
	public static final String splashBackgroundPNGAssetPath = "app/splash/background.png";

	public final static String APP_VERSION = "7.6";
	public final static String APP_START_DATE = "app_date";
	public static final String DOWNLOAD_URL_FILE = "urlpath.xml"; // access url

	/**
	 * Keys of the WorkManager input data that NotificationHandler.doWork reads. EXTRA_ID must be
	 * put as a long, because it is read with getLong and a missing id becomes 0.
	 */
	public final static String EXTRA_TITLE = "title";
	public final static String EXTRA_TEXT = "text";
	public final static String EXTRA_LANDINGPAGE = "landingpage";
	public final static String EXTRA_ID = "id";

	//server params
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_FILE_NAME = "name";
	public static final String PARAM_APP = "app";
	public static final String PARAM_PARAMS = "params";
	public static final String PARAM_APP_VERSION = "app_version";
	public static final String PARAM_MANUFACTURER_MODEL = "manufacturer_model";
	public static final String PARAM_OS_LANG = "os_lang";
	public static final String PARAM_OS_VERSION = "os_version";
	public static final String PARAM_SYNC_MODE = "sync_mode";
	public static final String PARAM_LANG = "lang";
	public static final String PARAM_NONCE = "nonce";
	public static final String PARAM_INAPP_TOKEN = "product";
	public static final String PARAM_LAZYLOAD = "lazy_load";
	public static final String PARAM_LOG = "log";
	public static final String PARAM_LINE = "line";
	public static final String PARAM_LSYNC = "lsync";
	public static final String PARAM_LFSYNC = "lfsync";
	/**
	 * Sent with the FCM calls in FcmRegisterManager, alongside the token and the app id.
	 */
	public static final String PARAM_UUID = "uuid";
	public static final String PARAM_OTP = "otp";

	//fcm parameters
	public static final String PARAM_FCM_TOKEN = "token";

	//direct reply parameters
	public static final String PARAM_DIRECT_REPLY_MESSAGE = "message";
	public static final String PARAM_DIRECT_REPLY_CONVERSATION = "conversation";

	//PHP parameter Values
	public static final String PARAM_ACTION_SERVERCALL = "servercall";
	public static final String PARAM_ACTION_FILE = "file";
	public static final String PARAM_ACTION_CRASHLOG = "crashlog";
	public static final String PARAM_ACTION_FCM = "fcm";

	/**
	 * Each value already holds "method=", so callers append it after "&" as a complete query pair
	 * rather than as a bare value.
	 */
	public static final String PARAM_FCM_ACTION_ACTIVATE = "method=activate";
	public static final String PARAM_FCM_ACTION_DEACTIVATE = "method=deactivate";
	public static final String PARAM_FCM_ACTION_SHARE = "method=share";
	public static final String PARAM_FCM_ACTION_CHECK = "method=check";

	/**
	 * Built during class initialisation from the running SDK level, with no space between the text
	 * and the number, so API 33 gives "Android SDK33". It is not a compile-time constant.
	 */
	public static final String VALUE_OS_VERSION = "Android SDK" + Build.VERSION.SDK_INT;
	public static final String VALUE_SYNC_MODE_WAKEUP = "wakeup";

	/**
	 * Root element that getServerResponse passes to XMLParser, so server replies are read under
	 * this tag.
	 */
	public static final String TAG_SERVERROOT = "response";
	public static final String TAG_LOCALROOT = "info";
	public static final String TAG_APP = "app";
	public static final String TAG_MAXUPLOADSIZE = "maxuploadsize";
	public static final String TAG_HIDESOFTBUTTONS = "hidesoftbuttons";
	public static final String TAG_EXPANDSIZE = "expandsize";
	public static final String TAG_LANG = "lang";
	public static final String TAG_AUTOREFRESH = "autorefresh";
	public static final String TAG_WAKEUPREFRESH = "wakeuprefresh";
	public static final String TAG_AUTOREFRESHSILENT = "autorefreshsilent";
	public static final String TAG_OFFLINERETENTION = "offlineretention";
	public static final String TAG_LAZYLOAD = "lazyload";
	public static final String TAG_SIZE = "size";
	public static final String TAG_URL = "url";
	public static final String TAG_USER = "user";
	public static final String TAG_PATH = "path";
	public static final String TAG_GCM = "gcm";
	public static final String TAG_SHA = "sha1";
	public static final String TAG_DATE = "date";
	public static final String TAG_TYPE = "type";

	public static final String TAG_CONVERSATIONREPLYHANDLER = "conversationReplyHandler";
	public static final String TAG_CONVERSATIONCHECKHANDLER = "conversationCheckHandler";
	public static final String TAG_CONVERSATIONREADHANDLER = "conversationReadHandler";

	public static final String TAG_LANDINGPAGE = "landingpage";
	public static final String TAG_SERVER_PROTOCOL = "serverprotocol";
	public static final String TAG_SERVER_NAME = "servername";
	public static final String TAG_SERVER_PATH = "serverpath";
	public static final String TAG_SERVER_FILE = "serverfile";
	public static final String TAG_SOCKET_SERVER_URL = "socketserverurl";
	public static final String TAG_SOCKET_SERVER_PATH = "socketserverpath";
	public static final String TAG_UUID = "uuid";
	public static final String TAG_OTPKEY = "otpkey";
	public static final String TAG_FORCE = "force";
	public static final String TAG_ASKUMTS = "askumts";
	public static final String TAG_ASKWIFI = "askwifi";
	public static final String TAG_SCRIPT = "script";
	public static final String TAG_SECRET = "secret";

	public static final String TAG_ERROR = "error";
	public static final String TAG_FULL = "full";

	// preference tags and values
	public final static String PREFTAG_INTSTORAGE = "intStorage";
	public final static String PREFTAG_LANG = "lang";
	public final static String PREFTAG_NONCES = "nonces";
	public final static String PREFTAG_EXTPERMISSION = "extPermission";
	/**
	 * The three permission preferences share the same "denied" and "allowed" strings, so one
	 * stored value compares the same way for each of them.
	 */
	public final static String PREFVALUE_EXTPERMISSION_DENIED = "denied";
	public final static String PREFVALUE_EXTPERMISSION_ALLOWED = "allowed";
	/**
	 * Holds "Y" or "N" as written by FcmRegisterManager.setFcmState; an absent value is read as
	 * active.
	 */
	public final static String PREFTAG_FCMSTATE = "fcmState";
	public final static String PREFTAG_LOCATIONPERMISSION = "locationPermission";
	public final static String PREFVALUE_LOCATIONPERMISSION_DENIED = "denied";
	public final static String PREFVALUE_LOCATIONPERMISSION_ALLOWED = "allowed";
	public final static String PREFTAG_RECORDINGPERMISSION = "recordingPermission";
	public final static String PREFVALUE_RECORDINGPERMISSION_DENIED = "denied";
	public final static String PREFVALUE_RECORDINGPERMISSION_ALLOWED = "allowed";
	public final static String PREFTAG_SCHEDULEDNOTIFICATIONS = "scheduledNotifications";
	public final static String PREFTAG_LASTSYNC = "lastSync";
	
	//notification bundle keys
	public static final String BUNDLE_TITLE = "title";
	public static final String BUNDLE_MESSAGE = "message";
	public static final String BUNDLE_ALERT = "alert";
	public static final String BUNDLE_ALERT_FG = "alertFG";
	public static final String BUNDLE_CONVERSATION = "conversation";
	public static final String BUNDLE_LANDINGPAGE = "landingPage";
	public static final String BUNDLE_LANDINGPAGE_FG = "landingPageFG";
	public static final String BUNDLE_SCRIPT = "script";
	public static final String BUNDLE_SCRIPT_FG = "scriptFG";
	public static final String BUNDLE_SENDER = "sender";
	public static final String BUNDLE_SOUND = "sound";
	public static final String BUNDLE_SUPPRESSNOTIFICATION = "suppressNotification";

	// allocated task error codes
	public static final int TO_UPDATE = 1;
	public static final int NON_UPDATE = 0;
	/**
	 * SUCCESSES and TO_UPDATE share the value 1, so a code means something only together with the
	 * task that produced it.
	 */
	public static final int SUCCESSES = 1;
	public static final int ERROR = 2;
	public static final int URL_ERROR = 3;
	public static final int DOWNLOAD_NOT_COMPLETE = 4;
	public static final int HTTP_NOT_FOUND = 6;
	/**
	 * 120 lies outside the 0 to 6 range of the other codes.
	 */
	public static final int TASK_CANCELLED = 120;

	public static final int NON_SPACE = 5;

	public static final int TIMEOUT1 = 2000;
	public static final int TIMEOUT2 = 12000;
	public static final int TIMEOUT3 = 18000;

	public static final int SYSTEM_SLEEP_TIME = 2000; // 2.00 seconds

	public static final int CONNECT_TIMEOUT = 15000; // 15 seconds
	public static final int DOWNLOAD_TIMEOUT = 120000; // 120 seconds

	public static final long DEFAULT_AUTOREFRESH = 240; // in minute => 4 hours
	public static final long DEFAULT_WAKEUPREFRESH = 0; // in minute

	//maximum size of uncompressed zip in bytes
	public static final long AVAILABLE_SPACE = 51200000L;
	/**
	 * 1024 * 1024 is 1,048,576 bytes, and the Wi-Fi limit below is three times that, 3,145,728
	 * bytes.
	 */
	public static final long MAX_DOWNLOAD_SIZE = 1024 * 1024; // 1MB
	public static final long MAX_DOWNLOAD_SIZE_WIFI = 3 * 1024 * 1024; // 3MB

	//for AES
	public static final String CRYPTO_IV = "jKJkljdaLKJAdkla";

	//helper method for accessing the shared preferences
	public static SharedPreferences getActivityPreferences(Context context)
	{
		// The file name comes from the application class's simple name, so callers with any
		// Context share one private file. Renaming that class would switch to a new, empty file
		// and reset stored flags such as fcmState to their defaults.
		String activityName = AppdialogApplication.class.getSimpleName();
		return context.getSharedPreferences(activityName, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the first record parsed from a reply with TAG_SERVERROOT as the root. It returns
	 * null when the input is null or empty, when parsing throws, or when the parser gives no list.
	 */
	public static ServerXMLInfo getServerResponse(String jsonStr)
	{
		ServerXMLInfo response = null;

		if (jsonStr != null && !jsonStr.isEmpty())
		{
			// getBytes() uses the platform default charset, which is UTF-8 on Android.
			ByteArrayInputStream json_byte = new ByteArrayInputStream(jsonStr.getBytes());
			Log.d("config", "Response: " + jsonStr);

			try
			{
				List<ServerXMLInfo> XMLInfolist = XMLParser.getInfos(json_byte, Config.TAG_SERVERROOT);
				if (XMLInfolist != null)
				{
					// Only the first record is kept. An empty list makes get(0) throw
					// IndexOutOfBoundsException, which the catch below absorbs, so the result
					// stays null.
					response = XMLInfolist.get(0);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return response;
	}
}

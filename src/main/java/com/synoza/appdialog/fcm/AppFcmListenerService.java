/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into in-app actions
 * (running JavaScript, loading a page, showing an alert or toast) or a system notification, and
 * sends new registration tokens to a server. Messages with a "conversation" key copy their values
 * into instance fields. A notification is then issued either directly or after a background
 * ConversationCheckTask reports back through a main-looper handler. Other messages act on the
 * application while it is in the foreground, then go through a suppression check before
 * sendNotification posts them. The instance fields are shared between onMessageReceived, the
 * intent builders and issueConversationNotification, so they must be set before those run.
 */
package com.synoza.appdialog.fcm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.ConversationCheckTask;
import com.synoza.appdialog.ConversationReadReceiver;
import com.synoza.appdialog.ConversationReplyReceiver;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.util.Config;
import com.synoza.util.JSONParser;
import com.synoza.util.NotificationID;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.gecko.util.ThreadUtils;

/**
 * The class-level NewApi suppression covers the NotificationChannel calls, which are guarded by
 * SDK_INT checks at their call sites.
 */
@SuppressLint("NewApi")
public class AppFcmListenerService extends FirebaseMessagingService {

	/**
	 * Built from the runtime class, so a subclass would log under its own name.
	 */
	private final String LOG_TAG = this.getClass().getName();

    public static final int notifyID_0 = 9005;
    /**
     * Posts that carry a collapse key all use this id, so each one replaces the previous
     * notification instead of stacking.
     */
    public static final int notifyID_1 = 9001;
    public static final int notifyID_2 = 9002;
    public static final int notifyID_3 = 9003;
    public static final int notifyID_4 = 9004;
    
    /**
     * Read only on the conversation path; issueConversationNotification dereferences it for the
     * read and reply handlers, so it must be loaded before that method runs.
     */
    private ServerXMLInfo serverXMLInfo;
    /**
     * Public so other classes can read the typed reply from the RemoteInput results under the same
     * key the reply action registers.
     */
    public static final String KEY_TEXT_REPLY = "key_text_reply";
    /**
     * These fields carry one conversation message from onMessageReceived to
     * issueConversationNotification and the read/reply intents; they are overwritten by each new
     * conversation message.
     */
    private String title;
    private String message;
    private String collapseKey;
    private String landingPage;
    private String alertType;
    /**
     * Parsed from the payload string; its int value is used as the PendingIntent request code and,
     * through hashCode, as the notification id, so "42" gives id 42.
     */
    private Integer conversation;
    /**
     * Unlike the other fields it is assigned on every message, conversation or not, so it holds
     * the sender of the most recent push.
     */
    private String sender;
    /**
     * A new task is created for each check and stored here.
     */
    private ConversationCheckTask conversationCheckTask;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

    	Log.d(LOG_TAG, "Message received!");

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notificationObject = remoteMessage.getNotification();

        // These locals shadow the fields of the same names, so on the conversation path the code
        // copies them into the fields with this. explicitly.
        String landingPage = (data != null) ? data.get("landingPage") : null;
        String landingPageFG = (data != null) ? data.get("landingPageFG") : null;
        String script = (data != null) ? data.get("script") : null;
        String scriptFG = (data != null) ? data.get("scriptFG") : null;
        String alert = (data != null) ? data.get("alert") : null;
        String alertFG = (data != null) ? data.get("alertFG") : null;
        String sound = (data != null) ? data.get("sound") : null;
        String message = (data != null) ? data.get("message") : null;
        String title = (data != null) ? data.get("title") : null;
        String suppressNotification = (data != null) ? data.get("suppressNotification") : null;
        String conversation = (data != null) ? data.get("conversation") : null;
        sender = (data != null) ? data.get("sender") : null;

        final AppdialogApplication appdialogApplication = (AppdialogApplication) this.getApplication();

        if (conversation != null && data != null) {
        	// issue the conversation notification
	        final OperationFileHelper operationFileHelper = new OperationFileHelper(getApplicationContext());
    		// Re-read from the file folder on every conversation message, so changes to the server
    		// settings take effect on the next push.
    		this.serverXMLInfo = ServerXMLInfo.read(this.getApplicationContext(), operationFileHelper.getFileFolder());

	        // A non-numeric conversation value such as "abc" makes parseInt throw; the catch below
	        // logs it and nothing is shown for that message.
	        try {
				this.conversation = Integer.parseInt(conversation);
		        
		        if(appdialogApplication instanceof AppdialogApplication) {
        			
		        	// scriptFG takes precedence over script, and an empty string counts as absent,
		        	// so at most one script runs per message. The work is posted to the UI thread
		        	// because the FCM callback runs off the main thread.
		        	if (scriptFG != null && !scriptFG.equals("")) {
		    			final String finalScript = scriptFG;
		    			ThreadUtils.runOnUiThread(new Runnable() {
		    				public void run() {
		    					appdialogApplication.evaluateJavascript(finalScript, null);
		    				}
		    			});
		    		} else if (script != null && !script.equals("")) {
		    			final String finalScript = script;
		    			ThreadUtils.runOnUiThread(new Runnable() {
		    				public void run() {
		    					appdialogApplication.evaluateJavascript(finalScript, null);
		    				}
		    			});      	
		    		}
		    		
		    		// Only the foreground landing page is loaded here; the plain landingPage value
		    		// is kept for the notification's tap action instead.
		    		if (landingPageFG != null && !landingPageFG.equals("")) {
		    			final String finalLandingPage = landingPageFG;
		    			ThreadUtils.runOnUiThread(new Runnable() {
		    				public void run() {
		    					appdialogApplication.loadPage(finalLandingPage);
		    				}
		    			});
		    		} 
		    		
		    		// A conversation message with an empty or missing message shows nothing,
		    		// although its script and landing page still run.
		    		if (message != null && !message.equals("")) {
		    			
		    			// alertFG wins over alert; if both are null the alertType is null, which
		    			// issueConversationNotification treats as a notification.
		    			if (alertFG != null)
		    				this.alertType = alertFG;
		    			else
		    				this.alertType = alert;

		            	// A notification payload overrides the data title and message, even when
		            	// its title or body is null.
		            	if (notificationObject != null)
		                	this.title = notificationObject.getTitle();
		            	else
		                	this.title = title;
		            	
		            	if (notificationObject != null)
		                	this.message = notificationObject.getBody();
		            	else
		            		this.message = message;
		            	
		            	this.collapseKey = remoteMessage.getCollapseKey(); // collapseKey
		            	this.landingPage = landingPage;
		            	
		            	// With a check handler configured the decision is made asynchronously and
		            	// the notification may never be issued; without one it is issued at once.
		            	if (this.serverXMLInfo.getConversationCheckHandler() != null)
		            		this.checkIfConversationNeedsNotification(this.getApplicationContext(), conversation);
		            	else
		    				this.issueConversationNotification();
		            	
		    		}
		        }
				
			} catch (Exception e) {
				Log.w(LOG_TAG, "The conversation message is not shown", e);
			}
        	
        } else {
	        // Foreground-only actions. After them, a system notification is posted when the app is
	        // in the background, when suppressNotification was set to "" below, or when a
	        // notification payload is present and suppressNotification is not "true". Example:
	        // foreground, data only, alert "alert", suppressNotification null, so only the in-app
	        // alert appears.
	        if (data != null && isAppOnForeground()) {
	        	
	        	if(appdialogApplication instanceof AppdialogApplication) {
        			
	        		if (scriptFG != null && !scriptFG.equals("")) {
		    			final String finalScript = scriptFG;
		    			ThreadUtils.runOnUiThread(new Runnable() {
		    				public void run() {
		    					appdialogApplication.evaluateJavascript(finalScript, null);
		    				}
		    			});
		    		} else if (script != null && !script.equals("")) {
		    			final String finalScript = script;
		    			ThreadUtils.runOnUiThread(new Runnable() {
		    				public void run() {
		    					appdialogApplication.evaluateJavascript(finalScript, null);
		    				}
		    			});      	
		    		}
		    		
		    		if (landingPageFG != null && !landingPageFG.equals("")) {
		    			final String finalLandingPage = landingPageFG;
		    			ThreadUtils.runOnUiThread(new Runnable() {
		    				public void run() {
		    					appdialogApplication.loadPage(finalLandingPage);
		    				}
		    			});
		    		} 
		    		
		    		// Display choice: null or "alert" shows an alert, "toast" shows a toast,
		    		// "notification" forces the system notification, and any other value shows
		    		// nothing in-app.
		    		if (message != null && !message.equals("")) {
		    			
		    			if (appdialogApplication.hasWebViewActivity()) {
		    			
			    			final String finalMessage = message;
			    			final String finalTitle = title;
	
			    			String displayType;
			    			if (alertFG != null)
			    				displayType = alertFG;
			    			else
			    				displayType = alert;
			    			
			    			// Example: alertFG null and alert "toast" gives displayType "toast",
			    			// so the title and message appear in a long toast.
			    			if (displayType != null && !displayType.equals("alert")) {
			    				
			    				if (displayType.equals("toast")) {
		
					    			ThreadUtils.runOnUiThread(new Runnable() {
					    				public void run() {
					    					appdialogApplication.showToast(finalTitle + "\n" + finalMessage, Toast.LENGTH_LONG);
					    				}
					    			});
					    			
			    				} else if (displayType.equals("notification")) {
			    					// let the notification below be shown
			    					suppressNotification = "";
			    				}
				        		
			    			} else {
	
				    			ThreadUtils.runOnUiThread(new Runnable() {
				    				public void run() {
				    					appdialogApplication.showAlert(finalMessage, finalTitle);
				    				}
				    			});
			    			}
		    			} else {
		    				// Without a WebViewActivity there is nowhere to show an alert or
		    				// toast, so the empty-string marker forces the system notification
		    				// instead.
		    				suppressNotification = "";
		    			}
		    		}
	    		
	        	} 

	        }
	
	        // check if the notification should be supressed
			if (!isAppOnForeground() || "".equals(suppressNotification) || (notificationObject != null && (suppressNotification == null || !suppressNotification.equals("true")))) {
	    		
	            // Content text
	        	if (notificationObject != null)
		            message = notificationObject.getBody();
	            
	            // Content title
	            if (notificationObject != null)
		            title = notificationObject.getTitle();
	                
	            // collapseKey
	            String collapseKey = remoteMessage.getCollapseKey();
	            
	            // Log data to Log Cat
	            Log.d(LOG_TAG, "From: " + from);
	            // Title and message were just replaced from the notification payload when one
	            // exists, so these lines log the values actually posted.
	            Log.d(LOG_TAG, "Message: " + message);
	            Log.d(LOG_TAG, "title: " + title);
	            Log.d(LOG_TAG, "collapseKey: " + collapseKey);
	            Log.d(LOG_TAG, "landingPage: " + landingPage);
	            Log.d(LOG_TAG, "conversation: " + conversation);
	            
	            // Messages whose sender starts with "/topics/" are logged but post nothing; only
	            // direct messages reach sendNotification. A collapse key selects the fixed
	            // notifyID_1; otherwise the id comes from NotificationID.getID().
	            if (from != null && from.startsWith("/topics/")) {
	                // message received from some topic.
	            } else {
	                // normal downstream message.
	            	sendNotification(message, title, collapseKey != null ? notifyID_1 : NotificationID.getID(), landingPage, script, alert, sound);
	            }
			}
        }
        
        
    }
    
    /**
     * Builds a tap intent into WebViewActivity that carries the push values as extras. The sound
     * parameter only decides whether DEFAULT_SOUND joins the defaults; it is not stored in the
     * extras.
     */
    private void sendNotification(String msg, String title, int notifyID, String landingPage, String script, String alert, String sound) {
    	
		Intent resultIntent = new Intent(this, WebViewActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("message", msg);
	    bundle.putString("title", title);
	    bundle.putString("landingPage", landingPage);
	    bundle.putString("script", script);
	    bundle.putString("alert", alert);

	    // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
	    // reuses an existing WebViewActivity by clearing the activities above it.
	    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // A timestamp action makes each Intent distinct under Intent.filterEquals, which ignores
	    // extras, so earlier notifications keep their own extras.
	    resultIntent.setAction(Long.toString(System.currentTimeMillis()));
	    resultIntent.putExtras(bundle);
	
	    // Masking keeps the low 28 bits, so the request code is always non-negative and fits an
	    // int; for example, 0x100000005 becomes 5.
	    int requestcode = (int) (System.currentTimeMillis() & 0xFFFFFFF);
	    // FLAG_IMMUTABLE satisfies the mutability flag that apps targeting Android 12 and later
	    // must set; UPDATE_CURRENT replaces extras if the same request code comes up again.
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestcode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
	    int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
	    if (sound != null && sound.equals("default"))
	       defaults |= Notification.DEFAULT_SOUND;
	
	    final AppdialogApplication appdialogApplication = (AppdialogApplication) this.getApplication();
	
	    // latest is 2 to prevent Sound
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	
	        // Creating a channel whose id already exists only updates its name and description;
	        // its importance and sound stay as first created, so changing them here does not
	        // affect existing installs.
	        int importance = NotificationManager.IMPORTANCE_LOW;
	        NotificationChannel notificationChannel = new NotificationChannel("pnChannelId", "pushNotifications", importance);
	        notificationChannel.setDescription("Push Notifications");
	
	        notificationChannel.setSound(null, null);
	
	        // Register Notification channel
	        NotificationManager notificationManager = getSystemService(NotificationManager.class);
	        notificationManager.createNotificationChannel(notificationChannel);
	    }
	
	    // notification icon
	    int dedicatedSmallIcon = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
	    int notificationSmallIcon = R.mipmap.icon;
	    if (dedicatedSmallIcon > 0) {
	       notificationSmallIcon = dedicatedSmallIcon;
	    }
	    // The channel id must match the one registered above for the post to appear on Android O
	    // and later.
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(appdialogApplication, "pnChannelId")
	       .setContentTitle(title)
	       .setContentText(msg)
	       .setDefaults(defaults)
	       .setAutoCancel(true)
	       .setSmallIcon(notificationSmallIcon)
	       .setSound(null)
	       .setPriority(NotificationCompat.PRIORITY_LOW)
	       .setCategory(NotificationCompat.CATEGORY_STATUS)
	       .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
	
	    builder.setContentIntent(resultPendingIntent);
	    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appdialogApplication);
	    // Posting with an id that is already showing replaces that notification.
	    notificationManager.notify(notifyID, builder.build());

    }
    
    /**
     * The conversation id is sent as a string, together with the current field values, so this
     * must be called after onMessageReceived has filled them.
     */
    private Intent getMessageReplyIntent(int conversation_id) {
        Intent intent = new Intent(this.getApplicationContext(), ConversationReplyReceiver.class);
        intent.putExtra("conversation_id", "" + conversation_id);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("sender", sender);
        return intent;
    }
    
    /**
     * Targets a different receiver than the reply intent, so both can share the conversation
     * number as request code without replacing each other.
     */
    private Intent getMessageReadIntent(int conversation_id) {
          Intent intent = new Intent(this.getApplicationContext(), ConversationReadReceiver.class);
          intent.putExtra("conversation_id", "" + conversation_id);
          intent.putExtra("title", title);
          intent.putExtra("message", message);
          intent.putExtra("sender", sender);
          return intent;
    }
    
    /**
     * Returns the "noti_icon" mipmap when the package has one, otherwise R.mipmap.icon, the same
     * rule the notification builders use inline.
     */
    private int getNotificationSmallIcon() {
    	
    	// notification icon
    	int dedicatedSmallIcon = this.getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", this.getApplicationContext().getPackageName());
    	int notificationSmallIcon = R.mipmap.icon;
    	if (dedicatedSmallIcon > 0) {
    		notificationSmallIcon = dedicatedSmallIcon;
    	}
    	return notificationSmallIcon;
    }

    
    /**
     * Checks whether the app runs in foreground.
     * 
     * @return true if the app process has foreground importance
     */
    public boolean isAppOnForeground() {
        // getRunningAppProcesses lists only the caller's own processes on recent Android versions,
        // which is enough for this package-name match.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        
		// no process list available: treat the app as running in background
		if (appProcesses == null) {
			Log.d(LOG_TAG, "app runs in background");
			return false;
			
		} else {
	        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	            // Requires exactly IMPORTANCE_FOREGROUND, so a process with only a foreground
	            // service or a visible but unfocused activity counts as background.
	            if (appProcess != null && appProcess.processName != null && appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            	Log.d(LOG_TAG, "app runs in foreground");
	                return true;
	            }
	        }
		}
        return false;
    }    
    
    /**
     * Called when a new FCM token is generated; stores it and shares it with the server.
     */
    @Override
    public void onNewToken(@NonNull String registrationId) {

        // Saves the new token object.
        Log.d(LOG_TAG, "Refreshed FCM token");

        AppdialogApplication appdialogApplication = (AppdialogApplication) this.getApplication();
        if (appdialogApplication != null) {
        	// The token is stored before the network call, so it is kept even if sharing it fails.
        	appdialogApplication.setTokenFCM(registrationId);
		
	        // Parsing of json.
	        JSONParser jsonParser = new JSONParser();
	        HashMap<String, String> params = new HashMap<>();
	        
	        // Parameter.
	        params.put("token", registrationId);
	        Log.d(LOG_TAG, "regId set");
	        
	        params.put("app", "schoolcalendar");

			OperationFileHelper operationFileHelper = new OperationFileHelper(this);
			ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(this, operationFileHelper.getFileFolder());
			
			// Default server URL
			String ServerRequestUrl = "https://sync.service.example/app/app.php";
			// The server URL is built only when all four parts are non-empty; otherwise the
			// default stays. The parts are joined with no separator added, so each must carry its
			// own "://" or "/".
			if (serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") 
				&& serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") 
					&& serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") 
						&& serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals("")) {
	    		
				ServerRequestUrl = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
			}
			String ServerShareUrl = ServerRequestUrl + "?action=fcm&method=share";
	        
	        // The uuid is optional; without it the request sends only the token and app name.
	        if (serverXMLInfo != null && serverXMLInfo.getUuid() != null)
	        	params.put("uuid", serverXMLInfo.getUuid());
	         
	        String json = "";
	        
	        // Requesting server.
	        try {
	        
	            // 1, The URL of the php file to request.
	            // 2, The request method.
	            // 3, The parameters.
	            json = jsonParser.makeHttpRequest(ServerShareUrl, "POST", params);
	        
	        } catch (Exception e) {
	            Log.w(LOG_TAG, "The JSON call to store reg id failed");
	            e.printStackTrace();
	        }
	        
	        Log.d(LOG_TAG, "response from server: " + json);

        }
    }
    
    /**
     * Runs either directly from onMessageReceived or on the main thread through
     * ConversationCheckHandler, and reads only the instance fields. An alert or toast needs a
     * WebViewActivity; any other alertType, or "alert" or "toast" without that activity, becomes a
     * notification.
     */
    @SuppressWarnings("deprecation")
	public void issueConversationNotification() {
		
		final AppdialogApplication appdialogApplication = (AppdialogApplication) this.getApplication();
		
    	// 0, show an alert
		if (appdialogApplication.hasWebViewActivity() && "alert".equals(this.alertType)) {
        	// we show the conversation as an alert
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					appdialogApplication.showAlert(message, title);
				}
			});
		// 1, show a toast
		} else if (appdialogApplication.hasWebViewActivity() && "toast".equals(this.alertType)) {
        	// we show the conversation as a toast
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					appdialogApplication.showToast(title + "\n" + message, Toast.LENGTH_LONG);
				}
			});
		// 2, show a notification
		} else {
        	// we show the conversation as a notification
		    Intent resultIntent = new Intent(this, WebViewActivity.class);
		    
		    Bundle bundle = new Bundle();
		    bundle.putString("landingPage", this.landingPage);
		
		    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    resultIntent.setAction(Long.toString(System.currentTimeMillis()));
		    resultIntent.putExtras(bundle);
		
		    int requestcode = (int) (System.currentTimeMillis() & 0xFFFFFFF);
		    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestcode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		    // DEFAULT_SOUND is always requested here, unlike sendNotification, where it depends on
		    // the payload.
		    int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
		
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		
		        int importance = NotificationManager.IMPORTANCE_LOW;
		        NotificationChannel notificationChannel = new NotificationChannel("pnChannelId", "pushNotifications", importance);
		        notificationChannel.setDescription("Push Notifications");
		
		        notificationChannel.setSound(null, null);
		
		        // Register Notification channel
		        NotificationManager notificationManager = getSystemService(NotificationManager.class);
		        notificationManager.createNotificationChannel(notificationChannel);
		    }
		
		    // notification icon
		    int dedicatedSmallIcon = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
		    int notificationSmallIcon = R.mipmap.icon;
		    if (dedicatedSmallIcon > 0) {
		    	notificationSmallIcon = dedicatedSmallIcon;
		    }
		    
		    // read action
		    PendingIntent readPendingIntent = null;
		    // With no read handler configured the intent stays null, and the check before
		    // addAction skips the button.
		    if (this.serverXMLInfo.getConversationReadHandler() != null) {
			    // FLAG_MUTABLE lets the system fill in extras when the action fires. Reusing the
			    // conversation as the request code with UPDATE_CURRENT refreshes the extras for
			    // that conversation.
			    readPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), this.conversation, getMessageReadIntent(this.conversation), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		    }
		    
		    // reply action
			NotificationCompat.Action replyAction = null;
			// The reply button and its RemoteInput are built only when a reply handler is
			// configured; RemoteInput results need a mutable PendingIntent.
			if (this.serverXMLInfo.getConversationReplyHandler() != null) {
				
		        // Key for the string that's delivered in the action's intent.
	    	    String replyLabel = getResources().getString(R.string.reply);
	    	    
	    	    RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(replyLabel).build();
	    	    
			    // Create a PendingIntent for the MessageReplyReceiver.
			    PendingIntent replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), this.conversation, getMessageReplyIntent(this.conversation), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	    	    
		        // Create the reply action and add the remote input.
		        replyAction = new NotificationCompat.Action.Builder(R.drawable.appdialog_logo, getString(R.string.reply), replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
			}
		    
	        // MessagingStyle needs a non-empty name; without a sender the app's name stands in.
	        Person sender = new Person.Builder().setName(this.sender != null && !this.sender.equals("") ? this.sender : getString(R.string.app_name)).build();
	        // Only the current message is added to the style, so a repost for the same
	        // conversation shows just the latest message, not the history.
	        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(sender)
		            .setConversationTitle(title)
	    		    .addMessage(message, System.currentTimeMillis(), sender);

		    // Uses the same silent, low-importance channel as sendNotification, but with the
		    // message category and the conversation style.
		    NotificationCompat.Builder builder = new NotificationCompat.Builder(appdialogApplication, "pnChannelId")
		       .setContentTitle(title)
		       .setContentText(message)
		       .setDefaults(defaults)
		       .setAutoCancel(true)
		       .setSmallIcon(notificationSmallIcon)
		       .setSound(null)
		       .setPriority(NotificationCompat.PRIORITY_LOW)
		       .setCategory(NotificationCompat.CATEGORY_MESSAGE)
		       .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		       .setAllowSystemGeneratedContextualActions(true)
		       .setStyle(messagingStyle);
		    
	   	    if (this.serverXMLInfo.getConversationReadHandler() != null) {
	        	// Read action.
	            builder.addAction(R.drawable.appdialog_logo, getString(R.string.read), readPendingIntent);
	        }
		    
	   	    if (this.serverXMLInfo.getConversationReplyHandler() != null) {
	        	// Reply action.
	        	builder.addAction(replyAction);
	        }
	   	    
		    builder.setContentIntent(resultPendingIntent);
		    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appdialogApplication);
		    // Integer.hashCode is the int value itself, so each conversation keeps one
		    // notification that later messages replace.
		    notificationManager.notify(this.conversation.hashCode(), builder.build());
		    
		}
    }
    
	/**
	 * Starts a new thread per message; the task must be initialised with the handler before the
	 * thread starts, since it reports its result through that handler.
	 */
	private void checkIfConversationNeedsNotification(Context context, String conversation) {
		
		this.conversationCheckTask = new ConversationCheckTask();
    	
    	// Bound to the main looper, so issueConversationNotification runs on the main thread
    	// whichever thread the task finishes on.
    	ConversationCheckHandler conversationCheckHandler = new ConversationCheckHandler(this);
    	this.conversationCheckTask.init(conversationCheckHandler, context, conversation);
    	Thread conversationNotificationCheckThread = new Thread(conversationCheckTask);
    	conversationNotificationCheckThread.start();
    	
	}
	
    /**
     * Static, with a weak reference, so a queued message does not keep the service alive; if the
     * service has been collected, nothing is shown.
     */
    private static class ConversationCheckHandler extends Handler {

        private final WeakReference<AppFcmListenerService> mAppFcmListenerService;

        public ConversationCheckHandler(AppFcmListenerService appFcmListenerService) {
        	super(Looper.getMainLooper());
        	mAppFcmListenerService = new WeakReference<AppFcmListenerService>(appFcmListenerService);
        }

        @Override
        public void handleMessage(Message msg) {
            // Config.ERROR drops the notification, and any other message issues it. The fields are
            // read when the message is handled, so they hold whatever the latest onMessageReceived
            // stored.
            switch (msg.what) {
            case Config.ERROR:
            	break;
            default:
            	if(mAppFcmListenerService != null){
            			
                    AppFcmListenerService appFcmListenerService = mAppFcmListenerService.get();
            		if (appFcmListenerService != null) {

            			appFcmListenerService.issueConversationNotification();
            		}
            	}

                break;
            }

        }
    }
    
}

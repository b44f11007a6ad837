/*
 * Receives Firebase data messages, copies their fields into instance state, and shows a
 * notification with two images that are downloaded one after the other. onMessageReceived gives
 * the game singletons this context and reads the payload through setTheRequestParameters. It then
 * queues the big and then the small image URL, starts loadNextImage, and records tracking plus a
 * colon-joined notification string through Util. Each ProcessImagesForPushNotif task downloads one
 * URL off the main thread; when it finishes it starts the next download, posts the image
 * notification, or posts a text one instead. Both posting paths save the message fields to the
 * pushNotifPref preferences and attach the intent extra that PSNotifs.onNewIntent checks on a tap.
 */
package in.mellavo.common;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.mellavo.Constants;
import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Track;
import in.mellavo.User;
import in.mellavo.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;

public class PSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Assigned on every message and used by both trigger methods to post, so those methods can run
     * only after onMessageReceived has set it.
     */
    private NotificationManager mManager;

    /**
     * Queue of image URLs still to download. onPostExecute uses the remaining size, 1 or 0, to
     * tell whether a result is the first or the second image, so it relies on the two URLs of a
     * message being added together.
     */
    public List<String> mURLs = new LinkedList<String>();
    /**
     * Bitmap decoded from the first queued URL, the image_big value.
     */
    public Bitmap firstImage = null;
    /**
     * Bitmap decoded from the second queued URL, the image_small value; it is set only when both
     * downloads succeed.
     */
    public Bitmap secImage = null;
    /**
     * Payload fields for the current message. setTheRequestParameters overwrites them on each
     * message, and both trigger methods and their preference writes read them.
     */
    public String title = "";
    public String message = "";
    public String notifType = "";
    public String deepLink = "";
    public String packageId = "";
    public String questName = "";
    public String questId = "";
    public String schedule_name = "";
    public String redirect = "";
    public Track track = null;
    /**
     * Saved to pushNotifPrefFlag when a notification is posted. It keeps its current value (-1 on
     * a new instance) when notif_type is missing or "0", because then neither branch below assigns
     * it.
     */
    public int showScreenVal = -1;
    public String showScreenQuestId = "";
    public String coinValue = "";
    public String timeStamp = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("WordTrip", "PushNotif Message received");
        // GameSpecific gets the context before its channel-name and local-storage calls below.
        Context context = getBaseContext();
        GameSpecific.setContext(context);

        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

//        Notif Channel for android oreo and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O a notification is only shown if its channel exists, so the channel is
            // registered on every message. Registering the same id again does not reset the user's
            // settings for that channel.
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, GameSpecific.getPushNotifChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
            mManager.createNotificationChannel(channel);
        }

        Log.d("WordTrip", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("WordTrip", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("WordTrip", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // The result is only logged; the steps below run whether or not local storage is ready.
        boolean localStorageReady = GameSpecific.initLocalStorage(context);
        Log.i("WordTrip", "Local storage init:" + localStorageReady);

        // Each singleton is given the context before Game.get and Track.get run below.
        Game.setContext(context);
        Controller.setContext(context);
        Flags.setContext(context);
        Util.setContext(context);
        Track.setContext(context);
        User.setContext(context);

        track = null;
        // An exception from either call is swallowed and leaves track null; the return value of
        // Game.get is ignored.
        try {
            Game.get();
            track = Track.get();
        } catch (Exception e) {
        }

        // The fields must be filled before the branch below reads notifType, and before either
        // download finishes, since the trigger methods read them.
        setTheRequestParameters(remoteMessage);

        String smallPhoto = remoteMessage.getData().get("image_small");
        String bigPhoto = remoteMessage.getData().get("image_big");

        // Big first, small second: the first finished download becomes firstImage and the second
        // becomes secImage.
        mURLs.add(bigPhoto);
        mURLs.add(smallPhoto);
        // Returns at once. The download and the notification happen later in the task's callbacks
        // while the lines below keep running.
        loadNextImage();

        try {
            // A null or "0" notif_type skips tracking and leaves the showScreen fields and Util's
            // string untouched. "2" takes the coin branch, and every other value takes the quest
            // branch.
            if (notifType != null && !notifType.equals("0")) {
                if (notifType.equals("2")) {
                    Track.trackCounterImmediate("push", "sent", schedule_name, "2", questId, questName, redirect, "", "");

                    try {
                        showScreenVal = 0;
                        // With deepLink "shop" and coinValue "50" this gives "shop:50", and the
                        // string below is "2:50:shop:true:" followed by redirect.
                        showScreenQuestId = deepLink+":"+coinValue;
                        Log.d("WordTrip", "The show screen quest id is"+deepLink+"  "+coinValue);
                        String notifString = notifType+ ":" +coinValue+ ":" +deepLink+ ":true:" +redirect;
                        Log.d("WordTrip", "The notif string" +notifString);
                        Util.setNotifString(notifString);
                        Util.setPushNotifType("2");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    Track.trackCounterImmediate("push", "sent", schedule_name, "1", questId, questName, redirect, "", "");
                    try {
                        // Set to 186 for every type other than "2". The id joins six fields with
                        // colons, and the Util string also puts notifType in front, giving seven.
                        showScreenVal = 186;
                        showScreenQuestId = questId+":"+deepLink+":"+questName+":"+schedule_name+":"+redirect+":"+title;
                        Util.setNotifString(notifType + ":" + questId + ":" + deepLink + ":" + questName + ":" + schedule_name + ":" + redirect + ":" + title);
                        Util.setPushNotifType("1");
                        Log.d("WordTrip", "The show screen quest id is " +showScreenQuestId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }
        // If Game.get or Track.get threw above, track is still null here and nothing is saved.
        if (track != null) {
            // Saves and syncs the tracking singleton after the counters recorded above.
            track.save();
            track.syncTracking();
        }
    }

    /**
     * Takes URLs from the head of the list one at a time; an empty list ends the chain. A null URL
     * fails in its task like any bad URL, so the text notification is posted for that message.
     */
    public void loadNextImage() {
        if (mURLs.size() == 0) {
            return;
        }
        String url = mURLs.get(0);
        // The URL is removed before the task starts because the callback reads the remaining size
        // to tell the first image from the second.
        mURLs.remove(0);
        // Each call starts a new AsyncTask. The second one is only started from onPostExecute, so
        // a message's two downloads run one after the other.
        new ProcessImagesForPushNotif(getBaseContext()).execute(url);
    }

    /**
     * Downloads one URL per task in doInBackground, then continues the chain on the main thread in
     * onPostExecute by writing the service's image fields.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {
        Context context;

        public ProcessImagesForPushNotif(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Log.d("WordTrip", "Starting downloading of image for push notif 1");
            Bitmap bmp = null;
            HttpURLConnection connection = null;
            try {
                // A bad URL throws MalformedURLException here, and network failures or error
                // responses throw IOException; both leave bmp null.
                connection = (HttpURLConnection)(new URL(urls[0]).openConnection());
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the bytes are not an image, which onPostExecute
                // treats like a failed download.
                bmp = BitmapFactory.decodeStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, so the connection is released even after an exception.
                if (connection != null) connection.disconnect();
            }
            return bmp;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Any failed image falls back to a text-only notification and stops the chain: the
            // second image is dropped, so the next message starts with an empty list.
            if (result == null) {
                mURLs.clear();
                triggerTextNotif(context);
                Track.trackCounterImmediate("push", "sent", schedule_name, notifType, "no_image", "", "", "", "");
            } else if (mURLs.size() == 1) {
                firstImage = result;
                loadNextImage();
            } else if (mURLs.size() == 0) {
                secImage = result;
                triggerPushNotification(context);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {
        Intent intent = new Intent(context, AppActivity.class);

        // This extra is what PSNotifs.onNewIntent checks before it starts forwarding the tap to
        // the game.
        intent.putExtra("key_push_notif", "push_notif");

        // Each custom view pairs a GameSpecific layout with the image view id inside it; false and
        // true select the two variants.
        RemoteViews contentView = getTheRemoteView(
                context,
                GameSpecific.getPushNotifLayout(false),
                GameSpecific.getPushNotifImage(false),
                firstImage
        );

        RemoteViews bigContentView = getTheRemoteView(
                context,
                GameSpecific.getPushNotifLayout(true),
                GameSpecific.getPushNotifImage(true),
                secImage
        );

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            100,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        );

        Notification.Builder notifiBuilder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(GameSpecific.getPushNotifIcon())
                .setContent(bigContentView)
                .setContentTitle(title)
                .setContentText(message);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notifiBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }
        Notification notification = notifiBuilder.build();
        notification.bigContentView = contentView;

        // To dismiss the notification when it is clicked
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Track.trackCounterImmediate("push", "sent", schedule_name, "", "", "", "", "", "");

        // Type "2" stores the coin fields and all other types store the quest fields. Keys the
        // current branch does not write keep whatever an earlier message stored, and
        // notif_action_type tells PSNotifs which set to read.
        if ("2".equals(notifType)) {
            SharedPreferences pushNotifPref = getSharedPreferences("pushNotifPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editPNP = pushNotifPref.edit();

            editPNP.putBoolean("isPushNotif", true);
            editPNP.putString("deep_link", deepLink);
            editPNP.putString("coin_value", coinValue);
            editPNP.putString("redirect", redirect);
            editPNP.putString("notif_type", notifType);
            editPNP.putString("notif_action_type", "2");
            editPNP.putString("schedule_name", schedule_name);
            editPNP.putString("timestamp", timeStamp);
            editPNP.apply();
        } else {
            SharedPreferences pushNotifPref = getSharedPreferences("pushNotifPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editPNP = pushNotifPref.edit();

            editPNP.putBoolean("isPushNotif", true);
            editPNP.putString("quest_id", questId);
            editPNP.putString("redirect", redirect);
            editPNP.putString("schedule_name", schedule_name);
            editPNP.putString("quest_name", questName);
            editPNP.putString("deep_link", deepLink);
            editPNP.putString("notif_type", notifType);
            editPNP.putString("title", title);
            editPNP.putString("notif_action_type", "1");
            editPNP.putString("timestamp", timeStamp);
            editPNP.apply();
        }

        // Id 1 is shared with triggerTextNotif and cancelled by PSNotifs, so each new message
        // replaces the previous notification.
        mManager.notify(1, notification);
        // The screen value and its id are stored in a separate preferences file,
        // pushNotifPrefFlag, after posting.
        SharedPreferences pushNotifPref = getSharedPreferences("pushNotifPrefFlag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPNP = pushNotifPref.edit();
        editPNP.putInt("screen_val", showScreenVal);
        editPNP.putString("show_screen_quest_id",showScreenQuestId);
        editPNP.apply();

        Log.d("WordTrip", "The screen val is "+showScreenQuestId+" "+showScreenVal);

    }

    /**
     * Posts the same tap intent and writes the same preferences as triggerPushNotification, but
     * shows only title and message with no custom views; it is reached when an image download
     * fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif(Context context) {
        Intent intent = new Intent(context, AppActivity.class);

        intent.putExtra("key_push_notif", "push_notif");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                100,
                intent,
                PendingIntent.FLAG_ONE_SHOT
        );

        Notification.Builder notifiBuilder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(GameSpecific.getPushNotifIcon())
                .setContentTitle(title)
                .setContentText(message);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notifiBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }
        Notification notification = notifiBuilder.build();
        // To dismiss the notification when it is clicked
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Track.trackCounter("push", "sent", notifType, schedule_name, "", "", "", "", "");

        if ("2".equals(notifType)) {
            SharedPreferences pushNotifPref = getSharedPreferences("pushNotifPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editPNP = pushNotifPref.edit();

            editPNP.putBoolean("isPushNotif", true);
            editPNP.putString("deep_link", deepLink);
            editPNP.putString("coin_value", coinValue);
            editPNP.putString("redirect", redirect);
            editPNP.putString("notif_type", notifType);
            editPNP.putString("notif_action_type", "2");
            editPNP.putString("schedule_name", schedule_name);
            editPNP.putString("timestamp", timeStamp);
            editPNP.apply();
        } else {
            SharedPreferences pushNotifPref = getSharedPreferences("pushNotifPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editPNP = pushNotifPref.edit();

            editPNP.putBoolean("isPushNotif", true);
            editPNP.putString("quest_id", questId);
            editPNP.putString("redirect", redirect);
            editPNP.putString("schedule_name", schedule_name);
            editPNP.putString("quest_name", questName);
            editPNP.putString("deep_link", deepLink);
            editPNP.putString("notif_type", notifType);
            editPNP.putString("title", title);
            editPNP.putString("notif_action_type", "1");
            editPNP.putString("timestamp", timeStamp);
            editPNP.apply();
        }

        mManager.notify(1, notification);
        SharedPreferences pushNotifPref = getSharedPreferences("pushNotifPrefFlag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPNP = pushNotifPref.edit();
        editPNP.putInt("screen_val", showScreenVal);
        editPNP.putString("show_screen_quest_id", showScreenQuestId);
        editPNP.apply();

        Log.d("WordTrip", "The screen val is "+showScreenQuestId+" "+showScreenVal);

    }

    /**
     * Builds a view from a layout in this app's package and puts the bitmap into the given image
     * view inside it.
     */
    public RemoteViews getTheRemoteView(Context context, int layout, int imageId, Bitmap image) {
        RemoteViews contentView = new RemoteViews(
                context.getPackageName(),
                layout
        );

        contentView.setImageViewBitmap(imageId, image);

        return contentView;
    }

    /**
     * Reads each field by key from the data map. A missing key yields null, so title, message or
     * notifType may be null later.
     */
    public void setTheRequestParameters(RemoteMessage remoteMessage) {
        this.title=remoteMessage.getData().get("title");
        this.message =remoteMessage.getData().get("body");
        this.deepLink=remoteMessage.getData().get("deep_link");
        this.notifType=remoteMessage.getData().get("notif_type");
        this.packageId =remoteMessage.getData().get("package_id");
        this.questName =remoteMessage.getData().get("quest_name");
        this.questId=remoteMessage.getData().get("quest_id");
        this.schedule_name=remoteMessage.getData().get("schedule_name");
        this.redirect=remoteMessage.getData().get("redirect");
        this.coinValue=remoteMessage.getData().get("coin_value");
        this.timeStamp=remoteMessage.getData().get("timestamp");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Called when the Firebase token is generated or updated; hands it to the game for saving.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("WordTrip", "Refreshed token: " + token);

        GameSpecific.saveUpdatedFirebaseToken(token);
    }

}

/*
 * Receives Firebase data messages, turns their payload into a system notification for the game and
 * stores what a tap should open. onMessageReceived gives the game's context-bound helpers their
 * context and reads notif_type. Type 3 challenge requests go to triggerRequestNotif; all other
 * types have their quest and coin fields copied into the public fields. Both paths queue two image
 * URLs in mURLs and call loadNextImage, which downloads them one after the other with
 * ProcessImagesForPushNotif. Its onPostExecute fills firstImage, then secImage, then calls
 * triggerPushNotification, or falls back to triggerTextNotif on any failed download.
 */
package in.mellavo;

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

import in.mellavo.common.Experiment;
import in.mellavo.pspn.XPromoConstants;
import in.mellavo.wordtrip.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * Its fields are the shared state between the message handler and the image task. They are written
 * while a message is parsed and read later in onPostExecute and the trigger methods.
 */
public class PSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set at the start of every onMessageReceived. Both trigger methods use it, so they only work
     * after a message has been received on this instance.
     */
    private NotificationManager mManager;

    /**
     * FIFO of image URLs still to download, with index 0 fetched next. Its size after each removal
     * tells onPostExecute which image a finished download is: one left means big, none left means
     * small.
     */
    public List<String> mURLs = new LinkedList<>();

    /**
     * firstImage goes into the expanded view and into both challenge views; secImage goes into the
     * collapsed view.
     */
    public Bitmap firstImage = null, secImage = null;
    public String title = "" , message = "";
    public String notifType = "";
    public String deepLink = "";
    public String packageId  = "";
    public String questName  = "";
    public String questId  = "";
    public String schedule_name  = "";
    public String redirect  = "";
    public Track track =null;
    /**
     * It is -1 until a quest or coin message sets it. Both triggers write it to the
     * pushNotifPrefFlag preferences as screen_val.
     */
    public int showScreenVal = -1;
    public String showScreenQuestId = "";
    public String coinValue  = "";
    public String timeStamp = "";

    //For request notifs

    public String senderRid = "";
    /**
     * These request fields are filled only by setParameterForRequests from a type 3 payload. They
     * are saved under pushNotifPref keys such as sRid and rRid.
     */
    public String receiverRid  = "";
    public String gb         = "";
    public String receiverGameId = "";
    public String senderName     = "";
    public String senderScore     = "";
    public String requestType     = "";
    public String requestStatus     = "";
    public String senderGameId     = "";
    public String rewardValue ="";
    /**
     * Normalised to "1" or "0" in setParameterForRequests. "0" selects a profile picture URL built
     * from senderFBID; anything else selects a bot image.
     */
    public String bot="";
    public String senderFBID="";



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Fetched here because the trigger methods run later from the image task's onPostExecute
        // and need it.
        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating an existing channel id again does not
        // duplicate it, so doing it on every message makes sure the channel exists before notify.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(XPromoConstants.NOTIFICATION_CHANNEL_PUSH, XPromoConstants.NOTIFICATION_CHANNEL_PUSH_NAME, NotificationManager.IMPORTANCE_HIGH);
            mManager.createNotificationChannel(notificationChannel);
        }

        Log.d(PSPNGameSpecific.TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0)
            Log.d(PSPNGameSpecific.TAG, "Message data payload: " + remoteMessage.getData());

        if (remoteMessage.getNotification() != null)
            Log.d(PSPNGameSpecific.TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        // These helpers are given the context before Game.get() and Experiment.get() run below,
        // since this service can run while no game activity exists.
        Context baseContext = getBaseContext();
        Cocos2dxLocalStorage.setContext(baseContext);
        // Initialises Cocos local storage with the given database and table names; the result is
        // only logged.
        Log.i(PSPNGameSpecific.TAG, "Cocos local storage init:" + Cocos2dxLocalStorage.init("jsb.sqlite", "data"));
        Game.setContext(baseContext);
        Flags.setContext(baseContext);
        Util.setContext(baseContext);
        Track.setContext(baseContext);
        User.setContext(baseContext);
        Experiment.setContext(baseContext);
        // Cleared so that a value from an earlier message is not saved when Track.get() fails
        // below.
        track = null;

        // Defaults to "0": if Game, Experiment or the variant lookup throws, type 3 requests are
        // dropped below. A null variant does not drop them.
        String wordWarsExpt = "0";
        try {
            Game.get();
            Experiment.get();
            wordWarsExpt = Experiment.getChosenVariant("wordwarsRequests");
            track = Track.get();
        } catch (Exception ex) {

        }

        // A missing notif_type key gives null. Then nothing is shown, and only the final tracking
        // save runs.
        notifType = getNotifType(remoteMessage);
        // Any exception in the dispatch below is swallowed, including a null bot flag or a
        // non-numeric sRid in the request path. The tracking save after it still runs.
        try {
            if (notifType != null) {
                // Challenge requests (type 3) are shown only when the wordwarsRequests variant is
                // not "0".
                if (wordWarsExpt != null && notifType.equals("3") && wordWarsExpt.equals("0")) {
                    return;
                }
                if (notifType.equals("3")){
                    Log.i(PSPNGameSpecific.TAG,"this is notif type inside "+ notifType);
                    // Type 3 uses its own fields and image flow and returns here, so the screen
                    // and notif-string setup below never runs for it.
                    triggerRequestNotif(remoteMessage);
                    return;
                }

                // Overwrites title, message and the quest fields; keys absent from the payload
                // become null.
                setTheRequestParameters(remoteMessage);

                //Load image for push notification

                String smallImageUrl = remoteMessage.getData().get("image_small");
                String bigImageUrl = remoteMessage.getData().get("image_big");

                // Big first, small second. onPostExecute relies on this order and treats the
                // download that finishes with one URL left as the big image.
                mURLs.add(bigImageUrl);
                mURLs.add(smallImageUrl);

                // Starts the asynchronous download chain. The notification is posted later from
                // onPostExecute, after this method has returned.
                loadNextImage();

                //Set screen

                if (notifType.equals("3")) {
                    Track.trackCounterImmediate("push", "sent", schedule_name, "0", questId, questName, redirect, "", "");
                    try {
                        showScreenVal = 0;
                        showScreenQuestId = deepLink + ":" + coinValue;
                        Log.d(PSPNGameSpecific.TAG, "The show screen quest id is" + deepLink + "  " + coinValue);
                        Util.setPushNotifType("0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (notifType.equals("2")) {
                    // Type 2 carries a coin reward and is tracked with "2".
                    Track.trackCounterImmediate("push", "sent", schedule_name, "2", questId, questName, redirect, "", "");
                    try {
                        showScreenVal = 0;
                        showScreenQuestId = deepLink + ":" + coinValue;

                        Log.d("WordTrip", "The show screen quest id is" + deepLink + "  " + coinValue);

                        // Colon-joined record: type "2", coin "50", deep link "shop" and redirect
                        // "home" give "2:50:shop:true:home". A null field appears as the text
                        // "null".
                        String notifString = notifType + ":" + coinValue + ":" + deepLink + ":true" + ":" + redirect;
                        Log.d("WordTrip", "The notif string"+notifString);
                        Util.setNotifString(notifString);
                        Util.setPushNotifType("2");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Every other non-null type is treated as a quest notification and tracked
                    // with "1".
                    Track.trackCounterImmediate("push", "sent", schedule_name, "1", questId, questName, redirect,
                            "", "");
                    try {
                        // 186 is the screen value stored for quest notifications. The colon-joined
                        // quest id, deep link, name, schedule, redirect and title go with it.
                        showScreenVal = 186;
                        showScreenQuestId = questId + ":" + deepLink + ":" + questName + ":" + schedule_name +
                                ":" + redirect +":"+title;
                        // Same fields as showScreenQuestId with the type in front, e.g.
                        // "1:q7:map:Paris:daily:home:Hello".
                        String notifString = notifType + ":" + questId + ":" + deepLink + ":" + questName + ":" + schedule_name +
                                ":" + redirect +":"+title;
                        Util.setNotifString(notifString);
                        Util.setPushNotifType("1");
                        Log.d("WordTrip", "The show screen quest id is " + showScreenQuestId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }

        // track stays null when Track.get() failed above.
        if (track != null) {
            // Tracking is flushed here, even though the notification itself is posted later by the
            // image task.
            track.save();
            track.syncTracking();
        }
    }


    /**
     * Takes the head of mURLs and downloads it on a new task. That task's onPostExecute calls back
     * here for the second URL, so the two downloads of a message run one after the other.
     */
    public void loadNextImage() {
        Log.i(PSPNGameSpecific.TAG,"this is push load Next " + mURLs.get(0));
        if (mURLs.size() == 0) {
            return;
        }
        String url = mURLs.get(0);
        mURLs.remove(0);

        // A null URL (missing image_big or image_small key) fails in its task like any bad URL,
        // so onPostExecute falls back to the text notification.
        new ProcessImagesForPushNotif(getBaseContext()).execute(url);
    }

    /**
     * Builds the custom-view notification from firstImage and secImage, saves the payload and
     * posts it. Called only from onPostExecute, after both images have loaded.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {

        Intent notificationIntent = new Intent(context,AppActivity.class);
        notificationIntent.putExtra("key_push_notif","push_notif");

        // The collapsed view gets secImage (the small URL) and the expanded view gets firstImage
        // (the big URL).
        RemoteViews smallContentView = getTheRemoteView(context, R.layout.push_notif_small, R.id.push_img_small, secImage);
        RemoteViews notifContentView = getTheRemoteView(context, R.layout.push_notif_format, R.id.push_img, firstImage);
        Log.i(PSPNGameSpecific.TAG,"this is push image notif 1 ");


        // Challenge requests swap both views for the word-wars layouts. Both downloads used the
        // same sender picture URL, so firstImage serves in each.
        if (notifType.equals("3")) {

            // Only the first word of the sender name goes into the views, e.g. "Sam Lee" gives
            // "Sam"; message below uses the full name.
            String senderFirstName = senderName.split(" ")[0];
            Log.i(PSPNGameSpecific.TAG,"this is push image notif ");
            notifContentView  =getTheRemoteView(context, R.layout.push_notif_wordwars, R.id.friend, firstImage);
            String requestText = senderFirstName + " has challenged";
            notifContentView.setTextViewText(R.id.request_string,requestText);
            // The bitmap set on the next line replaces this drawable on the same view.
            notifContentView.setImageViewResource(R.id.friend, R.drawable.word_wars_character);
            notifContentView.setImageViewBitmap(R.id.friend, firstImage);
            notifContentView.setImageViewResource(R.id.imageView7, R.drawable.word_wars_icon);
            notifContentView.setImageViewResource(R.id.imageView4, R.drawable.button_shadow);
            notifContentView.setImageViewResource(R.id.imageView2,R.drawable.play_requests);


            smallContentView = getTheRemoteView(context, R.layout.push_notif_small_wordwars, R.id.friend, firstImage);
            smallContentView.setTextViewText(R.id.request_string,requestText);
            smallContentView.setImageViewResource(R.id.friend, R.drawable.word_wars_character);
            smallContentView.setImageViewBitmap(R.id.friend, firstImage);
            smallContentView.setImageViewResource(R.id.imageView7, R.drawable.word_wars_icon);
            smallContentView.setImageViewResource(R.id.imageView4, R.drawable.button_shadow);


            // Replaces the payload's ctaText; it is set before the builder below, so it becomes
            // the content text.
            message = senderName+" has challenged you on word wars";
        }

        // Request code 100 is fixed, and FLAG_ONE_SHOT lets the intent fire once. The extra marks
        // the launch as coming from a push.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // setContent supplies the collapsed custom layout.
        Notification.Builder builder = new Notification.Builder(context).setContentIntent(resultPendingIntent).setSmallIcon(R.mipmap.icon_notif).setContent(smallContentView).setContentTitle(title).setContentText(message);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(XPromoConstants.NOTIFICATION_CHANNEL_PUSH);
        }
        Notification notification = builder.build();


        // The expanded layout is attached through the bigContentView field of the built
        // notification.
        notification.bigContentView = notifContentView;
        // Auto-cancel removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Track.trackCounterImmediate("push", "sent", schedule_name, "", "", "", "", "", "");

        // The payload goes to pushNotifPref as one of three key sets, each with isPushNotif true
        // and a notif_action_type of "3", "2" or "1". Keys written for an earlier, different type
        // are not removed.
        if (notifType.equals("3")) {
            //Save push notif data for friend requests
            SharedPreferences sp = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("sRid",senderRid);
            editor.putString("rRid",receiverRid);
            editor.putString("gb",gb);
            editor.putString("rGid",receiverGameId);
            editor.putString("sName", senderName);
            editor.putString("sScore", senderScore);
            editor.putString("requestType", requestType);
            editor.putString("sgid", senderGameId);
            editor.putString("requestStatus", requestStatus);
            editor.putString("reward", rewardValue);
            editor.putString("bot",bot);
            editor.putString("senderFBID",senderFBID);
            editor.putString("notif_type", "3");
            editor.putString("notif_action_type","3");
            editor.putString("schedule_name", schedule_name);
            editor.putBoolean("isPushNotif", true);
            editor.apply();

        } else if (notifType.equals("2")) {
            SharedPreferences sp = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isPushNotif", true);

            editor.putString("deep_link", deepLink);
            editor.putString("coin_value", coinValue);
            editor.putString("redirect", redirect);
            editor.putString("notif_type", notifType);
            editor.putString("notif_action_type","2");
            editor.putString("schedule_name", schedule_name);
            editor.putString("timestamp",timeStamp);

            editor.apply();

        } else {
            SharedPreferences sp = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean("isPushNotif", true);

            editor.putString("quest_id", questId);
            editor.putString("redirect", redirect);
            editor.putString("schedule_name", schedule_name);
            editor.putString("quest_name", questName);

            editor.putString("deep_link", deepLink);
            editor.putString("notif_type", notifType);
            editor.putString("title",title);
            editor.putString("notif_action_type","1");
            editor.putString("timestamp",timeStamp);

            editor.apply();
        }


        // Fixed id 1: a new push replaces whatever this service last posted.
        mManager.notify(1, notification);


        // Type 3 never sets showScreenVal or showScreenQuestId. For challenges these keys
        // therefore get whatever the fields already hold, which is -1 and empty on a fresh
        // instance.
        SharedPreferences sp = getSharedPreferences("pushNotifPrefFlag", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("screen_val", showScreenVal);
        editor.putString("show_screen_quest_id", showScreenQuestId);
        editor.apply();

        Log.d("WordTrip", "The screen val is " + showScreenQuestId + " " + showScreenVal);
    }

    /**
     * Plain-text fallback with the same intent, channel and preference writes as
     * triggerPushNotification, but without custom views. It is called when any image download
     * returns null.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif(Context context) {

        Intent notificationIntent = new Intent(context, AppActivity.class);
        notificationIntent.putExtra("key_push_notif", "push_notif");

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(context).setContentIntent(resultPendingIntent).setSmallIcon(R.mipmap.icon_notif).setContentTitle(title).setContentText(message);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(XPromoConstants.NOTIFICATION_CHANNEL_PUSH);
        }
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Uses trackCounter rather than trackCounterImmediate, with notifType in the third
        // argument.
        Track.trackCounter("push", "sent", notifType, schedule_name, "", "", "", "", "");

        if (notifType.equals("3")) {
            //Save push notif data for friend requests
            SharedPreferences sp = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("sRid",senderRid);
            editor.putString("rRid",receiverRid);
            editor.putString("gb",gb);
            editor.putString("rGid",receiverGameId);
            editor.putString("sName", senderName);
            editor.putString("sScore", senderScore);
            editor.putString("requestType", requestType);
            editor.putString("sgid", senderGameId);
            editor.putString("requestStatus", requestStatus);
            editor.putString("reward", rewardValue);
            editor.putString("bot",bot);
            editor.putString("senderFBID",senderFBID);
            editor.putString("notif_type", "3");
            editor.putString("notif_action_type","3");
            editor.putString("schedule_name", schedule_name);
            editor.putBoolean("isPushNotif", true);
            editor.apply();

        } else if (notifType.equals("2")) {
            SharedPreferences sp = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("deep_link", deepLink);
            editor.putString("coin_value", coinValue);
            editor.putString("redirect", redirect);
            editor.putString("notif_type", notifType);
            editor.putString("notif_action_type","2");
            editor.putString("schedule_name", schedule_name);
            editor.putString("timestamp",timeStamp);
            editor.apply();

        } else {
            SharedPreferences sp = getSharedPreferences("pushNotifPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("quest_id", questId);
            editor.putString("redirect", redirect);
            editor.putString("schedule_name", schedule_name);
            editor.putString("quest_name", questName);
            editor.putString("deep_link", deepLink);
            editor.putString("notif_type", notifType);
            editor.putString("title",title);
            editor.putString("notif_action_type","1");
            editor.putString("timestamp",timeStamp);
            editor.apply();
        }

        // Same id 1 as the image notification, so either kind replaces the other.
        mManager.notify(1, notification);

        SharedPreferences sp = getSharedPreferences("pushNotifPrefFlag", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("screen_val", showScreenVal);
        editor.putString("show_screen_quest_id", showScreenQuestId);
        editor.apply();

        Log.d("WordTrip", "The screen val is " + showScreenQuestId + " " + showScreenVal);
    }

    /**
     * Creates a RemoteViews for the given layout in this app's package and puts the bitmap into
     * the view imageId.
     */
    public RemoteViews getTheRemoteView(Context context, int layout, int imageId, Bitmap image) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), layout);
        contentView.setImageViewBitmap(imageId, image);
        return contentView;
    }

    /**
     * Copies the quest and coin keys into fields. A missing key gives null, which string
     * concatenation later renders as "null".
     */
    public void setTheRequestParameters(RemoteMessage remoteMessage) {
        title = remoteMessage.getData().get("title");
        message = remoteMessage.getData().get("body");
        deepLink = remoteMessage.getData().get("deep_link");
        notifType = remoteMessage.getData().get("notif_type");
        packageId  = remoteMessage.getData().get("package_id");
        questName = remoteMessage.getData().get("quest_name");
        questId = remoteMessage.getData().get("quest_id");
        schedule_name = remoteMessage.getData().get("schedule_name");
        redirect = remoteMessage.getData().get("redirect");
        coinValue = remoteMessage.getData().get("coin_value");
        timeStamp = remoteMessage.getData().get("timestamp");
    }

    public String getNotifType(RemoteMessage remoteMessage) {
        return remoteMessage.getData().get("notif_type");
    }

    /**
     * Handles a type 3 challenge: it fills the request fields and skips the notification if the
     * sender's game is already installed. Otherwise it queues the sender's picture twice and
     * starts the download chain.
     */
    public void triggerRequestNotif(RemoteMessage remoteMessage) {

        setParameterForRequests(remoteMessage);

        // Maps sender game ids (sgid) to Android package names.
        JSONObject gameMap = new JSONObject();
        try {
            gameMap.put("9","in.mellavo.wordtrip");
            gameMap.put("4","in.mellavo.word_up");
            gameMap.put("10","com.littleengine.wordpal");
            gameMap.put("8","in.crossy.daily_crossword");
            gameMap.put("11","in.mellavo.tripcross");
            gameMap.put("12","in.mellavo.guessup_emoji");

            // An unknown or null sgid makes getString throw. The empty catch below swallows it,
            // and the notification is still shown.
            String packageId = gameMap.getString(senderGameId);
            Log.i(PSPNGameSpecific.TAG,"this is package id "+packageId);
            if(Util.isAppInstalled(packageId)) {
                return;
            }
        } catch (Exception e) {

        }

        Track.trackCounterImmediate("Xpromo", "received", schedule_name, "wars_quest", rewardValue, "", "", "", "");

        String mediumImage = "";
        // Human senders ("0") get a profile picture URL built from senderFBID; bots get a hosted
        // image named from senderRid.
        if(bot.equals("0")) {
            mediumImage = "https://graph.facebook.com/" + senderFBID + "/picture?type=normal&width=200&height=200";
        } else{
            // A non-numeric sRid throws here, and the outer catch in onMessageReceived ends the
            // request silently.
            int rid = Integer.parseInt(senderRid);
            // Ids up to 17 are raised by one and larger ones kept: rid 5 gives friendly_6.jpg, rid
            // 17 gives friendly_18.jpg, rid 20 gives friendly_20.jpg.
            String botName = "friendly_" +  (rid > 17 ? Integer.toString(rid) : Integer.toString(rid + 1)) + ".jpg";
            mediumImage = "https://assets.example/misc_web_server/wordwars/Images/botProfiles/" + botName;
            Util.downloadFileV1(botName, mediumImage, "", "", "", getBaseContext());
        }

        Log.i(PSPNGameSpecific.TAG,"this is image name "+ mediumImage);

        // Added twice so the usual two-image chain runs; the same picture becomes both firstImage
        // and secImage.
        mURLs.add(mediumImage);
        mURLs.add(mediumImage);

        loadNextImage();

    }

    public void setParameterForRequests(RemoteMessage remoteMessage) {
        // For challenges, header and ctaText supply the title and message.
        title = remoteMessage.getData().get("header");
        message = remoteMessage.getData().get("ctaText");
        senderRid = remoteMessage.getData().get("sRid");
        receiverRid = remoteMessage.getData().get("rRid");
        gb = remoteMessage.getData().get("gb");
        receiverGameId = remoteMessage.getData().get("rGid");
        senderName = remoteMessage.getData().get("sName");
        senderScore = remoteMessage.getData().get("sScore");
        requestType = remoteMessage.getData().get("requestType");
        requestStatus = remoteMessage.getData().get("requestStatus");
        senderGameId = remoteMessage.getData().get("sgid");
        rewardValue = remoteMessage.getData().get("reward");
        schedule_name = remoteMessage.getData().get("schedule_name");
        bot = remoteMessage.getData().get("bot");
        // Only the string "true" maps to "1" and any other value maps to "0". A missing bot key
        // throws on equals.
        if(bot.equals("true"))
            bot = "1";
        else
            bot = "0";
        senderFBID = remoteMessage.getData().get("senderFBID");
    }

    @Override
    public void onDeletedMessages() { super.onDeletedMessages(); }

    /**
     * Called when the Firebase token is generated or updated; hands it to the game for saving.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("WordTrip", "Refreshed token: " + token);
        GameSpecific.saveUpdatedFirebaseToken(token);
    }

    /**
     * Downloads one image in the background and hands the result back into the outer service's
     * image queue. As an inner class it reads and writes the outer fields directly.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {

        Context context;

        public ProcessImagesForPushNotif(Context context) {
            this.context = context;
        }
        @Override
        protected Bitmap doInBackground(String... urls) {
            Log.d(PSPNGameSpecific.TAG, "Starting downloading of image for push notif 1");

            HttpURLConnection connection = null;
            try {
                // Returns null on a bad or missing URL or I/O error. decodeStream also returns null
                // for undecodable data, so all of these end up on the text-only path.
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException ioe){
                ioe.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }

            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);


            // Any failed download drops straight to a text-only notification. A pending second
            // URL is dropped, so the next push starts with an empty queue.
            if(bmp == null) {
                mURLs.clear();
                triggerTextNotif(context);
                Track.trackCounterImmediate("push", "sent", schedule_name, notifType, "no_image", "", "", "", "");
                return;
            }

            // First download becomes the big image, the second the small one
            Log.d(PSPNGameSpecific.TAG, "This is push notif trigger ");
            if (mURLs.size() == 1) {
                firstImage = bmp;
                loadNextImage();
            } else if (mURLs.size() == 0) {
                secImage = bmp;
                triggerPushNotification(context);
            }

        }
    }
}

/*
 * Connects the Facebook SDK to a JavaScript layer: static entry points start login, game requests,
 * link and media shares and Graph API calls, and each outcome is packed into a JSON object with a
 * "type" field and passed to Util.sendJSCallBack under the fixed function name
 * fbWrapperObj.jsbCallBack. setActivity must run before get(), whose one-time construction creates
 * a single CallbackManager and registers the dialog and login callbacks on it. Those callbacks
 * fire only when activity results are forwarded to the manager from getCallbackManager. Graph
 * responses are saved to local storage, and JS receives the file name.
 */
package in.mellavo.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, held in fbWrapperObj, owns the dialogs and login manager; the static entry
 * points create it on demand through get().
 */
public class FacebookWrapper {
    static final String TAG = "WordTrip/FB";
    static final String PUBLISH_ACTIONS = "publish_actions";
    private static final String CALLBACK_FUNCTION = "fbWrapperObj.jsbCallBack";
    /**
     * API ids tag Graph requests: onApi uses them to pick the response handler, to name the saved
     * file and to label the JS callback.
     */
    private static final int REQ_FRIENDS = 1;
    private static final int REQ_INVITABLE_FRIENDS = 2;
    private static final int REQ_ALL_OPEN = 3;
    private static final int REQ_DELETE_OPEN = 4;
    private static final int REQ_PHOTO_UPLOAD = 5;

    //Object types.
    public static final String TYPE = "type";
    public static final String SUCCESS = "success";
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String GRANTED_PERMISSIONS = "permissions";
    public static final String API_ID = "apiId";
    public static final String TYPE_APP_REQUEST = "appRequest";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_LINK_SHARE = "linkShare";
    public static final String TYPE_API = "api";
    public static final String KEY_REQ_ID = "request";
    /**
     * Sent as the request id in game request cancel and error callbacks, where no real id exists.
     */
    public static final int FBERROR = -2;
    public static final String KEY_TO = "to";
    /**
     * Created lazily through get() and stays null while no activity is set.
     */
    static FacebookWrapper fbWrapperObj;
    public static final String TYPE_LOGOUT = "logout";

    public static final String KEY_POST_ID = "postId";
    /**
     * Shared by the game request dialog, share dialog and login manager callbacks; replaced each
     * time initFbSDK runs, which the constructor does once.
     */
    private static CallbackManager callbackManager;
    public static final String KEY_ERROR = "error";
    /**
     * Hosts the dialogs and login flows, and its UI thread runs Graph responses; must be set
     * before get().
     */
    private static Activity s_activity;
    public LoginManager loginManager;
    public GameRequestDialog grd;
    private ShareDialog shareDialog;

    public static void setActivity(Activity activity) {
        s_activity = activity;
    }


    public GameRequestDialog getGrd() {

        return grd;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    private FacebookWrapper() {
        initFbSDK();

    }

    /**
     * Returns null without creating anything while no activity is set; the first call after
     * setActivity builds the instance, later calls reuse it.
     */
    public static FacebookWrapper get() {
        if (s_activity == null) {
            Log.e("WordTrip", "Please set activity b4 init");
            return null;
        }

        if (fbWrapperObj == null) {
            fbWrapperObj = new FacebookWrapper();
        }

        return fbWrapperObj;
    }

    /**
     * Creates the callback manager first because every registration below binds to it. Any
     * exception during setup is only logged, which can leave later fields unset.
     */
    public void initFbSDK() {

        try {
            Log.i("WordTrip", "Setting activity in FB sdk:" + s_activity);
            setActivity(s_activity);

            callbackManager = CallbackManager.Factory.create();

            grd = new GameRequestDialog(s_activity);
            grd.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {

                    JSONObject obj = new JSONObject();
                    String errorMsg = "";
                    try {
                        String requestId = result.getRequestId();

                        // A null request id is taken as the user backing out of the dialog, and
                        // nothing is sent to JS.
                        if (requestId == null) {
                            //User clicked cancel
                            return;
                        }

                        Log.i(TAG + "/GRD", "" + result.getRequestRecipients());
                        Log.i(TAG + "/GRD", "" + requestId);
                        obj.put(TYPE, TYPE_APP_REQUEST);
                        obj.put(KEY_REQ_ID, requestId);
                        obj.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());

                        // Recipients are joined with a comma after each id, e.g. ["11","22"]
                        // becomes "11,22,".
                        List<String> toList = result.getRequestRecipients();
                        StringBuilder sb = new StringBuilder();
                        for (String to : toList) {
                            sb.append(to).append(",");
                        }
                        String recipients = sb.toString();
                        // A trailing comma follows each recipient, so "a,b," has length 4 and the
                        // cut below gives "a,b". Length 0 means an empty recipient list.
                        int len = recipients.length();
                        if (len <= 0) {
                            //NO user selected
                            errorMsg = "No friends selected";

                        } else {
                            obj.put(KEY_TO, recipients.substring(0, len - 1));
                            Analytics.invite("request", "any", toList.size());
                        }

                    } catch (JSONException e) {
                        Analytics.logException(e);
                    }

                    // Only an empty recipient list sets errorMsg, so the user gets a prompt
                    // instead of a JS callback; a JSON failure above still sends whatever fields
                    // were put before it.
                    if (!errorMsg.isEmpty()) {
                        Util.showMessage("You have not selected any friends. Please select a friend to continue.");

                    } else {
                        //Successfully invited
                        Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                    }
                }

                @Override
                public void onCancel() {
                    Log.e("WordTrip", "error cancel");
                    JSONObject obj = new JSONObject();
                    try {

                        obj.put(TYPE, TYPE_APP_REQUEST);
                        obj.put(KEY_REQ_ID, FBERROR);
                        obj.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());

                    } catch (JSONException e) {
                        Analytics.logException(e);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                }

                @Override
                public void onError(FacebookException e) {
                    JSONObject obj = new JSONObject();
                    try {

                        obj.put(TYPE, TYPE_APP_REQUEST);
                        obj.put(KEY_REQ_ID, FBERROR);
                        obj.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
                        // Error callbacks add the SDK's localized message under the error key next
                        // to the ERROR code 2.
                        obj.put(KEY_ERROR, e.getLocalizedMessage());

                    } catch (JSONException jsonException) {
                        Analytics.logException(jsonException);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                }
            });

            shareDialog = new ShareDialog(s_activity);

            // Share results report type linkShare; only success carries a post id, and it also
            // shows a toast before JS is told.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {

                    Log.d(TAG, "share link success");
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put(TYPE, TYPE_LINK_SHARE);
                        obj.put(KEY_POST_ID, result.getPostId());
                        obj.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                    Util.showMessage("Post Shared Successfully!");
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "share link cancel");
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put(TYPE, TYPE_LINK_SHARE);
                        obj.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(TAG, "share link error");
                    JSONObject obj = new JSONObject();

                    try {
                        obj.put(TYPE, TYPE_LINK_SHARE);
                        obj.put(KEY_ERROR, e.getLocalizedMessage());
                        obj.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
                    } catch (Exception exception) {
                        Analytics.logException(exception);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                }
            });

            // getInstance gives the SDK's shared login manager, so its results are routed into
            // this instance's callback manager.
            loginManager = LoginManager.getInstance();

/*
           Register a callback for facebook to respond
*/

            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(TAG, "login success");
                    // Only success passes a LoginResult; cancel and error pass null, which
                    // sendLoginCallBack does not dereference for them.
                    sendLoginCallBack(loginResult, LOGIN_RESULT.SUCCESS);
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "login cancel");
                    sendLoginCallBack(null, LOGIN_RESULT.CANCEL);
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(TAG, "login error");
                    sendLoginCallBack(null, LOGIN_RESULT.ERROR);
                }
            });

        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Takes a JSON string with optional message, to and title fields; to is a comma-separated id
     * list passed as one string. Parse or dialog failures are rethrown unchanged to the caller
     * rather than sent to JS; the result arrives later through the grd callbacks.
     */
    public static void appRequests(String dataStr) {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        JSONObject obj;
        try {
            obj = new JSONObject(dataStr);
            GameRequestContent.Builder grc = new GameRequestContent.Builder();
            Analytics.sendReport("Sending FB Game Requests");
            if (obj.has("message")) {
                grc.setMessage(obj.getString("message"));
            }

            if (obj.has(KEY_TO)) {
                String to = obj.getString(KEY_TO);
                grc.setTo(to);

                // Logs the recipient count from the split, e.g. "11,22" logs 2.
                Log.d("WordTrip", "to = " + to.split(",").length + "," + to);
            }

            if (obj.has("title")) {
                grc.setTitle(obj.getString("title"));
            }

            fbWrapperObj.grd.show(grc.build());
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * params is a comma-separated permission list. A substring test on the whole string picks the
     * flow, so if publish_actions appears anywhere every listed permission goes through the
     * publish login, e.g. "publish_actions,email" sends both there. The outcome arrives through
     * the loginManager callback.
     */
    public static void login(String params) {
        Log.d(TAG, "login attempt");
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        Analytics.sendReport("Attempting FB Login");
        String[] perms = params.split(",");
        if (params.contains(PUBLISH_ACTIONS)) {
            fbWrapperObj.loginManager.logInWithPublishPermissions(s_activity, Arrays.asList(perms));
        } else {
            fbWrapperObj.loginManager.logInWithReadPermissions(s_activity, Arrays.asList(perms));
        }
    }

    /**
     * Its success field uses 0 for success and -1 for both cancel and error, unlike the 0/1/2
     * codes of LOGIN_RESULT. On success it adds the token and the recently granted permissions
     * joined by commas, e.g. {email, public_profile} gives "email,public_profile" in the set's
     * iteration order.
     */
    public static void sendLoginCallBack(LoginResult loginResult, LOGIN_RESULT loginResultValue) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(TYPE, TYPE_LOGIN);
            Analytics.sendReport("FBLogin Call back" + loginResultValue);
            if (loginResultValue == LOGIN_RESULT.SUCCESS) {
                obj.put(SUCCESS, 0);
                obj.put(ACCESS_TOKEN, loginResult.getAccessToken().getToken());
                Set<String> permissions = loginResult.getRecentlyGrantedPermissions();
                String perm = "";
                for (String permission : permissions) {
                    perm += permission + ",";
                }
                // Drops the trailing comma; an empty set leaves "".
                if (perm.length() > 0)
                    perm = perm.substring(0, perm.length() - 1);
                obj.put(GRANTED_PERMISSIONS, perm);
            } else {
                obj.put(SUCCESS, -1);
            }
        } catch (JSONException e) {
            Analytics.logException(e);
        }
        Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
    }

    /**
     * Returns the current token only when one exists and is not expired, otherwise "". An expired
     * token starts an asynchronous refresh whose callbacks only log, so this call still returns ""
     * and a later call can pick up the refreshed token.
     */
    public static String getAccessToken() {
        String token = "";
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (isFacebookLoggedIn()) {
            if (!current.isExpired()) {
                token = current.getToken();
            } else {
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        Log.d("WordTrip", "access token refreshed");
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException e) {
                        Log.d("WordTrip", "access token failed to refresh");
                    }
                });
            }
        }

        Log.d(TAG, "returning access token = " + token);

        return token;
    }

    /**
     * Only checks that a current token exists; an expired token still counts as logged in.
     */
    public static boolean isFacebookLoggedIn() {
        boolean isLoggedIn = false;

        try {
            isLoggedIn = AccessToken.getCurrentAccessToken() != null;
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return isLoggedIn;
    }

    /**
     * Codes put in the success field by the game request and share callbacks; login uses its own 0
     * and -1.
     */
    enum LOGIN_RESULT {
        //0 denotes success. 1 denotes cancel. 2 denotes error.
        SUCCESS(0),
        CANCEL(1),
        ERROR(2);
        private int value;

        private LOGIN_RESULT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static void getPlayingFriends() {
        getFriends("/me/friends", REQ_FRIENDS);
    }

    public static void getInvitableFriends() {
        getFriends("/me/invitable_friends", REQ_INVITABLE_FRIENDS);
    }

    /**
     * Asks for up to 200 friends with name and a 200x200 picture; the parameters go through a JSON
     * string because onApi takes that form.
     */
    private static void getFriends(String path, int apiId) {
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "name,picture.width(200).height(200)");
            params.put("limit", 200);
        } catch (JSONException e) {
            Analytics.logException(e);
        }
        FacebookWrapper.onApi(path, "GET", params.toString(), apiId);
    }

    /**
     * Calls the Graph API asynchronously and hands the response to JS through a file. params must
     * be a JSON object string whose values become string bundle entries; method may be POST,
     * DELETE or GET, with null or anything else sent as GET. With no token or unparsable params it
     * returns before the request, and JS gets no callback.
     */
    public static void onApi(String path, String method, String params, final int apiId) {
        try {
            Analytics.sendReport("Getting FB Request " + path);
            AccessToken token = AccessToken.getCurrentAccessToken();

            // One file per api id, so a later call with the same id overwrites the earlier data,
            // e.g. playing friends always land in friendsData1.json.
            final String fileName = "friendsData" + apiId + ".json";

            if (token == null) {
                Log.i("WordTrip", "DEBUG:: Not making api call as access token is null");
                return;
            }
            HttpMethod httpMethod = HttpMethod.GET;
            if (method != null) {
                switch (method) {
                    case "POST":
                        httpMethod = HttpMethod.POST;
                        break;
                    case "DELETE":
                        httpMethod = HttpMethod.DELETE;
                        break;
                    case "GET":
                        httpMethod = HttpMethod.GET;
                        break;
                    default:
                        break;
                }
            }

            final JSONObject json;
            Bundle b = new Bundle();

            try {

                json = new JSONObject(params);
            } catch (JSONException e) {
                Log.e("WordTrip", "Json exception while parsing in onApi:" + params);
                return;
            }
            Iterator it = json.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                try {
                    // Numbers become strings too, e.g. limit 200 is sent as "200".
                    b.putString(key, json.getString(key)); //will put to bundle as string itself. for all values
                } catch (JSONException e) {
                    Analytics.logException(e);
                }
            }

            String toLog = path;
            // Paths without /me are logged as friend_pic rather than by path.
            if (!path.contains("/me")) {
                toLog = "friend_pic";
            }
            Analytics.syncFabricEvent("fb_api", toLog);
            new GraphRequest(
                    token,
                    path,
                    b,
                    httpMethod,
                    new GraphRequest.Callback() {
                        public void onCompleted(final GraphResponse response) {
                            // Moves response handling onto the activity's UI thread before
                            // touching Friends, storage and the JS bridge.
                            s_activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, response.toString());
                                    JSONObject json = response.getJSONObject();
                                    // A response with no JSON body ends here, with no JS callback.
                                    if (json == null) {
                                        return;
                                    }

                                    try {
                                        // type and apiId are added to the response itself, so
                                        // Friends and the saved file both see them.
                                        json.put(TYPE, TYPE_API);
                                        json.put(API_ID, apiId);

                                        switch (apiId) {
                                            case REQ_FRIENDS:
                                                Analytics.sendReport("FB Response - Playing Friends");
                                                Friends.updatePlayingFriends(json);
                                                break;
                                            case REQ_INVITABLE_FRIENDS:
                                                Analytics.sendReport("FB Response - Invitable Friends");
                                                Friends.updateInvitableFriends(json);
                                                break;
                                            // Open and delete request responses are only reported;
                                            // they are still saved and signalled below.
                                            case REQ_ALL_OPEN:
                                                Analytics.sendReport("FB Response - Open Requests");
                                                break;
                                            case REQ_DELETE_OPEN:
                                                Analytics.sendReport("FB Response - Delete Requests");
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (Exception e) {
                                        Analytics.logException(e);
                                    }

                                    // If saving or building the reply fails, an empty string is
                                    // still sent, so JS is called whenever a JSON body arrived.
                                    String callbackData = "";
                                    try {
                                        GameSpecific.saveToLocalStorage(fileName, json.toString());

                                        JSONObject callbackJson = new JSONObject();
                                        callbackJson.put("type", "api");
                                        callbackJson.put("data", fileName);
                                        callbackJson.put(API_ID, apiId);
                                        callbackData = callbackJson.toString();
                                    } catch (Exception e) {
                                        Analytics.logException(e);
                                    }
                                    Util.sendJSCallBack(CALLBACK_FUNCTION, callbackData);
                                }
                            });
                        }
                    }
            ).executeAsync();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }


    /**
     * Logs out through the SDK without sending any JS callback; failures are only logged.
     */
    public static void logout() {

        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }


        try {
            fbWrapperObj.loginManager.logOut();

        } catch (Exception e) {
            Log.e("WordTrip", "Logging out had exception");
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    /**
     * Returns "" when there is no current token, since the null dereference is caught and logged.
     */
    public static String getUserID() {
        String userId = "";
        try {
            userId = AccessToken.getCurrentAccessToken().getUserId();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return userId;
    }

    /**
     * Does nothing when the share dialog cannot show link content; otherwise the result arrives
     * through the share callbacks registered in initFbSDK.
     */
    public static void shareLink(String link) {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent =
                    new ShareLinkContent.Builder().setContentUrl(Uri.parse(link))
                            .build();
            Analytics.sendReport("FB Share");
            fbWrapperObj.shareDialog.show(linkContent);
        }
    }

    /**
     * Posts one media share holding share_photo.png followed by share_video.mp4 from the app files
     * directory, so both files must already be written there. Any exception while building or
     * showing is logged and the user gets a retry message.
     */
    public static void shareVideo() {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        try {
            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(new File(Util.getFilesDirPath() + "/share_video.mp4"))).build();

            Bitmap image = BitmapFactory.decodeFile(Util.getFilesDirPath() + "/share_photo.png");
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
            // Create the content
            ShareMediaContent content = new ShareMediaContent.Builder()
                    .addMedium(photo).addMedium(video)
                    .build();
            fbWrapperObj.shareDialog.show(content);
        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("WordTrip", "Video sharing failed");
            Util.showMessage("Unable to complete action. Please try again in some time.");
        }

    }

    /**
     * Same flow as shareVideo with only the photo.
     */
    public static void sharePhotoOnFb() {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        try {
            Bitmap image = BitmapFactory.decodeFile(Util.getFilesDirPath() + "/share_photo.png");
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
            // Create the content
            ShareMediaContent content = new ShareMediaContent.Builder()
                    .addMedium(photo)
                    .build();
            fbWrapperObj.shareDialog.show(content);
        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("WordTrip", "Video sharing failed");
            Util.showMessage("Unable to complete action. Please try again in some time.");
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged even
        // when checked; callers write throw rethrow(t) so the compiler sees a throw, though this
        // method never returns.
        throw (T) throwable;
    }
}

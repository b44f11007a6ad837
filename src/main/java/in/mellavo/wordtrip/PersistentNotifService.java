/*
 * Shows a draggable floating card above other apps as a system overlay window, inflated from the
 * persistent_notif layout with a rounded-corner background image. onCreate builds the view and its
 * window parameters and attaches it. Touch, close and play handlers then move the window, stop the
 * service or relaunch the app, each logging a tracking counter tagged with the trackDay read at
 * creation. onDestroy detaches the view, and a configuration change runs onDestroy then onCreate
 * to rebuild the card for the new screen size.
 */
package in.mellavo.wordtrip;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import in.mellavo.Constants;
import in.mellavo.Track;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PersistentNotifService extends Service {
    protected View chatHead;
    /**
     * Static and public, so the value read in onCreate is shared by every handler and visible
     * outside the service.
     */
    public static String trackDay = "";
    private WindowManager windowManager;
    /**
     * Both fields are set only in onConfigurationChanged; orientation holds the Configuration
     * orientation constant from the latest change.
     */
    public static int orientation;
    public static boolean orientationChanged = false;

    public PersistentNotifService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("WordTrip", "ChatHead service on bind called");
        return null;
    }

    /**
     * The corner radius round is in pixels of src. The result is a new ARGB_8888 bitmap of the
     * same size that is transparent outside the rounded rectangle.
     */
    public Bitmap roundCornerImage(Bitmap src, float round) {
        // Source image size
        int width = src.getWidth();
        int height = src.getHeight();
        // create a mutable mockup bitmap
        Bitmap rounded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // get canvas object to draw on mockup
        Canvas canvas = new Canvas(rounded);
        // make canvas transparent
        canvas.drawARGB(0, 0, 0, 0);
        // paint the bitmap on mockup
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#000000"));
        // Rect (left,top,right,bottom)
        final Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        // mockup's round corner effect
        canvas.drawRoundRect(rectF, round, round, paint);
        // draw bitmap over mockup
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN, the bitmap's pixels are kept only where the black rounded rectangle was
        // drawn, so the corners stay transparent. The mask must be drawn before the bitmap for
        // this to work.
        canvas.drawBitmap(src, rect, rect, paint);
        // return the round corner bitmap
        return rounded;
    }

    /**
     * Rebuilds the overlay in place: onDestroy detaches the current view, and onCreate inflates a
     * new one and recomputes its width from the new display size. For example, after rotating to
     * landscape the card switches from full width to wrap-content.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("WordTrip", "screen orientation changed to -> " + newConfig.orientation);
        PersistentNotifService.orientation = newConfig.orientation;
        PersistentNotifService.orientationChanged = true;
        onDestroy();
        onCreate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only API 26 and 27 post a foreground notification, with id 1 on the app's notification
        // channel; other levels run without startForeground.
        if(Build.VERSION.SDK_INT >=  26) {
            if (Build.VERSION.SDK_INT <= 27) {
                Notification notification = new Notification.Builder(this, Constants.NOTIFICATION_CHANNEL)
                        .setAutoCancel(true)
                        .build();
                startForeground(1, notification);
            }
        }

        Log.i("WordTrip", "ChatHead service on create called");
        int layoutParamsType;

        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier levels use
        // TYPE_PHONE.
        if(Build.VERSION.SDK_INT >= 26) {
            layoutParamsType =  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParamsType =  WindowManager.LayoutParams.TYPE_PHONE;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Landscape displays get a wrap-content width and portrait a full-width card. For a
        // 1920x1080 size, width exceeds height, so WRAP_CONTENT is chosen.
        int finalWidth = (width > height?WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT);
        Log.i("WordTrip", "ChatHead service on create called");
        Cocos2dxActivity.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        chatHead = layoutInflater.inflate(R.layout.persistent_notif, null);

        // FLAG_NOT_FOCUSABLE keeps key input going to whatever is underneath. TRANSLUCENT lets the
        // transparent rounded corners show through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(finalWidth,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With top-left gravity, x and y are offsets from the screen's top-left corner, so the
        // card starts at the left edge 100 pixels down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;
        ImageView infoView = chatHead.findViewById(R.id.spinner_info);

        // round corner effect
        Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.notif_bg);
        infoView.setImageBitmap(roundCornerImage(src, 50.0f));

        // Read once here; every later click, drag or close event reports this value.
        trackDay = in.mellavo.AlarmReceiver.getTrackDayValue();
        windowManager.addView(chatHead, params);
        Log.i("WordTrip", "width and height of display is -> " + width + " " + height);
        // These fields carry state between events. DOWN records the window position and the raw
        // touch point, MOVE shifts the window by the finger's travel, and UP decides between a tap
        // and a drag. For example, DOWN at (200, 300) with the window at (0, 100), then MOVE to
        // (250, 340), puts the window at (50, 140).
        chatHead.setOnTouchListener(new View.OnTouchListener() {
                        private int initialX;
                    private int initialY;
                        private float initialTouchX;
                    private float initialTouchY;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                                case MotionEvent.ACTION_DOWN:
                                                        initialX = params.x;
                                                        initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                                                        return true;
                                                case MotionEvent.ACTION_UP:
                                                    // A tap needs the release point to equal the press
                                                    // point exactly on both axes; any movement, even one
                                                    // pixel, takes the drag branch.
                                                    if(event.getRawX() == initialTouchX && event.getRawY() == initialTouchY) {
                                                        Context context = v.getContext();
                                                        Intent restartIntent = context.getPackageManager()
                                                                .getLaunchIntentForPackage("in.mellavo.wordtrip");
                                                        if (restartIntent != null) {
                                                            // Stopping the service leads to onDestroy removing
                                                            // the overlay, so the card does not stay above the
                                                            // launched app.
                                                            stopSelf();
                                                            startActivity(restartIntent);
                                                            Track.trackCounterNative("local", "click",
                                                                    PersistentNotifService.trackDay, "hint", "", "floating_notif",
                                                                    "", "1", "");
                                                        } else {
                                                            Log.i("WordTrip", "restartIntent is null");
                                                        }
                                                    } else {
                                                        // this is the case of a drag event
                                                        if(event.getRawY() != initialTouchY) {
                                                            Track.trackCounterNative("local", "drag",
                                                                    PersistentNotifService.trackDay, "hint", "", "floating_notif",
                                                                    "", "1", "");
                                                        }
                                                    }
                            return true;
                                                case MotionEvent.ACTION_MOVE:
                                                        params.x = initialX
                                                                + (int) (event.getRawX() - initialTouchX);
                                                        params.y = initialY
                                                                + (int) (event.getRawY() - initialTouchY);
                                                        windowManager.updateViewLayout(chatHead, params);
                    return true;
                }
                // Other actions, such as ACTION_CANCEL, are left unhandled.
                return false;
}
});
        // Closing stops the service, whose onDestroy removes the card from the window.
        ImageView closeButton = chatHead.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
                Track.trackCounterNative("local", "close",
                        PersistentNotifService.trackDay, "hint", "",
                        "floating_notif", "", "1", "");
            }
        });

        // Same path as a tap on the card: get the launch intent, stop the service, start the app
        // and record a click.
        ImageView playButton = chatHead.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent restartIntent = context.getPackageManager()
                        .getLaunchIntentForPackage("in.mellavo.wordtrip");

                if (restartIntent != null) {
                    stopSelf();
                    startActivity(restartIntent);
                    Track.trackCounterNative("local", "click",
                            PersistentNotifService.trackDay, "hint", "", "floating_notif",
                            "", "1", "");
                } else {
                    Log.i("WordTrip", "restartIntent is null");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("WordTrip", "ChatHead service on destroy called");
        // The view is removed only while it is attached, shown by a non-null window token;
        // otherwise chatHead keeps its reference.
        if(chatHead !=  null) {
            if(chatHead.getWindowToken() != null) {
                windowManager.removeView(chatHead);
                chatHead = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // runs again only when started anew.
        return START_NOT_STICKY;
    }
}

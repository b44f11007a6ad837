package in.mellavo.wordtrip;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

/**
 * The overlay reminder that the daily alarm starts: the persistent chat head, with its close
 * button and the daily bonus picture switched on by the alarm.
 */
public class FloatingNotifService extends PersistentNotifService {
    /**
     * These are static, so a value set before the service starts is what onCreate reads. A later
     * change reaches only the next start.
     */
    private static boolean shouldAddChatHeadCloseButton = false;
    private static boolean shouldShowDailyBonusText = false;

    public static void setShouldAddChatHeadCloseButton(boolean shouldAdd) {
        shouldAddChatHeadCloseButton = shouldAdd;
    }

    public static void setShouldShowDailyBonusText(boolean shouldShow) {
        shouldShowDailyBonusText = shouldShow;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        chatHead.findViewById(R.id.close).setVisibility(shouldAddChatHeadCloseButton ? View.VISIBLE : View.GONE);
        // Without the flag, spinner_info keeps the image its layout gives it.
        if (shouldShowDailyBonusText) {
            ImageView info = chatHead.findViewById(R.id.spinner_info);
            info.setImageBitmap(roundCornerImage(BitmapFactory.decodeResource(getResources(), R.drawable.daily_bonus), 50.0f));
        }
    }
}

/*
 * String constants only: six numbered channel ids, each with a display name, one further channel
 * id with no name, and three state words.
 */
package in.mellavo;

/**
 * Notification channel ids and names, and the words that tracking uses for a channel's state.
 */
public class Constants {
    public static final String NOTIFICATION_CHANNEL = "wotr_push";

    /**
     * Ids and names are paired by their number, so NOTIFICATION_CHANNEL_3 goes with
     * NOTIFICATION_CHANNEL_3_NAME.
     */
    public static final String NOTIFICATION_CHANNEL_1 = "wotr_daily";
    public static final String NOTIFICATION_CHANNEL_1_NAME = "Daily rewards";
    public static final String NOTIFICATION_CHANNEL_2 = "wotr_reminders";
    public static final String NOTIFICATION_CHANNEL_2_NAME = "Reminders and quests";
    public static final String NOTIFICATION_CHANNEL_3 = "wotr_puzzles";
    public static final String NOTIFICATION_CHANNEL_3_NAME = "New puzzles";
    public static final String NOTIFICATION_CHANNEL_4 = "wotr_events";
    public static final String NOTIFICATION_CHANNEL_4_NAME = "Events";
    public static final String NOTIFICATION_CHANNEL_5 = "wotr_offers";
    public static final String NOTIFICATION_CHANNEL_5_NAME = "Offers";
    public static final String NOTIFICATION_CHANNEL_6 = "wotr_vip";
    public static final String NOTIFICATION_CHANNEL_6_NAME = "VIP";

    /**
     * These are values that get reported, not channel ids, so they are never passed where an id is
     * expected.
     */
    public static final String CHANNEL_ACTIVE = "channel_active";
    public static final String CHANNEL_BLOCKED = "channel_blocked";
    public static final String GAME_BLOCKED = "game_blocked";
}

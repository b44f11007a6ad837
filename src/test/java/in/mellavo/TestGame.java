package in.mellavo;

import gameserver.GameServer;

/** Steps the tests share: the user the game stored, and waiting for tracking on the server stand-in. */
public class TestGame {
    public static void storeUser(String refId) {
        // Writes a user record with only refId set. An empty refId stands for a user without one,
        // as in withoutRefIdOnlyFirstLaunchIsSent.
        GameSpecific.saveToLocalStorage("wotr_user.json", "{\"refId\":\"" + refId + "\",\"name\":\"\",\"email\":\"\","
                + "\"gender\":\"\",\"fbid\":\"\",\"curDevice\":\"\",\"deviceHash\":\"\",\"infoHash\":\"\",\"created\":\"\"}");
    }

    /** Waits (bounded) for a tracking line that starts with prefix to reach the server. */
    public static boolean tracked(GameServer server, String prefix) throws InterruptedException {
        // Waits up to 50 rounds of 100 ms, about 5 s. It gives false rather than failing, so the
        // caller asserts.
        for (int i = 0; i < 50; i++) {
            for (String line : server.trackLines) {
                if (line.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}

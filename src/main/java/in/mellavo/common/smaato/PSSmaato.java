/*
 * Both static hooks, init and grantConsent, have empty bodies and do nothing.
 */
package in.mellavo.common.smaato;

import android.app.Application;

public class PSSmaato {
    private static Application application;
    public static void init(Application app) {}
    public static void grantConsent() {}
}

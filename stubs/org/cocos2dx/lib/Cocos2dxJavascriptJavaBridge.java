// Stand-in for the cocos2d-x engine's Java-to-JavaScript bridge (the script engine is the host and
// is not here). It keeps and logs each script it is handed, in the order the script engine would
// receive it.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new CopyOnWriteArrayList<String>();

    public static int evalString(String script) {
        evaluated.add(script);
        Log.i("Cocos2dxJSBridge", "evalString: " + script);
        return 1;
    }
}

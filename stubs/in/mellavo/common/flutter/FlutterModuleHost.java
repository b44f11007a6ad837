// Stand-in for the Flutter ads module host (the Flutter engine and its ads module, which take the
// native side's JSON messages, are a host and are not in this repository). It keeps and logs each
// message it is handed, in the order the module would receive it.
package in.mellavo.common.flutter;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterModuleHost {
    /** Every message handed over, as the JSON string sent. */
    public static final List<String> received = new CopyOnWriteArrayList<String>();

    public static void receive(String data, boolean flag) {
        received.add(data);
        Log.i("FlutterModuleHost", "receive(" + flag + "): " + data);
    }
}

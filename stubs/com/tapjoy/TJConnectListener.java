// Stand-in for the Tapjoy SDK's TJConnectListener (the SDK is not on this machine): how
// Tapjoy.connect reports.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}

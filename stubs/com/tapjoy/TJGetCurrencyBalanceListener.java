// Stand-in for the Tapjoy SDK's TJGetCurrencyBalanceListener (the SDK is not on this machine): how
// Tapjoy.getCurrencyBalance reports.
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {
    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}

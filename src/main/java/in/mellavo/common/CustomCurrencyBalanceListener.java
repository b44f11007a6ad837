package in.mellavo.common;

import android.util.Log;

import com.tapjoy.TJGetCurrencyBalanceListener;

/**
 * To get the current tapjoy cash amount.
 *
 */
class CustomCurrencyBalanceListener implements TJGetCurrencyBalanceListener{

	/**
	 * Pushes the balance straight to the JS layer; failures are logged only, with no retry.
	 */
	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
		Log.i("WordTrip", "callback currency");   
	    Log.i("WordTrip", "received " + currencyName + " total amount = " + balance);
	    Ads.updateTapjoyCash(balance); //game specific call to update js
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String errorMessage) {
	    Log.i("WordTrip", "error " + errorMessage);
	}
}

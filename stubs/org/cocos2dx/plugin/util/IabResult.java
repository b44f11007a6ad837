// Stand-in for the cocos2d-x billing plugin's IabResult (the store's billing service is not on this
// machine): the answer of one billing call. getResponse() is the helper's code (0 = OK, the store's
// codes such as 7 = already owned, or the helper's own negative codes such as -1005 = user
// cancelled); getResponseCode() is the store's raw response code (0 = OK, 1 = user cancelled).
package org.cocos2dx.plugin.util;

public class IabResult {
    private final int response;
    private final int responseCode;
    private final String message;

    public IabResult(int response, int responseCode, String message) {
        this.response = response;
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ", store code " + responseCode + ")";
    }
}

// Stand-in for the Facebook SDK's FacebookCallback (the SDK is not on this machine): how a login or
// dialog reports its outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import in.mellavo.GameSpecific;
import in.mellavo.PSPNGameSpecific;
import in.mellavo.Track;
import in.mellavo.User;
import in.mellavo.common.Ads;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.FacebookWrapper;
import in.mellavo.common.Friends;
import in.mellavo.common.InstallReferrer;
import in.mellavo.common.PSLogin;
import in.mellavo.common.PSNotifs;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.mopub.PSMopubBanners;
import in.mellavo.common.mopub.PSMopubInterstitials;
import in.mellavo.common.mopub.PSMopubRewardedVideos;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine's activity with the native side set going. The script layer
 * takes over from here through the engine's bridge.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local storage and the context come first: Game, Flags and Track read from them.
        GameSpecific.setContext(this);
        GameSpecific.initLocalStorage(this);
        User.setContext(this);
        PSPNGameSpecific.setContext(this);
        Analytics.init(this);
        GameSpecific.setActivity(this);
        PSRuntime.init(this);
        Experiment.setContext(this);
        // A failure here is only logged, so startup carries on without the stored variants.
        try {
            Experiment.get(); // loads the stored variants that getChosenVariant answers from
        } catch (Exception e) {
            Analytics.logException(e);
        }
        PSNotifs.init(this);
        FacebookWrapper.setActivity(this);
        FacebookWrapper.get();
        Friends.setContext(this);
        PSLogin.init(this);
        Ads.setActivity(this);
        Ads.initializeTapjoy();
        PSMopubBanners.setActivity(this);
        PSMopubInterstitials.setActivity(this);
        PSMopubRewardedVideos.setActivity(this);
        new InstallReferrer().startConnection(this);
        Track.gameLoadTracking();
        GameSpecific.onCreate();
        // A tap on a notification starts the activity with the notification's extras.
        GameSpecific.handleNotifClick(getIntent().getExtras());
        // Both handlers get the launch intent, in the same order onNewIntent uses.
        PSNotifs.onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls see this intent rather than the one that first started the
        // activity.
        setIntent(intent);
        GameSpecific.handleNotifClick(intent.getExtras());
        PSNotifs.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameSpecific.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameSpecific.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameSpecific.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameSpecific.onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameSpecific.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameSpecific.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GameSpecific.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The billing helper answers only for its own pending purchase; Google sign-in shares
        // its request code, so billing is asked first.
        if (GameSpecific.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (PSLogin.handleSignInResult(resultCode, requestCode, data)) {
            return;
        }
        // Facebook gets the result only when neither billing nor sign-in claimed it.
        FacebookWrapper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}

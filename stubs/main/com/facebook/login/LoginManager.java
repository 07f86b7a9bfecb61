// Stand-in for the Facebook SDK's LoginManager (sign-in service): signs in the user a test set with setTestUser, else the sign-in is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private static AccessToken testUser;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test call: the Facebook account that later sign-ins give; a null token makes them cancel. */
    public static void setTestUser(String token, String userId) {
        testUser = token == null ? null : new AccessToken(token, userId);
    }

    /** Answers later on the main looper, to the callback registered by then. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (testUser == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(testUser));
                }
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** No sign-in is kept here, so there is nothing to clear. */
    public void logOut() {
    }
}

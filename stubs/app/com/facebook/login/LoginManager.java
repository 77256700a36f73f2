// Stand-in for Facebook Login. logInWithReadPermissions starts the outside login screen (action
// ACTION_LOGIN, string-list extra "permissions") for request code REQUEST_CODE. Its result intent
// carries the user as string extras "user_id", "name" and "email"; RESULT_OK with a "user_id" makes
// the current AccessToken (application id from the manifest meta-data com.facebook.sdk.ApplicationId).
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0x0fb0;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();

    private volatile String applicationId;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("user_id") == null) {
                    callback.onError(new FacebookException("login failed, result " + resultCode));
                } else if (applicationId == null) {
                    callback.onError(new FacebookException("no com.facebook.sdk.ApplicationId meta-data"));
                } else {
                    AccessToken token;
                    try {
                        token = new AccessToken(data.getStringExtra("user_id"), applicationId, new JSONObject()
                                .put("id", data.getStringExtra("user_id"))
                                .put("name", data.getStringExtra("name"))
                                .put("email", data.getStringExtra("email")));
                    } catch (Exception e) {
                        callback.onError(new FacebookException(e.toString()));
                        return;
                    }
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /**
     * Unlike the SDK, which throws a FacebookException when a publish permission is listed, the
     * permissions are passed on unchecked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        try {
            Context app = activity.getApplicationContext();
            applicationId = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (Exception e) {
            applicationId = null;
        }
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only the token is cleared here; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

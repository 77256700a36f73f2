// Stand-in for the Cognito user pool SDK class and the service behind it: an in-process pool kept in
// the app's private SharedPreferences file "cognito_pool" (accounts, and the signed-in user).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;

import org.json.JSONObject;

import java.util.Map;

public class CognitoUserPool {
    private final Context context;
    private final SharedPreferences store;

    /**
     * Unlike the SDK class, poolId, clientId, clientSecret and config are ignored; accounts live
     * only in this app's preferences.
     */
    public CognitoUserPool(Context context, String poolId, String clientId, String clientSecret, ClientConfiguration config) {
        this.context = context;
        this.store = context.getSharedPreferences("cognito_pool", Context.MODE_PRIVATE);
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    public CognitoUser getCurrentUser() {
        String userId = store.getString("current", null);
        return userId == null ? null : new CognitoUser(this, userId);
    }

    /**
     * Unlike the SDK, which sends the request from a background thread, the checks and the save
     * run at once on the calling thread, validationData is ignored, and onSuccess always reports a
     * confirmed user with no delivery details.
     */
    public void signUpInBackground(final String userId, final String password, final CognitoUserAttributes attributes,
                                   Map<String, String> validationData, final SignUpHandler handler) {
        final Exception failure;
        synchronized (CognitoUserPool.class) {
            if (account(userId) != null) {
                AmazonServiceException e = new AmazonServiceException("An account with the given email already exists.");
                e.setErrorCode("UsernameExistsException");
                failure = e;
            } else {
                failure = checkPassword(password);
            }
            if (failure == null) {
                save(userId, password, new JSONObject(attributes.getAttributes()));
            }
        }
        post(true, new Runnable() {
            public void run() {
                if (failure != null) handler.onFailure(failure);
                else handler.onSuccess(getUser(userId), true, null);
            }
        });
    }

    static InvalidPasswordException checkPassword(String password) {
        if (password != null && password.length() >= 6) return null;
        return new InvalidPasswordException("Value at 'password' failed to satisfy constraint: length of at least 6");
    }

    /** The stored account {password, attributes}, or null for an unknown user. */
    JSONObject account(String userId) {
        try {
            String json = store.getString("user:" + userId, null);
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    void save(String userId, String password, JSONObject attributes) {
        try {
            JSONObject account = new JSONObject().put("password", password).put("attributes", attributes);
            store.edit().putString("user:" + userId, account.toString()).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String currentUserId() {
        return store.getString("current", null);
    }

    void setCurrentUserId(String userId) {
        store.edit().putString("current", userId).commit();
    }

    /** Runs r on the main looper for the ...InBackground calls, else at once on this thread. */
    void post(boolean background, Runnable r) {
        if (background) new Handler(context.getMainLooper()).post(r);
        else r.run();
    }
}

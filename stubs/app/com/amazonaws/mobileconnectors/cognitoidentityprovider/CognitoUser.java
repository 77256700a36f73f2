// Stand-in for the Cognito user pool SDK's CognitoUser, working on the in-process pool of
// CognitoUserPool. forgotPassword "mails" its 6-digit code by logging it; the last code sent is kept
// in the public static field lastResetCode so that a test can read it, as a user reads the mail.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.util.Base64;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CognitoUser {
    private static final String TAG = "CognitoUser";
    private static final String INCORRECT = "Incorrect username or password.";
    public static volatile String lastResetCode;

    private final CognitoUserPool pool;
    private final String userId;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void getSession(AuthenticationHandler handler) {
        startSession(handler, false);
    }

    public void getSessionInBackground(AuthenticationHandler handler) {
        startSession(handler, true);
    }

    private void startSession(final AuthenticationHandler handler, final boolean background) {
        pool.post(background, new Runnable() {
            public void run() {
                // Unlike the SDK, which restores cached tokens or authenticates against the
                // Cognito service, this stub succeeds at once for the pool's current user with a
                // stored account and otherwise asks the handler for details.
                if (userId.equals(pool.currentUserId()) && pool.account(userId) != null) {
                    handler.onSuccess(newSession(pool.account(userId)), null);
                    return;
                }
                handler.getAuthenticationDetails(new AuthenticationContinuation() {
                    public void continueTask() {
                        signIn(details, handler, background);
                    }
                }, userId);
            }
        });
    }

    private void signIn(AuthenticationDetails details, final AuthenticationHandler handler, boolean background) {
        final JSONObject account = pool.account(details.getUserId());
        // The password is compared as plain text with the locally stored account. The SDK instead
        // runs SRP authentication against the service.
        if (account == null || !account.optString("password").equals(details.getPassword())) {
            final Exception e = account == null ? new UserNotFoundException("User does not exist.")
                    : new NotAuthorizedException(INCORRECT);
            pool.post(background, new Runnable() {
                public void run() {
                    handler.onFailure(e);
                }
            });
            return;
        }
        pool.setCurrentUserId(details.getUserId());
        pool.post(background, new Runnable() {
            public void run() {
                handler.onSuccess(newSession(account), null);
            }
        });
    }

    /** A one-hour session whose ID token is an unsigned JWT of the account's attributes. */
    private static CognitoUserSession newSession(JSONObject account) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject(account.getJSONObject("attributes").toString());
            claims.put("iat", now).put("exp", now + 3600);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            // Cognito signs its ID tokens, whereas this token declares alg none and ends with an
            // empty signature.
            String jwt = Base64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8"), flags) + "."
                    + Base64.encodeToString(claims.toString().getBytes("UTF-8"), flags) + ".";
            return new CognitoUserSession(new CognitoIdToken(jwt), (now + 3600) * 1000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void signOut() {
        if (userId.equals(pool.currentUserId())) pool.setCurrentUserId(null);
    }

    /** The stored account of this user, who must be signed in on this device. */
    private JSONObject signedInAccount() {
        JSONObject account = pool.account(userId);
        if (account == null) throw new UserNotFoundException("User does not exist.");
        if (!userId.equals(pool.currentUserId())) throw new NotAuthorizedException("User is not authenticated.");
        return account;
    }

    public void getDetails(GetDetailsHandler handler) {
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        try {
            JSONObject stored = signedInAccount().getJSONObject("attributes");
            for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
                String name = it.next();
                attributes.addAttribute(name, stored.getString(name));
            }
        } catch (Exception e) {
            handler.onFailure(e);
            return;
        }
        handler.onSuccess(new CognitoUserDetails(attributes));
    }

    public void updateAttributes(CognitoUserAttributes updates, UpdateAttributesHandler handler) {
        try {
            synchronized (CognitoUserPool.class) {
                JSONObject account = signedInAccount();
                JSONObject stored = account.getJSONObject("attributes");
                for (Map.Entry<String, String> entry : updates.getAttributes().entrySet()) {
                    stored.put(entry.getKey(), entry.getValue());
                }
                pool.save(userId, account.getString("password"), stored);
            }
        } catch (Exception e) {
            handler.onFailure(e);
            return;
        }
        handler.onSuccess(new ArrayList<CognitoUserCodeDeliveryDetails>());
    }

    public void changePasswordInBackground(final String oldPassword, final String newPassword, final GenericHandler handler) {
        Exception failure;
        try {
            // The SDK performs the whole change in the background. Here the check and the save run
            // on the calling thread, and only the callback goes through pool.post.
            synchronized (CognitoUserPool.class) {
                JSONObject account = signedInAccount();
                failure = !account.getString("password").equals(oldPassword) ? new NotAuthorizedException(INCORRECT)
                        : CognitoUserPool.checkPassword(newPassword);
                if (failure == null) pool.save(userId, newPassword, account.getJSONObject("attributes"));
            }
        } catch (Exception e) {
            failure = e;
        }
        final Exception result = failure;
        pool.post(true, new Runnable() {
            public void run() {
                if (result == null) handler.onSuccess();
                else handler.onFailure(result);
            }
        });
    }

    public void forgotPassword(final ForgotPasswordHandler handler) {
        if (pool.account(userId) == null) {
            handler.onFailure(new UserNotFoundException("User does not exist."));
            return;
        }
        final String code = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
        lastResetCode = code;
        Log.w(TAG, "Password reset code for " + userId + ": " + code);
        handler.getResetCode(new ForgotPasswordContinuation(new CognitoUserCodeDeliveryDetails(userId, "EMAIL", "email")) {
            public void continueTask() {
                Exception failure;
                synchronized (CognitoUserPool.class) {
                    failure = !code.equals(verificationCode) ? new CodeMismatchException("Invalid verification code provided, please try again.")
                            : CognitoUserPool.checkPassword(password);
                    if (failure == null) pool.save(userId, password, pool.account(userId).optJSONObject("attributes"));
                }
                if (failure == null) handler.onSuccess();
                else handler.onFailure(failure);
            }
        });
    }
}

// Stand-in for Facebook Login's access token: the user it was granted for (with the profile the
// outside login screen returned) and the app's Facebook id; one current token per process.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static volatile AccessToken current;

    private final String userId;
    private final String applicationId;
    final JSONObject user;
    volatile boolean revoked;

    public AccessToken(String userId, String applicationId, JSONObject user) {
        this.userId = userId;
        this.applicationId = applicationId;
        this.user = user;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}

// Stand-in for the Cognito user pool SDK's session: the ID token and its expiry.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;

public class CognitoUserSession {
    private final CognitoIdToken idToken;
    private final long expiresAtMillis;

    CognitoUserSession(CognitoIdToken idToken, long expiresAtMillis) {
        this.idToken = idToken;
        this.expiresAtMillis = expiresAtMillis;
    }

    public boolean isValid() {
        return System.currentTimeMillis() < expiresAtMillis;
    }

    public CognitoIdToken getIdToken() {
        return idToken;
    }
}

// Stand-in for the Cognito user pool SDK's ID token: holds the JWT text.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

public class CognitoIdToken {
    private final String jwt;

    public CognitoIdToken(String jwt) {
        this.jwt = jwt;
    }

    public String getJWTToken() {
        return jwt;
    }
}

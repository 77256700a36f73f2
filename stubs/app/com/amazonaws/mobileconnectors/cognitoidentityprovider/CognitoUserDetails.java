// Stand-in for the Cognito user pool SDK's user details: the user's attributes.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserDetails {
    private final CognitoUserAttributes attributes;

    CognitoUserDetails(CognitoUserAttributes attributes) {
        this.attributes = attributes;
    }

    public CognitoUserAttributes getAttributes() {
        return attributes;
    }
}

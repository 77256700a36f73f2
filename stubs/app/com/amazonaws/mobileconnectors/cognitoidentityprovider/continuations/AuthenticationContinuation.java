// Stand-in for the Cognito user pool SDK's sign-in continuation: takes the credentials, then goes on.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public abstract class AuthenticationContinuation {
    protected AuthenticationDetails details;

    public void setAuthenticationDetails(AuthenticationDetails details) {
        this.details = details;
    }

    public abstract void continueTask();
}

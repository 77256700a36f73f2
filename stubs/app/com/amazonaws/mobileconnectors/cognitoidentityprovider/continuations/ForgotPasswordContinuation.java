// Stand-in for the Cognito user pool SDK's password-reset continuation: takes the mailed code and the
// new password, then goes on.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public abstract class ForgotPasswordContinuation {
    private final CognitoUserCodeDeliveryDetails parameters;
    protected String password;
    protected String verificationCode;

    protected ForgotPasswordContinuation(CognitoUserCodeDeliveryDetails parameters) {
        this.parameters = parameters;
    }

    public CognitoUserCodeDeliveryDetails getParameters() {
        return parameters;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public abstract void continueTask();
}

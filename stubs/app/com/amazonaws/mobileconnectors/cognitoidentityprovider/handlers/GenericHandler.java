// Stand-in for the Cognito user pool SDK's plain success/failure callback interface.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {
    void onSuccess();

    void onFailure(Exception exception);
}

// Stand-in for the Cognito user pool SDK's user-details callback interface.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;

public interface GetDetailsHandler {
    void onSuccess(CognitoUserDetails details);

    void onFailure(Exception exception);
}

// Stand-in for the Cognito user pool SDK's attribute-update callback interface.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

import java.util.List;

public interface UpdateAttributesHandler {
    void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList);

    void onFailure(Exception exception);
}

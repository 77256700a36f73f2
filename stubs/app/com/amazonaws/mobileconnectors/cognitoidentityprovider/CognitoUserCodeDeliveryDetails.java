// Stand-in for the Cognito user pool SDK's note of where a code was sent.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserCodeDeliveryDetails {
    private final String destination;
    private final String deliveryMedium;
    private final String attributeName;

    CognitoUserCodeDeliveryDetails(String destination, String deliveryMedium, String attributeName) {
        this.destination = destination;
        this.deliveryMedium = deliveryMedium;
        this.attributeName = attributeName;
    }

    @Override
    public String toString() {
        return "code sent by " + deliveryMedium + " to " + attributeName + " " + destination;
    }
}

// Stand-in for the Cognito user pool SDK's remembered device; this pool remembers none (always null).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoDevice {
}

// Stand-in for the Cognito user pool SDK's MultiFactorAuthenticationContinuation; this pool asks for no challenge or MFA code.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class MultiFactorAuthenticationContinuation {
}

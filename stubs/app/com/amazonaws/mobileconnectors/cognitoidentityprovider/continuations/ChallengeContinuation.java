// Stand-in for the Cognito user pool SDK's ChallengeContinuation; this pool asks for no challenge or MFA code.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class ChallengeContinuation {
}

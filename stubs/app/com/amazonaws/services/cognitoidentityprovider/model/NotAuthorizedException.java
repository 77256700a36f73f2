// Stand-in for the Cognito identity-provider service's NotAuthorizedException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class NotAuthorizedException extends AmazonServiceException {
    public NotAuthorizedException(String message) {
        super(message);
        // Unlike the SDK, sets errorCode here.
        setErrorCode("NotAuthorizedException");
    }
}

// Stand-in for the Cognito identity-provider service's InvalidPasswordException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class InvalidPasswordException extends AmazonServiceException {
    public InvalidPasswordException(String message) {
        super(message);
        // Unlike the SDK, sets errorCode here.
        setErrorCode("InvalidPasswordException");
    }
}

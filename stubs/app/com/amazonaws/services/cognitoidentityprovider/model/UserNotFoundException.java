// Stand-in for the Cognito identity-provider service's UserNotFoundException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class UserNotFoundException extends AmazonServiceException {
    public UserNotFoundException(String message) {
        super(message);
        setErrorCode("UserNotFoundException");
    }
}

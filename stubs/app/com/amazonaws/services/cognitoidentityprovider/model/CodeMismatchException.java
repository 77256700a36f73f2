// Stand-in for the Cognito identity-provider service's CodeMismatchException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class CodeMismatchException extends AmazonServiceException {
    public CodeMismatchException(String message) {
        super(message);
        setErrorCode("CodeMismatchException");
    }
}

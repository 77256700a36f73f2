// Stand-in for the Cognito user pool SDK's attribute set: name to value.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.HashMap;
import java.util.Map;

public class CognitoUserAttributes {
    private final Map<String, String> attributes = new HashMap<String, String>();

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}

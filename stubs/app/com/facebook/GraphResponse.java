// Stand-in for Facebook's Graph response: the answered object, or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        return "{Response: " + (error == null ? "responseObject: " + object : "error: " + error) + "}";
    }
}

// Stand-in for Facebook's Graph request, answered in process from the token's own user:
// GET "me" answers the requested fields of {id, name, email}; DELETE "me/permissions" revokes the
// token. Callbacks arrive on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final String graphPath;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.graphPath = graphPath.replaceAll("^/+|/+$", "");
        this.parameters = parameters;
        this.method = method;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, which sends the request over the network from a background thread, the
     * answer is made at once on the calling thread, without any network, and only the callback is
     * posted to the main looper.
     */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        try {
            if (token == null || token.revoked) return new GraphResponse(null, "invalid access token");
            if (method == HttpMethod.GET && graphPath.equals("me")) {
                String fields = parameters == null ? null : parameters.getString("fields");
                JSONObject answer = new JSONObject();
                for (String field : (fields == null ? "id,name" : fields).split(",")) {
                    if (token.user.has(field.trim())) answer.put(field.trim(), token.user.get(field.trim()));
                }
                return new GraphResponse(answer, null);
            }
            if (method == HttpMethod.DELETE && graphPath.equals("me/permissions")) {
                token.revoked = true;
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
            return new GraphResponse(null, "unsupported request " + method + " " + graphPath);
        } catch (Exception e) {
            return new GraphResponse(null, e.toString());
        }
    }
}

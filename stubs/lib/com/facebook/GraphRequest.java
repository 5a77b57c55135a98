// Stand-in for the Facebook SDK's com.facebook.GraphRequest: the "me" request answers, without
// network, with the requested fields (id, name, email) of the account held by the access token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject object = new JSONObject();
        try {
            JSONObject account = new JSONObject().putOpt("id", accessToken.userId)
                    .putOpt("email", accessToken.email).putOpt("name", accessToken.name);
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                object.putOpt(field, account.opt(field));
            }
        } catch (JSONException ignored) {
            // putOpt throws only for numbers that aren't finite
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(object, new GraphResponse()));
    }
}

// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers the signed-in user's id.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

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

    /** Answers later on the main looper with the asked fields that are known: only "id". */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            // Unlike the Facebook SDK, which asks the Graph API, nothing is sent: id comes from
            // the token and any other field is left out.
            if (Arrays.asList(parameters.getString("fields", "id").split(",")).contains("id")) {
                me.put("id", accessToken.userId);
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}

/*
 * Turns "api_sdkuser_create" results into role-created success or failure notifications, and
 * forwards role creation to PlatformApi.
 */
package com.fenranix.lib.provision;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlay {
    public GamePlay() {
        BaseMethod.listenAlways("api_sdkuser_create", new ApiCallBack() {
            @Override
            public void run() {
                String roleData = getInfo().get("info");
                try {
                    JSONObject json = new JSONObject(roleData);
                    // optString gives "" for a missing key, so equals("true") decides the branch.
                    // {"error":true} fails, while {"error":false} or a missing key succeeds with
                    // the raw string as the payload.
                    if (json.optString("error") != null && json.optString("error").equals("true")) {
                        BaseMethod.fireNotification("afterRoleCreateFailed", null);
                    } else {
                        BaseMethod.fireNotification("afterRoleCreateSuccess", roleData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable info is treated as a failed role creation.
                    BaseMethod.fireNotification("afterRoleCreateFailed", null);
                }
            }
        });
    }

    public static void createRole(String username, String serverId) {
        PlatformApi.createRole(username, serverId);
    }
}

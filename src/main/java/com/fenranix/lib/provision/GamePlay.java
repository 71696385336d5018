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
                String info = getInfo().get("info");
                try {
                    JSONObject jo = new JSONObject(info);

                    // Only the string "true" under error counts as failure. A missing key or any
                    // other value fires afterRoleCreateSuccess with the raw info, and unparseable
                    // info fires afterRoleCreateFailed.
                    if (jo.optString("error") != null && jo.optString("error").equals("true")) {
                        BaseMethod.fireNotification("afterRoleCreateFailed", null);
                        return;
                    }

                    BaseMethod.fireNotification("afterRoleCreateSuccess", info);

                } catch (JSONException e) {
                    e.printStackTrace();
                    BaseMethod.fireNotification("afterRoleCreateFailed", null);

                }
            }
        });
    }

    /**
     * Only sends the request and fires no notification itself.
     */
    public static void createRole(String account, String serverId) {
        ProvisionApi.createAccount(account, serverId);
    }
}

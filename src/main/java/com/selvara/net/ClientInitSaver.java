/*
 * Keeps an init response. It stores the response in S2iClientManager.mClientInit, which
 * DecodeRequest later reads, and saves it as JSON under one of two config keys depending on the
 * auto-login flag. It then restarts location updates with the response's GPS interval.
 */
package com.selvara.net;

import com.google.gson.Gson;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.util.GlobInfo;

public class ClientInitSaver {
    public void saveClientInit(ClientinitResponseModel mClientInit){
        // A null response is ignored, leaving the earlier init object and saved JSON in place.
        if (mClientInit != null) {
            S2iClientManager.mClientInit = mClientInit;
            Gson gson = new Gson();
            if (GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN,false)) {
                GlobInfo.setConfigValue("secondJson", gson.toJson(S2iClientManager.mClientInit));
            } else {
                GlobInfo.setConfigValue("firstJson", gson.toJson(S2iClientManager.mClientInit));
            }
            if (S2iClientManager.mClientInit != null && S2iClientManager.mClientInit.getSoftware() != null) {
                int gpsIntervalTime = S2iClientManager.mClientInit.getSoftware().getGpsIntervalTime();
                S2iClientManager.getInstance().restartLocation(gpsIntervalTime);
            }
        }
    }
}

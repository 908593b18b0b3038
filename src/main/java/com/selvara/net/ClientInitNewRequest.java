/*
 * Sends the terminal initialisation request. doClientInit builds a new Nanogrid client with the
 * caller's callback, fills a ClientInitRequestModel from stored settings and screen size, and
 * posts it; the response goes to the callback, not to this class. The timeout constructor changes
 * the client timeout before that client is built.
 */
package com.selvara.net;

import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.NanogridHttpClient;
import com.selvara.okhttp.nanogrid.model.ClientInitRequestModel;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;

/**
 * 终端初始化接口
 */
public class ClientInitNewRequest extends AbsVolleyNewPostRequest {

    public ClientInitNewRequest(){
    }

    /**
     * Screen size is always sent. Device id, system id 2, model and camera features are sent only
     * when a UUID is available. A camera feature is included only if it is stored and its upload
     * setting is still false.
     */
    private ClientInitRequestModel buildClientInitModel(boolean isDeleteUuid) {
        ClientInitRequestModel model = new ClientInitRequestModel();
        String UDID = GlobInfo.getUUID(S2iClientManager.ThisApplication, isDeleteUuid);

        String camera1feature = GlobInfo.getConfigValue(GlobInfo.STR_CAMERA1_FEATURE, null);
        String camera2feature = GlobInfo.getConfigValue(GlobInfo.STR_CAMERA2_FEATURE, null);

        model.setScreenHeight(GlobInfo.M_NSCREENHEIGHT);
        model.setScreenWidth(GlobInfo.M_NSCREENWIDTH);

        if (UDID != null) {
            model.setUdid(UDID);
            model.setSystemId(2);
            model.setDeviceType(Constants.getDeviceModel());

            boolean isUploadCamera1 = GlobInfo.getConfigValue(GlobInfo.CAMERA1_FEATURE_UPLOAD, false);
            if (camera1feature != null && !isUploadCamera1) {
                model.setCamera1Feature(camera1feature);
            }

            boolean isUploadCamera2 = GlobInfo.getConfigValue(GlobInfo.CAMERA2_FEATURE_UPLOAD, false);
            if (camera2feature != null && !isUploadCamera2) {
                model.setCamera2Feature(camera2feature);
            }

        }
        return model;
    }

    /**
     * isDeleteUuid is passed straight to GlobInfo.getUUID. The client is stored before the call so
     * that getNanogridHttpClient() can return it afterwards.
     */
    public void doClientInit(HttpClientCallback listener, boolean isDeleteUuid){
        nanogridHttpClient = getNanogridHttpClient(listener);
        ClientInitRequestModel model = buildClientInitModel(isDeleteUuid);
        nanogridHttpClient.clientinit(model);
    }

    @Override
    public NanogridHttpClient getNanogridHttpClient() {
        return nanogridHttpClient;
    }
    public ClientInitNewRequest(long timeOut){
        this.timeOut = timeOut;
    }
}

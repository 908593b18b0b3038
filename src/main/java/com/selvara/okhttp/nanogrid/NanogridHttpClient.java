package com.selvara.okhttp.nanogrid;

import com.selvara.okhttp.base.BaseHttpClient;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.datagrid.model.DatagridDecodersRequestModel;
import com.selvara.okhttp.nanogrid.model.ClientInitRequestModel;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.okhttp.nanogrid.model.DatagridDecoder;
import com.selvara.okhttp.nanogrid.model.Inspection;
import com.selvara.okhttp.nanogrid.model.Login;
import com.selvara.okhttp.nanogrid.model.NanogridDecodeRecord;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersRequestModel;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.S2iScanHistoryListRequestModel;

import java.io.InputStream;

/**
 * The SDK service (the web service URL of the config): client init, decodes, scan history,
 * inspections and login. Every call carries the service token, the package name, the user token
 * (when logged in), the build info and the user agent.
 */
public class NanogridHttpClient extends BaseHttpClient {

    public NanogridHttpClient(String url, String wsToken, String packageName, String userToken, String buildInfo,
                              HttpClientCallback callback, boolean compress, long timeout, String userAgent,
                              InputStream bks) {
        super(url, callback, null, compress, timeout, userAgent, bks);
        addHeaders(wsToken, packageName, userToken, buildInfo);
    }

    public NanogridHttpClient(String url, String wsToken, String packageName, String userToken, String buildInfo,
                              HttpClientCallbackForAndroid callback, boolean compress, String userAgent,
                              InputStream bks) {
        super(url, null, callback, compress, DEFAULT_TIMEOUT, userAgent, bks);
        addHeaders(wsToken, packageName, userToken, buildInfo);
    }

    private void addHeaders(String wsToken, String packageName, String userToken, String buildInfo) {
        header("X-Service-Token", wsToken);
        header("X-Package-Name", packageName);
        header("X-User-Token", userToken);
        header("X-Build-Info", buildInfo);
    }

    public void clientinit(ClientInitRequestModel model) {
        send("POST", url + "/clientinit", model, ClientinitResponseModel.class, null);
    }

    /**
     * request comes back as the first argument of onSuccess.
     */
    public void nanoGridDecodersForAndroid(Object request, NanogridDecodersRequestModel model) {
        send("POST", url + "/decoders", model, NanogridDecodersResponseModel.class, request);
    }

    /**
     * request comes back as the first argument of onSuccess.
     */
    public void datagridDecode(DatagridDecodersRequestModel model, Object request) {
        send("POST", url + "/datagrid/decoders", model, DatagridDecoder.class, request);
    }

    public void getScanHistoryList(S2iScanHistoryListRequestModel model) {
        send("POST", url + "/decoders/history", model, NanogridDecodeRecord.class, null);
    }

    public void nanogridUniqueDeviceInspection(Inspection inspection) {
        send("POST", url + "/inspections", inspection, Inspection.class, null);
    }

    /**
     * Password (type 0), phone + SMS code (type 1), WeChat openid (type 2); a Login holding only a
     * mobile number asks for the SMS code. The answer is the Login with the user and its token.
     */
    public void login(Login login) {
        send("POST", url + "/login", login, Login.class, null);
    }
}

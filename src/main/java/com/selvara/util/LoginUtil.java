/*
 * Runs WeChat OAuth login as a lazily created singleton. login() builds the WeChat API object,
 * checks that the app is installed and sends an authorization request tagged with a random state.
 * handleWechatIntent() then receives the reply, checks the state and chains two asynchronous HTTP
 * calls: the code is exchanged for an access token and openid, and the token is then used to fetch
 * the profile. The profile is copied into a UserBean and reported through the LoginCallback from
 * setCallback, which must be set before login() because every failure and success path calls it.
 */
package com.selvara.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.selvara.bean.login.UserBean;
import com.selvara.bean.login.WechatUserBean;
import com.selvara.okhttp.base.OkHttpUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.SecureRandom;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {
    // 0 为微信
    @Retention(RetentionPolicy.SOURCE)
    @interface LoginType {

    }

    /**
     * Codes passed to onFailure here: 0 app not installed; 1 user cancelled; 2 denied, state
     * mismatch or other SDK error; 3 token request failed; 4 empty response body; 5 unparsable
     * token reply; 6 profile request failed or error reply.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface LoginErrorCode {

    }

    /**
     * Created lazily without synchronization. The one instance carries the callback, API object,
     * appId and pending state from login() to the later intent handling.
     */
    private static LoginUtil instance;
    private LoginCallback callback;
    private IWXAPI wxApi;
    private String appId;
    /**
     * Random state of the outstanding authorization request. It is cleared when a successful reply
     * arrives, so each state can be matched at most once.
     */
    private String authState;

    public interface LoginCallback {
        void onSuccess(UserBean bean);
        void onFailure(@LoginErrorCode int erroCode, String errMsg);
    }

    private LoginUtil() {

    }

    public void login(Context context, @LoginType int loginType) {
        // Only type 0 creates an API object; for any other type, wxApi stays null.
        if (wxApi == null) {
            initWechatApi(context, loginType);
        }
        if (!isWechatInstalled(context, loginType)) {
            String appName = "应用";
            if (loginType == 0) {
                appName = "微信";
            }
            callback.onFailure(0, "请先安装" + appName);
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope asks for a grant that also allows the later profile fetch, not
        // only the openid.
        req.scope = "snsapi_userinfo";
        // A fixed prefix plus 64 SecureRandom bits in hex; for example, a nextLong of 255 gives
        // the suffix "ff". The reply must echo this string exactly.
        authState = "s2i_wechat_state_" + Long.toHexString(new SecureRandom().nextLong());
        req.state = authState;
        wxApi.sendReq(req);
    }

    public static LoginUtil getInstance() {
        if (instance == null) {
            instance = new LoginUtil();
        }
        return instance;
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    private boolean isWechatInstalled(Context context, @LoginType int loginType) {
        if (wxApi == null) {
            initWechatApi(context, loginType);
        }
        return this.wxApi.isWXAppInstalled();
    }

    private void initWechatApi(Context context, @LoginType int loginType) {
        if (loginType == 0) {
            // The appId is kept on the instance because handleWechatIntent and requestAccessToken
            // reuse it later.
            appId = GlobInfo.getWechatId(context);
            wxApi = WXAPIFactory.createWXAPI(context, appId, true);
            wxApi.registerApp(appId);
        }
    }

    /**
     * Called with the reply intent that WeChat delivers; the context is expected to be the
     * receiving activity, which is finished once handling ends. If wxApi is null, it is recreated
     * from the stored appId.
     */
    public void handleWechatIntent(Context context, Intent intent) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        }
        wxApi.handleIntent(intent, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {

            }

            @Override
            public void onResp(BaseResp resp) {
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // A successful reply to a SendAuth request carries the authorization code
                        // and the echoed state.
                        SendAuth.Resp authResp = (SendAuth.Resp)resp;
                        String expectedState = authState;
                        // Clearing before comparing makes the state single-use, so a repeated
                        // reply fails with code 2.
                        authState = null;
                        if (expectedState == null || !expectedState.equals(authResp.state)) {
                            callback.onFailure(2, "暂时无法登录");
                            finishActivity(context);
                            break;
                        }
                        String code = authResp.code;
                        // The exchange continues asynchronously; the finish at the end of onResp
                        // does not wait for it.
                        requestAccessToken(context, code);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        callback.onFailure(1, "您取消了登录");
                        finishActivity(context);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        callback.onFailure(2, "您拒绝了登录");
                        finishActivity(context);
                        break;
                    default:
                        callback.onFailure(2, "暂时无法登录");
                        finishActivity(context);
                        break;
                }
                finishActivity(context);
            }
        });
    }

    private void requestAccessToken(Context context, String code) {
        String appId = this.appId;
        String secret = GlobInfo.getWechatSecret(context);
        // The authorization code plus the app secret, read from GlobInfo at call time, are traded
        // for an access token and openid.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId + "&secret=" + secret+ "&code=" + code+ "&grant_type=authorization_code";
        Request request = new Request.Builder().url(url).get().build();

        // OkHttp runs this callback on a background thread, so LoginCallback is invoked off the
        // main thread here and in fetchUserInfo.
        OkHttpUtil.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(3, "token获取失败");
                finishActivity(context);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null){
                    callback.onFailure(4, "数据读取失败，请重试");
                    finishActivity(context);
                }else {
                    String result = response.body().string();
                    try {
                        JSONObject jsonReplyObject = new JSONObject(result);
                        // getString throws JSONException when a key is missing, so an error reply
                        // without access_token ends in the catch with code 5.
                        String accessToken = jsonReplyObject.getString("access_token");
                        String openid = jsonReplyObject.getString("openid");
                        fetchUserInfo(context, accessToken, openid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(5, "数据读取失败，请重试");
                        finishActivity(context);
                    }
                }
            }
        });
    }

    private void fetchUserInfo(Context context, String accessToken, String openId) {
        Request request = new Request.Builder().url("https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId).get().build();
        OkHttpUtil.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(6, "数据读取失败，请重试");
                finishActivity(context);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null){
                    callback.onFailure(4, "数据读取失败，请重试");
                    finishActivity(context);
                }else {
                    String result = response.body().string();
                    boolean isErrorReply;
                    try {
                        // This endpoint signals errors with a nonzero errcode field. A body that
                        // is not JSON is treated the same way, and both are reported as code 6.
                        isErrorReply = new JSONObject(result).optInt("errcode", 0) != 0;
                    } catch (JSONException e) {
                        isErrorReply = true;
                    }
                    if (isErrorReply) {
                        callback.onFailure(6, "数据读取失败，请重试");
                        finishActivity(context);
                        return;
                    }
                    Gson gson = new Gson();
                    WechatUserBean wechatUserBean = gson.fromJson(result, WechatUserBean.class);
                    UserBean userBean = new UserBean();
                    userBean.setCity(wechatUserBean.getCity());
                    userBean.setCountry(wechatUserBean.getCountry());
                    userBean.setHeadImageUrl(wechatUserBean.getHeadimgurl());
                    userBean.setNickname(wechatUserBean.getNickname());
                    userBean.setProvince(wechatUserBean.getProvince());
                    // Sex becomes 1 only when the profile reports 1; any other value, such as 2 or
                    // 0, becomes 0.
                    userBean.setSex(wechatUserBean.getSex()==1? 1:0);
                    // The openid from the token step, not a field of the profile body, becomes the
                    // user id.
                    userBean.setId(openId);
                    callback.onSuccess(userBean);
                    finishActivity(context);
                }
            }
        });
    }

    private void finishActivity(Context context) {
        // Only an Activity context can be finished; any other context is left as it is.
        if (context instanceof Activity) {
            ((Activity)context).finish();
        }
    }
}

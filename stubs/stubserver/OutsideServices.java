/*
 * Stand-ins, in the SDK server stand-in's process, for two outside services the app calls:
 * - the Baidu face service: OAuth client-credentials token (POST /oauth/2.0/token) and face match
 *   (POST /rest/2.0/face/v3/match), whose score is computed from the uploaded face and the face
 *   registered under the face token (data.json "face");
 * - WeChat's OAuth: code -> access token (GET /sns/oauth2/access_token) -> user info
 *   (GET /sns/userinfo), for the app id, secret and users in data.json "wechat".
 * Errors come as these services give them: a JSON body with an error code.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import static stubserver.SdkStubServer.str;

final class OutsideServices {

    private final JsonObject face;
    private final JsonObject wechat;
    private final File baseDir;
    private final Set<String> faceTokens = new HashSet<>();
    private final Map<String, String> wechatTokens = new HashMap<>();

    OutsideServices(JsonObject data, File baseDir) {
        this.face = data.getAsJsonObject("face");
        this.wechat = data.getAsJsonObject("wechat");
        this.baseDir = baseDir;
    }

    /** Null when the path is none of these services'. */
    SdkStubServer.Reply route(SdkStubServer.Call call) throws IOException {
        switch (call.path) {
            case "/oauth/2.0/token":
                return faceToken(call);
            case "/rest/2.0/face/v3/match":
                return faceMatch(call);
            case "/sns/oauth2/access_token":
                return wechatToken(call);
            case "/sns/userinfo":
                return wechatUserInfo(call);
            default:
                return null;
        }
    }

    private SdkStubServer.Reply faceToken(SdkStubServer.Call call) {
        if (!"client_credentials".equals(call.query.get("grant_type"))
                || !str(face, "clientId").equals(call.query.get("client_id"))
                || !str(face, "clientSecret").equals(call.query.get("client_secret"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_client");
            error.addProperty("error_description", "unknown client id or secret");
            SdkStubServer.Reply json = SdkStubServer.Reply.json(error);
            return new SdkStubServer.Reply(401, json.contentType, json.body);
        }
        String token = "face." + UUID.randomUUID();
        faceTokens.add(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("expires_in", 2592000);
        reply.addProperty("scope", "brain_face_match");
        return SdkStubServer.Reply.json(reply);
    }

    private SdkStubServer.Reply faceMatch(SdkStubServer.Call call) throws IOException {
        if (!faceTokens.contains(call.query.get("access_token"))) {
            return faceError(110, "Access token invalid or no longer valid");
        }
        JsonElement body = call.json();
        BufferedImage captured = null;
        BufferedImage registered = null;
        String faceToken = null;
        if (body.isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                if ("FACE_TOKEN".equals(str(entry, "image_type"))) {
                    faceToken = str(entry, "image");
                    registered = registeredFace(faceToken);
                } else if ("BASE64".equals(str(entry, "image_type"))) {
                    captured = Imaging.decodeImage(str(entry, "image"));
                }
            }
        }
        if (faceToken == null || registered == null) {
            return faceError(222209, "face token not exist");
        }
        if (captured == null) {
            return faceError(222202, "pic not has face");
        }
        JsonObject result = new JsonObject();
        result.addProperty("score", Imaging.faceScore(captured, registered));
        JsonArray faces = new JsonArray();
        JsonObject first = new JsonObject();
        first.addProperty("face_token", "upload." + Integer.toHexString(captured.hashCode()));
        faces.add(first);
        JsonObject second = new JsonObject();
        second.addProperty("face_token", faceToken);
        faces.add(second);
        result.add("face_list", faces);
        JsonObject reply = new JsonObject();
        reply.addProperty("error_code", 0);
        reply.addProperty("error_msg", "SUCCESS");
        reply.addProperty("log_id", System.currentTimeMillis());
        reply.add("result", result);
        return SdkStubServer.Reply.json(reply);
    }

    private BufferedImage registeredFace(String faceToken) throws IOException {
        for (JsonElement element : face.getAsJsonArray("faces")) {
            if (str(element.getAsJsonObject(), "faceToken").equals(faceToken)) {
                return ImageIO.read(new File(baseDir, str(element.getAsJsonObject(), "image")));
            }
        }
        return null;
    }

    private SdkStubServer.Reply faceError(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error_code", code);
        reply.addProperty("error_msg", message);
        reply.addProperty("log_id", System.currentTimeMillis());
        return SdkStubServer.Reply.json(reply);
    }

    private SdkStubServer.Reply wechatToken(SdkStubServer.Call call) {
        if (!str(wechat, "appId").equals(call.query.get("appid"))) {
            return wechatError(40013, "invalid appid");
        }
        if (!str(wechat, "secret").equals(call.query.get("secret"))) {
            return wechatError(40125, "invalid appsecret");
        }
        JsonObject user = wechatUser("code", call.query.get("code"));
        if (user == null || !"authorization_code".equals(call.query.get("grant_type"))) {
            return wechatError(40029, "invalid code");
        }
        String token = "wx." + UUID.randomUUID();
        wechatTokens.put(token, str(user, "openid"));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("expires_in", 7200);
        reply.addProperty("refresh_token", "wx.refresh." + UUID.randomUUID());
        reply.addProperty("openid", str(user, "openid"));
        reply.addProperty("scope", "snsapi_userinfo");
        return SdkStubServer.Reply.json(reply);
    }

    private SdkStubServer.Reply wechatUserInfo(SdkStubServer.Call call) {
        String openid = wechatTokens.get(call.query.get("access_token"));
        if (openid == null || !openid.equals(call.query.get("openid"))) {
            return wechatError(40001, "invalid credential, access_token is invalid or not latest");
        }
        JsonObject reply = wechatUser("openid", openid).deepCopy();
        reply.remove("code");
        reply.add("privilege", new JsonArray());
        return SdkStubServer.Reply.json(reply);
    }

    private JsonObject wechatUser(String key, String value) {
        for (JsonElement element : wechat.getAsJsonArray("users")) {
            if (value != null && value.equals(str(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private SdkStubServer.Reply wechatError(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", code);
        reply.addProperty("errmsg", message);
        return SdkStubServer.Reply.json(reply);
    }
}

/*
 * Asks the document server for one document's detail by id, uuid and wid; the client is built on
 * each call and is not kept in any field.
 */
package com.selvara.net;

import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.util.NetUtil;

public class DocumentDetailRequest extends AbsVolleyNewPostRequest {

    public void requestDocumentDetail(int id, String uuid, int wid,HttpClientCallback listener ){
        String url = NetUtil.getDocServer() + "/nanogrids/document/";
        getAndroidHttpClient(url,listener).getDocumentDetail(id,uuid,wid);
    }
}

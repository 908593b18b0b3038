/*
 * Serializes any object to a JSON string with a new default Gson instance on each call.
 */
package com.selvara.util;

import com.google.gson.Gson;

public class JsonUtil {
    /**
     * 将对象转换成json字符串
     *
     * @return json字符串
     */
    public static String toJson2(Object promotItem) {
        Gson gson = new Gson();
        return gson.toJson(promotItem);
    }
}

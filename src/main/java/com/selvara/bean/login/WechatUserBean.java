package com.selvara.bean.login;

/**
 * WeChat's user info reply, read by Gson; field names follow the reply's keys.
 */
public class WechatUserBean {
    private String nickname;
    private int sex;
    private String province;
    private String city;
    private String country;
    private String headimgurl;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProvince() {
        return province;
    }

    /**
     * 1 for male; every other value is taken as female by the caller.
     */
    public int getSex() {
        return sex;
    }
}

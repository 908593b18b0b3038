/*
 * Holds a user's profile as plain fields with getters and setters, and renders it as a multi-line
 * labelled text block in toString. Sex is kept as an int that is compared against the MALE and
 * FEMALE constants.
 */
package com.selvara.bean.login;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserBean {

    public static final int FEMALE = 0;
    public static final int MALE = 1;

    /**
     * Source-retention marker placed on setSex's parameter; it has no members and is dropped at
     * compilation, so it does not restrict the stored value at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Sex {
    }

    private String id;
    private String nickname;
    private String headImageUrl;
    private int sex;
    private String country;
    private String province;
    private String city;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProvince() {
        return province;
    }

    public int getSex() {
        return sex;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setSex(@Sex int sex) {
        this.sex = sex;
    }

    @Override
    public String toString() {
        // Any sex value other than MALE, including FEMALE and unknown ints, prints the female
        // label. Null fields print as "null", and the id closes the text with no label and no
        // trailing newline.
        return "昵称：" + getNickname() + "\n" +
                "性别：" + (getSex() == MALE ? "男" : "女") + "\n" +
                "国家：" + getCountry() + "省：" + getProvince() + "\n" +
                "市：" + getCity() + "\n" +
                "头像：" + getHeadImageUrl() + "\n" +
                id;
    }
}

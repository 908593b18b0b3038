package com.selvara.okhttp.nanogrid.model;

/**
 * Login request and answer. Type 0 logs in by user name and password (a request holding only a
 * mobile number asks for an SMS code), 1 by phone number in username and the SMS code in password,
 * 2 by WeChat openid with the WeChat profile. The answer carries the token and the user.
 */
public class Login {
  private int type;
  private String username;
  private String password;
  private String mobileNumber;
  private String wechatOpenid;
  private String nickname;
  /**
   * 1 male, 2 female.
   */
  private int sex;
  private String country;
  private String province;
  private String city;
  private String token;
  private User user;

  public void setType(int type) {
    this.type = type;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setMobileNumber(String mobileNumber) {
    this.mobileNumber = mobileNumber;
  }

  public String getWechatOpenid() {
    return wechatOpenid;
  }

  public void setWechatOpenid(String wechatOpenid) {
    this.wechatOpenid = wechatOpenid;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setSex(int sex) {
    this.sex = sex;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setProvince(String province) {
    this.province = province;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getToken() {
    return token;
  }

  public User getUser() {
    return user;
  }
}

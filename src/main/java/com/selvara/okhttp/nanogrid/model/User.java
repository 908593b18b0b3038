/*
 * Holds a user's role, which is only read here, and two contact identifiers, which are only
 * written.
 */
package com.selvara.okhttp.nanogrid.model;

/**
 * A user account and its role.
 */
public class User extends BaseEntity {
  private Role role;
  private String mobilephone;
  private String wechatOpenid;

  public Role getRole() {
    return role;
  }

  public void setMobilephone(String mobilephone) {
    this.mobilephone = mobilephone;
  }

  public void setWechatOpenid(String wechatOpenid) {
    this.wechatOpenid = wechatOpenid;
  }
}

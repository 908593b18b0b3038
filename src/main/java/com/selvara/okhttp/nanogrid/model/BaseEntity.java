package com.selvara.okhttp.nanogrid.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/**
 * Common base of the server's entities: the long id. Fields are visible to Jackson (DecodeRequest
 * converts decode requests with it), so a property with only a getter or only a setter is still
 * copied, as Gson does.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BaseEntity implements Serializable {
  /**
   * Primitive, so an entity built without it reports id 0.
   */
  private long id;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }
}

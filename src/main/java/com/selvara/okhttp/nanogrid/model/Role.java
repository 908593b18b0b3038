package com.selvara.okhttp.nanogrid.model;

/**
 * A user role; only its id is read.
 */
public class Role extends BaseEntity {
}

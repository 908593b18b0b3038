package com.selvara.bean;

/**
 * One row of the server URL list: a label ("Live:", "Test:", "Dev:" or "New:") and the address.
 */
public class ServerUrlBean {
    public String Title;
    public String Text;
}

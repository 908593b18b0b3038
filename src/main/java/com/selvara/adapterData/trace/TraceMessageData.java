package com.selvara.adapterData.trace;

/**
 * One tier of the scan-count messages, read by Gson from the record message JSON: the tier starts
 * at count (a decimal string) and shows message.
 */
public class TraceMessageData {
    private String count;
    private String message;

    public String getCount() {
        return count;
    }

    public String getMessage() {
        return message;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

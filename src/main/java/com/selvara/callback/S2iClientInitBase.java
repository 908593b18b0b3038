package com.selvara.callback;

/**
 * Outcome of a client init: result 1 success, 0 failure with the server code and message.
 */
public class S2iClientInitBase {
    private int result;
    private int code;
    private String message;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

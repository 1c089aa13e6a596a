// Stand-in for the taurus framework (com.taurus.web): an error carrying a reply code.
package com.taurus.web;

public class WebException extends Exception {
    private final int code;

    public WebException(int code) {
        super("code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

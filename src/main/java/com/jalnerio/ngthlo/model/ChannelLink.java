package com.jalnerio.ngthlo.model;

/*
* A stream link that the "htv2=" links look up by its key code
* */
public class ChannelLink {
    private String keyCode;
    private String url;

    public ChannelLink(String keyCode, String url) {
        this.keyCode = keyCode;
        this.url = url;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public String getUrl() {
        return url;
    }
}

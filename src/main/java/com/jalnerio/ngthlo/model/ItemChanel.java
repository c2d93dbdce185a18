package com.jalnerio.ngthlo.model;

/*
* A channel of the channel list, with all its links in one string
* */
public class ItemChanel {
    private String code;
    private String name;
    private String links;

    public ItemChanel(String code, String name, String links) {
        this.code = code;
        this.name = name;
        this.links = links;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLinks() {
        return links;
    }
}

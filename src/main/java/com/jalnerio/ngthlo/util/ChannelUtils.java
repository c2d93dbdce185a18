package com.jalnerio.ngthlo.util;

import java.util.ArrayList;

public class ChannelUtils {
    // Links of a channel are separated by ';', which no link kind uses inside a link
    private static final String LINK_SEPARATOR = ";";

    /* Cuts a channel's links string into its links, in order */
    public static ArrayList<String> splitLinks(String links) {
        ArrayList<String> result = new ArrayList<>();
        for (String link : links.split(LINK_SEPARATOR)) {
            result.add(link.trim());
        }
        return result;
    }
}

/*
 * Checks that ChannelUtils.splitLinks splits on semicolons, keeps input order and trims each part,
 * and that input without semicolons gives one item.
 */
package com.jalnerio.ngthlo.util;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ChannelUtilsTest {

    @Test
    public void splitLinksCutsAtSemicolonsInOrderAndTrims() {
        // Ampersands and pipes survive untouched, so only semicolons split; the spaces around " ;
        // " and the trailing space are trimmed away.
        assertEquals(Arrays.asList("http://a.test/one.mp3?x=1&y=2", "json=http://b.test/|json2|data|url", "htv2=one"),
                ChannelUtils.splitLinks("http://a.test/one.mp3?x=1&y=2 ; json=http://b.test/|json2|data|url;htv2=one "));
        assertEquals(Arrays.asList("tv=two"), ChannelUtils.splitLinks("tv=two"));
    }
}

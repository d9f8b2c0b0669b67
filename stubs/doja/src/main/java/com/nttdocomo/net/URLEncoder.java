// Stand-in for the phone's DoJa runtime (com.nttdocomo.net.URLEncoder): encodes in MS932, as the server decodes.
package com.nttdocomo.net;

import java.io.UnsupportedEncodingException;

public class URLEncoder {
    public static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "MS932");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}

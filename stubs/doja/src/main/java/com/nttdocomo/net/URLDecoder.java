// Stand-in for the phone's DoJa runtime (com.nttdocomo.net.URLDecoder): decodes MS932, as URLEncoder encodes.
package com.nttdocomo.net;

import java.io.UnsupportedEncodingException;

public class URLDecoder {
    public static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "MS932");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}

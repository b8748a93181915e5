// Stand-in for a class of the Tink copy bundled in Firebase Auth (w8_2: hex, template and Android Keystore helpers), as the library fragments call it.
package com.google.android.gms.internal.firebase_auth_api;

import java.security.GeneralSecurityException;

public final class w8_2 {
    private w8_2() {
    }

    /** Decodes a hex string. */
    public static byte[] x(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Expected a string of even length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("input is not hexadecimal");
            }
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }

    /** Formats the template, filling each %s with the next argument (extra arguments are appended in brackets). */
    public static String o(String template, Object... args) {
        StringBuilder out = new StringBuilder();
        int start = 0;
        int i = 0;
        while (i < args.length) {
            int at = template.indexOf("%s", start);
            if (at < 0) {
                break;
            }
            out.append(template, start, at).append(args[i++]);
            start = at + 2;
        }
        out.append(template.substring(start));
        if (i < args.length) {
            out.append(" [").append(args[i++]);
            while (i < args.length) {
                out.append(", ").append(args[i++]);
            }
            out.append(']');
        }
        return out.toString();
    }

    /** The key template for a template value. */
    public static v3_2 j(Object template) {
        throw new UnsupportedOperationException("w8_2.j is a stand-in");
    }

    /** Loads the Android Keystore master key. */
    public static h8_2 k(String keyUri) throws GeneralSecurityException {
        throw new GeneralSecurityException("Android Keystore is not available here");
    }

    /** Generates the Android Keystore master key if it is missing. */
    public static boolean H(String keyUri) throws GeneralSecurityException {
        throw new GeneralSecurityException("Android Keystore is not available here");
    }
}

/*
 * Converts between bytes and standard Base64 text with '=' padding and optional CRLF breaks every
 * 76 characters. Encoding packs three bytes into a 24-bit int and emits four 6-bit alphabet
 * indexes, and a last one or two bytes are handled separately. Decoding first drops every
 * character that is neither in the alphabet nor '='. It then unpacks groups of four through
 * reverseTable, and the position of the padding decides how long the last group is. Both lookup
 * tables are filled in static blocks at class load and are only read afterwards.
 */
package net.talveto.utils;

import java.util.Arrays;

/**
 * BASE64加密解密方案
 *
 */
public final class Base64 {

    /**
     * Entry i is the character for the 6-bit value i, 64 entries in all.
     */
    private final static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();
    private static final int[] decodeTable = new int[256];

    static {
        Arrays.fill(decodeTable, -1);
        for (int i = 0, iS = alphabet.length; i < iS; i++)
            decodeTable[alphabet[i]] = i;
        decodeTable['='] = 0;
    }
    
    private static char[] encodeBytesToChars(byte[] bytes, boolean insertLineBreaks) {
        
        int inLength = bytes != null ? bytes.length : 0;
        if (inLength == 0)
            return new char[0];
        // Sizes the output exactly. partsCount is the number of 4-character groups, and lineBreaks
        // adds 2 characters for each line boundary, none after the last line. Example: 100 bytes
        // gives 34 groups, or 136 characters. (136-1)/76 = 1 break adds 2 more, for an outLength
        // of 138. processable is 99.
        int partsCount = (inLength - 1) / 3 + 1, lineBreaks = insertLineBreaks ? ((partsCount << 2) - 1) / 76 << 1 : 0, outLength = (partsCount << 2)
                + lineBreaks, processable = inLength / 3 * 3, i = 0, j = 0, lineLength = 0;
        char[] out = new char[outLength];
        for (; i < processable;) {
            // Masking each byte with 255 stops a negative byte from sign-extending into the upper
            // bits.
            int k = (bytes[i++] & 255) << 16 | (bytes[i++] & 255) << 8 | bytes[i++] & 255;
            out[j++] = alphabet[k >>> 18 & 63];
            out[j++] = alphabet[k >>> 12 & 63];
            out[j++] = alphabet[k >>> 6 & 63];
            out[j++] = alphabet[k & 63];
            // A break goes in after every 19 groups (76 characters). The j < outLength - 2 check
            // skips it when nothing follows, which matches the count in lineBreaks. For exactly 57
            // bytes, j is 76 and outLength is 76, so no break is written.
            if (insertLineBreaks && ++lineLength == 19 && j < outLength - 2) {
                out[j++] = '\r';
                out[j++] = '\n';
                lineLength = 0;
            }
        }
        // inLength is reused for the one or two leftover bytes. Example: a single 0xFF byte gives
        // k = 255 << 10. Its indexes are 63 and 48, so the output is "/w==".
        if ((inLength -= processable) > 0) {
            int k = (bytes[processable] & 255) << 10 | (inLength == 2 ? (bytes[processable + 1] & 255) << 2
                    : 0);
            // The tail is written at fixed offsets from the end, so it lands after any line breaks
            // already placed.
            out[outLength - 4] = alphabet[k >> 12];
            out[outLength - 3] = alphabet[k >>> 6 & 63];
            out[outLength - 2] = inLength == 2 ? alphabet[k & 63] : '=';
            out[outLength - 1] = '=';
        }
        return out;
    }

    public final static String encodeBase64(byte[] bytes, boolean insertLineBreaks) {
        return new String(encodeBytesToChars(bytes, insertLineBreaks));
    }

    /**
     * Line breaks, spaces and other stray characters are dropped before decoding. A null string
     * throws NullPointerException from base64.length().
     */
    public final static byte[] decodeBase64(String base64) {
// discard invalid characters
        StringBuffer buffer = new StringBuffer();
        for (int i = 0, iS = base64.length(); i < iS; i++) {
            boolean validDecodeChar = false;
            // The range check keeps the reverseTable index within its 128 entries.
            byte b = (byte) base64.charAt(i);
            if (b == '=') validDecodeChar = true;
            else if (b >= 0 && b < 128) if (reverseTable[b] != -1) validDecodeChar = true;
            if (validDecodeChar) buffer.append(base64.charAt(i));
        }
// too short for one group
        if (buffer.length() < 4) return new byte[0];
        // The padding position picks the branch. '=' in the second-to-last place means the last
        // group yields 1 byte, '=' only in the last place means 2 bytes, and no padding means 3
        // bytes. Example: "QQ==" gives a 1-byte array, from 16 << 2 | 16 >> 4 = 65.
        if (buffer.toString().charAt(buffer.toString().length() - 2) == '=') {
// last group yields only 1 byte
            byte[] out = new byte[(buffer.toString().length() / 4 - 1) * 3 + 1];
            // Decodes every group except the last; iS stops four characters short so the final
            // group is handled after the loop.
            for (int i = 0, iS = buffer.toString().length() - 4, o = 0; i < iS; i += 4, o += 3) {
                byte b1 = reverseTable[buffer.toString().charAt(i)];
                byte b2 = reverseTable[buffer.toString().charAt(i + 1)];
                byte b3 = reverseTable[buffer.toString().charAt(i + 2)];
                byte b4 = reverseTable[buffer.toString().charAt(i + 3)];
                // Each 6-bit value supplies part of the output bytes. The (byte) cast drops the
                // bits that the left shifts push above 8.
                out[o] = (byte) (b1 << 2 | b2 >> 4);
                out[o + 1] = (byte) (b2 << 4 | b3 >> 2);
                out[o + 2] = (byte) (b3 << 6 | b4);
            }
            byte b1 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 4)];
            byte b2 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 3)];
            out[out.length - 1] = (byte) (b1 << 2 | b2 >> 4);
            return out;
        } else if (buffer.toString().charAt(buffer.toString().length() - 1) == '=') {
// last group yields only 2 bytes
            byte[] out = new byte[(buffer.toString().length() / 4 - 1) * 3 + 2];
            for (int i = 0, iS = buffer.toString().length() - 4, o = 0; i < iS; i += 4, o += 3) {
                byte b1 = reverseTable[buffer.toString().charAt(i)];
                byte b2 = reverseTable[buffer.toString().charAt(i + 1)];
                byte b3 = reverseTable[buffer.toString().charAt(i + 2)];
                byte b4 = reverseTable[buffer.toString().charAt(i + 3)];
                out[o] = (byte) (b1 << 2 | b2 >> 4);
                out[o + 1] = (byte) (b2 << 4 | b3 >> 2);
                out[o + 2] = (byte) (b3 << 6 | b4);
            }
            byte b1 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 4)];
            byte b2 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 3)];
            byte b3 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 2)];
            out[out.length - 2] = (byte) (b1 << 2 | b2 >> 4);
            out[out.length - 1] = (byte) (b2 << 4 | b3 >> 2);
            return out;
        } else {
// last group yields 3 bytes
            byte[] out = new byte[buffer.toString().length() / 4 * 3];
            for (int i = 0, iS = buffer.toString().length() - 4, o = 0; i < iS; i += 4, o += 3) {
                byte b1 = reverseTable[buffer.toString().charAt(i)];
                byte b2 = reverseTable[buffer.toString().charAt(i + 1)];
                byte b3 = reverseTable[buffer.toString().charAt(i + 2)];
                byte b4 = reverseTable[buffer.toString().charAt(i + 3)];
                out[o] = (byte) (b1 << 2 | b2 >> 4);
                out[o + 1] = (byte) (b2 << 4 | b3 >> 2);
                out[o + 2] = (byte) (b3 << 6 | b4);
            }
            byte b1 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 4)];
            byte b2 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 3)];
            byte b3 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 2)];
            byte b4 = reverseTable[buffer.toString().charAt(buffer.toString().length() - 1)];
            out[out.length - 3] = (byte) (b1 << 2 | b2 >> 4);
            out[out.length - 2] = (byte) (b2 << 4 | b3 >> 2);
            out[out.length - 1] = (byte) (b3 << 6 | b4);
            return out;
        }
    }

    /**
     * Maps ASCII codes to 6-bit values, with -1 for codes outside the alphabet. It is filled in
     * its static block at class load, before any call to decodeBase64 can read it.
     */
    private static final byte[] reverseTable = new byte[128];

    static {
        for (int i = 0; i < 128; i++)
            reverseTable[i] = -1;
        for (int i = 'A'; i <= 'Z'; i++)
            reverseTable[i] = (byte) (i - 'A');
        for (int i = 'a'; i <= 'z'; i++)
            reverseTable[i] = (byte) (i - 'a' + 26);
        for (int i = '0'; i <= '9'; i++)
            reverseTable[i] = (byte) (i - '0' + 52);
        reverseTable['+'] = 62;
        reverseTable['/'] = 63;
    }
}

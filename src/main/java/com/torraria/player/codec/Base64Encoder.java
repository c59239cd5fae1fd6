package com.torraria.player.codec;

/**
 * <p>
 * A Base64 encoder.
 * </p>
 * 
 */
public class Base64Encoder {
    private static char alphabet[] = new char[64];
    private static byte decodeTable[];

    static {
        // build translate valueToChar table only once. 
    	// 0-25 -> A-Z
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[i++] = c;
        }
        
        // 26-51 --> a-z
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[i++] = c;
        }
        
        // 52-61 --> 0-9
        for (char c = '0'; c <= '9'; c++) {
            alphabet[i++] = c;
        }
        
        // 62 --> +
        alphabet[i++] = '+';
        
        // 63 --> /
        alphabet[i++] = '/';
        
        // build translate charToValue table only once. 128 is the range of ASCII characters
        decodeTable = new byte[128];
        for (int j = 0; j < decodeTable.length; j++) {
            decodeTable[j] = (byte) -1;
        }
        
        for (int j = 0; j < 64; j++) {
            decodeTable[alphabet[j]] = (byte) j;
        }
    }

    /**
     * <p>
     * Encode the String.
     * </p>
     * 
     * @param s
     *            {@code String} a String to encode.
     * @return the string in Base 64.
     */
    public static String encodeString(final String s) {
        return new String(encode(s.getBytes()));
    }

    /**
     * <p>
     * Encode the raw data.
     * </p>
     * 
     * @param data
     *            {@code byte[]} the raw data to encode.
     * @return the encoded data.
     */
    public static char[] encode(final byte[] data) {
        return encode(data, data.length);
    }

    /**
     * <p>
     * Encode the raw data.
     * </p>
     * 
     * @param data
     *            {@code byte[]} the raw data to encode.
     * @param len
     *            {@code len} the length of the byte[].
     * @return the encoded data.
     */
    public static char[] encode(byte[] data, int len) {
        // output length without padding
        int olen = (len * 4 + 2) / 3; 
        
        // output array 
        // (len+2)/3*4 roundup to multiple of 4 
        char[] out = new char[(len + 2) / 3 * 4];

        // Aggregate up the 3byte input -> 4bytes of output
        for (int ix = 0, ox = 0; ix < len;) {
            // read up to 3 bytes of data into a 4byte int. 
        	// b0 is the first (potentially only) byte 
            int b0 = data[ix++] & 0xff;
            
            // b1 is the second (or blank)
            int b1 = ix < len ? data[ix++] & 0xff : 0;
            
            // b2 is the third (or blank)
            int b2 = ix < len ? data[ix++] & 0xff : 0;
            
            // calculate output
            int o0 = b0 >>> 2;
            int o1 = ((b0 & 3) << 4) | (b1 >>> 4);
            int o2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
            int o3 = b2 & 0x3f;
            out[ox++] = alphabet[o0];
            out[ox++] = alphabet[o1];
            
            out[ox] = ox < olen ? alphabet[o2] : '=';
            ox++;
            out[ox] = ox < olen ? alphabet[o3] : '=';
            ox++;
        }
        
        return out;
    }

}

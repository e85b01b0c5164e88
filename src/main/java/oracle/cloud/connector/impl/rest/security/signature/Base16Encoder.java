package oracle.cloud.connector.impl.rest.security.signature;

/**
 * Base16 (hexadecimal) encoding as defined in RFC 4648, section 8: two upper-case digits per
 * byte, most significant nibble first. For example {0x0f, 0xa0} gives "0FA0".
 */
public final class Base16Encoder {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Base16Encoder() {
    }

    /**
     * Encodes the bytes; an empty array gives an empty string.
     *
     * @throws SignatureException if data is null.
     */
    public static String encode(byte[] data) throws SignatureException {
        if (data == null) {
            throw new SignatureException("No data to base16 encode");
        }
        // Two characters per byte, so the output is exactly twice the input length.
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking removes sign extension; without it 0xa0 would be negative and b >>> 4 would
            // index past DIGITS.
            int b = data[i] & 0xff;
            out[2 * i] = DIGITS[b >>> 4];
            out[2 * i + 1] = DIGITS[b & 0x0f];
        }
        return new String(out);
    }
}

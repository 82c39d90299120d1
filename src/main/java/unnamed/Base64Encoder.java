/*
 * Encodes a byte range as Base64 straight onto an output stream, turning each three input bytes
 * into four symbols. The static initializer also builds a 128-entry reverse table from the same
 * alphabet. That table is indexed by character code and gives each character's position in the
 * alphabet.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64Encoder {
    /**
     * The 64 output symbols, indexed directly by a six-bit value from 0 to 63.
     */
    private static final byte[] alphabet;
    private static byte padByte;
    /**
     * Entries for codes outside the alphabet stay 0, the same value as the first symbol, so a
     * lookup alone cannot tell them apart.
     */
    public static final byte[] decodeTable;

    static {
        alphabet = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85,
                86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114,
                115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};
        padByte = 61;
        decodeTable = new byte[128];
        buildDecodeTable();
    }

    private static void buildDecodeTable() {
        for (int i = 0; i < alphabet.length; i++)
            decodeTable[alphabet[i]] = (byte) i;
    }

    // Writes the Base64 form of the given bytes and returns the number of characters written.
    public static int encode(byte[] input, int inputOffset, int inputLen, OutputStream out) {
        int first;
        // Example: inputLen 5 gives remainder 2 and limit 3. One full group is encoded in the
        // loop, and the last two bytes go to the padded tail.
        int remainder = inputLen % 3;
        int limit = inputLen - remainder;
        for (int j = inputOffset; j < inputOffset + limit; j += 3) {
            // Masking with 0xFF turns signed bytes into 0..255 so the shifts below do not pull in
            // sign bits.
            first = input[j] & 0xFF;
            int second = input[j + 1] & 0xFF;
            int third = input[j + 2] & 0xFF;
            try {
                out.write(alphabet[first >>> 2 & 0x3F]);
                out.write(alphabet[(first << 4 | second >>> 4) & 0x3F]);
                out.write(alphabet[(second << 2 | third >>> 6) & 0x3F]);
                out.write(alphabet[third & 0x3F]);
            } catch (IOException e) {
            }
        }
        // Trailing one or two bytes are padded with '='.
        switch (remainder) {
            case 1:
                {
                first = input[inputOffset + limit] & 0xFF;
                int sextet1 = first >>> 2 & 0x3F;
                // The lone byte's low two bits become the top of the second symbol, and zeros fill
                // its lower four bits.
                int sextet2 = first << 4 & 0x3F;
                try {
                    out.write(alphabet[sextet1]);
                    out.write(alphabet[sextet2]);
                    out.write(padByte);
                    out.write(padByte);
                } catch (Exception e) {
                }
            }
            break;
            case 2:
                {
                first = input[inputOffset + limit] & 0xFF;
                int second = input[inputOffset + limit + 1] & 0xFF;
                int sextet1 = first >>> 2 & 0x3F;
                int sextet2 = (first << 4 | second >>> 4) & 0x3F;
                int sextet3 = second << 2 & 0x3F;
                try {
                    out.write(alphabet[sextet1]);
                    out.write(alphabet[sextet2]);
                    out.write(alphabet[sextet3]);
                    out.write(padByte);
                } catch (Exception e) {
                }
            }
            break;
        }
        // The count is computed from the length, not from the writes: 5 input bytes give 1*4 + 4 =
        // 8, and 0 bytes give 0.
        return (limit / 3) * 4 + ((remainder == 0) ? 0 : 4);
    }
}

/*
 * Computes the MD5 digest of a whole byte array in one call and returns it as 32 uppercase hex
 * characters. hexDigest creates a hasher and feeds the data to update, which buffers partial
 * 64-byte blocks and passes full ones to transformBlock. It then appends the padding and the
 * 64-bit little-endian bit count so the last block is complete. The chaining values and counts are
 * kept in longs, but only their low 32 bits matter: each step truncates with an int cast, and
 * encodeWords masks each byte. Each instance holds the state of one digest, while the shift table
 * and padding block are shared and never written after setup.
 */
package PribeNex;

/** MD5 摘要计算, 结果为大写十六进制字符串. */
public final class DigestHasher
{
    /**
     * Rotate amounts, one row per round; within a round, the steps cycle through the row's four
     * values.
     */
    private static int[][] roundShifts = {
        { 7, 12, 17, 22 },
        { 5, 9, 14, 20 },
        { 4, 11, 16, 23 },
        { 6, 10, 15, 21 }
    };
    private static byte[] padding;

    /**
     * MD5 chaining values A to D, held in longs.
     */
    private long[] digestState = new long[4];
    /**
     * Message length in bits: [0] is the low word and [1] the high word.
     */
    private long[] bitCount = new long[2];

    private byte[] blockBuffer = new byte[64];
    private byte[] digestBytes = new byte[16];

    /**
     * Padding source is a single 0x80 byte followed by zeros, the MD5 end marker; hexDigest takes
     * between 1 and 64 bytes of it.
     */
    static
    {
        byte[] block = new byte[64];
        block[0] = (byte)-128;
        padding = block;
    }

    public DigestHasher()
    {
        reset();
    }

    private void reset()
    {
        bitCount[0] = (bitCount[1] = 0);

        // Standard MD5 initial chaining values.
        digestState[0] = 1732584193;
        digestState[1] = 4023233417L;
        digestState[2] = 2562383102L;
        digestState[3] = 271733878;
    }

    /**
     * Round 1 step: a plus F(b,c,d) = (b and c) or (not b and d), plus the message word and the
     * constant, rotated left by shift within 32 bits, then added to b. b ^ 0xFFFFFFFF is not b,
     * because the int literal widens to -1L.
     */
    private long roundF(long a, long b, long c, long d,
                        long word, long shift, long constant) {
        a += (b & c | (b ^ 0xFFFFFFFF) & d) + word + constant;
        return ((int)a << (int)shift | (int)a >>> (int)(32L - shift)) + b;
    }

    /**
     * Round 2 step with G = (b and d) or (c and not d); otherwise the same as roundF.
     */
    private long roundG(long a, long b, long c, long d,
                        long word, long shift, long constant) {
        a += (b & d | c & (d ^ 0xFFFFFFFF)) + word + constant;
        return ((int)a << (int)shift | (int)a >>> (int)(32L - shift)) + b;
    }

    /**
     * Round 3 step with H = b xor c xor d.
     */
    private long roundH(long a, long b, long c, long d,
                        long word, long shift, long constant) {
        a += (b ^ c ^ d) + word + constant;
        return ((int)a << (int)shift | (int)a >>> (int)(32L - shift)) + b;
    }

    /**
     * Round 4 step with I = c xor (b or not d).
     */
    private long roundI(long a, long b, long c, long d,
                        long word, long shift, long constant) {
        a += (c ^ (b | d ^ 0xFFFFFFFF)) + word + constant;
        return ((int)a << (int)shift | (int)a >>> (int)(32L - shift)) + b;
    }

    /**
     * Appends inputLen bytes; index is how many bytes already wait in blockBuffer. If the new
     * bytes complete a block, the buffer is filled and transformed, further full blocks are
     * transformed straight from input, and the rest is buffered from offset 0. For example, with
     * 50 bytes buffered and 100 new, 14 fill the buffer, bytes 14 to 77 form a second block, and
     * 22 stay buffered.
     */
    private void update(byte[] input, int inputLen)
    {
        byte[] block = new byte[64];

        int index = (int)(bitCount[0] >>> 3) & 0x3F;

        // Adds the new bits to the low count and carries one into the high count when the sum
        // comes out below the addend; the high count also receives the top bits of inputLen that
        // the shift by 3 drops.
        if ((bitCount[0] += inputLen << 3) < inputLen << 3) {
            bitCount[1] += 1L;
        }
        bitCount[1] += (inputLen >>> 29);

        int partLen = 64 - index;

        int inputIndex = 0;

        if (inputLen >= partLen) {
            copyBytes(blockBuffer, input, index, 0, partLen);
            transformBlock(blockBuffer);

            for (inputIndex = partLen; inputIndex + 63 < inputLen;
                 inputIndex += 64) {
                copyBytes(block, input, 0, inputIndex, 64);
                transformBlock(block);
            }

            index = 0;
        }

        copyBytes(blockBuffer, input, index, inputIndex, inputLen -
                  inputIndex);
    }

    /**
     * Plain byte copy with no bounds checks; callers keep both ranges inside their arrays.
     */
    private static void copyBytes(byte[] destination, byte[] source, int destOffset, int sourceOffset, int length)
    {
        for (int k = 0; k < length; k++) {
            destination[(destOffset + k)] = source[(sourceOffset + k)];
        }
    }

    /**
     * Compresses one 64-byte block: it forms 16 little-endian words, runs four rounds of 16 steps,
     * and adds the results into the chaining values.
     */
    private void transformBlock(byte[] block)
    {
        long stateA = digestState[0];
        long stateB = digestState[1];
        long stateC = digestState[2];
        long stateD = digestState[3];
        long[] words = new long[16];

        int j = 0;
        // Byte 4k is the lowest byte of word k; toUnsigned keeps sign extension out of the higher
        // bytes.
        int blockOffset = 0; for (int blockSize = 64; blockOffset < blockSize; blockOffset += 4)
            words[(j++)] = (toUnsigned(block[blockOffset]) | toUnsigned(block[(blockOffset + 1)]) << 8 | toUnsigned(block[(blockOffset + 2)]) << 16 | toUnsigned(block[(blockOffset + 3)]) << 24);
        long a;
        long b;
        long c;
        long d;
        // Round 1 takes the words in order 0 to 15. Within each group of four steps, the roles
        // rotate through a, d, c, b, so each register is updated once.
        a = roundF(stateA, stateB, stateC, stateD, words[0], roundShifts[0][0], 3614090360L);

        d = roundF(stateD, a, stateB, stateC, words[1], roundShifts[0][1], 3905402710L);

        c = roundF(stateC, d, a, stateB, words[2], roundShifts[0][2], 606105819L);

        b = roundF(stateB, c, d, a, words[3], roundShifts[0][3], 3250441966L);

        a = roundF(a, b, c, d, words[4], roundShifts[0][0], 4118548399L);

        d = roundF(d, a, b, c, words[5], roundShifts[0][1], 1200080426L);

        c = roundF(c, d, a, b, words[6], roundShifts[0][2], 2821735955L);

        b = roundF(b, c, d, a, words[7], roundShifts[0][3], 4249261313L);

        a = roundF(a, b, c, d, words[8], roundShifts[0][0], 1770035416L);

        d = roundF(d, a, b, c, words[9], roundShifts[0][1], 2336552879L);

        c = roundF(c, d, a, b, words[10], roundShifts[0][2], 4294925233L);

        b = roundF(b, c, d, a, words[11], roundShifts[0][3], 2304563134L);

        a = roundF(a, b, c, d, words[12], roundShifts[0][0], 1804603682L);

        d = roundF(d, a, b, c, words[13], roundShifts[0][1], 4254626195L);

        c = roundF(c, d, a, b, words[14], roundShifts[0][2], 2792965006L);

        b = roundF(b, c, d, a, words[15], roundShifts[0][3], 1236535329L);

        // Round 2 takes the words starting at 1 and stepping by 5 modulo 16.
        a = roundG(a, b, c, d, words[1], roundShifts[1][0], 4129170786L);

        d = roundG(d, a, b, c, words[6], roundShifts[1][1], 3225465664L);

        c = roundG(c, d, a, b, words[11], roundShifts[1][2], 643717713L);

        b = roundG(b, c, d, a, words[0], roundShifts[1][3], 3921069994L);

        a = roundG(a, b, c, d, words[5], roundShifts[1][0], 3593408605L);

        d = roundG(d, a, b, c, words[10], roundShifts[1][1], 38016083L);

        c = roundG(c, d, a, b, words[15], roundShifts[1][2], 3634488961L);

        b = roundG(b, c, d, a, words[4], roundShifts[1][3], 3889429448L);

        a = roundG(a, b, c, d, words[9], roundShifts[1][0], 568446438L);

        d = roundG(d, a, b, c, words[14], roundShifts[1][1], 3275163606L);

        c = roundG(c, d, a, b, words[3], roundShifts[1][2], 4107603335L);

        b = roundG(b, c, d, a, words[8], roundShifts[1][3], 1163531501L);

        a = roundG(a, b, c, d, words[13], roundShifts[1][0], 2850285829L);

        d = roundG(d, a, b, c, words[2], roundShifts[1][1], 4243563512L);

        c = roundG(c, d, a, b, words[7], roundShifts[1][2], 1735328473L);

        b = roundG(b, c, d, a, words[12], roundShifts[1][3], 2368359562L);

        // Round 3 takes the words starting at 5 and stepping by 3 modulo 16.
        a = roundH(a, b, c, d, words[5], roundShifts[2][0], 4294588738L);

        d = roundH(d, a, b, c, words[8], roundShifts[2][1], 2272392833L);

        c = roundH(c, d, a, b, words[11], roundShifts[2][2], 1839030562L);

        b = roundH(b, c, d, a, words[14], roundShifts[2][3], 4259657740L);

        a = roundH(a, b, c, d, words[1], roundShifts[2][0], 2763975236L);

        d = roundH(d, a, b, c, words[4], roundShifts[2][1], 1272893353L);

        c = roundH(c, d, a, b, words[7], roundShifts[2][2], 4139469664L);

        b = roundH(b, c, d, a, words[10], roundShifts[2][3], 3200236656L);

        a = roundH(a, b, c, d, words[13], roundShifts[2][0], 681279174L);

        d = roundH(d, a, b, c, words[0], roundShifts[2][1], 3936430074L);

        c = roundH(c, d, a, b, words[3], roundShifts[2][2], 3572445317L);

        b = roundH(b, c, d, a, words[6], roundShifts[2][3], 76029189L);

        a = roundH(a, b, c, d, words[9], roundShifts[2][0], 3654602809L);

        d = roundH(d, a, b, c, words[12], roundShifts[2][1], 3873151461L);

        c = roundH(c, d, a, b, words[15], roundShifts[2][2], 530742520L);

        b = roundH(b, c, d, a, words[2], roundShifts[2][3], 3299628645L);

        // Round 4 takes the words starting at 0 and stepping by 7 modulo 16.
        a = roundI(a, b, c, d, words[0], roundShifts[3][0], 4096336452L);

        d = roundI(d, a, b, c, words[7], roundShifts[3][1], 1126891415L);

        c = roundI(c, d, a, b, words[14], roundShifts[3][2], 2878612391L);

        b = roundI(b, c, d, a, words[5], roundShifts[3][3], 4237533241L);

        a = roundI(a, b, c, d, words[12], roundShifts[3][0], 1700485571L);

        d = roundI(d, a, b, c, words[3], roundShifts[3][1], 2399980690L);

        c = roundI(c, d, a, b, words[10], roundShifts[3][2], 4293915773L);

        b = roundI(b, c, d, a, words[1], roundShifts[3][3], 2240044497L);

        a = roundI(a, b, c, d, words[8], roundShifts[3][0], 1873313359L);

        d = roundI(d, a, b, c, words[15], roundShifts[3][1], 4264355552L);

        c = roundI(c, d, a, b, words[6], roundShifts[3][2], 2734768916L);

        b = roundI(b, c, d, a, words[13], roundShifts[3][3], 1309151649L);

        a = roundI(a, b, c, d, words[4], roundShifts[3][0], 4149444226L);

        d = roundI(d, a, b, c, words[11], roundShifts[3][1], 3174756917L);

        c = roundI(c, d, a, b, words[2], roundShifts[3][2], 718787259L);

        b = roundI(b, c, d, a, words[9], roundShifts[3][3], 3951481745L);

        // Feed-forward: the block's result is added to the values from before the block. Any high
        // bits this leaves are dropped on output.
        digestState[0] += a;
        digestState[1] += b;
        digestState[2] += c;
        digestState[3] += d;
    }

    /**
     * Writes the low 32 bits of each long as 4 little-endian bytes; len is the output byte count,
     * so 8 bytes take input[0] and input[1].
     */
    private static void encodeWords(byte[] output, long[] input, int len)
    {
        int j = 0; for (int k = 0; j < len; j += 4) {
            output[j] = (byte)(input[k] & 0xFF);
            output[(j + 1)] = (byte)(input[k] >>> 8 & 0xFF);
            output[(j + 2)] = (byte)(input[k] >>> 16 & 0xFF);
            output[(j + 3)] = (byte)(input[k] >>> 24 & 0xFF);
            k++;
        }
    }

    /**
     * Maps bytes -128..-1 to 128..255, so the bytes combine as unsigned values.
     */
    private static long toUnsigned(byte b)
    {
        return b < 0 ? b & 0xFF : b;
    }
    /**
     * Returns 32 uppercase hex characters; an empty array gives the digest of no data, and null
     * data throws.
     */
    public static String hexDigest(byte[] data)
    {
        DigestHasher hasher = new DigestHasher();
        hasher.reset();
        hasher.update(data, data.length);

        // The length bytes are captured before padding, because the padding updates also advance
        // bitCount.
        byte[] bits = new byte[8];
        encodeWords(bits, hasher.bitCount, 8);

        int index = (int)(hasher.bitCount[0] >>> 3) & 0x3F;
        // Pads so the data ends at 56 modulo 64, leaving room for the 8 length bytes. For example,
        // 3 data bytes get 53 padding bytes and fill one 64-byte block; 60 data bytes get 60,
        // which spills into a second block for 128 in total.
        int padLen = index < 56 ? 56 - index : 120 - index;
        hasher.update(padding, padLen);
        hasher.update(bits, 8);
        encodeWords(hasher.digestBytes, hasher.digestState, 16);

        byte[] digest = hasher.digestBytes;
        StringBuffer buffer = new StringBuffer(16);

        for (int i = 0; i < 16; i++) {
            byte b = digest[i];
            char[] hexChars = { '0', '1', '2', '3', '4',
                                '5', '6', '7', '8', '9', 'A',
                                'B', 'C', 'D', 'E', 'F' };
            char[] ob = new char[2];

            // b is sign-extended before the shift, so the mask keeps just the high nibble, which
            // is written first.
            ob[0] = hexChars[(b >>> 4 & 0xF)];
            ob[1] = hexChars[(b & 0xF)];
            String s = new String(ob);
            buffer.append(s);
        }
        return buffer.toString();
    }
}

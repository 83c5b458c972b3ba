/*
 * Encrypts a byte array with the TEA block cipher (16 rounds, 128-bit key) in a chained mode.
 * encrypt lays out a header byte, 0 to 7 random fill bytes, two more random bytes, the input and
 * seven zero bytes, so the total is a multiple of 8. It hands each full 8-byte block to
 * processBlock, which mixes the block with the previous ciphertext, enciphers it through
 * encipherBlock and mixes the result with the previous mixed block. All working state lives in
 * fields that encrypt resets, so one instance can be reused, but calls on it must not overlap.
 */
package PribeNex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

public final class TeaCipher {

    private byte[] iv;
    private int blockPos;
    private byte[] block;
    private int counter;
    private boolean first = true;
    private int outPos;
    private int prevOffset;
    private byte[] output;
    private byte[] key;
    private Random random = new SecureRandom();

    /**
     * Reads four bytes from offset as a big-endian unsigned 32-bit value; masking each byte with
     * 0xff stops sign extension, so bytes 0x80 0x00 0x00 0x01 give 0x80000001 rather than a
     * negative number.
     */
    private static long readUnsignedInt(byte[] input, int offset, int length) {
        long result = 0;
        long val = 0;
        for (int h = offset; h < offset + 4; h++) {
            result <<= 8;
            val = (result | ((int) input[h] & 0xff));
            result = val;
        }
        result = (val & 4294967295L) | (val >>> 32);
        return result;
    }

    public final byte[] encrypt(byte[] input, byte[] key1) {
        int fLength = input.length;
        this.block = new byte[8];
        this.iv = new byte[8];
        this.blockPos = 1;
        this.counter = 0;
        this.prevOffset = 0;
        this.outPos = 0;
        this.key = key1;
        this.first = true;
        // random fill so that header, input and the 7 trailing zero bytes make whole blocks
        this.blockPos = (fLength + 10) % 8;
        if (this.blockPos != 0) {
            this.blockPos = 8 - this.blockPos;
        }
        this.output = new byte[(fLength + this.blockPos + 10)];
        // the low three bits of the first byte carry the fill length
        this.block[0] = (byte) ((this.random.nextInt() & 248) | this.blockPos);
        for (int i = 1; i <= this.blockPos; i++) {
            this.block[i] = (byte) this.random.nextInt();
        }
        // Steps past the header and fill, so the next byte goes at index fill + 1.
        this.blockPos++;
        for (int i = 0; i < 8; i++) {
            this.iv[i] = 0;
        }
        this.counter = 1;
        // Each of these loops writes into block and flushes it through processBlock as soon as it
        // holds 8 bytes, which sets blockPos back to 0.
        while (this.counter <= 2) {
            if (this.blockPos < 8) {
                this.block[this.blockPos++] = (byte) this.random.nextInt();
                this.counter++;
            }
            if (this.blockPos == 8) {
                processBlock();
            }
        }
        int inputPos = 0;
        while (fLength > 0) {
            if (this.blockPos < 8) {
                this.block[this.blockPos++] = input[inputPos++];
                fLength--;
            }
            if (this.blockPos == 8) {
                processBlock();
            }
        }
        this.counter = 1;
        while (this.counter <= 7) {
            if (this.blockPos < 8) {
                this.block[this.blockPos++] = 0;
                this.counter++;
            }
            if (this.blockPos == 8) {
                processBlock();
            }
        }
        return this.output;
    }

    private byte[] encipherBlock(byte[] input) {
        try {
            int rounds = 16;
            long y =
                    readUnsignedInt(input, 0,
                            4);
            long z =
                    readUnsignedInt(input, 4,
                            4);
            long a =
                    readUnsignedInt(key, 0, 4);
            long b =
                    readUnsignedInt(key, 4, 4);
            long c =
                    readUnsignedInt(key, 8, 4);
            long d =
                    readUnsignedInt(key, 12, 4);
            long n = 0x9e3779b9L;
            long sum = 0;
            // The values are kept in longs and masked to 32 bits after each add, so they behave as
            // unsigned 32-bit words; the key must have at least 16 bytes, read as four big-endian
            // words.
            while (rounds-- > 0) {
                sum = (sum + n);
                sum = (sum & 4294967295L);
                y = (y + (((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b)));
                y = (y & 4294967295L);
                z = (z + (((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d)));
                z = (z & 4294967295L);
            }
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(8);
            DataOutputStream dataOutput = new DataOutputStream(outStream);
            dataOutput.writeInt((int) y);
            dataOutput.writeInt((int) z);
            dataOutput.close();
            return outStream.toByteArray();
        } catch (IOException exception) {
            return null;
        }
    }

    private void processBlock() {
        this.blockPos = 0;
        while (this.blockPos < 8) {
            if (this.first) {
                this.block[this.blockPos] ^= this.iv[this.blockPos];
            } else {
                this.block[this.blockPos] ^= this.output[this.prevOffset + this.blockPos];
            }
            this.blockPos++;
        }
        byte[] enCrypted = encipherBlock(this.block);
        System.arraycopy(enCrypted, 0, this.output, this.outPos, 8);
        this.blockPos = 0;
        while (this.blockPos < 8) {
            // Here iv still holds the previous block's mixed plaintext; it is overwritten only
            // after this XOR, so swapping the two steps would change the output. For the first
            // block, iv is all zero and both XORs leave the data unchanged.
            this.output[this.outPos + this.blockPos] ^= this.iv[this.blockPos];
            this.blockPos++;
        }
        System.arraycopy(this.block, 0, this.iv, 0, 8);
        this.prevOffset = this.outPos;
        this.outPos += 8;
        this.blockPos = 0;
        this.first = false;
    }

}

package io.talriria.wallet.core.btc;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Random version-4 UUID used for chain file names. toString gives 32 hex digits with no dashes.
 */
public class IDGenerator implements Serializable {

    /**
     * Holds the one SecureRandom, created when randomUUID first runs.
     */
    private static class Holder {
        static final SecureRandom numberGenerator = new SecureRandom();
    }

    private final long mostSigBits;

    private final long leastSigBits;

    private IDGenerator(byte[] data) {

        long msb = 0L;
        long lsb = 0L;

        // Big-endian packing: bytes 0-7 form mostSigBits and bytes 8-15 form leastSigBits, so data
        // needs at least 16 bytes.
        for (int i = 0; i < 8; ++i) {
            msb = msb << 8 | (data[i] & 255);
        }

        for (int j = 8; j < 16; ++j) {
            lsb = lsb << 8 | (data[j] & 255);
        }

        this.mostSigBits = msb;
        this.leastSigBits = lsb;
    }

    public static IDGenerator randomUUID() {
        SecureRandom ng = Holder.numberGenerator;
        byte[] randomBytes = new byte[16];
        ng.nextBytes(randomBytes);
        // version 4 and IETF variant bits
        randomBytes[6] &= 15;
        randomBytes[6] |= 64;
        randomBytes[8] &= 63;
        randomBytes[8] |= 128;
        return new IDGenerator(randomBytes);
    }

    private static String hexDigits(long value, int digits) {
        // Zero-pads to the given number of digits. For digits=4 and value=0x2a, the mask is
        // 0x10000, the result is 0x1002a, and dropping the leading 1 gives "002a".
        long mask = 1L << (digits * 4);
        return Long.toHexString(mask | value & mask - 1L).substring(1);
    }

    public int version() {
        // Reads bits 12-15 of mostSigBits, which is always 4 for values from randomUUID.
        return (int) (this.mostSigBits >> 12 & 15L);
    }

    @Override
    public String toString() {
        return hexDigits(this.mostSigBits >> 32, 8) + hexDigits(this.mostSigBits >> 16, 4) + hexDigits(this.mostSigBits, 4) + hexDigits(this.leastSigBits >> 48, 4) + hexDigits(this.leastSigBits, 12);
    }

    @Override
    public int hashCode() {
        long hilo = this.mostSigBits ^ this.leastSigBits;
        return (int) (hilo >> 32) ^ (int) hilo;
    }
}

// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.time;

/**
 * The CCSDS unsegmented time code (CUC).
 */
public final class CcsdsCucFormatter {

    /** Seconds from the CCSDS epoch, 1958-01-01T00:00:00, to 1970-01-01T00:00:00, leap seconds aside. */
    private static final long SECONDS_FROM_1958_TO_1970 = 378691200L;

    private CcsdsCucFormatter() {
    }

    /**
     * @return 12 hex digits: 4 octets of seconds since 1958 and 2 octets of binary fraction
     */
    public static String toCucHexadecimal(AbsoluteTime time) {
        long seconds = Math.floorDiv(time.getTime(), 1_000_000L) + SECONDS_FROM_1958_TO_1970;
        long fraction = Math.floorMod(time.getTime(), 1_000_000L) * 0x10000 / 1_000_000L;
        return String.format("%08X%04X", seconds & 0xFFFFFFFFL, fraction);
    }
}

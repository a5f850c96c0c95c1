// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.time;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * The CCSDS ASCII time codes, in UTC. Code A gives the calendar date (yyyy-MM-ddTHH:mm:ss), code B
 * the day of the year (yyyy-DDDTHH:mm:ss); the plain forms end in milliseconds, the MICRO forms in
 * microseconds.
 */
public enum DateFormat {

    ASCII_A("uuuu-MM-dd'T'HH:mm:ss.SSS"),
    ASCII_B("uuuu-DDD'T'HH:mm:ss.SSS"),
    ASCII_A_MICRO("uuuu-MM-dd'T'HH:mm:ss.SSSSSS"),
    ASCII_B_MICRO("uuuu-DDD'T'HH:mm:ss.SSSSSS");

    final DateTimeFormatter formatter;

    DateFormat(String pattern) {
        formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC);
    }
}

// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.time;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

/**
 * A UTC time with microsecond precision.
 */
public class AbsoluteTime {

    /** Reads ASCII time code A or B, with any number of fraction digits and an optional 'Z'. */
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-")
            .optionalStart().appendPattern("MM-dd").optionalEnd()
            .optionalStart().appendPattern("DDD").optionalEnd()
            .appendPattern("'T'HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .optionalStart().appendLiteral('Z').optionalEnd()
            .toFormatter().withZone(ZoneOffset.UTC);

    /** Microseconds since 1970-01-01T00:00:00Z. */
    private long time;

    public AbsoluteTime() {
    }

    /**
     * @param micro true when time is in microseconds, false when in milliseconds
     */
    public AbsoluteTime(long time, boolean micro) {
        this.time = micro ? time : time * 1000;
    }

    public AbsoluteTime(String time) {
        setTime(time);
    }

    /**
     * Text that is empty or not a time gives time 0.
     */
    public void setTime(String time) {
        Instant instant = parse(time);
        this.time = instant == null ? 0 : ChronoUnit.MICROS.between(Instant.EPOCH, instant);
    }

    /**
     * @return microseconds since 1970-01-01T00:00:00Z
     */
    public long getTime() {
        return time;
    }

    public String toString(DateFormat format) {
        return format.formatter.format(Instant.EPOCH.plus(time, ChronoUnit.MICROS));
    }

    /**
     * @return the instant, or null for text that is null, empty or not a time
     */
    static Instant parse(String time) {
        try {
            return PARSER.parse(time, Instant::from);
        } catch (RuntimeException e) {
            return null;
        }
    }
}

// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.time;

import java.time.Instant;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Turns ASCII time text into XML dates.
 */
public final class TimeUtility {

    private static final DatatypeFactory DATATYPES;

    static {
        try {
            DATATYPES = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TimeUtility() {
    }

    /**
     * @return the UTC date of ASCII time code A or B, or null for text that is empty or not a time
     */
    public static XMLGregorianCalendar strToXml(String time) {
        Instant instant = AbsoluteTime.parse(time);
        return instant == null ? null : DATATYPES.newXMLGregorianCalendar(instant.toString());
    }
}

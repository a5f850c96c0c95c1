// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.xml;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.model.ObjectFactory;

import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Marshals model elements to XML text.
 */
public final class XmlUtility {

    private static final XmlUtility INSTANCE = new XmlUtility();

    /** Every character that XML 1.0 does not allow. */
    private static final Pattern FORBIDDEN =
            Pattern.compile("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");

    private final JAXBContext context;

    private XmlUtility() {
        try {
            context = JAXBContext.newInstance(ObjectFactory.class);
        } catch (JAXBException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static XmlUtility getInstance() {
        return INSTANCE;
    }

    /**
     * @return the element as a formatted XML fragment, with no XML declaration
     */
    public String toXmlFragment(JAXBElement<?> element) throws EddsException {
        try {
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter xml = new StringWriter();
            marshaller.marshal(element, xml);
            return xml.toString();
        } catch (JAXBException e) {
            throw new EddsException("Cannot marshal " + element.getName(), e);
        }
    }

    /**
     * @return the text without the characters that XML 1.0 forbids; null stays null
     */
    public static String checkXml(String text) {
        return text == null ? null : FORBIDDEN.matcher(text).replaceAll("");
    }
}

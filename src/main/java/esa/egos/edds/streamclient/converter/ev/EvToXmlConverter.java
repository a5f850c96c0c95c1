package esa.egos.edds.streamclient.converter.ev;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.EventRecordReportListElement;
import esa.egos.edds.model.EventRecordReportProto;
import esa.egos.edds.model.ObjectFactory;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.DateFormat;
import esa.egos.edds.xml.XmlUtility;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.xml.bind.JAXBElement;

/**
 * This converter provides a method to write a XML header, a specified EV binary record data into a 
 * XML fragment and a footer to an given output stream.
 *
 */
public class EvToXmlConverter {

    /**
     * The output stream.
     */
    private final BufferedWriter output;
    
    /**
     * JAXB object factory.
     */
    private final ObjectFactory factory;
    
    /**
     * Logger.
     */
    private static final EddsLogger logger = new EddsLogger(EvToXmlConverter.class.getName());
	
	
    /**
     * Creates a new instance.
     *
     * @param output the writer receiving the converted EV binary data as XML fragments
     */
	public EvToXmlConverter(BufferedWriter output) {
		logger.debug("BEGIN EvToXmlConverter()");
		
		this.factory = new ObjectFactory();         
		this.output = output;
		
		logger.debug("END   EvToXmlConverter()");
	}
	
	/**
     * Write a xml header to the output stream.
     *
     * @throws IOException if an I/O error occurs.
     */
	public void writeHeader() throws IOException {
		// Opens four elements that only writeFooter closes. Call writeHeader once, then
		// writeRecord any number of times, then writeFooter, or the document is not well-formed.
		StringBuffer result = new StringBuffer();
		
		// XML Header
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        // The ns2 prefix is declared only here on the root. Records are written without a prefix
        // and rely on this enclosing element.
        result.append("<ns2:ResponsePart xmlns:ns2=\"http://edds.egos.esa/model\">\n");
        result.append("    <Response>\n");
        result.append("        <EventRecordReportResponse>\n");
        result.append("            <EventRecordReportList>\n\n");
        
        output.write(result.toString());
	}
	
	/**
     * Convert the given binary data into a XML fragment and write it to the output stream.
     *
     * @param packet the packet data to write.
     * @throws IOException if an I/O error occurs.
     * @throws EddsException if any error occurs while converting a binary record to an xml record.
     */
	public void writeRecord(EventRecordReportProto.EventRecordReportBinary packet) throws IOException, EddsException {
        EventRecordReportListElement eventElement = new EventRecordReportListElement();
        
        // Set all ev element values
        eventElement.setCategory(packet.getType());
        eventElement.setDomain(packet.getDomain());
        eventElement.setEventId(packet.getId());
        eventElement.setEventType(packet.getType());
        // Rendered as ASCII time with microsecond precision, the same format the OOL converter
        // uses.
        eventElement.setGenerationTime(new AbsoluteTime(packet.getGenerationTime(), true).toString(DateFormat.ASCII_A_MICRO));
        eventElement.setSource(packet.getWorkstation());
        eventElement.setApplication(packet.getApplication());
        
        eventElement.setId(packet.getId());
        eventElement.setMessage(packet.getMessage());
        eventElement.setSeverity(packet.getSeverity());
        eventElement.setType(packet.getType());
        eventElement.setWorkstation(packet.getWorkstation());
        
        // Create xml snippet for event record report
        JAXBElement<EventRecordReportListElement> reportElement = factory.createEventRecordReportListElement(eventElement);
        // The fragment comes back with its own ns2 declaration and prefixed names.
        String eventReportXml = XmlUtility.getInstance().toXmlFragment(reportElement);
        // Replace JAXB namespace     
        eventReportXml = eventReportXml.replace(" xmlns:ns2=\"http://edds.egos.esa/model\"", "");
        eventReportXml = eventReportXml.replace("ns2:", "");
        // Each record is followed by a newline. Nothing is flushed or closed here; the caller owns
        // the writer.
        output.write(eventReportXml + "\n");
	}
	
	/**
     * Write a xml footer to the output stream.
     * 
     * @throws IOException if an I/O error occurs.
     */
	public void writeFooter() throws IOException {
		StringBuffer result = new StringBuffer();
		
		// XML Footer
		result.append("\n            </EventRecordReportList>\n");
        result.append("        </EventRecordReportResponse>\n");
        result.append("    </Response>\n");
        result.append("</ns2:ResponsePart>\n");
        
        output.write(result.toString());
	}
	
}

package esa.egos.edds.streamclient.converter.ool;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.OOLReportProto;
import esa.egos.edds.model.ObjectFactory;
import esa.egos.edds.model.OolDataReportResponseElement;
import esa.egos.edds.model.OolParameterState;
import esa.egos.edds.model.OolRecordType;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.DateFormat;
import esa.egos.edds.xml.XmlUtility;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang3.StringUtils;

/**
 * This converter provides a method to write a XML header, a specified OOL binary record data into a 
 * XML fragment and a footer to an given output stream.
 *
 */
public class OolToXmlConverter {
	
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
    private static final EddsLogger logger = new EddsLogger(OolToXmlConverter.class.getName());
    
	/**
     * Creates a new instance.
     *
     * @param output the writer receiving the converted OOL binary data as XML fragments
     */
	public OolToXmlConverter(BufferedWriter output) {
		logger.debug("BEGIN OolToXmlConverter()");
		
		this.factory = new ObjectFactory();         
		this.output = output;
		
		logger.debug("END   OolToXmlConverter()");
	}
	
	/**
     * Writes a XML header to the output stream.
     *
     * @throws IOException if an I/O error occurs.
     */
	public void writeHeader() throws IOException {
		// Opens four elements that only writeFooter closes. Call writeHeader once, then
		// writeRecord any number of times, then writeFooter.
		StringBuffer result = new StringBuffer();
		
		// XML Header
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        // The ns2 prefix is declared only on this root element. Record fragments have theirs
        // removed in writeRecord.
        result.append("<ns2:ResponsePart xmlns:ns2=\"http://edds.egos.esa/model\">\n");
        result.append("    <Response>\n");
        result.append("        <OolDataReportResponse>\n");
        result.append("            <OolDataReportList>\n\n");
        
        output.write(result.toString());
	}
	
	/**
     * Convert the given OOL binary data into a XML fragment and write it to the output stream.
     *
     * @param packet the packet data to write.
     * @throws IOException if an I/O error occurs.
     * @throws EddsException if any error occurs while converting a binary record to an xml record.
     */
	public void writeRecord(OOLReportProto.OOLReportBinary packet) throws IOException, EddsException {
		StringBuffer result = new StringBuffer();
       
        // One packet can hold several OOL records, and all of them are written in this single
        // call. An empty record list writes only the trailing newline.
        for(OOLReportProto.OOLReportBinary.OOLReportRecord oolRecord : packet.getRecordsList()) {
            // Set all ool element values
            OolDataReportResponseElement oolElement = new OolDataReportResponseElement();
            // The proto enum's name is passed to the JAXB enum's fromValue, so the two enums'
            // spellings must stay aligned. The same holds for the parameter state below.
            oolElement.setRecordType(OolRecordType.fromValue(oolRecord.getRecordType().toString()));
            oolElement.setParameterName(oolRecord.getParameterName());
            oolElement.setGenerationTime(new AbsoluteTime(oolRecord.getGenerationTime(), true).toString(DateFormat.ASCII_A_MICRO));
            oolElement.setParameterChangedTime(new AbsoluteTime(oolRecord.getParameterChangedTime(), true).toString(DateFormat.ASCII_A_MICRO));            
            oolElement.setParameterState(OolParameterState.fromValue(oolRecord.getParameterState().toString()));
            oolElement.setOolState(oolRecord.getOolState());
            oolElement.setValue(oolRecord.getValue());
            // A null or empty original value leaves the field unset instead of setting an empty
            // string. Last value is handled the same way.
            if(StringUtils.isEmpty(oolRecord.getOriginalValue())==false) {
            	oolElement.setOriginalValue(oolRecord.getOriginalValue());
            }
            oolElement.setLowerLimit(oolRecord.getLowerLimit());
            oolElement.setUpperLimit(oolRecord.getUpperLimit());
            oolElement.setAllowedValues(oolRecord.getAllowedValues());
            oolElement.setSccLimit(oolRecord.getSccLimit());
            oolElement.setReferenceValue(oolRecord.getReferenceValue());
            oolElement.setDeltaValue(oolRecord.getDeltaValue());
            oolElement.setMinValue(oolRecord.getMinValue());
            if(StringUtils.isEmpty(oolRecord.getLastValue())==false) {
            	oolElement.setLastValue(oolRecord.getLastValue());
            }
            oolElement.setViolationNumber(oolRecord.getViolationNumber());
            oolElement.setViolationNumberHard(oolRecord.getViolationNumberHard());
            oolElement.setViolationNumberSoft(oolRecord.getViolationNumberSoft());            
            
            // Only description and unit pass through checkXml; the other string fields are set as
            // received.
            oolElement.setDescription(XmlUtility.checkXml(oolRecord.getDescription()));         
            oolElement.setUnit(XmlUtility.checkXml(oolRecord.getUnit()));  

            // Create xml snippet for ool record report
            JAXBElement<OolDataReportResponseElement> reportElement = factory.createOolDataReportResponseElement(oolElement);
            // The fragment comes back with its own ns2 declaration and prefixed names.
            String oolRecordXml = XmlUtility.getInstance().toXmlFragment(reportElement);
            // Replace JAXB namespace
            oolRecordXml = oolRecordXml.replace(" xmlns:ns2=\"http://edds.egos.esa/model\"", "");
            oolRecordXml = oolRecordXml.replace("ns2:", "");
            result.append(oolRecordXml);
        }
        // One newline follows the whole batch, not each record. Nothing is flushed or closed here;
        // the caller owns the writer.
        output.write(result.toString() + "\n"); 
	}
	
	/**
     * Writes a xml footer to the output stream.
     * 
     * @throws IOException if an I/O error occurs.
     */
	public void writeFooter() throws IOException {
		StringBuffer result = new StringBuffer();
	        
        // XML Footer
        result.append("\n            </OolDataReportList>\n");
        result.append("        </OolDataReportResponse>\n");
        result.append("    </Response>\n");
        result.append("</ns2:ResponsePart>\n");
        
        output.write(result.toString());
	}
	
}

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
        for(OOLReportProto.OOLReportBinary.OOLReportRecord r : packet.getRecordsList()) {
            // Set all ool element values
            OolDataReportResponseElement defElement = new OolDataReportResponseElement();
            // The proto enum's name is passed to the JAXB enum's fromValue, so the two enums'
            // spellings must stay aligned. The same holds for the parameter state below.
            defElement.setRecordType(OolRecordType.fromValue(r.getRecordType().toString()));
            defElement.setParameterName(r.getParameterName());
            defElement.setGenerationTime(new AbsoluteTime(r.getGenerationTime(), true).toString(DateFormat.ASCII_A_MICRO));
            defElement.setParameterChangedTime(new AbsoluteTime(r.getParameterChangedTime(), true).toString(DateFormat.ASCII_A_MICRO));            
            defElement.setParameterState(OolParameterState.fromValue(r.getParameterState().toString()));
            defElement.setOolState(r.getOolState());
            defElement.setValue(r.getValue());
            // A null or empty original value leaves the field unset instead of setting an empty
            // string. Last value is handled the same way.
            if(StringUtils.isEmpty(r.getOriginalValue())==false) {
            	defElement.setOriginalValue(r.getOriginalValue());
            }
            defElement.setLowerLimit(r.getLowerLimit());
            defElement.setUpperLimit(r.getUpperLimit());
            defElement.setAllowedValues(r.getAllowedValues());
            defElement.setSccLimit(r.getSccLimit());
            defElement.setReferenceValue(r.getReferenceValue());
            defElement.setDeltaValue(r.getDeltaValue());
            defElement.setMinValue(r.getMinValue());
            if(StringUtils.isEmpty(r.getLastValue())==false) {
            	defElement.setLastValue(r.getLastValue());
            }
            defElement.setViolationNumber(r.getViolationNumber());
            defElement.setViolationNumberHard(r.getViolationNumberHard());
            defElement.setViolationNumberSoft(r.getViolationNumberSoft());            
            
            // Only description and unit pass through checkXml; the other string fields are set as
            // received.
            defElement.setDescription(XmlUtility.checkXml(r.getDescription()));         
            defElement.setUnit(XmlUtility.checkXml(r.getUnit()));  

            // Create xml snippet for ool record report
            JAXBElement<OolDataReportResponseElement> responseString = factory.createOolDataReportResponseElement(defElement);
            // The fragment comes back with its own ns2 declaration and prefixed names.
            String oolRecordXml = XmlUtility.getInstance().toXmlFragment(responseString);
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

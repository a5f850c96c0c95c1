/*
 * Writes a TM packet report as one XML document to a BufferedWriter. writeHeader emits the opening
 * tags as fixed text, writeRecord appends one report element per packet, and writeFooter closes
 * the tags. Callers must call them in that order, with any number of writeRecord calls in between.
 * Each record is built by copying packet fields into the JAXB model object, marshalled to a
 * fragment, and then stripped of its namespace prefix so it nests unqualified inside the
 * ns2-qualified root. Nothing here flushes or closes the writer.
 */
package esa.egos.edds.streamclient.converter.tm;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.ObjectFactory;
import esa.egos.edds.model.PacketTMProto;
import esa.egos.edds.model.PktTmReportListElement;
import esa.egos.edds.model.PktTmReportParameterList;
import esa.egos.edds.model.PktTmReportParameterListElement;
import esa.egos.edds.streamclient.PacketTmStore;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.DateFormat;
import esa.egos.edds.time.TimeUtility;
import esa.egos.edds.xml.XmlUtility;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

public class TmToXmlConverter {

    private static final EddsLogger logger = new EddsLogger(
            TmToXmlConverter.class.getName());

    /**
     * Shared by all three write methods and written to in call order. It is never flushed or
     * closed in this class, so the caller must do that after writeFooter.
     */
    private final BufferedWriter output;

    /**
     * Wraps each report element in a JAXBElement so it can be marshalled with its element name.
     */
    private final ObjectFactory factory = new ObjectFactory();

    public TmToXmlConverter(BufferedWriter output) {
        logger.debug("BEGIN TmToXmlConverter()");
        this.output = output;

        logger.debug("END   TmToXmlConverter()");
    }

    
    /**
     * Leaves four elements open, from ResponsePart down to PktTmReportList, which writeFooter must
     * close. Records written before this call would land outside the document root.
     */
    public void writeHeader() throws IOException {
        StringBuffer result = new StringBuffer();
        
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        result.append("<ns2:ResponsePart xmlns:ns2=\"http://edds.egos.esa/model\">\n");
        result.append("    <Response>\n");
        result.append("        <PktTmReportResponse>\n");
        result.append("            <PktTmReportList>\n");
        result.append("\n");
        this.output.write(result.toString());
    }

    public void writeRecord(PacketTMProto.PacketTMBinary packet)
            throws IOException, EddsException {

        // Numeric packet fields are turned into strings where the model field is a string.
        // Generation and reception times are parsed by TimeUtility into XMLGregorianCalendar
        // values.
        PktTmReportListElement element = new PktTmReportListElement();

        /* apid        */ element.setApid(Integer.toString(packet.getApid()));
        /* pid         */ element.setPid(packet.getPid());
        /* category    */ element.setCategory(packet.getCategory());
        /* database ver*/ element.setDatabaseVersion(packet.getDatabaseVersion());
        /* gen time    */ XMLGregorianCalendar genTime = TimeUtility.strToXml(packet.getGenerationTime());
                          element.setGenerationTime(genTime);
        /* Data Stream */ element.setDataStream(packet.getDataStream());
        /*partitionname*/ element.setPartitionName(packet.getPartitionName());
        /* Domain      */ element.setDomain(packet.getDomain());
        /* GroundSt    */ element.setGroundStation(packet.getGroundStation());
        /* quality flag*/ element.setQualityFlag(packet.getQualityFlag());
        /* Recep.Time  */ XMLGregorianCalendar recepTime = TimeUtility.strToXml(packet.getReceptionTime());
                          element.setReceptionTime(recepTime);
        /* sle serv id */ element.setSleServiceId(packet.getSleServiceId());
        /* source seq  */ element.setSourceSequenceCounter(Integer.toString(packet.getSourceSequenceCounter()));
        /* spid        */ element.setSpid(Long.toString(packet.getSpid()));
        /* sub type    */ element.setSubType(Integer.toString(packet.getSubType()));
        /* time quality*/ element.setTimeQuality(packet.getTimeQuality().toString());
        /* type        */ element.setType((short)packet.getType());
        /* virtual ch  */ element.setVirtualChannel(packet.getVirtualChannel());
        /* pi1val      */ element.setPi1(packet.getPi1());
        /* pi2val      */ element.setPi2(packet.getPi2());
        /* pkt length  */ element.setPacketLength(packet.getPacketLength());
        /* unit type   */ element.setDataUnitType(packet.getDataUnitType());
        /* mnemonic    */ element.setMnemonic(packet.getMnemonic());
        /* description */ element.setDescription(packet.getDescription());
        /* spacecraft  */ element.setSpacecraftId(packet.getSpacecraftId());
        /* def id      */ if(packet.getType() == PacketTmStore.getSpacecrafteventType()) {
                              // Only packets whose type equals the spacecraft event type from
                              // PacketTmStore carry an id. All other packets leave it unset.
                              element.setId(packet.getId());
                          }
        /* Body        */ element.setRawBodyData(packet.getBody().toByteArray());
        
        /* Parameters  */
        if (packet.getPktTmReportParametersCount() > 0) {
        	// The list is created only when the packet has at least one parameter, so packets
        	// without parameters get no parameter list at all.
        	PktTmReportParameterList pktTmReportParameterList = new PktTmReportParameterList();
        	element.setPktTmReportParameterList(pktTmReportParameterList);

	        for (PacketTMProto.PacketTMBinary.PktTmReportParameterBinary parameter : packet.getPktTmReportParametersList()) {
	            PktTmReportParameterListElement tmParam =
	                    new PktTmReportParameterListElement();
	
	            tmParam.setParameterName(parameter.getParameterName());
	            tmParam.setParameterDescription(parameter.getParameterDescription());
	            tmParam.setParameterUnit(parameter.getParameterUnits());
	            tmParam.setParamValue(parameter.getParameterValue());
	            // The model holds offsets as short, so the int values are narrowed. Only values
	            // within -32768 to 32767 keep their value.
	            tmParam.setBitOffset((short) parameter.getBitOffset());
	            tmParam.setByteOffset((short) parameter.getByteOffset());
	            // The filing time is converted via AbsoluteTime and stored as an ASCII_A_MICRO
	            // formatted string rather than a calendar value.
	            tmParam.setFilingTime(new AbsoluteTime(parameter.getFilingTime(), true).toString(DateFormat.ASCII_A_MICRO));
	            tmParam.setLength(parameter.getLength());
	            tmParam.setParameterRadix(parameter.getParameterRadix());
	            
	            // Parameters are appended in the order the packet lists them.
	            pktTmReportParameterList.getPktTmReportParameterListElement().add(tmParam);
	        }
        }

        JAXBElement<PktTmReportListElement> reportElement = factory.createPktTmReportListElement(element);
        	
        // The fragment still carries the ns2 declaration and prefix from the model, which the next
        // two steps remove.
        String pktTmReport = XmlUtility.getInstance().toXmlFragment(reportElement);
		
        // Remove namespaces from report tag
        pktTmReport = pktTmReport.replace(" xmlns:ns2=\"http://edds.egos.esa/model\"", "");
        // Every "ns2:" in the fragment is dropped, leaving element names unqualified. The
        // namespace stays declared only on the root written by writeHeader.
        pktTmReport = pktTmReport.replace("ns2:", "");
        
        // Don't write empty <RawBodyData></RawBodyData>
        pktTmReport = pktTmReport.replaceAll("[\\r\\n\\t\\s]+<RawBodyData></RawBodyData>", "");
        
        // The regex above also removes the whitespace run before an empty RawBodyData element, so
        // a packet with an empty body leaves no blank line. Each record ends with a newline.
        this.output.write(pktTmReport + "\n");
    }

    /**
     * Closes, in reverse order, the four elements opened by writeHeader. It must come after the
     * last writeRecord call for the document to be well formed.
     */
    public void writeFooter() throws IOException {
        StringBuffer result = new StringBuffer();
        
        result.append("\n");
        result.append("            </PktTmReportList>\n");
        result.append("        </PktTmReportResponse>\n");
        result.append("    </Response>\n");
        result.append("</ns2:ResponsePart>\n");
        this.output.write(result.toString());
    }
}

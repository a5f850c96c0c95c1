/*
 * Streams telecommand packet reports as XML into a caller-supplied writer. writeHeader opens the
 * ResponsePart, Response, PktTcReportResponse and PktTcReportList elements; writeRecord appends
 * one report fragment per packet; writeFooter closes them. Because each method writes only its own
 * slice and none tracks what came before, callers must call header, then any number of records,
 * then footer, or the output is not well-formed. Each record copies protobuf packet fields into a
 * JAXB element, marshals it through XmlUtility, and strips the ns2 prefix so the fragment fits
 * under the header's root. Nothing here flushes or closes the writer.
 */
package esa.egos.edds.streamclient.converter.tc;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.CustomField;
import esa.egos.edds.model.ObjectFactory;
import esa.egos.edds.model.PacketTCProto;
import esa.egos.edds.model.PktTcReportListElement;
import esa.egos.edds.model.PktTcReportParameterList;
import esa.egos.edds.model.PktTcReportParameterListElement;
import esa.egos.edds.model.UplinkMode;
import esa.egos.edds.time.TimeUtility;
import esa.egos.edds.xml.XmlUtility;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Class to export Uplink Data from DARC to XML.
 * 
 */
public class TcToXmlConverter {

    /** The writer used to write the output. */
    private final BufferedWriter output;

    /** The factory of JAXB objects. */
    private final ObjectFactory factory = new ObjectFactory();

    /** The logger. */
    private static final EddsLogger logger = new EddsLogger(TcToXmlConverter.class.getName());

    /**
     * Constructor.
     * 
     * @param output the writer used to write the output
     */
    public TcToXmlConverter(BufferedWriter output) {
        logger.debug("BEGIN TcToXmlConverter()");

        // The writer is kept as given and is only appended to, so flushing and closing it after
        // writeFooter is left to the caller.
        this.output = output;

        logger.debug("END   TcToXmlConverter()");
    }

    /**
     * Writes the XML header.
     * 
     * @throws IOException when the output cannot be written
     */
    public void writeHeader() throws IOException {
        // Only the root carries the ns2 prefix and namespace declaration; the inner elements are
        // unprefixed, which is why writeRecord removes ns2 from each marshalled fragment before
        // appending it.
        StringBuffer result = new StringBuffer();
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        result.append("<ns2:ResponsePart xmlns:ns2=\"http://edds.egos.esa/model\">\n");
        result.append("    <Response>\n");
        result.append("        <PktTcReportResponse>\n");
        result.append("            <PktTcReportList>\n\n");
        output.write(result.toString());
    }

    /**
     * Converts the record to XML.
     * 
     * @param packet the TC packet to convert
     * @throws IOException  when the output cannot be written
     * @throws EddsException in case of any other error
     */
    public void writeRecord(PacketTCProto.PacketTCBinary packet) throws IOException, EddsException {

        PktTcReportListElement element = new PktTcReportListElement();

        element.setCommandName(packet.getCommandName());
        element.setDomain(packet.getDomain());
        element.setSource(packet.getSource());
        element.setDescription(packet.getDescription());
       
        // Execution, release and uplink times arrive as strings and each is converted separately
        // by TimeUtility.strToXml into the calendar type the JAXB element expects.
        XMLGregorianCalendar execDate = TimeUtility.strToXml(packet.getExecutionTime());
        element.setExecutionTime(execDate);
        element.setApid(packet.getApid());
        element.setPid(packet.getPid());
        element.setVcid(packet.getVcid());
        element.setCategory(packet.getCategory());
        element.setPUSServiceType(packet.getPUSServiceType());
        element.setPUSSubServiceType(packet.getPUSSubServiceType());
        
        XMLGregorianCalendar relDate = TimeUtility.strToXml(packet.getReleaseTime());
        element.setReleaseTime(relDate);
        
        XMLGregorianCalendar uplDate = TimeUtility.strToXml(packet.getUplinkTime()) ;
        element.setUplinkTime(uplDate);

        element.setSequenceName(packet.getSequenceName());
        element.setSSC(packet.getSsc());
        element.setSubScheduleId(packet.getSubScheduleId());
        element.setSubSystemId(packet.getSubSystemId());
        element.setDBVersion(XmlUtility.checkXml(packet.getDbVersion()));
        element.setGroundStationID(packet.getGroundStationId());
        element.setUplinkMode(packet.getUplinkMode());
        // An empty packet body yields an empty RawBodyData element, which is removed from the text
        // after marshalling.
        element.setRawBodyData(packet.getBody().toByteArray());
        
        // If reading the static PTV check state throws ArrayIndexOutOfBoundsException, the record
        // is still written with NOT_APPLICABLE instead of failing; the CEV check state below gets
        // the same fallback, the dynamic PTV state does not.
        try {
            element.setStaticPtvCheckState(packet.getStaticPtvCheckState());
        }
        catch (ArrayIndexOutOfBoundsException e) {
            element.setStaticPtvCheckState("NOT_APPLICABLE");
        }
        element.setDynamicPtvCheckState(packet.getDynamicPtvCheckState());
        try {
            element.setCevCheckState(packet.getCevCheckState());
        }
        catch (ArrayIndexOutOfBoundsException e) {
            element.setCevCheckState("NOT_APPLICABLE");
        }

        element.setIsInGroup(packet.getIsInGroup());
        element.setIsGroupEnd(packet.getIsGroupEnd());
        element.setIsInBlock(packet.getIsInBlock());
        element.setIsBlockEnd(packet.getIsBlockEnd());
        element.setInterlockType(packet.getInterlockType());
        element.setInterlockStageType(packet.getInterlockStageType());
        element.setSrcType(packet.getSrcType());

        // A frame count is written only when the uplink mode equals the AD value; for example AD
        // with frame count 17 gives "17", and any other mode gives "-".
        String cmdFrameCount = "-";
        if (UplinkMode.AD.value().equals(packet.getUplinkMode())) {
            cmdFrameCount = String.valueOf(packet.getFrameCount());
        }
        element.setFrameCount(XmlUtility.checkXml(cmdFrameCount));

        element.setTransmissionCount(packet.getTransCount());
        element.setReleaseState(packet.getReleaseState());
        element.setGroundState(packet.getGroundState());
        element.setUplinkState(packet.getUplinkState());
        element.setOnBoardState(packet.getOnBoardState());
        element.setOnBoardAccState(packet.getOnBoardAccState());
        element.setOnBoardAccPBState(packet.getOnBoardAccPbState());
        element.setExecStartRTState(packet.getExecStartRtState());
        element.setExecStartPBState(packet.getExecStartPbState());
        element.setExecStep1RTState(packet.getExecStep1RtState());
        element.setExecStep2RTState(packet.getExecStep2RtState());
        element.setExecStep1PBState(packet.getExecStep1PbState());
        element.setExecStep2PBState(packet.getExecStep2PbState());
        element.setExecCompState(packet.getExecCompState());
        element.setExecCompPBState(packet.getExecCompPbState());

        // the time-tag statuses are set only when present;
        // delete and load statuses only when both are present
        if (packet.hasTtObqStatus()) {
            element.setTtObqStatus(XmlUtility.checkXml(packet.getTtObqStatus()));
        }
        if (packet.hasTtDelStatus() && packet.hasTtLoadStatus()) {
            element.setTtDelStatus(XmlUtility.checkXml(packet.getTtDelStatus()));
            element.setTtLoadStatus(XmlUtility.checkXml(packet.getTtLoadStatus()));
        }

        // Each mission-specific field becomes one CustomField appended in list order; an empty
        // list adds none.
        for (PacketTCProto.PacketTCBinary.MissionSpecificField missionField : packet.getMissionSpecificFieldsList()) {
            CustomField customField = new CustomField();
            customField.setFieldName(missionField.getName());
            customField.setFieldType(missionField.getType());
            customField.setValue(missionField.getValue());
            element.getCustomField().add(customField);
        }

        // The parameter list is attached even when the packet carries no parameters.
        PktTcReportParameterList paramList = new PktTcReportParameterList();

        List<PacketTCProto.PacketTCBinary.PktTcReportParameterBinary> params = packet.getPktTcReportParametersList();
        params.forEach(p -> {
        	PktTcReportParameterListElement paramElem = new PktTcReportParameterListElement();
        	paramElem.setFixEdit(p.getFixEdit());
        	paramElem.setHasChanged(p.getHasChanged());
        	paramElem.setIsEditable(p.getIsEditable());
        	paramElem.setManuallyEdited(p.getManuallyEdited());
        	paramElem.setParameterDescription(p.getParameterDescription());
        	paramElem.setParameterLongDescription(XmlUtility.checkXml(p.getParameterLongDescription()));
        	paramElem.setParameterName(XmlUtility.checkXml(p.getParameterName()));
        	paramElem.setParameterUnit(XmlUtility.checkXml(p.getParameterUnit()));
        	// Null representation, type or radix values are replaced by placeholder text so each
        	// setter receives a string.
        	if(p.getParamRep() == null) {
        		paramElem.setParamRep("NOT_DEFINED");
        	} else {
        		paramElem.setParamRep(p.getParamRep().toString());
        	}
        	if(p.getParamType() == null) {
        		paramElem.setParamType("NOT DEFINED");
        	} else {
        		paramElem.setParamType(p.getParamType().toString());
        	}
        	if(p.getRadix() == null) {
        		paramElem.setRadix("NOT_DEFINED");
        	} else {
        		paramElem.setRadix(p.getRadix().toString());
        	}
        	paramElem.setParamValue(p.getParamValue());
        	paramList.getPktTcReportParameterListElement().add(paramElem);
        });
        
        element.setPktTcReportParameterList(paramList);
        
        // The element is wrapped by the factory so it marshals under its declared element name,
        // then XmlUtility renders it as a fragment without its own XML declaration.
        JAXBElement<PktTcReportListElement> reportElement = factory.createPktTcReportListElement(element);
        String pktTcReport = XmlUtility.getInstance().toXmlFragment(reportElement);

        // String.replace acts on every literal occurrence in the fragment: the namespace
        // declaration is dropped first, then each ns2: prefix, leaving unprefixed tags that match
        // the header's inner elements.
        pktTcReport = pktTcReport.replace(" xmlns:ns2=\"http://edds.egos.esa/model\"", "");
        pktTcReport = pktTcReport.replace("ns2:", "");
        // Removes an empty RawBodyData element together with the whitespace before it, so a packet
        // with no body omits the element; for example "\n    <RawBodyData></RawBodyData>"
        // disappears entirely.
        pktTcReport = pktTcReport.replaceAll("[\\r\\n\\t\\s]+<RawBodyData></RawBodyData>","");

        // Each record ends with one newline, so consecutive reports sit on adjacent lines.
        output.write(pktTcReport + "\n");
    }

    /**
     * Writes the XML footer.
     * 
     * @throws IOException when the output cannot be written
     */
    public void writeFooter() throws IOException {
        // Closes the elements opened by writeHeader in reverse order; the leading newline
        // separates the footer from the last record, and the root's ns2 prefix matches the
        // header's opening tag.
        StringBuffer result = new StringBuffer();
        result.append("\n            </PktTcReportList>\n");
        result.append("        </PktTcReportResponse>\n");
        result.append("    </Response>\n");
        result.append("</ns2:ResponsePart>\n");
        output.write(result.toString());
    }
}

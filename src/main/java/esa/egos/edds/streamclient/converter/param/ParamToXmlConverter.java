package esa.egos.edds.streamclient.converter.param;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.DarcParameterBinaryProto;
import esa.egos.edds.model.DarcParameterProto;
import esa.egos.edds.model.ObjectFactory;
import esa.egos.edds.model.ParamSampleListElement;
import esa.egos.edds.model.ParamValidityProto;
import esa.egos.edds.model.ParamValidityStatus;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.DateFormat;
import esa.egos.edds.types.DarcParamRec;
import esa.egos.edds.xml.XmlUtility;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.xml.bind.JAXBElement;

/**
 * Class to export sample from DARC to XML.
 * 
 */
public class ParamToXmlConverter {

    /** The writer used to write the output. */
    private final BufferedWriter output;

    /** The factory of JAXB objects. */
    private final ObjectFactory factory = new ObjectFactory();

    /** Flag indicating if DARC time stamps are in microseconds. */
    private Boolean darcUseMicroSecs;

    /** The format of the time A string. */
    private final DateFormat sampleATimeFormat;

    /** The format of the time B string. */
    private final DateFormat sampleBTimeFormat;

    /** The logger. */
    private static final EddsLogger logger = new EddsLogger(ParamToXmlConverter.class.getName());

    /**
     * Constructor.
     * 
     * @param output the writer used to write the output
     */
    public ParamToXmlConverter(BufferedWriter output) {
        // The flag is set to true here and never changed, so every timestamp below is read as
        // microseconds and the micro formats are always chosen.
        logger.debug("BEGIN ParamToXmlConverter()");

        this.output = output;

        darcUseMicroSecs = true;
        // Time A and time B formats are fixed at construction, so all records from one converter
        // share the same two formats.
        sampleATimeFormat = darcUseMicroSecs ? DateFormat.ASCII_A_MICRO : DateFormat.ASCII_A;
        sampleBTimeFormat = darcUseMicroSecs ? DateFormat.ASCII_B_MICRO : DateFormat.ASCII_B;

        logger.debug("END   ParamToXmlConverter()");
    }

    /**
     * Writes the XML header.
     * 
     * @throws IOException when the output cannot be written
     */
    public void writeHeader() throws IOException {
        // This opens ResponsePart, Response, ParamResponse and ParamSampleList. writeFooter closes
        // them in reverse order, so call this once before any record and writeFooter once after
        // the last one. The trailing blank line matches the leading newline of the footer.
        StringBuffer result = new StringBuffer();
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        result.append("<ns2:ResponsePart xmlns:ns2=\"http://edds.egos.esa/model\">\n");
        result.append("    <Response>\n");
        result.append("        <ParamResponse>\n");
        result.append("            <ParamSampleList>\n\n");
        output.write(result.toString());
    }

    /**
     * Converts the record to XML.
     * 
     * @param packet the sample to convert
     * @throws IOException  when the output cannot be written
     * @throws EddsException in case of any other error
     */
    public void writeRecord(DarcParamRec packet) throws IOException, EddsException {
        ParamSampleListElement element = new ParamSampleListElement();

        // The generation time is read in the unit given by darcUseMicroSecs, then each formatted
        // string goes through checkXml before it is stored in the element.
        AbsoluteTime timeStamp = new AbsoluteTime(packet.getGenTime(), darcUseMicroSecs);
        element.setTimeStampAsciiA(XmlUtility.checkXml(timeStamp.toString(sampleATimeFormat)));
        element.setTimeStampAsciiB(XmlUtility.checkXml(timeStamp.toString(sampleBTimeFormat)));

        // The storage timestamp is taken from the parent generation time, in the same unit and
        // formats as the sample time.
        AbsoluteTime storageTimeStamp = new AbsoluteTime(packet.getParentGenTime(), darcUseMicroSecs);
        element.setStorageTimeStampAsciiA(XmlUtility.checkXml(storageTimeStamp.toString(sampleATimeFormat)));
        element.setStorageTimeStampAsciiB(XmlUtility.checkXml(storageTimeStamp.toString(sampleBTimeFormat)));

        element.setName(checkForNull(packet.getParamName()));
        element.setDescription(checkForNull("NOT AVAILABLE"));
        element.setUnit(checkForNull("NOT AVAILABLE"));
        element.setValidity(getDARCValidity(packet.getValidity()));
        element.setEngineeringValue(packet.getValue().toString());
        element.setType(packet.getValType().toString());

        // Without a parent id the element's parent id stays at its default value.
        if (packet.getParentId() != null) {
            element.setParentId(packet.getParentId());
        }

        if (packet.getParentGenTime() != null) {
            // The parent generation time is always read as microseconds and always printed with
            // the micro formats, whatever the flag says.
            AbsoluteTime parentTimeStamp = new AbsoluteTime(packet.getParentGenTime(), true);
            element.setParentGenTimeAsciiA(parentTimeStamp.toString(DateFormat.ASCII_A_MICRO));
            element.setParentGenTimeAsciiB(parentTimeStamp.toString(DateFormat.ASCII_B_MICRO));
        }

        // Raw value fields are written only when a raw type is present. getSafeValue widens
        // unsigned values first, then getValueAsString formats them. A null raw value becomes null
        // and then an empty string through checkForNull.
        if (packet.getRawValType() != null) {
            element.setRawValueType(checkForNull(packet.getRawValType().toString()));

            element.setRawValue(checkForNull(getValueAsString(packet.getRawValType(),
                getSafeValue(packet.getRawValType(), packet.getRawValue()))));
        }

        JAXBElement<ParamSampleListElement> reportElement = factory.createParamSampleListElement(element);
        String parameterSample = XmlUtility.getInstance().toXmlFragment(reportElement);

        // The fragment is marshalled with the ns2 prefix and its own namespace declaration. Both
        // are stripped so the element sits unprefixed inside the ResponsePart that writeHeader
        // opened.
        parameterSample = parameterSample.replace(" xmlns:ns2=\"http://edds.egos.esa/model\"", "");
        parameterSample = parameterSample.replace("ns2:", "");

        // Each record ends with two newlines, which leaves a blank line between samples.
        output.write(parameterSample + "\n\n");
    }

    /**
     * Converts the binary param record to XML.
     *
     * @param paramBinary the param sample to convert
     * @throws IOException when the output cannot be written
     * @throws EddsException in case of any other error
     */
    public void writeDarcParameterBinaryRecord(DarcParameterBinaryProto.DarcParameterBinary paramBinary)
        throws IOException, EddsException {
        ParamSampleListElement element = new ParamSampleListElement();

        AbsoluteTime timeStamp = new AbsoluteTime(paramBinary.getGenTime(), darcUseMicroSecs);
        element.setTimeStampAsciiA(XmlUtility.checkXml(timeStamp.toString(sampleATimeFormat)));
        element.setTimeStampAsciiB(XmlUtility.checkXml(timeStamp.toString(sampleBTimeFormat)));

        AbsoluteTime storageTimeStamp = new AbsoluteTime(paramBinary.getParentGenTime(), darcUseMicroSecs);
        element.setStorageTimeStampAsciiA(XmlUtility.checkXml(storageTimeStamp.toString(sampleATimeFormat)));
        element.setStorageTimeStampAsciiB(XmlUtility.checkXml(storageTimeStamp.toString(sampleBTimeFormat)));

        element.setName(checkForNull(paramBinary.getParamName()));
        element.setDescription(checkForNull("NOT AVAILABLE"));
        element.setUnit(checkForNull("NOT AVAILABLE"));
        element.setValidity(getDARCValidity(paramBinary.getValidity()));
        // Engineering value and type are left unset when absent, unlike writeRecord, which
        // dereferences them directly.
        if (paramBinary.getValue() != null) {
            element.setEngineeringValue(paramBinary.getValue().toString());
        }
        if (paramBinary.getType() != null) {
            element.setType(paramBinary.getType().toString());
        }

        // Parent id and parent generation time are set unconditionally here. The parent time is
        // always read as microseconds.
        element.setParentId(paramBinary.getParentId());
        AbsoluteTime parentTimeStamp = new AbsoluteTime(paramBinary.getParentGenTime(), true);
        element.setParentGenTimeAsciiA(parentTimeStamp.toString(DateFormat.ASCII_A_MICRO));
        element.setParentGenTimeAsciiB(parentTimeStamp.toString(DateFormat.ASCII_B_MICRO));

        if (paramBinary.getRawValType() != null) {
            element.setRawValueType(checkForNull(paramBinary.getRawValType().toString()));
            element.setRawValue(checkForNull(getRawValue(paramBinary.getRawValType(), paramBinary)));
        }

        JAXBElement<ParamSampleListElement> reportElement = factory.createParamSampleListElement(element);
        String parameterSample = XmlUtility.getInstance().toXmlFragment(reportElement);

        parameterSample = parameterSample.replace(" xmlns:ns2=\"http://edds.egos.esa/model\"", "");
        parameterSample = parameterSample.replace("ns2:", "");

        output.write(parameterSample + "\n\n");
    }

    /**
     * The text is read from the typed field that matches the raw type. BIT gives "1" or "0".
     * DATETIME shares the double field. Every integer width, signed or unsigned, comes from the
     * long field. Any other type falls back to the string field.
     */
    private String getRawValue(DarcParameterBinaryProto.DarcParameterBinary.Type rawValType,
        DarcParameterBinaryProto.DarcParameterBinary paramBinary) {
        String result = "";
        switch (rawValType) {
            case BIT:
                result = paramBinary.getBoolRawVal() ? "1" : "0";
                break;
            case DATETIME:
            case DOUBLE:
                result = String.valueOf(paramBinary.getDblRawVal());
                break;
            case FLOAT:
                result = String.valueOf(paramBinary.getFltRawVal());
                break;
            case SMEDIUMINT:
            case SSMALLINT:
            case STINYINT:
            case USMALLINT:
            case UTINYINT:
            case SINT:
            case UMEDIUMINT:
            case UINT:
                result = String.valueOf(paramBinary.getLongRawVal());
                break;
            default:
                result = paramBinary.getStrRawVal();
        }
        return result;
    }

    /**
     * Writes the XML footer.
     * 
     * @throws IOException when the output cannot be written
     */
    public void writeFooter() throws IOException {
        // This closes, in reverse order, the elements opened by writeHeader.
        StringBuffer result = new StringBuffer();
        result.append("\n            </ParamSampleList>\n");
        result.append("        </ParamResponse>\n");
        result.append("    </Response>\n");
        result.append("</ns2:ResponsePart>\n");
        output.write(result.toString());
    }

    /**
     * Sanitiser for XML.
     */
    private String checkForNull(String value) {
        // A null value becomes an empty string. Any other value passes through checkXml.
        if (value != null) {
            return XmlUtility.checkXml(value);
        }
        else {
            return "";
        }
    }

   /**
    * Converts parameter validity protocol buffer enums to JAXB.
    * 
    * @param validity a parameter validity enum
    * @return the equivalent JAXB enum
    */
   private ParamValidityStatus getDARCValidity(ParamValidityProto.ParamValidity validity) {
       // A validity with no case below returns null.
       ParamValidityStatus result = null;
       switch (validity) {
       case EXPIRED:
           result = ParamValidityStatus.EXPIRED;
           break;
       case INVALID:
           result = ParamValidityStatus.INVALID;
           break;
       case UNKNOWN:
           result = ParamValidityStatus.UNKNOWN;
           break;
       case VALID:
           result = ParamValidityStatus.VALID;
           break;
       }
       return result;
   }

   
   
   /**
    * Safely converts the raw value from its type to an appropriate java primitive/object.
    * 
    * <p>Unsigned binary types are widened so that their values stay non-negative.</p>  
    *
    * @param valueType the type of the value
    * @param rawValueObject the raw value object
    * @return the safe object
    */
   public static Object getSafeValue(DarcParameterProto.DarcParameter.RawValType valueType, Object rawValueObject) {
       // A null value stays null.
       if (rawValueObject == null) {
           return null;
       }
       try {
           Object result;
           switch (valueType) {
           case UTINYINT:
               // The unsigned types are masked into the next wider type so that their values are
               // never negative. For example, byte -1 (0xFF) becomes 255, short -1 becomes 65535,
               // and int -1 becomes 4294967295L. If the object is not of the expected boxed type,
               // the cast fails and the catch returns it unchanged.
               result = (short)(((Byte)rawValueObject).shortValue() & 0xff);
               break;
           case USMALLINT:
               result = ((Short)rawValueObject).intValue() & 0xffff;
               break;
           case UINT:
               result = ((Integer)rawValueObject).longValue() & 0xffffffffL;
               break;
           default:
               result = rawValueObject;
           }
           return result;
       }
       catch (Exception e) {
           // on any error the value is returned unconverted
           return rawValueObject;
       }
   }
 
   /**
    * Converts an object raw value to its string representation, according to its value type.
    *
    * @param valueType the type of the object
    * @param safeRawValueObject the object to convert
    * @return the string value
    */
   public static String getValueAsString(DarcParameterProto.DarcParameter.RawValType valueType, Object safeRawValueObject) {

       // A null value returns null. Callers such as writeRecord turn this into an empty string
       // through checkForNull.
       if (safeRawValueObject == null) {
           return null;
       }
       try {
           String result;
           switch (valueType) {
           case BIT:
               // BIT expects a Boolean. Any other object makes the cast fail, and the catch then
               // returns its String.valueOf form.
               result = ((Boolean)safeRawValueObject).booleanValue() ? "1" : "0";
               break;
           case STRING:
               result = (String)safeRawValueObject;
               break;
           default:
               result = String.valueOf(safeRawValueObject);
               break;
           }
           return result;
       }
       catch (Exception e) {
           // on any error the plain string form is used
           return String.valueOf(safeRawValueObject);
       }
   }

}

package esa.egos.edds.streamclient.converter.tc;

import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.PacketTCProto;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.CcsdsCucFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to export Uplink Data from DARC to GDDS.
 * 
 */
public class TcToGDDSConverter {

    /** The logger. */
    private static final EddsLogger logger = new EddsLogger(TcToGDDSConverter.class.getName());

    /**
     * Method to convert a string to Hex.
     * 
     * @param string the string to be converted
     * @return the hex string
     */
    public static StringBuffer convertStringToHex(String string) {
        byte[] byteString = string.getBytes();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < byteString.length; i++) {
            result.append(Integer.toString((byteString[i] & 0xff) + 256, 16).substring(1));
        }
        return result;
    }

    /**
     * Method to format a TC packet in the GDDS format.
     * 
     * @param data the TC packet
     * @return the hexstring in GDDS format
     * @throws Exception in case of any other error
     */
    public static StringBuffer format(PacketTCProto.PacketTCBinary data) throws Exception {
        StringBuffer result = new StringBuffer();

        AbsoluteTime time = new AbsoluteTime(data.getUplinkTime());

        if (time.getTime() == 0) {
            result.append(CcsdsCucFormatter.toCucHexadecimal(new AbsoluteTime(data.getReleaseTime())));
        }
        else {
            result.append(CcsdsCucFormatter.toCucHexadecimal(time));
        }

        result.append(CcsdsCucFormatter.toCucHexadecimal(new AbsoluteTime(data.getExecutionTime())));
        result.append(String.format("%08X", data.getBody().getLength() / 2));

        String cmdId = StringUtils.rightPad(data.getCommandName(), 8, '\u0000');
        result.append(TcToGDDSConverter.convertStringToHex(cmdId));
        String seqId = StringUtils.rightPad(data.getSequenceName(), 8, '\u0000');
        result.append(TcToGDDSConverter.convertStringToHex(seqId));

        return result;
    }
}

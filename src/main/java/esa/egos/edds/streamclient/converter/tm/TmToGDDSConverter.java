/*
 * Builds a fixed-width uppercase hexadecimal header string for one TM packet. It holds the CUC
 * generation time, then half the body length, ground station, virtual channel, SLE service id and
 * time quality, each zero-padded to 8, 4, 4, 2 and 2 digits.
 */
package esa.egos.edds.streamclient.converter.tm;

import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.PacketTMProto;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.CcsdsCucFormatter;

public class TmToGDDSConverter {

    private static final EddsLogger logger = new EddsLogger(TmToGDDSConverter.class.getName());    
    
    public static StringBuffer format(PacketTMProto.PacketTMBinary data) throws Exception {
    	StringBuffer result = new StringBuffer();
    	
    	// Generation time as CUC hexadecimal
    	AbsoluteTime time = new AbsoluteTime();
        time.setTime(data.getGenerationTime());
        result.append(CcsdsCucFormatter.toCucHexadecimal(time));
        result.append(String.format("%08X",data.getBody().length/2));
        // The numeric strings are parsed first, so a non-numeric ground station, virtual channel
        // or service id throws NumberFormatException. Padding sets only a minimum width: station
        // "13" gives "000D", but 70000 gives five digits and shifts every later field.
        result.append(String.format("%04X",Integer.parseInt(data.getGroundStation())));
        result.append(String.format("%04X",Long.parseLong(data.getVirtualChannel())));
        result.append(String.format("%02X",Long.parseLong(data.getSleServiceId())));
        result.append(String.format("%02X",data.getTimeQuality().getNumber()));
        
        return result;
    }    
}

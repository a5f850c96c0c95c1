/*
 * Starts a Camel application from a Spring XML context file named on the command line, with GMT as
 * the process-wide default time zone.
 */
package esa.egos.edds.streamclient;

import java.util.TimeZone;

import org.apache.camel.spring.Main;
import org.apache.log4j.Logger;

public class StreamClientStarter {

	private static final Logger logger = Logger.getLogger( StreamClientStarter.class );
	
	private final Main main;

    public static void main(String[] args) throws Exception {

    	// Any argument count other than one prints the usage text and returns without starting
    	// anything.
    	if (args.length != 1) {
            System.err.println("Usage: PacketTmStoreStarter <full location of application context file>");
        }
    	else {
            logger.info("Starting the EDDS Packet Tm Store application...");
            new StreamClientStarter(args[0]);
        }
    }
    
    public StreamClientStarter(String applicationContext) throws Exception {
        // Set the default time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        
        main = new Main();
        // Hangup support lets a shutdown signal stop the Camel context.
        main.enableHangupSupport();
        main.setFileApplicationContextUri(applicationContext);
        main.run();        
    }

}

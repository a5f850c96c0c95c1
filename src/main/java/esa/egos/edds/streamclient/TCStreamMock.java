/*
 * Spring bean that publishes a sample telecommand packet to a JMS topic every three seconds,
 * starting as soon as the bean is initialised. Spring injects the sender, then calls
 * afterPropertiesSet, which builds a shared header map and schedules a timer task. On each run the
 * task builds a new packet with fixed values, frames it as bytes and sends it with that header.
 * The timer field links init and destroy, and destroy cancels it when the context shuts down.
 */
package esa.egos.edds.streamclient;

import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.PacketTCProto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class TCStreamMock implements InitializingBean, DisposableBean {

	private static final Logger logger = Logger.getLogger( TCStreamMock.class );
	
    @Autowired
    private JmsMessageSender jmsMessageSender;

    private Timer timer;
	
	/**
	 * Builds a new packet on every call, filled only with constant values, so each message sent
	 * has the same content.
	 */
	private byte[] getTcbin() {
		final PacketTCProto.PacketTCBinary pkt = new PacketTCProto.PacketTCBinary();
		pkt.setCommandName("Command1");
		pkt.setDomain("Domain1");
		pkt.setSource("Host1");
		pkt.setDescription("Description- blahasdads");
		pkt.setExecutionTime("Execution time");
		pkt.setApid( 0);
		pkt.setPid(5);
		pkt.setVcid(1);
		pkt.setCategory(0);
		pkt.setPUSServiceType(0);
		pkt.setPUSSubServiceType(1);
		pkt.setReleaseTime("Release time");
		pkt.setUplinkTime("Uplink time");
		pkt.setSequenceName("Sequence name");
		pkt.setSsc(1);
		pkt.setSubScheduleId(1L);
		pkt.setSubSystemId("Subsystemd Id");
		pkt.setDbVersion("Db version");
		pkt.setGroundStationId(1);
		pkt.setUplinkMode("AD");
		try
		{
			pkt.setStaticPtvCheckState("PTV");
		}
		catch(ArrayIndexOutOfBoundsException e) {
			pkt.setStaticPtvCheckState("NOT_APPLICABLE"
			);}
		pkt.setDynamicPtvCheckState("Dynamic PTV");
		try {
			pkt.setCevCheckState("CEV state");
		}
		catch(ArrayIndexOutOfBoundsException e) { pkt.setCevCheckState("NOT_APPLICABLE"); }
		pkt.setIsInGroup(true);
		pkt.setIsGroupEnd(true);
		pkt.setIsInBlock(true);
		pkt.setIsBlockEnd(true);
		pkt.setInterlockType("Interlock type") ;


		pkt.setInterlockStageType("Lockstage type");

		pkt.setSrcType("Src type");
		pkt.setFrameCount("Frame count");
		pkt.setTransCount(1);


		pkt.setReleaseState("Release state");

		pkt.setGroundState("Ground state");
		pkt.setUplinkState("Uplink state");
		pkt.setOnBoardState("Onboard state");

		pkt.setOnBoardAccState("OB Acc state");
		pkt.setOnBoardAccPbState("OB Acc PB state");

		pkt.setExecStartRtState("ExecStart Rt state");
		pkt.setExecStartPbState("Exex start Pb state");
		pkt.setExecStep1RtState("Exec step 1 Rt state");
		pkt.setExecStep1PbState("Exec step 1 pb state");
		pkt.setExecStep2RtState("Exec step2 rt state");
		pkt.setExecStep2PbState("Exec step 2 pb state");
		pkt.setExecCompState("Exec comp state");
		pkt.setExecCompPbState("Exec comp pb state");
		pkt.setTtObqStatus("OBQ status");
		pkt.setTtDelStatus("Tt del status");
		pkt.setTtLoadStatus("Tt load status");


		
		// The framed byte array is the exact payload handed to the JMS sender.
		return pkt.toFramedByteArray();
	}  
		
	
	
    private void init() {
        logger.info("Initializing TC Mock Stream");

        // Built once and captured by the timer task, so every send reuses the same header entries.
        // It must be effectively final for the anonymous class to read it.
        final Map<String, Object> header = new HashMap<String,Object>();
        header.put("RequestId", "tc.requestid");
        header.put("MISSION_NAME", "RTE53");
        

        // The Timer runs on a non-daemon thread, so it keeps the JVM alive until destroy cancels
        // it. If a send throws, the Timer thread ends and no further packets are sent.
        timer = new Timer();
        // With a start Date of now and a 3000 ms period, the first send happens immediately.
        // Timer.schedule uses fixed delay, so each later run comes about 3 s after the previous
        // one actually ran.
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    final byte[] bytes = getTcbin();
                    
                    logger.info("JMS");
                    logger.info(jmsMessageSender);
                    // Sends the bytes to the esa.egos.edds.packet.stream.tc destination with the
                    // shared header.
                    jmsMessageSender.send(true, false, "esa.egos.edds.packet.stream.tc", bytes, header);
                    
                    logger.info("TC packet sent to topic");
                }
            },
            new Date(),
            3000
        );

        
        
    }
    
    /**
     * Spring calls this only after autowiring, so jmsMessageSender is already set when the timer
     * starts.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        init();        
    }

    @Override
    public void destroy() {
        // Stops future runs; a task that is already running still finishes.
        timer.cancel();
    }
}

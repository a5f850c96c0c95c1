/*
 * Turns the framed telemetry packet records of a temporary file into one XML document ending in
 * "xml". TmToXmlConverter writes through a buffered writer. saveToFile calls writeHeader once,
 * then writeRecord for each of the savedRecs parsed packets, then writeFooter; this order puts
 * every record inside the opening and closing tags. The temporary file is deleted only after the
 * document is flushed and closed.
 */
package esa.egos.edds.streamclient.store.tm;

import esa.egos.edds.model.PacketTMProto;
import esa.egos.edds.streamclient.converter.tm.TmToXmlConverter;
import esa.egos.edds.streamclient.store.StoreTmToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

public class SaveAs_XML extends StoreTmToFile{

	private static final Logger logger = Logger.getLogger(SaveAs_XML.class);
	
	public SaveAs_XML(long seconds, String outbox, NotificationManager nm) {
		super(seconds, outbox, nm);		
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {
		
		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "xml");
		
		File fileToSave = new File(outputFileName);
		try (FileWriter fw = new FileWriter(fileToSave); FileInputStream fis = new FileInputStream(tmpFile)) {
			BufferedWriter writer = new BufferedWriter(fw);
			
			//create input streams for tmpFile
			BufferedInputStream bis = new BufferedInputStream(fis);
			CodedInputStream cis = new CodedInputStream(bis);	
			
			//create the xml outputter
			TmToXmlConverter xmlOutput = new TmToXmlConverter(writer); 
			
			//write header (opening tag)
			xmlOutput.writeHeader();
			
			//export each record
			for (int i = 0; i < savedRecs; i++) {
				PacketTMProto.PacketTMBinary packet = new PacketTMProto.PacketTMBinary();
				packet.mergeFramed(cis);
				// Each packet is a fresh instance, so mergeFramed cannot carry fields over from
				// the previous record.
				xmlOutput.writeRecord(packet);
			}

			//write footer (closing tag)
			xmlOutput.writeFooter();
			
			//close the streams
			writer.flush();
			writer.close();
			bis.close();
			// Skipped if any step above throws, so a failed export keeps its source data.
			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

}

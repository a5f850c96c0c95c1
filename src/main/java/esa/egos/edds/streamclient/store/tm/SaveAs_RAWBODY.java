/*
 * Writes only the bodies of the framed telemetry packets from a temporary file, back to back, into
 * an output file ending in "RawSourceBinary", dropping every header field. Record boundaries are
 * not kept. An output that ends up with no bytes is removed rather than left behind as an empty
 * file.
 */
package esa.egos.edds.streamclient.store.tm;

import esa.egos.edds.model.PacketTMProto;
import esa.egos.edds.streamclient.store.StoreTmToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

public class SaveAs_RAWBODY extends StoreTmToFile{

	private static final Logger logger = Logger.getLogger(SaveAs_RAWBODY.class);
	
	public SaveAs_RAWBODY(long seconds, String outboxFolder, NotificationManager nm) {
		super(seconds, outboxFolder, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {
		
		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "RawSourceBinary");
		
		File fileToSave = new File(outputFileName);
		try (FileOutputStream fos = new FileOutputStream(fileToSave); FileInputStream fis = new FileInputStream(tmpFile)) {
			 BufferedOutputStream writer = new BufferedOutputStream(fos);
			
			 //create input streams for tmpFile
			 BufferedInputStream bis = new BufferedInputStream(fis);
			 CodedInputStream cis = new CodedInputStream(bis);	
				
			 // Runs savedRecs times. With zero records nothing is written, and the empty file is
			 // removed below.
			 for (int i = 0; i < savedRecs; i++) {
				PacketTMProto.PacketTMBinary packet = new PacketTMProto.PacketTMBinary();
				packet.mergeFramed(cis);
				
				//write only the packet body
				writer.write(packet.getBody().data);
			}

			writer.flush();
			writer.close();
			bis.close();
				
			tmpFile.delete();
			
			// Checked after the writer is closed, so the length counts all flushed bytes. The
			// length is zero when savedRecs is zero or every body is empty.
			if (fileToSave.length() > 0)
				logger.info("New file saved: " + outputFileName);
			else
			{
				fileToSave.delete();
				logger.info("No data on file " + outputFileName + ". Deleted.");
			}
						
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

}

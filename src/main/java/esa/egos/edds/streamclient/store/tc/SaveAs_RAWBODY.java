package esa.egos.edds.streamclient.store.tc;

import esa.egos.edds.model.PacketTCProto;
import esa.egos.edds.streamclient.store.StoreTcToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

/**
 * Converter class for tc messages in a raw format.
 * The messages are just stored in a file as a big binary file with their respective message bodies.
 */
public class SaveAs_RAWBODY extends StoreTcToFile {
	private static final Logger logger = Logger.getLogger(SaveAs_RAWBODY.class);
	
	/**
	 * This signature is looked up reflectively by TcToFileFactory, so it must stay (long, String,
	 * NotificationManager).
	 */
	public SaveAs_RAWBODY(long seconds, String outboxFolder, NotificationManager nm ) {
		super(seconds, outboxFolder, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {
		String outputFileName = generateFinalFileName (tmpFileName, outputFolder, "RawSourceBinary");
		File fileToSave = new File(outputFileName);
		try (FileOutputStream fos = new FileOutputStream(fileToSave); FileInputStream fis = new FileInputStream(tmpFile)) {
			BufferedOutputStream writer = new BufferedOutputStream(fos);

			BufferedInputStream bis = new BufferedInputStream(fis);
			CodedInputStream cis = new CodedInputStream(bis);
			PacketTCProto.PacketTCBinary packet;
			// Reads exactly savedRecs records. A short or malformed temporary file throws, and the
			// catch below keeps the temporary file.
			for(int i=0; i<savedRecs; i++){
				// A fresh instance is needed per record because mergeFramed merges into existing
				// fields.
				packet = new PacketTCProto.PacketTCBinary();
				packet.mergeFramed(cis);
				// Only the body is written, with no length or separator, so record boundaries
				// cannot be recovered from the output.
				writer.write(packet.getBody().data);
			}

			bis.close();
			writer.flush();
			writer.close();

			tmpFile.delete();
			
			//If no data has been added to the file, remove it and log it
			if(fileToSave.length() > 0){
				logger.info("New file saved: " + outputFileName);
			}else{
				// With savedRecs of 0 nothing is written, and the zero-byte output is removed
				// instead of published.
				fileToSave.delete();
				logger.info("No data on file " + outputFileName + ". Deleted.");
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

}

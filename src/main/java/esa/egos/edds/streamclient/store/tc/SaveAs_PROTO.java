package esa.egos.edds.streamclient.store.tc;

import esa.egos.edds.model.PacketTCProto;
import esa.egos.edds.streamclient.store.StoreTcToFile;
import esa.egos.edds.ws.client.binary.PacketTCReportOutputSupport;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.activemq.protobuf.CodedOutputStream;
import org.apache.log4j.Logger;

/**
 * SaveAs_PROTO class to write the content of the TcArchive file to a new PROTO binary file. 
 * The messages are written as framed PacketTCBinary objects into a file.
 */
public class SaveAs_PROTO extends StoreTcToFile {
	private static final Logger logger = Logger.getLogger(SaveAs_PROTO.class);

	/**
	 * This signature is looked up reflectively by TcToFileFactory, so it must stay (long, String,
	 * NotificationManager).
	 */
	public SaveAs_PROTO(long seconds, String outbox, NotificationManager nm) {
		super(seconds, outbox, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {
		// The final name uses the "proto" extension.
		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "proto");

		PacketTCReportOutputSupport ptcos = new PacketTCReportOutputSupport();
		File fileToSave = new File(outputFileName);

		//Create a file.
		try (CodedOutputStream codedoutput = ptcos.open(new FileOutputStream(fileToSave));
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tmpFile))) {
			CodedInputStream cis = new CodedInputStream(bis);
			PacketTCProto.PacketTCBinary packet;

			//Get from the temp file all the records for that file.
			for(int i=0; i<savedRecs; i++){
				// A fresh instance is needed per record, because mergeFramed merges into existing
				// fields and reuse would carry values over from the previous record.
				packet = new PacketTCProto.PacketTCBinary();
				packet.mergeFramed(cis);
				// Each record is re-framed so the output can be read back record by record.
				codedoutput.write(packet.toFramedByteArray());
			}
			bis.close();
			codedoutput.flush();
			codedoutput.close();

			// Deletion happens only after the output is flushed and closed. Any earlier failure
			// keeps the temporary file.
			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);
		}catch(Exception e){
			logger.error(e.getMessage());
		}
	}
}

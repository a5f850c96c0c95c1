/*
 * Writes the out-of-limits reports buffered in a temporary file into the final .proto file.
 * saveToFile reads savedRecs length-framed OOLReportBinary records, re-frames each and writes it
 * to the coded stream opened by OOLReportOutputSupport, then deletes the temp file.
 */
package esa.egos.edds.streamclient.store.ool;

import esa.egos.edds.model.OOLReportProto;
import esa.egos.edds.streamclient.store.StoreOolToFile;
import esa.egos.edds.ws.client.binary.OOLReportOutputSupport;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.activemq.protobuf.CodedOutputStream;
import org.apache.log4j.Logger;

public class SaveAs_PROTO extends StoreOolToFile {

	private static final Logger logger = Logger.getLogger(SaveAs_PROTO.class);
	final static private String EXTENSION = "proto";

	public SaveAs_PROTO(long secondsBeforeSaving, String outbox,NotificationManager nm) {
		super(secondsBeforeSaving, outbox, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {
		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, EXTENSION);
		OOLReportOutputSupport oros = new OOLReportOutputSupport();
		File fileToSave = new File(outputFileName);
		try (CodedOutputStream codedoutput = oros.open(new FileOutputStream(fileToSave));
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tmpFile))) {
			CodedInputStream cis = new CodedInputStream(bis);

			// The count comes from the caller, not from end of stream, so it must match the
			// records in the temp file.
			for (int i = 0; i < savedRecs; i++) {
				OOLReportProto.OOLReportBinary rep = new OOLReportProto.OOLReportBinary();
				rep.mergeFramed(cis);
				codedoutput.write(rep.toFramedByteArray());
			}
			bis.close();
			codedoutput.flush();
			codedoutput.close();
			// Deletion happens only after a successful flush and close; on any exception the catch
			// logs the message and the temp file is kept.
			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}

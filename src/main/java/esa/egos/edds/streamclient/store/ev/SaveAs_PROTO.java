/*
 * Turns a temporary file of length-framed event-record reports into the final .proto file.
 * saveToFile decodes savedRecs framed records from the temp file, re-frames each one and writes it
 * to a coded stream opened by EventRecordReportOutputSupport, then deletes the temp file. The
 * final name comes from generateFinalFileName with the proto extension.
 */
package esa.egos.edds.streamclient.store.ev;

import esa.egos.edds.model.EventRecordReportProto;
import esa.egos.edds.streamclient.store.StoreEvToFile;
import esa.egos.edds.ws.client.binary.EventRecordReportOutputSupport;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.activemq.protobuf.CodedOutputStream;
import org.apache.log4j.Logger;

public class SaveAs_PROTO extends StoreEvToFile {

	private static final Logger logger = Logger.getLogger(SaveAs_PROTO.class);
	final static private String EXTENSION = "proto";
		
	public SaveAs_PROTO(long secondsBeforeSaving, String outbox, NotificationManager nm) {
		super(secondsBeforeSaving, outbox, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {
		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, EXTENSION);
		EventRecordReportOutputSupport evros = new EventRecordReportOutputSupport();
		File fileToSave = new File(outputFileName);
		try (CodedOutputStream codedoutput = evros.open(new FileOutputStream(fileToSave));
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tmpFile))) {
			CodedInputStream cis = new CodedInputStream(bis);
			
			// The loop runs on the caller's count rather than to end of stream, so savedRecs has
			// to match the records in the temp file; with 0, no record is copied.
			for (int i = 0; i < savedRecs; i++) {
				EventRecordReportProto.EventRecordReportBinary rep = new EventRecordReportProto.EventRecordReportBinary();
				rep.mergeFramed(cis);
				codedoutput.write(rep.toFramedByteArray());
			}
			bis.close();
			codedoutput.flush();
			codedoutput.close();
			// The temp file is removed only after the output is flushed and closed; if any step
			// throws, the catch logs just the message and the temp file is kept.
			tmpFile.delete();
			logger.info("New file saved: "+ outputFileName);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}

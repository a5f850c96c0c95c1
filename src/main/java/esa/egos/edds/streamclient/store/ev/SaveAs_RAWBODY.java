/*
 * Copies the length-framed event-record reports held in a temporary file into a final file with
 * the RawSourceBinary extension. It decodes and re-frames savedRecs records in order, then deletes
 * the temp file, and also drops the output when it ended up empty.
 */
package esa.egos.edds.streamclient.store.ev;

import esa.egos.edds.model.EventRecordReportProto;
import esa.egos.edds.streamclient.store.StoreEvToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

public class SaveAs_RAWBODY extends StoreEvToFile {

	private static final Logger logger = Logger.getLogger(SaveAs_RAWBODY.class);

	public SaveAs_RAWBODY(long secondsBeforeSaving, String outboxFolder, final NotificationManager nm) {
		super(secondsBeforeSaving, outboxFolder, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {

		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "RawSourceBinary");
		File fileToSave = new File(outputFileName);
		try (FileOutputStream fos = new FileOutputStream(fileToSave); FileInputStream fis = new FileInputStream(tmpFile)) {
			BufferedOutputStream writer = new BufferedOutputStream(fos);
			BufferedInputStream bis = new BufferedInputStream(fis);
			CodedInputStream cis = new CodedInputStream(bis);

			// Iterates savedRecs times rather than to end of stream, so the count has to match
			// what the temp file holds.
			for (int i = 0; i < savedRecs; i++) {
				EventRecordReportProto.EventRecordReportBinary rep = new EventRecordReportProto.EventRecordReportBinary();
				rep.mergeFramed(cis);
				writer.write(rep.toFramedByteArray());
			}

			bis.close();
			writer.flush();
			writer.close();
			tmpFile.delete();
			// The length is read after close so buffered bytes have reached disk; with savedRecs 0
			// nothing is written, the file is 0 bytes and is deleted.
			if (fileToSave.length() > 0) {
				logger.info("New file saved: " + outputFileName);
			} else {
				fileToSave.delete();
				logger.info("No data on file " + outputFileName + ". Deleted.");
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}
}

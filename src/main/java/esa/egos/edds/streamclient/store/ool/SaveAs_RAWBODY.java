/*
 * Copies out-of-limits reports from a temporary file into a final RawSourceBinary file. It decodes
 * savedRecs framed OOLReportBinary records one by one and writes each re-framed through a buffered
 * stream, then deletes the temp file.
 */
package esa.egos.edds.streamclient.store.ool;

import esa.egos.edds.model.OOLReportProto;
import esa.egos.edds.streamclient.store.StoreOolToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

public class SaveAs_RAWBODY extends StoreOolToFile {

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

			// Reads a fixed count of frames in file order, so record order in the output matches
			// the temp file.
			for (int i = 0; i < savedRecs; i++) {
				OOLReportProto.OOLReportBinary rep = new OOLReportProto.OOLReportBinary();
				rep.mergeFramed(cis);
				writer.write(rep.toFramedByteArray());
			}

			bis.close();
			writer.flush();
			writer.close();
			tmpFile.delete();
			// Checked after close so the buffer has been written out; an empty result, for example
			// when savedRecs is 0, is deleted instead of being left in the output folder.
			if (fileToSave.length() > 0) {
				logger.info("New file saved: " + outputFileName);
			} else {
				fileToSave.delete();
				logger.info("No data on file " + outputFileName + ". Deleted.");
			}
		}catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}

/*
 * Converts the temporary file of framed event-record reports into an XML file. EvToXmlConverter
 * writes a header, one record per decoded report and a footer through a buffered writer, after
 * which the temp file is deleted.
 */
package esa.egos.edds.streamclient.store.ev;

import esa.egos.edds.model.EventRecordReportProto;
import esa.egos.edds.streamclient.converter.ev.EvToXmlConverter;
import esa.egos.edds.streamclient.store.StoreEvToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

public class SaveAs_XML extends StoreEvToFile {

	private static final Logger logger = Logger.getLogger(SaveAs_XML.class);

	public SaveAs_XML(long secondsBeforeSaving, String outbox, final NotificationManager nm) {
		super(secondsBeforeSaving, outbox, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {

		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "xml");
		File fileToSave = new File(outputFileName);
		try (FileWriter fw = new FileWriter(fileToSave); FileInputStream fis = new FileInputStream(tmpFile)) {
			BufferedWriter writer = new BufferedWriter(fw);
			BufferedInputStream bis = new BufferedInputStream(fis);
			CodedInputStream cis = new CodedInputStream(bis);
			EvToXmlConverter xmlOutput = new EvToXmlConverter(writer);
			// Header and footer bracket the records, so even with savedRecs 0 the file gets the
			// header followed directly by the footer.
			xmlOutput.writeHeader();
			
			for (int i = 0; i < savedRecs; i++) {
				EventRecordReportProto.EventRecordReportBinary rep = new EventRecordReportProto.EventRecordReportBinary();
				rep.mergeFramed(cis);  
				xmlOutput.writeRecord(rep);
			}
			xmlOutput.writeFooter();
			
			bis.close();
			// The buffered writer is flushed and closed before the temp file is deleted; any
			// exception skips the deletion and leaves the temp file, and only its message is
			// logged.
			writer.flush();
			writer.close();
			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}

/*
 * Renders the out-of-limits reports stored in a temporary file as an XML file. OolToXmlConverter
 * writes a header, then one record for each of the savedRecs framed reports decoded from the temp
 * file, then a footer, and the temp file is deleted afterwards.
 */
package esa.egos.edds.streamclient.store.ool;

import esa.egos.edds.model.OOLReportProto;
import esa.egos.edds.streamclient.converter.ool.OolToXmlConverter;
import esa.egos.edds.streamclient.store.StoreOolToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

public class SaveAs_XML extends StoreOolToFile {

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

			OolToXmlConverter xmlOutput = new OolToXmlConverter(writer);
			// The header must come before any record and the footer after the last, so with
			// savedRecs 0 the file holds only header and footer.
			xmlOutput.writeHeader();

			for (int i = 0; i < savedRecs; i++) {
				OOLReportProto.OOLReportBinary rep = new OOLReportProto.OOLReportBinary();
				rep.mergeFramed(cis);
				xmlOutput.writeRecord(rep);
			}
			xmlOutput.writeFooter();
			bis.close();
			// Flushing and closing come before the delete so the XML is complete on disk before
			// its source is removed; exceptions are only logged.
			writer.flush();
			writer.close();
			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}

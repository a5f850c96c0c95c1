/*
 * Writes the framed PacketTCBinary records of a temporary file into one XML document in the output
 * folder, named with the "xml" tag. TcToXmlConverter must be called in order: writeHeader, one
 * writeRecord per packet, then writeFooter. The temporary file is deleted only after the footer is
 * written and the writer closed.
 */
package esa.egos.edds.streamclient.store.tc;

import esa.egos.edds.model.PacketTCProto;
import esa.egos.edds.streamclient.converter.tc.TcToXmlConverter;
import esa.egos.edds.streamclient.store.StoreTcToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

/**
 * SaveAs_XML to write the content of the TcArchive file to XML format
 */
public class SaveAs_XML extends StoreTcToFile {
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

			BufferedInputStream bis = new BufferedInputStream(fis);
			CodedInputStream cis = new CodedInputStream(bis);
			TcToXmlConverter xmlOutput = new TcToXmlConverter(writer);
			xmlOutput.writeHeader();

			for(int i=0; i<savedRecs; i++){
				// A new packet object per record stops mergeFramed from mixing in fields of the
				// previous packet.
				PacketTCProto.PacketTCBinary packet = new PacketTCProto.PacketTCBinary();
				packet.mergeFramed(cis);

				xmlOutput.writeRecord(packet);
			}

			xmlOutput.writeFooter();
			bis.close();
			writer.flush();
			writer.close();

			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);
		} catch (Exception e) {
			// Errors are logged and not rethrown, so callers cannot see a failed save; the
			// temporary file is kept.
			logger.error(e.getMessage());
		}
	}
}

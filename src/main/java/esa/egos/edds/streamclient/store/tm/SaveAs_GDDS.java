/*
 * Converts a temporary file of length-framed telemetry packet records into a binary output file
 * ending in "dat". For each record, saveToFile decodes the hex header text from TmToGDDSConverter
 * into bytes and writes it just before the packet body. The output is a plain run of
 * header-plus-body pairs with no record framing.
 */
package esa.egos.edds.streamclient.store.tm;

import esa.egos.edds.model.PacketTMProto;
import esa.egos.edds.streamclient.converter.tm.TmToGDDSConverter;
import esa.egos.edds.streamclient.store.StoreTmToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class SaveAs_GDDS extends StoreTmToFile {

	private static final Logger logger = Logger.getLogger(SaveAs_GDDS.class);

	public SaveAs_GDDS(long seconds, String outbox, NotificationManager nm) {
		super(seconds, outbox, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {

		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "dat");

		File fileToSave = new File(outputFileName);

		try (FileOutputStream fos = new FileOutputStream(fileToSave); FileInputStream fis = new FileInputStream(tmpFile)) {
			BufferedOutputStream writer = new BufferedOutputStream(fos);

			BufferedInputStream bis = new BufferedInputStream(fis);
			CodedInputStream cis = new CodedInputStream(bis);
			// Reads exactly savedRecs records. The temporary file holds no count of its own, so
			// this number from the caller decides where reading stops.
			for (int i = 0; i < savedRecs; i++) {
				PacketTMProto.PacketTMBinary packet = new PacketTMProto.PacketTMBinary();
				packet.mergeFramed(cis);

				// hex-encoded header from the converter, followed by the raw body
				byte[] headerBytes = Hex.decodeHex(TmToGDDSConverter.format(packet).toString().toCharArray());
				// The converter text must be an even-length hex string: for example "0A1B" becomes
				// the two bytes 0x0A 0x1B. Otherwise decoding throws and the catch below logs it.
				writer.write(headerBytes);
				writer.write(packet.getBody().toByteArray());

			}

			writer.flush();
			writer.close();
			bis.close();

			// The temporary file is deleted only after every record has been written. Any
			// exception jumps to the catch and leaves the temporary file in place.
			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}

}

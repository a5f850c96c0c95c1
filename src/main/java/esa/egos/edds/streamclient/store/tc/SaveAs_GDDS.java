/*
 * Converts the framed PacketTCBinary records of a temporary file into one binary ".dat"-tagged
 * file. In that file each packet appears as its GDDS header followed directly by its body bytes.
 * The header comes from TcToGDDSConverter as hex text and is decoded to bytes before writing. The
 * temporary file is deleted only after all savedRecs packets are written.
 */
package esa.egos.edds.streamclient.store.tc;

import esa.egos.edds.model.PacketTCProto;
import esa.egos.edds.streamclient.converter.tc.TcToGDDSConverter;
import esa.egos.edds.streamclient.store.StoreTcToFile;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Converter class for tc messages in a GDDS-dat.
 * The messages are stored in a big binary file, each one as its GDDS header followed by its message body.
 */
public class SaveAs_GDDS extends StoreTcToFile {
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
			
			for(int i=0; i<savedRecs; i++){
				// A fresh packet per record keeps fields merged from the previous record out of
				// this one.
				PacketTCProto.PacketTCBinary packet = new PacketTCProto.PacketTCBinary();
				packet.mergeFramed(cis);
				
				//Write the GDDS header, given as a hex string
				byte[] headerBytes = Hex.decodeHex(TcToGDDSConverter.format(packet).toString().toCharArray());
				// decodeHex turns each pair of hex digits into a byte, so "0A1B" becomes 0x0A,
				// 0x1B; odd-length or non-hex text throws and ends the save in the catch.
				writer.write(headerBytes);

				writer.write(packet.getBody().toByteArray());
			}

			bis.close();
			writer.flush();
			writer.close();

			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);
		} catch (Exception e) {
			// Only the message is logged, and the temporary file stays because its delete was
			// skipped.
			logger.error(e.getMessage());
		}

	}

}

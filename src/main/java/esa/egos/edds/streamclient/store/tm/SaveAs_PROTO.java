/*
 * Copies the framed telemetry packet records of a temporary file into an output file ending in
 * "proto", opened through PacketTMReportOutputSupport. Each record is parsed and written back with
 * its length prefix. The output therefore keeps one framed message per packet, readable by the
 * same mergeFramed loop.
 */
package esa.egos.edds.streamclient.store.tm;

import esa.egos.edds.model.PacketTMProto;
import esa.egos.edds.streamclient.store.StoreTmToFile;
import esa.egos.edds.ws.client.binary.PacketTMReportOutputSupport;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.activemq.protobuf.CodedOutputStream;
import org.apache.log4j.Logger;

public class SaveAs_PROTO extends StoreTmToFile {
	private static final Logger logger = Logger.getLogger(SaveAs_PROTO.class);

	public SaveAs_PROTO(long seconds, String outbox, NotificationManager nm) {
		super(seconds, outbox, nm);
	}

	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder) {
		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "proto");

		PacketTMReportOutputSupport ptmos = new PacketTMReportOutputSupport();
		File fileToSave = new File(outputFileName);
		try (CodedOutputStream codedoutput = ptmos.open(new FileOutputStream(fileToSave));
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tmpFile))) {
			CodedInputStream cis = new CodedInputStream(bis);

			for (int i = 0; i < savedRecs; i++) {
				PacketTMProto.PacketTMBinary packet = new PacketTMProto.PacketTMBinary();
				packet.mergeFramed(cis);
				// toFramedByteArray puts the length prefix back in front of the message, which
				// keeps record boundaries in the output.
				codedoutput.write(packet.toFramedByteArray());
			}

			bis.close();
			codedoutput.flush();
			codedoutput.close();

			// Reached only when all savedRecs records were copied; on any exception the temporary
			// file is kept.
			tmpFile.delete();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

}

/*
 * Turns the records buffered in a temporary file into one XML document in the output folder, named
 * with the "xml" tag. A ParamToXmlConverter wraps the writer and must receive calls in order:
 * writeHeader, then one record call per stored record, then writeFooter. Records flagged binary
 * are parsed as framed DarcParameter messages and converted before writing; others are read as
 * DarcParamRec. The temporary file is removed only after the footer is written and the writer
 * closed.
 */
package esa.egos.edds.streamclient.store.param;

import esa.egos.edds.model.DarcParameterBinaryProto;
import esa.egos.edds.model.DarcParameterProto;
import esa.egos.edds.streamclient.converter.param.ParamToXmlConverter;
import esa.egos.edds.streamclient.store.StoreParamToFile;
import esa.egos.edds.types.DarcParamRec;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

/**
 * SaveAs_XML to write the content of the DarcParamRecord archive file to XML file.
 */
public class SaveAs_XML extends StoreParamToFile {
	private static final Logger logger = Logger.getLogger(SaveAs_XML.class);

	public SaveAs_XML(long seconds, String outbox, NotificationManager nm, Boolean isDarcParamBinary) {
		super(seconds, outbox, nm, isDarcParamBinary);
	}

	/**
	 * <p>Saves the list of records received in XML format.</p>
	 * <p>The file is stored in the given output folder.</p>
	 *
	 * @param tmpFileName
	 * @param savedRecs
	 * @param tmpFile
	 * @param outputFolder
	 */
	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder, Boolean isDarcParamBinary) {
		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "xml");
		File fileToSave = new File(outputFileName);
		try (FileWriter fw = new FileWriter(fileToSave); FileInputStream fis = new FileInputStream(tmpFile)) {
			BufferedWriter writer = new BufferedWriter(fw);

			BufferedInputStream bis = new BufferedInputStream(fis);
			CodedInputStream cis = new CodedInputStream(bis);

			ParamToXmlConverter xmlOutput = new ParamToXmlConverter(writer);
			// The header must come before any record. With savedRecs of zero the file holds only
			// the header and footer.
			xmlOutput.writeHeader();

			for(int i=0; i<savedRecs; i++){
				if (isDarcParamBinary) {
					DarcParameterProto.DarcParameter parameter = DarcParameterProto.DarcParameter.parseFramed(cis);

					DarcParameterBinaryProto.DarcParameterBinary dp = convertToDarcParameterBinary(parameter);

					xmlOutput.writeDarcParameterBinaryRecord(dp);
				} else {
					DarcParamRec param = new DarcParamRec(cis);	
					xmlOutput.writeRecord(param);
				}
			}

			// If reading any record throws, control jumps to the catch and this footer is never
			// written.
			xmlOutput.writeFooter();

			bis.close();
			writer.flush();
			// Closing the buffered writer pushes its remaining content to the FileWriter before
			// the temporary file is deleted.
			writer.close();

			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}

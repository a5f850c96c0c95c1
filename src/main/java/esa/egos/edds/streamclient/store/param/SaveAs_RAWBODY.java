package esa.egos.edds.streamclient.store.param;

import esa.egos.edds.model.DarcParameterBinaryProto;
import esa.egos.edds.model.DarcParameterProto;
import esa.egos.edds.streamclient.store.StoreParamToFile;
import esa.egos.edds.types.DarcParamRec;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

/**
 * Converter class for parameters in a raw format.
 * The messages are just stored in a file as a big binary file with their respective message bodies.
 */
public class SaveAs_RAWBODY extends StoreParamToFile {
	private static final Logger logger = Logger.getLogger(SaveAs_RAWBODY.class);

	/**
	 * This signature is looked up reflectively by ParamToFileFactory, so it must stay (long,
	 * String, NotificationManager, Boolean).
	 */
	public SaveAs_RAWBODY(long seconds, String outboxFolder, NotificationManager nm, Boolean isDarcParamBinary) {
		super(seconds, outboxFolder, nm, isDarcParamBinary);
	}

	/**
	 * <p>Writes the saved records of the temporary file to the correspondent output file.</p>
	 * 
	 * @param tmpFileName
	 * @param savedRecs
	 * @param tmpFile
	 * @param outputFolder
	 */
	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder, Boolean isDarcParamBinary) {
		String outputFileName = generateFinalFileName (tmpFileName, outputFolder, "RawSourceBinary");
		File fileToSave = new File(outputFileName);
		try (FileOutputStream fos = new FileOutputStream(fileToSave); FileInputStream fis = new FileInputStream(tmpFile)) {
			// The stream adds no framing of its own, so records are concatenated as produced
			// below.
			BufferedOutputStream writer = new BufferedOutputStream(fos);

			BufferedInputStream bis = new BufferedInputStream(fis);
			CodedInputStream cis = new CodedInputStream(bis);
			DarcParamRec param;

			// Reads exactly savedRecs records. A short or malformed temporary file throws, and the
			// catch below keeps the temporary file.
			for(int i=0; i<savedRecs; i++){
				if (isDarcParamBinary) {
					DarcParameterProto.DarcParameter parameter = DarcParameterProto.DarcParameter.parseFramed(cis);

					DarcParameterBinaryProto.DarcParameterBinary dp = convertToDarcParameterBinary(parameter);

					// The binary branch keeps protobuf framing, while the other branch writes the
					// bytes from getEncodedRecord.
					writer.write(dp.toFramedByteArray());
				} else {
					param = new DarcParamRec(cis);

					writer.write(param.getEncodedRecord());
				}
			}
			bis.close();
			writer.flush();
			writer.close();

			// The temporary file is removed before the empty check, so an empty result leaves
			// nothing behind.
			tmpFile.delete();

			//If no data has been added to the file, remove it and log it
			if(fileToSave.length() > 0){
				logger.info("New file saved: " + outputFileName);
			}else{
				// With savedRecs of 0 no bytes are written, and the zero-byte output is removed
				// instead of published.
				fileToSave.delete();
				logger.info("No data on file " + outputFileName + ". Deleted.");
			}

		} catch (Exception e) {
			// Failures are only logged, and the caller gets no signal.
			logger.error(e.getMessage());
		}
	}
}

/*
 * Copies the records buffered in a temporary file into a final protobuf file. Its name is built
 * from the temporary name, the output folder and the "proto" tag. Exactly savedRecs records are
 * read through one CodedInputStream. Records flagged binary are parsed as framed DarcParameter
 * messages and rewritten as framed DarcParameterBinary messages; the rest are read as DarcParamRec
 * and rewritten from their encoded form. The temporary file is deleted only after every record is
 * copied.
 */
package esa.egos.edds.streamclient.store.param;

import esa.egos.edds.model.DarcParameterBinaryProto;
import esa.egos.edds.model.DarcParameterProto;
import esa.egos.edds.streamclient.store.StoreParamToFile;
import esa.egos.edds.types.DarcParamRec;
import esa.egos.edds.ws.client.binary.DarcParamOutputSupport;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.activemq.protobuf.CodedOutputStream;
import org.apache.log4j.Logger;

/**
 * SaveAs_PROTO class to saves the DarcParamRecord PROTO objects to file.
 */
public class SaveAs_PROTO extends StoreParamToFile {
	private static final Logger logger = Logger.getLogger(SaveAs_PROTO.class);

	/**
	 * ParamToFileFactory finds this constructor by reflection using the exact types (long, String,
	 * NotificationManager, Boolean), so changing them makes the "proto" format unresolvable.
	 */
	public SaveAs_PROTO(long seconds, String outbox, NotificationManager nm, Boolean isDarcParamBinary) {
		super(seconds, outbox, nm, isDarcParamBinary);
	}

	/**
	 * <p>Saved the PROTO objects to file</p>
	 * <p>The file is stored in the given output folder.</p>
	 * 
	 * @param tmpFileName
	 * @param savedRecs
	 */
	@Override
	protected void saveToFile(String tmpFileName, long savedRecs, File tmpFile, String outputFolder, Boolean isDarcParamBinary) {
		String outputFileName = generateFinalFileName(tmpFileName, outputFolder, "proto");

		DarcParamOutputSupport dpos = new DarcParamOutputSupport();
		File fileToSave = new File(outputFileName);

		//Create a file.
		try (CodedOutputStream codedoutput = dpos.open(new FileOutputStream(fileToSave));
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tmpFile))) {
			CodedInputStream cis = new CodedInputStream(bis);
			DarcParamRec param;
			
			//Get from the temp file all the records for that file.
			for(int i=0; i<savedRecs; i++){
				if (isDarcParamBinary) {
					DarcParameterProto.DarcParameter parameter = DarcParameterProto.DarcParameter.parseFramed(cis);

					DarcParameterBinaryProto.DarcParameterBinary dp = convertToDarcParameterBinary(parameter);

					codedoutput.write(dp.toFramedByteArray());
				} else {
					param = new DarcParamRec(cis);

					codedoutput.write(param.getEncodedRecord());
				}
			}
			// Closing the input before the delete below lets the temporary file be removed on
			// platforms that refuse to delete open files.
			bis.close();
			codedoutput.flush();
			codedoutput.close();

			tmpFile.delete();
			logger.info("New file saved: " + outputFileName);
		}catch(Exception e){
			// Failures are only logged and not rethrown, and the skipped delete leaves the
			// temporary file on disk.
			logger.error(e.getMessage());
		}
	}
}

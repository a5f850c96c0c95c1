package esa.egos.edds.streamclient.store;

import esa.egos.edds.model.EventRecordReportProto;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.streamclient.EventRecordStore;
import esa.egos.edds.ws.client.notifications.NotificationListener;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.activemq.protobuf.CodedOutputStream;
import org.apache.log4j.Logger;

/**
 * Writes each event record, length-framed, into a temp file and starts a new file every period.
 * Subclasses decide in saveToFile what happens to each closed file.
 */
public abstract class StoreEvToFile implements NotificationListener<String> {
	private File tempRecording;
	private BufferedOutputStream bos;
	private CodedOutputStream outputStream;
	private long numSavedRecs = 0;
	private long newFileEverySeconds = 30;
	private String tmpFileName; // name of tmp file where the content of the
								// current recording is saved
	private long lastTimeStamp; // last timestamp when a new recording started
	private boolean recording = false;
	private String outboxFolder;
	
	private static final Logger logger = Logger.getLogger(StoreEvToFile.class);


	public StoreEvToFile(long seconds, String outboxFolder, NotificationManager nm) {
		// A period of zero or less keeps the 30 second default.
		if (seconds > 0)
			newFileEverySeconds = seconds;
		this.outboxFolder = outboxFolder;
		
		// Register a hook based on the shutdown event of the VM : in case
		// something goes wrong, at least save the current recording
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
            	// Closes any open recording and hands a non-empty file to saveToFile; empty files
            	// are left to deleteOnExit.
            	if(recording)
            		stopRecording();

            	if (tempRecording != null && tempRecording.length() > 0)
        		  saveToFile(tmpFileName, numSavedRecs, tempRecording, outboxFolder);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        
        nm.registerListener(NotificationChannel.PKT_CANCEL_STREAM, this);
	}
	
	/**
	 * Periodically saves the received data to a temp file and notifies that a
	 * new file is ready.
	 * 
	 * @param notification
	 * @throws IOException
	 */
	public void save(EventRecordReportProto.EventRecordReportBinary notification) throws IOException {
		if (!recording) // Start recording if not yet done so
			startRecording();

		// Compute the next timestamp for which a new recording is to be
		// started: it is based on the timestamp when the recording was
		// started plus the period specified by the user
		long nextSaveTime = lastTimeStamp + newFileEverySeconds * 1000;

		// Each record is written before the period check, so the record that triggers rotation
		// ends the old file. Started at 1,000,000 ms with 30 s, the first record after 1,030,000
		// ms rotates.
		if (outputStream != null) {
			// Write to file
			notification.writeFramed(outputStream);
			numSavedRecs++;
		}
		
		// If the current timestamp is greater than the timestamp specified
		// by the user, then a new file should be created
		// => save current outputStream content and start all over again
		if (System.currentTimeMillis() > nextSaveTime) {
			// These copies are needed because startRecording below replaces the fields while the
			// save thread still reads them.
			final String closedFileName = tmpFileName;
			final long closedRecs = numSavedRecs;

			// Close the outputstream
			stopRecording();
			
			final File closedFile = tempRecording;

			if (closedFile.length() > 0) {
				// saveToFile runs on its own thread, alongside the new recording.
				new Thread(new Runnable() {
					@Override
					public void run() {
						saveToFile(closedFileName, closedRecs, closedFile, outboxFolder);
					}
				}).start();
			} else {
				try {
					tempRecording.delete();
				} catch (Exception e) {
				}
			}

			startRecording();
		}
	}
	
	/**
	 * The name holds one underscore before the start millis, which generateFinalFileName parses
	 * back. createTempFile lengthens the real file name but not tmpFileName.
	 */
	private void startRecording() throws IOException {
		recording = true;
		// Get timestamp
		lastTimeStamp = System.currentTimeMillis();

		numSavedRecs = 0;

		// Create temp file name
		tmpFileName = "EvRecording_" + lastTimeStamp;

		// Create and open temp file where incoming data packets are saved
		tempRecording = File.createTempFile(tmpFileName, null);

		// Register a shutdown hook for erasing the temp file when the VM is
		// shut down
		tempRecording.deleteOnExit();

		// Open output stream
		bos = new BufferedOutputStream(new FileOutputStream(tempRecording));
		outputStream = new CodedOutputStream(bos);

	}

	private void stopRecording() throws IOException {
		recording = false;
		bos.flush();
		outputStream.close();
	}

	// Generate a new final file name based on the timestamp and parameters specified by the user
	protected static String generateFinalFileName(String tmpFileName, String outputFolder, String ext) {
		long millis = Long.parseLong(tmpFileName.split("_")[1]);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.DDD.HH.mm.ss.SSS");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		String fileName = EventRecordStore.getRequestId() + "@" + formatter.format(new Date(millis)) + "."+ext;
		return outputFolder + "/" + fileName;
	}
	
	@Override
	public void onNotification(String notification, String requestId) {
		// Only the current request's notifications close the recording; a later save starts a new
		// file.
		if (EventRecordStore.getRequestId().equals(requestId)) 
		{
			logger.info("PACKET: "+requestId+" "+notification);
			
			try {
				if(recording)
					stopRecording();

				if (tempRecording != null && tempRecording.length() > 0) {
					logger.info("Save on closed/completed");
					saveToFile(tmpFileName, numSavedRecs, tempRecording, outboxFolder);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
	
	protected abstract void saveToFile(String tmpFileName, long numSavedRecs, File tempRecording, String outboxFolder);
}

/*
 * Records telecommand packets into rolling temporary files and hands each closed file to a
 * subclass's saveToFile. save opens a file on first use and writes each packet framed. After the
 * interval, save closes the file, saves it on a new thread and opens the next one. The shutdown
 * hook and the cancel-stream listener share the same file fields; each closes the current file
 * before saving it synchronously.
 */
package esa.egos.edds.streamclient.store;

import esa.egos.edds.model.PacketTCProto;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.streamclient.PacketTCStore;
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

public abstract class StoreTcToFile implements NotificationListener<String> {

    private File tempRecording;
    private BufferedOutputStream bos;
    private CodedOutputStream outputStream;
    private long numSavedRecs = 0;
    /**
     * Default rotation interval in seconds; only a positive constructor argument replaces it.
     */
    private long newFileEverySeconds = 30;
    private String tmpFileName;
    private long lastTimeStamp;
    private boolean recording = false;
    private String outboxFolder;

    private static final Logger logger = Logger.getLogger(StoreTcToFile.class);

    public StoreTcToFile(long newFileEverySeconds, String outboxFolder, NotificationManager nm) {
        if (newFileEverySeconds > 0) {
            this.newFileEverySeconds = newFileEverySeconds;
        }
        this.outboxFolder = outboxFolder;

        // Attach a shutdown handler to catch control-C and attempt to clean up the uncompleted file
        // NOTE: Worry about HUP signals ?
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (recording) {
                    stopRecording();
                }
                // Only a non-empty file is passed on at exit; an empty one is left for
                // deleteOnExit.
                if ((tempRecording != null) && (tempRecording.length() > 0)) {
                    saveToFile(tmpFileName, numSavedRecs, tempRecording, outboxFolder);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));

        // Cancel notices on this channel trigger an early save through onNotification.
        nm.registerListener(NotificationChannel.PKT_CANCEL_STREAM, this);

    }

    public void save(PacketTCProto.PacketTCBinary notification) throws IOException {

        if (!recording) {
            startRecording();
        }

        // The deadline is computed before the write, so the packet that crosses it ends the old
        // file rather than starting the new one. With a 30 s interval, a file opened at 5000 ms
        // closes on the first packet after 35000 ms.
        long nextSaveTime = lastTimeStamp + newFileEverySeconds * 1000;
        if (outputStream != null) {
            notification.writeFramed(outputStream);
            numSavedRecs++;
        }

        if (System.currentTimeMillis() > nextSaveTime) {
            stopRecording();

            // Snapshots for the saving thread, taken before startRecording overwrites these
            // fields.
            final String closedFileName = tmpFileName;
            final long closedRecs = numSavedRecs;
            final File closedFile = tempRecording;

            if (closedFile.length() > 0) {
                new Thread(new Runnable() {
                    public void run() {
                        saveToFile(closedFileName, closedRecs, closedFile, outboxFolder);
                    }
                }).start();
            } else {
                // Cleanup zero length files....
                // Note that if this failed, then the file will be deleted when the JVM exits
                try {
                    // Empty files are removed here; a delete failure is ignored because
                    // deleteOnExit also covers the file.
                    tempRecording.delete();
                } catch (Exception ex) {
                }
            }
            startRecording();
        }
    }

    /**
     * The stored prefix, not the temp file's real name, carries the start millis that
     * generateFinalFileName later reads back.
     */
    private void startRecording() throws IOException {
        recording = true;
        lastTimeStamp = System.currentTimeMillis();
        numSavedRecs = 0;
        tmpFileName = "TcRecording_" + lastTimeStamp;
        tempRecording = File.createTempFile(tmpFileName, null);
        tempRecording.deleteOnExit();
        bos = new BufferedOutputStream(new FileOutputStream(tempRecording));
        outputStream = new CodedOutputStream(bos);
    }

    /**
     * Must follow startRecording, which creates bos.
     */
    private void stopRecording() throws IOException {
        recording = false;
        bos.flush();
        outputStream.close();
    }

    protected abstract void saveToFile(String tmpFileName, long numSavedRecs, File tempRecording, String outboxFolder);

    /**
     * Returns "<outputFolder>/<requestId>@<yyyy.DDD.HH.mm.ss.SSS>.<ext>", taking the request id
     * from PacketTCStore and the GMT time from the digits after the underscore in tmpFileName.
     */
    protected static String generateFinalFileName(String tmpFileName, String outputFolder, String ext) {
        long millis = Long.parseLong(tmpFileName.split("_")[1]);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.DDD.HH.mm.ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        String fileName = PacketTCStore.getRequestId() + "@" + formatter.format(new Date(millis)) + "." + ext;
        return outputFolder + "/" + fileName;
    }

    /**
     * Ignores notices for other requests. For the current request it saves synchronously, and
     * recording is false afterwards, so the next save starts a new file.
     */
    public void onNotification(String notification, String requestId){
        if (PacketTCStore.getRequestId().equals(requestId)){
            logger.info("PACKET: " + requestId + " " + notification);
            try {
                if(recording){
                    stopRecording();
                }
                if ((tempRecording != null) && (tempRecording.length() > 0)) {
                    logger.info("Save on closed/completed");
                    saveToFile(tmpFileName,numSavedRecs,tempRecording,outboxFolder);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}

// Stand-in for the data server and its client library, which cannot be had here (see README.md).
package esa.egos.edds.ws.client;

import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.JobIdPart;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.service.AuthenticationFault;
import esa.egos.edds.service.SessionFault;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;
import javax.xml.ws.WebServiceException;

import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

/**
 * The server's archive is a folder: the data of a request (a job) is the file
 * &lt;job&gt;.&lt;tm|tc|ev|ool|param&gt;, a sequence of framed records, the same layout as a PROTO
 * output file. Streaming a job replays that file onto the stream's topic of the message broker,
 * then notifies the end of the stream on the cancel channel. Sign-in is a plain stand-in: any
 * non-empty user name is let in.
 */
public class EddsService {

    private static final Logger logger = Logger.getLogger(EddsService.class);

    /** The archive file extension of each stream. */
    private static final Map<String, NotificationChannel> STREAMS = new LinkedHashMap<>();

    static {
        STREAMS.put("tm", NotificationChannel.PKT_TM_STREAM);
        STREAMS.put("tc", NotificationChannel.PKT_TC_STREAM);
        STREAMS.put("ev", NotificationChannel.PKT_EV_STREAM);
        STREAMS.put("ool", NotificationChannel.PKT_OOL_STREAM);
        STREAMS.put("param", NotificationChannel.PARAM_STREAM);
    }

    private NotificationManager notificationManager;

    private JmsMessageSender sender;

    private String archiveFolder = "archive";

    private String sessionId;

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void setArchiveFolder(String archiveFolder) {
        this.archiveFolder = archiveFolder;
    }

    /**
     * Connects the notification manager to the message broker.
     *
     * @throws WebServiceException when the broker cannot be reached
     */
    public void connectToServer() {
        try {
            notificationManager.connect();
        } catch (JMSException e) {
            throw new WebServiceException("Cannot connect to " + notificationManager.getServiceAddress(), e);
        }
    }

    /**
     * @return a new session id
     * @throws AuthenticationFault when the user name is empty
     */
    public String logIn(String username, String password) throws AuthenticationFault {
        if (username == null || username.isEmpty()) {
            throw new AuthenticationFault("Authentication failed: no user name");
        }
        sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    public boolean hasSessionExpired() {
        return sessionId == null;
    }

    /**
     * Streams the job's archived data, then notifies the end of the stream. A job with no archive
     * file is a live stream with no data yet: nothing is sent.
     *
     * @throws SessionFault when no one is logged in
     */
    public void startStreamData(JobIdPart jobIdPart) throws SessionFault, IOException {
        if (hasSessionExpired()) {
            throw new SessionFault("No session: log in first");
        }
        String job = jobIdPart.getJob();
        Map<String, Object> header = Map.of(NotificationManager.REQUEST_ID, job);
        for (Map.Entry<String, NotificationChannel> stream : STREAMS.entrySet()) {
            File archive = new File(archiveFolder, job + "." + stream.getKey());
            if (archive.isFile()) {
                int records = replay(archive, stream.getValue().getTopic(), header);
                logger.info("Streamed " + records + " records of " + job + " from " + archive);
                getSender().send(true, false, NotificationChannel.PKT_CANCEL_STREAM.getTopic(),
                        "Stream completed".getBytes(StandardCharsets.UTF_8), header);
            }
        }
    }

    /**
     * Sends each framed record of the archive as one message.
     *
     * @return the number of records sent
     */
    private int replay(File archive, String topic, Map<String, Object> header) throws IOException {
        byte[] data = Files.readAllBytes(archive.toPath());
        CodedInputStream records = new CodedInputStream(data);
        int count = 0;
        while (records.available() > 0) {
            int start = data.length - records.available();
            records.skipRawBytes(records.readRawVarint32());
            getSender().send(true, false, topic, Arrays.copyOfRange(data, start, data.length - records.available()),
                    header);
            count++;
        }
        return count;
    }

    private synchronized JmsMessageSender getSender() {
        if (sender == null) {
            sender = new JmsMessageSender(notificationManager.getServiceAddress());
        }
        return sender;
    }
}

/*
 * Receives TM packets for one streaming request and saves them through a file storer, managing its
 * own session instead of borrowing one. init creates a notification manager for the configured
 * service address and attaches it to the service. It then connects, logs in, registers on the TM
 * packet channel, builds the storer, and finally starts the job's stream. Web service and
 * authentication failures abort initialisation, while other failures are only logged. Incoming
 * packets are filtered by the class-wide request id, and destroy disconnects the manager this bean
 * created.
 */
package esa.egos.edds.streamclient;

import esa.egos.edds.model.JobIdPart;
import esa.egos.edds.model.PacketTMProto;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.service.AuthenticationFault;
import esa.egos.edds.service.AuthorizationFault;
import esa.egos.edds.service.PasswordExpiredFault;
import esa.egos.edds.service.RequestFault;
import esa.egos.edds.service.SessionFault;
import esa.egos.edds.streamclient.store.StoreTmToFile;
import esa.egos.edds.streamclient.store.tm.TmToFileFactory;
import esa.egos.edds.ws.client.EddsService;
import esa.egos.edds.ws.client.notifications.NotificationListener;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.IOException;

import javax.annotation.PreDestroy;
import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * This service receives TM records from the edds server and store them in files, using a file storer chosen by the
 * output format. The messages are received based on the notification manager's notification framework. Unlike the other
 * stores, this class logs in and creates its own notification manager.
 */
public class PacketTmStore implements NotificationListener<PacketTMProto.PacketTMBinary>, InitializingBean {

    private static final Logger logger = Logger.getLogger(PacketTmStore.class);

    /**
     * Service client used to connect, log in and start the stream; it must be injected before init
     * runs.
     */
    private EddsService eddsService;

    private String username;

    private String password;

    /**
     * Static, so all instances share it. It must be set through the static setter before
     * initialisation, because init and onNotification read it.
     */
    private static String requestId;

    private String outbox;

    /**
     * Address given to the notification manager this bean creates.
     */
    private String serviceAddress;

    private StoreTmToFile fileStoreManager;

    /**
     * Defaults to 30. It is read once in init and passed unchanged to the storer factory.
     */
    private long saveTimeIntervalInSec = 30;
    private String outputFormat;
    private NotificationManager nm = null;
    private static int spacecrafteventType;

    public void init()
            throws WebServiceException, AuthenticationFault, PasswordExpiredFault,
            AuthorizationFault, SessionFault, RequestFault, JAXBException, IOException {

        logger.info("Logging in...");

        // Used only to log whether logIn returned an id.
        String sessionId = null;
        logger.info("Asking for request ID: " + requestId);
        // A null, empty or whitespace-only id skips the whole login and stream setup, so nm stays
        // null.
        if (requestId != null && !requestId.isEmpty() && !requestId.isBlank()) {
            JobIdPart jobPart = new JobIdPart();
            jobPart.setJob(requestId);

            try {
                // Steps run in a fixed order: the manager is created and attached to the service,
                // then the service connects and logs in, then the listener and storer are set up,
                // and the stream is started last so that packets have a receiver.
                nm = new NotificationManager(eddsService, serviceAddress);
                eddsService.setNotificationManager(nm);
                eddsService.connectToServer();
                sessionId = eddsService.logIn(username, password);
                nm.registerListener(NotificationChannel.PKT_TM_STREAM, this);
                fileStoreManager =
                        TmToFileFactory.getFileStorerByType(outputFormat, saveTimeIntervalInSec, outbox, nm);
                eddsService.startStreamData(jobPart);
            } catch (WebServiceException | AuthenticationFault e) {
                // Without a session nothing can be streamed, so a failed login fails the start.
                logger.error("ERROR:" + e.getMessage());
                // Rethrowing out of afterPropertiesSet makes Spring abort creation of this bean.
                throw e;
            } catch (Exception e) {
                // Any other exception, such as PasswordExpiredFault or RequestFault, is only
                // logged, and init returns normally.
                logger.error("ERROR:" + e.getMessage());
            }
            // Runs after the try block whatever its outcome, using the locally created manager.
            logger.debug("Expired: " + eddsService.hasSessionExpired());
            logger.debug("Is connected: " + nm.isConnected());
            logger.info("Session id received: " + (sessionId != null));
            logger.info("Init complete");
        } else {
            logger.warn("TM request id is null");
        }

    }

    @PreDestroy
    public void destroy() {

        if (nm != null) {
            // This manager belongs to this bean alone, unlike the stores that share
            // AuthenticationBean's manager.
            nm.disconnect();
        }


    }

    @Override
    public void onNotification(PacketTMProto.PacketTMBinary notification, String requestId) {

        // Packets tagged with another request id are dropped; with requestId "5", a packet for "6"
        // is not saved.
        if (PacketTmStore.requestId.equals(requestId)) {
            logger.debug("PACKET: " + requestId + "\n" + notification);

            try {
                fileStoreManager.save(notification);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }

        }

    }

    public EddsService getEddsService() {
        return eddsService;
    }

    public void setEddsService(EddsService eddsService) {
        this.eddsService = eddsService;
    }

    public String getUsername() {

        return username;
    }

    public void setUsername(String username) {

        this.username = username;
    }

    public String getPassword() {

        return password;
    }

    public void setPassword(String password) {

        this.password = password;
    }

    public static String getRequestId() {

        return requestId;
    }

    public static void setRequestId(String requestId) {

        PacketTmStore.requestId = requestId;
    }

    public String getOutbox() {
        return outbox;
    }

    public void setOutbox(String outbox) {
        this.outbox = outbox;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public long getSaveTimeIntervalInSec() {
        return saveTimeIntervalInSec;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setSaveTimeIntervalInSec(long saveTimeIntervalInSec) {
        this.saveTimeIntervalInSec = saveTimeIntervalInSec;
    }

    public static int getSpacecrafteventType() {

        return spacecrafteventType;
    }

    public static void setSpacecrafteventType(int spacecrafteventType) {

        PacketTmStore.spacecrafteventType = spacecrafteventType;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        init();

    }

}

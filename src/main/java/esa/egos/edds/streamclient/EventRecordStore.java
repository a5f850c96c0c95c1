/*
 * Receives event record reports for one streaming request and hands each one to a file storer.
 * When Spring initialises the bean, init borrows the notification manager that AuthenticationBean
 * has already logged in with and registers this object on the packet event channel. It then builds
 * the storer from the output format, interval and outbox, and only after that asks the service to
 * start streaming the job. Incoming notifications are filtered by the class-wide request id before
 * being saved, and destroy disconnects the borrowed manager.
 */
package esa.egos.edds.streamclient;

import esa.egos.edds.model.EventRecordReportProto;
import esa.egos.edds.model.JobIdPart;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.service.AuthenticationFault;
import esa.egos.edds.service.AuthorizationFault;
import esa.egos.edds.service.PasswordExpiredFault;
import esa.egos.edds.service.RequestFault;
import esa.egos.edds.service.SessionFault;
import esa.egos.edds.streamclient.store.StoreEvToFile;
import esa.egos.edds.streamclient.store.ev.EvToFileFactory;
import esa.egos.edds.ws.client.notifications.NotificationListener;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.IOException;

import javax.annotation.PreDestroy;
import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * This service receives event records from the edds server and store them in files, using a file storer chosen by the
 * output format. The messages are received based on the notification manager's notification framework. The running
 * notification is managed by the AuthenticationBean.
 *
 * @see AuthenticationBean
 */
public class EventRecordStore implements NotificationListener<EventRecordReportProto.EventRecordReportBinary>,
        InitializingBean {

    private static final Logger logger = Logger.getLogger(EventRecordStore.class);

    /**
     * Static, so every instance in the JVM shares one id. It must be set through the static setter
     * before Spring initialises the bean, because both init and onNotification read it.
     */
    private static String requestId;

    private String outbox;

    private StoreEvToFile fileStoreManager;

    /**
     * Defaults to 30 unless configured. init reads it once and passes it unchanged to the storer
     * factory, so changing it later does not affect a storer that is already built.
     */
    private long saveTimeIntervalInSec = 30;
    private String outputFormat;
    private NotificationManager nm = null;

    /**
     * Source of the shared notification manager and of the service client used to start the
     * stream.
     */
    private AuthenticationBean authenticationBean;

    public AuthenticationBean getAuthenticationBean() {
        return authenticationBean;
    }

    public void setAuthenticationBean(AuthenticationBean authenticationBean) {
        this.authenticationBean = authenticationBean;
    }

    public static String getRequestId() {

        return requestId;
    }

    public static void setRequestId(String requestId) {

        EventRecordStore.requestId = requestId;
    }

    public void init() throws WebServiceException, AuthenticationFault, PasswordExpiredFault,
            AuthorizationFault, SessionFault, RequestFault, JAXBException, IOException {
        logger.info("Asking for PKT EV request ID: " + requestId);

        // A null, empty or whitespace-only id skips all setup: no listener is registered, no
        // storer is built and nm stays null.
        if (requestId != null && !requestId.isEmpty() && !requestId.isBlank()) {
            JobIdPart jobPart = new JobIdPart();
            jobPart.setJob(requestId);

            // Any failure in this block is only logged, and init still returns normally, so the
            // bean is created even if the stream never started.
            try {
                // Relies on AuthenticationBean's init having run first; before that, getNm returns
                // its null default.
                nm = authenticationBean.getNm();
                nm.registerListener(NotificationChannel.PKT_EV_STREAM, this);
                fileStoreManager =
                        EvToFileFactory.getFileStorerByType(outputFormat, saveTimeIntervalInSec,
                                outbox, nm);

                logger.info("Registered NM to PKT EV stream");
                // Streaming starts last, so the listener and the storer are in place before
                // records can arrive.
                authenticationBean.getEddsService().startStreamData(jobPart);

                logger.info("Started Event stream");
            } catch (Exception e) {
                logger.error("ERROR:" + e.getMessage());
            }
            // These checks run whether or not the block above succeeded, and they read the service
            // and manager through authenticationBean rather than the local nm.
            logger.debug("Expired: " + authenticationBean.getEddsService().hasSessionExpired());
            logger.debug("Is connected: " + authenticationBean.getNm().isConnected());
            logger.info("Init complete");
        } else {
            logger.warn("Event requestId is null");
        }
    }

    @PreDestroy
    public void destroy() {

        // nm is null when init skipped setup, so destroy does nothing in that case.
        if (nm != null) {
            nm.disconnect();
        }

    }

    @Override
    public void onNotification(EventRecordReportProto.EventRecordReportBinary notification, String requestId) {
        logger.debug("Event Notification arrived");
        // Notifications for other request ids on the same channel are ignored; for example, with
        // requestId "42" a report tagged "43" is dropped without being saved.
        if (EventRecordStore.requestId.equals(requestId)) {
            logger.debug("PACKET: " + requestId + "\n" + notification);

            try {
                fileStoreManager.save(notification);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }

        }
    }

    public String getOutbox() {
        return outbox;
    }

    public void setOutbox(String outbox) {
        this.outbox = outbox;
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

    @Override
    public void afterPropertiesSet() throws Exception {
        init();

    }

}

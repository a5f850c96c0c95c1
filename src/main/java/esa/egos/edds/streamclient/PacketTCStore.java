/*
 * Receives telecommand packets for one streaming request and writes each one through a file storer
 * picked by output format. init runs from afterPropertiesSet and takes the notification manager
 * that AuthenticationBean has logged in with. It registers on the TC packet channel, creates the
 * storer, and lastly asks the shared service to start streaming the job. Each notification is
 * saved only if its request id matches the class-wide id, and destroy disconnects the borrowed
 * manager.
 */
package esa.egos.edds.streamclient;

import esa.egos.edds.model.JobIdPart;
import esa.egos.edds.model.PacketTCProto;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.service.AuthenticationFault;
import esa.egos.edds.service.AuthorizationFault;
import esa.egos.edds.service.PasswordExpiredFault;
import esa.egos.edds.service.RequestFault;
import esa.egos.edds.service.SessionFault;
import esa.egos.edds.streamclient.store.StoreTcToFile;
import esa.egos.edds.streamclient.store.tc.TcToFileFactory;
import esa.egos.edds.ws.client.notifications.NotificationListener;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.IOException;

import javax.annotation.PreDestroy;
import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * This service receives TC records from the edds server and store them in files, using a file storer chosen by the
 * output format. The messages are received based on the notification manager's notification framework. The running
 * notification is managed by the AuthenticationBean.
 *
 * @see AuthenticationBean
 */
public class PacketTCStore implements
NotificationListener<PacketTCProto.PacketTCBinary>, InitializingBean {

    private static final Logger logger = Logger.getLogger(PacketTCStore.class);

    /**
     * Static, so it is shared by every PacketTCStore in the JVM. It has to be set with the static
     * setter before the bean is initialised.
     */
    private static String requestId;

    private String outbox;

    private StoreTcToFile fileStoreManager;

    /**
     * Defaults to 30. init reads it once and forwards it unchanged to the storer factory.
     */
    private long saveTimeIntervalInSec = 30;
    private String outputFormat;
    private NotificationManager nm = null;

    private AuthenticationBean authenticationBean;

    public static String getRequestId() {

        return requestId;
    }

    public static void setRequestId(String requestId) {

        PacketTCStore.requestId = requestId;
    }

    public AuthenticationBean getAuthenticationBean() {
        return authenticationBean;
    }

    public void setAuthenticationBean(AuthenticationBean authenticationBean) {
        this.authenticationBean = authenticationBean;
    }

    public void init() throws WebServiceException, AuthenticationFault, PasswordExpiredFault,
    AuthorizationFault, SessionFault, RequestFault, JAXBException, IOException {
        logger.info("Asking for TC request ID: " + requestId);

        // When the id is null, empty or blank, no listener, storer or stream is set up, and nm
        // remains null.
        if (requestId != null && !requestId.isEmpty() && !requestId.isBlank()) {

            JobIdPart jobPart = new JobIdPart();
            jobPart.setJob(requestId);

            // Errors are logged but not rethrown, so bean creation succeeds even when the TC
            // stream could not be started.
            try {

                // AuthenticationBean must already be initialised, or this returns its null
                // default.
                nm = authenticationBean.getNm();
                nm.registerListener(NotificationChannel.PKT_TC_STREAM, this);
                fileStoreManager =
                        TcToFileFactory.getFileStorerByType(outputFormat, saveTimeIntervalInSec,
                                outbox, nm);
                logger.info("Registered NM to TC stream");
                // Called last so that the listener and storer already exist when packets start to
                // arrive.
                authenticationBean.getEddsService().startStreamData(jobPart);

            } catch (Exception e) {
                logger.error("ERROR:" + e.getMessage());
            }
            // Executed even after a failure above; these lines reach the service and manager
            // through authenticationBean.
            logger.debug("Expired: " + authenticationBean.getEddsService().hasSessionExpired());
            logger.debug("Is connected: " + authenticationBean.getNm().isConnected());
            logger.info("Init complete");
        } else {
            logger.warn("Tc requestId is null");
        }
    }

    @PreDestroy
    public void destroy() {

        if (nm != null) {
            // Skipped when init never ran its set-up block, since nm is then still null.
            nm.disconnect();
        }

    }

    @Override
    public void onNotification(PacketTCProto.PacketTCBinary notification, String requestId) {

        logger.debug("TC Notification arrived");
        // Only packets for this bean's request id are saved; with requestId "100", a packet tagged
        // "101" is ignored.
        if (PacketTCStore.requestId.equals(requestId)) {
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

package esa.egos.edds.streamclient;

import esa.egos.edds.service.AuthenticationFault;
import esa.egos.edds.service.AuthorizationFault;
import esa.egos.edds.service.PasswordExpiredFault;
import esa.egos.edds.service.RequestFault;
import esa.egos.edds.service.SessionFault;
import esa.egos.edds.ws.client.EddsService;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.IOException;

import javax.annotation.PreDestroy;
import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class is responsible for building the session to the edds server and provides its notification manager to the
 * store classes.
 */
public class AuthenticationBean implements InitializingBean {

    private static final Logger logger = Logger.getLogger(AuthenticationBean.class);

    private EddsService eddsService;

    private String serviceAddress;

    private NotificationManager nm = null;

    private String username;

    private String password;

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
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

    public void setEddsService(EddsService eddsService) {

        this.eddsService = eddsService;
    }

    public void setNm(NotificationManager nm) {

        this.nm = nm;
    }

    public EddsService getEddsService() {

        return eddsService;
    }

    public NotificationManager getNm() {

        return nm;
    }

    /**
     * Opens the shared session by building the notification manager, attaching it to the service,
     * connecting, then logging in. Stores that read nm from this bean register on this manager, so
     * they need this to have run first.
     */
    public void init() throws WebServiceException, AuthenticationFault, PasswordExpiredFault,
            AuthorizationFault, SessionFault, RequestFault, JAXBException, IOException {

        logger.info("Logging in...");

        String sessionId = null;
        /*
         * Calling the logIn method to ask the server to authenticate the client and receive the session id which will be
         * used for any further communication with the server
         */
        try {
            // The manager is attached to the service before connectToServer and logIn, so it is
            // already in place for both.
            nm = new NotificationManager(eddsService, serviceAddress);
            eddsService.setNotificationManager(nm);
            eddsService.connectToServer();
            sessionId = eddsService.logIn(username, password);

            logger.info("Login successful");
        } catch (Exception e) {
            logger.error("ERROR:" + e.getMessage());
            throw e;
        }
        logger.debug("Expired: " + eddsService.hasSessionExpired());
        // Logs only whether an id came back, never the id itself.
        logger.info("Session id received: " + (sessionId != null));
        logger.info("Init complete");
    }

    /**
     * Disconnects the shared manager. The stores that took it disconnect it too, which is harmless.
     */
    @PreDestroy
    public void destroy() {

        if (nm != null) {
            nm.disconnect();
        }
    }

    /**
     * Spring calls this once properties are injected. It runs the same login sequence as init.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }
}

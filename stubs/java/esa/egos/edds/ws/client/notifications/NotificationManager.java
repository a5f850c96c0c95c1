// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.ws.client.notifications;

import esa.egos.edds.model.EventRecordReportProto.EventRecordReportBinary;
import esa.egos.edds.model.OOLReportProto.OOLReportBinary;
import esa.egos.edds.model.PacketTCProto.PacketTCBinary;
import esa.egos.edds.model.PacketTMProto.PacketTMBinary;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.types.DarcParamRec;
import esa.egos.edds.ws.client.EddsService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.protobuf.CodedInputStream;
import org.apache.log4j.Logger;

/**
 * Receives the server's notifications from the message broker and hands each, decoded, to the
 * listeners of its channel. Each message holds one framed record and the string property RequestId.
 *
 * <p>All channels share one JMS session, so listeners are called one at a time, in the order the
 * messages were sent: a cancel never overtakes the records before it.</p>
 */
public class NotificationManager {

    public static final String REQUEST_ID = "RequestId";

    private static final Logger logger = Logger.getLogger(NotificationManager.class);

    private final String serviceAddress;

    private final Map<NotificationChannel, List<NotificationListener<?>>> listeners = new ConcurrentHashMap<>();

    private Connection connection;

    private Session session;

    /**
     * @param serviceAddress the URL of the message broker
     */
    public NotificationManager(EddsService eddsService, String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public synchronized void registerListener(NotificationChannel channel, NotificationListener<?> listener) {
        List<NotificationListener<?>> channelListeners = listeners.get(channel);
        if (channelListeners == null) {
            channelListeners = new CopyOnWriteArrayList<>();
            listeners.put(channel, channelListeners);
            if (session != null) {
                subscribe(channel);
            }
        }
        channelListeners.add(listener);
    }

    /**
     * Connects to the broker and subscribes to every channel that has listeners. Once connected,
     * a new channel is subscribed to when its first listener registers.
     */
    public synchronized void connect() throws JMSException {
        if (connection == null) {
            connection = new ActiveMQConnectionFactory(serviceAddress).createConnection();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            listeners.keySet().forEach(this::subscribe);
            connection.start();
        }
    }

    public synchronized boolean isConnected() {
        return connection != null;
    }

    /**
     * Closes the connection; a manager that is not connected is left as it is.
     */
    public synchronized void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                logger.warn("Closing the notification connection: " + e.getMessage());
            }
            connection = null;
            session = null;
        }
    }

    private void subscribe(NotificationChannel channel) {
        try {
            session.createConsumer(session.createTopic(channel.getTopic()))
                    .setMessageListener(message -> deliver(channel, message));
        } catch (JMSException e) {
            throw new IllegalStateException("Cannot subscribe to " + channel, e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void deliver(NotificationChannel channel, Message message) {
        Object notification;
        String requestId;
        try {
            BytesMessage bytes = (BytesMessage) message;
            byte[] body = new byte[(int) bytes.getBodyLength()];
            bytes.readBytes(body);
            notification = decode(channel, body);
            requestId = message.getStringProperty(REQUEST_ID);
        } catch (JMSException | IOException | RuntimeException e) {
            logger.error("Cannot read a notification on " + channel + ": " + e.getMessage());
            return;
        }
        for (NotificationListener listener : listeners.get(channel)) {
            try {
                listener.onNotification(notification, requestId);
            } catch (RuntimeException e) {
                logger.error("A listener of " + channel + " failed: " + e.getMessage(), e);
            }
        }
    }

    private static Object decode(NotificationChannel channel, byte[] body) throws IOException {
        return switch (channel) {
            case PKT_TM_STREAM -> PacketTMBinary.parseFramed(body);
            case PKT_TC_STREAM -> PacketTCBinary.parseFramed(body);
            case PKT_EV_STREAM -> EventRecordReportBinary.parseFramed(body);
            case PKT_OOL_STREAM -> OOLReportBinary.parseFramed(body);
            case PARAM_STREAM -> new DarcParamRec(new CodedInputStream(body));
            case PKT_CANCEL_STREAM -> new String(body, StandardCharsets.UTF_8);
        };
    }
}

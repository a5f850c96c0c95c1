// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.messaging;

import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Publishes messages to the message broker. One connection carries every send, so messages reach
 * the broker in the order they were sent.
 */
public class JmsMessageSender {

    private final ActiveMQConnectionFactory connectionFactory;

    private Session session;

    private MessageProducer producer;

    /**
     * @param brokerUrl the URL of the message broker
     */
    public JmsMessageSender(String brokerUrl) {
        connectionFactory = new ActiveMQConnectionFactory(brokerUrl);
    }

    /**
     * Publishes one BytesMessage.
     *
     * @param topic true for a topic, false for a queue
     * @param properties the message properties, such as the RequestId
     * @throws IllegalStateException when the broker cannot be reached
     */
    public synchronized void send(boolean topic, boolean persistent, String destination, byte[] body,
            Map<String, Object> properties) {
        try {
            if (session == null) {
                Connection connection = connectionFactory.createConnection();
                session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                producer = session.createProducer(null);
            }
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(body);
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                message.setObjectProperty(property.getKey(), property.getValue());
            }
            producer.send(topic ? session.createTopic(destination) : session.createQueue(destination), message,
                    persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT,
                    Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
        } catch (JMSException e) {
            throw new IllegalStateException("Cannot send to " + destination + ": " + e.getMessage(), e);
        }
    }
}

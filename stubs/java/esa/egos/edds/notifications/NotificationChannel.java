// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.notifications;

/**
 * The server's notification channels, each a JMS topic.
 */
public enum NotificationChannel {

    PKT_TM_STREAM("esa.egos.edds.packet.stream.tm"),
    PKT_TC_STREAM("esa.egos.edds.packet.stream.tc"),
    PKT_EV_STREAM("esa.egos.edds.packet.stream.ev"),
    PKT_OOL_STREAM("esa.egos.edds.packet.stream.ool"),
    PARAM_STREAM("esa.egos.edds.param.stream"),
    /** The end of a stream: the server has sent all of the request's data, or stopped it. */
    PKT_CANCEL_STREAM("esa.egos.edds.packet.stream.cancel");

    private final String topic;

    NotificationChannel(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }
}

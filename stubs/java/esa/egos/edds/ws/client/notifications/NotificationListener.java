// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.ws.client.notifications;

/**
 * Receives the notifications of a channel.
 *
 * @param <T> the record type of the channel
 */
public interface NotificationListener<T> {

    /**
     * @param requestId the request whose stream the notification belongs to
     */
    void onNotification(T notification, String requestId);
}

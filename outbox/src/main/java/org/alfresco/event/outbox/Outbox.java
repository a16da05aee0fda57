package org.alfresco.event.outbox;

/**
 * An outbound buffer for outgoing events.
 */
public interface Outbox {

    /**
     * Starts internal worker that will consume events from the backing table
     * and pass them to the configured {@link org.alfresco.event.outbox.EventConsumer EventConsumer}.
     *
     * @throws IllegalStateException if the OutboundBuffer is stopped and cannot be restarted.
     */
    void start();

    /**
     * Stops the outbox.
     *
     * <p>After calling this method the outbox buffer cannot be restarted, a new instance must be created using
     * {@link OutboxBuilder#build()} method.</p>
     */
    void shutdown();

    /**
     * Returns the consumer through which events are handed over to the outbox.
     */
    EventConsumer getInboundEventConsumer();
}

package org.alfresco.event.outbox;

/**
 * Consumer of {@link Event}
 * <p>
 * Only for Outbox usage.
 */
@FunctionalInterface
public interface EventConsumer
{
    /**
     * Processes event.
     *
     * @param event to process
     */
    void consume(Event event)
            throws RuntimeException;
}

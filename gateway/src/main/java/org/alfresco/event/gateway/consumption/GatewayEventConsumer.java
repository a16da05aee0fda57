package org.alfresco.event.gateway.consumption;

/**
 * Functional interface whose only method starts reading from the event source.
 */
@FunctionalInterface
public interface GatewayEventConsumer
{

    /**
     * Start consuming events from the event source.
     */
    void startConsumingEvents();

}

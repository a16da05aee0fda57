/*
 * Declares a registry where event consumers can be added, removed and listed as a stream.
 */
package org.alfresco.event.gateway.consumption;

import java.util.stream.Stream;

public interface EventConsumerRegistry
{

    void register(final EventConsumer eventConsumer);

    void deregister(final EventConsumer eventConsumer);

    Stream<EventConsumer> getAll();

}

package org.alfresco.event.outbox;

import java.time.Duration;

/**
 * EventProcessor processes events in some mode (i.e. batch) and
 * provides events to be sent to outbound channel along with necessary metrics.
 */
interface EventProcessor
{
    /**
     * Processed inbound events and return delay when next processing <br>
     * Could throw {@link RuntimeException} without breaking application if event processing has failed.
     *
     * @return next processing delay.
     */
    Duration processEvents();

    /**
     * Most recent table stats snapshot held by the processor.
     */
    EventTableStats getStats();
}

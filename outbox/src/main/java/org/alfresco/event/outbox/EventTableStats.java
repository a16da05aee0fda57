package org.alfresco.event.outbox;

import java.time.Duration;
import java.time.Instant;

/**
 * Outbox stats
 *
 * @param collectedAt at this time stats where collected.
 * @param size        how many event are stored in event table.
 * @param lag         how old is the oldest event.
 */
record EventTableStats(Instant collectedAt, long size, Duration lag)
{
}

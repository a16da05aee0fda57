package org.alfresco.event.outbox;

import java.time.Instant;

/**
 * Event that will be stored in the Outbox.
 * It contains of two parts - event payload {@link InternalEvent#eventData()} and
 * metadata:
 * <ul>
 * <li>id</li>
 * <li>receivedTime - when event was stored to Outbox.</li>
 * </ul>
 * Metadata is used by the {@link EventProcessor} implementations but for the end
 * consumer it is not useful, as it has different identity (meaning).
 * Because of that this class is marked as {@code package private} while {@link Event}
 * as public. If either id or receivedTime fields are contained both are.
 * For input event only payload is needed, metadata is not.
 *
 * @param id           unique (meaning of unique depends on DB engine) ID.
 * @param receivedTime time when event was received by Outbox.
 * @param eventData    payload.
 */
record InternalEvent(long id, Instant receivedTime, String eventData)
{
    /**
     * Id -1 marks an event that was not read from the table.
     */
    InternalEvent(Instant receivedTime, String eventData)
    {
        this(-1L, receivedTime, eventData);
    }

    InternalEvent(String eventData)
    {
        // The received time is the time this object was constructed.
        this(-1L, Instant.now(), eventData);
    }
}

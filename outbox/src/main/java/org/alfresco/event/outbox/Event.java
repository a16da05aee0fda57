package org.alfresco.event.outbox;

import java.util.Objects;

/**
 * Event that was or will be consumed by outbound EventConsumer.
 * It is sibling of {@link InternalEvent}, it shares payload but
 * has different identity and metadata.
 */
public final class Event
{
    /**
     * Equality and hash code delegate to this record, so id, received time and data are all
     * compared.
     */
    private final InternalEvent event;

    public static Event from(String eventData)
    {
        // An Event built from plain data gets id -1 and the current time as received time.
        return from(new InternalEvent(Objects.requireNonNull(eventData)));
    }

    static Event from(InternalEvent event)
    {
        return new Event(event);
    }

    public String getEventData()
    {
        return event.eventData();
    }

    private Event(InternalEvent event)
    {
        this.event = event;
    }

    InternalEvent toInternalEvent()
    {
        return event;
    }

    @Override
    public String toString()
    {
        return event.toString();
    }

    @Override
    public int hashCode()
    {
        return event.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == Event.class && ((Event) obj).event.equals(event);
    }

}

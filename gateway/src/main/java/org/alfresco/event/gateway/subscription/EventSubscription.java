/*
 * Describes an event subscription by its list of event filters and a release hook, both of which
 * have default implementations.
 */
package org.alfresco.event.gateway.subscription;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.event.gateway.subscription.filter.EventFilter;

public interface EventSubscription
{

    default List<EventFilter> getEventFilters()
    {
        // Returns a new, empty list on every call.
        return new ArrayList<>();
    }

    default void release()
    {
        // do nothing by default
    }

}

/*
 * Declares a single-method factory that turns one filter entity, in the context of its
 * subscription, into an event filter.
 */
package org.alfresco.event.gateway.subscription.filter;

import org.alfresco.event.gateway.entity.Filter;
import org.alfresco.event.gateway.entity.Subscription;

@FunctionalInterface
public interface EventFilterFactory
{

    EventFilter getEventFilter(final Subscription subscription, final Filter filter);

}

/*
 * Declares a single-method factory that builds an event subscription from a subscription entity.
 */
package org.alfresco.event.gateway.subscription;

import org.alfresco.event.gateway.entity.Subscription;

@FunctionalInterface
public interface EventSubscriptionFactory
{

    EventSubscription getEventSubscription(final Subscription subscription);

}

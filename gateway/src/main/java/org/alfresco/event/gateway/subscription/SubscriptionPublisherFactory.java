/*
 * Declares a single-method factory that produces the publisher sending events to a given
 * subscription's sink.
 */
package org.alfresco.event.gateway.subscription;

import org.alfresco.event.gateway.entity.Subscription;

@FunctionalInterface
public interface SubscriptionPublisherFactory
{

    SubscriptionPublisher getSubscriptionPublisher(final Subscription subscription);

}

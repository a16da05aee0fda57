/*
 * Declares a registry that stores, removes and looks up event subscriptions by a string
 * identifier.
 */
package org.alfresco.event.gateway.subscription;

public interface EventSubscriptionRegistry
{

    void register(final String id, final EventSubscription eventSubscription);

    void deregister(final String id);

    EventSubscription getById(final String id);

}

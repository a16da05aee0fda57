package org.alfresco.event.gateway.subscription;

import java.util.List;

import org.alfresco.event.gateway.entity.Subscription;
import org.alfresco.event.gateway.entity.SubscriptionStatus;

/**
 * Works on Subscription entities and on the event subscriptions kept under the same ids.
 */
public interface EventSubscriptionService
{

    Subscription getSubscription(final String id);

    Subscription createSubscription(final Subscription subscription);

    Subscription updateSubscription(final Subscription subscription);

    /**
     * Takes only an id; it acts on the event subscription held under that id.
     */
    void refreshEventSubscription(final String id);

    /**
     * Search for all {@link Subscription}'s owned by user and matching a specified filter type.
     *
     * @param user
     *            - the user to search for
     * @param type
     *            - the type to search for
     *
     * @return a {@link List} of {@link Subscription}'s matching the searching criteria
     */
    List<Subscription> findSubscriptionsByUserAndFilterType(final String user, final String type);

    /**
     * Search for all {@link Subscription}'s owned by user and matching a specified status.
     *
     * @param user
     *            - the user to search for
     * @param status
     *            - the status to search for
     *
     * @return a {@link List} of {@link Subscription}'s matching the searching criteria
     */
    List<Subscription> findSubscriptionsByUserAndStatus(final String user, final SubscriptionStatus status);

    /**
     * Takes only an id, like refreshEventSubscription, rather than a Subscription entity.
     */
    void unregisterEventSubscription(final String id);

}

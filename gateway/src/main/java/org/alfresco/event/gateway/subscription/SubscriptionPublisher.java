package org.alfresco.event.gateway.subscription;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.Resource;

/**
 * Functional interface: only publishEvent is abstract, so a lambda can be a publisher and release
 * stays a no-op.
 */
@FunctionalInterface
public interface SubscriptionPublisher
{

    /**
     * Publish an event to the subscription sink.
     *
     * @param event
     *            - the repository event
     */
    void publishEvent(final RepoEvent<DataAttributes<Resource>> event);

    /**
     * Release any internal resources occupied by this subscription publisher.
     */
    default void release()
    {
        // do nothing by default
    }

}

package org.alfresco.event.gateway.consumption;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.Resource;

/**
 * Single-method interface, so a lambda or method reference can serve as a consumer.
 */
@FunctionalInterface
public interface EventConsumer
{

    /**
     * Consume a repository event.
     *
     * @param event
     *            - the repository event
     */
    void consumeEvent(final RepoEvent<DataAttributes<Resource>> event);

}

package org.alfresco.event.gateway.consumption;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.Resource;

/**
 * Functional interface: a lambda taking one repository event can act as the router.
 */
@FunctionalInterface
public interface EventRouter
{

    /**
     * Route a repository event.
     *
     * @param event
     *            - the repository event
     */
    void routeEvent(final RepoEvent<DataAttributes<Resource>> event);

}

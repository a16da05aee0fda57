/*
 * Declares a mapping from one repository event to another event of the same generic type, returned
 * by transform.
 */
package org.alfresco.event.gateway.subscription.transformation;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.Resource;

public interface EventTransformation
{

    RepoEvent<DataAttributes<Resource>> transform(final RepoEvent<DataAttributes<Resource>> event);

}

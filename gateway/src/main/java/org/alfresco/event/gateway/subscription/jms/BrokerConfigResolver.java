/*
 * Declares a single-method lookup that resolves a broker configuration from a name.
 */
package org.alfresco.event.gateway.subscription.jms;

import org.alfresco.event.gateway.BrokerConfig;

@FunctionalInterface
public interface BrokerConfigResolver
{

    BrokerConfig resolveBrokerConfig(final String name);

}

/*
 * Shared string constants: a subscription type value and keys for broker id and destination.
 */
package org.alfresco.event.gateway;

public class SubscriptionConfigurationConstants
{
    public static final String SUBSCRIPTION_TYPE_JMS_ACTIVEMQ = "jms-activemq";
    public static final String BROKER_ID = "broker-id";
    public static final String DESTINATION = "destination";
}

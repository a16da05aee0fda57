/*
 * String constants for event-filter configuration keys, in plural and singular forms for event
 * types and node types.
 */
package org.alfresco.event.gateway.subscription.filter;

public class EventFilterConfigurationConstants
{
    public static final String EVENT_TYPES = "event-types";
    public static final String EVENT_TYPE = "event-type";
    public static final String NODE_TYPES = "node-types";
    public static final String NODE_TYPE = "node-type";
}

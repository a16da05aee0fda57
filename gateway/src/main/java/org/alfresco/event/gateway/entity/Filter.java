package org.alfresco.event.gateway.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * One filter of a subscription: its type and its configuration, keyed by the
 * EventFilterConfigurationConstants.
 */
public class Filter
{
    private String type;
    private Map<String, String> config = new HashMap<>();

    public String getType()
    {
        return type;
    }

    public void setType(final String type)
    {
        this.type = type;
    }

    public Map<String, String> getConfig()
    {
        return config;
    }

    public void setConfig(final Map<String, String> config)
    {
        this.config = config;
    }
}

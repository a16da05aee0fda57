/*
 * A mutable bean that holds a subscription's id, owning user, type, status, filters and
 * configuration. Each setter stores the value it is given as is, and each getter returns the
 * stored field itself. A caller that changes a returned list or map therefore changes the
 * subscription.
 */
package org.alfresco.event.gateway.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's subscription to events: its type (for example SUBSCRIPTION_TYPE_JMS_ACTIVEMQ), its
 * status, its filters and its configuration, keyed by the SubscriptionConfigurationConstants.
 */
public class Subscription
{
    private String id;
    private String user;
    private String type;
    private SubscriptionStatus status;
    /**
     * Starts as an empty list, so a caller can add filters to getFilters without calling
     * setFilters first; setFilters replaces it with the caller's list, and that list may be null.
     */
    private List<Filter> filters = new ArrayList<>();
    /**
     * Starts empty, like filters, and setConfig swaps in the caller's map.
     */
    private Map<String, String> config = new HashMap<>();

    public String getId()
    {
        return id;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(final String user)
    {
        this.user = user;
    }

    public String getType()
    {
        return type;
    }

    public void setType(final String type)
    {
        this.type = type;
    }

    public SubscriptionStatus getStatus()
    {
        return status;
    }

    public void setStatus(final SubscriptionStatus status)
    {
        this.status = status;
    }

    public List<Filter> getFilters()
    {
        return filters;
    }

    public void setFilters(final List<Filter> filters)
    {
        this.filters = filters;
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

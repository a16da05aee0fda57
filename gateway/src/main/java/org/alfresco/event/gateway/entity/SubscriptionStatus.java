/*
 * Two subscription states, active and inactive.
 */
package org.alfresco.event.gateway.entity;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SubscriptionStatus
{
    ACTIVE("Active"),
    INACTIVE("Inactive");


    private final String status;

    SubscriptionStatus(final String status)
    {
        this.status = status;
    }

    /**
     * Jackson serializes each constant as this string, so ACTIVE is written as "Active" rather
     * than the enum name.
     */
    @JsonValue
    public String getStatus()
    {
        return this.status;
    }
}

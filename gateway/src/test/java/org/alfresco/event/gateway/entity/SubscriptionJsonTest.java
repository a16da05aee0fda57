/*
 * Checks with a plain Jackson ObjectMapper that a subscription's status is written to JSON as the
 * text Active and that the text Inactive is read back as INACTIVE.
 */
package org.alfresco.event.gateway.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class SubscriptionJsonTest
{
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void statusIsWrittenAndReadAsItsText()
            throws Exception
    {
        Subscription subscription = new Subscription();
        subscription.setStatus(SubscriptionStatus.ACTIVE);

        assertTrue(mapper.writeValueAsString(subscription).contains("\"status\":\"Active\""));
        // Only status is given, so every other field keeps the default from the constructor.
        Subscription read = mapper.readValue("{\"status\":\"Inactive\"}", Subscription.class);
        assertEquals(SubscriptionStatus.INACTIVE, read.getStatus());
    }
}

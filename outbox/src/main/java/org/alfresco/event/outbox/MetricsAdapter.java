package org.alfresco.event.outbox;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives the outbox's metrics. Every method does nothing by default, so a caller overrides only
 * what it records.
 */
public interface MetricsAdapter
{
    /**
     * Reports how long an operation took.
     */
    default void report(MetricId metricId, Duration duration)
    {
    }

    /**
     * Reports a value, such as the queue size or the queue lag in milliseconds.
     */
    default void report(MetricId metricId, long value)
    {
    }

    /**
     * A metric's name and its tags; ids that share a name differ by their tags.
     */
    final class MetricId
    {
        private final String name;
        private final Map<String, String> tags;

        private MetricId(String name, Map<String, String> tags)
        {
            this.name = name;
            this.tags = tags;
        }

        /**
         * @param name the metric's name
         * @param tags tag keys and values, in pairs: key, value, key, value...
         */
        static MetricId from(String name, String... tags)
        {
            Map<String, String> tagMap = new LinkedHashMap<>();
            for (int i = 0; i < tags.length; i += 2)
            {
                tagMap.put(tags[i], tags[i + 1]);
            }
            return new MetricId(name, Collections.unmodifiableMap(tagMap));
        }

        public String getName()
        {
            return name;
        }

        public Map<String, String> getTags()
        {
            return tags;
        }
    }
}

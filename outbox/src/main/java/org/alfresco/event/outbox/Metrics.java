package org.alfresco.event.outbox;

import static org.alfresco.event.outbox.MetricsAdapter.MetricId.from;

import org.alfresco.event.outbox.MetricsAdapter.MetricId;

final class Metrics
{
    private Metrics() {}

    /**
     * Metric, the value of which represents current number of events accumulated in events queue.
     */
    static final MetricId QUEUE_SIZE = from("outbox-queue-size");

    /**
     * Metric, the value of which represents a duration from when the first event in the queue arrived to the outbox
     * until the current moment.
     */
    static final MetricId QUEUE_LAG = from("outbox-queue-lag");

    /**
     * Success and failure share one metric name and differ only by the "success" tag.
     */
    static final MetricId EVENT_PROCESSED_SUCCESS = from("outbox-event-processed", "success", "true");
    /**
     * The failure ids reuse the success id's name, so the two names cannot drift apart.
     */
    static final MetricId EVENT_PROCESSED_FAILURE = from(EVENT_PROCESSED_SUCCESS.getName(), "success", "false");
    static final MetricId EVENT_STORED_SUCCESS = from("outbox-event-stored", "success", "true");
    static final MetricId EVENT_STORED_FAILURE = from(EVENT_STORED_SUCCESS.getName(), "success", "false");
    static final MetricId BATCH_PROCESSED_SUCCESS = from("outbox-batch-processed", "success", "true");
    static final MetricId BATCH_PROCESSED_FAILURE = from(BATCH_PROCESSED_SUCCESS.getName(), "success", "false");
}

package org.alfresco.event.outbox;

import static java.util.Objects.requireNonNull;

/**
 * Holds the parts for an outbox. Every setter rejects null, and any part that is not set falls
 * back to a no-op or default instance.
 */
public final class OutboxBuilder {

    private static final MetricsAdapter NOOP_METRICS = new MetricsAdapter() {
    };

    private static final OutboxConfig DEFAULT_CONFIG = new OutboxConfig() {
    };

    /**
     * The default consumer discards every event, so a real consumer has to be set before events
     * are worth sending.
     */
    private static final EventConsumer NOOP_EVENT_CONSUMER = outboundEvent -> {
    };
    private final ConnectionSource connectionSource;
    private MetricsAdapter metricsAdapter = NOOP_METRICS;
    private EventConsumer outboundEventConsumer = NOOP_EVENT_CONSUMER;
    private OutboxConfig config = DEFAULT_CONFIG;

    private OutboxBuilder(ConnectionSource connectionSource)
    {
        // A null source fails here, at creation, rather than later when the outbox first needs a
        // connection.
        requireNonNull(connectionSource);
        this.connectionSource = connectionSource;
    }

    /**
     * Creates a builder for an outbound buffer, autodetecting the type of the database being used.
     *
     * <p>It will save events for further processing and send them in the background.</p>
     * <p>Following database types are supported: MySQL, MSSQL, PostgreSQL and Oracle.</p>
     *
     * <p>Outbound events will be consumed by a no-op consumer, it is required to set the actual consumer before
     * building the outbox.
     * @param connectionSource a source for connections to a db, required.
     * @return the builder.
     */
    public static OutboxBuilder forAutodetectedDb(ConnectionSource connectionSource) {
        return new OutboxBuilder(connectionSource);
    }

    /**
     * Sets the consumer of outbound events.
     *
     * @param outboundEventConsumer the consumer of outbound events, required.
     * @return the builder.
     */
    public OutboxBuilder withOutboundEventConsumer(EventConsumer outboundEventConsumer)
    {
        this.outboundEventConsumer = requireNonNull(outboundEventConsumer);
        return this;
    }

    /**
     * Sets an adapter for recording various metrics.
     *
     * <p>By default metrics are no-op.</p>
     *
     * @param metricsAdapter an adapter for recording metrics, required.
     * @return the builder.
     */
    public OutboxBuilder withMetricsAdapter(MetricsAdapter metricsAdapter) {
        this.metricsAdapter = requireNonNull(metricsAdapter);
        return this;
    }

    /**
     * Sets the configuration for running the outbox.
     *
     * <p>By default some sane defaults are used.</p>
     *
     * @param config the configuration, required.
     * @return the builder.
     */
    public OutboxBuilder withConfig(OutboxConfig config) {
        this.config = requireNonNull(config);
        return this;
    }

    /**
     * Build the outbound buffer ready to be started and then used for sending events.
     * The outbox buffer must be specifically stopped when no longer in use otherwise some of the worker threads
     * launched in the background will survive and keep running.
     *
     * <p>After the outbox buffer is stopped it cannot be restarted any more, a new instance must be created by using
     * {@link #build()} method.</p>
     *
     * @return the outbound buffer ready to be started.
     */
    public Outbox build()
    {
        // The outbox receives a factory rather than a finished EventTableOutbox. The event table
        // is passed in to that factory.
        return new AutodetectDbOutbox(connectionSource, this::createEventTableOutbox);
    }

    /**
     * Each call builds a new processor and worker. These share the given table, connection source,
     * metrics adapter and config with the returned outbox.
     */
    private EventTableOutbox createEventTableOutbox(EventTable eventTable)
    {
        EventProcessor eventProcessor = new DefaultEventProcessor(
            eventTable,
            connectionSource,
            outboundEventConsumer,
            metricsAdapter,
            config);
        OutboxWorker outboxWorker = new OutboxWorker(eventProcessor);

        return new EventTableOutbox(
            eventTable,
            outboxWorker,
            connectionSource,
            metricsAdapter,
            config
        );
    }
}

/*
 * Drains the outbox table in batches: each processEvents call opens a non-transactional
 * connection, refreshes queue statistics when they are stale, and fetches up to the configured
 * limit of events. It then hands the events one by one to the outbound consumer, and deletes and
 * commits the ones that were consumed. The returned Duration is the wait before the next call and
 * depends on the outcome: no events, a full batch, or a SQL failure before or after getting a
 * connection. A consumer's RuntimeException propagates instead. Per-event and per-batch timings go
 * to the metrics adapter.
 */
package org.alfresco.event.outbox;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default EventProcessor. Processes events in batch.
 * <p>
 * Provides events to be sent to outbound channel along with necessary metrics.
 */
class DefaultEventProcessor implements EventProcessor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEventProcessor.class);

    private final EventTable eventTable;
    private final ConnectionSource connectionSource;
    private final EventConsumer outboundEventConsumer;
    private final MetricsAdapter metricsAdapter;
    private final OutboxConfig config;
    /**
     * Null until the first stats computation, so getStats can return null; it is replaced only by
     * compareAndSet.
     */
    private final AtomicReference<EventTableStats> latestTableStats = new AtomicReference<>();

    public DefaultEventProcessor(EventTable eventTable, ConnectionSource connectionSource,
            EventConsumer outboundEventConsumer, MetricsAdapter metricsAdapter, OutboxConfig config)
    {
        this.eventTable = eventTable;
        this.connectionSource = connectionSource;
        this.outboundEventConsumer = outboundEventConsumer;
        this.metricsAdapter = metricsAdapter;
        this.config = config;
    }

    @Override
    public EventTableStats getStats()
    {
        return latestTableStats.get();
    }

    @Override
    public Duration processEvents()
    {
        LOGGER.debug("Processing events.");
        Instant processingStart = Instant.now();

        boolean batchProcessedSuccessfully = false;
        // Separates a failure to obtain the connection from a later SQL failure, since each gets
        // its own retry delay.
        boolean connectionEstablishedSuccessfully = false;

        try (Connection connection = connectionSource.getNonTxBoundConnection())
        {
            connectionEstablishedSuccessfully = true;

            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            // Stats are read in autocommit mode, so that query is not part of the fetch-and-delete
            // transaction opened by the following setAutoCommit(false).
            connection.setAutoCommit(true);

            computeStatsIfNeeded(connection);

            connection.setAutoCommit(false);

            List<InternalEvent> events = eventTable.fetchEvents(connection, config.getFetchLimit());
            if (events.isEmpty())
            {
                batchProcessedSuccessfully = true;
                return config.getProcessingDelayWhenNoEvents();
            }
            List<Long> processedEventIds = new ArrayList<>(events.size());
            // If event 3 of 5 throws, ids 1 and 2 are deleted and committed in the finally block
            // and the exception still propagates; events 3 to 5 stay in the table for the next
            // call. If the first event throws, nothing is deleted and the transaction is rolled
            // back. The batch is reported as successful whenever at least one event was deleted.
            try
            {
                for (InternalEvent event : events)
                {
                    process(event);
                    processedEventIds.add(event.id());
                }
            }
            catch (RuntimeException e)
            {
                LOGGER.warn("Failed to process single event ({}: {}). Will retry.", e.getClass().getName(), e.getMessage());
                LOGGER.debug("Single event processing failure.", e);
                throw e;
            }
            finally
            {
                // Delete the events that have been processed so far
                if (!processedEventIds.isEmpty())
                {
                    eventTable.deleteEvents(connection, processedEventIds);
                    connection.commit();
                    batchProcessedSuccessfully = true;
                }
                else
                {
                    //The processing of the events failed, rollback the tx to free the locks on the DB
                    connection.rollback();
                }
            }
        }
        catch (SQLException e)
        {
            LOGGER.debug("Processing failure.", e);
            if (connectionEstablishedSuccessfully)
            {
                LOGGER.warn("Failed to process events ({}: {}). Will retry.", e.getClass().getName(), e.getMessage());
                return config.getProcessingDelayWhenSqlExceptionIsThrown();
            }
            else
            {
                LOGGER.warn("Failed to establish connection to process events ({}: {}). Will retry.", e.getClass().getName(),
                        e.getMessage());
                return config.getProcessingDelayWhenSqlExceptionIsThrownWhenGettingConnection();
            }
        }
        finally
        {
            MetricsAdapter.MetricId metric = batchProcessedSuccessfully ? Metrics.BATCH_PROCESSED_SUCCESS : Metrics.BATCH_PROCESSED_FAILURE;
            metricsAdapter.report(metric, Duration.between(processingStart, Instant.now()));
        }

        // Reached only after a non-empty batch was fully consumed and committed.
        return config.getProcessingDelayWhenAtLeastOneEventWasSuccessfullyProcessed();
    }

    private void process(InternalEvent event)
    {
        Instant start = Instant.now();
        // Starts as failed, so any throwable from the consumer, not only a RuntimeException, is
        // reported as a failure before it propagates.
        boolean failed = true;
        try
        {
            outboundEventConsumer.consume(Event.from(event));
            failed = false;
        }
        finally
        {
            MetricsAdapter.MetricId metric = failed ? Metrics.EVENT_PROCESSED_FAILURE : Metrics.EVENT_PROCESSED_SUCCESS;
            metricsAdapter.report(metric, Duration.between(start, Instant.now()));
        }
    }

    private void computeStatsIfNeeded(Connection connection)
            throws SQLException
    {
        EventTableStats currentStats = latestTableStats.get();
        if (currentStats == null || areExpired(currentStats))
        {
            EventTableStats newStats = eventTable.getStats(connection);
            // Only the thread that replaces the exact snapshot it read reports queue size and lag,
            // so concurrent refreshes report once.
            if (latestTableStats.compareAndSet(currentStats, newStats))
            {
                metricsAdapter.report(Metrics.QUEUE_SIZE, newStats.size());
                metricsAdapter.report(Metrics.QUEUE_LAG, newStats.lag().toMillis());
            }
        }
    }

    private boolean areExpired(EventTableStats currentStats)
    {
        // With a 60 s interval, stats collected 90 s ago fall before now minus 60 s and are
        // expired; stats 30 s old are kept.
        Instant statsExpiryTime = Instant.now().minus(config.getQueueStatsReportingInterval());
        return currentStats.collectedAt().isBefore(statsExpiryTime);
    }
}

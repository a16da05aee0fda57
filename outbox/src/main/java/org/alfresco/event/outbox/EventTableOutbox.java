package org.alfresco.event.outbox;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outbox implementation which stores {@link Event}, transaction wise in the database outbox table and
 * then publishes them in batch using seperate processing logic - see {@link EventProcessor}.
 * <p>
 * Implementation is not checking the transaction state. <br>
 * Its behavior consists of two independent parts:
 * <li>{@link #getInboundEventConsumer()} which stores event in DB outbox table.</li>
 * <li>{@link EventProcessor#processEvents()} which processes events in batch.</li>
 */
class EventTableOutbox implements Outbox
{

    private static final Logger LOGGER = LoggerFactory.getLogger(EventTableOutbox.class);

    private final EventTable eventTable;
    private final ConnectionSource connectionSource;
    private final MetricsAdapter metricsAdapter;
    /**
     * Set once the table is confirmed and never reset, so later calls skip the database check.
     */
    private final AtomicBoolean isSchemaUpToDate = new AtomicBoolean();
    private final OutboxWorker worker;
    private final OutboxConfig config;

    /**
     * Creates EventTableOutbox which controls behaviour of its worker.
     *
     * @param eventTable       DB table used to store events.
     * @param outboxWorker     worker which manages processing of database event table.
     * @param connectionSource provides connection to hosted database.
     * @param metricsAdapter   Reports outbox metrics.
     * @param config           outbox configuration.
     */
    public EventTableOutbox(EventTable eventTable, OutboxWorker outboxWorker, ConnectionSource connectionSource,
            MetricsAdapter metricsAdapter, OutboxConfig config)
    {
        this.eventTable = Objects.requireNonNull(eventTable);
        this.worker = Objects.requireNonNull(outboxWorker);
        this.connectionSource = Objects.requireNonNull(connectionSource);
        this.metricsAdapter = Objects.requireNonNull(metricsAdapter);
        this.config = Objects.requireNonNull(config);
    }

    @Override
    public void start()
    {
        // Makes sure the table exists before the worker starts processing it.
        ensureSchemaIsUpToDate();
        worker.start();
    }

    @Override
    public void shutdown()
    {
        worker.stop();
    }

    /**
     * @return Consumer which stores {@link Event} into outbox event table.
     * Implementation uses ongoing database transaction to store event when one is available.
     */
    @Override
    public EventConsumer getInboundEventConsumer()
    {
        return this::storeEvent;
    }

    /**
     * Provides stats for current event process
     * <p>
     * Only for use within the package. This provides visibility to the
     * testing classes.
     *
     * @return stats for current event process
     */
    EventTableStats getStats()
    {
        return worker.getStats();
    }

    private void storeEvent(Event event)
    {
        worker.ensureWorkerIsInDesiredState();

        // After the first success this is only a flag read. Until then, every store may check for
        // the table or create it.
        ensureSchemaIsUpToDate();

        InternalEvent eventToStore = event.toInternalEvent();

        Instant start = Instant.now();
        boolean eventStored = false;
        try
        {
            // A transaction-bound connection is not closed here, so the insert commits or rolls
            // back with the caller's transaction. Otherwise a new connection is opened and closed
            // around the insert.
            if (connectionSource.isTxBoundConnectionAvailable())
            {
                LOGGER.debug("Using Transaction bound connection for storing event.");
                storeEvent(connectionSource.getTxBoundConnection(), eventToStore);
            }
            else
            {
                LOGGER.debug("No Transaction bound connection available. New connection will be obtained.");
                try (Connection connection = connectionSource.getNonTxBoundConnection())
                {
                    storeEvent(connection, eventToStore);
                }
            }
            eventStored = true;
        }
        catch (SQLException e)
        {
            LOGGER.debug("Failed to insert {}", eventToStore, e);
            // Only SQLException is wrapped. The OutboxException from a rejected insert passes
            // through unchanged.
            throw new OutboxException("Failed to insert `%s`.".formatted(eventToStore), e);
        }
        finally
        {
            // The failure metric covers both SQL errors and rejected inserts.
            metricsAdapter.report(eventStored ? Metrics.EVENT_STORED_SUCCESS : Metrics.EVENT_STORED_FAILURE,
                    Duration.between(start, Instant.now()));
        }
    }

    private void storeEvent(Connection connection, InternalEvent eventToStore)
            throws SQLException
    {
        if (!eventTable.insertEvent(connection, eventToStore))
        {
            LOGGER.debug("Failed to insert {}", eventToStore);
            throw new OutboxException("Failed to insert `%s`.".formatted(eventToStore));
        }
    }

    private void ensureSchemaIsUpToDate()
    {
        if (isSchemaUpToDate.get())
        {
            return;
        }

        // Example: a value of 3 allows at most 3 check-or-create rounds. A value of 0 or less
        // skips the loop and throws at once.
        int remainingAttempts = config.getSchemaCreationMaxAttempts();
        // Post-decrement, so inside the loop the value counts the attempts left after the current
        // one.
        while (remainingAttempts-- > 0)
        {
            try
            {
                try (Connection connection = connectionSource.getNonTxBoundConnection())
                {
                    if (eventTable.isSchemaUpToDate(connection))
                    {
                        LOGGER.info("Schema is up to date.");
                        isSchemaUpToDate.set(true);
                        return;
                    }
                }

                // After creating the table the loop checks again, so creation only counts once a
                // later attempt confirms it. With a single attempt and no table, the table is
                // created and the method still throws below.
                LOGGER.info("Trying to make schema up to date.");
                try (Connection connection = connectionSource.getNonTxBoundConnection())
                {
                    eventTable.tryToMakeSchemaUpToDate(connection);
                    LOGGER.info("Schema has been updated.");
                }
            }
            catch (SQLException e)
            {
                // The next attempt starts immediately, with no delay.
                if (remainingAttempts > 0)
                {
                    LOGGER.warn("Failed make schema up to date. Remaining retry attempts #{}.", remainingAttempts, e);
                }
                else
                {
                    LOGGER.warn("Failed make schema up to date. No more attempts will be taken.", e);
                    throw new OutboxException("Failed make schema up to date.", e);
                }
            }
        }
        // Reached when no attempt confirmed the table, including when the last attempt created it.
        throw new OutboxException("Failed to make schema up to date.");
    }
}

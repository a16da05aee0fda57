/*
 * Tests storing, delivery, retry, transactions, metrics and shutdown against real PostgreSQL and
 * MariaDB servers, each reached over JDBC with defaults that system properties can override. Each
 * test builds an outbox through OutboxBuilder.forAutodetectedDb, with an outbound consumer that
 * records event data and an adapter that records metric names. Delivery runs on the outbox's own
 * thread, so the tests poll with awaitTrue and do not assert at once. Each TestConnectionSource
 * drops the outbox table when it is created, so every run starts without leftover events.
 */
package org.alfresco.event.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The outbox's jobs through OutboxBuilder, on the PostgreSQL and MariaDB servers that
 * .ci/databases starts. Each database's JDBC URL, user and password come from the system
 * properties {@code <database>.url}, {@code <database>.user} and {@code <database>.password}.
 */
class OutboxDatabaseTest
{
    /**
     * The outbox's thread writes to this list while the test thread reads it, so a copy-on-write
     * list is used.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final RecordingMetrics metrics = new RecordingMetrics();
    /**
     * Set by each test and shut down after it, so no worker carries on into the next test.
     */
    private Outbox outbox;

    @AfterEach
    void shutdownOutbox()
    {
        if (outbox != null)
        {
            outbox.shutdown();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb"})
    void deliversStoredEventsInOrderAndEmptiesTheTable(String database)
            throws Exception
    {
        TestConnectionSource source = new TestConnectionSource(database);
        startOutbox(source);

        for (String data : List.of("first", "second", "third"))
        {
            outbox.getInboundEventConsumer().consume(Event.from(data));
        }

        // Delivery happens on another thread, so the test waits for all three events before it
        // checks their order.
        awaitTrue(() -> received.size() == 3);
        assertEquals(List.of("first", "second", "third"), received);
        // The rows are deleted only after delivery, so this can still take a moment once all three
        // have arrived.
        awaitTrue(() -> source.countEvents() == 0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb"})
    void storesWithinTheCallersTransaction(String database)
            throws Exception
    {
        TestConnectionSource source = new TestConnectionSource(database);
        startOutbox(source);

        try (Connection transaction = source.getNonTxBoundConnection())
        {
            // With auto-commit off, this connection stands in for a caller's open transaction.
            transaction.setAutoCommit(false);
            // Once this is set, isTxBoundConnectionAvailable returns true, so consume stores its
            // events on this connection and not on one of its own.
            source.txBoundConnection = transaction;
            outbox.getInboundEventConsumer().consume(Event.from("rolled back"));
            // The rollback discards the first row, so the worker never sees that event.
            transaction.rollback();
            outbox.getInboundEventConsumer().consume(Event.from("committed"));
            transaction.commit();
        }

        awaitTrue(() -> received.contains("committed"));
        // Only the committed event arrives.
        assertEquals(List.of("committed"), received);
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb"})
    void retriesTheEventWhoseConsumerFailedAndThoseAfterIt(String database)
            throws Exception
    {
        List<String> attempts = new CopyOnWriteArrayList<>();
        AtomicBoolean failed = new AtomicBoolean();
        TestConnectionSource source = new TestConnectionSource(database);
        outbox = OutboxBuilder.forAutodetectedDb(source)
                .withMetricsAdapter(metrics)
                .withOutboundEventConsumer(event -> {
                    attempts.add(event.getEventData());
                    // getAndSet makes only the first attempt at b fail, so the retry succeeds.
                    if (event.getEventData().equals("b") && !failed.getAndSet(true))
                    {
                        throw new IllegalStateException("fails once");
                    }
                })
                .build();
        // The events wait in the table until the worker starts, so one fetch takes them all.
        for (String data : List.of("a", "b", "c"))
        {
            outbox.getInboundEventConsumer().consume(Event.from(data));
        }
        // Starting the worker only after the three inserts puts them all in one batch.
        outbox.start();

        awaitTrue(() -> attempts.size() == 4 && source.countEvents() == 0);
        // a is delivered once and not sent again. b fails, is retried and then succeeds, and c is
        // attempted only after that.
        assertEquals(List.of("a", "b", "b", "c"), attempts);
        // The failed attempt is reported with the tag success=false.
        assertTrue(metrics.reported.contains("outbox-event-processed{success=false}"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb"})
    void reportsMetricsWithTheirTagsToTheCallersAdapter(String database)
            throws Exception
    {
        startOutbox(new TestConnectionSource(database));
        outbox.getInboundEventConsumer().consume(Event.from("measured"));

        awaitTrue(() -> metrics.reported.contains("outbox-batch-processed{success=true}")
                && received.contains("measured"));
        // Tags print in map form, so a metric reported with no tags is recorded as its name
        // followed by {}.
        assertTrue(metrics.reported.containsAll(List.of("outbox-queue-size{}", "outbox-queue-lag{}",
                "outbox-event-stored{success=true}", "outbox-event-processed{success=true}")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb"})
    void eventsStoredAfterShutdownWaitInTheTable(String database)
            throws Exception
    {
        TestConnectionSource source = new TestConnectionSource(database);
        startOutbox(source);
        outbox.getInboundEventConsumer().consume(Event.from("before"));
        awaitTrue(() -> received.contains("before"));

        // After shutdown, consume still stores events, but nothing delivers them.
        outbox.shutdown();
        outbox.getInboundEventConsumer().consume(Event.from("after"));
        // Half a second gives a worker that was still running time to pick up the event, so the
        // checks below would catch it.
        Thread.sleep(500);

        assertEquals(List.of("before"), received);
        // The earlier event has been delivered and deleted, so the single row left is the one
        // stored after shutdown.
        assertEquals(1, source.countEvents());
    }

    private void startOutbox(ConnectionSource source)
    {
        outbox = OutboxBuilder.forAutodetectedDb(source)
                .withMetricsAdapter(metrics)
                .withOutboundEventConsumer(event -> received.add(event.getEventData()))
                .build();
        outbox.start();
    }

    private static void awaitTrue(BooleanSupplier condition)
            throws InterruptedException
    {
        // The test polls every 20 ms and fails once 20 seconds have passed without the condition
        // holding.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean())
        {
            assertTrue(System.nanoTime() < deadline, "condition not met in time");
            Thread.sleep(20);
        }
    }

    /**
     * Records each reported metric as its name followed by its tags.
     */
    private static class RecordingMetrics implements MetricsAdapter
    {
        final List<String> reported = new CopyOnWriteArrayList<>();

        @Override
        public void report(MetricId metricId, Duration duration)
        {
            // Both overloads record the same text, for example
            // outbox-event-processed{success=false}, so durations and values are checked only by
            // name and tags.
            reported.add(metricId.getName() + metricId.getTags());
        }

        @Override
        public void report(MetricId metricId, long value)
        {
            reported.add(metricId.getName() + metricId.getTags());
        }
    }

    /**
     * Connections from DriverManager; a test sets {@link #txBoundConnection} to stand for the
     * caller's transaction. The outbox table is dropped on creation, so each test starts without
     * it.
     */
    private static class TestConnectionSource implements ConnectionSource
    {
        private final String url;
        private final String user;
        private final String password;
        /**
         * volatile, so a connection set by one thread is visible to reads from any other.
         */
        volatile Connection txBoundConnection;

        TestConnectionSource(String database)
                throws SQLException
        {
            int port = database.equals("postgresql") ? 5432 : 3306;
            url = System.getProperty(database + ".url", "jdbc:%s://localhost:%d/outbox".formatted(database, port));
            user = System.getProperty(database + ".user", "outbox");
            password = System.getProperty(database + ".password", "outbox");
            try (Connection connection = getNonTxBoundConnection(); Statement statement = connection.createStatement())
            {
                // Dropping the table removes rows left by an earlier test, so countEvents sees
                // only this test's events.
                statement.execute("DROP TABLE IF EXISTS aeo_event_outbox_v1");
            }
        }

        /**
         * Any SQLException is rethrown unchecked, so this method can be called inside a
         * BooleanSupplier lambda.
         */
        long countEvents()
        {
            try (Connection connection = getNonTxBoundConnection();
                    ResultSet rs = connection.createStatement().executeQuery("SELECT count(*) FROM aeo_event_outbox_v1"))
            {
                rs.next();
                return rs.getLong(1);
            }
            catch (SQLException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isTxBoundConnectionAvailable()
        {
            return txBoundConnection != null;
        }

        @Override
        public Connection getTxBoundConnection()
        {
            return txBoundConnection;
        }

        @Override
        public Connection getNonTxBoundConnection()
                throws SQLException
        {
            // Each call opens a new connection, and closing it is up to the caller.
            return DriverManager.getConnection(url, user, password);
        }
    }
}

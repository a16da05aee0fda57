/*
 * Defers choosing a database-specific event table until the first call to start, shutdown or
 * getInboundEventConsumer, each of which delegates to one lazily built EventTableOutbox. That
 * first call opens a non-transactional connection, matches the database product name against known
 * engines, and passes the resulting EventTable to the supplied creator function. The created
 * outbox is cached in an atomic reference shared by all callers. Detection runs again on later
 * calls only while no outbox has been stored, for example after a failed detection.
 */
package org.alfresco.event.outbox;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * This class wraps {@link EventTableOutbox} with the difference that, instead of
 * receiving its target implementation in the constructor, the target outbox is detected and instantiated lazily based on
 * detected database type.
 * Should the detection fail (as it has to be done at runtime), all methods will throw an exception.
  */
class AutodetectDbOutbox implements Outbox
{
    /**
     * Stays null until a detection succeeds; once set it never changes.
     */
    private final AtomicReference<EventTableOutbox> targetOutbox = new AtomicReference<>();
    private final ConnectionSource connectionSource;
    private final Function<EventTable, EventTableOutbox> outboxCreator;

    AutodetectDbOutbox(ConnectionSource connectionSource, Function<EventTable, EventTableOutbox> outboxCreator)
    {
        this.connectionSource = Objects.requireNonNull(connectionSource);
        this.outboxCreator = Objects.requireNonNull(outboxCreator);
    }

    @Override
    public void start()
    {
        getTargetOutbox().start();
    }

    @Override
    public void shutdown()
    {
        getTargetOutbox().shutdown();
    }

    @Override
    public EventConsumer getInboundEventConsumer()
    {
        return getTargetOutbox().getInboundEventConsumer();
    }

    /**
     * Threads racing here may each detect and create an outbox, but only the first compareAndSet
     * stores its instance; the others return that stored one, so every delegate call reaches the
     * same target. A detection failure throws before anything is stored.
     */
    private EventTableOutbox getTargetOutbox()
    {
        EventTableOutbox current = targetOutbox.get();
        if (current != null)
        {
            return current;
        }

        EventTable eventTable = detectDb();

        EventTableOutbox newOutbox = outboxCreator.apply(eventTable);

        if (targetOutbox.compareAndSet(null, newOutbox))
        {
            return newOutbox;
        }

        return targetOutbox.get();
    }

    private EventTable detectDb()
    {
        // The connection is used only to read metadata and is closed before returning. A
        // SQLException from opening it or from reading metadata is wrapped in an OutboxException.
        try (Connection connection = connectionSource.getNonTxBoundConnection())
        {
            DatabaseMetaData metadata = connection.getMetaData();

            // Checks run in this order on the product name lowercased with Locale.ROOT, and the
            // first match wins; MariaDB shares the MySQL table. A null product name matches
            // nothing and reaches the exception below.
            if (isPostgreSQL(metadata))
            {
                return new PostgresEventTable();
            }

            if (isMySQL(metadata))
            {
                return new MySQLEventTable();
            }

            if (isMariaDB(metadata))
            {
                return new MySQLEventTable();
            }

            if (isOracleDB(metadata))
            {
                return new OracleEventTable();
            }

            if (isMSSQL(metadata))
            {
                return new MSSQLEventTable();
            }

            throw new OutboxException("Unable to detect database type (%s).".formatted(metadata.getDatabaseProductName()));
        }
        catch (SQLException e)
        {
            throw new OutboxException("Failed to detect database type.", e);
        }
    }

    private boolean isMSSQL(DatabaseMetaData metadata)
            throws SQLException
    {
        String productName = metadata.getDatabaseProductName();
        return productName != null && productName.toLowerCase(Locale.ROOT).contains("sql server");
    }

    private boolean isOracleDB(DatabaseMetaData metadata)
            throws SQLException
    {
        String productName = metadata.getDatabaseProductName();
        return productName != null && productName.toLowerCase(Locale.ROOT).contains("oracle");
    }

    private boolean isMariaDB(DatabaseMetaData metadata)
            throws SQLException
    {
        String productName = metadata.getDatabaseProductName();
        return productName != null && productName.toLowerCase(Locale.ROOT).contains("mariadb");
    }

    private boolean isPostgreSQL(DatabaseMetaData metadata)
            throws SQLException
    {
        String productName = metadata.getDatabaseProductName();
        return productName != null && productName.toLowerCase(Locale.ROOT).contains("postgre");
    }

    private boolean isMySQL(DatabaseMetaData metadata)
            throws SQLException
    {
        String productName = metadata.getDatabaseProductName();
        return productName != null && productName.toLowerCase(Locale.ROOT).contains("mysql");
    }
}

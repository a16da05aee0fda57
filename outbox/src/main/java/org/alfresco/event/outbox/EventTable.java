package org.alfresco.event.outbox;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracts DB specifics of operations on outbox event table.
 * First, DB schema is validated and if something is wrong schema is created.
 * To prepare all SQL Statement 'prepare' methods are needed to be implemented
 * as each database data types naming.
 */
abstract class EventTable
{
    private static final String SQL_PLACEHOLDER = "?";

    /**
     * To avoid logger field multiplication between parent and implementation classes
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EventTable.class);

    /**
     * Checks if Outbox event table exist in DB schema.
     *
     * @param connection to query is table exist.
     * @return {@code true} if table exists.
     * @throws SQLException in case if something went wrong during schema verification.
     * @throws OutboxException when more than one outbox tables found.
     */
    public boolean isSchemaUpToDate(Connection connection)
            throws SQLException
    {
        // JDBC treats the table name as a pattern in which "_" matches any single character, so
        // more than one row can come back.
        try (ResultSet rs = connection.getMetaData()
                .getTables(connection.getCatalog(), connection.getSchema(), getTableName(), null))
        {
            if (rs.next())
            {
                // A second row makes the name ambiguous, so the check fails instead of picking
                // one.
                if (rs.next())
                {
                    LOGGER.error("More than one outbox table `{}` has been found.", getTableName());
                    throw new OutboxException("More than one outbox table has been found.");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Creates Outbox event table in DB schema.
     *
     * @param connection to use for outbox event table creation.
     * @throws SQLException in case if something went wrong during table creation.
     */
    public void tryToMakeSchemaUpToDate(Connection connection)
            throws SQLException
    {
        SqlStatement createStatement = getCreateTableStatement();
        createStatement.execute(connection, s -> {
            LOGGER.info("Creating outbox table `{}`.", getTableName());
            s.executeUpdate();
            LOGGER.info("Outbox table has been created.");
            return null;
        });
    }

    /**
     * Inserts {@link InternalEvent} into Outbox table.
     *
     * @param connection to use for event insertion.
     * @param event      to be inserted.
     * @return {@code true} if insertion was successful.
     * @throws SQLException in case if event insertion failed.
     */
    public boolean insertEvent(Connection connection, InternalEvent event)
            throws SQLException
    {
        SqlStatement insertStatement = getInsertEventStatement(event);
        // Counts as stored only when exactly one row is affected.
        return insertStatement.execute(connection, s -> s.executeUpdate() == 1);
    }

    /**
     * Fetches {@link InternalEvent}s from Outbox table.
     * Note that outbox fetch behaviour depend on underlying installed database.
     *
     * @param connection   connection to use for fetching {@link InternalEvent}s.
     * @param fetchLimit   maximum number of events to fetch.
     * @return list of fetched Events never {@code null}.
     * @throws SQLException in case of fetch error.
     */
    public List<InternalEvent> fetchEvents(Connection connection, int fetchLimit)
            throws SQLException
    {
        // Zero or a negative limit throws IllegalArgumentException before any SQL is built.
        requireValidFetchLimit(fetchLimit);
        SqlStatement fetchStatement = getFetchEventsStatement(fetchLimit);

        return fetchStatement.execute(connection, s -> {
            try (ResultSet rs = s.executeQuery())
            {
                // Initial capacity is capped at 1024 so a large limit does not preallocate a large
                // list. The list still grows past it.
                List<InternalEvent> result = new ArrayList<>(Math.min(fetchLimit, 1024));
                while (rs.next())
                {
                    long eventId = rs.getLong(getIdColumnName());
                    Instant receivedTime = rs.getTimestamp(getReceivedAtColumnName()).toInstant();
                    String eventData = rs.getString(getEventDataColumnName());
                    result.add(new InternalEvent(eventId, receivedTime, eventData));
                }
                return result;
            }
        });
    }

    /**
     * Deletes {@link InternalEvent}s with given IDs from Outbox table.
     *
     * @param connection connection to use for deletion.
     * @param ids        IDs to be deleted.
     * @return count of deleted events.
     * @throws SQLException in case of deletion error.
     */
    public long deleteEvents(Connection connection, List<Long> ids)
            throws SQLException
    {
        SqlStatement deleteStatement = getDeleteEventsStatement(connection, ids);
        return deleteStatement.execute(connection, PreparedStatement::executeLargeUpdate);
    }

    /**
     * Retrieve simple Outbox status.
     *
     * @param connection connection to use for statistics retrieve.
     * @return {@link EventTableStats} data if any or zero data.
     * @throws SQLException in case of retrieve error.
     */
    public EventTableStats getStats(Connection connection)
            throws SQLException
    {
        SqlStatement statsStatement = getStatsStatement();
        return statsStatement.execute(connection, s -> {
            try (ResultSet rs = s.executeQuery())
            {
                // With no result row, the stats are size 0 and zero lag.
                if (!rs.next())
                {
                    return new EventTableStats(Instant.now(), 0, Duration.ZERO);
                }

                long size = rs.getLong(1);
                Timestamp oldestEventReceiveTime = rs.getTimestamp(2); // might be null
                // A null oldest time gives zero lag. Otherwise lag is measured against the current
                // time.
                return new EventTableStats(Instant.now(), size,
                        Optional.ofNullable(oldestEventReceiveTime)
                                .map(Timestamp::toInstant)
                                .map(i -> Duration.between(i, Instant.now()))
                                .orElse(Duration.ZERO));
            }
        });
    }

    /**
     * Binds one placeholder per id with 1-based indexes. Example: ids [7, 9] turn the tag into
     * "?,?" and bind 7 to parameter 1 and 9 to parameter 2. Every occurrence of the tag is
     * replaced, so the template must contain it once, or there are more placeholders than bound
     * values.
     */
    protected SqlStatement prepareStatementForMultipleParams(List<Long> ids, String sqlTemplate, String tagToReplace)
    {
        // enumerate ids, one placeholder each
        SqlStatement.StatementPreparer[] preparersArray = IntStream.range(0, ids.size())
                .mapToObj(index -> (SqlStatement.StatementPreparer) s -> s.setLong(index + 1, ids.get(index)))
                .toArray(SqlStatement.StatementPreparer[]::new);

        String statementString = prepareSQLTemplateWithQuestionMarks(sqlTemplate, tagToReplace, ids.size());
        return SqlStatement.create(statementString, preparersArray);
    }

    /**
     * Runs action on consecutive views of ids, each of at most batchSize, and sums the results.
     * Example: 5 ids with batch size 2 give sizes 2, 2 and 1. An empty list never calls action and
     * returns 0.
     */
    protected long divideIntoBatchesAndExecute(List<Long> ids, int batchSize, SQLFunction<List<Long>, Long> action)
            throws SQLException
    {
        if (batchSize <= 0)
        {
            throw new IllegalArgumentException("Batch size must be positive" + batchSize);
        }

        long totalCount = 0L;

        for (int index = 0; index < ids.size(); index += batchSize)
        {
            int end = Math.min(index + batchSize, ids.size());
            List<Long> batch = ids.subList(index, end);
            totalCount += action.apply(batch);
        }

        return totalCount;
    }

    /**
     * Example: count 3 gives "?,?,?" and count 0 gives an empty string. Pattern.quote makes the
     * tag literal. The replacement holds only "?" and ",", so replaceAll's "$" and "\" handling is
     * never triggered.
     */
    protected String prepareSQLTemplateWithQuestionMarks(String sqlTemplate, String tagToReplace, int questionMarkCount)
    {
        Objects.requireNonNull(sqlTemplate, "SQL template must not be null");
        Objects.requireNonNull(tagToReplace, "Tag to replace must not be null");

        if (questionMarkCount < 0)
        {
            throw new IllegalArgumentException("Question Marks Count must not be negative" + questionMarkCount);
        }

        // Join with commas
        String questionMarks = String.join(",", Collections.nCopies(questionMarkCount, SQL_PLACEHOLDER));

        // Replace the tag inside the SQL template
        return sqlTemplate.replaceAll(Pattern.quote(tagToReplace), questionMarks);
    }

    /**
     * The table lookup uses this name, and fetchEvents reads columns by the names below, so the
     * fetch SQL must return columns with those names.
     */
    protected String getTableName()
    {
        return "aeo_event_outbox_v1";
    }

    protected String getIdColumnName()
    {
        return "id";
    }

    protected String getReceivedAtColumnName()
    {
        return "receivedAt";
    }

    protected String getEventDataColumnName()
    {
        return "event";
    }

    protected abstract SqlStatement getCreateTableStatement();

    protected abstract SqlStatement getInsertEventStatement(InternalEvent event);

    protected abstract SqlStatement getFetchEventsStatement(int fetchLimit);

    protected abstract SqlStatement getDeleteEventsStatement(Connection connection, List<Long> ids);

    protected abstract SqlStatement getStatsStatement();

    private static void requireValidFetchLimit(int fetchLimit)
    {
        if (fetchLimit <= 0)
        {
            throw new IllegalArgumentException("fetchLimit must be positive number.");
        }
    }

    /**
     * Unlike java.util.function.Function, this lets batch actions throw SQLException.
     */
    @FunctionalInterface
    protected interface SQLFunction<T, R>
    {
        R apply(T input)
                throws SQLException;
    }

    /**
     * Encapsulates Statement preparation details (i.e. adding data) and statement creation
     * (i.e. selection between {@link Connection#prepareStatement(String)} and
     * {@link Connection#prepareStatement(String, int)}.
     * Statement preparation can use additional data available in the context.
     */
    protected static class SqlStatement
    {
        private final String sql;
        private final List<StatementPreparer> preparers;

        private SqlStatement(String sql, List<StatementPreparer> preparers)
        {
            this.sql = sql;
            this.preparers = preparers;
        }

        static SqlStatement create(String sql, StatementPreparer... preparers)
        {
            // List.of copies the preparers and rejects a null array or null elements.
            return new SqlStatement(sql, List.of(preparers));
        }

        <T> T execute(Connection connection, StatementProcessor<T> statementProcessor)
                throws SQLException
        {
            // The statement is closed once the processor returns, so the processor must not keep
            // it or its result sets.
            try (PreparedStatement preparedStatement = createPreparedStatement(connection))
            {
                // Preparers run in the order they were given, before the processor sees the
                // statement.
                prepare(preparedStatement);
                return statementProcessor.process(preparedStatement);
            }
        }

        /**
         * Not private, so a subclass can use another prepareStatement variant.
         */
        PreparedStatement createPreparedStatement(Connection connection)
                throws SQLException
        {
            return connection.prepareStatement(sql);
        }

        private void prepare(PreparedStatement preparedStatement)
                throws SQLException
        {
            for (StatementPreparer p : preparers)
            {
                p.prepare(preparedStatement);
            }
        }

        @FunctionalInterface
        interface StatementPreparer
        {
            void prepare(PreparedStatement preparedStatement)
                    throws SQLException;
        }

        @FunctionalInterface
        private interface StatementProcessor<T>
        {
            T process(PreparedStatement preparedStatement)
                    throws SQLException;
        }
    }
}

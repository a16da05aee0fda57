/*
 * Builds the SQL Server statements for the outbox event table and hands them to the EventTable
 * base class as SqlStatement objects, each pairing a SQL string with binders for its positional
 * parameters. The SQL strings are formatted once per instance from the table and column names the
 * base class supplies. Deletes go through a batching helper with a limit of 2,000 ids per batch.
 */
package org.alfresco.event.outbox;

import static java.lang.String.format;

import static org.alfresco.event.outbox.EventTable.SqlStatement.create;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

class MSSQLEventTable extends EventTable {

    private final String createTableSql = format(
        "CREATE TABLE %s" +
            "(" +
            "%s BIGINT IDENTITY(1, 1) NOT NULL PRIMARY KEY, " +
            "%s DATETIME2 NOT NULL, " +
            "%s TEXT NOT NULL " +
            ")",
        getTableName(),
        getIdColumnName(),
        getReceivedAtColumnName(),
        getEventDataColumnName());

    private final String insertEventSql = format(
        "INSERT INTO %s(%s, %s) VALUES(?, ?)",
        getTableName(),
        getReceivedAtColumnName(),
        getEventDataColumnName());

    /**
     * TOP(?) takes the fetch limit as parameter 1. The ROWLOCK and UPDLOCK hints hold update locks
     * on the rows read until the transaction ends, so a concurrent fetch using the same hints
     * waits instead of taking the same oldest rows. Ordering by the identity id returns rows in
     * insertion order.
     */
    private final String fetchEventsSql = format("SELECT TOP(?) %s, %s, %s FROM %s WITH (ROWLOCK, UPDLOCK) " +
                                                 "ORDER BY %s ASC",
                                                 getIdColumnName(),
                                                 getReceivedAtColumnName(),
                                                 getEventDataColumnName(),
                                                 getTableName(),
                                                 getIdColumnName());

    private final String deleteEventsSql = format("DELETE FROM %s WHERE %s IN (:eventIds)",
                                                  getTableName(),
                                                  getIdColumnName());

    private final String statsSql = format("SELECT count(%s), min(%s) FROM %s", getIdColumnName(),
                                           getReceivedAtColumnName(), getTableName());

    /**
     * Upper bound on ids bound into one DELETE; SQL Server caps a single statement at 2,100
     * parameters.
     */
    private static final int MAX_PARAMETERS = 2_000;

    @Override
    public long deleteEvents(final Connection connection, final List<Long> eventIds) throws SQLException
    {
        // The ids and the limit go to the base batching helper. Each batch it passes to the
        // callback is deleted by the base deleteEvents on the same connection, and the returned
        // count is whatever the helper yields.
        return divideIntoBatchesAndExecute(eventIds,
                                           MAX_PARAMETERS,
                                           batch -> super.deleteEvents(connection, batch));
    }

    @Override
    protected SqlStatement getCreateTableStatement() {
        return create(createTableSql);
    }

    @Override
    protected SqlStatement getInsertEventStatement(InternalEvent event) {
        // The id column is left out because IDENTITY(1, 1) generates it; the receive time binds as
        // parameter 1 and the payload as parameter 2.
        return create(insertEventSql,
                      s -> s.setTimestamp(1, Timestamp.from(event.receivedTime())),
                      s -> s.setString(2, event.eventData())
        );
    }

    @Override
    protected SqlStatement getFetchEventsStatement(int fetchLimit)
    {
        return create(fetchEventsSql, s -> s.setInt(1, fetchLimit));
    }

    @Override
    protected SqlStatement getDeleteEventsStatement(final Connection connection, final List<Long> eventIds)
    {
        return prepareStatementForMultipleParams(eventIds, deleteEventsSql, ":eventIds");
    }

    @Override
    protected SqlStatement getStatsStatement()
    {
        return create(statsSql);
    }
}

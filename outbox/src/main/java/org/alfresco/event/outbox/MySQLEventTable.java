/*
 * Builds the MySQL statements for the outbox event table and returns them to the EventTable base
 * class as SqlStatement objects, each pairing a SQL string with binders for its positional
 * parameters. The SQL strings are formatted once per instance from the base class's table and
 * column names. Deletes are split through the base batching helper with at most 1,000 ids per
 * batch.
 */
package org.alfresco.event.outbox;

import static java.lang.String.format;

import static org.alfresco.event.outbox.EventTable.SqlStatement.create;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

class MySQLEventTable extends EventTable {

    private final String createTableSql = format(
        "CREATE TABLE %s" +
            "(" +
            "%s BIGINT PRIMARY KEY NOT NULL AUTO_INCREMENT, " +
            "%s DATETIME NOT NULL, " +
            "%s TEXT NOT NULL" +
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
     * LIMIT ? is the only placeholder, so the fetch limit binds as parameter 1. FOR UPDATE locks
     * the returned rows until the surrounding transaction commits or rolls back, keeping other
     * fetchers off them meanwhile.
     */
    private final String fetchEventsSql = format("SELECT %s, %s, %s FROM %s " +
                                                     "ORDER BY %s ASC LIMIT ? FOR UPDATE",
                                                 getIdColumnName(),
                                                 getReceivedAtColumnName(),
                                                 getEventDataColumnName(),
                                                 getTableName(),
                                                 getIdColumnName());

    private final String deleteEventsSql = format("DELETE FROM %s WHERE %s IN (:eventIds)",
                                                  getTableName(),
                                                  getIdColumnName());

    /**
     * On an empty table count returns 0 and min returns NULL, so callers reading the second column
     * must expect null.
     */
    private final String statsSql = format("SELECT count(%s), min(%s) FROM %s", getIdColumnName(),
                                           getReceivedAtColumnName(), getTableName());

    private static final int MAX_PARAMETERS = 1_000;

    @Override
    public long deleteEvents(final Connection connection, final List<Long> eventIds) throws SQLException
    {
        // Each batch the helper passes to the callback is deleted by the base deleteEvents on the
        // same connection; the count returned is the helper's result.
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
        // AUTO_INCREMENT fills the id, so only the receive time (parameter 1) and payload
        // (parameter 2) are bound.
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

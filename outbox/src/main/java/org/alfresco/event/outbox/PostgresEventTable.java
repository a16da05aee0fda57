/*
 * Builds the PostgreSQL statements for the outbox event table and returns them to the EventTable
 * base class as SqlStatement objects, each pairing a SQL string with binders for its positional
 * parameters. The SQL strings are formatted once per instance from the base class's table and
 * column names. Unlike the other event tables, deletes bind all ids as one array parameter, and
 * this class does not override deleteEvents to split them into batches.
 */
package org.alfresco.event.outbox;

import static java.lang.String.format;

import static org.alfresco.event.outbox.EventTable.SqlStatement.create;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

class PostgresEventTable extends EventTable {

    private final String createTableSql = format(
        "CREATE TABLE %s" +
            "(" +
            "%s BIGSERIAL PRIMARY KEY, " +
            "%s timestamp with time zone NOT NULL, " +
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
     * FOR UPDATE locks the returned rows until the transaction ends; LIMIT ? is parameter 1.
     */
    private final String fetchEventsSql = format("SELECT %s, %s, %s FROM %s " +
                                                 "ORDER BY %s ASC LIMIT ? FOR UPDATE",
                                                 getIdColumnName(),
                                                 getReceivedAtColumnName(),
                                                 getEventDataColumnName(),
                                                 getTableName(),
                                                 getIdColumnName());

    /**
     * ANY(?) takes one array parameter, so the number of ids does not change the number of bound
     * parameters.
     */
    private final String deleteEventsSql = format("DELETE FROM %s WHERE %s = ANY(?)",
                                                  getTableName(),
                                                  getIdColumnName());

    /**
     * On an empty table count returns 0 and min returns NULL.
     */
    private final String statsSql = format("SELECT count(%s), min(%s) FROM %s", getIdColumnName(),
                                           getReceivedAtColumnName(), getTableName());

    @Override
    protected SqlStatement getCreateTableStatement()
    {
        return create(createTableSql);
    }

    @Override
    protected SqlStatement getInsertEventStatement(InternalEvent event)
    {
        // BIGSERIAL fills the id; the receive time binds as parameter 1 and the payload as
        // parameter 2.
        return create(
            insertEventSql,
            s -> s.setTimestamp(1, Timestamp.from(event.receivedTime())),
            s -> s.setString(2, event.eventData()));
    }

    @Override
    protected SqlStatement getFetchEventsStatement(int fetchLimit)
    {
        return create(fetchEventsSql, s -> s.setInt(1, fetchLimit));
    }

    @Override
    protected SqlStatement getDeleteEventsStatement(final Connection connection, final List<Long> ids)
    {
        final Array array;
        try
        {
            // The array is built on the caller's connection before the statement is bound. An
            // empty id list gives an empty array, and ANY over an empty array matches no rows.
            array = connection.createArrayOf("bigint", ids.toArray(new Long[0]));
        }
        catch(SQLException e)
        {
            // This method declares no checked exceptions, so the SQLException is wrapped in a
            // RuntimeException.
            throw new RuntimeException("Postgres array creation failed", e);
        }
        return create(deleteEventsSql, s -> s.setArray(1, array));
    }

    @Override
    protected SqlStatement getStatsStatement()
    {
        return create(statsSql);
    }
}

/*
 * Builds the Oracle statements for the outbox event table and returns them to the EventTable base
 * class as SqlStatement objects, each pairing a SQL string with binders for its positional
 * parameters. The table name is upper-cased through an override, and because the SQL fields below
 * call getTableName() while the object is built, every statement uses that upper-cased name.
 * Deletes are split through the base batching helper with at most 1,000 ids per batch.
 */
package org.alfresco.event.outbox;

import static java.lang.String.format;

import static org.alfresco.event.outbox.EventTable.SqlStatement.create;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

class OracleEventTable extends EventTable {

    /**
     * GENERATED ALWAYS means Oracle rejects an explicit id, so the insert below names only the
     * other two columns.
     */
    private final String createTableSql = format(
        "CREATE TABLE %s" +
            "(" +
            "%s NUMBER GENERATED ALWAYS as IDENTITY(START with 1 INCREMENT by 1) PRIMARY KEY, " +
            "%s TIMESTAMP WITH TIME ZONE NOT NULL, " +
            "%s CLOB NOT NULL " +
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
     * The row limit sits in the inner query and FOR UPDATE on the outer one, because Oracle does
     * not accept FETCH FIRST together with FOR UPDATE in one query block. The single ? is the
     * fetch limit. The outer ORDER BY keeps rows in id order, since the IN filter does not
     * preserve the inner ordering.
     */
    private final String fetchEventsSql = format("SELECT %s, %s, %s FROM %s WHERE %s IN " +
                                                     "(SELECT %s FROM %s " +
                                                     "ORDER BY %s FETCH FIRST ? ROWS ONLY) " +
                                                     "  ORDER BY %s FOR UPDATE",
                                                 getIdColumnName(),
                                                 getReceivedAtColumnName(),
                                                 getEventDataColumnName(),
                                                 getTableName(),
                                                 getIdColumnName(),
                                                 getIdColumnName(),
                                                 getTableName(),
                                                 getIdColumnName(),
                                                 getIdColumnName());

    private final String deleteEventsSql = format("DELETE FROM %s WHERE %s IN (:eventIds)",
                                                  getTableName(),
                                                  getIdColumnName());

    /**
     * On an empty table count returns 0 and min returns NULL.
     */
    private final String statsSql = format("SELECT count(%s), min(%s) FROM %s", getIdColumnName(),
                                           getReceivedAtColumnName(), getTableName());

    /**
     * Oracle allows at most 1,000 expressions in an IN list, so this is the largest batch one
     * DELETE can carry.
     */
    private static final int MAX_PARAMETERS = 1_000;

    @Override
    public long deleteEvents(final Connection connection, final List<Long> eventIds) throws SQLException
    {
        // Each batch the helper passes to the callback is deleted by the base deleteEvents on the
        // same connection.
        return divideIntoBatchesAndExecute(eventIds, MAX_PARAMETERS,
                                           batch -> super.deleteEvents(connection, batch));
    }

    @Override
    protected SqlStatement getCreateTableStatement() {
        return create(createTableSql);
    }

    @Override
    protected SqlStatement getInsertEventStatement(InternalEvent event) {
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

    /**
     * Locale.ROOT keeps the upper-casing independent of the default locale; under a Turkish
     * locale, for example, a lowercase i would otherwise become a dotted capital.
     */
    @Override
    protected String getTableName() {
        return super.getTableName().toUpperCase(Locale.ROOT);
    }
}

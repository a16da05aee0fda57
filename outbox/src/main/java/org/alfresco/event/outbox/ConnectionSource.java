package org.alfresco.event.outbox;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplies {@link java.sql.Connection} either bound or not to current application DB transaction.
 */
public interface ConnectionSource
{
    /**
     * Returns {@code true} if transaction bound connection is available.
     * <br>
     * In other words, when {@code true}, {@link #getTxBoundConnection()} returns non-null value.
     *
     * @return {@code true} if transaction bound connection is available.
     */
    boolean isTxBoundConnectionAvailable();

    /**
     * Returns Transaction bound Connection.
     *
     * @return Transaction bound Connection or {@code null} when none is available.
     * @throws SQLException In case when obtaining DB connection fails.
     */
    Connection getTxBoundConnection()
            throws SQLException;

    /**
     * Returns Non-Transactional bound Connection.
     *
     * @return Non-Transactional bound Connection, never {@code null}.
     * @throws SQLException In case when obtaining DB connection fails.
     */
    Connection getNonTxBoundConnection()
            throws SQLException;
}

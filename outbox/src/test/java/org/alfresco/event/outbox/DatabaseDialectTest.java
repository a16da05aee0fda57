/*
 * Tests without a database server. Each product name that the JDBC metadata reports should pick
 * its own EventTable class, and an unknown name or a failing connection should raise
 * OutboxException. Deletes should be split into batches of IN-list parameters. Connections,
 * statements and metadata are java.lang.reflect.Proxy fakes that record what the code under test
 * sends them. The outbox is built through AutodetectDbOutbox with a factory that captures the
 * detected table, so the tests can check which table was chosen.
 */
package org.alfresco.event.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * What needs no database server: detection of each product name, and the delete batching of the
 * tables whose statements bind one parameter per id, on fake JDBC objects.
 */
class DatabaseDialectTest
{
    @ParameterizedTest
    @CsvSource({
            "PostgreSQL, PostgresEventTable",
            "MySQL, MySQLEventTable",
            "MariaDB, MySQLEventTable",
            "Oracle, OracleEventTable",
            "Microsoft SQL Server, MSSQLEventTable"})
    void detectsTheTableForEachProduct(String productName, String tableClass)
    {
        // The factory in outboxCapturing stores the table here when it is handed one.
        AtomicReference<EventTable> detected = new AtomicReference<>();
        ConnectionSource source = sourceOf(() -> productName);

        // Asking for the inbound consumer is enough to make detection happen and the factory run.
        outboxCapturing(source, detected).getInboundEventConsumer();

        // MariaDB is expected to share MySQLEventTable, so two product names map to one class.
        assertEquals(tableClass, detected.get().getClass().getSimpleName());
    }

    @Test
    void refusesAnUnknownProductAndAFailingConnection()
    {
        Outbox unknown = outboxCapturing(sourceOf(() -> "H2"), new AtomicReference<>());
        OutboxException unknownFailure = assertThrows(OutboxException.class, unknown::start);
        // The message carries the product name that was reported, here H2, in parentheses.
        assertEquals("Unable to detect database type (H2).", unknownFailure.getMessage());

        // The fake throws only when a connection is requested, because sourceOf reads the product
        // name at that point.
        Outbox unreachable = outboxCapturing(sourceOf(() -> {
            throw new SQLException("refused");
        }), new AtomicReference<>());
        OutboxException unreachableFailure = assertThrows(OutboxException.class, unreachable::start);
        assertEquals("Failed to detect database type.", unreachableFailure.getMessage());
        // The SQLException is kept as the cause instead of being swallowed.
        assertInstanceOf(SQLException.class, unreachableFailure.getCause());
    }

    @ParameterizedTest
    @CsvSource({
            "MySQLEventTable, aeo_event_outbox_v1, 1000 1000 500",
            "MSSQLEventTable, aeo_event_outbox_v1, 2000 500",
            "OracleEventTable, AEO_EVENT_OUTBOX_V1, 1000 1000 500"})
    void deletesIdsInBatchesOfTheParametersATableBinds(String tableClass, String tableName, String batchSizes)
            throws Exception
    {
        EventTable table = switch (tableClass)
        {
            case "MySQLEventTable" -> new MySQLEventTable();
            case "MSSQLEventTable" -> new MSSQLEventTable();
            default -> new OracleEventTable();
        };
        // 2,500 ids give MySQL and Oracle batches of 1000, 1000 and 500, and MSSQL batches of 2000
        // and 500.
        List<Long> ids = LongStream.rangeClosed(1, 2_500).boxed().toList();
        List<String> statements = new ArrayList<>();
        List<TreeMap<Integer, Long>> boundIds = new ArrayList<>();
        // Each prepared statement records its SQL and gets a new map from parameter index to bound
        // id. Any other call answers null.
        Connection connection = fake(Connection.class, (proxy, method, args) -> switch (method.getName())
        {
            case "prepareStatement" -> {
                statements.add((String) args[0]);
                TreeMap<Integer, Long> bound = new TreeMap<>();
                boundIds.add(bound);
                yield fake(PreparedStatement.class, (statement, call, callArgs) -> switch (call.getName())
                {
                    case "setLong" -> bound.put((Integer) callArgs[0], (Long) callArgs[1]);
                    // The fake reports one deleted row per bound id, so the total from
                    // deleteEvents is the sum of the batch sizes.
                    case "executeLargeUpdate" -> (long) bound.size();
                    default -> null;
                });
            }
            default -> null;
        });

        assertEquals(2_500L, table.deleteEvents(connection, ids));

        List<Integer> expectedSizes = Arrays.stream(batchSizes.split(" ")).map(Integer::valueOf).toList();
        assertEquals(expectedSizes, boundIds.stream().map(TreeMap::size).toList());
        // Joining the batches' ids in order must give back the input list, so no id is lost,
        // repeated or moved.
        assertEquals(ids, boundIds.stream().flatMap(bound -> bound.values().stream()).toList());
        for (int i = 0; i < statements.size(); i++)
        {
            // Parameters are numbered from 1, one for each placeholder.
            assertEquals(1, boundIds.get(i).firstKey());
            // A map of size n whose first key is 1 and last key is n holds exactly the indexes 1
            // to n, with no gaps. For example, a 500-id batch binds parameters 1 to 500.
            assertEquals(expectedSizes.get(i), boundIds.get(i).lastKey());
            String placeholders = String.join(",", Collections.nCopies(expectedSizes.get(i), "?"));
            // The Oracle table's name is expected in upper case, while the other two use lower
            // case.
            assertEquals("DELETE FROM " + tableName + " WHERE id IN (" + placeholders + ")", statements.get(i));
        }
    }

    private static Outbox outboxCapturing(ConnectionSource source, AtomicReference<EventTable> detected)
    {
        return new AutodetectDbOutbox(source, table -> {
            detected.set(table);
            // The worker gets null, and the metrics adapter and config keep all their default
            // methods. That is enough, because these tests never start delivery.
            return new EventTableOutbox(table, new OutboxWorker(null), source, new MetricsAdapter()
            {
            }, new OutboxConfig()
            {
            });
        });
    }

    /**
     * The source never offers a transaction-bound connection, so detection has to go through
     * getNonTxBoundConnection.
     */
    private static ConnectionSource sourceOf(ProductName productName)
    {
        return new ConnectionSource()
        {
            @Override
            public boolean isTxBoundConnectionAvailable()
            {
                return false;
            }

            @Override
            public Connection getTxBoundConnection()
            {
                return null;
            }

            @Override
            public Connection getNonTxBoundConnection()
                    throws SQLException
            {
                String name = productName.get();
                DatabaseMetaData metaData = fake(DatabaseMetaData.class,
                        (proxy, method, args) -> method.getName().equals("getDatabaseProductName") ? name : null);
                return fake(Connection.class,
                        (proxy, method, args) -> method.getName().equals("getMetaData") ? metaData : null);
            }
        };
    }

    private static <T> T fake(Class<T> type, InvocationHandler handler)
    {
        // A dynamic proxy gives any interface an implementation made of the one handler.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /**
     * A Supplier cannot throw a checked SQLException, so this interface exists to let a lambda
     * throw one.
     */
    @FunctionalInterface
    private interface ProductName
    {
        String get()
                throws SQLException;
    }
}

package org.alfresco.event.outbox;

import java.time.Duration;

/**
 * Every method has a default, so an implementation overrides only the values it changes, as the
 * builder's anonymous default does.
 */
public interface OutboxConfig {

    /**
     * The number of events read in bulk from the backing table during each iteration of processing.
     */
    default int getFetchLimit()
    {
        return 100;
    }

    /**
     * The delay taken between consecutive iterations when at least one event was successfully processed.
     *
     * <p>Setting the delay to 0 will create a busy loop when there are many events to process, which in most cases
     * is not advisable.</p>
     */
    default Duration getProcessingDelayWhenAtLeastOneEventWasSuccessfullyProcessed()
    {
        // With zero, the worker skips sleeping and runs the next iteration at once.
        return Duration.ZERO;
    }

    /**
     * The delay taken between consecutive iterations when no events were found.
     */
    default Duration getProcessingDelayWhenNoEvents()
    {
        // This delay throttles polling of an empty table to about ten queries per second.
        return Duration.ofMillis(100);
    }

    /**
     * The delay taken between consecutive iterations when a {@link java.sql.SQLException} was thrown during processing.
     */
    default Duration getProcessingDelayWhenSqlExceptionIsThrown()
    {
        // With zero, processing is retried immediately after a SQL error.
        return Duration.ZERO;
    }

    /**
     * The delay taken between consecutive iterations when a {@link java.sql.SQLException} was thrown during attempt
     * to get a connection.
     */
    default Duration getProcessingDelayWhenSqlExceptionIsThrownWhenGettingConnection()
    {
        return Duration.ofSeconds(1);
    }

    /**
     * The minimal interval between reporting queue stats.
     */
    default Duration getQueueStatsReportingInterval() { return Duration.ofSeconds(1); }

    /**
     * The maximum number of attempts to create the events table schema.
     *
     * <p>NOTE: this value must be greater than 0.</p>
     */
    default int getSchemaCreationMaxAttempts()
    {
        return 10;
    }

}

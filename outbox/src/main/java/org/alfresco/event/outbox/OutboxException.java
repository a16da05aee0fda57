package org.alfresco.event.outbox;

/**
 * Unchecked exception thrown when the outbox cannot detect its database, prepare its table or
 * store an event.
 */
public class OutboxException extends RuntimeException
{
    public OutboxException(String message)
    {
        super(message);
    }

    public OutboxException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

/*
 * Stand-in for the outside event model, which is not served by any registry. It holds only what
 * the gateway's contracts use: the type and its type parameter, no members.
 */
package org.alfresco.repo.event.v1.model;

/**
 * Stand-in for the data part of an event, about a resource of type {@code R}.
 *
 * @param <R> the resource the data is about
 */
public interface DataAttributes<R extends Resource>
{
}

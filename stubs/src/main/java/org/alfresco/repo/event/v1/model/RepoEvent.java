/*
 * Stand-in for the outside event model, which is not served by any registry. It holds only what
 * the gateway's contracts use: the type and its type parameter, no members.
 */
package org.alfresco.repo.event.v1.model;

/**
 * Stand-in for a repository event carrying data of type {@code D}.
 *
 * @param <D> the data the event carries
 */
public class RepoEvent<D>
{
}

/*
 * Stand-in for the outside event model, which is not served by any registry. It holds only what
 * the gateway's contracts use: the type, no members.
 */
package org.alfresco.repo.event.v1.model;

/**
 * Stand-in for the resource an event is about.
 */
public interface Resource
{
}

package org.alfresco.event.gateway.subscription.filter;

import java.util.Objects;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.Resource;

@FunctionalInterface
public interface EventFilter
{

    /**
     * Test if event object passes the filter.
     *
     * @param event
     *            - the event to test
     *
     * @return true if the event passes the filter, false otherwise
     */
    boolean test(final RepoEvent<DataAttributes<Resource>> event);

    /**
     * Creates a new filter that is the *short-circuiting* logical AND of this filter
     * and an {@code other} filter. If evaluation of this filter is {@code false}, then
     * the {@code other} predicate is not evaluated.
     *
     * @param other
     *            - a predicate that will be logically-ANDed with this predicate
     *
     * @return a composed predicate that represents the short-circuiting logical
     *         AND of this predicate and the {@code other} predicate
     */
    default EventFilter and(final EventFilter other)
    {
        // Null is rejected here, so the error shows when composing rather than when an event is
        // tested.
        Objects.requireNonNull(other);
        return (t) -> test(t) && other.test(t);
    }

    /**
     * Creates a new predicate that is the *negation* of this predicate.
     *
     * @return a predicate that represents the logical negation of this predicate
     */
    default EventFilter negate()
    {
        // Holds no result; this filter is evaluated again for every event tested.
        return (t) -> !test(t);
    }

    /**
     * Creates a new predicate that is the *short-circuiting* logical OR of this predicate
     * and an {@code other} predicate. If evaluation of this predicate is {@code true}, then the
     * {@code other} predicate is not evaluated.
     *
     * @param other
     *            - the predicate that will be logically-ORed with this predicate
     *
     * @return a composed predicate that represents the short-circuiting logical
     *         OR of this predicate and the {@code other} predicate
     */
    default EventFilter or(final EventFilter other)
    {
        Objects.requireNonNull(other);
        // For example, a.or(b).and(c) tests a, tests b only if a fails, and tests c only if a or b
        // passed.
        return (t) -> test(t) || other.test(t);
    }

}

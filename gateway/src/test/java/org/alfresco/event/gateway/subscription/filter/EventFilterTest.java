/*
 * Tests how EventFilter, a test on a repository event, composes with and, or and negate. Each
 * filter gives a fixed answer and adds its name to evaluated whenever it is tested. Comparing that
 * log shows which operands actually ran, so short-circuiting is checked as well as the result.
 */
package org.alfresco.event.gateway.subscription.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.Resource;
import org.junit.jupiter.api.Test;

class EventFilterTest
{
    /**
     * The filters never look at the event, so an empty instance is enough.
     */
    private final RepoEvent<DataAttributes<Resource>> event = new RepoEvent<>();
    /**
     * JUnit makes a new instance for each test, so this log holds only the current test's calls.
     */
    private final List<String> evaluated = new ArrayList<>();

    private EventFilter answering(String name, boolean result)
    {
        return e -> {
            evaluated.add(name);
            return result;
        };
    }

    @Test
    void andIsTrueOnlyWhenBothPassAndSkipsTheOtherOnceFalse()
    {
        assertTrue(answering("a", true).and(answering("b", true)).test(event));
        assertFalse(answering("c", true).and(answering("d", false)).test(event));
        assertFalse(answering("e", false).and(answering("f", true)).test(event));
        // c passes, so d still runs; e fails, so f is never tested and is missing from the log.
        assertEquals(List.of("a", "b", "c", "d", "e"), evaluated);
    }

    @Test
    void orIsTrueWhenEitherPassesAndSkipsTheOtherOnceTrue()
    {
        assertTrue(answering("a", true).or(answering("b", false)).test(event));
        assertTrue(answering("c", false).or(answering("d", true)).test(event));
        assertFalse(answering("e", false).or(answering("f", false)).test(event));
        // a passes, so b is skipped; c and e fail, so d and f both run.
        assertEquals(List.of("a", "c", "d", "e", "f"), evaluated);
    }

    @Test
    void negateInvertsTheResult()
    {
        assertFalse(answering("a", true).negate().test(event));
        assertTrue(answering("b", false).negate().test(event));
    }

    @Test
    void aNullOtherFilterIsRefusedWhenComposing()
    {
        EventFilter filter = answering("a", true);

        assertThrows(NullPointerException.class, () -> filter.and(null));
        assertThrows(NullPointerException.class, () -> filter.or(null));
        // The log is empty because the null is refused while the filters are being composed,
        // before any test runs.
        assertEquals(List.of(), evaluated);
    }
}

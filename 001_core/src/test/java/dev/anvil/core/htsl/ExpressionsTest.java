/*
 * Checks Expressions.evaluate, which computes an arithmetic string and prints the result without a
 * decimal part when the value is whole.
 */
package dev.anvil.core.htsl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExpressionsTest {

    @Test
    void evaluatesWithPrecedenceAndPrintsIntegralsBare() {
        assertEquals("7", Expressions.evaluate("1 + 2 * 3"));
        assertEquals("9", Expressions.evaluate("(1 + 2) * 3"));
        assertEquals("2", Expressions.evaluate("-(4 - 6)"));
        assertEquals("3", Expressions.evaluate("7 % 4"));
        assertEquals("-1", Expressions.evaluate("2 - 3"));
        // Division isn't integral, so 10 / 4 gives 2.5, while 2.0*3 still prints as 6.
        assertEquals("2.5", Expressions.evaluate("10 / 4"));
        assertEquals("6", Expressions.evaluate("2.0*3"));
    }

    @Test
    void rejectsWhatIsNotAFiniteNumber() {
        // Empty input, a dangling operator, a name, an unclosed bracket, two numbers in a row and
        // division by zero each throw ExpressionException.
        for (String bad : new String[] {"", "1 +", "2 * x", "(1", "1 2", "1 / 0"}) {
            assertThrows(Expressions.ExpressionException.class, () -> Expressions.evaluate(bad), bad);
        }
    }
}

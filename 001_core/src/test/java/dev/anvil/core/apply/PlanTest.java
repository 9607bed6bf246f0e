/*
 * Tests Plan.parse on JSON plans. One test reads the target, args, params, conditions and
 * subactions of a valid plan. The other checks that each malformed plan fails with a PlanException
 * whose message names the JSON path of the fault.
 */
package dev.anvil.core.apply;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PlanTest {

    /**
     * Wraps an actions array in a plan with the supported format and a function target; arg n is
     * given as the JSON number 3.
     */
    private static String plan(String actions) {
        return "{\"format\":\"anvil-plan/1\",\"target\":{\"context\":\"function\",\"args\":{\"name\":\"f\",\"n\":3}},"
                + "\"actions\":" + actions + "}";
    }

    @Test
    void parsesTargetActionsConditionsAndSubactions() {
        Plan parsed = Plan.parse("p", plan("[{\"action\":\"CONDITIONAL\",\"params\":{\"match_any_condition\":true},"
                + "\"conditions\":{\"conditions\":[{\"condition\":\"IN_REGION\",\"params\":{\"region\":\"r\"},\"inverted\":true}]},"
                + "\"subactions\":{\"if_actions\":[{\"action\":\"KILL\"}]}}]"));
        assertEquals("function", parsed.context());
        // The numeric arg 3 comes back as the string "3", so parsed arg values are strings.
        assertEquals(Map.of("name", "f", "n", "3"), parsed.args());
        Plan.PlannedAction action = parsed.actions().get(0);
        // The JSON boolean true is likewise read back as the string "true".
        assertEquals(Map.of("match_any_condition", "true"), action.params());
        assertEquals(List.of(new Plan.PlannedCondition("IN_REGION", Map.of("region", "r"), true)),
                action.conditions().get("conditions"));
        assertEquals("KILL", action.subactions().get("if_actions").get(0).action());
    }

    @Test
    void rejectsWithTheOffendingPath() {
        // Each key is a bad plan and each value is the start of its message. The path grows by
        // member names and [index], e.g. p.actions[0].conditions.c[0].inverted.
        Map<String, String> cases = Map.of(
                "not json", "plan 'p': invalid JSON",
                "{\"format\":\"other\"}", "plan 'p': format 'other' unsupported",
                plan("[]"), "plan 'p': no actions",
                plan("{}"), "plan 'p': missing 'actions' array",
                plan("[{\"action\":\"A\",\"params\":{\"x\":[1]}}]"), "plan 'p.actions[0].params.x': must be",
                plan("[{\"action\":\"A\",\"subactions\":{\"s\":[5]}}]"), "plan 'p.actions[0].subactions.s[0]': not an object",
                plan("[{\"action\":\"A\",\"conditions\":{\"c\":[{\"condition\":\"B\",\"inverted\":[]}]}}]"),
                "plan 'p.actions[0].conditions.c[0].inverted': must be a boolean");
        cases.forEach((json, prefix) -> {
            String message = assertThrows(Plan.PlanException.class, () -> Plan.parse("p", json)).getMessage();
            // Only the prefix is compared, cut to the message length, so a shorter message fails
            // the assert instead of throwing; the JSON names the failing case.
            assertEquals(prefix, message.substring(0, Math.min(prefix.length(), message.length())), json);
        });
    }
}

/*
 * Runs VM option substitution with the standard rules over an existing option list. In the first
 * case, the new -Xmx replaces the old one, the new value of the same -D property replaces the old
 * value, and the flipped -XX flag replaces the original. The unmatched -Dother is appended, and
 * the repeated -Xmx4g appears only once. In the second case, built with CONTAINS_ITEM and
 * IGNORE_STRING, -Xss2m replaces -Xss1m, while "-verbose", which no rule matches, is dropped.
 */
package com.nordedex.iseek.application.vmoptions;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class SubstitutionTest {

    @Test
    public void aNewMemorySettingReplacesTheOldOneAndOtherOptionsAreAdded() {
        Substitution.Session session = new Substitution(VmOptionSubstitutionRules.RULES)
                .newSession(Arrays.asList("-Xmx1000m", "-Dapp.mode=a", "-XX:+UseG1GC"));
        session.substitute(Arrays.asList("-Xmx4g", "-Dapp.mode=b", "-XX:-UseG1GC", "-Dother=1", "-Xmx4g"));
        assertEquals(Arrays.asList("-Xmx4g", "-Dapp.mode=b", "-XX:-UseG1GC", "-Dother=1"), session.getItems());
    }

    @Test
    public void uncoveredStringsAreDroppedWhenTheyMayNotBeAdded() {
        Substitution.Session session = new Substitution(VmOptionSubstitutionRules.RULES,
                Collections.singletonList(Substitution.CONTAINS_ITEM), Substitution.NoMatchingRuleBehaviour.IGNORE_STRING)
                .newSession(Arrays.asList("-Xss1m"));
        session.substitute(Arrays.asList("-Xss2m", "-verbose"));
        assertEquals(Arrays.asList("-Xss2m"), session.getItems());
    }
}

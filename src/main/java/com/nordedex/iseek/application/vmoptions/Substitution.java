package com.nordedex.iseek.application.vmoptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Applies smart substitutions to a list, given rules to match items
 */
public class Substitution {
    /**
     * When a substitution is made, what will happen if the new string does not have a matching rule to substitute
     */
    public enum NoMatchingRuleBehaviour {
        /** The string will be ignored */
        IGNORE_STRING,
        /** The string will be added to the list */
        ADD_STRING,
    }

    /** Matches if the list already contains the string */
    public static EntireListRule CONTAINS_ITEM = new EntireListRule() {
        // This is an exact, case-sensitive comparison against each option. An empty option list
        // never contains the string.
        @Override
        public boolean containsItem(String s, List<String> vmOptions) {
            for (String option : vmOptions) {
                if (option.equals(s)) {
                    return true;
                }
            }
            return false;
        }
    };
    
    private final List<RuleGenerator> matchers;
    private final List<EntireListRule> entireListRules;
    private final NoMatchingRuleBehaviour noMatchingRuleBehaviour;
    
    /**
     * Uses {@link #CONTAINS_ITEM} as the only rule on the entire list, and
     * {@link Substitution.NoMatchingRuleBehaviour#ADD_STRING}.
     *
     * @param matcherGenerators Rules for matching strings
     */
    public Substitution(List<RuleGenerator> matcherGenerators) {
        this(matcherGenerators, Collections.singletonList(CONTAINS_ITEM));
    }

    /**
     * @param matcherGenerators    Rules for matching strings
     * @param rulesOnEntireList Rules for telling whether a new string is already covered by the entire list
     */
    public Substitution(List<RuleGenerator> matcherGenerators, List<EntireListRule> rulesOnEntireList) {
        this(matcherGenerators, rulesOnEntireList, NoMatchingRuleBehaviour.ADD_STRING);
    }

    /**
     * @param matcherGenerators    Rules for matching strings
     * @param rulesOnEntireList Rules for telling whether a new string is already covered by the entire list
     * @param noMatchingRuleBehaviour What to do with a new string that no rule covers
     */
    public Substitution(List<RuleGenerator> matcherGenerators, List<EntireListRule> rulesOnEntireList, NoMatchingRuleBehaviour noMatchingRuleBehaviour) {
        // The generator list is copied, but the entire-list rules are kept by reference, so later
        // changes to that list affect this instance.
        this.matchers = new ArrayList<RuleGenerator>(matcherGenerators);
        this.entireListRules = rulesOnEntireList;
        this.noMatchingRuleBehaviour = noMatchingRuleBehaviour;
    }

    public Session newSession(List<String> items) {
        return new Session(items);
    }

    public class Session {
        private List<String> items;
        private Map<RuleKey, Integer> pendingRules = new LinkedHashMap<RuleKey, Integer>();

        private Session(List<String> items) {
            // The items are copied so that substitutions never change the caller's list.
            this.items = new ArrayList<String>(items);
            rebuildRules();
        }

        /**
         * Rebuilds the map from scratch, so it always reflects the current items. For each item
         * only the first generator that yields a matcher is used. When two items produce equal
         * keys the later index wins, though RuleKey has no equals, so every key is distinct in
         * practice.
         */
        private void rebuildRules() {
            pendingRules.clear();
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                for (RuleGenerator generator : matchers) {
                    StringMatcher matcher = generator.matcherFor(item);
                    if (matcher != null) {
                        pendingRules.put(new RuleKey(matcher, generator), i);
                        break;
                    }
                }
            }
        }

        public void substitute(List<String> newStrings) {
            for (String newString : newStrings) {
                boolean isCovered = false;
                // Entries are tried in item order because the map is a LinkedHashMap, so the
                // earliest matching item is the one replaced. Only one item is replaced for each
                // new string.
                for (Map.Entry<RuleKey, Integer> entry : pendingRules.entrySet()) {
                    StringMatcher matcher = entry.getKey().matcher;
                    RuleGenerator generator = entry.getKey().generator;
                    if (matcher.matches(newString)) {
                        int replaceIndex = entry.getValue();
                        items.set(replaceIndex, generator.replace(items.get(replaceIndex), newString));
                        isCovered = true;
                        break;
                    }
                }

                // These rules run even after a replacement, so a string that was just substituted
                // into the list counts as covered and is never added a second time.
                for (EntireListRule rule : entireListRules) {
                    if (rule.containsItem(newString, items)) {
                        isCovered = true;
                        break;
                    }
                }

                // Under IGNORE_STRING an uncovered string is dropped silently.
                if(!isCovered && noMatchingRuleBehaviour == NoMatchingRuleBehaviour.ADD_STRING) {
                    items.add(newString);
                }

                // The rules are rebuilt after every string so a later string in the same batch can
                // match an item that an earlier string added or replaced.
                rebuildRules();
            }
        }

        public List<String> getItems() {
            // A copy is returned so callers cannot change the session's state.
            return new ArrayList<String>(items);
        }

        private class RuleKey {
            public final StringMatcher matcher;
            public final RuleGenerator generator;

            private RuleKey(StringMatcher matcher, RuleGenerator generator) {
                this.matcher = matcher;
                this.generator = generator;
            }
        }
    }

    public interface RuleGenerator {
        /**
         * Returns a rule for a certain string, or null if the string does not match any rule
         */
        @Nullable StringMatcher matcherFor(String s);
        String replace(String existing, String newString);
    }

    /**
     * Whether this rule matches a string
     */
    public interface StringMatcher {
        boolean matches(String newString);
    }

    public interface EntireListRule {
        boolean containsItem(String newString, List<String> existingItems);
    }
}

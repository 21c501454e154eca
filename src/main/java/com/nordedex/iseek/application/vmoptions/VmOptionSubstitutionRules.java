package com.nordedex.iseek.application.vmoptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules telling which JVM options a new option replaces: the same heap/stack size option
 * (-Xmx, -Xms, -Xss, -Xmn), the same system property (-Dname=...), the same -XX flag whether on or
 * off (-XX:+Name / -XX:-Name), or the same -XX setting (-XX:Name=...).
 */
public class VmOptionSubstitutionRules {
    private VmOptionSubstitutionRules() {
    }

    /**
     * A rule that extracts a key from an option with a pattern; two options with the same key are
     * the same option, and the new one replaces the existing one.
     */
    private static class KeyRule implements Substitution.RuleGenerator {
        private final Pattern pattern;

        private KeyRule(String regex) {
            this.pattern = Pattern.compile(regex);
        }

        private String keyOf(String option) {
            Matcher matcher = pattern.matcher(option.trim());
            return matcher.matches() ? matcher.group(1) : null;
        }

        @Override
        public Substitution.StringMatcher matcherFor(String s) {
            final String key = keyOf(s);
            if (key == null) {
                return null;
            }
            return newString -> key.equals(keyOf(newString));
        }

        @Override
        public String replace(String existing, String newString) {
            return newString;
        }
    }

    /**
     * The rules, in the order they are tried.
     */
    public static final List<Substitution.RuleGenerator> RULES = Collections.unmodifiableList(Arrays.<Substitution.RuleGenerator>asList(
            new KeyRule("^(-Xm[xsn]|-Xss)[0-9]+[kKmMgGtT]?$"),
            new KeyRule("^-D([^=]+)(?:=.*)?$"),
            new KeyRule("^-XX:[+-]([A-Za-z0-9_]+)$"),
            new KeyRule("^-XX:([A-Za-z0-9_]+)=.*$")
    ));
}

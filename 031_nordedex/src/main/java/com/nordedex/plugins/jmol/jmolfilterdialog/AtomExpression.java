/*
 * Splits a filter expression into its top-level parenthesized parts and the and/or words between
 * them, and joins them back into text. Nested parentheses stay inside their part, so "((a) or (b))
 * AND (c)" gives two parts and one AND. The lists keep one conjunction fewer than parts, and
 * toString relies on that to place each conjunction after its part.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AtomExpression {
    private final List expressions = new ArrayList();
    private final List conjunctions = new ArrayList();

    public static enum Conjunction {
        AND("and"),
        OR("or");

        public String toString() {
            return text;
        }

        private final String text;

        Conjunction(String text) {
            this.text = text;
        }
    }

    public AtomExpression(String expression) {
        int parenthesisCount = 0;
        StringBuilder conjunctionSb = new StringBuilder();
        StringBuilder expressionSb = new StringBuilder();

        // Characters outside any parentheses are gathered as the pending conjunction; it is
        // checked, trimmed and lowercased when the next top-level group opens after a previous
        // one.
        for (char ch : expression.toCharArray()) {
            if (ch == '(') {
                if (parenthesisCount == 0 && expressions.size() != 0) {
                    if (conjunctionSb.length() == 0) throw new IllegalArgumentException("No conjunction between expressions");

                    String conjunction = conjunctionSb.toString().trim().toLowerCase();
                    if (conjunction.equals(Conjunction.AND.toString())) {
                        conjunctions.add(Conjunction.AND);
                    } else if (conjunction.equals(Conjunction.OR.toString())) {
                        conjunctions.add(Conjunction.OR);
                    } else {
                        throw new IllegalArgumentException("Unrecognized conjunction: " + conjunction);
                    }
                    conjunctionSb = new StringBuilder();
                }

                parenthesisCount++;
                expressionSb.append(ch);
            } else if (ch == ')') {
                expressionSb.append(ch);
                parenthesisCount--;
                if(parenthesisCount == 0) {
                    expressions.add(expressionSb.toString());
                    expressionSb = new StringBuilder();
                }
            } else if(parenthesisCount == 0) {
                conjunctionSb.append(ch);
            } else {
                expressionSb.append(ch);
            }
        }

        // Leftover group text means a "(" was never closed, and leftover outside text means words
        // came after the last group, as in "(a) and".
        if (expressionSb.length() != 0) throw new IllegalArgumentException("Expression not well-formed: brackets do not match");
        if (conjunctionSb.length() != 0) throw new IllegalArgumentException("Expression not well-formed: expression ends in a conjunction");
    }

    /**
     * Uses the same conjunction between every pair; an empty collection gets no conjunctions.
     */
    public AtomExpression(Collection expressions, Conjunction conjunction) {
        this.expressions.addAll(expressions);
        for (int i = 0; i < expressions.size() - 1; i++) {
            conjunctions.add(conjunction);
        }
    }

    /**
     * Spacing and case are normalized, so "(a)AND(b)" parsed above prints as "(a) and (b)".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < expressions.size(); i++) {
            sb.append((String)expressions.get(i));
            if (i == expressions.size() - 1) continue;
            sb.append(" ").append(conjunctions.get(i)).append(" ");
        }
        return sb.toString();
    }

    /**
     * Returns the field itself, so callers' changes alter this expression.
     */
    public List getExpressions() {
        return expressions;
    }

    public List getConjunctions() {
        return conjunctions;
    }

    /**
     * Equality compares the hash codes of the two string forms.
     */
    public boolean equals(Object o) {
        return (o instanceof AtomExpression) && toString().hashCode() == o.toString().hashCode();
    }

    public int hashCode() {
        return toString().hashCode();
    }
}

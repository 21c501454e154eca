/*
 * Parses a query string of words, field-constraint-value terms, AND, OR, NOT and parentheses into
 * a tree of Filterer nodes, then tests elements against that tree through a caller-supplied
 * Evaluator. Parser scans the text once and keeps a stack of FilterBuilders, one entry per open
 * parenthesis. Each builder records clauses, and build turns them into an OR of AND runs, so AND
 * binds tighter than OR. TermFilter leaves pass field, constraint and value to the Evaluator,
 * while AndFilter, OrFilter and NotFilter combine the answers. getTerms flattens the tree into
 * SearchTerms only when it is an OR of terms or plain AND lists of terms, and otherwise gives
 * null.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.utilities.BooleanHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Filterer {

    /**
     * Operator keywords with a symbol alternative; case is ignored, so "and", "AND" and "&" all
     * mean AND, and toString gives the first form for error messages.
     */
    private static final OperatorToken ANDToken = new OperatorToken("AND", "&");
    private static final OperatorToken ORToken = new OperatorToken("OR", "|");
    private static final OperatorToken NOTToken = new OperatorToken("NOT", "!");

    private static class OperatorToken {

        String[] alternatives;

        private OperatorToken(String... alternatives) {
            this.alternatives = alternatives;
        }

        public boolean matches(String s) {
            for (String token : alternatives) {
                if (token.toLowerCase().equals(s.toLowerCase())) return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return alternatives[0];
        }
    }

    /**
     * This node as one OR branch: TermFilter supplies its term and AndFilter its terms when all
     * its children are terms; every other case gives null, which makes OrFilter.getTerms give
     * null.
     */
    abstract List<SearchTerm> collectTerms();

    public abstract List<SearchTerm> getTerms();

    public abstract <T> boolean matches(T element, Evaluator<T> evaluator);

    // term1 OR (term2 AND !term3)

    // field=value
    // (term1)
    // AND of terms
    // OR of ANDs
    // NOT term

    public static Filterer parse(String s) throws ParseException {
        // The Parser constructor consumes the whole text and folds unclosed groups; a blank query
        // leaves a group with no clauses, which builds to a MatchAllFilter.
        Parser parser = new Parser(s);
        // should be only one group left
        return parser.groups.get(0).build();
    }

    public enum Constraint {
        Equal("="),
        NotEqual("!="),
        Contains(":"),
        NotContains("!:"),
        Less("<"),
        LessOrEqual("<="),
        Greater(">"),
        GreaterOrEqual(">=");

        private final String shortText;

        Constraint(String shortText) {
            this.shortText = shortText;
        }

        public String getShortText() {
            return shortText;
        }
    }

    /**
     * Gives a term its meaning for the caller's element type; field names and values arrive
     * lowercased, and a bare word arrives as an empty field with Contains.
     */
    public static interface Evaluator<T> {
        public boolean evaluate(T element, Constraint constraint, String fieldName, String fieldValue);
    }

    public static class ParseException extends Exception {

        public ParseException(String s) {
            super(s);
        }
    }

    /**
     * currentChar is only refreshed inside atEnd, so each read of it must follow an atEnd call at
     * the current position; groups is a stack whose bottom entry is the whole query.
     */
    private static class Parser {
        String text;
        List<FilterBuilder> groups = new ArrayList<FilterBuilder>();
        int position = 0;
        Character currentChar = null;

        /**
         * For name=abc OR (x AND !y) the loop makes an Equal term, sets the OR flag, pushes a
         * group for x AND NOT y, and on ')' folds it back as an OR-joined clause, giving
         * OR(name=abc, AND(x, NOT y)).
         */
        private Parser(String text) throws ParseException {
            this.text = text;
            addGroup();
            while (!atEnd()) {
                skipWhitespace();
                if (atEnd()) break;
                if (currentChar == '(') {
                    position++;
                    addGroup();
                    continue;
                }
                // At top level a ')' is not consumed here; readValue takes it as part of a word.
                if (currentChar == ')' && groups.size() > 1) {
                    position++;
                    foldGroup();
                    continue;
                }

                // Reading with negation allowed returns a lone '!' as its own token and ends a
                // word before any constraint symbol, so name=abc splits into name and =abc.
                BooleanHolder quoted = new BooleanHolder(false);
                String value = readValue(true, quoted);
                // Quoted text is never an operator, so a quoted "and" is searched as a word.
                if (!quoted.get()) {
                    if (ANDToken.matches(value)) {
                        currentGroup().addAnd();
                        continue;
                    }
                    if (ORToken.matches(value)) {
                        currentGroup().addOr();
                        continue;
                    }
                    if (NOTToken.matches(value)) {
                        currentGroup().addNot();
                        continue;
                    }
                }
                String fieldName;
                String fieldValue;
                // The symbol must touch the field name: name = abc gives a bare-word term name,
                // then a term with an empty field, Equal and abc.
                Constraint constraint = readConstraint(true);
                if (constraint != null) {
                    fieldName = value;
                    // Values are read without negation handling, so a=b=c gives field a and value
                    // b=c.
                    fieldValue = readValue(false, new BooleanHolder(false));
                } else {
                    fieldName = "";
                    constraint = Constraint.Contains;
                    fieldValue = value;
                }
                TermFilter term = new TermFilter(fieldName, constraint, fieldValue);
                currentGroup().addTerm(term);
            }
            // Parentheses still open at the end are closed by folding each remaining group into
            // its parent.
            while (groups.size() > 1) {
                foldGroup();
            }
        }

        // Reads a plain or double-quoted value; quoted is set when the value was in quotes

        private String readValue(boolean allowNegation, BooleanHolder quoted) {
            skipWhitespace();
            quoted.set(false);
            if (atEnd()) return "";
            // This makes !=x read as NOT followed by =x, not as NotEqual.
            if (allowNegation && currentChar == '!') {
                position++;
                return "!";
            }
            if (currentChar == '"') {
                quoted.set(true);
                position++;
                int startPosition = position;
                while (!atEnd() && currentChar != '"') {
                    position++;
                }
                String token = text.substring(startPosition, position);
                if (!atEnd()) position++;
                return token;
            } else {
                int startPosition = position;
                // An unquoted word ends at whitespace or the end, at a constraint symbol when
                // negation is allowed, and at ')' only inside a parenthesised group.
                while (!atSeparator() && (!allowNegation || readConstraint(false) == null) &&
                        (groups.size() == 1 || currentChar != ')')) {
                    position++;
                }
                return text.substring(startPosition, position);
            }
        }

        /**
         * check true consumes the symbol, false only peeks. Two-character forms are tested before
         * bare '<' and '>', so <= is LessOrEqual, not Less then =; secondChar is 0 on the last
         * character, and a lone '!' is no constraint.
         */
        private Constraint readConstraint(boolean check) {

            if (atEnd()) return null;
            Character secondChar = position < text.length() - 1 ? text.charAt(position + 1) : 0;
            if (currentChar == '=') {
                if (check) position++;
                return Constraint.Equal;
            }
            if (currentChar == ':') {
                if (check) position++;
                return Constraint.Contains;
            }
            if (currentChar == '<' && secondChar == '=') {
                if (check) position += 2;
                return Constraint.LessOrEqual;
            }
            if (currentChar == '>' && secondChar == '=') {
                if (check) position += 2;
                return Constraint.GreaterOrEqual;
            }
            if (currentChar == '<') {
                if (check) position++;
                return Constraint.Less;
            }
            if (currentChar == '>') {
                if (check) position++;
                return Constraint.Greater;
            }
            if (currentChar == '!' && secondChar == '=') {
                if (check) position += 2;
                return Constraint.NotEqual;
            }
            if (currentChar == '!' && secondChar == ':') {
                if (check) position += 2;
                return Constraint.NotContains;
            }
            return null;
        }

        /**
         * Only whitespace and the end separate words; quotes or '(' inside a word stay part of it.
         */
        private boolean atSeparator() {
            if (atEnd()) return true;
            if (Character.isWhitespace(currentChar)) return true;
            return false;
        }

        private void addGroup() {
            groups.add(new FilterBuilder());
        }

        /**
         * The popped group becomes one clause of its parent and takes the parent's pending NOT and
         * OR flags.
         */
        private void foldGroup() {
            FilterBuilder newGroup = popGroup();
            currentGroup().addSubgroup(newGroup);
        }

        private FilterBuilder currentGroup() {
            return groups.get(groups.size() - 1);
        }

        private FilterBuilder popGroup() {
            return groups.remove(groups.size() - 1);
        }

        private void skipWhitespace() {
            while (!atEnd() && Character.isWhitespace(currentChar)) {
                position++;
            }
        }

        /**
         * Also loads currentChar for the current position, or null at the end; the other scanning
         * methods rely on this.
         */
        private boolean atEnd() {
            if (position < text.length()) {
                currentChar = text.charAt(position);
                return false;
            } else {
                currentChar = null;
                return true;
            }
        }
    }

    /**
     * Field and value are lowercased once at construction; matches and getTerms both use the
     * lowercased forms.
     */
    private static class TermFilter extends Filterer {

        private final String field;
        private final Constraint constraint;
        private final String value;

        public TermFilter(String field, Constraint constraint, String value) {
            this.field = field.toLowerCase();
            this.constraint = constraint;
            this.value = value.toLowerCase();
        }

        public <T> boolean matches(T element, Evaluator<T> evaluator) {
            return evaluator.evaluate(element, constraint, field, value);
        }

        @Override
        List<SearchTerm> collectTerms() {
            return getTerms();
        }

        @Override
        public List<SearchTerm> getTerms() {
            return Collections.singletonList(new SearchTerm(field, value, constraint));
        }
    }

    /**
     * Built from an empty group; accepts everything. getTerms reports one empty Contains term, but
     * collectTerms gives null, so a () inside an OR makes the OR's list null.
     */
    private static class MatchAllFilter extends Filterer {

        public <T> boolean matches(T element, Evaluator<T> evaluator) {
            return true;
        }

        List<SearchTerm> collectTerms() {
            return null;
        }

        @Override
        public List<SearchTerm> getTerms() {
            return Collections.singletonList(new SearchTerm("", "", Constraint.Contains));
        }
    }

    private static class OrFilter extends Filterer {

        private List<Filterer> filters;

        private OrFilter(List<Filterer> filters) {
            this.filters = filters;
        }

        public <T> boolean matches(T element, Evaluator<T> evaluator) {
            for (Filterer filter : filters) {
                if (filter.matches(element, evaluator)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        List<SearchTerm> collectTerms() {
            return null;
        }

        /**
         * Marks the first term of each OR branch with startsGroup: a b OR c gives a (starts), b, c
         * (starts). One branch that can't be flattened makes the result null.
         */
        @Override
        public List<SearchTerm> getTerms() {
            List<SearchTerm> list = new ArrayList<SearchTerm>();
            for (Filterer filter : filters) {
                List<SearchTerm> terms = filter.collectTerms();
                if (terms == null) return null;
                terms.get(0).startsGroup = true;
                list.addAll(terms);
            }
            return list;
        }
    }

    private static class AndFilter extends Filterer {

        private List<Filterer> filters;

        private AndFilter(List<Filterer> filters) {
            this.filters = filters;
        }

        public <T> boolean matches(T element, Evaluator<T> evaluator) {
            for (Filterer filter : filters) {
                if (!filter.matches(element, evaluator)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        List<SearchTerm> collectTerms() {
            return getTerms();
        }

        @Override
        public List<SearchTerm> getTerms() {
            // Flattens only when every child is a TermFilter; a negated or nested child gives
            // null.
            List<SearchTerm> list = new ArrayList<SearchTerm>();
            for (Filterer filter : filters) {
                if (filter instanceof TermFilter) {
                    list.addAll(filter.getTerms());
                } else {
                    return null;
                }
            }
            return list;
        }
    }

    /**
     * No flat form exists, and no parent can flatten it, so any query with NOT gives null from
     * getTerms.
     */
    private static class NotFilter extends Filterer {

        private Filterer inner;

        private NotFilter(Filterer inner) {
            this.inner = inner;
        }

        public <T> boolean matches(T element, Evaluator<T> evaluator) {
            return !inner.matches(element, evaluator);
        }

        @Override
        List<SearchTerm> collectTerms() {
            return null;
        }

        @Override
        public List<SearchTerm> getTerms() {
            return null;
        }
    }

    /**
     * One parenthesis level. Operators only set negateNext, afterAnd or afterOr; the next term or
     * subgroup turns the pending flags into a Clause and clears them. Words with no operator
     * between them are ANDed, and afterAnd only feeds checkOperator.
     */
    private static class FilterBuilder {
        /**
         * Holds either a term or a subgroup, never both; joinsPrevious records a preceding OR,
         * which starts a new AND run in build.
         */
        private static class Clause {
            boolean negated;
            boolean joinsPrevious;
            TermFilter term;
            FilterBuilder group;

            private Clause(boolean negated, boolean joinsPrevious, TermFilter term, FilterBuilder group) {
                this.negated = negated;
                this.joinsPrevious = joinsPrevious;
                this.term = term;
                this.group = group;
            }

            Filterer toFilterer() {
                Filterer filter = term != null ? term : group.build();
                if (negated) return new NotFilter(filter);
                return filter;
            }
        }

        private List<Clause> clauses = new ArrayList<Clause>();
        boolean negateNext = false;
        boolean afterAnd = false;
        boolean afterOr = false;

        public FilterBuilder() {

        }

        /**
         * Clauses are gathered into AND runs that each OR-joined clause closes: for a, b, OR c the
         * runs are [a, b] and [c], giving OR(AND(a, b), c). The first clause's joinsPrevious is
         * not read, and a trailing operator with no clause after it has no effect.
         */
        public Filterer build() {
            if (clauses.isEmpty()) return new MatchAllFilter();
            if (clauses.size() == 1) {
                return clauses.get(0).toFilterer();
            }

            List<Filterer> orList = new ArrayList<Filterer>();
            List<Filterer> andList = new ArrayList<Filterer>();
            andList.add(clauses.get(0).toFilterer());
            for (int i = 1; i < clauses.size(); i++) {
                Clause clause = clauses.get(i);
                if (clause.joinsPrevious) {
                    orList.add(combineAnd(andList));
                    andList = new ArrayList<Filterer>();
                }
                andList.add(clause.toFilterer());
            }
            orList.add(combineAnd(andList));
            return combineOr(orList);
        }

        /**
         * One-element lists stay unwrapped, so a lone term remains a TermFilter that
         * AndFilter.getTerms can flatten.
         */
        private Filterer combineAnd(List<Filterer> filters) {
            if (filters.size() == 1) return filters.get(0);
            return new AndFilter(filters);
        }

        private Filterer combineOr(List<Filterer> filters) {
            if (filters.size() == 1) return filters.get(0);
            return new OrFilter(filters);
        }

        public void addSubgroup(FilterBuilder builder) {
            clauses.add(new Clause(negateNext, afterOr, null, builder));
            resetFlags();
        }

        public void addTerm(TermFilter term) {
            clauses.add(new Clause(negateNext, afterOr, term, null));
            resetFlags();
        }

        private void resetFlags() {
            afterAnd = false;
            afterOr = false;
            negateNext = false;
        }

        public void addAnd() throws ParseException {
            checkOperator(ANDToken);
            afterAnd = true;
        }

        public void addOr() throws ParseException {
            checkOperator(ORToken);
            afterOr = true;
        }

        /**
         * Only a doubled NOT is rejected; NOT may open a group or follow AND or OR.
         */
        public void addNot() throws ParseException {
            if (negateNext) {
                throw new ParseException("Can't use " + NOTToken + " " + NOTToken);
            }
            negateNext = true;
        }

        /**
         * AND and OR need an earlier clause in the same group and nothing pending, so OR a, (AND
         * a), NOT AND and a AND OR b are all rejected.
         */
        private void checkOperator(OperatorToken token) throws ParseException {
            if (clauses.isEmpty()) {
                throw new ParseException("Can't use " + token + " before first term");
            }
            if (negateNext) {
                throw new ParseException("Can't use " + NOTToken + " " + token);
            }
            if (afterAnd) {
                throw new ParseException("Can't use " + ANDToken + " " + token);
            }
            if (afterOr) {
                throw new ParseException("Can't use " + ORToken + " " + token);
            }
        }
    }

    /**
     * Flat term handed to getTerms callers; startsGroup stays false unless OrFilter.getTerms marks
     * the term as the first of an OR branch.
     */
    public static class SearchTerm {
        boolean startsGroup;
        String field;
        String value;
        Constraint constraint;

        public SearchTerm(String field, String value, Constraint constraint) {
            this.field = field;
            this.value = value;
            this.constraint = constraint;
        }

        public boolean getStartsGroup() {
            return startsGroup;
        }

        public String getField() {
            return field;
        }

        public String getValue() {
            return value;
        }

        public Constraint getConstraint() {
            return constraint;
        }
    }
}

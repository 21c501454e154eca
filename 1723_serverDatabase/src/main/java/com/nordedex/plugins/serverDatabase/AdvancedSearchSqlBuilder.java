/*
 * Turns one advanced search term into an SQL condition fragment over a search-value table aliased
 * by tableLabel. Each bound value is appended to placeHolderValues in the same order as the ?
 * marks the fragment emits. Term values are first converted by the SqlFieldMapping for the field's
 * value type and optionally unquoted. getOperator then picks the SQL operator, adding LIKE
 * wildcards for prefix and suffix matches. Range, contains and plain comparisons each build their
 * own shape; NOT_EQUAL and NOT_CONTAINS build the positive clause and wrap it in a NOT IN subquery
 * over annotated_document_id, so documents with any matching value are excluded.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.Arrays;
import java.util.List;

public class AdvancedSearchSqlBuilder extends SearchClauseBuilder{
    private AdvancedSearchQueryTerm term;

    public AdvancedSearchSqlBuilder(AdvancedSearchQueryTerm term){
        this.term = term;
    }

    @Override
    public String buildClause(List<Object> placeHolderValues, String tableLabel) throws DatabaseServiceException {
        DocumentField field = term.getField();
        Class fieldType = field.getValueType();
        Object[] values = term.getValues();
        // Works on a copy so that conversion, unquoting and the wildcard getOperator writes into
        // element 0 never touch the term's own array.
        Object[] newValues = Arrays.copyOf(values, values.length);

        SqlFieldMapping mapping = SqlFieldMapping.forValueType(fieldType);
        if(mapping == null) {
            throw new  DatabaseServiceException("Document Field of type "+fieldType+" not supported", false);
        }
        for(int i=0; i<newValues.length; i++) {
            newValues[i] = mapping.convertValue(newValues[i]);
            if(newValues[i] instanceof String) {
                String value = (String)newValues[i];
                if(!Boolean.TRUE.equals(term.getExtendedOptionValue("processSpecialQuerySymbols"))) {
                    // Unless processSpecialQuerySymbols is TRUE, one pair of surrounding double
                    // quotes is removed, so a value typed as "abc" with its quotes becomes abc; a
                    // lone double quote stays as is because of the length check.
                    if(value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                        newValues[i] = ((String)newValues[i]).substring(1, ((String)newValues[i]).length() -1);
                    }
                }
            }
        }
        Condition condition = term.getCondition();
        // Called before value is read, so for BEGINS_WITH newValues[0] already holds abc% and for
        // ENDS_WITH %abc.
        String operator = getOperator(condition, newValues);
        String column = tableLabel + ".value";
        // Needs at least one non-null value; only the first value is used, except for IN_RANGE.
        String value = newValues[0].toString();
        if(condition.equals(Condition.IN_RANGE)){
            List<Object> rangeValues = getRangeValues(newValues);
            placeHolderValues.addAll(rangeValues);
            assert rangeValues.size() == 2 : "# values != 2: "+rangeValues;
            // Both range bounds are bound as placeholders and compared strictly, so a value equal
            // to either bound does not match; the field code is written into the SQL as a quoted
            // literal.
            return " " + tableLabel + ".search_field_code = '" + field.getCode() + "' AND " + column + " > ? AND " + column + " < ?";
        }else if(condition.equals(Condition.CONTAINS)) {
            return buildContainsClause(value, field.getCode(), true, placeHolderValues, tableLabel);
        }
        boolean inverseTable = false;
        // getOperator returns this same string literal, so the reference comparison catches
        // NOT_EQUAL. The operator is flipped to LIKE because the negation moves to the NOT IN
        // wrapper below.
        if(operator == " NOT LIKE " || condition.equals(Condition.NOT_CONTAINS)) {
            inverseTable = true;
            operator = " LIKE ";
        }
        String clause;
        if(condition.equals(Condition.NOT_CONTAINS)){
            clause = buildContainsClause(value, field.getCode(), true, placeHolderValues, tableLabel);
        }else {
            // Bound before the alias name added below, matching the order of the two ? marks in
            // the clause.
            placeHolderValues.add(newValues[0]);
            clause = " " + tableLabel + ".search_field_code = '" + field.getCode() + "' AND ";
            // For NOT_EQUAL the inner clause also matches the alias document type name in the same
            // field, so after inversion documents holding either the value or that name are
            // excluded.
            if (ConditionChecker.hasCondition(term, Condition.NOT_EQUAL)) {//not equal also matches against the alias document type name
                clause += "(" +
                        column + adaptOperator(operator, newValues[0]) + "?" + " OR " + column + " " + adaptOperator(operator, DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName) + "?" +
                        ")";
                placeHolderValues.add(SqlFieldMapping.STRING.convertValue(DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName));
            } else {
                clause += column + adaptOperator(operator, newValues[0]) + "?";
            }
        }
        if(inverseTable) {
            // The subquery reuses tableLabel as its own alias, so the column references in the
            // inner clause bind to the subquery's rows.
            clause = " " + tableLabel + ".annotated_document_id NOT IN (SELECT DISTINCT(annotated_document_id) FROM " + getTableName() + " " + tableLabel + " WHERE " + clause + " ) ";
        }

        return clause;
    }

    /**
     * Returns the operator and, for BEGINS_WITH and ENDS_WITH, rewrites values[0] in place; any
     * condition not listed throws DatabaseServiceException.
     */
    private String getOperator(Condition condition, Object[] values) throws DatabaseServiceException {
        String operator;
        if(condition.equals(Condition.EQUAL)) {
            operator = " LIKE ";
        }else if(condition.equals(Condition.NOT_EQUAL)) {
            operator = " NOT LIKE ";
        }else if(condition.equals(Condition.BEGINS_WITH) || condition.equals(Condition.ENDS_WITH)) {
            operator = " LIKE ";
            if(condition.equals(Condition.BEGINS_WITH)) {
                values[0] = (values[0]) + "%";
            }else {//ends with
                values[0] = "%" + (values[0]);
            }
        }
        else if(condition.equals(Condition.CONTAINS))       operator = ""; //this is a special case and we'll actually do a subquery, not a normal expression here
        else if(condition.equals(Condition.IN_RANGE))       operator = ""; //not used
        else if(condition.equals(Condition.DATE_AFTER) || condition.equals(Condition.GREATER_THAN)
                || condition.equals(Condition.STRING_LENGTH_GREATER_THAN))          operator = " > "; //all of these are the same for our DB implementation
        else if(condition.equals(Condition.DATE_BEFORE) || condition.equals(Condition.LESS_THAN)
                || condition.equals(Condition.STRING_LENGTH_LESS_THAN))             operator = " < "; //all of these are the same for our DB implementation
        else if(condition.equals(Condition.DATE_AFTER_OR_ON) || condition.equals(Condition.GREATER_THAN_OR_EQUAL_TO))    operator = " >= "; //all of these are the same for our DB implementation
        else if(condition.equals(Condition.DATE_BEFORE_OR_ON) || condition.equals(Condition.LESS_THAN_OR_EQUAL_TO))      operator = " <= "; //all of these are the same for our DB implementation
        else if(condition.equals(Condition.NOT_CONTAINS))   operator = ""; //this is a special case and we'll actually do a subquery, not a normal expression here
        else    throw new DatabaseServiceException("Condition: " + condition.toString() + " not supported", false);
        return operator;
    }

    @Override
    public String getTableName() {
        // Picks the table from the field's value type, the same mapping buildClause uses to
        // convert the values.
        return SqlFieldMapping.forValueType(term.getField().getValueType()).getTableName();
    }

    /**
     * Adapts the LIKE and NOT LIKE operators to "=" and "!=" when the value is a number or a boolean.
     *
     * @param operator - "LIKE" or "NOT LIKE" as Strings
     * @param value - value that is used in the searchConditions
     * @return adjusted operator
     */
    private String adaptOperator(String operator, Object value) {
        // Example: the value 5 with LIKE gives =, so the clause reads value=?; string values keep
        // LIKE.
        final boolean isNumber = value instanceof Number;
        final boolean isBoolean = value instanceof Boolean;
        if (!isNumber && !isBoolean) {
            return operator;
        }
        if (operator.equals(" LIKE ")) {
            return "=";
        } else if (operator.equals(" NOT LIKE ")) {
            return "!=";
        }
        return operator;
    }
}

/*
 * Lists comparison operators, each with the phrase shown for it, and looks one up by that phrase.
 * Only IN_RANGE takes two arguments.
 */
package com.nordedex.geneious.publicapi.documents;

/**
 * Conditions to compare two values.
 *
 */
public enum Condition {
    EQUAL("is"),
    NOT_EQUAL("is not"),
    APPROXIMATELY_EQUAL("is approximately"),
    CONTAINS("contains"),
    NOT_CONTAINS("doesn't contain"),
    BEGINS_WITH("begins with"),
    ENDS_WITH("ends with"),
    GREATER_THAN("is greater than"),
    GREATER_THAN_OR_EQUAL_TO("is greater or equal"),
    LESS_THAN("is less than"),
    LESS_THAN_OR_EQUAL_TO("is less or equal"),
    IN_RANGE("is between"),
    STRING_LENGTH_GREATER_THAN("length is greater than"),
    STRING_LENGTH_LESS_THAN("length is less than"),
    DATE_AFTER("is after"),
    DATE_BEFORE("is before"),
    DATE_AFTER_OR_ON("is after or on"),
    DATE_BEFORE_OR_ON("is before or on");

    /**
     * The display phrase, unlike Enum.name(), which still returns the constant's identifier.
     */
    public final String name;

    private Condition(String name) {
        this.name = name;
    }

    public int numberOfArgs() {
        return this == IN_RANGE ? 2 : 1;
    }

    /**
     * Linear, case-sensitive match on the phrase. For example, "is between" gives IN_RANGE, while
     * "IS" or an unknown phrase gives null.
     */
    public static Condition fromName(String name) {
        for (Condition value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}

/*
 * Defines a fixed set of search value types, each accepting certain Java classes and converting an
 * accepted value to one built-in class. forJavaClass maps a class to the first type, in getAll
 * order, that has an accepted class assignable from it. normaliseValue checks a value against the
 * accepted classes, runs the type's convertValue, and verifies the result is the value class. Each
 * type also yields a key made of its name plus _search_field_value.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.utilities.IntegerDisplayedAsBytes;

import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SearchFieldType {
    /**
     * BOOLEAN, LONG and FLOAT keep the identity conversion, so they accept only their own value
     * class.
     */
    public static final SearchFieldType BOOLEAN = new SearchFieldType("boolean", Boolean.class);
    public static final SearchFieldType STRING = new SearchFieldType("string", String.class, URL.class, Author.class) {
        @Override
        protected final Object convertValue(Object value) {
            // Strings, URLs and authors become upper-case text through toString; for example, abc
            // becomes ABC.
            return value.toString().toUpperCase();
        }
    };
    public static final SearchFieldType INTEGER = new SearchFieldType("integer", Integer.class, IntegerDisplayedAsBytes.class) {
        @Override
        protected final Object convertValue(Object value) {
            // IntegerDisplayedAsBytes values are cast to Number and narrowed with intValue, so
            // they end as plain Integer.
            return ((Number) value).intValue();
        }
    };
    public static final SearchFieldType LONG = new SearchFieldType("long", Long.class);
    public static final SearchFieldType DATE = new SearchFieldType("date", Date.class, java.util.Date.class) {
        @Override
        protected Object convertValue(Object value) {
            // A java.sql.Date passes through unchanged. A java.util.Date is rebuilt as a
            // java.sql.Date from its millisecond time.
            return value instanceof Date ? value : new Date(((java.util.Date) value).getTime());
        }
    };
    public static final SearchFieldType DOUBLE = new SearchFieldType("double", Double.class, Percentage.class) {
        @Override
        protected final Object convertValue(Object value) {
            // Percentage values become plain Double through Number.doubleValue.
            return ((Number) value).doubleValue();
        }
    };
    public static final SearchFieldType FLOAT = new SearchFieldType("float", Float.class);

    private final List<Class> acceptedClasses;
    private final Class valueClass;
    private final String typeName;
    private final String searchFieldKey;

    private SearchFieldType(String name, Class valueClass, Class... alsoOfValueTypes) {
        typeName = name;
        // For example, the integer type gets the key integer_search_field_value.
        searchFieldKey = name + "_search_field_value";        
        this.valueClass = valueClass;
        acceptedClasses = new ArrayList<Class>();
        acceptedClasses.add(valueClass);
        acceptedClasses.addAll(Arrays.asList(alsoOfValueTypes));
    }

    static SearchFieldType[] getAll() {
        // The order decides forJavaClass, because the first matching type wins. A new array is
        // returned on each call.
        return new SearchFieldType[] {BOOLEAN, STRING, INTEGER, LONG, DATE, DOUBLE, FLOAT};
    }

    final String getSearchFieldKey() {
        return searchFieldKey;
    }


    /**
     * Checks that the value is of a type accepted by this search field type and converts it to the value class.
     *
     * @param value Annotation value
     * @return the value converted to the value class of this search field type.
     * @throws IllegalArgumentException if the provided value is not of an accepted type
     * @throws IllegalStateException    if convertValue() returns a value that doesn't match the value class
     */
    final Object normaliseValue(Object value) {
        // A null value throws NullPointerException at getClass, before any type check.
        boolean acceptableValueType = false;
        for (Class acceptedClass : acceptedClasses) {
            if (acceptedClass.isAssignableFrom(value.getClass())) {
                acceptableValueType = true;
            }
        }
        if (!acceptableValueType) {
            throw new IllegalArgumentException("Type " + value.getClass() + " (value " + value + ") not supported by " + this);
        }

        Object answer = convertValue(value);
        // The result must be an instance of the value class. For example, DATE given a
        // java.util.Date returns a java.sql.Date, which passes.
        if (!valueClass.isAssignableFrom(answer.getClass())) {
            throw new IllegalStateException(this + "._normaliseValueToJavaBuiltInType() returned unexpected value type: " + answer.getClass() + " [" + answer + "]");
        }
        return answer;
    }

    protected Object convertValue(Object value) {
        return value;
    }

    /**
     * Returns null when no accepted class is assignable from clazz; Short, for instance, matches
     * none of these types.
     */
    static SearchFieldType forJavaClass(Class clazz) {
        for (SearchFieldType searchFieldType : getAll()) {
            for (Class acceptedClass : searchFieldType.acceptedClasses) {
                if (acceptedClass.isAssignableFrom(clazz)) {
                    return searchFieldType;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "SearchFieldType[" + typeName + "]";
    }

}

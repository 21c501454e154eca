/*
 * Defines a fixed set of value kinds for search fields. Each kind has the classes it accepts, the
 * class its normalised values must have, and a key built from its name. normaliseValue checks the
 * raw value's class, converts it with the kind's convertValue, and verifies that the result has
 * the primary class. forClass returns the first kind in values() order that accepts a class, so
 * order settles overlaps: Integer maps to INTEGER before LONG is tried.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.utilities.ExtendableInteger;
import com.nordedex.utilities.ExtendableLong;
import com.nordedex.utilities.LongDisplayedAsBytes;

import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFieldType {
    public static final SearchFieldType BOOLEAN = new SearchFieldType("boolean", Boolean.class, String.class) {
        @Override
        protected final Object convertValue(Object rawValue) {
            // Strings are trimmed before parsing, so " TRUE " becomes true and "yes" becomes
            // false.
            return rawValue instanceof String ? Boolean.valueOf(((String)rawValue).trim()) : rawValue;
        }
    };

    public static final SearchFieldType STRING = new SearchFieldType("string", String.class, URL.class, Author.class) {
        @Override
        protected final Object convertValue(Object rawValue) {
            // URL and Author values become their toString text, and every value is uppercased, so
            // "abc" becomes "ABC".
            return rawValue.toString().toUpperCase();
        }
    };

    public static final SearchFieldType INTEGER = new SearchFieldType("integer", Integer.class, ExtendableInteger.class, LongDisplayedAsBytes.class) {
        @Override
        protected Object convertValue(Object rawValue) {
            return ((Number) rawValue).intValue();
        }
    };

    /**
     * LONG also accepts Integer values when it is used directly, widening 7 to 7L, although
     * forClass gives Integer to INTEGER.
     */
    public static final SearchFieldType LONG = new SearchFieldType("long", Long.class, ExtendableLong.class, Integer.class, ExtendableInteger.class) {
        @Override
        protected Object convertValue(Object rawValue) {
            return ((Number) rawValue).longValue();
        }
    };

    public static final SearchFieldType DATE = new SearchFieldType("date", Date.class, java.util.Date.class) {
        @Override
        protected Object convertValue(Object rawValue) {
            // java.sql.Date extends java.util.Date, so it is tested first. toLocalDate keeps only
            // the calendar day in the default time zone, dropping the time of day.
            Date dateValue = rawValue instanceof Date ? (Date)rawValue : new Date(((java.util.Date)rawValue).getTime());
            return Date.valueOf(dateValue.toLocalDate());
        }
    };

    public static final SearchFieldType DOUBLE = new SearchFieldType("double", Double.class, Number.class) {
        @Override
        protected final Object convertValue(Object rawValue) {
            return ((Number)rawValue).doubleValue();
        }
    };

    /**
     * Without a convertValue override the raw value is returned unchanged. Only a Float therefore
     * passes the primary-class check; an Integer passes the first check and then fails with
     * IllegalStateException.
     */
    public static final SearchFieldType FLOAT = new SearchFieldType("float", Float.class, Number.class);

    private final List<Class> supportedClasses;
    private final Class primaryClass;
    private final String typeName;
    private final String searchFieldValueKey;

    private SearchFieldType(String typeName, Class primaryClass, Class... supportedClasses) {
        this.typeName = typeName;
        // For example, "date" gives the key "date_search_field_value".
        this.searchFieldValueKey = typeName + "_search_field_value";
        this.primaryClass = primaryClass;
        this.supportedClasses = new ArrayList<Class>();

        this.supportedClasses.add(primaryClass);
        this.supportedClasses.addAll(Arrays.asList(supportedClasses));

    }

    /**
     * A new array is built on every call, and its order is the priority order that forClass uses.
     */
    static SearchFieldType[] values() {
        return new SearchFieldType[] {
                STRING,
                BOOLEAN,
                INTEGER,
                LONG,
                DATE,
                DOUBLE,
                FLOAT
        };
    }

    final String getSearchFieldValueKey() {
        return this.searchFieldValueKey;
    }

    /**
     * rawValue must be non-null, because its class is read before any check.
     */
    final Object normaliseValue(final Object rawValue) {
        boolean isSupported = false;
        for (Class supportedClass : this.supportedClasses) {
            if (supportedClass.isAssignableFrom(rawValue.getClass())) {
                isSupported = true;
                break;
            }
        }
        if (!isSupported) {
            throw new IllegalArgumentException("Type " + rawValue.getClass() + " (value " + rawValue + ") not supported by " + this);
        }

        Object result = this.convertValue(rawValue);
        if (!this.primaryClass.isAssignableFrom(result.getClass())) {
            throw new IllegalStateException(this + "." + "_normaliseValueToJavaBuiltInType() returned unexpected value type: " + result.getClass() + " [" + result + "]");
        }
        return result;
    }

    protected Object convertValue(Object rawValue) {
        return rawValue;
    }

    /**
     * Returns null when no kind accepts the class.
     */
    public static SearchFieldType forClass(Class clazz) {
        for (SearchFieldType type : values()) {
            for (Class supportedClass : type.supportedClasses) {
                if (supportedClass.isAssignableFrom(clazz)) {
                    return type;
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

/*
 * Describes the value types a search field can hold, and converts incoming values to one canonical
 * Java type per kind before they are used for searching. Each constant lists the classes it
 * accepts and overrides convert where the value needs changing. normaliseValue checks the input
 * against the accepted classes, converts it, and checks that the result is the constant's primary
 * class. fromJavaClass maps a Java class to the first constant in allTypes order that accepts it.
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
    /**
     * Strings are trimmed and parsed with Boolean.valueOf, so " TRUE " gives true, and any text
     * other than "true" in any case gives false.
     */
    public static final SearchFieldType BOOLEAN = new SearchFieldType("boolean", Boolean.class, String.class) {
        @Override
        protected final Object convert(Object value) {
            if (value instanceof String) {
                return Boolean.valueOf(((String) value).trim());
            } else {
                return value;
            }
        }
    };
    /**
     * URL and Author values are reduced to their toString text before upper-casing.
     */
    public static final SearchFieldType STRING = new SearchFieldType("string", String.class, URL.class, Author.class) {
        @Override
        protected final Object convert(Object value) {
            // String values are upper-cased, so searches on them are case-insensitive.
            return value.toString().toUpperCase();
        }
    };
    /**
     * Every accepted value is cast to Number and narrowed with intValue.
     */
    public static final SearchFieldType INTEGER = new SearchFieldType("integer", Integer.class, ExtendableInteger.class, LongDisplayedAsBytes.class) {
        @Override
        protected Object convert(Object value) {
            return ((Number) value).intValue();
        }
    };

    /**
     * LONG also accepts Integer, but fromJavaClass(Integer.class) returns INTEGER because INTEGER
     * comes earlier in allTypes.
     */
    public static final SearchFieldType LONG = new SearchFieldType("long", Long.class, ExtendableLong.class, Integer.class, ExtendableInteger.class) {
        @Override
        protected Object convert(Object value) {
            return ((Number) value).longValue();
        }
    };
    /**
     * Either date class becomes a java.sql.Date at local midnight of the same calendar day, e.g.
     * 14:30 becomes 00:00 that day, so values compare as whole days.
     */
    public static final SearchFieldType DATE = new SearchFieldType("date", Date.class, java.util.Date.class) {
        @Override
        protected Object convert(Object value) {
            Date d;
            if (value instanceof Date) {
                d = (Date) value;
            } else {
                d = new Date(((java.util.Date) value).getTime());
            }
            return Date.valueOf(d.toLocalDate());
        }
    };
    public static final SearchFieldType DOUBLE = new SearchFieldType("double", Double.class, Number.class) {
        @Override
        protected final Object convert(Object value) {
            return ((Number) value).doubleValue();
        }
    };
    /**
     * FLOAT has no convert, so the value passes through unchanged and only a Float passes the
     * primary-class check; an Integer, for example, causes an IllegalStateException.
     * fromJavaClass(Float.class) returns DOUBLE, since DOUBLE accepts Number and is listed
     * earlier.
     */
    public static final SearchFieldType FLOAT = new SearchFieldType("float", Float.class, Number.class);

    private final List<Class> supportedClasses;
    private final Class primaryClass;
    private final String typeName;
    private final String searchValueKey;

    /**
     * The order matters because fromJavaClass returns the first constant that accepts a class.
     */
    static SearchFieldType[] allTypes() {
        return new SearchFieldType[]{STRING, BOOLEAN, INTEGER, LONG, DATE, DOUBLE, FLOAT};
    }

    private SearchFieldType(String typeName, Class primaryClass, Class... extraSupportedClasses) {
        this.typeName = typeName;
        // For example, the INTEGER constant gets the key "integer_search_field_value".
        this.searchValueKey = typeName + "_search_field_value";
        this.primaryClass = primaryClass;
        supportedClasses = new ArrayList<Class>();
        supportedClasses.add(primaryClass);
        supportedClasses.addAll(Arrays.asList(extraSupportedClasses));
    }

    /**
     * The key under which search values of this type are stored.
     */
    final String getSearchValueKey() {
        return searchValueKey;
    }

    /**
     * Normalises the value according to the type.
     * @param value The value to be converted to the canonical type
     * @return The value, converted to a built-in java type
     */
    final Object normaliseValue(Object value) {
        // A null value fails at getClass with a NullPointerException; a value is accepted if any
        // listed class is the same as, or a supertype of, its class.
        boolean typeMatch = false;
        for (Class supportedClass : supportedClasses) {
            if (supportedClass.isAssignableFrom(value.getClass())) {
                typeMatch = true;
            }
        }
        if (!typeMatch) {
            throw new IllegalArgumentException("Type " + value.getClass() + " (value " + value + ") not supported by " + this);
        }

        Object noralised = convert(value);

        // Checks every convert override: the result must be an instance of the primary class, or
        // an IllegalStateException is thrown.
        if (!primaryClass.isAssignableFrom(noralised.getClass())) {
            throw new IllegalStateException(this + "._normaliseValueToJavaBuiltInType() returned unexpected value type: " + noralised.getClass() + " [" + noralised + "]");
        }
        return noralised;
    }

    /**
     * Subclasses should convert the value to its canonical designation.
      */
    protected Object convert(Object value) {
        return value;
    }

    public static SearchFieldType fromJavaClass(Class classType) {
        for (SearchFieldType type : allTypes()) {
            for (Class supportedClass : type.supportedClasses) {
                if (supportedClass.isAssignableFrom(classType)) {
                    return type;
                }
            }
        }
        // Returns null when no constant accepts the class, e.g. Object.class.
        return null;
    }

    @Override
    public String toString() {
        return "SearchFieldType[" + typeName + "]";
    }
}

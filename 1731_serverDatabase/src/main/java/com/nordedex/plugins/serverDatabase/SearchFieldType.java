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

/**
 * Represents a supported search field type
 *
 */
public class SearchFieldType {

    public static final SearchFieldType booleanType = new SearchFieldType("boolean", Boolean.class);

    public static final SearchFieldType stringType = new SearchFieldType("string", String.class, URL.class, Author.class) {
        @Override
        protected final Object convert(Object value) {
            // Strings are upper-cased, so string search values compare case-insensitively.
            return value.toString().toUpperCase();
        }
    };

    public static final SearchFieldType integerType = new SearchFieldType("integer", Integer.class, ExtendableInteger.class, LongDisplayedAsBytes.class) {
        @Override
        protected Object convert(Object value) {
            // Narrows to int; larger long values overflow silently.
            return ((Number) value).intValue();
        }
    };

    /**
     * Ints are also accepted here, but forJavaClass maps Integer to integerType first, because
     * that type comes earlier in the list.
     */
    public static final SearchFieldType longType = new SearchFieldType("long", Long.class, ExtendableLong.class, Integer.class, ExtendableInteger.class) {
        @Override
        protected Object convert(Object value) {
            return ((Number) value).longValue();
        }
    };

    public static final SearchFieldType dateType = new SearchFieldType("date", Date.class, java.util.Date.class) {
        @Override
        protected Object convert(Object value) {
            Date date;
            if (value instanceof Date) {
                date = (Date) value;
            } else {
                date = new Date(((java.util.Date)value).getTime());
            }
            // Drops the time of day: a java.util.Date at 15:30 becomes that day's midnight as a
            // java.sql.Date.
            return Date.valueOf(date.toLocalDate());
        }
    };

    /**
     * Accepts any Number; because it comes before floatType in the list, forJavaClass never
     * returns floatType for a Float.
     */
    public static final SearchFieldType doubleType = new SearchFieldType("double", Double.class, Number.class) {
        @Override
        protected final Object convert(Object value) {
            return ((Number) value).doubleValue();
        }
    };

    /**
     * Has no conversion, so only actual Float values pass the final type check in normaliseValue.
     */
    public static final SearchFieldType floatType = new SearchFieldType("float", Float.class, Number.class);

    static SearchFieldType[] values() {
        // The order decides forJavaClass: the first type with an assignable class wins.
        return new SearchFieldType[] {booleanType, stringType, integerType, longType, dateType, doubleType, floatType};
    }

    private final String name, searchFieldValueName;
    private final Class javaClass;
    private final List<Class> javaClasses;

        /*
    We allow multiple Java classes to be mapped to this type; values are converted to the type's own class,
    for example a java.util.Date is stored as a java.sql.Date.
     */

    private SearchFieldType(String name, Class javaClass, Class ... supportedJavaClasses) {
        this.name = name;
        // For example, "integer" gives "integer_search_field_value".
        this.searchFieldValueName = name + "_search_field_value";
        this.javaClass = javaClass;
        this.javaClasses = new ArrayList<Class>();
        javaClasses.add(javaClass);
        javaClasses.addAll(Arrays.asList(supportedJavaClasses));
    }

    final String getSearchFieldValueName() {
        return searchFieldValueName;
    }

    /**
     * Checks if the given value type is supported and converts as per the current type.
     *
     * @param value The value to normalise
     * @return Converted value as per the current type
     */
    final Object normaliseValue(Object value) {

        //Check the javaclasses for the one that our value uses
        boolean supported = false;
        for (Class clazz : javaClasses) {
            // A null value throws a NullPointerException here.
            if (clazz.isAssignableFrom(value.getClass())) {
                supported = true;
            }
        }

        if (!supported) {
            throw new IllegalArgumentException("Type "+value.getClass()+" (value "+value+") not supported by "+this);
        }
        Object valueConverted = convert(value);

        // Guards against conversions that return something other than the type's own class.
        if (!javaClass.isAssignableFrom(valueConverted.getClass())) {
            throw new IllegalStateException(this+"._normaliseValueToJavaBuiltInType() returned unexpected value type: " +
                    valueConverted.getClass()+" ["+valueConverted+"]");
        }
        return valueConverted;
    }

    /**
     * Converts the value as per the current type.
     * It can be presumed that the type matches at least one in the supported list,
     * however the value may be of any of those types.
     *
     * @param value The value to convert.
     * @return Converted value as per the current type.
     */
    protected Object convert(Object value) {
        return value;
    }

    /**
     * Returns the associated {@link SearchFieldType} for the given java class.
     *
     * @param javaClass The type of the object.
     * @return The Associated {@link SearchFieldType}, or null if not supported.
     */
    public static SearchFieldType forJavaClass(Class javaClass) {
        for (SearchFieldType type : SearchFieldType.values()) {
            for (Class c : type.javaClasses) {
                // Matches subclasses too, so the order of the list matters.
                if (c.isAssignableFrom(javaClass)) {
                    return type;
                }
            }
        }
        return null;
    }

    public String toString() {
        return "SearchFieldType["+name+"]";
    }

}

package com.nordedex.utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * A collection of utilities for things that may make things faster or avoid @see OutOfMemoryError's by utilizing StringBuilder
 */
public class StringBuilderUtilities {

    /**
     * extract an immutable string from a StringBuilder with the minimum possible
     * memory usage/copying.  Once the string has been extracted, the StringBuilder
     * should not be used again, as its internal state will be altered (but not in a way that will make it crash, just in a
     * way that it will give you unexpected results, and any reference held on to this StringBuilder may prevent a large
     * amount of memory from being garbage collected)
     *
     * For small strings, this will just call toString(), but for larger strings, will do a quick and dirty cheat, reusing
     * the existing allocated character array without a copy, via reflection.  If anything goes wrong (i.e. you are
     * running on a newer or older JVM that this method isn't prepared for, or your JVM doesn't let you access to the
     * fields via reflection) it will just call toString().
     *
     * @param builder The StringBuilder to extract a final string from.
     * @return a String containing the text from this StringBuilder
     *
     * @throws IllegalArgumentException If the capacity of this StringBuilder is not equal to its length.  Without this
     * restriction, this function might introduce a risk of excessive memory use when used on a StringBuilder created
     * via StringBuilder("abc") as this word will have capacity of 19, and the resulting String would have a
     * character field of 19 characters when only 3 should really be required
     *
     */
    public static String extractString(StringBuilder builder) {
        //sanity check to make sure this wont result in excess memory usage
        if(builder.capacity() != builder.length()) {
            // A buffer larger than the text would keep its unused space alive inside the returned
            // String.
            throw new IllegalArgumentException("should only extract from a StringBuilder that has capacity equal to its length, " +
                    "otherwise this function would result in excess memory usage for the resulting string");
        }

        // Smaller builders just use toString.
        if(builder.length() > 100000) {

            if(!fieldLookupDone) {//this is a field-level lookup, so if there are 2 threads here, lets not have them both redoing it
                synchronized(StringBuilderUtilities.class) {
                    if(!fieldLookupDone) { //need another check cuz it might have been fixed up... that is why they call it 'double checked'
                        valueField = null;
                        try {
                            valueField = findField(StringBuilder.class, "value");
                        } catch(NoSuchFieldException e) { //unlikely, but we want to avoid crashing at all costs
                            e.printStackTrace();
                        }
                        // Throws NullPointerException if the field was not found, and
                        // fieldLookupDone then stays false.
                        valueField.setAccessible(true);
                        fieldLookupDone = true;
                    }
                }
            }

            try {
                if(valueField != null) {
                    char[] chars = (char[])valueField.get(builder);
                    // The String may share the builder's array instead of copying it.
                    String s = createString(0, builder.length(), chars);
                    //actually this isnt quite what we want, but all we have access to, you might leave a 400k
                    //array of characters hanging around that youll never use, but if youre the developer calling
                    //this function, it is YOUR JOB TO MAKE SURE THIS STRINGBUILDER IS NOT USED AGAIN, otherwise
                    //you will get a nasty surprise
                    builder.setLength(0);
                    // Clears the builder so later use cannot change the shared array.
                    builder.trimToSize();
                    return s;
                }
            } catch(Exception e) { //can throw exceptions like AccessExceptions, IllegalAccess etc... we wont stress
                e.printStackTrace();
            }
        }

        //for huge strings, we are risking an OutOfMemoryError here... okay, so be it, we don't KNOW of a cleaner way
        String res =  builder.toString();

        //release the builder's buffer
        builder.setLength(0);
        // Drops the builder's buffer now that its text lives in the String.
        builder.trimToSize();
        return res;
    }
    /**
     * Neither flag is volatile.
     */
    private static boolean fieldLookupDone = false;   //whether we have tried one or more times to look up the field
    private static Field valueField = null; //it will be set to null if something goes wrong, and 'fieldLookupDone' set to true;

    private static Constructor getAccessibleConstructor(Class clazz, Class[] parameterTypes) throws NoSuchMethodException {
        Constructor ctor = clazz.getDeclaredConstructor(parameterTypes);
        ctor.setAccessible(true);
        return ctor;
    }

    /**
     * Looks for a declared field on the class and then on each superclass in turn; reaching past
     * Object throws NoSuchFieldException.
     */
    private static Field findField(Object target, String fieldName) throws NoSuchFieldException
    {
        if (target == null) {
            throw new NoSuchFieldException("Invalid field : " + fieldName);
        }

        Class klass = null;
        Object targetObj = null;

        if (target instanceof Class) {
            klass = (Class) target;
        }
        else {
            klass = target.getClass();
        }

        try {
            // check the class itself, then its superclasses
            Field foundField = klass.getDeclaredField(fieldName);
            foundField.setAccessible(true);
            return foundField;
        } catch (NoSuchFieldException nsfe) {
            return findField(klass.getSuperclass(), fieldName);
        }
    }

    private static Constructor stringConstructor = null;
    private static boolean constructorLookupDone = false;

    /** creates a String from a char array in a manner different from the normal constructor String(char[] chars)
     *     makes use of a non-public constructor that accepts an int offset and an int length, thus preventing any additional
     *     copying of the char[] to a smaller/bigger char[] of the correct size
     * @param start the start offset within the builder to use the start of the Strings char array
     * @param length the length of the the String to make, must be smaller or equal to array.length - offset
     * @param array the char array to use (ie the StringBuilder's internal value array)
     * @return a new String made from this data, or the same string but the underlying char[] might be the one from the builder
     */
    public static String createString(int start, int length, char[] array) {


        // Only for more than 1000 characters; shorter strings use the public copying constructor.
        if(length > 1000) { //do the cheaty String creation method for anything > 1000 characters just 'cause, unknown what the ratio between string length and time taken for reflection is here

            if(!constructorLookupDone) {
                synchronized(StringBuilderUtilities.class) {
                    if(!constructorLookupDone) {
                        // Looks up a String(int, int, char[]) constructor; if absent,
                        // stringConstructor stays null and only the normal path is used.
                        Class[] types = new Class[]{int.class,int.class,array.getClass()};
                        try {
                            stringConstructor = getAccessibleConstructor(String.class, types);
                        } catch(NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                        constructorLookupDone = true;
                    }
                }

            }

            if(stringConstructor != null) {
                Object[] args = new Object[]{start, length, array};
                try {
                    return (String)stringConstructor.newInstance(args);
                } catch(Exception e) { //ie, illegal access, illegal argumnent, invocationtarget, etc  -- too bad
                    e.printStackTrace();
                }
            }
        }

        //just do it the normal way..
        return new String(array, start, length);
    }
}

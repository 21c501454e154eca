/*
 * Builds and evaluates single-value filter rules: each rule pairs a Condition with an operand and
 * tests a candidate value against it. The factory createConstraint picks one of the nested
 * comparison classes from a value class and a condition, converting string operands to the needed
 * type first. A static map records which conditions each value class offers, and user interfaces
 * can read these conditions or their names. toString turns a rule back into a readable "must ..."
 * phrase, and shared date formats parse compact eight-digit dates and print dates for display.
 */
package com.nordedex.geneious.publicapi.documents;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Constraint {

    /**
     * Keyed by value class and filled once in the static block below; classes with no entry have
     * no conditions and no constraint type.
     */
    private static Map<Class, Condition[]> conditionsByClass = new HashMap<Class, Condition[]>();

    /**
     * Each rule is numbered from 1 and put on its own line, e.g. two rules give "1)   ...\n2)
     * ...\n"; null and an empty array give the same placeholder text.
     */
    public static String constraintsToString(Constraint[] constraints) {
        if (constraints == null) {
            return "(No Constraints)";
        }
        if (constraints.length == 0) {
            return "(No Constraints)";
        }
        String s = "";
        for (int i = 0; i < constraints.length; i++) {
            s += (i+1) + ")   " + constraints[i].toString() + "\n";
        }
        return s;
    }

    /**
     * Dispatch first on the value class and then on the condition; a condition the chosen class's
     * switch does not list leaves that branch and reaches the exception at the end.
     */
    public static Constraint createConstraint(Class clazz, Condition condition, Object operand) {
        if (clazz == Integer.class){
            Integer intOperand;
            // A string operand is parsed as a number, so text that does not parse raises
            // NumberFormatException; any other operand must already be an Integer or the cast
            // fails.
            if (operand instanceof String)
                intOperand = new Integer((String)operand);
            else
                intOperand = (Integer) operand;
            switch (condition) {
                case GREATER_THAN:
                    return new IntegerGreaterThan(intOperand);
                case LESS_THAN:
                    return new IntegerLessThan(intOperand);
                case GREATER_THAN_OR_EQUAL_TO:
                    return new IntegerGreaterThanOrEqual(intOperand);
                case LESS_THAN_OR_EQUAL_TO:
                    return new IntegerLessThanOrEqual(intOperand);
            }
        } else if (clazz == Double.class){
            Double doubleOperand;
            if (operand instanceof String)
                doubleOperand = new Double((String)operand);
            else
                doubleOperand = (Double) operand;
            switch (condition) {
                case GREATER_THAN:
                    return new DoubleGreaterThan(doubleOperand);
                case LESS_THAN:
                    return new DoubleLessThan(doubleOperand);
                case GREATER_THAN_OR_EQUAL_TO:
                    return new DoubleGreaterThanOrEqual(doubleOperand);
                case LESS_THAN_OR_EQUAL_TO:
                    return new DoubleLessThanOrEqual(doubleOperand);
            }
        } else if (clazz == Float.class) {
            Float floatOperand;
            if (operand instanceof String)
                floatOperand = new Float((String)operand);
            else
                floatOperand = (Float) operand;

            switch (condition) {

                case GREATER_THAN:
                    return new FloatGreaterThan(floatOperand);
                case LESS_THAN:
                    return new FloatLessThan(floatOperand);
                case GREATER_THAN_OR_EQUAL_TO:
                    return new FloatGreaterThanOrEqual(floatOperand);
                case LESS_THAN_OR_EQUAL_TO:
                    return new FloatLessThanOrEqual(floatOperand);
            }
        }  else if (clazz == String.class) {
            // Only the two length conditions need a number; for BEGINS_WITH and ENDS_WITH the
            // operand is used as is and must be a String.
            Integer intOperand = 0;
            if (condition != Condition.BEGINS_WITH && condition != Condition.ENDS_WITH) {
                if (operand instanceof String)
                    intOperand = new Integer((String)operand);
                else
                    intOperand = (Integer) operand;
            }

            switch (condition) {
                case BEGINS_WITH:
                    return new StringBeginsWith((String)operand);
                case ENDS_WITH:
                    return new StringEndsWith((String)operand);
                case STRING_LENGTH_GREATER_THAN:
                    return new StringLengthGreaterThan(intOperand);
                case STRING_LENGTH_LESS_THAN:
                    return new StringLengthLessThan(intOperand);
            }
        } else if (clazz == Date.class) {
            Date date = null;
            // An exact Date class match is used directly; otherwise the operand is cast to String
            // and parsed in the compact eight-digit year-month-day form, and a failed parse prints
            // the stack trace and leaves date null.
            if (operand.getClass() == Date.class) {
                date = (Date) operand;
            } else {
                try {
                    date = parseDate((String) operand);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            switch (condition) {
                case DATE_AFTER:
                    return new DateGreaterThan(date);
                case DATE_BEFORE:
                    return new DateLessThan(date);
                case DATE_AFTER_OR_ON:
                    return new DateGreaterThanOrEqual(date);
                case DATE_BEFORE_OR_ON:
                    return new DateLessThanOrEqual(date);
            }
        }

        // Reached for any class or class/condition pair not handled above, including List with
        // CONTAINS, which is registered in the map but has no branch here.
        throw new IllegalArgumentException("Class " + clazz.getName() + " with condition " + condition
                                           + " is not a supported constraint");
    }

    /**
     * Returns the stored array itself, so changes to it are seen by later callers and by every
     * class sharing that array.
     */
    public static Condition[] getConstraints(Class clazz) {
        return conditionsByClass.get(clazz);
    }

    /**
     * The class must have an entry in the map, because the loop reads the returned array without a
     * null check; Boolean yields an empty array.
     */
    public static String[] getNiceNames(Class clazz) {
        Condition[] conditions = conditionsByClass.get(clazz);
        List<String> names = new ArrayList<String>();
        for (Condition condition : conditions) {
            names.add(condition.name);
        }
        return names.toArray(new String[0]);
    }

    static {
        // Integer, Double and Float share this one array instance, so they always offer the same
        // conditions in the same order.
        Condition[] numberConditions = {
                Condition.GREATER_THAN,
                Condition.LESS_THAN,
                Condition.GREATER_THAN_OR_EQUAL_TO,
                Condition.LESS_THAN_OR_EQUAL_TO,
        };
        conditionsByClass.put(Integer.class,numberConditions);
        conditionsByClass.put(Double.class,numberConditions);
        conditionsByClass.put(Float.class,numberConditions);

        Condition[] dateConditions = {
            Condition.DATE_AFTER,
            Condition.DATE_BEFORE,
            Condition.DATE_AFTER_OR_ON,
            Condition.DATE_BEFORE_OR_ON,
        };
        conditionsByClass.put(Date.class, dateConditions);

        Condition[] stringConditions = {
            Condition.BEGINS_WITH,
            Condition.ENDS_WITH,
            Condition.STRING_LENGTH_GREATER_THAN,
            Condition.STRING_LENGTH_LESS_THAN
        };

        conditionsByClass.put(String.class,stringConditions);

        Condition[] listConditions = {
                Condition.CONTAINS
        };
        conditionsByClass.put(List.class,listConditions);

        // boolean variables currently do not have conditions.
        conditionsByClass.put(Boolean.class, new Condition[0]);
    }



    /**
     * Both are assigned in the second static block at the end of the class, which runs before any
     * method can use them.
     */
    private static final DateFormat compactDateFormat;
    private static final DateFormat displayDateFormat;

    private static Date parseDate(String dateString) throws ParseException {
        // Calls on the same SimpleDateFormat instance are serialized, since that class keeps
        // mutable parsing state and is not thread-safe.
        synchronized(compactDateFormat) {
            return compactDateFormat.parse(dateString);
        }
    }
    private static String formatDate(Date date) {
        synchronized(displayDateFormat) {
            return displayDateFormat.format(date);
        }
    }

    static class IntegerGreaterThan extends Constraint {
        private IntegerGreaterThan(Integer operand) {
            super(Condition.GREATER_THAN, operand);
        }

        public boolean conformsToConstraint(Object object) {
            // A value whose string form is empty never matches, and is rejected before the cast is
            // tried.
            if (object.toString().equals(""))
                return false;
            
            // Requires the candidate to be an Integer; the same pattern, with the matching wrapper
            // type, is used by every numeric comparison class below.
            return ((Integer)object).intValue() > ((Integer)operand).intValue();
        }
    }

    static class IntegerLessThan extends Constraint {
        private IntegerLessThan(Integer operand) {
            super(Condition.LESS_THAN, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Integer)object).intValue() < ((Integer)operand).intValue();
        }
    }

    static class IntegerGreaterThanOrEqual extends Constraint {
        private IntegerGreaterThanOrEqual(Integer operand) {
            super(Condition.GREATER_THAN_OR_EQUAL_TO, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Integer)object).intValue() >= ((Integer)operand).intValue();
        }
    }

    static class IntegerLessThanOrEqual extends Constraint {
        private IntegerLessThanOrEqual(Integer operand) {
            super(Condition.LESS_THAN_OR_EQUAL_TO, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Integer)object).intValue() <= ((Integer)operand).intValue();
        }
    }

    // Double

    static class DoubleGreaterThan extends Constraint {
        private DoubleGreaterThan(Double operand) {
            super(Condition.GREATER_THAN, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Double)object).doubleValue() > ((Double)operand).doubleValue();
        }
    }

    static class DoubleLessThan extends Constraint {
        private DoubleLessThan(Double operand) {
            super(Condition.LESS_THAN, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Double)object).doubleValue() < ((Double)operand).doubleValue();
        }
    }

    static class DoubleGreaterThanOrEqual extends Constraint {
        private DoubleGreaterThanOrEqual(Double operand) {
            super(Condition.GREATER_THAN_OR_EQUAL_TO, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Double)object).doubleValue() >= ((Double)operand).doubleValue();
        }
    }

    static class DoubleLessThanOrEqual extends Constraint {
        private DoubleLessThanOrEqual(Double operand) {
            super(Condition.LESS_THAN_OR_EQUAL_TO, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Double)object).doubleValue() <= ((Double)operand).doubleValue();
        }
    }

    // Float

    static class FloatGreaterThan extends Constraint {
        private FloatGreaterThan(Float operand) {
            super(Condition.GREATER_THAN, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Float)object).floatValue() > ((Float)operand).floatValue();
        }
    }

    static class FloatLessThan extends Constraint {
        private FloatLessThan(Float operand) {
            super(Condition.LESS_THAN, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Float)object).floatValue() < ((Float)operand).floatValue();
        }
    }

    static class FloatGreaterThanOrEqual extends Constraint {
        private FloatGreaterThanOrEqual(Float operand) {
            super(Condition.GREATER_THAN_OR_EQUAL_TO, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Float)object).floatValue() >= ((Float)operand).floatValue();
        }
    }

    static class FloatLessThanOrEqual extends Constraint {
        private FloatLessThanOrEqual(Float operand) {
            super(Condition.LESS_THAN_OR_EQUAL_TO, operand);
        }

        public boolean conformsToConstraint(Object object) {
            if (object.toString().equals(""))
                return false;
            
            return ((Float)object).floatValue() <= ((Float)operand).floatValue();
        }
    }

    // String

    static class StringLengthGreaterThan extends Constraint {
        private StringLengthGreaterThan(Integer operand) {
            super(Condition.STRING_LENGTH_GREATER_THAN, operand);
        }

        public boolean conformsToConstraint(Object object) {
            // Compares the candidate's character count with the stored integer, e.g. "ACGT"
            // against 3 gives 4 > 3, so true.
            return ((String)object).length() > ((Integer)operand).intValue();
        }
    }

    static class StringLengthLessThan extends Constraint {
        private StringLengthLessThan(Integer operand) {
            super(Condition.STRING_LENGTH_LESS_THAN, operand);
        }

        public boolean conformsToConstraint(Object object) {
            return ((String)object).length() < ((Integer)operand).intValue();
        }
    }

    static class StringBeginsWith extends Constraint {
        private StringBeginsWith(String operand) {
            super(Condition.BEGINS_WITH, operand);
        }

        public boolean conformsToConstraint(Object object) {
            return ((String)object).startsWith((String)operand);
        }
    }

    static class StringEndsWith extends Constraint {
        private StringEndsWith(String operand) {
            super(Condition.ENDS_WITH, operand);
        }

        public boolean conformsToConstraint(Object object) {
            return ((String)object).endsWith((String)operand);
        }
    }

    // Dates
    static class DateGreaterThan extends Constraint {
        private DateGreaterThan(Date operand) {
            super(Condition.DATE_AFTER, operand);
        }

        public boolean conformsToConstraint(Object object) {
            // Both dates are wrapped in calendars so before and after compare their instants to
            // the millisecond.
            GregorianCalendar database = new GregorianCalendar();
            database.setTime((Date) object);
            GregorianCalendar filter = new GregorianCalendar();
            filter.setTime((Date)operand);
            return database.after(filter);
        }
    }

    static class DateLessThan extends Constraint {
        private DateLessThan(Date operand) {
            super(Condition.DATE_BEFORE, operand);
        }

        public boolean conformsToConstraint(Object object) {
            GregorianCalendar database = new GregorianCalendar();
            database.setTime((Date)object);
            GregorianCalendar filter = new GregorianCalendar();
            filter.setTime((Date)operand);
            return database.before(filter);
        }
    }

    static class DateGreaterThanOrEqual extends Constraint {
        private DateGreaterThanOrEqual(Date operand) {
            super(Condition.DATE_AFTER_OR_ON, operand);
        }

        public boolean conformsToConstraint(Object object) {
            GregorianCalendar database = new GregorianCalendar();
            database.setTime((Date)object);
            GregorianCalendar filter  = new GregorianCalendar();
            filter.setTime((Date)operand);
            // Equality here also compares calendar settings, but both calendars are built the same
            // way, so in effect it matches only the exact same instant; a date parsed from the
            // compact form falls at midnight local time.
            return (database.after(filter) || database.equals(filter));
        }
    }

    static class DateLessThanOrEqual extends Constraint {
        private DateLessThanOrEqual(Date operand) {
            super(Condition.DATE_BEFORE_OR_ON, operand);
        }

        public boolean conformsToConstraint(Object object) {
            GregorianCalendar database = new GregorianCalendar();
            database.setTime((Date)object);
            GregorianCalendar filter  = new GregorianCalendar();
            filter.setTime((Date)operand);
            return (database.before(filter) || database.equals(filter));
        }
    }

    /**
     * Set once by the constructor; operand holds the converted Integer, Double, Float, String or
     * Date that the subclass casts back when testing.
     */
    protected Condition condition = null;
    protected Object operand = null;

    /**
     * Private, so only the nested classes can extend Constraint and instances come only from
     * createConstraint.
     */
    private Constraint(Condition condition, Object filterValue) {
        this.operand = filterValue;
        this.condition = condition;
    }

    /**
     * The argument must be of the type the subclass casts to, or a ClassCastException follows.
     */
    public abstract boolean conformsToConstraint(Object databaseResult);

    public Condition getCondition() {
        return condition;
    }

    public Object getOperand() {
        return operand;
    }

    public String toString() {
        String conditionName = condition.name;

        // Turns the condition name into a "must ..." phrase:
        // 1)  "is not" becomes "must not be", "doesn't" becomes "must not", "is" becomes "must be"
        // 2)  otherwise words are collected into harvest until one whose character before the
        //     space is 's'; that 's' is dropped and "must " is put in front of the word
        // 3)  if nothing matched, the original name is used
        String harvest = "";
        String result = null;
        int spaceIndex = 0;


        // Each pass either finds a verb form and stops, or moves one word from the front of
        // conditionName onto harvest; an empty remainder ends the loop.
        while(conditionName.length() > 0) {

            if(conditionName.substring(0, 6).equals("is not")) {
                result = harvest + "must not be" + conditionName.substring(6, conditionName.length());
                break;
            }


            if(conditionName.substring(0, 7).equals("doesn't")) {
                result = harvest + "must not" + conditionName.substring(7, conditionName.length());
                break;
            }

            if(conditionName.substring(0, 2).equals("is")) {
                result = harvest + "must be" + conditionName.substring(2, conditionName.length());
                break;
            }

            // With no space left, the index points at the final character, so the check below
            // looks at the second to last character of the last word.
            spaceIndex = conditionName.indexOf(" ");
            if(spaceIndex == -1)
                spaceIndex = conditionName.length() - 1;
            

            char penultimateChar = conditionName.charAt(spaceIndex - 1);
            if(penultimateChar == 's') {
                // For example, "begins with" has its space at index 6, and the character before it
                // is 's', so this gives "must " + "begin" + " with" = "must begin with".
                result = harvest + "must " + conditionName.substring(0, spaceIndex - 1) + conditionName.substring(spaceIndex, conditionName.length());
                break;
            }

            // Keeps the space after the word, so the words moved to harvest stay separated in the
            // final phrase.
            harvest += conditionName.substring(0, spaceIndex+1);
            conditionName = conditionName.substring(spaceIndex+1);

        }

        // A name with no matching word, such as "contains" (its second to last character is 'n'),
        // falls back to the name unchanged.
        if(result == null)
            result = condition.name;

        // Dates are shown in the display form with a two-digit day, short month name and
        // four-digit year; every other operand uses its own toString, wrapped in single quotes.
        if(operand instanceof Date) {
            return result + " '" + formatDate((Date)operand) + "'";
        } else {
            return result + " '" + operand.toString() + "'";
        }
    }

    static {
        // Uses the default locale and time zone, so month names and the midnight of a parsed date
        // depend on the running system.
        displayDateFormat = new SimpleDateFormat("dd MMM yyyy");
        compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    }

}

package com.nordedex.geneious.publicapi.utilities;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Note: Utilities shouldn't be added to this class unless they are very widely useful.
 *
 */
public class GeneralUtilities {

    private GeneralUtilities() {}

    /**
     * Convenient weakly typed null safe equals method
     *
     * @param obj1 first object to compare
     * @param obj2 second object to compare
     * @return result of obj1.equals(obj2) or true if obj1 and obj2 are both null.  If only one is null returns false
     */
    public static <T> boolean safeEquals(T obj1, T obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    /**
     * An Exception Firewall to try close the given object
     *
     * @param closeable the closeable to close
     * @return true if no Exception was encounted, false otherwise
     */
    public static boolean attemptClose(Closeable closeable) {
        try {
            if(closeable != null) {
                closeable.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sort a list of items using the standard comparison method.
     * This method is semantically equivalent to Collections.sort(list) but special-cases lists of two items.
     * @param list the list to sort
     * @param <T> the type of items in the list
     * @throws UnsupportedOperationException if the list is read-only.
     * 
     */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        // Lists of zero or one item are already sorted; a two-item list only needs one compare and
        // a swap.
        if(list.isEmpty() || list.size() <= 1) {
            return;
        }
        if(list.size() == 2) {
            T obj1 = list.get(0);
            T obj2 = list.get(1);
            if(obj1.compareTo(obj2) > 0) {
                list.set(0, obj2);
                list.set(1, obj1);
            }
        }
        else {
            Collections.sort(list);
        }
    }

    /**
     * Sort a list of items using the provided comparator.
     * This method is semantically equivalent to Collections.sort(list, comparator) but special-cases lists of two items.
     *
     * @param list the list to sort
     * @param comparator the comparator to use to sort the elements.  May be Null in which case the natural order is used.
     * @param <T> the type of items in the list.
     * @throws UnsupportedOperationException if the list is read-only.
     */
    @SuppressWarnings("unchecked")
    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        if(list.isEmpty() || list.size() <= 1) {
            return;
        }
        // A null comparator skips the fast path, since Collections.sort then uses natural order.
        if(list.size() == 2 && comparator != null) {
            T obj1 = list.get(0);
            T obj2 = list.get(1);
            if(comparator.compare(obj1, obj2) > 0) {
                list.set(0, obj2);
                list.set(1, obj1);
            }
        }
        else {
            Collections.sort(list, comparator);
        }
    }

    /**
     * Sort an array of items using it's natural order.
     * This method is semantically equivalent to Arrays.sort(array) but special-cases arrays of two items.
     *
     * @param array the array to sort.
     */
    public static void sort(Object[] array) {
        if(array.length < 2) {
            return;
        }
        if(array.length == 2) {
            // Each element must be Comparable, otherwise this throws ClassCastException.
            Comparable obj1 = (Comparable) array[0];
            Object obj2 = array[1];
            if(obj1.compareTo(obj2) > 0) {
                array[0] = obj2;
                array[1] = obj1;
            }
        }
        else {
            Arrays.sort(array);
        }
    }
    /**
     * Stands in for a null comparator in the three to five item paths.
     */
    private static Comparator naturalComparator = new Comparator<Comparable>() {
        public int compare(Comparable a, Comparable b) {
            return a.compareTo(b);
        }
    };
    private static final int consoleWidth;
    static {
        // if the user knows how wide their console is, they can tell us with a property
        int width = 0;
        try {
            // Without the property, parseInt(null) throws NumberFormatException, so the width
            // falls back to the default.
            width = Integer.parseInt(System.getProperty("consoleWidth"));
        }
        catch(NumberFormatException e) {
        }
        if (width == 0) {
            // default width used to right-align the caller location
            width = 165;
        }
        consoleWidth = width;
    }

    /**
     * Sort an array of items using a provided comparator.
     * This method is semantically equivalent to Arrays.sort(array, comparator) but special-cases arrays of up to five items.
     * 
     * @param array the array to sort.
     * @param comparator the comparator to use to sort the elements.  May be Null in which case the natural order is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> void sort(T[] array, Comparator<? super T> comparator) {
        if(array.length < 2) {
            return;
        }
        if(array.length == 2) {
            T obj1 = array[0];
            T obj2 = array[1];
            if(comparator == null) {
                if(((Comparable)obj1).compareTo(obj2) > 0) {
                    array[0] = obj2;
                    array[1] = obj1;
                }
            }
            else {
                if(comparator.compare(obj1, obj2) > 0) {
                    array[0] = obj2;
                    array[1] = obj1;
                }
            }
        }
        else if(array.length == 3) {
            if(comparator == null) {
                comparator = (Comparator<? super T>)naturalComparator;
            }
            T obj1 = array[0];
            T obj2 = array[1];
            T obj3 = array[2];
            // The three-item sort uses a fixed compare tree: at most three compares and no extra
            // array.
            if(comparator.compare(obj1, obj2) <= 0) {
                if(comparator.compare(obj2, obj3) > 0) {
                    if(comparator.compare(obj1, obj3) <= 0) {
                        array[1] = obj3;
                        array[2] = obj2;
                    }
                    else {
                        array[0] = obj3;
                        array[1] = obj1;
                        array[2] = obj2;
                    }
                }
            }
            else if(comparator.compare(obj1, obj3) <= 0) {
                array[0] = obj2;
                array[1] = obj1;
                array[2] = obj3;
            }
            else {
                array[2] = obj1;
                if(comparator.compare(obj2, obj3) <= 0) {
                    array[0] = obj2;
                    array[1] = obj3;
                }
                else {
                    array[0] = obj3;
                    array[1] = obj2;
                }
            }
        }
        else if(array.length == 4 || array.length == 5) {
            // use a specially optimised sort routine for four or five items.
            if(comparator == null) {
                comparator = (Comparator<? super T>)naturalComparator;
            }
            T x1 = array[0];
            T x2 = array[1];
            T x3 = array[2];
            T x4 = array[3];
            // c1 and c2 are the indices of the smaller item in each pair, and n1 and n2 the
            // larger. For x1=5 and x2=3 this gives c1=0, so c1 names the larger item at index 0.
            int c1 = comparator.compare(x1, x2) > 0 ? 0 : 1;
            int c2 = comparator.compare(x3, x4) > 0 ? 2 : 3;
            int n1 = 1 - c1;
            int n2 = 2 + (3 - c2);
            // Comparing the two pair-winners finds the overall max, and comparing the two losers
            // finds the overall min.
            int a = comparator.compare(array[c1], array[c2]) > 0 ? c1 : c2;
            int b = comparator.compare(array[n1], array[n2]) > 0 ? n2 : n1;
            T min = array[b];
            T max = array[a];
            // When the max and min come from the same pair, the other pair's two items are already
            // in order and fill the middle slots.
            if(a >= 2 && b >= 2) {
                T tn1 = array[n1];
                T tC1 = array[c1];
                array[1] = tn1;
                array[2] = tC1;
            }
            else if(a <= 1 && b <= 1) {
                T tn2 = array[n2];
                T tc2 = array[c2];
                array[1] = tn2;
                array[2] = tc2;
            }
            else {
                T tA;
                T tB;
                if(b <= 1) {
                    tA = array[c1];
                    tB = array[n2];
                }
                else {
                    tA = array[c2];
                    tB = array[n1];
                }
                if(comparator.compare(tA, tB) > 0) {
                    array[1] = tB;
                    array[2] = tA;
                }
                else {
                    array[1] = tA;
                    array[2] = tB;
                }
            }
            array[0] = min;
            array[3] = max;
            // The fifth item is placed with at most three compares and then shifted into a sorted
            // run of four.
            if(array.length == 5) {
                T x5 = array[4];
                if(comparator.compare(x5, array[3]) >= 0) {
                    // new item is >= max
                    return;
                }
                int positionToPutNewItem;
                if(comparator.compare(x5, array[1]) <= 0) {
                    // new item is <= second lowest (including min)
                    if(comparator.compare(x5, array[0]) < 0) {
                        // new item is < min
                        positionToPutNewItem = 0;
                    }
                    else {
                        positionToPutNewItem = 1;
                    }
                }
                else {
                    // new item is > second lowest (but obviously < max)
                    if(comparator.compare(x5, array[2]) >= 0) {
                        // new item is >= third lowest
                        positionToPutNewItem = 3;
                    }
                    else {
                        positionToPutNewItem = 2;
                    }
                }
                // do a simple insert sort to put the new element into place.
                for(int i=4 ; i>positionToPutNewItem ; i--) {
                    array[i] = array[i-1];
                }
                array[positionToPutNewItem] = x5;
            }
        }
        else {
            Arrays.sort(array, comparator);
        }
    }

    /**
     * Reorder list items according to the provided ordering array.
     * <p/>
     * For example this code:
     * <pre>
     * int[] ordering = new int[] {4, 6, 2};
     * Object[] list = new Object[] {a, b, c, d, e, f, g};
     * reorder(list, ordering);
     * System.out.println(Arrays.toString(list));
     * </pre>
     * <pre>
     * will print:
     *      [e, g, c, d, e, f, g]
     * </pre>
     *
     * @param list the list object to perform the reordering on.
     * @param ordering an array specifying the position in list of the item at each index.
     * @throws NullPointerException If the ordering parameter is null but the list parameter is not.
     * @throws IllegalArgumentException If the list is short than the ordering array or the same
     * index occurs more than once in the ordering array.
     */
    public static <T> void reorder(List<T> list, int[] ordering) {
        if(list == null) {
            return;
        }
        if(list.size() < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length");
        }
        // Indices are read into a copy first, so sources are not overwritten before they are read.
        // A negative or out-of-range index throws IndexOutOfBoundsException.
        Object[] ordered = new Object[ordering.length];
        Set<Integer> valuesEncountered = new HashSet<Integer>();
        for(int i=0 ; i<ordering.length ; i++) {
            ordered[i] = list.get(ordering[i]);
            valuesEncountered.add(ordering[i]);
        }
        // Duplicate indices collapse in the set, which is how repeats are caught. The items are
        // only copied back after this check, so a failed call leaves the list unchanged.
        if(valuesEncountered.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }
        // Only the first ordering.length slots change, and the rest stay as they were.
        for(int i=0 ; i<ordering.length ; i++) {
            list.set(i, (T)ordered[i]);
        }
    }

    /**
     * Reorder list items according to the provided ordering array.
     * <p/>
     * For example this code:
     * <pre>
     * int[] ordering = new int[] {4, 6, 2};
     * int[] list = new int[] {0, 1, 2, 3, 4, 5, 6};
     * reorder(list, ordering);
     * System.out.println(Arrays.toString(list));
     * </pre>
     * <pre>
     * will print:
     *      [4, 6, 2, 3, 4, 5, 6]
     * </pre>
     *
     * @param list the array to perform the reordering on.
     * @param ordering an array specifying the position in list of the item at each index.
     * @throws NullPointerException If the ordering parameter is null but the list parameter is not.
     * @throws IllegalArgumentException If the list is short than the ordering array or the same
     * index occurs more than once in the ordering array.
     */
    public static void reorder(int[] list, int[] ordering) {
        if(list == null) {
            return;
        }
        if(list.length < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length");
        }
        int[] ordered = new int[ordering.length];
        Set<Integer> valuesEncountered = new HashSet<Integer>();
        for(int i=0 ; i<ordering.length ; i++) {
            // Array form of the List version above, with the same copy-then-check order.
            ordered[i] = list[ordering[i]];
            valuesEncountered.add(ordering[i]);
        }
        if(valuesEncountered.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }
        System.arraycopy(ordered, 0, list, 0, ordering.length);
    }

    /**
     * Reorder list items according to the provided ordering array.
     * <p/>
     * For example this code:
     * <pre>
     * int[] ordering = new int[] {4, 6, 2};
     * char[] list = new char[] {'a', 'b', 'c', 'd', 'e', 'f', 'g'};
     * reorder(list, ordering);
     * System.out.println(Arrays.toString(list));
     * </pre>
     * <pre>
     * will print:
     *      [e, g, c, d, e, f, g]
     * </pre>
     *
     * @param list the array to perform the reordering on.
     * @param ordering an array specifying the position in list of the item at each index.
     * @throws NullPointerException If the ordering parameter is null but the list parameter is not.
     * @throws IllegalArgumentException If the list is short than the ordering array or the same
     * index occurs more than once in the ordering array.
     */
    public static void reorder(char[] list, int[] ordering) {
        if(list == null) {
            return;
        }
        if(list.length < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length");
        }
        char[] ordered = new char[ordering.length];
        Set<Integer> valuesEncountered = new HashSet<Integer>();
        for(int i=0 ; i<ordering.length ; i++) {
            ordered[i] = list[ordering[i]];
            valuesEncountered.add(ordering[i]);
        }
        if(valuesEncountered.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }
        System.arraycopy(ordered, 0, list, 0, ordering.length);
    }

    /**
     * Reorder list items according to the provided ordering array.
     * <p/>
     * For example this code:
     * <pre>
     * int[] ordering = new int[] {4, 6, 2};
     * boolean[] list = new boolean[] {true, false, true, false, true, false, false};
     * reorder(list, ordering);
     * System.out.println(Arrays.toString(list));
     * </pre>
     * <pre>
     * will print:
     *      [true, false, true, false, true, false, false]
     * </pre>
     *
     * @param list the array to perform the reordering on.
     * @param ordering an array specifying the position in list of the item at each index.
     * @throws NullPointerException If the ordering parameter is null but the list parameter is not.
     * @throws IllegalArgumentException If the list is short than the ordering array or the same
     * index occurs more than once in the ordering array.
     */
    public static void reorder(boolean[] list, int[] ordering) {
        if(list == null) {
            return;
        }
        if(list.length < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length");
        }
        boolean[] ordered = new boolean[ordering.length];
        Set<Integer> valuesEncountered = new HashSet<Integer>();
        for(int i=0 ; i<ordering.length ; i++) {
            ordered[i] = list[ordering[i]];
            valuesEncountered.add(ordering[i]);
        }
        if(valuesEncountered.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }
        System.arraycopy(ordered, 0, list, 0, ordering.length);
    }

    /**
     * Reorder list items according to the provided ordering array.
     * <p/>
     * For example this code:
     * <pre>
     * int[] ordering = new int[] {4, 6, 2};
     * byte[] list = new byte[] {0, 1, 2, 3, 4, 5, 6};
     * reorder(list, ordering);
     * System.out.println(Arrays.toString(list));
     * </pre>
     * <pre>
     * will print:
     *      [4, 6, 2, 3, 4, 5, 6]
     * </pre>
     *
     * @param list the array to perform the reordering on.
     * @param ordering an array specifying the position in list of the item at each index.
     * @throws NullPointerException If the ordering parameter is null but the list parameter is not.
     * @throws IllegalArgumentException If the list is short than the ordering array or the same
     * index occurs more than once in the ordering array.
     */
    public static void reorder(byte[] list, int[] ordering) {
        if(list == null) {
            return;
        }
        if(list.length < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length. List.length=" + list.length + " ordering.length=" + ordering.length);
        }
        byte[] ordered = new byte[ordering.length];
        Set<Integer> valuesEncountered = new HashSet<Integer>();
        for(int i=0 ; i<ordering.length ; i++) {
            ordered[i] = list[ordering[i]];
            valuesEncountered.add(ordering[i]);
        }
        if(valuesEncountered.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }
        System.arraycopy(ordered, 0, list, 0, ordering.length);
    }

    private static String currentTimestamp() {
        long n = SystemUtilities.currentTimeMillis();
        Date d = new Date(n);
        Formatter formatter = new Formatter();
        // Formats as hour (0 to 23, no leading zero):minute:second.millis, for example
        // 9:05:03.042.
        formatter.format("%tk:%<tM:%<tS.%<tL", d);
        return formatter.toString();
    }

    /**
     * Prints a formatted message prefixed with a timestamp and followed by the caller's location.
     *
     * @param format Format String as for PrintStream.printf
     * @param args Arguments for format string
     */
    public static void println(String format, Object... args) {
        Formatter formatter = new Formatter();
        formatter.format(format, args);
        
        StringBuilder output = new StringBuilder();
        output.append(currentTimestamp()).append(' ').append(formatter).append(' ');
        // Level 0 is the first frame outside this class, which is whoever called println.
        String location = callerLocation(0);
        int locationLength = location.length();
        if (locationLength > 0) {
            int format_length = output.length();
            // Pads so the location ends near consoleWidth; a long message still gets at least 3
            // spaces before it.
            int padding_length = consoleWidth - format_length - locationLength;
            if (padding_length < 3) {
                padding_length = 3;
            }
            for (int i=0 ; i<padding_length ; i++) {
                output.append(" ");
            }
            output.append(location);
        }
        System.out.println(output);
    }

    private static String callerLocation(int goUp) {
        StackTraceElement[] calls = new Throwable().getStackTrace();
        int i=0;
        // Skip to the first frame within this class, then look for the first frame outside it.
        String utilities = "com.nordedex.geneious.publicapi.utilities.GeneralUtilities";
        while(i<calls.length && !calls[i].getClassName().equals(utilities)) i++;
        while(i<calls.length) {
            StackTraceElement e = calls[i];
            if (!e.getClassName().equals(utilities)) {
                if (goUp <= 0) {
                    return formatLocation(e);
                } else {
                    goUp--;
                }
            }
            i++;
        }
        // An empty result tells println to leave out the location.
        return "";
    }

    private static String formatLocation(StackTraceElement e) {
        return "at " + e.getClassName()+".("+e.getFileName()+":"+e.getLineNumber()+")";
    }
}

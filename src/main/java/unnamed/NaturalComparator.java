package unnamed;

import java.text.Collator;
import java.util.Comparator;

/**
 * Comparators that order strings naturally, comparing embedded numbers by their value.
 */
public final class NaturalComparator {
    private NaturalComparator() {
    }

    /**
     * Shared comparators hold no state, so one instance serves all callers.
     */
    private static final Comparator<String> CASE_SENSITIVE = new Comparator<String>() {
        public int compare(String a, String b) {
            return compareCaseSensitive(a, b);
        }
    };

    private static final Comparator<String> CASE_INSENSITIVE = new Comparator<String>() {
        public int compare(String a, String b) {
            return compareCaseInsensitive(a, b);
        }
    };


    /**
     * Returns a Comparator that decodes digits so that it compares numerics according to their natural value
     *
     * This will use the default locale's collator for comparing non-numeric parts of a string
     *
     * @return A new Comparator that does natural sorting
     */
    public static Comparator<String> getLocaleComparator() {
        // A fresh collator from the default locale on each call.
        return getComparator(Collator.getInstance());
    }

    /**
     * Returns a Comparator that decodes digits so that it compares numerics according to their natural value
     *
     * @param collator The collator to use for text comparisons (e.g. case and accent sensitivity is defined by the collator)
     *
     * @return A new Comparator that does natural sorting
     */
    public static Comparator<String> getComparator(final Collator collator) {
        if (collator == null) {
            throw new NullPointerException("collator must not be null");
        }
        return new Comparator<String>() {
            public int compare(String a, String b) {
                return compareWithCollator(collator, a, b);
            }
        };
    }

    public static int compareWithCollator(Collator collator, String a, String b) {
        return compareNatural(a, b, true, collator);
    }

    public static int compareCaseSensitive(String a, String b) {
        return compareNatural(a, b, true, null);
    }

    public static int compareCaseInsensitive(String a, String b) {
        return compareNatural(a, b, false, null);
    }

    /**
     * Runs of digits compare by numeric value, so "a9" sorts before "a10". Leading zeros only
     * break ties; "a01" sorts after "a1". Both strings must be non-null.
     */
    private static int compareNatural(String a, String b, boolean caseSensitive, Collator collator) {

        int ia = 0, ib = 0;
        int nza = 0, nzb = 0;
        char ca;
        char cb;
        int result;

        int countOfA = a.length();
        int countOfB = b.length();
        while (true) {
            // Only count the number of zeroes leading the last number compared
            nza = nzb = 0;
            if (ia == countOfA && ib == countOfB) return 0;
            if (ia == countOfA) return -1;
            if (ib == countOfB) return 1;

            ca = a.charAt(ia);
            cb = b.charAt(ib);

            // Process the digits of numbers
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // Process the zeroes
                while (ca == '0') {
                    nza++;

                    ia++;
                    if (ia == countOfA)
                        break;
                    else
                        ca = a.charAt(ia);
                }

                while (cb == '0') {
                    nzb++;

                    ib++;
                    if (ib == countOfB)
                        break;
                    else
                        cb = b.charAt(ib);
                }

                // Check whether either number consisted only of zeroes.
                boolean aEnded = ia == a.length() || !Character.isDigit(ca);
                boolean bEnded = ib == b.length() || !Character.isDigit(cb);
                // Numbers of only zeros are equal to each other and smaller than any nonzero
                // number.
                if (aEnded && bEnded) {
                    continue;
                } else if (aEnded) {
                    return -1;
                } else if (bEnded) {
                    return 1;
                }

                result = 0;
                while (true) {
                    // The first differing digit decides among equal-length numbers, but a longer
                    // digit run always wins, so "19" is less than "200".
                    if (result == 0) {
                        // Remember the first differing digit
                        result = ca - cb;
                    }
                    ia++;
                    ib++;
                    if (ia == countOfA && ib == countOfB) {
                        // Both strings end in digits
                        // The result depends on the first differing digit, or on the leading zeros if all digits match.
                        return result != 0 ? result : nza - nzb;
                    } else if (ia == countOfA) {
                        if (result == 0) {
                            // A digit ends before B
                            return -1;
                        } else {
                            // If B continues with another digit then B is the longer number
                            if (Character.isDigit(b.charAt(ib))) {
                                return -1;
                            } else {
                                return result;
                            }
                        }
                    } else if (ib == countOfB) {
                        if (result == 0) {
                            // A digit ends after B
                            return 1;
                        } else {
                            // If A continues with another digit then A is the longer number
                            if (Character.isDigit(a.charAt(ia))) {
                                return 1;
                            } else {
                                return result;
                            }
                        }
                    } else {
                        ca = a.charAt(ia);
                        cb = b.charAt(ib);

                        boolean aDigit = Character.isDigit(ca);
                        boolean bDigit = Character.isDigit(cb);

                        if (!aDigit && !bDigit) {
                            // Equal-length numbers are decided by their first differing digit
                            // before any following text is looked at.
                            if (result != 0) {
                                // So far so good, but the values should win over the number of zeroes.
                                return result;
                            } else {
                                // The numbers are equal, continue with the following text
                                break;
                            }
                        } else if (!aDigit) {
                            return -1;
                        } else if (!bDigit) {
                            return 1;
                        }
                    }
                }
            }
            // Non-Digits
            if (collator != null) {
                // The collator compares whole non-digit runs at once so locale rules, such as
                // accents, apply to the full text segment.
                int startIa = ia;
                int startIb = ib;
                do {
                    ia++;
                } while (ia < countOfA && !Character.isDigit(a.charAt(ia)));
                do {
                    ib++;
                } while (ib < countOfB && !Character.isDigit(b.charAt(ib)));
                int collated = collator.compare(a.substring(startIa, ia), b.substring(startIb, ib));
                if (collated != 0) {
                    return collated;
                }
            } else {
                do {
                    if (ca != cb)  // The characters differ
                    {
                        if (caseSensitive) {
                            return ca - cb;
                        } else {
                            // Comparing both upper and lower forms handles characters whose case
                            // mappings are not symmetric.
                            char upperA = Character.toUpperCase(ca);
                            char upperB = Character.toUpperCase(cb);
                            if (upperA != upperB) {
                                char lowerA = Character.toLowerCase(upperA);
                                char lowerB = Character.toLowerCase(upperB);
                                if (lowerA != lowerB) {
                                    return lowerA - lowerB;
                                }
                            }
                        }
                    }
                    ia++;
                    ib++;

                    if (ia == countOfA && ib == countOfB) return 0;
                    if (ia == countOfA) return -1;
                    if (ib == countOfB) return 1;
                    ca = a.charAt(ia);
                    cb = b.charAt(ib);
                } while (!Character.isDigit(ca) && !Character.isDigit(cb));
            }
        }
    }
}

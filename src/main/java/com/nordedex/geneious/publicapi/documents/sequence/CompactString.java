/*
 * Packs structured text into a few ints by encoding each string as bits against a shared Pattern
 * of elements: literal text, bounded decimal numbers, single characters from a per-position set,
 * character runs ended by char 0, or arbitrary 16-bit text. Builder learns one pattern from many
 * sample strings: it splits each sample into runs of letters/digits versus other characters and
 * merges the runs position by position. Strings it cannot fit fall back to the standard integer,
 * ASCII and arbitrary patterns. Every encoding starts with one flag bit for the " (reversed)"
 * suffix, then each element's bits most significant first, packed from bit 0 of the first int
 * upward. Decoding walks the same elements through a PatternDataSource cursor, so element order
 * and bit widths must match between encoding and decoding. The two empty strings are shared
 * singletons recognised by the identity of their pattern.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A memory efficient string implementation for structured text.
 * The text is encoded as bits against a shared {@link Pattern}, so strings following a common pattern
 * (e.g. names with incrementing numbers and otherwise similar fields) take very little memory.
 * <p>
 * To make use of this you should make use of {@link Builder}.  You should add each of your strings to the builder and then generate
 * the compact strings.
 * <p>
 * The data is typically reduced to an array of integers backed by the pattern - however this is hidden from the user.
 */
abstract class CompactString {
    /**
     * Shared by every string built from the same Builder; decoding needs it to know how many bits
     * each element takes and what they mean.
     */
    final Pattern pattern;

    /**
     * basicPatterns holds only the integer and ASCII patterns, lookupPatterns adds the arbitrary
     * pattern, and standardPatterns also adds the two empty-string patterns, five in all.
     */
    final static List<Pattern> basicPatterns = new ArrayList<Pattern>();
    final static List<Pattern> standardPatterns = new ArrayList<Pattern>();
    final static List<Pattern> lookupPatterns = new ArrayList<Pattern>();

    private static Pattern asciiPattern;
    static Pattern arbitraryStringPattern;
    private static Pattern integerPattern;

    /**
     * Java runs static initialisers in textual order, so these run before the static block below,
     * which reads their patterns; they must stay declared above it.
     */
    public static CompactString EMPTY_STRING = new CompactStringEmpty();
    public static CompactString EMPTY_STRING_REVERSED = new CompactStringEmptyReversed();

    static {
        // The range 0 to Integer.MAX_VALUE is 2^31-1, so this one element takes 31 bits; with the
        // reversed flag a plain number like "42" fills exactly one int.
        integerPattern = new Pattern(Collections.singletonList(new PatternElement(0L, Integer.MAX_VALUE)));
        standardPatterns.add(integerPattern);

        // All 128 flags on gives bitCount(127) = 7 bits per character, and char 0 gets index 0 and
        // serves as the run terminator.
        boolean[] chars = new boolean[128];
        Arrays.fill(chars, true);
        PatternElement element = new PatternElement(true , chars);
        asciiPattern = new Pattern(Collections.singletonList(element));
        standardPatterns.add(asciiPattern);

        // Copied before the arbitrary pattern is added, so basicPatterns never holds it.
        basicPatterns.addAll(standardPatterns);

        // Stores each character as 16 bits, so any string can be represented
        arbitraryStringPattern = new Pattern(Collections.singletonList(new PatternElement()));
        standardPatterns.add(arbitraryStringPattern);

        // Lookup order is integer, then ASCII, then arbitrary, so a name gets the first, and
        // usually smallest, encoding that accepts it.
        lookupPatterns.addAll(standardPatterns);

        standardPatterns.add(EMPTY_STRING.getPattern());
        standardPatterns.add(EMPTY_STRING_REVERSED.getPattern());

        // Indexes follow insertion order: integer 0, ASCII 1, arbitrary 2, empty 3, empty reversed
        // 4. A pattern with an index rejects getNameExtensionPattern.
        int size = standardPatterns.size();
        for (int i = 0; i < size; i++) {
            Pattern p = standardPatterns.get(i);
            p.setStandardPatternIndex(i);
        }
    }

    /**
     * Encodes a name without a learned pattern by trying each lookup pattern in turn. "42" gets
     * the integer pattern. "a-b" fails it on leftover text and gets the ASCII one. Text holding
     * char 0 or a char of 128 and above reaches the arbitrary pattern, which consumes whatever
     * remains.
     */
    public static CompactString createCompactStringFromStandardPatterns(String name) {
        if (name.length() == 0) {
            return EMPTY_STRING;
        }
        // The bare suffix must be caught here, since a lookup pattern would strip it down to an
        // empty name.
        if (" (reversed)".equals(name)) {
            return EMPTY_STRING_REVERSED;
        }
        for (Pattern pattern : lookupPatterns) {
            CompactString result = pattern.createPatternCharSequence(name);
            if(result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Subclasses differ only in how many ints hold the packed bits; the pattern alone defines what
     * those bits mean.
     */
    CompactString(Pattern pattern) {
        this.pattern = pattern;
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        // Decodes through a fresh data source each time, because a source is a cursor whose
        // position advances as bits are read.
        return pattern.toString(getDataSource());
    }

    /**
     * Each call returns a new cursor starting at bit 0; the two empty singletons return null
     * because they carry no bits.
     */
    public abstract PatternDataSource getDataSource();

    /**
     * @return the number of bits used to encode this string, or 0 if there is no data source
     */
    public int getNumberOfBits() {
        // Runs the decode with no output, letting each element skip or consume its bits, then
        // reports how far the cursor moved, including the leading reversed flag. With the pattern
        // [constant "seq_", number 7 to 12], "seq_12" measures 1 flag bit plus 3 number bits, 4 in
        // all.
        PatternDataSource dataSource = getDataSource();
        if (dataSource == null) {
            return 0;
        }
        pattern.getBitsRequired(dataSource);
        return dataSource.getNumberOfBitsRead();
    }

    /**
     * Number of ints holding the packed bits, as written by writeObject; getInt must accept every
     * index below it.
     */
    abstract int getIntCount();

    abstract int getInt(int index);

    /**
     * Writes the pattern first so readObject can recognise the empty singletons by it. Those two
     * write nothing more; other strings follow with the int count and each int in order.
     */
    public void writeObject(GeneiousObjectOutputStream out) throws IOException {
        out.writePattern(pattern);
        if (this == EMPTY_STRING || this == EMPTY_STRING_REVERSED) {
            return;
        }
        int intCount = getIntCount();
        out.writeInt(intCount);
        for (int i = 0; i < intCount; i++) {
            out.writeInt(getInt(i));
        }
    }

    /**
     * Mirrors writeObject. Identity comparison means the empty singletons are only recognised when
     * readPattern hands back their own pattern instances; counts of 1 to 3 map to the fixed-field
     * classes, as createFromInts does.
     */
    public static CompactString readObject(GeneiousObjectInputStream in) throws IOException {
        Pattern pattern = in.readPattern();
        if (pattern == EMPTY_STRING.getPattern()) {
            return EMPTY_STRING;
        } else if (pattern == EMPTY_STRING_REVERSED.getPattern()) {
            return EMPTY_STRING_REVERSED;
        }
        int intCount = in.readInt();
        if (intCount < 0) {
            throw new IOException("Invalid int count " + intCount);
        }
        if (intCount == 1) {
            return new CompactStringBackedBy1Integer(pattern, in.readInt());
        } else if (intCount == 2) {
            return new CompactStringBackedBy2Integers(pattern, in.readInt(), in.readInt());
        } else if (intCount == 3) {
            return new CompactStringBackedBy3Integers(pattern, in.readInt(), in.readInt(), in.readInt());
        } else {
            // The array starts at no more than 1024 entries and doubles only as ints actually
            // arrive, capped at the declared count, so a large count is not allocated up front.
            // For a count of 3000 the sizes go 1024, 2048, 3000.
            int[] data = new int[Math.min(intCount, 1024)];
            for (int i = 0; i < intCount; i++) {
                if (i == data.length) {
                    data = Arrays.copyOf(data, (int) Math.min(intCount, data.length * 2L));
                }
                data[i] = in.readInt();
            }
            return new CompactStringBackedByIntArray(pattern, data);
        }
    }

    /**
     * The same name with its reversed flag toggled.
     * @return this name with the " (reversed)" suffix added or removed
     */
    public abstract CompactString getReversedName();

    /**
     * True when the leading flag bit is set, which toString turns into the " (reversed)" suffix.
     */
    public abstract boolean isReversedName();

    /**
     * Singleton for ""; its own empty Pattern instance is what writeObject, readObject and the
     * Pattern methods compare against by identity.
     */
    static class CompactStringEmpty extends CompactString {

        private CompactStringEmpty() {
            // Each singleton needs a distinct Pattern instance, since the two are told apart only
            // by pattern identity.
            super(new Pattern(Collections.<PatternElement>emptyList()));
        }

        public PatternDataSource getDataSource() {
            return null;
        }

        int getIntCount() {
            return 0;
        }

        int getInt(int index) {
            throw new IllegalArgumentException();
        }

        /**
         * Toggling the reversed flag swaps between the two singletons.
         */
        public CompactString getReversedName() {
            return EMPTY_STRING_REVERSED;
        }

        @Override
        public boolean isReversedName() {
            return false;
        }

        public String toString() {
            return "";
        }
    }

    /**
     * Singleton for the bare " (reversed)" text; every encoder checks for that exact string before
     * it would strip the suffix.
     */
    static class CompactStringEmptyReversed extends CompactString {

        private CompactStringEmptyReversed() {
            super(new Pattern(Collections.<PatternElement>emptyList()));
        }

        public PatternDataSource getDataSource() {
            return null;
        }

        int getIntCount() {
            return 0;
        }

        int getInt(int index) {
            throw new IllegalArgumentException();
        }

        public CompactString getReversedName() {
            return EMPTY_STRING;
        }

        @Override
        public boolean isReversedName() {
            return true;
        }

        public String toString() {
            return " (reversed)";
        }
    }

    /**
     * Holds up to 32 packed bits; bit p of the encoding is bit p of value, counting from the least
     * significant bit.
     */
    static class CompactStringBackedBy1Integer extends CompactString {
        private int value;
        private CompactStringBackedBy1Integer(Pattern pattern, int value) {
            super(pattern);
            this.value = value;
        }

        int getIntCount() {
            return 1;
        }

        public PatternDataSource getDataSource() {
            return new PatternDataSource() {
                private int position = 0;
                public void skipBits(int numberOfBits) {
                    position += numberOfBits;
                }

                // Reads position p as bit p of value, which covers the first 32 positions, all
                // that a one-int encoding holds.
                public byte nextBit() {
                    return (byte)((value & (1 << position++)) != 0 ? 1 : 0);
                }

                public int getNumberOfBitsRead() {
                    return position;
                }
            };
        }

        int getInt(int index) {
            assert index == 0;
            return value;
        }

        /**
         * Flipping bit 0 toggles the reversed flag, because createPatternCharSequence writes that
         * flag first; every other bit, and so the decoded text, stays the same. With the pattern
         * [constant "seq_", number 7 to 12], value 10 decodes as "seq_12" and value 11 as "seq_12
         * (reversed)".
         */
        public CompactString getReversedName() {
            CompactStringBackedBy1Integer result = new CompactStringBackedBy1Integer(this.pattern, this.value ^ 1);
            return result;
        }

        @Override
        public boolean isReversedName() {
            return (this.value & 1) != 0;
        }
    }

    /**
     * Holds 33 to 64 packed bits, value1 holding positions 0 to 31.
     */
    static class CompactStringBackedBy2Integers extends CompactString {
        private int value1;
        private int value2;
        private CompactStringBackedBy2Integers(Pattern pattern, int value1, int value2) {
            super(pattern);
            this.value1 = value1;
            this.value2 = value2;
        }

        int getIntCount() {
            return 2;
        }

        public PatternDataSource getDataSource() {
            return new PatternDataSource() {
                private int position = 0;
                public void skipBits(int numberOfBits) {
                    position += numberOfBits;
                }

                public byte nextBit() {
                    // Splits the position into word and bit within the word; position 40 reads bit
                    // 8 of value2. Positions past the second word read as 0.
                    int index = position / 32;
                    int pos = position % 32;
                    position++;
                    int v = 0;
                    if (index == 0) {
                        v = value1;
                    } else if(index == 1) {
                        v = value2;
                    }
                    return (byte)((v & (1 << pos)) != 0 ? 1 : 0);
                }

                public int getNumberOfBitsRead() {
                    return position;
                }
            };
        }

        int getInt(int index) {
            if (index == 0) {
                return value1;
            } else if(index == 1) {
                return value2;
            } else {
                throw new IllegalArgumentException("index=" + index);
            }
        }

        /**
         * Only value1 carries the reversed flag, in its bit 0, so value2 is passed through
         * unchanged.
         */
        public CompactString getReversedName() {
            CompactStringBackedBy2Integers result = new CompactStringBackedBy2Integers(this.pattern, this.value1 ^ 1, this.value2);
            return result;
        }

        @Override
        public boolean isReversedName() {
            return (this.value1 & 1) != 0;
        }
    }

    /**
     * Holds 65 to 96 packed bits, value1 first.
     */
    static class CompactStringBackedBy3Integers extends CompactString {
        private int value1;
        private int value2;
        private int value3;
        private CompactStringBackedBy3Integers(Pattern pattern, int value1, int value2, int value3) {
            super(pattern);
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
        }

        int getIntCount() {
            return 3;
        }

        public PatternDataSource getDataSource() {
            return new PatternDataSource() {
                private int position = 0;
                public void skipBits(int numberOfBits) {
                    position += numberOfBits;
                }

                public byte nextBit() {
                    // Same word and bit split as the two-int form; positions at 96 or beyond read
                    // as 0.
                    int index = position / 32;
                    int pos = position % 32;
                    position++;
                    int v = 0;
                    if (index == 0) {
                        v = value1;
                    } else if(index == 1) {
                        v = value2;
                    } else if(index == 2) {
                        v = value3;
                    }
                    return (byte)((v & (1 << pos)) != 0 ? 1 : 0);
                }

                public int getNumberOfBitsRead() {
                    return position;
                }
            };
        }

        int getInt(int index) {
            if (index == 0) {
                return value1;
            } else if(index == 1) {
                return value2;
            } else if(index == 2) {
                return value3;
            } else {
                throw new IllegalArgumentException("index=" + index);
            }
        }

        public CompactString getReversedName() {
            CompactStringBackedBy3Integers result = new CompactStringBackedBy3Integers(this.pattern, this.value1 ^ 1, this.value2, this.value3);
            return result;
        }

        @Override
        public boolean isReversedName() {
            return (this.value1 & 1) != 0;
        }
    }

    /**
     * Used for encodings above 96 bits, and by readObject for any int count other than 1 to 3.
     */
    static class CompactStringBackedByIntArray extends CompactString {
        private int[] values;

        private CompactStringBackedByIntArray(Pattern pattern, int[] values) {
            super(pattern);
            this.values = values;
        }

        int getIntCount() {
            return values.length;
        }

        public PatternDataSource getDataSource() {
            return new PatternDataSource() {
                private int position = 0;
                public void skipBits(int numberOfBits) {
                    position += numberOfBits;
                }

                // Word position / 32, bit position % 32; reading past the last word throws
                // ArrayIndexOutOfBoundsException rather than returning 0.
                public byte nextBit() {
                    int index = position / 32;
                    int pos = position % 32;
                    position++;
                    return (byte)((values[index] & (1 << pos)) != 0 ? 1 : 0);
                }

                public int getNumberOfBitsRead() {
                    return position;
                }
            };
        }

        int getInt(int index) {
            return values[index];
        }

        /**
         * Copies the array so this string keeps its bits, then flips bit 0 of the first word, the
         * reversed flag.
         */
        public CompactString getReversedName() {
            int[] newValues = new int[values.length];
            System.arraycopy(values, 0, newValues, 0, values.length);
            newValues[0] ^= 1;

            CompactStringBackedByIntArray inverted = new CompactStringBackedByIntArray(this.pattern, newValues);
            return inverted;
        }

        @Override
        public boolean isReversedName() {
            return (this.values[0] & 1) != 0;
        }
    }

    /**
     * Collects sample strings into one column per run position, then turns the columns into a
     * Pattern the first time a compact string is created; add calls must come before
     * createCompactString.
     */
    public static class Builder {
        /**
         * Indexed by char code, so it only covers chars below 128; add rejects other chars with
         * containsNonAscii before splitting.
         */
        static boolean[] isSeparatorChar = new boolean[128];

        static {
            // Every character that is not a letter or digit separates elements
            for (int i = 0; i < 128; i++) {
                isSeparatorChar[i] = !Character.isLetterOrDigit((char)i);
            }
        }

        /**
         * One column per run position, built from the first non-empty sample; later samples must
         * split into the same number of runs.
         */
        private List<PatternBuilderElement> elements = null;
        /**
         * Set by buildPattern; once it is non-null, add throws.
         */
        private Pattern pattern = null;
        /**
         * Both flags are sticky: once set, add returns false for every later sample and
         * buildPattern returns null, which sends all names to the standard patterns.
         */
        private boolean hasNonAscii = false;
        private boolean failed = false;

        public Builder() {
        }


        /**
         * Add a string to learn the pattern from.
         * Strings can be added as long as the pattern has not been built.
         * If a string that has already been added is added again it will have no relevant effect.
         *
         * @param name the string to learn from
         * @return whether the string was successfully added as is.
         * if the string was not successfully added it should be added standalone.
         */
        public boolean add(String name) {
            // Empty text and a bare suffix become singletons, so they never shape the learned
            // pattern.
            if (name.length() == 0) {
                return true;
            }
            if (" (reversed)".equals(name)) {
                return true;
            }
            if (pattern != null) {
                throw new IllegalStateException("Already converted to a pattern");
            }
            if (hasNonAscii) {
                return false;
            }
            if (failed) {
                return false;
            }

            // Only reached while the flag is false, so once true it stays true.
            hasNonAscii = containsNonAscii(name);
            if (hasNonAscii) {
                return false;
            }
            // The suffix is stored as the flag bit, so it is stripped before learning; "seq_12
            // (reversed)" teaches the same runs as "seq_12".
            if (name.endsWith(" (reversed)")) {
                name = name.substring(0, name.length() - " (reversed)".length());
            }

            // "seq_12" splits into "seq", "_" and "12".
            List<String> elements = splitByCharClass(name);
            if (elements == null) {
                failed = true;
                return false;
            }

            if (this.elements == null) {
                // The first String added
                this.elements = new ArrayList<PatternBuilderElement>(elements.size());
                for (String e : elements) {
                    this.elements.add(new PatternBuilderElement(e));
                }
                return true;
            }

            // Runs are matched by index, so a sample like "seq_12_b" with five runs cannot join a
            // three-run pattern, and it fails the whole builder.
            if (elements.size() != this.elements.size()) {
                // # elements does not match previous
                failed = true;
                return false;
            }

            // Each column learns from the run at its own position.
            for (int i = 0; i < elements.size(); i++) {
                this.elements.get(i).add(elements.get(i));
            }

            return true;
        }

        /**
         * Char 0 is rejected too, because character runs use char 0 as their terminator and the
         * decoder stops at it.
         */
        private boolean containsNonAscii(String str) {
            for (int i = 0, len = str.length(); i < len; i++) {
                char c = str.charAt(i);
                if (c <= 0 || c >= 128) { // Treat 0 value as non-ascii so we can use it as a sentinel
                    return true;
                }
            }
            return false;
        }

        /**
         * Rebuild the compact string from a string.
         *
         * After calling this no more strings can be added to the structure.
         *
         * @param name the string to make a compact string of
         * @return the compact string
         * @throws IllegalStateException if the name could not be made using this pattern
         */
        public CompactString createCompactString(String name) {
            // Builds the pattern lazily on first use; a null pattern means the samples could not
            // share one, so the name is encoded with the standard patterns. A name that was never
            // added can still fail the learned pattern, such as a number outside the learned
            // range, and that throws here.
            if (name.length() == 0) {
                return EMPTY_STRING;
            }
            if (" (reversed)".equals(name)) {
                return EMPTY_STRING_REVERSED;
            }
            Pattern pattern = buildPattern();
            CompactString result = pattern == null ? CompactString.createCompactStringFromStandardPatterns(name) : pattern.createPatternCharSequence(name);
            if (result == null) {
                throw new IllegalStateException("Failed to create pattern for '" + name + "' from pattern " + pattern);
            }
            return result;
        }

        /**
         * Turns the columns into raw elements in three passes: split off constant prefix and
         * suffix, merge neighbouring constants, then map each column to its element kind. The
         * built pattern is cached in the pattern field, which also stops further add calls.
         */
        Pattern buildPattern() {
            if (pattern != null) {
                return pattern;
            }
            if (hasNonAscii || failed) {
                return null;
            }

            // Handle elements that have constant prefix and suffix
            List<PatternBuilderElement> elementsWithPrefixAndSuffixHandled = new ArrayList<PatternBuilderElement>();
            for (PatternBuilderElement element : elements) {
                // Constants pass through whole and numeric columns become number ranges, so prefix
                // and suffix splitting only applies to text columns.
                if(element.isConstantString() || element.numeric) {
                    elementsWithPrefixAndSuffixHandled.add(element);
                    continue;
                }
                // A character run is encoded greedily and would swallow suffix characters that are
                // in its char set, leaving the constant after it unmatched, so for variable
                // lengths the suffix stays inside the run.
                if(element.minLength != element.maxLength) {
                    element.suffixLength = 0;
                }
                String text = element.text;
                if(element.prefixLength > 0) {
                    elementsWithPrefixAndSuffixHandled.add(new PatternBuilderElement(text.substring(0, element.prefixLength), false));
                }
                // The middle keeps its length limits minus prefix and suffix. Samples "xA1y" and
                // "xB2y" give constant "x", a two-character middle with {A,B} then {1,2}, and
                // constant "y".
                PatternBuilderElement mainElement = new PatternBuilderElement(text.substring(element.prefixLength, text.length() - element.suffixLength), false);
                mainElement.minLength  = element.minLength - element.prefixLength - element.suffixLength;
                mainElement.maxLength = element.maxLength - element.prefixLength - element.suffixLength;
                mainElement.prefixLength = 0;
                mainElement.suffixLength = 0;
                // A fixed-length middle copies only the per-position sets for its own positions,
                // skipping the prefix ones.
                if(mainElement.minLength == mainElement.maxLength) {
                    mainElement.charsAtPosition = new boolean[mainElement.minLength][];
                    System.arraycopy(element.charsAtPosition, element.prefixLength, mainElement.charsAtPosition, 0, mainElement.minLength);
                }
                mainElement.charSet = element.charSet; // Ensured earlier so should not force any work here
                elementsWithPrefixAndSuffixHandled.add(mainElement);
                if(element.suffixLength > 0) {
                    elementsWithPrefixAndSuffixHandled.add(new PatternBuilderElement(text.substring(text.length() - element.suffixLength), false));
                }
            }

            // Combine otherwise constant strings
            List<PatternBuilderElement> combinedConstantStrings = new ArrayList<PatternBuilderElement>();
            // Adjacent constants are concatenated so each stretch of literal text is one element
            // costing no bits; "seq" followed by "_" becomes "seq_".
            StringBuilder constantBuilder = new StringBuilder();
            for (PatternBuilderElement element : elementsWithPrefixAndSuffixHandled) {
                if (!element.isConstantString() && constantBuilder.length() > 0) {
                    combinedConstantStrings.add(new PatternBuilderElement(constantBuilder.toString(), false));
                    constantBuilder = new StringBuilder();
                }
                if (!element.isConstantString()) {
                    combinedConstantStrings.add(element);
                } else {

                    constantBuilder.append(element.text);
                }
            }
            // Flushes a trailing constant that no variable element followed.
            if (constantBuilder.length() > 0) {
                combinedConstantStrings.add(new PatternBuilderElement(constantBuilder.toString(), false));
            }

            // Convert to raw pattern elements
            List<PatternElement> rawPatternElement = new ArrayList<PatternElement>();
            // Each column becomes one raw element, except a fixed-length text column, which
            // becomes one single-character element per position, each with its own char set.
            for (PatternBuilderElement element : combinedConstantStrings) {
                if (element.isConstantString()) {
                    rawPatternElement.add(new PatternElement(element.text));
                } else if (element.numeric) {
                    // Numbers 7 to 12 give a range of 5, which needs 3 bits; each value is stored
                    // as its offset from 7.
                    rawPatternElement.add(new PatternElement(element.minNumber, element.maxNumber));
                } else if (element.maxLength == element.minLength) {
                    element.ensurePositionChars();
                    for (int i = 0; i < element.minLength; i++) {
                        rawPatternElement.add(new PatternElement(false, element.charsAtPosition[i]));
                    }
                } else {
                    // A character run uses one set for all its characters; the set includes char
                    // 0, whose index encodes the terminator.
                    element.ensureCharSet();
                    rawPatternElement.add(new PatternElement(true, element.charSet));
                }
            }

            pattern = new Pattern(rawPatternElement);
            // A single-element pattern equivalent to the integer or ASCII pattern is swapped for
            // that shared standard instance. The integer test holds for a non-negative range of at
            // most 31 bits, and the ASCII test for a run over 65 to 128 characters, whose indexes
            // need 7 bits.
            if(pattern.elements.size() == 1) {
                PatternElement patternElement = pattern.elements.get(0);
                if(patternElement.constantString == null) {
                    if(patternElement.numberBits > 0 && patternElement.numberBits <= 31 && patternElement.minValue >= 0 && patternElement.maxValue <= Integer.MAX_VALUE) {
                        return integerPattern;
                    }
                    if(patternElement.numberBits == 0 && patternElement.variableLength && patternElement.variableCharBits == 7) {
                        return asciiPattern;
                    }
                }
            }
            return pattern;
        }


        /**
         * Splits into maximal runs of one class, separators versus letters and digits, so joining
         * the result gives back the input; it returns null only for an empty string. Chars must be
         * below 128.
         */
        static List<String> splitByCharClass(String str) {
            List<String> result = new ArrayList<String>();
            int startIndex = 0;
            int len = str.length();
            if (len == 0) {
                return null;
            }
            boolean cls = isSeparatorChar[str.charAt(0)];
            for (int i = 1; i < len; i++) {
                char c = str.charAt(i);
                boolean newCls = isSeparatorChar[c];
                if (newCls != cls) {
                    result.add(str.substring(startIndex, i));
                    startIndex = i;
                    cls = newCls;
                }
            }
            result.add(str.substring(startIndex));
            return result;
        }
    }

    /**
     * Used to assist in the building of a pattern
     */
    private static class PatternBuilderElement {
        /**
         * The first sample; prefix, suffix and per-position sets are measured against it.
         */
        private String text;
        /**
         * Common prefix and suffix lengths over all samples; they start at the first sample's full
         * length and only shrink.
         */
        private int prefixLength;
        private int suffixLength;
        private int minLength;
        private int maxLength;
        /**
         * Per-position char sets, used only while every sample has the same length.
         */
        private boolean[][] charsAtPosition;
        /**
         * Chars seen anywhere in this column, plus char 0.
         */
        private boolean[] charSet;
        private boolean numeric = true;
        /**
         * Start inverted so the first parsed number sets both bounds.
         */
        private long minNumber = Long.MAX_VALUE;
        private long maxNumber = Long.MIN_VALUE;

        /**
         * numeric starts true, so a column stays numeric until some sample fails to parse as plain
         * digits.
         */
        public PatternBuilderElement(String text) {
            add(text);
        }

        /**
         * Used for parts split off in buildPattern; numeric is cleared after add, so even digit
         * text is treated as characters.
         */
        public PatternBuilderElement(String text, boolean allowAsNumber) {
            add(text);
            this.numeric = allowAsNumber;
        }

        /**
         * Check if this is just a constant string
         *
         * @return true if the same string is required at this position
         */
        public boolean isConstantString() {
            // All samples equal the first: the prefix still spans the whole first text and no
            // length differs. "ab" then "abc" keeps prefix 2 but lengths 2 and 3, so the column is
            // not constant.
            return prefixLength == text.length() && minLength == maxLength;
        }

        public void add(String val) {
            if (val == null) {
                throw new NullPointerException();
            }
            int lenVal = val.length();
            // Update prefix and suffix
            if (text != null) {
                // Prefix and suffix shrink to the first index where this value differs from the
                // first sample or runs out.
                int lenText = text.length();
                for (int i = 0; i < prefixLength; i++) {
                    if (i >= lenVal || val.charAt(i) != text.charAt(i)) {
                        prefixLength = i;
                        break;
                    }
                }
                for (int i = 0; i < suffixLength; i++) {
                    if (i >= lenVal || val.charAt(lenVal - 1 - i) != text.charAt(lenText - 1 - i)) {
                        suffixLength = i;
                        break;
                    }
                }
                if (lenVal < minLength) {
                    minLength = lenVal;
                }
                if (lenVal > maxLength) {
                    maxLength = lenVal;
                }
                // Track every character seen so a variable length element can encode it
                if (!isConstantString()) {
                    // The set is created the first time the column stops being constant; every
                    // earlier sample equalled the first, so seeding from text covers them all.
                    ensureCharSet();
                    for (int i = 0; i < lenVal; i++) {
                        char c = val.charAt(i);
                        charSet[c] = true;
                    }
                }

                // minLength only falls and maxLength only rises, so once lengths differ this never
                // runs again; a per-position set seeded from text likewise covers every earlier,
                // identical sample.
                if (minLength == maxLength && !isConstantString()) {
                    ensurePositionChars();
                    for (int i = 0; i < minLength; i++) {
                        char c = val.charAt(i);
                        charsAtPosition[i][c] = true;
                    }
                }


            } else {
                text = val;
                prefixLength = lenVal;
                suffixLength = lenVal;
                minLength = lenVal;
                maxLength = lenVal;
            }
            // Parses the whole value, so "12a" clears numeric rather than reading 12.
            if (numeric) {
                try {
                    long i = parseDigits(val, 0, val.length()); // Ensure we don't allow prefixes or postfixes
                    if (i < minNumber) {
                        minNumber = i;
                    }
                    if (i > maxNumber) {
                        maxNumber = i;
                    }
                } catch (NumberFormatException e) {
                    numeric = false;
                }
            }
        }

        /**
         * Repeated calls keep the existing set and only re-mark char 0.
         */
        private void ensureCharSet() {
            if (charSet == null) {
                charSet = new boolean[128];
                for (int i = 0; i < text.length(); i++) {

                    char c = text.charAt(i);
                    charSet[c] = true;
                }
            }
            // 0 can be used a sentinel so must always be set
            charSet[(char)0] = true;
        }

        /**
         * Sized by minLength, so it only means something while minLength equals maxLength.
         */
        private void ensurePositionChars() {
            if (charsAtPosition == null) {
                charsAtPosition = new boolean[minLength][128];
                for (int i = 0; i < minLength; i++) {

                    char c = text.charAt(i);
                    charsAtPosition[i][c] = true;
                }
            }
        }

    }

    private static class PatternElement {
        /**
         * Arbitrary text: a 31-bit length, then 16 bits per char, taking all remaining text; every
         * method tests this kind first.
         */
        private boolean standardChars;
        /**
         * Literal text that costs no bits and must match exactly.
         */
        private String constantString;
        /**
         * Bits for a number's offset from minValue; zero for every other kind.
         */
        private int numberBits;
        private long minValue;
        private long maxValue;
        /**
         * True for a run of chars ended by char 0's index; false for exactly one char.
         */
        private boolean variableLength;
        /**
         * Bits per char index, bitCount(set size - 1); a 4-char set needs 2 bits.
         */
        private int variableCharBits;
        /**
         * Index to char and char to index, in ascending char-code order; -1 marks chars outside
         * the set.
         */
        private char[] variableChars;
        private int[] variableCharsToIndex;

        @Override
        public String toString() {
            return "PatternElement{" +
                "isStandardChars=" + standardChars +
                ", constantString='" + constantString + '\'' +
                ", numberBits=" + numberBits +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", isVariableLength=" + variableLength +
                ", variableCharBits=" + variableCharBits +
                ", variableChars=" + variableChars +
                ", variableCharsToIndex=" + variableCharsToIndex +
                '}';
        }

        /**
         * Type codes are 4 arbitrary, 0 constant, 1 number, 2 single char and 3 character run,
         * tested in the same order appendValue uses. Numbers store their bounds; char kinds store
         * 128 membership flags, from which the constructor rebuilds the same indexes, so bit
         * widths are recomputed on read.
         */
        public void writeObject(DataOutput out) throws IOException {
            int type = 0;
            if (standardChars) {
                type = 4;
            } else if(constantString != null) {
                type = 0;
            } else if(numberBits > 0) {
                type = 1;
            } else if (!variableLength) {
                type = 2;
            } else {
                type = 3;
            }

            out.writeByte(type);
            if(type == 0) {
                out.writeUTF(constantString);
            } else if(type == 1) {
                out.writeLong(minValue);
                out.writeLong(maxValue);
            } else if(type == 2 || type == 3) {
                for (int i: variableCharsToIndex) {
                    out.writeBoolean(i >= 0);
                }
            }
        }

        /**
         * Any type byte other than 0, 1 and 4 is read as a char set, with 3 meaning a character
         * run.
         */
        public static PatternElement readObject(DataInput in) throws IOException {
            int type = in.readByte();
            if(type == 0) {
                return new PatternElement(in.readUTF());
            } else if(type == 1) {
                return new PatternElement(in.readLong(), in.readLong());
            } else if (type == 4) {
                return new PatternElement();
            } else {
                boolean[] chars = new boolean[128];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = in.readBoolean();
                }
                return new PatternElement(type == 3, chars);
            }

        }

        /**
         * Arbitrary-text element; no other field is set.
         */
        protected PatternElement() {
            this.standardChars = true;
        }

        /**
         * A constant string at this position
         * @param str the string to use throughout
         */
        protected PatternElement(String str) {
            this.constantString = str;
        }


        /**
         * Generate an element dealing with a definite range of integer values.
         * @param min minimum value
         * @param max max value
         */
        protected PatternElement(long min, long max) {
            // A range of 0 or less is rejected, so a number element always has at least one bit.
            // Min 7 and max 12 give range 5 and bitCount(5) = 3 bits.
            long range = max - min;
            if(range <= 0) {
                throw new IllegalStateException("It should have been treated as a constant string");
            }
            this.numberBits =  bitCount(range);
            this.minValue = min;
            this.maxValue = max;
        }

        public PatternElement(boolean variableLength, boolean[] chars) {
            this.variableLength = variableLength;
            int charCount = 0;
            for (int i = 0; i < 128; i++) {
                if(chars[i]) {
                    charCount++;
                }
            }
            // The set {0, A, C, G, T} gives 5 chars and bitCount(4) = 3 bits; a one-char set needs
            // 0 bits.
            variableCharBits = bitCount(charCount - 1);
            variableChars = new char[charCount];
            variableCharsToIndex = new int[128];
            int index = 0;
            // Indexes follow char-code order, so for that set char 0 gets index 0, A 1, C 2, G 3
            // and T 4.
            for (int i = 0; i < 128; i++) {
                variableCharsToIndex[i] = -1;
                if(chars[i]) {
                    variableCharsToIndex[i] = index;
                    variableChars[index++] = (char)i;
                }
            }


        }

        /**
         * Counts bits up to the highest set bit; 0 and negative values give 0.
         */
        private int bitCount(long val) {
            int i = 0;
            while(val > 0) {
                i++;
                val = val >>> 1;
            }
            return i;
        }

        /**
         * Decodes one element into builder, or with a null builder just moves the source past it,
         * which getBitsRequired uses to measure an encoding. A character run's length is only
         * known by reading to its terminator, so it is read char by char either way, and arbitrary
         * text still reads its 31-bit count.
         */
        public void appendValue(StringBuilder builder, PatternDataSource source) {
            if(standardChars) {
                int charCount = source.nextIntFromBits(31);
                for (int i = 0; i < charCount; i++) {
                    if(builder != null) {
                        builder.append((char)source.nextIntFromBits(16));
                    } else {
                        source.skipBits(16);
                    }
                }
            } else if(this.constantString != null) {
                if(builder != null) {
                    builder.append(constantString);
                }
            } else if(numberBits > 0) {
                if(builder != null) {
                    // Bits are read most significant first, matching BitBuilder.addNumber, and
                    // minValue is added back.
                    String numberString = Long.toString(source.nextLongFromBits(numberBits) + minValue);
                    builder.append(numberString);
                } else {
                    source.skipBits(numberBits);
                }
            } else if(!variableLength) {
                if(builder != null) {
                    char c = readChar(source);
                    builder.append(c);
                } else {
                    source.skipBits(variableCharBits);
                }
            } else {
                char c;
                // Char 0 is the terminator, which is why samples containing it are rejected.
                while ((c = readChar(source)) != 0) {
                    if(builder != null) {
                        builder.append(c);
                    }

                }
            }
        }

        /**
         * The bits must hold an index inside the set; an index beyond it throws.
         */
        private char readChar(PatternDataSource source) {
            int index = source.nextIntFromBits(variableCharBits);
            return variableChars[index];
        }
    }

    /**
     * A read cursor over packed bits: nextBit returns 0 or 1 and advances, skipBits advances
     * without reading, and getNumberOfBitsRead reports the position.
     */
    public static abstract class PatternDataSource {
        public abstract byte nextBit();
        public abstract int getNumberOfBitsRead();
        public abstract void skipBits(int numberOfBits);

        /**
         * Most significant bit first
         * @param numBits the number of bits
         * @return the long value
         */
        public long nextLongFromBits(int numBits) {
            long value = 0;
            for (int i = 0; i < numBits; i++) {
                value = (value << 1) + nextBit();
            }
            return value;
        }
        /**
         * Most significant bit first
         * @param numBits the number of bits
         * @return the int value
         */
        public int nextIntFromBits(int numBits) {
            int value = 0;
            for (int i = 0; i < numBits; i++) {
                value = (value << 1) + nextBit();
            }
            return value;
        }
        /**
         * Least significant bit first, the reverse of nextIntFromBits; Pattern.create uses it to
         * rebuild packed ints, since bit p of the packing is bit p of its word. Bits 0, 1, 0, 1
         * give 10.
         */
        public int nextInvertedIntFromBits(int numBits) {
            int value = 0;
            for (int i = 0; i < numBits; i++) {
                value = value | (nextBit() << i);
            }
            return value;
        }
    }

    static final class Pattern {
        private List<PatternElement> elements;
        /**
         * -1 for learned patterns; 0 to 4 for the shared standard ones.
         */
        private int standardPatternIndex = -1;
        /**
         * Derived patterns per extension, created on demand by getNameExtensionPattern.
         */
        private Map<String, Pattern> nameExtensionPatterns;

        @Override
        public String toString() {
            return "Pattern{" +
                "standardPatternIndex=" + standardPatternIndex +
                ", elements=" + (elements != null? elements.size() : 0) + ": " + elements +
                ", nameExtensionPatterns=" + (nameExtensionPatterns != null ? nameExtensionPatterns.size() : 0) + ": " + nameExtensionPatterns +
                '}';
        }

        /**
         * Returns this pattern with a constant element appended for the extension, so bits from
         * this pattern still decode and the extension costs none. The map holds at most two
         * entries; a third distinct extension clears it, or fails the assertion when assertions
         * are enabled.
         */
        public  Pattern getNameExtensionPattern(String nameExtension) {
            if (standardPatternIndex >= 0) {
                throw new IllegalStateException("Cannot form name extension patterns from standard patterns");
            }
            if (nameExtensionPatterns == null) {
                nameExtensionPatterns = new HashMap<String, Pattern>();
            }
            Pattern pattern = nameExtensionPatterns.get(nameExtension);
            if (pattern == null) {
                // A new list, so this pattern's own elements stay unchanged.
                List<PatternElement> newElements = new ArrayList<PatternElement>(elements);
                newElements.add(new PatternElement(nameExtension));
                pattern = new Pattern(newElements);
                if (nameExtensionPatterns.size() > 1) {
                    assert false;
                    nameExtensionPatterns.clear();
                }
                nameExtensionPatterns.put(nameExtension, pattern);
            }
            return pattern;
        }

        public void writeObject(DataOutput out) throws IOException {
            out.writeByte(0); // object version
            out.writeInt(elements.size()); // element count
            for (PatternElement element : elements) {
                element.writeObject(out);
            }
        }

        /**
         * Only version 0 is understood; list capacity is capped at 1024 so a large count does not
         * reserve a huge list up front.
         */
        public static Pattern readObject(DataInput in) throws IOException {
            int version = in.readByte();
            switch (version) {
                case 0:
                    break;
                default:
                    throw new IOException("Invalid version " + version);
            }
            int nElem = in.readInt();
            if (nElem < 0) {
                throw new IOException("Invalid element count " + nElem);
            }
            List<PatternElement> elements = new ArrayList<PatternElement>(Math.min(nElem, 1024));
            for (int i = 0; i < nElem; i++) {
                elements.add(PatternElement.readObject(in));
            }
            return new Pattern(elements);

        }

        private Pattern(List<PatternElement> elements) {
            this.elements = elements;
        }

        public boolean isStandardPattern() {
            return standardPatternIndex >= 0;
        }
        public int getStandardPatternIndex() {
            return standardPatternIndex;
        }

        /**
         * Walks the elements in order with i as the read position in str, returning null as soon
         * as an element does not match or text is left over. The reversed flag is written first,
         * so it lands in bit 0 of the first int.
         */
        public CompactString createPatternCharSequence(String str) {
            if (str.length() == 0) {
                return CompactString.EMPTY_STRING;
            }
            if (" (reversed)".equals(str)) {
                return CompactString.EMPTY_STRING_REVERSED;
            }

            boolean reversed = false;
            if (str.endsWith(" (reversed)")) {
                reversed = true;
                str = str.substring(0, str.length() - " (reversed)".length());
            }
            BitBuilder bitBuilder = new BitBuilder(64);
            bitBuilder.addBit(reversed ? 1 : 0);
            int i = 0;
            int len = str.length();
            for (PatternElement e : elements) {
                if (e.standardChars) {
                    // The remaining length goes first so the decoder knows how many 16-bit chars
                    // follow.
                    bitBuilder.addNumber(len - i, 31);
                    while(i < len) {
                        bitBuilder.addNumber(str.charAt(i++), 16);
                    }
                } else if (e.constantString != null) {
                    for (int j = 0; j < e.constantString.length(); j++) {
                        if (i >= len || str.charAt(i) != e.constantString.charAt(j)) {
                            return null;
                        }
                        i++;
                    }
                } else if (e.numberBits > 0) {
                    // Takes the longest run of digits. An empty run parses as 0, so a number
                    // element can match no characters when 0 is in range, and an overflowing run
                    // fails instead of wrapping.
                    int i2 = i;
                    while(i2 < len && str.charAt(i2) >= '0' && str.charAt(i2) <= '9') {
                        i2++;
                    }
                    long d;
                    try {
                        d = parseDigits(str, i, i2);
                    } catch (NumberFormatException e1) {
                        return null;
                    }
                    if(d < e.minValue || d > e.maxValue) {
                        return null;
                    }
                    // "seq_12" against the range 7 to 12 writes 5 as the bits 1, 0, 1.
                    bitBuilder.addNumber(d - e.minValue, e.numberBits);
                    i = i2;
                } else if (!e.variableLength) {
                    if (i >= len) {
                        return null;
                    }
                    char c = str.charAt(i++);
                    if (c < 0 || c >= 128) {
                        return null;
                    } else {
                        int index = e.variableCharsToIndex[c];
                        if (index == -1) {
                            return null;
                        }
                        bitBuilder.addNumber(index, e.variableCharBits);
                    }
                } else {

                    // Greedy: takes chars while they are ASCII, nonzero and in the set, then
                    // writes char 0's index as the terminator; the first other char is left for
                    // the next element.
                    while (i < len) {
                        char c = str.charAt(i);
                        if (c <= 0 || c >= 128) {
                            break;
                        } else {
                            int index = e.variableCharsToIndex[c];
                            if (index < 0) {
                                break;
                            } else {
                                bitBuilder.addNumber(index, e.variableCharBits);
                                i++;
                            }
                        }
                    }
                    bitBuilder.addNumber(e.variableCharsToIndex[0], e.variableCharBits);
                }
            }
            if (i < len) {
                // More left over that has not been handled
                return null;
            }

            // Packs bit p into bit p % 32 of word p / 32, the way the data sources read it back; 4
            // bits need 1 int and 33 need 2. For "seq_12" the bits 0, 1, 0, 1 give the int 10.
            int[] elements = new int[(bitBuilder.size + 31) / 32];

            for (i = 0; i < bitBuilder.size; i++) {
                int valueIndex = i >> 5;
                int offset = i & 31;
                if(bitBuilder.bits[i] != 0) {
                    elements[valueIndex] |= (1 << offset);
                }
            }
            return createFromInts(elements);
        }

        /**
         * Picks the holder class by word count, using an array from four words up.
         */
        private CompactString createFromInts(int[] elements) {
            int len = elements.length;
            if(len == 1) {
                return new CompactStringBackedBy1Integer(this, elements[0]);
            } else if(len == 2) {
                return new CompactStringBackedBy2Integers(this, elements[0], elements[1]);
            } else if(len == 3) {
                return new CompactStringBackedBy3Integers(this, elements[0], elements[1], elements[2]);
            } else {
                return new CompactStringBackedByIntArray(this, elements);
            }
        }

        /**
         * Rebuilds a string of this pattern from numberOfBits bits read least significant first,
         * whole 32-bit words then the rest; 40 bits read 32 then 8. The empty patterns are matched
         * by identity and read nothing.
         */
        public CompactString create(int numberOfBits, PatternDataSource source) {
            if (this == CompactString.EMPTY_STRING.getPattern()) {
                return CompactString.EMPTY_STRING;
            } else if (this == CompactString.EMPTY_STRING_REVERSED.getPattern()) {
                return CompactString.EMPTY_STRING_REVERSED;
            }

            int[] values = new int[(numberOfBits + 31) / 32];
            for (int i = 0; i < values.length; i++) {
                values[i] = source.nextInvertedIntFromBits(Math.min(numberOfBits, 32));
                numberOfBits -= 32;
            }
            return createFromInts(values);
        }

        /**
         * The source must start at bit 0, because the count is its final position.
         */
        public int getBitsRequired(PatternDataSource source) {
            if (this == CompactString.EMPTY_STRING.getPattern()) {
                return 0;
            } else if (this == CompactString.EMPTY_STRING_REVERSED.getPattern()) {
                return 0;
            }

            // Count the bits by reading through the actual data
            source.nextBit(); // ignore inverted bit
            for (PatternElement element : elements) {
                element.appendValue(null, source);
            }
            return source.getNumberOfBitsRead();
        }

        public String toString(PatternDataSource source) {
            if (this == CompactString.EMPTY_STRING.getPattern()) {
                return "";
            } else if (this == CompactString.EMPTY_STRING_REVERSED.getPattern()) {
                return " (reversed)";
            }

            StringBuilder builder = new StringBuilder();
            // The flag is read before any element, mirroring createPatternCharSequence.
            boolean reversed = source.nextBit() > 0;
            for (PatternElement element : elements) {
                element.appendValue(builder, source);
            }
            if(reversed) {
                builder.append(" (reversed)");
            }
            return builder.toString();
        }

        public void setStandardPatternIndex(int standardPatternIndex) {
            this.standardPatternIndex = standardPatternIndex;
            assert standardPatternIndex < 256; // Limited to 1 byte worth
        }


        /**
         * Collects bits as they are encoded, one byte each, before createPatternCharSequence packs
         * them into ints.
         */
        private static class BitBuilder {
            // One byte per bit
            private byte[] bits;
            private int size;

            private BitBuilder(int startSize) {
                bits = new byte[startSize];
            }

            public void addBit(int i) {
                if (i != 0 && i != 1) {
                    throw new IllegalArgumentException("x=" + i);
                }

                // Doubles capacity when full, starting from the 64 given by
                // createPatternCharSequence.
                if (bits.length == size) {
                    byte[] newBits = new byte[bits.length * 2];
                    System.arraycopy(bits, 0, newBits, 0, bits.length);
                    bits = newBits;
                }
                bits[size++] = (byte)i;
            }

            /**
             * Writes val in exactly bitCount bits, most significant first, taking the bit at radix
             * and clearing it each step; 5 in 3 bits writes 1, 0, 1. A value that needs more bits
             * leaves a top digit above 1, and addBit rejects it.
             */
            public void addNumber(long val, int bitCount) {
                int radix = bitCount - 1;
                for (int i = 0; i < bitCount; i++) {
                    long bit = val >>> radix;
                    val -= bit << radix;
                    radix--;
                    addBit((int)bit);
                }
            }

            /**
             * Int overload for lengths, chars and indexes, with the same bit order as the long
             * version.
             */
            public void addNumber(int val, int bitCount) {
                int radix = bitCount - 1;
                for (int i = 0; i < bitCount; i++) {
                    int bit = val >>> radix;
                    val -= bit << radix;
                    radix--;
                    addBit(bit);
                }
            }
        }
    }

    /**
     * Parses str from i up to i2 as a non-negative decimal, throwing NumberFormatException on any
     * non-digit or on overflow; an empty range returns 0. The pre-check blocks a multiply past
     * Long.MAX_VALUE / 10, and the sign check catches the last digit: "9223372036854775808" passes
     * the pre-check at 922337203685477580, but 9223372036854775800 + 8 wraps negative and throws.
     */
    private static long parseDigits(String str, int i, int i2) throws NumberFormatException {
        // Result may already be checked that it contains digits
        long v = 0;
        for (int j = i; j < i2; j++) {
            char c = str.charAt(j);
            if (c < '0' || c > '9') {
                throw new NumberFormatException(str);
            } else {
                if (v > Long.MAX_VALUE / 10) {
                    throw new NumberFormatException(str);
                }
                v = 10 * v + (c - '0');
                if (v < 0) {
                    throw new NumberFormatException(str);
                }
            }
        }
        return v;
    }
}

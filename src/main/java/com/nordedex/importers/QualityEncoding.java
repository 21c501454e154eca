package com.nordedex.importers;

/**
 * How a FASTQ file encodes quality scores as characters; converts one character to a phred score.
 */
public abstract class QualityEncoding {

    /**
     * @return the phred quality score encoded by the character
     */
    public abstract int toPhred(char c);

    /**
     * @return the lowest character this encoding allows
     */
    public abstract char getMinimumCharacter();

    /** Phred + 33 (Sanger, Illumina 1.8 and later). */
    public static class Sanger extends QualityEncoding {
        public int toPhred(char c) {
            return c - 33;
        }

        public char getMinimumCharacter() {
            return '!';
        }
    }

    /** Solexa odds + 64 (Solexa, Illumina 1.0 - 1.2), converted to phred. */
    public static class Solexa extends QualityEncoding {
        public int toPhred(char c) {
            int solexa = c - 64;
            return (int) Math.round(10 * Math.log10(Math.pow(10, solexa / 10.0) + 1));
        }

        public char getMinimumCharacter() {
            return ';';
        }
    }

    /** Phred + 64 (Illumina 1.3 - 1.7). */
    public static class Illumina13 extends QualityEncoding {
        public int toPhred(char c) {
            return c - 64;
        }

        public char getMinimumCharacter() {
            return '@';
        }
    }
}

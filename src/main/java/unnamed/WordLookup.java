package unnamed;

/**
 * Numbers the words (fixed-length runs of residues) over a nucleotide or amino acid alphabet, so that a
 * word can be used as an index. A word containing a residue outside the alphabet has no number.
 */
public final class WordLookup {

    private static final String NUCLEOTIDES = "ACGT";
    private static final String AMINO_ACIDS = "ACDEFGHIKLMNPQRSTVWY";

    private final String alphabet;
    private final int wordLength;
    private final boolean nucleotide;
    private final int[] letterCodes = new int[128];

    private WordLookup(String alphabet, int wordLength, boolean nucleotide) {
        if (wordLength < 1) {
            throw new IllegalArgumentException("wordLength must be at least 1: " + wordLength);
        }
        this.alphabet = alphabet;
        this.wordLength = wordLength;
        this.nucleotide = nucleotide;
        java.util.Arrays.fill(letterCodes, -1);
        for (int i = 0; i < alphabet.length(); i++) {
            char letter = alphabet.charAt(i);
            letterCodes[letter] = i;
            letterCodes[Character.toLowerCase(letter)] = i;
        }
        if (nucleotide) {
            letterCodes['U'] = letterCodes['T'];
            letterCodes['u'] = letterCodes['T'];
        }
    }

    /**
     * @return a lookup for words of the given length over A, C, G and T (U is read as T)
     */
    public static WordLookup forNucleotides(int wordLength) {
        return new WordLookup(NUCLEOTIDES, wordLength, true);
    }

    /**
     * @return a lookup for words of the given length over the 20 standard amino acids
     */
    public static WordLookup forProteins(int wordLength) {
        return new WordLookup(AMINO_ACIDS, wordLength, false);
    }

    public int getWordLength() {
        return wordLength;
    }

    public boolean isNucleotide() {
        return nucleotide;
    }

    /**
     * @return the number of letters in the alphabet
     */
    public int getAlphabetSize() {
        return alphabet.length();
    }

    /**
     * @return the letter with the given code, from 0 to {@link #getAlphabetSize()} - 1
     */
    public char getLetter(int code) {
        return alphabet.charAt(code);
    }

    /**
     * @return the code of the residue (either case), or -1 if it is not in the alphabet
     */
    public int getLetterCode(char residue) {
        return residue < letterCodes.length ? letterCodes[residue] : -1;
    }

    /**
     * @return the number of the word of {@link #getWordLength()} residues starting at start, or -1 if one of
     *         them is not in the alphabet
     */
    public int getWordCode(CharSequence sequence, int start) {
        int code = 0;
        for (int i = start; i < start + wordLength; i++) {
            int letterCode = getLetterCode(sequence.charAt(i));
            if (letterCode < 0) {
                return -1;
            }
            code = code * alphabet.length() + letterCode;
        }
        return code;
    }
}

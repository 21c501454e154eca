/*
 * Encodes fixed-length runs of sequence characters as integers in base alphabetSize, with unknown
 * characters mapped to a final catch-all letter. wordAt builds a word from scratch, nextWord
 * slides it one character in constant time, and wordToString decodes it. neighborhoodWords lists
 * every word whose summed score against a given word reaches a threshold. It uses branch-and-bound
 * pruning.
 */
package com.nordedex.blast;

import com.nordedex.utilities.IntArray;

import jebl.evolution.align.scores.Scores;

public class WordMapper
{
	private int wordSize;
	private int alphabetSize;
	public int[] charIndex = new int[256];
	public int wordSpace;
	public int wordSpaceDivisor;
	public char[] alphabet;
	private String name;

	public WordMapper(String name, int wordSize, String alphabetParam, char gapChar)
	{
		// make sure the gap char is last
		if (alphabetParam.indexOf(gapChar) >= 0) {
			alphabetParam = alphabetParam.replace(""+gapChar,"");
		}
		String alphabet = alphabetParam+gapChar;

		this.wordSize = wordSize; this.name = name; this.alphabet = alphabet.toCharArray();
		alphabetSize = alphabet.length();
		
		int ignoreIndex = alphabet.length()-1;
		// Any character not in the alphabet maps to the catch-all last letter, and '-' maps to -1
		// so filterToAlphabet drops it. Characters above 255 fall outside this table.
		for (int i=0; i<256; i++) charIndex[i] = ignoreIndex; // default to last alphabet position
		charIndex['-'] = -1; // ignore
		wordSpace = 1;
		for (int i = 0; i < wordSize; i++) {
			wordSpace *= alphabetSize;
			// This only catches a product that has wrapped to a negative value.
			if (wordSpace < 0) throw new IllegalArgumentException("word size is too large (alphabetSize ^ wordSize is too big)");
		}
		// This is alphabetSize to the power wordSize minus 1, the weight of a word's leading
		// character.
		wordSpaceDivisor = wordSpace/alphabetSize;

		for (int i=0; i<this.alphabet.length; i++) {
			char c = this.alphabet[i];
			charIndex[Character.toLowerCase(c)] = i;
			charIndex[Character.toUpperCase(c)] = i;
		}

	}

	public int getWordSize()
	{
		return wordSize;
	}

	public int wordAt(char[] a, int position)
	{
		int word = 0;
		for (int i=0; i<wordSize; i++) {
			char c = a[position+i];
			// Horner's rule, so with "ACGTN" the word "ACG" is ((0*5)+1)*5+2 = 7. Inputs here are
			// expected to have passed through filterToAlphabet, so no index is -1.
			word = word*alphabetSize + charIndex[c];
		}
		return word;
	}

	// drops the first character of the previous word and appends the next one
	public int nextWord(int word, char[] a, int position)
	{
		int p = position-1;
		// position is where the new word starts and p is the dropped character. From "ACG" = 7 to
		// "CGT": (7 - 25*0)*5 + 3 = 38.
		return (word-wordSpaceDivisor*charIndex[a[p]])*alphabetSize + charIndex[a[p+wordSize]];
	}

	public String wordToString(int word)
	{
		char[] a = new char[wordSize];
		for (int i = 0; i < wordSize; i++) {
			// Digits are peeled from the least significant end and written backwards, so 7 decodes
			// to "ACG".
			int index = word%alphabetSize;
			word = word/alphabetSize;
			a[wordSize-1-i] = alphabet[index];
		}
		return new String(a);
	}

	public int getWordSpace()
	{
		return wordSpace;
	}


	public char[] filterToAlphabet(String s)
	{
		char[] a = s.toCharArray();
		int j = 0;
		int length = a.length;
		char[] b = new char[length];
		for (int i=0; i<length; i++) {
			char c = a[i];
			int index = charIndex[c];
			// Lowercase letters come out in their canonical form and unknown ones as the
			// catch-all, so "ac-x" becomes "ACN".
			if (index >= 0) {
				b[j++] = alphabet[index]; // copy the canonical alphabet character
			}
		}
		char[] c = new char[j];
		System.arraycopy(b,0,c,0,j);
		return c;
	}

    public int[] neighborhoodWords(int word, float threshold, Scores scores, int limit)
    {
        // At threshold 0 the only neighbour is the word itself, which skips the scoring table
        // entirely.
        if (threshold == 0.0f) {
            return new int[] {word};
        }

        float[] maxScores = new float[wordSize];
        float p = threshold;
        char[] w = wordToString(word).toCharArray();
        // maxScores[i] becomes the threshold minus the best scores at every later position, which
        // is the least a prefix ending at i must score to still reach the threshold.
        for (int i=wordSize-1; i>=0; i--) {
            maxScores[i] = p;
            float max = Float.MIN_VALUE;
            for (int j=0; j<alphabetSize; j++) {
                float s = scores.score[w[i]][alphabet[j]];
                if (s > max) {
                    max = s;
                }
            }
            p = p - max;
        }

        IntArray result = new IntArray(10);
        collectNeighbors(0, 0, 0, maxScores, w, scores, result, limit);

        return result.toArray();
    }
    
    private void collectNeighbors(int i, float scoreSoFar, int word, float[] scores, char[] w, Scores sc, IntArray result, int limit)
    {
        if (i == wordSize) {
            // Words come out in increasing numeric order, so the limit keeps the lowest-numbered
            // neighbours, though the search keeps running.
            if (result.size < limit) result.add(word);
            return;
        }
        // multiply the word by alphabetSize because we are adding a character
        word *= alphabetSize;
        for (int j = 0; j < alphabetSize; j++) {
            float s = sc.score[w[i]][alphabet[j]];
            // This prunes any branch that can no longer reach the threshold even with the best
            // choices at the remaining positions.
            if (scoreSoFar + s < scores[i]) continue;
            collectNeighbors(i+1, scoreSoFar+s, word+j, scores, w, sc, result, limit);
        }
    }


	public static WordMapper forNucleotides(int wordSizeParam)
	{
		return new WordMapper("Nucleotide",wordSizeParam, "ACGT", 'N');
	}

	public static WordMapper forProtein(int wordSizeParam)
	{
		return new WordMapper("Protein", wordSizeParam, "GAPVILFMSCTNQHYWDEKR", 'X');
	}
}

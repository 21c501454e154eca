package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Prepares sequences for an alignment method that accepts only some characters: {@link #filter(CharSequence)}
 * replaces each character it doesn't accept by a wildcard ('N' for nucleotides, 'X' for amino acids), and
 * {@link #unfilter(CharSequence, CharSequence)} puts the original residues back into the aligned sequence.
 */
public final class CharacterFilter {
    private final String allowedCharacters;
    private final char wildcard;

    private CharacterFilter(String allowedCharacters, char wildcard) {
        this.allowedCharacters = allowedCharacters;
        this.wildcard = wildcard;
    }

    /**
     * @param allowedCharacters the characters the alignment method accepts
     */
    public static CharacterFilter create(SequenceDocument.Alphabet alphabet, String allowedCharacters) {
        char preferred = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? 'N' : 'X';
        char wildcard = 0;
        for (char candidate : new char[]{preferred, Character.toLowerCase(preferred)}) {
            if (allowedCharacters.indexOf(candidate) >= 0) {
                wildcard = candidate;
                break;
            }
        }
        if (wildcard == 0) {
            for (int i = 0; i < allowedCharacters.length() && wildcard == 0; i++) {
                if (allowedCharacters.charAt(i) != '-') {
                    wildcard = allowedCharacters.charAt(i);
                }
            }
        }
        return new CharacterFilter(allowedCharacters, wildcard == 0 ? preferred : wildcard);
    }

    /**
     * @return the sequence with each character the method doesn't accept changed to an accepted one: the same
     * letter in the other case if that is accepted, otherwise the wildcard
     */
    public CharSequence filter(CharSequence sequence) {
        StringBuilder result = new StringBuilder(sequence.length());
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            if (allowedCharacters.indexOf(c) >= 0) {
                result.append(c);
            } else if (allowedCharacters.indexOf(Character.toUpperCase(c)) >= 0) {
                result.append(Character.toUpperCase(c));
            } else if (allowedCharacters.indexOf(Character.toLowerCase(c)) >= 0) {
                result.append(Character.toLowerCase(c));
            } else {
                result.append(wildcard);
            }
        }
        return result;
    }

    /**
     * @param aligned  a filtered sequence with the gaps the alignment inserted
     * @param original the sequence before filtering; its own gaps are ignored
     * @return the aligned sequence with its residues replaced by the original ones, keeping the alignment's gaps
     * @throws DocumentOperationException if the aligned sequence doesn't have as many residues as the original
     */
    public CharSequence unfilter(CharSequence aligned, CharSequence original) throws DocumentOperationException {
        StringBuilder residues = new StringBuilder(original.length());
        for (int i = 0; i < original.length(); i++) {
            if (original.charAt(i) != '-') {
                residues.append(original.charAt(i));
            }
        }
        StringBuilder result = new StringBuilder(aligned.length());
        int next = 0;
        for (int i = 0; i < aligned.length(); i++) {
            char c = aligned.charAt(i);
            if (c == '-') {
                result.append(c);
            } else {
                if (next >= residues.length()) {
                    throw new DocumentOperationException("The aligned sequence has more residues (" + (next + 1) + " or more) than the original (" + residues.length() + ")");
                }
                result.append(residues.charAt(next++));
            }
        }
        if (next != residues.length()) {
            throw new DocumentOperationException("The aligned sequence has " + next + " residues but the original has " + residues.length());
        }
        return result;
    }
}

/*
 * Holds one restriction enzyme as an immutable value: its name, its recognition information
 * (pattern and cut data), a palindromic flag, optional source, supplier, notes and comment text,
 * and a list of alias names. Pattern, overhang and cut queries are passed straight to the
 * recognition information. Equality and the hash use only the name and the recognition
 * information. The hash is computed once in the constructor. Ordering compares by name, then by
 * pattern, then by pattern string.
 */
package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class RestrictionEnzyme implements Comparable {
    private final String name;

    private final RecognitionInformation recognitionInformation;

    private final String source;
    private final String supplier;
    private final String notes;
    private final String comment;

    private final List aliases;

    private final boolean palindromic;

    private final int hash;

    public RestrictionEnzyme(final String name, final RecognitionInformation recognitionInformation, final boolean palindromic,
                             final String source, final String supplier, String notes, String comment, List aliasNames) {
        this.name = name;
        this.recognitionInformation = recognitionInformation;
        this.palindromic = palindromic;

        this.source = source;
        this.supplier = supplier;
        this.notes = notes;
        this.comment = comment;

        this.aliases = new LinkedList();
        // aliasNames must be non-null and hold non-null Strings, or interning throws; the copy
        // means later changes to the caller's list do not reach this enzyme.
        for(String alias : (List<String>)aliasNames) {
            aliases.add(alias.intern());
        }
        // Must run after name and recognitionInformation are set, because computeHashCode reads
        // both and a null name throws here; since every field is final, the cached value never
        // goes stale.
        this.hash = computeHashCode();
    }

    public RestrictionEnzyme(final String name, final RecognitionInformation recognitionInformation, final boolean palindromic) {
        // Source, supplier, notes and comment stay null and the alias list stays empty.
        this(name, recognitionInformation, palindromic, null, null, null, null, Collections.emptyList());
    }

    /**
     * Creates a new enzyme.
     * @param name the name of the enzyme.
     * @param recognitionSequence the recognition sequence.
     * @param palindromic true if and only if the enzyme as a palindromic recognition sequence.
     */
    public static RestrictionEnzyme parse(final String name, final String recognitionSequence, final boolean palindromic) throws IllegalArgumentException {
        RecognitionInformation recognitionInformation = RecognitionInformation.parse(recognitionSequence);

        // Only this factory interns the name; the constructors store it as given. Any
        // IllegalArgumentException from parsing the recognition string reaches the caller before
        // an enzyme is built.
        return new RestrictionEnzyme(name.intern(), recognitionInformation , palindromic);
    }

    /**
     * Determines the whether the enzyme has a palindromic recognition sequence
     * @return true if and only if the enzyme has a palindromic recognition sequence.
     */
    public boolean isPalindromic() {
        return this.palindromic;
    }

    public List getAliases() {
        // The view is read-only, so callers cannot change the aliases that were interned in the
        // constructor.
        return Collections.unmodifiableList(this.aliases);
    }

    public RestrictionPattern getPattern() {
        return recognitionInformation.getPattern();
    }

    public CutPosition.Overhang getOverhang() {
        return recognitionInformation.getOverhang();
    }

    public String getName() {
        return this.name;
    }

    public int getCutPosition() {
        return recognitionInformation.getCutPosition();
    }

    public String getComment() {
        return comment;
    }

    public List getCutPositions() {
        return recognitionInformation.getCutPositions();
    }

    public String getSource() {
        return source;
    }

    public String getSupplier() {
        return supplier;
    }

    public String getNotes() {
        return notes;
    }

    public RecognitionInformation getRecognitionInformation() {
        return recognitionInformation;
    }

    public String getRecognitionPattern() {
        // The recognition information already exists, so a failure to render its pattern string is
        // reported as a bad object state rather than a bad argument; toString inherits this
        // exception.
        try {
            return recognitionInformation.getPatternString();
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }

    public String toString() {
        return this.name + " " + getRecognitionPattern();
    }

    private int computeHashCode() {
        int result = 17;
        // Combines the two equality fields, with int overflow wrapping: result is 37 × (629 + name
        // hash) + recognition hash, where 629 is 37 × 17.
        result = 37 * result + this.name.hashCode();
        result = 37 * result + this.recognitionInformation.hashCode();
        return result;
    }

    public int hashCode() {
        return hash;
    }

    /**
     * Determines if two enzymes are the same.
     * @param o the object to compare this enzyme to.
     * @return true if and only if the object is a RestrictionEnzyme with the same name and recognition information.
     */
    public boolean equals(Object o) {
        // Also returns false for null, because instanceof is false for null.
        if(!(o instanceof RestrictionEnzyme)) {
            return false;
        }
        RestrictionEnzyme e = (RestrictionEnzyme)o;
        return this.getName().equals(e.getName()) &&
               this.recognitionInformation.equals(e.recognitionInformation);
    }

    public int compareEnzymes(final RestrictionEnzyme enzyme) {
        // Later keys break ties only: "EcoRI" sorts before "HindIII" by name alone; two enzymes
        // with the same name are then ordered by pattern, and then by pattern string; zero means
        // all three are equal.
        int benefit = this.getName().compareTo(enzyme.getName());
        if(benefit == 0) benefit = this.getPattern().compareTo(enzyme.getPattern());
        if(benefit == 0) benefit = this.getRecognitionPattern().compareTo(enzyme.getRecognitionPattern());
        return benefit;
    }

    public int compareTo(final Object o) {
        // Any argument that is not a RestrictionEnzyme throws ClassCastException.
        return compareEnzymes((RestrictionEnzyme)o);
    }
}

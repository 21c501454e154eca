/*
 * Represents a restriction enzyme as a name plus recognition information, with optional metadata
 * such as organism, source, methylation and commercial availability. Pattern, overhang, cut
 * positions and cut count are all delegated to the recognition information. Equality and hashing
 * use only the name and the recognition information, and the hash is computed once in the
 * constructor. The static factories parse a REBASE recognition-site descriptor and build an enzyme
 * that has no metadata.
 */
package com.nordedex.geneious.common.restrictionAnalysis;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final public class RestrictionEnzyme implements Comparable<RestrictionEnzyme> {

    private final String name;
    private final RecognitionInformation recognition;
    private final String methylationDescriptor;
    private final String organism;
    private final String source;
    private final String commercialAvailability;
    private final List<String> referenceList;
    private final boolean prototype;
    /**
     * Computed once from the name and recognition so that hashCode does no work per call.
     */
    private final int cachedHashCode;



    public RestrictionEnzyme(String name, RecognitionInformation recognition, boolean prototype, String methylationDescriptor, String organism, String source, String commercialAvailability, List<String> referenceList) {
        this.name = name;
        this.recognition = recognition;
        this.prototype = prototype;
        this.methylationDescriptor = methylationDescriptor;
        this.organism = organism;
        this.source = source;
        this.commercialAvailability = commercialAvailability;
        // References are copied into a private list, and each string is interned so that repeated
        // texts share one instance. referenceList must be non-null and hold no null entries, since
        // each entry is interned.
        this.referenceList = new LinkedList<String>();
        for (String reference : referenceList) {
            this.referenceList.add(reference.intern());
        }

        cachedHashCode = computeHashCode();
    }

    /**
     * Leaves all metadata null and the reference list empty. The REBASE factories build enzymes
     * through this constructor.
     */
    RestrictionEnzyme(String name, RecognitionInformation recognition, boolean prototype) {
        this(name, recognition, prototype, null, null, null, null, Collections.<String>emptyList());
    }

    /**
     * Constructs a RestrictionEnzyme from a name and a REBASE recognition site descriptor.
     *
     * @throws IllegalArgumentException if the descriptor can't be parsed
     */
    public static RestrictionEnzyme forNameAndRebaseDescriptor(String name, String recognitionSite) throws IllegalArgumentException {
        return forNameAndRebaseDescriptor(name, recognitionSite, false);
    }

    public static RestrictionEnzyme forNameAndRebaseDescriptor(String name, String recognitionSite, boolean prototype) throws IllegalArgumentException {
        RecognitionInformation r =  RecognitionInformation.forRebaseDescriptor(recognitionSite);
        // The name is interned and the metadata stays null, so isCommerciallyAvailable returns
        // false for enzymes built here.
        return new RestrictionEnzyme(name.intern(), r, prototype);
    }

    public boolean isPrototype() {
        return prototype;
    }

    public List<String> references() {
        return Collections.unmodifiableList(referenceList);
    }

    public RestrictionPattern restrictionPattern() {
        return recognition.restrictionPattern();
    }

    public CutPosition.Overhang overhang() {
        return recognition.overhang();
    }

    public String getName() {
        return name;
    }

    public int numCuts() {
        return recognition.numCuts();
    }


    public String getCommercialAvailability() {
        return commercialAvailability;
    }

    public boolean isCommerciallyAvailable() {
        // Both null and the empty string count as not available.
        return commercialAvailability != null && !commercialAvailability.equals("");
    }

    public List<CutPosition> cutPositions() {
        return recognition.cutPositions();
    }

    public String methylationSiteDescriptor() {
        return methylationDescriptor;
    }

    public String getOrganism() {
        return organism;
    }

    public String getSource() {
        return source;
    }

    public RecognitionInformation recognitionInformation() {
        return recognition;
    }

    // throws IllegalStateException
    public String rebaseDescriptor() {
        // Turns a descriptor failure into IllegalStateException, which means toString and
        // compareTo can also throw it.
        try {
            return recognition.toRebaseDescriptor();
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage());        
        }
    }

    @Override
    public String toString() {
        return name + " " + rebaseDescriptor();
    }


    /**
     * Combines, with 17 and 37, the same two fields that equals compares, which keeps hashCode
     * consistent with equals.
     */
    private int computeHashCode() {
        int hash = 17;
        hash = 37*hash + name.hashCode();
        hash = 37*hash + recognition.hashCode();
        return hash;
    }

    @Override
    public int hashCode() {
        return cachedHashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RestrictionEnzyme)) return false;
        RestrictionEnzyme that = (RestrictionEnzyme) obj;
        return getName().equals(that.getName()) &&
               recognition.equals(that.recognition);

    }

    /**
     * Orders by name, then restriction pattern, then REBASE descriptor. The descriptor comparison
     * runs only when both name and pattern tie.
     */
    public int compareTo(RestrictionEnzyme that) {
        int comp = this.getName().compareTo(that.getName());
        if(comp == 0) {
            comp = this.restrictionPattern().compareTo(that.restrictionPattern());
        }
        if(comp == 0) {
            comp = this.rebaseDescriptor().compareTo(that.rebaseDescriptor());
        }
        return comp;
    }

    /** @return the name of the enzyme (the same as {@link #getName()}) */
    public String a() {
        return getName();
    }

    /**
     * @param name             name of the enzyme
     * @param rebaseDescriptor its recognition site and cuts in REBASE notation
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the descriptor is not valid
     */
    public static RestrictionEnzyme a(String name, String rebaseDescriptor) throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException {
        // Wraps the parse failure in a DocumentOperationException, keeping the message and the
        // original exception as the cause.
        try {
            return forNameAndRebaseDescriptor(name, rebaseDescriptor);
        } catch (IllegalArgumentException e) {
            throw new com.nordedex.geneious.publicapi.plugin.DocumentOperationException(e.getMessage(), e);
        }
    }
}

/*
 * Turns a SnapGene primer XML element into a primer_bind annotation on a target sequence. The
 * constructor checks the primer residues and picks one BindingSite child through findBindingSite.
 * It converts that site's location into an interval, then derives the binding, extension and
 * mismatch qualifiers by comparing the primer with the target bases under the interval through
 * findMismatches. All state is fixed in the constructor, and toSequenceAnnotation only packages
 * it.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.PrimerQualifierNames;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class PrimerBindingSite {

    /**
     * Empty string when the primer element has no name attribute, so the annotation name is never
     * null.
     */
    private final String name;
    /**
     * Null when there is no BindingSite child or it has no location; toSequenceAnnotation then
     * returns null.
     */
    private final SequenceAnnotationInterval interval;
    /**
     * Filled only in the constructor, in the order melting temperature, binding sequence, mismatch
     * sequence and count, extension, description; stays empty whenever interval is null.
     */
    private final List<SequenceAnnotationQualifier> qualifiers = new LinkedList<>();


    PrimerBindingSite(Element primerElement, SequenceDocument targetSequence) throws DocumentImportException {
        String nameAtt = primerElement.getAttributeValue("name");
        if(nameAtt == null) {
            name = "";
        }else {
            name = nameAtt;
        }
        String description = primerElement.getAttributeValue("description");
        // Upper-cases and removes all whitespace so residue checking and the per-character
        // comparison in findMismatches see bases only, e.g. "acg t" becomes "ACGT".
        String primerSequence = primerElement.getAttributeValue("sequence").toUpperCase().replaceAll("\\s", "");

        // A non-null result is an invalid residue, which is reported together with the primer
        // name, and the import stops.
        String invalidResidue = SequenceUtilities.containsInvalidResidues(primerSequence, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
        if(invalidResidue != null) {
            throw new DocumentImportException("Invalid residue in sequence for primer "+ nameAtt +": "+invalidResidue);
        }

        Element bindingSite = findBindingSite(primerElement);
        if(bindingSite != null) {
            SequenceAnnotationInterval.Direction direction;
            SequenceAnnotationInterval bindingSiteInterval;
            try {
                // boundStrand 0 means leftToRight; any other integer gives rightToLeft.
                direction = bindingSite.getAttribute("boundStrand").getIntValue() == 0 ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                String siteInterval = bindingSite.getAttributeValue("location");
                // The parsed interval is shifted by one position with offsetBy(1), which the
                // feature segments in SnapGeneFeature are not; a missing location gives a null
                // interval and the early return below.
                bindingSiteInterval = siteInterval == null ? null : SnapGeneIntervalParser.parseInterval(siteInterval, direction, targetSequence.getSequenceLength()).offsetBy(1);
            } catch (NumberFormatException | DataConversionException e) {
                throw new DocumentImportException("Couldn't parse binding site interval or direction", e);
            }

            // A site without a location leaves interval null with no qualifiers added.
            if(bindingSiteInterval == null) {
                interval = null;
                return;
            }

            String meltingTemperature = bindingSite.getAttributeValue("meltingTemperature");
            qualifiers.add(new SequenceAnnotationQualifier(PrimerQualifierNames.MELTING_TEMPERATURE, meltingTemperature));

            // The site must not be longer than the primer, because the primer is later split into
            // extension and binding parts of the reference length and findMismatches needs equal
            // lengths. A difference of 3 turns a leftToRight site 10..30 into 13..30 and a
            // rightToLeft site into 10..27.
            if(bindingSiteInterval.getLength() > primerSequence.length()) {
                assert false : "Binding sequence and target sequence are different lengths, send this document to Morgan";
                Log.warning("SnapGene primer binding region and annotation interval differ in length, primerSequence: "+primerSequence+" bindingSite: "+
                        bindingSite.getAttributes().stream().map(attr -> ((Attribute)attr).getName()+"="+((Attribute)attr).getValue()).collect(Collectors.joining(",")));

                int difference = bindingSiteInterval.getLength()-primerSequence.length();
                bindingSiteInterval = direction.isDirectedLeft() ?
                        new SequenceAnnotationInterval(bindingSiteInterval.getMinimumIndex(), bindingSiteInterval.getMaximumIndex()-difference, direction)
                        : new SequenceAnnotationInterval(bindingSiteInterval.getMinimumIndex()+difference, bindingSiteInterval.getMaximumIndex(), direction);
            }

            interval = bindingSiteInterval;
            String referenceSequenceString = SequenceExtractionUtilities.extractIntervals(targetSequence, new SequenceAnnotationInterval[] {bindingSiteInterval}).getSequenceString();
            // Primer bases beyond the reference length form a leading extension; a 25-base primer
            // over a 20-base site gives a 5-base extension and a 20-base binding sequence, while
            // equal lengths give a null extension and the whole primer as binding sequence.
            int primerExtensionLength = primerSequence.length()-referenceSequenceString.length();
            String extensionSequence = primerExtensionLength > 0 ? primerSequence.substring(0, primerExtensionLength) : null;
            String bindingSequence = primerSequence.substring(primerExtensionLength);
            // Null when every position matches, in which case no mismatch qualifiers are added.
            MismatchInfo mismatchInfo = findMismatches(referenceSequenceString, bindingSequence);

            qualifiers.add(new SequenceAnnotationQualifier(PrimerQualifierNames.BINDING_SEQUENCE, bindingSequence));
            if(mismatchInfo != null) {
                qualifiers.add(new SequenceAnnotationQualifier(PrimerQualifierNames.MISMATCH_SEQUENCE, mismatchInfo.sequence));
                qualifiers.add(new SequenceAnnotationQualifier(PrimerQualifierNames.MISMATCH_COUNT, Integer.toString(mismatchInfo.mismatchCount)));
            }
            if(extensionSequence != null) {
                qualifiers.add(new SequenceAnnotationQualifier("Extension", extensionSequence));
            }
            if(description != null) {
                qualifiers.add(new SequenceAnnotationQualifier("Description", description));
            }
        }else {
            interval = null;
        }
    }

    /**
     * Walks both equal-length strings position by position, writing '=' for a match and the primer
     * base for a mismatch, and counts the mismatches. A position matches when the reference state
     * is among the canonical states of the primer character, so an ambiguity code in the primer
     * matches any base it covers: reference ACGT against primer ACTN gives "==T=" with 1 mismatch.
     * Returns null when there is no mismatch.
     */
    private MismatchInfo findMismatches(String referenceSequenceString, String bindingSequence) {

        if(referenceSequenceString.length() != bindingSequence.length()) {
            throw new IllegalArgumentException("Target and binding sequences must be the same length");
        }

        StringBuilder mismatchBuilder = new StringBuilder();
        int mismatches = 0;
        for(int i = 0; i < bindingSequence.length(); i++) {
            char bindingChar = bindingSequence.charAt(i);
            char referenceChar = referenceSequenceString.charAt(i);
            NucleotideState referenceNucleotideState = Nucleotides.getState(referenceChar);
            NucleotideState bindingNucleotideState = Nucleotides.getState(bindingChar);
            if(!bindingNucleotideState.getCanonicalStates().contains(referenceNucleotideState)) {
                mismatchBuilder.append(bindingChar);
                mismatches++;
                continue;
            }
            mismatchBuilder.append('=');
        }

        return mismatches == 0 ? null : new MismatchInfo(mismatchBuilder, mismatches);
    }

    /**
     * With several BindingSite children, picks the one marked simplified="1" with the highest
     * meltingTemperature, e.g. 58.4 over 52.1. With one site, or when no simplified site has a
     * temperature above 0, it returns the first BindingSite child, or null when there is none.
     */
    private Element findBindingSite(Element primerElement) {
        String key = "BindingSite";
        //noinspection unchecked
        List<Element> bindingSites = primerElement.getChildren(key);
        if(bindingSites.size() > 1) {
            Element bestBindingSite = null;
            double bestBindingMeltingTemp = 0;
            for (Element site : bindingSites) {
                if(site.getAttributeValue("simplified") != null && site.getAttributeValue("simplified").equals("1")) {
                    double meltingTemp = Double.parseDouble(site.getAttributeValue("meltingTemperature"));
                    if(meltingTemp > bestBindingMeltingTemp) {
                        bestBindingMeltingTemp = meltingTemp;
                        bestBindingSite = site;
                    }
                }

            }
            if(bestBindingSite != null) {
                return bestBindingSite;
            }
        }
        return primerElement.getChild(key);
    }

    /**
     * Callers must handle null, which means no usable binding site was found.
     */
    public SequenceAnnotation toSequenceAnnotation() {
        if(interval == null) {
            return null;
        }

        SequenceAnnotation primerAnnotation = new SequenceAnnotation(name, "primer_bind", new SequenceAnnotationInterval[] {interval});
        primerAnnotation.addQualifiers(qualifiers);
        return primerAnnotation;
    }

    /**
     * Result of findMismatches: the '=' and base pattern as a string, and the number of mismatched
     * positions.
     */
    private static class MismatchInfo {
        private String sequence;
        private int mismatchCount;

        MismatchInfo(CharSequence sequence, int mismatchCount) {
            this.sequence = sequence.toString();
            this.mismatchCount = mismatchCount;
        }
    }
}

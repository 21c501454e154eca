/*
 * Turns a SnapGene primer XML element into a "primer_bind" annotation on a given sequence
 * document. The constructor reads the primer's name and sequence, checks the residues, picks one
 * binding-site child element, and parses its strand and location into an interval. It then fills
 * the qualifier list with melting temperature, binding region, mismatches, 5' extension and
 * description. toSequenceAnnotation wraps the interval and qualifiers, or returns null when no
 * interval was resolved.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.QualifierNames;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.sequences.Nucleotides;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class PrimerBinding {

    /**
     * Set to the empty string when the element has no name attribute.
     */
    private final String name;
    private final SequenceAnnotationInterval interval;
    /**
     * Filled only by the constructor, in the order the qualifiers should appear on the annotation.
     */
    private final List<SequenceAnnotationQualifier> qualifiers = new LinkedList<>();

    /**
     * Throws DocumentImportException when the primer has invalid nucleotide residues or the strand
     * or location cannot be parsed. The interval stays null when there is no binding site or no
     * location.
     */
    PrimerBinding(Element e, SequenceDocument sd) throws DocumentImportException {
        String nameAttr = e.getAttributeValue("name");
        if(nameAttr == null) {
            name = "";
        }
        else {
            name = nameAttr;
        }
        String description = e.getAttributeValue("description");

        // Uppercases the sequence and strips all whitespace, so " acg t" becomes "ACGT" before
        // validation and comparison.
        String primerSequence = e.getAttributeValue("sequence").toUpperCase().replaceAll("\\s", "");
        String error = SequenceUtilities.containsInvalidResidues(primerSequence, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
        if(error != null) {
            throw new DocumentImportException("Invalid residue in sequence for primer " + nameAttr + ": " + error);
        }
        Element bindingSite = findBindingSite(e);
        if (bindingSite != null) {
            SequenceAnnotationInterval.Direction dir;
            SequenceAnnotationInterval interval;
            try {
                // A boundStrand of 0 means leftToRight. Any other integer means rightToLeft.
                dir = bindingSite.getAttribute("boundStrand").getIntValue() == 0 ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                String locationAttr = bindingSite.getAttributeValue("location");
                // The parsed interval is offset by one position before use.
                interval = (locationAttr == null) ? null : SnapGeneUtils.parseInterval(locationAttr, dir, sd.getSequenceLength()).offsetBy(1);
            } catch (NumberFormatException | DataConversionException ex) {
                throw new DocumentImportException("Couldn't parse binding site interval or direction", ex);
            }
            // Without a location the primer gets no qualifiers, and toSequenceAnnotation returns
            // null.
            if(interval == null) {
                this.interval = null;
                return;
            }

            String tmAttr = bindingSite.getAttributeValue("meltingTemperature");
            qualifiers.add(new SequenceAnnotationQualifier(QualifierNames.MELTING_TEMPERATURE, tmAttr));
            // An interval longer than the primer is trimmed to the primer's length. For interval
            // 10..29 (length 20) and an 18-base primer, the difference is 2. leftToRight gives
            // 12..29 and rightToLeft gives 10..27.
            if(interval.getLength() > primerSequence.length()) {
                // This only fires when assertions are enabled. Otherwise the mismatch is logged
                // and the interval is trimmed.
                assert false : "Binding sequence and target sequence are different lengths, send this document to Alex";
                Logs.info("SnapGene primer binding region and annotation interval differ in length, primerSequence: " + primerSequence + " bindingSite: " + bindingSite.getAttributes().stream().map(attr -> ((Attribute)attr).getName() + "=" + ((Attribute)attr).getValue()).collect(Collectors.joining(",")));
                int difference = interval.getLength() - primerSequence.length();
                if(dir.isDirectedLeft()) {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex() - difference, dir);
                }
                else {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex() + difference, interval.getMaximumIndex(), dir);
                }
            }
            this.interval = interval;

            String sequenceAtBindingSite = SequenceExtractionUtilities.extractIntervals(sd,
                    new SequenceAnnotationInterval[]{interval}).getSequenceString();
            // Any primer bases beyond the binding-site length are taken from the primer's start as
            // the extension. For example, a 25-base primer on a 20-base site gives the first 5
            // bases as extension and the last 20 as the binding sequence.
            int extensionSize = primerSequence.length() - sequenceAtBindingSite.length();
            String extension = extensionSize > 0 ? primerSequence.substring(0, extensionSize) : null;
            String bindingSequence = primerSequence.substring(extensionSize);
            Mismatches mismatches = findMismatches(sequenceAtBindingSite, bindingSequence);
            qualifiers.add(new SequenceAnnotationQualifier(QualifierNames.BINDING_REGION, bindingSequence));
            if (mismatches != null) {
                qualifiers.add(new SequenceAnnotationQualifier(QualifierNames.MISMATCHES, mismatches.sequence));
                qualifiers.add(new SequenceAnnotationQualifier(QualifierNames.MISMATCH_COUNT, Integer.toString(mismatches.mismatchCount)));
            }
            if(extension != null) {
                qualifiers.add(new SequenceAnnotationQualifier("Extension", extension));
            }
            if (description != null) {
                qualifiers.add(new SequenceAnnotationQualifier("Description", description));
            }
        }
        else {
            interval = null;
        }
    }

    /**
     * Compares position by position. A position matches when the target base is among the
     * canonical states of the primer base, so an ambiguity code such as N matches any base.
     * Matches become '=' and mismatches keep the primer base. For binding "ACGT" against target
     * "ACCT" the result is "==G=" with count 1. Returns null when every position matches, and
     * throws on unequal lengths.
     */
    private Mismatches findMismatches(String targetSequence, String bindingSequence) {
        if (targetSequence.length() != bindingSequence.length()) {
            throw new IllegalArgumentException("Target and binding sequences must be the same length");
        }
        StringBuilder mismatches = new StringBuilder();
        int mismatchCount = 0;
        for (int i=0; i<bindingSequence.length(); i++) {
            char binding = bindingSequence.charAt(i);
            char target = targetSequence.charAt(i);
            if (!Nucleotides.getState(binding).getCanonicalStates().contains(Nucleotides.getState(target))) {
                mismatchCount++;
                mismatches.append(binding);
            } else {
                mismatches.append('=');
            }
        }
        if(mismatchCount == 0) {
            return null;
        }
        return new Mismatches(mismatches, mismatchCount);
    }

    /**
     * Holds the match pattern string and the number of mismatched positions.
     */
    private static class Mismatches {
        private String sequence;
        private int mismatchCount;

        Mismatches(CharSequence sequence, int mismatchCount) {
            this.sequence = sequence.toString();
            this.mismatchCount = mismatchCount;
        }

    }

    /**
     * Among several "BindingSite" children, only those with simplified="1" and a melting
     * temperature above zero can win. On equal temperatures the earlier element is kept. If none
     * qualifies, or there are fewer than two, the first "bindingSite" child is used, or null if
     * there is none.
     */
    private Element findBindingSite(Element primerElement) {
        // There can be only one, unless there are multiple "simplified" bindings site, in which case the one with the highest melting temp wins.
        String bindingSiteElementName = "BindingSite";
        List<Element> bindingSiteElements = primerElement.getChildren(bindingSiteElementName);

        if (bindingSiteElements.size() > 1) {
            Element winningBindingSite = null;
            double currentHighestMeltingTemp = 0;
            for (Element bindingSiteElement : bindingSiteElements) {
                if (bindingSiteElement.getAttributeValue("simplified") != null && bindingSiteElement.getAttributeValue("simplified").equals("1")) {
                    double bindingSiteMeltingTemp = Double.parseDouble(bindingSiteElement.getAttributeValue("meltingTemperature"));
                    if (bindingSiteMeltingTemp > currentHighestMeltingTemp) {
                        winningBindingSite = bindingSiteElement;
                        currentHighestMeltingTemp = bindingSiteMeltingTemp;
                    }
                }
            }
            if(winningBindingSite != null) {
                return winningBindingSite;
            }
        }
        // Note this is a different element name from the one used to look up the list of binding sites above.
        return primerElement.getChild("bindingSite");
    }

    /**
     * Builds a new annotation on each call from the interval and the qualifiers gathered in the
     * constructor.
     */
    public SequenceAnnotation toSequenceAnnotation() {
        if(interval == null) {
            return null;
        }

        SequenceAnnotation primerBinding = new SequenceAnnotation(name, "primer_bind", new SequenceAnnotationInterval[]{interval});
        primerBinding.addQualifiers(qualifiers);
        return primerBinding;
    }
}

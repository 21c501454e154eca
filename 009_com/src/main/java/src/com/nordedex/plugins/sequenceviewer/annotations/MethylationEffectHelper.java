/*
 * Reports how DNA methylation by a chosen set of methyltransferases affects a restriction-site
 * annotation in a sequence viewer. setEnzymes fixes which enzymes count. hasMethylationEffect and
 * describeMethylationEffects both first check that the viewer shows nucleotides and that the
 * annotation is a restriction site with one interval, then use getMethylatedPositions to scan the
 * displayed residues under the annotation for methylated bases. The description walks every listed
 * methyltransferase, not only the chosen ones, rendering as HTML each one's methylated bases and
 * the effect recorded in the annotation's "Methylation" qualifier.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.Methyltransferase;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.cloning.MethylationEffects;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.MethylationOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class for obtaining information about methylation effects on an {@link SequenceAnnotationWrapper}.
 */
public class MethylationEffectHelper {

    /**
     * Wraps each highlighted methylated base in bold underline, both in describeMethylationEffects
     * and in getPatternDescription.
     */
    public static final String HIGHLIGHT_START = "<b><u>";
    public static final String HIGHLIGHT_END = "</u></b>";
    private final SequenceViewerManager viewer;
    /**
     * Starts empty, so hasMethylationEffect returns false until setEnzymes is called.
     */
    private List<Methyltransferase> enzymes = Collections.emptyList();

    public MethylationEffectHelper(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * Only one-interval restriction sites on nucleotide sequences are handled; the methods here
     * return false, an empty set or an empty string for anything else.
     */
    private boolean isEligible(SequenceAnnotationWrapper wrapper) {
        return viewer.isNucleotide() && wrapper.isRestrictionSite() && wrapper.getNumberOfIntervals() == 1;
    }

    /**
     * Returns true if the selected annotation has a methylation effect that displays as a change in sequence bases.
     *
     * @param wrapper The sequence annotation
     * @param includeUntested Whether to take into account methylation effects that are not experimentally tested.
     * @param includeAmbiguous Whether to take into account ambiguous effects of methylation status.
     * @return true if the selected annotation has a methylation effect that displays as a change in sequence bases.
     */
    public boolean hasMethylationEffect(SequenceAnnotationWrapper wrapper, boolean includeUntested, boolean includeAmbiguous) {
        if (!isEligible(wrapper)) {
            return false;
        }
        String methylation = wrapper.getQualifierValue("Methylation");
        // Returns at the first enzyme that qualifies; an empty effect means untested and counts
        // only with includeUntested, while an effect of "Cut", in any letter case, never counts.
        for (Methyltransferase enzyme : enzymes) {
            String effect = MethylationEffects.getEffect(enzyme.getCode(), methylation);
            if (includeUntested || !effect.isEmpty()) {
                if (!effect.equalsIgnoreCase("Cut") && !getMethylatedPositions(enzyme, wrapper, includeAmbiguous).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private Set<Integer> getMethylatedPositions(Methyltransferase enzyme, SequenceAnnotationWrapper wrapper, boolean allowAmbiguous) {
        if (!isEligible(wrapper)) {
            return Collections.emptySet();
        }
        int refId = wrapper.getSequenceIndex();
        CharSequence sequence = viewer.residues.getSequenceForDisplay(refId);
        SequenceAnnotationInterval interval = wrapper.getInterval(0);
        // The scan runs from getMinimumIndex() - 1 up to but excluding getMaximumIndex(), so an
        // annotation spanning 11 to 16 covers positions 10 to 15.
        Set<Integer> methylatedHits = enzyme.findMethylatedPositions(sequence, getSequenceLengthForIndex(viewer, refId), interval.getMinimumIndex() - 1, interval.getMaximumIndex(), allowAmbiguous);
        if (methylatedHits.isEmpty()) {
            return Collections.emptySet();
        }

        // Copied so positions can be removed without changing the set the enzyme returned, while
        // keeping its order.
        Set<Integer> positionsWithEffect = new LinkedHashSet<Integer>(methylatedHits);

        String pattern = getRecognitionSequence(wrapper);
        // drop positions that fall on an N in the recognition pattern
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == 'N' || c == 'n') {
                // Pattern index i maps to position min - 1 + i: with the annotation starting at 11
                // and an N at pattern index 2, position 12 is dropped.
                positionsWithEffect.remove(interval.getMinimumIndex() - 1 + i);
            }
        }

        return positionsWithEffect;
    }

    /**
     * Set the list of enzymes to consider. Methylation effects will only return true for enzymes that are in this list.
     * @param enzymes The list of enzymes to consider
     */
    public void setEnzymes(List<Methyltransferase> enzymes) {
        // Copied, so later changes to the caller's list do not change which enzymes are
        // considered.
        this.enzymes = new ArrayList<Methyltransferase>(enzymes);
    }

    private static String getRecognitionSequence(SequenceAnnotationWrapper wrapper) {
        // Non-letter characters in the qualifier are dropped, so "GA^NTC" becomes "GANTC".
        String pattern = wrapper.getQualifierValue("Recognition pattern");
        StringBuilder filtered = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // keep only the letters of the pattern
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                filtered.append(c);
            }
        }
        return filtered.toString();
    }

    /**
     * @param annotation The selected annotation
     * @param highlightBases If true methylated bases will be tagged with {@link #HIGHLIGHT_START} and {@link #HIGHLIGHT_END}
     * @param lineBreak The String to use as a line break
     * @return The methylation effects for the chosen annotation formatted as html.
     */
    public String describeMethylationEffects(SequenceAnnotationWrapper annotation, boolean highlightBases, String lineBreak) {
        if(!isEligible(annotation)) {
            return "";
        }
        SequenceAnnotationInterval interval = annotation.getInterval(0);
        int refId = annotation.getSequenceIndex();

        String methylation = annotation.getQualifierValue("Methylation");

        StringBuilder methylationDescription = new StringBuilder();
        boolean someGreyedOut = false;
        // Every listed methyltransferase gets a line; those not chosen through setEnzymes are
        // still described, in gray when highlightBases is set.
        for (Methyltransferase enzyme : MethylationOptions.methylationTypes) {
            boolean isSelected = enzymes.contains(enzyme);
            String effect = MethylationEffects.getEffect(enzyme.getCode(), methylation);
            if(effect.isEmpty()) {
                effect = "Not experimentally tested";
            }
            boolean grayedOut = highlightBases && !isSelected;
            if(grayedOut) {
                someGreyedOut = true;
            }

            String pattern = getRecognitionSequence(annotation);
            // With no recognition pattern the enzyme is assumed able to methylate; otherwise the
            // enzyme is run over the pattern text itself, ambiguous matches allowed, to see
            // whether it can methylate this kind of site at all.
            boolean canMethylate = pattern.isEmpty() || !enzyme.findMethylatedPositions(pattern, -1, 0, pattern.length(), true).isEmpty();
            if(grayedOut) {
                methylationDescription.append("<font color=gray>");
            }
            if(highlightBases) {
                methylationDescription.append("<b>");
            }
            String name = enzyme.getName();
            methylationDescription.append(name).append(": ");
            if(highlightBases) {
                methylationDescription.append("</b>");
            }
            // Unambiguous positions are tried first; only when there are none is the ambiguous
            // search used, and any bases it finds are labelled "(ambiguous target)".
            Set<Integer> methylatedBases = getMethylatedPositions(enzyme, annotation, false);
            boolean isAmbiguous = false;
            if(methylatedBases.isEmpty()) {
                methylatedBases = getMethylatedPositions(enzyme, annotation, true);
                isAmbiguous = true;
            }
            if(!methylatedBases.isEmpty()) {
                methylationDescription.append("Methylation at ");
                // Writes every base under the annotation from the displayed sequence, highlighting
                // the methylated ones; getBaseAt gets the length from getSequenceLengthForIndex.
                for(int base = interval.getMinimumIndex() - 1; base < interval.getMaximumIndex(); base++) {
                    boolean methylated = methylatedBases.contains(base);
                    if(highlightBases && methylated) {
                        methylationDescription.append(HIGHLIGHT_START);
                    }
                    methylationDescription.append(
                            Methyltransferase.getBaseAt(viewer.residues.getSequenceForDisplay(refId), base, getSequenceLengthForIndex(viewer, refId))
                    );
                    if(highlightBases && methylated) {
                        methylationDescription.append(HIGHLIGHT_END);
                    }
                }
                if(isAmbiguous) {
                    methylationDescription.append(" (ambiguous target)");
                }
                methylationDescription.append(". Methylation effect: ");
            } else {
                methylationDescription.append("No methylation");
                if(!canMethylate) {
                    methylationDescription.append(". ").append(name).append(" can't methylate ").append(annotation.getName()).append(" sites");
                } else {
                    methylationDescription.append(". Effect of methylation would be: ");
                }
            }
            // The effect is bolded only for a chosen enzyme that methylates bases here, and it is
            // left out entirely when the enzyme cannot methylate the pattern.
            boolean bold = highlightBases && !methylatedBases.isEmpty() && isSelected;
            if(bold) {
                methylationDescription.append("<b>");
            }
            if(canMethylate) {
                methylationDescription.append(effect);
            }
            if(bold) {
                methylationDescription.append("</b>");
            }
            methylationDescription.append(". ");
            // The enzyme's pattern is appended only when this preference is on; it defaults to
            // false when absent.
            if(UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ShowMethyltransferasePatternInTooltips", false)) {
                methylationDescription.append(getPatternDescription(enzyme, highlightBases));
            }
            if(grayedOut) {
                methylationDescription.append("</font>");
            }
            methylationDescription.append(lineBreak);
        }

        // getOtherEffects receives the codes of every listed methyltransferase; any text it
        // returns becomes a final line, grayed when any enzyme line was grayed.
        String otherPotentialEffects = MethylationEffects.getOtherEffects(methylation, MethylationOptions.methylationTypes.stream().map(Methyltransferase::getCode).collect(Collectors.toList()));
        if(!otherPotentialEffects.isEmpty()) {
            if(someGreyedOut) {
                methylationDescription.append("<font color=gray>");
            }
            if(highlightBases) {
                methylationDescription.append("<b>");
            }
            methylationDescription.append("Other Potential Effects: ");
            if(highlightBases) {
                methylationDescription.append("</b>");
            }

            methylationDescription.append(otherPotentialEffects);
            if(someGreyedOut) {
                methylationDescription.append("</font>");
            }
            methylationDescription.append(lineBreak);
        }
        return methylationDescription.toString();
    }

    private static int getSequenceLengthForIndex(SequenceViewerManager viewer, int refId) {
        // In an alignment the reference sequence and index -1 use the viewer's circular length;
        // every other sequence uses its own residue length.
        if(viewer.isAlignment() && (refId == viewer.referenceSequence.getIndex() || refId == -1)) {
            return viewer.getCircularLength();
        }
        return viewer.residues.getSequenceLength(refId);
    }

    /**
     * Lists the enzyme's patterns separated by "; "; with highlightBases the base at each
     * pattern's methylated index is wrapped, so bases "GATC" with methylated index 1 give
     * "G<b><u>A</u></b>TC".
     */
    public static String getPatternDescription(Methyltransferase enzyme, boolean highlightBases) {
        StringBuilder patternDescription = new StringBuilder();
        patternDescription.append(enzyme.getName()).append(" pattern: ");
        boolean firstPattern = true;
        for (Methyltransferase.Pattern pattern : enzyme.getPatterns()) {
            if(!firstPattern) {
                patternDescription.append("; ");
            }
            firstPattern = false;
            String bases = pattern.getBases();
            String cutSequence = bases;
            for (int i = 0; i < cutSequence.length(); i++) {
                boolean metCut = highlightBases && i == pattern.getMethylatedIndex();
                if(metCut) {
                    patternDescription.append(HIGHLIGHT_START);
                }
                patternDescription.append(cutSequence.charAt(i));
                if(metCut) {
                    patternDescription.append(HIGHLIGHT_END);
                }
            }
        }
        return patternDescription.toString();
    }
}

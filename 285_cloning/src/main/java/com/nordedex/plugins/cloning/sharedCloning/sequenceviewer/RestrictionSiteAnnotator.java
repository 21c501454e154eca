/*
 * Builds an annotated copy of the cloning preview document: restriction sites found for the
 * sequence's used enzymes are merged with the document's own annotations. A single sequence
 * document gets extra styling. Single-interval restriction sites are faded and recolored, then the
 * first and second overhang sites are emphasized by highlightOverhangSite. A sequence list is
 * handled member by member, amino acid sequences before nucleotide ones, with no fading or
 * highlighting, and is rebuilt as a list of both types. The input comes from
 * SequenceDocumentResolver.getViewerDocument; a null document yields null and any other type
 * throws IllegalStateException.
 */
package com.nordedex.plugins.cloning.sharedCloning.sequenceviewer;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.IntegerRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * Creates restriction-site annotated document copies for the cloning viewer.
 */
public final class RestrictionSiteAnnotator {

    /**
     * Static-only helper class.
     */
    private RestrictionSiteAnnotator() {
    }

    /**
     * Creates a viewer document annotated with restriction sites for the currently selected sequence.
     *
     * <p>Existing annotations from the source document are preserved and combined with the calculated restriction-site
     * annotations. Selected overhang sites are additionally emphasized.
     *
     * @param sequence the sequence currently selected in the cloning options
     * @return an annotated document copy, or {@code null} if the current selection has no viewable document
     * @throws DocumentOperationException.Canceled if restriction-site calculation is canceled
     */
    public static PluginDocument createRestrictionAnnotatedDocument(
            CloningSequenceWrapper<?> sequence) throws DocumentOperationException.Canceled {
        // The resolver already reverse-complements a linked document when the sequence is
        // reverse-complemented, so computed sites are located on the same strand the viewer shows.
        final PluginDocument document = SequenceDocumentResolver.getViewerDocument(sequence);

        if (document instanceof SequenceDocument singleSequence) {
            // Results go into a set so the existing annotations can be merged in and both the
            // styling loop and the overhang lookup work over one collection. The range passed
            // starts at 1 and uses Integer.MAX_VALUE as its upper bound. A cancellation here
            // propagates to the caller.
            final Set<SequenceAnnotation> restrictionAnnotations = new HashSet<>(RestrictionSiteAnnotationGenerator.generateAnnotations(
                    singleSequence,
                    new EnzymeSet("used enzymes", sequence.getUsedEnzymes()),
                    new IntegerRange(1, Integer.MAX_VALUE),
                    new RestrictionAnalysisOptions.AnalysisSettings(),
                    ProgressListener.EMPTY
            ));

            final DefaultSequenceDocument annotatedSequence = SequenceUtilities.createSequenceCopyEditable(singleSequence);
            // Existing annotations are added before the styling loop, so restriction-site
            // annotations already on the document are faded and recolored too, not just the newly
            // computed ones.
            restrictionAnnotations.addAll(annotatedSequence.getSequenceAnnotations());
            // Fade single-interval restriction sites and give them a fixed color.
            restrictionAnnotations.forEach(annotation -> {
                // Only annotations with exactly one interval are restyled. A restriction site with
                // several intervals keeps its own look, and highlightOverhangSite skips it as
                // well.
                if (annotation.getType().equals("restriction site") && annotation.getIntervals().size() == 1) {
                    annotation.setQualifier(".hidden_Force Faded", "True");
                    annotation.setQualifier("Color", "#264986");
                }
            });

            // Highlighting must run after fading because it sets Force Faded back to False on the
            // matching sites; swapping the order would leave the overhang sites faded.
            highlightOverhangSite(sequence.getFirstOverhang(), restrictionAnnotations);
            highlightOverhangSite(sequence.getSecondOverhang(), restrictionAnnotations);

            // This replaces the copy's annotation list with the merged set, so the resulting order
            // follows HashSet iteration, not the original order.
            annotatedSequence.setAnnotations(new ArrayList<>(restrictionAnnotations));
            return annotatedSequence;
        } else if (document instanceof SequenceListDocument sequenceListDocument) {
            final List<SequenceDocument> sequences = new ArrayList<>();
            sequences.addAll(sequenceListDocument.getAminoAcidSequences());
            sequences.addAll(sequenceListDocument.getNucleotideSequences());
            // Unlike the single-sequence branch, a cancellation for one member does not propagate:
            // that member keeps only its existing annotations and the others are still processed.
            List<SequenceDocument> sequenceDocuments = sequences.stream().map(sequence1 -> {
                Set<SequenceAnnotation> annotations;
                try {
                    annotations = new HashSet<>(RestrictionSiteAnnotationGenerator.generateAnnotations(
                            sequence1,
                            new EnzymeSet("used enzymes", sequence.getUsedEnzymes()),
                            new IntegerRange(1, Integer.MAX_VALUE),
                            new RestrictionAnalysisOptions.AnalysisSettings(),
                            ProgressListener.EMPTY
                    ));
                } catch (DocumentOperationException.Canceled canceled) {
                    annotations = new HashSet<>();
                }
                final DefaultSequenceDocument annotatedSequence = SequenceUtilities.createSequenceCopyEditable(sequence1);
                annotations.addAll(annotatedSequence.getSequenceAnnotations());
                annotatedSequence.setAnnotations(new ArrayList<>(annotations));
                return annotatedSequence;
            }).collect(Collectors.toList());
            return DefaultSequenceListDocument.forBothSequenceTypes(sequenceDocuments,
                    ProgressListener.EMPTY);
        } else if (document == null) {
            return null;
        } else {
            throw new IllegalStateException("Plugin document type is unusable.");
        }
    }

    /**
     * Helper method which updates the site annotations for the currently selected overhang sites.
     * @param overhangSite is the overhang that matches the current restriction annotation
     * @param restrictionAnnotations is the total restriction annotation set
     */
    private static void highlightOverhangSite(CloningOverhang overhangSite, Set<SequenceAnnotation> restrictionAnnotations) {
        // A missing overhang, or one without restriction information, leaves every annotation
        // unchanged.
        if (overhangSite == null) {
            return;
        }

        final RestrictionInformation site = overhangSite.getRestrictionInformation();
        if (site == null) {
            return;
        }

        // A site matches only if it is a "restriction site" with one interval whose minimum and
        // maximum equal the overhang location and whose name equals the overhang's enzyme name.
        // For example, a location of 100..105 highlights a same-named annotation at 100..105 but
        // not one at 100..106.
        IntegerRange location = site.getLocation();
        restrictionAnnotations.stream()
                .filter(annotation -> annotation.getType().equals("restriction site"))
                .filter(annotation -> annotation.getIntervals().size() == 1)
                .filter(restrictionSiteAnnotation -> restrictionSiteAnnotation.getInterval().getMinimumIndex() == location.getMinimum() &&
                        restrictionSiteAnnotation.getInterval().getMaximumIndex() == location.getMaximum())
                .filter(restrictionSiteAnnotation -> restrictionSiteAnnotation.getName().equals(overhangSite.getEnzymeName()))
                .forEach(restrictionSiteAnnotation -> {
                    // These qualifiers override the faded styling applied earlier, so the overhang
                    // site stands out against the other faded sites.
                    restrictionSiteAnnotation.setQualifier(".hidden_Force Faded", "False");
                    restrictionSiteAnnotation.setQualifier(".hidden_Force Bold", "True");
                    restrictionSiteAnnotation.setQualifier(".hidden_Background Color", "#ccdcfe");
                    restrictionSiteAnnotation.setQualifier(".hidden_High View Priority", "True");
                });
    }
}

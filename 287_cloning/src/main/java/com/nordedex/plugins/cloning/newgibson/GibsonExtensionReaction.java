package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionSiteUtils;
import com.nordedex.plugins.cloning.sharedCloning.CloningPrimerDesigner;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.utilities.TmCalculator;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes Gibson Assembly overhangs from the insert documents,
 * as well as the sequences of Gibson Primers.
 */
class GibsonExtensionReaction extends CloningPrimerDesigner {

    private final int overlapLength;
    private final int annealingTemp;
    private final boolean propagate;
    private String extensionSequence = "";

    public GibsonExtensionReaction(CloningSequenceWrapper destinationWrapper, CloningSequenceWrapper backboneWrapper,
                                   CloningSequenceWrapper insertWrapper, int annealingTemp, int overlapLength,
                                   boolean reverse, TmOptions tmOptions) {
        super(destinationWrapper, backboneWrapper, insertWrapper, tmOptions);
        this.annealingTemp = annealingTemp;
        this.overlapLength = overlapLength;
        // The constructor flag named reverse is kept as propagate. The reverse used elsewhere in
        // this class is the inherited field, not this argument.
        this.propagate = reverse;
    }

    @Override
    protected DefaultNucleotideSequence designPrimers() throws DocumentOperationException {
        // The direction passed is the opposite of reverse. A null result means no extension was
        // built, and then neither the propagation branch nor the primer branch runs.
        DefaultNucleotideSequence newDocument = createExtension(!reverse);
        if(newDocument != null) {
            // When propagating, the extension is written into the target document itself.
            // Otherwise it is added to the forward primer, and both primers are checked to cover a
            // single interval.
            if(propagate) {
                applyExtension(newDocument);
            } else {

                assignPrimerAnnotations();

                forwardPrimer = extendPrimer(newDocument, forwardPrimer, targetWrapper);

                checkSingleInterval(forwardPrimer);
                checkSingleInterval(reversePrimer);
            }
        }

        // This runs even when newDocument is null, because an existing overlap can still set
        // extensionSequence and mark an overhang. reset must come after it, since it reads
        // extensionSequence and the primers.
        designPrimersWithPrimer3();
        reset();
        return newDocument;
    }

    private void applyExtension(DefaultNucleotideSequence newDocument) {
        DefaultSequenceDocument doc = SequenceUtilities.createSequenceCopyEditable(targetWrapper.getSequenceDocument());
        // When not reversed, the extension is prepended to the target. When reversed, its reverse
        // complement is appended.
        CharSequence newSequenceBytes = CharSequenceUtilities.concatenate(List.of(
                reverse ? doc.getCharSequence() : newDocument.getCharSequence(),
                reverse ? SequenceUtilities.reverseComplement(newDocument.getCharSequence()) : doc.getCharSequence()
        ));

        //update annotation locations; shift by extension size when the extension is prepended
        List<SequenceAnnotation> annotations = doc.getSequenceAnnotations();
        // Appended bases leave existing coordinates unchanged, so annotations are shifted only
        // when the extension is prepended. For example, a 20 bp extension moves an annotation at
        // 5..10 to 25..30.
        if(!reverse) {
            int shift = newDocument.getSequenceLength();
            annotations = annotations.stream().map(annotation -> new SequenceAnnotation(annotation, shift)).collect(Collectors.toList());
        }

        // Chromatogram documents must have their graph extended together with the bases so that
        // trace and sequence lengths still agree. The validity check runs after the set.
        if(doc instanceof NucleotideGraphSequenceDocument) {
            EditableNucleotideGraphSequenceDocument graphDoc = (EditableNucleotideGraphSequenceDocument)doc;
            graphDoc.setSequenceAndAnnotationsAndGraph(newSequenceBytes, annotations, ExtractionFromPrimerAnnotation.createExtendedGraph(graphDoc, newDocument, reverse));
            DefaultNucleotideGraphSequence.checkChromatogramValidity(graphDoc);
        } else {
            doc.setSequenceAndAnnotations(newSequenceBytes, annotations);
        }
        targetWrapper.setSequenceDocument(doc);
    }

    private void reset() {
        extensionSequence = "";
        forwardPrimer = null;
        reversePrimer = null;
    }

    @Override
    protected void assignPrimerAnnotations() throws DocumentOperationException {
        super.assignPrimerAnnotations();
        if(forwardPrimer == null || reversePrimer == null) {
            targetWrapper.addWarning(new CloningWarning(
                    GroupLabels.NO_PRIMER_CREATED,
                    "No extensions created --> no primer created. Have a look at the sequence.",
                    false
            ));
        }
    }

    /**
     *
     * @param isStart the direction passed on when the overlap has to be extended to reach the annealing temperature
     * @return the extension sequence (or null).
     * @throws DocumentOperationException
     */
    private DefaultNucleotideSequence createExtension(boolean isStart) throws DocumentOperationException {
        // A missing neighbour or a disabled extension returns null, and the caller then skips
        // primer work.
        if (destinationWrapper == null || sourceWrapper == null || !extensionEnabled) {
            return null;
        }
        String overlap = applyDesign();
        DefaultNucleotideSequence newDocument = null;
        // Because applyDesign returns either the whole overlap or an empty string, reaching this
        // length means an existing overlap already meets the Tm. An empty extension string is
        // passed so that only a manual overhang annotation, if any, becomes the extension.
        if (overlap.length() >= overlapLength) {
            newDocument = createExtensionSequence("");
            boolean noExtensionNeeded = newDocument == null || newDocument.getSequenceLength() == 0;
            String message = noExtensionNeeded ? "No Extension needed, already overlapping" : "Extension only necessary because of Gibson Primer Extension annotation";
            targetWrapper.addWarning(new CloningWarning(GroupLabels.NO_EXTENSION_NEEDED, message, false));
            // The fill-overhang warning is dropped because the fragments already overlap.
            resolveOverhang();
            extensionSequence = overlap;
        } else {
            // With no backbone at this junction, only half the overlap is requested, rounded up.
            // For example, 25 becomes 13.
            int targetOverlapLength = roundedLength(overlapLength, sourceWrapper.isBackbone() || destinationWrapper.isBackbone());
            newDocument = extendToTm(targetOverlapLength, isStart);
        }

        return newDocument;
    }

    private void resolveOverhang() {
        targetWrapper.getWarnings().removeIf(warning -> {
            return ((CloningWarning) warning).groupLabel.equals(GroupLabels.EXISTING_OVERHANG_FILLED);
        });
    }

    /**
     *
     * @return the existing overlap of the neighbouring fragments if it reaches the annealing temperature,
     * an empty string otherwise.
     * @throws DocumentOperationException
     */
    private String applyDesign() throws DocumentOperationException {
        //check enough overlap on compatible insert and backbone
        String existingOverlap = findCompatibleOverlap(sourceWrapper, destinationWrapper, overlapLength);
        //check good enough annealing temp
        double existingOverlapAnnealingTemp = calculateTm(existingOverlap, null, tmOptions);
        // An empty overlap scores -1 in calculateTm, so it never passes for any annealingTemp of
        // zero or above.
        return existingOverlapAnnealingTemp >= annealingTemp ? existingOverlap : "";
    }

    private static int roundedLength(int length, boolean round) {
        // For example, 25 gives 12 + 1 = 13, and 24 gives 12.
        return round ? length : (length/2 + length%2);
    }

    /**
     *
     * @return the largest identical overlap between two compatible neighbouring gibson fragments.
     */
    private static String findCompatibleOverlap(CloningSequenceWrapper frag1, CloningSequenceWrapper frag2, int overlapLength) throws DocumentOperationException {
        // A zero length would make both fixed-length windows empty, and the containment checks
        // below would then match trivially.
        if(overlapLength == 0) {
            throw new IllegalStateException("Can't determine compatible overlap length.");
        }
        if(frag1 == null || frag2 == null) {
            return "";
        }
        SequenceDocument doc1 = frag1.getSequenceDocument();
        SequenceDocument doc2 = frag2.getSequenceDocument();
        if(doc1 == null) return "";
        if(doc2 == null) return "";

        int len1 = doc1.getSequenceLength();

        // Only up to half of the shorter fragment is searched for an overlap. For example,
        // fragments of 100 and 60 give a 30-base window.
        int sharedOverlapLength = Math.min(doc1.getSequenceLength(), doc2.getSequenceLength()) / 2;

        try {
            // A fragment shorter than overlapLength makes a subSequence call throw. That exception
            // is caught below and reported as a document error.
            String f1EdgeOfLongest = doc1.getCharSequence().subSequence(len1 - sharedOverlapLength, len1).toString().toUpperCase();
            String f1EdgeOfFixed =  doc1.getCharSequence().subSequence(len1 - overlapLength, len1).toString().toUpperCase();
            String f2StartOfLongest = doc2.getCharSequence().subSequence(0, sharedOverlapLength).toString().toUpperCase();
            String f2StartOfFixed = doc2.getCharSequence().subSequence(0, overlapLength).toString().toUpperCase();

            if (!f2StartOfLongest.contains(f1EdgeOfFixed)) {
                return "";
            }
            // fragment 2's window is cut to end at the first occurrence of fragment 1's
            // fixed-length tail.
            f2StartOfLongest = f2StartOfLongest.subSequence(0, f2StartOfLongest.indexOf(f1EdgeOfFixed) + f1EdgeOfFixed.length()).toString();
            if (!f1EdgeOfLongest.contains(f2StartOfFixed)) {
                return "";
            }
            int start = 0;
            // Each pass cuts fragment 1's window to start at the next match after its first
            // character. This keeps the part starting at the last match of fragment 2's
            // fixed-length head.
            while (f1EdgeOfLongest.indexOf(f2StartOfFixed, start) != -1) {
                f1EdgeOfLongest = f1EdgeOfLongest.subSequence(f1EdgeOfLongest.indexOf(f2StartOfFixed, start), f1EdgeOfLongest.length()).toString();
                start = 1;
            }  //keep the part starting at the last match
            // The two trimmed windows must be the same string, otherwise no common overlap exists.
            return f2StartOfLongest.equalsIgnoreCase(f1EdgeOfLongest) ? f2StartOfLongest : "";
        } catch (IndexOutOfBoundsException e) {
            // Angle brackets are escaped as entities because the message may be shown as HTML.
            throw new DocumentOperationException("Overlap could not be determined. If propagating changes from a parent document, the changes may be incompatible: " + StringUtils.replace(e.getMessage(), "<", "&lt").replace(">", "&gt"));
        }
    }

    /**
     * Increase overlap sequence length by one nucleotide at a time around one side of the junction until we
     * reach the required Tm (annealingTemp) or the length of either fragment.
     *
     * @return the newly defined extension, null if no extension was created
     */
    private DefaultNucleotideSequence extendToTm(int targetLength, boolean forward) throws DocumentOperationException {
        double existingOverlapAnnealingTemp;
        SequenceDocument frag1 = sourceWrapper.getSequenceDocument();
        SequenceDocument frag2 = destinationWrapper.getSequenceDocument();
        CharSequence overlap;
        CharSequence dodgyExtension;

		CloningSequenceWrapper deducedOrderedTarget = forward? sourceWrapper : destinationWrapper;

        CharSequence negTargetOverlap = sourceWrapper.getOverhangSequence(false);
        CharSequence posTargetOverlap = destinationWrapper.getOverhangSequence(true);
        SequenceAnnotationGenerator generator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator");
        if(generator == null) {
            throw new DocumentOperationException("The primer design plugin is not enabled.");
        }
		
		// Take into account already added overhangs
		boolean are_bidirectional_overhangs = deducedOrderedTarget.isBackbone() || targetWrapper.isBackbone();// Extend for 2 overhangs
		if(are_bidirectional_overhangs){
			int cumulative_overlap_length = negTargetOverlap.length() + posTargetOverlap.length();
			// Existing overhangs are added to the target length only if the total still fits
			// within both fragments.
			if(cumulative_overlap_length + targetLength < frag1.getSequenceLength() &&  cumulative_overlap_length + targetLength < frag2.getSequenceLength())
			{
				targetLength += cumulative_overlap_length;// The method returns only the extension, so if the flanks are considered, then the extension should extend that much more.
			}
		}

        // Each pass widens the window by one base. The loop stops once the Tm is reached or either
        // fragment length is reached, and the last computed overlap is kept even if its Tm is too
        // low.
        do {
			int targetFragStart = frag1.getSequenceLength() - targetLength;
			int targetFragEnd = frag1.getSequenceLength();
			int deducedOrderedTargetStart = 0;
			int deducedOrderedTargetEnd = targetLength;
			
			//Check if the prior extension has had its extension removed, and adjust area to scan accordingly
			SequenceAnnotation priorOverhang = (forward) ? deducedOrderedTarget.getEndExtensionAnnotation() : deducedOrderedTarget.getStartExtensionAnnotation();
			int dodgyExtensionPreviouslyRemoved = 0;// Initial assumption
			if(!deducedOrderedTarget.isBackbone() && priorOverhang != null){
				// Bases of an extension already on the neighbour are skipped, so the window starts
				// past them instead of counting them again.
				dodgyExtensionPreviouslyRemoved = priorOverhang.getQualifierValue("Extension").length() - ((reverse)? posTargetOverlap.length() :negTargetOverlap.length());
			}
			else if(propagate) {
				dodgyExtensionPreviouslyRemoved = Optional.ofNullable(deducedOrderedTarget.getExtension()).map(extension -> extension.getDocument().getSequenceLength()).orElse(0);
			}
			
			// Across the junction, this takes the window from the neighbour fragment, offset by
			// the previously removed extension.
			dodgyExtension = deducedOrderedTarget.getSequenceDocument().getCharSequence().subSequence(((forward) ? (targetFragStart - dodgyExtensionPreviouslyRemoved): (deducedOrderedTargetStart + dodgyExtensionPreviouslyRemoved)), ((forward)? (targetFragEnd - dodgyExtensionPreviouslyRemoved): (deducedOrderedTargetEnd +  dodgyExtensionPreviouslyRemoved)));
			CharSequence safeTargetOverhang = targetWrapper.getSequenceDocument().getCharSequence().subSequence(((forward) ? deducedOrderedTargetStart : targetFragStart), ((forward) ?  deducedOrderedTargetEnd  :targetFragEnd));
		
			
			// When the neighbour is a backbone, the whole overlap comes from it. When the target
			// is a backbone, the target supplies the overlap and nothing is extended.
			if(deducedOrderedTarget.isBackbone())
				overlap = dodgyExtension;// No additions
			else if(targetWrapper.isBackbone()){
				overlap = safeTargetOverhang;
				dodgyExtension = "";
			}
			else if(forward)
				overlap = dodgyExtension.toString() + safeTargetOverhang.toString();
			else
				overlap = safeTargetOverhang.toString() + dodgyExtension.toString();
			
			
            existingOverlapAnnealingTemp = calculateTm(overlap, generator, tmOptions);
            targetLength++;
        } while (existingOverlapAnnealingTemp < annealingTemp && targetLength < frag1.getSequenceLength() && targetLength < frag2.getSequenceLength());

        extensionSequence = overlap.toString();
		if(targetWrapper.isBackbone())
			return null;// No extension is created when the target is a backbone.
        if (existingOverlapAnnealingTemp < annealingTemp) {
            targetWrapper.addWarning(new CloningWarning(
                    GroupLabels.WRONG_OVERHANG_TM,
                    "Unable to reach annealing temperature (" + annealingTemp + "°C)",
                    true
            ));
        }

		DefaultNucleotideSequence extensionDoc = null;
        if (dodgyExtension.length() > 0) {
            // Going backward, the extension is reverse complemented so that it reads in the
            // target's orientation.
            extensionDoc = forward ? createExtensionSequence(dodgyExtension) : createExtensionSequence(SequenceUtilities.reverseComplement(dodgyExtension));
        }
        return extensionDoc;
    }

    /**
     *
     * @param annotationAlreadyOnTarget The nucleotides that should become the annealing temp region, without the already added manual overhang
     * @return a new extension sequence, or null if it would be empty
     */
    private DefaultNucleotideSequence createExtensionSequence(CharSequence annotationAlreadyOnTarget) {
		SequenceAnnotation existingOverhang = targetWrapper.getOverhangAnnotation(!reverse);
		CharSequence existingOverhangSequence ="";
		DefaultNucleotideSequence newSequenceDoc = null;
		
		if(existingOverhang != null) {
			SequenceAnnotationInterval existingMutInterval = existingOverhang.getInterval().withDirection(reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
			existingOverhangSequence = existingMutInterval.getResidues(RestrictionSiteUtils.getSequenceForSearch(targetWrapper.getSequenceDocument()), existingMutInterval.getLength(), true, SequenceUtilities.isRna(targetWrapper.getSequenceDocument().getCharSequence()), false);	
		}
		
		// An existing manual overhang on the target is added after the new bases, and its
		// annotation is moved to the tail of the extension.
		CharSequence totalTempOverhangWithExtension = SequenceUtilities.asDna(annotationAlreadyOnTarget.toString() + existingOverhangSequence);
		
        if (totalTempOverhangWithExtension.length() > 0) {
            newSequenceDoc = new DefaultNucleotideSequence("extension", totalTempOverhangWithExtension);
			if(existingOverhang != null) {
				// The annotation interval is 1-based and inclusive. For example, a 10-base
				// extension ending in a 4-base overhang gives 7..10.
				SequenceAnnotationInterval interval = new SequenceAnnotationInterval(totalTempOverhangWithExtension.length() - existingOverhangSequence.length() + 1, totalTempOverhangWithExtension.length(), existingOverhang.getInterval().getDirection());
				interval = reverse ? interval.getReverse() : interval;
				SequenceAnnotation annotation = new SequenceAnnotation(existingOverhang.getName(), existingOverhang.getType(), new SequenceAnnotationInterval[]{interval});
				newSequenceDoc.setAnnotations(Collections.singletonList(annotation));
			}
        }
        return newSequenceDoc;
    }

    private static double calculateTm(CharSequence fragment, SequenceAnnotationGenerator generator, Options optionsToEnableRestore) throws DocumentOperationException {
        if (fragment == null || fragment.length() == 0) {
            return -1;
        }
        else if (fragment.length() > 36) {
            return TmCalculator.estimateTm(fragment);
        } else {
            if (generator == null) {
                generator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator");
                if (generator == null) {
                    throw new DocumentOperationException("The primer design plugin is not enabled.");
                }
            }
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("Extension", fragment));
            AnnotatedPluginDocument[] subjects = new AnnotatedPluginDocument[]{document};
            SequenceAnnotationGenerator.SelectionRange selectionRange = new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, fragment.length() - 1);
            List<List<SequenceAnnotation>> annotations;
            try {
                Options options = generator.getOptions(subjects, selectionRange);
                Options saOptions = (Options) options.getChildOptions().get("saltConcentrationOptions");
                // The caller's salt concentration settings are copied into the generator options
                // so that the Tm matches the user's conditions.
                saOptions.valuesFromXML(optionsToEnableRestore.valuesToXML("saltConcentrationOptions"));
                annotations = generator.generateAnnotations(selectionRange, ProgressListener.EMPTY, options, new AnnotatedPluginDocument[]{document});
            } catch (DocumentOperationException e) {
                // For these two generator complaints, the Tm is estimated instead of failing.
                if (e.getMessage().contains("low tm") || e.getMessage().contains("too long")) {
                    return TmCalculator.estimateTm(fragment);
                }
                throw new DocumentOperationException(e);
            }
            // The Tm qualifier may be a range. Only the part before the first hyphen is parsed.
            return Double.parseDouble(annotations.get(0).get(0).getQualifierValue("Tm").split("-")[0]);
        }
    }

    /**
     * Marks the overlap as an overhang on the neighbouring fragment and attaches the designed primers to it.
     */
    private void designPrimersWithPrimer3() {
        // Nothing is marked when no overlap or extension was found in this call.
        if (extensionSequence.isEmpty()) return;

        if (reverse) {
            if(sourceWrapper.getEndReaction().isEnabled()) {
                // This interval runs right to left, from the last base of the source back over the
                // overlap length.
                SequenceAnnotationInterval overhanginterval = new SequenceAnnotationInterval(sourceWrapper.getSequenceDocument().getSequenceLength(), sourceWrapper.getSequenceDocument().getSequenceLength() - extensionSequence.length() + 1);
                ((GibsonSequenceWrapper)sourceWrapper).addOverhang(overhanginterval, sourceWrapper.getEndReaction());
            }

            if(!targetWrapper.isBackbone() && forwardPrimer != null) {
                annotatePrimer(forwardPrimer, destinationWrapper, false);
                if (sourceWrapper.getStartExtensionAnnotation() == null) {
                    annotatePrimer(reversePrimer, null, true);
                }
                sourceWrapper.setPrimers(reversePrimer, forwardPrimer, false);
            }
        } else {
            if(destinationWrapper.getStartReaction().isEnabled()) {
                SequenceAnnotationInterval overhanginterval = new SequenceAnnotationInterval(1, extensionSequence.length());
                ((GibsonSequenceWrapper)destinationWrapper).addOverhang(overhanginterval, destinationWrapper.getStartReaction());
            }

            if(!targetWrapper.isBackbone() && forwardPrimer != null) {
                annotatePrimer(forwardPrimer, sourceWrapper, true);
                if (destinationWrapper.getEndExtensionAnnotation() == null) {
                    annotatePrimer(reversePrimer, null, false);
                }
                destinationWrapper.setPrimers(forwardPrimer, reversePrimer, true);
            }
        }
    }
}

/*
 * Calculates characteristic annotations for up to three oligos (forward, reverse and probe) on one
 * sequence, and turns selected documents into region selections with sorted intervals.
 * calculateAnnotations always runs calculateCharacteristics on the bare primers. When at least one
 * oligo has a non-empty extension, it runs it again on extension-plus-primer strings and moves
 * qualifiers from the bare results onto the extended ones. calculateCharacteristics picks a
 * backend by primer length: a GC-content-only result above 60 characters, the Ntthal helper above
 * 36, and otherwise the PrimerCombinationRunner. Per-oligo lists are indexed by OligoType ordinal,
 * with null marking an absent oligo.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.exception.CouldNotCalculateCharacteristicsException;
import com.nordedex.plugins.primerDesign.primer3io.ModifiedOutput;
import com.nordedex.plugins.primerDesign.primer3io.Ntthal;
import com.nordedex.plugins.primerDesign.primer3io.ThermodynamicResults;
import com.nordedex.plugins.primerDesign.primer3io.TypeMarker;
import com.nordedex.plugins.primerDesign.primer3io.PrimerCombinationRunner;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Weights;
import com.nordedex.utilities.SequenceUtils;
import com.nordedex.utilities.QualifierKeys;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Calculates the characteristics of primers on a sequence and builds their annotations.
 */
public class PrimerDesigner {

    /**
     * Supplies the calculation helpers; the annotator below is obtained from it once, in the
     * constructor, and reused for every calculation.
     */
    private final Primer3Factory primer3Factory;
    private final PrimerAnnotator annotator;
    /**
     * Read only when computing the product size, for its characters and circularity; options are
     * passed to each Primer3 run.
     */
    private final SequenceDocument sequenceDocument;
    private final TmOptions options;
    
    
    public PrimerDesigner(SequenceDocument sequenceDocument, TmOptions options) {
        this(sequenceDocument, options, new Primer3Factory());
    }

    PrimerDesigner(SequenceDocument sequenceDocument, TmOptions options, Primer3Factory primer3Factory) {
        this.primer3Factory = primer3Factory;
        this.annotator = primer3Factory.createAnnotator();
        this.sequenceDocument = sequenceDocument;
        this.options = options;
    }

    /**
     * Builds a region selection for each of the given sequences, with its intervals sorted by their start
     *
     * @param annotatedPluginDocuments   The sequence(s) to be chunked together
     * @param selectionRange             The selection range(s)
     * @return The region selections that contain at least one interval
     * @throws DocumentOperationException When anything goes wrong
     */
    static List<RegionSelection> designPrimers(AnnotatedPluginDocument[] annotatedPluginDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        List<DesignSource> documents = wrapSequences(annotatedPluginDocuments);
        List<RegionSelection> out = new ArrayList<RegionSelection>();

        // Sort the intervals of each selection
        try {
            for (int i = 0; i < documents.size(); i++){
                RegionSelection pre = RegionSelection.fromSelectionRanges(documents.get(i), i, selectionRange);
                List<Interval> sortedIntervals = new ArrayList<Interval>(pre.getIntervals());
                // Sorts by start only, so intervals 50-60 and 10-20 become 10-20 then 50-60;
                // intervals with equal starts keep their relative order because Collections.sort
                // is stable.
                Collections.sort(sortedIntervals, Comparator.comparingInt(Interval::getMin));
                RegionSelection copy = new RegionSelection(pre.getSequence(), pre.getSequenceIndex(), sortedIntervals);

                // Don't output something that doesn't exist
                if (!pre.getIntervals().isEmpty()) {
                    out.add(copy);
                }
            }
        } catch (RuntimeDocumentOperationException e) {
            e.throwCause();
        }

        return out;
    }

    /**
     * Wraps up a list of sequences with <code>SelectionSequenceSource</code>s
     *
     * @param annotatedPluginDocuments   Sequences as a list of <code>AnnotatedPluginDocument</code>s
     * @return The list of sequence sources
     * @throws DocumentOperationException Stuff went wrong
     */
    public static List<DesignSource> wrapSequences(AnnotatedPluginDocument[] annotatedPluginDocuments) throws DocumentOperationException {
        final SequenceSelectionWithDocuments documents = new SequenceSelectionWithDocuments(
                Arrays.asList(annotatedPluginDocuments)
        );

        // Nothing is cached: each get builds a new SelectionSequenceSource for that index, and the
        // size is read again from the selection on every call.
        return new AbstractList<DesignSource>() {
            public DesignSource getItem(int index) {
                try {
                    return new SelectionSequenceSource(documents, index);
                } catch (DocumentOperationException e) {
                    // List.get cannot throw a checked exception, so the failure is wrapped here
                    // and unwrapped by callers such as designPrimers.
                    throw new RuntimeDocumentOperationException(e);
                }
            }

            @Override
            public int size() {
                return documents.getSequences().size();
            }

            @Override
            public DesignSource get(int i) {
                return getItem(i);
            }
        };
    }

    /**
     * Lengths above 60 send calculateCharacteristics to the GC-content-only path; a null primer
     * never counts.
     */
    private static boolean isLongerThan60(String string) {
        return string != null && string.length() > 60;
    }

    /**
     * Lengths from 37 to 60 select the Ntthal path; a null primer never counts.
     */
    private static boolean isLongerThan36(String string) {
        return string != null && string.length() > 36;
    }

    /**
     * Requires equal sizes and nulls at the same indices: [ACGT, null, null] with [interval, null,
     * null] passes, while a null primer paired with a non-null interval throws at that index.
     */
    private static void checkSameNullity(List<?> a, List<?> b) {
        int length = a.size();
        if(length != b.size()) {
            throw new IllegalArgumentException("Lists were different sizes, " + length + " vs " + b.size());
        }
        for(int i = 0; i < length; i++) {
            boolean aNull = a.get(i) == null;
            boolean bNull = b.get(i) == null;
            if(aNull != bNull) {
                throw new IllegalArgumentException("nullity differed at index " + i + ", list one " + aNull + ", list two " + bNull);
            }
        }
    }

    /**
     * Calculates the annotations for each of the input primers
     *
     * @param rawPrimers  A list containing the primers themselves in the order (Forward, Reverse, Probe)
     *                    If the nth item in the list is null, it will be ignored
     * @param intervals   A list of the same size as rawPrimers containing the intervals
     *                    for the primers to be placed across
     * @param template    The extensions of the primers, prepended to the primers that have one
     * @param customizer  Applied to each resulting annotation, may be null
     * @param progressListener The progress listener to use
     * @return A list of annotations, one per oligo type
     */
    public List<SequenceAnnotation> calculateAnnotations(
            List<String> rawPrimers,
            List<Interval> intervals,
            PrimerExtensions template,
            PrimerAnnotator.AnnotationCustomizer customizer,
            ProgressListener progressListener
    ) throws DocumentOperationException {
        // Three fixed slots, one per oligo ordinal; a slot is filled only when the oligo has a
        // sequence and a non-empty extension, so the second run sees only extended oligos.
        List<String> fullPrimers = Arrays.asList(null, null, null);
        List<Interval> fullPrimerIntervals = Arrays.asList(null, null, null);
        boolean extended = false;
        for(OligoType type : OligoType.values()) {
            String uniqueSequence = rawPrimers.get(type.getOrdinal());
            SequenceDocument extension = template.getSequence(type);
            if(Objects.nonNull(uniqueSequence) && Objects.nonNull(extension) && StringUtils.isNotEmpty(extension.getSequenceString())) {
            	// The extension goes in front: extension GGAT and primer ACGTAC give GGATACGTAC,
            	// which is placed on the bare primer's interval.
            	fullPrimers.set(type.getOrdinal(), extension.getSequenceString() + uniqueSequence);
            	fullPrimerIntervals.set(type.getOrdinal(), intervals.get(type.getOrdinal()));
            	extended = true;
            }
        }
        
        // Progress is split into two equal halves; the second subtask is begun even when no
        // extended run follows.
        CompositeProgressListener progressSetter = new CompositeProgressListener(progressListener, 2);
        progressSetter.beginSubtask();
        List<SequenceAnnotation> list = calculateCharacteristics(rawPrimers, intervals, progressSetter);
        progressSetter.beginSubtask();
        
        List<SequenceAnnotation> annotationList;
        if(extended) {
        	// Slots without an extension come back null here and are filled from the bare list at
        	// the end of the loop below.
        	List<SequenceAnnotation> fullList = calculateCharacteristics(fullPrimers, fullPrimerIntervals, progressSetter);
	    	
        	// Built from the forward and reverse extensions only, and applied to each extended
        	// annotation after its qualifiers are moved.
        	PrimerAnnotator.AnnotationCustomizer extensionCustomizer = annotator.createCustomizer(
	    			template.getSequence(OligoType.Forward),
	    			template.getSequence(OligoType.Reverse)
	    	);
	    	for (int i = 0; i < fullList.size(); i++) {
			    // True only for oligos that received an extension, since only those slots hold a
			    // full string that differs from the bare one.
			    if(
			    		StringUtils.isNotEmpty(rawPrimers.get(i)) &&
			    		StringUtils.isNotEmpty(fullPrimers.get(i)) &&
			    		!rawPrimers.get(i).equals(fullPrimers.get(i))
		    	) {
				    SequenceAnnotation fullAnnotation = fullList.get(i);
				    SequenceAnnotation rawPrimerAnnotation = list.get(i);
				    
				    if(fullAnnotation != null && rawPrimerAnnotation != null) {
				    	// After each call, the bare value sits under the _UNEXTENDED key and the
				    	// extended value under the _EXTENDED key, and the plain key is gone; for
				    	// the third to fifth characteristics the bare value is dropped.
				    	transferQualifier(fullAnnotation, rawPrimerAnnotation, QualifierKeys.FIRST_CHARACTERISTIC, QualifierKeys.FIRST_CHARACTERISTIC_UNEXTENDED, QualifierKeys.FIRST_CHARACTERISTIC_EXTENDED);
				    	transferQualifier(fullAnnotation, rawPrimerAnnotation, QualifierKeys.SECOND_CHARACTERISTIC, QualifierKeys.SECOND_CHARACTERISTIC_UNEXTENDED, QualifierKeys.SECOND_CHARACTERISTIC_EXTENDED);
				    	
				    	transferQualifier(fullAnnotation, rawPrimerAnnotation, QualifierKeys.THIRD_CHARACTERISTIC, null, QualifierKeys.THIRD_CHARACTERISTIC_EXTENDED);
				    	transferQualifier(fullAnnotation, rawPrimerAnnotation, QualifierKeys.FOURTH_CHARACTERISTIC, null, QualifierKeys.FOURTH_CHARACTERISTIC_EXTENDED);
				    	transferQualifier(fullAnnotation, rawPrimerAnnotation, QualifierKeys.FIFTH_CHARACTERISTIC, null, QualifierKeys.FIFTH_CHARACTERISTIC_EXTENDED);
				    	
				    	transferQualifier(fullAnnotation, rawPrimerAnnotation, QualifierKeys.SIXTH_CHARACTERISTIC, QualifierKeys.SIXTH_CHARACTERISTIC_UNEXTENDED, QualifierKeys.SIXTH_CHARACTERISTIC_EXTENDED);
				    	
				    	fullAnnotation.setQualifier(QualifierKeys.RAW_PRIMER_CHARACTERISTIC, rawPrimerAnnotation.getQualifierValue(QualifierKeys.RAW_PRIMER_CHARACTERISTIC));
				    	
				    	extensionCustomizer.run(fullAnnotation, OligoType.values()[i]);

					    // The bare annotation's group, which was set from the bare primer
					    // sequence, replaces the extended one when present.
					    String annotationGroup = rawPrimerAnnotation.getQualifierValue("annotation group");
					    if(annotationGroup != null) {
						    fullAnnotation.setQualifier("annotation group", annotationGroup);
					    }
				    }
			    }
			    // Oligos without an extension keep their bare annotation, so the final list has an
			    // entry wherever either run produced one.
			    if(Objects.isNull(fullList.get(i)) && Objects.nonNull(list.get(i))) {
				    fullList.set(i, list.get(i));
			    }
		    }

		    annotationList = fullList;
	    }else{
            annotationList = list;
        }

        // The caller's customizer runs last, after the extension customizer, on each non-null slot
        // with the OligoType of the same ordinal.
        if(customizer != null) {
			for (int i = 0; i < annotationList.size(); i++) {
				if(annotationList.get(i) != null) {
					customizer.run(annotationList.get(i), OligoType.values()[i]);
				}
			}
		}

	    // Product size is written only when every present annotation has a non-empty annotation
	    // group, and the check also passes when there are no annotations at all. It uses the bare
	    // intervals and passes the extensions to the size calculation.
	    if (annotationList.stream().filter(Objects::nonNull).noneMatch(annotation -> annotation.getQualifierValue("annotation group").isEmpty())) {
	    	setAmpliconQualifier(annotationList, intervals, template);
	    }
	    
	    return annotationList;
    }
    
    /**
     * Moves one qualifier. The reference's value goes under originalName when that name is given
     * and the value is non-empty, and the target's own value goes under enhancedName when it is
     * non-empty. qualifierName is removed from the target in every case, so reference 58 and
     * target 64 leave originalName=58 and enhancedName=64.
     */
    private void transferQualifier(SequenceAnnotation targetAnnotation,
                                   SequenceAnnotation referenceAnnotation, String qualifierName, @Nullable String originalName, String enhancedName
    ) {
    	String enhancedValue = referenceAnnotation.getQualifierValue(qualifierName);
    	String originalValue = targetAnnotation.getQualifierValue(qualifierName);
    	
    	targetAnnotation.removeQualifier(qualifierName);
    	if (originalName != null && !enhancedValue.isEmpty()) {
    		targetAnnotation.addQualifier(originalName, enhancedValue);
    	}
    	if (!originalValue.isEmpty()) {
    	    targetAnnotation.addQualifier(enhancedName, originalValue);
    	}
    }
    
    private List<SequenceAnnotation> calculateCharacteristics(List<String> rawPrimers, List<Interval> intervals, ProgressListener progressListener) throws DocumentOperationException {
	    // Each present primer needs an interval in the same slot, and absent primers must have
	    // none.
	    checkSameNullity(rawPrimers, intervals);

    	// Rejects the set when any present primer consists only of '?', 'N' or 'n': NNn? throws
    	// and NNAN passes. An empty string also throws, since no character ends the loop early.
    	if (rawPrimers.stream().anyMatch(primer -> {
            if (primer == null)
                return false;

            for (int i = 0; i < primer.length(); i++) {
                if (primer.charAt(i) != '?' && primer.charAt(i) != 'N' && primer.charAt(i) != 'n') {
                    return false;
                }
            }

            return true;
        })) {
            throw new DocumentOperationException("Cannot determine characteristics for a sequence of ambiguous bases");
        }
    	
    	// The order of the checks matters: a 70-base primer is also longer than 36, so the 60
    	// check comes first. A single long primer decides the path for all three oligos.
    	boolean anyLongerThan60 = rawPrimers.stream().anyMatch(PrimerDesigner::isLongerThan60);
	    boolean anyLongerThan36 = rawPrimers.stream().anyMatch(PrimerDesigner::isLongerThan36);
	    
	    int fLocus = OligoType.Forward.getOrdinal();
	    int rLocus = OligoType.Reverse.getOrdinal();
        String left = rawPrimers.get(fLocus);
        String right = rawPrimers.get(rLocus);
        String probe = rawPrimers.get(OligoType.Probe.getOrdinal());


        List<SequenceAnnotation> annotations;
	    if (anyLongerThan60) {
		    annotations = calculateWithThermodynamics(rawPrimers, intervals, left, right, probe);
	    } else if (anyLongerThan36) {
		    annotations = calculateWithNtthal(rawPrimers, intervals, left, right, probe);
	    } else {
		    annotations = calculateWithPrimer3(rawPrimers, left, right, probe, progressListener);
	    }
        
	    // Finishes the output of every backend the same way, setting the group, the caller's
	    // interval and the name on each non-null slot.
	    for (OligoType oligoType : OligoType.values()) {
		    int i = oligoType.getOrdinal();

		    SequenceAnnotation annotation = annotations.get(i);

		    if (annotation == null) {
		    	continue;
            }
		    try {
                setAnnotationGroup(annotation, rawPrimers.get(i));
            } catch (RuntimeDocumentOperationException e) {
                e.throwCause();
            }
            annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(intervals.get(i))));
		    annotator.nameAnnotations().run(annotation, oligoType);
	    }
        
        return annotations;
    }
    
    /**
     * Rebuilds all qualifiers through a name-to-value map so putCharacteristics can add or
     * overwrite entries. Collectors.toMap throws when two qualifiers share a name or a value is
     * null, and the rebuilt qualifier order follows the map, not the original.
     */
    private void setAnnotationGroup(SequenceAnnotation annotation, String primerSequence) {
        Map<String, String> dictionaryOfQualifiers = annotation.getQualifiers().stream().collect(Collectors.toMap(
                SequenceAnnotationQualifier::getName,
                SequenceAnnotationQualifier::getValue
        ));

        PrimerAnnotator.putCharacteristics(dictionaryOfQualifiers, primerSequence);

        annotation.setQualifiers(dictionaryOfQualifiers.entrySet().stream().map(
                entry -> new SequenceAnnotationQualifier(entry.getKey(), entry.getValue())
        ).collect(Collectors.toList()));
    }
    
    /**
     * Needs both forward and reverse intervals. The span length from PrimerSequenceUtils, which
     * also gets the circular flag and the extensions, is written as a string to whichever of the
     * two annotations exists, and never to the probe.
     */
    private void setAmpliconQualifier(List<SequenceAnnotation> annotations, List<Interval> intervals, PrimerExtensions extensions) {
    	int fLocus = OligoType.Forward.getOrdinal();
    	int rLocus = OligoType.Reverse.getOrdinal();
	    Interval fInterval = intervals.get(fLocus);
	    Interval rInterval = intervals.get(rLocus);
	    
	    SequenceAnnotation fPrimer = annotations.get(fLocus);
	    SequenceAnnotation rPrimer = annotations.get(rLocus);

	    if (Objects.nonNull(fInterval) && Objects.nonNull(rInterval)) {
		    String amplSize = PrimerSequenceUtils.getPrimerPairSpanLength(
				    sequenceDocument.getCharSequence(),
				    sequenceDocument.isCircular(),
				    new SequenceAnnotationInterval(fInterval),
				    new SequenceAnnotationInterval(rInterval),
				    extensions
		    ) + "";
		    
		    if (Objects.nonNull(fPrimer)) {
			    fPrimer.setQualifier(QualifierKeys.PRODUCT_SIZE, amplSize);
		    }
		    if (Objects.nonNull(rPrimer)) {
			    rPrimer.setQualifier(QualifierKeys.PRODUCT_SIZE, amplSize);
		    }
	    }
    }
    
    private List<SequenceAnnotation> calculateWithPrimer3(List<String> rawPrimers, String left, String right, String probe, ProgressListener progressListener) throws DocumentOperationException {
	    PrimerCombinationRunner determiner = primer3Factory.createPrimer3();
	    try {
		    ModifiedOutput determiningPrimer3 = determiner.analyze(rawPrimers, options, progressListener);
		    return annotator.buildFromOutput(determiningPrimer3).get(0);
	    } catch(DocumentOperationException e) {
	    	// Retries only for a forward and reverse pair with no probe where the forward equals
	    	// the reverse complement of the reverse, for example AACC with GGTT; any other failure
	    	// is logged and rethrown.
	    	if (!Objects.nonNull(left) || !Objects.nonNull(right) || !Objects.isNull(probe) || !left.equals(SequenceUtilities.reverseComplement(right).toString())) {
			    Logs.fine(String.format("Couldn't calculate characteristics for some primers, check why! Primers were: Left: %s, Right: %s, Probe: %s", left, right, probe));
	    		throw e;
	    	}
		    
		    // The pair is then analysed one primer at a time, forward alone and then reverse
		    // alone, and the probe slot stays null.
		    ModifiedOutput leftSequences = determiner.analyze(Arrays.asList(left, null, null), options, progressListener);
		    List<SequenceAnnotation> of = annotator.buildFromOutput(leftSequences).get(0);
		    
		    ModifiedOutput rightSequences = determiner.analyze(Arrays.asList(null, right, null), options, progressListener);
		    List<SequenceAnnotation> or = annotator.buildFromOutput(rightSequences).get(0);
		    
		    return Arrays.asList(
                    of.get(OligoType.Forward.getOrdinal()),
                    or.get(OligoType.Reverse.getOrdinal()),
                    null
            );
	    }
    }
    
    /**
     * Hands the three sequences to the Ntthal helper and builds annotations from its results,
     * which are keyed by TypeMarker.
     */
    private List<SequenceAnnotation> calculateWithNtthal(List<String> rawPrimers, List<Interval> intervals, String left, String right, String probe) throws DocumentOperationException {
	    Ntthal ntthal = primer3Factory.createNtthal(left, right, probe);
	    Map<TypeMarker, ThermodynamicResults> output = ntthal.calculate();

	    return annotator.buildAnnotations(output, intervals, rawPrimers);
    }
    
    /**
     * Runs no external calculation: each non-empty oligo gets a result whose basic weights carry
     * only a minimum equal to its GC content, and null or empty oligos get no entry.
     */
    private List<SequenceAnnotation> calculateWithThermodynamics(List<String> rawPrimers, List<Interval> intervals, String left, String right, String probe) throws CouldNotCalculateCharacteristicsException {
	    Map<TypeMarker, String> input = new HashMap<>();
	    if (StringUtils.isNotEmpty(left)) {
	    	input.put(TypeMarker.LEFT, left);
	    }
	    if (StringUtils.isNotEmpty(right)) {
	    	input.put(TypeMarker.RIGHT, right);
	    }
	    if (StringUtils.isNotEmpty(probe)) {
	    	input.put(TypeMarker.PROBE, probe);
	    }
	    
	    Map<TypeMarker, ThermodynamicResults> outputs = new HashMap<>();
	    input.forEach((k,v) -> outputs.put(k,
				    new ThermodynamicResults.ThermodynamicResultsBuilder(v, k)
						    .setBasic(new Primer3Weights.WeightsBuilder()
								    .setMinimum(Double.valueOf(SequenceUtils.gcContent(v)))
								    .build()
						    ).build()
		    )
	    );
	    
	    return annotator.buildAnnotations(outputs, intervals, rawPrimers);
    }
}

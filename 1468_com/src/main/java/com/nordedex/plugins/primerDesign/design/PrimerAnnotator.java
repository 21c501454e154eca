/*
 * Designs primers with PrimerDesigner and turns each Primer3 result into a group of sequence
 * annotations. With alignment options it works on one sequence taken from the first document;
 * otherwise it runs once for each selected sequence index across the given documents. Both paths
 * share the options, the primer count and the two output converters that the constructor builds,
 * and both route design output through annotatePrimers and createAnnotations. Primer3 output and
 * invalid existing-primer settings are collected during the run and reported only after design
 * finishes.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentOptions;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.DesignReporter;
import com.nordedex.plugins.primerDesign.DesignWithExistingOptions;
import com.nordedex.plugins.primerDesign.DocumentValidator;
import com.nordedex.plugins.primerDesign.GcContentCalculator;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.OutputConverter;
import com.nordedex.plugins.primerDesign.SequenceRegionInfo;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.plugins.primerDesign.design.designrun.AlignmentDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimerDesign;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimersInvalidException;
import com.nordedex.plugins.primerDesign.design.designrun.PrimerSettingsSource;
import com.nordedex.plugins.primerDesign.design.designrun.SequenceDesignRun;
import com.nordedex.plugins.primerDesign.primer3io.ModifiedOutput;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.PositionParser;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.utilities.Qualifiers;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.RegionMapper;

public class PrimerAnnotator {
    /**
     * Supplies the task type, Tm settings, slow-run warnings and output settings read throughout
     * both tasks.
     */
    private DesignOptions designOptions;

    /**
     * Read from the maximum degeneracy setting and passed to every designPrimers call as the
     * number of primers to request.
     */
    private final int primerCount;
    /**
     * Built from the forward and reverse extension sequences and handed to createAnnotationList.
     * annotationConverter is applied separately, as the final step of createAnnotations.
     */
    private OutputConverter.Converter converter;
    private OutputConverter.Converter annotationConverter;

    public PrimerAnnotator(DesignOptions options) throws DocumentOperationException {
        designOptions = options;
        primerCount = options.getDegeneracyOptions().getMaxDegeneracy();
        converter = OutputConverter.createConverter(this.designOptions.getForwardExtensionSequence(), this.designOptions.getReverseExtensionSequence());
        annotationConverter = this.designOptions.createOutputConverter();
    }

    /**
     * Alignment options use only documents[0], and initialSelection is ignored on that path. Any
     * other options annotate every selected sequence, returning one result per sequence.
     */
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateAnnotations(AnnotatedPluginDocument[] documents,
                                                                                           SequenceAnnotationGenerator.SelectionRange initialSelection,
                                                                                           ProgressListener progress)
            throws DocumentOperationException {
        AnnotationTask task;
        if(designOptions instanceof DesignOnAlignmentOptions) {
            task = new SingleDocumentTask(documents[0]);
        }
        else {
            task = new MultiDocumentTask(documents, initialSelection);
        }

        return task.run(progress);
    }

    /**
     * Wraps the run in ExistingPrimerDesign when the task uses existing primers. That wrapping can
     * throw ExistingPrimersInvalidException, which each caller handles in its own way; otherwise
     * the run is returned unchanged.
     */
    protected PrimerSettingsSource resolveExistingPrimers(SequenceDesignRun sequenceDesignRun) throws DocumentOperationException, ExistingPrimersInvalidException {
        if(designOptions.getTaskOptionValue() instanceof DesignWithExistingOptions) {
            return ExistingPrimerDesign.create(sequenceDesignRun, (DesignWithExistingOptions)designOptions.getTaskOptionValue());
        }
        else {
            return sequenceDesignRun;
        }
    }

    /**
     * Builds annotations for each Primer3 result index and reports progress as the fraction of
     * indices processed. Groups that match an earlier group, ignoring their annotation group
     * qualifier, are dropped by the collector.
     */
    protected List<SequenceAnnotation> annotatePrimers(PrimerDesigner.DesignResult output, SequenceDocument document, RegionMapper sequenceRelativeRegion, ProgressListener progress)
            throws DocumentOperationException {
        AnnotationCollector annotationCollector = new AnnotationCollector();

        Primer3Output primer3Output = output.primer3Output;
        List<Integer> validPrimerIndices = output.validIndices;
        int resultCount = primer3Output.getResultCount();

        for(int i=0; i < resultCount; i++) {
            // Any result index that appears in validIndices is skipped; every other index up to
            // the result count is converted.
            if(validPrimerIndices.contains(i)) {
                continue;
            }

            List<List<SequenceAnnotationQualifier>> qualifiers = OutputConverter.getQualifiers(primer3Output, i);
            // Holds one slot per oligo type, indexed by the type's ordinal. A slot stays null when
            // Primer3 reported no position for that type.
            List<Interval> absoluteRegions = Arrays.asList(null, null, null);
            for(OligoType type : OligoType.values()) {
                Interval absoluteRegion = getInterval(primer3Output, sequenceRelativeRegion,i, type);
                absoluteRegions.set(type.getOrdinal(), absoluteRegion);
            }

            List<SequenceAnnotation> annotations = createAnnotations(absoluteRegions, qualifiers, document);
            annotationCollector.addGroup(new NullIgnoringList<SequenceAnnotation>(annotations));
            progress.setProgress((double)i / resultCount);
        }

        return annotationCollector.annotations;
    }

    /**
     * Returns null when the output has no POSITION entry for this index and oligo type. Otherwise
     * it parses the sequence-relative interval and maps it to absolute coordinates through the
     * run's RegionMapper.
     */
    static Interval getInterval(Primer3Output primer3Output, RegionMapper sequenceRelativeRegion, int index, OligoType type) {
        List positionEntries = primer3Output.getValues(OutputTag.POSITION, index, type.getTypeMarker());
        Interval absoluteRegion = null;
        if(positionEntries != null) {
            Interval sequenceRegion = PositionParser.parseInterval(positionEntries, type);
            absoluteRegion = sequenceRelativeRegion.toAbsolute(sequenceRegion);
        }
        return absoluteRegion;
    }

    private interface AnnotationTask {
        public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> run(ProgressListener progress) throws DocumentOperationException;
    }

    /**
     * Computes its document, design run and designer in the constructor, so errors in existing
     * primer settings surface before run is called.
     */
    private class SingleDocumentTask implements AnnotationTask {
        private SequenceDocument document;
        private PrimerSettingsSource designRun;
        private int sequenceCount;
        private PrimerDesigner designer;
        private PrimerDesigner.Primer3OutputCollector outputCollector;

        public SingleDocumentTask(AnnotatedPluginDocument document) throws DocumentOperationException {
            this.document = extractDocument((DesignOnAlignmentOptions)designOptions, document);
            try {
                this.designRun = resolveExistingPrimers(createDesignRun(this.document));
            } catch (ExistingPrimersInvalidException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            sequenceCount = (Integer)document.getFieldValue(DocumentField.SEQUENCE_COUNT);
            outputCollector = new PrimerDesigner.Primer3OutputCollector();
            designer = new PrimerDesigner(designOptions.getSlowRunWarnings(), outputCollector);
        }

        @Override
        public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> run(ProgressListener progress)
                throws DocumentOperationException {
            // Design gets 30% of the progress and annotation gets 70%. beginNextSubtask below
            // switches from the first share to the second.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] { 0.3, 0.7 });
            PrimerDesigner.DesignResult output = designer.designPrimers(primerCount, designRun, document.getCharSequence(), compositeProgress);
            // Reports the collected Primer3 output before annotation begins, so the report does
            // not depend on annotation succeeding.
            DesignReporter.reportPrimer3Output(designOptions.getTaskOptions().getOutputSettings(), outputCollector.getOutput());
            compositeProgress.beginNextSubtask();
            List<SequenceAnnotation> annotations = annotatePrimers(output, document, designRun.getRegionMapper(), compositeProgress);

            // The annotations are wrapped as a result on a single sequence, with the first two
            // arguments derived from the alignment's sequence count.
            return new SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence(sequenceCount+1, sequenceCount
                    , new SequenceAnnotationGenerator.AnnotationGeneratorResult(annotations));
        }

        private SequenceDocument extractDocument(DesignOnAlignmentOptions designOptions, AnnotatedPluginDocument document)
                throws DocumentOperationException {
            // Uses the alignment options' sequence source to choose which sequence in the document
            // gets the primers.
            return (SequenceDocument)designOptions.getSequenceSource().getSequence(document).getDocument();
        }

        private SequenceDesignRun createDesignRun(SequenceDocument document) throws DocumentOperationException {
            return new AlignmentDesignRun(document, (DesignOnAlignmentOptions)designOptions);
        }
    }

    /**
     * Keeps the documents as one flat list of sequences. The selection's intervals index into that
     * list.
     */
    private class MultiDocumentTask implements AnnotationTask {
        private SequenceSelectionWithDocuments selection;
        private SequenceRegionInfo selectionData;

        public MultiDocumentTask(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selection) throws DocumentOperationException {
            this.selection = new SequenceSelectionWithDocuments(Arrays.asList(documents));
            selectionData = SequenceRegionInfo.fromDocuments(documents, selection);
        }

        @Override
        public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> run(ProgressListener progress) throws DocumentOperationException {
            PrimerDesigner.Primer3OutputCollector outputCollector = new PrimerDesigner.Primer3OutputCollector();
            PrimerDesigner designer = new PrimerDesigner(designOptions.getSlowRunWarnings(), outputCollector);

            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();
            for (int i = 0; i < selection.getSequences().size(); i++) {
                results.add(new SequenceAnnotationGenerator.AnnotationGeneratorResult());
            }

            // Counts the selected sequence indices; for example, intervals 0–2 and 5–5 give 4.
            // Each selected sequence then begins one of that many subtasks.
            int totalWork = 0;
            for (Interval interval : selectionData.intervals) {
                totalWork += interval.getLength();
            }
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, totalWork);

            Map<Integer, ExistingPrimersInvalidException> settingsExceptions = new LinkedHashMap<Integer, ExistingPrimersInvalidException>();
            for (Interval interval : selectionData.intervals) {
                for(int i : interval) {
                    compositeProgress.beginSubtask();
                    // Checked before each sequence, so cancelling stops the run at the next
                    // sequence boundary with DocumentOperationException.Canceled.
                    if (compositeProgress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }

                    SequenceDocument document = selection.getSequences().get(i);

                    PrimerSettingsSource designRun;
                    try {
                        designRun = resolveExistingPrimers(createDesignRun(document));
                    }
                    catch (ExistingPrimersInvalidException e) {
                        // The failure is recorded against the sequence index and the loop moves
                        // on. The LinkedHashMap keeps the failures in selection order for the
                        // report after the loop.
                        settingsExceptions.put(i, e);
                        continue;
                    }

                    // Splits this sequence's share of the progress into 30% for design and 70% for
                    // annotation, the same split the single-document task uses.
                    CompositeProgressListener subListener = new CompositeProgressListener(compositeProgress, new double[]{0.3, 0.7});
                    PrimerDesigner.DesignResult output = designer.designPrimers(primerCount, designRun, document.getCharSequence(), subListener);

                    subListener.beginNextSubtask();
                    List<SequenceAnnotation> annotations = annotatePrimers(output, document, designRun.getRegionMapper(), subListener);
                    results.set(i, new SequenceAnnotationGenerator.AnnotationGeneratorResult(annotations));

                }
            }
            // Invalid settings and Primer3 output are reported once, after all sequences have been
            // designed.
            DesignReporter.reportInvalidExistingPrimers(settingsExceptions, DocumentValidator.getSequenceNames(selection), null);
            DesignReporter.reportPrimer3Output(designOptions.getTaskOptions().getOutputSettings(), outputCollector.getOutput());

            return results;
        }

        private SequenceDesignRun createDesignRun(SequenceDocument document) {
            return new SequenceDesignRun(document, designOptions);
        }
    }

    /**
     * Has two paths. When any extracted oligo sequence has more than one variant, its
     * characteristics are recalculated and converted, and the first converted list is used.
     * Otherwise it builds one annotation per non-null region, with an empty name, that type's
     * annotation type and its qualifiers, leaving a null slot for each missing region.
     */
    static List<SequenceAnnotation> createAnnotationList(List<String> sequences,  List<Interval> absoluteRegions, List<List<SequenceAnnotationQualifier>> qualifiers, TmOptions options, @Nullable OutputConverter.Converter converter) throws DocumentOperationException {
        List<SequenceAnnotation> annotations;
        if(hasMultipleHits(new NullIgnoringList<String>(sequences))) {
            ModifiedOutput output = CharacteristicsAnnotationGenerator.calculateCharacteristics(sequences, options, ProgressListener.EMPTY);
            if(converter != null) {
                // Wrapping the single converter in an array lets it run inside the conversion. The
                // no-converter branch uses the plain convert call instead.
                annotations = OutputConverter.convertWithConverters(output, new OutputConverter.Converter[]{converter}).get(0);
            }
            else {
                annotations = OutputConverter.convert(output).get(0);
            }
        }
        else
        {
            annotations = Arrays.asList(null, null, null);
            for(OligoType type : OligoType.values()) {
                int ordinal = type.getOrdinal();
                Interval absoluteRegion = absoluteRegions.get(ordinal);
                if(absoluteRegion == null) {
                    continue;
                }

                SequenceAnnotation annotation = new SequenceAnnotation("", type.getSequenceAnnotationType(), new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(absoluteRegion) });
                annotation.setQualifiers(qualifiers.get(ordinal));
                if(converter != null) {
                    converter.apply(annotation, type);
                }
                annotations.set(ordinal, annotation);
            }
        }

        return annotations;
    }

    /**
     * Builds the final annotations for one result in a fixed order. It extracts the residues of
     * each region, creates the annotations, resets each interval and applies the default
     * converter. It then adds a product size when both forward and reverse regions exist, appends
     * the document group to each annotation group qualifier, and applies annotationConverter last.
     */
    List<SequenceAnnotation> createAnnotations(List<Interval> absoluteRegions, List<List<SequenceAnnotationQualifier>> qualifiers, SequenceDocument document) throws DocumentOperationException {
        List<String> sequences = Arrays.asList(null, null, null);
        int counter = 0;
        // counter advances on every pass, so each extracted string lands in the slot of its
        // region's index; a null region leaves a null entry.
        for (int i=0; i < absoluteRegions.size(); i++) {
            Interval absoluteRegion = absoluteRegions.get(i);
            if (absoluteRegion != null) {
                sequences.set(counter, SequenceExtractionUtilities.extractIntervals(document, new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{absoluteRegion})).getSequenceString());
            }
            counter++;
        }

        List<SequenceAnnotation> annotations = createAnnotationList(sequences, absoluteRegions, qualifiers, designOptions.getTmOptions(), converter);

        for(OligoType type : OligoType.values()) {
            int ordinal = type.getOrdinal();

            SequenceAnnotation annotation = annotations.get(ordinal);
            if(annotation == null) {
                continue;
            }

            // Replaces whatever intervals the annotation came with by its absolute region. This
            // matters on the variant path, where the annotations come from characteristics output
            // rather than from these regions.
            annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(absoluteRegions.get(ordinal))));
            OutputConverter.getDefaultConverter().apply(annotation, type);
        }

        // Stays null unless both the forward and reverse regions exist. In that case every
        // non-null annotation in the group receives the same product size qualifier.
        Integer productSize = computeProductSize(absoluteRegions, document);
        if (productSize != null) {
            for (SequenceAnnotation a : annotations) {
                if (a != null) {
                    a.setQualifier(Qualifiers.PRODUCT_SIZE, productSize + "");
                }
            }
        }

        // Appending the document's URN, or its name when there is no URN, keeps groups from
        // different documents distinct.
        String documentGroup = getDocumentGroup(document);

        for (SequenceAnnotation a : annotations) {
            if (a != null) {
                a.setQualifier("annotation group", a.getQualifierValue("annotation group") + documentGroup);
            }
        }

        // Runs over every slot by position, pairing slot i with OligoType.values()[i].
        for(int i=0; i < annotations.size(); i++) {
            annotationConverter.apply(annotations.get(i), OligoType.values()[i]);
        }

        return annotations;
    }


    /**
     * Returns true as soon as any non-null sequence has more than one variant according to
     * countVariants; an all-null or empty list gives false.
     */
    private static boolean hasMultipleHits(List<String> sequences) {
        for(String sequence : sequences) {
            if(GcContentCalculator.countVariants(sequence) > 1) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static Integer computeProductSize(List<Interval> regions, SequenceDocument document) {
        Interval forwardPrimerRegion = regions.get(OligoType.Forward.getOrdinal());
        Interval reversePrimerRegion = regions.get(OligoType.Reverse.getOrdinal());
        if ((forwardPrimerRegion == null) || (reversePrimerRegion == null)) {
            return null;
        }
        return GcContentCalculator.getProductSize(document.getCharSequence(), document.isCircular(), new SequenceAnnotationInterval(forwardPrimerRegion), new SequenceAnnotationInterval(reversePrimerRegion));
    }

    /**
     * The URN is preferred, and the document name is used only when the URN is null.
     */
    private static String getDocumentGroup(SequenceDocument document) {
        URN documentUrn = document.getURN();
        if (documentUrn != null) {
            return documentUrn.toString();
        } else {
            return document.getName();
        }
    }

    /**
     * Accumulates annotations from many results while remembering a key for each group it has
     * accepted. A later group whose key equals an earlier one is skipped entirely.
     */
    private static class AnnotationCollector {
        /**
         * Holds the accepted annotations in the order their groups arrived. This list is what
         * annotatePrimers returns.
         */
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        List<List<SequenceAnnotation>> annotationGroups = new ArrayList<List<SequenceAnnotation>>();

        void addGroup(List<SequenceAnnotation> annotationGroup) {
            // Groups are compared without their document-specific group qualifier so duplicates are skipped
            List<SequenceAnnotation> key = Lists.transform(annotationGroup, new Function<SequenceAnnotation, SequenceAnnotation>() {
                // Works on a copy, so removing the qualifier for comparison leaves the stored
                // annotation unchanged.
                public SequenceAnnotation removeAnnotationGroup(SequenceAnnotation annotation) {
                    SequenceAnnotation copy = new SequenceAnnotation(annotation);
                    copy.removeQualifier("annotation group");
                    return copy;
                }

                @Override
                public SequenceAnnotation apply(SequenceAnnotation a) {
                    return removeAnnotationGroup(a);
                }
            });

            // List equality compares the transformed copies element by element, so groups that
            // differ only in their annotation group qualifier count as duplicates. Because Guava's
            // Lists.transform returns a lazy view, the copies are rebuilt each time a key is read.
            if(!annotationGroups.contains(key)) {
                annotations.addAll(annotationGroup);
                annotationGroups.add(key);
            }
        }
    }
}

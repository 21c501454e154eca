/*
 * Converts the host application's sequence, alignment, tree and field objects to and from the JSON
 * transfer classes. On export, toSequenceStream picks the sequences of one alphabet via
 * getSequences and passes each to toJsonSequenceAndAnnotations, which combines residues,
 * qualities, chromatogram traces, pairing, annotations, tracks and normalised field values. On
 * import, toAlignmentDocument and toTreeDocument rebuild every sequence through
 * toSequenceDocument, which picks a document class and coerces each metadata value to its field's
 * type. Two static objects are shared by both directions: the direction bimap and the ISO 8601
 * date format. Most lists built here are lazy Guava views that convert an element each time it is
 * read.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.jsonimportexport.transfer.JsonAlignment;
import com.nordedex.jsonimportexport.transfer.JsonChromatogram;
import com.nordedex.jsonimportexport.transfer.JsonField;
import com.nordedex.jsonimportexport.transfer.JsonFields;
import com.nordedex.jsonimportexport.transfer.JsonSequence;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAndAnnotations;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAnnotation;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAnnotationInterval;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAnnotationQualifier;
import com.nordedex.jsonimportexport.transfer.JsonTrack;
import com.nordedex.jsonimportexport.transfer.JsonTree;
import com.nordedex.jsonimportexport.transfer.PairInformation;
import com.nordedex.jsonimportexport.transfer.SequenceType;
import com.nordedex.jsonimportexport.transfer.SimpleValueType;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;

public class ConversionUtilities {
    /**
     * Passes a null pairing argument, so the result never carries pair information.
     */
    public static JsonSequence toJsonSequence(SequenceDocument sequence) {
        return toJsonSequence(sequence, null);
    }

    /**
     * Anything that is not a NucleotideSequenceDocument is labelled AminoAcid. Graph documents
     * also contribute per-residue qualities and a chromatogram, and pair information is added only
     * when a manager is supplied and reports at least one pair.
     */
    public static JsonSequence toJsonSequence(SequenceDocument sequence, PairedReadExportInformation pairedReadExportInformation) {
        SequenceType type = sequence instanceof NucleotideSequenceDocument ? SequenceType.Nucleotide : SequenceType.AminoAcid;
        JsonSequence jsonSequence = new JsonSequence(sequence.getName(), sequence.getSequenceString(), sequence.isCircular(), type);

        if (sequence instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument)sequence;
            if (graphDocument.hasSequenceQualities()) {
                // There is one quality value per residue, so the array length is the sequence
                // length and not the chromatogram length.
                int[] qualities = new int[graphDocument.getSequenceLength()];
                for (int i = 0; i < graphDocument.getSequenceLength(); i++) {
                    qualities[i] = graphDocument.getSequenceQuality(i);
                }
                jsonSequence.setQualities(qualities);
            }

            // This may set null, because toJsonChromatogram returns null when the trace length is
            // zero.
            jsonSequence.setChromatogram(toJsonChromatogram(graphDocument));
        }

        if (pairedReadExportInformation != null && pairedReadExportInformation.manager.hasAnyPairedReads()) {
            PairInformation pairInformation = new PairInformation();
            // The mate is looked up by the sequence's position in the exported document, so
            // sequenceIndex must match the index the manager uses.
            pairInformation.setMateIndex(pairedReadExportInformation.manager.getMateIndex(pairedReadExportInformation.sequenceIndex));
            jsonSequence.setPairInformation(pairInformation);
        }

        return jsonSequence;
    }

    /**
     * The four channels are read with state numbers 0 to 3 and stored as A, C, G and T in that
     * order. Any channel the document lacks is left null, and base call positions are written only
     * when the document has them, with one entry per residue.
     */
    private static JsonChromatogram toJsonChromatogram(NucleotideGraphSequenceDocument graphDocument) {
        if (graphDocument.getChromatogramLength() == 0) {
            return null;
        }

        JsonChromatogram jsonChromatogram = new JsonChromatogram();

        jsonChromatogram.setA(chromatogramValuesToArray(graphDocument, 0));
        jsonChromatogram.setC(chromatogramValuesToArray(graphDocument, 1));
        jsonChromatogram.setG(chromatogramValuesToArray(graphDocument, 2));
        jsonChromatogram.setT(chromatogramValuesToArray(graphDocument, 3));

        if (graphDocument.hasChromatogramPositionsForResidues()) {
            int[] baseCallPositions = new int[graphDocument.getSequenceLength()];
            for (int i = 0; i < graphDocument.getSequenceLength(); i++) {
                baseCallPositions[i] = graphDocument.getChromatogramPositionForResidue(i);
            }
            jsonChromatogram.setBaseCallPositions(baseCallPositions);
        }
        return jsonChromatogram;
    }

    /**
     * Returns null for a channel with no values; otherwise the array holds getChromatogramLength
     * entries, one per trace point.
     */
    @Nullable private static int[] chromatogramValuesToArray(NucleotideGraphSequenceDocument graphDocument, int nucleotideStateNumber) {
        if (!graphDocument.hasChromatogramValues(nucleotideStateNumber)) {
            return null;
        }
        int length = graphDocument.getChromatogramLength();
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = graphDocument.getChromatogramValue(nucleotideStateNumber, i);
        }
        return values;
    }

    public static JsonSequenceAndAnnotations toJsonSequenceAndAnnotations(SequenceDocument document) {
        return toJsonSequenceAndAnnotations(document, null);
    }

    /**
     * Builds the full export record for one sequence. Field values go into an insertion-ordered
     * map in displayable-field order, a null displayable-field list counts as empty, and values
     * that normalise to null are left out. Annotations stay a lazy view over the document's list.
     */
    public static JsonSequenceAndAnnotations toJsonSequenceAndAnnotations(
            SequenceDocument document,
            @Nullable PairedReadExportInformation pairedReadExportInformation) {

        Map<String, Object> fields = new LinkedHashMap<>();
        List<DocumentField> displayableFields = document.getDisplayableFields() == null ? Collections.emptyList() :
                document.getDisplayableFields();
        for (DocumentField field : displayableFields) {
            Object value = normaliseFieldValue(document.getFieldValue(field.getCode()));
            if (value != null) {
                fields.put(field.getCode(), value);
            }
        }

        return new JsonSequenceAndAnnotations(
                toJsonSequence(document, pairedReadExportInformation),
                Lists.transform(document.getSequenceAnnotations(), new JsonSequenceAnnotationsFunction()),
                fields,
                getJsonTracks(document));
    }

    // Sequence and Annotation Conversion Functions

    public static JsonAlignment toJsonAlignment(SequenceAlignmentDocument alignmentDocument) {
        // Sequences are converted without pairing data. The field definitions from
        // toSubdocumentFields travel with the alignment so that import can restore typed field
        // values.
        JsonAlignment jsonAlignment = new JsonAlignment();

        jsonAlignment.setName(alignmentDocument.getName());
        // Each element is cast to SequenceDocument, so every alignment member must be one.
        jsonAlignment.setSequences(Lists.transform(alignmentDocument.getSequences(),
                sequence -> toJsonSequenceAndAnnotations((SequenceDocument) sequence)));
        jsonAlignment.setConsensus(getConsensusInfo(alignmentDocument));
        jsonAlignment.setSubdocumentFields(toSubdocumentFields(alignmentDocument));

        return jsonAlignment;
    }

    /**
     * The returned object holds only the consensus annotations and tracks; its sequence and
     * metadata are never set here.
     */
    public static JsonSequenceAndAnnotations getConsensusInfo(SequenceAlignmentDocument alignmentDocument) {
        JsonSequenceAndAnnotations consensus = new JsonSequenceAndAnnotations();

        List<JsonSequenceAnnotation> annotationsOnConsensus = Lists.transform(
                alignmentDocument.getAnnotationsOnConsensus(),
                ConversionUtilities::toJsonSequenceAnnotation
        );
        consensus.setAnnotations(annotationsOnConsensus);
        consensus.setAnnotationTracks(getConsensusTracks(alignmentDocument));

        return consensus;
    }

    @Nullable
    private static List<JsonTrack> getJsonTracks(SequenceDocument document) {
        // A document without a track manager yields null rather than an empty list.
        SequenceTrack.Manager maybeTrackManager = SequenceTrack.getTrackManager(document);
        if (maybeTrackManager != null) {
            return getJsonTracks(maybeTrackManager);
        }

        return null;
    }

    @Nullable
    public static List<JsonTrack> getConsensusTracks(SequenceAlignmentDocument alignmentDocument) {
        SequenceTrack.Manager maybeConsensusTrackManager = SequenceTrack.getTrackManager(alignmentDocument);
        if (maybeConsensusTrackManager != null) {
            return getJsonTracks(maybeConsensusTrackManager);
        }
        return null;
    }

    /**
     * This is a lazy view, so each track is converted when it is read and changes to the manager's
     * track list show through.
     */
    public static List<JsonTrack> getJsonTracks(SequenceTrack.Manager trackManager) {
        return Lists.transform(trackManager.getTracks(), ConversionUtilities::toJsonTrack);
    }

    /**
     * Each track's annotations are fetched with ProgressListener.EMPTY, so no progress is reported
     * while the export is built.
     */
    public static JsonTrack toJsonTrack(SequenceTrack track) {
        return new JsonTrack(track.getName(),
                track.getQualifiers().stream().map(ConversionUtilities::toJsonSequenceAnnotationQualifier).collect(Collectors.toList()),
                Lists.transform(track.getSequenceAnnotations(ProgressListener.EMPTY), ConversionUtilities::toJsonSequenceAnnotation));
    }

    /**
     * Every sequence is rebuilt against the alignment's shared subdocument field definitions, and
     * the alignment keeps the JSON order of the sequences.
     */
    public static SequenceAlignmentDocument toAlignmentDocument(JsonAlignment jsonAlignment) {
        return new DefaultAlignmentDocument(jsonAlignment.getName(),
                jsonAlignment.getSequences().stream()
                        .map(sequence -> toSequenceDocument(sequence, jsonAlignment.getSubdocumentFields()))
                        .toArray(SequenceDocument[]::new));
    }

    public static DefaultPhylogenyDocument toTreeDocument(JsonTree jsonTree) {
        // A JsonTree is accepted here as a JsonAlignment, so its sequences and field definitions
        // are rebuilt the same way as an alignment's.
        SequenceAlignmentDocument alignmentDocument = toAlignmentDocument(jsonTree);

        // Get phylogeny based on indices, not names
        // Later on we'll set the correct names
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
        // The duplicate gets renamed, which leaves alignmentDocument with the real names for the
        // restore step below.
        AnnotatedPluginDocument copyWithIndicesAsNames = DocumentUtilities.duplicateDocument(document, false);
        try {
            // The checked failure of the renaming is rethrown unchecked, because this method
            // declares no checked exceptions.
            JsonTreeExporter.setSequenceNamesToTheirIndices(copyWithIndicesAsNames);
        } catch (DocumentOperationException e) {
            throw new RuntimeDocumentOperationException(e);
        }

        List<Tree> newickTrees = getNewickTrees(jsonTree);
        // Null arises only when the tree string list is empty, because a parse failure throws
        // instead of returning.
        if (newickTrees == null) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException(
                    new DocumentImportException("Empty list of trees given!")));
        }

        // The phylogeny is built against the index-named copy, so the renaming step must run
        // before this constructor.
        DefaultPhylogenyDocument result = new DefaultPhylogenyDocument(newickTrees, null, jsonTree.getName(), "",
                copyWithIndicesAsNames, false);

        // change names of sequences in phylogeny back into their actual names
        for (int i = 0; i < result.getNumberOfSequences(); i++) {
            // Pairs phylogeny sequence i with alignment sequence i, so both must list their
            // sequences in the same order.
            result.setSequenceName(i, alignmentDocument.getSequence(i).getName(), true);
        }

        return result;
    }

    @Nullable
    private static List<Tree> getNewickTrees(JsonTree jsonTree) {
        // Each string is parsed by its own NewickImporter. An ImportException or IOException is
        // wrapped twice so that it can leave this method unchecked.
        List<String> newickTreesAsStrings = jsonTree.getTrees();
        List<Tree> newickTrees = null;
        for (String tree : newickTreesAsStrings) {
            NewickImporter newickImporter = new NewickImporter(new StringReader(tree), false);
            try {
                newickTrees = newickImporter.importTrees();
            } catch (ImportException | IOException e) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            }
        }
        return newickTrees;
    }

    public static JsonSequenceAnnotation toJsonSequenceAnnotation(SequenceAnnotation annotation) {
        // Intervals and qualifiers are lazy Guava views, converted again each time the JSON object
        // reads them.
        List<JsonSequenceAnnotationInterval> intervals = Lists.transform(annotation.getIntervals(),
                ConversionUtilities::toJsonSequenceAnnotationInterval);
        List<JsonSequenceAnnotationQualifier> qualifiers = Lists.transform(annotation.getQualifiers(),
                ConversionUtilities::toJsonSequenceAnnotationQualifier);

        return new JsonSequenceAnnotation(annotation.getName(), annotation.getType(), intervals, qualifiers);
    }

    /**
     * Maps host directions to JSON directions, and its inverse serves the import side. The map
     * must stay one-to-one, because a BiMap rejects a value that is already bound to another key.
     * A direction constant with no entry makes either toDirection method throw
     * IllegalStateException.
     */
    private static final BiMap<SequenceAnnotationInterval.Direction, com.nordedex.jsonimportexport.transfer.Direction> DIRECTION_CONVERSION_MAP = HashBiMap.create();
    /**
     * Formats dates on export and parses them on import. A single static instance is shared by
     * every call in this class.
     */
    private static final ISO8601DateFormat DATE_FORMAT = new ISO8601DateFormat();
    static {
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.leftToRight, com.nordedex.jsonimportexport.transfer.Direction.Right);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.rightToLeft, com.nordedex.jsonimportexport.transfer.Direction.Left);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.bothWays, com.nordedex.jsonimportexport.transfer.Direction.Both);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.none, com.nordedex.jsonimportexport.transfer.Direction.Undirected);

    }
    /**
     * Example: leftToRight becomes Right and none becomes Undirected.
     */
    public static com.nordedex.jsonimportexport.transfer.Direction toDirection(SequenceAnnotationInterval.Direction direction) {
        com.nordedex.jsonimportexport.transfer.Direction result = DIRECTION_CONVERSION_MAP.get(direction);
        if (result == null) {
            throw new IllegalStateException("Missing entry for direction: " + direction);
        }
        return result;
    }

    /**
     * Reverse lookup through the bimap's inverse view, so Right maps back to leftToRight and no
     * second table is needed.
     */
    private static SequenceAnnotationInterval.Direction toDirection(com.nordedex.jsonimportexport.transfer.Direction direction) {
        SequenceAnnotationInterval.Direction result = DIRECTION_CONVERSION_MAP.inverse().get(direction);
        if (result == null) {
            throw new IllegalStateException("Missing entry for SAI direction: " + direction);
        }
        return result;
    }

    public static JsonSequenceAnnotationInterval toJsonSequenceAnnotationInterval(SequenceAnnotationInterval interval) {
        // Minimum and maximum indices and both truncation flags are copied unchanged; only the
        // direction goes through the map.
        return new JsonSequenceAnnotationInterval(
                interval.getMinimumIndex(),
                interval.getMaximumIndex(),
                toDirection(interval.getDirection()),
                interval.isTruncatedAtMinimumIndex(),
                interval.isTruncatedAtMaximumIndex());
    }

    public static JsonSequenceAnnotationQualifier toJsonSequenceAnnotationQualifier(SequenceAnnotationQualifier qualifier) {
        return new JsonSequenceAnnotationQualifier(qualifier.getName(), qualifier.getValue());
    }
    
    public static SequenceAnnotation toSequenceAnnotation(JsonSequenceAnnotation jsonSequenceAnnotation) {
        List<SequenceAnnotationInterval> intervals = Lists.transform(jsonSequenceAnnotation.getIntervals(),
                new Function<JsonSequenceAnnotationInterval, SequenceAnnotationInterval>() {
                    @Override
                    public SequenceAnnotationInterval apply(JsonSequenceAnnotationInterval input) {
                        return toSequenceAnnotationInterval(input);
                    }
                });
        // The lazy interval view is copied into an array here, so each interval is converted once
        // when the annotation is built.
        SequenceAnnotation annotation = new SequenceAnnotation(
                jsonSequenceAnnotation.getName(),
                jsonSequenceAnnotation.getType(),
                intervals.toArray(new SequenceAnnotationInterval[intervals.size()]));
        // The qualifiers stay a lazy view, and the annotation receives that view itself.
        List<SequenceAnnotationQualifier> qualifiers = Lists.transform(jsonSequenceAnnotation.getQualifiers(),
                new Function<JsonSequenceAnnotationQualifier, SequenceAnnotationQualifier>() {
                    public SequenceAnnotationQualifier apply(JsonSequenceAnnotationQualifier input) {
                        return toSequenceAnnotationQualifier(input);
                    }
                });
        annotation.setQualifiers(qualifiers);

        return annotation;
    }

    public static SequenceAnnotationQualifier toSequenceAnnotationQualifier(JsonSequenceAnnotationQualifier jsonSequenceAnnotationQualifier) {
        return new SequenceAnnotationQualifier(jsonSequenceAnnotationQualifier.getName(), jsonSequenceAnnotationQualifier.getValue());
    }

    public static SequenceAnnotationInterval toSequenceAnnotationInterval(JsonSequenceAnnotationInterval jsonSequenceAnnotationInterval) {
        // The direction is read from the public field rather than an accessor, and an unmapped
        // value throws IllegalStateException.
        return new SequenceAnnotationInterval(
                jsonSequenceAnnotationInterval.getMin(),
                jsonSequenceAnnotationInterval.getMax(),
                toDirection(jsonSequenceAnnotationInterval.direction),
                jsonSequenceAnnotationInterval.isTruncatedMin(),
                jsonSequenceAnnotationInterval.isTruncatedMax());
    }

    /**
     * With no field definitions, each metadata value resolves to a standard field or to a new
     * field typed by the value's own class.
     */
    public static DefaultSequenceDocument toSequenceDocument(JsonSequenceAndAnnotations sequenceAndAnnotations) {
        return toSequenceDocument(sequenceAndAnnotations, new ArrayList<JsonField>());
    }

    /**
     * The document class is chosen in this order. Any chromatogram channel or any quality array
     * gives a nucleotide graph sequence, whatever the declared sequence type. Otherwise the
     * declared type picks a plain nucleotide or amino acid sequence. Metadata, annotations and
     * tracks are then applied to whichever document was built.
     */
    public static DefaultSequenceDocument toSequenceDocument(
            JsonSequenceAndAnnotations sequenceAndAnnotations,
            List<JsonField> fieldDefinitions) {
        JsonSequence sequence = sequenceAndAnnotations.getSequence();
        JsonChromatogram chromatogram = sequence.getChromatogram();
        int[] qualities = sequence.getQualities();

        final DefaultSequenceDocument sequenceDocument;
        Integer chromatogramLength = getChromatogramLength(chromatogram);
        if (chromatogramLength != null || qualities != null) {
            // Qualities without a chromatogram: the graph has no traces and a trace length of 0,
            // and its residue count comes from the quality array. For example, 120 qualities make
            // a graph of 120 residues even if the sequence string has another length.
            if (chromatogramLength == null && qualities != null) {
                NucleotideGraph nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraph(null, null, qualities, qualities.length, 0);
                sequenceDocument = new DefaultNucleotideGraphSequence(sequence.getName(), null, sequence.getSequence(),
                        null, nucleotideGraph);
            } else {
                // The trace length comes from the first non-null channel in A, C, G, T order. Each
                // row allocated here is then replaced by the channel array itself, which may be
                // null or of a different length.
                int[][] chromatogramValues = new int[4][chromatogramLength];
                chromatogramValues[0] = chromatogram.getA();
                chromatogramValues[1] = chromatogram.getC();
                chromatogramValues[2] = chromatogram.getG();
                chromatogramValues[3] = chromatogram.getT();
                // In this branch the residue count is the length of the sequence string, and the
                // qualities may be null.
                NucleotideGraph nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraph(chromatogramValues, 
                        chromatogram.getBaseCallPositions(), qualities, sequence.getSequence().length(),
                        chromatogramLength);
                sequenceDocument = new DefaultNucleotideGraphSequence(sequence.getName(), null, sequence.getSequence(),
                        null, nucleotideGraph);
            }
        } else {
            if (sequence.getSequenceType() == SequenceType.Nucleotide) {
                sequenceDocument = new DefaultNucleotideSequence(sequence.getName(), sequence.getSequence());
            } else {
                sequenceDocument = new DefaultAminoAcidSequence(sequence.getName(), sequence.getSequence());
            }
        }

        sequenceDocument.setCircular(sequence.isCircular());

        sequenceAndAnnotations.getMetadata().forEach((code, value) -> {
            // Fields are resolved in a fixed order. A standard displayable field with the same
            // code wins, then the first supplied definition with that code, and otherwise a new
            // field is typed by the value's runtime class.
            Optional<JsonField> maybeFieldDefinition = fieldDefinitions.stream()
                    .filter(definition -> code.equals(definition.getCode()))
                    .findFirst();
            // If the field code matches the code of one of the standard displayable fields then use it
            DocumentField standardField = DocumentField.getStandardDisplayableField(code);
            DocumentField documentField;
            if (standardField != null) {
                documentField = standardField;
            } else if(maybeFieldDefinition.isPresent()) {
                JsonField fieldDefinition = maybeFieldDefinition.get();
                documentField =  fromField(fieldDefinition);
            } else {
                documentField = new DocumentField(code, "",
                        code, value.getClass(),
                        true, false);
            }
            // The value is then coerced to the chosen field's type. A number that arrives as a
            // string, for example, becomes an Integer when the field type is Integer.
            if(Date.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidDate(value);
            } else if(Percentage.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidPercentage(value);
            } else if(EValue.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidEvalue(value);
            } else if(Boolean.class.isAssignableFrom(documentField.getValueType())) {
                // Boolean.valueOf yields false for any text other than "true" in any case. The
                // numeric valueOf calls below throw NumberFormatException on bad text, which ends
                // the whole import of this sequence.
                value = Boolean.valueOf(value.toString());
            } else if(Double.class.isAssignableFrom(documentField.getValueType())) {
                value = Double.valueOf(value.toString());
            } else if(Long.class.isAssignableFrom(documentField.getValueType())) {
                value = Long.valueOf(value.toString());
            } else if(Integer.class.isAssignableFrom(documentField.getValueType())) {
                value = Integer.valueOf(value.toString());
            } else if(value instanceof String && value.toString().matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                try {
                    value = DATE_FORMAT.parse(value.toString());
                    documentField = new DocumentField(code, "",
                            code, Date.class,
                            true, false);
                } catch (ParseException ignored) { }
            }
            sequenceDocument.setFieldValue(documentField, value);
        });

        // The annotation list is a lazy view over the JSON annotations.
        List<SequenceAnnotation> annotations = toSequenceAnnotationList(sequenceAndAnnotations.getAnnotations());
        sequenceDocument.setAnnotations(annotations);
        List<JsonTrack> annotationTracks = sequenceAndAnnotations.getAnnotationTracks();
        // Tracks are added only when the list is present and non-empty, so the track manager is
        // not requested otherwise.
        if (annotationTracks != null && annotationTracks.size() > 0) {
            SequenceTrack.Manager manager = sequenceDocument.getTrackManager(false);
            for (JsonTrack track : annotationTracks) {
                manager.addTrack(toSequenceTrack(track));
            }
        }

        return sequenceDocument;
    }

    private static List<SequenceAnnotation> toSequenceAnnotationList(List<JsonSequenceAnnotation> annotations) {
        return Lists.transform(annotations, new Function<JsonSequenceAnnotation, SequenceAnnotation>() {
            @Override
            public SequenceAnnotation apply(JsonSequenceAnnotation input) {
                return toSequenceAnnotation(input);
            }
        });
    }

    /**
     * The qualifiers are set as a lazy view, and the annotations are converted by the same helper
     * used for the sequence's own annotations.
     */
    private static SequenceTrack toSequenceTrack(JsonTrack jsonTrack) {
        SequenceTrack track = new SequenceTrack(jsonTrack.getName());
        List<SequenceAnnotationQualifier> qualifiers = Lists.transform(jsonTrack.getQualifiers(),
                new Function<JsonSequenceAnnotationQualifier, SequenceAnnotationQualifier>() {
                    public SequenceAnnotationQualifier apply(JsonSequenceAnnotationQualifier input) {
                        return toSequenceAnnotationQualifier(input);
                    }
                });
        track.setQualifiers(qualifiers);
        track.setAnnotations(toSequenceAnnotationList(jsonTrack.getAnnotations()));
        return track;
    }

    /**
     * A Date is returned as it is, and a Long is read as epoch milliseconds. Any other value's
     * text is tried first as an ISO 8601 date and then as epoch milliseconds in a string. If both
     * fail, an IllegalArgumentException ends the import, unlike percentages and e-values, which
     * fall back to zero.
     */
    private static Date getValidDate(Object value) {
        if(value instanceof Date) {
            return (Date)value;
        } else if (value instanceof Long) {
            return new Date(((Long) value));
        }
        String stringValue =  value.toString();
        try {
            return DATE_FORMAT.parse(stringValue);
        } catch (ParseException e) {
            try {
                return new Date(Long.parseLong(stringValue));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid value.  Expected a Date String or a Long, but got " + value);
            }
        }
    }

    private static Percentage getValidPercentage(Object value) {
        if(value instanceof Percentage) {
            return (Percentage)value;
        } else if (value instanceof String) {
            String valueString = value.toString();
            // The text must be the whole match: digits, then optional dot and digits, then a
            // percent sign. "12.50%" gives 12.5 with 2 decimal places taken from the length of
            // group 2, and "7%" gives 7 with 0 decimal places.
            Pattern pattern = Pattern.compile("\\d+(\\.(\\d+))?%");
            Matcher matcher = pattern.matcher(valueString);
            if(matcher.matches()) {
                int decimalPlaces;
                String afterDot = matcher.group(2);
                if(afterDot != null) {
                    decimalPlaces = afterDot.length();
                } else {
                    decimalPlaces = 0;
                }
                return new Percentage(Double.valueOf(valueString.trim().replace("%", "")), decimalPlaces);
            }
        }
        //Return zero % for an invalid value
        return new Percentage(0.0);
    }

    private static EValue getValidEvalue(Object value) {
        if(value instanceof EValue) {
            return (EValue)value;
        } else {
            try {
                // Any value's text is parsed as a double, so both "1e-30" and a Double object
                // work.
                return new EValue(Double.valueOf(value.toString()));
            } catch (NumberFormatException e) {
                //Return zero for an invalid value
                return new EValue(0.0);
            }
        }
    }

    /**
     * Returns null both for a missing chromatogram and for one whose four channels are all null.
     * Either case lets toSequenceDocument treat the chromatogram as absent.
     */
    @Nullable
    private static Integer getChromatogramLength(JsonChromatogram chromatogram) {
        if (chromatogram == null) {
            return null;
        }
        if (chromatogram.getA() != null) {
            return chromatogram.getA().length;
        }
        if (chromatogram.getC() != null) {
            return chromatogram.getC().length;
        }
        if (chromatogram.getG() != null) {
            return chromatogram.getG().length;
        }
        if (chromatogram.getT() != null) {
            return chromatogram.getT().length;
        }
        return null;
    }

    // Field Conversion Functions

    public static JsonField toField(DocumentField field) {
        // The fully qualified class name is stored so that fromField can load the same class
        // again, while the simple type gives readers a coarse category.
        JsonField jsonField = new JsonField();

        jsonField.setCode(field.getCode());
        jsonField.setSimpleValueType(determineSimpleValueType(field.getValueType()));
        jsonField.setJavaType(field.getValueType().getName());
        jsonField.setName(field.getName());
        jsonField.setDescription(field.getDescription());

        return jsonField;
    }

    /**
     * An unknown class name falls back to String, so import never fails on a field type. The new
     * field is always created with the same two flags as the fields built inline in
     * toSequenceDocument.
     */
    public static DocumentField fromField(JsonField field) {
        Class type;
        try {
            type = Class.forName(field.getJavaType());
        } catch (ClassNotFoundException e) {
            type = String.class;
        }
        return new DocumentField(field.getName(), field.getDescription(), field.getCode(), type, true, false);
    }

    /**
     * Boxed numeric types such as Integer or Double map to Number. Primitive numeric classes such
     * as int.class are not subclasses of Number, so they fall through to Text, whereas
     * boolean.class is matched explicitly.
     */
    private static SimpleValueType determineSimpleValueType(Class<?> cls) {
        if (Number.class.isAssignableFrom(cls)) {
            return SimpleValueType.Number;
        }
        if (cls == Date.class) {
            return SimpleValueType.Date;
        }
        if (cls == Boolean.class || cls == boolean.class) {
            return SimpleValueType.Boolean;
        }
        return SimpleValueType.Text;
    }

    /**
     * Exports a document's name, its field values as strings and a definition for each exported
     * field. The description and the two sequence-count fields are always appended after the
     * displayable fields. A definition is written even when the field has no value.
     */
    public static JsonFields toFields(AnnotatedPluginDocument document) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        List<DocumentField> fieldsToExport = new ArrayList<>(document.getDisplayableFields());
        List<JsonField> fieldDefinitions = new ArrayList<>();

        fieldsToExport.add(DocumentField.DESCRIPTION_FIELD);
        fieldsToExport.add(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        fieldsToExport.add(DocumentField.PROTEIN_SEQUENCE_COUNT);

        for (DocumentField field : fieldsToExport) {
            String code = field.getCode();
            Object value = normaliseFieldValue(document.getFieldValue(code));
            if (value != null) {
                // field values are exported in their String form
                map.put(code, value.toString());
            }
            fieldDefinitions.add(toField(field));
        }
        // This entry is written last, so it overwrites any field whose code is "documentType".
        map.put("documentType", document.getDocumentType().humanReadableName);

        JsonFields fields = new JsonFields();
        fields.setName(document.getName());
        fields.setFields(map);
        fields.setFieldDefinitions(fieldDefinitions);
        return fields;
    }

    // Restricts field values exported to JSON to simple types:
    // * dates are formatted as ISO 8601 strings
    // * Boolean, Double, Long, Integer and String values are kept as-is
    // * other values are converted to their String form
    private static Object normaliseFieldValue(Object value) {
        if (value == null) {
            return null;
        }
        // Dates are formatted first, so the export carries ISO 8601 text rather than the
        // Date.toString form.
        if (value instanceof Date) {
            return DATE_FORMAT.format((Date) value);
        }
        // Subclasses count too, because the check uses isAssignableFrom against each allowed
        // class.
        if(isRawTypeAllowableInJson(value.getClass())) {
          return value;
        } else {
            return value.toString();
        }
    }

    private static boolean isRawTypeAllowableInJson(Class<?> aClass) {
        return Stream.of(
                Boolean.class,
                Double.class,
                Long.class,
                Integer.class,
                String.class)
                .anyMatch(t -> t.isAssignableFrom(aClass));
    }
    
    /**
     * Collects one definition per distinct field code across the sub-sequences. The first sequence
     * with a code supplies its definition, and later duplicates are skipped through the code set.
     * Alignments contribute their sequences in order, and sequence lists contribute nucleotide
     * sequences before amino acid ones. Any other document type gives an empty list.
     */
    public static List<JsonField> toSubdocumentFields(PluginDocument document) {
        final List<JsonField> fieldDefinitions = new ArrayList<>();
        Set<String> fieldCodes = new HashSet<>();
        List<SequenceDocument> subdocuments = new ArrayList<>();

        boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(document.getClass());
        boolean isSequenceList = SequenceListDocument.class.isAssignableFrom(document.getClass());

        if (isAlignment) {
            subdocuments.addAll(((SequenceAlignmentDocument) document).getSequences());
        } else if (isSequenceList) {
            subdocuments.addAll(((SequenceListDocument) document).getNucleotideSequences());
            subdocuments.addAll(((SequenceListDocument) document).getAminoAcidSequences());
        }


        for (SequenceDocument subdocument : subdocuments) {
            List<DocumentField> maybeDisplayableFields = subdocument.getDisplayableFields();
            maybeDisplayableFields = maybeDisplayableFields == null ? Collections.emptyList() : maybeDisplayableFields;
            for (DocumentField field : maybeDisplayableFields) {
                if (!fieldCodes.contains(field.getCode())) {
                    fieldDefinitions.add(toField(field));
                    fieldCodes.add(field.getCode());
                }
            }
        }

        return fieldDefinitions;
    }

    /**
     * Get the {@link SequenceDocument}s in a document.
     *
     * @param pluginDocument The Document to read sequences from
     * @param alphabet The Alphabet of sequences being exported. Only sequences that match this alphabet will be returned
     * @return A List of Sequences. If the nucleotide document is an alignment or sequence list, this list will be a live view of the sequences contained therein.
     * If the document is not an alignment or sequence list this will be a List with a single element (if the document has the same alphabet as the requested one) or be empty.
     */
    public static List<? extends SequenceDocument> getSequences(PluginDocument pluginDocument, SequenceDocument.Alphabet alphabet) {
        List<List<? extends SequenceDocument>> sequences = new ArrayList<>();
        if(DocumentType.isSequence(pluginDocument)) {
            SequenceDocument sequence = (SequenceDocument) pluginDocument;
            // A single sequence of the other alphabet is dropped, leaving the result empty.
            if(SequenceUtilities.getAlphabet(sequence) == alphabet) {
                sequences.add(Collections.singletonList(sequence));
            }
        } else if(DocumentType.isSequenceList(pluginDocument)) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
            // Any requested alphabet other than NUCLEOTIDE selects the amino acid sequences.
            List<? extends SequenceDocument> listSequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceListDocument.getNucleotideSequences() :
                    sequenceListDocument.getAminoAcidSequences();
            sequences.add(listSequences);
        } else if(DocumentType.isAlignment(pluginDocument)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
            List<SequenceDocument> alignmentSequences = alignment.getSequences();
            // The whole alignment is kept or dropped based on the alphabet of its first sequence
            // alone, and an empty alignment contributes nothing.
            if(!alignmentSequences.isEmpty() && SequenceUtilities.getAlphabet(alignmentSequences.get(0)) == alphabet) {
                sequences.add(alignmentSequences);
            }
        }
        // At most one inner list is ever added, so the concatenation is either empty or a view
        // over that one list.
        return ConcatenatedList.create(sequences);
    }

    /**
     * Find & convert all sequences in the document to the required type.
     *
     * @param alphabet The alphabet required (either {@link SequenceDocument.Alphabet#NUCLEOTIDE} or {@link SequenceDocument.Alphabet#AMINO_ACID}).
     *                 Sequences that do not match this type will be ignored
     * @return A Stream of {@link JsonSequenceAndAnnotations} for all the sequences of the specified alphabet in the document.
     */
    public static Stream<JsonSequenceAndAnnotations> toSequenceStream(PluginDocument document, SequenceDocument.Alphabet alphabet) {
        // The index passed to the pairing information is the position in the filtered list, and
        // the same number is handed to the manager's mate lookup. Conversion is lazy: each
        // sequence is converted only when the stream reaches it, so the source document must stay
        // readable until the stream is consumed.
        List<? extends SequenceDocument> sequences = getSequences(document, alphabet);
        //sequences returned could be multiple sequences from an alignment, so need to determine paired reads manager before it is stripped away
        PairedReadManager pairedReadManager;
        if(document instanceof PairedReads) {
            pairedReadManager = ((PairedReads)document).getImmutablePairedReadManager();
        } else {
            pairedReadManager = null;
        }
        int numSequences = sequences.size();
        return IntStream.range(0, numSequences).mapToObj(i -> new Pair<>(i, sequences.get(i))).map(indexAndSequence -> {
            int index = indexAndSequence.getItemA();
            SequenceDocument sequence = indexAndSequence.getItemB();
            if(pairedReadManager != null) {
                PairedReadExportInformation info = new PairedReadExportInformation(index, pairedReadManager);
                return toJsonSequenceAndAnnotations(sequence, info);
            } else {
                return toJsonSequenceAndAnnotations(sequence);
            }
        });
    }

    /**
     * Check if the first non-blank character is a <code>{</code>
     * @param fileContentsStart A string containing the start of a file
     * @return true if the first non-blank character is a { otherwise false
     */
    public static boolean looksLikeJsonObject(String fileContentsStart) {
        // Leading whitespace is removed before the check, so text that is empty or all blank gives
        // false.
        return fileContentsStart.trim().startsWith("{");
    }

    /**
     * Check if the first non-blank character is a <code>[</code>
     * @param fileContentsStart A string containing the start of a file
     * @return true if the first non-blank character is a [ otherwise false
     */
    public static boolean looksLikeJsonArray(String fileContentsStart) {
        // Uses the same trimming rule as looksLikeJsonObject, so leading blanks before the bracket
        // are ignored.
        return fileContentsStart.trim().startsWith("[");
    }
}

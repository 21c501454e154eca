/*
 * Converts sequence, alignment and field data between the host document model and JSON transfer
 * objects, in both directions. Export starts from toJsonSequenceAndAnnotations, toJsonAlignment,
 * toFields or toSequenceStream, which hand off to smaller converters for sequences, chromatograms,
 * annotations, intervals, qualifiers and tracks. Import runs the reverse path through
 * toSequenceDocument and toAlignmentDocument. The only shared state is the static direction BiMap,
 * which is filled once in a static block and read in both directions. Many results are lazy Guava
 * Lists.transform views, so each element is converted when it is read, and a conversion error
 * appears at that read rather than at the call.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.jsonimportexport.transfer.Direction;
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
import com.nordedex.jsonimportexport.transfer.PairInformation;
import com.nordedex.jsonimportexport.transfer.SequenceType;
import com.nordedex.jsonimportexport.transfer.SimpleValueType;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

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

import jebl.util.ProgressListener;

/**
 * All members are static, and the direction map is the only state they share.
 */
public class ConversionUtilities {

    /**
     * Exports a sequence with no mate information, the same as passing null for the paired-read
     * information.
     */
    public static JsonSequence toJsonSequence(SequenceDocument sequence) {
        return toJsonSequence(sequence, null);
    }

    /**
     * The type is Nucleotide for any NucleotideSequenceDocument and AminoAcid for everything else.
     * Graph sequences also carry per-residue qualities when present, plus a chromatogram that may
     * be null. Mate information is attached only when paired-read information is given and its
     * manager reports paired reads. The mate index is looked up by the sequence's position, so
     * that position must match the manager's indexing.
     */
    public static JsonSequence toJsonSequence(SequenceDocument sequence, PairedReadExportInformation pairedReadExportInformation) {
        SequenceType type = sequence instanceof NucleotideSequenceDocument ? SequenceType.Nucleotide : SequenceType.AminoAcid;
        JsonSequence jsonSequence = new JsonSequence(sequence.getName(), sequence.getSequenceString(), sequence.isCircular(), type);
        if(sequence instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphSequenceDocument = (NucleotideGraphSequenceDocument)sequence;
            if(graphSequenceDocument.hasSequenceQualities()) {
                // One quality per residue, so a 300-residue read yields a 300-element array
                // indexed by residue position.
                int[] qualities = new int[graphSequenceDocument.getSequenceLength()];
                for (int i = 0; i < graphSequenceDocument.getSequenceLength(); i++) {
                    qualities[i] = graphSequenceDocument.getSequenceQuality(i);
                }
                jsonSequence.setQualities(qualities);
            }
            jsonSequence.setChromatogram(toJsonChromatogram(graphSequenceDocument));
        }
        // The null check comes first, so the single-argument overload never touches a manager.
        if(pairedReadExportInformation != null && pairedReadExportInformation.manager.hasAnyPairedReads()) {
            PairInformation pairInformation = new PairInformation();
            pairInformation.setMateIndex(pairedReadExportInformation.manager.getMateIndex(pairedReadExportInformation.sequenceIndex));
            jsonSequence.setPairInformation(pairInformation);
        }
        return jsonSequence;
    }

    /**
     * Returns null when there are no trace points, so the JSON carries no chromatogram rather than
     * four empty channels.
     */
    private static JsonChromatogram toJsonChromatogram(NucleotideGraphSequenceDocument graphDocument) {
        if(graphDocument.getChromatogramLength() == 0) {
            return null;
        }
        JsonChromatogram jsonChromatogram = new JsonChromatogram();
        // State numbers 0 to 3 are read as A, C, G and T. toSequenceDocument uses the same order
        // when it rebuilds the graph.
        jsonChromatogram.setA(chromatogramValuesToArray(graphDocument, 0));
        jsonChromatogram.setC(chromatogramValuesToArray(graphDocument, 1));
        jsonChromatogram.setG(chromatogramValuesToArray(graphDocument, 2));
        jsonChromatogram.setT(chromatogramValuesToArray(graphDocument, 3));
        // Base call positions map each residue to an index in the trace. Their count equals the
        // sequence length, not the chromatogram length.
        if(graphDocument.hasChromatogramPositionsForResidues()) {
            int[] baseCallPositions = new int[graphDocument.getSequenceLength()];
            for(int i = 0; i < graphDocument.getSequenceLength(); i++) {
                baseCallPositions[i] = graphDocument.getChromatogramPositionForResidue(i);
            }
            jsonChromatogram.setBaseCallPositions(baseCallPositions);
        }
        return jsonChromatogram;
    }

    /**
     * Returns null for a channel that has no values, so a trace may carry any subset of the four
     * channels. Otherwise the array spans the full chromatogram length.
     */
    @Nullable
    private static int[] chromatogramValuesToArray(NucleotideGraphSequenceDocument graphDocument, int nucleotideStateNumber) {
        if(!graphDocument.hasChromatogramValues(nucleotideStateNumber)) {
            return null;
        } else {
            int length = graphDocument.getChromatogramLength();
            int[] values = new int[length];
            for(int i = 0; i < length; i++) {
                values[i] = graphDocument.getChromatogramValue(nucleotideStateNumber, i);
            }
            return values;
        }
    }

    public static JsonSequenceAndAnnotations toJsonSequenceAndAnnotations(SequenceDocument document) {
        return toJsonSequenceAndAnnotations(document, null);
    }

    /**
     * Copies each displayable field's current value into an insertion-ordered map, so exported
     * metadata keeps the document's field order. A null field list yields an empty map, and a
     * field with no value is stored as a null entry. Annotations become a lazy view that converts
     * on each read. Tracks are null when the document offers no track manager.
     */
    public static JsonSequenceAndAnnotations toJsonSequenceAndAnnotations(SequenceDocument document, @Nullable PairedReadExportInformation pairedReadExportInformation) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        List<DocumentField> displayableFields = document.getDisplayableFields() == null ?
                Collections.<DocumentField>emptyList() : document.getDisplayableFields();
        for (DocumentField field : displayableFields) {
            Object value = document.getFieldValue(field.getCode());
            fields.put(field.getCode(), value);
        }
        return new JsonSequenceAndAnnotations(
                    toJsonSequence(document, pairedReadExportInformation),
                    Lists.transform(document.getSequenceAnnotations(), new JsonSequenceAnnotationsFunction()),
                    fields,
                    getJsonTracks(document)
        );
    }

    /**
     * Each aligned sequence is exported without mate information, through a lazy view over the
     * alignment's sequences. Subdocument field definitions are gathered so that import can rebuild
     * the sequences' custom fields.
     */
    public static JsonAlignment toJsonAlignment(SequenceAlignmentDocument alignmentDocument) {
        JsonAlignment jsonAlignment = new JsonAlignment();

        jsonAlignment.setName(alignmentDocument.getName());

        jsonAlignment.setSequences(Lists.transform(alignmentDocument.getSequences(), new Function<SequenceDocument, JsonSequenceAndAnnotations>() {
            @Override
            public JsonSequenceAndAnnotations apply(SequenceDocument sequence) {
                return toJsonSequenceAndAnnotations(sequence);
            }
        }));

        jsonAlignment.setConsensus(getConsensusInfo(alignmentDocument));

        jsonAlignment.setSubdocumentFields(toSubdocumentFields(alignmentDocument));

        return jsonAlignment;
    }

    /**
     * Only the annotations and tracks are filled on the returned object. Its sequence is whatever
     * the no-argument constructor leaves.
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

    /**
     * Returns null unless the document provides a track manager and that manager is non-null, so
     * callers must allow for a sequence with no tracks.
     */
    @Nullable
    private static List<JsonTrack> getJsonTracks(SequenceDocument document) {
        if (document instanceof SequenceTrack.Manager.Provider) {
            SequenceTrack.Manager maybeTrackManager = ((SequenceTrack.Manager.Provider) document).getTrackManager(true);
            if (maybeTrackManager != null) {
                return getJsonTracks(maybeTrackManager);
            }
        }
        return null;
    }

    /**
     * Applies the same rule as for a single sequence, but to the alignment itself, so the tracks
     * returned are the ones on its consensus.
     */
    @Nullable
    public static List<JsonTrack> getConsensusTracks(SequenceAlignmentDocument alignmentDocument) {
        if (alignmentDocument instanceof SequenceTrack.Manager.Provider) {
            SequenceTrack.Manager maybeConsensusTrackManager = ((SequenceTrack.Manager.Provider) alignmentDocument).getTrackManager(true);
            if (maybeConsensusTrackManager != null) {
                return getJsonTracks(maybeConsensusTrackManager);
            }
        }
        return null;
    }

    /**
     * Returns a lazy view, so each track and its annotations are converted when the list is read.
     */
    public static List<JsonTrack> getJsonTracks(SequenceTrack.Manager trackManager) {
        return Lists.transform(trackManager.getTracks(), ConversionUtilities::toJsonTrack);
    }

    /**
     * Qualifiers are collected eagerly into a new list, while annotations stay a lazy view.
     * Annotations are fetched with an empty progress listener, so no progress is reported.
     */
    public static JsonTrack toJsonTrack(SequenceTrack track) {
        return new JsonTrack(
                track.getName(),
                track.getQualifiers().stream()
                        .map(ConversionUtilities::toJsonSequenceAnnotationQualifier)
                        .collect(Collectors.toList()),
                Lists.transform(track.getSequenceAnnotations(ProgressListener.EMPTY), ConversionUtilities::toJsonSequenceAnnotation)
        );
    }

    /**
     * Every sequence is rebuilt with the alignment's shared subdocument field definitions, so a
     * custom field defined once applies to each sequence that carries that code. Sequences are
     * converted eagerly into an array, so an import error surfaces during this call.
     */
    public static SequenceAlignmentDocument toAlignmentDocument(JsonAlignment jsonAlignment) {
        return new DefaultAlignmentDocument(
                jsonAlignment.getName(),
                jsonAlignment.getSequences().stream()
                        .map(sequence -> toSequenceDocument(sequence, jsonAlignment.getSubdocumentFields()))
                        .toArray(SequenceDocument[]::new)
        );
    }

    /**
     * Both lists are lazy views, so an interval whose direction has no mapping throws only when
     * the intervals are read.
     */
    public static JsonSequenceAnnotation toJsonSequenceAnnotation(SequenceAnnotation annotation) {
        List<JsonSequenceAnnotationInterval> intervals = Lists.transform(annotation.getIntervals(), ConversionUtilities::toJsonSequenceAnnotationInterval);
        List<JsonSequenceAnnotationQualifier> qualifiers = Lists.transform(annotation.getQualifiers(), ConversionUtilities::toJsonSequenceAnnotationQualifier);
        return new JsonSequenceAnnotation(annotation.getName(), annotation.getType(), intervals, qualifiers);
    }

    /**
     * A BiMap lets one table serve both export and import. It also rejects two keys that share a
     * value, which keeps the mapping one-to-one. The four pairs are entered in the static block
     * below during class initialisation, before any converter can use them.
     */
    private static final BiMap<SequenceAnnotationInterval.Direction, com.nordedex.jsonimportexport.transfer.Direction> DIRECTION_CONVERSION_MAP = HashBiMap.create();
    static {
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.leftToRight, com.nordedex.jsonimportexport.transfer.Direction.Right);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.rightToLeft, com.nordedex.jsonimportexport.transfer.Direction.Left);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.bothWays, com.nordedex.jsonimportexport.transfer.Direction.Both);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.none, com.nordedex.jsonimportexport.transfer.Direction.Undirected);
    }

    /**
     * Export mapping, for example leftToRight gives Right and none gives Undirected.
     */
    public static com.nordedex.jsonimportexport.transfer.Direction toDirection(SequenceAnnotationInterval.Direction direction) {
        com.nordedex.jsonimportexport.transfer.Direction result = DIRECTION_CONVERSION_MAP.get(direction);
        if(result == null) {
            //This exception will only happen if we add a new value for direction.
            throw new IllegalStateException("Missing entry for direction: " + direction);
        }
        return result;
    }

    /**
     * Import uses the inverse view, so Right maps back to leftToRight. A null direction has no
     * entry and takes the exception path.
     */
    private static SequenceAnnotationInterval.Direction toDirection(com.nordedex.jsonimportexport.transfer.Direction direction) {
        SequenceAnnotationInterval.Direction result = DIRECTION_CONVERSION_MAP.inverse().get(direction);
        if(result == null) {
            //This exception will only happen if we add a new value for direction
            throw new IllegalStateException("Missing entry for SAI direction: " + direction);
        }
        return result;
    }

    /**
     * Minimum and maximum indices are copied unchanged, and the two truncation flags are exported
     * with them.
     */
    public static JsonSequenceAnnotationInterval toJsonSequenceAnnotationInterval(SequenceAnnotationInterval interval) {
        return new JsonSequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), toDirection(interval.getDirection()), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
    }

    public static JsonSequenceAnnotationQualifier toJsonSequenceAnnotationQualifier(SequenceAnnotationQualifier qualifier) {
        return new JsonSequenceAnnotationQualifier(qualifier.getName(), qualifier.getValue());
    }

    /**
     * Intervals are forced into an array at once, so a bad interval direction fails here.
     * Qualifiers are passed on as a lazy view.
     */
    public static SequenceAnnotation toSequenceAnnotation(JsonSequenceAnnotation jsonSequenceAnnotation) {
        List<SequenceAnnotationInterval> intervals = Lists.transform(jsonSequenceAnnotation.getIntervals(), new Function<JsonSequenceAnnotationInterval, SequenceAnnotationInterval>() {
            @Override
            public SequenceAnnotationInterval apply(JsonSequenceAnnotationInterval input) {
                return toSequenceAnnotationInterval(input);
            }
        });
        SequenceAnnotation annotation = new SequenceAnnotation(jsonSequenceAnnotation.getName(),
                jsonSequenceAnnotation.getType(),
                intervals.toArray(new SequenceAnnotationInterval[intervals.size()]));

        List<SequenceAnnotationQualifier> qualifiers = Lists.transform(jsonSequenceAnnotation.getQualifiers(), new Function<JsonSequenceAnnotationQualifier, SequenceAnnotationQualifier>() {
            @Override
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

    /**
     * Builds the interval from min, max and the direction mapped back through the inverse table.
     */
    public static SequenceAnnotationInterval toSequenceAnnotationInterval(JsonSequenceAnnotationInterval jsonSequenceAnnotationInterval) {
        return new SequenceAnnotationInterval(
                jsonSequenceAnnotationInterval.getMin(),
                jsonSequenceAnnotationInterval.getMax(),
                toDirection(jsonSequenceAnnotationInterval.direction)
        );
    }

    /**
     * Imports without field definitions, so each non-standard metadata code gets a field typed by
     * its value's runtime class.
     */
    public static DefaultSequenceDocument toSequenceDocument(JsonSequenceAndAnnotations sequenceAndAnnotations) {
        return toSequenceDocument(sequenceAndAnnotations, new ArrayList<>());
    }

    /**
     * Picks the document class from what the JSON holds. Qualities without a chromatogram give a
     * graph sequence built from qualities alone. Any chromatogram channel gives a graph sequence
     * with traces, base call positions and qualities. Otherwise the declared sequence type picks a
     * plain nucleotide or amino acid sequence. Circularity, metadata, annotations and tracks are
     * then applied in that order.
     */
    public static DefaultSequenceDocument toSequenceDocument(JsonSequenceAndAnnotations sequenceAndAnnotations, List<JsonField> fieldDefinitions) {
        DefaultSequenceDocument sequenceDocument;
        JsonSequence sequence = sequenceAndAnnotations.getSequence();
        JsonChromatogram chromatogram = sequence.getChromatogram();
        int[] qualities = sequence.getQualities();

        // Null when there is no chromatogram or when all four channels are null.
        Integer chromatogramLength = getChromatogramLength(chromatogram);
        // Example: no chromatogram with qualities {30, 30, 20} takes this branch, while no
        // chromatogram and no qualities falls through to the sequence type test.
        if(chromatogramLength == null && qualities != null) {
            NucleotideGraph nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraph(qualities, 0, 0);
            sequenceDocument = new DefaultNucleotideGraphSequence(sequence.getName(), null, sequence.getSequence(), null, nucleotideGraph);
        }
        else if(chromatogramLength != null) {
            // Channels go in A, C, G, T order to match the export order. A channel missing from
            // the JSON leaves a null in its slot.
            int[][] chromatogramValues = new int[4][chromatogramLength];
            chromatogramValues[0] = chromatogram.getA();
            chromatogramValues[1] = chromatogram.getC();
            chromatogramValues[2] = chromatogram.getG();
            chromatogramValues[3] = chromatogram.getT();

            // The residue count comes from the sequence string, and the trace length comes from
            // the first non-null channel.
            NucleotideGraph nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraph(chromatogramValues, chromatogram.getBaseCallPositions(), qualities, sequence.getSequence().length(), chromatogramLength);
            sequenceDocument = new DefaultNucleotideGraphSequence(sequence.getName(), null, sequence.getSequence(), null, nucleotideGraph);
        }
        else if(sequence.getSequenceType() == SequenceType.Nucleotide) {
            sequenceDocument = new DefaultNucleotideSequence(sequence.getName(), sequence.getSequence());
        }
        else {
            sequenceDocument = new DefaultAminoAcidSequence(sequence.getName(), sequence.getSequence());
        }

        sequenceDocument.setCircular(sequence.isCircular());

        // Each metadata code is resolved to a field in this order. A standard displayable field
        // wins, but if a JSON definition uses the same code, an IllegalStateException is thrown. A
        // JSON definition on its own is rebuilt with fromField, and only the first definition with
        // a matching code is used. Otherwise a new field is created that uses the code as both
        // name and code, with the value's runtime class as its type.
        sequenceAndAnnotations.getMetadata().forEach((code, value) -> {
            Optional<JsonField> maybeFieldDefinition = fieldDefinitions.stream()
                    .filter(definition -> code.equals(definition.getCode()))
                    .findFirst();
            DocumentField standardField = DocumentField.getStandardDisplayableField(code);
            DocumentField documentField;
            if(standardField != null) {
                if( maybeFieldDefinition.isPresent()) {
                    throw new IllegalStateException("Cannot override standard metadata field: " + code);
                }
                documentField = standardField;
            } else  if(maybeFieldDefinition.isPresent()) {
                JsonField fieldDefinition = maybeFieldDefinition.get();
                documentField = fromField(fieldDefinition);
            } else {
                documentField = new DocumentField(code, "", code, value.getClass(), true, false);
            }
            // Values are coerced to the field's type. For example, a Date field given the string
            // "0" gets the epoch, and a Percentage field given "12.5%" gets a Percentage object.
            if (Date.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidDate(value);
            }
            if (Percentage.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidPercentage(value);
            }
            if (EValue.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidEvalue(value);
            }
            sequenceDocument.setFieldValue(documentField, value);
        });

        // The annotations are a lazy view, each rebuilt from JSON when the document reads the
        // list.
        List<SequenceAnnotation> annotations = toSequenceAnnotationList(sequenceAndAnnotations.getAnnotations());

        sequenceDocument.setAnnotations(annotations);

        List<JsonTrack> annotationTracks = sequenceAndAnnotations.getAnnotationTracks();
        // Tracks are added only when the list is non-null and non-empty, so the track manager is
        // not requested otherwise.
        if (annotationTracks != null && annotationTracks.size() > 0) {
            SequenceTrack.Manager manager = sequenceDocument.getTrackManager(false);
            for (JsonTrack track : annotationTracks) {
                manager.addTrack(toSequenceTrack(track));
            }
        }

        return sequenceDocument;
    }

    /**
     * Returns a lazy view, so each annotation is rebuilt on every read of the list.
     */
    private static List<SequenceAnnotation> toSequenceAnnotationList(List<JsonSequenceAnnotation> annotations) {
        return Lists.transform(annotations, new Function<JsonSequenceAnnotation, SequenceAnnotation>() {
            @Override
            public SequenceAnnotation apply(JsonSequenceAnnotation input) {
                return toSequenceAnnotation(input);
            }
        });
    }

    /**
     * The track's name, qualifiers and annotations come straight from the JSON track, and both
     * lists are passed on as lazy views.
     */
    private static SequenceTrack toSequenceTrack(JsonTrack jsonTrack) {
        SequenceTrack track = new SequenceTrack(jsonTrack.getName());
        List<SequenceAnnotationQualifier> qualifiers = Lists.transform(
                jsonTrack.getQualifiers(),
                new Function<JsonSequenceAnnotationQualifier, SequenceAnnotationQualifier>() {
                    @Override
                    public SequenceAnnotationQualifier apply(JsonSequenceAnnotationQualifier input) {
                        return toSequenceAnnotationQualifier(input);
                    }
                }
        );
        track.setQualifiers(qualifiers);
        track.setAnnotations(toSequenceAnnotationList(jsonTrack.getAnnotations()));
        return track;
    }

    /**
     * Accepts a Date as it is, a Long as milliseconds since the epoch, or a String parsed as a
     * long number of milliseconds, so "1000" becomes one second after the epoch. Any other type,
     * such as an Integer, gets the current date.
     */
    private static Date getValidDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        } else if (value instanceof Long) {
            return new Date((Long) value);
        } else if (value instanceof String) {
            try {
                return new Date(Long.parseLong((String) value));
            } catch (NumberFormatException e) {
                // not a timestamp; fall back to the current date
            }
        }
        return new Date();
    }

    /**
     * A String must be digits, then an optional dot followed by digits, then a percent sign.
     * "12.50%" gives 12.5 with 2 decimal places, and "12%" gives 12 with 0. Any other string, and
     * any non-String value such as a Double, becomes 0 percent.
     */
    private static Percentage getValidPercentage(Object value) {
        if (value instanceof Percentage) {
            return (Percentage) value;
        } else if (value instanceof String) {
            String valueString = value.toString();
            Pattern pattern = Pattern.compile("\\d+(\\.(\\d+))?%");
            Matcher matcher = pattern.matcher(valueString);
            if (matcher.matches()) {
                int decimalPlaces = 0;
                // Group 2 captures only the digits after the dot, so its length is the number of
                // decimal places to keep.
                String afterDot = matcher.group(2);
                if (afterDot != null) {
                    decimalPlaces = afterDot.length();
                }
                return new Percentage(Double.valueOf(valueString.trim().replace("%", "")), decimalPlaces);

            }
        }
        return new Percentage(0.0);
    }

    /**
     * Parses the value's text as a double, so both the string "1e-5" and a Double of 0.001 work.
     * Text that is not a number gives an EValue of 0.
     */
    private static EValue getValidEvalue(Object value) {
        if (value instanceof EValue) {
            return (EValue) value;
        }
        try {
            return new EValue(Double.valueOf(value.toString()));
        } catch (NumberFormatException e) {
            return new EValue(0.0);
        }
    }

    /**
     * The first non-null channel in A, C, G, T order sets the length. For example, if A is null
     * and C has 500 points, the length is 500.
     */
    @Nullable
    private static Integer getChromatogramLength(JsonChromatogram chromatogram) {
        if(chromatogram == null) {
            return null;
        }
        if(chromatogram.getA() != null) {
            return chromatogram.getA().length;
        }
        if(chromatogram.getC() != null) {
            return chromatogram.getC().length;
        }
        if(chromatogram.getG() != null) {
            return chromatogram.getG().length;
        }
        if(chromatogram.getT() != null) {
            return chromatogram.getT().length;
        }
        return null;
    }

    /**
     * The Java type is stored as a fully qualified class name, so fromField can load it again with
     * Class.forName.
     */
    public static JsonField toField(DocumentField field) {
        JsonField jsonField = new JsonField();
        jsonField.setCode(field.getCode());
        jsonField.setSimpleValueType(determineSimpleValueType(field.getValueType()));
        jsonField.setJavaType(field.getValueType().getName());
        jsonField.setName(field.getName());
        jsonField.setDescription(field.getDescription());
        return jsonField;
    }

    /**
     * A class name that cannot be loaded falls back to String, so an unknown type still imports as
     * text. The two boolean flags match those toSequenceDocument uses for fields it creates on the
     * fly.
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

    //we should only export certain types of information, though we're currently exporting all complex fields as
    //strings, so it's primarily numbers and booleans.
    private static SimpleValueType determineSimpleValueType(Class<?> cls) {
        // Any boxed number class maps to Number, but primitive number classes are not assignable
        // to Number and map to Text. Only the exact Date class maps to Date, while both the boxed
        // and primitive boolean map to Boolean.
        if(Number.class.isAssignableFrom(cls)) {
            return SimpleValueType.Number;
        } else if(cls == Date.class) {
            return SimpleValueType.Date;
        } else if(cls == Boolean.class || cls == boolean.class) {
            return SimpleValueType.Boolean;
        }
        return SimpleValueType.Text;
    }

    /**
     * Exports the displayable fields plus the description and the two sequence counts, storing
     * each value as its toString text. A value enters the map only when it is non-null with
     * non-empty text, but every field still gets a definition, so there may be more definitions
     * than values.
     */
    public static JsonFields toFields(AnnotatedPluginDocument document) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        List<DocumentField> fieldsToExport = new ArrayList<DocumentField>(document.getDisplayableFields());
        List<JsonField> fieldDefinitions = new ArrayList<>();
        fieldsToExport.add(DocumentField.DESCRIPTION_FIELD);
        fieldsToExport.add(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        fieldsToExport.add(DocumentField.PROTEIN_SEQUENCE_COUNT);
        for (DocumentField field : fieldsToExport) {
            final String code = field.getCode();
            final Object value = document.getFieldValue(code);
            if (value != null) {
                final String stringValue = value.toString();
                if (!stringValue.isEmpty()) {
                    map.put(code, stringValue);
                }
            }
            fieldDefinitions.add(toField(field));
        }
        // Written after the field loop, so a field whose code is "documentType" is overwritten by
        // the document type's readable name.
        map.put("documentType", document.getDocumentType().humanReadableName);
        final JsonFields fields = new JsonFields();
        fields.setName(document.getName());
        fields.setFields(map);
        fields.setFieldDefinitions(fieldDefinitions);
        return fields;

    }

    /**
     * Collects one definition per field code across all subsequences of an alignment or a sequence
     * list. The first sequence to show a code supplies its definition, and the order follows first
     * appearance. Any other document type yields an empty list.
     */
    public static List<JsonField> toSubdocumentFields(PluginDocument document) {
        List<JsonField> fieldDefinitions = new ArrayList<>();
        Set<String> fieldCodes = new HashSet<>();


        List<SequenceDocument> subdocuments = new ArrayList<>();
        boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(document.getClass());
        boolean isSequenceList = SequenceListDocument.class.isAssignableFrom(document.getClass());
        // Alignment is checked first, so a document that is both an alignment and a sequence list
        // contributes only its aligned sequences.
        if(isAlignment) {
            subdocuments.addAll(((SequenceAlignmentDocument)document).getSequences());
        }
        else if (isSequenceList) {
            // Nucleotide sequences are read before amino acid sequences, which sets the definition
            // order for codes shared between them.
            subdocuments.addAll(((SequenceListDocument)document).getNucleotideSequences());
            subdocuments.addAll(((SequenceListDocument)document).getAminoAcidSequences());
        }
        for(SequenceDocument subdocument : subdocuments) {
            List<DocumentField> maybeDisplayableFields = subdocument.getDisplayableFields();
            maybeDisplayableFields = maybeDisplayableFields == null ? Collections.emptyList() : maybeDisplayableFields;
            for(DocumentField field : maybeDisplayableFields) {
                if(!fieldCodes.contains(field.getCode())) {
                    fieldDefinitions.add(toField(field));
                    fieldCodes.add(field.getCode());
                }
            }
        }
        return fieldDefinitions;
    }


    /**
     * Returns the sequences of the requested alphabet as one list. That is a single sequence if
     * its alphabet matches, the matching side of a sequence list, or a whole alignment when its
     * first sequence matches. An empty alignment, or any other document type, gives an empty list.
     */
    public static List<? extends SequenceDocument> getSequences(PluginDocument pluginDocument, SequenceDocument.Alphabet alphabet) {
        List<List<? extends SequenceDocument>> sequences = new ArrayList<>();
        if (DocumentType.isSequence(pluginDocument)) {
            SequenceDocument sequence = (SequenceDocument) pluginDocument;
            if (SequenceUtilities.getAlphabet(sequence) == alphabet) {
                sequences.add(Collections.singletonList(sequence));
            }
        } else if (DocumentType.isSequenceList(pluginDocument)) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
            List<? extends SequenceDocument> listSequences = ((SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) ?
                    sequenceListDocument.getNucleotideSequences() :
                    sequenceListDocument.getAminoAcidSequences());
            sequences.add(listSequences);
        } else if (DocumentType.isAlignment(pluginDocument)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
            List<SequenceDocument> alignmentSequences = alignment.getSequences();
            // Only the first sequence's alphabet is tested, so the whole alignment is either taken
            // or rejected together.
            if (!alignmentSequences.isEmpty() && SequenceUtilities.getAlphabet(alignmentSequences.get(0)) == alphabet) {
                sequences.add(alignmentSequences);
            }
        }
        return ConcatenatedList.create(sequences);
    }

    /**
     * Produces a lazy stream, so nothing is converted until a terminal operation runs. Each
     * sequence is exported with its position in the list from getSequences. Mate information is
     * attached only for nucleotide export from a document holding paired reads, so those positions
     * must line up with the paired-read manager's indices.
     */
    public static Stream<JsonSequenceAndAnnotations> toSequenceStream(PluginDocument document, SequenceDocument.Alphabet alphabet)  {
        List<? extends SequenceDocument> sequences = getSequences(document, alphabet);
        PairedReadManager pairedReadManager;
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && document instanceof PairedReads) {
            pairedReadManager = ((PairedReads) document).getImmutablePairedReadManager();
        } else {
            pairedReadManager = null;
        }
        int numSequences = sequences.size();
        // Each index travels with its sequence in a Pair, so the mapping step can pass it to
        // PairedReadExportInformation.
        return IntStream.range(0, numSequences)
                .mapToObj(i -> new Pair<>(i, sequences.get(i)))
                .map(indexAndSequence -> {
                    int index = indexAndSequence.getItemA();
                    SequenceDocument sequence = indexAndSequence.getItemB();
                    if(pairedReadManager != null) {
                        PairedReadExportInformation info = new PairedReadExportInformation(index, pairedReadManager);
                        return toJsonSequenceAndAnnotations(sequence, info);
                    }
                    return toJsonSequenceAndAnnotations(sequence);
                });
    }
}

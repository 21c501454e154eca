/*
 * Turns the body of an annotation block into SequenceAnnotation objects. The constructor takes the
 * block's tag index, a list of (tag, length) pairs that fixes the field layout of every record.
 * parseAnnotations then reads records back to back from a little-endian buffer until it is
 * exhausted, each record holding one field per index entry in index order. Fields pick a name,
 * display type, description, qualifiers and an interval. Annotations that pass an orientation test
 * are also kept in a list returned by getAnnotations, so that list is complete only after
 * parseAnnotations has run.
 */
package com.nordedex.plugins.clonemanager;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class AnnotationBlockParser {
    //seq annotation block tags
    private static final int TAG_NAME_BLOCK = 0x0800;
    private static final int TAG_LABEL_BLOCK = 0x0801;
    private static final int TAG_FEATURE_TYPE = 0x0900;
    private static final int TAG_START = 0x0901;
    private static final int TAG_END = 0x0902;
    private static final int TAG_STRAND = 0x0903;
    private static final int TAG_UNUSED = 0x0904; //value is read and discarded
    private static final int TAG_COMMENT = 0x0c00;
    private static final int TAG_NOTE = 0x0c01;


    /**
     * Applies to every record: all records are read with the same fields in the same order and
     * sizes.
     */
    private List<Pair<Integer, Integer>> blockIndex;
    /**
     * Filled as a side effect of parseAnnotation and never cleared, so it accumulates across
     * parseAnnotations calls on one instance.
     */
    private List<SequenceAnnotation> parsedAnnotations;

    public AnnotationBlockParser(List<Pair<Integer, Integer>> blockIndex) {
        this.blockIndex = blockIndex;
        parsedAnnotations = new ArrayList<>();
    }


    /**
     * Must be initiated with the list ids and list lengths parsed from the anntoation block in addition to the byte buffer containing the block
     */
    List<SequenceAnnotation> parseAnnotations(byte[] data, int startIndex) throws DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, startIndex, data.length - startIndex).order(ByteOrder.LITTLE_ENDIAN);
        // Record boundaries come only from the index lengths; each parseAnnotation call advances
        // the shared buffer past exactly one record.
        while(byteBuffer.hasRemaining()) {
            SequenceAnnotation annotation = parseAnnotation(byteBuffer);
            annotations.add(annotation);
        }
        return annotations;
    }

    private SequenceAnnotation parseAnnotation(ByteBuffer byteBuffer) throws DocumentImportException {
        // order returns a buffer with the same position, so reassigning keeps reading from where
        // the previous field ended.
        if(!ByteOrder.LITTLE_ENDIAN.equals(byteBuffer.order())) {
            byteBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        String name = "";
        String label = "";
        String comment = "";
        String note = "";
        // Defaults for fields the index omits; featureType 2 falls into the Region case below.
        int featureType = 2;
        int start = 0;
        int end = 0;
        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.leftToRight;

        for(Pair<Integer, Integer> block : blockIndex) {
            int tag = block.getItemA();
            int length = block.getItemB();
            switch (tag) {
                case TAG_NAME_BLOCK:
                    // String fields are read with the length from the index and then trimmed.
                    name = Cm5Utils.readString(byteBuffer, length).trim();
                    break;
                case TAG_LABEL_BLOCK:
                    label = Cm5Utils.readString(byteBuffer, length).trim();
                    break;
                case TAG_FEATURE_TYPE:
                    // Numeric fields must be four bytes; expectLength is given 4 and the indexed
                    // length before getInt reads the value.
                    Cm5Utils.expectLength(4, length);
                    featureType = byteBuffer.getInt();
                    break;
                case TAG_START:
                    Cm5Utils.expectLength(4, length);
                    start = byteBuffer.getInt();
                    break;
                case TAG_END:
                    Cm5Utils.expectLength(4, length);
                    end = byteBuffer.getInt();
                    break;
                case TAG_UNUSED:
                    Cm5Utils.expectLength(4, length);
                    byteBuffer.getInt(); //consume and discard
                    break;
                case TAG_STRAND:
                    Cm5Utils.expectLength(4, length);
                    int strandType = byteBuffer.getInt();
                    // Only 0 and 1 change the direction; any other strand value keeps the
                    // left-to-right default.
                    if(strandType == 0) {
                        direction = SequenceAnnotationInterval.Direction.leftToRight;
                    } else if(strandType == 1) {
                        direction = SequenceAnnotationInterval.Direction.rightToLeft;
                    }
                    break;
                case TAG_COMMENT:
                    comment = Cm5Utils.readString(byteBuffer, length).trim();
                    break;
                case TAG_NOTE:
                    note = Cm5Utils.readString(byteBuffer, length).trim();
                    break;
                default:
                    // Unknown tags are skipped by advancing the position by their indexed length,
                    // which keeps later fields aligned.
                    byteBuffer.position(byteBuffer.position() + length);
            }
        }

        // Type 1 marks a single-point feature whose interval is built differently below.
        boolean marker = featureType == 1;

        SequenceAnnotation annotation;
        String type = "";

        // For example, a record of type 0 with no name becomes "gene" drawn as Gene, and type 5
        // with no name becomes "misc_feature" drawn as Region.
        switch (featureType) {
            case 0:
                if(name.isEmpty()) {
                    name = "gene";
                }
                type = "Gene";
                break;
            case 1:
                if(name.isEmpty()) {
                    name = "misc_feature";
                }
                type = "Marker";
                break;
            default:
                if(name.isEmpty()) {
                    name = "misc_feature";
                }
                type = "Region";
        }

        List<SequenceAnnotationQualifier> qualifiers = buildQualifiers(comment, note, label, type);
        String description = "";
        // The comment wins over the note as the description; the note then appears only as a
        // qualifier.
        if(!"".equals(comment)) {
            description = comment;
        } else if(!"".equals(note)) {
            description = note;
        }

        boolean negativeOrientation = false;
        int firstIndex = 0;
        int secondIndex = -1;
        // Coordinates are ordered low to high. For example, start 500 and end 120 give 120..500
        // with negativeOrientation true, while the direction still comes from the strand field.
        if(!marker) {
            negativeOrientation = start > end;
            firstIndex = negativeOrientation ? end : start;
            secondIndex = negativeOrientation ? start : end;
        } else {
            //marker
            if(start != 0) {
                // A marker becomes a single point: start if it is non-zero, otherwise end; if both
                // are zero, the interval stays 0..-1.
                firstIndex = start;
                secondIndex = start;
            } else if(end != 0) {
                firstIndex = end;
                secondIndex = firstIndex;
            }
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(firstIndex, secondIndex, direction);

        annotation = new SequenceAnnotation(description, name, interval);
        // Flags records whose coordinate order and strand disagree: start not greater than end
        // with a right-to-left strand on a non-marker, or start greater than end with a
        // left-to-right strand, which markers never reach because negativeOrientation stays false
        // for them.
        if(!marker && (!negativeOrientation && SequenceAnnotationInterval.Direction.rightToLeft.equals(direction)) || (negativeOrientation && SequenceAnnotationInterval.Direction.leftToRight.equals(direction))) {
            parsedAnnotations.add(annotation);
        }
        // Qualifiers are added after the annotation is flagged, so flagged and returned entries
        // are the same object with the same qualifiers.
        qualifiers.stream().filter(Objects::nonNull).forEach(annotation::addQualifier);
        return annotation;
    }

    public List<SequenceAnnotation> getAnnotations() {
        return parsedAnnotations;
    }


    /**
     * A Name qualifier holding the note is added only when both comment and note exist, since the
     * comment already became the description. The label becomes a Description qualifier. The type
     * from parseAnnotation is always one of three non-empty strings, so the Draw As qualifier is
     * always present.
     */
    private static List<SequenceAnnotationQualifier> buildQualifiers(String comment, String note, String label, String type) {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<>(3);
        if(!"".equals(comment) && !"".equals(note)) {
            qualifiers.add(new SequenceAnnotationQualifier("Name", note));
        }
        if(!"".equals(label)) {
            qualifiers.add(new SequenceAnnotationQualifier("Description", label));
        }
        if(!"".equals(type)) {
            qualifiers.add(new SequenceAnnotationQualifier("Clone Manager 'Draw As'", type));
        }
        return qualifiers;
    }


}

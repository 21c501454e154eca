/*
 * Holds the saved analysis state of one sequence and converts it to and from a binary stream.
 * write emits the fields in a fixed order, and the stream constructor reads them back in exactly
 * that order, so any added or reordered field must change both together. Most fields are final;
 * only the start position, end position and rank can be changed after construction.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistedState {
    
    final boolean paired;
    final String name;
    final Map<String, AnnotationResult> sequenceRecords;
    final Map<String, String> annotations;
    /**
     * The arrays, maps and list are assigned as given, not copied, so later changes by the caller
     * show through this object.
     */
    final int[] lengths;
    final boolean forward;
    final boolean reverse;
    final boolean trimmed;
    final boolean circular;
    final String label;
    final boolean multiplexed;
    final Boolean direction;
    final List<ChainLabel> chainTypes;
    final boolean complete;
    final int version;
    public int startPosition;
    public int endPosition;
    public int rank;

    public PersistedState(boolean paired, String name, Map<String, AnnotationResult> sequenceRecords, Map<String, String> annotations, int[] lengths, boolean forward, boolean reverse, boolean trimmed, boolean circular, String label, boolean multiplexed, Boolean direction, List<ChainLabel> chainTypes, boolean complete, int version, int startPosition, int endPosition, int rank) {
        this.paired = paired;
        this.name = name;
        this.sequenceRecords = sequenceRecords;
        this.annotations = annotations;
        this.lengths = lengths;
        this.forward = forward;
        this.reverse = reverse;
        this.trimmed = trimmed;
        this.circular = circular;
        this.label = label;
        this.multiplexed = multiplexed;
        this.direction = direction;
        this.chainTypes = chainTypes;
        this.complete = complete;
        this.version = version;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.rank = rank;
    }

    /**
     * The stream order differs from the constructor's parameter order: the record and annotation
     * maps are written after the completion flag, and version and the positions come last.
     */
    public void write(GeneiousObjectOutputStream os) throws IOException {
        os.writeBoolean(paired);
        os.writeUTF(name);
        os.writeIntArray(lengths);
        os.writeBoolean(forward);
        os.writeBoolean(reverse);
        os.writeBoolean(trimmed);
        os.writeBoolean(circular);
        os.writeUTF(label);
        os.writeBoolean(multiplexed);
        // The nullable direction is written as a presence flag followed by the value only when
        // present: null writes one false, while TRUE writes true and then true.
        os.writeBoolean(direction != null);
        if(direction != null) {
            os.writeBoolean(direction);
        }
        // Each collection is preceded by its size so the reader knows how many entries to read.
        os.writeInt(chainTypes.size());
        for (ChainLabel chainType : chainTypes) {
            // Chain labels are stored as their toString text and rebuilt with ChainLabel.parse, so
            // those two must stay consistent.
            os.writeUTF(chainType.toString());
        }
        os.writeBoolean(complete);
        os.writeInt(sequenceRecords.size());
        for (Map.Entry<String, AnnotationResult> entry : sequenceRecords.entrySet()) {
            os.writeUTF(entry.getKey());
            // Each record serializes itself, and the reader rebuilds it with the matching
            // AnnotationResult stream constructor.
            entry.getValue().writeTo(os);
        }
        os.writeInt(annotations.size());
        for (Map.Entry<String, String> entry : annotations.entrySet()) {
            os.writeUTF(entry.getKey());
            os.writeUTF(entry.getValue());
        }
        // Version is read after all other fields, so it cannot change how the preceding fields are
        // parsed.
        os.writeInt(version);
        os.writeInt(startPosition);
        os.writeInt(endPosition);
        os.writeInt(rank);
    }

    /**
     * Mirrors write field by field; reading anything out of order would shift every later value.
     */
    public PersistedState(GeneiousObjectInputStream is) throws IOException {
        paired = is.readBoolean();
        name = is.readUTF();
        lengths = is.readIntArray();
        forward = is.readBoolean();
        reverse = is.readBoolean();
        trimmed = is.readBoolean();
        circular = is.readBoolean();
        label = is.readUTF();
        multiplexed = is.readBoolean();
        if(is.readBoolean()) {
            direction = is.readBoolean();
        } else {
            direction = null;
        }
        int chainTypeCount = is.readInt();
        chainTypes = new ArrayList<>(chainTypeCount);
        for(int i = 0; i < chainTypeCount; i++) {
            String chainName = is.readUTF();
            chainTypes.add(ChainLabel.parse(chainName));
        }
        complete = is.readBoolean();
        int resultsCount = is.readInt();
        // LinkedHashMap keeps the written entry order, so a write/read round trip preserves map
        // order.
        sequenceRecords = new LinkedHashMap<>(resultsCount);
        for(int i = 0; i < resultsCount; i++) {
            // This local shadows the name field, which has already been read above.
            String name = is.readUTF();
            sequenceRecords.put(name, new AnnotationResult(is));
        }
        int annotationsSize = is.readInt();
        annotations = new LinkedHashMap<>(annotationsSize);
        for(int i = 0; i < annotationsSize; i++) {
            String key = is.readUTF();
            String value = is.readUTF();
            annotations.put(key, value);
        }
        version = is.readInt();
        startPosition = is.readInt();
        endPosition = is.readInt();
        rank = is.readInt();
    }
}

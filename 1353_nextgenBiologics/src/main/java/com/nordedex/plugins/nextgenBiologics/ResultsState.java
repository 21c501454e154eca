/*
 * Holds a snapshot of processing settings and per-result data, and writes it to or reads it back
 * from Geneious object streams. writeTo and the stream constructor must visit fields in exactly
 * the same order, which is not the declaration order, so a new field has to go at the same
 * position in both.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultsState {
    final boolean paired;
    final String label;
    final Map<String, AnnotatedName> annotations;
    final Map<String, String> fieldValues;
    final int[] codonCounts;
    final boolean trimmed;
    final boolean split;
    final boolean reversed;
    final boolean hasChains;
    final String chainString;
    final boolean sortedByLength;
    final Boolean optionalFlag;
    final List<ChainKey> chainKeys;
    final boolean hasLinker;
    final int frameCount;
    /**
     * Unlike the other fields, the three offsets are public and mutable; writeTo stores whatever
     * they hold at that moment.
     */
    public int primaryOffset;
    public int secondaryOffset;
    public int tertiaryOffset;

    /**
     * The given maps, list and array are stored as passed, without copying.
     */
    public ResultsState(boolean paired, String label, Map<String, AnnotatedName> annotations,
                        Map<String, String> fieldValues, int[] codonCounts, boolean trimmed, boolean split,
                        boolean reversed, boolean hasChains, String chainString, boolean sortedByLength,
                        Boolean optionalFlag, List<ChainKey> chainKeys, boolean hasLinker, int frameCount, int primaryOffset, int secondaryOffset, int tertiaryOffset) {
        this.paired = paired;
        this.label = label;
        this.annotations = annotations;
        this.fieldValues = fieldValues;
        this.codonCounts = codonCounts;
        this.trimmed = trimmed;
        this.split = split;
        this.reversed = reversed;
        this.hasChains = hasChains;
        this.chainString = chainString;
        this.sortedByLength = sortedByLength;
        this.optionalFlag = optionalFlag;
        this.chainKeys = chainKeys;
        this.hasLinker = hasLinker;
        this.frameCount = frameCount;
        this.primaryOffset = primaryOffset;
        this.secondaryOffset = secondaryOffset;
        this.tertiaryOffset = tertiaryOffset;
    }

    public void writeTo(GeneiousObjectOutputStream out) throws IOException {
        out.writeBoolean(paired);
        // label and chainString must be non-null, since writeUTF rejects null.
        out.writeUTF(label);
        out.writeIntArray(codonCounts);
        out.writeBoolean(trimmed);
        out.writeBoolean(split);
        out.writeBoolean(reversed);
        out.writeBoolean(hasChains);
        out.writeUTF(chainString);
        out.writeBoolean(sortedByLength);
        // The nullable flag is written as a presence boolean followed by the value only when
        // present, so null survives the round trip.
        out.writeBoolean(optionalFlag != null);
        if(optionalFlag != null) {
            out.writeBoolean(optionalFlag);
        }
        // Chain keys are stored as their toString text and rebuilt with ChainKey.parse, so parse
        // must accept what toString produces.
        out.writeInt(chainKeys.size());
        for(ChainKey chainKey: chainKeys) {
            out.writeUTF(chainKey.toString());
        }
        out.writeBoolean(hasLinker);
        // Each map's size precedes its entries so the reader knows how many follow; each
        // annotation writes its own encoding through AnnotatedName.writeTo.
        out.writeInt(annotations.size());
        for(Map.Entry<String, AnnotatedName> annotationEntry: annotations.entrySet()) {
            out.writeUTF(annotationEntry.getKey());
            annotationEntry.getValue().writeTo(out);
        }
        out.writeInt(fieldValues.size());
        for(Map.Entry<String, String> fieldEntry: fieldValues.entrySet()) {
            out.writeUTF(fieldEntry.getKey());
            out.writeUTF(fieldEntry.getValue());
        }
        out.writeInt(frameCount);
        out.writeInt(primaryOffset);
        out.writeInt(secondaryOffset);
        out.writeInt(tertiaryOffset);
    }
    /**
     * Reads in writeTo's order; a stream written in a different order misaligns every later value.
     */
    public ResultsState(GeneiousObjectInputStream in) throws IOException {
        paired = in.readBoolean();
        label = in.readUTF();
        codonCounts = in.readIntArray();
        trimmed = in.readBoolean();
        split = in.readBoolean();
        reversed = in.readBoolean();
        hasChains = in.readBoolean();
        chainString = in.readUTF();
        sortedByLength = in.readBoolean();
        if(in.readBoolean()) {
            optionalFlag = in.readBoolean();
        }
        else {
            optionalFlag = null;
        }
        int chainCount = in.readInt();
        chainKeys = new ArrayList<>(chainCount);
        for(int i = 0; i < chainCount; ++i) {
            chainKeys.add(ChainKey.parse(in.readUTF()));
        }
        hasLinker = in.readBoolean();
        int annotationCount = in.readInt();
        // LinkedHashMap keeps entries in the order they were written.
        annotations = new LinkedHashMap<>(annotationCount);
        for(int i = 0; i < annotationCount; ++i) {
            annotations.put(in.readUTF(), new AnnotatedName(in));
        }
        int fieldCount = in.readInt();
        fieldValues = new LinkedHashMap<>(fieldCount);
        for(int i = 0; i < fieldCount; ++i) {
            fieldValues.put(in.readUTF(), in.readUTF());
        }
        frameCount = in.readInt();
        primaryOffset = in.readInt();
        secondaryOffset = in.readInt();
        tertiaryOffset = in.readInt();
    }
}

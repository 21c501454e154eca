/*
 * Holds one annotator configuration and round-trips it through a Geneious object stream. writeTo
 * and the stream constructor must handle fields in exactly the same order: first the scalar
 * settings, then hasOverride as a presence flag plus value, then the feature map and the qualifier
 * map, each as a count followed by key/value pairs. Reordering or adding a field on only one side
 * misreads everything after it.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of parameters to use when running the annotator.
 */
public class AnnotatorSettings {
    boolean enabled;
    String name;
    Map<String, NextgenBiologicsAnnotator.AnnotationEntry> featureSettings;
    Map<String, String> qualifierSettings;
    int maxResults;
    boolean reverse;

    boolean trimmed;
    boolean ignoreGaps;

    boolean keepOriginal;

    boolean unique;
    boolean strict;
    /**
     * Optional; null when not set.
     */
    Boolean hasOverride;

    /**
     * Stores the two maps as given, without copying them, so later changes to those maps show
     * through here.
     */
    public AnnotatorSettings(boolean enabled, String name, Map<String, NextgenBiologicsAnnotator.AnnotationEntry> settings, Map<String, String> qualifierSettings,
                             int maxResults, boolean reverse, boolean trimmed, boolean ignoreGaps, boolean keepOriginal, boolean unique, boolean strict, Boolean hasOverride) {
        this.enabled = enabled;
        this.name = name;
        this.featureSettings = settings;
        this.qualifierSettings = qualifierSettings;
        this.maxResults = maxResults;
        this.reverse = reverse;
        this.trimmed = trimmed;
        this.ignoreGaps = ignoreGaps;
        this.keepOriginal = keepOriginal;
        this.unique = unique;
        this.strict = strict;
        this.hasOverride = hasOverride;
    }

    public void writeTo(GeneiousObjectOutputStream out) throws IOException {
        out.writeBoolean(enabled);
        out.writeUTF(name);
        out.writeInt(maxResults);
        out.writeBoolean(reverse);
        out.writeBoolean(trimmed);
        out.writeBoolean(ignoreGaps);
        out.writeBoolean(keepOriginal);
        out.writeBoolean(unique);
        out.writeBoolean(strict);
        // A presence flag comes first so null survives a round trip: null writes only false, while
        // TRUE writes true and then true.
        out.writeBoolean(hasOverride != null);
        if (hasOverride != null) {
            out.writeBoolean(hasOverride);
        }

        out.writeInt(featureSettings.size());
        for (Map.Entry<String, NextgenBiologicsAnnotator.AnnotationEntry> entry : featureSettings.entrySet()) {
            out.writeUTF(entry.getKey());
            // The key is written before the entry writes its own fields, the order the reading
            // constructor follows with new AnnotationEntry(in).
            entry.getValue().writeTo(out);
        }

        out.writeInt(qualifierSettings.size());
        for (Map.Entry<String, String> entry : qualifierSettings.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
    }

    public AnnotatorSettings(GeneiousObjectInputStream in) throws IOException {
        this.enabled = in.readBoolean();
        this.name = in.readUTF();
        this.maxResults = in.readInt();
        this.reverse = in.readBoolean();
        this.trimmed = in.readBoolean();
        this.ignoreGaps = in.readBoolean();
        this.keepOriginal = in.readBoolean();
        this.unique = in.readBoolean();
        this.strict = in.readBoolean();
        // A second boolean is read only when the presence flag is true, mirroring writeTo.
        if (in.readBoolean()) {
            this.hasOverride = in.readBoolean();
        } else {
            hasOverride = null;
        }

        int featureLength = in.readInt();
        // LinkedHashMap keeps the stream order, so writing the result again gives the same entry
        // order; a repeated key keeps its later value.
        this.featureSettings = new LinkedHashMap<String, NextgenBiologicsAnnotator.AnnotationEntry>(featureLength);

        for (int i = 0; i < featureLength; i++) {
            String key = in.readUTF();
            NextgenBiologicsAnnotator.AnnotationEntry value = new NextgenBiologicsAnnotator.AnnotationEntry(in);
            this.featureSettings.put(key, value);
        }

        int qualifierLength = in.readInt();
        this.qualifierSettings = new LinkedHashMap<String, String>(qualifierLength);
        for (int i = 0; i < qualifierLength; i++) {
            String key = in.readUTF();
            String value = in.readUTF();
            qualifierSettings.put(key, value);
        }
    }
}

/*
 * Holds one set of clustering options and converts it to and from a Geneious object stream. write
 * emits the fields in a fixed order, and the stream constructor reads them back in exactly that
 * order, so the two must always be changed together. Each list and map is preceded by its size,
 * and the nullable include flag is preceded by a presence boolean. All fields are final except
 * start, end and limit, which are public and can be changed after construction.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterSettings {
    final boolean aligned;
    final String name;
    final Map<String, ColumnOptions> settings;
    final Map<String, String> labels;
    final int[] indices;
    final boolean matchGene;
    final boolean matchAllele;
    final boolean matchHeavy;
    final boolean matchLight;
    final String separator;
    final boolean strict;
    /**
     * Three states: true, false or null. Null is kept distinct from false in the stream through a
     * separate presence flag.
     */
    final Boolean include;
    final List<ChainInfo> chains;
    final boolean reverse;
    final int width;
    /**
     * Unlike the other fields, start, end and limit are mutable, and whatever values they hold
     * when write is called are what get stored.
     */
    public int start;
    public int end;
    public int limit;

    public ClusterSettings(boolean aligned, String name, Map<String, ColumnOptions> settings, Map<String, String> labels, int[] indices, boolean matchGene, boolean matchAllele, boolean matchHeavy, boolean matchLight, String separator, boolean strict, Boolean include, List<ChainInfo> chains, boolean reverse, int width, int start, int end, int limit) {
        this.aligned = aligned;
        this.name = name;
        this.settings = settings;
        this.labels = labels;
        this.indices = indices;
        this.matchGene = matchGene;
        this.matchAllele = matchAllele;
        this.matchHeavy = matchHeavy;
        this.matchLight = matchLight;
        this.separator = separator;
        this.strict = strict;
        this.include = include;
        this.chains = chains;
        this.reverse = reverse;
        this.width = width;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    /**
     * The write order here is the read order of the stream constructor; inserting, removing or
     * reordering any field breaks reading of streams written the other way.
     */
    public void write(GeneiousObjectOutputStream stream) throws IOException {
        stream.writeBoolean(aligned);
        stream.writeUTF(name);
        stream.writeIntArray(indices);
        stream.writeBoolean(matchGene);
        stream.writeBoolean(matchAllele);
        stream.writeBoolean(matchHeavy);
        stream.writeBoolean(matchLight);
        stream.writeUTF(separator);
        stream.writeBoolean(strict);
        // Writes a presence flag first so the reader knows whether a value follows, e.g. null
        // writes just false, and Boolean.TRUE writes true then true.
        stream.writeBoolean(include != null);
        if (include != null) {
            stream.writeBoolean(include);
        }
        // Chains are stored as their toString text, so reading them back depends on
        // ChainInfo.parse accepting that exact text.
        stream.writeInt(chains.size());
        for (ChainInfo chain : chains) {
            stream.writeUTF(chain.toString());
        }
        stream.writeBoolean(reverse);
        // Entries are written in the map's iteration order, and each ColumnOptions writes itself;
        // the reader restores them through the ColumnOptions stream constructor in the same
        // position.
        stream.writeInt(settings.size());
        for (Map.Entry<String, ColumnOptions> mEntry : settings.entrySet()) {
            stream.writeUTF(mEntry.getKey());
            mEntry.getValue().write(stream);
        }
        stream.writeInt(labels.size());
        for (Map.Entry<String, String> mEntry: labels.entrySet()) {
            stream.writeUTF(mEntry.getKey());
            stream.writeUTF(mEntry.getValue());
        }
        stream.writeInt(width);
        stream.writeInt(start);
        stream.writeInt(end);
        stream.writeInt(limit);
    }

    /**
     * Mirrors write field for field. A stream whose layout differs from write's order will misread
     * every later field rather than fail at the point of difference.
     */
    public ClusterSettings(GeneiousObjectInputStream stream) throws IOException {
        aligned = stream.readBoolean();
        name = stream.readUTF();
        indices = stream.readIntArray();
        matchGene = stream.readBoolean();
        matchAllele = stream.readBoolean();
        matchHeavy = stream.readBoolean();
        matchLight = stream.readBoolean();
        separator = stream.readUTF();
        strict = stream.readBoolean();
        // Only reads the value when the presence flag is true, so a stored null comes back as null
        // rather than false.
        boolean hasInclude = stream.readBoolean();
        if (hasInclude) {
            include = stream.readBoolean();
        } else {
            include = null;
        }
        int chainsSize = stream.readInt();
        chains = new ArrayList<ChainInfo>(chainsSize);
        for (int i = 0; i < chainsSize; i++) {
            chains.add(ChainInfo.parse(stream.readUTF()));
        }
        reverse = stream.readBoolean();
        int settingsSize = stream.readInt();
        // A LinkedHashMap keeps entries in stream order, which is the order write iterated them.
        settings = new LinkedHashMap<String, ColumnOptions>(settingsSize);
        for (int i = 0; i < settingsSize; i++) {
            settings.put(stream.readUTF(), new ColumnOptions(stream));
        }
        int labelsSize = stream.readInt();
        labels = new LinkedHashMap<String, String>(labelsSize);
        for (int i = 0; i < labelsSize; i++) {
            labels.put(stream.readUTF(), stream.readUTF());
        }
        // These four ints come last, matching the tail of write.
        width = stream.readInt();
        start = stream.readInt();
        end = stream.readInt();
        limit = stream.readInt();
    }
}

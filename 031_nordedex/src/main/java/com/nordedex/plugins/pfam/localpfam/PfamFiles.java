/*
 * Keeps a static registry of the known Pfam files under display names. Each accessor fills it
 * through registerAll the first time it finds the map empty. The fileNames list mirrors the
 * registrations in order, while the map gives lookup by display name. getQueryFields, which does
 * not use the registry, turns a set of selected file names into the fields a search may use.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.pfam.document.PfamAAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PfamFiles {

    /**
     * A HashMap, so getNames and the lookups that scan entries do not follow registration order;
     * fileNames keeps that order.
     */
    private static final Map<String, PfamFile> files = new HashMap<String, PfamFile>();
    private static final List<String> fileNames = new ArrayList<String>();

    /**
     * Reverse lookup by linear scan: "Pfam-B.gz" gives "Pfam B", and an unknown name gives null.
     */
    public static String getNameForFile(String fileName) {
        if(files.isEmpty()) {
            registerAll();
        }
        for(Map.Entry<String, PfamFile> entry : files.entrySet()) {
            if(entry.getValue().getFileName().equals(fileName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The map is keyed by display name, so a key such as "Pfam B" is expected here; "Pfam-B.gz"
     * returns null.
     */
    public static PfamFile getFile(String fileName) {
        if(files.isEmpty()) {
            registerAll();
        }
        return files.get(fileName);
    }

    /**
     * Reusing a display name would replace the map entry but add a second entry to fileNames.
     */
    private static void register(String displayableName, PfamFile file) {
        fileNames.add(file.getFileName());
        files.put(displayableName, file);
    }

    private static void registerAll() {
        register("Clans", new ClanFile());
        // The seed and full Pfam-A files differ only in file name; each anonymous subclass
        // supplies Pfam-A sequence documents.
        register("Pfam-A (Seed)", new PfamAFile("Pfam-A.seed.gz") {
            @Override
            public PfamAlignmentSequenceDocument createAlignmentSequenceDocument(String modelName, String trimmedLine, String cigarString, int start, int end) {
                return new PfamAAlignmentSequenceDocument(modelName, trimmedLine, cigarString, start, end);
            }
        });
        register("Pfam B", new PfamBFile());
        register("swisspfam.gz", new SwisspfamFile());
        register("Pfam-A (Full)", new PfamAFile("Pfam-A.full.gz") {
            @Override
            public PfamAlignmentSequenceDocument createAlignmentSequenceDocument(String modelName, String trimmedLine, String cigarString, int start, int end) {
                return new PfamAAlignmentSequenceDocument(modelName, trimmedLine, cigarString, start, end);
            }
        });
    }

    /**
     * Returns the map's live key set, not a copy.
     */
    public static Set getNames() {
        if(files.isEmpty()) {
            registerAll();
        }
        return files.keySet();
    }

    public static PfamFile findByFileName(String name) {
        if(files.isEmpty()) {
            registerAll();
        }
        for(PfamFile file : files.values()) {
            if(file.fileName.equals(name)) return file;
        }
        return null;
    }

    public static List getFileNames() {
        if(files.isEmpty()) {
            registerAll();
        }
        // Returns the internal list itself, so changes made by a caller affect the registry.
        return fileNames;
    }

    /**
     * Example: {"Pfam-C.gz"} gives header, reference, member and ALL fields; {"Pfam-B.gz"} gives
     * header, reference, summary and ALL fields; an empty set gives only ALL.
     */
    public static QueryField[] getQueryFields(Set fileNames) {
        Set<QueryField> queryFields = new HashSet<QueryField>();
        Condition[] conditions = new Condition[] {Condition.EQUAL, Condition.CONTAINS, Condition.BEGINS_WITH, Condition.ENDS_WITH};
        if(fileNames.size() > 0) {
            for(DocumentField f : PfamFields.headerFields) {
                queryFields.add(new QueryField(f, conditions));
            }
            for(DocumentField f : PfamFields.referenceFields) {
                queryFields.add(new QueryField(f, conditions));
            }
        }
        // Summary fields need at least one selected file other than "Pfam-C.gz", so the threshold
        // rises by one when Pfam-C is selected.
        int minNumberOfFiles = fileNames.contains("Pfam-C.gz") ? 1 : 0;
        if(fileNames.size() > minNumberOfFiles) {
            for(DocumentField f : PfamFields.summaryFields) {
                queryFields.add(new QueryField(f, conditions));
            }
        }
        if(fileNames.contains("Pfam-C.gz")) {
            for(DocumentField f : PfamFields.memberFields) {
                queryFields.add(new QueryField(f, conditions));
            }
        }

        // A contains-only search over all fields is always offered, whatever is selected.
        queryFields.add(new QueryField(DocumentField.ALL, new Condition[]{Condition.CONTAINS}));
        return queryFields.toArray(new QueryField[0]);
    }

}

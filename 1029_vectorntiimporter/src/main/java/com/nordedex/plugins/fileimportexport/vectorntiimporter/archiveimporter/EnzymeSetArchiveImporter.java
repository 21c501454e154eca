/*
 * Sets up the base importer for the "EnzData" directory, ".enz" files and the "ESList" table, but
 * replaces its per-file database callback with one aggregating callback, so nothing is stored
 * while the files are read. Once every file has been read, afterImport takes the aggregated
 * document, groups its members with the table index, wraps each group in a new document and writes
 * each one through the base class's database callback. enzymeCallback is the shared state between
 * the file stage and afterImport.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports a Vector NTI restriction enzyme archive, then splits the aggregated enzyme set into one set per group
 * listed in the archive's enzyme set table. Enzymes that are in no group go into a set named after the imported document.
 */
class EnzymeSetArchiveImporter extends ArchiveImporterBase {
    /**
     * One instance for the life of the importer; every file adds to it, and afterImport reads the
     * combined result from it.
     */
    private final EnzymeAggregatingCallback enzymeCallback = new EnzymeAggregatingCallback();

    EnzymeSetArchiveImporter(String base, WritableDatabaseService database) throws DocumentOperationException {
        super(base, database, "EnzData", "Enzymes", new EnzymeArchiveImporter(), "ESList", ".enz");
    }

    @Override
    protected DocumentFileImporter.ImportCallback createImportCallback() {
        // Because this returns the aggregator, the base class's file loop only collects documents
        // and writes none.
        return enzymeCallback;
    }

    @Override
    protected void afterImport(ProgressListener progressListener) throws DocumentOperationException {
        try {

            List<AnnotatedPluginDocument> allEnzymes = buildGroupDocuments(enzymeCallback.getAggregatedDocument());

            // Splits this stage's progress equally among the group documents.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, allEnzymes.size());

            for (AnnotatedPluginDocument document : allEnzymes) {
                compositeProgress.beginSubtask();
                // The super call is needed here: calling the overridden method would return the
                // aggregator again and nothing would reach the database; a new database callback
                // and table index are made for each document.
                super.createImportCallback().addDocument(document, compositeProgress);
            }

        } catch (DocumentImportException e) {
            // Turned into the type that the base class catches and adds to importErrors.
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    private List<AnnotatedPluginDocument> buildGroupDocuments(AnnotatedPluginDocument enzymeDocument) throws DocumentOperationException {

        // Assumes the aggregated document wraps an EnzymeSetDocument; any other type causes a
        // ClassCastException.
        EnzymeSet enzymes = ((EnzymeSetDocument)enzymeDocument.getDocument()).a();
        
        Map<String, List<m>> groups = groupEnzymesByTarget(enzymeDocument, enzymes);

        return createGroupDocuments(groups);
    }

    private List<AnnotatedPluginDocument> createGroupDocuments(Map<String, List<m>> groups) {
        List<AnnotatedPluginDocument> groupDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (Map.Entry<String, List<m>> entry : groups.entrySet()) {
            // Makes one document per group, named after the group key; the HashSet drops repeated
            // members, and the order of the documents follows the HashMap's iteration order.
            groupDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(new HashSet<m>(entry.getValue()), entry.getKey())));
        }
        return groupDocuments;
    }

    private Map<String, List<m>> groupEnzymesByTarget(AnnotatedPluginDocument enzymeDocument, EnzymeSet enzymes) {
        Map<String, List<m>> groups = new HashMap<String, List<m>>();
        for (m enzyme : enzymes) {
            // The table is read again for each member. For example, if the table maps "GroupA" to
            // ["X", "Y"], a member whose a() is "X" goes to "GroupA".
            String group = createTableIndex().findKeyForValue(enzyme.a());

            if (group == null) {
                // A member missing from every group, such as one whose a() is "Z" in the example
                // above, goes into a group named after the aggregated document.
                group = enzymeDocument.getName();
            }
            
            getOrCreateGroup(groups, group).add(enzyme);
        }
        return groups;
    }

    private static List<m> getOrCreateGroup(Map<String, List<m>> groups, String group) {
        // The first lookup for a key creates and stores its list, and later lookups return that
        // same list.
        List<m> groupEnzymes = groups.get(group);
        if (groupEnzymes == null) {
            groupEnzymes = new ArrayList<m>();
            groups.put(group, groupEnzymes);
        }
        return groupEnzymes;
    }
}

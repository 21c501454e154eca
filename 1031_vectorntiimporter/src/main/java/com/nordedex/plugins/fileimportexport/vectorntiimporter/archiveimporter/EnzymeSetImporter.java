/*
 * Splits one imported enzyme set into several enzyme set documents, one per group name. The
 * getImportCallback override sends the superclass's import into an aggregating callback.
 * importDocuments then takes that callback's single result and groups its enzymes by getGroupName
 * of each enzyme's name. Each group is wrapped in a new EnzymeSetDocument and handed to the
 * superclass's own callback. importDocuments therefore relies on the aggregating callback already
 * holding the imported document.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Imports groups of enzymes in separate folders in the archive
 *
 *
 */
class EnzymeSetImporter extends ArchiveFolderImporter {

    /**
     * Shared by two methods: getImportCallback lets the superclass's import fill it, and
     * importDocuments reads its result afterwards.
     */
    private final EnzymeAggregatingCallback callback = new EnzymeAggregatingCallback();

    EnzymeSetImporter(String databaseName, WritableDatabaseService databaseService) throws DocumentOperationException {
        super(databaseName, databaseService, "EnzData", "Enzymes", new EnzymeArchiveImporter(), "ESList", ".enz");
    }

    @Override
    protected DocumentFileImporter.ImportCallback getImportCallback() {
        return callback;
    }

    @Override
    protected void importDocuments() throws DocumentOperationException {
        try {
            // splitEnzymeDocument casts the aggregated document to EnzymeSetDocument, so the
            // result must hold that type. Output order follows HashMap iteration, not the order of
            // the enzymes.
            for (AnnotatedPluginDocument document : splitEnzymeDocument(callback.getResult())) {
                // super.getImportCallback() bypasses this class's override, so the split documents
                // reach the superclass's callback rather than going back into the aggregator.
                super.getImportCallback().addDocument(document);
            }
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    private List<AnnotatedPluginDocument> splitEnzymeDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        return toEnzymeSetDocuments(groupEnzymesByName(document, ((EnzymeSetDocument)document.getDocument()).enzymes()));
    }

    private List<AnnotatedPluginDocument> toEnzymeSetDocuments(Map<String, List<RestrictionEnzyme>> groupedEnzymeSets) {
        List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
        for (Map.Entry<String, List<RestrictionEnzyme>> entry : groupedEnzymeSets.entrySet()) {
            // Copying into a HashSet merges enzymes that are equal by their equals method, and the
            // map key becomes the new set's name.
            list.add(DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(new HashSet<RestrictionEnzyme>(entry.getValue()), entry.getKey())));
        }

        return list;
    }

    private Map<String, List<RestrictionEnzyme>> groupEnzymesByName(AnnotatedPluginDocument annotatedPluginDocument, EnzymeSet enzymeSet) {
        Map<String, List<RestrictionEnzyme>> map = new HashMap<String, List<RestrictionEnzyme>>();

        for(Iterator<RestrictionEnzyme> iterator = enzymeSet.iterator(); iterator.hasNext();) {
            RestrictionEnzyme enzyme = iterator.next();
            String prefix = getGroupName(enzyme.getName());
            // Enzymes with no group name fall back to the source document's name. For example,
            // group names "A", null and "A" in a document named "All" yield group "A" with two
            // enzymes and group "All" with one.
            getOrCreateGroup(map, prefix != null ? prefix : annotatedPluginDocument.getName()).add(enzyme);
        }

        return map;
    }

    private static List<RestrictionEnzyme> getOrCreateGroup(Map<String,List<RestrictionEnzyme>> allGroups, String groupName) {
        List<RestrictionEnzyme> newGroup = allGroups.get(groupName);
        // The list is created and stored on the first use of a name, so later enzymes with the
        // same name append to it.
        if(newGroup == null) {
            newGroup = new ArrayList<RestrictionEnzyme>();
            allGroups.put(groupName, newGroup);
        }
        return newGroup;
    }
}

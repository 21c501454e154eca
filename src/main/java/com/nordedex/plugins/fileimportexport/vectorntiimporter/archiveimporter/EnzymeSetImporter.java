/*
 * Imports an archive folder of enzymes and regroups them into group documents.
 * createImportCallback returns one shared aggregating callback, so every record in the folder
 * collects in one place. afterImport builds the combined enzyme document from that callback and
 * groups its enzymes by lookup, adding a group named after the combined set. It then passes each
 * group document to a fresh callback from the superclass.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class EnzymeSetImporter extends ArchiveFolderImporter {

    /**
     * One instance for the importer's whole life, so enzymes from all files land in the same
     * aggregate.
     */
    private final EnzymeAggregatingCallback aggregatingCallback = new EnzymeAggregatingCallback();

    EnzymeSetImporter(String zipFileName, WritableDatabaseService database) throws DocumentOperationException {
        super(zipFileName, database, "EnzData", "Enzymes", new EnzymeArchiveImporter(), "ESList", ".enz");
    }

    @Override
    protected DocumentFileImporter.ImportCallback createImportCallback() {
        return aggregatingCallback;
    }

    @Override
    protected void afterImport(ProgressListener progress) throws DocumentOperationException {
        try {
            AnnotatedPluginDocument mainSet = aggregatingCallback.buildEnzymeDocument();
            List<AnnotatedPluginDocument> groupDocs = collectDocuments(mainSet);

            // Progress is split into one subtask per group document.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, groupDocs.size());
            for (AnnotatedPluginDocument groupDoc : groupDocs) {
                compositeProgress.beginSubtask();
                // The superclass callback is used, not the aggregating one, so group documents are
                // not fed back into the aggregate.
                DocumentFileImporter.ImportCallback wrapped = super.createImportCallback();
                wrapped.addDocument(groupDoc, compositeProgress);
            }
        } catch (DocumentImportException ex) {
            // Converted to match afterImport's declared exception type.
            throw new DocumentOperationException(ex.getMessage(), ex);
        }
    }

    private List<AnnotatedPluginDocument> collectDocuments(AnnotatedPluginDocument mainSet) throws DocumentOperationException {
        EnzymeSetDocument doc = (EnzymeSetDocument) mainSet.getDocument();
        Map<String,List<RestrictionEnzyme>> enzymeMap = groupEnzymesByName(mainSet, doc.a());

        return wrapGroupsAsDocuments(enzymeMap);
    }

    private List<AnnotatedPluginDocument> wrapGroupsAsDocuments(Map<String, List<RestrictionEnzyme>> enzymeMap) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for (Map.Entry<String, List<RestrictionEnzyme>> entry : enzymeMap.entrySet()) {
            // The HashSet drops enzymes that are equal within a group, and the map key becomes the
            // document's name.
            EnzymeSetDocument doc = new EnzymeSetDocument(new HashSet<RestrictionEnzyme>(entry.getValue()), entry.getKey());
            documents.add(DocumentUtilities.createAnnotatedPluginDocument(doc));
        }
        return documents;
    }

    /**
     * Every enzyme goes into the group named after mainSet and also into each group the lookup
     * returns; an enzyme listed under groups A and B in a set named "Enzymes" appears in A, B and
     * Enzymes.
     */
    private Map<String, List<RestrictionEnzyme>> groupEnzymesByName(AnnotatedPluginDocument mainSet, EnzymeSet enzymes) {
        Map<String, List<RestrictionEnzyme>> enzymeMap = new HashMap<String, List<RestrictionEnzyme>>();
        for (Iterator iterator = enzymes.iterator(); iterator.hasNext();) {
            RestrictionEnzyme enzyme = (RestrictionEnzyme) iterator.next();
            EnzymeGroupIndex enzymeNameGroupMap = createDatabaseTable();
            // An empty result leaves the enzyme only in the main set's group.
            Collection<String> groups = enzymeNameGroupMap.getGroupMembers(enzyme.a());
            if (groups.size() > 0) {
                for (String group : groups) {
                    List<RestrictionEnzyme> group1 = getOrCreateGroup(enzymeMap, group);
                    group1.add(enzyme);
                }
            }
            getOrCreateGroup(enzymeMap, mainSet.getName()).add(enzyme);
        }
        return enzymeMap;
    }

    /**
     * Groups are created only when an enzyme is about to be added, so the map never holds an empty
     * group.
     */
    private static List<RestrictionEnzyme> getOrCreateGroup(Map<String, List<RestrictionEnzyme>> enzymeMap, String group) {
        List<RestrictionEnzyme> group1 = enzymeMap.get(group);
        if (group1 == null) {
            group1 = new ArrayList<RestrictionEnzyme>();
            enzymeMap.put(group, group1);
        }
        EnzymeSet.addEnzymesToCustomVNTISet(group1);
        return group1;
    }
}

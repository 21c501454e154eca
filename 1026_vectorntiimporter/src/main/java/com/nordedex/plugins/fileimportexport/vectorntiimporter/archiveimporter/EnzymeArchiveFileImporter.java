package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.RestrictionEnzymeDuplicationHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * An importer for the enzymes folder of Vector NTI archive files.
 */
class EnzymeArchiveFileImporter extends ArchiveFolderImport
{
    /**
     * One callback instance is kept so that every file's enzymes land in the same place, and
     * finishImport reads them back from it.
     */
    private final EnzymeAggregatingCallback aggregatingCallback = new EnzymeAggregatingCallback();

    /**
     * Creates a new importer for the enzymes folder.
     * @param root The root directory of a Vector NTI archive.
     * @param database The database to import documents into.
     * @throws DocumentImportException If the importer cannot be created.
     *
     */
    EnzymeArchiveFileImporter(File root, WritableDatabaseService database) throws DocumentImportException
    {
        // The last two arguments name the subset table, Tables/ESList.vdb, and the extension of
        // the files imported from the EnzData folder.
        super(root, database, "EnzData", "Enzymes", new EnzymeArchiveImporter(), "ESList", ".enz");
    }

    /**
     * This enzyme importer aggregates all enzymes in all files
     * and only adds them once they all are parsed.
     *
     */
    @Override
    public DocumentFileImporter.ImportCallback getImportCallback() {
        //use our aggregating callback to keep all enzymes in memory.
        //see the function finishImport() below for
        //what we do with these enzymes once they have all been aggregated
        return aggregatingCallback;
    }

    @Override
    public void finishImport(ProgressListener progressListener) throws DocumentImportException {

        try {
            // Every enzyme from every file is gathered into the single aggregated document before
            // any set document is built.
            List<AnnotatedPluginDocument> enzymeSets = buildDocuments(aggregatingCallback.getAggregatedDocument());

            // Each enzyme set document gets one equal share of the progress.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener,enzymeSets.size());

            //add our enzyme sets to the callback
            for(AnnotatedPluginDocument document : enzymeSets)
            {
                compositeProgressListener.beginSubtask();
                // The parent's callback is used here because this class's own getImportCallback
                // returns the aggregating callback, which would only collect the documents again.
                super.getImportCallback().addDocument(document,compositeProgressListener);
            }

        } catch (DocumentOperationException e) {
            // The failure is rethrown as an import exception; startImport records it as a warning
            // and does not abort the import.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    
    private List<AnnotatedPluginDocument> buildDocuments(AnnotatedPluginDocument enzymes) throws DocumentOperationException
    {
        // The cast requires the aggregated document to hold an EnzymeSetDocument.
        EnzymeSetDocument enzymeDoc = (EnzymeSetDocument) enzymes.getDocument();
        Map<String, List<RestrictionEnzyme>> enzymeMap = buildEnzymeMap(enzymes, enzymeDoc.getEnzymeSet());

        return duplicateEnzymeEntries(enzymeMap);
    }

    /**
     * Hands the enzyme lists to the duplication handler to create the enzyme set documents.
     *
     * @param enzymeMap - a map of enzyme set names to lists of enzymes that may have duplicates.
     * @return A list of documents representing the enzyme sets.
     */
    private List<AnnotatedPluginDocument> duplicateEnzymeEntries(Map<String, List<RestrictionEnzyme>> enzymeMap) {

        // Enzymes listed under more than one set are handed over as they are, and the handler
        // deals with the duplicates.
        return RestrictionEnzymeDuplicationHandler.createEnzymeSetDocuments(enzymeMap);
    }

    /**
     * Creates a map from enzyme set names to enzyme lists. Each list in the map
     * contains all the enzymes for a single set.
     * @param enzymeDoc The document holding all enzymes; its name is used for the set of all enzymes.
     * @param enzymeSet An enzyme set.
     * @return A map from names to enzyme lists.
     */
    private Map<String, List<RestrictionEnzyme>> buildEnzymeMap(AnnotatedPluginDocument enzymeDoc, EnzymeSet enzymeSet) {
        Map<String, List<RestrictionEnzyme>> enzymeMap = new HashMap<String, List<RestrictionEnzyme>>();
        Iterator<RestrictionEnzyme> i = enzymeSet.iterator();
        while (i.hasNext()) {
            RestrictionEnzyme enzyme = i.next();
            // A new subset index is made for every enzyme, so the table file is opened once per
            // enzyme.
            SubsetIndex subsetIndex = createSubsetIndex();
            Collection<String> groups = subsetIndex.getSubsetNames(enzyme.getEnzymeName());
            // Enzymes that belong to no named subset are still added below, to the set named after
            // the document.
            if (groups.size() > 0) {
                for (String str : groups) {
                    List<RestrictionEnzyme> enzymesInSet = getOrCreateEnzymeList(enzymeMap, str);
                    enzymesInSet.add(enzyme);
                }
            }
            // Every enzyme is added to the set named after the aggregated document, whatever its
            // subsets, so that set always holds the full list.
            List<RestrictionEnzyme> uncategorizedEnzymes = getOrCreateEnzymeList(enzymeMap, enzymeDoc.getName());
            uncategorizedEnzymes.add(enzyme);
        }
        return enzymeMap;
    }

    /**
     * Returns the enzyme list stored under a name, creating and storing an empty one if there is none.
     * @param enzymeMap A map of enzyme lists.
     * @param name The name of the enzyme set.
     */

    private static List<RestrictionEnzyme> getOrCreateEnzymeList(Map<String, List<RestrictionEnzyme>> enzymeMap, String name) {
        List<RestrictionEnzyme> enzymeList = enzymeMap.get(name);
        if (enzymeList == null) {
            enzymeList = new ArrayList<RestrictionEnzyme>();
            enzymeMap.put(name, enzymeList);
        }
        // This call runs on every lookup, not only when a new list is first created.
        EnzymeSet.addEnzymesToCustomVNTISet(enzymeList);
        return enzymeList;
    }
}

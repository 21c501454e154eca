/*
 * Widens the selection with related documents and then runs the inherited export on the result.
 * Its options dialog asks whether to add descendants, parents and inactively linked documents.
 * performOperation gathers URNs through RelationResolver, which follows operation records through
 * parent documents or output documents recursively. It then resolves the URNs to documents and
 * passes them to the superclass export.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.Log;

public class ExportDocumentsWithRelationsOperation extends ExportDocumentsOperation {

    @Override
    public String getUniqueId() {
        return "ExportDocumentsWithRelations";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // When one document is selected, the dialog label names it; a larger selection gets a
        // generic label.
        return new ExportOptions(documents.length == 1 ? documents[0].getName() : null);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        ExportOptions exportOptions = (ExportOptions) options;
        // The casts assume the options object was built by getOptions above.
        boolean inactive = (Boolean) exportOptions.inactiveOption.getValue();
        Boolean descendants = (Boolean) exportOptions.descendantsOption.getValue();
        Boolean parents = (Boolean) exportOptions.parentsOption.getValue();

        // A set, so a document reached by several paths, or both selected and related, is exported
        // only once.
        Set<URN> urns = new HashSet<URN>();
        RelationResolver resolver = new RelationResolver();
        for (AnnotatedPluginDocument document : documents) {
            URN urn = document.getURN();
            urns.add(urn);
            // For example, selecting A whose operation record produced B and C, with descendants
            // on, adds B, C and their own descendants to A.
            if(descendants) {
                urns.addAll(resolver.getDescendants(urn, inactive));
            }
            if(parents) {
                urns.addAll(resolver.getParents(urn, inactive));
            }
        }
        List<AnnotatedPluginDocument> docs = collectDocuments(urns);
        // Options are passed as null because the inherited operation asks the chosen exporter for
        // its own options instead.
        return super.performOperation(docs.toArray(new AnnotatedPluginDocument[docs.size()]), progressListener, null);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        String actionName = "With Parents/Descendants...";
        String description = "Exports the selected documents, optionally including all parents and/or descendants";
        if(Geneious.isHeadless()) {
            return new GeneiousActionOptions(actionName, description);
        }
        // Placed just after the plain export action in the Export menu.
        return new GeneiousActionOptions(actionName, description)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.11);
    }

    /**
     * Looks up each URN as a document; the result follows the collection's iteration order, which
     * is unordered for the HashSet passed in.
     */
    static List<AnnotatedPluginDocument> collectDocuments(Collection<URN> urns) {
        List<AnnotatedPluginDocument> docs = new NullIgnoringList<AnnotatedPluginDocument>();
        for (URN urn : urns) {
            docs.add(DocumentUtilities.getDocumentByURN(urn));
        }
        return new ArrayList<AnnotatedPluginDocument>(docs);
    }

    static class RelationResolver {
        /**
         * When recursive is false, a document's parents are followed only if it is still among its
         * parent record's active outputs; when true, every recorded parent is followed.
         */
        Set<URN> getParents(URN document, boolean recursive) {
            Log.info("getting parents for "+document);
            AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(document);
            // A URN that no longer resolves to a document contributes no parents.
            if(apd == null) {
                return Collections.emptySet();
            }
            Set<URN> returnValue = new HashSet<URN>();

            URN parentRecordUrn = apd.getParentOperationRecord();
            if(parentRecordUrn == null) {
                return Collections.emptySet();
            } else {
                OperationRecordDocument parentRecord = getOperationRecord(parentRecordUrn);
                if(recursive || parentRecord.getActiveOutputDocuments().contains(apd.getURN())) {
                    List<URN> parentDocuments = parentRecord.getParentDocuments();
                    for (URN parent : parentDocuments) {
                        returnValue.add(parent);
                        // Adds each parent's own parents, so the result holds all ancestors; for
                        // example, C made from B, which was made from A, gives {B, A} for C.
                        returnValue.addAll(getParents(parent, recursive));
                    }
                }
            }
            return returnValue;
        }

        Set<URN> getDescendants(URN urn, boolean recursive) {
            // A URN that no longer resolves to a document contributes no descendants.
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
            if(document == null) {
                return Collections.emptySet();
            }
            List<URN> descendantRecordUrns = document.getDescendantOperationRecords();
            if(descendantRecordUrns.isEmpty()) {
                return Collections.emptySet();
            } else {
                Set<URN> returnValue = new HashSet<URN>();
                for (URN operationRecordUrn : descendantRecordUrns) {
                    OperationRecordDocument operationRecordDocument = getOperationRecord(operationRecordUrn);
                    // With recursive set, every recorded output is followed; otherwise only
                    // outputs that are still actively linked.
                    Collection<URN> children = recursive ?
                            operationRecordDocument.getOutputDocuments() : operationRecordDocument.getActiveOutputDocuments();
                    for (URN child : children) {
                        // Null entries in the output list are skipped.
                        if(child == null) {
                            continue;
                        }
                        returnValue.add(child);
                        returnValue.addAll(getDescendants(child, recursive));
                    }
                }
                return returnValue;
            }
        }

        OperationRecordDocument getOperationRecord(URN urn) {
            try {
                // The checked DocumentOperationException is rethrown unchecked, so the recursive
                // helpers need not declare it.
                return (OperationRecordDocument) DocumentUtilities.getDocumentByURN(urn).getDocument();
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class ExportOptions extends Options {
        private final Options.BooleanOption descendantsOption;
        private final BooleanOption parentsOption;
        private final BooleanOption inactiveOption;

        ExportOptions(String ifSelectionIsSingleDocumentName) {
            addLabel(ifSelectionIsSingleDocumentName == null ? "Include:" : "Exporting "+ifSelectionIsSingleDocumentName+". Also include:");
            descendantsOption = addBooleanOption("descendants", "Descendants", true);
            parentsOption = addBooleanOption("parents", "Parents", true);
            inactiveOption = addBooleanOption("inactive", "Inactively linked documents", true);
            // While disabled, the inactive option reads as false, so it has no effect when neither
            // direction is chosen.
            inactiveOption.setDisabledValue(false);
            updateInactiveOptionEnabled();

            // Recomputes the enabled state whenever any option changes, not only the two direction
            // options.
            addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    updateInactiveOptionEnabled();
                }
            });
        }

        private void updateInactiveOptionEnabled() {
            // Inactive links matter only if parents or descendants are being followed.
            inactiveOption.setEnabled((Boolean) descendantsOption.getValue() || (Boolean) parentsOption.getValue());
        }
    }
}

/*
 * Extends the plain document export so that the exported set can also take in documents linked
 * through operation records. Its options let the user include descendants, parents and inactively
 * linked documents, with the inactive choice enabled only while one of the other two is on.
 * performOperation gathers the URNs of the selection plus, through RelationFinder, the documents
 * reachable up or down the operation-record graph. It resolves them to documents and hands them to
 * the parent export, which then runs its usual chooser and exporter steps.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.common.logging.ActivityLog;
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * An operation that lets the user choose to include descendant and/or parents in the documents to be exported
 */
public class ExportDocumentsWithRelationsOperation extends ExportDocumentsOperation {
    @Override
    public String getUniqueId() {
        return "ExportDocumentsWithRelations";
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // A single document is named in the options label; for several documents the label reads
        // just "Include:".
        String single = documents.length == 1 ? documents[0].getName() : null;
        return new ExportOptions(single);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] adocuments, ProgressListener progressListener, Options o) throws DocumentOperationException {
        // The cast relies on getOptions having supplied an ExportOptions; the Boolean values are
        // unboxed in the tests below.
        ExportOptions options = (ExportOptions)o;
        boolean includeInactive = (Boolean)options.inactiveOption.getValue();
        Boolean includeDescendants = (Boolean)options.descendantsOption.getValue();
        Boolean includeParents = (Boolean)options.parentsOption.getValue();
        // A set, so a document reached from several selected documents, or both selected and
        // reached as a relative, is exported once; its iteration order, and so the export order,
        // is not the selection order.
        Set<URN> urns = new HashSet<URN>();
        RelationFinder relationFinder = new RelationFinder();
        for (AnnotatedPluginDocument document : adocuments) {
            URN urn = document.getURN();
            urns.add(urn);
            if(includeDescendants) {
                // The finders start from urn without adding it themselves, which is why it is
                // added above whatever the options.
                urns.addAll(relationFinder.getDescendants(urn, includeInactive));
            }
            if(includeParents) {
                urns.addAll(relationFinder.getParents(urn, includeInactive));
            }
        }

        List<AnnotatedPluginDocument> documents = collectDocuments(urns);
        // The parent never reads its Options argument, so null is passed; it still runs its own
        // chooser and exporter dialogs for the gathered documents.
        return super.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), progressListener, null);
    }

    private static class ExportOptions extends Options {
        private final BooleanOption descendantsOption;
        private final BooleanOption parentsOption;
        private final BooleanOption inactiveOption;

        ExportOptions(String documentName) {
            addLabel(documentName == null ? "Include:" : ("Exporting " + documentName + ". Also include:"));
            // All three options start on, so by default both directions and inactive links are
            // included.
            descendantsOption = addBooleanOption("descendants", "Descendants", true);

            parentsOption = addBooleanOption("parents", "Parents", true);

            inactiveOption = addBooleanOption("inactive", "Inactively linked documents", true);

            // While disabled, the inactive option gives false, so includeInactive is false
            // whenever neither relation is chosen.
            inactiveOption.setDisabledValue(false);
            // Called once here so the enabled state matches the defaults, then again on every
            // change to the options.
            updateInactiveEnabled();
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    updateInactiveEnabled();
                }
            });
        }

        private void updateInactiveEnabled() {
            inactiveOption.setEnabled((Boolean) descendantsOption.getValue() || (Boolean) parentsOption.getValue());
        }
    }

    static List<AnnotatedPluginDocument> collectDocuments(Collection<URN> urns) {
        // getDocumentByURN can give null, as the finders' own checks show; the docs are gathered
        // in a NullIgnoringList and copied to a plain ArrayList for return.
        List<AnnotatedPluginDocument> docs = new NullIgnoringList<AnnotatedPluginDocument>();
        for (URN urn : urns) {
            docs.add(DocumentUtilities.getDocumentByURN(urn));
        }
        return new ArrayList<AnnotatedPluginDocument>(docs);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions options;
        String name = "With Parents/Descendants...";
        String description = "Exports the selected documents, optionally including all parents and/or descendants";
        if(Geneious.isHeadless()) {
            options = new GeneiousActionOptions(name, description);
        }
        else {
            // Placed in the Export menu at 0.11, just after the plain export at 0.1; headless runs
            // get no menu location.
            options = new GeneiousActionOptions(name, description).setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.11);;
        }
        return options;
    }

    /**
     * Walks the operation-record graph from one URN into one LinkedHashSet; Set.add returning
     * false for a URN already seen is what stops revisits and loops.
     */
    static class RelationFinder {
        Set<URN> getParents(URN urn, boolean includeInactive) {
            Set<URN> results = new LinkedHashSet<URN>();
            collectParents(results, urn, includeInactive);
            return results;
        }

        private void collectParents(Set<URN> results, URN documentUrn, boolean includeInactive) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(documentUrn);
            if(document == null) {
                return;
            }
            ActivityLog.log("getting parents for " + documentUrn + ": " + document.getName());
            // The record of the operation that produced this document; a document without one has
            // no parents to follow.
            URN urn = document.getParentOperationRecord();
            if(urn == null) {
                return;
            }
            OperationRecordDocument record = getOperationRecord(urn);
            if(record == null) {
                return;
            }
            // Without includeInactive, parents are followed only when this document is still an
            // active output of the record that produced it.
            if(!includeInactive && !record.getActiveOutputDocuments().contains(document.getURN())) {
                return;
            }
            // Example: C made by record R from A and B, with A made from X, gives results A, X, B,
            // because A is recursed into before B is added.
            List<URN> parents = record.getParentDocuments();
            for (URN parent : parents) {
                if(results.add(parent)) {
                    collectParents(results, parent, includeInactive);
                }
            }
        }

        Set<URN> getDescendants(URN documentUrn, boolean includeInactive) {
            Set<URN> results = new LinkedHashSet<URN>();
            collectDescendants(results, documentUrn, includeInactive);
            return results;
        }

        private void collectDescendants(Set<URN> results, URN documentUrn, boolean includeInactive) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(documentUrn);
            if(document == null) {
                return;
            }
            // Each descendant record is an operation that used this document; its outputs form the
            // next level of the walk.
            List<URN> urns = document.getDescendantOperationRecords();
            if(urns.isEmpty()) {
                return;
            }
            for (URN urn : urns) {
                OperationRecordDocument record = getOperationRecord(urn);
                if(record == null) {
                    continue;
                }
                // includeInactive picks all outputs, otherwise only the active ones; null URNs in
                // either list are skipped below.
                List<URN> output = includeInactive ? record.getOutputDocuments() : record.getActiveOutputDocuments();
                for (URN outputDocumentUrn : output) {
                    if(outputDocumentUrn != null && results.add(outputDocumentUrn)) {
                        collectDescendants(results, outputDocumentUrn, includeInactive);
                    }
                }
            }
        }

        OperationRecordDocument getOperationRecord(URN urn) {
            try {
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                // Null when no document has this URN; a found document is cast to
                // OperationRecordDocument.
                return document != null ? (OperationRecordDocument)document.getDocument() : null;
            } catch (DocumentOperationException e) {
                // The checked exception is wrapped so the recursive walk needs no throws clause;
                // it leaves performOperation unchecked.
                throw new RuntimeException(e);
            }
        }
    }
}

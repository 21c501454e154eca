/*
 * Simulates restriction digests of selected nucleotide sequences, either alone or together with
 * enzyme set documents. The selection-based getOptions sorts the selection into sequence and
 * enzyme-set documents and builds DigestOptions from them. performOperation then takes one of two
 * paths. Options restored through the Element-based getOptions arrive as
 * PointLigationOptionsForDigestion, and each stored point-ligation step is replayed through
 * PointLigationOperation. Any other options are cast to DigestOptions and handed to
 * DigestOperation2, which wraps its documents through this class's toAnnotatedDocument.
 * OperationSetup.prepare runs before either path.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.components.BackgroundTask;
import com.nordedex.geneious.common.operations.OperationSetup;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;
import com.nordedex.plugins.pointligation.PointLigationOperation;
import com.nordedex.plugins.pointligation.PointLigationOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Digest selected sequences using restriction enzyme sites defined in selected EnzymeSetDocuments
 */
public class DigestOperation extends DocumentOperation {

    /**
     * The action is placed under the cloning submenu, is also offered in the popup menu, and is
     * marked pro-only.
     */
    private final GeneiousActionOptions actionOptions = GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
            new GeneiousActionOptions("Digest Into Fragments...", "Simulate a restriction enzyme digestion, generating shorter sequence fragments", IconUtilities.getIconsFromPrefix("restriction")).setInPopupMenu(true, 0.2).setProOnly(true));

    @Override
    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return "Select one or more nucleotide sequence documents to digest them using restriction enzymes.";
    }

    /**
     * Both result paths wrap new documents through this method, including DigestOperation2 via its
     * override below, so overriding it here changes how every output document is wrapped.
     */
    protected AnnotatedPluginDocument toAnnotatedDocument(PluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    /**
     * Two selections are accepted: one or more nucleotide sequences on their own, or at least one
     * sequence together with at least one enzyme set.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(
                    new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(EnzymeSetDocument.class, 1, Integer.MAX_VALUE)
                    }
                )
        };
    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        List<AnnotatedPluginDocument> sequenceDocuments = new LinkedList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> enzymeSetDocuments = new LinkedList<AnnotatedPluginDocument>();
        // A SequenceListDocument counts as a sequence document here. Any document that is neither
        // a sequence nor an enzyme set is silently dropped.
        for(AnnotatedPluginDocument document : selectedDocuments) {
            PluginDocument realDocument = document.getDocument();
            if (realDocument instanceof EnzymeSetDocument) {
                enzymeSetDocuments.add(document);
            } else if (realDocument instanceof SequenceListDocument || realDocument instanceof NucleotideSequenceDocument) {
                sequenceDocuments.add(document);
            }
        }
        // An empty enzyme-set list is allowed; only a selection with no sequences is rejected, and
        // it fails with an IllegalArgumentException rather than a DocumentOperationException.
        if(sequenceDocuments.isEmpty()) {
            throw new IllegalArgumentException("No sequence document selected");
        }
        // DigestOptions is built inside a BackgroundTask, and its result is returned directly. The
        // lambda-free inner class can read the two lists because they are effectively final.
        return new BackgroundTask<DigestOptions>() {
            @Override
            protected DigestOptions computeResult(ProgressListener listener) throws DocumentOperationException {
                return new DigestOptions(sequenceDocuments, enzymeSetDocuments, sequenceSelection);
            }
        }.getResult();
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        OperationSetup.prepare();
        // This is the path for options rebuilt from XML; each PointLigationOptions entry is one
        // recorded ligation step.
        if(options instanceof PointLigationOptionsForDigestion) {
            PointLigationOperation pointLigationOperation = new PointLigationOperation("Digest", "Digest");
            PointLigationOptionsForDigestion pointLigationOptionsForDigestion = ((PointLigationOptionsForDigestion)options);
            List<PointLigationOptions> pointLigationOptionsList = pointLigationOptionsForDigestion.getPointLigationOptions();
            // With a single step, only the first document returned by the ligation is kept and
            // renamed to the stored name. Any further returned documents are not added.
            if (pointLigationOptionsList.size() == 1) {
                AnnotatedPluginDocument resultAnnotatedDocument = pointLigationOperation.performOperation(annotatedDocuments, progressListener, pointLigationOptionsList.get(0), selection).get(0);
                resultAnnotatedDocument.setName(pointLigationOptionsForDigestion.getName());
                callback.addDocument(resultAnnotatedDocument, false, ProgressListener.EMPTY);
            }
            else {
                // Each step gets an equal share of the progress bar, and beginSubtask must be
                // called before each step so that its progress goes into the right share.
                CompositeProgressListener fragmentLigationProgress = new CompositeProgressListener(progressListener, pointLigationOptionsList.size());
                List<NucleotideSequenceDocument> newNucleotideSequenceDocuments = new ArrayList<NucleotideSequenceDocument>();
                for (PointLigationOptions pointLigationOptions : pointLigationOptionsList) {
                    fragmentLigationProgress.beginSubtask();
                    List<AnnotatedPluginDocument> newAnnotatedDocuments = pointLigationOperation.performOperation(annotatedDocuments, fragmentLigationProgress, pointLigationOptions, selection);
                    for (AnnotatedPluginDocument newAnnotatedDocument : newAnnotatedDocuments) {
                        // The cast assumes every ligation result is a NucleotideSequenceDocument;
                        // any other type fails with a ClassCastException.
                        newNucleotideSequenceDocuments.add((NucleotideSequenceDocument)newAnnotatedDocument.getDocument());
                    }
                }
                // The results are combined or kept separate. For example, three steps that each
                // yield two fragments give either one sequence list of six, named with the stored
                // name, or six separate documents that keep their own names.
                if (pointLigationOptionsForDigestion.getAsSequenceList()) {
                    DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forNucleotideSequences(newNucleotideSequenceDocuments);
                    sequenceList.setName(pointLigationOptionsForDigestion.getName());
                    callback.addDocument(toAnnotatedDocument(sequenceList), false, ProgressListener.EMPTY);
                }
                else {
                    for (NucleotideSequenceDocument newDocument : newNucleotideSequenceDocuments) {
                        callback.addDocument(toAnnotatedDocument(newDocument), false, ProgressListener.EMPTY);
                    }
                }
            }
        }
        else {
             // This is the interactive path; options that are neither type fail the cast with a
             // ClassCastException.
             new DigestOperation2(annotatedDocuments, selection, (DigestOptions)options, callback) {
                @Override
                AnnotatedPluginDocument toAnnotatedDocument(PluginDocument document) {
                    return DigestOperation.this.toAnnotatedDocument(document);
                }
            }.execute();
        }
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.restrictionAnalysis.DigestOperation";
    }

    /**
     * Restoring from XML ignores both document lists and always yields
     * PointLigationOptionsForDigestion, so replays take the ligation path of performOperation.
     */
    @Override
    public Options getOptions(Element element, List<AnnotatedPluginDocument> annotatedPluginDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) throws DocumentOperationException {
        return new PointLigationOptionsForDigestion(element);
    }

}

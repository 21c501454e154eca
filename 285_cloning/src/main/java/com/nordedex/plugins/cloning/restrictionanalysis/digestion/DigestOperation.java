/*
 * Provides the Digest Into Fragments action in the cloning menu, for nucleotide sequences alone or
 * together with enzyme set documents. getOptions sorts the selection into sequence and enzyme-set
 * documents and builds DigestOptions from them; performOperation then runs a DigestTask with those
 * options. When the options are PointLigationOptionsForDigestion, as the saved-values getOptions
 * produces, PointLigationOperation instead runs once per contained option set. Most new output
 * documents pass through wrapDocument before reaching the callback.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.components.bM;
import com.nordedex.geneious.common.operations.b;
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

public class DigestOperation extends DocumentOperation {

    /**
     * Registered as a submenu entry under the cloning menu, shown in popup menus, and limited to
     * licensed use.
     */
    private final GeneiousActionOptions digestActionOptions = GeneiousActionOptions.createSubmenuActionOptions(
            CloningMenu.cloningActionOptions,
            new GeneiousActionOptions("Digest Into Fragments...",
                    "Simulate a restriction enzyme digestion, generating shorter sequence fragments",
                    IconUtilities.getIconsFromPrefix("restriction")
            ).setInPopupMenu(true, 0.2).setLicensedOnly(true)
    );

    public GeneiousActionOptions getActionOptions() {
        return digestActionOptions;
    }

    public String getHelp() {
        return "Select one or more nucleotide sequence documents to digest them using restriction enzymes.";
    }

    /**
     * Both performOperation paths use this to wrap new documents, including inside DigestTask, so
     * a subclass that overrides it changes those outputs.
     */
    protected AnnotatedPluginDocument wrapDocument(PluginDocument d) {
        return DocumentUtilities.createAnnotatedPluginDocument(d);
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts either one or more nucleotide sequences, or at least one sequence together with
        // at least one enzyme set.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                                NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE
                        ),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                                EnzymeSetDocument.class, 1, Integer.MAX_VALUE
                        )
                )
        };
    }

    public Options getOptions(final SequenceSelection sequenceSelection, final AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> sequenceDocuments = new LinkedList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> enzymeSetDocuments = new LinkedList<AnnotatedPluginDocument>();
        // Documents that are neither enzyme sets, sequence lists nor nucleotide sequences are
        // ignored; sequence lists count as sequence documents.
        for (AnnotatedPluginDocument document : selectedDocuments) {
            final PluginDocument pluginDocument = document.getDocument();
            if (pluginDocument instanceof EnzymeSetDocument) {
                enzymeSetDocuments.add(document);
            } else if (pluginDocument instanceof SequenceListDocument || pluginDocument instanceof NucleotideSequenceDocument) {
                sequenceDocuments.add(document);
            }
        }
        // A selection holding only enzyme sets fails here with an unchecked exception rather than
        // a DocumentOperationException.
        if (sequenceDocuments.isEmpty()) {
            throw new IllegalArgumentException("No sequence document selected");
        }
        // Both overrides in the anonymous subclass build a new DigestOptions from the two lists
        // and the current selection; the value returned by a() is cast to Options.
        return (Options) new bM<DigestOptions>() {
            @Override
            protected DigestOptions c(ProgressListener progress) throws DocumentOperationException {
                return new DigestOptions(sequenceDocuments, enzymeSetDocuments, sequenceSelection);
            }

            protected Object a(ProgressListener progress) throws DocumentOperationException {
                return c(progress);
            }
        }.a();
    }

    public void performOperation(final AnnotatedPluginDocument[] selectedDocumentAnnotations, ProgressListener progressListener, final Options options, final SequenceSelection sequenceSelection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        b.b();
        // The saved-values getOptions below produces PointLigationOptionsForDigestion; any other
        // options are cast to DigestOptions at the DigestTask call.
        if(options instanceof PointLigationOptionsForDigestion) {
            PointLigationOperation plo = new PointLigationOperation("Digest", "Digest");
            PointLigationOptionsForDigestion plOptions = (PointLigationOptionsForDigestion)options;
            List<PointLigationOptions> pointLigationOptions = plOptions.getPointLigationOptions();
            // With a single option set, only the first result document is used; it is renamed to
            // the result name and passed on directly, without wrapDocument.
            if(pointLigationOptions.size() == 1) {
                List<AnnotatedPluginDocument> results = plo.performOperation(
                        selectedDocumentAnnotations, progressListener, pointLigationOptions.get(0), sequenceSelection
                );
                AnnotatedPluginDocument ligated = results.get(0);
                ligated.setName(plOptions.getResultName());
                callback.addDocument(ligated, false, ProgressListener.EMPTY);
            } else {
                // Progress is split into equal parts, one per option set, and beginSubtask is
                // called before each run so each ligation reports into its own part; for example,
                // four sets get a quarter each.
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, pointLigationOptions.size());
                List<NucleotideSequenceDocument> sequenceDocuments = new ArrayList<NucleotideSequenceDocument>();
                for (PointLigationOptions pointLigationOption : pointLigationOptions) {
                    compositeProgressListener.beginSubtask();
                    List<AnnotatedPluginDocument> results = plo.performOperation(
                            selectedDocumentAnnotations, compositeProgressListener, pointLigationOption, sequenceSelection);
                    for (AnnotatedPluginDocument document : results) {
                        // Each result is cast to NucleotideSequenceDocument, so a result of any
                        // other type fails here.
                        sequenceDocuments.add((NucleotideSequenceDocument) document.getDocument());
                    }
                }
                // Fragments from all option sets either go into one sequence list carrying the
                // result name or are added as separate documents that keep their own names.
                if(plOptions.isCreateSequenceList()) {
                    DefaultSequenceListDocument list = DefaultSequenceListDocument.forNucleotideSequences(sequenceDocuments);
                    list.setName(plOptions.getResultName());
                    callback.addDocument(wrapDocument(list), false, ProgressListener.EMPTY );
                } else {
                    for(NucleotideSequenceDocument fragment : sequenceDocuments) {
                        callback.addDocument(wrapDocument(fragment), false, ProgressListener.EMPTY);
                    }
                }
            }
        } else {
            // Runs the task synchronously through run(), routing its document wrapping through
            // this operation's wrapDocument.
            new DigestTask(selectedDocumentAnnotations, sequenceSelection, (DigestOptions)options, callback) {
                @Override
                AnnotatedPluginDocument wrapDocument(PluginDocument pluginDocument) {
                    return DigestOperation.this.wrapDocument(pluginDocument);
                }
            }.run();
        }
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.restrictionAnalysis.DigestOperation";
    }

    @Override
    public Options getOptions(Element optionValues, List<AnnotatedPluginDocument> selectedAnnotatedDocuments, List<AnnotatedPluginDocument> allDocuments) throws DocumentOperationException {
        return new PointLigationOptionsForDigestion(optionValues);
    }
}

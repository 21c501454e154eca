/*
 * Validates documents produced by a file importer before handing them on. The importer calls
 * addDocument for each document, and a sequence or alignment with invalid residues triggers a
 * dialog whose answer either discards it or rewrites the residues as ambiguity symbols. A
 * surviving document goes to a delegate callback, stays as is if already local, or is copied into
 * a target database. Failures are stored in fields rather than thrown, and importDocuments
 * rethrows them after the importer returns.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DefaultDocumentFields;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

/**
 * Some Geneious importers can import invalid sequences.  This callback does the validation of sequences during importing.
 * It can delegate the adding of valid documents to another callback either supplied, or supplied by the database service
 * that we're importing into.  Also remembers any docments added using this callback.
 */
class ValidatingImportCallback extends DocumentFileImporter.ImportCallback {
    /**
     * Holds the first database or import failure; once either is set, every later addDocument call
     * returns null at once, and importDocuments rethrows it after the importer finishes.
     */
    DatabaseServiceException databaseException = null;
    DocumentImportException importException = null;
    /**
     * Stored apply-to-all answer. Null means each invalid sequence prompts the user. It is seeded
     * by the constructor, read back through getValidityCheckResult, and not reset by
     * importDocuments.
     */
    ValidityCheckResult validityCheckResult = null;

    private final File file;
    private final DocumentFileImporter importer;
    private final DocumentFileImporter.ImportCallback callback;
    private final WritableDatabaseService targetService;

    /**
     * Documents handed on by addDocument in call order; cleared when importDocuments starts and
     * returned by it.
     */
    final List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();

    ValidatingImportCallback(File file, DocumentFileImporter importer, DocumentFileImporter.ImportCallback callback,
                             WritableDatabaseService targetService, ValidityCheckResult validityCheckResult) {
        this.file = file;
        this.importer = importer;
        this.callback = callback;
        this.targetService = targetService;
        this.validityCheckResult = validityCheckResult;
    }

    /**
     * A JDOM IllegalDataException while wrapping becomes a stored import exception instead of
     * escaping into the importer.
     */
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        if (databaseException != null) {
            return null;
        }
        if(importException != null) {
            return null;
        }
        AnnotatedPluginDocument document1;
        try {
            document1 = DocumentUtilities.createAnnotatedPluginDocument(document);
        } catch (IllegalDataException e) {
            importException = createImportException(file, importer, e.getMessage());
            return null;
        }
        return addDocument(document1);
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
        return addDocument(document, ProgressListener.EMPTY);
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener listener) {
        if(databaseException != null) {
            return null;
        }
        if(importException != null) {
            return null;
        }
        PluginDocument documentOrNull = document.getDocumentOrNull();
        if(documentOrNull == null) {
            importException = createImportException(file, importer, "Couldn't load plugin document");
            return null;
        }
        if(documentOrNull instanceof SequenceDocument) {
            SequenceDocument sequenceDocument = (SequenceDocument)documentOrNull;
            // Passing the stored answer makes checkValidity return it for an invalid sequence
            // instead of asking.
            ValidityCheckResult result = checkValidity(listener, sequenceDocument, false, documentOrNull.getName(), validityCheckResult);
            // Only Discard_All and Replace_All are kept; a plain Replace or Discard applies to
            // this document alone.
            if(result.all) {
                validityCheckResult = result;
            }
            if(result.discard) {
                return null;    //discard
            }else if(result.replace) {
                //replace
                if(!(documentOrNull instanceof EditableSequenceDocument)) {
                    // A read-only sequence is swapped for an editable copy, and document is
                    // reassigned so the copy is what gets added below.
                    document = SequenceCreation.createEditableSequence(document);
                    documentOrNull = document.getDocumentOrNull();
                }
                ((EditableSequenceDocument)documentOrNull).setSequenceAndAnnotations(SequenceUtilities.getValidSequence(sequenceDocument, false), sequenceDocument.getSequenceAnnotations());
            }
        }else if(documentOrNull instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument aDocument = (SequenceAlignmentDocument)documentOrNull;
            // Result carries over between iterations and is rechecked only while null or Valid.
            // Example, three sequences with only the second invalid and the answer Replace: the
            // first is checked and left alone, the second and third are both rewritten, the third
            // without a check.
            ValidityCheckResult result = null;
            for (int i = 0; i < aDocument.getSequences().size(); i++) {
                SequenceDocument sequence = (SequenceDocument)aDocument.getSequences().get(i);

                // A stored apply-to-all answer is used for every sequence, valid or not, without
                // checking it.
                if (validityCheckResult != null) {
                    result = validityCheckResult;
                } else if (result == null || result == ValidityCheckResult.Valid) {
                    result = checkValidity(listener, sequence, true, documentOrNull.getName(), validityCheckResult);
                    if (result.all) {
                        validityCheckResult = result;
                    }
                }
                if(result.discard) {
                    return null;    //discard
                }else if(result.replace) {
                    // The editable copy is made at most once, because aDocument is reassigned and
                    // then reports itself editable.
                    if(!aDocument.isEditable()) {
                        document = SequenceCreation.createEditableAlignment(document);
                        documentOrNull = document.getDocumentOrNull();
                        aDocument = (SequenceAlignmentDocument)documentOrNull;
                    }
                    NucleotideGraphSequenceDocument nucleotideSequenceDocument = toNucleotideDocument(sequence);
                    aDocument.updateSequence(i, SequenceUtilities.getValidSequence(sequence, true), sequence.getSequenceAnnotations(), nucleotideSequenceDocument, false);
                }
            }
        }
        // A non-null message rejects the document and fails the import with that text.
        String error = DefaultDocumentFields.confirmDocumentValid(documentOrNull);
        if(error != null) {
            importException = createImportException(file, importer, error);
            return null;
        }
        try {
            AnnotatedDocument adoc = (AnnotatedDocument)document;
            AnnotatedPluginDocument addedDoc = null;
            // Destination order: the supplied callback; else the document itself if already in the
            // local repository; else a copy added to targetService using the same listener.
            if(callback != null) {
                addedDoc = callback.addDocument(adoc);
            }else{
                if(adoc.isInLocalRepository()) {
                    addedDoc = adoc;
                }else if(targetService != null) {
                    addedDoc = targetService.addDocumentCopy(adoc, listener);
                }
            }
            importedDocuments.add(addedDoc);
            return addedDoc;
        } catch (DatabaseServiceException e) {
            // Stored so importDocuments can rethrow it.
            this.databaseException = e;
        }
        return null;
    }

    private NucleotideGraphSequenceDocument toNucleotideDocument(SequenceDocument sequence) {
        return sequence instanceof NucleotideGraphSequenceDocument ? (NucleotideGraphSequenceDocument) sequence : null;
    }

    /**
     * An answer as three flags: all keeps it for later sequences, discard drops the document,
     * replace rewrites invalid residues. Valid sets none, so the document passes unchanged.
     */
    public enum ValidityCheckResult {
        Valid(false, false, false),
        Discard(false, true, false),
        Discard_All(true, true, false),
        Replace(false, false, true),
        Replace_All(true, false, true);


        ValidityCheckResult(boolean _all, boolean _discard, boolean _replace) {
            this.all = _all;
            this.discard = _discard;
            this.replace = _replace;
        }

        private final boolean all;
        private final boolean discard;
        private final boolean replace;
    }
    /**
     * Returns Valid when containsInvalidResidues finds nothing. Otherwise returns discardAll if
     * non-null, else asks: yes gives Replace, any other button Discard, each turned into its _All
     * form when apply-to-all was ticked.
     */
    private static ValidityCheckResult checkValidity(ProgressListener progressListener, SequenceDocument sequence, boolean isAlignment, String documentName, ValidityCheckResult discardAll) {
        if(SequenceUtilities.containsInvalidResidues(sequence, isAlignment, true) != null) {
            if (discardAll != null) {
                return discardAll;
            } else {
                java.awt.Window parentWindow = null;
                if(progressListener instanceof ProgressFrame) {
                    parentWindow = ((ProgressFrame)progressListener).getWindow();
                }
                // Nucleotide sequences are called bases, every other type residues.
                String bases = SequenceUtilities.getSequenceType(sequence) == SequenceType.NUCLEOTIDE ? "bases" : "residues";
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Invalid " + bases + " found", parentWindow);
                Dialogs.Result result = Dialogs.showApplyToAllDialog(options,
                                        documentName + " contains invalid " +
                                        bases + ". To import this document, the invalid " +
                                                bases + " will have to be replaced with ambiguity symbols.  Do you want to do this?");

                if(result.button == Dialogs.YES) {
                    return result.applyToAll ? ValidityCheckResult.Replace_All : ValidityCheckResult.Replace;
                }else{
                    return result.applyToAll ? ValidityCheckResult.Discard_All : ValidityCheckResult.Discard;
                }
            }
        }
        return ValidityCheckResult.Valid;
    }

    private static DocumentImportException createImportException(File file, DocumentFileImporter importer, String message) {
        String exceptionMessage = "Error importing file " + file.getName() + " as format " + importer.getFileTypeDescription() + ":\n" + message;
        // The support paragraph is appended only when the error address is absent, so a message
        // already built here and wrapped again does not repeat it.
        if (exceptionMessage.indexOf(Program.errorEmail()) < 0) {
            exceptionMessage += ".\n\nIf you believe this is not a problem with the file that you are trying to import, but rather, the problem is with the Geneious importer, please send this file to us at " + Program.errorEmail();
        }
        return new DocumentImportException(exceptionMessage);
    }

    /**
     * Clears per-run state so the object can be reused, but keeps validityCheckResult, so an
     * apply-to-all answer carries into the next run.
     */
    List<AnnotatedPluginDocument> importDocuments(ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        importedDocuments.clear();
        databaseException = null;
        importException = null;
        assert(file.exists());
        if(!License.isProVersion() && importer.isProOnly()) {
            throw new DocumentImportException(proOnlyMessage());
        }
        try {
            importer.importDocuments(file, this, progressListener);
        } catch (DocumentImportException e) {
            // Cancellation passes through untouched; other importer failures are rewrapped with
            // the file name and format.
            if(e instanceof DocumentImportException.Canceled) {
                throw e;
            }else{
                throw createImportException(file, importer, e.getMessage());
            }
        }catch(IllegalDataException e) {
            throw createImportException(file, importer, e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if(databaseException != null) {
            throw databaseException;
        }
        if(this.importException != null) {
            throw this.importException;
        }
        return importedDocuments;
    }

    private static String proOnlyMessage() {
        return "This importer is only available in the " + License.proVersionSuffix() + " version of " + Program.name() + ".";
    }

    ValidityCheckResult getValidityCheckResult() {
        return this.validityCheckResult;
    }
}

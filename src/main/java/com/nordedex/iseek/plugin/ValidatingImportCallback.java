/*
 * Gathers the documents an importer produces for one file, checks sequences for invalid residues,
 * and stores the results. Sequences handed in as plain PluginDocuments are held in nucleotide and
 * amino acid lists until the importer returns. importDocuments then asks once whether to store
 * them as one list or separately, and wraps and adds them. Annotated documents are checked, either
 * as a single sequence or as each row of an alignment, and may be rewritten with a valid sequence
 * before going to the wrapped callback or into a database folder. Failures during adds are
 * recorded in fields and rethrown by importDocuments after the batched sequences are processed,
 * and an apply-to-all residue decision is kept across documents.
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
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

class ValidatingImportCallback extends DocumentFileImporter.ImportCallback {
    /*

    This class serves three purposes:
    a) It batches up adds (pick one of many approaches for each batch and then do the adds as normal), and does other batched up stuff like just adding one document to the database, and
    b) it checks for validity of Sequence documents and allows "all" decisions to be made, and
    c) acts as an adaptor converting an addDocument(PluginDocument) to an addDocument(AnnotatedPluginDocument)

    */
    DatabaseServiceException databaseException = null;
    /**
     * Set when wrapping a document fails, when a plugin document is missing or when validity
     * confirmation fails. Like databaseException, once set it makes every addDocument return null
     * at once, and importDocuments rethrows it after the sequences are processed.
     */
    DocumentImportException importException = null;
    /**
     * Remembered invalid-residue decision. When non-null, checkValidity returns it for any
     * sequence with invalid residues instead of showing a dialog. It is overwritten whenever the
     * user picks an apply-to-all answer.
     */
    ValidityCheckResult validityResult;
    private final File file;
    private final DocumentFileImporter importer;
    /**
     * When non-null, it receives every add in place of the database.
     */
    private final DocumentFileImporter.ImportCallback callback;
    private final WritableDatabaseService database;
    /**
     * Collects the result of every addToDatabase call during one importDocuments run, which
     * returns this list.
     */
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Sequences given as plain PluginDocuments wait here until processSequences, so the
     * list-or-separate choice can be made once the total count and the types are known.
     */
    private final List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
    private final List<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();


    ValidatingImportCallback(File file, DocumentFileImporter importer, DocumentFileImporter.ImportCallback callback, WritableDatabaseService database, ValidityCheckResult initialValiditySetting) {
        this.file = file;
        this.importer = importer;
        this.callback = callback;
        this.database = database;
        // Tests force Replace_All so no invalid-residue dialog appears. Otherwise the caller's
        // setting, possibly null, is used.
        validityResult = TestGeneious.isRunningTest() ? ValidityCheckResult.Replace_All : initialValiditySetting;
    }


    /**
     * Adapter for plain documents. Sequences are checked, possibly rewritten and batched rather
     * than stored, so it returns null for them. Other documents are wrapped and passed to the
     * annotated overload.
     */
    public AnnotatedPluginDocument addDocument(final PluginDocument document) {
        if (databaseException != null) {
            return null; // we had an exception - just do nothing until something is done about it
        }
        if (importException != null) {
            return null; // we had an exception - just do nothing until something is done about it
        }

        if (document instanceof SequenceDocument) {
            // this is a Sequence - sequence are batched so we know how many and what type of each type of sequence are being saved
            SequenceDocument sequence = (SequenceDocument)document;
            // ProgressListener.EMPTY is not a ProgressFrame, so any dialog shown here has no
            // parent window. The check uses single-sequence rules, not alignment rules.
            ValidityCheckResult result = checkValidity(ProgressListener.EMPTY, sequence, false, document.getName(), validityResult);

            // An apply-to-all answer is kept so later sequences in both overloads reuse it without
            // asking again.
            if (result.all) {
               validityResult = result;
            }
            if (result.discard) {
                return null;
            }
            PluginDocument resultDocument = document;
            if (result.replace) {
                // A read-only sequence is first copied into an editable one, so its residues can
                // be overwritten with the valid sequence while keeping the original annotations.
                resultDocument = document instanceof EditableSequenceDocument ? document : SequenceCreation.createEditableSequence((SequenceDocument)document);
                ((EditableSequenceDocument)resultDocument).setSequenceAndAnnotations(SequenceUtilities.getValidSequence(sequence, false), sequence.getSequenceAnnotations());
            }

            if (resultDocument instanceof NucleotideSequenceDocument) {
                nucleotideSequences.add((NucleotideSequenceDocument)resultDocument);
            } else if (resultDocument instanceof AminoAcidSequenceDocument) {
                aminoAcidSequences.add((AminoAcidSequenceDocument)resultDocument);
            }
            return null;
        } else {
            // If wrapping fails, importException is set. The null that results is then stopped by
            // the early return in the annotated overload before it is dereferenced.
            return addDocument(createAnnotatedDocument(document, ProgressListener.EMPTY));
        }
    }

    /**
     * Returns null and records importException when the wrapper rejects the document's data with
     * IllegalDataException.
     */
    private AnnotatedPluginDocument createAnnotatedDocument(PluginDocument document, ProgressListener progressListener) {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(document, progressListener);
        } catch (IllegalDataException e) {
            importException = importError(file, importer, e.getMessage());
        }
        return null;
    }

    /** Determines and returns the best approach to handling the Sequence Documents
     *
     * @return The sequence documents to be imported
     */
    private List<PluginDocument> chooseSequenceDocuments() {
        List<PluginDocument> result = new ArrayList<PluginDocument>();
        // When no sequences were batched, the empty list is returned and processSequences adds
        // nothing.
        int totalSequences = nucleotideSequences.size() + aminoAcidSequences.size();
        // A single sequence is added as it is, with no dialog.
        if (totalSequences == 1) {
            // just add it
            result.addAll(nucleotideSequences);
            result.addAll(aminoAcidSequences);
        } else if (totalSequences > 0) {
            // Files with 500 or more sequences use their own remembered-preference key. For
            // example, a choice saved for 12 sequences under the key ending "Few" is not reused
            // for 600 sequences, which use the key ending "Lots".
            final boolean large = totalSequences >= 500;
            String preferenceKey = "importSequencesAsSequenceList" + (large ? "Lots" : "Few");

            final String createSequenceList = "Create sequence list";
            final String keepSequencesSeparate = "Keep sequences separate";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{keepSequencesSeparate, createSequenceList}, "Importing Sequences");
            dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 50);
            // Creating a list is the default button in both size cases; only the message wording
            // differs.
            dialogOptions.setDefaultButton(createSequenceList);
            String message = String.format("<b>How do you want to store these %,d sequences in %s?</b><br><br>" , totalSequences, Program.name());

            if (large) {
                message += "<b>This file contains a large number of sequences so creating a list is highly " +
                        "recommended</b>. Large numbers of separately stored sequences may cause Geneious to " +
                        "run slowly and use more memory.<br><br>";
            } else {
                message += "Storing the sequences in a list is recommended when there are a large number or when you " +
                        "plan to work with the sequences as a group.<br><br>";
            }

            message += "Sequences can be grouped into or extracted from lists at any time using the Sequence menu.";

            // The returned object is compared by reference with the two option strings passed in.
            // Any other value leaves the result empty, so none of the batched sequences are
            // stored.
            Object result2 = Dialogs.showDialogWithRememberMyPreference(dialogOptions, message, preferenceKey, "Remember my preference");
            if (result2 == createSequenceList) {
                result.add(createSequenceListDocument());
            } else if (result2 == keepSequencesSeparate) {
                result.addAll(nucleotideSequences);
                result.addAll(aminoAcidSequences);
            }
        }
        return result;
    }

    /** Adds all the batched sequence documents to the system,
     * after choosing whether to keep them separate or store them in a list
     */
    private void processSequences(ProgressListener progressListener) throws DatabaseServiceException {
        // Relies on every batched sequence being present, so it must run after the importer has
        // finished calling in.
        List<PluginDocument> sequences = chooseSequenceDocuments();
        if (!sequences.isEmpty()) {
            // Two subtasks per document, one to wrap it and one to add it; for example, 3
            // documents give 6 subtasks. If wrapping returns null, the add subtask is never begun.
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, sequences.size() * 2);
            for (PluginDocument sequence : sequences) {
                if (!composite.isCanceled()) {
                    composite.beginSubtask();
                    AnnotatedPluginDocument annotatedDocument = createAnnotatedDocument(sequence, composite);
                    if (annotatedDocument != null && !composite.isCanceled()) {
                        composite.beginSubtask();
                        // A DatabaseServiceException from this add is not caught here. It
                        // propagates out of importDocuments directly rather than through
                        // databaseException.
                        addToDatabase(annotatedDocument, composite, null);
                    }
                }
            }
        }
    }

    /**
     * Creates a sequence list, or just returns a single Sequence, from the nucleotide and amino acid Sequences found.
     * @return a single sequence or a list named after the file
     */
    private PluginDocument createSequenceListDocument() {
        // Picks the list factory by the types present: amino acid only, nucleotide only, or both
        // in one mixed list. A list is named after the file.
        if (nucleotideSequences.isEmpty()) {
            if (aminoAcidSequences.size() == 1) {
                return aminoAcidSequences.get(0);
            } else {
                return nameAfterFile(DefaultSequenceListDocument.forAminoAcidSequences(aminoAcidSequences));
            }
        }
        if (aminoAcidSequences.isEmpty()) {
            if (nucleotideSequences.size() == 1) {
                return nucleotideSequences.get(0);
            } else {
                return nameAfterFile(DefaultSequenceListDocument.forNucleotideSequences(nucleotideSequences));
            }
        }
        // Reached only when both type lists are non-empty.
        return nameAfterFile(DefaultSequenceListDocument.forBothSequenceTypes(nucleotideSequences, aminoAcidSequences));
    }

    /**
     * Sets a Document's name to match that of the File this callback is running for
     *
     * @param document The document to have its name changed
     * @return the same document
     */
    public DefaultSequenceListDocument nameAfterFile(DefaultSequenceListDocument document) {
        // Strips only the last extension: "reads.fasta" becomes "reads" and "a.b.fa" becomes
        // "a.b". A name without a dot is kept whole.
        String name = file.getName();
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        document.setName(name);
        return document;
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
        // Both shorter overloads funnel into the three-argument form with no subfolder, so every
        // annotated add gets the same checks.
        return addDocument(document, ProgressListener.EMPTY);
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) {
        return addDocument(document, progressListener, null);
    }

    /**
     * Checks the document for validity and adds it, remembering any exception for an add.
     *
     * @param document the document to add
     * @param progressListener the progress to monitor during the add
     * @param subFolder the folder to add the document to, or null
     * @return the added (or perhaps updated) document, or null if it was discarded or could not be added
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener, String subFolder) {
        // Once an error is recorded, every later add is ignored until importDocuments rethrows it.
        if (databaseException != null) {
            return null; // we had an exception - just do nothing until something is done about it
        }
        if (importException != null) {
            return null; // we had an exception - just do nothing until something is done about it
        }
        PluginDocument pluginDocument = document.getDocumentOrNull();
        if (pluginDocument == null) {
            // no document attached to it??
            importException = importError(file, importer, "Couldn't load plugin document");
            return null;
        }
        if (pluginDocument instanceof SequenceDocument) {
            SequenceDocument sequence = (SequenceDocument)pluginDocument;
            // Same decision flow as the plain overload, except that a ProgressFrame listener lets
            // the dialog use its window as parent.
            ValidityCheckResult result = checkValidity(progressListener, sequence, false, pluginDocument.getName(), validityResult);

            if (result.all) {
               validityResult = result;
            }
            if (result.discard) {
                return null;
            }
            if (result.replace) {
                if (!(pluginDocument instanceof EditableSequenceDocument)) {
                    // The document variable is reassigned, so the editable copy, not the original,
                    // is what is confirmed valid and stored.
                    document = SequenceCreation.createEditableSequence(document);
                    pluginDocument = document.getDocumentOrNull();
                }
                ((EditableSequenceDocument)pluginDocument).setSequenceAndAnnotations(SequenceUtilities.getValidSequence(sequence, false), sequence.getSequenceAnnotations());
            }
        } else if (pluginDocument instanceof SequenceAlignmentDocument) {
            // result carries across rows. After a non-Valid answer, later rows are not checked
            // again and get the same treatment. For example, if rows 0 and 1 are valid and the
            // user picks Replace for row 2, then rows 3 onward also go through the replace branch
            // without a dialog.
            ValidityCheckResult result = null;
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
            for (int i = 0; i < alignment.getSequences().size(); i++) {
                SequenceDocument sequence = (SequenceDocument)alignment.getSequences().get(i);
                // A stored decision is applied to every row without checking it. Replace_All
                // rewrites each row, and Discard_All drops the alignment at row 0.
                if (validityResult != null) {
                    result = validityResult; // Replace or discard all
                } else if (result == null || result == ValidityCheckResult.Valid) {
                    result = checkValidity(progressListener, sequence, true, pluginDocument.getName(), validityResult);
                    if (result.all) {
                        validityResult = result;
                    }
                }
                // Discarding any row discards the whole alignment.
                if (result.discard) {
                    return null;
                }
                if (result.replace) {
                    // The editable copy is made at most once, because later rows already see an
                    // editable alignment.
                    if (!alignment.isEditable()) {
                        document = SequenceCreation.createEditableAlignment(document);
                        pluginDocument = document.getDocumentOrNull();
                        alignment = (SequenceAlignmentDocument)pluginDocument;
                    }
                    // Graph data is passed on only for rows that carry it; other rows pass null.
                    NucleotideGraphSequenceDocument graphSequenceDocument = asNucleotideGraph(sequence);
                    alignment.updateSequence(i, SequenceUtilities.getValidSequence(sequence, true), sequence.getSequenceAnnotations(), graphSequenceDocument, false);
                }
            }
        }
        // Every document reaching this point, whether sequence, alignment or other, is confirmed
        // valid before storage. A non-null message means rejection.
        String messageError = DefaultDocumentFields.confirmDocumentValid(pluginDocument);
        if (messageError != null) {
            importException = importError(file, importer, messageError);
            return null; // we had an invalid Document exception - just do nothing until something is done about it
        }

        // Database failures are recorded instead of thrown, so the importer can keep calling in;
        // importDocuments rethrows them.
        try {
            return addToDatabase(document, progressListener, subFolder);
        } catch (DatabaseServiceException e) {
            databaseException = e;
        }
        return null;

    }

    /**
     * Do the actual work of adding to the database
     *
     * @param document The document to be added
     * @param progressListener The progress to monitor during the add, if necessary
     * @return The added document
     * @throws DatabaseServiceException If the document could not be added
     */
    AnnotatedPluginDocument addToDatabase(AnnotatedPluginDocument document, ProgressListener progressListener, String subFolder) throws DatabaseServiceException {
        // There are three routes: the wrapped callback, a document already in the local repository
        // (returned as it is, with no imported-from note), or a copy into the chosen database
        // folder.
        AnnotatedPluginDocument added = null;
        // The cast requires every document passed in to be an AnnotatedDocument.
        AnnotatedDocument annotatedDocument = (AnnotatedDocument)document;
        if (callback != null) {
            setImportedFromNote(annotatedDocument, file);
            added = callback.addDocument(annotatedDocument, progressListener, subFolder);
        } else if (annotatedDocument.isInLocalRepository()) {
            added = annotatedDocument;
        } else {
            if (database != null) {
                 setImportedFromNote(annotatedDocument, file);
                 added = (folderService(subFolder).addDocumentCopy(annotatedDocument, progressListener));
            }
        }
        // The result is recorded even when no route stored it and it is null.
        documents.add(added);
        return added;
    }

    /**
     * Creates all specified folders in the path, and returns the deepest one of those folders
     *
     * @param folderPath A path to the required folder
     * @return The last subfolder in the path provided
     */
    WritableDatabaseService folderService(String folderPath) {
        // A null or empty path means the database itself.
        if(folderPath == null || folderPath.length() == 0) {
            return database;
        }
        WritableDatabaseService current = database;
        // A leading separator makes the path absolute. The loop climbs parents while they exist
        // and are writable, stopping below the first non-writable one, and the separator is then
        // dropped.
        if(folderPath.startsWith(File.separator)) {
            while(current.getParentService() != null) {
                if (!(current.getParentService() instanceof WritableDatabaseService)) {
                    break;
                }
                current = (WritableDatabaseService)current.getParentService();
            }
            folderPath = folderPath.substring(1);
        }
        // A trailing separator is added so the loop treats the last name like the others. For
        // example, with "/" as the separator, "a/b" becomes "a/b/" and creates "a" and then "b"
        // inside it. An absolute path that is just the separator becomes empty and returns the top
        // folder.
        if(!folderPath.endsWith(File.separator) && folderPath.length() > 0) {
            folderPath = folderPath + File.separator;
        }
        while(folderPath.contains(File.separator)) {
            int endIndex = folderPath.indexOf(File.separator);
            String pathNode = folderPath.substring(0, endIndex);

            try {
                // Each created folder becomes the parent of the next. On failure the deepest
                // folder reached so far is returned instead of throwing.
                current = current.createChildFolder(pathNode);
            } catch (DatabaseServiceException e) {
                return current;
            }

            folderPath = folderPath.substring(endIndex + 1);
        }

        return current;
    }

    /**
     * Returns the sequence as graph data when it carries it, otherwise null, for alignment row
     * updates.
     */
    private NucleotideGraphSequenceDocument asNucleotideGraph(SequenceDocument sequence) {
        if (sequence instanceof NucleotideGraphSequenceDocument) {
            return (NucleotideGraphSequenceDocument)sequence;
        }
        return null;
    }


    /**
     * Each constant packs three flags. all means remember the answer for later documents, discard
     * means drop the document, and replace means rewrite it with the valid sequence. Valid has all
     * three flags false.
     */
    public enum ValidityCheckResult {
        Valid(false, false, false),
        Discard(false, true, false),
        Discard_All(true, true, false),
        Replace(false, false, true),
        Replace_All(true, false, true);

        private final boolean all;
        private final boolean discard;
        private final boolean replace;

        ValidityCheckResult(boolean all, boolean discard, boolean replace) {
            this.all = all;
            this.discard = discard;
            this.replace = replace;
        }
    }

    /**
     * Shows a dialog only when the sequence has invalid residues and no decision was passed in. A
     * sequence without invalid residues returns Valid whatever decision is stored.
     */
    private static ValidityCheckResult checkValidity(
            ProgressListener progressListener, SequenceDocument sequence, boolean isInAlignment, String documentName, ValidityCheckResult validityResult)
    {
        // Only whether a description comes back matters: non-null means invalid residues were
        // found.
        boolean invalidResidues = SequenceUtilities.containsInvalidResidues(sequence, isInAlignment, true) != null;
        if (invalidResidues) {
            if (validityResult != null) {
                return validityResult;
            }
            // The dialog's parent is the progress window when the listener is a ProgressFrame,
            // otherwise none.
            Window parent = progressListener instanceof ProgressFrame ? ((ProgressFrame)progressListener).getWindow() : null;
            boolean isNucleotide = SequenceUtilities.getSequenceType(sequence) == SequenceType.NUCLEOTIDE;
            String residues = isNucleotide ? "bases" : "residues";
            Dialogs.Result result = Dialogs.showApplyToAllDialog(new Dialogs.DialogOptions(Dialogs.YES_NO, "Invalid " + residues + " found", parent),
                    documentName + " contains invalid " + residues + ". To import this document, the invalid " + residues +
                            " will have to be replaced with ambiguity symbols.  Do you want to do this?");
            // YES maps to replacing and any other button to discarding. The apply-to-all tick
            // picks the _All variant.
            if (result.button == Dialogs.YES) {
                return result.applyToAll ? ValidityCheckResult.Replace_All : ValidityCheckResult.Replace;
            }
            return result.applyToAll ? ValidityCheckResult.Discard_All : ValidityCheckResult.Discard;
        }
        return ValidityCheckResult.Valid;
    }

    private static DocumentImportException importError(File file, DocumentFileImporter importer, String message) {
          // Prefixes the file name and the importer's format description to the reason.
          message = "Error importing file "+file.getName()+" as format "+importer.getFileTypeDescription()+":\n" + message;
          // The feedback advice is appended only when the message does not already contain the
          // program's error contact address.
          if(message.indexOf(Program.errorEmail()) < 0) {
              message += ".\n\nIf you believe this is not a problem with the file that you are trying to import, but " +
                      "rather, the problem is with the Geneious importer, please send this file and the " +
                      "above error message to us using Help > Send Feedback / Report Bug from the menu.";
          }
          return new DocumentImportException(message);
    }

    /**
     * This method performs the importing of the file.
     *
     * @param progressListener a listener to be notified as to how much of the job has been done.
     * @return a list of the imported documents.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *                             if the file was incorrect.
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *                             if the files could not be added
     */
    List<AnnotatedPluginDocument> importDocuments(ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        // Per-run results and recorded errors are reset before the importer is driven.
        documents.clear();
        databaseException = null;
        importException = null;

        assert (file.exists() );

        // A pro-only importer is refused without a pro licence before any document is read.
        if(!License.isProVersion() && importer.isProOnly() ) {
            throw new DocumentImportException(proOnlyMessage());
        }

        // Two equally weighted halves: the importer's own work, then processSequences.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 1.0, 1.0);
        try {
            importer.importDocuments(file, this, composite);
        } catch (DocumentImportException e) {
            // Cancellation passes through unchanged. Every other failure is rewrapped with the
            // file name and format context.
            if(e instanceof DocumentImportException.Canceled) {
                throw e;
            }
            throw importError(file, importer, e.getMessage());
        } catch (IllegalDataException xe) {
            throw importError(file, importer, xe.getMessage());
        } catch (IOException e) {
            throw importError(file, importer, e.getMessage());
        }
        // Moving to the second half lets a cancellation during the import be seen before sequences
        // are stored.
        composite.beginNextSubtask();
        if (composite.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        // Batched sequences are stored only now, after the importer has returned and the user has
        // chosen how to group them.
        processSequences(composite);

        // Recorded errors are rethrown after the sequences are processed, a database error taking
        // precedence over an import error.
        if (databaseException != null) {
            throw databaseException;
        }
        if (importException != null) {
            throw importException;
        }

        // Returns the internal list itself, which the next run clears.
        return documents;
    }

     private static String proOnlyMessage() {
		return "This importer is only available in the " + License.proVersionSuffix() + " version of " + Program.name()+".";
	}

    /**
     * Exposes the current decision, which may be an apply-to-all answer made during this import.
     */
    ValidityCheckResult getValidityResult() {
        return validityResult;
    }

    /**
     * Stores the file name and its parent directory path on the document before it is added.
     */
    private static void setImportedFromNote(AnnotatedPluginDocument document, File inputFile) {
        DocumentNote importedFromNote = createImportedFromNote();
        importedFromNote.setFieldValue("filename", inputFile.getName());
        importedFromNote.setFieldValue("path", inputFile.getParentFile().getPath());
        saveNote(document, importedFromNote);
    }

    private static final String IMPORTED_FROM_LABEL = "Imported From";
    private static final String IMPORTED_FROM_LOWER_CASE = "importedFrom";

    private static final String FILENAME_LABEL = "Filename";
    private static final String FILENAME_KEY = "filename";

    private static final String PATH_LABEL = "Path";
    private static final String PATH_KEY = "path";

    /**
     * Builds a note type with path and filename text fields, registering it globally only the
     * first time, and returns a new empty note of that type.
     */
    private static DocumentNote createImportedFromNote() {
        DocumentNoteField nameField = DocumentNoteField.createTextNoteField(FILENAME_LABEL, "", FILENAME_KEY,
                Collections.emptyList(), true);
        DocumentNoteField pathField = DocumentNoteField.createTextNoteField(PATH_LABEL, "", PATH_KEY,
                Collections.emptyList(), true);

        DocumentNoteType importedFromNoteType = createNoteType(IMPORTED_FROM_LABEL, IMPORTED_FROM_LOWER_CASE,
                Arrays.asList(pathField, nameField));
        // Set on the returned type, which is registered only on the first call.
        importedFromNoteType.setDefaultVisibleInTable(true);

        return importedFromNoteType.createDocumentNote();
    }

    /**
     * Creates a new type on every call but registers it only when no type with this id exists yet.
     * A type that is registered here starts hidden in tables.
     */
    public static DocumentNoteType createNoteType(String label, String id, List<DocumentNoteField> fields) {
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType(label, id, label, fields, true);
        if (DocumentNoteUtilities.getNoteType(id) == null) {
            DocumentNoteUtilities.setNoteType(noteType);
            noteType.setDefaultVisibleInTable(false);
        }
        return noteType;
    }

    /**
     * Sets the note on the document's notes and then saves them, so the note is written as part of
     * this call.
     */
    public static void saveNote(AnnotatedPluginDocument document, DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        documentNotes.setNote(note);
        documentNotes.saveNotes();
    }

}

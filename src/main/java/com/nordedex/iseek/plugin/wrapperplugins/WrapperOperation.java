/*
 * Runs an external command-line program as a document operation: the selected documents are
 * exported into a fresh temporary directory, the program is launched there with a PATH extended by
 * the plugin directory, and its output files are imported back as result documents. Every setting
 * (name, category, exporter, command template, output specs and environment) comes from the
 * WrapperPluginData each instance holds. performOperation prepares the inputs and hands off to
 * runWrapperOperation. For aligners that method goes through an AlignmentOperation adapter;
 * otherwise it calls runWithInputs, importResultDocuments and attachTreeResults in that order.
 * Notes with the program output and the short command line are attached to the first result, and
 * any DocumentOperationException is rewrapped with the execution log summary.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.common.DocumentSaveUtilities;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.plugin.InternalAlignmentOperation;
import com.nordedex.utilities.HtmlTextExtractor;
import com.nordedex.utilities.Utils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Instance methods only describe and dispatch the operation, while the static helpers do the work;
 * those helpers keep no state of their own and receive the plugin data as a parameter.
 */
public class WrapperOperation extends DocumentOperation {

    /**
     * Source of every setting this operation reports or uses; it is assigned once in the
     * constructor and never replaced.
     */
    private final WrapperPluginData pluginData;
    /**
     * Prefix for exported input files: 'input' plus the exporter's default extension for a single
     * file, or input1, input2 and so on when inputs are split per sequence.
     */
    static final String inputBaseName = "input";

    public WrapperOperation(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // May be null for categories other than alignment and tree building; see getCategoryIcons.
        Icons icons = getCategoryIcons();
        GeneiousActionOptions desc = new GeneiousActionOptions(pluginData.getName(), HtmlTextExtractor.extract(pluginData.getDescription()), icons, pluginData.getCategory());
        // Only general operations are placed in the Tools menu; every other plugin type is set to
        // NotPresent, though the configured menu location is still passed along.
        if(pluginData.getPluginType() == WrapperPluginData.PluginType.GeneralOperation) {
            desc.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, pluginData.getMenuLocation());
        }
        else {
            desc.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, pluginData.getMenuLocation());
        }
        desc.setProOnly(true);
        return desc;
    }

    private Icons getCategoryIcons() {
        // Alignment and tree-building categories get the matching standard icons; any other
        // category falls through to null.
        if (pluginData.getCategory() == GeneiousActionOptions.Category.Alignment) {
            return StandardIcons.alignment.getIcons();
        }
        else if (pluginData.getCategory() == GeneiousActionOptions.Category.TreeBuilding) {
            return StandardIcons.tree.getIcons();
        }
        return null;
    }

    @Override
    public String getHelp() {
        // Returns the raw description, whereas getActionOptions passes the same text through
        // HtmlTextExtractor first.
        return pluginData.getDescription();
    }

    @Override
    public String getUniqueId() {
        return pluginData.getId();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> signatures = pluginData.getSelectionSignatures();
        // Aligner signatures are rebuilt rather than used as configured: each keeps its minimum
        // and maximum counts but is recreated through the factory with true as the last argument.
        if (pluginData.getPluginType() == WrapperPluginData.PluginType.Aligner) {
            List<DocumentSelectionSignature> newSigs = new ArrayList<DocumentSelectionSignature>();
            for (DocumentSelectionSignature sig : signatures) {
                // Any signature that isn't a nucleotide-sequence signature is rebuilt as a protein
                // signature from its protein minimum and maximum.
                if (sig.isNucleotideSequenceSignature()) {
                    newSigs.add(DocumentSelectionSignature.forNucleotideSequences(sig.getNucleotideSequenceMinimum(), sig.getNucleotideSequenceMaximum(), true));
                } else {
                    newSigs.add(DocumentSelectionSignature.forProteinSequences(sig.getProteinSequenceMinimum(), sig.getProteinSequenceMaximum(), true));
                }
            }
            signatures = newSigs;
        }
        return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
    }

    @Override
    public com.nordedex.geneious.publicapi.plugin.Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Options depend on the selected documents and are built entirely by the plugin data.
        return pluginData.getOptions(annotatedDocuments);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls getOptions with no arguments, so pluginData.getOptions receives an empty document
        // array instead of a selection.
        return getOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocs, ProgressListener progressListener, com.nordedex.geneious.publicapi.plugin.Options options) throws DocumentOperationException {
        // The alphabet is derived from the whole selection; runWrapperOperation derives it again
        // from the possibly replaced array.
        SequenceDocument.Alphabet alphabet = WrapperPluginData.getAlphabet(annotatedDocs);

        if (pluginData.getCategory() == GeneiousActionOptions.Category.TreeBuilding) {
            // Tree builders save each input that still has pending changes, one document at a
            // time, before the program runs.
            for(AnnotatedPluginDocument doc : annotatedDocs) {
                if(!DocumentSaveUtilities.getDocumentsNeedingSave(Collections.singletonList(doc), false, null).isEmpty()) {
                    doc.saveDocument();
                }
            }
        }

        // Remove gaps when aligning a single document
        if(pluginData.getCategory() == GeneiousActionOptions.Category.Alignment && annotatedDocs.length == 1) {
            // Each sequence is stripped of gaps, so a single already-aligned document is realigned
            // from raw residues; for example 'AC--GT' is passed on as 'ACGT'.
            List<SequenceDocument> seqs = SequenceUtilities.getSequences(annotatedDocs, alphabet, ProgressListener.EMPTY);
            List<SequenceDocument> ungapped = new ArrayList<SequenceDocument>();
            for (SequenceDocument seq : seqs) {
                ungapped.add(SequenceExtractionUtilities.removeGaps(seq));
            }
            String name = annotatedDocs[0].getName();
            // Overwrites the caller's array slot with a new sequence list of the ungapped
            // sequences; the name is copied back so that [inputNames] in output names still shows
            // the original document name.
            annotatedDocs[0] = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(ungapped, ProgressListener.EMPTY));
            annotatedDocs[0].setName(name);
        }

        return runWrapperOperation(pluginData, annotatedDocs, options, progressListener);
    }

    /**
     * Does the actual run and is static, so it needs only the plugin data. options must be a
     * WrapperPluginOptions, otherwise the cast below throws ClassCastException.
     */
    static List<AnnotatedPluginDocument> runWrapperOperation(WrapperPluginData pluginData, AnnotatedPluginDocument[] annotatedDocs,
                                                                     com.nordedex.geneious.publicapi.plugin.Options options, ProgressListener progressListener) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = WrapperPluginData.getAlphabet(annotatedDocs);

        // Splits progress into two weighted subtasks: 90% for exporting and running, 10% for
        // importing the results.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.9, 0.1);
        progress.beginSubtask();
        // One directory serves export, execution and import; it is also handed to the execution
        // log.
        final File tempDir = createTempDirectory();
        ExecutionLog executionLog = pluginData.createExecutionLog(progress, tempDir);
        WrapperPluginData.WrapperPluginOptions wrapperPluginOptions = (WrapperPluginData.WrapperPluginOptions) options;

        try {
            // Filled by executeCommand with the shortened command line, then read when the Command
            // Line note is added.
            final AtomicReference<String> commandLineText = new AtomicReference<String>();
            List<AnnotatedPluginDocument> docs;
            if(pluginData.getCategory() == GeneiousActionOptions.Category.Alignment) {
                WrapperAlignmentOperation alignmentOperation = new WrapperAlignmentOperation(pluginData, pluginData.getOperationName(), annotatedDocs, tempDir, executionLog, wrapperPluginOptions, commandLineText);
                // The adapter's align method performs export, execution and import within tempDir
                // for the sequences it is given.
                docs = new InternalAlignmentOperation(alignmentOperation, alphabet, false, 0).performOperation(annotatedDocs, progress, null);
                List<WrapperPluginData.OutputSpec> outputs = pluginData.getOutputs();
                // Checked only after the aligner has run; exactly one output spec is required
                // because the result name comes from outputs.get(0).
                if(outputs.size() != 1) {
                    throw new DocumentOperationException("Aligners must have only one output document");
                }
                // The output spec name may contain [inputNames]; with one input named COI,
                // '[inputNames] aligned' becomes 'COI aligned'.
                docs.get(0).setName(replaceInputNames(annotatedDocs, outputs.get(0).name));
            } else {
                runWithInputs(pluginData, annotatedDocs, tempDir, progress, alphabet, executionLog, wrapperPluginOptions, commandLineText);

                progress.beginSubtask();
                // Starts the second, 10% subtask; no tree file is passed because only output specs
                // are imported here.
                docs = importResultDocuments(pluginData, annotatedDocs, tempDir, null, progress);

                // Only has an effect when the input is a single alignment; otherwise results are
                // left as imported.
                attachTreeResults(annotatedDocs, docs);
            }

            // The program's output note is opt-in per plugin, whereas the command line note is
            // added whenever there is at least one result.
            if(!docs.isEmpty() && pluginData.shouldAddOutputNote()) {
                addOutputNote(docs.get(0), executionLog.getOutput());
            }
            if(!docs.isEmpty()) {
                addNote(docs.get(0), getOrCreateNoteType("Command Line", "The command line parameters"), commandLineText.get());
            }
            // Checked once more after the notes are written, so a cancel during import still ends
            // as Canceled rather than returning documents.
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            progress.setProgress(1.0);
            return docs;
        } catch (DocumentOperationException e) {
            // Every DocumentOperationException passes through here, cancellations included;
            // wrapFailure turns those back into a plain Canceled and enriches the other failures
            // with the log summary.
            throw wrapFailure(pluginData, e, progress, executionLog);
        }
    }

    /**
     * Synchronized so that concurrent runs can't both find the type missing and register it twice;
     * the type is looked up by name and created only on first use.
     */
    private static synchronized DocumentNoteType getOrCreateNoteType(String name, String description) {
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(name);
        if(noteType == null) {
            List<DocumentNoteField> noteFields = new ArrayList<DocumentNoteField>();
            // The type has a single text field built from the same name as the type; addNote
            // writes its text using the note type code as the field code.
            noteFields.add(DocumentNoteField.createTextNoteField(name, "", name, Collections.emptyList(), true));
            noteType = DocumentNoteUtilities.createNewNoteType(name, name, description, noteFields, true);
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return noteType;
    }

    private static void addOutputNote(AnnotatedPluginDocument annotatedPluginDocument, String output) {
        // Empty program output produces no note rather than a blank one.
        if(!output.isEmpty()) {
            addNote(annotatedPluginDocument, getOrCreateNoteType("Output", "The output from a command line program"), output);
        }
    }

    private static void addNote(AnnotatedPluginDocument annotatedPluginDocument, DocumentNoteType noteType, String text) {
        // Requests editable notes; the note is stored on the document only after saveNotes.
        AnnotatedPluginDocument.DocumentNotes notes = annotatedPluginDocument.getDocumentNotes(true);
        DocumentNote note = noteType.createDocumentNote();
        note.setFieldValue(note.getNoteTypeCode(), text);
        notes.setNote(note);
        notes.saveNotes();
    }

    /**
     * Exports the inputs and then runs the program on them, sharing the working directory with the
     * later import step.
     */
    private static void runWithInputs(WrapperPluginData pluginData, AnnotatedPluginDocument[] annotatedDocs, File tempDir, ProgressListener progressListener, SequenceDocument.Alphabet alphabet, ExecutionLog executionLog, WrapperPluginData.WrapperPluginOptions wrapperPluginOptions, AtomicReference<String> commandLineText) throws DocumentOperationException {
        // Subdivide the progress listener even further
        CompositeProgressListener progressListener2 = new CompositeProgressListener(progressListener, 1, 9);

        // Returns bare file names relative to tempDir, not full paths; the program runs with
        // tempDir as its working directory.
        List<String> inputFilenames = exportInputs(pluginData, tempDir, progressListener2, annotatedDocs, alphabet);

        if (progressListener2.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        progressListener2.beginSubtask("Running " + pluginData.getName() + "...");

        // No base name is passed here, only the exported file names.
        executeCommand(pluginData, null, inputFilenames, tempDir, progressListener2, alphabet, executionLog, wrapperPluginOptions, commandLineText);
    }

    /**
     * Builds the full argument array from the plugin's template and options, records a short form
     * in commandLineText, runs it in workingDirectory and throws if it fails or is canceled.
     */
    static void executeCommand(WrapperPluginData pluginData, String inputDocumentBaseName, List<String> inputFilenames, File workingDirectory, ProgressListener progressListener, SequenceDocument.Alphabet alphabet, ExecutionLog executionLog, WrapperPluginData.WrapperPluginOptions wrapperPluginOptions, AtomicReference<String> commandLineText) throws DocumentOperationException {
        CommandLineTemplate template = pluginData.getCommandLineTemplate();
        // The executable comes from the options as an absolute path, so the PATH built in
        // executeProcess doesn't affect which program starts.
        String command = wrapperPluginOptions.getExecutable().getAbsolutePath();

        List<String> additionalArguments = new ArrayList<String>();
        try {
            // Extra arguments are split on whitespace with quoted blocks kept together, and
            // [pluginPath] becomes the canonical plugin directory; for example '--db
            // [pluginPath]/data' with the plugin in /opt/p gives the tokens '--db' and
            // '/opt/p/data'.
            String argumentString = wrapperPluginOptions.getArgumentString(alphabet).trim();
            if(!argumentString.isEmpty()) {
                List<String> args = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile("\\s+"), argumentString);
                for (String arg : args) {
                    additionalArguments.add(arg.replace("[pluginPath]", pluginData.getPluginDirectory().getCanonicalPath()));
                }
            }
        } catch (IOException e) {
            // getCanonicalPath can throw IOException, which is wrapped so callers only deal with
            // DocumentOperationException.
            throw new DocumentOperationException(e);
        }

        // formatCommandLine treats element 0 of this array as the executable.
        String[] commands = template.buildCommandArray(command, inputDocumentBaseName, inputFilenames, wrapperPluginOptions.getPluginOptions(), additionalArguments, pluginData.getVariables(), workingDirectory, pluginData.getPluginDirectory());
        // The full joined string is shown only in the debug dialog; the note gets the shortened
        // form without the executable's directory.
        String commandsString = StringUtilities.join(" ", Arrays.asList(commands));
        commandLineText.set(formatCommandLine(Arrays.asList(commands)));
        // In debug mode the user can inspect the exact command and working directory and cancel
        // before anything runs.
        if (WrapperPluginManager.isDebugMode()) {
            if (!Dialogs.showOkCancelDialog("About to run command:\n\n" + commandsString + "\n\nWith working directory: " + workingDirectory, "Wrapper Plugin Debugging", null)) {
                throw new DocumentOperationException.Canceled();
            }
        }

        Execution exe = new Execution(commands, progressListener, executionLog, "", false);

        // The external program reports no progress, so the bar is indeterminate while it runs.
        progressListener.setIndeterminateProgress();

        executeProcess(pluginData, workingDirectory, exe, pluginData.getPluginDirectory(), pluginData.getPathSubdirectories(), commands, executionLog);

        // Reached only when executeProcess returns normally, that is with exit code 0.
        executionLog.finish();

        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Drops the directory part of the executable and keeps the arguments as they are:
     * '/opt/tools/mafft --auto input.fasta' becomes 'mafft --auto input.fasta', and
     * 'C:\tools\x.exe a' becomes 'x.exe a' after backslashes are turned into slashes.
     */
    private static String formatCommandLine(List<String> commandLine) {
        String executable = commandLine.get(0).replace('\\', '/');
        int lastSlash = executable.lastIndexOf('/');
        // A slash at index 0 alone doesn't count, so '/mafft' is kept whole; a name with no slash
        // is also kept as it is.
        if(lastSlash > 0) {
            executable = executable.substring(lastSlash + 1);
        }
        List<String> parts = new ArrayList<String>();
        parts.add(executable);
        parts.addAll(commandLine.subList(1, commandLine.size()));
        return StringUtilities.join(" ", parts);
    }

    private static DocumentOperationException wrapFailure(WrapperPluginData pluginData, DocumentOperationException e, ProgressListener progressListener, ExecutionLog executionLog) {
        // A cancellation, whether signalled by the listener or by the exception type, becomes a
        // fresh Canceled with no log text.
        if (progressListener.isCanceled() || e instanceof DocumentOperationException.Canceled) {
            return new DocumentOperationException.Canceled();
        }

        String message = e.getMessage();
        // The 'The error was:' prefix is added only when the exception has a non-empty message.
        if (!message.isEmpty()) {
            message = "The error was:\n\n" + message;
        }
        // The log summary is appended after the message, giving 'Operation failed. The error
        // was:\n\n<message>\n\n<summary>'.
        String logSummary = executionLog.getFailureSummary(pluginData.getOperationName());

        return new DocumentOperationException("Operation failed. " + message + "\n\n" + logSummary, e);
    }

    /**
     * When the input is a single alignment, each tree result is replaced by a phylogeny document
     * that holds the trees together with the alignment's sequences; alignment results then get the
     * input's description.
     */
    private static void attachTreeResults(AnnotatedPluginDocument[] inputs, List<AnnotatedPluginDocument> resultDocs) throws DocumentOperationException {
        if (inputs.length != 1 || !SequenceAlignmentDocument.class.isAssignableFrom(inputs[0].getDocumentClass())) {
            // Can't do anything if we don't have a single alignment
            return;
        }
        AnnotatedPluginDocument alignmentDoc = inputs[0];
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) alignmentDoc.getDocument();
        // Indexed loop because a matched tree result is replaced in place in resultDocs.
        for (int i = 0; i < resultDocs.size(); i++) {
            AnnotatedPluginDocument resultDoc = resultDocs.get(i);
            if (SequenceAlignmentDocument.class.isAssignableFrom(resultDoc.getDocumentClass())) {
                // Didn't get a tree result doc
                continue;
            }

            List<Tree> trees = null;
            // Trees come from a rooted tree document or a same-taxa trees document; any other
            // document type leaves trees null and is skipped.
            if(RootedTreeDocument.class.isAssignableFrom(resultDoc.getDocumentClass())) {
                trees = Collections.singletonList(((RootedTreeDocument)resultDoc.getDocument()).getTree());
            }
            else if(SameTaxaTreesDocument.class.isAssignableFrom(resultDoc.getDocumentClass())) {
                trees = new ArrayList<>(((SameTaxaTreesDocument)resultDoc.getDocument()).getTrees());
            }
            if(trees == null || trees.isEmpty()) {
                continue;
            }
            Alignment jeblAlignment = alignment.asJeblAlignment(false);
            // Matching uses the first tree's taxa only, but the resulting renames are applied to
            // every tree; a null map means no rename, and the equality test below decides what
            // happens next.
            Map<Taxon, Taxon> replacements = matchTaxa(new HashSet<Taxon>(jeblAlignment.getTaxa()), trees.get(0).getTaxa());
            if (replacements != null) {
                for (Tree tree : trees) {
                    renameTreeTaxa(tree, replacements);
                }
            }

            // Re-read after renaming so the comparison below sees the restored alignment names.
            List<Taxon> alignmentTaxa = jeblAlignment.getTaxa();
            Set<Taxon> treeTaxa = trees.get(0).getTaxa();

            // Attach only when the taxon sets are exactly equal, e.g. both {A, B, C}; a tree
            // missing one alignment taxon falls to the dialog.
            if (sameTaxa(new HashSet<Taxon>(alignmentTaxa), treeTaxa)) {
                List<jebl.evolution.sequences.Sequence> sequences = jeblAlignment.getSequenceList();

                DefaultPhylogenyDocument resultPhylogeny ;
                try {
                    resultPhylogeny = new DefaultPhylogenyDocument(
                        trees,
                        sequences,
                        resultDoc.getName(),
                        "",
                        alignmentDoc,
                        false
                );
                } catch(IllegalArgumentException ex) {
                    // Rethrown with the taxa both before and after constructing the document, to
                    // help diagnose the mismatch.
                    throw new IllegalStateException(ex.getMessage() + " when original alignmentTaxa=" + alignmentTaxa + " treeTaxa=" + treeTaxa + " and now alignmentTaxa=" + alignment.asJeblAlignment(false).getTaxa() + " treeTaxa=" + trees.get(0).getTaxa(), ex);
                }
                // The new phylogeny document takes over the alignment's properties and replaces
                // the tree result at the same index.
                AlignmentUtilities.copyAlignmentProperties(alignment, resultPhylogeny);
                resultDocs.set(i, DocumentUtilities.createAnnotatedPluginDocument(resultPhylogeny));
            } else {
                // Continue leaves the tree result unchanged and moves on; Cancel aborts the whole
                // operation.
                if (!Dialogs.showContinueCancelDialog("<html><b>Failed to attach input alignment.</b><br><br>The result phylogeny's taxa don't match the input document. Usually this happens if your sequence names contain invalid characters that Geneious isn't aware of.<br><br>Please use 'Contact Support' in the Help menu to send us your alignment.</html>", "Failed To Attach Alignment", null, Dialogs.DialogIcon.INFORMATION)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }

        // Finally copy the description from the input alignment to the alignment result(s)
        for (AnnotatedPluginDocument annotatedDocument : resultDocs) {
            // Runs over every alignment among the results, so the input's description is copied
            // even when no tree was attached.
            if(SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                annotatedDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, alignmentDoc.getFieldValue(DocumentField.DESCRIPTION_FIELD));
            }
        }
    }

    /**
     * Every tree taxon has an entry because matchTaxa returns null when any tree taxon is
     * unmatched; names that are already correct are left untouched.
     */
    private static void renameTreeTaxa(Tree tree, Map<Taxon, Taxon> replacements) {
        for (Taxon taxon : tree.getTaxa()) {
            Taxon newName = replacements.get(taxon);
            if (!newName.getName().equals(taxon.getName())) {
                tree.renameTaxa(taxon, newName);
            }
        }
    }

    /**
     * Maps each tree taxon to the alignment taxon whose name is the same after sanitizeName; for
     * example tree taxon 'Homo_sapiens' maps to alignment taxon 'Homo sapiens'. Returns null when
     * the mapping would be ambiguous or incomplete.
     */
    private static Map<Taxon, Taxon> matchTaxa(Set<Taxon> alignmentTaxa, Set<Taxon> treeTaxa) {
        // Try to match tree taxa with alignment taxa by substituting problematic characters
        Map<String, Taxon> sanitizedToAlignmentTaxa = new LinkedHashMap<String, Taxon>();
        for (Taxon now : alignmentTaxa) {
            // Two alignment names that sanitize alike, such as 'a b' and 'a-b' (both 'a_b'), make
            // the mapping ambiguous, so nothing is renamed.
            Taxon alreadyThere = sanitizedToAlignmentTaxa.put(sanitizeName(now.getName()), now);
            if (alreadyThere != null) {
                // Duplicate taxon names even after sanitization!
                return null;
            }
        }

        Map<Taxon, Taxon> sanitizedToTreeTaxa = new LinkedHashMap<Taxon, Taxon>();

        for (Taxon now : treeTaxa) {
            // Tree names are sanitized too, so a name already matching the alignment still maps to
            // itself.
            Taxon matchTaxaInAlignment = sanitizedToAlignmentTaxa.get(sanitizeName(now.getName()));
            if (matchTaxaInAlignment == null) {
                // Taxon names can't be matched - aborting!
                return null;
            } else {
                sanitizedToTreeTaxa.put(now, matchTaxaInAlignment);
            }
        }
        return sanitizedToTreeTaxa;
    }

    /**
     * Replaces space, hyphen, parentheses, colon, comma, semicolon, square brackets, apostrophe,
     * newline and tab with underscores, the same set exportDocument asks the FASTA exporter to
     * replace; 'Homo sapiens (1)' becomes 'Homo_sapiens__1_'.
     */
    private static String sanitizeName(String sourceName) {
        char[] characters = " -():,;[]'\n\t".toCharArray();
        for (char aChar : characters) {
            sourceName = sourceName.replace(aChar, '_');
        }
        return sourceName;
    }

    private static boolean sameTaxa(Set<Taxon> alignmentTaxa, Set<Taxon> treeTaxa) {
        // Set equality, so it depends on Taxon's own equals.
        return alignmentTaxa.equals(treeTaxa);
    }

    /**
     * Runs exe in the working directory with an environment holding a PATH extended for the plugin
     * plus the plugin's variables for the current platform, and throws on a non-zero exit code.
     */
    private static void executeProcess(WrapperPluginData pluginData,
                                File workingDirectory,
                                Execution exe,
                                File pluginDirectory,
                                List<String> components,
                                String[] commands,
                                ExecutionLog executionLog) throws DocumentOperationException {
        exe.setWorkingDirectory(workingDirectory.getAbsolutePath());
        try {
            Map<String,String> env = new HashMap<String, String>();
            // The variable name differs by platform: 'Path' on Windows and 'PATH' elsewhere, with
            // ';' or ':' as separator.
            String PATH = SystemUtilities.isWindows() ? "Path" : "PATH";
            String systemPath = System.getenv(PATH);
            StringBuilder path = new StringBuilder(systemPath);
            final String separator = SystemUtilities.isWindows() ? ";" : ":";
            File canonicalPluginDir = pluginDirectory.getCanonicalFile();
            // The separator is added only when the system PATH is non-empty; for example
            // '/usr/bin' with plugin dir /p and subdirectory bin gives '/usr/bin:/p:/p/bin'.
            if (path.length() > 0) {
                path.append(separator);
            }
            path.append(canonicalPluginDir);
            // Listed subdirectories are added only if they exist as directories under the
            // canonical plugin directory.
            for (String component : components) {
                File file = new File(canonicalPluginDir, component);
                if (file.isDirectory()) {
                    path.append(separator).append(file);
                }
            }
            for (WrapperPluginData.EnvironmentVariable variable : pluginData.getEnvironmentVariables()) {
                // Variables whose platform list excludes the current platform are ignored.
                if(!variable.platforms.contains(Utils.getPlatform())) {
                    continue;
                }
                String value = variable.value.replace("[pluginPath]", canonicalPluginDir.getPath());
                // A variable named path, in any case, is appended to the built PATH instead of
                // replacing it; all other variables are set with [pluginPath] substituted.
                if(variable.name.equalsIgnoreCase("path")) {
                    path.append(separator).append(value);
                } else {
                    env.put(variable.name, value);
                }
            }
            env.put(PATH, path.toString());
            int returnValue = exe.execute(env);
            // A non-zero exit fails with the full command, the exit code and the log summary.
            if (returnValue != 0) {
                throw new DocumentOperationException("Failed to run: " + StringUtilities.join(" ", Arrays.asList(commands)) + ", exit code: " + returnValue + "\n\n" + executionLog.getFailureSummary(pluginData.getOperationName()));
            }
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Imports each output spec's file from the temp directory. A single spec is mandatory; with
     * several, a missing file or an empty import is skipped. Throws when nothing at all was
     * imported, except for single-output annotators.
     */
    static List<AnnotatedPluginDocument> importResultDocuments(WrapperPluginData pluginData, AnnotatedPluginDocument[] _inputDocs, File _tempDir, File treeFile, ProgressListener progressListener) throws DocumentOperationException {
        if (WrapperPluginManager.isDebugMode()) {
            if (!Dialogs.showOkCancelDialog("Finished running. About to import results from:\n" + _tempDir, "Wrapper Plugin Debugging", null)) {
                throw new DocumentOperationException.Canceled();
            }
        }

        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        List<WrapperPluginData.OutputSpec> outputs = pluginData.getOutputs();

        // Output specs that share a name act as alternatives: once one of them yields documents,
        // the later specs with that name are skipped.
        Set<String> finished = new LinkedHashSet<String>();
        // One progress slot per output spec; beginSubtask runs before any skip so every spec still
        // advances the bar.
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, outputs.size());
        Map<String, Long> unusedFileSizes = new LinkedHashMap<String, Long>();
        for (WrapperPluginData.OutputSpec output : outputs) {
            compositeProgress.beginSubtask();
            if (finished.contains(output.name)) {
                continue;
            }


            // Absence is fatal only when there is exactly one output spec.
            boolean required = outputs.size() == 1;
            File outputFile = new File(_tempDir, output.fileName);
            if (!outputFile.exists()) {
                if (required) {
                    throw new DocumentOperationException("Output file " + outputFile.getAbsolutePath() + " did not exist.  Maybe the operation failed.");
                } else {
                    continue;
                }
            }
            // Records the size of each file found, even those later imported successfully; it is
            // used only in the error message when no documents result.
            unusedFileSizes.put(output.fileName, outputFile.length());
            List<AnnotatedPluginDocument> currentResults = importOutput(outputFile, output, treeFile, compositeProgress);
            // An import that yields no documents leaves the name unfinished, so a later spec with
            // the same name can still supply it.
            if (currentResults.isEmpty()) {
                continue;
            }

            finished.add(output.name);
            // Only a single result document is renamed from the spec name with [inputNames]
            // replaced; multi-document imports keep their own names.
            if (currentResults.size() == 1 && _inputDocs != null) {
                AnnotatedPluginDocument joinedDocument = currentResults.get(0);
                joinedDocument.setName(replaceInputNames(_inputDocs, output.name));
            }
            results.addAll(currentResults);
        }
        if (results.isEmpty()) {
            // A sequence annotator with one output may legitimately produce no documents.
            if (outputs.size() == 1 && pluginData.getPluginType() == WrapperPluginData.PluginType.SequenceAnnotator) {
                // Annotators are allowed to return no documents
                return Collections.emptyList();
            }
            // Distinguishes missing files from files that imported as nothing, which gets the
            // per-file sizes below.
            if (unusedFileSizes.isEmpty()) {
                throw new DocumentOperationException("None of the output files exist. Maybe the operation failed. Expected to find one of " + StringUtilities.join(", ", Lists.transform(outputs, outputSpec -> outputSpec.fileName)) + " in " + _tempDir);
            }
            // Builds entries like 'out.tree: 1,234 bytes', joined with ';'.
            List<String> fileSizeStrings = unusedFileSizes.entrySet().stream()
                    .map(entry -> entry.getKey() + ": " + StringUtilities.commaFormat(entry.getValue()) + " bytes")
                    .collect(Collectors.toList());
            throw new DocumentOperationException("The result file(s) produced by " + pluginData.getOperationName() + " created no result documents when imported. " + StringUtilities.join(";", fileSizeStrings));
        }

        return results;
    }

    /**
     * Replaces each [inputNames] in the given name; with inputs 'A' and 'B', '[inputNames] tree'
     * becomes 'A and B tree'.
     */
    private static String replaceInputNames(AnnotatedPluginDocument[] _inputDocs, String operationName) {
        String replacement = describeInputs(_inputDocs);
        return operationName.replace("[inputNames]", replacement);
    }

    private static String describeInputs(AnnotatedPluginDocument[] docs) {
        // One input gives its name and two give 'X and Y'; three or more give a count, '3
        // sequences' when every input is a sequence document and '3 documents' otherwise.
        if(docs.length == 1) {
            return docs[0].getName();
        }
        if(docs.length == 2) {
            return docs[0].getName() + " and " + docs[1].getName();
        }
        boolean allSequences = true;
        for (AnnotatedPluginDocument doc : docs) {
            if(!SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                allSequences = false;
            }
        }
        return docs.length + (allSequences ? " sequences" : " documents");
    }

    private static List<AnnotatedPluginDocument> importOutput(File outputFile, WrapperPluginData.OutputSpec output, File treeFile, ProgressListener progressListener) throws DocumentOperationException {
        try {
            List<AnnotatedPluginDocument> results;
            // 'autoDetect' lets the platform pick the importer; the tree file is not passed in
            // this case.
            if ("autoDetect".equals(output.importerName)) {
                results = PluginUtilities.importDocuments(outputFile, progressListener);
            } else {
                Element importOptions = null;
                // Blank or unparsable importer options fall back to null, meaning the importer's
                // defaults.
                if (output.importerOptions != null && !output.importerOptions.isEmpty()) {
                    try {
                        importOptions = StringUtilities.parseElement(output.importerOptions);
                    } catch (JDOMException e) {
                        // Fall back on default options
                    }
                }
                DocumentFileImporter importer = PluginUtilities.getDocumentFileImporter(output.importerName);
                if(importer == null) {
                    throw new DocumentOperationException("Can't find importer '" + output.importerName + "'. Is the required plugin installed?");
                }
                List<File> files = new ArrayList<File>();
                files.add(outputFile);
                // When given, the tree file is imported together with the output file in one call.
                if(treeFile != null) {
                    files.add(treeFile);
                }
                // Invalid bases are replaced rather than failing the import.
                results = ImportUtilitiesImplementation.importDocuments(files,
                        importer,
                        importOptions,
                        ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases,
                        progressListener,
                        true
                );
            }

            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return results;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (DocumentImportException e) {
            // Import failures name the file that couldn't be imported.
            throw new DocumentOperationException("Could not import " + outputFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the IOException from creating the directory so callers only see
     * DocumentOperationException.
     */
    static File createTempDirectory() throws DocumentOperationException {
        try {
            return FileUtilities.createTempDir(true);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Writes the inputs into tempDir with the plugin's exporter and returns the names of the files
     * written, in export order.
     */
    private static List<String> exportInputs(WrapperPluginData pluginData, File tempDir, ProgressListener progressListener, AnnotatedPluginDocument[] annotatedDocs, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        List<String> filenames = new ArrayList<String>();
        DocumentFileExporter exporter = pluginData.getExporter();
        // A configured exporter from a plugin that isn't installed is reported by name.
        if(exporter == null) {
            throw new DocumentOperationException("Can't find exporter '" + pluginData.getExporterName() + "'. Is the required plugin installed?");
        }
        if (pluginData.isSplitPerSequence()) {
            // In split mode the selection is flattened to individual sequences, each exported to
            // its own file: with extension '.fasta' that gives input1.fasta, input2.fasta, and so
            // on, numbered from 1.
            List<SequenceDocument> seqs = SequenceUtilities.getSequences(annotatedDocs, alphabet, ProgressListener.EMPTY);
            int i = 1;
            for (SequenceDocument seq : seqs) {
                String filename = inputBaseName + i++;
                filenames.add(exportDocument(pluginData, tempDir, filename, progressListener, new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(seq)}, exporter));
            }
        } else {
            filenames.add(exportDocument(pluginData, tempDir, inputBaseName, progressListener, annotatedDocs, exporter));
        }
        return filenames;
    }

    private static String exportDocument(WrapperPluginData pluginData, File tempDir, String baseName, ProgressListener progressListener, AnnotatedPluginDocument[] annotatedDocs, DocumentFileExporter exporter) throws DocumentOperationException {
        // The file name is the base name directly followed by the exporter's default extension.
        File outputFile = new File(tempDir, baseName + exporter.getDefaultExtension());
        try {
            Options options = pluginData.getExportOptions();
            // For tree builders that export FASTA, the same characters sanitizeName replaces are
            // turned into underscores in sequence names, which is what lets matchTaxa map tree
            // taxa back to the alignment.
            if (pluginData.getPluginType().equals(WrapperPluginData.PluginType.TreeBuilder) && pluginData.getExporterName().equals("fasta")) {
                // Replace these characters in sequence names with underscores
                options.setStringValue("replaceCharsInNameWithUnderscore", " -():,;[]'\n\t");
            }
            exporter.export(outputFile, annotatedDocs, progressListener, options);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        // Only the name is returned; the file lives in tempDir, which is the program's working
        // directory.
        return outputFile.getName();
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        // Server execution is offered only when a non-empty Linux command is configured.
        String linuxCommand = pluginData.getPlatformCommands().get(Utils.Platform.Linux);
        return linuxCommand != null && !linuxCommand.isEmpty();
    }

    /**
     * Adapter that lets the internal alignment machinery drive the wrapped program: align turns
     * raw residue strings into a temporary sequence list, runs the plugin on it and returns the
     * aligned strings. Only getName, align and getSupportedCharacters give answers; the other
     * overrides throw UnsupportedOperationException.
     */
    private static class WrapperAlignmentOperation extends AlignmentOperation {
        private final WrapperPluginData pluginData;
        private final String name;
        private final AnnotatedPluginDocument[] annotatedDocs;
        private final File tempDir;
        private ExecutionLog executionLog;
        private final WrapperPluginData.WrapperPluginOptions options;
        private AtomicReference<String> commandLineText;

        WrapperAlignmentOperation(WrapperPluginData pluginData, String name, AnnotatedPluginDocument[] annotatedDocs, File tempDir, ExecutionLog executionLog, WrapperPluginData.WrapperPluginOptions wrapperPluginOptions, AtomicReference<String> commandLineText) {
            this.pluginData = pluginData;
            this.name = name;
            // Original input documents, used only to build result names during import.
            this.annotatedDocs = annotatedDocs;
            this.tempDir = tempDir;
            this.executionLog = executionLog;
            this.options = wrapperPluginOptions;
            this.commandLineText = commandLineText;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public double getTabPosition() {
            // Not supported by this adapter; calling it throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, com.nordedex.geneious.publicapi.plugin.Options options, ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceDocument> inputSequences = new ArrayList<SequenceDocument>();
            final int numSequences = sequences.size();
            for (int i = 0; i < numSequences; i++) {
                CharSequence sequenceChars = sequences.get(i);
                String sequenceName = "seq" + i;
                SequenceDocument sequence;
                // Anything other than the nucleotide alphabet is built as amino-acid sequences.
                if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                    sequence = new DefaultNucleotideSequence(sequenceName, sequenceChars);
                } else {
                    sequence = new DefaultAminoAcidSequence(sequenceName, sequenceChars);
                }
                inputSequences.add(sequence);
            }
            AnnotatedPluginDocument joinedDocument = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(inputSequences, ProgressListener.EMPTY));

            // 90% covers export and execution through runWithInputs, and the remaining 10% the
            // import.
            CompositeProgressListener child = new CompositeProgressListener(progressListener, 0.9, 0.1);
            runWithInputs(pluginData, new AnnotatedPluginDocument[]{joinedDocument}, tempDir, child, alphabet, executionLog, this.options, commandLineText);

            child.beginNextSubtask();
            // Names come from the original documents, not the seqN list, so [inputNames] reflects
            // the user's selection.
            List<AnnotatedPluginDocument> results = importResultDocuments(pluginData, annotatedDocs, tempDir, null, child);

            return getAlignmentSequences(results);
        }

        private List<CharSequence> getAlignmentSequences(List<AnnotatedPluginDocument> results) throws DocumentOperationException {
            // Exactly one result, which must be an alignment, is accepted.
            if (results.size() != 1) {
                throw new DocumentOperationException("More than one result document!");
            }
            AnnotatedPluginDocument result = results.get(0);
            if (!DocumentType.isAlignment(result)) {
                throw new DocumentOperationException("Result document is not an alignment!");
            }

            SequenceAlignmentDocument alignment = (com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument) result.getDocument();

            // Guava's Lists.transform returns a lazy view over the alignment's sequences rather
            // than a copy.
            return Lists.transform(alignment.getSequences(), sequence -> ((SequenceDocument) sequence).getCharSequence());
        }

        @Override
        public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
            // Nucleotides allow A, C, G, T, the ambiguity letters and '-'; every other alphabet
            // gets the protein letter set plus '-'.
            String supported;
            if (SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                supported = "ACGTMRWSYKVHDBN-";
            } else {
                supported = "ABCDEFGHIKLMNPQRSTVWXYZ-";
            }
            return supported;
        }

        @Override
        public boolean isProOnly() {
            throw new UnsupportedOperationException();
        }
    }
}

/*
 * Turns GFF text into sequence documents that carry annotations. importDocuments reads the file
 * and hands the text to readDocuments. That method scans the lines once, collecting embedded
 * ##DNA, ##RNA and ##Protein blocks, ##Type and ##sequence-region directives, feature lines, and a
 * FASTA section, which ends the scan. Feature sequence names that still have no document are
 * resolved through resolveMissingSequences: blank sequences, local database documents or another
 * file. Each feature then becomes an annotation on its sequence, with a '?'-filled placeholder
 * created when none exists. Finally every document in the shared name-to-document map is saved and
 * given to the callback.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Verifier;

/**
 * Importer registered for the ".gff" extension; all parsing of individual feature lines is
 * delegated to GffFeature.
 */
public class GFFFileImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".gff"};
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getFileTypeDescription() {
        return "Sanger GFF files";
    }

    @Override
    public String getUniqueId() {
        return "gff";
    }

    /**
     * Accepts outright when the text opens with the gff-version header. Otherwise it answers MAYBE
     * as soon as any line splits, by GffFeature.splitColumns, into at least 8 columns, and rejects
     * when none does.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String dataStart) {
        if(dataStart.startsWith("##gff-version")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        String[] lines = dataStart.split("\n");
        for(String line : lines) {
            String[] columns = GffFeature.splitColumns(line);

            if(columns.length >= 8) {
                return AutoDetectStatus.MAYBE;
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Passes the bare file name, used as the fallback name for unnamed embedded sequences, and the
     * parent directory, which pre-fills the file field of the missing-sequence dialog.
     */
    @Override
    public void importDocuments(File file, ImportCallback documentCallback, ProgressListener progress) throws IOException, DocumentImportException {
        String contents = FileUtilities.getTextFromFile(file);
        readDocuments(documentCallback, progress, contents, file.getName(), file.getParentFile());
    }

    /**
     * Returns without output when cancelled during annotating or saving. Throws
     * DocumentImportException for invalid names, residues, FASTA data or feature intervals, and
     * DocumentImportException.Canceled when a resolution dialog is cancelled. The callback
     * receives only documentMap's values.
     */
    public void readDocuments(final ImportCallback documentCallback, ProgressListener progress, String contents, String filename, File file) throws IOException, DocumentImportException {
        progress.setProgress(0.0);
        List<PluginDocument> documents = new ArrayList<PluginDocument>();
        String[] lines = contents.split("\n");
        // String.split drops trailing empty strings, so this is reached only when contents are
        // nothing but newlines; an empty string still yields one empty line.
        if(lines.length == 0) {
            return;
        }
        // Used for placeholders whose name has no per-sequence ##Type entry; only a ##Type line
        // without a sequence name changes it.
        SequenceType defaultSequenceType = SequenceType.NUCLEOTIDE;
        Map<String, SequenceType> sequenceTypes = new LinkedHashMap<String, SequenceType>();
        Map<String, SequenceAnnotationInterval> intervals = new LinkedHashMap<String, SequenceAnnotationInterval>();

        ArrayList<GffFeature> features = new ArrayList<GffFeature>();
        // Keyed by sequence name; features find their sequence here, and every entry left in it at
        // the end is saved and returned.
        Map<String, AnnotatedPluginDocument> documentMap = new HashMap<String, AnnotatedPluginDocument>();

        // Weights give 10% of progress to reading, 60% to building annotations and 30% to saving.
        CompositeProgressListener composite = new CompositeProgressListener(progress, new double[]{0.1, 0.6, 0.3});
        // Stays null unless the FASTA fallback below has already worked out the missing names, so
        // they are not recomputed after the loop.
        Set<String> missingSequences = null;

        composite.setMessage("Reading GFF data");
        for(int i=0; i < lines.length; i++) {
            composite.setProgress(i / (double)lines.length);
            String line = lines[i];

            // i is moved to the first data line, but the outer loop still visits the block lines
            // later; they begin with "#" and are skipped by the feature branch.
            if(line.startsWith("##DNA") || line.startsWith("##RNA")) {
                // parse embedded sequence
                i++;
                String sequenceName = filename;
                // "##DNA " and "##RNA " are 6 characters, so "##DNA chr1" names the sequence
                // "chr1"; a bare "##DNA" uses the file name.
                if(line.length() > 6) {
                    sequenceName = line.substring(6).trim();
                }
                // JDOM's Verifier returns a reason string, or null when the name is legal XML
                // character data.
                if(Verifier.checkCharacterData(sequenceName) != null) {
                    throw new DocumentImportException("The sequence name "+sequenceName+" contains invalid characters");
                }
                DefaultNucleotideSequence sequenceDocument = new DefaultNucleotideSequence(
                        sequenceName, null, readEmbeddedSequence(line.substring(2,5), lines, i), new Date());
                String errors = SequenceUtilities.containsInvalidResidues(sequenceDocument, false, false);
                if(errors != null) {
                    throw new DocumentImportException(errors);
                }
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                // A later block with the same name replaces this entry, so features attach to the
                // last one read.
                documentMap.put(sequenceName, apd);
                documents.add(apd.getDocumentOrThrow(DocumentImportException.class));
            }
            else if(line.startsWith("##Protein")) {
                // parse embedded sequence
                i++;
                String sequenceName = filename;
                // "##Protein " is 10 characters long, so any text after it is the sequence name.
                if(line.length() > 10) {
                    sequenceName = line.substring(10).trim();
                }
                if(Verifier.checkCharacterData(sequenceName) != null) {
                    throw new DocumentImportException("The sequence name "+sequenceName+" contains invalid characters");
                }
                DefaultAminoAcidSequence sequenceDocument = new DefaultAminoAcidSequence(
                        sequenceName, null, readEmbeddedSequence("Protein", lines, i), new Date());
                String errors = SequenceUtilities.containsInvalidResidues(sequenceDocument, false, false);
                if(errors != null) {
                    throw new DocumentImportException(errors);
                }
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                documentMap.put(sequenceName, apd);
                documents.add(apd.getDocumentOrThrow(DocumentImportException.class));
            }
            else if(line.startsWith("##Type")) {
                // figure out our sequence type
                int space1 = line.indexOf(" ");
                int space2 = line.lastIndexOf(" ");
                if(space2==space1) {
                    space2 = line.length();
                }
                if(space1 >= 0) {
                    // parse sequence type
                    SequenceType sequenceType = line.substring(space1+1, space2).equals("Protein")?SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
                    if(space2 < line.length()) {
                        sequenceTypes.put(line.substring(space2).trim(), sequenceType);
                    }
                    else {
                        defaultSequenceType = sequenceType;
                    }
                }
            }
            else if(line.startsWith("##sequence-region")) {
                // The line must split on single spaces into exactly "##sequence-region", id, start
                // and end; anything else, or non-numeric bounds, is silently ignored.
                String[] tokens = line.split(" ");
                if(tokens.length != 4) {
                    continue;
                }
                String sequenceId = tokens[1].trim();
                String start = tokens[2].trim();
                String end = tokens[3].trim();
                try {
                    int s = Integer.parseInt(start);
                    int e = Integer.parseInt(end);
                    // The interval later sizes placeholders in computeSequenceLength and adds the
                    // "sequence-region" annotation during annotation building.
                    intervals.put(sequenceId, new SequenceAnnotationInterval(s, e));
                }
                catch(NumberFormatException e) {
                }
            }
            else if(line.startsWith("##FASTA") || line.startsWith(">")) {
                // A "##FASTA" line is followed by the data, while a line starting with ">" is
                // itself the first record, hence the offset of 1 or 0.
                int dataStartRow = 1; // we want to start after the "FASTA" line
                if(line.startsWith(">")) {
                    dataStartRow = 0;
                }
                // parse FASTA section
                BufferedReader br = new BufferedReader(new StringReader(contents));
                for(int j=0; j < i + dataStartRow; j++) {
                    br.readLine();
                }

                FastaImporter importer = new FastaImporter(br, null);
                try {
                    List<Sequence> sequences = importer.importSequences();
                    // No records, for example sequence text with no ">" header, triggers a
                    // fallback. If exactly one feature sequence name is unresolved, all remaining
                    // lines are concatenated and assigned to that name, provided a sequence type
                    // can be guessed.
                    if(sequences.size() == 0) {
                        br = new BufferedReader(new StringReader(contents));
                        for(int j=0; j < i + dataStartRow; j++) {
                            br.readLine();
                        }
                        missingSequences = collectMissingNames(features, documentMap);
                        if(missingSequences.size() == 1) {
                            // the FASTA sequence is missing the name so assign it to the only missing sequence
                            String line2;
                            StringBuilder fastaData = new StringBuilder();
                            while((line2 = br.readLine()) != null) {
                                fastaData.append(line2);
                            }
                            SequenceType guessType = Utils.guessSequenceType(fastaData);
                            if(guessType != null) {
                                if(fastaData.length() > 0) {
                                    String missing = missingSequences.iterator().next();
                                    AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceDocument(guessType, missing, missing, fastaData, new Date()));
                                    documentMap.put(missing, doc);
                                    // Clearing the set means the missing-sequence dialog is
                                    // skipped; with more than one name missing the set stays
                                    // filled and is used after the loop.
                                    missingSequences.clear();
                                }
                            }
                        }
                        // Ends the line loop; nothing after this section is parsed.
                        break;
                    }

                    for(Sequence sequence : sequences) {
                        // Each record is keyed by its header name so feature lines with the same
                        // sequence name attach to it.
                        String sequenceId = sequence.getTaxon().getName();
                        PluginDocument sequenceDocument;
                        if(sequence.getSequenceType() == SequenceType.NUCLEOTIDE) {
                            sequenceDocument = new DefaultNucleotideSequence(sequence);
                        }
                        else if(sequence.getSequenceType() == SequenceType.AMINO_ACID) {
                            sequenceDocument = new DefaultAminoAcidSequence(sequence);
                        }
                        else {
                            throw new DocumentImportException("Your sequence "+sequence.getTaxon().getName()+" is neither nucleotide or amino-acid!");
                        }
                        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                        documentMap.put(sequenceId, doc);
                        documents.add(doc.getDocumentOrThrow(DocumentImportException.class));
                    }
                }
                catch (ImportException e) {
                    throw new DocumentImportException("The sequence data embedded in your file is invalid.");
                }

                // The FASTA section is taken to run to the end of the file, so the scan stops
                // here.
                break;
            }
            else if(!line.startsWith("#") && line.length() > 0) {
                // parse feature
                features.add(GffFeature.parseLine(line));
            }
        }
        if(missingSequences == null) {
            missingSequences = collectMissingNames(features, documentMap);
        }

        // handle unmatched GffFeatures - display confirmation dialog
        if(missingSequences.size() > 0) {
            try {
                documents.addAll(resolveMissingSequences(file, documentMap, missingSequences, composite));
            } catch (DatabaseServiceException e) {
                throw new DocumentImportException("Could not search your local database", e);
            }
        }

        composite.beginNextSubtask();
        composite.setMessage("Creating Annotations");
        for(int i=0; i < features.size(); i++) {
            composite.setProgress(i / (double)lines.length);
            // Cancelling here returns before the save phase, so no document is saved or passed to
            // the callback.
            if(composite.isCanceled()) {
                return;
            }

            GffFeature feature = features.get(i);
            AnnotatedPluginDocument apd = documentMap.get(feature.getSequenceName());

            SequenceDocument sequence = null;
            if(apd != null) {
                sequence = (SequenceDocument)apd.getDocumentOrThrow(DocumentImportException.class);
            }
            // Placeholder is sized from the sequence-region or the furthest feature end, filled
            // with '?', and put in documentMap so later features with the same name reuse it.
            if(sequence == null) {
                // need to create sequence document
                int sequenceLength = computeSequenceLength(feature.getSequenceName(), features, intervals);
                SequenceType type = sequenceTypes.get(feature.getSequenceName());
                if(type == null) {
                    type = defaultSequenceType;
                }
                apd = DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceDocument(type, feature.getSequenceName(), null, CharSequenceUtilities.repeatedCharSequence("?", sequenceLength), new Date()));
                documentMap.put(feature.getSequenceName(), apd);
                sequence = (SequenceDocument)apd.getDocumentOrThrow(DocumentImportException.class);
                documents.add(sequence);
            }

            // Annotations are copied, extended and set back as a whole list; a sequence that is
            // not an EditableSequenceDocument keeps its annotations unchanged.
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
            try {
                annotations.add(GffFeature.toAnnotation(feature, intervals));
            }
            catch(IllegalArgumentException e) {
                // GffFeature.toAnnotation signals bad coordinates with IllegalArgumentException,
                // which is reported as an import failure.
                throw new DocumentImportException(e.getMessage(), e);
            }
            // Adds a "sequence-region" annotation spanning the whole sequence, with a qualifier
            // such as "101 -> 200" for an interval whose minimum is 100. It is appended once for
            // every feature on that sequence.
            if(intervals.get(feature.getSequenceName()) != null) {
                SequenceAnnotationInterval interval = intervals.get(feature.getSequenceName());
                SequenceAnnotation annotation = new SequenceAnnotation("sequence-region", "extracted region", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, sequence.getSequenceLength())});
                annotation.addQualifier("Extracted interval", (interval.getMinimumIndex()+1)+" -> "+interval.getMaximumIndex());
                annotations.add(annotation);
            }
            if(sequence instanceof EditableSequenceDocument) {
                ((EditableSequenceDocument)sequence).setAnnotations(annotations);
            }
        }

        composite.beginNextSubtask();
        composite.setMessage("Saving documents");
        int i=0;
        // HashMap iteration order is unspecified, so documents are saved and reported in no fixed
        // order; the map includes database or file documents chosen during resolution.
        for(AnnotatedPluginDocument apd : documentMap.values()) {
            if(composite.isCanceled()) {
                return;
            }
            composite.setProgress(i / (double)documentMap.size());

            apd.saveDocument();
            documentCallback.addDocument(apd);

            i++;
        }

        composite.setProgress(1.0);
    }

    /**
     * Returns the distinct sequence names used by features that have no document yet; repeated
     * names appear once and an empty feature list gives an empty set.
     */
    private Set<String> collectMissingNames(ArrayList<GffFeature> features, Map<String, AnnotatedPluginDocument> documentMap) {
        Set<String> missingSequences = new HashSet<String>();

        for(GffFeature feature : features) {
            if(documentMap.get(feature.getSequenceName()) == null) {
                missingSequences.add(feature.getSequenceName());
            }
        }
        return missingSequences;
    }

    /**
     * Unwraps nested CompositeProgressListeners down to their root listener. If that is a
     * ProgressFrame whose window is a JFrame or JDialog, it returns the root pane to parent
     * dialogs; in every other case it returns null.
     */
    private static JComponent findRootComponent(ProgressListener progressListener) {
        if(progressListener instanceof ProgressFrame) {
            ProgressFrame frame = (ProgressFrame)progressListener;
            if(frame == null) {
                return null;
            }
            if(frame.getWindow() instanceof JFrame) {
                return ((JFrame)frame.getWindow()).getRootPane();
            }
            if(frame.getWindow() instanceof JDialog) {
                return ((JDialog)frame.getWindow()).getRootPane();
            }
        }
        else if(progressListener instanceof CompositeProgressListener) {
            return findRootComponent(((CompositeProgressListener)progressListener).getRootProgressListener());
        }
        return null;
    }

    /**
     * With a sequence-region interval the length is the interval's length minus one. Otherwise it
     * is the largest feature end on that name, so features ending at 120 and 450 give 450, and no
     * features give 0.
     */
    private static int computeSequenceLength(String sequenceName, List<GffFeature> features, Map<String, SequenceAnnotationInterval> intervals) {
        if(intervals.get(sequenceName) != null) {
            return intervals.get(sequenceName).getLength()-1;
        }
        int length = 0;
        for(GffFeature feature : features) {
            if(feature.getSequenceName().equals(sequenceName)) {
                length = Math.max(length, feature.getEnd());
            }
        }
        return length;
    }

    /**
     * Under TestGeneious it returns an empty list without prompting, so missing names become blank
     * placeholders. Otherwise a dialog offers blank sequences (the default), local database
     * documents or a file. Cancelling throws Canceled, and the blank choice returns an empty list.
     */
    private List<PluginDocument> resolveMissingSequences(File file, Map<String, AnnotatedPluginDocument> documentMap, Set<String> missingSequences, ProgressListener progress)
            throws IOException, DocumentImportException, DatabaseServiceException {
        if(TestGeneious.isRunningTest()) {
            return Collections.emptyList();
        }

        // The parent pane is looked up before the pause so the dialog is attached to the progress
        // window.
        final JComponent parent = findRootComponent(progress);

        // brief pause before showing the dialog
        ThreadUtilities.sleep(500);


        Options options = new Options(GFFFileImporter.class);
        options.addLabel("Geneious can't find all the sequences it needs in the GFF file.");

        Options.OptionValue[] resolveOptions = {
                new Options.OptionValue("NONE", "Import as blank sequences", "The sequences will have '?' for all their bases"),
                new Options.OptionValue("FROM_DATABASE", "Annotate existing sequences in my database"),
                new Options.OptionValue("FROM_FILE", "Get the sequences from a file", "You can choose any file that Geneious can read as long as it "),
        };

        Options.RadioOption location = options.addRadioOption("searchOption", "", resolveOptions, resolveOptions[0], Options.Alignment.VERTICAL_ALIGN);
        Options.FileSelectionOption fileLocation = options.addFileSelectionOption("fileLocation", "", "", new String[0], "Browse...");
        fileLocation.setSelectionType(JFileChooser.FILES_ONLY);
        // The path field is pre-filled with the file passed in, which from importDocuments is the
        // GFF file's parent directory.
        fileLocation.setValue(file.getAbsolutePath());
        // Ties the file field to the third choice, "Get the sequences from a file".
        location.addDependent(resolveOptions[2], fileLocation, true);

        options.addLabel("Any annotations that Geneious still can't find sequences for will be imported on blank sequences.");

        // The result is set inside a Runnable run by invokeNowOrWait, so an AtomicBoolean carries
        // it back to this thread.
        final AtomicBoolean accepted = new AtomicBoolean(true);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                accepted.set(Dialogs.showOptionsDialog(options, "Find sequences", true, parent));
            }
        });
        if(!accepted.get()) {
            throw new DocumentImportException.Canceled();
        }

        List<PluginDocument> extraDocuments = Collections.emptyList();
        // The selected value is matched by identity against the array entries created above.
        if(location.getValue() == resolveOptions[2]) {
            // select external files
            extraDocuments = importSequencesFromFile(documentMap, new File((String)fileLocation.getValue()), progress);
        }
        else if(location.getValue() == resolveOptions[1]) {
            // search local database services
            extraDocuments = chooseLocalDocuments(documentMap, missingSequences, progress);
        }

        return extraDocuments;
    }

    /**
     * Builds one OR query of exact name matches over all missing names and runs it on every local
     * writable database service, one progress subtask each. With no hits, the user either
     * continues, getting an empty list, or cancels. Otherwise each missing name gets a combo box
     * of matching sequence documents. On OK, the chosen documents replace the documentMap entries,
     * so they receive the annotations and are saved later.
     */
    private List<PluginDocument> chooseLocalDocuments(Map<String, AnnotatedPluginDocument> documentMap, Set<String> missingSequences, ProgressListener progress) throws DocumentImportException {
        List<PluginDocument> extraDocuments = new ArrayList<PluginDocument>();
        final JComponent parent = findRootComponent(progress);


        List<AnnotatedPluginDocument> options = new ArrayList<AnnotatedPluginDocument>();
        List<WritableDatabaseService> services = PrivateApiUtilities.getLocalDatabaseServices();
        Query[] nameQueries = new Query[missingSequences.size()];
        int i=0;
        for(String name : missingSequences) {
            nameQueries[i] = Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.EQUAL, name);
            i++;
        }
        Query nameQuery = Query.Factory.createOrQuery(nameQueries, new HashMap<String, Object>());
        // Splits progress into one equal subtask per database service.
        CompositeProgressListener composite = new CompositeProgressListener(progress, services.size());
        int totalHits = 0;
        for(WritableDatabaseService service : services) {
            composite.beginSubtask();
            try {
                List<AnnotatedPluginDocument> hits = service.retrieve(nameQuery, composite);
                totalHits += hits.size();
                options.addAll(hits);
            }
            catch (DatabaseServiceException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }

        if(totalHits == 0) {
            if(Dialogs.showYesNoDialog("<html>Geneious could not find any matching documents in your local database.  <br>" +
                    "All the annotations will be imported onto blank sequences.  <br>" +
                    "Do you want to continue?", "No documents found", parent, Dialogs.DialogIcon.QUESTION)) {
                return Collections.emptyList();
            }
            else {
                throw new DocumentImportException.Canceled();
            }
        }



        OptionsPanel panel = new OptionsPanel();
        JTextPane label = new JTextPane();
        label.setOpaque(false);
        label.setEditable(false);
        label.setText("If Geneious cannot find your sequence, make sure it has exactly\n " +
                "the same name as the sequence in your GFF file");
        panel.addSpanningComponent(label);
        panel.addSpanningComponent(new JLabel(" "));
        panel.addTwoComponents(new JLabel("Sequence", SwingConstants.CENTER), new JLabel("Local document", SwingConstants.CENTER), true, true);

        Map<String, JComboBox> comboBoxes = new LinkedHashMap<String, JComboBox>();

        final Map<AnnotatedPluginDocument, WritableDatabaseService> mapping = new LinkedHashMap<AnnotatedPluginDocument, WritableDatabaseService>();

        for(String missing : missingSequences) {
            List<AnnotatedPluginDocument> docOptions = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument doc : options) {
                // Only hits whose name equals this missing name and whose class is a sequence
                // document are offered; a name with no such hit gets an empty box.
                if(doc.getName().equals(missing) && SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    docOptions.add(doc);

                    for(WritableDatabaseService service : services) {
                        try {
                            // Records which service holds each offered document so the renderer
                            // can show it as "serviceID/name"; if several services answer, the
                            // last one wins.
                            WritableDatabaseService location = service.getDocumentLocation(doc.getURN());
                            if(location != null) {
                                mapping.put(doc, location);
                            }
                        } catch (DatabaseServiceException e) {
                            throw new DocumentImportException(e.getMessage(), e);
                        }
                    }
                }
            }
            JComboBox box = new JComboBox(docOptions.toArray(new AnnotatedPluginDocument[docOptions.size()]));
            comboBoxes.put(missing, box);

            box.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if(value != null) {
                        AnnotatedPluginDocument doc = (AnnotatedPluginDocument)value;
                        ((JLabel)component).setText(mapping.get(doc).getUniqueID()+"/"+doc.getName());
                    }
                    return component;
                }
            });
            panel.addComponentWithLabel(missing, box, true);
        }

        // Starts false and is set only by the OK/Cancel dialog run on the event thread.
        final AtomicBoolean confirmed = new AtomicBoolean();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                confirmed.set(Dialogs.showOkCancelDialog(panel, "Choose your documents", parent));
            }
        });
        if(confirmed.get()) {
            for(Map.Entry<String, JComboBox> entry : comboBoxes.entrySet()) {
                JComboBox box = entry.getValue();
                // A box with nothing selected is skipped, leaving that name to get a blank
                // placeholder later.
                if(box.getSelectedItem() != null && box.getSelectedItem() instanceof AnnotatedPluginDocument) {
                    AnnotatedPluginDocument selected = (AnnotatedPluginDocument)box.getSelectedItem();
                    documentMap.put(entry.getKey(), selected);
                    extraDocuments.add(selected.getDocumentOrThrow(DocumentImportException.class));
                }
            }
        }
        else {
            throw new DocumentImportException.Canceled();
        }
        return extraDocuments;
    }

    /**
     * Imports the whole chosen file and fails if it yields nothing. The first loop rejects it if
     * any document is not a sequence, before documentMap is touched. Every imported sequence is
     * then keyed by its name, so documents not named by any feature are still saved and returned,
     * and a later duplicate name replaces an earlier one.
     */
    private List<PluginDocument> importSequencesFromFile(Map<String, AnnotatedPluginDocument> documentMap, File file, ProgressListener progress) throws IOException, DocumentImportException {
        List<PluginDocument> extraDocuments;
        List<AnnotatedPluginDocument> docs = PluginUtilities.importDocuments(file, progress);
        extraDocuments = new ArrayList<PluginDocument>();
        if(docs.size() == 0) {
            throw new DocumentImportException("No documents were imported!");
        }
        for (AnnotatedPluginDocument doc : docs) {
            if (!SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                throw new DocumentImportException("You need to select a file containing one or more sequences.  You selected a file of the wrong type!");
            }
        }
        for (AnnotatedPluginDocument doc : docs) {
            documentMap.put(doc.getName(), doc);
            extraDocuments.add(doc.getDocumentOrThrow(DocumentImportException.class));
        }
        return extraDocuments;
    }

    /**
     * Starting at startRow, it appends each line with its first two characters removed and
     * whitespace trimmed, so "##acgtn" adds "acgtn". It stops at "##end-" plus type, at a line of
     * two characters or fewer such as an empty line, or at the end of the text.
     */
    private static String readEmbeddedSequence(String type, String[] lines, int startRow) {
        StringBuilder sequence = new StringBuilder();

        for(int i=startRow; i < lines.length; i++) {
            if(lines[i].startsWith("##end-"+type) || lines[i].length() <= 2) {
                break;
            }
            sequence.append(lines[i].substring(2).trim());
        }

        return sequence.toString();
    }
}

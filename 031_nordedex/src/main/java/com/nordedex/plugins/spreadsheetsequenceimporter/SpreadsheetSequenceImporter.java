/*
 * Imports csv and tsv spreadsheets as sequence documents. The whole file is read into rows, and
 * the first four rows feed an options dialog where the user maps columns. Each row from the
 * starting row on that has a non-empty sequence cell becomes a nucleotide, amino-acid or oligo
 * document, with field values and notes filled from the mapped columns. Oligo imports can then
 * have their annotations regenerated by a generator taken from the options. Note values that fail
 * are gathered and shown in one dialog, and only then are documents handed to the callback.
 * Auto-detect and reading share detectDelimiter, which tries each entry of DELIMITERS in turn.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.l;
import com.nordedex.utilities.parsing.implementations.y;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Keeps no per-import state in fields: everything for one import lives in locals of
 * importDocuments and the ImportOptions it builds, and the only shared state is the static
 * DELIMITERS map.
 */
class SpreadsheetSequenceImporter extends DocumentFileImporter {

    /**
     * readLine strips line terminators, so lines are rejoined with this before parsing, giving the
     * parser one kind of line break whatever the file used.
     */
    private static final String NEWLINE = "\r\n";

    /**
     * Describes one note value that could not be set; importDocuments stores row and column as
     * 1-based numbers so that showConstraintFailures can display them directly.
     */
    static class NoteConstraintFailure {
        private String value;
        private Integer row;
        private Integer column;
        private String message;

        public NoteConstraintFailure(String value, Integer row, Integer column, String message) {
            this.value = value;
            this.row = row;
            this.column = column;
            this.message = message;
        }

        public String getValue() {
            return value;
        }

        public Integer getRow() {
            return row;
        }

        public Integer getColumn() {
            return column;
        }

        public String getMessage() {
            return message;
        }
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".csv", ".tsv"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Comma-separated (csv) and tab-separated (tsv) values";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewKilobytes) {
        // Works only on the sample text the framework passes in, not on the file itself.
        BufferedReader reader = new BufferedReader(new l(firstFewKilobytes));
        List<String> lines = new LinkedList<String>();
        String line;
        try {
            while((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // Parsing what we've got so far anyway
        }

        // if the last line is cut off, leave it out from tentative auto-detects
        lines = lines.subList(0, Math.max(0, lines.size() - 1));
        // Success only means some delimiter parsed the complete lines, so the file is offered as
        // MAYBE; if no delimiter parses, it is rejected.
        return detectDelimiter(lines) != null ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        progressListener.setMessage("Reading in rows");
        // The listener's boolean result signals cancellation; it is checked before the possibly
        // slow full read.
        if(progressListener.setIndeterminateProgress()) {
            throw new DocumentImportException.Canceled();
        }
        List<List<String>> rowsRead = readRows(file);
        // A subList view holding at most four rows, used only to build the options dialog; the
        // creation loop below still walks every row in rowsRead.
        List<List<String>> rows = rowsRead.subList(0, Math.min(4, rowsRead.size()));


        ImportOptions options = new ImportOptions(rows, file.getName());

        showOptionsDialog(options);

        Options.OptionValue alphabet = options.a_2();
        // Comparing the alphabet with options.h or options.i selects oligo import; options.h also
        // chooses the annotation type further down.
        boolean importAsOligoWithPrimers = alphabet == options.h || alphabet == options.i;

        // The binding pass needs options.b_2() to be true and options.a_6() to be non-null,
        // because a_6 is passed to the generator later.
        boolean determinePrimersBinding = importAsOligoWithPrimers && options.b_2() && options.a_6() != null;

        CompositeProgressListener topProgress;
        if(determinePrimersBinding) {
            // These are relative weights for creating, binding and adding; without binding there
            // are two equal subtasks.
            topProgress = new CompositeProgressListener(progressListener, 0.2, 0.8, 0.2);
        } else {
            topProgress = new CompositeProgressListener(progressListener, 2);
        }

        // Create Documents
        topProgress.beginSubtask("Creating files from data");
        int sequenceCol = options.a_8();
        int nameCol = options.b_4();
        // When options.a_3() is true, row 0 is skipped. Name, description and primer columns use
        // -1 to mean "not mapped", which yields an empty string.
        int startingRow = options.a_3() ? 1 : 0;
        int descriptionCol = options.d();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        List<NoteConstraintFailure> constraintFailures = new LinkedList<NoteConstraintFailure>();

        for(int row = startingRow; row < rowsRead.size(); row++) {
            if(topProgress.setProgress(row, rowsRead.size())) {
                throw new DocumentImportException.Canceled();
            }
            List<String> rowData = rowsRead.get(row);
            String name = nameCol == -1 ? "" : rowData.get(nameCol);
            String description = descriptionCol == -1 ? "" : rowData.get(descriptionCol);
            String sequence = rowData.get(sequenceCol);
            // A row with an empty sequence cell creates no document, and its field and note
            // columns are ignored.
            if(sequence.length() != 0) {
                PluginDocument doc;
                if(importAsOligoWithPrimers) {
                    CharSequence dnaSequence = SequenceUtilities.asDna(sequence);
                    int primerCol = options.c();
                    String primer = primerCol == -1 ? "" : rowData.get(primerCol);
                    // The primer text is prepended, and the annotation covers only the sequence
                    // after it, 1-based and inclusive. For example, primer "AC" and a 20-base
                    // sequence give a 22-base document annotated 3..22.
                    String fullDnaSequence = primer + dnaSequence;
                    SequenceAnnotationInterval primerInterval = new SequenceAnnotationInterval(primer.length() + 1, primer.length() + dnaSequence.length());
                    // The binding pass below searches for these same two type strings, so they
                    // must stay in step.
                    SequenceAnnotation primerAnnotation = new SequenceAnnotation(name, alphabet == options.h ? "primer_bind" : "DNA probe bind", primerInterval);
                    DefaultNucleotideSequence underlyingDoc = new DefaultNucleotideSequence(name, description, fullDnaSequence, new Date());
                    doc = new OligoSequenceDocument(underlyingDoc);
                    ((DefaultSequenceDocument)doc).setAnnotations(Collections.singletonList(primerAnnotation));
                } else {
                    // Any alphabet other than NUCLEOTIDE produces an amino-acid document.
                    doc = options.a() == SequenceDocument.Alphabet.NUCLEOTIDE ? new DefaultNucleotideSequence(name, description, sequence, new Date()) :
                            new DefaultAminoAcidSequence(name, description, sequence, new Date());
                }

                AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(doc);

                // options.a_5() maps document fields to column indices. Enumerated fields are
                // converted against their enumeration values and all others by value type. A
                // conversion failure aborts the whole import rather than being collected like note
                // failures.
                for(Map.Entry<DocumentField, Integer> unknownsEntry : options.a_5().entrySet()) {
                    DocumentField field = unknownsEntry.getKey();
                    String value = rowData.get(unknownsEntry.getValue());
                    try {
                        if (field.isEnumeratedField()) {
                            annotatedDocument.setFieldValue(field, h.a(value, field.getEnumerationValues()));
                        }
                        else {
                            annotatedDocument.setFieldValue(field, h.a(value, field.getValueType()));
                        }
                    } catch (h.DocumentFieldParseException ex) {
                        throw new DocumentImportException("Error for field " + field.getName() + ".\n\n" + ex.getMessage(), ex);
                    } catch (h.UnexpectedClassOfDocumentFieldException e) {
                        throw new RuntimeException("Unexpected Document Field type: '" + field.getName() + "', " + field.toString() + ", " + e.getUnexpectedClass());
                    }
                }

                boolean includeNotes = options.b_3().size() > 0;
                if (includeNotes) {
                    AnnotatedPluginDocument.DocumentNotes docNotes = annotatedDocument.getDocumentNotes(true);
                    // options.b_3() maps each note type to pairs of field name and column; a
                    // column of -1 is skipped and leaves that note field unset.
                    for (Map.Entry<DocumentNoteType, List<Pair<String, Integer>>> noteFields : options.b_3().entrySet()) {
                        DocumentNoteType noteType = noteFields.getKey();
                        DocumentNote note = noteType.createDocumentNote();

                        // Failure is tracked per note: if any field fails, the whole note is
                        // dropped, and only the last failure is reported. The document's other
                        // notes are still set.
                        NoteConstraintFailure failure = null;
                        for (Pair<String, Integer> noteFieldEntry : noteFields.getValue()) {
                            String fieldName = noteFieldEntry.getItemA();
                            int columnNumber = noteFieldEntry.getItemB();

                            if (columnNumber > -1) {
                                DocumentNoteField field = noteType.getField(fieldName);
                                String noteValue = rowData.get(columnNumber);
                                try {
                                    Object convertedValue = h.a(noteValue, field.getValueType());
                                    boolean success = true;
                                    try {
                                        // A false return and an IllegalArgumentException both
                                        // count as a constraint failure.
                                        success = note.setFieldValue(fieldName, convertedValue);
                                    } catch (IllegalArgumentException e) {
                                        // Indices become 1-based for display. For example,
                                        // rowsRead index 2 and column 0 are shown as row 3, column
                                        // 1; the row count includes any skipped first row.
                                        failure = new NoteConstraintFailure(noteValue, row + 1, columnNumber + 1, e.getMessage());
                                    }

                                    if (!success) {
                                        failure = new NoteConstraintFailure(noteValue, row + 1, columnNumber + 1, "Failed constraints for " + noteType.getName());
                                    }
                                } catch (h.DocumentFieldParseException ex) {
                                    failure = new NoteConstraintFailure(noteValue, row + 1, columnNumber + 1, ex.getMessage());
                                } catch (h.UnexpectedClassOfDocumentFieldException e) {
                                    failure = new NoteConstraintFailure(noteValue, row + 1, columnNumber + 1, e.getMessage());
                                }
                            }
                        }
                        if(failure != null) {
                            constraintFailures.add(failure);
                        } else {
                            docNotes.setNote(note);
                        }
                    }

                    // Notes are saved once per document, after every note type has been tried.
                    docNotes.saveNotes();
                }

                documents.add(annotatedDocument);
            }
        }

        // Every document here is an OligoSequenceDocument, because determinePrimersBinding implies
        // importAsOligoWithPrimers, so the casts below hold.
        if(determinePrimersBinding) {
            // Add binding characteristics of primers
            topProgress.beginSubtask("Determining characteristics of primers");
            try {
                for(int i=0; i<documents.size(); i++) {
                    if(topProgress.setProgress(i, documents.size())) {
                        throw new DocumentImportException.Canceled();
                    }
                    AnnotatedPluginDocument primer = documents.get(i);
                    AnnotatedPluginDocument[] liPrimer = {primer};

                    // Takes the first interval of the first annotation with either binding type; a
                    // document without one keeps its annotations unchanged.
                    SequenceAnnotationInterval primerInterval = null;
                    for(SequenceAnnotation annotation : ((OligoSequenceDocument)primer.getDocument()).getSequenceAnnotations()) {
                        if(annotation.getType().equals("primer_bind") || annotation.getType().equals("DNA probe bind")) {
                            primerInterval = annotation.getIntervals().get(0);
                            break;
                        }
                    }
                    if(primerInterval == null) {
                        continue;
                    }
                    // Converts the 1-based inclusive interval to 0-based, so 3..22 becomes 2..21.
                    SequenceAnnotationGenerator.SelectionRange range = new SequenceAnnotationGenerator.SelectionRange(
                            0, 0, primerInterval.getFrom() - 1, primerInterval.getTo() - 1);
                    // Runs the generator from options.a_7() on this single document; its first
                    // result list replaces all of the document's annotations, including the one
                    // created above.
                    List<SequenceAnnotation> annotations = options.a_7().generateAnnotations(
                            liPrimer, range, ProgressListener.EMPTY, options.a_6()).get(0);

                    ((OligoSequenceDocument)primer.getDocument()).setAnnotations(annotations);
                }
            } catch (DocumentOperationException.Canceled canceled) {
                // Cancellation is caught first so that it surfaces as an import cancel rather than
                // as a general import error.
                throw new DocumentImportException.Canceled();
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            topProgress.setComplete();
        }

        // Shown only after every document is built; cancelling this dialog throws Canceled before
        // any document reaches the callback.
        if(constraintFailures.size() > 0) {
            showConstraintFailures(constraintFailures);
        }

        // The only call to callback.addDocument is in this loop, so an error or cancel earlier in
        // the method adds nothing.
        topProgress.beginSubtask("Adding documents to the database");
        for(int i=0; i<documents.size(); i++) {
            if(topProgress.setProgress(i, documents.size())) {
                throw new DocumentImportException.Canceled();
            }
            callback.addDocument(documents.get(i));
        }
        topProgress.setComplete();
    }


    /**
     * The TreeMap orders by key, so "Comma" is tried before "Tab"; if both parse, comma wins.
     */
    private static final Map<String, Character> DELIMITERS = new TreeMap<String, Character>();
    static {
        DELIMITERS.put("Comma", ',');
        DELIMITERS.put("Tab", '\t');
    }

    /**
     * The dialog runs through ThreadUtilities.invokeNowOrWait. The inner Runnable cannot assign a
     * local variable, so its result comes back through the AtomicBoolean, and a false dialog
     * result counts as cancel.
     */
    void showOptionsDialog(final ImportOptions importOptions) throws DocumentImportException.Canceled {
        final AtomicBoolean userCancelled = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                userCancelled.set(!Dialogs.showOptionsDialog(importOptions, "Import Sequences", true));
            }
        });
        if(userCancelled.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * Builds a one-off Options panel with a label on top and a table below from i.a, with column
     * headers and widths given in matching order.
     */
    void showConstraintFailures(final List<NoteConstraintFailure> constraintFailures) throws DocumentImportException.Canceled {
        final Options errorOptions = new Options(getClass()) {
            Options.Option<String, ? extends JComponent> label = addLabel("<html><b>The following Note values did not satisfy constraints, and were left blank!<br></b></html>");

            // Guava's Lists.transform gives a lazy view, so each failure is turned into its four
            // display strings when the table reads it.
            final List<List<String>> rows = Lists.transform(constraintFailures, new Function<NoteConstraintFailure, List<String>>() {
                public List<String> apply(NoteConstraintFailure input) {
                    return Arrays.asList(input.getColumn() + "", input.getRow() + "", input.getValue(), input.getMessage());
                }
            });

            @Override
            protected JPanel createPanel() {
                JPanel panel = new GPanel(new BorderLayout());
                panel.add(super.createPanel(), BorderLayout.NORTH);
                panel.add(i.a(rows,
                        Arrays.asList("Column", "Row", "Value", "Error message"), Arrays.asList(100, 100, 100, 200)));
                return panel;
            }
        };
        final AtomicBoolean userCancelled = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // A false result is treated as cancel, which aborts the import.
                userCancelled.set(!Dialogs.showOptionsDialog(errorOptions, "Note Constraints Failed", false, null));
            }
        });
        if(userCancelled.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * Reads <b>messily</b> formatted csv and tsv files.
     *
     * @param file The file to read
     * @return A List of rows, where each row is a list of columns.
     */
    private static List<List<String>> readRows(File file) throws IOException, DocumentImportException {
        // The whole file is held in memory, one entry per line without terminators.
        List<String> lines = new LinkedList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            for(String line; ((line = reader.readLine()) != null);) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }

        // Collects up to three non-empty lines for delimiter detection; blank lines are skipped so
        // they don't use up the three.
        List<String> firstFewLines = new LinkedList<String>();
        for(String line : lines) {
            if (!line.equals("")) {
                firstFewLines.add(line);
            }
            if(firstFewLines.size() >= 3) {
                break;
            }
        }

        Character delimiter;
        String extension = FileUtilities.getFileNameExtension(file);
        // The extension alone fixes the delimiter, ignoring case, so "data.CSV" uses comma with no
        // detection; only other extensions reach detectDelimiter.
        if(extension.equalsIgnoreCase("csv")) {
            delimiter = ',';
        } else if(extension.equalsIgnoreCase("tsv")) {
            delimiter = '\t';
        } else {
            delimiter = detectDelimiter(firstFewLines);
            if (delimiter == null) {
                throw new DocumentImportException("This document wasn't a valid csv file for any of the possible delimiters");
            }
        }
        // Every line, empty ones included, is parsed, not just the three sampled lines.
        String allLines = StringUtilities.join(NEWLINE, lines);
        List<List<String>> parsed;
        try {
            // A parser failure becomes a DocumentImportException that carries the parser's
            // message.
            parsed = new c(delimiter).a(new y(allLines));
        } catch (ParsingFailedException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        // Each cell is replaced in place with the result of p.a, which needs the parsed row lists
        // to support set.
        for(List<String> row : parsed) {
            for(int col=0; col<row.size(); col++) {
                row.set(col, p.a(row.get(col)));
            }
        }
        return parsed;
    }

    /**
     * Guesses the character used to delimit columns in the specified data.
     *
     * @param lines A List of Strings representing lines of the document
     * @return The character, or null if the delimiter could not be detected.
     */
    private static Character detectDelimiter(List<String> lines) {
        // try each delimiter
        for(Character character : DELIMITERS.values()) {
            // A delimiter counts as detected as soon as the parser accepts the joined lines
            // without a ParsingFailedException; nothing else about the rows is checked.
            try {
                new c(character).a(new y(StringUtilities.join(NEWLINE, lines)));
                return character;
            } catch (ParsingFailedException ignore) {
                // detect next
            }
        }
        return null; // not any of the delimiters
    }
}

package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Spreadsheet sequence importer.
 */
class SpreadsheetSequenceImporter extends DocumentFileImporter {

    /**
     * When set, the import runs without dialogs: options are pushed into this handler and
     * constraint warnings are passed to it instead of being shown to the user.
     */
    private ImportHandler preview = null;

    /**
     * TreeMap keeps the keys sorted, so detection tries "Comma" before "Tab" and a file that
     * parses with both is taken as comma-separated.
     */
    private static final Map<String, Character> DELIMITERS = new TreeMap<String, Character>();
    static {
        DELIMITERS.put("Comma", ',');
        DELIMITERS.put("Tab", '\t');
    }

    public SpreadsheetSequenceImporter() {
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".csv", ".tsv"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Comma-separated (csv) and tab-separated (tsv) values";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContents) {
        BufferedReader r = new BufferedReader(new StringReader(fileContents));
        List<String> lines = new LinkedList<String>();
        try {
            String s;
            while ((s = r.readLine()) != null) lines.add(s);
        } catch (IOException ignore) {}
        // The last line is left out because it may be cut short in the sampled contents. This
        // assumes at least one line, since subList(0, -1) throws on an empty list.
        Character delimiter = detectDelimiter(lines.subList(0, lines.size() - 1));
        return delimiter != null ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, final ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        progress.setMessage("Reading in rows");
        boolean cancelled = progress.setIndeterminateProgress();
        if (cancelled) throw new DocumentImportException.Canceled();

        List<List<String>> rows = readRows(file);
        // The options dialog previews at most the first four rows, header included.
        List<List<String>> previewTable = rows.subList(0, Math.min(4, rows.size()));

        final ImportOptions importOptions = new ImportOptions(previewTable, file.getName());

        final AtomicBoolean canceled = new AtomicBoolean(false);

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                // With no preview handler the user picks options in a modal dialog, and closing it
                // without accepting cancels the import.
                if(preview == null) {
                    canceled.set(!Dialogs.showOptionsDialog(importOptions, "Import Sequences", true));
                }
                else {
                    preview.applyOptions(importOptions);
                    canceled.set(false);
                }
            }
        });


        if(canceled.get()) {
            throw new DocumentImportException.Canceled();
        }
        Options.OptionValue importTypeValue = importOptions.getImportTypeValue();
        boolean importingPrimers = importTypeValue == importOptions.primerOption
                || importTypeValue == importOptions.probeOption;
        // Characteristics are only generated for primer or probe imports, and only when options
        // for the generator exist.
        boolean generateAnnotations = importingPrimers && importOptions.shouldDetermineCharacteristics() && importOptions.getCharacteristicsOptions() != null;

        CompositeProgressListener compositeProgress;
        if(generateAnnotations) {
            // Three subtasks (rows, characteristics, adding documents) with weights 0.2, 0.8 and
            // 0.2. Without characteristics the two remaining subtasks get equal weight.
            compositeProgress = new CompositeProgressListener(progress, new double[]{0.2, 0.8, 0.2});
        }
        else {
            compositeProgress = new CompositeProgressListener(progress, 2);
        }

        compositeProgress.beginSubtask("Creating files from data");


        final int sequenceColumn = importOptions.getSequenceColumn();
        final int nameColumn = importOptions.getNameColumn();
        // When the top row holds headings, row 0 is skipped, so rowIndex still matches the
        // position in the file.
        final int firstRowToImport = importOptions.shouldTopRowBeHeadings() ? 1 : 0;
        final int descriptionColumn = importOptions.getDescriptionColumn();

        List<String> failedConstraintValues = new LinkedList<String>();


        List<AnnotatedPluginDocument> oligoDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();

        for(int rowIndex = firstRowToImport; rowIndex < rows.size(); rowIndex++) {
            if(compositeProgress.setProgress(rowIndex, rows.size())) {
                throw new DocumentImportException.Canceled();
            }

            List<String> row = rows.get(rowIndex);

            // A column index of -1 means the column was not chosen, and the value becomes an empty
            // string.
            String name = nameColumn == -1 ? "" : row.get(nameColumn);
            String description = descriptionColumn == -1 ? "" : row.get(descriptionColumn);
            String sequence = row.get(sequenceColumn);
            // Rows with an empty sequence cell are skipped without a message.
            if(sequence.length() == 0) {
                continue;
            }
            SequenceDocument document;

            if(importingPrimers) {
                final CharSequence seq = SequenceUtilities.asDna(sequence);
                int primerExtensionColumn = importOptions.getPrimerExtensionColumn();
                String primerExtension = primerExtensionColumn == -1 ? "" : row.get(primerExtensionColumn);
                String primerSequence = primerExtension + seq;

                // The annotation interval is 1-based and inclusive and covers only the binding
                // part after the extension. For example, extension "AA" and sequence "CGT" give
                // "AACGT" with an interval from 3 to 5.
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(primerExtension.length() + 1, primerExtension.length() + seq.length());

                SequenceAnnotation primerAnnotation = new SequenceAnnotation(name,
                        importTypeValue == importOptions.primerOption ? "primer_bind" :  "DNA probe bind",
                        new SequenceAnnotationInterval[]{interval});

                document = new OligoSequenceDocument(name, description, primerSequence, new Date());
                ((DefaultSequenceDocument)document).setAnnotations(Collections.singletonList(primerAnnotation));
            } else {
                if(importOptions.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
                    document = new DefaultNucleotideSequence(name, description, sequence, new Date());
                } else {
                    document = new DefaultAminoAcidSequence(name, description, sequence, new Date());
                }
            }


            // Any parse error in a field stops the whole import, because the documents built so
            // far are discarded with it.
            for (Map.Entry<DocumentField, Integer> fieldColumnInfo : importOptions.getFieldColumnMap().entrySet()) {
                DocumentField field = fieldColumnInfo.getKey();
                String value = row.get(fieldColumnInfo.getValue());
                ((DefaultSequenceDocument)document).addDisplayableField(field);
                try {
                    if (field.isEnumeratedField()) {
                        ((DefaultSequenceDocument)document).setFieldValue(field.getCode(), DocumentFieldParser.parseFieldValue(value, field.getEnumerationValues()));
                    } else {
                        ((DefaultSequenceDocument)document).setFieldValue(field.getCode(), DocumentFieldParser.parseFieldValue(value, field.getValueType()));
                    }
                }
                catch (DocumentFieldParser.DocumentFieldParseException documentFieldParseException){
                    throw new DocumentImportException("Error for field "+field.getName()+".\n\n"+documentFieldParseException.getMessage(), documentFieldParseException);
                }
                catch (DocumentFieldParser.UnexpectedClassOfDocumentFieldException classException){
                    throw new RuntimeException("Unexpected Document Field type: '"+field.getName()+"', "+field.toString()+", "+classException.getUnexpectedClass());
                }
            }

            boolean hasNotes = importOptions.getNoteColumnMap().size() > 0;

            // Documents with notes, and all primers, are wrapped as annotated documents now so
            // that notes can be saved or characteristics added later. Plain sequences stay
            // unwrapped until the callback.
            boolean createAnnotatedDocument = hasNotes || importingPrimers;

            if (createAnnotatedDocument) {
                AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(document);

                if(hasNotes) {
                    AnnotatedPluginDocument.DocumentNotes docNotes = (annotatedDoc).getDocumentNotes(true);
                    for (Map.Entry<DocumentNoteType, List<Pair<String, Integer>>> noteColumnInfo : importOptions.getNoteColumnMap().entrySet()) {
                        DocumentNoteType documentNoteType = noteColumnInfo.getKey();
                        DocumentNote docNote = documentNoteType.createDocumentNote();
                        for (Pair<String, Integer> fieldColumnInfo : noteColumnInfo.getValue()) {
                            String fieldCode = fieldColumnInfo.getItemA();
                            Integer columnIndex = fieldColumnInfo.getItemB();
                            // A column index of -1 leaves that note field unset.
                            if (columnIndex > -1) {
                                DocumentNoteField documentNoteField = documentNoteType.getField(fieldCode);
                                try {
                                    boolean validValue = docNote.setFieldValue(fieldCode, DocumentFieldParser.parseFieldValue(row.get(columnIndex), documentNoteField.getValueType()));
                                    if (!validValue) {
                                        // A value that parses but fails a note constraint is left
                                        // blank and recorded here with its 1-based row and column,
                                        // and the user is told after all rows are read.
                                        failedConstraintValues.add(row.get(columnIndex) + " (row " + (rowIndex + 1) + ", column " + (columnIndex + 1) + "), Note type " + documentNoteType.getName());
                                    }
                                }
                                catch (DocumentFieldParser.DocumentFieldParseException documentFieldParseException) {
                                    throw new DocumentImportException("Error for note "+documentNoteField.getName()+".\n\n"+documentFieldParseException.getMessage(), documentFieldParseException);
                                }
                                catch (DocumentFieldParser.UnexpectedClassOfDocumentFieldException classException) {
                                    throw new DocumentImportException("Error for note "+documentNoteField.getName()+".\n\n"+classException.getMessage(), classException);
                                }
                            }
                        }
                        docNotes.setNote(docNote);
                    }
                    docNotes.saveNotes();
                }
                oligoDocuments.add(annotatedDoc);


            } else {
                sequenceDocuments.add(document);
            }
        }

        if(generateAnnotations) {
            compositeProgress.beginSubtask("Determining characteristics of primers");
            try {
                int docNumber = 0;
                for(AnnotatedPluginDocument doc : oligoDocuments) {
                    if(compositeProgress.setProgress(docNumber, oligoDocuments.size())) {
                        throw new DocumentImportException.Canceled();
                    }
                    AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[]{doc};
                    SequenceAnnotationInterval primerBindSite = null;
                    // Only the first primer or probe binding annotation is used. The generator's
                    // results then replace every annotation on the document, including that one.
                    for(SequenceAnnotation annotation : ((OligoSequenceDocument)doc.getDocument()).getSequenceAnnotations()) {
                        if(annotation.getType().equals("primer_bind") || annotation.getType().equals("DNA probe bind")) {
                            primerBindSite = annotation.getIntervals().get(0);
                            break;
                        }
                    }
                    if(primerBindSite != null) {
                        // The selection range is 0-based, so 1 is taken from both ends of the
                        // 1-based interval.
                        SequenceAnnotationGenerator.SelectionRange range = new SequenceAnnotationGenerator.SelectionRange(0, 0, primerBindSite.getFrom() - 1, primerBindSite.getTo() - 1);
                        List<List<SequenceAnnotation>> annotations = importOptions.getAnnotationGenerator().generateAnnotations(docs, range, ProgressListener.EMPTY, importOptions.getCharacteristicsOptions());
                        ((OligoSequenceDocument)doc.getDocument()).setAnnotations(annotations.get(0));
                    }
                    docNumber++;
                }
            } catch (DocumentOperationException.Canceled e) {
                throw new DocumentImportException.Canceled();
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            compositeProgress.setComplete();
        }


        if(failedConstraintValues.size() > 0) {
            String cancelButton = "Cancel";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Ok", cancelButton},
                    "Constraints failed", null, Dialogs.DialogIcon.WARNING);

            String option = "The following Note values did not satisfy constraints, and were left blank!\n\n"+StringUtilities.join("\n", failedConstraintValues);

            if(preview == null) {
                Object response = Dialogs.showDialogWithDontShowAgain(dialogOptions, option, "constraintErrorKey", "Don't show again");

                // Choosing Cancel here drops the whole import even though every row has already
                // been parsed.
                if(cancelButton.equals(response)) {
                    throw new DocumentImportException.Canceled();
                }
            } else {
                preview.handleValue(failedConstraintValues, option);
            }
        }

        compositeProgress.beginSubtask("Adding documents to the database");
        int docsProcessed = 0;
        int totalDocs = sequenceDocuments.size() + oligoDocuments.size();
        // Annotated documents are added before plain sequences, so documents do not come out in
        // file row order.
        for(AnnotatedPluginDocument oligo : oligoDocuments) {
            if(compositeProgress.setProgress(docsProcessed, totalDocs)) {
                throw new DocumentImportException.Canceled();
            }
            callback.addDocument(oligo);
            docsProcessed++;
        }
        for(SequenceDocument sequence : sequenceDocuments) {
            if(compositeProgress.setProgress(docsProcessed, totalDocs)) {
                throw new DocumentImportException.Canceled();
            }
            callback.addDocument(sequence);
            docsProcessed++;
        }
        compositeProgress.setComplete();
    }

    private static List<List<String>> readRows(File file) throws IOException, DocumentImportException {
        List<String> lines = new LinkedList<String>();

        // Read in the file so we can determine the delimiter
        BufferedReader r = new BufferedReader(new FileReader(file));
        try {
            String s;
            while ((s = r.readLine()) != null) {
                lines.add(s);
            }
        } finally {
            r.close();
        }
        // At most three non-empty lines are collected, and only these are used to detect the
        // delimiter.
        List<String> rows = new LinkedList<String>();
        for (String line : lines) {
            if (!line.equals("")) {
                rows.add(line);
            }
            if (rows.size() >= 3) {
                break;
            }
        }
        
        Character delimiter;
        String extension = FileUtilities.getFileNameExtension(file);
        // The .csv and .tsv extensions fix the delimiter; any other extension falls back to
        // detection.
        if(extension.equalsIgnoreCase("csv")) {
            delimiter = ',';
        } else if(extension.equalsIgnoreCase("tsv")) {
            delimiter = '\t';
        } else {
            delimiter = detectDelimiter(rows);
            if(delimiter == null) throw new DocumentImportException("This document wasn't a valid csv file for any of the possible delimiters");
        }

        // Lines are joined with CRLF because CsvParser only accepts CRLF as a line break.
        String fullContent = StringUtilities.join("\r\n", lines);
        try {
            return new CsvParser(delimiter).parse(fullContent);
        } catch (ParsingFailedException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Returns the first delimiter with which the lines parse, or null if none works. Parsing also
     * requires every row to have the same number of values.
     */
    private static Character detectDelimiter(List<String> lines) {
        for (Character delimiter : DELIMITERS.values()) {
            try {
                String s = StringUtilities.join("\r\n", lines);
                CsvParser p = new CsvParser(delimiter);
                p.parse(s);
                return delimiter;
            } catch (ParsingFailedException ignore) {}
        }
        return null;
    }

}

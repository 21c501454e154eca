/*
 * Imports comma- or tab-separated tables as sequence, primer, probe or metadata documents.
 * Auto-detection accepts a sample when some delimiter appears on every non-blank line. On import,
 * a preview of up to MAX_PREVIEW_CHARS characters is parsed in every Format. One format is then
 * picked from the extension, a text sample or a dialog, and an options dialog chooses between
 * sequence and metadata import. Sequence import re-reads the whole file with the chosen format and
 * charset and streams each row through a row processor into single documents or one sequence list.
 * Metadata import hands the spreadsheet held by its options to their metadata importer.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.PrivateUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.RuntimeIOException;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.ReaderTextSource;
import com.nordedex.utilities.parsing.implementations.StringTextSource;
import com.nordedex.utilities.parsing.implementations.TextReader;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Reads in .csv and .tsv files and creates sequences based on the data
 */
class SpreadsheetSequenceImporter extends DocumentFileImporter {

    // Don't use too much memory to process preview for huge files
    private static final int MAX_PREVIEW_CHARS = 10000;

    public SpreadsheetSequenceImporter() {}

    public String[] getPermissibleExtensions() {
        return new String[] {".csv", ".tsv"};
    }

    public String getFileTypeDescription() {
        return "CSV/TSV sequence table";
    }

    /**
     * Reads the sample into lines; an IOException simply stops reading and keeps the lines
     * gathered so far.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String startOfFile) {
        List<String> lines = new LinkedList<>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new TextReader(startOfFile));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // Use whatever lines were read
        } finally {
            GeneralUtilities.attemptClose(reader);
        }

        // Ignore the last line of the sample
        if (lines.size() > 1) {
            // The sample is only the start of the file, so its last line may be cut short; a
            // single-line sample is kept whole.
            lines = lines.subList(0, lines.size() - 1);
        }
        return looksLikeDelimited(lines) ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Parsing must come first because the options dialog is built from the parsed table. A page
     * choice other than the two known ones imports nothing but still completes progress.
     */
    public void importDocuments(final File file, ImportCallback callback, final ProgressListener progress) throws IOException, DocumentImportException {
        progress.setMessage("Reading in rows");
        // A true return from setIndeterminateProgress is treated as cancellation before any file
        // work starts.
        if(progress.setIndeterminateProgress()) {
            throw new DocumentImportException.Canceled();
        }

        final ParsedTable parsedTable;
        try {
            parsedTable = parseFile(file);
        } catch (OutOfMemoryError oome) {
            throw new DocumentImportException("There was not enough memory free to import the file " + file.getName() + ". " +
                    ErrorUtilities.OUT_OF_MEMORY_ADVICE, oome);
        }

        progress.setMessage("Importing data");
        ImportOptions options = new ImportOptions(parsedTable, file);
        showImportOptions(options);

        String selectedOption = options.getChildOptionsPageChooser().getValueAsString();

        if ("sequenceImport".equals(selectedOption)) {
            StandardImportOptions importOptions = (StandardImportOptions) options.getSelectedOptions();
            importSequences(file, callback, parsedTable, progress, importOptions);
        } else if ("metadataImport".equals(selectedOption)) {
            MetadataImportOptions importOptions = (MetadataImportOptions) options.getSelectedOptions();
            importMetadata(callback, importOptions, progress);
        }

        progress.setProgress(1);
    }

    private void importMetadata(ImportCallback callback, MetadataImportOptions importOptions, ProgressListener progress)
            throws DocumentImportException, IOException {
        // Metadata import is refused outright if the options preview reported any errors.
        if (importOptions.getPreviewErrorCount() > 0) {
            throw new IllegalStateException("Cannot import metadata: errors in preview snapshot!");
        }

        ParsedSpreadsheet spreadsheet = importOptions.getSpreadsheet();
        try {
            // Each document from the metadata importer goes to the callback in order; any
            // exception, checked or not, becomes a DocumentImportException that keeps its message.
            importOptions.getMetadataImporter().importDocuments(spreadsheet, progress).forEach(callback::addDocument);
        } catch (Exception e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }


    private void importSequences(File file, ImportCallback callback, ParsedTable table, ProgressListener progress, StandardImportOptions importOptions) throws DocumentImportException, IOException {
        try {
            importRows(file, progress, table.format, table.charsetName, importOptions, callback);
        } catch (DocumentOperationException.Canceled e) {
            throw new DocumentImportException.Canceled();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Returns the preview parse of the chosen format, not the full file; importRows later re-reads
     * the file using only this table's format and charset.
     */
    private ParsedTable parseFile(File file) throws DocumentImportException, IOException {
        FormatParseResults results = readTextPreview(file);

        Map<Format, ParsedTable> parses = results.parsesByFormat;
        // No format parsed the preview, so the message lists why each one failed.
        if (parses.isEmpty()) {
            throw new DocumentImportException("This does not appear to be a valid comma-separated or tab-separated values file:<br/><br/>" + describeFormatErrors(results.errorsByFormat));
        }

        Format format = null;

        // Preferred format: a csv or tsv extension (any case) decides it. Otherwise a
        // 512-character sample containing only commas means CSV, only tabs means TRUE_TSV, and
        // both or neither leaves no preference.
        String extension = FileUtilities.getFileNameExtension(file);
        if (extension.equalsIgnoreCase("csv")) {
            format = Format.CSV;
        } else if (extension.equalsIgnoreCase("tsv")) {
            format = Format.TRUE_TSV;
        } else {
            String sampleText = FileUtilities.getTextFromFile(file, 512);
            if (sampleText.contains(",") && !sampleText.contains("\t")) {
                format = Format.CSV;
            }
            if (sampleText.contains("\t") && !sampleText.contains(",")) {
                format = Format.TRUE_TSV;
            }
        }

        // A preferred format that failed to parse is dropped so it is not offered as the dialog
        // default.
        if (parses.get(format) == null) {
            format = null;
        }

        List<Format> validFormats = new ArrayList<Format>(parses.keySet());
        // When several formats parsed, the user chooses (or the default is taken when not
        // interactive). Exactly one is used directly, and parses is non-empty here, so index 0
        // exists.
        if (validFormats.size() > 1) {
            format = chooseFormat(file.getName(), validFormats, format);
        } else {
            format = validFormats.get(0);
        }
        return parses.get(format);
    }

    /**
     * Builds HTML with each failing format's description in bold followed by its parser message,
     * separated by blank lines, in the order the formats were tried.
     */
    private static String describeFormatErrors(Map<Format, String> errorsByFormat) {
        List<String> bubbles = new ArrayList<String>();
        for (Map.Entry<Format, String> entry : errorsByFormat.entrySet()) {
            Format format = entry.getKey();

            String bubble = "<b>" + format.description + "</b>: " + entry.getValue();
            bubbles.add(bubble);
        }
        return StringUtilities.join("<br/><br/>", bubbles);
    }


    /**
     * Candidate separators for auto-detection; looksLikeDelimited tests each one's character
     * against the sample lines.
     */
    enum Delimiter {
        Comma(',', "Csv", "(Comma-separated values)"),
        Tab('\t', "Tsv", "(Tab-separated values)");

        public final char character;
        public final String name;
        public final String description;

        Delimiter(char character, String name, String description) {
            this.character = character;
            this.name = name;
            this.description = description;
        }
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        return 0.05;
    }

    /**
     * Shows the options dialog on the UI thread and waits for it. The result passes through an
     * AtomicBoolean because the anonymous Runnable cannot assign a local variable, and a false
     * return from the dialog means the user cancelled.
     */
    void showImportOptions(final ImportOptions importOptions) throws DocumentImportException.Canceled {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                cancelled.set(!PublicApiComponentsAccessor.showOptionsDialog(importOptions, "Import Documents", SpreadsheetSequenceImporter.this, null, true, null));
            }
        });
        if(cancelled.get()) throw new DocumentImportException.Canceled();
    }

    static FormatParseResults readTextPreview(File file) throws IOException {
        StringBuilder buffer = new StringBuilder();

        // The charset is detected once and carried in every ParsedTable, so the full import later
        // decodes the file the same way as the preview.
        final String charsetName = PrivateUtilities.detectCharset(file);
        Reader charsetReader = null;
        BufferedReader reader = null;
        boolean truncated = false;
        try {
            charsetReader = PrivateUtilities.createFileReader(file, charsetName);
            reader = new BufferedReader(charsetReader);

            int c;
            int count = 0;
            while ((c = reader.read()) != -1) {
                // truncated is set only when a character exists beyond the limit: a file of
                // exactly 10000 characters reads to -1 and stays untruncated, while one of 10001
                // characters sets it.
                if (count >= MAX_PREVIEW_CHARS) {
                    truncated = true;
                    break;
                }
                buffer.append((char) c);
                count++;
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }

        return parseAllFormats(buffer.toString(), truncated, charsetName);

    }

    /**
     * Tries every Format on the same text and records either its table or its failure message.
     * LinkedHashMap keeps the enum order, which later sets the dialog's option order and its
     * fallback default.
     */
    static FormatParseResults parseAllFormats(String text, boolean truncated, @Nullable String charsetName) {
        Map<Format, ParsedTable> parses = new LinkedHashMap<Format, ParsedTable>();
        Map<Format, String> errorsByFormat = new LinkedHashMap<Format, String>();

        for (Format format : Format.values()) {
            try {
                ParsedTable parse = parseWithFormat(text, format, truncated, charsetName);
                parses.put(format, parse);
            } catch (ParsingFailedException e) {
                errorsByFormat.put(format, e.getMessage());
            }
        }

        return new FormatParseResults(parses, errorsByFormat, charsetName);
    }

    /**
     * Rows from the parser are trimmed cell by cell and then padded with empty strings so that
     * every row has the width of the longest one.
     */
    private static ParsedTable parseWithFormat(String text, Format format, boolean truncated, @Nullable String charsetName) throws ParsingFailedException {
        CsvDocumentParser.RowCollector collector = new CsvDocumentParser.RowCollector();
        CsvDocumentParser parser = new CsvDocumentParser(format, collector, truncated, ProgressListener.EMPTY);

        parser.parse(new StringTextSource(text));
        final List<List<String>> rows = collector.rows;
        RowUtils.trimAllRows(rows);
        RowUtils.padRows(rows);

        return new ParsedTable(format, rows, truncated, charsetName);
    }

    /**
     * Result of trying every format on the preview; each format appears in exactly one of the two
     * maps.
     */
    public static class FormatParseResults {
        public final Map<Format, ParsedTable> parsesByFormat;
        public final Map<Format, String> errorsByFormat;
        @Nullable
        public final String charsetName;

        public FormatParseResults(Map<Format, ParsedTable> parsesByFormat, Map<Format, String> errorsByFormat, @Nullable String charsetName) {
            this.parsesByFormat = parsesByFormat;
            this.errorsByFormat = errorsByFormat;
            this.charsetName = charsetName;
        }
    }

    /**
     * One format's parse of the preview text; truncated tells whether the preview stopped before
     * the end of the file.
     */
    public static class ParsedTable {
        public final Format format;
        public final List<List<String>> rows;
        public final boolean truncated;
        @Nullable
        public final String charsetName;

        public ParsedTable(Format format, List<List<String>> rows, boolean truncated, @Nullable String charsetName) {
            this.format = format;
            this.rows = rows;
            this.truncated = truncated;
            this.charsetName = charsetName;
        }
    }

    /**
     * Picks a row processor from the import type, then streams the whole file through the CSV
     * parser and handles each row as the parser reports it.
     */
    private void importRows(File file, ProgressListener progress, Format format, @Nullable String charsetName, final StandardImportOptions importOptions, final ImportCallback callback) throws IOException, DocumentImportException, DocumentOperationException {
        final boolean hasHeadingRow = importOptions.isTopRowIsHeadings();
        final SequenceImporter importer;
        final Options.OptionValue importTypeValue = importOptions.getImportType();
        // Primer and probe share OligoRowProcessor and are told apart by asPrimer. Auto-detect
        // uses DefaultSequenceImporter, and any other type uses FlaggedSequenceImporter, which is
        // nucleotide only for nucleotideSequenceValue.
        final boolean usePrimerImporter = importTypeValue == importOptions.primerValue || importTypeValue == importOptions.probeValue;
        boolean asSequenceList = false;
        if(usePrimerImporter) {
            boolean asPrimer = importTypeValue == importOptions.primerValue;
            importer = new OligoRowProcessor(asPrimer, importOptions.isDetermineCharacteristics(), importOptions.getPrimerOperationOptions());
        } else if(importTypeValue == importOptions.autoDetectValue) {
            asSequenceList = importOptions.isImportAsList();
            importer = new DefaultSequenceImporter();
        } else {
            final boolean isNucleotide = importTypeValue == importOptions.nucleotideSequenceValue;
            asSequenceList = importOptions.isImportAsList();
            importer = new FlaggedSequenceImporter(isNucleotide);
        }

        final SequenceListOnDisk.Builder listBuilder;
        final NoteRowProcessor noteRowProcessor;

        // List mode collects sequences into one on-disk list and attaches no notes; otherwise each
        // row becomes its own document with notes. Auto-detect cannot be combined with list mode.
        if(asSequenceList) {
            if(importOptions.getImportType() == importOptions.autoDetectValue) {
                throw new DocumentImportException("Can't auto import to sequence list (yet)");
            }
            SequenceDocument.Alphabet alphabet = importOptions.getAlphabet();
            listBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);
            noteRowProcessor = null;
        } else {
            listBuilder = null;
            noteRowProcessor = new NoteRowProcessor();
        }

        long totalSizeInBytes = file.length();
        FileInputStream fin = new FileInputStream(file);
        InputStreamReader reader = PrivateUtilities.createReader(fin, charsetName);

        BufferedReader bufferedReader = new BufferedReader(reader);
        try {
            ProgressInputStream streamWithProgress = new ProgressInputStream(progress, fin, totalSizeInBytes);
            CsvDocumentParser.RowListener rowListener = new CsvDocumentParser.RowListener() {
                // Rows are counted from 1 so that the first row can be skipped when it holds
                // headings.
                private int rowNumber = 1;
                @Override
                public void rowRead(List<String> row) {
                    if (rowNumber != 1 || !hasHeadingRow) {
                        // Rows here are only trimmed, not padded, so short rows rely on the bounds
                        // check in RowOfData.getSpecialField.
                        RowUtils.trimCells(row);
                        RowOfData rowOfData = new RowOfData(row, importOptions);
                        try {
                            if (listBuilder != null) {
                                DefaultSequenceDocument doc = (DefaultSequenceDocument) importer.process(rowOfData);
                                if (doc != null) {
                                    listBuilder.addSequence(doc, ProgressListener.EMPTY);
                                }
                            } else {
                                final AnnotatedPluginDocument annDoc = importRow(rowOfData, importer, noteRowProcessor);
                                if(annDoc != null) callback.addDocument(annDoc);
                            }
                        } catch (DocumentOperationException e) {
                            // rowRead cannot throw checked exceptions, so the failure is wrapped
                            // here and unwrapped again when parse returns.
                            throw new RuntimeDocumentOperationException(e);
                        }
                    }
                    rowNumber++;
                }
            };
            // Unlike the preview parse, truncated is false because the whole file is read.
            CsvDocumentParser parser = new CsvDocumentParser(format, rowListener, false, progress);

            try {
                parser.parse(new ReaderTextSource(bufferedReader));
            } catch (ParsingFailedException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } catch(RuntimeDocumentOperationException e) {
                throw e.getCause();
            } catch (RuntimeIOException e) {
                IOException cause = e.getCause();
                // An interrupted progress stream means the user cancelled; any other I/O failure
                // is rethrown unchanged.
                if(cause instanceof ProgressInputStream.ProgressInterruptedIOException) {
                    throw new DocumentImportException.Canceled();
                } else {
                    throw cause;
                }
            }
        } finally {
            // Runs on both success and failure, closing the outermost reader.
            GeneralUtilities.attemptClose(bufferedReader);
        }

        // A list is created only when at least one row produced a sequence. It is named after the
        // file without its extension and keeps its default name if that is empty.
        if(listBuilder != null && listBuilder.getNumberOfSequences() > 0) {
            DefaultSequenceListDocument doc = listBuilder.toSequenceListDocument(ProgressListener.EMPTY);
            String seqListName = FileUtilities.getFileNameWithoutExtension(file);
            if(seqListName.length() > 0) {
                doc.setName(seqListName);
            }
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(doc));
        }

        // runStateNow is called on the processors only after every row has been handled and any
        // list document has been added.
        importer.runStateNow();
        if(noteRowProcessor != null) {
            noteRowProcessor.runStateNow();
        }
    }

    /**
     * Offers each valid format as a radio option labelled with its description. The default is
     * defaultFormat when it is present in validFormats, otherwise the first format. Under tests or
     * non-interactive runs the default is returned without a dialog.
     */
    private static Format chooseFormat(final String fileName, final List<Format> validFormats, final @Nullable Format defaultFormat) throws DocumentImportException.Canceled {
        if(validFormats.size() < 2) {
            throw new IllegalArgumentException("Expected two or more delimiters, you gave " + validFormats.size());
        }
        final List<Options.OptionValue> optionValues = Lists.transform(validFormats, new Function<Format, Options.OptionValue>() {
            @Override
            public Options.OptionValue apply(@Nullable Format input) {
                return new Options.OptionValue(input.name() + "Value", input.description, input.description);
            }
        });

        final int defaultOptionIndex;
        if(defaultFormat != null && validFormats.contains(defaultFormat)) {
            defaultOptionIndex = validFormats.indexOf(defaultFormat);
        } else {
            defaultOptionIndex = 0;
        }

        Format returnValue;
        if (!TestGeneious.isRunningTest() && !PrivateUtilities.isNonInteractive()) {

            final AtomicReference<Options.RadioOption<Options.OptionValue>> selected = new AtomicReference<Options.RadioOption<Options.OptionValue>>();
            final Options dialog = new Options() {{
                addLabel("<html><b>Choose the format for file &quot;" + fileName + "&quot;:</b></html>");
                Options.RadioOption<Options.OptionValue> radio = addRadioOption("delimiterOption", "", optionValues, optionValues.get(defaultOptionIndex), Alignment.VERTICAL_ALIGN);
                selected.set(radio);

            }};

            // The dialog runs on the UI thread; a null result marks cancellation and becomes
            // DocumentImportException.Canceled.
            Options.OptionValue result = ThreadUtilities.invokeNowOrWait(new Callable<Options.OptionValue>() {
                public Options.OptionValue call() throws Exception {
                    boolean confirmed = Dialogs.showOptionsDialog(dialog, "Specify type of format", false);
                    if (!confirmed) {
                        return null;
                    }
                    return selected.get().getValue();
                }
            });
            if (result == null) {
                throw new DocumentImportException.Canceled();
            }

            // An option's index in optionValues matches its format's index in validFormats,
            // because one list is mapped from the other.
            returnValue = validFormats.get(optionValues.indexOf(result));
        } else {
            returnValue = validFormats.get(defaultOptionIndex);
        }

        return returnValue;
    }


    /**
     * A delimiter counts only if it appears in every non-blank line, and any one such delimiter is
     * enough. For example, "a,b" and "c,d" pass on the comma, but "a,b" with "c\td" fails for
     * both. An empty list fails, while a list of blank lines leaves every flag true and passes.
     */
    private boolean looksLikeDelimited(List<String> lines) {
        if(lines.size() == 0) {
            return false;
        }
        Delimiter[] delimiters = Delimiter.values();
        boolean[] definitelyNot = new boolean[delimiters.length];

        for (int i = 0; i < definitelyNot.length; i++) {
            definitelyNot[i] = true;
        }
        for (String line : lines) {
            if(line.trim().length() == 0) {
                continue;
            }
            for (int i = 0; i < delimiters.length; i++) {
                Delimiter delimiter = delimiters[i];
                if(!line.contains("" + delimiter.character)) {
                    definitelyNot[i] = false;
                }
            }
        }

        for (boolean aDefinitelyNot : definitelyNot) {
            if(aDefinitelyNot) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    private static <T extends DefaultSequenceDocument> AnnotatedPluginDocument importRow(RowOfData rowOfData, RowProcessor<T> importer, NoteRowProcessor noteRowProcessor) throws DocumentOperationException {
        final T doc = importer.process(rowOfData);
        AnnotatedPluginDocument annDoc = null;
        if(doc != null) {
            annDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);
            final List<DocumentNote> notes = noteRowProcessor.process(rowOfData);
            if (notes != null) {
                final AnnotatedPluginDocument.DocumentNotes docNotes = annDoc.getDocumentNotes(true);
                for (DocumentNote note : notes) {
                    docNotes.setNote(note);
                }
                docNotes.saveNotes();
            }
        }
        return annDoc;
    }
}

/*
 * Imports CSV or TSV tables as sequence documents in two passes. importDocuments first reads up to
 * MAX_SNIFF_CHARS characters and parses them with every Format, keeping the rows in memory.
 * selectParsedFile then picks a format, asking the user when several succeed, and the sniffed rows
 * feed the import options dialog. importRows streams the whole file again through
 * CsvDocumentParser with the chosen format and charset. It turns each data row into a document
 * through a RowProcessor and hands it to the import callback or to an on-disk sequence list
 * builder; tentativeAutoDetect is a separate, lighter check for a delimiter present on every
 * non-blank line.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.common.MemoryAdvice;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.utilities.StringTrimming;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.ReaderCharacterInput;
import com.nordedex.utilities.parsing.implementations.StringCharacterInput;
import com.nordedex.utilities.parsing.implementations.StringSourceReader;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

class SpreadsheetSequenceImporter extends DocumentFileImporter {
    /**
     * Separator characters that looksLikeDelimited checks for; each Format also records one of
     * these.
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

    /** How many (decoded) characters we read from the file to decide whether it was CSV or TSV. */
    private static final int MAX_SNIFF_CHARS = 10000;

    public SpreadsheetSequenceImporter() {}

    public String[] getPermissibleExtensions() {
        return new String[]{".csv", ".tsv"};
    }

    public String getFileTypeDescription() {
        return "CSV/TSV sequence table";
    }

    /**
     * Collects lines from the reader and keeps whatever was read if an IOException interrupts.
     * Returns MAYBE when looksLikeDelimited accepts the lines, otherwise REJECT_FILE.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String charSetName) {
        List<String> allLines = new LinkedList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new StringSourceReader(charSetName));
            String line;
            while ((line = reader.readLine()) != null) {
                allLines.add(line);
            }
        } catch (IOException e) {
            // Check whatever lines were read before the failure
        } finally {
            GeneralUtilities.attemptClose(reader);
        }

        // Trim last line in case we didn't read to the end of the file properly
        if (allLines.size() > 1) {
            allLines = allLines.subList(0, allLines.size() - 1);
        }

        return looksLikeDelimited(allLines) ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Runs in a fixed order: sniff and pick a format, show options built from the sniffed rows,
     * then import the full file. Cancelling a dialog or the progress listener ends in
     * DocumentImportException.Canceled. Running out of memory while sniffing and parsing becomes a
     * DocumentImportException carrying the memory advice.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        progressListener.setMessage("Reading in rows");

        // setIndeterminateProgress returns whether the operation has been cancelled.
        if(progressListener.setIndeterminateProgress()) throw new DocumentImportException.Canceled();

        ParsedFile parsed;
        try {
            parsed = selectParsedFile(file);
        } catch (OutOfMemoryError error) {
            throw new DocumentImportException("There was not enough memory free to import the file " + file.getName() + ". " + MemoryAdvice.message, error);
        }

        progressListener.setMessage("Importing data");
        final ImportOptions options = new ImportOptions(parsed.rows, parsed.hasHeader, file.getName());
        confirmImport(options);

        try {
            importRows(file, progressListener, parsed.format, parsed.sourceName, options, callback);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new DocumentImportException.Canceled();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        progressListener.setProgress(1.0);
    }

    /**
     * Fails with a message listing each format's parse error when no format succeeds. The
     * extension supplies a preferred default (.csv gives CSV, .tsv gives TRUE_TSV), which is
     * dropped if that format failed; for example, a .tsv file that only parses as CSV gets no
     * hint. With exactly one success, that format is used without asking.
     */
    private ParsedFile selectParsedFile(File file) throws DocumentImportException, IOException {
        ParsedFormats parsedFormats = sniffFile(file);
        Map<Format, ParsedFile> allParsed = parsedFormats.parsedByFormat;
        if(allParsed.isEmpty()) {
            throw new DocumentImportException("This does not appear to be a valid comma-separated or tab-separated values file:<br/><br/>" + describeFailures(parsedFormats.errorsByFormat));
        }

        String extension = FileUtilities.getFileNameExtension(file);
        Format hint = null;
        if(extension.equalsIgnoreCase("csv")) {
            hint = Format.CSV;
        } else if(extension.equalsIgnoreCase("tsv")) {
            hint = Format.TRUE_TSV;
        }
        if(allParsed.get(hint) == null) {
            hint = null;
        }

        Format format;
        List<Format> parseSuccessFormats = new ArrayList<Format>(allParsed.keySet());
        if(parseSuccessFormats.size() > 1) {
            format = chooseFormat(file.getName(), parseSuccessFormats, hint);
        } else {
            format = parseSuccessFormats.get(0);
        }

        return allParsed.get(format);
    }

    /**
     * Builds HTML for the error dialog: each failed format's description in bold with its message,
     * entries separated by blank lines, in the map's iteration order.
     */
    private static String describeFailures(Map<Format, String> errorsByFormat) {
        List<String> failures = new ArrayList<String>();

        for (Map.Entry<Format, String> pair : errorsByFormat.entrySet()) {
            final Format format = pair.getKey();
            failures.add("<b>" + format.description + "</b>: " + pair.getValue());
        }
        return StringUtilities.join("<br/><br/>", failures);
    }

    public double getFractionOfTimeToSaveResults() {
        return 0.05;
    }
    /**
     * Shows the options dialog through invokeNowOrWait and waits for it; the AtomicBoolean carries
     * the outcome out of the Runnable. Dismissing the dialog throws Canceled, so no rows are
     * imported.
     */
    void confirmImport(final ImportOptions options) throws DocumentImportException.Canceled {
        final AtomicBoolean wasCancelled = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                wasCancelled.set(!Dialogs.showOptionsDialog(options, "Import Sequences", true));
            }
        });

        if (wasCancelled.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * Reads the first characters of a file to determine whether it is a TSV or CSV
     * (This is simply a heuristic, which assumes the first {@value #MAX_SNIFF_CHARS} characters in the file are representative)
     *
     * @return the results of parsing those characters with every format, and the errors of the formats that failed
     */
    static ParsedFormats sniffFile(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        String charSetName = PrivateApiUtilities.getCharsetName(file);
        BufferedReader sniffReader = new BufferedReader(PrivateApiUtilities.createFileReader(file, charSetName));
        boolean truncated = false;
        try {
            int count = 0;
            int nextChar;
            // The loop reads one character past the limit before stopping, so truncated is true
            // only when more input exists. A file of exactly 10000 characters is parsed whole with
            // truncated false, while a 10001-character file sets it.
            while ((nextChar = sniffReader.read()) != -1) {
                if (count >= MAX_SNIFF_CHARS) {
                    truncated = true;
                    break;
                }
                else {
                    count++;
                    sb.append((char) nextChar);
                }
            }
        } finally {
            GeneralUtilities.attemptClose(sniffReader);
        }
        // truncated turns on ragged-row tolerance, so a last row cut in the middle by the limit
        // does not make a format fail.
        return parseAllFormats(sb.toString(), truncated, charSetName);
    }

    /**
     * Parses the same text with every Format independently; each format ends up either in
     * parsedByFormat or, with its error message, in errorsByFormat. LinkedHashMaps keep
     * declaration order, which chooseFormat's list order and default follow.
     */
    static ParsedFormats parseAllFormats(String source, boolean yesWeMightCutTheStringOff, @Nullable String encoding) {
        Map<Format, ParsedFile> parsedByFormat = new LinkedHashMap<Format, ParsedFile>();
        Map<Format, String> errorsByFormat = new LinkedHashMap<Format, String>();

        for (Format format : Format.values()) {
            try {
                parsedByFormat.put(format, parseWithFormat(source, format, yesWeMightCutTheStringOff, encoding));
            } catch (ParsingFailedException e) {
                errorsByFormat.put(format, e.getMessage());
            }
        }

        return new ParsedFormats(parsedByFormat, errorsByFormat, encoding);
    }

    /**
     * The whole source is collected in memory, then every cell is trimmed. The encoding travels on
     * as the ParsedFile's sourceName, which importDocuments later passes to importRows as the
     * charset.
     */
    private static ParsedFile parseWithFormat(String source, Format format, boolean yesWeMightCutTheStringOff, @Nullable String encoding) throws ParsingFailedException {
        CsvDocumentParser.RowCollector collector = new CsvDocumentParser.RowCollector();
        new CsvDocumentParser(format, collector, yesWeMightCutTheStringOff).parse(new StringCharacterInput(source));
        List<List<String>> rows = collector.rows;
        trimAllRows(rows);
        return new ParsedFile(format, rows, yesWeMightCutTheStringOff, encoding);
    }

    /**
     * Result of parsing sniffed text with one format; rows hold the trimmed cells of every emitted
     * row.
     */
    public static class ParsedFile {
        public final Format format;
        public final List<List<String>> rows;
        public final boolean hasHeader;
        @Nullable
        public final String sourceName;

        public ParsedFile(Format format, List<List<String>> rows, boolean hasHeader, @Nullable String sourceName) {
            this.format = format;
            this.rows = rows;
            this.hasHeader = hasHeader;
            this.sourceName = sourceName;
        }
    }

    /**
     * Outcome of trying every format on one sniff; between them the two maps hold each Format
     * whose parse returned or threw ParsingFailedException.
     */
    public static class ParsedFormats {
        public final Map<Format, ParsedFile> parsedByFormat;
        public final Map<Format, String> errorsByFormat;
        @Nullable
        public final String sourceName;

        public ParsedFormats(Map<Format, ParsedFile> parsedByFormat, Map<Format, String> errorsByFormat, @javax.annotation.Nullable String sourceName) {
            this.parsedByFormat = parsedByFormat;
            this.errorsByFormat = errorsByFormat;
            this.sourceName = sourceName;
        }
    }

    private static void trimAllRows(List<List<String>> rows) {
        for (List<String> row : rows) {
            trimRow(row);
        }
    }

    /**
     * Replaces cells in place, so the row list must support set, and callers see the trimmed
     * values in the same list.
     */
    private static void trimRow(List<String> row) {
        for (int i = 0; i < row.size(); i++) {
            row.set(i, StringTrimming.trim(row.get(i)));
        }
    }

    /**
     * Parses the entire delimited file, extracting sequences, and passes them to the import callback
     *
     * @param file                the delimted file to read
     * @param progressListener    the progress listener to report progress to
     * @param format              the format of the delimited file
     * @param charSet             the character set to read the file with
     * @param options             the user's import options
     * @param importCallback      the place to put the imported documents. This method will add a single
     *                            sequence list only - all other documents will be individually added.
     * @throws IOException if the file cannot be opened
     * @throws DocumentImportException if there was an error parsing something
     * @throws DocumentOperationException if there was an error creating documents
     */
    private void importRows(File file, ProgressListener progressListener, Format format, @Nullable String charSet, final ImportOptions options, ImportCallback importCallback) throws IOException, DocumentImportException, DocumentOperationException {
        final boolean hasHeader = options.hasHeader();
        RowProcessor<? extends DefaultSequenceDocument> rowProcessor;
        final Options.OptionValue mode = options.getImportMode();
        boolean saveAsLargeSequenceList = false;
        final SequenceListOnDisk.Builder builder;
        // The two single-document modes use SequenceDocumentRowProcessor, with nucleotide mode
        // setting codingDna. Every other mode uses SequenceListRowProcessor, and only
        // NUCLEOTIDE_SEQUENCE_LIST asks it to include translations.
        if(mode == options.NUCLEOTIDE_SEQUENCE_DOCUMENT || mode == options.AMINO_ACID_SEQUENCE_DOCUMENT) {
            boolean codingDna = mode == options.NUCLEOTIDE_SEQUENCE_DOCUMENT;
            boolean rna = options.isRna();
            Options customOptions = options.getCustomOptions();
            rowProcessor = new SequenceDocumentRowProcessor(codingDna, rna, customOptions);
            builder = null;
        } else {
            boolean includeTranslationOfNuc = mode == options.NUCLEOTIDE_SEQUENCE_LIST;
            saveAsLargeSequenceList = options.saveAsLargeSequenceList();
            rowProcessor = new SequenceListRowProcessor(includeTranslationOfNuc);

            // Only the list modes can write to a SequenceListOnDisk builder, which is created with
            // the alphabet from the options and receives sequences in place of the callback.
            if(saveAsLargeSequenceList)  {
                SequenceDocument.Alphabet alphabet = options.getAlphabet();
                builder = new SequenceListOnDisk.Builder(false, alphabet, false);
            } else {
                builder = null;
            }
        }


        // builder is non-null exactly when saveAsLargeSequenceList is true. So notes is null only
        // on the builder path, where importRow, which dereferences notes, is never called.
        final DelayedNotes notes; {
            if(builder != null || saveAsLargeSequenceList) {
                notes = null;
            } else {
                notes = new DelayedNotes();
            }
        }

        // Progress comes from bytes read against the file length, so the parse itself needs no
        // progress calls.
        long fileSize = file.length();
        FileInputStream inputStream = new FileInputStream(file);
        // We report progress while reading the file
        ProgressInputStream progressFileInputStream = new ProgressInputStream(progressListener, inputStream, fileSize);
        InputStreamReader inputStreamReader = PrivateApiUtilities.createStreamReader(progressFileInputStream, charSet);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        try {
            final boolean skipHeader = hasHeader;
            // Runs for each row CsvDocumentParser emits. rowIndex counts emitted rows, so with a
            // header only the first emitted row is skipped.
            CsvDocumentParser.RowConsumer consumer = new CsvDocumentParser.RowConsumer() {
                private int rowIndex = 1;

                @Override
                public void accept(List<String> row) {
                    if(rowIndex == 1 && skipHeader) {
                        // Only skip the *first* row.
                    } else {
                        trimRow(row);
                        RowOfData rowOfData = new RowOfData(row, options);
                        try {
                            if(builder != null) {
                                //noinspection unchecked
                                DefaultSequenceDocument sequence = ((RowProcessor<DefaultSequenceDocument>)rowProcessor).processRow(rowOfData);
                                if(sequence != null) {
                                    builder.addSequence(sequence, ProgressListener.EMPTY);
                                }
                            } else {
                                @SuppressWarnings("unchecked")AnnotatedPluginDocument annotatedDocument = importRow(rowOfData, rowProcessor, notes);
                                if(annotatedDocument != null) {
                                    importCallback.addDocument(annotatedDocument);
                                }
                            }
                        } catch (DocumentOperationException e) {
                            // accept cannot throw checked exceptions, so the failure is wrapped
                            // here and unwrapped after the parse.
                            throw new RuntimeDocumentOperationException(e);
                        }
                    }
                    rowIndex++;
                }
            };

            try {
                // This parser has no ragged-row tolerance. Unlike the sniff, any later row whose
                // size differs from the first, other than a single trailing empty row, stops the
                // import with an error, even after earlier rows were already added.
                ReaderCharacterInput threadSafeReader = new ReaderCharacterInput(reader);
                new CsvDocumentParser(format, consumer).parse(threadSafeReader);
            } catch (ParsingFailedException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } catch (RuntimeDocumentOperationException e) {
                throw e.getCause();
            } catch (RuntimeIOException e) {
                IOException cause = e.getCause();
                // An interrupted progress stream is treated as cancellation rather than as an I/O
                // failure.
                if(cause instanceof ProgressInputStream.ProgressInterruptedIOException) {
                    throw new DocumentImportException.Canceled();
                }
                throw cause;
            }

        } finally {
            GeneralUtilities.attemptClose(reader);
        }

        // The list document is added only after the whole file is read and only if at least one
        // sequence was kept; it takes the file name without extension unless that is empty.
        if(builder != null && builder.getNumberOfSequences() > 0) {
            DefaultSequenceListDocument customSeqList = builder.toSequenceListDocument(ProgressListener.EMPTY);
            String fileNameNoExt = FileUtilities.getFileNameWithoutExtension(file);
            if(fileNameNoExt.length() > 0) {
                customSeqList.setName(fileNameNoExt);
            }
            importCallback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(customSeqList));
        }

        // finish runs once after all rows, then any delayed notes are flushed.
        rowProcessor.finish();

        if(notes != null) {
            notes.flush();
        }
    }



    /**
     * Asks the user which format to import this delimited file with
     */
    private static Format chooseFormat(String fileName, List<Format> availableDelimiters, @Nullable Format hintDelimiter) throws DocumentImportException.Canceled {
        if(availableDelimiters.size() < 2) throw new IllegalArgumentException("Expected two or more delimiters, you gave " + availableDelimiters.size());
        // Lists.transform gives a view with one OptionValue per format in the same order, so an
        // index into optionValues is also an index into availableDelimiters. Each value's name is
        // the enum name followed by "Value".
        final List<Options.OptionValue> optionValues = Lists.transform(availableDelimiters, new Function<Format, Options.OptionValue>() {
            public Options.OptionValue toOptionValue(Format format) {
                return new Options.OptionValue(format.name() + "Value", format.description, format.description);
            }

            @Override
            public Options.OptionValue apply(Format format) {
                return toOptionValue(format);
            }
        });
        final AtomicReference<Options.RadioOption> radio = new AtomicReference<Options.RadioOption>();

        final int defaultIndex;
        // Example: formats [TRUE_TSV, CSV] with hint CSV give defaultIndex 1; with no hint, or a
        // hint not in the list, the index is 0.
        if(hintDelimiter == null || !availableDelimiters.contains(hintDelimiter)) {
            // Default to the first available delimiter
            defaultIndex = 0;
        } else {
            defaultIndex = availableDelimiters.indexOf(hintDelimiter);
        }

        final Format chosen;
        // In tests or without a display, the default is taken and no dialog is shown.
        if(TestGeneious.isRunningTest() || PrivateApiUtilities.isHeadless()) {
            chosen = availableDelimiters.get(defaultIndex);
        } else {
            Options dialog = new Options() {
                {
                    addLabel("<html><b>Choose the format for file &quot;" + fileName + "&quot;:</b></html>");
                    radio.set(addRadioOption("delimiterOption", "", optionValues, optionValues.get(defaultIndex), Options.Alignment.VERTICAL_ALIGN));
                }
            };
            // The dialog runs through invokeNowOrWait and the caller waits for its answer; a null
            // value signals cancellation.
            Options.OptionValue value = ThreadUtilities.invokeNowOrWait(new Callable<Options.OptionValue>() {
                public Options.OptionValue showDialog() throws Exception {
                    boolean wasCancelled = !Dialogs.showOptionsDialog(dialog, "Specify type of format", false);
                    if(wasCancelled) {
                        return null;
                    }
                    return (Options.OptionValue) radio.get().getValue();
                }

                @Override
                public Options.OptionValue call() throws Exception {
                    return showDialog();
                }
            });

            if(value == null) throw new DocumentImportException.Canceled();
            // The selected value is mapped back to its format by position.
            chosen = availableDelimiters.get(optionValues.indexOf(value));
        }
        return chosen;
    }

    /**
     * A delimiter stays possible only if it appears in every non-blank line, and the method
     * returns true if any delimiter survives. Example: ["a,b", "c\td"] rules out tab on the first
     * line and comma on the second, so the result is false. An empty list gives false, but a list
     * of only blank lines gives true because nothing is ruled out.
     */
    private boolean looksLikeDelimited(List<String> data) {
        if(data.size() == 0) return false;

        // Try delimiters one by one.
        Delimiter[] delimiters = Delimiter.values();
        boolean[] isPossible = new boolean[delimiters.length];
        for (int i = 0; i < isPossible.length; i++) {
            // Start off by assuming all delimiters are acceptable, and try and see if we can exclude them one by one
            isPossible[i] = true;
        }

        for (String line : data) {
            //empty lines are valid. Ignore them
            if(line.trim().length() == 0) continue;
            for (int i = 0; i < delimiters.length; i++) {
                Delimiter delimiter = delimiters[i];
                if(!line.contains("" + delimiter.character)) {
                    isPossible[i] = false;
                }
            }
        }
        for (boolean possible : isPossible) {
            if(possible) return true;
        }
        return false;
    }

    /**
     * Import a single row of a delimited file
     * @param row the row in which to find sequences
     * @param sequenceCreator the way of turning the row into sequences
     * @param notes object to hold delayed notes for the row, if any
     * @return the imported document with imported row. Null if no sequence was found
     * @throws DocumentOperationException if the document could not be created
     */
    @Nullable
    private static <T extends DefaultSequenceDocument> AnnotatedPluginDocument importRow(RowOfData row, RowProcessor<T> sequenceCreator, DelayedNotes notes) throws DocumentOperationException {
        AnnotatedPluginDocument sequenceDocument = null;
        T document = sequenceCreator.processRow(row);
        if(document != null) {
            sequenceDocument = DocumentUtilities.createAnnotatedPluginDocument(document);

            // notes must be non-null here. A null result means the row has no delayed notes;
            // otherwise all of them are set and then saved once.
            List<DocumentNote> delayedNotesForRow = notes.getNotes(row);
            if (delayedNotesForRow != null) {
                AnnotatedPluginDocument.DocumentNotes documentNotes = sequenceDocument.getDocumentNotes(true);
                for (DocumentNote note : delayedNotesForRow) {
                    documentNotes.setNote(note);
                }
                documentNotes.saveNotes();
            }
        }
        return sequenceDocument;
    }
}

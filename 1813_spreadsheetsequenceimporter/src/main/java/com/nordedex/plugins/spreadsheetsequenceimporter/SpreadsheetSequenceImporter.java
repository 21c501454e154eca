/*
 * Imports a delimited-text or Excel table as sequence, primer or metadata documents.
 * Auto-detection only checks whether the peeked lines share a delimiter. On import, Excel files
 * are first converted to CSV. Text files have a short preview parsed under every Format, and the
 * user picks a format when more than one parses. importFile then shows the options dialog, built
 * from that preview result, and dispatches on the chosen page. Sequence import re-reads the whole
 * file with the preview's format and encoding and streams each row through CsvDocumentParser into
 * a row importer, while metadata import builds documents from the dialog's preview data.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.FolderDocumentLimits;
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
import com.nordedex.utilities.parsing.implementations.ReaderParsingSource;
import com.nordedex.utilities.parsing.implementations.StringParsingSource;
import com.nordedex.utilities.parsing.implementations.StringSourceReader;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * Imports sequences or metadata from a spreadsheet
 *
 */
class SpreadsheetSequenceImporter extends DocumentFileImporter {

    /**
     * readPreview stops once this many lines have been read; the check runs after appending, so
     * the line that reaches the limit is still kept.
     */
    static final private int MAX_PREVIEW_LINES = 10;
    /**
     * Also ends the preview once the builder holds at least this many characters, whichever limit
     * comes first.
     */
    static final private int MAX_PREVIEW_CHARS = 10000;

    /**
     * Simple type for tracking delimiters
     *
     */
    enum Delimiter {
        /**
         * Only the character is read, by isDelimitedText; xls and xlsx share the comma, so they
         * pass or fail the check together with Comma.
         */
        Comma(',', "Csv", "(Comma-separated values)"),
        xls(',', "xls", "(Excel 97-2003)"),
        xlsx(',', "xlsx", "(Excel 2007-365)"),
        Tab('\t', "Tsv", "(Tab-separated values)");

        public final char character;
        public final String name;
        public final String description;

        Delimiter(char c, String name, String description) {
            this.character = c;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Constructs a new {@link SpreadsheetSequenceImporter}
     */
    public SpreadsheetSequenceImporter() {
    }

    public String[] getPermissibleExtensions() {
        return new String[] { ".csv", ".tsv",
                "xls", "xlsx"
        };
    }

    public String getFileTypeDescription() {
        return "Excel/CSV/TSV table";
    }

    /**
     * Splits the peeked text into lines and answers MAYBE for delimited text, otherwise
     * REJECT_FILE; an IOException from the string reader is ignored, so any lines already read are
     * still tested.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String peek) {
        BufferedReader r = null;
        List<String> lines = new LinkedList<String>();
        try {
            r = new BufferedReader(new StringSourceReader(peek));
            String inputLine;
            while ((inputLine = r.readLine()) != null) {
                lines.add(inputLine);
            }
        } catch (IOException e) {
        } finally {
            GeneralUtilities.attemptClose(r);
        }
        // A single-line peek is kept whole, since dropping its only line would leave nothing to
        // test.
        if (lines.size() > 1) {
            //remove the last line - it is usually ruined and won't parse properly
            lines = lines.subList(0, lines.size() - 1);
        }
        return isDelimitedText(lines) ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Excel files go through SpreadsheetCsvConverter, whose CSV output replaces file and whose own
     * preview is used; the converter stays open until importFile returns. Text files are previewed
     * and format-chosen by parseDelimitedFile, and both paths rewrap OutOfMemoryError as a
     * DocumentImportException.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        progressListener.setMessage("Reading in rows");
        // A true result from setIndeterminateProgress is treated as cancellation before any
        // reading starts.
        if (progressListener.setIndeterminateProgress()) {
            throw new DocumentImportException.Canceled();
        }

        if (isExcelFileName(file.getName())) {
            try (SpreadsheetCsvConverter converter = new SpreadsheetCsvConverter(file)) {
                file = converter.convertToCsv();
                importFile(file, callback, progressListener, converter.readPreview());
            } catch (OutOfMemoryError error) {
                throw new DocumentImportException("There was not enough memory free to import the file " + file.getName() + ". " + ErrorUtilities.LOW_MEMORY_ADVICE, error);
            }
        } else {
            try {
                importFile(file, callback, progressListener, parseDelimitedFile(file));
            } catch (OutOfMemoryError error) {
                throw new DocumentImportException("There was not enough memory free to import the file " + file.getName() + ". " + ErrorUtilities.LOW_MEMORY_ADVICE, error);
            }
        }
    }

    /**
     * The preview result must already exist because ImportOptions is built from it;
     * showImportDialog throws Canceled if the dialog is dismissed. A chooser value other than the
     * two handled pages imports nothing, yet progress is still set to complete.
     */
    protected void importFile(File file, ImportCallback callback, ProgressListener progressListener, FormatParseResult parseResult) throws DocumentImportException, IOException {
        progressListener.setMessage("Importing data");
        ImportOptions importOptions = new ImportOptions(parseResult, file, callback.getImportSource());
        showImportDialog(importOptions);

        String value = importOptions.getChildOptionsPageChooser().getValueAsString();
        if ("sequenceImport".equals(value)) {
            StandardImportOptions options = (StandardImportOptions) importOptions.getSelectedOptions();
            importSequences(file, callback, parseResult, progressListener, options);
        } else if ("metadataImport".equals(value)) {
            MetadataImportOptions options = (MetadataImportOptions) importOptions.getSelectedOptions();
            importMetadata(callback, options, progressListener);
        }
        progressListener.setProgress(1.0);
    }

    /**
     * The check is case-sensitive, so a name ending in ".XLS" takes the delimited-text path.
     */
    public boolean isExcelFileName(String fileName) {
        return fileName.endsWith(".xls") || fileName.endsWith(".xlsx");
    }

    /**
     * Refuses to run when the dialog's preview reported errors. Every document from the metadata
     * importer is handed to the callback, and any exception it throws becomes a
     * DocumentImportException with the same message.
     */
    private void importMetadata(ImportCallback callback, MetadataImportOptions importOptions, ProgressListener progressListener) throws DocumentImportException, IOException {
        if (importOptions.getPreviewErrorCount() > 0) {
            throw new IllegalStateException("Cannot import metadata: errors in preview snapshot!");
        }

        MetadataPreviewData previewData = importOptions.getPreviewData();

        try {
            importOptions.getMetadataImporter().createDocuments(previewData, progressListener).forEach(callback::addDocument);
        } catch(Exception e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

    /**
     * Keeps cancellation distinct by mapping DocumentOperationException.Canceled to
     * DocumentImportException.Canceled; other operation failures are rewrapped with their message.
     */
    private void importSequences(File file, ImportCallback callback, FormatParseResult parseResult, ProgressListener progressListener, StandardImportOptions importOptions) throws DocumentImportException, IOException {
        try {
            importSpreadsheet(file, progressListener, parseResult.format, parseResult.encoding, importOptions, callback);
        } catch (DocumentOperationException.Canceled e) {
            throw new DocumentImportException.Canceled();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Parses the preview under every format and fails with an HTML list of each format's error if
     * none succeeded. A ".csv" or ".tsv" extension picks the preferred format; otherwise the first
     * 512 characters decide, CSV when they hold commas but no tabs, TRUE_TSV for the reverse, and
     * none when both or neither appear.
     */
    private FormatParseResult parseDelimitedFile(File file) throws DocumentImportException, IOException {
        MultiFormatParseResult multiResult = readPreview(file);
        Map<Format, FormatParseResult> parseResults = multiResult.resultsByFormat;
        if (parseResults.isEmpty()) {
            throw new DocumentImportException(
                    "This does not appear to be a valid comma-separated or tab-separated values file:<br/><br/>" + describeFormatErrors(multiResult.errorsByFormat)
            );
        }

        String extension = FileUtilities.getFileNameExtension(file);
        Format preferredFormat = null;
        if (extension.equalsIgnoreCase("csv")) {
            preferredFormat = Format.CSV;
        } else if(extension.equalsIgnoreCase("tsv")) {
            preferredFormat = Format.TRUE_TSV;
        } else {
            String text = FileUtilities.getTextFromFile(file, 512);
            if (text.contains(",") && !text.contains("\t")) {
                preferredFormat = Format.CSV;
            }
            if (text.contains("\t") && !text.contains(",")) {
                preferredFormat = Format.TRUE_TSV;
            }
        }

        // verify preferred format is valid
        if (parseResults.get(preferredFormat) == null) {
            // A preferred format that failed to parse is dropped, so chooseFormat falls back to
            // the first parsed format.
            preferredFormat = null;
        }

        // With one parsed format it is used without asking; with more, chooseFormat asks. For
        // example, a ".txt" file whose opening text holds both commas and tabs has no preference,
        // and the dialog defaults to the first parsed format in Format order.
        List<Format> availableFormats = new ArrayList<>(parseResults.keySet());
        Format chosenFormat = availableFormats.size() > 1 ?
                chooseFormat(file.getName(), availableFormats, preferredFormat) :
                availableFormats.get(0);

        return parseResults.get(chosenFormat);
    }

    /**
     * Produces one bold format description and its message per failed format, joined by blank HTML
     * lines, in the map's insertion order.
     */
    private static String describeFormatErrors(Map<Format, String> errorMap) {
        List<String> errorList = new ArrayList<>();
        for (Map.Entry<Format, String> entry : errorMap.entrySet()) {
            errorList.add("<b>" + entry.getKey().description + "</b>: " + entry.getValue());
        }
        return StringUtilities.join("<br/><br/>", errorList);
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        return 0.05;
    }

    /**
     * The options dialog runs through ThreadUtilities.invokeNowOrWait, and this thread waits for
     * it; the AtomicBoolean carries the answer out of the Runnable. The title depends on whether
     * the options describe a primer import.
     */
    void showImportDialog(final ImportOptions importOptions) throws DocumentImportException.Canceled {
        final AtomicBoolean cancel = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                cancel.set(!PublicApiComponentsAccessor.showOptionsDialog(
                        importOptions, importOptions.isPrimerImport() ? "Import Primers" : "Import Documents",
                        SpreadsheetSequenceImporter.this, null, true, null
                ));
            }
        });
        if (cancel.get()) {
            throw new DocumentImportException.Canceled();
        }

    }


    /**
     * Detects the encoding, then reads whole lines until a preview limit is hit, appending the
     * platform line separator after each. A 25-line file yields 10 lines flagged truncated, and a
     * file of exactly 10 lines is also flagged truncated, because the check follows the append.
     * The reader is closed even when reading fails.
     */
    static MultiFormatParseResult readPreview(File file) throws IOException {
        //preview
        StringBuilder previewBuilder = new StringBuilder();
        String encoding = PrivateApiUtilities.detectEncoding(file);
        BufferedReader reader = new BufferedReader(PrivateApiUtilities.createFileReader(file, encoding));
        String nextLine;
        int lineNo = 0;
        boolean isTruncated = false;
        try {
            while ((nextLine = reader.readLine()) != null) {
                previewBuilder.append(nextLine).append(System.lineSeparator());//always could be a multiline
                lineNo++;
                if (lineNo >= MAX_PREVIEW_LINES || previewBuilder.length() >= MAX_PREVIEW_CHARS) {
                    isTruncated = true;
                    break;
                }
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return parseAllFormats(previewBuilder.toString(), isTruncated, encoding);
    }

    /**
     * Each Format ends up in exactly one of the two maps: its parse result or its failure message.
     * Both maps keep Format declaration order, which sets the order of the formats offered and of
     * the error listing.
     */
    static MultiFormatParseResult parseAllFormats(String previewContent, boolean isTruncated, @Nullable String encoding) {
        Map<Format, FormatParseResult> parseResults = new LinkedHashMap<>();
        Map<Format, String> errors = new LinkedHashMap<>();
        for (Format format : Format.values()) {
            try {
                parseResults.put(format, parseWithFormat(previewContent, format, isTruncated, encoding));
            } catch (ParsingFailedException e) {
                errors.put(format, e.getMessage());
            }
        }
        return new MultiFormatParseResult(parseResults, errors, encoding);
    }

    /**
     * Collects every row into a RowCollector, then trims and normalises that same list in place
     * before wrapping it with the format, truncation flag and encoding.
     */
    static FormatParseResult parseWithFormat(String textToParse, Format toFormat, boolean truncated, @Nullable String encoding) throws ParsingFailedException {
        CsvDocumentParser.RowCollector parser = new CsvDocumentParser.RowCollector();
        CsvDocumentParser spreadsheetDocParser = new CsvDocumentParser(toFormat, parser, truncated, ProgressListener.EMPTY);
        spreadsheetDocParser.parse(new StringParsingSource(textToParse));
        List<List<String>> results = parser.rows;
        RowNormaliser.trimRows(results);
        RowNormaliser.normaliseRows(results);
        return new FormatParseResult(toFormat, results, truncated, encoding);
    }

    /**
     * Re-reads the entire file with the format and encoding chosen from the preview and streams
     * each row to a row importer chosen by the import type. The result goes either into one
     * sequence list or into one document per row.
     */
    private void importSpreadsheet(File file, ProgressListener progressListener, Format format, @Nullable String encoding, StandardImportOptions importOptions, final ImportCallback callback) throws IOException, DocumentImportException, DocumentOperationException {
        final boolean skippingHeader = importOptions.isSkipHeaderRow();
        final boolean sequenceListMode;

        RowImporter rowImporter;
        Options.OptionValue format1 = importOptions.getImportType();
        // Both primer types use PrimerExtensionRowImporter and never list mode; the flag passed
        // first is true only for the forward-primer choice.
        if (format1 == importOptions.forwardPrimerValue || format1 == importOptions.reversePrimerValue) {
            boolean reverseOnlyForwardExists = format1 == importOptions.forwardPrimerValue;
            boolean skipPrimer = importOptions.isSkipPrimer();
            Options extensionMapping = importOptions.getExtensionMappingOptions();
            StandardImportOptions.PrimerExtensionImportOptions primerOptions = importOptions.getPrimerExtensionOptions();
            rowImporter = new PrimerExtensionRowImporter(reverseOnlyForwardExists, skipPrimer, extensionMapping, primerOptions);
            sequenceListMode = false;
        } else if (format1 == importOptions.autoDetectValue) {
            sequenceListMode = importOptions.isImportAsSequenceList();
            rowImporter = new DefaultRowMapper();
        } else {
            // Every other import type builds sequences with RowSequenceCreator, in interleaved
            // mode only for the interleaved choice.
            boolean interleaved = format1 == importOptions.interleavedValue;
            sequenceListMode = importOptions.isImportAsSequenceList();
            rowImporter = new RowSequenceCreator(interleaved);
        }

        final SequenceListOnDisk.Builder sequenceListBuilder;
        final SequenceDocument.Alphabet alphabet;
        final DocumentNoteExtractor noteExtractor;
        // List mode gathers every row's sequence into one on-disk list with the chosen alphabet
        // and no notes. Otherwise each row becomes its own document, and DocumentNoteExtractor
        // supplies its notes.
        if (sequenceListMode) {
            if (importOptions.getImportType() == importOptions.autoDetectValue) {
                throw new DocumentImportException("Can't auto import to sequence list (yet)");
            } else {
                alphabet = importOptions.getAlphabet();
            }
            sequenceListBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);
            noteExtractor = null;
        } else {
            sequenceListBuilder = null;
            noteExtractor = new DocumentNoteExtractor();
        }

        long size = file.length();
        FileInputStream fis = new FileInputStream(file);
        final InputStreamReader inputStreamReader = PrivateApiUtilities.createStreamReader(fis, encoding);
        final BufferedReader inputStream = new BufferedReader(inputStreamReader);
        try {
            InputStream progressInputStream = new ProgressInputStream(progressListener, fis, size);
            CsvDocumentParser.RowListener rowStore = new CsvDocumentParser.RowListener() {

                // Counts from 1 and includes the header row, so with a skipped header the first
                // data row is number 2.
                int rowNumber = 1;
                // Starting as reached in list mode skips the folder document limit, since all rows
                // end up in a single document.
                boolean limitReached = sequenceListMode;

                public void rowRead(List<String> strings) {
                    // The limit is checked until the first time it is exceeded; if the user then
                    // declines to continue, the thrown RuntimeIOException wraps a
                    // ProgressInterruptedIOException, which the outer catch turns into Canceled.
                    if(!limitReached && !FolderDocumentLimits.isNumberOfDocumentsUnderFolderLimit(rowNumber)) {
                        limitReached = true;
                        if(!FolderDocumentLimits.continueCancelIfNumberOfDocumentsOverFolderLimit(rowNumber)) {
                            throw new RuntimeIOException(new ProgressInputStream.ProgressInterruptedIOException());
                        }
                    }
                    // The limit check runs before this skip, so the header row still counts toward
                    // rowNumber.
                    if (rowNumber == 1 && skippingHeader) { //skip the header row
                        rowNumber++;
                        return;
                    }
                    RowNormaliser.normaliseRow(strings);
                    RowOfData row = new RowOfData(strings, importOptions);
                    // rowRead cannot throw checked exceptions, so DocumentOperationException
                    // travels out wrapped and is unwrapped by the catch around parse.
                    try {
                        if (sequenceListBuilder != null) {
                                DefaultSequenceDocument doc = (DefaultSequenceDocument) rowImporter.createSequence(row);
                            // A null result means the row produced no sequence; it is skipped, but
                            // rowNumber still advances.
                            if (doc != null) {
                                sequenceListBuilder.addSequence(doc, ProgressListener.EMPTY);
                            }

                        } else {
                            AnnotatedPluginDocument doc = createDocument(row, rowImporter, noteExtractor);
                            if (doc != null) {
                                callback.addDocument(doc);
                            }
                        }
                    } catch (DocumentOperationException e) {
                        throw new RuntimeDocumentOperationException(e);
                    }
                    rowNumber++;
                }
            };
            try {
                // Unlike the preview parse, the full read passes truncated as false and reports
                // progress to the real listener.
                CsvDocumentParser spreadsheetDocParser = new CsvDocumentParser(format, rowStore, false, progressListener);
                spreadsheetDocParser.parse(new ReaderParsingSource(inputStream));
            } catch (ParsingFailedException ex) {
                throw new DocumentImportException(ex.getMessage(), ex);
            } catch (RuntimeDocumentOperationException e) {
                // Rethrows the original checked exception that rowRead wrapped.
                throw e.getCause();
            } catch (RuntimeIOException e) {
                IOException cause = e.getCause();
                if (cause instanceof ProgressInputStream.ProgressInterruptedIOException) {
                    throw new DocumentImportException.Canceled();
                }
                // Any other wrapped IOException surfaces unchanged.
                throw e.getCause();
            }
        } finally {
            GeneralUtilities.attemptClose(inputStream);
        }

        // The list document is added only when it holds at least one sequence, and it takes the
        // file name without its extension unless that is empty.
        if (sequenceListBuilder != null && sequenceListBuilder.getNumberOfSequences() > 0) {
            DefaultSequenceListDocument document = sequenceListBuilder.toSequenceListDocument(ProgressListener.EMPTY);
            String name = FileUtilities.getFileNameWithoutExtension(file);
            if (name.length() > 0) {
                document.setName(name);
            }
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));

        }
        // Runs only after every row has been read and any list added; an exception during parsing
        // skips both finish calls.
        rowImporter.finishImport();
        if (noteExtractor != null) {
            noteExtractor.finish();
        }
    }


    /**
     * Builds one radio choice per format, defaulting to the preferred format when present and
     * otherwise to the first. Tests and headless runs take that default without a dialog, and a
     * cancelled dialog throws Canceled.
     */
    private static Format chooseFormat(String fileName, final List<Format> formats, @Nullable Format preferredFormat) throws DocumentImportException.Canceled {
        if (formats.size() < 2) {
            throw new IllegalArgumentException("Expected two or more delimiters, you gave " + formats.size());
        }
        final int defaultIndex;
        // Lists.transform gives a view whose positions match formats, so the index of the chosen
        // value maps back to a format.
        final List<Options.OptionValue> values = Lists.transform(formats, new Function<Format, Options.OptionValue>() {
            @Override
            public Options.OptionValue apply(Format format) {
                return new Options.OptionValue(format.name() + "Value", format.description, format.description);
            }
        });

        if (preferredFormat != null && formats.contains(preferredFormat)) {
            defaultIndex = formats.indexOf(preferredFormat);
        } else {
            defaultIndex = 0;
        }

        Format chosen;
        if (TestGeneious.isRunningTest() || PrivateApiUtilities.isHeadless()) {
            chosen = formats.get(defaultIndex);
        } else {
            final AtomicReference<Options.RadioOption<Options.OptionValue>> radioOption = new AtomicReference<Options.RadioOption<Options.OptionValue>>();
            // The instance initializer adds the label and radio group, and the AtomicReference
            // hands the radio option to the Callable that reads its value.
            Options dialog = new Options() {
                {
                    addLabel("<html><b>Choose the format for file &quot;" + fileName + "&quot;:</b></html>");
                    radioOption.set(addRadioOption("delimiterOption", "", values, values.get(defaultIndex), Options.Alignment.VERTICAL_ALIGN));
                }
            };

            Options.OptionValue selectedDelimiter = ThreadUtilities.invokeNowOrWait(new Callable<Options.OptionValue>() {
                @Override
                public Options.OptionValue call() throws Exception {
                    // A cancelled dialog returns null, which the caller turns into Canceled.
                    boolean cancelled = !Dialogs.showOptionsDialog(dialog, "Specify type of format", false);
                    if (cancelled) {
                        return null;
                    }
                    return radioOption.get().getValue();
                }
            });
            if (selectedDelimiter == null) {
                throw new DocumentImportException.Canceled();
            }

            chosen = formats.get(values.indexOf(selectedDelimiter));
        }
        return chosen;
    }

    /**
     * This method checks whether a file is delimited text - quick and dirty, won't consider quotes around fields,
     * escaped quotes etc
     *
     * @param contents the first few lines
     * @return true if it probably is delimited text
     */
    private boolean isDelimitedText(List<String> contents) {
        if (contents.size() == 0) {
            return false;
        }
        Delimiter[] delimiters = Delimiter.values();
        // One flag per delimiter is cleared by the first non-blank line that lacks its character,
        // and the text counts as delimited if any flag survives. For lines "a,b" and "c\td" both
        // flags clear and the result is false. A list holding only blank lines keeps every flag
        // and returns true.
        boolean[] expectingDelimiter = new boolean[delimiters.length];
        for (int i = 0; i < expectingDelimiter.length; i++) {
            expectingDelimiter[i] = true;
        }

        for (String line : contents) {
            if (line.trim().length() == 0) {
                continue;
            }
            for (int i = 0; i < delimiters.length; i++) {
                if (!line.contains("" + delimiters[i].character)) {
                    expectingDelimiter[i] = false;
                }
            }
        }

        for (boolean b : expectingDelimiter) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static <T extends DefaultSequenceDocument> AnnotatedPluginDocument createDocument(RowOfData row, RowToDocumentMapper<T> importer, DocumentNoteExtractor noteExtractor) throws DocumentOperationException {
        // Returns null when the importer makes no sequence for the row. Otherwise the row's notes,
        // if any, are all set before a single saveNotes call.
        DefaultSequenceDocument seq = importer.createSequence(row);
        AnnotatedPluginDocument annotatedDoc = null;
        if (seq != null) {
            annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(seq);
            List<DocumentNote> notes = (List<DocumentNote>) noteExtractor.extractNotes(row);
            if (notes != null) {
                AnnotatedPluginDocument.DocumentNotes docNotes = annotatedDoc.getDocumentNotes(true);
                for (DocumentNote note : notes) {
                    docNotes.setNote(note);
                }
                docNotes.saveNotes();
            }

        }
        return annotatedDoc;
    }

    /**
     * Rows of one preview parsed under a single format, with the truncation flag and the detected
     * encoding that the full import reuses.
     */
    static public class FormatParseResult {
        public final Format format;
        public final List<List<String>> rows;
        public final boolean truncated;

        @Nullable
        public final String encoding;

        public FormatParseResult(Format format, List<List<String>> rows, boolean truncated, @Nullable String encoding) {
            this.format = format;
            this.rows = rows;
            this.truncated = truncated;
            this.encoding = encoding;
        }
    }

    /**
     * Filled by parseAllFormats with parsed results and failure messages per format, plus the
     * encoding shared by all of them.
     */
    static public class MultiFormatParseResult {
        public final Map<Format, FormatParseResult> resultsByFormat;
        public final Map<Format, String> errorsByFormat;

        @Nullable
        public final String encoding;
        public MultiFormatParseResult(Map<Format, FormatParseResult> resultsByFormat, Map<Format, String> errorsByFormat, @Nullable String encoding) {
            this.resultsByFormat = resultsByFormat;
            this.errorsByFormat = errorsByFormat;
            this.encoding = encoding;
        }
    }
}

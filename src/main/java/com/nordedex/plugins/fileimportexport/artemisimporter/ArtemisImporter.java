/*
 * Shared base for the format importers. A file is a feature table without its FEATURES header,
 * followed by a sequence section that starts at a format-specific marker. Subclasses supply the
 * marker, a feature-line test, a format name and the sequence reader. importDocuments collects
 * lines up to the marker, adds a synthetic FEATURES header and parses them with
 * GenBankFlatMetaDataParser. It then passes the marker line and the still-open reader to
 * importSequence, which consumes the rest. tentativeAutoDetect applies the same idea to the file's
 * opening fragment and accepts only when the features before the marker parse.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.fileimportexport.GenBankFlatMetaDataParser;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import jebl.util.ProgressListener;

abstract class ArtemisImporter extends DocumentFileImporter {
    /**
     * Prefix of the line that ends the feature table; matched with startsWith during import but
     * found anywhere in the fragment during detection.
     */
    protected abstract String getSequenceMarker();
    /**
     * Called with the reader positioned just after the marker line, which is passed in as
     * sequenceLine.
     */
    protected abstract void importSequence(String name, String sequenceLine, BufferedReader reader, List<SequenceAnnotation> annotations, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException;
    /**
     * During detection it receives the whole opening fragment, so only its start is tested; true
     * makes detection reject.
     */
    protected abstract boolean isNotFeatureLine(String line);
    protected abstract String getFormatName();

    public String getFileTypeDescription() {
        return "\"" + getFormatName() + "\" files produced by Artemis";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String start) {
        // String checks come first, but isGenBankLike can still inspect the file itself; fragments
        // opening with LOCUS or ID are left to other importers.
        if(isNotFeatureLine(start) || isGenBankLike(file, start)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        int pos = start.indexOf(getSequenceMarker());
        // Sequence right at the start means no features to validate, so the most this importer
        // claims is MAYBE.
        if(pos == 0) {
            return AutoDetectStatus.MAYBE;
        }
        // pos is -1 when the marker lies beyond the fragment; the table is then cut back to whole
        // lines.
        String featureTable = buildFeatureTable(start, pos);
        try {
            // Parsing here is only a test; the result is discarded and any exception means the
            // fragment is not a feature table.
            GenBankFlatMetaDataParser.getAnnotations(featureTable, 1, null);
        } catch(Exception e) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    AutoDetectStatus detectFileStatus(File file) throws IOException {
        FileReader reader = new FileReader(file);
        try {
            // Only one read of at most 1024 characters is examined, and a single read may return
            // fewer even for a longer file.
            char[] buf = new char[1024];
            int numRead = reader.read(buf);
            return tentativeAutoDetect(file, new String(buf, 0, numRead));
        } finally {
            reader.close();
        }
    }

    private String buildFeatureTable(String autoDetectFragment, int markerIndex) {
        String valid;
        // With no marker in the fragment, the final line may be cut off, so it is dropped. A quote
        // left open on the new last line is closed so a qualifier split there still parses.
        if(markerIndex != -1) {
            valid = autoDetectFragment.substring(0, markerIndex);
        } else {
            valid = beforeLastNewline(autoDetectFragment);
            String lastLine = afterLastNewline(valid);
            if(hasUnclosedQuote(lastLine)) {
                valid += "\"";
            }
        }
        // Same synthetic header as importFromReader, so detection parses the same shape of text as
        // a real import.
        return "FEATURES             Location/Qualifiers\n" + valid;
    }

    private static boolean hasUnclosedQuote(String lastLine) {
        return CharSequenceUtilities.count('"', lastLine) % 2 == 1;
    }

    private static String beforeLastNewline(String string) {
        return string.substring(0, lastNewlineIndex(string));
    }

    private static String afterLastNewline(String string) {
        int lastNewlineIndex = lastNewlineIndex(string);
        return lastNewlineIndex == -1 ? string : string.substring(lastNewlineIndex);
    }

    private static int lastNewlineIndex(String string) {
        // The index of the last CR or LF. If the character before it is also a line break, as in
        // CRLF, the index steps back so the pair is cut together. For "a\r\nb" the match is at 2,
        // steps back to 1, and beforeLastNewline gives "a". With no line break the length is
        // returned, so nothing is cut.
        int pos = Math.max(string.lastIndexOf("\n"), string.lastIndexOf("\r"));
        if(pos == -1) {
            return string.length();
        }
        char c = string.charAt(pos - 1);
        if(c == '\n' || c == '\r') {
            pos--;
        }
        return pos;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        try {
            importFromReader(reader, file, callback, progress);
        } finally {
            // The reader is closed even when parsing throws.
            reader.close();
        }
    }

    private void importFromReader(Reader reader, File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        BufferedReader bReader = new BufferedReader(reader);
        StringBuilder featureTableBuilder = new StringBuilder("FEATURES             Location/Qualifiers\n");
        String line = bReader.readLine();
        // Every line before the marker must be at least five characters, so a blank line in the
        // feature section aborts the import.
        while(line != null && !line.startsWith(getSequenceMarker())) {
            if(line.length() < 5) {
                throw new DocumentImportException("Not a valid feature line: " + line);
            }
            featureTableBuilder.append(line).append("\n");
            line = bReader.readLine();
        }
        // Reaching end of file without the marker means there is no sequence section.
        if(line != null) {
            List<SequenceAnnotation> annotations = GenBankFlatMetaDataParser.getAnnotations(featureTableBuilder.toString(), 1, null);
            // The document is named after the file with its last extension removed.
            importSequence(getBaseName(file), line, bReader, annotations, callback, progress);
        } else {
            throw new DocumentImportException("No sequence in file " + file.getName());
        }
    }

    private static String getBaseName(File file) {
        String name = file.getName();
        // "sample.v2.gb" gives "sample.v2"; a name with no dot is kept whole.
        int dotIndex = name.lastIndexOf(".");
        if(dotIndex == -1) {
            dotIndex = name.length();
        }
        return name.substring(0, dotIndex);
    }

    private static boolean isGenBankLike(File file, String start) {
        // The string tests run first, so the file is only handed to Utilities when none of them
        // match.
        return start.startsWith("^^:") || start.startsWith("LOCUS") || Utilities.identifyGenBankLikeFormat(file) != null || start.startsWith("ID");
    }

    /**
     * Parses and returns an integer
     */
    protected static int parseBaseCount(String number) throws DocumentImportException {
        // Wraps NumberFormatException so callers see a DocumentImportException; the EMBL importer
        // gets the same BASE COUNT message.
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw new DocumentImportException("BASE COUNT line in unexpected format");
        }
    }
}

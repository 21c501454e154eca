/*
 * Detects and imports DNAStar-style text files. tentativeAutoDetect checks the start of a file,
 * and importDocuments opens the file and passes a line reader to readDocuments. readDocuments
 * gathers every line before a "^^" marker line as a header, takes the one line after it as the
 * sequence, and picks a parser from the header's first word and the file extension. A LOCUS header
 * sends the whole file to m.a, and an ID header goes to a. Other ".seq" files go to FeatureParser,
 * which collects annotations from feature tables and colon-separated lines, and anything else goes
 * to PlainParser. The parsed result and the sequence line are passed to d.a, and the product is
 * added through the callback.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.fileimportexport.a;
import com.nordedex.fileimportexport.c;
import com.nordedex.fileimportexport.d;
import com.nordedex.fileimportexport.g;
import com.nordedex.fileimportexport.genbank.m;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

class DNAStarImporter extends DocumentFileImporter {

    public String getFileTypeDescription() {
        return "DNAStar";
    }

    public String getUniqueId() {
        return "dnastar";
    }

    /**
     * The checks run in order: a "^^:" start accepts, LOCUS rejects, ID starts a scan of the file,
     * and anything else is MAYBE.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String startOfFile) {
        if (startOfFile.startsWith("^^:"))
            return AutoDetectStatus.ACCEPT_FILE;

        if (startOfFile.startsWith("LOCUS"))
            return AutoDetectStatus.REJECT_FILE;

        if (startOfFile.startsWith("ID")) {

            // an ID file is only accepted if the line after the SQ line is "^^"

            try {
                LineNumberReader reader = new LineNumberReader(new FileReader(file));

                String line = "";
                // Starting from "" rather than null lets the first read happen; the loop stops at
                // the first line starting with "SQ" or at end of file.
                while (line != null && !line.startsWith("SQ")) {
                    line = reader.readLine();
                }

                if (line == null)
                    return AutoDetectStatus.REJECT_FILE;

                // Only the line right after the SQ line is compared, so an SQ line followed by
                // "^^" accepts and one followed by sequence data rejects.
                line = reader.readLine();

                if ("^^".equals(line))
                    return AutoDetectStatus.ACCEPT_FILE; // yes - EMBL files...

                return AutoDetectStatus.REJECT_FILE;
            } catch (FileNotFoundException e) {
                return AutoDetectStatus.REJECT_FILE;
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            }
        }

        return AutoDetectStatus.MAYBE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progress) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        // The finally block closes the FileReader even when readDocuments throws.
        try {
            readDocuments(new LineNumberReader(reader), file, importCallback, progress);
        } finally {
            reader.close();
        }
    }

    public void readDocuments(LineNumberReader reader, File file, ImportCallback importCallback, ProgressListener progress) throws IOException, DocumentImportException {
        String line;

        // An empty file fails at once, before any header is gathered.
        line = reader.readLine();

        if (line == null)
            throw new DocumentImportException("No data in file " + file.getName());

        StringBuilder sb = new StringBuilder();

        try {
            // Header lines are joined with "\n" and get no trailing newline, so the lines "ID x"
            // and "SQ y" become "ID x\nSQ y".
            while (line != null && !line.equals("^^")) {
                if (sb.length() != 0)
                    sb.append("\n");

                sb.append(line);

                line = reader.readLine();
            }
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException("Out of memory", e);
        }

        // Reaching end of file with no "^^" line means there is no sequence line.
        if (line == null) {
            throw new DocumentImportException("Never found the sequence!");
        }

        if (!line.equals("^^")) {
            if (line.length() > 1000)
                line = line.substring(0, 1000) + " (etc)";

            throw new DocumentImportException("Expected '^^' as second to last line, got tokens:" + line);
        }

        // Only the single line after the marker is taken as the sequence, and later lines are
        // never read.
        line = reader.readLine();

        if (line == null)
            throw new DocumentImportException("Never found the sequence");

        if (line.startsWith("\n") || line.startsWith("\r"))
            line = line.substring(1);

        // One trailing "." is dropped, so "ACGT." becomes "ACGT", and the length 4 is what the
        // parsers receive.
        if (line.endsWith("."))
            line = line.substring(0, line.length() - 1);

        // For a LOCUS header the reader is closed and the file is handed to m.a with the sequence
        // length, which skips the rest of this method.
        if (sb.toString().startsWith("LOCUS")) {
            reader.close();
            m.a(file, importCallback, progress, null, line.length());
            return;
        }

        c importer;
        if (sb.toString().startsWith("ID")) {
            importer = new a();
        }
        else {
            // A non-ID header gets feature parsing only when the extension is "seq", compared
            // without a leading dot.
            if(FileUtilities.getFileNameExtension(file).equals("seq")) {
                importer = new FeatureParser(line.length());
            } else {
                importer = new PlainParser();
            }
        }

        g doc;
        try {
            doc = importer.a(sb.toString());
        } catch (DocumentImportException e) {
            throw e;
        }

        String name;
        // When the parsed name is empty, the file name up to its first dot is used, so
        // "clone.v2.seq" gives "clone".
        if (doc.a().equals(""))
            name = file.getName().substring(0, file.getName().contains(".") ? file.getName().indexOf(".") : file.getName().length());
        else
            name = doc.a();


        try {
            // An IllegalArgumentException raised while building the document is rethrown as a
            // DocumentImportException that keeps its message.
            importCallback.addDocument(d.a(doc.a(), name, doc.b(), doc.a(), doc.a(), line));
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }


    public boolean isProOnly() {
        return true;
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".seq", ".pro"};
    }

    /**
     * PlainParser ignores the header text and returns empty name strings, the current date and an
     * empty annotation list.
     */
    private static class PlainParser implements c {
        public g a(String text) throws DocumentImportException, IOException {
            return new g("","", new Date(), null, new ArrayList<SequenceAnnotation>(), false);
        }
    }

    private static class FeatureParser implements c {
        /**
         * The length of the sequence line, after any trailing dot is removed; it is passed on to
         * m.a for feature tables.
         */
        private int sequenceLength;

        public FeatureParser(int sequenceLength) {
            this.sequenceLength = sequenceLength;
        }

        public g a(String text) throws DocumentImportException, IOException {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

            StringReader sr = new StringReader(text);

            BufferedReader br = new BufferedReader(sr);

            String line;
            // Each header line is checked for both formats; a FEATURES line reads the indented
            // lines after it from the same reader, so those lines are never scanned for colons.
            while((line = br.readLine()) != null) {
                // first check for feature table in embl format
                String[] tokens = line.trim().split("\\s+");
                // This matches a line whose only two tokens are "FEATURES" and
                // "Location/Qualifiers", whatever whitespace is between them.
                if(tokens.length == 2 && tokens[0].equals("FEATURES") && tokens[1].equals("Location/Qualifiers")) {
                    annotations.addAll(readQualifiers(br, sequenceLength));
                }

                // also parse this silly format
                // A_4:593-761:violet CYAN_4:1050-1163:

                int lastToken = 0;
                int colon;
                // The search starts at lastToken+1, so a colon at index 0 is never found.
                while((colon = line.indexOf(":", lastToken+1)) != -1) {
                    // A colon at the very end of the line has nothing after it, so it is only
                    // stepped over.
                    if(colon < line.length()-1) {
                        // The annotation name is all of the current line before this colon.
                        SequenceAnnotation annotation = new SequenceAnnotation(line.substring(0, colon), "misc_feature");
                        String sub = line.substring(colon+1).trim();
                        int space = sub.indexOf(" ");
                        // When a space follows the interval text and another colon comes after it,
                        // only the text before the space is kept; line is then cut at that
                        // position and the scan restarts from 0.
                        if(space != -1 && line.indexOf(":", space) != -1) {
                            // this isn't the last color, so remove the last :xxx bit
                            sub = sub.substring(0, space);

                            // the remaining line might include a new annotation
                            line = line.substring(space).trim();
                            lastToken = 0;
                        }
                        else {
                            lastToken = colon;
                        }

                        // Text that does not give a numeric "start-end" pair is dropped, so
                        // "593-761" adds the interval 593 to 761.
                        SequenceAnnotationInterval interval = parseInterval(sub);
                        if(interval != null) {
                            annotation.addInterval(interval);
                            annotations.add(annotation);
                        }
                    } else {
                        lastToken = colon;
                    }
                }
            }

            // The result carries empty name strings, the current date and every annotation
            // collected from both formats.
            return new g("", "", new Date(), null, annotations, false);
        }

        private SequenceAnnotationInterval parseInterval(String str) {
            if(str.contains("-")) {
                // Only the first two pieces of the split are used, so "5-10-20" gives 5 to 10;
                // non-numeric pieces give null.
                String[] tokens = str.split("-");
                try {
                    return new SequenceAnnotationInterval(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
                }
                catch(NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }




        /**
         * Reads an indented feature table from a reader
         *
         * @param br BufferedReader
         * @param sequenceLength Length of the sequence
         * @return List of annotations read from the feature table
         * @throws IOException
         * @throws DocumentImportException
         */
        private List<SequenceAnnotation> readQualifiers(BufferedReader br, int sequenceLength) throws IOException, DocumentImportException {
            // Consecutive lines that start with a space and do not contain "^^" are gathered, each
            // ending in "\n". The line that ends the block is also consumed from br.
            StringBuilder featureTable = new StringBuilder();

            String line = br.readLine();
            while(line != null && line.startsWith(" ") && !line.contains("^^")) {
                featureTable.append(line).append("\n");

                line = br.readLine();
            }

            return m.a(new LineNumberReader(new StringReader(featureTable.toString())), sequenceLength);
        }

    }
}

/*
 * Detects and imports DNAStar sequence files, sending binary SeqBuilder files to the separate SBD
 * importer during both detection and import. A text file is read as a header block, a "^^"
 * separator line and a single sequence line. Detection looks for that separator after a LOCUS or
 * EMBL-style header. Import gathers the header lines, hands a LOCUS file over whole to
 * GenBankFlatToXMLConverter, and parses an ID header as EMBL meta data, otherwise using empty meta
 * data. It then builds one sequence document from the meta data and the sequence line.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.fileimportexport.EmblMetaDataParser;
import com.nordedex.fileimportexport.GenBankFlatToXMLConverter;
import com.nordedex.fileimportexport.MetaData;
import com.nordedex.fileimportexport.MetaDataParser;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.AutoDetectStatus;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.SbdFileImporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;

import jebl.util.ProgressListener;

public class DNAStarImporter extends DocumentFileImporter {
    @Override
    public String getFileTypeDescription() {
        return "DNAStar";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String beginningOfFile) {
        // SeqBuilder (.sbd) files are binary and handled by the SBD importer
        if(isSbdFile(file)) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        // A "^^:" prefix is accepted without opening the file.
        if(beginningOfFile.startsWith("^^:"))
            return AutoDetectStatus.ACCEPT_FILE;
        if(beginningOfFile.startsWith("LOCUS")) {
            try {
                LineNumberReader r = new LineNumberReader(new FileReader(file));
                // For a LOCUS header, every line is scanned for an exact "^^" line, and reaching
                // the end of the file without one rejects it.
                while(r.ready()){
                    if(r.readLine().equals("^^")) {
                        return AutoDetectStatus.ACCEPT_FILE;
                    }
                }
            } catch (FileNotFoundException e) {
                return AutoDetectStatus.REJECT_FILE;
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            }
            return AutoDetectStatus.REJECT_FILE;
        }
        if(beginningOfFile.startsWith("ID")) {
            // EMBL-style header: the line after "SQ" must be the "^^" separator
            try {
                LineNumberReader r = new LineNumberReader(new FileReader(file));
                String line = "";
                // Stops just after reading the first line that starts with "SQ", so the next
                // readLine gives the line that must be the separator.
                while(r.ready() && !line.startsWith("SQ")) {
                    line = r.readLine();
                }
                
                if(r.ready()) {
                    if(r.readLine().equals("^^"))
                        return AutoDetectStatus.ACCEPT_FILE;
                    else
                        return AutoDetectStatus.REJECT_FILE;
                }
            } catch (FileNotFoundException e) {
                return AutoDetectStatus.REJECT_FILE;
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            }

            // Reached when the file ends before a line after "SQ" can be read.
            return AutoDetectStatus.REJECT_FILE;
        }
        if(beginningOfFile.startsWith("Translate")) {
            return AutoDetectStatus.MAYBE;
        }
        // Any other start, "Translate" included, is neither accepted nor rejected.
        return AutoDetectStatus.MAYBE;
    }


    public void importDocuments(File file, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        if(isSbdFile(file)) {
            // SBD files are handled entirely by the SBD importer, and none of the text parsing
            // below runs.
            new SbdFileImporter().importFile(file, documentCallback, progressListener);
            return;
        }

        LineNumberReader r = new LineNumberReader(new FileReader(file));
        Utilities.readerReady(r, "No data in file "+file.getName());

        String line;
        line = r.readLine();

        StringBuilder metaDataBuilder = new StringBuilder();
        // Header lines are joined with "\n" until the "^^" line or the end of the file. For the
        // lines "ID x", "SQ", "^^", "ACGT", the builder holds "ID x\nSQ" and line ends as "^^". If
        // the reader runs out first, the last line read is left in line and not appended.
        while(r.ready() && !line.equals("^^")){
            if(metaDataBuilder.length() != 0)
                metaDataBuilder.append("\n");
            metaDataBuilder.append(line);
            line = r.readLine();
        }

        // Only the start of the joined header is tested. The reader is closed before the whole
        // file is passed to GenBankFlatToXMLConverter.a.
        if(metaDataBuilder.toString().startsWith("LOCUS")) {
            r.close();
            GenBankFlatToXMLConverter.a(file, documentCallback, progressListener);
            return;
        }

        MetaDataParser parser;
        if(metaDataBuilder.toString().startsWith("ID"))
            parser = new EmblMetaDataParser();
        else
            // no recognised header: empty meta data
            parser = new MetaDataParser() {
                // Ignores its input and gives an empty name and description with the current date,
                // so the file name is used as the document name below.
                public MetaData getMetaData(String in) throws DocumentImportException, IOException {
                    return new MetaData("", "", new Date(), null, new ArrayList<>());
                }
            };


        MetaData data;
        try {
            data = parser.getMetaData(metaDataBuilder.toString());
        } catch (DocumentImportException ex) {
            // Closes the reader before rethrowing the parse failure.
            r.close();
            throw ex;
        }

        // Fails when the header loop ended because the file ran out rather than on a "^^" line.
        if(!line.equals("^^")){
            r.close();
            throw new DocumentImportException("Expected '^^' as second to last line, got tokens:"+line);
        }

        //should be on the last line now
        Utilities.readerReady(r, "Never found the sequence");

        // Only the one line after "^^" is taken as the sequence; any further lines are not read.
        String sequence = r.readLine();
        if(sequence.startsWith("\n") || sequence.startsWith("\r")) {
            sequence = sequence.substring(1);
        }

        // strip a trailing '.' terminator
        if (sequence.endsWith(".")) {
            // For example, "ACGT." becomes "ACGT".
            sequence = sequence.substring(0, sequence.length()-1);
        }

        String name;
        if(data.getName().equals("")){
            String tmp = file.getName();
            // The file name is cut at its first dot: "clone1.seq" gives "clone1" and "a.b.seq"
            // gives "a". A name without a dot is kept whole.
            name = tmp.substring(0, tmp.contains(".") ? tmp.indexOf(".") : tmp.length());
        } else {
            name = data.getName();
        }
        try {
            documentCallback.addDocument(Utilities.createSequenceDocument(data.getSequenceType(), name, data.getDescription(), data.getDate(), data.getAnnotations(), sequence));
        } catch (IllegalArgumentException ex) {
            // A sequence the document factory refuses is reported as an import failure that
            // carries the factory's message.
            throw new DocumentImportException("Could not create sequence: "+ex.getMessage(), ex);
        }
        r.close();
    }

    public boolean isProOnly() {
        return true;
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".seq",".pro",".sbd"};
    }

    /**
     * True for a file with the ".sbd" extension or one the SBD importer recognises.
     */
    private static boolean isSbdFile(File file) {
        // The extension test comes first, so the SBD importer's detection runs only for files not
        // named ".sbd". It is given no beginning-of-file text.
        return FileUtilities.getFileNameExtension(file).equals("sbd")
                || new SbdFileImporter().autoDetect(file, null) == AutoDetectStatus.ACCEPT_FILE;
    }
}

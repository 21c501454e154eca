/*
 * Registers BED files as a nucleotide annotation import. It claims the .bed extension, judges from
 * the first line whether a file looks like BED, and builds the options, parser and session for an
 * import. The parser and the session both take their reader from BedImportOptions.getAnnotations,
 * which caches its result, so both work with the same BedAnnotationReader instance.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.e;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.bJ;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import jebl.util.ProgressListener;

public class BedDocumentImporter extends AnnotationImporter<BedImportSession> {
    public BedDocumentImporter(String name) {
        super(name, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    public String[] getPermissibleExtensions() {
        return new String[]{ ".bed" };
    }

    @Override
    public String getFileTypeDescription() {
        return a() + " annotations";
    }

    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String contentStart) {
        // A header line starting with track name is accepted without parsing any record.
        if (contentStart.startsWith("track name")) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }

        try {
            e reader = new e(new StringReader(contentStart));
            String firstLine = reader.readLine();
            // The first line is split on BedFileParser.TAB_DELIMITER and built through
            // BedParserFactory, whose records are read by a TranscriptBedParser.
            bJ tokenizer = bJ.a(firstLine, BedFileParser.TAB_DELIMITER);
            BedRecord parser = new BedParserFactory().createLine(tokenizer);
            // Fewer than the three fields BedFeatureParser requires means the file is not BED.
            if(!parser.hasValidRecord()) {
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
            }
            // Building the annotations is only a trial run. The result is dropped, and only an
            // exception, caught below, leads to rejection.
            parser.getAnnotationsByName();

            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        } catch (DocumentImportException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } catch (DocumentOperationException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public Options getOptions(List<File> filesToImport, ProgressListener progressListener) {
        return new BedImportOptions(filesToImport);
    }

    public String getUniqueId() {
        return "bedImporter";
    }


    public static class BedParserFactory implements BedFileParser.LineFactory {
        @Override
        public BedRecord createLine(bJ tokenizer) throws DocumentImportException {
            return new BedFeatureParser(new TranscriptBedParser(), tokenizer, null);
        }

        @Override
        public BedDataSource createTrack(String name) {
            return new BedDataSource(name);
        }
    }

    @Override
    protected com.nordedex.fileimportexport.annotationimporter.h<BedImportSession> a(Options options) {
        // The cast assumes these Options came from getOptions above.
        return new BedFileParser(((BedImportOptions)options).getAnnotations().getParserFactory());
    }

    @Override
    protected BedImportSession a(Options options, List<File> files) {
        return new BedImportSession(((BedImportOptions)options).getAnnotations());
    }

    @Override
    protected boolean a_3() {
        return false;
    }
}

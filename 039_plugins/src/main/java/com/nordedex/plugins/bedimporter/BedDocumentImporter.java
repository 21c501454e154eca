package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationParser;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Tokenizer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Importer for BED format.
 *
 */
public class BedDocumentImporter extends AnnotationImporter<BedDocumentReader> {


    public static class BedLineParserFactory implements BedAnnotationParser.LineParserFactory {

        /**
         * Passing null for allowed names means no chromosome filtering is applied.
         */
        public BedRecord parseLine(Tokenizer lineTokens) throws DocumentImportException {
            return new BedLine(new BedAnnotationBuilder(), lineTokens, null);
        }

        public BedLineSource createLineSource(String data) {
            return new BedLineSource(data);
        }
    }

    public String[] getPermissibleExtensions() {
        return new String[] { ".bed" };
    }

    public String getFileTypeDescription() {
        return getFormatName() + " annotation files";
    }

    /**
     * Auto detect a bed format file.
     *
     * @param file      The file to import.
     * @param firstKilo The text at the start of the file
     * @return {@link AutoDetectStatus#ACCEPT_FILE} if the file looks like a bed file and
     * {@link AutoDetectStatus#REJECT_FILE} otherwise.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstKilo) {
        //if the file is a track file then we automatically accept it
        if(firstKilo.startsWith("track name")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        try {
            LineReader reader = new LineReader(new StringReader(firstKilo));
            // Only the first line of the sample is parsed. A file whose first line is a comment or
            // header other than "track name" is rejected.
            Tokenizer tokens = Tokenizer.tokenize(reader.readLine(), BedAnnotationParser.tokenDelimiter);
            BedRecord bedRecord = new BedLineParserFactory().parseLine(tokens);
            if(bedRecord.hasRequiredTokens()) {
                // Building the annotations is what surfaces bad coordinates or blocks as
                // exceptions, and those exceptions lead to rejection.
                bedRecord.getAnnotations(); //we actually have to call this here since we need to throw exceptions if anything doesn't load
                return AutoDetectStatus.ACCEPT_FILE;
            }
        }
        catch (DocumentImportException ignored) {
        }
        catch (IOException ignored) {
        }
        catch (DocumentOperationException ignored) {
        }
        // Any parse failure, or too few tokens, falls through to rejection.
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public Options getOptions(List<File> filesToImportFrom, ProgressListener progressListener) {
        return new BedImportOptions(filesToImportFrom);
    }

    public String getUniqueId() {
        return "bedImporter";
    }

    protected AnnotationParser<BedDocumentReader> createAnnotationParser(Options options) {
        // Chromosome filtering comes from the import options. Names are matched case-insensitively
        // in BedRecord.
        return new BedAnnotationParser(((BedImportOptions) options).getReaderOptions().getAllowedNames());
    }

    @Override
    protected BedDocumentReader createDocumentParser(Options options, List<File> undeletableTempFiles) {
        return new BedDocumentReader(((BedImportOptions) options).getReaderOptions());
    }

    public BedDocumentImporter(String format) {
        super(format, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    @Override
    protected boolean isAnnotationOnly() {
        return false;
    }
}

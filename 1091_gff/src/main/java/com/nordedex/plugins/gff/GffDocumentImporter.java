/*
 * Plugs GFF into the generic annotation importer for nucleotide data. It declares the .gff and
 * .gff3 extensions, decides whether a sample of a file looks like GFF, and returns a
 * GffImportContext and a GffFileReader from its two factory methods.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.b;
import com.nordedex.fileimportexport.annotationimporter.c;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;

public class GffDocumentImporter extends AnnotationImporter {

    public GffDocumentImporter() {
        super("GFF", SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".gff",".gff3"};
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getFileTypeDescription() {
        return "Sanger GFF files";
    }

    @Override
    public String getUniqueId() {
        return "gff";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String startOfFile) {
        // A sample starting with a ##gff-version header is accepted outright; otherwise the first
        // line that GffLineParser parses without error gives MAYBE, and a sample with no parsable
        // line is rejected.
        if(startOfFile.startsWith("##gff-version")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        String[] split = startOfFile.split("\n");
        for(String line : split) {
            try {
                new GffLineFormat.GffLineParser().parseLine(line); //ensure there is at least one valid GFF line in the file.
                return AutoDetectStatus.MAYBE;
            } catch(DocumentImportException e) {
                continue;
            }

        }


        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public c a() {
        return new GffImportContext();
    }

    @Override
    public b a_3() {
        return new GffFileReader();
    }

}

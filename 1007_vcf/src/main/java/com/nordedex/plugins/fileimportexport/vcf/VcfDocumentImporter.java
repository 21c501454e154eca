/*
 * Registers a VCF annotation importer for nucleotide sequences. A file is accepted when its
 * opening text starts with the VCF file-format line. Options are built from the list of files
 * being imported, and parsing goes to a VcfImporter2 built from those options. The document list
 * given to setDocuments is stored and passed to each VcfImporter2 created afterwards, so it must
 * be set before parsing starts for the parser to receive it.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.DocumentsConsumer;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.parser.AnnotationParser;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

class VcfDocumentImporter extends AnnotationImporter<VcfImporter2> implements DocumentsConsumer {
    private List<AnnotatedPluginDocument> documents;

    public VcfDocumentImporter() {
        super("VCF", SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    @Override
    protected com.nordedex.fileimportexport.annotationimporter.AnnotationFileReader<VcfImporter2> createImporter(Options options) {
        return new VcfImporter();
    }

    /**
     * Casts the options to VcfImportOptions, so it only works with options made by getOptions; any
     * others throw ClassCastException. The list of files currently being imported is not read
     * here. The parser takes its store factory from the options and the document list held by this
     * importer.
     */
    protected VcfImporter2 createVcfImporter(Options options, List<File> currentlyImportingFiles) {
        VcfImportOptions vcfImportOptions = (VcfImportOptions) options;
        VcfImporter2 vcfImporter2 = new VcfImporter2(vcfImportOptions.getParseOptions());
        vcfImporter2.setDocuments(documents);
        return vcfImporter2;
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".vcf"};
    }

    public String getFileTypeDescription() {
        return "VCF variant calls";
    }

    /**
     * Accepts a file only when its first characters are exactly "##fileformat=VCF". Leading
     * whitespace or any other prefix rejects it.
     */
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstFewKB) {
        return firstFewKB.startsWith("##fileformat=VCF") ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public Options getOptions(List<File> filesToImport, ProgressListener progressListener) throws DocumentImportException {
        return new VcfImportOptions(filesToImport);
    }

    public void setDocuments(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    @Override
    protected AnnotationParser createAnnotationImporter(Options options, List currentlyImportingFiles) {
        return createVcfImporter(options, currentlyImportingFiles);
    }


    /**
     * Holds the files chosen for import so that one store factory can be built for all of them.
     */
    static class VcfImportOptions extends Options {
        private final boolean enabled;
        private final List<File> files;

        VcfImportOptions(List<File> files) {
            this.files = files;
            // Never set to anything else, so isEnabled always returns false.
            this.enabled = false;
        }

        boolean isEnabled() {
            return enabled;
        }

        private AnnotationStore.StoreFactory parseOptions;

        /**
         * Builds the store factory from the file list on the first call. Later calls return that
         * same instance.
         */
        public AnnotationStore.StoreFactory getParseOptions() {
            if (parseOptions == null) {
                parseOptions = AnnotationStore.StoreFactory.create(files);
            }
            return parseOptions;
        }

        boolean hasMultipleFiles() {
            // True for two or more files. An empty or single-file list gives false.
            return files.size() > 1;
        }
    }

}

package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.AnnotationFileReader;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Imports .vcf files into one VcfDocument, whose collectors are chosen from the combined size of
 * all selected files.
 */
class VcfDocumentImporter extends AnnotationImporter<VcfDocument> {
    public VcfDocumentImporter() {
        super("VCF", SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    protected AnnotationFileReader<VcfDocument> createReader(Options options) {
        return new VcfFileReader();
    }

    @Override
    protected VcfDocument createDocument(Options options, List<File> files) {
        VcfImportOptions vcfOptions = (VcfImportOptions) options;
        return new VcfDocument(vcfOptions.getAnnotationBuilder());
    }

    protected boolean isBatchImport() {
        return false;
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".vcf"};
    }

    public String getFileTypeDescription() {
        return "VCF (Variant Call Format) files";
    }

    /**
     * Accepts a file only when its text starts exactly with "##fileformat=VCF". Anything before
     * that line, even whitespace, causes rejection.
     */
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstFewKb) {
        return firstFewKb.startsWith("##fileformat=VCF") ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {
        return new VcfImportOptions(files);
    }

    /**
     * Keeps the selected files so the collector factory can be sized from them and sample names
     * can be prefixed when more than one file is imported.
     */
    static class VcfImportOptions extends Options {
        private final Options.BooleanOption annotateVcfStyleOption;
        private final List<File> files;
        private AnnotationCollector.CollectorFactory annotationBuilder;

        VcfImportOptions(List<File> files) {
            this.files = files;
            // Off by default, so annotations are trimmed to the changed nucleotides unless the
            // user opts in.
            annotateVcfStyleOption = addBooleanOption("annotateVcfStyle", "Annotate using VCF syntax", false);
            annotateVcfStyleOption.setDescription("VCF style polymorphism annotations cover a range of nucleotides " +
                    "and provide an alternative sequence for that range. If this is not selected the annotations " +
                    "only cover the variant nucleotides.");
        }

        boolean isAnnotateVcfStyle() {
            return (Boolean) annotateVcfStyleOption.getValue();
        }

        /**
         * Built on the first call and then reused, so every collector in one import shares the
         * same choice of memory or temp files.
         */
        public AnnotationCollector.CollectorFactory getAnnotationBuilder() {
            if (annotationBuilder == null) {
                annotationBuilder = AnnotationCollector.CollectorFactory.create(files);
            }
            return annotationBuilder;
        }

        /**
         * When true, the reader prefixes each sample name with its file name so that tracks from
         * different files stay distinct.
         */
        boolean hasMultipleFiles() {
            return files.size() > 1;
        }
    }
}

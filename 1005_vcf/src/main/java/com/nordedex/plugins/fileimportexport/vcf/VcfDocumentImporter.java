/*
 * Imports a single VCF file as variant annotations through the shared annotation importer, which
 * parses it with VcfAnnotationReader into a VcfAnnotationDocument built from the import settings.
 * Auto-detection accepts a file only when its text starts with the "##fileformat=VCF" header that
 * the exporter also writes.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationReader;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

class VcfDocumentImporter extends AnnotationImporter<VcfAnnotationDocument> {

    public VcfDocumentImporter() {
        super("VCF", SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    @Override
    protected AnnotationReader<VcfAnnotationDocument> createAnnotationReader(Options options) {
        return new VcfAnnotationReader();
    }

    @Override
    protected VcfAnnotationDocument createAnnotationDocument(Options options, List<File> files) {
        // The cast assumes the options came from getOptions; the settings builder is derived from
        // the files given there.
        VcfImportOptions o = (VcfImportOptions)options;
        return new VcfAnnotationDocument(o.getSettings());
    }

    @Override
    protected boolean supportsMultipleFiles() {
        return false;
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".vcf"};
    }

    @Override
    public String getFileTypeDescription() {
        return "VCF variant calls";
    }

    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File f, String firstFewLines) {
        // Only the very start of the text is checked, so a file with anything before the header,
        // even a blank line, is rejected.
        return firstFewLines.startsWith("##fileformat=VCF") ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {
        return new VcfImportOptions(files);
    }

    /**
     * Holds the files being imported; enabled is always false, and the settings builder is made
     * from the files on the first getSettings call and then reused.
     */
    static class VcfImportOptions extends Options {
        private final boolean enabled;
        private AnnotationImportSettings.Builder settings;
        private final List<File> files;

        VcfImportOptions(List<File> files) {
            this.files = files;
            enabled = false;
        }

        boolean isEnabled() {
            return enabled;
        }

        public AnnotationImportSettings.Builder getSettings() {
            if(settings == null) {
                settings = AnnotationImportSettings.Builder.fromFiles(files);
            }
            return settings;
        }

        boolean hasMultipleFiles() {
            return files.size() > 1;
        }
    }
}

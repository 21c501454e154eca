/*
 * Formats the flat-file lines that can be derived from any SequenceDocument. These are LOCUS,
 * DEFINITION, SOURCE, a feature table whose locations are shifted to the ungapped sequence, and
 * the ORIGIN block of numbered bases. Keywords, division, references and comment use fixed values,
 * and accession, version and contig lines are not produced here. The other record writers hold one
 * of these and delegate to it. The stored urn is used only by the interval parser that formats
 * feature locations.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.GenBankIntervalParser;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.importexport.AnnotationConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

class SequenceRecord extends AbstractFlatRecordWriter{
    private final SequenceDocument document;
    private final String urn;

    SequenceRecord(SequenceDocument document, String urn) {
        this.document = document;
        this.urn = urn;
    }

    @Override
    boolean isCircular() {
        // Reports the full-contig flag of GenBank documents, and false for any other document.
        return document instanceof AbstractGenbankDocument && ((AbstractGenbankDocument)document).isContigFull();
    }

    @Override
    boolean hasContig() {
        // The contig-summary flag of GenBank documents drives hasContig; other documents report
        // false.
        return document instanceof AbstractGenbankDocument && ((AbstractGenbankDocument)document).isContigSummary();
    }

    @Override
    String getAccessionLine() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    String getDefinitionLine() {
        StringBuilder sb = new StringBuilder("DEFINITION  ");
        String definition = document.getDescription();
        // The name stands in for a missing description. A final period is added unless one is
        // already present, and the text is wrapped under a 12-column indent.
        if(definition == null) {
            definition = document.getName();
        }
        sb.append(definition.toString().trim());
        if (sb.charAt(sb.length() - 1) != '.') sb.append('.');
        return wrapText(sb.toString(), "DEFINITION  ".length());

    }

    @Override
    String getFeatureTable(boolean strict) {
        GenBankIntervalParser parser = new GenBankIntervalParser(urn, document.getSequenceLength());
        // Copying into a new list lets contig annotations be removed without altering the list the
        // document returned.
        List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>(document.getSequenceAnnotations());
        if (document instanceof AbstractGenbankDocument) sequenceAnnotations.removeAll(((AbstractGenbankDocument)document).getContigAnnotations());
        // Annotations are shifted for gap removal first, so their positions match the ungapped
        // bases written under ORIGIN.
        return formatFeatures(AnnotationConverter.buildAnnotationMap(
                adjustAnnotations(document.getCharSequence(), sequenceAnnotations), strict, true), parser, strict);
    }

    @Override
    String getLocusLine() {
        return formatLocus(document.getCreationDate());
    }

    private boolean isNucleotide() {
        return SequenceUtilities.getSequenceType(document) == SequenceType.NUCLEOTIDE;
    }

    private String moleculeType() {
        SequenceType sequenceType = SequenceUtilities.getSequenceType(document);
        if(SequenceType.NUCLEOTIDE.equals(sequenceType)) {
            // Nucleotide sequences are labelled RNA or DNA according to
            // SequenceUtilities.isPredominantlyRna; protein sequences get an empty type.
            return SequenceUtilities.isPredominantlyRna(document.getCharSequence(), Integer.MAX_VALUE) ? "RNA" : "DNA";
        }
        return "";
    }

    private String topologyName() {
        return document.isCircular() ? "circular": "linear";
    }

    String formatLocus(Date modificationDate) {
        // The strand prefix is a fixed three spaces and the division a fixed "UNA"; the length
        // counts ungapped bases.
        return  LocusLineFormatter.formatLocusLine(document.getName(), ungappedSequence().length(), isNucleotide(), "   ",
                moleculeType(), topologyName(), "UNA", modificationDate);
    }

    @Override
    String getKeywordsLine() {
        return "KEYWORDS    ." ;
    }

    @Override
    String getOriginLine() {
        return "ORIGIN      ";
    }

    @Override
    String getReferencesLine() {
        return null;
    }

    @Override
    String getSequenceLines() {

        StringBuilder raw = new StringBuilder();
        CharSequence seq = ungappedSequence();
        // Each line holds up to six groups of ten lower-case bases, 60 bases in all, after a
        // 9-character field holding the 1-based index of its first base. For 65 bases, the first
        // line starts at 1 with six full groups and the second starts at 61 with one group of
        // five.
        int maxGroups = 6;
        int baseCount = 0;
        while(baseCount < seq.length()) {
            raw.append(padField(baseCount + 1, 9, true));
            for(int i = 0, j = baseCount; i < maxGroups && j < seq.length(); i++, j += 10){
                raw.append(' ');
                // The final group of the sequence may be shorter than ten bases.
                if(j + 10 >= seq.length()){
                    raw.append(seq.subSequence(j, seq.length()).toString().toLowerCase());
                } else {
                    raw.append(seq.subSequence(j, j + 10).toString().toLowerCase());
                }
            }
            baseCount += 60;
            // Separators go only between lines, so the block has no trailing line break; the
            // caller's println ends it.
            if(baseCount < seq.length()) raw.append(lineSeparator);

        }
        return raw.toString();
    }
    /**
     * Returns the document's character sequence with gaps removed.
     *
     * @return the gap free sequence
     * */
    CharSequence ungappedSequence() {
        return SequenceUtilities.removeGaps(document.getCharSequence());
    }

    @Override
    String getContigLine() throws GenBankDocumentException {
        throw new GenBankDocumentException("No contig element in contig");
    }

    @Override
    String getSourceLine() {
        StringBuilder source = new StringBuilder();
        source.append("SOURCE      ");
        Object organism = document.getFieldValue(DocumentField.ORGANISM_FIELD.getCode());
        // With an organism such as "Homo sapiens" and the common name "human", the line reads
        // "SOURCE      Homo sapiens (human)". Without an organism it reads "SOURCE      ." and the
        // ORGANISM line stays empty.
        if(organism != null) {
            source.append(organism.toString().trim());
            Object commonName = document.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode());
            if(commonName != null) {
                source.append(" (").append(commonName.toString().trim()).append(")");
            }
        } else {
            source.append('.');
        }
        source.append(lineSeparator);
        source.append("  ORGANISM  ");

        if(organism != null) {
           source.append(organism.toString().trim());
        }

        source.append(lineSeparator);

        Object taxonomy = document.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode());

        // The taxonomy line is indented 12 spaces and always ends with a period, so a missing
        // taxonomy yields the indent followed by ".".
        StringBuilder taxonLine = new StringBuilder("            ");

        if(taxonomy != null) {
            taxonLine.append(taxonomy.toString().trim());
        }

         if(taxonLine.charAt(taxonLine.length()-1) != '.') {
            taxonLine.append('.');
        }
        source.append(wrapText(taxonLine.toString(), "            ".length()));

        return source.toString();
    }
    @Override
    String getCommentLine() {
        return null;
    }

    @Override
    String getVersionLine() {
       throw new UnsupportedOperationException("Not implemented");
    }
        /**
         * Used to adjust the annotation locations if the sequence has been made gap free
         * @param gappedSequence - the sequence possibly containing gaps
         * @param annotations - the annotations to shift
         * @return - the gap free sequence annotations
         */
    protected List<SequenceAnnotation> adjustAnnotations(CharSequence gappedSequence, List<SequenceAnnotation> annotations){
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(gappedSequence, annotations);
    }

}

/*
 * Builds GenBank flat-file lines for a GenBank-derived document by drawing on three sources. The
 * document's own fields supply the LOCUS, ACCESSION and VERSION lines. A SequenceRecord supplies
 * the lines derived from the sequence itself: definition, source, features, origin and bases. An
 * XmlFlatRecordWriter over the document's stored GBSeq record supplies keywords, references,
 * comment and contig. Both helpers are built once in the constructor and reused by every getter.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;

import java.util.Date;

class AbstractGenbankRecord extends AbstractFlatRecordWriter{

    private final AbstractGenbankDocument genbankDocument;
    private final SequenceRecord sequenceRecord;
    private final XmlFlatRecordWriter gbseqRecord;

    AbstractGenbankRecord(AbstractGenbankDocument document,String externalUrn) {
        this.genbankDocument = document;
        // externalUrn goes to the SequenceRecord, which passes it to the interval parser that
        // formats feature locations.
        this.sequenceRecord  = new SequenceRecord(document, externalUrn);
        this.gbseqRecord = new XmlFlatRecordWriter(document.getGbseq(),document.getXmlType(), SequenceUtilities.getSequenceType(document));
    }

    @Override
    boolean isCircular() {
        return sequenceRecord.isCircular();
    }

    @Override
    boolean hasContig() {
        return sequenceRecord.hasContig();
    }

    @Override
    String getAccessionLine() {
        StringBuilder sb = new StringBuilder("ACCESSION   ");
        String accession = genbankDocument.getAccession();
        if(accession != null) {
            // The version suffix after the last dot is dropped, e.g. "AB123456.2" gives "ACCESSION
            // AB123456"; a dot at index 0 is left in place. With a null accession the trim leaves
            // just "ACCESSION".
            int versionIndex = accession.lastIndexOf('.');
            if(versionIndex > 0) {
                accession = accession.substring(0,versionIndex);
            }
            sb.append(accession);
        }
        return sb.toString().trim();
    }

    @Override
    String getDefinitionLine() {
        return sequenceRecord.getDefinitionLine();
    }

    @Override
    String getFeatureTable(boolean strict) {
        return sequenceRecord.getFeatureTable(strict);
    }

    /**
     * Chooses by the first letter of strandedness, ignoring case: d, s and m give "ds-", "ss-" and
     * "ms-", while anything else, including null, gives three spaces, so the prefix always has
     * three characters.
     */
    private String strandPrefix() {
        String strandedness = genbankDocument.getStrandedness();
        if(strandMatches(strandedness,'d')) return "ds-";
        if(strandMatches(strandedness,'s')) return "ss-";
        if(strandMatches(strandedness, 'm')) return "ms-";
        return "   ";
    }

    /**
     * Amino acid documents get an empty molecule type; all others pass the document's own value
     * through.
     */
    private String molType() {
         if(genbankDocument instanceof AminoAcidSequenceDocument) {
             return "";
         }

        return genbankDocument.getMolType();
    }


    @Override
    String getLocusLine() {
        // The length counts the ungapped sequence, matching the number of bases written by
        // getSequenceLines.
        return LocusLineFormatter.formatLocusLine(genbankDocument.getName(), sequenceRecord.ungappedSequence().length(),
                genbankDocument instanceof NucleotideSequenceDocument, strandPrefix(),molType(),
                genbankDocument.getTopology(), genbankDocument.getDivision(), modifiedDateOrNow());
    }

    /**
     * Falls back to the current time so the LOCUS line always carries a date.
     */
    private Date modifiedDateOrNow() {
        Date date = genbankDocument.getModifiedDate();
        if(date == null) {
            date = new Date();
        }
        return date;
    }

    private boolean strandMatches(String strand, char base) {
        return strand != null && Character.toUpperCase(strand.charAt(0)) ==  Character.toUpperCase(base);
    }

    @Override
    String getKeywordsLine() {
        return  gbseqRecord.getKeywordsLine();
    }

    @Override
    String getOriginLine() {
        return sequenceRecord.getOriginLine();
    }

    @Override
    String getReferencesLine() {
         return  gbseqRecord.getReferencesLine();
    }

    @Override
    String getSequenceLines() {
        return  sequenceRecord.getSequenceLines();
    }

    @Override
    String getContigLine() throws GenBankDocumentException {
        return gbseqRecord.getContigLine() ;
    }

    @Override
    String getSourceLine() {
        return sequenceRecord.getSourceLine();
    }

    @Override
    String getCommentLine() {
       return gbseqRecord.getCommentLine();
    }

    @Override
    String getVersionLine() {
        StringBuilder sb = new StringBuilder("VERSION     ");
        String accession = genbankDocument.getAccession();
        String commentValue =  gbseqRecord.getVersionLine();
        // The XML-derived VERSION line is split on whitespace. When its second token equals the
        // full accession, e.g. "VERSION     AB123456.2" with accession "AB123456.2", it is
        // returned unchanged; otherwise the line is rebuilt from the accession.
        String[] vparts = commentValue.split("\\s+");

        if(vparts.length > 1 && vparts[1].equals(accession)) {
            return commentValue;
        }
        // Only a versioned accession, one containing a dot, is appended; otherwise the line is
        // just "VERSION".
        if(accession != null && accession.indexOf('.') != -1) {
            sb.append(accession);
        }
        return sb.toString().trim();
    }
}

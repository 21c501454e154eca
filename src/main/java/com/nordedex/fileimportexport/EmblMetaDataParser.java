/*
 * Reads the header and features of an EMBL-style flat-file entry into an EmblMetaData: name,
 * sequence type, accession, date, description, organism, a UniProt-style cross-reference and
 * annotations. getMetaData parses the ID line first, then moves forward through the line codes in
 * the order kept by LINE_CODES, using isAtOrAfterSection to skip lines until the wanted code or
 * any later one appears. Every section is optional except the ID line and a closing SQ line; a
 * DocumentImportException is thrown when either is missing. When an FH header is present, feature
 * lines go to GenBankFlatMetaDataParser.getAnnotations; otherwise they go to
 * EmblFeatureParser.getAnnotations.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class EmblMetaDataParser implements MetaDataParser{
    public static final String ID = "ID";
    public static final String ACCESSION = "AC";
    public static final String DATE = "DT";
    public static final String DESCRIPTION = "DE";
    public static final String REFERENCE = "DR";
    public static final String FEATURE_HEADER = "FH";
    public static final String FEATURE = "FT";
    public static final String SEQUENCE = "SQ";
    public static final String ORGANISM = "OS";
    /**
     * Order in which sections are expected; isAtOrAfterSection counts a code as reached when the
     * line starts with it or with any code listed after it, so an absent section never stalls the
     * scan.
     */
    private static final List<String> LINE_CODES = Arrays.asList(ID, ACCESSION, DATE, DESCRIPTION, ORGANISM, REFERENCE, FEATURE_HEADER, FEATURE, SEQUENCE);

    /**
     * Makes a single forward pass: each block leaves line on the first line it did not consume,
     * and that line is where the next block starts. Only header and feature lines are examined
     * here; the sequence after SQ is not parsed.
     */
    public EmblMetaData getMetaData(String text) throws DocumentImportException, IOException {
        BufferedReader br = new BufferedReader(new StringReader(text));
        String line = br.readLine();
        if(line == null) {
            throw new DocumentImportException("No metadata");
        } else if(!line.startsWith(ID)) {
            br.close();
            throw new DocumentImportException("Invalid ID line");
        }
        SequenceType sequenceType;
        int length;
        String name;
        // The semicolon count picks the ID line layout: 1, 6, or 2 to 3; any other count is
        // rejected.
        int semicolonCount = CharSequenceUtilities.count(';', line);
        if(semicolonCount == 1) {   //protein ID line format
            String[] virusIdSplit1 = line.split("\\s+");
            if(virusIdSplit1.length != 5) {
                throw new DocumentImportException("Invalid ID line");
            }
            name = virusIdSplit1[1];
            sequenceType = SequenceType.AMINO_ACID;
            try {
                length = Integer.parseInt(virusIdSplit1[3].substring(virusIdSplit1[3].length()-1));
            }catch(NumberFormatException ex) {
                br.close();
                throw new DocumentImportException("Couldn't parse sequence length", ex);
            }
        } else if(semicolonCount == 6) {    //nucleotide ID line format
            // Example: 'ID   X56734; SV 1; linear; mRNA; STD; PLN; 1859 BP.' has six semicolons
            // and splits into seven fields; field 0 gives the name X56734, and field 6 trims to
            // '1859 BP.', whose first token gives the length 1859.
            String[] virusIdSplit1 = line.split(";");
            if(virusIdSplit1.length != 7) {
                br.close();
                throw new DocumentImportException("Invalid ID line");
            }
            String[] virusIdSplit2 = virusIdSplit1[0].split("\\s+");
            if(virusIdSplit2.length != 2) {
                br.close();
                throw new DocumentImportException("Invalid ID line");
            }
            name = virusIdSplit2[1];
            sequenceType = SequenceType.NUCLEOTIDE;
            // The last field must hold exactly two tokens, the length and its unit.
            String[] virusIdSplit3 = virusIdSplit1[6].trim().split("\\s+");
            if(virusIdSplit3.length != 2) {
                br.close();
                throw new DocumentImportException("Invalid ID line");
            }
            try {
                length = Integer.parseInt(virusIdSplit3[0]);
            }catch(NumberFormatException ex) {
                br.close();
                throw new DocumentImportException("Couldn't parse sequence length", ex);
            }
        } else if(semicolonCount == 3 || semicolonCount == 2) {  //ID line with a sequence type field
            // Example: 'ID   ABC1   STANDARD; PRT; 102 AA.' has two semicolons; field 0 must split
            // into code, name and class, 'PRT' in field 1 marks protein and any other value marks
            // nucleotide, and the last field starts with the length 102.
            String[] lineSplit = line.split(";");
            String[] idPart = lineSplit[0].split("\\s+");
            if(idPart.length != 3) {
                br.close();
                throw new DocumentImportException("Invalid ID line");
            }
            name = idPart[1];

            String typeStringUpper = lineSplit[1].trim();
            sequenceType = typeStringUpper.equals("PRT") ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;

            String[] lastPart = lineSplit[lineSplit.length-1].trim().split("\\s+");
            try {
                length = Integer.parseInt(lastPart[0]);
            }catch(NumberFormatException ex) {
                br.close();
                throw new DocumentImportException("Couldn't parse sequence length", ex);
            }
        } else {
            br.close();
            throw new DocumentImportException("Invalid ID line");
        }

        List<SequenceAnnotation> annotations;

        //read through lines until we get the AC line if it exists
        line = "";
        // Starting from an empty line, which matches no code, forces at least one read, so the ID
        // line itself is skipped along with anything before AC or a later code.
        while(line != null && !isAtOrAfterSection(line, ACCESSION)) {
            line = br.readLine();
        }
        String accession = null;
        if(line != null && line.startsWith(ACCESSION)) {
            String[] split = line.split("\\s+");
            if(split.length <= 1) {
                throw new DocumentImportException("No accession on AC line");
            }
            // The first token after AC loses its last character, the semicolon that ends it, so
            // 'AC   X56734;' gives X56734.
            accession = split[1].substring(0, split[1].length()-1);   //remove semicolon
            while(line != null && !isAtOrAfterSection(line, DATE)) {
                line = br.readLine();
            }
        }

        //read through lines until we get the DT line if it exists
        Date date = new Date();
        // With no DT line the date stays at the moment of parsing; otherwise the first token after
        // DT must match dd-MMM-yyyy.
        if(line != null && line.startsWith(DATE)) {
            DateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            String dateString = null;
            try {
                String[] split = line.split("\\s+");
                if(split.length <= 1) {
                    throw new DocumentImportException("No date on DT line");
                }
                dateString = split[1];
                date = df.parse(dateString);
            } catch (ParseException ex) {
                br.close();
                throw new DocumentImportException(dateString + "is not a valid date");
            }
            while(line != null && !isAtOrAfterSection(line, DESCRIPTION)) {
                line = br.readLine();
            }
        }

        //read through lines until we get the DE line if it exists
        StringBuilder description = new StringBuilder();
        // Consecutive DE lines are joined: each adds its text after the two-letter code, trimmed
        // and followed by a space, so the description ends with a space.
        if(line != null && line.startsWith(DESCRIPTION)) {
            while(line != null && line.startsWith(DESCRIPTION)) {
                if(line.length() < 2) {
                    continue;
                }

                description.append(line.substring(2).trim()).append(" ");
                line = br.readLine();
            }
            while(line != null && !isAtOrAfterSection(line, ORGANISM)) {
                line = br.readLine();
            }
        }
        String organism = null;
        // Only the first OS line is kept, as the text after its code; the skip that follows passes
        // over any further OS lines because OS comes before DR.
        if(line != null && line.startsWith(ORGANISM) && line.length() > 2) {
            organism = line.substring(2).trim();
            while(line != null && !isAtOrAfterSection(line, REFERENCE)) {
                line = br.readLine();
            }
        }

        //read through lines until we get the DR line if it exists, if it exists we attempt to find the UniProt accession
        String uniProtAccession = null;
        // Reads every consecutive DR line and keeps the third token, minus its last character,
        // from the first line whose database token matches. When none matches, the entry's own
        // accession is used; with no DR lines at all, uniProtAccession stays null.
        if(line != null && line.startsWith(REFERENCE)) {
            while(line != null && line.startsWith(REFERENCE)) {
                String[] split = line.split("\\s+");
                if(split.length < 3) {                          //is this a line we're interested in i.e SWISS_PROT or TREMBL?
                    line = br.readLine();
                    continue;
                }
                String name1 = split[1].toUpperCase();
                String value = split[2];

                value = value.substring(0, value.length()-1);

                if(uniProtAccession == null && (name1.equals("SWISS-PROT;") || name1.equals("TREMBL"))) {
                    uniProtAccession = value;
                }
                line = br.readLine();
            }
            if(uniProtAccession == null) {
                uniProtAccession = accession;
            }
            // This skip also stops at DR, FH, FT or SQ, since those follow OS in LINE_CODES.
            while(line != null && !isAtOrAfterSection(line, ORGANISM)) {
                line = br.readLine();
            }
        }

        //check if we have gotten to start of sequence yet
        if(line == null) {
            br.close();
            throw new DocumentImportException("No sequence header found");
        }

        // Features are optional; without them, line must already be at SQ or at another code, and
        // the check below needs SQ to be found before the input ends.
        if(line.startsWith(FEATURE_HEADER) || line.startsWith(FEATURE)) {

            StringBuilder annotationString = new StringBuilder();

            //collect feature header (if present)
            boolean isFeatureHeader = false;
            // FH lines are concatenated with no separator. 'FH   Key
            // Location/Qualifiers' becomes the header that
            // GenBankFlatMetaDataParser.getAnnotations accepts once it cuts five columns, leaving
            // spaces and then Location/Qualifiers.
            while(line.startsWith(FEATURE_HEADER)) {
                isFeatureHeader = true;
                annotationString.append(line.substring(2).trim());
                line = br.readLine();
            }

            while(line != null && line.startsWith(FEATURE)) {
                if(annotationString.length() != 0) {
                    annotationString.append("\n");
                }

                // With a header, each FT line drops its two-letter code and gains two spaces. For
                // example, 'FT   source          1..1859' gets a five-space indent, which
                // readFeatureLine in GenBankFlatMetaDataParser cuts back to 'source
                // 1..1859'. Without a header, the raw FT lines go to EmblFeatureParser.
                if(isFeatureHeader) {
                    annotationString.append("  ").append(line.substring(2));
                } else {
                    annotationString.append(line);
                }

                line = br.readLine();
            }

            //parse annotation string
            if(isFeatureHeader) {
                // The length from the ID line and a null locus are handed to the GenBank interval
                // parsing.
                annotations = GenBankFlatMetaDataParser.getAnnotations(annotationString.toString(), length, null);
            } else {
                annotations = EmblFeatureParser.getAnnotations(annotationString.toString());
            }

            // Skips any remaining lines up to SQ; if the input ends first, the check below throws.
            while(line != null && !line.startsWith(SEQUENCE)) {
                line = br.readLine();
            }
        } else {
            annotations = new ArrayList<SequenceAnnotation>();
        }

        if(line == null) {
            br.close();
            throw new DocumentImportException("No sequence header found");
        }

        br.close();

        // The length from the ID line is used only for feature parsing and is not stored in the
        // result.
        return new EmblMetaData(name, description.toString(), date, sequenceType, organism, accession, uniProtAccession, annotations);
    }

    /**
     * Returns true when the line's first whitespace-separated token is section or a code after it
     * in LINE_CODES. Example: for section DT, a line starting 'OS' gives true, while 'XX' or an
     * indented line gives false. A whitespace-only line splits into no tokens and gives false.
     * Every caller passes one of the LINE_CODES constants, so index is never -1.
     */
    private static boolean isAtOrAfterSection(String line, String section) {
        if(line == null) {
            return false;
        }
        String[] split = line.split("\\s+");
        if(split.length == 0) {
            return false;
        }
        int index = LINE_CODES.indexOf(section);
        return LINE_CODES.subList(index, LINE_CODES.size()).contains(split[0]);
    }

    /**
     * Adds the EMBL-only organism, accession and UniProt cross-reference to the shared MetaData
     * fields; each of the three is null when its line was absent.
     */
    static class EmblMetaData extends MetaData {
        private final String organism;
        private final String accession;
        private final String uniprotAccession;

        public EmblMetaData(String name, String description, Date date, SequenceType sequenceType, String organism, String accession, String uniprotAccession, List<SequenceAnnotation> annotations) {
            super(name, description, date, sequenceType, annotations);
            this.organism = organism;
            this.accession = accession;
            this.uniprotAccession = uniprotAccession;
        }

        String getOrganism() {
            return organism;
        }

        String getAccession() {
            return accession;
        }

        String getUniprotAccession() {
            return uniprotAccession;
        }
    }
}

/*
 * Reads the header and feature table of a GenBank flat-file entry into a MetaData. getMetaData
 * takes name, length, type and an optional date from the LOCUS line, then reads forward to
 * DEFINITION, ACCESSION and FEATURES in that order, throwing DocumentImportException when one is
 * missing. The feature table up to ORIGIN or BASE COUNT is collected as text and passed to the
 * static getAnnotations, which EmblMetaDataParser also calls for EMBL features reshaped into the
 * same column layout. getAnnotations cuts the five-column indent from each line with
 * readFeatureLine and turns each location string into intervals and qualifiers with a single
 * GenBankIntervalParser.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class GenBankFlatMetaDataParser implements MetaDataParser{
    public static final String LOCUS = "LOCUS";
    public static final String ACCESSION = "ACCESSION";
    public static final String DEFINITION = "DEFINITION";
    public static final String FEATURES = "FEATURES";
    public static final String ORIGIN="ORIGIN";
    public static final String BASE_COUNT="BASE COUNT";

    public MetaData getMetaData(String text) throws DocumentImportException, IOException {
        SequenceType sequenceType;
        int length;
        String name;
        Date date;
        LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(text));
        String line = lineNumberReader.readLine();
        // Example: 'LOCUS       SEQ1   368 bp    mRNA    linear   PRI' splits into LOCUS, SEQ1,
        // 368, bp and so on. At least five tokens are required, the 'bp' or 'aa' token sets the
        // type, the name is SEQ1 and the length is 368.
        String[] split = line.split("\\s+");
        if(split.length < 5 || !split[0].equals(LOCUS)) {
            lineNumberReader.close();
            throw new DocumentImportException("Invalid file format");
        }
        if(Arrays.asList(split).contains("bp")) {
            sequenceType = SequenceType.NUCLEOTIDE;
        }else if(Arrays.asList(split).contains("aa")){
            sequenceType = SequenceType.AMINO_ACID;
        }else {
            throw new DocumentImportException("Invalid file format");
        }

        int nameOffset = 0;
        name = split[1];
        if(name.charAt(name.length()-1) == ':') {   //if name is followed by a colon then the next token is used as the name
            nameOffset = 1;
            name = split[2];
        }

        try {
            // With a colon after the first token, the fields shift by one: in 'LOCUS SEQ1: X 368
            // bp ...' the name is X and the length comes from the fourth token.
            length = Integer.parseInt(split[2 + nameOffset]);
        }catch(NumberFormatException ex) {
            lineNumberReader.close();
            throw new DocumentImportException("Invalid file format");
        }

        try {
            DateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
            // The date is optional; when the last token doesn't parse as dd-MMM-yyyy, date is
            // null.
            date = f.parse(split[split.length-1]);
        } catch (ParseException ex) {   //locus line has no date
            date = null;
        }

        line = "";
        // Skips lines until the first token is DEFINITION; if readLine runs out first, this
        // throws.
        while(lineNumberReader.ready()) {
            line = lineNumberReader.readLine();
            if(line == null) {
                throw new DocumentImportException("End of file before DEFINITION reached");
            }
            split = line.split("\\s+");
            if(split[0].equals(DEFINITION)) {
                break;
            }
        }
        // The description is everything after the first space of the DEFINITION line itself;
        // continuation lines are not added to it.
        if(!split[0].equals(DEFINITION) || split.length < 2) {
            lineNumberReader.close();
            throw new DocumentImportException("Expected DEFINITION tag but found " + split[0]);
        }
        StringBuilder description = new StringBuilder();
        int spaceIndex = line.indexOf(" ");
        description.append(line.substring(spaceIndex + 1));

        while(lineNumberReader.ready()) {
            line = lineNumberReader.readLine();
            if(line == null ) {
                throw new DocumentImportException("End of file before ACCESSION reached");
            } else {
                split = line.split("\\s+");
                 if(split[0].equals(ACCESSION)) {
                    break;
                }
            }
        }
        if(!split[0].equals(ACCESSION)) {
            lineNumberReader.close();
            throw new DocumentImportException("Expected ACCESSION tag but found " + split[0]);
        }
        String locusName = null;
       
        // The first token after ACCESSION becomes locusName, which getAnnotations hands to
        // GenBankIntervalParser; it stays null when the line has no further token.
        if(split.length > 1) {
        	locusName = split[1];
        }
        

        // Stops on the FEATURES line, which stays in line and becomes the first line of the
        // collected feature text.
        while(lineNumberReader.ready() && line != null) {
            line = lineNumberReader.readLine();
            if(line == null || line.startsWith(FEATURES)) {
                break;
            }
        }

        if(line == null || !line.startsWith(FEATURES)) {
            lineNumberReader.close();
            throw new DocumentImportException("Expected FEATURES tag but found " + (line == null ? "nothing" : line.substring(0, line.indexOf(" "))));
        }

        List<SequenceAnnotation> annotations;
        if(line != null && lineNumberReader.ready()) {  //we have features
            StringBuilder annotationString = new StringBuilder();

            // Collects the FEATURES header and every following line, joined with newlines, until
            // ORIGIN, BASE COUNT or the end of the text.
            while(line != null && !line.startsWith(ORIGIN) && !line.startsWith(BASE_COUNT)) {
                if(annotationString.length() != 0) {
                    annotationString.append("\n");
                }
                // Lines keep their indentation: getAnnotations cuts the five-column feature
                // indent from every line.
                annotationString.append(line);
                line = lineNumberReader.readLine();
            }
            try {
                annotations = getAnnotations(annotationString.toString(), length, locusName);
            }catch(DocumentImportException ex) {
                lineNumberReader.close();
                throw ex;
            }
        } else {
            lineNumberReader.close();
            throw new DocumentImportException("FEATURES tag but no annotations");
        }
        lineNumberReader.close();

        // The sequence after ORIGIN is not read; only the metadata is returned.
        return new MetaData(name, description.toString(), date, sequenceType, annotations);
    }

    /**
     * Gets annotations from the string containing the feature descriptions
     * @param annotationString - a string containing the lines of the features section
     * @param sequenceLength - the length of the sequence
     * @param locus - the accession of the sequence
     * @return a list containing the parsed annotations
     * @throws IOException
     * @throws DocumentImportException
     */
    public static List<SequenceAnnotation> getAnnotations(String annotationString, int sequenceLength, String locus) throws IOException, DocumentImportException {
        BufferedReader br = new BufferedReader(new StringReader(annotationString));
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        SequenceAnnotation annotation = null;
        //read first line
        if(!br.ready()) {
            throw new DocumentImportException("Features in invalid format");
        }
        // After readFeatureLine cuts five columns, 'FEATURES             Location/Qualifiers'
        // becomes 'RES             Location/Qualifiers'. The header must therefore give exactly
        // two tokens, with Location/Qualifiers second.
        String[] split = readFeatureLine(br).split("\\s+");
        if(split.length != 2 || !split[1].equals("Location/Qualifiers")) {
            throw new DocumentImportException("Features in invalid format");
        }

        String line = readFeatureLine(br);
        // One parser serves every feature; for each feature, parseRangeString runs before the
        // getters read its results.
        GenBankIntervalParser parser = new GenBankIntervalParser(locus, sequenceLength);
        while(line != null) {
            // Each pass handles one feature, starting from its key line, for example 'CDS
            // 1..206' after the indent is cut, which gives key CDS and the start of the location.
            // The previous feature's annotation is stored when the next key line arrives, and the
            // last one is stored after the loop.
            split = line.trim().split("\\s+");
            if(annotation != null) {
                annotations.add(annotation);
            }
            // A key line without a location token is rejected.
            if(split.length == 1) {
                br.close();
                throw new DocumentImportException("Invalid annotation");
            }
            // The key serves as both the type and the starting name; qualifiers below can extend
            // the name.
            annotation = new SequenceAnnotation(split[0], split[0]);

            StringBuilder rangeBuilder = new StringBuilder(split[1]);
            line = readFeatureLine(br);
            // After the cut, key lines start with the key and all other lines with spaces, so an
            // indented non-qualifier line continues the location: 'join(1..10,' followed by
            // '20..30)' gives 'join(1..10,20..30)'.
            while(line != null && line.startsWith(" ") && !isQualifierLine(line)) {    //ranges can span multiple lines
                rangeBuilder.append(line.trim());
                line = readFeatureLine(br);
            }
            String rangeString = rangeBuilder.toString();

            try {
                parser.parseRangeString(rangeString);
                annotation.addIntervals(parser.getIntervals());
                annotation.addQualifiers(parser.getForeignAccessionQualifiers());
                SequenceAnnotationQualifier joinTypeQualifier = parser.getJoinTypeQualifier();
                if(joinTypeQualifier != null) {
                    annotation.addQualifier(joinTypeQualifier);
                }
            }catch(DocumentImportException ex) {
                br.close();
                throw ex;
            }

            //read qualifiers
            while(line != null && line.trim().startsWith("/")) {
                // featureName and exonNumber start empty for each qualifier line, and pair is the
                // text after the line's first slash.
                String featureName = "";
                String exonNumber = "";
                String pair = line.substring(line.indexOf("/") + 1);
                int index = pair.indexOf("=");
                String qualifier;
                String value;
                // A qualifier without '=' is a flag with an empty value; one ending in '=' is
                // rejected.
                if(index == -1) {
                    qualifier = pair;
                    value = "";
                } else if(pair.length() == index + 1) {
                    br.close();
                    throw new DocumentImportException("Invalid file format");
                } else {
                    qualifier = pair.substring(0, index);
                    // For a quoted value, index+2 is the first character after the opening quote.
                    // Example: pair 'product="abc"' has index 7 and already ends with a quote, so
                    // the loop is skipped and characters 9 to 11 give abc.
                    if(pair.charAt(index+1) == '"') {
                        StringBuilder valueBuilder = new StringBuilder();
                        // A multi-line value is gathered until a line ends with a quote. Setting
                        // index to -2 makes later substring calls start at column 0, so each
                        // continuation line, after its five-column cut, is appended whole with no
                        // separator.
                        while(pair.length() != 0 && pair.charAt(pair.length()-1) != '"') {
                            valueBuilder.append(pair.substring(index + 2, pair.length()));
                            index = -2;
                            if(!br.ready()) {
                                br.close();
                                throw new DocumentImportException("Invalid annotation format");
                            }

                            pair = readFeatureLine(br);
                            if(pair == null) {
                                br.close();
                                throw new DocumentImportException("Invalid annotation format");
                            }
                        }
                        // A lone opening quote such as 'note="' has index 4 and length 6, so 4 >=
                        // 4 throws here rather than calling substring with an end before its
                        // start.
                        if(index >= pair.length()-2) {
                            br.close();
                            throw new DocumentImportException("Invalid file format");
                        }
                        // The closing line is added without its final quote.
                        valueBuilder.append(pair.substring(index + 2, pair.length()-1));
                        value = valueBuilder.toString();
                    } else {
                        value = pair.substring(index+1);
                    }

                    // sec_str_type, region_name, product and gene supply a name part; number
                    // supplies an exon number only when split[0], still the key from the key line,
                    // is exon.
                    if(qualifier.toLowerCase().equals("sec_str_type")) {
                        featureName = value;
                    } else if(qualifier.toLowerCase().equals("region_name")) {
                        featureName = value;
                    } else if(qualifier.toLowerCase().equals("number") && split[0].toLowerCase().equals("exon")) {
                        exonNumber = value;
                    } else if(qualifier.toLowerCase().equals("product")) {
                        featureName = value;
                    } else if(qualifier.toLowerCase().equals("gene")) {
                        featureName = value;
                    }
                }

                // The name is rebuilt after every qualifier by joining featureName, the current
                // name and exonNumber with spaces, so parts added by earlier qualifiers stay in
                // it.
                annotation.setName(StringUtilities.join(" ", Arrays.asList(featureName, annotation.getName(), exonNumber)));
                annotation.addQualifier(qualifier, value);
                line = readFeatureLine(br);

            }
        }

        if(annotation != null) {
            annotations.add(annotation);
        }

        br.close();

        return annotations;
    }

    /**
     * Returns the line without its first five columns, which are the feature-table indent, or null
     * at the end of input; a line shorter than five characters, including an empty one, throws.
     */
    private static String readFeatureLine(BufferedReader br) throws IOException, DocumentImportException {
        String line = br.readLine();
        if(line == null) {
            return null;
        } else if(line.length() < 5) {
            throw new DocumentImportException("Line is too short to be part of a feature: " + line);
        }

        return line.substring(5);

    }

    private static boolean isQualifierLine(String line) {
        return line.trim().startsWith("/");
    }
}

/*
 * Reads the sequence section of a MEGA file into named rows built by concatenation, then prepares
 * them for document creation. A line starting with '#' opens or reopens a sequence and may carry
 * residues after the name. Later lines without '#' append to that same sequence, which lets
 * interleaved blocks return to earlier names. Label lines go to a shared LabelParser, and '!'
 * lines are skipped. After reading, match symbols in the rows after the first are filled in from
 * the first row, and the type comes from the header or is guessed.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

class SequenceParser extends BaseParser {

    /**
     * Names in order of first appearance. A name is not added twice, so repeated blocks for one
     * name extend a single row.
     */
    List<String> sequenceNames = new ArrayList<String>();

    /**
     * Residue text per name. Residues that appear before any '#' line are stored under a null key
     * and never reach sequenceNames.
     */
    Map<String, StringBuilder> sequenceData = new HashMap<String, StringBuilder>();
    
    private final SequenceType sequenceType;
    
    LabelParser labelParser = new LabelParser();

    SequenceParser(File file, BufferedReader reader, String line, FormatHeader.FormatSettings format) throws IOException, DocumentImportException {
        String currentLabel = null;
        while(line != null) {
            // ignore white space and split on white space
            String[] parts = line.trim().split("\\s+");
            int contentIndex = 0;
            // Labels are checked before comments because a label line such as "!Label ..." also
            // starts with '!' and would otherwise be skipped.
            if(labelParser.isLabelLine(line)) {
               labelParser.parseLabelLine(line);
                line = reader.readLine();
                continue;
            }
            if(parts[0].startsWith("!")) {
                // comment line;
                line = reader.readLine();
                continue;
            }

            if(parts[0].startsWith("#")) {
                // A run of underscores in the name becomes a single space, so "#Homo__sapiens"
                // gives "Homo sapiens".
                currentLabel = parseSequenceName(parts[0]);
                if(!sequenceNames.contains(currentLabel))
                    sequenceNames.add(currentLabel);
                contentIndex = 1;
            }
            StringBuilder build = sequenceData.get(currentLabel);
            if(build == null) {
                build = new StringBuilder();
                sequenceData.put(currentLabel, build);
            }
            // Tokens are joined with no separator, so spaces between residue groups are dropped;
            // "#A ACG TTA" adds "ACGTTA" to A.
            for(int i = contentIndex; i < parts.length; i ++) {
                build.append(parts[i]);
            }
            line = reader.readLine();
            while(line != null && "".equals(line.trim())) {
                line = reader.readLine();
            }
        }

        if(sequenceNames.size() == 0)
            throw new DocumentImportException("No sequences in file");

        // The first row is the reference for filling in match symbols and the sample for guessing
        // the type. Its own match symbols are not replaced.
        String compare = sequenceData.get(this.sequenceNames.get(0)).toString();

        for(int i = 1; i < this.sequenceNames.size(); i ++) {
            // The row's builder is edited in place, so the map already holds the resolved text
            // when documents are created.
            resolveMatches(sequenceData.get(sequenceNames.get(i)), compare, format);
        }

        if(format.sequenceType == null) {
            // The guess first looks at the first row's characters and falls back to a guess from
            // the file only when that gives no answer.
            SequenceType type = Utils.guessSequenceType(compare);
            if(type == null) {
                this.sequenceType = Utilities.guessSequenceType(file);
            }
            else{
                this.sequenceType = type;
            }
        }
        else{
            sequenceType = format.sequenceType;
        }

    }

    List<SequenceDocument> createDocuments() throws DocumentImportException {
        List<SequenceDocument> result = new ArrayList<SequenceDocument>();
        for(String sequenceName : sequenceNames) {
            StringBuilder sequenceData = this.sequenceData.get(sequenceName);
            // Gaps are removed for the sequence document, while the gapped row is kept so label
            // columns can be mapped to residue positions.
            CharSequence withoutGaps = SequenceUtilities.removeGaps(sequenceData);
            DefaultSequenceDocument document = SequenceUtilities.createSequenceDocument(sequenceType, sequenceName, "", withoutGaps, new Date());
            // Labels are mapped against this sequence's own aligned row, so the same column run
            // can give different residue ranges in different sequences.
            document.setSequenceAndAnnotations(document.getSequenceString(), labelParser.buildAnnotations(sequenceData.toString()));
            result.add(document);
        }
        return result;
    }

    List<String> getSequenceStrings() {
        List<String> result = new ArrayList<String>();
        for(String sequenceName : sequenceNames) {
            result.add(sequenceData.get(sequenceName).toString());
        }
        return result;
    }

    /**
     * Repeatedly finds the first match symbol and copies the reference character from that column.
     * With reference "ACGT", the row "A.G." becomes "ACG." and then "ACGT". A column past the end
     * of the reference, or a reference character that is itself the match symbol, fails the
     * import. The returned copy has the header's gap symbol replaced by '-'.
     */
    protected static String resolveMatches(StringBuilder sequence, String compare, FormatHeader.FormatSettings format) throws DocumentImportException {
        String matchSymbol = format.matchSymbol;
        int index;
        while((index = sequence.indexOf(matchSymbol)) != -1) {
            if(compare.length() <= index) {
                throw new DocumentImportException("Sequences are not all the same length");
            }
            String base = compare.substring(index, index + 1);
            if(matchSymbol.equals(base)) {
                throw new DocumentImportException("Unknown replacement symbol");
            }
            sequence.replace(index, index + 1, base);
        }
        return sequence.toString().replace(format.gapSymbol, "-");
    }

    protected static String parseSequenceName(String parts) {
        return parts.substring(1).replaceAll("[_]+", " ");
    }
}

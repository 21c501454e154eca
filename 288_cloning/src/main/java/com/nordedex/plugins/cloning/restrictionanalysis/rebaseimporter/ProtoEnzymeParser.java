/*
 * Parses a REBASE proto listing into restriction enzymes. The first line must be the proto version
 * header. Each later line made of a name, whitespace and a recognition site becomes an enzyme,
 * built with the same create arguments that EnzymeUpdater's prototype filter uses. Lines of any
 * other form are skipped.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSite;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.importers.CloningHelper;

import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.io.ImportException;

class ProtoEnzymeParser extends CloningHelper<RestrictionEnzyme> {

    public List<RestrictionEnzyme> parse(Reader reader) throws ImportException {
        List<RestrictionEnzyme> enzymes = new LinkedList<RestrictionEnzyme>();
        Pattern linePattern = Pattern.compile("^(\\w+)\\s+(" + RecognitionSite.getRegex() + ")$");

        LineNumberReader in = new LineNumberReader(reader);
        try {
            String header = readFirstLine(in);
            // A mismatch is thrown here and then rewrapped by the catch below with the same
            // message.
            if (!Pattern.matches("REBASE version \\d+\\s+proto\\.\\d+$", header)) {
                throw new ImportException("Expected REBASE proto header, but found '" + header + "'");                
            }
            // The loop runs until readLine returns null; a file holding only the header gives an
            // empty list.
            while (true) {
                String line = in.readLine();
                if (line != null) {
                    Matcher matcher = linePattern.matcher(line);
                    if (matcher.matches()) {
                        enzymes.add(RestrictionEnzyme.create(matcher.group(1), matcher.group(2), true));
                    }
                }
                if (line == null) break;
            }
        } catch (Exception e) {
            // Any failure, including one from RestrictionEnzyme.create, ends the parse and
            // discards the enzymes gathered so far.
            throw new ImportException(e.getMessage(), e);
        }
        return enzymes;
    }

}

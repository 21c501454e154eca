/*
 * Turns the tokens of a GenBank LOCUS line into INSDSeq_ child elements (length, locus,
 * update-date, strandedness, moltype, division, topology) on the given element. parseLocus first
 * finds the length token by locating the bp or aa units token. It then reads the later fields by
 * position, treating a trailing date and a trailing three-character division as optional. It
 * returns early whenever too few tokens remain, and a length argument other than -1 replaces the
 * length token.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

class LocusLineParser
{
    static void parseLocus(Element insdSeqElement, String[] locusItems, int length) throws DocumentImportException
    {
        // item 1 always locus id
        // any other item is a property
        // item 2 is number of bases of residues, followed by units
        // item 3 is moltype (a description including strandedness and 
        //   structure), followed by strandedness
        // item 4 is the topology
        // item 5 is the "GenBank division", e.g. "INV"
        // item 6 is the date
        // examples:
        // <locus>CU469338</locus>
        // <length>291476</length>
        // <strandedness>double</strandedness>
        // <moltype>DNA</moltype>
        // <topology>circular</topology>
        // <division>BCT</division>
        // <update-date>27-SEP-2005</update-date>

        int unitsIndex = findUnitsIndex(locusItems);
        
        // locus can be more than one token: "gb|MTY356024.1"
        if(unitsIndex == -1) {
            if(length == -1) throw new DocumentImportException("No units for length");
            // With no units token, every token after index 0 becomes the locus, and the check
            // below then returns because nothing follows.
            unitsIndex = locusItems.length;
        }
        addInsdElement(insdSeqElement, "length", (length == -1) ? locusItems[unitsIndex] : "" + length);
        addInsdElement(insdSeqElement, "locus", StringUtilities.join(" ", Arrays.asList(locusItems).subList(1, unitsIndex)));
        // Nothing follows the length token, so only length and locus are written.
        if (locusItems.length <= unitsIndex + 1) return;

        boolean foundDate = parseUpdateDate(insdSeqElement, locusItems);

        // A trailing date is left out of the tokens still to read, so the bounds checks below use
        // remainingIndex rather than the array length.
        int remainingIndex = locusItems.length - (foundDate ? 1 : 0);
        if (remainingIndex <= unitsIndex + 2) {
            return;
        }
        String moltype = locusItems[unitsIndex + 2];

        // The token after the length is the bp or aa token found by findUnitsIndex, so this is
        // true for bp and cannot throw here.
        boolean isResidue = isBasePairUnits(locusItems[unitsIndex + 1]);
        addMoltype(insdSeqElement, moltype, isResidue); // moltype is DNA, RNA or AA
        int topologyIndex = unitsIndex;
        if (isResidue) topologyIndex++;
        topologyIndex++;
        if (remainingIndex <= topologyIndex) {
            return;
        }
        
        parseTopology(insdSeqElement, locusItems, remainingIndex, topologyIndex);
    }

    private static void parseTopology(Element insdSeqElement, String[] locusItems, int remainingIndex, int topologyIndex) {
        // The last token before any date is taken as the division when it has exactly three
        // characters, such as BCT.
        String lastToken = locusItems[remainingIndex - 1];
        if (lastToken.length() == 3) {
            addInsdElement(insdSeqElement, "division", lastToken);
            // With a division, topology is read at topologyIndex only if at least one token lies
            // between topologyIndex and the division.
            if (remainingIndex <= topologyIndex + 1) {
                return;
            }
            addInsdElement(insdSeqElement, "topology", locusItems[topologyIndex]);
        } else {
            addInsdElement(insdSeqElement, "topology", lastToken);
        }
    }

    private static boolean parseUpdateDate(Element insdSeqElement, String[] locusItems) {
        String lastItem = locusItems[locusItems.length - 1];
        // The formats are tried in order and the first one that parses wins; the raw token is
        // stored, not a reformatted date.
        DateFormat[] dateParsers = {
                new SimpleDateFormat("DD-MMM-yyyy"),
                new SimpleDateFormat("MM/DD/yyyy")
        };
        for (DateFormat dateParser : dateParsers) {
            try {
                dateParser.parse(lastItem);
                addInsdElement(insdSeqElement, "update-date", lastItem);
                return true;
            } catch (ParseException e) {
                // try next date format
            }
        }
        return false;
    }

    private static int findUnitsIndex(String[] locusItems) throws DocumentImportException {
        // The search starts at 3 because index 0 is skipped and a locus and a length must come
        // before the units. For LOCUS CU469338 291476 bp, bp is at 3, so 2 is returned.
        for (int i = 3; i < locusItems.length; i++) {
            String item = locusItems[i];
            if ("bp".equals(item.toLowerCase())) return i - 1;
            if ("aa".equals(item.toLowerCase())) return i - 1;
        }
        return -1;
    }

    private static boolean isBasePairUnits(String units) throws DocumentImportException {
        if ("bp".equals(units.toLowerCase())) return true;
        if ("aa".equals(units.toLowerCase())) return false;
        throw new DocumentImportException("No units for length");
    }

    private static Map<String, String> strandednessByCode = new HashMap<String, String>() { {
        put("ss", "single");
        put("ds", "double");
        put("ms", "mixed");
    } };

    private static void addMoltype(Element insdSeqElement, String moltype, boolean isResidue) {
        if (!isResidue) {
            // Units of aa give moltype AA whatever the moltype token says.
            addInsdElement(insdSeqElement, "moltype", "AA");
        } else {
            // ds-DNA splits into ds and DNA, giving strandedness double and moltype DNA. A plain
            // DNA token yields only the moltype.
            String[] parts = moltype.split("-");
            if (parts.length == 2 && strandednessByCode.get(parts[0]) != null) {
                addInsdElement(insdSeqElement, "strandedness", strandednessByCode.get(parts[0]));
            }
            addInsdElement(insdSeqElement, "moltype", parts[parts.length - 1]);
        }
    }

    private static void addInsdElement(Element insdSeqElement, String name, String value)
    {
        // Every name gets the INSDSeq_ prefix, so length becomes INSDSeq_length.
        Utils.addTextElement(insdSeqElement, "INSDSeq_"+name, value);
    }
}

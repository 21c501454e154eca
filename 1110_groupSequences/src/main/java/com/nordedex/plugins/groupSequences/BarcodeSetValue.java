/*
 * Holds a user-entered barcode table as an option value. It keeps the raw text for XML
 * round-tripping and the parsed Barcode list for callers. Both constructors parse leniently, so a
 * stored value always loads even when some barcodes fail validation. Strict checking is available
 * through parseBarcodes for callers that want errors reported.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BarcodeSetValue extends Options.OptionValue {
    private final String barcodeText;
    private final List<Barcode> barcodes;

    public BarcodeSetValue(Element elm) throws XMLSerializationException {
        super(elm);
        // The raw text is kept so toXML can write back exactly what was read, rather than
        // rebuilding it from the parsed list.
        this.barcodeText = elm.getChildText("barcodes");
        barcodes = parseBarcodesOrThrow(barcodeText);
    }

    public static class InvalidBarcodeException extends Exception {

        public InvalidBarcodeException(String message) {
            super(message);
        }
    }

    /**
     * Parsing with strict set to false never throws InvalidBarcodeException, so wrapping it in a
     * RuntimeException only satisfies the checked signature.
     */
    private static List<Barcode> parseBarcodesOrThrow(String barcodeText) {
        try {
            return parseBarcodes(barcodeText, false);
        } catch (InvalidBarcodeException e) {
            //Shouldn't happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Each line is a name, a space or tab, the barcode, and optionally a second separator followed
     * by an extra sequence. For example, "BC01 acgt\tgg" gives name "BC01", barcode "ACGT" and
     * extra "GG". In strict mode the first invalid residue string throws; otherwise invalid
     * barcodes are still added.
     */
    public static List<Barcode> parseBarcodes(String text, boolean strict) throws InvalidBarcodeException {
        List<Barcode> barcodes = new ArrayList<Barcode>();
        for (String line : StringUtilities.splitIntoLines(text)) {
            // The hash test runs before trimming, so a line is skipped as a comment only when the
            // hash is in the first column.
            if (line.startsWith("#")) {
                continue;
            }
            line = line.trim();
            int separatorIndex = findSeparatorIndex(line);
            // A separator at index 0 would mean an empty name, so such lines are dropped, as are
            // lines with no separator at all (-1).
            if (separatorIndex > 0) {
                String barcodeName = line.substring(0, separatorIndex);
                // Uppercasing happens before the second split, so both the barcode and the extra
                // sequence end up in upper case.
                String remainder = line.substring(separatorIndex + 1).toUpperCase();
                String extraSequence = "";
                separatorIndex = findSeparatorIndex(remainder);
                if (separatorIndex > 0) {
                    String extraSeq = remainder.substring(separatorIndex + 1);
                    remainder = remainder.substring(0, separatorIndex);
                    extraSequence = extraSeq;
                }

                String validationString = SequenceUtilities.containsInvalidResidues(remainder, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
                if (remainder.length() < 0) {
                    validationString = " barcode has 0 length";
                }
                if(validationString == null && !extraSequence.isEmpty()) {
                    validationString = SequenceUtilities.containsInvalidResidues(extraSequence, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
                }
                if(strict && validationString != null) {
                    throw new InvalidBarcodeException("Invalid barcode: '" + remainder + "': '" + validationString + "'");
                }
                Barcode barcode = new Barcode(barcodeName, remainder, extraSequence);
                barcodes.add(barcode);
            }
        }
        return barcodes;
    }

    /**
     * Returns whichever of the first space or first tab comes earlier, or -1 when the line has
     * neither; "a\tb c" gives 1.
     */
    public static int findSeparatorIndex(String line) {
        int spaceIndex = line.indexOf((int) ' ');
        int tabIndex = line.indexOf((int) '\t');
        if (spaceIndex < 0) {
            return tabIndex;
        }
        if (tabIndex < 0) {
            return spaceIndex;
        }
        return Math.min(tabIndex, spaceIndex);
    }

    @Override
    public Element toXML() {
        Element toXML = super.toXML();
        toXML.addContent(new Element("barcodes").setText(barcodeText));
        return toXML;
    }

    public BarcodeSetValue(String name, String label, String value) {
        // The displayed value is only the count, e.g. "3 barcodes" for three parsed lines. The
        // text is parsed once for this label and again for the stored list.
        super(name, label, parseBarcodesOrThrow(value).size() + " barcodes");
        this.barcodeText = value;
        this.barcodes = parseBarcodesOrThrow(value);
    }

    public List<Barcode> getBarcodes() {
        return barcodes;
    }

    public String getBarcodeText() {
        return barcodeText;
    }
}

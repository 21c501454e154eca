/*
 * Turns XML reference elements into Reference objects, where every expected tag name starts with
 * the prefix given at construction. parseReferences picks each prefix+"Reference" child of a
 * section, and parseReference runs a fixed set of handlers over that element's children. Each
 * handler tests every child element against its tag and fills one part of the Reference, so an
 * element no handler recognises is ignored.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.GenBankIntervalParser;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

class ReferenceParser {
    private final String prefix;

    ReferenceParser(String prefix) {
        this.prefix = prefix;
    }

    private abstract class ElementHandler {
        String getTagName() {
            return prefix + "Reference_" + getElementKey();
        }


        /**
         * Not the tag name but rather a key to identify an element.
         * @return the element key
         */
        abstract String getElementKey();

        /**
         * A null key, as StringFieldHandler returns, means the handler is applied to every element
         * and does its own matching. Otherwise only the exact tag name matches; for example,
         * prefix "GB" with key "position" matches "GBReference_position".
         */
        void handle(Element element, Reference reference) {
            String elementKey = getElementKey();
            if(elementKey == null || getTagName().equals(element.getName())) {
                apply(element, reference);
            }
        }

        abstract void apply(Element element, Reference reference);
    }

    private class PositionHandler extends ElementHandler {
        public String getElementKey() {
            return "position";
        }

        /**
         * Splits the trimmed text at a semicolon followed by whitespace, so "1..10; 20..30" yields
         * two parts, each parsed in GBSEQ format. A part that fails is logged and skipped. The
         * collected list always replaces reference.intervals, even when it is empty.
         */
        public void apply(Element element, Reference reference) {
            List<int[]> intervals = new ArrayList<int[]>();
            String[] position = element.getTextTrim().split(";\\s+");
            for (String interval : position) {
                try {
                    List<int[]> subIntervals = new GenBankIntervalParser(interval, GenBankIntervalParser.Format.GBSEQ).getIntervals();
                    intervals.addAll(subIntervals);
                } catch (GenBankIntervalParser.InvalidIntervalException e) {
                    e.printStackTrace();
                    Logs.info("Failed parse gbseq interval: " + e.getMessage() + " from '" + element.getTextTrim() + "'");
                }
            }
            reference.intervals = intervals;
        }
    }

    private class ReferenceHandler extends ElementHandler {
        String getElementKey() {
            return "reference";
        }

        void apply(Element element, Reference reference) {
            reference.referenceText = element.getTextTrim();
        }
    }

    private class AuthorHandler extends ElementHandler {
        String getElementKey() {
            return "authors";
        }

        /**
         * Appends rather than replaces, so authors from several matching elements accumulate.
         */
        void apply(Element element, Reference reference) {
            for (Element author : (List<Element>) element.getChildren(prefix + "Author")) {
                reference.authors.add(author.getTextTrim());
            }
        }
    }

    private class StringFieldHandler extends ElementHandler {
        String getElementKey() {
            return null;
        }

        /**
         * Stores the trimmed text under the first StringField whose inXml equals the element's
         * full name. Names that match no field are left out.
         */
        void apply(Element element, Reference reference) {
            for (Reference.StringField field : Reference.StringField.values()) {
                if(element.getName().equals(field.inXml)) {
                    reference.stringFields.put(field, element.getTextTrim());
                    return;
                }
            }
        }
    }

    private Reference parseReference(Element reference) {
        Reference r = new Reference();
        // Handlers run in the outer loop, so each one scans all children before the next starts. A
        // handler that sets a single value keeps the last matching element.
        List<ElementHandler> handlers = Arrays.asList(new PositionHandler(), new ReferenceHandler(), new AuthorHandler(), new StringFieldHandler());
        for (ElementHandler handler : handlers) {
            for (Element element : (List<Element>)reference.getChildren()) {
                handler.handle(element, r);
            }
        }
        return r;
    }

    List<Reference> parseReferences(Element referencesSection) {
        // A missing section gives an empty list rather than null.
        if(referencesSection == null) {
            return Collections.emptyList();
        }
        List<Reference> refs = new ArrayList<Reference>();
        List<Element> rawReferences = referencesSection.getChildren(prefix + "Reference");
        for (Element rawReference : rawReferences) {
            refs.add(parseReference(rawReference));
        }
        return refs;
    }

}

/*
 * Converts a GenBank references XML element into Reference objects. Each prefixed Reference child
 * is parsed by running four field parsers in turn, each over all of that child's elements. The
 * named parsers match an element whose name is the prefix followed by "Reference_" and their
 * suffix. StringFieldParser has no suffix, so it sees every element and fills a string field
 * whenever the element name equals that field's XML name.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.GenBankIntervalParser;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.common.logging.BlastLogger;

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

    private Reference parseReference(Element referenceElement) {
        Reference reference = new Reference();
        // The list is rebuilt for each reference, and each parser scans every child. A field that
        // occurs twice keeps its last value, except authors, which accumulate.
        List<ReferenceFieldParser> referenceFieldParsers = Arrays.asList(
                new PositionParser(), new TitleParser(),
                new AuthorsParser(), new StringFieldParser()
        );
        for (ReferenceFieldParser referenceFieldParser : referenceFieldParsers) {
            List children = referenceElement.getChildren();
            for (Object o : children) {
                Element e = (Element) o;
                referenceFieldParser.parseIfMatches(e, reference);
            }
        }
        return reference;
    }

    List<Reference> parseReferences(Element referencesElement) {
        // A missing references element gives an empty immutable list, not null.
        if (referencesElement == null) {
            return Collections.emptyList();
        }
        List<Reference> references = new ArrayList<Reference>();
        // Only children named with the prefix plus "Reference" are parsed, and others are ignored.
        List children = referencesElement.getChildren(prefix + "Reference");
        for (Object o : children) {
            Element referenceElement = (Element) o;
            references.add(parseReference(referenceElement));
        }
        return references;
    }

    private abstract class ReferenceFieldParser {
        /**
         * With prefix "X_" and suffix "position" the expected name is "X_Reference_position".
         */
        String getXmlName() {
            return prefix + "Reference_" + getXmlSuffix();
        }

        abstract String getXmlSuffix();

        // A parser without a suffix is offered every child element
        void parseIfMatches(Element child, Reference ref) {
            // The null check comes first, so a parser without a suffix never builds a name.
            if (getXmlSuffix() == null || getXmlName().equals(child.getName())) {
                parseElement(child, ref);
            }
        }

        abstract void parseElement(Element element, Reference ref);
    }

    private class PositionParser extends ReferenceFieldParser {
        @Override
        public String getXmlSuffix() {
            return "position";
        }

        @Override
        public void parseElement(Element element, Reference ref) {
            List intervals = new ArrayList();
            // Regions are split on a semicolon followed by whitespace, so "1..100; 200..300" gives
            // two regions. A region that fails to parse is logged and skipped while the others are
            // kept.
            for (String region : element.getTextTrim().split(";\\s+")) {
                try {
                    GenBankIntervalParser parser = new GenBankIntervalParser(region, GenBankIntervalParser.Format.GBSEQ);
                    intervals.addAll(parser.parse());
                } catch (GenBankIntervalParser.InvalidIntervalException e1) {
                    e1.printStackTrace();
                    BlastLogger.warning("Failed parse gbseq interval: "
                            + e1.getMessage()
                            + " from '"
                            + element.getTextTrim()
                            + "'");
                }
            }
            // The positions list is replaced outright, not merged with earlier values.
            ref.positions = intervals;
        }
    }

    private class TitleParser extends ReferenceFieldParser {
        @Override
        String getXmlSuffix() {
            return "reference";
        }

        @Override
        void parseElement(Element element, Reference ref) {
            // The Reference_reference element's text becomes the reference number.
            ref.number = element.getTextTrim();
        }
    }

    private class AuthorsParser extends ReferenceFieldParser {
        @Override
        String getXmlSuffix() {
            return "authors";
        }

        @Override
        void parseElement(Element element, Reference ref) {
            // Authors are appended to the existing list, so this relies on Reference supplying a
            // non-null authors list.
            List children = element.getChildren(prefix + "Author");
            for (Object o : children) {
                Element e = (Element) o;
                ref.authors.add(e.getTextTrim());
            }
        }
    }

    private class StringFieldParser extends ReferenceFieldParser {
        @Override
        String getXmlSuffix() {
            return null;
        }

        @Override
        void parseElement(Element element, Reference ref) {
            // The element's full name, including any prefix, is compared with each field's XML
            // name, and only the first match is stored.
            for (Reference.StringField field : Reference.StringField.values()) {
                if (element.getName().equals(field.inXml)) {
                    ref.stringFields.put(field, element.getTextTrim());
                    break;
                }
            }
        }
    }
}

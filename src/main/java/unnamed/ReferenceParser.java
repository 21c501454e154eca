/*
 * Turns a JDOM references element into a list of Reference objects. parseReferences selects the
 * child elements named prefix plus "Reference", and parseReference fills one Reference from each.
 * It runs four inner readers in a fixed order over every child of that element. The first three
 * readers match a child by prefix plus "Reference_" plus their own name. The generic reader
 * matches any child whose name equals a string field's XML name.
 */
package unnamed;

import com.nordedex.fileimportexport.genbank.LocationBuilder;
import com.nordedex.fileimportexport.genbank.Reference;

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
        // Each reader scans the full child list in turn: positions first, then the number, then
        // authors, then the generic string fields.
        for(ElementReader reader : Arrays.asList(new PositionReader(), new ReferenceFieldReader(), new AuthorsReader(), new GenericFieldReader())) {
            for(Element child : (List<Element>)referenceElement.getChildren()) {
                reader.readChild(child, reference);
            }
        }
        return reference;
    }

    List<Reference> parseReferences(Element referencesElement) {
        if(referencesElement == null) {
            // A missing element yields an immutable empty list rather than null.
            return Collections.emptyList();
        }
        List<Reference> references = new ArrayList<Reference>();
        // Only direct children are read, so with prefix "GB" this picks "GBReference" elements and
        // ignores any others.
        for(Element referenceElement : ((List<Element>)referencesElement.getChildren(prefix + "Reference"))) {
            references.add(parseReference(referenceElement));
        }
        return references;
    }

    private abstract class ElementReader {

        String qualifiedName() {
            // For example, prefix "GB" with name "authors" gives "GBReference_authors".
            return prefix + "Reference_" + elementName();
        }

        /** A null name makes the reader handle every child element. */
        abstract String elementName();

        void readChild(Element el, Reference ref) {
            // The null check comes first, so the generic reader never compares against a qualified
            // name.
            if(elementName() == null || qualifiedName().equals(el.getName())) {
                parseChild(el, ref);
            }
        }

        abstract void parseChild(Element el, Reference ref);
    }


    private class GenericFieldReader extends ElementReader {
        @Override
        String elementName() {
            return null;
        }

        @Override
        void parseChild(Element el, Reference ref) {
            for(Reference.StringField field : Reference.StringField.values()) {
                // The child's full name is compared with the field's XML name, and the search
                // stops at the first matching field.
                if(el.getName().equals(field.inXml)) {
                    ref.stringFields.put(field, el.getTextTrim());
                    return;
                }
            }
        }
    }

    private class ReferenceFieldReader extends ElementReader {
        @Override
        String elementName() {
            return "reference";
        }

        @Override
        void parseChild(Element el, Reference ref) {
            // If several reference children appear, the last one's trimmed text is kept.
            ref.number = el.getTextTrim();
        }
    }


    private class AuthorsReader extends ElementReader {
        @Override
        String elementName() {
            return "authors";
        }

        @Override
        void parseChild(Element el, Reference ref) {
            // Author texts are appended in document order; children with other names are skipped.
            for(Element auth : (List<Element>)el.getChildren(prefix + "Author")) {
                ref.authors.add(auth.getTextTrim());
            }
        }
    }

    private class PositionReader extends ElementReader {
        @Override
        public String elementName() {
            return "position";
        }

        @Override
        public void parseChild(Element el, Reference ref) {
            LocationBuilder ls = new LocationBuilder(null, -1);
            // The text is split on runs of whitespace, so "1  to 50" yields the tokens "1", "to"
            // and "50", appended in that order.
            for(String s : el.getTextTrim().split("\\s+")) {
                ls.append(s);
            }
            ref.positions = ls.build();
        }
    }
}

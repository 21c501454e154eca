/*
 * Defines a source of extra searchable text as field/text pairs, plus helpers that flatten a JDOM
 * element tree into one space-separated string. Both textFromElement overloads start a depth-first
 * walk in appendText, which may ask a FilterElement, per element, whether to take that element's
 * own text, skip it, or take or skip its whole subtree.
 */
package com.nordedex.geneious.publicapi.documents;

import java.util.List;

import org.jdom.Element;

/**
 * Interface for providing additional document content to search.
 */
public interface AdditionalSearchContent {

    /**
     * Get any additional content for searching.
     *
     * @return An array of search content
     */
    public Result[] getSearchContent();

    /**
     * Represents a search result.
     *
     */
    public static class Result {
        /**
         * Left null by both textFromElement overloads, which return text with no field attached.
         */
        public DocumentField searchField;
        public String text;
        public Result(DocumentField field, String text) {
            this.searchField = field;
            this.text = text;
        }
    }

    /**
     * Utility methods for working with AdditionalSearchContent.
     *
     */
    public static class Utilities {

        /**
         * The used flag is true once an ancestor got USE_ALL, and from then on the filter is no
         * longer consulted for that subtree. A null filter means every element is treated as USE.
         * EXCLUDE_ALL prunes the element and all its descendants, while EXCLUDE (or any other
         * result) only skips the element's own text and still visits its children.
         */
        private static void appendText(Element element, StringBuilder stringBuilder, Utilities.FilterElement filter, boolean used) {
            if(element == null) {
                return;
            }
            Filter check = used ? Filter.USE_ALL : (filter != null ? filter.exclude(element) : Filter.USE);
            if(check == Filter.EXCLUDE_ALL) {
                return;
            } else if(check == Filter.USE_ALL) {
                // USE_ALL is turned into USE for this element's text, and used is set so every
                // descendant inherits it without calling the filter.
                check = Filter.USE;
                used = true;
            }
            if(check == Filter.USE) {
                String text = element.getTextTrim();
                // Blank text adds nothing, so empty elements leave no double spaces. Each piece is
                // followed by one space: <a>x<b> y </b></a> gives "x y ", with a trailing space.
                if(text.length() > 0) {
                    stringBuilder.append(text).append(" ");
                }
            }
            for(Object child : element.getChildren()) {
                Element childElement = (Element) child;
                appendText(childElement, stringBuilder, filter, used);
            }
        }

        /**
         * Returns null for a null element, otherwise a Result whose text may be empty.
         */
        public static Result textFromElement(Element element) {
            if(element != null) {
                StringBuilder content = new StringBuilder();
                appendText(element, content, null, false);
                return new Result(null, content.toString());
            }
            return null;
        }
        
        public enum Filter {
            USE,
            USE_ALL,
            EXCLUDE_ALL,
            EXCLUDE
        }
        
        public interface FilterElement {
            Filter exclude(Element element);
        }
        
        
        /**
         * Same as the one-argument form, but lets the filter drop or force parts of the tree.
         */
        public static AdditionalSearchContent.Result textFromElement(Element element, Utilities.FilterElement filter) {
            if(element != null) {
                StringBuilder content = new StringBuilder();
                appendText(element, content, filter, false);
                return new AdditionalSearchContent.Result(null, content.toString());
            }
            return null;
        }
    }
}

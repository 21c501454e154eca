package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Date;
import java.util.List;

/**
 * A document describing a publication.
 */
public interface PublicationDocument extends PluginDocument {

    String getTitle();

    /**
     * @return the authors, in order.
     */
    List<Author> getAuthors();

    /**
     * @return the date of publication, or null if unknown.
     */
    Date getPublicationDate();

    /**
     * @return the abstract, or null if none.
     */
    String getAbstract();

    /**
     * Helpers for showing publications.
     */
    class Utils {
        /**
         * An HTML link that searches Google Scholar for the exact title.
         */
        public static String getGoogleScholarLinkHTML(String title, String linkText) {
            try {
                return "<a href=\"http://scholar.google.com/scholar?as_epq=" + java.net.URLEncoder.encode(title, "UTF-8") + "&as_occt=title\">" + linkText + "</a>";
            } catch (java.io.UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

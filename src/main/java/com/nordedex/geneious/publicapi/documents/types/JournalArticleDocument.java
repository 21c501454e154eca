package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.Author;

import java.util.List;

/**
 * A publication that is an article in a journal.
 */
public interface JournalArticleDocument extends PublicationDocument {

    String getJournalTitle();

    String getVolume();

    /**
     * @return the first page of the article.
     */
    int getStartPage();

    /**
     * @return the last page of the article.
     */
    int getEndPage();

    String getPageCode();

    /**
     * @return the pages as text, for example "12-19".
     */
    String getPagesString();

    /**
     * @return the year of publication, or -1 if unknown.
     */
    int getPublicationYear();

    /**
     * @return the affiliation of the authors, or null if unknown.
     */
    String getAffiliation();

    /**
     * Helpers for showing journal articles.
     */
    class Utils {
        private Utils() {
        }

        /**
         * @return the authors' names in order, separated by ", "
         */
        public static String getAuthorsString(List<Author> authors) {
            StringBuilder authorsString = new StringBuilder();
            for (Author author : authors) {
                if (authorsString.length() > 0) {
                    authorsString.append(", ");
                }
                authorsString.append(author);
            }
            return authorsString.toString();
        }
    }
}

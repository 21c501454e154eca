package com.nordedex.geneious.publicapi.documents.types;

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
}

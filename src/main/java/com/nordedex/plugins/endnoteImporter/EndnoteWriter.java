/*
 * Serialises documents into an Endnote XML file with an xml root and a records child. write picks
 * one record element per document: documents from an Endnote import reuse their parsed record,
 * while journal articles and other publications get a record built field by field. textElement
 * wraps every built text value in a style element, the same shape the importer reads back through
 * getChildText("style"). Progress climbs to 0.8 while records are collected and reaches 1 once the
 * file is written.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class EndnoteWriter {

    public static void write(File file, PluginDocument[] documents, ProgressListener progress) throws IOException {
        Element output = new Element("xml");
        Element records = new Element("records");
        output.addContent(records);

        int total = documents.length;
        int current = 0;

        for(PluginDocument document : documents) {
            Element record = null;
            // This test comes first because Endnote8JournalArticle is a subclass of
            // Endnote8Publication, so both imported kinds are written from their stored record
            // rather than rebuilt.
            if (document instanceof Endnote8Publication) {
                record = (Element) ((Endnote8Publication) document).getBaseElement();
                // JDOM lets an element have only one parent, so the stored record is removed from
                // its imported tree before it is added here; the document's base element is still
                // the same object, but it now belongs to this output tree.
                record.detach();
            } else if (document instanceof JournalArticleDocument) {
                record = journalArticleToElement((JournalArticleDocument)document);
            } else {
                // Anything else is cast to PublicationDocument; the exporter's selection signature
                // admits only publication documents.
                record = publicationToElement((PublicationDocument)document);
            }

            if(record != null) {
                records.addContent(record);
            }

            // Collection fills the first 80% of progress: with 4 documents the values are 0.2,
            // 0.4, 0.6 and 0.8. An empty array skips the loop, so no division by zero occurs.
            progress.setProgress(0.8 * ++current / total);
        }
        // Output is UTF-8 in JDOM's compact format, so no indentation whitespace is added.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
        new XMLOutputter(Format.getCompactFormat()).output(output, writer);
        writer.close();

        progress.setProgress(1);
    }

    /**
     * Creates an Endnote XML Record from a PublicationDocument.
     * @param publication the PublicationDocument to create the record for
     * @return The XML Record representing the passed document
     */
    private static Element publicationToElement(PublicationDocument publication) {
        Element record = new Element("record");

        Element database = new Element("database");
        // Every built record is tagged with database A and a source-app naming Endnote version
        // 8.0.
        database.addContent("A");
        record.addContent(database);

        Element sourceApp = new Element("source-app");
        final String endnote = "Endnote";
        sourceApp.setAttribute("name", endnote);
        sourceApp.setAttribute("version", "8.0");
        sourceApp.addContent(endnote);
        record.addContent(sourceApp);

        Element contribs = new Element("contributors");
        Element authors = new Element("authors");
        contribs.addContent(authors);

        for (Author author : publication.getAuthors()) {
            Element auth = new Element("author");

            // Names are written as the surname, then a comma and the first name, or the initials
            // when the first name is null or empty; surname Smith with an empty first name and
            // initials J gives Smith, J.
            StringBuffer authName = new StringBuffer();
            String surname = author.getSurname();
            String firstName = author.getFirstName();
            String initials = author.getInitials();
            if (surname != null)
                authName.append(surname);
            if (firstName != null && !firstName.equals(""))
                authName.append(", " + firstName);
            else if (initials != null && !initials.equals(""))
                authName.append(", " + initials);

            auth.addContent(textElement(authName.toString()));
            authors.addContent(auth);
        }
        record.addContent(contribs);

        Element titles = new Element("titles");
        Element title = new Element("title");
        titles.addContent(title);
        title.addContent(textElement(publication.getTitle()));
        record.addContent(titles);


        Element dates = new Element("dates");
        Element year = new Element("year");
        dates.addContent(year);
        Calendar cal = new GregorianCalendar();
        Date publicationDate = publication.getPublicationDate();
        // Dates are written only when the publication has a date, and the year element then holds
        // day, month and year children. Calendar.MONTH counts from 0, so a date in March is
        // written with month 2.
        if (publicationDate != null) {
            cal.setTime(publicationDate);
            Element day = new Element("day");
            day.addContent(textElement("" + cal.get(Calendar.DAY_OF_MONTH)));
            year.addContent(day);

            Element month = new Element("month");
            month.addContent(textElement("" + cal.get((Calendar.MONTH))));
            year.addContent(month);

            Element yearElement = new Element("year");
            yearElement.addContent(textElement("" + cal.get((Calendar.YEAR))));
            year.addContent(yearElement);
            record.addContent(dates);
        }

        // The abstract element is left out entirely when there is no abstract.
        if (publication.getAbstract() != null) {
            Element abstractElement = new Element("abstract");
            abstractElement.addContent(textElement(publication.getAbstract()));

            record.addContent(abstractElement);
        }
        return record;
    }

    /**
     * Creates an Endnote XML Record from a JournalArticleDocument.
     * @param publication the JournalArticleDocument to create the record for
     * @return The XML Record representing the passed document
     */
    private static Element journalArticleToElement(JournalArticleDocument publication) {
        Element record = new Element("record");

        Element database = new Element("database");
        database.addContent("A");
        record.addContent(database);

        Element sourceApp = new Element("source-app");
        final String endnote = "Endnote";
        sourceApp.setAttribute("name", endnote);
        sourceApp.setAttribute("version", "8.0");
        sourceApp.addContent(endnote);
        record.addContent(sourceApp);

        Element contribs = new Element("contributors");
        Element authors = new Element("authors");
        contribs.addContent(authors);

        for (Author author : publication.getAuthors()) {
            Element auth = new Element("author");

            StringBuffer authName = new StringBuffer();
            String surname = author.getSurname();
            String firstName = author.getFirstName();
            String initials = author.getInitials();
            if (surname != null)
                authName.append(surname);
            if (firstName != null && !firstName.equals(""))
                authName.append(", " + firstName);
            else if (initials != null && !initials.equals(""))
                authName.append(", " + initials);

            auth.addContent(textElement(authName.toString()));
            authors.addContent(auth);
        }
        record.addContent(contribs);

        // auth-address is written only when an affiliation exists, matching the optional element
        // the importer reads.
        if(publication.getAffiliation() != null) {
            Element authAddress = new Element("auth-address");

            authAddress.addContent(textElement(publication.getAffiliation()));
            record.addContent(authAddress);
        }

        Element titles = new Element("titles");
        Element title = new Element("title");
        // The journal title goes both into titles/secondary-title and into periodical/full-title;
        // the importer reads the latter.
        Element periodicalTitle = new Element("secondary-title");
        titles.addContent(title);
        titles.addContent(periodicalTitle);
        title.addContent(textElement(publication.getTitle()));
        periodicalTitle.addContent(textElement(publication.getJournalTitle()));
        record.addContent(titles);



        Element periodical = new Element("periodical");
        Element fullTitle = new Element("full-title");
        periodical.addContent(fullTitle);
        fullTitle.addContent(textElement(publication.getJournalTitle()));
        record.addContent(periodical);

        // Pages and volume elements are always written, and unlike the plain publication path, the
        // year is the bare getPublicationYear number with no day or month.
        Element pages = new Element("pages");
        pages.addContent(textElement(publication.getPagesString()));
        record.addContent(pages);

        Element volume = new Element("volume");
        volume.addContent(textElement(publication.getVolume()));
        record.addContent(volume);

        Element dates = new Element("dates");
        Element year = new Element("year");
        dates.addContent(year);
        year.addContent(textElement(publication.getPublicationYear()+""));
        record.addContent(dates);

        if (publication.getAbstract() != null) {
            Element abstractElement = new Element("abstract");
            abstractElement.addContent(textElement(publication.getAbstract()));

            record.addContent(abstractElement);
        }
        return record;
    }

    /**
     * Wraps text in a style element with normal face, default font and size 100%, the style child
     * the importer reads each value from.
     */
    private static Element textElement(String text) {
        Element element = new Element("style");
        element.setAttribute("face", "normal");
        element.setAttribute("font", "default");
        element.setAttribute("size", "100%");
        element.addContent(text);
        return element;
    }
}

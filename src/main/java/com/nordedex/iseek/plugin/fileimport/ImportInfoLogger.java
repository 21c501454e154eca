/*
 * Records which importer handled an import and the file extensions involved, as one XML line on
 * the usage logger. The root element carries the importer's unique id, a primaryFileExtension
 * element for the primary file and one fileExtension element per listed file. With the single-file
 * constructor the primary file therefore appears both as primary and in the list.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

class ImportInfoLogger {
    private static final Logger logger = UsageTrackingConstants.getUsageLogger();

    final List<File> files;
    final DocumentFileImporter importer;
    final File primaryFile;

    ImportInfoLogger(DocumentFileImporter importer, File firstFile) {
        this.importer = importer;
        this.primaryFile = firstFile;
        this.files = Collections.singletonList(firstFile);
    }

    ImportInfoLogger(DocumentFileImporter importer, List<File> files, File firstFile) {
        this.files = files;
        this.importer = importer;
        this.primaryFile = firstFile;
    }

    void logImportInfo() {
        Element importXml = new Element("root");
        importXml.setAttribute("fileImporterUniqueId", importer.getUniqueId());
        Element primaryExtensionXml = new Element("primaryFileExtension");
        primaryExtensionXml.addContent(getFileExtension(primaryFile.getName()));
        importXml.addContent(primaryExtensionXml);
        for (File file : files) {
            Element fileExtensionXml = new Element("fileExtension");
            fileExtensionXml.addContent(getFileExtension(file.getName()));
            importXml.addContent(fileExtensionXml);
        }

        logger.info("fileImportXml=" + StringUtilities.formatElement(importXml));
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", while "README" and "name." both
     * give an empty string.
     */
    static String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf(".");
        if(lastDotIndex == -1) {
            return "";
        }
        return fileName.substring(lastDotIndex + 1, fileName.length());
    }
}

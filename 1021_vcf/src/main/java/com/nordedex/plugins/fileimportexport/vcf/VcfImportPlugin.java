/*
 * Registers a VCF file importer and a VCF file exporter with the host plugin framework, along with
 * descriptive text and the API version range the plugin declares.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class VcfImportPlugin extends NordedexGeneiousPlugin {

     public String getName() {
         return "VCF Import";
     }

     public String getDescription() {
         return "Adds support for importing VCF files";
     }

     public String getHelp() {
         return "";
     }

     public String getVersion() {
         return "2026.1.4";
     }

     @Override
     public String getMinimumApiVersion() {
         // The minimum is given as a dotted string, while the maximum below is a bare integer.
         return "4.202614";
     }

     public int getMaximumApiVersion() {
         return 4;
     }

     public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer instance rather than reusing one.
        return new DocumentFileImporter[] {new VcfDocumentImporter()};
     }

     @Override
     public DocumentFileExporter[] getDocumentFileExporters() {
         return new DocumentFileExporter[] {new VcfDocumentExporter()};
      }

}

/*
 * Declares the plugin's name, description, version and supported API range, and supplies one
 * PirImporter as its only document file importer.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    @Override
     public String getDescription() {
         return "Provides PIR/NBRF import";
     }
 
     @Override
     public String getName() {
         return "PIR/NBRF importer";
     }
 
     @Override
     public String getVersion() {
         return "5.5.4";
     }
 
     /**
      * The maximum is a whole number while the minimum is a dotted string, so the two bounds use
      * different forms.
      */
     @Override
     public int getMaximumApiVersion() {
         return 4;
     }
 
     @Override
     public String getMinimumApiVersion() {
         return "4.54";
     }
 
     @Override
     public DocumentFileImporter[] getDocumentFileImporters() {
         // Each call builds a new PirImporter instance.
         return new DocumentFileImporter[]{new PirImporter()};
     }
 }

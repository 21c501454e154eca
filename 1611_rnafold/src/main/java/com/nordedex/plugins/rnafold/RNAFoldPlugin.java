/*
 * Registers the RNAFold viewer with the host application. Besides fixed metadata strings, it
 * provides two RNAFoldViewerFactory instances, built with true and with false, that share the
 * plugin file and directory stored at initialize.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

public class RNAFoldPlugin extends GeneiousPlugin {
  File pluginFile;
  File pluginDirectory; 

  public String getName() {
    return "RNAFoldPlugin";
  }

  public String getHelp() {
    return "Calculates and displays Secondary Structure for RNA and primers using the <b>Vienna</b> tools";
  }

  public String getDescription() {
    return "Calculates secondary structure for RNA and primers";
  }

  public void initialize(File pluginFile, File pluginDirectory) {
    super.initialize(pluginFile, pluginDirectory);
    this.pluginFile = pluginFile;
    this.pluginDirectory = pluginDirectory;
  }

  public String getAuthors() {
    return "Nordedex";
  }

  public String getVersion() {
    return "5.4.6";
  }

  public String getMinimumApiVersion() {
    return "4.46";
  }

  public int getMaximumApiVersion() {
    return 4;
  }

  /**
   * Reads the fields set in initialize, so it must run after initialize or both factories receive
   * null files.
   */
  public DocumentViewerFactory[] getDocumentViewerFactories() {
    return new DocumentViewerFactory[] {
      new RNAFoldViewerFactory(true, pluginFile, pluginDirectory),
      new RNAFoldViewerFactory(false, pluginFile, pluginDirectory)
    };
  }
}

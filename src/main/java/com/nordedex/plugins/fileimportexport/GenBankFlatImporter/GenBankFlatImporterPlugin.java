/*
 * Registers the GenBank flat-file importer with the host plugin framework, reporting its name,
 * description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.GenBankFlatImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GenBankFlatImporterPlugin extends NordedexGeneiousPlugin
{	
	private final String formatName = "GenBank";
	
	public String getDescription()
	{
		return "Provides GenBank import";
	}

	public String getName()
	{
		return "GenBank importer";
	}

	public String getVersion()
	{
		return "3.0.6";
	}

	public int getMaximumApiVersion()
	{
		return 3;
	}
	public String getMinimumApiVersion() {
		return "3.2";
	}

	public DocumentFileImporter[] getDocumentFileImporters()
	{
		// Each call builds a new importer, and the returned array holds only that one.
		DocumentFileImporter[] importers = {new GenBankFlatDocumentImporter()};
		return importers;
	}
}

/*
 * Declares a plugin whose single contribution is one RSF document importer, plus the name,
 * description, version and API version bounds it reports.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {
	public String getName() {
		return "RSF importer";
	}

	public String getDescription() {
		return "Provides RSF import";
	}

	public String getVersion() {
		return "2027.0.2";
	}

	public int getMaximumApiVersion() {
		return 4;
	}

	public String getMinimumApiVersion() {
		return "4.202702";
	}

	@Override
	public DocumentFileImporter[] getDocumentFileImporters() {
		// Each call builds a new array holding a fresh importer instance.
		return new DocumentFileImporter[] {
			new RsfDocumentImporter()
		};
	}
}

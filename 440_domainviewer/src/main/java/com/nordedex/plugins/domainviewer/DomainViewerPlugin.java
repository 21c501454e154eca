/*
 * Returns fixed name, description, version and API-version bounds for the domain viewer plugin,
 * all as constant values.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class DomainViewerPlugin extends NordedexGeneiousPlugin {
	public String getName() {
		return "Domain Viewer";
	}

	public String getDescription() {
		return "Incorporates specialized viewers for domain, domain sequence and clan documents";
	}

	public String getVersion() {
		return "8.0.5";
	}

	@Override
	public int getMaximumApiVersion() {
		return 4;
	}

	/**
	 * The minimum is returned as a dotted string, while the maximum above is a plain int.
	 */
	@Override
	public String getMinimumApiVersion() {
		return "4.805";
	}

}

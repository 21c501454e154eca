/*
 * An import exception whose message says that a given importer, or exporter, is only available in
 * the License.proVersionSuffix version of the running application. ImportFailure.throwCombined
 * rethrows this type as it is instead of folding it into a combined message.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;

public class ProOnlyException extends DocumentImportException {

	public ProOnlyException(DocumentFileImporter importer) {
		super("The " + importer.getFileTypeDescription() + " importer is only available in the "
				+ License.proVersionSuffix() + " version of " + ApplicationInfo.getApplicationName() + ".");
	}
	public ProOnlyException(DocumentFileExporter exporter) {
		super("The " + exporter.getFileTypeDescription() + " exporter is only available in the "
				+ License.proVersionSuffix() + " version of " + ApplicationInfo.getApplicationName() + ".");
	}
}

/*
 * Adapts an NcbiFilteredSaxHandler to the element callback of FilteredSaxHandler, which cannot
 * throw checked exceptions. Database and IO errors from handleChild are stored instead of thrown.
 * rethrowErrors raises them once parsing is done, database error first. A later error of the same
 * kind replaces an earlier one.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;

import java.io.IOException;

import org.jdom.Element;

public class ElementCollector implements FilteredSaxHandler.ElementHandler {
	private DatabaseServiceException databaseError;
	private IOException ioError;
	private final NcbiFilteredSaxHandler handler;

	public ElementCollector(NcbiFilteredSaxHandler handler) {
		this.handler = handler;
	}

	public void handleElement(Element element) {
		try {
			handler.handleChild(element);
		} catch (DatabaseServiceException e1) {
			databaseError = e1;
		} catch (IOException e1) {
			ioError = e1;
		}
	}

	public void rethrowErrors() throws DatabaseServiceException, IOException {
		if (databaseError != null) {
			throw databaseError;
		} else if (ioError != null) {
			throw ioError;
		}
	}
}

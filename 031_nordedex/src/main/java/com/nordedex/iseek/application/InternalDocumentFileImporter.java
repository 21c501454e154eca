/*
 * Extends DocumentFileImporter with an abstract batch method that imports a list of files into a
 * repository, with a callback, options and a progress listener.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.repository.Repository;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.util.List;

import jebl.util.ProgressListener;

public abstract class InternalDocumentFileImporter extends DocumentFileImporter {

    public abstract void importFiles(List files, Repository repository,
                                     ImportCallback callback, List options, ProgressListener progressListener);
}

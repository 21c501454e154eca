/*
 * Declares an empty public class in the MEGA importer package.
 */
package com.nordedex.plugins.fileimportexport.Mega;

public class MegaDocumentImporter$1 {}

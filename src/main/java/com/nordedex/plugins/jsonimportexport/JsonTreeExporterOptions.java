/*
 * Tree export options, identical to the alignment exporter options.
 */
package com.nordedex.plugins.jsonimportexport;

public class JsonTreeExporterOptions extends JsonAlignmentExporterOptions {
}

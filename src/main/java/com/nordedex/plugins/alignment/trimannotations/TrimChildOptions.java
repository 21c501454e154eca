/*
 * Base for trim option panels that supply a description string.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

abstract class TrimChildOptions extends Options {

    abstract String getDescription();
}

/*
 * Base for trim option groups that can each summarize their setting.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

abstract class TrimChildOptions extends Options {
    abstract String describe();
}

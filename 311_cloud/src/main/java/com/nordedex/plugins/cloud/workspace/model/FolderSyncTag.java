/*
 * Empty marker interface, visible only within this package.
 */
package com.nordedex.plugins.cloud.workspace.model;

interface FolderSyncTag {
}

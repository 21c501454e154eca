/*
 * Choices for handling existing data when upgrading: leave it unbacked, copy it first, or start a
 * new empty database.
 */
package com.nordedex.iseek.application;

enum BackupChoice {
    dontBackup,
    backup,
    newDatabase
}

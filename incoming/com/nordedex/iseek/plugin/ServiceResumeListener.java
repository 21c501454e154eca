package com.nordedex.iseek.plugin;

/**
 * Resumes the saved operations of each writable database service as it is added (see
 * {@link WritableServicesListener}).
 */
class ServiceResumeListener extends WritableServicesListener {
}

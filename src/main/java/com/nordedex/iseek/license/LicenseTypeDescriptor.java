package com.nordedex.iseek.license;

/**
 * The type of a licence given by a licence key.
 */
interface LicenseTypeDescriptor extends LicenseInfo, LicenseType {
}

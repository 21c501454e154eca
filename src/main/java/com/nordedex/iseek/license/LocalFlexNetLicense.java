package com.nordedex.iseek.license;

/**
 * A FlexNet licence activated on this computer (held in trusted storage), as opposed to one
 * checked out from a licence server.
 */
abstract class LocalFlexNetLicense extends VendorStringLicense {
}

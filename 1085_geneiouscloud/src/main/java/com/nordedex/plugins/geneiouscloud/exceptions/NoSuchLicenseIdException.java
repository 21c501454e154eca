/*
 * Empty LicensingException subclass; callers tell it apart by its type alone.
 */
package com.nordedex.plugins.geneiouscloud.exceptions;

public class NoSuchLicenseIdException extends LicensingException {
}

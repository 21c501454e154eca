/*
 * Licensing exception subtype that adds no message or state.
 */
package com.nordedex.plugins.geneiouscloud.activate.exceptions;

public class NoSuchLicenseIdException extends LicensingException {

}

/*
 * Empty LicensingException subclass; only its type carries any meaning.
 */
package com.nordedex.plugins.geneiouscloud.exceptions;

public class DecidedNotToForceException extends LicensingException {
}

package com.acs.smartcard;

/**
 * Stand-in (stubs/) for the ACS smart-card library for Android, which no registry serves: the
 * failure that {@link Reader} throws.
 */
public class ReaderException extends Exception {
	public ReaderException(String message) {
		super(message);
	}
}

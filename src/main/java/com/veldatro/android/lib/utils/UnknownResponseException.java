package com.veldatro.android.lib.utils;

/**
 * Thrown by HTTP for a status it has no own exception for; carries that status.
 */
public class UnknownResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public final int status;

	public UnknownResponseException(int status) {

		super("HTTP status " + status);
		this.status = status;
	}
}

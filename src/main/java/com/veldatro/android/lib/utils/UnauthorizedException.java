package com.veldatro.android.lib.utils;

/**
 * Thrown by HTTP when a response has status 401.
 */
public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;
}

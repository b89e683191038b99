/*
 * Checked exception that HTTP downloads throw when a server answers 500.
 */
package com.veldatro.android.lib.utils;

public class InternalServerException extends Exception {

	private static final long serialVersionUID = 1L;
}

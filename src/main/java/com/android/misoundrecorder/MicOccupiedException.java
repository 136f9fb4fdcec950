/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.android.misoundrecorder;

public class MicOccupiedException extends Exception{
	private static final long serialVersionUID = 1L;

	public MicOccupiedException(String msg) {
        super(msg);
      }
}

/*
 * Checked exception carrying only a message; ISRHClient throws it on failed queries.
 */
package edu.uwf.exception;

public class GenericXcp extends Exception {
	public GenericXcp(String msg) {
		super(msg);
	}
}

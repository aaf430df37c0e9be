/*
 * Declares a single method, mark, returning an int.
 */
package com.mivetor.kwb.exam;

public interface Markable {
	int mark();
}

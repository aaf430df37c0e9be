/*
 * Holds a file's name and path as two public strings.
 */
package com.mivetor.lead21.api.impl.read;

public class GFile {
	public String name;
	public String path;
}

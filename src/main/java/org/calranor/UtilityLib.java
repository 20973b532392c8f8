/*
 * Empty class with only a no-argument constructor, holding no state.
 */
package org.calranor;

public class UtilityLib
{
	public UtilityLib() {}
}

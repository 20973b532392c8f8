/*
 * Declares an empty public class with no fields or methods.
 */
package org.calranor;

public class FlashLib {
}

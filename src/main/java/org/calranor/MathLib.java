/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package org.calranor;

public class MathLib
{
    public MathLib()
    {

    }

}

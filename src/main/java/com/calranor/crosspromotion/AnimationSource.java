package com.calranor.crosspromotion;

/**
 * Source of an animation run by a CustomAnimator: gives the alignment the view slides from.
 */
public interface AnimationSource
{
    int getAlignment();

    void animationDidFinishReversed(boolean finished);
}

/*
 * Page transition animations, looked up by name regardless of case, each paired with the animation
 * that runs in the opposite direction.
 */
package com.quatevia.sharkfest.enums;

import java.util.Locale;

public enum PageAnimation
{
    CurlUp,
    CurlDown,
    Fade,
    FlipUp,
    FlipDown,
    FlipLeft,
    FlipRight,
    PushUp,
    PushDown,
    PushLeft,
    PushRight,
    SlideLeft,
    SlideRight,
    SlideUp,
    SlideDown;

    /**
     * Compares names lower-cased under Locale.UK, so "curlup" and "CURLUP" both give CurlUp.
     * Returns null when nothing matches, and a null val throws.
     */
    public static PageAnimation getEnum(final String val) {
        for (final PageAnimation e : values()) {
            if (e.toString().toLowerCase(Locale.UK).equals(val.toLowerCase(Locale.UK))) {
                return e;
            }
        }
        return null;
    }
    
    /**
     * Maps each direction to its opposite within the same family (Curl, Flip, Push or Slide),
     * swapping Up with Down and Left with Right. Every constant has a branch, so null comes back
     * only for null input.
     */
    public static PageAnimation getReverseAnimation(final PageAnimation val) {
        PageAnimation e = null; 
        if(val != null) {
            if(val.equals(PageAnimation.CurlUp)) {
                e = PageAnimation.CurlDown;
            }
            else if(val.equals(PageAnimation.CurlDown)) {
                e = PageAnimation.CurlUp;
            }
            else if(val.equals(PageAnimation.Fade)) {
                // Fade has no direction, so it is its own reverse.
                e = PageAnimation.Fade;
            }
            else if(val.equals(PageAnimation.FlipUp)) {
                e = PageAnimation.FlipDown;
            }
            else if(val.equals(PageAnimation.FlipDown)) {
                e = PageAnimation.FlipUp;
            }
            else if(val.equals(PageAnimation.FlipLeft)) {
                e = PageAnimation.FlipRight;
            }
            else if(val.equals(PageAnimation.FlipRight)) {
                e = PageAnimation.FlipLeft;
            }
            else if(val.equals(PageAnimation.PushUp)) {
                e = PageAnimation.PushDown;
            }
            else if(val.equals(PageAnimation.PushDown)) {
                e = PageAnimation.PushUp;
            }
            else if(val.equals(PageAnimation.PushLeft)) {
                e = PageAnimation.PushRight;
            }
            else if(val.equals(PageAnimation.PushRight)) {
                e = PageAnimation.PushLeft;
            }
            else if(val.equals(PageAnimation.SlideDown)) {
                e = PageAnimation.SlideUp;
            }
            else if(val.equals(PageAnimation.SlideUp)) {
                e = PageAnimation.SlideDown;
            }
            else if(val.equals(PageAnimation.SlideLeft)) {
                e = PageAnimation.SlideRight;
            }
            else if(val.equals(PageAnimation.SlideRight)) {
                e = PageAnimation.SlideLeft;
            }
        }
        return e;
    }
}

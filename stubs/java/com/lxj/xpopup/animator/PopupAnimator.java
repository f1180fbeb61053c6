/*
 * Stand-in for XPopup's PopupAnimator (not served by a registry here): a popup's show and dismiss
 * animation; the stand-in shows popups without one.
 */
package com.lxj.xpopup.animator;

public abstract class PopupAnimator {
    public abstract void initAnimator();

    public abstract void animateShow();

    public abstract void animateDismiss();
}

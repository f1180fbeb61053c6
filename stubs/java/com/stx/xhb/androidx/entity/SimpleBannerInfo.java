/*
 * Stand-in for XBanner's SimpleBannerInfo (com.stx.xhb.androidx, not served by a registry here):
 * one page of a banner, whose picture is getXBannerUrl.
 */
package com.stx.xhb.androidx.entity;

public abstract class SimpleBannerInfo {
    public abstract Object getXBannerUrl();
}

/*
 * Stand-in for AMap's AMapException (the AMap search SDK is not served by a registry here): the
 * search result codes.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}

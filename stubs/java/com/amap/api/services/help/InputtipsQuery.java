/*
 * Stand-in for AMap's InputtipsQuery (not served by a registry here).
 */
package com.amap.api.services.help;

public class InputtipsQuery {
    final String keyword;
    private boolean cityLimit;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
    }

    public boolean getCityLimit() { return cityLimit; }
    public void setCityLimit(boolean cityLimit) { this.cityLimit = cityLimit; }
}

/*
 * LitePal-persisted search entry: a keyword stored with its search type.
 */
package com.bradavia.bbl.bean

import org.litepal.crud.LitePalSupport

class SearchHistory: LitePalSupport() {
    var searchType = ""
    var keyword = ""
}

/*
 * Stand-in for LitePal's older DataSupport entry (not served by a registry here).
 */
package org.litepal.crud;

import java.util.List;
import org.litepal.LitePal;

public class DataSupport extends LitePalSupport {
    public static <T> List<T> findAll(Class<T> c) {
        return LitePal.findAll(c);
    }
}

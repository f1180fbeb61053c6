/*
 * Stand-in for PickerView's OnTimeSelectListener (com.bigkoo.pickerview, not served by a registry
 * here): the date the user picked.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;
import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}

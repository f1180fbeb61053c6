/*
 * Stand-in for XPopup's AttachListPopupView (not served by a registry here): a list of texts under
 * the view it is attached to; a tap on a row reports it and closes the popup.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class AttachListPopupView extends AttachPopupView {
    public AttachListPopupView(Context context, String[] texts, OnSelectListener listener) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < texts.length; i++) {
            TextView row = new TextView(context);
            row.setText(texts[i]);
            row.setTextColor(Color.DKGRAY);
            row.setPadding(32, 24, 32, 24);
            final int position = i;
            row.setOnClickListener(v -> {
                if (listener != null) listener.onSelect(position, texts[position]);
                dismiss();
            });
            list.addView(row);
        }
        addView(list);
    }
}

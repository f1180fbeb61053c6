package app.bar;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * One abstract method, so a lambda can implement it.
 */
public interface LayoutBinder {
	void bind(final ViewGroup root, final TextView cancel, final Button submit);
}

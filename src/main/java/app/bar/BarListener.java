/*
 * Two callbacks that receive the Bar-typed object; the change callback also receives an int view
 * id.
 */
package app.bar;

public interface BarListener<Bar> {
	public void onBarSelected(Bar picker);

	public void onBarChanged(Bar picker, int viewId);
}

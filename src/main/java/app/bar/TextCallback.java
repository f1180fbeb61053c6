package app.bar;

/**
 * One abstract method, so a lambda can implement it.
 */
public interface TextCallback {
	public void receive(CharSequence text);
}

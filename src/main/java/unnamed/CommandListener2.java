/*
 * Callback through which a widget reports a command, with optional data and a number, to its
 * handler.
 */
package unnamed;

public interface CommandListener2
{
	public void commandAction2(Widget component, int command, Object data, int value);
}

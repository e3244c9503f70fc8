/**
 * Plain holder of a script variable: its name and its value.
 */
public class ScriptVar {
	public String name;

	public int value;

}

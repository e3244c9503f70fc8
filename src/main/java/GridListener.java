/**
 * Receives the events a GridMenu fires: source is the grid, action and item say what happened.
 */
public interface GridListener {
	public void onAction(Object source, int action, int item);
}

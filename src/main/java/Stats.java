/**
 * Plain holder of public fields. flags, mode and state start at zero.
 */
public class Stats {
	public int attack;

	public int defense;

	public int speed;

	public int range;

	public int cost;

	public int level;

	public int count;

	public int value;

	public byte kind;

	public int flags = 0;

	public byte mode = 0;

	public byte state = 0;

}

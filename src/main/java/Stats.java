/**
 * Plain holder of one part of a SpriteEffect: position, speed, acceleration, life and frame.
 * frame, flippedX and flippedY start at zero.
 */
public class Stats {
	public int x;

	public int y;

	public int speedX;

	public int speedY;

	public int accelX;

	public int accelY;

	public int life;

	public int value;

	public byte ticksPerFrame;

	public int frame = 0;

	public byte flippedX = 0;

	public byte flippedY = 0;

}

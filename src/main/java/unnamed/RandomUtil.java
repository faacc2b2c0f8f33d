package unnamed;

import java.util.Random;

public final class RandomUtil
{
	private static final Random random = new Random();

	/**
	 * A whole number from min to max, both included.
	 */
	public static int randomInt(int min, int max)
	{
		// Clearing the sign bit keeps the remainder non-negative; max must not be below min.
		return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
	}
}

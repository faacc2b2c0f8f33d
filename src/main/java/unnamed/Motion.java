/*
 * Moves an item toward a target point by one step per update() call and can add a shake jitter on
 * top. Each axis steps by its speed plus an acceleration that grows every step, and both values
 * reset to zero on arrival. Targets and positions are shifted by a fixed margin and kept inside
 * the min bound and the max bound minus the item size. getX and getY add the shake offset to the
 * position, so update should run once per frame before they are read.
 */
package unnamed;

public final class Motion
{
	public int itemWidth;
	public int itemHeight;

	private int speedX;
	private int speedY;

	private int accelX;
	private int accelY;

	private int targetX;
	private int targetY;

	/**
	 * Acceleration wraps back to 0 when it reaches this value, so step size grows and then drops
	 * instead of growing without bound.
	 */
	private int periodX = 30;
	private int periodY = 30;

	private int posX;
	private int posY;

	private int marginX;
	private int marginY;

	public int minX;
	public int maxX;

	public int minY;
	public int maxY;

	public boolean shaking = false;

	private int shakeTime;
	private int shakeIndex;

	public static int counter = 0;

	private int shakeStep = 2;

	private byte shakeOffsetX;
	private byte shakeOffsetY;
	/**
	 * Each row is an (x, y) shake step chosen by the index passed to shake().
	 */
	private int[][] shakeTable = new int[][]
			{
					new int[]
							{0, shakeStep},
					new int[]
							{shakeStep, 0},
					new int[]
							{shakeStep, -shakeStep}
			};

	/**
	 * The target is set instantly, so the item starts at (x - offsetX, y - offsetY) with no
	 * motion. Until setBounds is called, only the lower bounds of 0 apply.
	 */
	public Motion(final int x, final int y, final int width, final int height, final int offsetX, final int offsetY)
	{

		itemWidth = width;
		itemHeight = height;

		marginX = offsetX;
		marginY = offsetY;
		setBounds(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);

		setTargetX(x, 0, 0, true);
		setTargetY(y, 0, 0, true);
	}

	public final void setBounds(int minX, int minY, int maxX, int maxY)
	{
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}
	/**
	 * Stores x minus the margin, clamped into [minX, maxX - itemWidth]. If instant is set, the
	 * position jumps there too, clamped only at the low end. A speed and acceleration that sum to
	 * zero fall back to speed 4 and acceleration 1. For example, margin 10, bounds 0..240, width
	 * 40 and x 300 give a target of 290, clamped to 200.
	 */
	public final void setTargetX(final int x, final int speed, final int accel, final boolean instant)
	{
		targetX = x - marginX;
		speedX = Math.abs(speed);
		accelX = Math.abs(accel);
		if(instant)
		{
			posX = x - marginX;
			if(posX < minX)
			{
				posX = minX;
			}
		}

		if(targetX < minX)
		{
			targetX = minX;
		}
		else if(targetX >= maxX - itemWidth)
		{
			targetX = maxX - itemWidth;
		}
		if(speed + accel == 0)
		{
			speedX = 4;
			accelX = 1;
		}
	}

	public final void setTargetY(final int y, final int speed, final int accel, final boolean instant)
	{
		targetY = y - marginY;
		speedY = Math.abs(speed);
		accelY = Math.abs(accel);
		if(instant)
		{
			posY = y - marginY;
			if(posY < minY)
			{
				posY = minY;
			}
		}

		if(targetY < minY)
		{
			targetY = minY;
		}
		else if(targetY >= maxY - itemHeight)
		{
			targetY = maxY - itemHeight;
		}
		if(speed + accel == 0)
		{
			speedY = 4;
			accelY = 1;
		}
	}

	/**
	 * Returns true only when both axes sit on their targets. For example, on X with pos 0, target
	 * 20, speed 4 and accel 1, steps of 5, 6 and 7 reach 18. The next step of 8 overshoots to 26
	 * and is snapped back to 20.
	 */
	public final boolean update()
	{
		boolean arrivedX = false;
		if(posX < targetX)
		{
			posX += speedX + accelX;
			accelX = (accelX + 1) % periodX;

			if(posX > targetX)
			{
				posX = targetX;
				accelX = 0;

			}
		}
		else if(posX > targetX)
		{
			posX -= speedX + accelX;
			accelX = (accelX + 1) % periodX;

			if(posX < targetX)
			{
				posX = targetX;
				accelX = 0;
				speedX = 0;
			}
		}
		else
		{
			posX = targetX;
			accelX = 0;
			speedX = 0;
		}

		if(posX <= minX)
		{
			posX = minX;
		}
		else if(posX >= maxX - itemWidth)
		{
			posX = maxX - itemWidth;
		}
		// Arrival zeroes speed and acceleration, so moving again needs a new setTargetX call.
		if(posX == targetX)
		{
			arrivedX = true;

			accelX = 0;
			speedX = 0;
		}

		boolean arrivedY = false;

		if(posY < targetY)
		{
			posY += speedY + accelY;
			accelY = (accelY + 1) % periodY;

			if(posY > targetY)
			{
				posY = targetY;
				accelY = 0;
			}
		}
		else if(posY > targetY)
		{
			posY -= speedY + accelY;
			accelY = (accelY + 1) % periodY;

			if(posY < targetY)
			{
				posY = targetY;
				accelY = 0;
				speedY = 0;
			}
		}
		else
		{
			posY = targetY;
			accelY = 0;
			speedY = 0;
		}
		if(posY <= minY)
		{
			posY = minY;
		}
		else if(posY >= maxY - itemHeight)
		{
			posY = maxY - itemHeight;
		}
		if(posY == targetY)
		{
			arrivedY = true;
			accelY = 0;
			speedY = 0;
		}



		// Offsets alternate sign each tick, so the item jitters around its position; shake ends
		// once the counter drops below zero, and the offsets go back to zero.
		if(shaking)
		{
			shakeTime--;
			shakeOffsetX += shakeTime % 2 == 0 ? shakeTable[shakeIndex][0] : -shakeTable[shakeIndex][0];
			shakeOffsetY += shakeTime % 2 == 0 ? shakeTable[shakeIndex][1] : -shakeTable[shakeIndex][1];
			if(shakeTime < 0)
			{
				stopShake();
			}
		}
		return arrivedX && arrivedY;
	}

	public final int getX()
	{
		return posX + shakeOffsetX;
	}

	public final int getY()
	{
		return posY + shakeOffsetY;
	}

	/**
	 * Index must be a row of shakeTable, 0 to 2. Offsets keep adding onto their current values.
	 */
	public final void shake(final int time, final int index)
	{
		shaking = true;
		shakeTime = time;
		shakeIndex = index;
	}
	public final void stopShake()
	{
		shaking = false;
		shakeTime = 0;
		shakeOffsetY = 0;
		shakeOffsetX = 0;
	}


}

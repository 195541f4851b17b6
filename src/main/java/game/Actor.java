package game;

public class Actor extends GameObject {

	public int animData;
	public int waitTicks;
	public int animState;
	public boolean mirrored;
	public int[] screenRect;

	public int speedX;
	public int speedY;
	public int accelX;
	public int accelY;
    public static int dataIndex;

	/** Resets all state to default values. */
	public void reset() {
		animData = 0;
		animState = 0;
		waitTicks = 0;
		posX = 0;
		posY = 0;
		speedX = 0;
		speedY = 0;
		accelX = 0;
		accelY = 0;
		screenRect = null;
		mirrored = false;
		pc = 0;
		scriptBase = 0;
		// The low byte matches the 0x15 that setAnim sets.
		flags = 0x60015;
	}

	/** Draws the current frame sprite to the screen at scaled position. */
	public void draw() {
		if ((flags & 16) == 0) {
			return;
		}

		// Positions carry 7 fraction bits and scale 11:8 to pixels, so 22528 units (one 176-unit
		// cell) give 128 pixels.
		int drawX = ((posX - viewX) << 3) / 11 >> 7;
		drawX += drawOffsetX;

		int drawY = ((posY - viewY) << 3) / 11 >> 7;
		drawY += drawOffsetY;

		int frame = ((flags >>> 16) & 255);
		sprite.drawFlipped((animState >>> 8) & 255, drawX, drawY,
				mirrored, frame);
	}

	/** Returns the byte at index i from a packed short array. */
	public int getPackedByte(int i) {
		// Even i takes the low byte and odd i the high byte; i = 3 reads the high byte of
		// scratchShorts[dataIndex + 1].
		int data = scratchShorts[dataIndex + (i >> 1)];
		return ((i & 1) == 0) ? (data & 0xFF) : (data >>> 8 & 0xFF);
	}

	/** Advances kinematics and animates if flags indicate. */
	public void update() {
		if ((flags & 4) != 0) {
			int frameIdx = (animState >>> 16) & 0xFF;
			int ticksLeft = animState >>> 24;

			// animState holds ticks left in bits 24-31, frame index in 16-23, tile id in 8-15, and
			// in 0-7 the frame duration used when step is 0.
			dataIndex = animData & 0xFFFF;
			if (ticksLeft == 0) {
				int step = animData >>> 16;
				// Byte 0 is the frame count; with step 1 each frame uses two bytes, tile then
				// ticks.
				int maxFrames = (scratchShorts[dataIndex] & 0xFF) >> step;

				if (frameIdx == maxFrames) {
					frameIdx = 1;
				} else {
					frameIdx++;
				}
				animState &= ~0x00FF0000;
				animState |= frameIdx << 16;

				int tileId = 0;
				switch (step) {
				case 0:
					ticksLeft = animState & 0xFF;
					tileId = getPackedByte(frameIdx);
					break;
				case 1:
					tileId = getPackedByte((frameIdx << 1) - 1);
					ticksLeft = getPackedByte(frameIdx << 1);
					break;
				default:
					break;
				}

				byte[] frameEntry = sprite.frameData[tileId];
				sprite.cellHeight = frameEntry[2];
				sprite.cellWidth = frameEntry[3];

				animState &= ~0xFF00;
				animState |= tileId << 8;
			}
			// A frame duration of 0 wraps to 255 ticks here.
			ticksLeft--;
			animState &= 0x00FFFFFF;
			animState |= ticksLeft << 24;
		}

		if ((flags & 2) != 0) {
			speedX += accelX;
			speedY += accelY;
			posX += mirrored ? -speedX : speedX;
			posY += speedY;
		}
	}

	/** Switches to the given animation entry and resets the motion state. */
	public void setAnim(int index, boolean force) {
		if (((flags >>> 8) & 0xFF) == index && !force) {
			return;
		}
		pc = scratchShorts[scriptBase + index];
		accelY = 0;
		accelX = 0;
		speedY = 0;
		speedX = 0;
		flags &= ~0xFF00;
		flags |= 0x15 | (index << 8);
		animState &= 0x0000FFFF;
		waitTicks = 0;
	}

	/** Sets the bytecode position to the script entry at the given offset. */
	public void setFrame(int offset) {
		pc = scratchShorts[scriptBase + offset];
		flags &= ~0xFF00;
		flags |= offset << 8;
		waitTicks = 0;
	}
}

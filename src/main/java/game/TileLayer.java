package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer extends GameObject {

	public byte[] cells;
	public byte cellMask;
	public int offset;
	public int transparentIndex;
	public int cols;
	public int rows;
	public static boolean showImage = false;
	public static Image backImage;
	public static int imageOffsetX;
	public static int imageOffsetY;

	/** Resets all state including sprite and cell data. */
	public void clear() {
		// A mask of -1 keeps all eight bits of each cell.
		cellMask = -1;
		sprite = null;
		cells = null;
		offset = 0;
		transparentIndex = 0;
		flags = 0x11;
		rows = 0;
		cols = 0;
		posY = 0;
		posX = 0;
		pc = 0;
		scriptBase = 0;
	}

	/** Allocates a blank cell array of cols*rows size. */
	public void allocate(int c, int r) {
		cols = c;
		rows = r;
		cells = null;
		// The old array is dropped before collecting, so it can be reclaimed before the new one is
		// allocated.
		GameCanvas.collectGarbageThoroughly();
		cells = new byte[(cols * rows)];
		cellMask = -1;
	}

	/** Reads the layer's cell data from the data chunk named in the script. */
	public void loadTileSet(int idx) {
		ScriptVm.openChunk(scratchShorts[idx + 1]);
		ScriptVm.readFully(cells);
		ScriptVm.closeStream();
	}

	/** Renders the tile layer cells or backdrop image. */
	public void draw() {
		Graphics g = ScriptVm.graphics;
		if (showImage) {
			g.setClip(0, 0, 128, 128);
			g.drawImage(backImage, -imageOffsetX, -imageOffsetY, 0);
		} else {
			// Unlike Actor.draw there is no 8/11 scaling here; positions only lose their 7
			// fraction bits.
			int px = ((posX - viewX) >> 7) + drawOffsetX;
			int py = ((posY - viewY) >> 7) + drawOffsetY;
			int startXP = px;
			for (int r = 0; r < rows; r++) {
				px = startXP;
				for (int c = 0; c < cols; c++) {
					// Tiles sit side by side in one row of the sheet, so the source x is idx times
					// cellWidth.
					int idx = cells[(r * cols + c)] & cellMask;
					if (idx != transparentIndex) {
                        ScriptVm.directGraphics.drawPixels(sprite.pixels, 
                                true, (idx * sprite.cellWidth), sprite.width, px, py,
                                sprite.cellWidth, sprite.cellHeight, 0, 4444);
					}
					px += sprite.cellWidth;
				}
				py += sprite.cellHeight;
			}
			ScriptVm.graphics.setClip(0, 0, 128, 128);
		}
	}
}

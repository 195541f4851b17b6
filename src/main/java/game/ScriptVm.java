package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Bytecode interpreter with the shared resource stream and sound helpers.
 * Actor and layer context is passed to the interpreter as parameters.
 */
public class ScriptVm {

	public int scriptBase;
	public int pc;

	/** A 255-character entry fills 258 bytes, and a terminator follows. */
	public static byte[] strBuffer = new byte[259];
	public static int lastLength = 0;
	/** Asset register: set by sprite/tile commands, used by implicit assignment. */
	public static Sprite currentAsset;
	public static Graphics graphics;
	public static DirectGraphics directGraphics;

	/** Contents of the m.dat bytecode image. */
	public static short[] code;
	public static int dataSize;
	/** Names of scripts. */
	public static byte[][] nameTable;
	public static short[] nameIds;
	public static InputStream dataStream;

	/** VM scratch registers global across bytecode streams. */
	public static final short[] registers = new short[16];
	public static ScriptVm instance = new ScriptVm();

	public static int lastSound = -1;
	public static Sound[] sounds = new Sound[16];

    /** Linear search returning the first index with a matching value. */
	public final int indexOf(int value) {
		int idx = 0;
		// This searches only the 256 shorts after scriptBase; a missing value shuts the game down.
		while (idx < 256 && code[scriptBase + idx] != value) {
			idx++;
		}
		if (idx == 256) {
			GameCanvas.shutdown();
			return -1;
		}
		return idx;
	}

	/** Reads a length-prefixed string into strBuffer. Returns advanced index. */
	public static int readEntry(int idx) {
		lastLength = code[idx] & 0xFF;
		int len = lastLength;
		// An entry's first low byte is its length L, and the entry occupies (2 + L + (L & 1)) / 2
		// shorts, so L 3 gives 3. strBuffer[0] holds L and the text starts at index 1.
		len = 2 + len + (len & 1);
		int si = 0;
		while (si < len) {
			strBuffer[si + 0] = (byte) (code[idx] & 0xFF);
			strBuffer[si + 1] = (byte) ((code[idx] >> 8) & 0xFF);
			si += 2;
			idx++;
		}
		strBuffer[si] = 0;
		return idx;
	}

	/** Skips n length-prefixed entries. Returns index past them. */
	public static int skipEntries(int idx, int n) {
		while (n-- > 0) {
			lastLength = code[idx] & 0xFF;
			idx += (2 + lastLength + (lastLength & 1)) / 2;
		}
		// This reads the entry after the skipped ones and returns the index past it.
		return readEntry(idx);
	}

	/** Runs a script at relative entry point. */
	public final void runAt(int entry, Actor e) {
		// entry selects a slot in the table at scriptBase; that slot holds an absolute pc.
		pc = code[scriptBase + entry];
		if (e != null) {
			e.waitTicks = 0;
		}
		execute(e, null);
	}

	/** Runs a named script from its first entry. */
	public static void run(String name) {
		runNamed(0, name);
	}

	/** Runs a named script at an entry offset on the singleton instance. */
	public static void runNamed(int entry, String name) {
		instance.scriptBase = findNameId(name);
		instance.runAt(entry, null);
	}

	/**
	 * Sets the current script base and program counter from a named entry.
	 */
	public void selectScript(String name) {
		scriptBase = findNameId(name);
		pc = 0;
	}

	/** Finds a name table entry and returns its bytecode base offset. */
	public static int findNameId(String name) {
		// Entries are zero-terminated bytes compared with the name's chars cast to byte, and
		// both must end together. An unknown name gives base 0.
		for (int idx = 0; idx < nameTable.length; idx++) {
			byte[] entry = nameTable[idx];
			int ci;
			byte c;
			for (ci = 0; (c = entry[ci]) != 0; ci++) {
				if (ci == name.length() || c != (byte) name.charAt(ci)) {
					break;
				}
			}
			if (c == 0 && ci == name.length()) {
				return nameIds[idx] & 0xFFFF;
			}
		}
		return 0;
	}

	/** Opens the data chunk /data/m.<chunk>. */
	public static void openChunk(int chunk) {
        openResource("/data/m." + chunk);
	}

	/** Opens a resource by path and sets the current stream. */
	public static void openResource(String path) {
		dataStream = GameScene.midlet.getClass().getResourceAsStream(path);
	}

	/** Closes the current data stream. */
	public static void closeStream() {
		try {
			dataStream.close();
			dataStream = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/** Skip bytes in the data stream. */
	public static void skipBytes(int count) {
		try {
			dataStream.skip(count);
		} catch (Exception e) {
		}
	}

	/** Returns a single byte (0-255) or -1 on error. */
	public static int readUnsignedByte() {
		try {
			return dataStream.read() & 0xFF;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Reads an unsigned 16-bit little-endian value. */
	public static int readUnsignedShort() {
		try {
			return dataStream.read() | dataStream.read() << 8;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Reads a signed 16-bit short value. */
	public static short readShort() {
		return (short) readUnsignedShort();
	}

	/** Reads a little-endian 32-bit integer value. */
	public static int readInt() {
		try {
			return dataStream.read() | dataStream.read() << 8 | dataStream.read() << 16
					| dataStream.read() << 24;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Reads data into buffer. */
	public static void readFully(byte[] buffer) {
		try {
			new DataInputStream(dataStream).readFully(buffer);
		} catch (Exception e) {
		}
	}

	/** Reads data into buffer at offset for length bytes. */
	public static void readFullyAt(byte[] buffer, int offset, int length) {
		try {
			new DataInputStream(dataStream).readFully(buffer, offset, length);
		} catch (Exception e) {
		}
	}

	/** Loads the main script table from /data/m.dat. */
	public static void loadScriptData() {
		openResource("/data/m.dat");
		try {
			// The header holds the magic number, code count, name count, and one ignored int.
			if (readInt() != 1129532487) {
				GameCanvas.shutdown();
			}

			int codeCount = readInt();
			int nameCount = readInt();
			readInt();

			code = new short[codeCount];
			nameTable = new byte[nameCount][16];
			nameIds = new short[nameCount];
			// The size is 16 header bytes, 18 per name (16 name bytes and a 2-byte id) and 2 per
			// code short; 3 names and 100 shorts give 270.
			dataSize = 16 + nameCount * 18 + codeCount * 2;

			for (int i = 0; i < nameCount; i++) {
				dataStream.read(nameTable[i]);
				nameIds[i] = (short) readUnsignedShort();
			}
			for (int i = 0; i < codeCount; i++) {
				code[i] = (short) readUnsignedShort();
			}

			closeStream();
		} catch (Exception e) {
		}
	}

    /** Loads a sound from a data chunk, caching in the global sounds array. */
	public static void loadSound(int p) {
		int s = 0;
		while (s < 16 && sounds[s] != null) {
			s++;
		}
		if (s == 16) {
			return;
		}
		// -1 marks an unloaded sound; afterwards the entry holds its slot, which playSound reads.
		// +1 is the offset into chunk 0 and +2 the byte size.
		if (code[p] == -1) {
			code[p] = (short) s;
			short size = code[p + 2];
			short offset = code[p + 1];
			byte[] data = new byte[size];
			openChunk(0);
			skipBytes(offset);
			readFully(data);
			closeStream();
			try {
				sounds[s] = new Sound(data, 1);
			} catch (Exception e) {
			}
		}
	}

	/** Plays the sound whose slot is stored at code[pc]. */
	public static void playSound(int pc, int loops) {
		int id = code[pc];
		playSample(id, loops);
	}

	/** Plays a sample directly by index when sound is enabled. */
	public static void playSample(int id, int loops) {
		// settings[0] of 0 mutes sound; a negative id is a sound that was never loaded.
		if (GameCanvas.settings[0] == 0 || id < 0 || sounds[id] == null) {
			return;
		}
		try {
			sounds[id].play(loops);
		} catch (Exception e) {
		}
	}

	/** Stops a sound by id. */
	public static void stopSound(int id) {
		try {
			sounds[id].stop();
		} catch (Exception e) {
		}
	}

	/** Stops all playing sounds. */
	public static void stopAllSounds() {
		for (int i = 0; i < 16; i++) {
			stopSound(i);
		}
	}

	/** Bytecode interpreter. Runs until a wait or stop instruction. */
	public void execute(Actor actor, TileLayer layer) {
		// A pc below 1 means stopped: opcode 19 sub 1 sets -1, and selectScript and reset set 0.
		if (pc < 1) {
			return;
		}
		if (actor != null && (actor.waitTicks > 0)) {
			actor.waitTicks--;
			return;
		}
		while (true) {
			// The low byte is the opcode and the high byte its sub; args are read ahead even when
			// unused. Each case steps pc past its args and the shared pc++ passes the header, so
			// jumps store target - 1.
			short hdr = code[pc];
			int op = hdr & 0xFF;
			int sub = hdr >> 8 & 0xFF;
			short arg1 = code[pc + 1];
			short arg2 = code[pc + 2];
			switch (op) {
			// Layer opcodes need a layer, and the actor opcodes below need a non-null actor.
			case 2:
				pc++;
				switch (sub) {
				case 3: {
					layer.offset = arg1;
					break;
				}
				case 0: {
					layer.loadTileSet(arg1);
					break;
				}
				case 1: {
					pc++;
					layer.allocate(arg1, arg2);
					break;
				}
				case 4: {
					layer.cellMask = (byte) arg1;
					break;
				}
				case 2: {
					layer.draw();
					break;
				}
				}
				break;
			case 9: {
				// This replaces the frame byte that Actor.draw reads.
				actor.flags = (actor.flags & ~0x00FF0000) | (sub << 16);
				break;
			}
			case 18: {
				pc = arg1 - 1;
				break;
			}
			case 21: {
				int adv = GameScene.spawnAllowed(this, sub, arg1, arg2);
				pc += adv;
				break;
			}
			case 22: {
				graphics.setColor(sub & 0xFF, arg1 & 0xFF, (arg1 >> 8) & 0xFF);
				pc++;
				break;
			}
			case 23: {
				switch (sub) {
				case 1: {
					TextRenderer.drawText(arg1, arg2, code[pc + 3], code[pc + 4]);
					pc += 4;
					break;
				}
				case 0: {
					graphics.fillRect(arg1, arg2, code[pc + 3], code[pc + 4]);
					pc += 4;
					break;
				}
				}
				break;
			}
			case 24: {
				pc++;
				switch (sub) {
				case 0: {
					TextRenderer.font = Sprite.getFrame(arg1);
					break;
				}
				case 2: {
					readEntry(arg1);
					TextRenderer.setByteText(strBuffer);
					break;
				}
				case 1: {
					TextRenderer.smallFont = Sprite.getFrame(arg1);
					break;
				}
				case 3: {
					TextRenderer.waveEnabled = true;
					// These subs take no argument; pc-- cancels the pc++ above.
					pc--;
					break;
				}
				case 4: {
					TextRenderer.waveEnabled = false;
					pc--;
					break;
				}
				}
				break;
			}
			case 3: {
				pc++;
				if (sub < 3) {
					Actor alloc = GameObject.allocSlot();
					GameObject.pushLastHandle();
					alloc.scriptBase = arg1;
					alloc.screenRect = new int[8];
					alloc.runAt(0, alloc);
					if (sub > 0) {
						int vpx, vpy;
						short vx = code[++pc];
						short vy = code[++pc];
						// 2816 is 22 << 7, one tile, so offsets are in tiles. Sub 2 makes them
						// relative to the spawning actor, with X mirrored along with it.
						vpx = vx * 2816;
						vpy = vy * 2816;
						alloc.runAt(1, alloc);
						if (sub == 2) {
							if (actor.mirrored) {
								vpx = -vpx;
							}
							alloc.mirrored = actor.mirrored;
							vpx += actor.posX;
							vpy += actor.posY;
						}
						alloc.posX = vpx;
						alloc.posY = vpy;
						alloc.screenRect[0] = vpx;
						alloc.screenRect[1] = vpy;
					}
				}
				break;
			}
			case 5: {
				actor.flags |= 1 << sub;
				break;
			}
			case 20: {
				// This is a jump table: registers[sub] picks one of the targets stored after the
				// header.
				pc = code[1 + pc + registers[sub]] - 1;
				break;
			}
			case 4: {
				pc++;
				// This nested interpreter has no actor or layer and returns at its first wait or
				// stop.
				ScriptVm nested = new ScriptVm();
				nested.scriptBase = arg1;
				nested.pc = code[arg1] & 0xFFFF;
				nested.execute(null, null);
				break;
			}
			case 6: {
				actor.flags &= ~(1 << sub);
				break;
			}
			case 1: {
				switch (sub) {
				case 0: {
					pc++;
					currentAsset = Sprite.loadFrameTable(arg1);
					break;
				}
				case 8: {
					Sprite.releaseFrame(arg1);
					pc++;
					break;
				}
				case 3: {
					Sprite.releaseStart = 0;
					Sprite.releaseAll();
					break;
				}
				case 1: {
					pc++;
					currentAsset = Sprite.loadPalettedFrame(arg1);
					break;
				}
				case 4: {
					Sprite.releaseStart = Sprite.cacheCount;
					break;
				}
				case 7: {
					Sprite.pool[arg1] = currentAsset;
					pc++;
					break;
				}
				case 5: {
					Sprite.getFrame(arg1).draw(arg2, code[pc + 3], 0);
					pc += 3;
					break;
				}
				case 6: {
					TileMap.tileSheet = currentAsset;
					TileMap.loadLevel(arg1);
					pc++;
					break;
				}
				case 2: {
					currentAsset = Sprite.loadPalettedFrame(arg1);
					currentAsset.setGrid(arg2 & 0xFF, arg2 >> 8);
					pc += 2;
					break;
				}
				}
				// Subs 0-2 load an asset, which is attached to the actor, or else to the layer.
				if (sub < 3) {
					if (actor != null) {
						actor.sprite = currentAsset;
					} else if (layer != null) {
						layer.sprite = currentAsset;
					}
				}
				break;
			}
			case 17: {
				int s;
				if (sub < 255) {
					s = sub;
				} else {
					// Sub 255 looks up the label arg1 in the 256-entry table instead of using sub
					// directly.
					s = indexOf(arg1);
					pc++;
				}
				pc = code[scriptBase + s] - 1;
				// The entry index goes into bits 8-15, as setFrame does.
				actor.flags = (actor.flags & ~0xFF00) | (s << 8);
				if (actor.screenRect != null) {
					actor.flags |= 0x80;
				}
				break;
			}
			case 8: {
				actor.animState &= ~0xFF;
				actor.animState |= sub;
				break;
			}
			case 25: {
				switch (sub) {
				case 0: {
					loadSound(arg1);
					break;
				}
				case 3: {
					stopAllSounds();
					lastSound = -1;
					pc--;
					break;
				}
				case 1: {
					playSound(arg1, 1);
					break;
				}
				case 2: {
					int id = code[arg1];
					// Looping play restarts only for a new sound, and it stops all others first.
					if (id != lastSound) {
						stopAllSounds();
						playSound(arg1, 0);
						lastSound = id;
					}
					break;
				}
				}
				pc++;
				break;
			}
			case 19: {
				switch (sub) {
				case 0: {
					pc++;
					// Sub 0 yields and resumes after this instruction, sub 1 ends the script, and
					// sub 2 frees the actor; all of them return.
					return;
				}
				case 1: {
					pc = -1;
					break;
				}
				case 2: {
					GameObject.removeHandle(actor);
					actor.reset();
					break;
				}
				}
				return;
			}
			case 10: {
				switch (sub) {
				case 0: {
					actor.mirrored = !actor.mirrored;
					break;
				}
				case 1: {
					actor.mirrored = true;
					break;
				}
				case 2: {
					actor.mirrored = false;
					break;
				}
				}
				break;
			}
			case 12: {
				// This tick counts as one, so sub 3 skips the next two calls and resumes on the
				// third; subs 0 and 1 don't wait.
				actor.waitTicks = sub - 1;
				pc++;
				return;
			}
			case 13: {
				pc++;
				if (actor.screenRect == null) {
					actor.screenRect = new int[8];
				}
				actor.screenRect[sub] = arg1;
				break;
			}
			case 14: {
				pc++;
				switch (sub) {
				case 4: {
					actor.accelY = arg1;
					break;
				}
				case 3: {
					actor.accelX = arg1;
					break;
				}
				case 2: {
					actor.speedY = arg1;
					break;
				}
				case 1: {
					actor.speedX = arg1;
					break;
				}
				case 0: {
					// This replaces the top byte of flags.
					actor.flags = (actor.flags & 0xFFFFFF) | (arg1 << 24);
					break;
				}
				}
				break;
			}
			case 15: {
				pc++;
				registers[sub] = arg1;
				break;
			}
			case 11: {
				// The high half selects the step mode read by Actor.update. Subs 2 and up clear
				// the flag bit with value 4, which stops animation there.
				actor.animData = (sub << 16);
				if (sub < 2) {
					actor.animData |= arg1;
					actor.animState &= 0xFFFF;
					pc++;
				} else {
					actor.flags &= ~4;
				}
				break;
			}
			}
			pc++;
		}
	}
}

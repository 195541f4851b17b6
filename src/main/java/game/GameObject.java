/*
 * Keeps a fixed pool of 128 actors and an ordered byte stack of handles that decides what runs and
 * what draws each frame. A handle is a slot index plus one, so 0 marks an empty entry, and the
 * value -127 marks the point where the tile world is drawn. createObject takes a free slot, pushes
 * its handle and starts its script. dispatchHandles walks the stack in order, running, updating
 * and drawing each enabled actor, and resetAll clears the pool, the tile layer and the stack.
 */
package game;

public abstract class GameObject extends ScriptVm {

    public static Actor[] slots;

    public Sprite sprite;

    public int posX;

    public int posY;

    /** Camera position that TileMap.renderWorld stores and the drawing subtracts. */
    public static int viewX;

    public static int viewY;

    /**
     * One past the highest slot handed out so far; collectInRange scans only up to here. resetAll
     * leaves it unchanged.
     */
    public static int slotCount;

    /**
     * Bit 32 marks a slot as in use, bit 1 lets dispatchHandles run the actor, and the top byte
     * holds its group.
     */
    public int flags;

    public static byte[] handleStack;

    public static int stackTop;

    /**
     * Handle of the most recent allocSlot result, which is its slot index plus one.
     */
    public static int lastHandle;

    public static int groupIndex;

    public static int progress;

    public static int drawOffsetX;

    public static int drawOffsetY;

    public static short[] scratchShorts;

    public static TileLayer[] layers;

    static {
        slots = new Actor[128];
        layers = new TileLayer[1];
        handleStack = new byte[128];
        for (int i = 0; i < 128; ++i) {
            slots[i] = new Actor();
        }

        for (int i = 0; i < 1; ++i) {
            layers[i] = new TileLayer();
        }
    }

    public static void resetCounters() {
        progress = 0;
        groupIndex = 0;
    }

    /**
     * The new actor's handle is pushed so that it is dispatched every frame. screenRect[0] and [1]
     * start as its position.
     */
    public static Actor createObject(String name, int x, int y) {
        Actor actor = allocSlot();
        pushLastHandle();
        actor.selectScript(name);
        actor.runAt(0, actor);
        actor.screenRect = new int[8];
        actor.posX = x;
        actor.posY = y;
        actor.screenRect[0] = x;
        actor.screenRect[1] = y;
        return actor;
    }

    /**
     * Takes the lowest slot without bit 32. Example: with slots 0 to 2 in use it returns slot 3
     * and sets lastHandle to 4, and slotCount becomes 4 if it was 3. Returns null and changes
     * nothing when all 128 slots are taken.
     */
    public static Actor allocSlot() {
        int slot;
        for (slot = 0; slot < 128 && (slots[slot].flags & 32) != 0; ++slot) {
        }

        if (slot == 128) {
            return null;
        } else {
            Actor actor = slots[slot];
            actor.reset();
            actor.flags |= 32;
            actor.screenRect = null;
            lastHandle = slot + 1;
            if (slot == slotCount) {
                ++slotCount;
            }

            return actor;
        }
    }

    // Counts (or collects into out) the actors whose group, stored in the top byte of flags, lies in [min, max].
    public static int collectInRange(Actor[] out, int min, int max) {
        int found = 0;

        for (int i = 0; i < slotCount; ++i) {
            Actor actor = slots[i];
            int group = actor.flags >>> 24;
            if (group >= min && group <= max) {
                if (out == null) {
                    ++found;
                } else {
                    // Stops once out is full, returning out.length.
                    if (found >= out.length) {
                        return found;
                    }

                    out[found++] = actor;
                }
            }
        }

        return found;
    }

    public static void resetAll() {
        int i;
        for (i = 0; i < 128; ++i) {
            slots[i].reset();
        }

        for (i = 0; i < 1; ++i) {
            layers[i].clear();
        }

        resetCounters();
        GameCanvas.collectGarbage();
        stackTop = 0;
    }

    public static void pushHandle(int handle) {
        handleStack[stackTop++] = (byte) handle;
    }

    public static void pushLastHandle() {
        handleStack[stackTop++] = (byte) lastHandle;
    }

    /**
     * Searches downward from the top for the actor's handle. If it is the top entry, that entry
     * and any zeroed entries below it are dropped by lowering stackTop. If it lies deeper, its
     * entry is only zeroed, which leaves a gap that dispatchHandles skips. Example: for the stack
     * 3, 0, 5, removing the actor in slot 4 clears the 5 and sets stackTop to 1. If the handle is
     * not found, nothing changes.
     */
    public static void removeHandle(Actor actor) {
        int top = stackTop - 1;
        if (handleStack[top] <= 0 || slots[handleStack[top] - 1] != actor) {
            do {
                int index = top--;
                if (index <= 0) {
                    return;
                }
            } while (handleStack[top] <= 0 || slots[handleStack[top] - 1] != actor);

            handleStack[top] = 0;
        } else {
            int last = top - 1;
            handleStack[top] = 0;

            // Drop emptied entries so the stack ends at the last live handle.
            for (; last >= 0 && handleStack[last] == 0; --last) {
            }

            stackTop = last + 1;
        }
    }

    /**
     * Stack order is the order of work: actors pushed before the -127 marker run and draw before
     * the world is drawn, and those pushed after it run and draw afterwards.
     */
    public static void dispatchHandles() {
        for (int i = 0; i < stackTop; ++i) {
            byte handle = handleStack[i];
            if (handle != 0) {
                Actor actor;
                if (handle > 0) {
                    actor = slots[handle - 1];
                    if ((actor.flags & 1) != 0) {
                        // Drawing comes last, so it reflects the script step and both updates of
                        // this frame.
                        actor.execute(actor, null);
                        actor.update();
                        GameScene.updateEntity(actor);
                        actor.draw();
                    }
                } else if (handle == -127) {
                    // Marker entry for drawing the world.
                    TileMap.renderWorld();
                }
            }
        }

        // Restores the full 128x128 clip in case a draw narrowed it.
        GameScene.graphics.setClip(0, 0, 128, 128);
    }
}

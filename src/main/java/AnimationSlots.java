/**
 * Runs up to 15 animated screen items, one per slot, each with a type, a current frame, a frame
 * timer and a row of widgets in GameCanvas. An add call claims a free slot, starts a SlotTimer of
 * type 50 plus the slot index when the item has several frames and its frame has a positive timer
 * code, and lays out that frame. updateAll later advances each slot whose timer type ViewStack
 * reports as pressed, jumping to a loop frame or dismissing the item when it runs past either end.
 * layoutItem rebuilds the slot's widgets from the Assets entries of a frame, reusing widgets of
 * the same kind, and then dispatch runs a per-type handler that fills in texts, input fields and
 * game screens. Per-slot flags are bits in short masks, and removal shifts later slots down so
 * slots stay packed at 0 to count minus 1.
 */
public final class AnimationSlots {
	
	/**
	 * Screen controller that the setup handlers read currentScreen from, drive through setState
	 * and hand the date fields to; set by init.
	 */
	public static Loader owner;
	/**
	 * Number of slots. Each mask keeps slot i in bit i, so 15 slots use bits 0 to 14 and every
	 * mask stays positive as a short.
	 */
	private static final int COUNT = 15;
	/**
	 * Capacity of each widget id list (textIds, fillIds, spriteIds), including the count kept in
	 * element 0.
	 */
	private static final int LAYER_COUNT = 76;
	/**
	 * Current frame of each slot, kept between 0 and frameCounts minus 1 by advanceFrame and
	 * setFrame.
	 */
	public static short[] frames;
	/**
	 * Frame total of each slot's type, read from Assets when the item is added. Items with a
	 * single frame never get a timer.
	 */
	public static short[] frameCounts;
	/**
	 * SlotTimer handle of each slot's running frame timer, or -10 when the slot has none.
	 */
	public static byte[] handles;
	/**
	 * Frame that advanceFrame jumps to when playback runs off either end, or -10 to dismiss the
	 * item instead.
	 */
	public static short[] loopFrames;
	/**
	 * Item type held by each slot, or -10 for a free slot. init and clearAll set all 15 entries to
	 * -10.
	 */
	public static byte[] types;
	/**
	 * Pixel offset added to every widget of the slot during layout. Index count can hold an offset
	 * that setPosition stored before the item was added.
	 */
	public static short[] offsetX;
	public static short[] offsetY;
	/**
	 * Frames moved per timer tick; addItem sets it to 1.
	 */
	public static byte[] frameSteps;
	/**
	 * Bit set while the slot plays its frames backwards.
	 */
	public static short reversedMask;
	/**
	 * Bit set while the slot is suspended; updateAll skips suspended slots.
	 */
	public static short suspendedMask;
	/**
	 * Bit set by dismiss once the slot ran past its end with no loop frame.
	 */
	public static short finishedMask;
	/**
	 * Bit set by addItem for each slot in use and cleared again on removal.
	 */
	public static short activeMask;
	/**
	 * Bit set while the slot has a running frame timer.
	 */
	public static short animatedMask;
	/**
	 * Bit that makes isEnabled return false for the slot.
	 */
	public static short lockedMask;
	/**
	 * Bit for slots that block canvas input: input is unblocked only once every flagged slot is
	 * suspended, dismissed or removed.
	 */
	public static short flaggedMask;
	/**
	 * Element 0 holds how many ids follow, and the ids themselves start at element 1. The getText,
	 * getFill and getSprite helpers add 1 to skip the count.
	 */
	private static byte[] textIds;
	private static byte[] spriteIds;
	private static byte[] fillIds;
	/**
	 * Number of slots in use. Slots stay packed at indexes 0 to count minus 1.
	 */
	public static int count;
	
	/**
	 * Must run before any other method, since it allocates every per-slot array and the three id
	 * lists. It also marks all slots free and zeroes the masks.
	 */
	public static void init(final Loader loader) {
		owner = loader;
		frames = new short[COUNT];
		frameCounts = new short[COUNT];
		handles = new byte[COUNT];
		loopFrames = new short[COUNT];
		types = new byte[COUNT];
		offsetX = new short[COUNT];
		offsetY = new short[COUNT];
		frameSteps = new byte[COUNT];
		textIds = new byte[LAYER_COUNT];
		spriteIds = new byte[LAYER_COUNT];
		fillIds = new byte[LAYER_COUNT];
		textIds[0] = 0;
		spriteIds[0] = 0;
		fillIds[0] = 0;
		lockedMask = flaggedMask = 0;
		finishedMask = activeMask = animatedMask = reversedMask = suspendedMask = 0;
		// -10 is the free-slot and no-timer marker that findSlot, addItem and the timer checks
		// test for.
		for (int i = 0; i < COUNT; i++) {
			types[i] = -10;
			handles[i] = -10;
		}
		count = 0;
	}
	
	/**
	 * The add overloads fill in defaults: frame 0, forward play, no lock and, in the first four,
	 * loop frame -10 so the item is dismissed after its last frame. Each returns the slot index,
	 * or -1 when all 15 slots are taken.
	 */
	public static final int add(final byte target) {
		return addItem(target, 0, -10, false, false);
	}
	
	public static final int add(final byte target, final int frame) {
		return addItem(target, frame, -10, false, false);
	}
	
	public static final int add(final byte target, final boolean lock) {
		return addItem(target, 0, -10, lock, false);
	}
	
	public static final int add(final byte target, final int frame, final boolean lock) {
		return addItem(target, frame, -10, lock, false);
	}
	
	public static final int add(final byte target, final int frame, final int loopFrame, final boolean lock) {
		return addItem(target, frame, loopFrame, lock, false);
	}
	
	/**
	 * Claims the first free slot. With packed slots that is index count, the same index where
	 * setPosition stores an offset for a type not yet added, so the first layout picks that offset
	 * up. Example: with 3 items in use the new one lands in slot 3 and its timer type is 53.
	 */
	private static int addItem(final byte target, final int frame, final int loopFrame, final boolean lock, final boolean reverse) {
		int i;
		// Scans for the first -10 type; i ends at COUNT when no slot is free.
		for (i = 0; i < COUNT && types[i] != -10; ++i) {}
		if (i >= COUNT) {
			return -1;
		}
		frameSteps[i] = 1;
		types[i] = target;
		frameCounts[i] = (short)Assets.frameCount(target);
		frames[i] = (short)frame;
		loopFrames[i] = (short)loopFrame;
		// Every public overload passes false for reverse, so new items start playing forward.
		if (!reverse) {
			reversedMask &= (short)(~(1 << i));
		}
		else {
			reversedMask |= (short)(1 << i);
		}
		// A reused slot can still carry suspended or finished bits from an earlier item, so both
		// are cleared here.
		suspendedMask &= (short)(~(1 << i));
		finishedMask &= (short)(~(1 << i));
		activeMask |= (short)(1 << i);
		// Single-frame items get no timer. A frame whose code is zero or negative also gets none,
		// so the item stays on that frame until something moves it.
		if (frameCounts[i] > 1) {
			// Locking blocks canvas input at once; setSuspended, dismiss and the removal methods
			// lift the block when no unsuspended flagged slot remains.
			if (lock) {
				flaggedMask |= (short)(1 << i);
				GameCanvas.setBlocked(true);
			}
			else {
				flaggedMask &= (short)(~(1 << i));
			}
			final short code;
			if ((code = readFrameCode(i, frame)) <= 0) {
				handles[i] = -10;
			}
			else {
				// The timer type is 50 plus the slot index; updateAll checks that type through
				// ViewStack.isPressed and removeSlot renames it when slots shift.
				handles[i] = (byte)SlotTimer.addSlot(code, 50 + i, false);
				SlotTimer.resumeSlot(handles[i]);
				animatedMask |= (short)(1 << i);
			}
		}
		else {
			handles[i] = -10;
		}
		// The counter is bumped before layout, because the layout helpers and setSuspended loop
		// over count.
		++AnimationSlots.count;
		layoutItem(i, frames[i]);
		return i;
	}
	
	/**
	 * Tests only the slot's lockedMask bit, with no range check on i.
	 */
	public static boolean isEnabled(final int i) {
		return (lockedMask & 1 << i) == 0;
	}
	
	/**
	 * A negative slot, such as the -10 that findSlot returns, is ignored. Suspending may pause the
	 * timer and lift the input block; resuming may unpause and reset the timer and restores the
	 * block for a flagged slot.
	 */
	public static void setSuspended(final int slot, final boolean suspended) {
		if (slot < 0) {
			return;
		}
		if (suspended) {
			suspendedMask |= (short)(1 << slot);
			final short code;
			// The timer test reads the code of frame 0, not of the current frame, and also needs a
			// live handle of 0 or more.
			if (frameCounts[slot] > 1 && (code = readFrameCode(slot, 0)) > 0 && handles[slot] >= 0) {
				SlotTimer.pauseSlot(handles[slot]);
				animatedMask &= (short)(~(1 << slot));
			}
			// Works out which flagged slots would still block input once this slot and every other
			// suspended slot are taken out. Example: slots 1 and 4 flagged, slot 4 already
			// suspended; suspending slot 1 leaves 0, so input is unblocked.
			short blockingMask = (short)(flaggedMask & ~(1 << slot));
			for (int j = 0; j < AnimationSlots.count; ++j) {
				if (j != slot && (suspendedMask & 1 << j) != 0x0) {
					blockingMask &= (short)(~(1 << j));
				}
			}
			if (blockingMask == 0) {
				GameCanvas.setBlocked(false);
			}
			// Marks 63 as pressed in ViewStack on every suspend, whether or not a timer was
			// paused.
			ViewStack.markPressed(63);
		}
		else {
			suspendedMask &= (short)(~(1 << slot));
			if (frameCounts[slot] > 1) {
				final short code;
				if ((code = readFrameCode(slot, 0)) > 0 && handles[slot] >= 0) {
					SlotTimer.unpauseSlot(handles[slot]);
					SlotTimer.resetSlot(handles[slot]);
					animatedMask |= (short)(1 << slot);
				}
				// Resuming a flagged slot blocks input again, even when an earlier suspend had
				// lifted the block.
				if ((flaggedMask & 1 << slot) != 0x0) {
					GameCanvas.setBlocked(true);
				}
			}
		}
	}
	
	/**
	 * Only sets the direction bit, which the next advanceFrame reads. A negative slot is ignored.
	 */
	public static void setForward(final int slot, final boolean forward) {
		if (slot < 0) {
			return;
		}
		if (forward) {
			reversedMask &= (short)(~(1 << slot));
		}
		else {
			reversedMask |= (short)(1 << slot);
		}
	}
	
	/**
	 * Takes a type, not a slot. A type that is not present counts as forward.
	 */
	public static boolean isForward(final int type) {
		final int slot;
		if ((slot = findSlot(type)) < 0) {
			return true;
		}
		return (reversedMask & 1 << slot) == 0x0;
	}
	
	/**
	 * Slot-index form used by the setup handlers, with no presence check.
	 */
	private static boolean isNotReversed(final int slot) {
		return (reversedMask & 1 << slot) == 0x0;
	}
	
	/**
	 * index is a zero-based position in the kind's id list. The list is rebuilt by each layoutItem
	 * call, so it only describes the slot that was laid out last.
	 */
	private static ScrollText getText(final int slot, final int index) {
		return (ScrollText)GameCanvas.widgets[slot][textIds[index + 1]];
	}
	
	private static FillWidget getFill(final int slot, final int index) {
		return (FillWidget)GameCanvas.widgets[slot][fillIds[index + 1]];
	}
	
	private static SpriteItem getSprite(final int slot, final int index) {
		return (SpriteItem)GameCanvas.widgets[slot][spriteIds[index + 1]];
	}
	
	/**
	 * Builds or reuses the slot's widgets for the given frame. A widget already at the same
	 * position with the same kind is kept and refreshed. Otherwise a fresh one replaces it, or is
	 * appended. The ids of kind 3, 4 and 5 widgets are recorded so the setup handlers can find
	 * them afterwards.
	 */
	private static void layoutItem(final int slot, final int frame) {
		// Each layout starts the three id lists empty, so when the loop ends they describe only
		// this slot and frame.
		textIds[0] = 0;
		spriteIds[0] = 0;
		fillIds[0] = 0;
		// Number of widget entries in this frame; entry k maps to widget position k in the slot's
		// row.
		final int countSteps = Assets.frameSize(types[slot], frame);
		int k;
		for (k = 0; k < countSteps; ++k) {
			// frameData[0] selects the widget kind through Assets.widgetKindFor.
			final int[] frameData = Assets.decodeEntry(types[slot], frame, k);
			Widget buildWidget;
			// Positions below the slot's current widget count still hold a widget from the
			// previous layout.
			if (k < GameCanvas.counts[slot]) {
				final Widget widget;
				if ((widget = GameCanvas.widgets[slot][k]).kind == Assets.widgetKindFor(frameData[0])) {
					// Bounds and clip are copied before applyWidget updates the widget, so the
					// area it covered before can still be marked dirty.
					final ClipRect oldBounds = widget.bounds.copy();
					final boolean hasClip = widget.hasClip;
					ClipRect oldClip = null;
					if (hasClip) {
						oldClip = widget.clip.copy();
					}
					final boolean matchesFrame;
					// The old area is marked dirty only when applyWidget reports a change and the
					// old bounds touch the 208 by 208 screen, and for a clipped widget only when
					// they also meet the old clip.
					if ((matchesFrame = Assets.applyWidget(widget, frameData)) && oldBounds.intersectsBounds(0, 0, 208, 208)) {
						if (!hasClip || oldBounds.intersects(oldClip)) {
							GameCanvas.addDirtyRegion(oldBounds, (short)slot, (short)75);
						}
					}
					buildWidget = widget;
					// The slot offset is added after the frame data has been applied; a zero
					// offset skips the translate.
					if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
						buildWidget.bounds.translate(getOffsetX(slot), getOffsetY(slot));
					}
					buildWidget.visible = true;
					if (matchesFrame) {
						buildWidget.repaint((byte)countSteps);
					}
				}
				else {
					// A widget of another kind at this position is replaced: a new one is built
					// from the entry and bound in place of the old one.
					buildWidget = Assets.buildWidget(frameData);
					if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
						buildWidget.bounds.translate(getOffsetX(slot), getOffsetY(slot));
					}
					GameCanvas.bindWidget(widget, buildWidget, false);
				}
			}
			else {
				// Positions past the old widget count are appended to the slot's row.
				buildWidget = Assets.buildWidget(frameData);
				if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
					buildWidget.bounds.translate(getOffsetX(slot), getOffsetY(slot));
				}
				GameCanvas.addWidget(slot, buildWidget);
			}
			// Records the widget's slotIndex by kind, 5 for text, 3 for sprites and 4 for fills,
			// matching the casts in getText, getSprite and getFill. Each list has room for 75 ids
			// after its count.
			switch (buildWidget.kind) {
				case 5: {
					textIds[++textIds[0]] = buildWidget.slotIndex;
					break;
				}
				case 3: {
					spriteIds[++spriteIds[0]] = buildWidget.slotIndex;
					break;
				}
				case 4: {
					fillIds[++fillIds[0]] = buildWidget.slotIndex;
					break;
				}
			}
		}
		// Sets the slot's widget count to the number of entries laid out. Example: 6 widgets from
		// the previous frame and 4 entries now give a count of 4.
		GameCanvas.setWidgetCount(k, slot);
		GameCanvas.compactLayer(slot);
		// The type's handler runs last, after the id lists are complete; a handler that calls
		// setFrame starts a new layout of the same slot from here.
		dispatch(slot, frame);
	}
	
	/**
	 * Returns the slot holding the type, or -10. The search stops at the first free slot, which is
	 * correct only while slots stay packed.
	 */
	public static int findSlot(final int type) {
		// Types are bytes, so an int type outside the byte range never matches and the search ends
		// at the first free slot or at COUNT.
		for (int i = 0; i < COUNT; ++i) {
			if (types[i] == type) {
				return i;
			}
			if (types[i] == -10) {
				return -10;
			}
		}
		return -10;
	}
	
	/**
	 * Negative slots return 0 instead of indexing the array.
	 */
	private static int getOffsetX(final int slot) {
		if (slot < 0) {
			return 0;
		}
		return offsetX[slot];
	}
	
	private static int getOffsetY(final int slot) {
		if (slot < 0) {
			return 0;
		}
		return offsetY[slot];
	}
	
	// Two-byte little-endian value from the frame table.
	private static short readFrameCode(final int slot, final int frame) {
		// Example: bytes 0x2C at position 0 and 0x01 at position 1 give 0x012C, which is 300. A
		// high byte of 0x80 or more makes the short negative, which every caller treats as no
		// timer.
		final byte type = types[slot];
		return (short)(((Assets.frameData[type][frame][1] & 0xFF) << 8) | (Assets.frameData[type][frame][0] & 0xFF));
	}
	
	public static short getFrame(final int type) {
		// The type must be present: the -10 from findSlot is used directly as an index.
		return frames[findSlot(type)];
	}
	
	/**
	 * Advances each used slot that is not suspended, has a timer, and whose timer type ViewStack
	 * reports as pressed.
	 */
	public static void updateAll() {
		for (int i = 0; i < AnimationSlots.count; ++i) {
			final int slot = i;
			if (i >= 0 && (suspendedMask & 1 << slot) == 0x0 && handles[slot] != -10 && ViewStack.isPressed(SlotTimer.getSlotType(handles[slot]))) {
				// The handle is cleared before advancing, so a slot whose advance dismisses it is
				// left with no timer.
				handles[slot] = -10;
				// -10 means advanceFrame dismissed the item; the slot then stays as dismiss left
				// it and is not laid out again.
				if (advanceFrame(slot) != -10) {
					// A locked item blocks input again on each new frame.
					if ((flaggedMask & 1 << slot) != 0x0) {
						GameCanvas.setBlocked(true);
					}
					final short code;
					// Each frame carries its own timer code; one of zero or less stops the
					// animation on this frame.
					if ((code = readFrameCode(slot, frames[slot])) > 0) {
						handles[slot] = (byte)SlotTimer.addSlot(code, 50 + slot, false);
						SlotTimer.resumeSlot(handles[slot]);
						animatedMask |= (short)(1 << slot);
					}
					else {
						handles[slot] = -10;
						animatedMask &= (short)(~(1 << slot));
					}
					// Laying out the new frame also runs the type's setup handler.
					layoutItem(slot, frames[slot]);
				}
			}
		}
	}
	
	/**
	 * Returns 0 after moving to the next frame, or -10 after dismissing the item. Example: 8
	 * frames, frame 7, step 1, forward gives 8, which is out of range, so the slot jumps to
	 * loopFrames or is dismissed; backwards, frame 0 gives -1 and is handled the same way.
	 */
	private static int advanceFrame(final int slot) {
		short frame;
		if ((reversedMask & 1 << slot) == 0x0) {
			frame = (short)(frames[slot] + frameSteps[slot]);
		}
		else {
			frame = (short)(frames[slot] - frameSteps[slot]);
		}
		if (frame >= frameCounts[slot] || frame < 0) {
			if (loopFrames[slot] == -10) {
				dismiss(types[slot]);
				return -10;
			}
			frame = loopFrames[slot];
		}
		frames[slot] = frame;
		return 0;
	}
	
	/**
	 * Tears down every slot: widgets are reset and dropped, timers stopped and all masks zeroed.
	 * reversedMask is left as it is, but addItem sets it again for each new slot. The screen is
	 * repainted whole even when no slot was left (after the loading screen).
	 */
	public static void clearAll() {
		// With no slots in use only the full repaint is requested.
		if (AnimationSlots.count <= 0) {
			GameCanvas.instance.setFullRepaint(true);
			return;
		}
		// Enabled widgets are released before their references are dropped.
		for (int i = 0; i < AnimationSlots.count; ++i) {
			for (int j = 0; j < GameCanvas.counts[i]; ++j) {
				if (GameCanvas.widgets[i][j] != null) {
					if (GameCanvas.widgets[i][j].enabled) {
						GameCanvas.widgets[i][j].release();
					}
					GameCanvas.widgets[i][j] = null;
				}
			}
			GameCanvas.counts[i] = 0;
		}
		for (int l = 0; l < AnimationSlots.count; ++l) {
			GameCanvas.compactLayer(l);
		}
		// All 15 types are reset, not just the first count, so findSlot and addItem see every slot
		// as free.
		for (int slot = 0; slot < COUNT; ++slot) {
			types[slot] = -10;
		}
		// Only slots with a live handle of 0 or more have a timer to stop.
		for (int slot = 0; slot < AnimationSlots.count; ++slot) {
			if (handles[slot] >= 0) {
				SlotTimer.stopSlot(handles[slot]);
				handles[slot] = -10;
			}
		}
		count = 0;
		lockedMask = 0;
		flaggedMask = 0;
		activeMask = (animatedMask = (finishedMask = (suspendedMask = 0)));
		// Offsets are cleared across the whole array, which also drops any offset that setPosition
		// stored at index count.
		for (int slot = 0; slot < offsetX.length; ++slot) {
			offsetX[slot] = 0;
			offsetY[slot] = 0;
		}
		GameCanvas.instance.setFullRepaint(true);
	}
	
	/**
	 * Drops the dropCount most recently added slots. Zero does nothing, and a dropCount of count
	 * or more clears everything. The canvas block is re-checked afterwards against the slots that
	 * remain.
	 */
	public static void removeLast(final int dropCount) {
		if (dropCount == 0) {
			return;
		}
		if (dropCount >= AnimationSlots.count) {
			clearAll();
			return;
		}
		// Walks the tail of the packed range. Example: count 5 and dropCount 2 clear slots 3 and 4
		// and leave count 3.
		for (int i = AnimationSlots.count - dropCount; i < AnimationSlots.count; ++i) {
			types[i] = -10;
			offsetX[i] = 0;
			offsetY[i] = 0;
			if (handles[i] >= 0) {
				SlotTimer.stopSlot(handles[i]);
			}
			activeMask &= (short)(~(1 << i));
			finishedMask &= (short)(~(1 << i));
			suspendedMask &= (short)(~(1 << i));
			lockedMask &= (short)(~(1 << i));
			flaggedMask &= (short)(~(1 << i));
			animatedMask &= (short)(~(1 << i));
			// The slot's layer is compacted and its widget count set to 0; the row array is not
			// replaced here, unlike in removeSlot.
			GameCanvas.compactLayer(i);
			GameCanvas.setWidgetCount(0, i);
		}
		count -= dropCount;
		// The block only needs checking again while input is blocked.
		if (!GameCanvas.inputBlocked) {
			return;
		}
		int blocking = 0;
		// Input stays blocked while any remaining slot is flagged and not suspended.
		for (int j = 0; j < AnimationSlots.count; ++j) {
			if ((flaggedMask & 1 << j) != 0x0 && (suspendedMask & 1 << j) == 0x0) {
				blocking = 1;
				break;
			}
		}
		if (blocking == 0) {
			GameCanvas.setBlocked(false);
		}
	}
	
	/**
	 * Removes the item of the given type and shifts every higher slot down by one to keep the slots
	 * packed. Any timer that moves has its type renamed to 50 + new index. A type that is not
	 * present does nothing.
	 */
	public static void removeSlot(final int type) {
		final int slot;
		// A type that findSlot cannot find returns at once.
		if ((slot = findSlot(type)) == COUNT || slot == -10) {
			return;
		}
		// The removed slot's timer is stopped before the shift, so only the timers of later slots
		// move down.
		if (handles[slot] >= 0) {
			SlotTimer.stopSlot(handles[slot]);
			handles[slot] = -10;
			animatedMask &= (short)(~(1 << slot));
		}
		GameCanvas.compactLayer(slot);
		GameCanvas.setWidgetCount(0, slot);
		if (slot < AnimationSlots.count - 1) {
			// Shifts every per-slot array down one place from slot up to count minus 2, keeping
			// slots packed. A moved timer gets type 50 + i so updateAll links it to its new slot.
			for (int i = slot; i < AnimationSlots.count - 1; ++i) {
				types[i] = types[i + 1];
				handles[i] = handles[i + 1];
				if (handles[i] >= 0) {
					SlotTimer.setSlotType(handles[i], (byte)(50 + i));
				}
				// Rows are moved by reference, so after the loop the last used row and the one
				// below it share one array; the fresh array assigned below separates them.
				GameCanvas.widgets[i] = GameCanvas.widgets[i + 1];
				GameCanvas.counts[i] = GameCanvas.counts[i + 1];
				frameSteps[i] = frameSteps[i + 1];
				frameCounts[i] = frameCounts[i + 1];
				frames[i] = frames[i + 1];
				loopFrames[i] = loopFrames[i + 1];
				offsetX[i] = offsetX[i + 1];
				offsetY[i] = offsetY[i + 1];
				// Copies all 75 kind entries of the row one by one.
				for (int j = 0; j < 75; ++j) {
					GameCanvas.kinds[i][j] = GameCanvas.kinds[i + 1][j];
				}
				GameCanvas.publishedWidgets[i] = GameCanvas.publishedWidgets[i + 1];
			}
		}
		else {
			// Removing the last used slot needs no shift; only its offsets are cleared here.
			offsetX[slot] = 0;
			offsetY[slot] = 0;
		}
		// Each mask drops the removed slot's bit: bits below slot stay and bits above move down
		// one. Example: binary 10110 with slot 2 gives 1010, so bit 4 moves to bit 3, bit 1 stays
		// and bit 2 is gone.
		activeMask = (short)((activeMask & ~((1 << slot + 1) - 1)) >> 1 | (activeMask & (1 << slot) - 1));
		animatedMask = (short)((animatedMask & ~((1 << slot + 1) - 1)) >> 1 | (animatedMask & (1 << slot) - 1));
		finishedMask = (short)((finishedMask & ~((1 << slot + 1) - 1)) >> 1 | (finishedMask & (1 << slot) - 1));
		reversedMask = (short)((reversedMask & ~((1 << slot + 1) - 1)) >> 1 | (reversedMask & (1 << slot) - 1));
		suspendedMask = (short)((suspendedMask & ~((1 << slot + 1) - 1)) >> 1 | (suspendedMask & (1 << slot) - 1));
		flaggedMask = (short)((flaggedMask & ~((1 << slot + 1) - 1)) >> 1 | (flaggedMask & (1 << slot) - 1));
		lockedMask = (short)((lockedMask & ~((1 << slot + 1) - 1)) >> 1 | (lockedMask & (1 << slot) - 1));
		// After the decrement, count indexes the vacated last slot, which is reset to free with an
		// empty row.
		--count;
		types[AnimationSlots.count] = -10;
		offsetX[AnimationSlots.count] = 0;
		offsetY[AnimationSlots.count] = 0;
		handles[AnimationSlots.count] = -10;
		GameCanvas.counts[AnimationSlots.count] = 0;
		GameCanvas.widgets[AnimationSlots.count] = null;
		GameCanvas.widgets[AnimationSlots.count] = new Widget[75];
		GameCanvas.publishedWidgets[AnimationSlots.count] = null;
		// Same unblock check as in removeLast, over the slots left after the shift.
		if (!GameCanvas.inputBlocked) {
			return;
		}
		int blocking = 0;
		for (int j = 0; j < AnimationSlots.count; ++j) {
			if ((flaggedMask & 1 << j) != 0x0 && (suspendedMask & 1 << j) == 0x0) {
				blocking = 1;
				break;
			}
		}
		if (blocking == 0) {
			GameCanvas.setBlocked(false);
		}
	}
	
	/**
	 * Sets the pixel offset of type's widgets to x and y. With repaintOldArea true, each widget is
	 * moved by the offset minus the previous offset, which repaints its old and new area. With
	 * repaintOldArea false, it is translated by that difference and only its new area is repainted.
	 * When the type is absent, the offset is stored at index count so that the next item added
	 * picks it up.
	 */
	public static void setPosition(final int type, final int x, final int y, final boolean repaintOldArea) {
		// An absent type falls back to index count, which with packed slots is the slot the next
		// addItem fills.
		int slot;
		if ((slot = findSlot(type)) < 0) {
			slot = AnimationSlots.count;
		}
		else {
			for (int i = 0; i < GameCanvas.counts[slot]; ++i) {
				if (repaintOldArea) {
					// Each widget moves by the change in offset. Example: a previous offset of 10
					// and a new x of 25 move it 15 pixels right.
					GameCanvas.widgets[slot][i].moveBy(x - getOffsetX(slot), y - getOffsetY(slot));
				}
				else {
					GameCanvas.widgets[slot][i].bounds.translate(x - getOffsetX(slot), y - getOffsetY(slot));
					GameCanvas.widgets[slot][i].repaint((byte)50);
				}
			}
		}
		// The stored offset is the base for the next setPosition call and for later layouts.
		offsetX[slot] = (short)x;
		offsetY[slot] = (short)y;
	}
	
	/**
	 * Called by advanceFrame when an item runs off its frames with no loop frame. Suspends the
	 * slot, marks it finished, drops its flag so it no longer blocks input, checks the block again
	 * and marks 64 as pressed in ViewStack.
	 */
	private static void dismiss(final int type) {
		final int slot;
		setSuspended(slot = findSlot(type), true);
		finishedMask |= (short)(1 << slot);
		flaggedMask &= (short)(~(1 << slot));
		// Same unblock test as setSuspended, with this slot already unflagged.
		short blockingMask = flaggedMask;
		for (int i = 0; i < AnimationSlots.count; ++i) {
			if ((suspendedMask & 1 << i) != 0x0) {
				blockingMask &= (short)(~(1 << i));
			}
		}
		if (blockingMask == 0) {
			GameCanvas.setBlocked(false);
		}
		ViewStack.markPressed(64);
	}
	
	/**
	 * Runs the setup handler for the slot's type. frame is the one that was just laid out. Types
	 * with empty cases need no extra setup.
	 */
	private static void dispatch(final int slot, final int frame) {
		// Types not listed fall to the default and get no setup after layout.
		switch (types[slot]) {
			case 18: {
				updateImage(slot);
				return;
			}
			case 30: {
				setupSplit(slot);
				return;
			}
			case 35: {
				setupPanel(slot);
				return;
			}
			case 45: {
				setupBar(slot);
				return;
			}
			case 28: {
				setupPreview28(slot);
				return;
			}
			case 29: {
				setupPreview29(slot);
				return;
			}
			case 16: {
				setupIcon(slot, frame);
				return;
			}
			case 39: {
				setupGroup(slot);
				return;
			}
			case 37: {
				setupHighlight(slot, frame);
				return;
			}
			case 8: {
				setupOptions(slot, frame);
				return;
			}
			case 5: {
				return;
			}
			case 10: {
				return;
			}
			case 33: {
				setupScroll(slot);
				return;
			}
			case 31: {
				setupPair(slot);
				return;
			}
			case 17: {
				layoutGrid(slot);
				return;
			}
			case 44: {
				setupTarget(slot);
				return;
			}
			case 41: {
				setupHeader(slot, frame);
				return;
			}
			case 19: {
				setupPreview19(slot);
				return;
			}
			case 24: {
				setupPreview24(slot);
				return;
			}
			case 6: {
				return;
			}
			case 32: {
				setupList(slot);
				return;
			}
			case 13: {
				return;
			}
			case 34: {
				setupSlider(slot);
				return;
			}
			case 7: {
				return;
			}
			case 26: {
				setupPreview26(slot);
				return;
			}
			case 42: {
				setupSlotValue(slot, frame);
				return;
			}
			case 14: {
				return;
			}
			case 11: {
				return;
			}
			case 15: {
				setupLabel(slot, frame);
				return;
			}
			case 23: {
				setupPreview23(slot);
				return;
			}
			case 21: {
				setupPreview21(slot);
				return;
			}
			case 40: {
				setupSelector(slot, frame);
				return;
			}
			// This case ends with break instead of return; nothing follows the switch, so the
			// effect is the same.
			case 46: {
				setupDialog(slot, frame);
				break;
			}
			case 36: {
				setupCanvas(slot);
				return;
			}
			case 38: {
				setupChoice(slot, frame);
				return;
			}
			case 2: {
				setupHelp(slot, frame);
				return;
			}
			case 27: {
				setupPreview27(slot);
				return;
			}
			case 4: {
				return;
			}
			case 1: {
				setupTitle(slot, frame);
				return;
			}
			case 9: {
				return;
			}
			case 3: {
				setupFooter(slot, frame);
				return;
			}
			case 25: {
				setupPreview25(slot);
				return;
			}
			case 12: {
				suspendOnly(slot);
				return;
			}
			case 20: {
				setupPreview20(slot);
				return;
			}
			case 22: {
				setupPreview22(slot);
				return;
			}
			case 0: {
				setupShape(slot);
				return;
			}
			case 43: {
				setupMenu(slot, frame);
				return;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * A type that is not present reads as not suspended.
	 */
	public static boolean isSuspended(final byte type) {
		final int slot;
		if ((slot = findSlot(type)) < 0) {
			return false;
		}
		return (suspendedMask & 1 << slot) != 0x0;
	}
	
	/**
	 * A type that is not present reads as finished, so a removed or never-added item counts as
	 * done.
	 */
	public static boolean isFinished(final byte type) {
		final int slot;
		if ((slot = findSlot(type)) < 0) {
			return true;
		}
		return (finishedMask & 1 << slot) != 0x0;
	}
	
	/**
	 * Type-based form of setFrame; an absent type does nothing.
	 */
	public static void setFrameById(final int type, final int frame) {
		final int slot;
		if ((slot = findSlot(type)) < 0) {
			return;
		}
		setFrame(slot, frame);
	}
	
	/**
	 * Jumps the slot to the given frame and restarts its timer. Out-of-range frames are ignored.
	 * A frame that gets a timer also clears the suspended bit.
	 */
	public static void setFrame(final int slot, final int frame) {
		if (frame < 0 || frame >= frameCounts[slot]) {
			return;
		}
		// The old timer is stopped before a new one is created for the target frame.
		frames[slot] = (short)frame;
		if (handles[slot] != -10) {
			SlotTimer.stopSlot(handles[slot]);
		}
		if ((flaggedMask & 1 << slot) != 0x0) {
			GameCanvas.setBlocked(true);
		}
		final short code;
		if ((code = readFrameCode(slot, frames[slot])) <= 0) {
			handles[slot] = -10;
			animatedMask &= (short)(~(1 << slot));
		}
		else {
			handles[slot] = (byte)SlotTimer.addSlot(code, 50 + slot, false);
			SlotTimer.resumeSlot(handles[slot]);
			animatedMask |= (short)(1 << slot);
			// Starting a timer also clears the suspended bit; through setSuspended this can
			// unpause and reset the new timer and block input again for a flagged slot.
			setSuspended(slot, false);
		}
		// The type's handler may suspend the slot again or jump to another frame.
		layoutItem(slot, frame);
	}
	
	/**
	 * Moves to a frame with no range check and no timer change, then lays it out; the existing
	 * timer keeps running.
	 */
	public static void setFrameRaw(final int type, final int frame) {
		final int slot;
		if ((slot = findSlot(type)) < 0) {
			return;
		}
		frames[slot] = (short)frame;
		layoutItem(slot, frame);
	}
	
	public static void refreshFrame(final int type) {
		// Lays out the current frame again. The type must be present, since findSlot's -10 is used
		// as an index.
		setFrameRaw(type, frames[findSlot(type)]);
	}
	
	/**
	 * Scans only the used range, unlike findSlot, which stops at the first free slot.
	 */
	public static boolean containsItem(final int type) {
		for (int i = 0; i < AnimationSlots.count; ++i) {
			if (types[i] == type) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The sprite code is split by Assets.spriteIndex and Assets.spriteSub into the id and frame
	 * index that findPieceAt compares.
	 */
	private static SpriteItem findUpArrow(final int slot) {
		return findPiece(slot, 196733);
	}
	
	private static SpriteItem findDownArrow(final int slot) {
		return findPiece(slot, 262269);
	}
	
	/**
	 * Links the up and down arrow sprites of the latest layout to a scrolling text; either is null
	 * when the frame has no such sprite.
	 */
	private static void attachArrows(final ScrollText scrollText, final int slot) {
		scrollText.setArrows(findUpArrow(slot), findDownArrow(slot));
	}
	
	private static void attachArrows(final ScrollableList list, final int slot) {
		list.setScrollButtons(findUpArrow(slot), findDownArrow(slot));
	}
	
	private static SpriteItem findPiece(final int slot, final int spriteCode) {
		return findPieceAt(slot, spriteCode, 0);
	}
	
	/**
	 * Returns the matchIndex-th sprite, counting from zero, whose sprite id and frame index both
	 * match what Assets decodes from spriteCode. Returns null when there are fewer matches.
	 */
	private static SpriteItem findPieceAt(final int slot, final int spriteCode, final int matchIndex) {
		// Example: matchIndex 1 skips the first match, leaving remaining at 0, and returns the
		// second, where it becomes -1. Only the sprite list from the latest layout is searched.
		int remaining = matchIndex;
		for (int i = 0; i < spriteIds[0]; ++i) {
			final SpriteItem pieceC;
			if ((pieceC = getSprite(slot, i)).spriteId == Assets.spriteIndex(spriteCode) && pieceC.frameIndex == Assets.spriteSub(spriteCode)) {
				if (--remaining < 0) {
					return pieceC;
				}
			}
		}
		return null;
	}
	
	/**
	 * Frame 0 suspends the item, so it holds on its first frame until resumed.
	 */
	private static void setupIcon(final int slot, final int frame) {
		if (frame == 0) {
			setSuspended(slot, true);
		}
		getText(slot, 0).setTextId(3);
		getFill(slot, 0).fillColor = 16777215;
	}
	
	/**
	 * Sets layer mode 1 for the slot and publishes the first text widget before the second text
	 * gets id 2.
	 */
	private static void setupLabel(final int slot, final int frame) {
		if (frame == 0) {
			setSuspended(slot, true);
		}
		getFill(slot, 0).fillColor = 16777215;
		GameCanvas.setLayerMode(slot, 1);
		GameCanvas.publishWidget(getText(slot, 0));
		getText(slot, 1).setTextId(2);
	}
	
	/**
	 * Frames 0 and 1 restyle the second fill; frame 0 also hides sprite 111, which must exist in
	 * that frame.
	 */
	private static void setupMenu(final int slot, final int frame) {
		getFill(slot, 0).fillColor = 14825984;
		if (frame < 2) {
			final FillWidget pieceB;
			(pieceB = getFill(slot, 1)).fillColor = 0;
			pieceB.style = 4;
			if (frame == 0) {
				findPiece(slot, 111).visible = false;
			}
		}
		// Frame 65 while screenState is 0 moves the owner to state 1 and jumps back to frame 34.
		if (frame == 65 && GameState.screenState == 0) {
			owner.setState((byte)1);
			setFrame(slot, 34);
		}
	}
	
	/**
	 * Fills the name text for the current menu row. On screen 14 in state 1 or 2 with an input
	 * field, the field takes the text widget's place; otherwise a negative text id shows the saved
	 * slot name for the row.
	 */
	private static void updateImage(final int slot) {
		if (owner.currentScreen == 14 && (GameState.screenState == 2 || GameState.screenState == 1) && Loader.inputField != null) {
			GameCanvas.bindWidget(getText(slot, 0), Loader.inputField, true);
		}
		else if (GameState.menuTextIds[GameState.menuIndex][GameState.menuRow] < 0) {
			final ScrollText nameText;
			(nameText = getText(slot, 0)).setText(GameState.slotNames[GameState.menuRow]);
			// States 3 and 4 on screen 14 switch the name to font 7.
			if (owner.currentScreen == 14 && (GameState.screenState == 3 || GameState.screenState == 4)) {
				nameText.fontId = 7;
			}
		}
		else {
			final ScrollText nameText;
			(nameText = getText(slot, 0)).setTextId(GameState.menuTextIds[GameState.menuIndex][GameState.menuRow]);
			if (owner.currentScreen == 14 && (GameState.screenState == 3 || GameState.screenState == 4)) {
				nameText.fontId = 7;
			}
		}
		if (owner.currentScreen == 14 && (GameState.screenState == 3 || GameState.screenState == 4)) {
			findPiece(slot, 73).setSpriteCode(16777289, false);
		}
	}
	
	/**
	 * Turns a two-row template into one row per menu entry. The row pitch is the y distance
	 * between the first two row sprites and is stored in GameState for other code.
	 */
	private static void layoutGrid(final int slot) {
		final FillWidget viewportFill = getFill(slot, 0);
		final FillWidget listFill;
		final ClipRect listBounds = (listFill = getFill(slot, 1)).bounds;
		final SpriteItem firstRowSprite = findPieceAt(slot, 76, 0);
		final SpriteItem secondRowSprite = findPieceAt(slot, 76, 1);
		final ScrollText firstRowLabel = getText(slot, 0);
		// The preview handlers clip to this viewport, so this layout must run before them.
		GameState.viewport = viewportFill.bounds;
		GameState.rowPitch = secondRowSprite.bounds.y - firstRowSprite.bounds.y;
		final int length = GameState.menuTextIds[GameState.menuIndex].length;
		// Rounds the list height down to whole rows. Example: height 100 and pitch 24 give 96, so
		// 4 rows fit; a menu of 4 or fewer entries then hides both arrows.
		listBounds.height -= listBounds.height % GameState.rowPitch;
		if (length <= listBounds.height / GameState.rowPitch) {
			findUpArrow(slot).setVisible(false);
			findDownArrow(slot).setVisible(false);
		}
		// The template widgets are removed and added back below in row order.
		GameCanvas.removeWidget(viewportFill);
		GameCanvas.removeWidget(listFill);
		GameCanvas.removeWidget(firstRowSprite);
		GameCanvas.removeWidget(secondRowSprite);
		GameCanvas.removeWidget(firstRowLabel);
		// New rows take layers upward from the slot's widget count after removal. Example: with 3
		// widgets left, row 0 puts its label on layer 3 and its sprite on layer 4.
		byte nextLayer = (byte)GameCanvas.counts[slot];
		for (int i = 0; i < length; ++i) {
			// A negative text id shows the saved slot name for that row, otherwise the stored
			// text.
			final byte[] rowText = (GameState.menuTextIds[GameState.menuIndex][i] < 0) ? GameState.slotNames[i] : Assets.getBytes(GameState.menuTextIds[GameState.menuIndex][i]);
			if (i == 0) {
				firstRowLabel.setText(rowText);
				firstRowLabel.setClip(listBounds, false);
				++nextLayer;
				firstRowLabel.layer = (byte)(nextLayer - 1);
				GameCanvas.addWidget(slot, firstRowLabel);
			}
			else {
				// Rows after the first copy the first label's size, font and alignment, moved down
				// by i pitches.
				final ScrollText scrollText = new ScrollText(firstRowLabel.bounds.x, firstRowLabel.bounds.y + i * GameState.rowPitch, firstRowLabel.bounds.width, firstRowLabel.bounds.height, rowText, firstRowLabel.fontId, firstRowLabel.alignment);
				++nextLayer;
				scrollText.layer = (byte)(nextLayer - 1);
				GameCanvas.addWidget(slot, scrollText);
				scrollText.setClip(listBounds, false);
			}
			// Rows 0 and 1 reuse the two template sprites; from row 2 on, new sprites of code 76
			// are placed by pitch. Every row is clipped to the list bounds.
			if (i == 0) {
				++nextLayer;
				firstRowSprite.layer = (byte)(nextLayer - 1);
				GameCanvas.addWidget(slot, firstRowSprite);
				firstRowSprite.setClip(listBounds, false);
			}
			else if (i == 1) {
				++nextLayer;
				secondRowSprite.layer = (byte)(nextLayer - 1);
				GameCanvas.addWidget(slot, secondRowSprite);
				secondRowSprite.setClip(listBounds, false);
			}
			else {
				final SpriteItem spriteItem = new SpriteItem(firstRowSprite.bounds.x, firstRowSprite.bounds.y + i * GameState.rowPitch, 76);
				++nextLayer;
				spriteItem.layer = (byte)(nextLayer - 1);
				GameCanvas.addWidget(slot, spriteItem);
				spriteItem.setClip(listBounds, false);
			}
		}
	}
	
	/**
	 * Clips the preview sprite to GameState.viewport, which layoutGrid or setupHeader set earlier.
	 */
	private static void setupPreview21(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview22(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview24(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview26(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview28(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview23(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview20(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview27(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview25(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview29(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	private static void setupPreview19(final int slot) {
		getSprite(slot, 0).setClip(GameState.viewport, false);
	}
	
	/**
	 * With a block tree, the first text is replaced by a new block view at its position, after any
	 * earlier block view is released. Without one, the text shows page pageTextId with arrows.
	 */
	private static void setupTarget(final int slot) {
		if (GameState.blockTree != null) {
			final Widget pieceA = getText(slot, 0);
			if (GameState.blockView != null) {
				GameState.blockView.release();
				GameState.blockView = null;
			}
			GameState.blockView = Loader.createBlockView(GameState.currentBlock, pieceA.bounds, slot);
			GameState.blockView.bounds.setLocation(pieceA.bounds.x, pieceA.bounds.y);
			// A block with no second entry sets the left soft key to -1; otherwise it is 71.
			if (GameState.blockTree[GameState.currentBlock][1] == null) {
				CMIDlet.canvas.setSoftKeys(-1, 68);
			}
			else {
				CMIDlet.canvas.setSoftKeys(71, 68);
			}
			// The clip is a new rectangle built from the view's bounds.
			GameState.blockView.setClip(new ClipRect(GameState.blockView.bounds), false);
			GameCanvas.bindWidget(pieceA, GameState.blockView, true);
		}
		else {
			final ScrollText pageText = getText(slot, 0);
			byte[] text = Assets.getBytes(GameState.pageTextId);
			if (GameState.pageTextId == 1) {
				final String appProperty = CMIDlet.instance.getAppProperty("MIDlet-Version");
				// Entry 1 gets the MIDlet-Version property in place of its "$". Text 94 is used
				// when the property is absent.
				text = Text.replaceSequence(text, Text.toBytes("$"), (appProperty != null) ? Text.toBytes(appProperty) : Assets.getBytes(94));
			}
			pageText.setText(text);
			attachArrows(pageText, slot);
		}
	}
	
	/**
	 * Adds a full 208 by 208 screen: the slot picker when saved slots exist, otherwise the options
	 * screen when it initialises; if neither holds nothing is added.
	 */
	private static void setupShape(final int slot) {
		if (SlotSelectScreen.hasSavedSlots()) {
			GameCanvas.addWidget(slot, new SlotSelectScreen(new ClipRect(0, 0, 208, 208)));
		}
		else if (OptionsScreen.ensureInitialized()) {
			GameCanvas.addWidget(slot, new OptionsScreen(new ClipRect(0, 0, 208, 208)));
		}
	}
	
	/**
	 * Only the last frame sets up text. Screen 7 shows text 30; other screens show messageId with
	 * the additions below.
	 */
	private static void setupChoice(final int slot, final int frame) {
		if (frame == frameCounts[slot] - 1) {
			final ScrollText pieceA;
			attachArrows(pieceA = getText(slot, 0), slot);
			if (owner.currentScreen == 7) {
				pieceA.setTextId(30);
			}
			else {
				pieceA.setTextId(GameState.messageId);
				// Bonus values from 177 to 182 append the last gain. The line chosen depends on
				// whether the gain is below roundScore.
				if (GameState.messageId >= 177 && GameState.messageId < 183 && GameState.inStory && PuzzleSession.lastGain > 0) {
					pieceA.setText(Text.concat(Text.concat(pieceA.text, Text.toBytes("\n\n")), Text.replaceSequence(Assets.getBytes((PuzzleSession.lastGain < PuzzleSession.roundScore) ? 184 : 183), Text.charToBytes('$'), Text.formatInt(PuzzleSession.lastGain))));
				}
				switch (GameState.messageId) {
					case 65: {
						if (GameState.inStory) {
							pieceA.setText(Text.concat(Text.concat(pieceA.text, Text.toBytes("\n\n")), Text.replaceSequence(Assets.getBytes(183), Text.charToBytes('$'), Text.formatInt(PuzzleSession.lastGain))));
							break;
						}
						break;
					}
					case 36:
					case 37: {
						pieceA.replaceText(Text.toBytes("$"), PuzzleSession.tempBytes);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Frame 9, played forward outside story mode, jumps to frame 12 or 13 by reading type. Frames
	 * from 10 on suspend and set up a prompt.
	 */
	private static void setupSelector(final int slot, final int frame) {
		if (frame == 9 && !GameState.inStory && isNotReversed(slot)) {
			if (PuzzleSession.isModeOneOrTwo(PuzzleSession.readingType)) {
				setFrame(slot, 12);
			}
			else {
				setFrame(slot, 13);
			}
		}
		else if (frame >= 10) {
			setSuspended(slot, true);
			switch (frame) {
				case 10: {
					final ScrollText pieceA = getText(slot, 0);
					if (owner.currentScreen == 46) {
						pieceA.setTextId(202);
					}
					else {
						switch (PuzzleSession.readingType) {
							case 0: {
								pieceA.setTextId(95);
								break;
							}
							case 1: {
								pieceA.setTextId(105);
								break;
							}
							case 2: {
								pieceA.setTextId(115);
								break;
							}
						}
					}
					attachArrows(pieceA, slot);
					break;
				}
				case 11: {
					final ScrollText promptText = getText(slot, 0);
					// A new bit is picked on each layout of frame 11 and its text shown. Example:
					// bit 3 shows text 229.
					PuzzleSession.currentBit = PuzzleSession.pickUnusedBit();
					promptText.setTextId(223 + (PuzzleSession.currentBit << 1));
					attachArrows(promptText, slot);
					break;
				}
				case 12: {
					getText(slot, 0).setTextId((PuzzleSession.readingType == 2) ? 61 : 62);
					// The line and the date are generated once and kept in PuzzleSession, so later
					// layouts show the same values.
					if (PuzzleSession.tempBytes == null) {
						PuzzleSession.tempBytes = PuzzleSession.generateRandomLine();
					}
					getText(slot, 1).setText(PuzzleSession.tempBytes);
					break;
				}
				case 13: {
					getText(slot, 0).setTextId(60);
					if (PuzzleSession.tempInts == null) {
						PuzzleSession.tempInts = PuzzleSession.randomDate();
					}
					getText(slot, 1).setTextId(43);
					getText(slot, 2).setTextId(42);
					getText(slot, 4).setText(Text.formatIntPadded(PuzzleSession.tempInts[1], 2));
					getText(slot, 5).setText(Text.formatIntPadded(PuzzleSession.tempInts[0], 2));
					getText(slot, 3).setTextId(44);
					getText(slot, 6).setText(Text.formatInt(PuzzleSession.tempInts[2]));
					break;
				}
			}
			// Frames 11 to 13 get an active input field over the first fill; frame 11 passes 5 as
			// the third argument, the others 2.
			if (frame != 10) {
				Widget widget = getFill(slot, 0);
				MultiTapTextField focusWidget;
				if (frame != 11) {
					focusWidget = new MultiTapTextField(widget.bounds, (byte)0, 2, 2, true, (byte)1);
				}
				else {
					focusWidget = new MultiTapTextField(widget.bounds, (byte)0, 5, 2, true, (byte)1);
				}
				focusWidget.setActive(true);
				GameCanvas.bindWidget(widget, focusWidget, true);
				GameCanvas.publishWidget(focusWidget);
			}
		}
	}
	
	private static void setupHighlight(final int slot, final int frame) {
		// On frame 0, playing forward and not yet suspended, a nonzero musicState jumps to that
		// frame; the nested layout colours the fills, and the slot is then suspended on that
		// frame.
		if (frame == 0 && isNotReversed(slot) && (suspendedMask & 1 << slot) == 0x0) {
			if (MidiPlayer.musicState != 0) {
				setFrame(slot, 0 + MidiPlayer.musicState);
			}
			setSuspended(slot, true);
		}
		if (frame > 0) {
			for (int i = 0; i < fillIds[0]; ++i) {
				getFill(slot, i).fillColor = 16773015;
			}
		}
	}
	
	/**
	 * Builds a BoardScreen over the first fill and keeps the first text as the hint label,
	 * starting at 0.
	 */
	private static void setupScroll(final int slot) {
		final Widget pieceB = getFill(slot, 0);
		PuzzleSession.gameScreen = new BoardScreen(pieceB.bounds);
		GameCanvas.bindWidget(pieceB, PuzzleSession.gameScreen, true);
		PuzzleSession.hintLabel = getText(slot, 0);
		PuzzleSession.hintLabel.setText(Text.formatInt(0));
	}
	
	/**
	 * Recolours every fill, and only the first also gets style 6. An empty fill list does nothing.
	 */
	private static void setupBar(final int slot) {
		if (fillIds[0] > 0) {
			final FillWidget pieceB;
			(pieceB = getFill(slot, 0)).setFillColor(15357696);
			pieceB.style = 6;
			for (int i = 1; i < fillIds[0]; ++i) {
				getFill(slot, i).setFillColor(15357696);
			}
		}
	}
	
	private static void setupDialog(final int slot, final int frame) {
		if (frame == 11) {
			// On screen 15, frame 11 holds an input field prefilled from tempBytes and kept as
			// Loader.inputField. Elsewhere type 46 is laid out again at frame 14 or 12 without
			// touching the timer.
			if (owner.currentScreen == 15) {
				setSuspended(slot, true);
				getText(slot, 0).setTextId(39);
				final Widget pieceB = getFill(slot, 0);
				final MultiTapTextField focusWidget = new MultiTapTextField(pieceB.bounds, (byte)0, 30, 21, true, (byte)1);
				if (PuzzleSession.tempBytes != null) {
					focusWidget.setText(PuzzleSession.tempBytes);
				}
				focusWidget.setActive(true);
				GameCanvas.bindWidget(pieceB, focusWidget, true);
				GameCanvas.publishWidget(focusWidget);
				Loader.inputField = focusWidget;
			}
			else if (PuzzleSession.isModeOneOrTwo(PuzzleSession.readingType)) {
				setFrameRaw(46, 14);
			}
			else {
				setFrameRaw(46, 12);
			}
		}
		else if (frame == 12) {
			getText(slot, 0).setTextId(43);
			getText(slot, 1).setTextId(42);
			getText(slot, 2).setTextId(44);
			// Screen 16 builds three linked editable fields for month, day and year; screen 19
			// shows the same three areas as read-only texts.
			if (owner.currentScreen == 16) {
				Widget pieceB = getFill(slot, 0);
				MultiTapTextField monthField = new MultiTapTextField(pieceB.bounds, (byte)0, 2, 2, true, (byte)0);
				if (PuzzleSession.tempInts != null && PuzzleSession.tempInts[1] > 0) {
					monthField.setText(Text.formatInt(PuzzleSession.tempInts[1]));
				}
				Loader.inputField = monthField;
				GameCanvas.bindWidget(pieceB, monthField, true);
				pieceB = getFill(slot, 1);
				final MultiTapTextField dayField = new MultiTapTextField(pieceB.bounds, (byte)0, 2, 2, true, (byte)0);
				if (PuzzleSession.tempInts != null && PuzzleSession.tempInts[0] > 0) {
					dayField.setText(Text.formatInt(PuzzleSession.tempInts[0]));
				}
				GameCanvas.bindWidget(pieceB, dayField, true);
				pieceB = getFill(slot, 2);
				final MultiTapTextField yearField = new MultiTapTextField(pieceB.bounds, (byte)0, 4, 2, true, (byte)0);
				if (PuzzleSession.tempInts != null && PuzzleSession.tempInts[2] > 0) {
					yearField.setText(Text.formatInt(PuzzleSession.tempInts[2]));
				}
				GameCanvas.bindWidget(pieceB, yearField, true);
				// Links the fields in the order month, day, year, both ways.
				monthField.nextField = dayField;
				dayField.nextField = yearField;
				dayField.previousField = monthField;
				yearField.previousField = dayField;
				// Focus goes to the last field that already holds text, so an entry in progress
				// resumes there.
				if (yearField.length > 0) {
					yearField.setActive(true);
				}
				else if (dayField.length > 0) {
					dayField.setActive(true);
				}
				else {
					monthField.setActive(true);
				}
				owner.dayField = dayField;
				owner.monthField = monthField;
				owner.yearField = yearField;
			}
			else if (owner.currentScreen == 19) {
				setSuspended(slot, true);
				Widget widget = getFill(slot, 0);
				final ScrollText monthText = new ScrollText(widget.bounds.x, widget.bounds.y, widget.bounds.width, widget.bounds.height, -1, (byte)0, (byte)0);
				GameCanvas.bindWidget(widget, monthText, true);
				GameCanvas.publishWidget(monthText);
				widget = getFill(slot, 1);
				final ScrollText dayText = new ScrollText(widget.bounds.x, widget.bounds.y, widget.bounds.width, widget.bounds.height, -1, (byte)0, (byte)0);
				GameCanvas.bindWidget(widget, dayText, true);
				GameCanvas.publishWidget(dayText);
				widget = getFill(slot, 2);
				final ScrollText yearText = new ScrollText(widget.bounds.x, widget.bounds.y, widget.bounds.width, widget.bounds.height, -1, (byte)0, (byte)0);
				GameCanvas.bindWidget(widget, yearText, true);
				GameCanvas.publishWidget(yearText);
				owner.setState((byte)1);
			}
		}
		else if (frame == 13) {
			(getText(slot, 0)).setTextId(PuzzleSession.tempFlag ? 46 : 47);
			// tempFlag picks text 46 or 47 and which of the two sprites is shown.
			GameCanvas.publishWidget(getText(slot, 0));
			getText(slot, 1).setTextId(41);
			final SpriteItem pieceC;
			(pieceC = findPiece(slot, 65661)).setVisible(!PuzzleSession.tempFlag);
			GameCanvas.publishWidget(pieceC);
			final SpriteItem pieceC2;
			(pieceC2 = findPiece(slot, 131197)).setVisible(PuzzleSession.tempFlag);
			GameCanvas.publishWidget(pieceC2);
		}
		else if (frame == 14) {
			final Widget pieceA;
			GameCanvas.publishWidget(pieceA = getText(slot, 0));
			// Frame 14 clips the text to its own bounds, suspends and sets the owner to state 1.
			pieceA.setClip(new ClipRect(pieceA.bounds), false);
			setSuspended(slot, true);
			owner.setState((byte)1);
		}
	}
	
	/**
	 * Three fills get one colour on every frame; only frame 0 does the extra setup below.
	 */
	private static void setupHeader(final int slot, final int frame) {
		getFill(slot, 0).fillColor = 10629376;
		getFill(slot, 1).fillColor = 10629376;
		getFill(slot, 2).fillColor = 10629376;
		if (frame == 0) {
			setSuspended(slot, true);
			// The loop frame is three before the end. Example: 10 frames give loop frame 7, so
			// after frame 9 playback returns to 7 instead of dismissing.
			loopFrames[slot] = (short)(frameCounts[slot] - 3);
			final Widget pieceB;
			// The viewport is replaced only when the sprite exists in this frame.
			if ((pieceB = findPiece(slot, 65640)) != null) {
				GameState.viewport = new ClipRect(pieceB.bounds);
			}
		}
	}
	
	/**
	 * The last frame shows the card text for the current slot and reading type and sets the owner
	 * to state 1.
	 */
	private static void setupTitle(final int slot, final int frame) {
		if (frame == frameCounts[slot] - 1) {
			final ScrollText pieceA;
			(pieceA = getText(slot, 0)).setTextId(PuzzleSession.cardCode(PuzzleSession.slotHashes[PuzzleSession.currentSlot][PuzzleSession.readingType], PuzzleSession.readingType));
			attachArrows(pieceA, slot);
			owner.setState((byte)1);
		}
		// Fills 0 and 1 get fixed colours; every later fill shares a third one.
		for (int i = 0; i < fillIds[0]; ++i) {
			if (i == 0) {
				getFill(slot, 0).fillColor = 13789470;
			}
			else if (i == 1) {
				getFill(slot, 1).fillColor = 0;
			}
			else {
				getFill(slot, i).fillColor = 16776960;
			}
		}
	}
	
	private static void setupSlotValue(final int slot, final int frame) {
		// From frame 15 the text shows the stored hash of the current slot and reading type.
		if (frame >= 15) {
			getText(slot, 0).setText(Text.formatInt(PuzzleSession.slotHashes[PuzzleSession.currentSlot][PuzzleSession.readingType]));
		}
	}
	
	/**
	 * Drives a long frame sequence: input pages at frames 5, 18 and 31 suspend and wait, and bar
	 * pages reveal one bar at a time from PuzzleSession.lastBytes.
	 */
	private static void setupFooter(final int slot, final int frame) {
		if (frame == 4) {
			// On screen 45, frame 4 jumps straight to the block view at frame 49.
			if (owner.currentScreen == 45) {
				setFrame(slot, 49);
			}
		}
		else if (frame == 5) {
			setSuspended(slot, true);
			getText(slot, 0).setTextId(51);
			getText(slot, 1).setTextId(54);
			getText(slot, 2).setTextId(55);
			Widget widget = getFill(slot, 0);
			final MultiTapTextField firstNameField = new MultiTapTextField(widget.bounds, (byte)0, 30, 21, true, (byte)0);
			GameCanvas.bindWidget(widget, firstNameField, true);
			firstNameField.setActive(true);
			GameCanvas.publishWidget(firstNameField);
			widget = getFill(slot, 1);
			final MultiTapTextField secondNameField = new MultiTapTextField(widget.bounds, (byte)0, 30, 21, true, (byte)0);
			GameCanvas.bindWidget(widget, secondNameField, true);
			GameCanvas.publishWidget(secondNameField);
			// Fills 2 and 3 get style 5; fills 0 and 1 are replaced by the input fields.
			getFill(slot, 2).style = 5;
			getFill(slot, 3).style = 5;
		}
		else if (frame > 5 && frame < 14) {
			getText(slot, 0).setTextId(48);
		}
		else if (frame == 14) {
			setSuspended(slot, true);
			getText(slot, 0).setTextId(48);
			// Shows the first value with a percent sign; its bar starts at size 0 and is
			// published.
			getText(slot, 1).setText(Text.concat(Text.formatInt(PuzzleSession.lastBytes[0]), Text.charToBytes('%')));
			final SpriteItem firstBar;
			PuzzleSession.adjustPanelSize(firstBar = findPiece(slot, 262172), 0, false);
			GameCanvas.publishWidget(firstBar);
		}
		else if (frame == 15) {
			getText(slot, 0).setTextId(48);
			PuzzleSession.adjustPanelSize(findPiece(slot, 262172), PuzzleSession.lastBytes[0], false);
		}
		else if (frame > 15 && frame < 18) {
			getText(slot, 0).setTextId(48);
		}
		else if (frame == 18) {
			setSuspended(slot, true);
			getText(slot, 0).setTextId(52);
			getText(slot, 1).setTextId(54);
			getText(slot, 2).setTextId(55);
			getText(slot, 3).setTextId(43);
			getText(slot, 4).setTextId(42);
			getText(slot, 5).setTextId(44);
			Widget widget = getFill(slot, 0);
			final MultiTapTextField firstMonthField = new MultiTapTextField(widget.bounds, (byte)0, 2, 2, true, (byte)0);
			GameCanvas.bindWidget(widget, firstMonthField, true);
			firstMonthField.setActive(true);
			GameCanvas.publishWidget(firstMonthField);
			widget = getFill(slot, 1);
			final MultiTapTextField firstDayField = new MultiTapTextField(widget.bounds, (byte)0, 2, 2, true, (byte)0);
			GameCanvas.bindWidget(widget, firstDayField, true);
			GameCanvas.publishWidget(firstDayField);
			widget = getFill(slot, 2);
			final MultiTapTextField firstYearField = new MultiTapTextField(widget.bounds, (byte)0, 4, 2, true, (byte)0);
			GameCanvas.bindWidget(widget, firstYearField, true);
			GameCanvas.publishWidget(firstYearField);
			// Two date groups, each linked month to day to year; only the first month field starts
			// active.
			firstMonthField.nextField = firstDayField;
			firstDayField.nextField = firstYearField;
			firstDayField.previousField = firstMonthField;
			firstYearField.previousField = firstDayField;
			widget = getFill(slot, 3);
			final MultiTapTextField secondMonthField = new MultiTapTextField(widget.bounds, (byte)0, 2, 2, true, (byte)0);
			GameCanvas.bindWidget(widget, secondMonthField, true);
			GameCanvas.publishWidget(secondMonthField);
			widget = getFill(slot, 4);
			final MultiTapTextField secondDayField = new MultiTapTextField(widget.bounds, (byte)0, 2, 2, true, (byte)0);
			GameCanvas.bindWidget(widget, secondDayField, true);
			GameCanvas.publishWidget(secondDayField);
			widget = getFill(slot, 5);
			final MultiTapTextField secondYearField = new MultiTapTextField(widget.bounds, (byte)0, 4, 2, true, (byte)0);
			GameCanvas.bindWidget(widget, secondYearField, true);
			GameCanvas.publishWidget(secondYearField);
			secondMonthField.nextField = secondDayField;
			secondDayField.nextField = secondYearField;
			secondDayField.previousField = secondMonthField;
			secondYearField.previousField = secondDayField;
			getFill(slot, 6).style = 5;
			getFill(slot, 7).style = 5;
		}
		else if (frame == 19) {
			getText(slot, 0).setTextId(49);
			PuzzleSession.adjustPanelSize(findPiece(slot, 262172), PuzzleSession.lastBytes[0], false);
		}
		else if (frame > 19 && frame < 27) {
			getText(slot, 0).setTextId(49);
		}
		else if (frame == 27) {
			setSuspended(slot, true);
			// Frame 27 shows the second value, holds the first bar at its value and starts the
			// second bar at 0.
			getText(slot, 0).setTextId(49);
			getText(slot, 1).setText(Text.concat(Text.formatInt(PuzzleSession.lastBytes[1]), Text.charToBytes('%')));
			PuzzleSession.adjustPanelSize(findPiece(slot, 262172), PuzzleSession.lastBytes[0], false);
			final SpriteItem secondBar;
			PuzzleSession.adjustPanelSize(secondBar = findPiece(slot, 327708), 0, false);
			GameCanvas.publishWidget(secondBar);
		}
		else if (frame == 28) {
			getText(slot, 0).setTextId(49);
			PuzzleSession.adjustPanelSize(findPiece(slot, 262172), PuzzleSession.lastBytes[0], false);
			PuzzleSession.adjustPanelSize(findPiece(slot, 327708), PuzzleSession.lastBytes[1], false);
		}
		else if (frame > 28 && frame < 31) {
			getText(slot, 0).setTextId(49);
		}
		else if (frame == 31) {
			setSuspended(slot, true);
			getText(slot, 0).setTextId(53);
			getText(slot, 1).setTextId(54);
			getText(slot, 2).setTextId(55);
			Widget widget = getFill(slot, 0);
			final MultiTapTextField firstNumberField = new MultiTapTextField(widget.bounds, (byte)0, 4, 34, true, (byte)0);
			GameCanvas.bindWidget(widget, firstNumberField, true);
			firstNumberField.setActive(true);
			GameCanvas.publishWidget(firstNumberField);
			widget = getFill(slot, 1);
			final MultiTapTextField secondNumberField = new MultiTapTextField(widget.bounds, (byte)0, 4, 34, true, (byte)0);
			GameCanvas.bindWidget(widget, secondNumberField, true);
			GameCanvas.publishWidget(secondNumberField);
			getFill(slot, 2).style = 5;
			getFill(slot, 3).style = 5;
		}
		else if (frame == 32) {
			getText(slot, 0).setTextId(50);
			PuzzleSession.adjustPanelSize(findPiece(slot, 262172), PuzzleSession.lastBytes[0], false);
			PuzzleSession.adjustPanelSize(findPiece(slot, 327708), PuzzleSession.lastBytes[1], false);
		}
		else if (frame > 32 && frame < 40) {
			getText(slot, 0).setTextId(50);
		}
		else if (frame == 40) {
			setSuspended(slot, true);
			getText(slot, 0).setTextId(50);
			getText(slot, 1).setText(Text.concat(Text.formatInt(PuzzleSession.lastBytes[2]), Text.charToBytes('%')));
			PuzzleSession.adjustPanelSize(findPiece(slot, 262172), PuzzleSession.lastBytes[0], false);
			PuzzleSession.adjustPanelSize(findPiece(slot, 327708), PuzzleSession.lastBytes[1], false);
			final SpriteItem thirdBar;
			PuzzleSession.adjustPanelSize(thirdBar = findPiece(slot, 393244), 0, false);
			GameCanvas.publishWidget(thirdBar);
		}
		else if (frame > 40 && frame < 43) {
			getText(slot, 0).setTextId(20);
			// Frames 41 and 42 scale each bar by (43 - frame) / 2. Example: a value of 60 gives 60
			// at frame 41 and 30 at frame 42.
			PuzzleSession.adjustPanelSize(findPiece(slot, 262172), PuzzleSession.lastBytes[0] * (43 - frame) / 2, true);
			PuzzleSession.adjustPanelSize(findPiece(slot, 327708), PuzzleSession.lastBytes[1] * (43 - frame) / 2, true);
			PuzzleSession.adjustPanelSize(findPiece(slot, 393244), PuzzleSession.lastBytes[2] * (43 - frame) / 2, true);
		}
		else if (frame == 43) {
			getText(slot, 0).setTextId(20);
		}
		else if (frame == 44) {
			setSuspended(slot, true);
			getText(slot, 0).setTextId(20);
			// Frames 44 and 45 show the total score with a percent sign.
			getText(slot, 1).setText(Text.concat(Text.formatInt(PuzzleSession.totalScore), Text.charToBytes('%')));
			final SpriteItem thirdBar;
			PuzzleSession.adjustPanelSize(thirdBar = findPiece(slot, 393244), 0, false);
			GameCanvas.publishWidget(thirdBar);
		}
		else if (frame == 45) {
			setSuspended(slot, true);
			getText(slot, 0).setTextId(20);
			getText(slot, 1).setText(Text.concat(Text.formatInt(PuzzleSession.totalScore), Text.charToBytes('%')));
			final ScrollText resultText;
			(resultText = getText(slot, 2)).setText(PuzzleSession.formatDateText(PuzzleSession.lastBytes));
			attachArrows(resultText, slot);
			GameCanvas.publishWidget(resultText);
		}
		else if (frame > 45 && frame < 49) {
			getText(slot, 0).setTextId(20);
			getText(slot, 1).setText(PuzzleSession.formatDateText(PuzzleSession.lastBytes));
			// Frames 46 to 48 restore the saved scroll position after each layout.
			getText(slot, 1).scrollOffset = GameState.savedScrollOffset;
		}
		else if (frame == 49) {
			setSuspended(slot, true);
			// Same block view setup as setupTarget, except that arrows attach to the view as a
			// ScrollText when the block has no second entry and as a ScrollableList otherwise.
			final Widget pieceB = getFill(slot, 0);
			if (GameState.blockView != null) {
				GameState.blockView.release();
				GameState.blockView = null;
			}
			GameState.blockView = Loader.createBlockView(GameState.currentBlock, pieceB.bounds, slot);
			GameState.blockView.bounds.setLocation(pieceB.bounds.x, pieceB.bounds.y);
			GameCanvas.bindWidget(pieceB, GameState.blockView, true);
			if (GameState.blockTree[GameState.currentBlock][1] == null) {
				attachArrows((ScrollText)GameState.blockView, slot);
				CMIDlet.canvas.setSoftKeys(-1, 68);
			}
			else {
				attachArrows((ScrollableList)GameState.blockView, slot);
				GameCanvas.publishWidget(GameState.blockView);
				// On screen 45 the left key is cleared when the selected row has no link.
				if (owner.currentScreen == 45 && !owner.hasLinkAt(((ScrollableList)GameState.blockView).selectedRow)) {
					CMIDlet.canvas.setSoftKeys(-1, 68);
				}
				else {
					CMIDlet.canvas.setSoftKeys(71, 68);
				}
			}
			GameState.blockView.setClip(new ClipRect(GameState.blockView.bounds), false);
		}
	}
	
	/**
	 * Collects 25 cell rectangles by reading the fill at index 1 and removing it on each pass,
	 * then builds a PuzzleScreen over fill 0 with those cells.
	 */
	private static void setupPanel(final int slot) {
		final ClipRect[] cells = new ClipRect[25];
		for (int i = 0; i < 25; ++i) {
			cells[i] = getFill(slot, 1).bounds;
			GameCanvas.removeWidget(getFill(slot, 1));
		}
		getFill(slot, 1).setFillColor(0);
		final Widget pieceB = getFill(slot, 0);
		PuzzleSession.gameScreen = new PuzzleScreen(pieceB.bounds, cells);
		GameCanvas.bindWidget(pieceB, PuzzleSession.gameScreen, true);
	}
	
	/**
	 * Always suspends, and the sprite stored as clockPanel starts hidden. removeIndex picks the
	 * fill removed at the end: 1 for frames 0 and 1, 3 for frame 2, 0 otherwise.
	 */
	private static void setupOptions(final int slot, final int frame) {
		setSuspended(slot, true);
		getFill(slot, 0).fillColor = 14575375;
		final SpriteItem marker;
		(marker = findPiece(slot, 262184)).setVisible(false);
		PuzzleSession.clockPanel = marker;
		int removeIndex = 0;
		if (frame == 0) {
			final SpriteItem left;
			(left = findPiece(slot, 327720)).setClip(new ClipRect(left.bounds), false);
			// The sprite is clipped to its start position, then pushed one width left so it starts
			// outside its clip.
			left.bounds.x -= left.bounds.width;
			PuzzleSession.frameView = left;
			final SpriteItem right;
			(right = findPiece(slot, 393256)).setClip(new ClipRect(right.bounds), false);
			// The right sprite is pushed one width right, likewise outside its clip.
			right.bounds.x += right.bounds.width;
			PuzzleSession.timerPanel = right;
			removeIndex = 1;
		}
		else if (frame == 1) {
			final SpriteItem left;
			(left = findPiece(slot, 327720)).setClip(new ClipRect(left.bounds), false);
			left.bounds.x -= left.bounds.width;
			PuzzleSession.frameView = left;
			PuzzleSession.scoreLabel = getText(slot, 0);
			PuzzleSession.scoreLabel.setText(Text.formatInt(0));
			removeIndex = 1;
		}
		else if (frame == 2) {
			getFill(slot, 1).fillColor = 14583808;
			getFill(slot, 2).fillColor = 14583808;
			removeIndex = 3;
			final SpriteItem left;
			(left = findPiece(slot, 458792)).setClip(new ClipRect(left.bounds), false);
			left.bounds.x -= left.bounds.width;
			PuzzleSession.frameView = left;
			PuzzleSession.roundScore = PuzzleSession.slotScores[PuzzleSession.currentSlot];
			PuzzleSession.requiredScore = PuzzleSession.getTargetScore();
			// The clock panel is shown once the round score reaches the target.
			if (!PuzzleSession.clockPanel.visible && PuzzleSession.roundScore >= PuzzleSession.requiredScore) {
				PuzzleSession.clockPanel.setVisible(true);
			}
			// Progress is capped at the target, and requiredScore must be nonzero. Example: clip x
			// 20, width 80, score 30 of 60 gives x = 20 - 80 + 40 = -20, half the width inside the
			// clip.
			int shown;
			if ((shown = PuzzleSession.roundScore) > PuzzleSession.requiredScore) {
				shown = PuzzleSession.requiredScore;
			}
			// Slide the marker across its clip in proportion to the progress.
			left.setLocation(left.clip.x - left.clip.width + left.clip.width * shown / PuzzleSession.requiredScore, left.bounds.y);
			final ScrollText valueLabel;
			PuzzleSession.scoreLabel = valueLabel = getText(slot, 0);
			// The two counters come from slotCells for the current slot and difficulty, entries 5
			// and 4, each followed by a slash and the item's total.
			valueLabel.setText(Text.formatInt(PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][5]));
			getText(slot, 1).setText(Text.concat(Text.charToBytes('/'), Text.formatInt(PuzzleSession.currentItem.keyCount)));
			final ScrollText hintLabel;
			PuzzleSession.hintLabel = hintLabel = getText(slot, 2);
			hintLabel.setText(Text.formatInt(PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][4]));
			getText(slot, 3).setText(Text.concat(Text.charToBytes('/'), Text.formatInt(PuzzleSession.currentItem.gemCount)));
			final ScrollText progressLabel;
			GameCanvas.publishWidget(progressLabel = getText(slot, 4));
			progressLabel.setText(Text.formatInt(PuzzleSession.slotScores[PuzzleSession.currentSlot]));
			getText(slot, 5).setText(Text.concat(Text.charToBytes('/'), Text.formatInt(PuzzleSession.getTargetScore())));
		}
		GameCanvas.removeWidget(getFill(slot, removeIndex));
		// The completion callback fires once. secondFlag stops it from running again on
		// later relayouts.
		if (frame == 2 && PuzzleSession.clockPanel.visible && !PuzzleSession.secondFlag) {
			PuzzleSession.resetClockPanel();
			PuzzleSession.secondFlag = true;
		}
	}
	
	/**
	 * Builds a PuzzleBoard over the first fill and stores it as PuzzleSession.gameScreen.
	 */
	private static void setupCanvas(final int slot) {
		final Widget pieceB = getFill(slot, 0);
		PuzzleSession.gameScreen = new PuzzleBoard(pieceB.bounds);
		GameCanvas.bindWidget(pieceB, PuzzleSession.gameScreen, true);
	}
	
	/**
	 * Replaces the first text with a ScrollableList of GameState.itemCodes in that text's font;
	 * all three panels use the slot's arrow sprites.
	 */
	private static void setupGroup(final int slot) {
		final ScrollText pieceA = getText(slot, 0);
		final ScrollText helpText = getText(slot, 1);
		final ScrollText questionText = getText(slot, 2);
		final ScrollableList list;
		attachArrows(list = new ScrollableList(pieceA.bounds, GameState.itemCodes, pieceA.fontId), slot);
		attachArrows(helpText, slot);
		attachArrows(questionText, slot);
		// The help and question panels start empty (line -1); updateGameMenu fills them on demand.
		helpText.setTextId(-1);
		questionText.setTextId(-1);
		GameCanvas.bindWidget(pieceA, list, true);
		GameCanvas.publishWidget(list);
		GameCanvas.publishWidget(helpText);
		GameCanvas.publishWidget(questionText);
	}
	
	/**
	 * Keeps the first text as the hint label in font 5 and replaces the first fill with a
	 * TileBoard.
	 */
	private static void setupSlider(final int slot) {
		PuzzleSession.hintLabel = getText(slot, 0);
		PuzzleSession.hintLabel.setFont((byte)5);
		final Widget pieceB = getFill(slot, 0);
		PuzzleSession.gameScreen = new TileBoard(pieceB.bounds);
		GameCanvas.bindWidget(pieceB, PuzzleSession.gameScreen, true);
	}
	
	/**
	 * The first two fills only supply the grid and view rectangles and are removed; the third is
	 * replaced by the ScrollingItemScreen.
	 */
	private static void setupPair(final int slot) {
		final FillWidget gridFill;
		final ClipRect gridArea = (gridFill = getFill(slot, 0)).bounds;
		final FillWidget viewFill;
		final ClipRect viewArea = (viewFill = getFill(slot, 1)).bounds;
		final Widget screenFill = getFill(slot, 2);
		PuzzleSession.gameScreen = new ScrollingItemScreen(screenFill.bounds, gridArea, viewArea);
		GameCanvas.bindWidget(screenFill, PuzzleSession.gameScreen, true);
		final ScrollText pieceA;
		(pieceA = getText(slot, 0)).fontId = 1;
		pieceA.setTextId(67);
		GameCanvas.removeWidget(gridFill);
		GameCanvas.removeWidget(viewFill);
	}
	
	/**
	 * Type 12 only suspends after each layout.
	 */
	private static void suspendOnly(final int slot) {
		setSuspended(slot, true);
	}
	
	/**
	 * The second fill is replaced by a BattleBoard that also takes the third fill's area; the
	 * third fill is then removed.
	 */
	private static void setupSplit(final int slot) {
		getFill(slot, 0).fillColor = 1203474;
		final Widget ownFill = getFill(slot, 1);
		final Widget targetFill = getFill(slot, 2);
		PuzzleSession.gameScreen = new BattleBoard(ownFill.bounds, targetFill.bounds);
		GameCanvas.bindWidget(ownFill, PuzzleSession.gameScreen, true);
		GameCanvas.removeWidget(targetFill);
	}
	
	/**
	 * Builds a SymbolMatchScreen over the first fill and stores it as PuzzleSession.gameScreen.
	 */
	private static void setupList(final int slot) {
		final Widget pieceB = getFill(slot, 0);
		PuzzleSession.gameScreen = new SymbolMatchScreen(pieceB.bounds);
		GameCanvas.bindWidget(pieceB, PuzzleSession.gameScreen, true);
	}
	
	private static void setupHelp(final int slot, final int frame) {
		// Frame 0 shows the input field. The last frame shows the text for pageTextId.
		if (frame == 0) {
			final ScrollText pieceA;
			(pieceA = getText(slot, 0)).setTextId(92);
			attachArrows(pieceA, slot);
			setSuspended(slot, true);
			final Widget pieceB = getFill(slot, 0);
			final MultiTapTextField focusWidget;
			(focusWidget = new MultiTapTextField(pieceB.bounds, (byte)0, 1, 34, true, (byte)1)).setActive(true);
			GameCanvas.bindWidget(pieceB, focusWidget, true);
			GameCanvas.publishWidget(focusWidget);
		}
		else if (frame == frameCounts[slot] - 1) {
			setSuspended(slot, true);
			final ScrollText pageText;
			attachArrows(pageText = getText(slot, 0), slot);
			pageText.setTextId(GameState.pageTextId);
		}
	}
}

/*
 * Presents the slots whose application property is non-empty. The player can cycle through them
 * with left and right events, confirm through a second prompt, or back out. hasSavedSlots and
 * loadSlots fill slotIndices and slotCount, which the constructor and every slot lookup rely on,
 * so they must run and find at least one slot before a screen is built. Mode 0 shows the slot
 * title between arrow sprites and its description, which scrolls by itself through two timers
 * (events 91 and 90) when it overlaps the hint bar; mode 1 shows a boxed confirmation text. Slot
 * changes and exits are deferred through event 83, which is registered when they start and
 * unregistered when it is handled.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotSelectScreen extends Widget {
   /**
    * Slot numbers (0 to 2) that passed loadSlots, in order; selectedSlot indexes this array, not
    * the slot tables.
    */
   public static int[] slotIndices;
   public static int slotCount;
   public int margin;
   public int gap;
   public int topOffset;
   /**
    * Property values indexed by slot number, null for slots that were not found.
    */
   private static String[] slotNames;
   /**
    * Set to the chosen slot's property value on confirmation, and cleared by back.
    */
   public static String selectedName;
   public int mode;
   public int selectedSlot;
   public ScrollText indicator;
   public ClipRect indicatorBounds;
   public ClipRect listBounds;
   public byte alignment;
   public byte fontId;
   public static boolean slotsLoaded;
   public SpriteItem[] slotButtons;
   public SpriteItem emptyButton;
   public SpriteItem titleButton;
   /**
    * Timer slot ids, -1 when no timer is running; releaseTimers depends on this.
    */
   public int scrollPauseTimer;
   public int scrollStepTimer;
   /**
    * Scroll direction; each pause-end event flips it.
    */
   public boolean movingDown;
   /**
    * Row 0 holds the description text for each slot number. Row 1 holds the title image for each
    * slot number, followed by the images the constructor loads from index 3 on.
    */
   public static int[][] slotTextIds = {{317, 318, 319}, {15, 16, 17, 65541, 8, 33554440, 65546, 131082}};
   /**
    * loadSlots reads only the first three keys.
    */
   public static int[] slotPropertyKeys = {359, 360, 361, 362, 363, 364, 365, 366};
   private byte[] hintLeft;
   private byte[] hintRight;
   private static boolean slotsAvailable;
   public int titleTextId;
   /**
    * True from a left or right change until event 83 is handled; it blocks further changes.
    */
   public boolean slotChangePending;
   /**
    * Set by back in mode 0; after that paintShape only fills the area with black.
    */
   public boolean exited;

   /**
    * Spacing scales with screen height, so height 320 gives margin 3, gap 5 and top offset 16.
    * initButtons must run before setMode(0), because setMode positions the arrow sprites.
    */
   public SlotSelectScreen(ClipRect rect) {
      super(rect);
      this.alignment = 17;
      this.fontId = 19;
      this.scrollPauseTimer = -1;
      this.scrollStepTimer = -1;
      this.margin = rect.height / 100;
      this.gap = rect.height / 60;
      this.topOffset = rect.height / 20;
      this.initButtons();
      this.selectedSlot = 0;
      this.setMode(0);
      this.addCommands();
   }

   private void initButtons() {
      // Loads the current slot's title image and every image from index 3 on, which includes the
      // ids of the three SpriteItems built below.
      Assets.loadImage(slotTextIds[1][slotIndices[this.selectedSlot]]);

      for(int i = 3; i < slotTextIds[1].length; ++i) {
         Assets.loadImage(slotTextIds[1][i]);
      }

      this.slotButtons = new SpriteItem[2];
      this.slotButtons[0] = new SpriteItem(0, 0, 65546, (byte)-1);
      this.slotButtons[1] = new SpriteItem(0, 0, 131082, (byte)-1);
      this.emptyButton = new SpriteItem(0, 0, 65541, (byte)-1);
   }

   private void setMode(int mode) {
      this.mode = mode;
      // titleButton is cleared first so that only mode 0 rebuilds it.
      this.titleButton = null;
      switch(mode) {
         case 0:
            // The title image is centred gap pixels from the top; the description box starts
            // margin pixels below it and is two lines tall.
            this.titleTextId = slotTextIds[1][slotIndices[this.selectedSlot]];
            Assets.loadImage(this.titleTextId);
            this.titleButton = new SpriteItem(0, 0, Assets.spriteIndex(this.titleTextId), (byte)-1);
            int textWidth = this.titleButton.bounds.width;
            int left = (super.bounds.width - textWidth) / 2;
            int top = this.gap + this.titleButton.bounds.height + this.margin;
            int listHeight = super.bounds.height - BitmapFont.lineHeight(this.fontId) - top;
            int descTextId = slotTextIds[0][slotIndices[this.selectedSlot]];
            this.indicatorBounds = new ClipRect(left, top, textWidth, 2 * BitmapFont.lineHeight(this.fontId));
            this.indicator = new ScrollText(left, top, textWidth, this.indicatorBounds.height, descTextId, this.alignment, (byte)1);
            int titleLeft = (super.bounds.width - this.titleButton.bounds.width) / 2;
            // The arrows are centred vertically on the title and placed flush against its left and
            // right edges.
            int arrowTop = this.gap + (this.titleButton.bounds.height - this.slotButtons[0].bounds.height) / 2;
            this.slotButtons[0].bounds.setLocation(titleLeft - this.slotButtons[0].bounds.width, arrowTop);
            this.slotButtons[1].bounds.setLocation(titleLeft + this.titleButton.bounds.width, arrowTop);
            this.titleButton.bounds.setLocation(titleLeft, this.gap);
            ClipRect hintBar = new ClipRect(0, super.bounds.height - BitmapFont.lineHeight(this.fontId), super.bounds.width, BitmapFont.lineHeight(this.fontId));
            // listBounds clips the description, from its top down to the hint bar.
            this.listBounds = new ClipRect(left, top, textWidth, listHeight);
            // Text reaching into the hint bar scrolls automatically, otherwise it is centred
            if (this.indicatorBounds.intersects(hintBar)) {
               // The slot is created with code 91, whose handler ends the pause and starts the
               // stepping.
               this.scrollPauseTimer = SlotTimer.addSlot(1024, 91, false);
               SlotTimer.resumeSlot(this.scrollPauseTimer);
            } else {
               // Moves the text down by half the spare height of listBounds so it is centred.
               this.indicator.bounds.translate(0, (this.listBounds.height - this.indicator.bounds.height) / 2);
            }

            this.hintLeft = Assets.getEntry((byte)3, 313);
            this.hintRight = Assets.getEntry((byte)3, 312);
            break;
         case 1:
            // The confirmation box is three quarters of the width and a third of the height,
            // centred, so a 240 by 320 screen gives 180 by 106 at 30, 107.
            this.emptyButton.bounds.setLocation((super.bounds.width - this.emptyButton.bounds.width) / 2, this.topOffset);
            int boxWidth = super.bounds.width * 3 / 4;
            int boxHeight = super.bounds.height / 3;
            int boxLeft = (super.bounds.width - boxWidth) / 2;
            int boxTop = (super.bounds.height - boxHeight) / 2;
            this.listBounds = new ClipRect(boxLeft, boxTop, boxWidth, boxHeight);
            this.indicator = new ScrollText(boxLeft, boxTop, boxWidth, boxHeight, 315, this.alignment, (byte)1);
            this.hintLeft = Assets.getEntry((byte)3, 310);
            this.hintRight = Assets.getEntry((byte)3, 311);
      }

   }

   public static boolean hasSavedSlots() {
      // Properties are read only once; later calls return the cached answer.
      if (!slotsLoaded) {
         slotCount = 0;
         loadSlots();
         if (slotIndices != null) {
            slotCount = slotIndices.length;
         }

         slotsAvailable = slotCount > 0;
         return slotsAvailable;
      } else {
         return slotsAvailable;
      }
   }

   private void addCommands() {
      super.register((byte)65);
      super.register((byte)66);
      super.register((byte)14);
      super.register((byte)15);
      super.register((byte)91);
      super.register((byte)90);
   }

   private void removeCommands() {
      super.unregister((byte)65);
      super.unregister((byte)66);
      super.unregister((byte)14);
      super.unregister((byte)15);
      super.unregister((byte)91);
      super.unregister((byte)90);
   }

   // Collects the slots whose application property is set
   private static void loadSlots() {
      slotCount = 0;
      slotsLoaded = false;
      slotNames = new String[3];
      int[] found = new int[3];
      int count = 0;

      for(int slot = 0; slot < 3; ++slot) {
         String property = CMIDlet.instance.getAppProperty(Assets.getString(slotPropertyKeys[slot]));
         // A slot counts only when its title id is positive and its property is present and not
         // empty. Properties on slots 0 and 2 give slotIndices {0, 2} and slotCount 2.
         if (slotTextIds[1][slot] > 0 && property != null && property.compareTo("") != 0) {
            slotNames[slot] = property;
            found[count] = slot;
            ++count;
         }
      }

      slotIndices = new int[count];
      System.arraycopy(found, 0, slotIndices, 0, count);
      slotCount = count;
      slotsLoaded = true;
   }

   private String currentSlotName() {
      return slotNames[slotIndices[this.selectedSlot]];
   }

   /**
    * Fills the rectangle with 3-pixel bands working inwards from the top and bottom at once, so
    * both edges get fromColor and the middle approaches toColor. Each channel is interpolated with
    * integer division by steps: height 100 gives steps 53 and bands at steps 0, 3 and so on up to
    * 51, the last one 51/53 of the way.
    */
   public static void drawGradient(Graphics graphics, ClipRect rect, int fromColor, int toColor) {
      int steps = rect.height / 2 + 3;
      // Alpha uses a signed shift, unlike the masked colour channels.
      int deltaAlpha = (toColor >> 24) - (fromColor >> 24);
      int deltaRed = ((toColor >> 16) & 255) - ((fromColor >> 16) & 255);
      int deltaGreen = ((toColor >> 8) & 255) - ((fromColor >> 8) & 255);
      int deltaBlue = (toColor & 255) - (fromColor & 255);
      int step = 0;
      int bottom = rect.height;

      while(step < steps) {
         graphics.setColor((((fromColor >> 24) + deltaAlpha * step / steps) << 24) | (((fromColor >> 16) & 255) + deltaRed * step / steps) << 16 | (((fromColor >> 8) & 255) + deltaGreen * step / steps) << 8 | (fromColor & 255) + deltaBlue * step / steps);
         graphics.fillRect(rect.x, rect.y + step, rect.width, 3);
         graphics.fillRect(rect.x, rect.y + bottom, rect.width, 3);
         step += 3;
         bottom -= 3;
      }

   }

   /**
    * Frees timers, commands and buttons; the loop from index 3 matches the one in initButtons.
    */
   public final void release() {
      this.removeCommands();
      this.releaseTimers();
      this.slotButtons = null;
      this.titleButton = null;
      this.emptyButton = null;
      // selectedSlot must still be valid here, because it picks the title image to free.
      Assets.releaseImage(slotTextIds[1][slotIndices[this.selectedSlot]]);

      for(int i = 3; i < slotTextIds[1].length; ++i) {
         Assets.releaseImage(slotTextIds[1][i]);
      }

   }

   private void releaseTimers() {
      // Each timer is stopped only if running and is then set to -1, so a second call does
      // nothing.
      if (this.scrollPauseTimer >= 0) {
         SlotTimer.stopSlot(this.scrollPauseTimer);
         this.scrollPauseTimer = -1;
      }

      if (this.scrollStepTimer >= 0) {
         SlotTimer.stopSlot(this.scrollStepTimer);
         this.scrollStepTimer = -1;
      }

   }

   public final void paintShape(Graphics graphics) {
      if (this.exited) {
         graphics.setColor(0);
         graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
      } else {
         drawGradient(graphics, super.bounds, 7152643, 13321216);
         switch(this.mode) {
            case 0:
               // The arrows are drawn only when there is another slot to move to.
               if (slotCount > 1) {
                  this.slotButtons[0].paintShape(graphics);
                  this.slotButtons[1].paintShape(graphics);
               }

               this.titleButton.paintShape(graphics);
               break;
            case 1:
               this.emptyButton.paintShape(graphics);
               ClipRect frame = new ClipRect(this.indicator.bounds);

               // Stacks margin white rectangles, each grown and shifted a step further out, then
               // refills the inner box with the background colour, leaving a white border.
               for(int i = 0; i < this.margin; ++i) {
                  frame.grow(2, 2);
                  frame.translate(-1, -1);
                  graphics.setColor(16777215);
                  graphics.fillRect(frame.x, frame.y, frame.width, frame.height);
               }

               graphics.setColor(7152643);
               graphics.fillRect(this.indicator.bounds.x, this.indicator.bounds.y, this.indicator.bounds.width, this.indicator.bounds.height);
         }

         // The description is clipped to listBounds so scrolled text stays inside it, and the
         // previous clip is restored afterwards.
         ClipRect oldClip = new ClipRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
         graphics.setClip(this.listBounds.x, this.listBounds.y, this.listBounds.width, this.listBounds.height);
         this.indicator.paintShape(graphics);
         graphics.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
         ClipRect hintBar = new ClipRect(0, super.bounds.height - BitmapFont.lineHeight(this.fontId), super.bounds.width, BitmapFont.lineHeight(this.fontId));
         graphics.setColor(0);
         graphics.fillRect(hintBar.x, hintBar.y, hintBar.width, hintBar.height);
         // While a slot change waits for event 83, a single centred message replaces the two
         // hints.
         if (this.slotChangePending) {
            byte[] text;
            BitmapFont.drawText(text = Assets.getEntry((byte)3, 309), (super.bounds.width - BitmapFont.textWidth(text, this.fontId)) / 2, hintBar.y, graphics, this.fontId);
         } else {
            if (this.hintLeft != null) {
               BitmapFont.drawText(this.hintLeft, 0, hintBar.y, graphics, this.fontId);
            }

            if (this.hintRight != null) {
               BitmapFont.drawText(this.hintRight, hintBar.width - BitmapFont.textWidth(this.hintRight, this.fontId), hintBar.y, graphics, this.fontId);
            }

         }
      }
   }

   public final void handleEvent(byte code) {
      // Left (14) and right (15) cycle selectedSlot with wrap-around, only in mode 0 and only with
      // more than one slot; the rebuild itself happens on event 83.
      if (code == 14) {
         if (this.slotChangePending) {
            return;
         }

         if (slotCount <= 1 || this.mode != 0) {
            return;
         }

         --this.selectedSlot;
         if (this.selectedSlot < 0) {
            this.selectedSlot = slotCount - 1;
         }

         super.register((byte)83);
         this.slotChangePending = true;
         // Stops the old description from scrolling before it is replaced.
         this.releaseTimers();
         ViewStack.clearKey(91);
         ViewStack.clearKey(90);
         super.repaint(super.layer);
      } else if (code == 15) {
         if (this.slotChangePending) {
            return;
         }

         if (slotCount <= 1 || this.mode != 0) {
            return;
         }

         ++this.selectedSlot;
         if (this.selectedSlot >= slotCount) {
            this.selectedSlot = 0;
         }

         super.register((byte)83);
         this.slotChangePending = true;
         this.releaseTimers();
         ViewStack.clearKey(91);
         ViewStack.clearKey(90);
         super.repaint(super.layer);
      } else {
         // Confirm: mode 0 moves to the confirmation box, and mode 1 records the slot's name and
         // passes key 85 to ViewStack.
         if (code == 65) {
            switch(this.mode) {
               case 0:
                  this.releaseTimers();
                  ViewStack.clearKey(91);
                  ViewStack.clearKey(90);
                  this.setMode(1);
                  break;
               case 1:
                  selectedName = this.currentSlotName();
                  ViewStack.markPressed(85);
            }

            super.repaint(super.layer);
         } else if (code == 66) {
            // Back always clears the chosen name. In mode 0 leaving waits for event 83, whose
            // handler passes key 86.
            selectedName = null;
            switch(this.mode) {
               case 0:
                  this.exited = true;
                  super.register((byte)83);
                  break;
               case 1:
                  this.setMode(0);
            }

            super.repaint(super.layer);
         } else if (code == 91) {
            // Pause over: stops the pause timer, starts the repeating step timer if there is none
            // and reverses direction. movingDown starts false, so the first pause ends moving
            // down, which meets the stop test at once because the text is still at its start.
            SlotTimer.stopSlot(this.scrollPauseTimer);
            this.scrollPauseTimer = -1;
            if (this.scrollStepTimer < 0) {
               this.scrollStepTimer = SlotTimer.addSlot(128, 90, true);
               SlotTimer.resumeSlot(this.scrollStepTimer);
            }

            this.movingDown = !this.movingDown;
            super.repaint(super.layer);
         } else if (code == 90) {
            // At either end of the text the scroll pauses until the pause timer fires again
            if (!this.movingDown && this.listBounds.y - this.indicator.bounds.y >= BitmapFont.lineHeight(this.fontId) || this.movingDown && this.listBounds.y - this.indicator.bounds.y <= 0) {
               // The guard keeps repeated ticks at an end from creating more pause timers. With
               // line height 12 the text climbs 12 pixels, one per tick, then pauses and returns
               // the same way.
               if (this.scrollPauseTimer < 0) {
                  this.scrollPauseTimer = SlotTimer.addSlot(1024, 91, false);
                  SlotTimer.resumeSlot(this.scrollPauseTimer);
                  SlotTimer.stopSlot(this.scrollStepTimer);
                  this.scrollStepTimer = -1;
               }

               return;
            }

            // One pixel per tick in the current direction.
            if (this.movingDown) {
               this.indicator.bounds.translate(0, 1);
            } else if (!this.movingDown) {
               this.indicator.bounds.translate(0, -1);
            }

            super.repaint(super.layer);
         } else {
            if (code != 83) {
               return;
            }

            // Event 83 is unregistered first because it is one-shot. Then it either leaves the
            // screen, or frees the old title image and rebuilds mode 0 for the newly selected
            // slot.
            super.unregister((byte)83);
            if (this.exited) {
               ViewStack.markPressed(86);
            } else if (this.slotChangePending) {
               Assets.releaseImage(this.titleTextId);
               this.setMode(0);
               this.slotChangePending = false;
            }

            super.repaint(super.layer);
         }

      }
   }
}

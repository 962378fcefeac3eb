/*
 * Builds a paged options screen from application properties and draws it with sprites and text
 * boxes. ensureInitialized reads key names from Assets strings, looks each key up either as its
 * own property or inside one language-indexed list property, and keeps only entries with a valid
 * value and a positive image id; it then records the page kinds that have entries in activeKinds.
 * An instance first steps through loading stages, one per event 83, while showing a progress bar.
 * At the last stage setCursor builds the layout for the page that activeKinds[cursor] names.
 * handleEvent then moves the selection, queues page changes that the next event 83 carries out,
 * animates the side sprites and toggles the highlight, and paintShape draws the current page.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionsScreen extends Widget
{
 /**
  * Property and separator names read from Assets in loadKeys; every loader and extractValue
  * depends on them, so loadKeys must run first.
  */
 private static String keyPrefix, keyVariant, keyPrimary,
                       keySecondary, keyList,
                       keyLocale, keySuffixKey, placeholder, marker,
                       altMarker, lineSeparator, language, operator;
 private static String suffix = "";
 private static boolean hasLanguage;
 public  int     margin, topMargin;
 /**
  * One row per page kind 0 to 3, indexed by key position; a position stays null when its entry was
  * skipped.
  */
 private static String[][] itemNames = new String[4][];
 /**
  * resourceIds[kind][0] holds text ids and resourceIds[kind][1] image ids, both indexed by key
  * position; the loaders index the image row by key position, so an asset key list longer than its
  * row would run past it.
  */
 public static int[][][] resourceIds = {{{317, 318, 319}, {15, 16, 17}},
                {{337, 338, 339, 340}, {11, 12, 13, 14}},
                {{328, 329, 330, 331},  {18, 19, 20, 21}},
                {{-1}, {16842761}},
                {{-1}, {65541, 65543, 131079, 65542, 131078, 16842758, 16908294}}
   };
 /**
  * enabledIndices[k][p] is the key position shown at visible position p of kind k; a row stays
  * null when its loader returned early.
  */
 private static int[][] enabledIndices;
 /**
  * Page order: kinds that have entries, in ascending kind order; cursor indexes this array.
  */
 private static int[] activeKinds;
 private static String[] itemKeys, wnKeys, bsKeys;
 /**
  * visibleCount counts each kind 0 entry separately and adds one for each other kind present.
  */
 private static int itemCount, wnCount, bsCount, visibleCount;
 /**
  * Event 87 moves the side sprites by scrollStep per tick and turns them round when the left one
  * reaches x 0 or scrollLimit.
  */
 public static int scrollStep = 1, scrollLimit = 6;
 /**
  * lastCursor is the page that the next event 83 switches to; itemIndex, bsIndex and wnIndex are
  * the positions within kinds 0, 1 and 2.
  */
 public int      cursor, lastCursor, itemIndex, wnIndex, bsIndex;
 public SpriteItem centerSprite;
 /**
  * Slot handles from SlotTimer; -1 means no slot is running.
  */
 public int   blinkTimer = -1,
                 sideTimer = -1;
 public boolean  showHighlight;
 public SpriteItem[][] sideSprites;
 /**
  * Image ids for the left pair (row 0) and the right pair (row 1) of side sprites; only the first
  * of each pair is painted, through edgeSprites.
  */
 public int[][] sideIds = {{16842758, 65542}, {16908294, 131078}};
 public SpriteItem[] edgeSprites;
 public SpriteItem bigIcon, headerIcon, bottomLeft, bottomRight;
 public boolean  scrollForward;
 public ScrollText highlightBox, selectionBox;
 public ScrollText[] itemButtons, rowButtons;
 public SpriteItem[] listIcons, rowIcons;
 public int      rowHeight;
 public boolean  scrollable;
 public ClipRect viewport;
 public ClipRect[] rowRects, rowViewRects;
 /**
  * Stays -1 until stages 2 and 3 set it, so the splash paint skips its text until then.
  */
 public byte     fontSize = -1, smallFontSize = -1;
 public boolean  splash;
 public static boolean initialized;
 public int      stage, maxStage = 10;
 private static boolean available;
 /**
  * Holds the current label after event 65; every other navigation command clears it.
  */
 public static String pendingText;
 public int      currentResId;
 public ClipRect viewRect;
 public ScrollText overlayButton;
 /**
  * True while a page change waits for event 83; paintShape shows an overlay meanwhile.
  */
 public boolean  pendingScroll;
 /**
  * Margins scale with height, for example a height of 320 gives margin 3 and topMargin 5. Event 83
  * is registered here so that the stage loop can continue after stage 0, which runs at once.
  */
 public OptionsScreen(ClipRect bounds)
 {
  super(bounds);
  margin    = bounds.height / 100;
  topMargin = bounds.height / 60;
  register((byte) 83);
  advanceStage();
 }


 /**
  * Fills kind 0 from the keys in Assets string 305, keeping a key only if its image id is positive
  * and its value is non-empty; keys A, B, C with B missing give enabledIndices[0] = {0, 2}.
  */
 private static void loadItems()
 {
  // lineSeparator must already be set by loadKeys.
  itemKeys          = splitPieces(Assets.getString(305), lineSeparator);
  int keyCount      = itemKeys.length;
  itemNames[0] = new String[keyCount];
  int[] idx         = new int[keyCount];
  int enabledCount  = 0;
  for(int i = 0; i < keyCount; i++)
  {
   String value = readProperty(itemKeys[i],
                               7,
                               keyVariant, language,
                               hasLanguage);
   if(     resourceIds[0][1][i] > 0
        && value != null
        && value.compareTo("") != 0)
   {
    itemNames[0][i] = value;
    idx[enabledCount]    = i;
    enabledCount++;
   }
  }
  // Copies only the kept positions, so the row length equals the number of kind 0 entries.
  enabledIndices[0] = new int[enabledCount];
  System.arraycopy(idx, 0, enabledIndices[0], 0, enabledCount);
 }

 /**
  * With a language the value comes from the single property named by base, parsed by extractValue.
  * Without one it is read from the property "keyPrefix-key". Empty values and "NO", "0" or "DEL"
  * end up as null.
  */
 private static String readProperty(
  String  key, int flags, String base, String lang,
  boolean hasLang)
 {
  String value = null, propertyName = null;
  if(hasLang)
  {
   value = CMIDlet.instance.getAppProperty(base);
   value = extractValue(value, key, lang);
  } else
  {
   propertyName = keyPrefix + "-" + key;
   value = CMIDlet.instance.getAppProperty(propertyName);
  }
  if(!isValid(value, flags))
   value = null;
  return value;
 }

 /**
  * Loads kind 1 only when the list property has a valid "BS" entry. Without a language,
  * extractValue returns null and the method returns at once, so enabledIndices[1] stays null and
  * bsCount stays 0.
  */
 private static void loadBsItems()
 {
  String listEntry = extractValue(CMIDlet.instance.getAppProperty(keyList), "BS", language);
  if(!isValid(listEntry, 7)) return;
  bsKeys            = splitPieces(Assets.getString(307), lineSeparator);
  int keyCount      = bsKeys.length;
  itemNames[1] = new String[keyCount];
  int[] idx         = new int[keyCount];
  int enabledCount  = 0;
  for(int i = 0; i < keyCount; i++)
  {
   // With a language each key's value comes from the list named by keySecondary; otherwise from
   // the property keyPrefix-BS-key.
   String value = readPropertyWithPrefix(
    bsKeys[i],
    7,
    keySecondary,
    keyPrefix + "-" + "BS", hasLanguage);
   // Same filter as kind 0: a positive image id and a non-empty value.
   if(     resourceIds[1][1][i] > 0
        && value != null
        && value.compareTo("") != 0)
   {
    itemNames[1][i] = value;
    idx[enabledCount]    = i;
    enabledCount++;
   }
  }
  enabledIndices[1] = new int[enabledCount];
  System.arraycopy(idx, 0, enabledIndices[1], 0, enabledCount);
 }

 /**
  * Same as loadBsItems for kind 2, gated on the "WN" entry and reading from the list named by
  * keyPrimary or from keyPrefix-WN-key.
  */
 private static void loadWnItems()
 {
  String listEntry = extractValue(CMIDlet.instance.getAppProperty(keyList), "WN", language);
  if(!isValid(listEntry, 7)) return;
  wnKeys            = splitPieces(Assets.getString(306), lineSeparator);
  int keyCount      = wnKeys.length;
  itemNames[2] = new String[keyCount];
  int[] idx         = new int[keyCount];
  int enabledCount  = 0;
  for(int i = 0; i < keyCount; i++)
  {
   String value = readPropertyWithPrefix(wnKeys[i], 7, keyPrimary,
                                         keyPrefix + "-" + "WN", hasLanguage);
   if(     resourceIds[2][1][i] > 0
        && value != null
        && value.compareTo("") != 0)
   {
    itemNames[2][i] = value;
    idx[enabledCount]    = i;
    enabledCount++;
   }
  }
  enabledIndices[2] = new int[enabledCount];
  System.arraycopy(idx, 0, enabledIndices[2], 0, enabledCount);
 }

 /**
  * With hasLang, base is first replaced by the text of the property it names, and extractValue
  * then finds key in that text with the locale as template. Otherwise the property prefix-key is
  * read directly. A value failing isValid becomes null.
  */
 private static String readPropertyWithPrefix(String  key, int flags, String base,
                                              String prefix, boolean hasLang)
 {
  String value = null, propertyName = null;
  String lang = "";
  if(hasLang)
  {
   base = CMIDlet.instance.getAppProperty(base);
   lang = language;
  }
  if(hasLang)
  {
   value = extractValue(base, key, lang);
  } else
  {
   propertyName = prefix + "-" + key;
   value = CMIDlet.instance.getAppProperty(propertyName);
  }
  if(isValid(value, flags))
   return value;
  return null;
 }

 /**
  * The page label always comes from the keyPrefix-OPERATOR property. With a language, a valid "OP"
  * entry in the list property is also required, but that entry only gates the page and is not
  * stored. A missing OPERATOR property leaves operator null, and the method then returns false.
  */
 private static boolean loadOperator(boolean hasLang)
 {
  String propertyName = null, value = null;
  propertyName = keyPrefix + "-" + "OPERATOR";
  value = CMIDlet.instance.getAppProperty(propertyName);
  if(isValid(value, 7)) operator = value;
  if(hasLang)
  {
   value = CMIDlet.instance.getAppProperty(keyList);
   value = extractValue(value, "OP", operator);
   if(!isValid(value, 7)) return false;
  }
  itemNames[3] = new String[1];
  itemNames[3][0] = operator;
  if(isValid(operator, 7)) return true;
  return false;
 }

 /**
  * Lists the page kinds with entries in kind order; for example counts 2, 0, 3 with hasOp give {0,
  * 2, 3}.
  */
 private static void buildActiveKinds(int itemCount,
                                      int bsCount,
                                      int wnCount,
                                      boolean hasOp)
 {
  int cnt = 0;
  if(itemCount > 0) cnt++;
  if(bsCount > 0) cnt++;
  if(wnCount > 0) cnt++;
  if(hasOp) cnt++;
  activeKinds = new int[cnt];
  int i = 0;
  if(itemCount > 0) { activeKinds[0] = 0; i++; }
  if(bsCount > 0) { activeKinds[i] = 1; i++; }
  if(wnCount > 0) { activeKinds[i] = 2; i++; }
  if(hasOp) { activeKinds[i] = 3; }
 }

 /**
  * Reads the names from Assets ids 345 to 358 in a fixed order; the locale and suffix come from
  * application properties named by two of them.
  */
 private static void loadKeys()
 {
  keyPrefix    = Assets.getString(345);
  keyVariant   = Assets.getString(346);
  Assets.getString(347);
  keyPrimary   = Assets.getString(348);
  keySecondary = Assets.getString(349);
  Assets.getString(350);
  keyList      = Assets.getString(351);
  keyLocale    = Assets.getString(352);
  keySuffixKey = Assets.getString(353);
  placeholder  = Assets.getString(354);
  Assets.getString(355);
  marker       = Assets.getString(356);
  altMarker    = Assets.getString(357);
  lineSeparator = Assets.getString(358);
  language = CMIDlet.instance.getAppProperty(keyLocale);
  if(language != null) language = language.trim();
  // A locale property that is present but blank still sets hasLanguage; extractValue then returns
  // null for every lookup, because its trimmed template is empty.
  hasLanguage = (language != null);
  suffix = CMIDlet.instance.getAppProperty(keySuffixKey);
  if(suffix != null) suffix = suffix.trim();
 }

 /**
  * Runs the loaders once and caches whether anything is visible; later calls return the cached
  * result without reading properties again.
  */
 public static boolean ensureInitialized()
 {
  if(!initialized)
  {
   boolean hasOp = false;
   itemCount = bsCount = wnCount = 0;
   visibleCount  = 0;
   enabledIndices  = new int[3][];
   // loadKeys must come first, because the loaders use its separator, prefix and locale.
   loadKeys();
   loadItems();
   if(enabledIndices[0] != null) itemCount = enabledIndices[0].length;
   loadBsItems();
   if(enabledIndices[1] != null) bsCount = enabledIndices[1].length;
   loadWnItems();
   if(enabledIndices[2] != null) wnCount = enabledIndices[2].length;
   hasOp = loadOperator(hasLanguage);
   buildActiveKinds(itemCount, bsCount, wnCount, hasOp);
   // For example 3 kind 0 entries plus a kind 1 page and the operator page give visibleCount 5.
   visibleCount = itemCount;
   if(bsCount > 0) visibleCount++;
   if(wnCount > 0) visibleCount++;
   if(hasOp) visibleCount++;
   initialized = true;
   available   = visibleCount > 0;
   return available;
  }
  return available;
 }

 // Looks up "varName=" in text and, except for "OP", inserts the found value
 // into template at the placeholder.
 private static String extractValue(
  String  text, String varName,
  String  template)
 {
  String result = null;
  if(template == null || text == null || varName == null) return result;
  // The value starts after "varName=" and runs to the next lineSeparator or the end of text. For
  // example "BS=yes", a separator, then "WN=no" gives "yes" for BS.
  int idx = text.indexOf(varName + "=", 0);
  template = template.trim();
  if(idx >= 0 && template.length() > 0)
  {
   idx += varName.length() + 1;
   int endIdx = text.indexOf(OptionsScreen.lineSeparator, idx);
   if(endIdx < 0) endIdx = text.length();
   result = text.substring(idx, endIdx);
   result = result.trim();
   // Values that are empty, "0", "NO" or "DEL" (any case) make the result null.
   if(     result.length() != 0
        && result.compareTo("0") != 0
        && result.toUpperCase().compareTo("NO") != 0
        && result.toUpperCase().compareTo("DEL") != 0)
   {
    // For "OP" the raw value is returned; every other value replaces the first placeholder in
    // template. For example, template "x" + placeholder + "y" with value "v" gives "xvy".
    if(varName.compareTo("OP") != 0)
    {
     int paramIdx = template.indexOf(OptionsScreen.placeholder, 0);
     result =
      template.substring(0, paramIdx) + result +
      template.substring(
       paramIdx + OptionsScreen.placeholder.length());
    }
   } else
   {
    result = null;
   }
  }
  return result;
 }

 /**
  * Offsets start at -1 so the first piece begins at 0. For example, "a" + delim + "b" with a
  * one-character delimiter gives offsets {-1, 1, 3} and pieces "a" and "b", each trimmed. The
  * offset table holds at most nine separators. The result always has at least one piece, even for
  * an empty string.
  */
 private static String[] splitPieces(String text, String delim)
 {
  int[] offsets = new int[10];
  offsets[0] = -1;
  int count = 1;
  int i = text.indexOf(delim, 0);
  while(i > 0)
  {
   offsets[count] = i;
   count++;
   i          = text.indexOf(delim, i + 1);
  }
  offsets[count] = text.length();
  String[] pieces = new String[count];
  for(int j = 0; j < count; j++)
  {
   pieces[j] = text.substring(offsets[j] + 1, offsets[j + 1]);
   pieces[j] = pieces[j].trim();
  }
  return pieces;
 }

 // flags: 1 rejects null or empty, 2 rejects "DEL", 4 rejects "NO" and "0"
 private static boolean isValid(String value, int flags)
 {
  // For example isValid(null, 6) is true and isValid(null, 7) is false.
  if(value == null)
  {
   if((flags & 1) == 0) return true;
   return false;
  }
  // Checks use the trimmed value and ignore case, so " no " fails when flag 4 is set.
  String trimmed = value.trim();
  if(      ((flags & 1) != 0 && trimmed.length() == 0)
           || ((flags & 2) != 0
              && trimmed.toUpperCase().compareTo("DEL") == 0)
           || ((flags & 4) != 0
              && (trimmed.toUpperCase().compareTo("NO") == 0
                  || trimmed.toUpperCase().compareTo("0") == 0))) return false;
  return true;
 }

 /**
  * Picks the name for the current page and position. The suffix is appended after marker only when
  * the lowercased locale contains altMarker but not marker.
  */
 private String currentLabel()
 {
  String result = "";
  switch(activeKinds[cursor])
  {
  case 0: result = itemNames[0][enabledIndices[0][itemIndex]]; break;
  case 1: result = itemNames[1][enabledIndices[1][bsIndex]]; break;
  case 2: result = itemNames[2][enabledIndices[2][wnIndex]]; break;
  case 3: result = itemNames[3][0]; break;
  }
  if(result != null && result.length() > 0 && OptionsScreen.suffix != null
     && OptionsScreen.suffix.length() > 0)
  {
   if(
   OptionsScreen.language.toLowerCase().indexOf(OptionsScreen.marker, 0) ==
               -1 &&
               OptionsScreen.language.toLowerCase().indexOf(OptionsScreen.altMarker,
                                                            0) >= 0)
   {
    result += (OptionsScreen.marker + OptionsScreen.suffix);
   }
  }
  return result;
 }

 /**
  * The nine events handled by handleEvent after loading; unregisterKeys removes the same set.
  */
 private void registerKeys()
 {
  register((byte) 65);
  register((byte) 66);
  register((byte) 14);
  register((byte) 15);
  register((byte) 12);
  register((byte) 13);
  register((byte) 88);
  register((byte) 87);
  register((byte) 89);
 }

 private void unregisterKeys()
 {
  unregister((byte) 65);
  unregister((byte) 66);
  unregister((byte) 14);
  unregister((byte) 15);
  unregister((byte) 12);
  unregister((byte) 13);
  unregister((byte) 88);
  unregister((byte) 87);
  unregister((byte) 89);
 }

 /**
  * Drops every sprite and text box built by setCursor and buildSides, unregisters the navigation
  * events and stops both timers.
  */
 public final void release()
 {
  unregisterKeys();
  sideSprites    = null;
  edgeSprites    = null;
  bigIcon        = headerIcon = bottomLeft = bottomRight = null;
  centerSprite   = null;
  listIcons      = rowIcons = null;
  highlightBox   = selectionBox = null;
  itemButtons    = rowButtons = null;
  stopTimers();
 }

 /**
  * Resets each handle to -1 so a later setCursor or advanceStage starts a new slot.
  */
 private void stopTimers()
 {
  if(blinkTimer > 0)
  {
   SlotTimer.stopSlot(blinkTimer);
   blinkTimer = -1;
  }
  if(sideTimer > 0)
  {
   SlotTimer.stopSlot(sideTimer);
   sideTimer = -1;
  }
 }

 /**
  * Clears the previous page's sprites, wraps the cursor, then builds the layout for
  * activeKinds[cursor]. With three kinds, src -1 gives 2 and src 3 gives 0.
  */
 private void setCursor(int src)
 {
  centerSprite = null;
  listIcons    = rowIcons = null;
  bigIcon      = null;
  cursor = src;
  if(cursor < 0)
  {
   cursor = activeKinds.length - 1;
  } else if(cursor >= activeKinds.length)
  {
   cursor = 0;
  }
  switch(activeKinds[cursor])
  {
  case 0:

   // Kind 0 loads only the current item's image, and handleEvent later releases just currentResId
   // when it leaves this page.
   currentResId   = resourceIds[0][1][enabledIndices[0][itemIndex]];
   Assets.loadImage(currentResId);
   centerSprite =
    new SpriteItem(0, 0, Assets.getImage(currentResId), (byte) -1);
   centerSprite.bounds.setLocation(
    (bounds.width - centerSprite.bounds.width) / 2,
    topMargin);
   // A 500 tick slot posts event 89, which toggles showHighlight; starting it only when none is
   // running keeps one slot alive when moving between kinds 0 and 3.
   if(blinkTimer < 0)
   {
    blinkTimer = SlotTimer.addSlot(500, 89, true);
    SlotTimer.resumeSlot(blinkTimer);
   }
   // The highlight box is centred: width 240 gives w 160 and cx 40.
   int  w   = bounds.width * 2 / 3;
   int  h   = 2 * (BitmapFont.lineHeight(fontSize) + bounds.height / 100);
   int  cx  = (bounds.width - w) / 2;
   int  cy  = (bounds.height - h) / 2;
   viewRect = new ClipRect(cx, cy, w, h);
   highlightBox =
    new ScrollText(cx, cy, w, h, 316, smallFontSize, (byte) 1);
   // The item's text box sits under the image, with the image's width, and reaches to the bottom
   // of the screen.
   int   tx  = (bounds.width - centerSprite.bounds.width) / 2,
   ty        = topMargin + centerSprite.bounds.height + margin,
   tw        = centerSprite.bounds.width,
   th        = bounds.height - ty;
   new ClipRect(tx, ty, tw, th);
   ClipRect lab = null;
   int id = resourceIds[0][0][enabledIndices[0][itemIndex]];
   selectionBox =
      new ScrollText(tx, ty, tw, th, id,
                     fontSize,
                     (byte) 1);
   break;
  case 1:
   // List pages load the whole image row, reset the selection to the first row and stop the blink
   // timer, because they draw no highlight.
   acquireResources(1);
   bsIndex = 0;
   if(blinkTimer >= 0)
   {
    SlotTimer.stopSlot(blinkTimer);
    blinkTimer = -1;
   }
   // A title line spans the width minus two margins, directly below the header icon.
   w     = bounds.width - 2 * margin;
   int lx    = (bounds.width - w) / 2,
   ly        = topMargin + headerIcon.bounds.height + margin,
   lh        = BitmapFont.lineHeight(fontSize) + margin;
   lab = new ClipRect(lx, ly, w, lh);
   selectionBox =
    new ScrollText(lx, ly, w, lh, 336, smallFontSize, (byte) 1);
   rowIcons    = new SpriteItem[bsCount];
   rowButtons  = new ScrollText[bsCount];
   rowViewRects = new ClipRect[bsCount];
   w           = bounds.width * 3 / 4;
   int opx = (bounds.width - w) / 2,
   opy        = lab.y + lab.height + margin,
   oph        = bounds.height - opy - margin;
   // Rows are centred in the area below the title. Example: oph 200 and rowHeight 30 with 4 rows
   // give yy = opy + 40.
   rowHeight  = 2 * (BitmapFont.lineHeight(fontSize) + margin);
   int yy       = opy + (oph - rowHeight * bsCount) / 2;
   viewport = new ClipRect(opx, yy, w, oph);
   // When the rows don't fit, yy falls above opy. For example 8 rows need 240 of 200, so the
   // viewport shrinks to 6 whole rows (180) and moves down so its top is opy + 7, and the rows
   // start there.
   if(yy < opy)
   {
    viewport.setSize(-1, (oph / rowHeight) * rowHeight);
    viewport.translate(0, opy - yy + 7);
    yy = viewport.y;
   }
   for(int i = 0; i < bsCount; i++)
   {
    currentResId = resourceIds[1][1][enabledIndices[1][i]];
    rowIcons[i]  =  new SpriteItem(0, 0, currentResId, (byte) -1);
    rowViewRects[i] =  new ClipRect(opx, yy, w, rowHeight);
    // The text area is the row minus a left margin and minus the icon width plus three margins.
    ClipRect r = new ClipRect(rowViewRects[i]);
    r.x += margin;
    r.width         -= rowIcons[i].bounds.width + 3 * margin;
    id          = resourceIds[1][0][enabledIndices[1][i]];
    rowButtons[i]   =
                        new ScrollText(r.x,
                                       r.y,
                                       r.width, r.height, id, fontSize,
                                       (byte) 0);
    yy += rowHeight;
   }
   // paintShape draws scroll arrows and handleEvent shifts rows only for the case this sets.
   scrollable = viewport.height < rowHeight * bsCount;
   break;
  // Same layout as kind 1, using the kind 2 arrays and wnCount.
  case 2:
   acquireResources(2);
   wnIndex = 0;
   if(blinkTimer >= 0)
   {
    SlotTimer.stopSlot(blinkTimer);
    blinkTimer = -1;
   }
   w       = bounds.width - 2 * margin;
   lx      = (bounds.width - w) / 2;
   ly      = topMargin + headerIcon.bounds.height + margin;
   lh      = BitmapFont.lineHeight(fontSize) + margin;
   lab     = new ClipRect(lx, ly, w, lh);
   selectionBox =
    new ScrollText(lx, ly, w, lh, 327, smallFontSize, (byte) 1);
   listIcons   = new SpriteItem[wnCount];
   itemButtons = new ScrollText[wnCount];
   rowRects    = new ClipRect[wnCount];
   w           = bounds.width * 3 / 4;
   opx = (bounds.width - w) / 2;
   opy = lab.y + lab.height + margin;
   oph = bounds.height - opy - margin;
   rowHeight  = 2 * (BitmapFont.lineHeight(fontSize) + margin);
   yy       = opy + (oph - rowHeight * wnCount) / 2;
   viewport = new ClipRect(opx, yy, w, oph);
   if(yy < opy)
   {
    viewport.setSize(-1, (oph / rowHeight) * rowHeight);
    viewport.translate(0, opy - yy + 7);
    yy = viewport.y;
   }
   for(int i = 0; i < wnCount; i++)
   {
    currentResId = resourceIds[2][1][enabledIndices[2][i]];
    listIcons[i] = new SpriteItem(0, 0, currentResId, (byte) -1);
    rowRects[i]  = new ClipRect(opx, yy, w, rowHeight);
    ClipRect r = new ClipRect(rowRects[i]);
    r.x += margin;
    r.width -= listIcons[i].bounds.width + 3 * margin;
    id       = resourceIds[2][0][enabledIndices[2][i]];
    itemButtons[i] =
                        new ScrollText(r.x, r.y, r.width, r.height, id,
                                       fontSize,
                                       (byte) 0);
    yy += rowHeight;
   }
   scrollable = viewport.height < rowHeight * wnCount;
   break;
  // Kind 3 loads its image row, centres the big icon and puts the highlight box one margin above
  // the bottom.
  case 3:
   acquireResources(3);
   bigIcon =
    new SpriteItem(0, 0, 16842761, (byte) -1);
   bigIcon.bounds.setLocation(
    (bounds.width - bigIcon.bounds.width) / 2,
    (bounds.height - bigIcon.bounds.height) / 2);
   if(blinkTimer < 0)
   {
    blinkTimer = SlotTimer.addSlot(500, 89, true);
    SlotTimer.resumeSlot(blinkTimer);
   }
   w        = bounds.width * 2 / 3;
   h        = 2 * (BitmapFont.lineHeight(fontSize) + margin);
   cx       = (bounds.width - w) / 2;
   cy       = bounds.height - h - margin;
   viewRect = new ClipRect(cx, cy, w, h);
   highlightBox =
    new ScrollText(cx, cy, w, h, 326, smallFontSize,
                   (byte) 1);
   // The label box is three quarters of the icon's size with width and height swapped: an icon 100
   // wide and 80 tall gives a box 75 wide and 60 tall, centred.
   w      = bigIcon.bounds.height * 3 / 4;
   h      = bigIcon.bounds.width * 3 / 4;
   cx     = (bounds.width - h) / 2;
   cy     = (bounds.height - w) / 2;
   new ClipRect(cx, cy, h, w);
   lab = null;
   selectionBox =
      new ScrollText(cx, cy, h, w, 325, smallFontSize,
                     (byte) 1);
   break;
  }
 }

 /**
  * Places the left pair at x 0 and the right pair against the right edge, both vertically centred,
  * then the two bottom corner sprites and the header icon. It runs in stage 1, after
  * acquireResources(4) has loaded these image ids.
  */
 private void buildSides()
 {
  sideSprites = new SpriteItem[2][];
  int k = 0;
  for(k = 0; k < 2; k++)
  {
   sideSprites[k] = new SpriteItem[2];
   for(int i = 0; i < sideIds[k].length; i++)
   {
    sideSprites[k][i] =
     new SpriteItem(0, 0, sideIds[k][i], (byte) -1);
   }
  }
  for(int i = 0; i < 2; i++)
  {
   sideSprites[0][i]
    .bounds
    .setLocation(0,
                 (bounds.height - sideSprites[0][i].bounds.height) / 2);
   sideSprites[1][i]
    .bounds
    .setLocation(bounds.width - sideSprites[1][i].bounds.width,
                 (bounds.height -
   sideSprites[1][i].bounds.height)
                 / 2);
  }
  edgeSprites = new SpriteItem[2];
  edgeSprites[0] = sideSprites[0][0];
  edgeSprites[1] = sideSprites[1][0];
  bottomLeft =
   new SpriteItem(0, 0, 65543, (byte) -1);
  bottomLeft.bounds.setLocation(bounds.x,
                                bounds.y + bounds.height -
                                bottomLeft.bounds.height);
  bottomRight =
   new SpriteItem(0, 0, 131079, (byte) -1);
  bottomRight.bounds.setLocation(bounds.x + bounds.width -
                                 bottomRight.bounds.width,
                                 bounds.y + bounds.height -
                                 bottomLeft.bounds.height);
  headerIcon =
   new SpriteItem(0, 0, 65541, (byte) -1);
  headerIcon.bounds.setLocation(bounds.x +
                                (bounds.width - headerIcon.bounds.width) / 2,
                                topMargin);
 }

 /**
  * Loads every image id in a resourceIds row; releaseResources frees the same set when the page is
  * left.
  */
 private static void acquireResources(int row)
 {
  for(int i = 0; i < OptionsScreen.resourceIds[row][1].length; i++)
   Assets.loadImage(OptionsScreen.resourceIds[row][1][i]);
 }

 private static void releaseResources(int row)
 {
  for(int i = 0; i < OptionsScreen.resourceIds[row][1].length; i++)
   Assets.releaseImage(OptionsScreen.resourceIds[row][1][i]);
 }

 /**
  * Stage 0 shows the splash, stage 1 loads the shared images and side sprites, and stages 2 and 3
  * load the fonts. Stages 4 to 9 only advance the progress bar. Stage 10 starts the side animation
  * (event 87 every 33 ticks), builds the first page, and swaps event 83 for the navigation events.
  */
 private void advanceStage()
 {
  switch(stage)
  {
  case 0: splash = true; break;
  case 1:
   acquireResources(4);
   buildSides();
   break;
  case 2: Assets.loadImage(8); fontSize = (byte) 17; break;
  case 3:
   Assets.loadImage(16777224);
   smallFontSize = (byte) 18;
   break;
  case 10:
   if(visibleCount > 0)
   {
    sideTimer = SlotTimer.addSlot(33, 87, true);
    SlotTimer.resumeSlot(sideTimer);
   }
   splash = false;
   // setCursor(0) needs at least one entry in activeKinds, which holds when ensureInitialized
   // returned true.
   setCursor(0);
   unregister((byte) 83);
   registerKeys();
   break;
  }
  // Each call raises stage and repaints, so the progress bar grows by one tenth per event 83.
  stage++;
  repaint(super.layer);
 }

 /**
  * Draws a 6 pixel outline with a red bar inside. For w 180, value 5 and max 10 the bar is 176 * 5
  * / 10 + 1 = 89 wide; the value is clamped to max first.
  */
 private void drawProgress(
  Graphics g, int y,
  int w, int value, int max)
 {
  if(value > max) value = max;
  int x = (bounds.width - w) / 2;
  g.setColor(0xFFFFFF);
  g.drawRect(x, y, w, 6);
  w = (w - 2 - 2) * value / max + 1;
  g.setColor(0xFF0000);
  g.fillRect(x + 1 + 1,
             y + 1 + 1,
             w, 3);
 }

 /**
  * Four horizontal lines get shorter as y grows, from 8 pixels to 2, which forms a downward
  * triangle below r, 2 margins away.
  */
 private void drawDownArrow(Graphics g, ClipRect r)
 {
  int x = r.x + (r.width - 7) / 2,
  y     = r.y + r.height + 7 + 2 * margin;
  g.setColor(0xFFFFFF);
  for(int i = 7; i >= 4; i--)
   g.drawLine(x + i, y - i, x + 7 - i, y - i);
 }

 /**
  * Mirror of drawDownArrow: the lines get shorter upward, forming an upward triangle above r.
  */
 private void drawUpArrow(Graphics g, ClipRect r)
 {
  int x = r.x + (r.width - 7) / 2,
  y     = r.y - 7 - 2 * margin - 1;
  g.setColor(0xFFFFFF);
  for(int i = 7; i >= 4; i--)
   g.drawLine(x + i, y + i, x + 7 - i, y + i);
 }

 /**
  * The icon sits at the left of the row, vertically centred, and the label follows it after two
  * margins. A selected row gets a one-pixel white outline inside its bounds.
  */
 private void drawRow(Graphics g,
                      ClipRect rc,
                      SpriteItem icon,
                      ScrollText label, boolean selected)
 {
  if(icon != null)
  {
   icon.bounds.setLocation(rc.x + margin,
                           rc.y + (rc.height - icon.bounds.height) / 2);
   icon.paintShape(g);
  }
  label.bounds.setLocation(rc.x + icon.bounds.width + 2 * margin,
                           rc.y + (rc.height - label.bounds.height) / 2);
  label.paintShape(g);
  if(selected)
  {
   g.setColor(0xFFFFFF);
   g.drawRect(rc.x, rc.y,
              rc.width - 1, rc.height - 1);
  }
 }

 /**
  * Fills the box's bounds with color, then draws its text on top.
  */
 private static void drawHighlight(Graphics g, ScrollText box,
                       int color)
 {
  g.setColor(color);
  g.fillRect(box.bounds.x, box.bounds.y,
             box.bounds.width,
             box.bounds.height);
  box.paintShape(g);
 }

 public final void paintShape(Graphics g)
 {
  // During loading the screen is black, with the message from Assets bytes 308 once the main font
  // exists and a progress bar of stage out of 10.
  if(splash)
  {
   g.setColor(0);
   g.fillRect(bounds.x, bounds.y,
              bounds.width, bounds.height);
   if(fontSize > 0)
   {
    byte[] msg = Assets.getBytes(308);
    BitmapFont
     .drawText(msg, (bounds.width - BitmapFont.textWidth(msg, fontSize)) / 2,
               bounds.height / 2 - BitmapFont.lineHeight(fontSize) - margin, g,
               fontSize);
   }
   drawProgress(g, bounds.height / 2, bounds.width * 3 / 4, stage, 10);
   return;
  }
  switch(activeKinds[cursor])
  {
  case 0:
   SlotSelectScreen.drawGradient(g, bounds, 201756, 35031);
   centerSprite.paintShape(g);
   if(showHighlight) drawHighlight(g, highlightBox, 0xFF0000);
   break;
  case 1:
   SlotSelectScreen.drawGradient(g, bounds, 201756, 35031);
   // The arrows are drawn before clipping, because they sit outside the viewport.
   if(scrollable && bsIndex > 0) drawUpArrow(g, viewport);
   if(scrollable && bsIndex < bsCount - 1) drawDownArrow(g, viewport);
   ClipRect prevClip = new ClipRect(g.getClipX(), g.getClipY(),
                                    g.getClipWidth(), g.getClipHeight());
   // Rows are drawn at their shifted positions, and the clip hides those outside the viewport; the
   // previous clip is restored afterwards so the header and shared sprites still draw.
   g.setClip(viewport.x, viewport.y,
             viewport.width, viewport.height);
   for(int i = 0; i < bsCount; i++)
    drawRow(g, rowViewRects[i],
            rowIcons[i], rowButtons[i], i == bsIndex);
   g.setClip(prevClip.x, prevClip.y, prevClip.width, prevClip.height);
   headerIcon.paintShape(g);
   break;
  case 2:
   SlotSelectScreen.drawGradient(g, bounds, 201756, 35031);
   if(scrollable && wnIndex > 0) drawUpArrow(g, viewport);
   if(scrollable && wnIndex < wnCount - 1) drawDownArrow(g, viewport);
   prevClip = new ClipRect(g.getClipX(), g.getClipY(),
                           g.getClipWidth(), g.getClipHeight());
   g.setClip(viewport.x, viewport.y,
             viewport.width, viewport.height);
   for(int i = 0; i < wnCount; i++)
    drawRow(g, rowRects[i],
            listIcons[i], itemButtons[i], i == wnIndex);
   g.setClip(prevClip.x, prevClip.y, prevClip.width, prevClip.height);
   headerIcon.paintShape(g);
   break;
  case 3:
   SlotSelectScreen.drawGradient(g, bounds, 16756742, 16052737);
   bigIcon.paintShape(g);
   headerIcon.paintShape(g);
   if(showHighlight) drawHighlight(g, highlightBox, 0xFF0000);
   break;
  }

  selectionBox.paintShape(g);
  // Side sprites appear only when there is more than one entry to move to.
  if(visibleCount > 1)
  {
   edgeSprites[0].paintShape(g);
   edgeSprites[1].paintShape(g);
  }
  bottomLeft.paintShape(g);
  bottomRight.paintShape(g);
  if(pendingScroll)
  {
   // Built once: a new ScrollText queues its area, and the canvas paints queued areas until none
   // is left, so one made here on every paint would never let the paint end.
   if(overlayButton == null)
    overlayButton =
     new ScrollText(bounds.x,
                    bounds.y +
                        (bounds.height - 2 *
                         BitmapFont.lineHeight(fontSize)) / 2,
                    bounds.width,
                    2 * BitmapFont.lineHeight(fontSize), 309, fontSize,
                    (byte) 1);
   drawHighlight(g, overlayButton, 0xFF);
  }
 }

 /**
  * Events 65 and 66 store or clear the current label and pass a press on to ViewStack. Events 12
  * and 13 move the selection in list pages, and 14 and 15 queue a change of item or page. Event 87
  * animates the side sprites and 89 toggles the highlight. Event 83 drives the loading stages or
  * carries out a queued page change.
  */
 public final void handleEvent(byte cmd)
 {
  int i = 0;
  if(cmd == 65)
  {
   pendingText = currentLabel();
   ViewStack.markPressed(85);
   return;
  }
  if(cmd == 66)
  {
   pendingText = null;
   ViewStack.markPressed(86);
   return;
  }
  if(cmd == 12)
  {
   pendingText = null;
   switch(activeKinds[cursor])
   {
   case 1:
    if(bsIndex > 0)
    {
     bsIndex--;
     // Rows move only when the list scrolls and the newly selected row lies above the viewport;
     // then every row moves down one rowHeight.
     boolean doShift =
      (viewport.height < rowHeight * bsCount)
      && rowViewRects[bsIndex].y < viewport.y;
     for(i = 0; i < bsCount; i++)
     {
      if(doShift) rowViewRects[i].translate(0, rowHeight);
      repaintRegion(rowViewRects[i]);
     }
    }
    break;
   case 2:
    if(wnIndex > 0)
    {
     wnIndex--;
     boolean doShift =
      (viewport.height < rowHeight * wnCount)
      && rowRects[wnIndex].y < viewport.y;
     for(i = 0; i < wnCount; i++)
     {
      if(doShift) rowRects[i].translate(0, rowHeight);
      repaintRegion(rowRects[i]);
     }
    }
    break;
   }
   return;
  }
  if(cmd == 13)
  {
   pendingText = null;
   switch(activeKinds[cursor])
   {
   case 1:
    if(bsIndex < bsCount - 1)
    {
     bsIndex++;
     // Example: viewport y 100, height 180, rowHeight 30. Selecting a row at y 280 (not below 280)
     // moves every row up by 30, bringing it to 250.
     boolean doShift =
      (viewport.height < rowHeight * bsCount)
      && rowViewRects[bsIndex].y >= viewport.y + viewport.height;
     for(i = 0; i < bsCount; i++)
     {
      if(doShift) rowViewRects[i].translate(0, -rowHeight);
      repaintRegion(rowViewRects[i]);
     }
    }
    break;
   case 2:
    if(wnIndex < wnCount - 1)
    {
     wnIndex++;

     boolean doShift =
      (viewport.height < rowHeight * wnCount)
      && rowRects[wnIndex].y >= viewport.y + viewport.height;
     for(i = 0; i < wnCount; i++)
     {
      if(doShift) rowRects[i].translate(0, -rowHeight);
      repaintRegion(rowRects[i]);
     }
    }
    break;
   }
   return;
  }
  if(cmd == 14)
  {
   pendingText = null;
   // With a single entry there is nowhere to go, so the command does nothing.
   if(visibleCount > 1)
   {
    // Inside kind 0 only the item changes, but the page is still rebuilt. Otherwise the target is
    // the previous page with the last item preselected; at cursor 0, lastCursor -1 wraps to the
    // last page in setCursor.
    if(activeKinds[cursor] == 0 && itemIndex > 0)
    {
     itemIndex--;
     lastCursor = cursor;
    } else
    {
     itemIndex = itemCount - 1;
     lastCursor = cursor - 1;
    }
    // The rebuild waits for the next event 83, and pendingScroll shows the overlay until then.
    register((byte) 83);
    pendingScroll = true;
    repaint(super.layer);
    return;
   }
  } else if(cmd == 15)
  {
   pendingText = null;
   if(visibleCount > 1)
   {
    // Forward counterpart: the next item, or else the next page starting at item 0; cursor + 1
    // past the end wraps to 0.
    if(activeKinds[cursor] == 0 && itemIndex < itemCount - 1)
    {
     itemIndex++;
     lastCursor = cursor;
    } else
    {
     itemIndex         = 0;
     lastCursor = cursor + 1;
    }
    register((byte) 83);
    pendingScroll = true;
    repaint(super.layer);
    return;
   }
  } else if(cmd == 87)
  {
   // Turns round at the ends: the left sprite moves between x 0 and scrollLimit, and the right
   // pair moves the opposite way.
   if((scrollForward && edgeSprites[0].bounds.x >= OptionsScreen.scrollLimit)
      || (!scrollForward && edgeSprites[0].bounds.x <= 0))
   {
    scrollForward = !scrollForward;
   }
   if(scrollForward)
   {
    for(i = 0; i < 2; i++)
    {
     sideSprites[0][i].bounds.translate(OptionsScreen.scrollStep, 0);
     sideSprites[1][i].bounds.translate( -OptionsScreen.scrollStep,
                                        0);
    }
   } else
   {
    for(i = 0; i < 2; i++)
    {
     sideSprites[0][i].bounds.translate( -OptionsScreen.scrollStep,
                                        0);
     sideSprites[1][i].bounds.translate(OptionsScreen.scrollStep, 0);
    }
   }
   // Repaints the area around both side sprites that are painted, adjusted by scrollStep.
   ClipRect inv = new ClipRect(sideSprites[0][0].bounds);
   inv.union(sideSprites[1][0].bounds);
   inv.grow(OptionsScreen.scrollStep * 2, 0);
   inv.translate( -OptionsScreen.scrollStep, 0);
   repaintRegion(inv);
   return;
  } else if(cmd == 89)
  {
   showHighlight = !showHighlight;
   repaintRegion(viewRect);
   return;
  } else if(cmd == 83)
  {
   // While loading, each event 83 advances one stage, up to maxStage.
   if(splash && stage <= maxStage)
   {
    advanceStage();
   } else if(pendingScroll)
   {
    // Kind 0 loaded only one image in setCursor, so only that image is freed; other kinds free
    // their whole image row.
    if(activeKinds[cursor] == 0)
    {
     Assets.releaseImage(currentResId);
    } else
    {
     releaseResources(activeKinds[cursor]);
    }
    // Event 83 is dropped again until the next page change registers it.
    unregister((byte) 83);
    setCursor(lastCursor);
    pendingScroll = false;
    repaint(super.layer);
    return;
   }
  }
 }
}

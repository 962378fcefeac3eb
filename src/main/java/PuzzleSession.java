/**
 * Holds the state of up to three save slots in parallel static arrays indexed by slot number, plus
 * the state of the mini-game round being played in currentSlot. A slot is opened with initSlot,
 * then a name and date are staged in tempBytes and tempInts and committed by saveSlot, which
 * derives the four slotHashes values through the digit-root helpers. A round starts with
 * startLevel, which sets the mode, the required score and the tick limit. While it runs, tickGame
 * and updateFrame react to timer flags 75, 76 and 84 polled through ViewStack. checkCompletion
 * credits the score gain and calls resetScreens, which stops the timers and drops every widget
 * reference, so a round's widgets must be set again before the next one.
 */
public final class PuzzleSession
{
	/**
	 * Name bytes of each slot; null marks a free slot, which is the only test isSlotActive makes.
	 */
	public static byte[][] slotBytes = new byte[3][];
	/**
	 * savedBytes, savedInts and savedFlags receive the tempBytes, tempInts and tempFlag references
	 * in saveSlot; the arrays are shared, not copied.
	 */
	public static byte[][] savedBytes = new byte[3][];
	public static int[][] savedInts = new int[3][];
	public static boolean[] savedFlags = new boolean[3];
	/**
	 * Four values per slot, filled by computeSlotHashes: 0 the date digit root, 1 the letter
	 * checksum, 2 the consonant checksum, 3 the day of the month.
	 */
	public static int[][] slotHashes = new int[3][];
	public static int[] slotScores = new int[3];
	/**
	 * Eight entries per slot, indexed by round mode; checkCompletion credits only a score above
	 * the stored one and then raises it.
	 */
	public static int[][] slotBestScores = new int[3][];
	/**
	 * One bit per round mode, set by checkCompletion whenever a round reaches its required score.
	 */
	public static int[] slotFlags = new int[3];
	/**
	 * Four rows of seven ints per slot; rows 0 to 2 are picked by difficulty and row 3 is reset by
	 * clearSlotBoard. In a row, 0 is the saved cell (-1 for none), 1 the direction, 2 and 3 the
	 * gem and key masks, 4 and 5 values shown by updateFrame, and 6 the challenge bits read by
	 * isFlagSet.
	 */
	public static int[][][] slotCells = new int[3][][];
	/**
	 * Level reached in the slot; currentLevelScreen maps it to a screen id.
	 */
	public static int[] slotCounter = new int[3];
	/**
	 * Low MASK_SIZE bits mark values already used by pickUnusedBit and markCurrentBitUsed.
	 */
	public static int[] slotMasks = new int[3];
	/**
	 * Two wall maps per slot: index 0 while GameState.inStory is true, index 1 otherwise.
	 */
	public static boolean[][][] slotWalls = new boolean[3][2][];
	public static byte[][][] slotDataA = new byte[3][][];
	public static byte[][][] slotDataB = new byte[3][][];
	/**
	 * Staging area for a new slot's name, date and flag until saveSlot; clearTemp empties it.
	 */
	public static byte[] tempBytes;
	public static int[] tempInts;
	public static boolean tempFlag;
	public static int currentSlot;
	public static int extraTicks;
	public static int difficulty;
	public static boolean finished = false;
	public static int maxSlotValue;
	static final int BASE_SCORE = 1500;
	static final int HARD_SCORE = 2750;
	static final int BASE_REQUIRED = 300;
	static final int HARD_REQUIRED = 250;
	static final int EASY_SCORE_CAP = 2000;
	static final int HARD_SCORE_CAP = 3250;
	static final int MASK_SIZE = 30;
	public static int levelCount;
	public static int pendingBit;
	public static byte[] lastBytes;
	/**
	 * Must hold a value from pickUnusedBit before matchesCurrentCode or markCurrentBitUsed runs,
	 * since both shift by it.
	 */
	public static int currentBit = -1;
	static final int NUM_WORDS = 10;
	static final byte WORD_SEP = ' ';
	/**
	 * Widgets of the running round; resetScreens sets all of them back to null.
	 */
	public static Panel gameScreen;
	public static SpriteItem frameView;
	public static SpriteItem timerPanel;
	public static ScrollText scoreLabel;
	public static ScrollText hintLabel;
	public static SpriteItem clockPanel;
	public static ItemIcon currentItem;
	public static int roundScore;
	public static int currentMode;
	/**
	 * Score the round must reach; 0 makes the score bar full at once.
	 */
	public static int requiredScore;
	public static int lastGain;
	/**
	 * Tick limit set by startLevel; updateFrame raises flag 77 when tickCount reaches it.
	 */
	public static int maxTicks;
	public static int tickCount;
	static final int TIMER_INTERVAL = 1000;
	/**
	 * Id of the game timer, or -1 when none runs; clockId follows the same rule for the blinking
	 * clock.
	 */
	public static int timerId = -1;
	/**
	 * secondFlag and firstFlag let the clock blink restart only once per round for each state of
	 * animation slot 8.
	 */
	public static boolean secondFlag;
	public static boolean firstFlag;
	static final int CLOCK_INTERVAL = 300;
	public static int clockId = -1;
	public static int clockCount;
	// Reading chosen in the reading menu or a challenge: 0 birth date, 1 and 2 the name
	// (isModeOneOrTwo), 3 day of birth; the same numbering as checksumByMode and slotHashes.
	public static int readingType;
	// Characters (name readings) or date digits shown so far in the calculation animation.
	public static int revealCount;
	// Word of the full name being worked out; a date reading ends at 1.
	public static int wordIndex;
	// Bit of slotCells[currentSlot][difficulty][6] that the open story challenge sets once solved.
	public static int challengeIndex;
	public static int bonusScore;
	// Compatibility percentage shown by the total bar (averageByte of lastBytes).
	public static int totalScore;


	/**
	 * Releases every occupied slot and then writes the record store once, so the stored record
	 * reflects all slots being released.
	 */
	public static void releaseAllSlots()
	{
		for (int x = 0; x < 3; x++) {
			if (isSlotActive(x)) {
				releaseSlot(x);
			}
		}
		RecordStorage.writeRecord();
	}


	public static boolean isSlotActive(int slot)
	{
		return slotBytes[slot] != null;
	}


	/**
	 * Scans once with two states: state turns 1 at the first non-space byte and afterGap at the
	 * first space after it. A non-space after that gap proves a second word. For example, "  ab
	 * cd" gives true, while "ab  " and "  ab" give false.
	 */
	public static boolean hasMultipleWords(byte[] word)
	{

		for (int state = 0, afterGap = 0, x = 0; x < word.length; x++) {
			if (word[x] != WORD_SEP) {
				if (state == 0) {
					state = 1;
				} else if (afterGap != 0) {
					return true;
				}
			} else if (state != 0 && afterGap == 0) {
				afterGap = 1;
			}
		}

		return false;
	}


	/**
	 * Trims spaces at both ends and shrinks every inner run of spaces to one. For example, "  a
	 * b " gets start 2, end 6 and two doubles (positions 4 and 5), so the result has 6 - 2 + 1 - 2
	 * = 3 bytes, "a b". An empty or all-space input returns an empty array.
	 */
	public static byte[] collapseSpaces(byte[] word)
	{
		int start = 0;
		int end = word.length - 1;

		while (start < word.length && word[start] == WORD_SEP) {
			start++;
		}
		while (end >= 0 && word[end] == WORD_SEP) {
			end--;
		}
		if (end < start) {
			return new byte[0];
		}

		int doubles = 0;
		for (int x = start + 1; x < end; x++) {
			if (word[x] == WORD_SEP && word[x - 1] == WORD_SEP) {
				doubles++;
			}
		}

		byte[] cleaned = new byte[end - start + 1 - doubles];
		// At x == start the byte is never a space, so the short-circuit never reads word[start -
		// 1], even when start is 0.
		for (int y = 0, x = start; x <= end; x++) {
			if (word[x] != WORD_SEP || word[x - 1] != WORD_SEP) {
				cleaned[y++] = word[x];
			}
		}

		return cleaned;
	}


	/**
	 * Expects day, month, year in that order. A year counts as a leap year exactly when it is
	 * divisible by 4.
	 */
	public static boolean isValidDate(int[] date)
	{
		int day = date[0];
		int month = date[1];
		int year = date[2];

		/* invalid year */
		if (year < 1000 || year > 9999) {
			return false;
		}

		/* invalid day/month */
		if (day <= 0 || day > 31 || month <= 0 || month > 12) {
			return false;
		}

		/* invalid month/day for short months */
		if (day == 31 && (month == 2 || month == 4 || month == 6 || month == 9 || month == 11)) {
			return false;
		}

		/* invalid 30 day February */
		if (month == 2 && (day == 30 || (day == 29 && (year & 0x3) != 0))) {
			return false;
		}

		return true;
	}


	/**
	 * Resets every per-slot score and progress field. Each row's cell 0 starts at -1 to mean no
	 * saved position. The saved name, date and hashes are left as they are, for saveSlot to set.
	 */
	public static void initSlot(int slot, byte[] word)
	{
		slotBytes[slot] = word;
		slotScores[slot] = 0;
		slotBestScores[slot] = new int[8];
		slotCells[slot] = new int[4][7];
		slotCounter[slot] = 0;
		for (int y = 0; y < slotCells[slot].length; y++) {
			slotCells[slot][y][0] = -1;
		}
		slotMasks[slot] = 0;
		slotFlags[slot] = 0;
		slotDataA[slot] = new byte[NUM_WORDS][];
		slotDataB[slot] = new byte[NUM_WORDS][];
	}


	/**
	 * tempBytes and tempInts must be set first, because computeSlotHashes reads the saved arrays
	 * straight away.
	 */
	public static void saveSlot(int slot)
	{
		savedBytes[slot] = tempBytes;
		savedInts[slot] = tempInts;
		savedFlags[slot] = tempFlag;
		computeSlotHashes(slot);
	}


	/**
	 * The indexes match the numbering of readingType and of the checksum modes, so
	 * slotHashes[slot][readingType] is the value for that reading.
	 */
	public static void computeSlotHashes(int slot)
	{
		slotHashes[slot] = new int[4];

		slotHashes[slot][0] = dateDigitRoot(savedInts[slot]);
		slotHashes[slot][2] = consonantChecksum(savedBytes[slot]);
		slotHashes[slot][1] = letterChecksum(savedBytes[slot]);
		slotHashes[slot][3] = dayOfDate(savedInts[slot]);
	}


	/**
	 * Only the reference arrays are dropped. Scores, slotCells and slotWalls keep their values
	 * until initSlot reuses the slot.
	 */
	public static void releaseSlot(int slot)
	{
		slotBytes[slot] = null;
		savedBytes[slot] = null;
		savedInts[slot] = null;
		slotHashes[slot] = null;
		slotBestScores[slot] = null;
		slotDataA[slot] = null;
		slotDataB[slot] = null;
	}


	public static void clearTemp()
	{
		tempBytes = null;
		tempInts = null;
		tempFlag = true;
	}


	public static boolean isModeOneOrTwo(int mode)
	{
		return mode == 2 || mode == 1;
	}


	private static int dateDigitRoot(int[] date)
	{
		return dateChecksumByMode(date, 0);
	}


	private static int dayOfDate(int[] date)
	{
		return dateChecksumByMode(date, 3);
	}


	private static int consonantChecksum(byte[] word)
	{
		return checksumByMode(word, 2);
	}


	private static int letterChecksum(byte[] word)
	{
		return checksumByMode(word, 1);
	}


	/**
	 * Mode 0 and unknown modes give -1, since date modes go through dateChecksumByMode. Mode 1
	 * sums all letters, while mode 2 sums consonants and keeps 11 and 22.
	 */
	public static int checksumByMode(byte[] word, int mode)
	{
		int result = -1;
		switch (mode) {
			case 0:
				break;
			case 1: {
				result = letterSumRoot(keepValidLetters(word), false);
				break;
			}
			case 2: {
				result = letterSumRoot(keepConsonants(word), true);
				break;
			}
			default:
				break;
		}
		return result;
	}


	/**
	 * For example, 15 8 1990 sums to 2013, whose digits reduce to 2 + 0 + 1 + 3 = 6. Mode 3
	 * returns the day unreduced.
	 */
	public static int dateChecksumByMode(int[] date, int mode)
	{
		int result = -1;
		switch (mode) {
			case 0: {
				int sum = date[0] + date[1] + date[2];
				result = reduceDigitRoot(sum, false);
				break;
			}
			case 3:
				result = date[0];
				break;
			default:
				break;
		}
		return result;
	}


	/**
	 * Sums digits again and again until one digit remains; with master set, it also stops at 11 or
	 * 22. For example, 29 gives 11 with master and 2 without. Values below 10, including
	 * negatives, are returned unchanged.
	 */
	public static int reduceDigitRoot(int digit, boolean master)
	{
		while (digit >= 10 && (!master || digit != 11 && digit != 22)) {
			int sum = 0;
			for (; digit != 0; digit /= 10) {
				sum += digit % 10;
			}
			digit = sum;
		}
		return digit;
	}


	/**
	 * Each letter scores its alphabet position mod 9 plus 1, so a is 1, i is 9, j is 1 again and z
	 * is 8. For example, "abj" sums to 1 + 2 + 1 = 4.
	 */
	public static int letterSumRoot(byte[] word, boolean master)
	{
		int sum = 0;
		for (int x = 0; x < word.length; x++) {
			byte letter = Text.toLowerAscii(word[x]);
			sum += (letter - 'a') % 9 + 1;
		}
		return reduceDigitRoot(sum, master);
	}


	/**
	 * Drops spaces and vowels. A y is dropped when it is not the first letter of a word and either
	 * ends a word or follows a vowel. A w is dropped only when it ends a word right after a vowel.
	 * All other bytes are kept. For example, "Mary" gives "Mr", and "Yves" keeps its leading Y.
	 */
	private static byte[] keepConsonants(byte[] word)
	{
		int newLength = 0;
		byte[] newWord = new byte[word.length];
		int afterVowel = 0;

		for (int x = 0; x < word.length; x++) {
			if (!Text.isVowel(word[x])) {
				if (word[x] != 'y' && word[x] != 'Y') {
					if (word[x] != 'w' && word[x] != 'W') {
						afterVowel = 0;
						if (word[x] != WORD_SEP) {
							newWord[newLength++] = word[x];
						}
					} else if ((x >= word.length - 1 || word[x + 1] == WORD_SEP) && afterVowel != 0) {
						afterVowel = 1;
					} else {
						newWord[newLength++] = word[x];
						afterVowel = 0;
					}
				} else if (x != 0 && word[x - 1] != WORD_SEP && (x >= word.length - 1 || word[x + 1] == WORD_SEP || afterVowel != 0)) {
					afterVowel = 1;
				} else {
					newWord[newLength++] = word[x];
					afterVowel = 0;
				}
			} else {
				afterVowel = 1;
			}
		}

		byte[] stripped = new byte[newLength];
		System.arraycopy(newWord, 0, stripped, 0, newLength);

		return stripped;
	}


	/**
	 * pos indexes the raw bytes, spaces included, as keepConsonants sees them.
	 */
	public static boolean isConsonantAt(byte[] word, int pos)
	{
		int afterVowel = 0;
		for (int x = 0; x < word.length; x++) {
			if (Text.isVowel(word[x])) {
				afterVowel = 1;
			} else if (word[x] == 'y' || word[x] == 'Y') {
				if (x != 0 && word[x - 1] != WORD_SEP && (x >= word.length - 1 || word[x + 1] == WORD_SEP || afterVowel != 0)) {
					afterVowel = 1;
				} else {
					afterVowel = 0;
				}
			} else if (word[x] == 'w' || word[x] == 'W') {
				if ((x < word.length - 1 && word[x + 1] != WORD_SEP) || afterVowel == 0) {
					afterVowel = 0;
				} else {
					afterVowel = 1;
				}
			} else {
				afterVowel = 0;
			}
			// The same vowel state as keepConsonants. The result is true only for a consonant at
			// pos, and false when pos lies outside the word.
			if (x == pos) {
				return word[x] != WORD_SEP && afterVowel == 0;
			}
		}

		return false;
	}


	public static byte[] keepValidLetters(byte[] word)
	{
		int newLength = 0;
		byte[] newWord = new byte[word.length];

		for (int x = 0; x < word.length; x++) {
			if (Text.isLetter(word[x])) {
				newWord[newLength++] = word[x];
			}
		}

		byte[] kept = new byte[newLength];
		System.arraycopy(newWord, 0, kept, 0, newLength);

		return kept;
	}


	/**
	 * Places each source byte in a random free output position: it draws k below the number of
	 * positions still free, then walks to the (k+1)-th unused index. For example, with 4 bytes and
	 * x = 1, k ranges over 0 to 2 among three free positions. Every position is filled once.
	 */
	public static byte[] permuteBytes(byte[] word)
	{
		byte[] newWord = new byte[word.length];
		boolean[] used = new boolean[word.length];

		for (int x = 0; x < word.length; x++) {
			int newIndex = Rng.nextInt(word.length - x);
			int y = -1;
			do {
				y++;
				if (!used[y]) {
					newIndex--;
				}
			} while (newIndex >= 0);
			newWord[y] = word[x];
			used[y] = true;
		}

		return newWord;
	}


	/**
	 * Each suit from 0 to 3 has its own base code, with rank 1 landing on the base. For example,
	 * rank 3 of suit 2 gives 't' + 2 = 118. Suit 2 has fixed codes for ranks 11 and 22, and an
	 * unknown suit gives -1.
	 */
	public static int cardCode(int rank, int suit)
	{
		switch (suit) {
			case 0:
				return 96 + rank - 1;
			case 1:
				return 106 + rank - 1;
			case 2:
				if (rank == 11) {
					return '}';
				}
				if (rank == 22) {
					return 126;
				}
				return 't' + rank - 1;
			case 3:
				return 127 + rank - 1;
			default:
				return -1;
		}
	}


	/**
	 * Joins one of the ten asset strings 203 to 212 and one of 213 to 222 with a single space.
	 */
	public static byte[] generateRandomLine()
	{
		int word1 = 203 + Rng.nextInt(10);
		int word2 = 213 + Rng.nextInt(10);
		return Text.concat(Text.concat(Assets.getBytes(word1), Text.charToBytes(' ')), Assets.getBytes(word2));
	}


	/**
	 * The year is drawn from 1808 to 2007, and the day range follows the month, with the same
	 * divisible-by-4 leap rule, so every result passes isValidDate.
	 */
	public static int[] randomDate()
	{
		int[] date = new int[3];

		date[1] = Rng.nextInt(12) + 1;
		date[2] = Rng.nextInt(200) + 1808;

		int days = 0;
		switch (date[1]) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				days = 31;
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				days = 30;
				break;
			case 2: {
				if ((date[2] & 0x3) == 0) {
					days = 29;
				} else {
					days = 28;
				}
				break;
			}
		}

		date[0] = Rng.nextInt(days) + 1;

		return date;
	}


	/**
	 * Moves the clip's top edge down so that percent of the bounds height stays visible above
	 * getMaxY. For example, a height of 80 at 50 percent keeps the lower 40. The repaints before
	 * and after the clip change redraw both the old and the new area.
	 */
	public static void adjustPanelSize(SpriteItem panel, int percent, boolean refresh)
	{
		if (refresh) {
			panel.repaint(panel.layer);
		}
		ClipRect clip = new ClipRect(panel.bounds);
		int maxY = clip.getMaxY();
		int newY = maxY - clip.height * percent / 100;
		clip.height -= newY - clip.y;
		clip.y = newY;
		panel.setClip(clip, false);
		if (refresh) {
			panel.repaint(panel.layer);
		}
	}


	/**
	 * Each of the three bytes picks one of four texts in its group (283, 287 or 291) by (value -
	 * 1) / 25, so values 1 to 100 map to offsets 0 to 3. For example, 50 gives offset 1. The lines
	 * are separated by blank lines.
	 */
	public static byte[] formatDateText(byte[] input)
	{
		return Text.concat(Text.concat(Text.concat(Text.concat(Assets.getBytes(283 + (input[0] - 1) / 25), Text.toBytes("\n\n")), Assets.getBytes(287 + (input[1] - 1) / 25)), Text.toBytes("\n\n")), Assets.getBytes(291 + (input[2] - 1) / 25));
	}


	/**
	 * Integer mean of the first three bytes, truncated. For example, 80, 90 and 95 give 88. Java
	 * bytes are signed, so stored values above 127 count as negative.
	 */
	public static int averageByte(byte[] input)
	{
		return (input[0] + input[1] + input[2]) / 3;
	}


	/* picks a random bit not yet set in the slot mask; clears the mask when all are set */
	public static int pickUnusedBit()
	{
		int bit;
		int slotMask = slotMasks[currentSlot];
		int count = 0;
		// The first pass counts clear bits; the second returns the position of the count-th clear
		// bit chosen at random. For example, with bits 0 and 2 set, a draw of 1 returns 3.
		for (bit = 0; bit < MASK_SIZE; bit++) {
			if ((slotMask & 1 << bit) == 0) {
				count++;
			}
		}
		if (count == 0) {
			slotMasks[currentSlot] = 0;
			return Rng.nextInt(MASK_SIZE);
		}
		bit = Rng.nextInt(count);
		for (int x = 0; x < MASK_SIZE; x++) {
			if ((slotMask & 1 << x) == 0) {
				bit--;
				if (bit < 0) {
					return x;
				}
			}
		}
		return -1;
	}


	/**
	 * Each bit has an asset two entries after the previous one, starting at 224; bit 3 reads asset
	 * 230 and compares it as a decimal number.
	 */
	public static boolean matchesCurrentCode(int key)
	{
		if (Text.parseDecimal(Assets.getBytes(224 + (currentBit << 1))) == key) {
			return true;
		}
		return false;
	}


	/**
	 * Once set, pickUnusedBit skips this bit until all MASK_SIZE bits are used and the mask is
	 * cleared.
	 */
	public static void markCurrentBitUsed()
	{
		slotMasks[currentSlot] |= 1 << currentBit;
	}


	public static int requiredForDifficulty()
	{
		switch (difficulty) {
			case 0:
				return BASE_REQUIRED;
			case 1:
				return HARD_REQUIRED;
		}
		return 0;
	}


	/* points for a solved story code challenge: the required total of a mini-game of this story
	 * level (300 on level one, 250 on level two), none when the challenge bit is already set; kept
	 * in lastGain, which message 65 shows */
	public static int computeBonus()
	{
		lastGain = 0;
		if (!isFlagSet(challengeIndex)) {
			lastGain = requiredForDifficulty();
		}
		return lastGain;
	}


	/**
	 * Resets the round counters and, per mode, queues an intro animation, sets the signal in
	 * animation slot 8 and sets the score and tick limits. Mode 0 sends signal 1. Modes 2, 3, 5
	 * and 6 send signal 0 and have limits of 90, 90, 180 and 150 ticks. Modes 0, 1 and 4 keep
	 * maxTicks at 999, and modes 1 and 4 need no score. Each break lb leaves the switch exactly as
	 * a plain break would. secondFlag is not reset here.
	 */
	public static void startLevel(int mode)
	{
		roundScore = 0;
		tickCount = 0;
		currentMode = mode;
		firstFlag = false;
		maxTicks = 999;
		lb:
		{
			switch (mode) {
				case 0: {
					AnimationSlots.add((byte) 33);
					sendSignal(1);
					requiredScore = BASE_REQUIRED;
					break lb;
				}
				case 1:
					AnimationSlots.add((byte) 35);
					requiredScore = 0;
					break lb;
				case 2: {
					AnimationSlots.add((byte) 34);
					sendSignal(0);
					requiredScore = BASE_REQUIRED;
					maxTicks = 90;
					break lb;
				}
				case 3: {
					AnimationSlots.add((byte) 32);
					sendSignal(0);
					requiredScore = HARD_REQUIRED;
					maxTicks = 90;
					break lb;
				}
				case 4:
					AnimationSlots.add((byte) 30);
					requiredScore = 0;
					break lb;
				case 5: {
					AnimationSlots.add((byte) 31);
					sendSignal(0);
					requiredScore = HARD_REQUIRED;
					maxTicks = 180;
					break lb;
				}
				case 6: {
					AnimationSlots.add((byte) 36);
					sendSignal(0);
					requiredScore = BASE_REQUIRED;
					maxTicks = 150;
					break lb;
				}
			}
		}
	}


	/**
	 * Maps key indexes 0 to 7 onto ids 193 to 200; keys 3 and 6 swap their ids, 199 and 196. Other
	 * keys give -1.
	 */
	public static int keyCodeOf(int key)
	{
		switch (key) {
			case 0:
				return 193;
			case 1:
				return 194;
			case 2:
				return 195;
			case 3:
				return 199;
			case 4:
				return 197;
			case 5:
				return 198;
			case 6:
				return 196;
			case 7:
				return 200;
			default:
				return -1;
		}
	}


	/**
	 * Writes the value into animation slot 8, whose frame updateFrame compares with 2 to choose
	 * between clock flags and score labels.
	 */
	public static void sendSignal(int signal)
	{
		AnimationSlots.add((byte) 8, signal);
	}


	/**
	 * gameScreen must already be set, since it is refreshed right after the timer starts.
	 */
	public static void startGameTimer()
	{
		timerId = SlotTimer.addSlot(TIMER_INTERVAL, 75, true);
		SlotTimer.resumeSlot(timerId);
		gameScreen.refresh();
	}


	/**
	 * Each flag 75 event counts one tick before the screen steps; updateFrame runs only when flag
	 * 75, 76 or 84 is raised.
	 */
	public static void tickGame()
	{
		if (ViewStack.isPressed(75)) {
			tickCount++;
		}
		gameScreen.stepAndRepaint();
		if (ViewStack.isPressed(75) || ViewStack.isPressed(76) || ViewStack.isPressed(84)) {
			updateFrame();
		}
	}


	public static void updateFrame()
	{
		if (frameView == null) {
			return;
		}
		// The tick display is either a number or a panel sliding left. For example, maxTicks 90,
		// tickCount 45 and a clip width of 60 move it 30 pixels left of maxX.
		if (ViewStack.isPressed(75)) {
			if (scoreLabel != null) {
				scoreLabel.setText(Text.formatInt(tickCount));
			} else if (timerPanel != null) {
				int maxX = timerPanel.clip.getMaxX();
				int posX = maxX - timerPanel.clip.width * tickCount / maxTicks;

				timerPanel.setLocation(posX, timerPanel.bounds.y);
			}
			if (tickCount >= maxTicks) {
				ViewStack.markPressed(77);
			}
		}
		if (ViewStack.isPressed(76)) {
			// With requiredScore 0 (modes 1 and 4) this test always holds, and the bar below is
			// drawn full.
			if (roundScore >= requiredScore) {
				if (AnimationSlots.frames[AnimationSlots.findSlot(8)] != 2) {
					if (!firstFlag) {
						resetClockPanel();
						firstFlag = true;
					}
				} else if (!secondFlag) {
					resetClockPanel();
					secondFlag = true;
				} else if (!clockPanel.visible) {
					clockPanel.setVisible(true);
				}
			}
			int shownScore = roundScore;
			if (roundScore > requiredScore) {
				shownScore = requiredScore;
			}
			// The bar slides in from the left in proportion to the capped score. For example, a
			// clip width of 120, a required score of 300 and a score of 150 put it at clip.x - 60.
			int newMaxX = frameView.clip.x - frameView.clip.width + (requiredScore == 0 ? frameView.clip.width : frameView.clip.width * shownScore / requiredScore);

			frameView.setLocation(newMaxX, frameView.bounds.y);
			if (AnimationSlots.getFrame(8) != 2 && currentMode == 0) {
				hintLabel.setText(Text.formatInt(roundScore));
			}
			if (AnimationSlots.getFrame(8) == 2) {
				((ScrollText) GameCanvas.getWidget(8, 0)).setText(Text.formatInt(slotScores[currentSlot]));
			}
		}
		// Flag 84 toggles the clock panel. Each time it reappears is counted, and the fifth stops
		// the blink timer and leaves the panel visible.
		if (ViewStack.isPressed(84)) {
			if (clockPanel.visible) {
				clockPanel.setVisible(false);
			} else {
				clockPanel.setVisible(true);
				clockCount++;
				if (clockCount == 5) {
					SlotTimer.stopSlot(clockId);
					clockId = -1;
				}
			}
		}
		// Flags 81 and 80 show cells 5 and 4 of the current difficulty row; scoreLabel and
		// hintLabel must exist when they are raised.
		if (ViewStack.isPressed(81)) {
			scoreLabel.setText(Text.formatInt(slotCells[currentSlot][difficulty][5]));
		}
		if (ViewStack.isPressed(80)) {
			hintLabel.setText(Text.formatInt(slotCells[currentSlot][difficulty][4]));
		}
	}


	/**
	 * Stops the previous blink timer before adding a new one, so a single timer drives flag 84,
	 * and restarts the count of five blinks.
	 */
	public static void resetClockPanel()
	{
		clockCount = 0;
		clockPanel.setVisible(false);
		SlotTimer.stopSlot(clockId);
		clockId = SlotTimer.addSlot(CLOCK_INTERVAL, 84, true);
		SlotTimer.resumeSlot(clockId);
	}


	/**
	 * Call once at the end of a round. Whatever the result, resetScreens runs afterwards and
	 * leaves every widget reference null.
	 */
	public static boolean checkCompletion()
	{
		boolean result = false;
		if (roundScore >= requiredScore) {
			result = true;
			// Only improvement over the stored score for this mode is credited. For example, 320
			// against a stored 300 adds 20.
			lastGain = roundScore - slotBestScores[currentSlot][currentMode];
			// The mode bit is set on any pass, even when lastGain is zero or negative. The best
			// score is raised only in story mode and only on a real gain.
			slotFlags[currentSlot] |= 1 << currentMode;
			if (GameState.inStory && lastGain > 0) {
				addScore(lastGain, false);
				slotBestScores[currentSlot][currentMode] = roundScore;
				RecordStorage.writeRecord();
			}
			if (clockPanel != null && !clockPanel.visible) {
				clockPanel.setVisible(true);
			}
		}
		resetScreens();
		return result;
	}


	public static void resetScreens()
	{
		if (timerId >= 0) {
			SlotTimer.stopSlot(timerId);
			timerId = -1;
		}
		SlotTimer.stopSlot(clockId);
		clockId = -1;

		gameScreen = null;
		frameView = null;
		timerPanel = null;
		scoreLabel = null;
		hintLabel = null;
		clockPanel = null;
	}


	/**
	 * Levels 5 to 7 share one screen; level 0 and unknown levels give -1.
	 */
	private static short screenForLevel(int level)
	{
		switch (level) {
			case 1:
				return 22;
			case 2:
				return 25;
			case 3:
				return 47;
			case 4:
				return 28;
			case 5:
			case 6:
			case 7:
				return 31;
			case 0:
			default:
				return -1;
		}
	}


	public static int getModeGroup(int mode)
	{
		switch (mode) {
			case 0:
			case 1:
				return 0;
			default:
				return 1;
		}
	}


	public static int getTargetScore()
	{
		switch (difficulty) {
			case 0:
				return BASE_SCORE;
			case 1:
				return HARD_SCORE;
			default:
				return 0;
		}
	}


	/**
	 * addScore clamps a slot's total to this cap, 2000 on difficulty 0 and 3250 on difficulty 1.
	 */
	private static int getScoreCap()
	{
		switch (difficulty) {
			case 0:
				return EASY_SCORE_CAP;
			case 1:
				return HARD_SCORE_CAP;
			default:
				return 0;
		}
	}


	/**
	 * The loop stops before row 3, which clearSlotBoard handles, and it leaves the direction in
	 * cell 1 untouched. Only the story wall map is dropped.
	 */
	public static void resetSlotState()
	{
		slotScores[currentSlot] = 0;
		for (int x = 0; x < slotBestScores[currentSlot].length; x++) {
			slotBestScores[currentSlot][x] = 0;
		}
		slotCounter[currentSlot] = 0;
		for (int y = 0; y < slotCells[currentSlot].length - 1; y++) {
			slotCells[currentSlot][y][0] = -1;
			slotCells[currentSlot][y][2] = 0;
			slotCells[currentSlot][y][3] = 0;
			slotCells[currentSlot][y][4] = 0;
			slotCells[currentSlot][y][5] = 0;
			slotCells[currentSlot][y][6] = 0;
		}
		slotMasks[currentSlot] = 0;
		slotWalls[currentSlot][0] = null;
	}


	public static void clearSlotBoard()
	{
		slotCells[currentSlot][3][0] = -1;
		slotWalls[currentSlot][1] = null;
	}


	/**
	 * For example, on difficulty 0 a total of 1950 plus 100 is clamped to 2000. With flag set, the
	 * total becomes roundScore and flag 76 is raised so that updateFrame redraws the bar.
	 */
	public static void addScore(int score, boolean flag)
	{
		slotScores[currentSlot] += score;
		int maxValue = getScoreCap();
		if (slotScores[currentSlot] > maxValue) {
			slotScores[currentSlot] = maxValue;
		}
		if (flag) {
			roundScore = slotScores[currentSlot];
			ViewStack.markPressed(76);
		}
	}


	public static short currentLevelScreen()
	{
		return screenForLevel(slotCounter[currentSlot]);
	}


	public static boolean isFlagSet(int flag)
	{
		if ((slotCells[currentSlot][difficulty][6] & 1 << flag) != 0) {
			return true;
		}
		return false;
	}


	/**
	 * Saves the item's position and masks into the current difficulty row; currentItem must be
	 * set. restoreState reads the same four cells back.
	 */
	public static void saveState()
	{
		slotCells[currentSlot][difficulty][0] = currentItem.currentCell;
		slotCells[currentSlot][difficulty][1] = currentItem.direction;
		slotCells[currentSlot][difficulty][2] = currentItem.getGemMask();
		slotCells[currentSlot][difficulty][3] = currentItem.getKeyMask();
	}


	public static void restoreState()
	{
		// The position is placed before centerView runs, so the view centers on the restored cell
		// before the masks are applied.
		currentItem.placeAtIndex(slotCells[currentSlot][difficulty][0], slotCells[currentSlot][difficulty][1]);
		currentItem.centerView();
		currentItem.setGemMask(slotCells[currentSlot][difficulty][2]);
		currentItem.setKeyMask(slotCells[currentSlot][difficulty][3]);
	}


	/* random depth-first walk over a width x height grid, then the two given border cells are walked inward; returns the marked cells */
	private static boolean[] generateWallMap(int width, int height, int fromCell, int toCell)
	{
		// used marks the cells carved into the maze. Each walls entry holds eight direction flags,
		// clockwise from 0x1 up through 0x2 up-right and 0x4 right to 0x80 up-left. A flag means
		// that a carved cell or the border lies that way.
		boolean[] used = new boolean[width * height];
		int[] walls = new int[width * height];
		int[] path = new int[width * height];
		int pathLength = 0;
		for (int y = 0; y < height; y++) {
			if (y == 0 || y == height - 1) {
				for (int x = 0; x < width; x++) {
					if (y == 0) {
						walls[x] |= 0x1;
					} else {
						walls[y * width + x] |= 0x10;
					}
				}
			} else {
				walls[y * width] |= 0x40;
				walls[y * width + width - 1] |= 0x4;
			}
		}

		// Draws one of the (width - 2) * (height - 2) interior cells and maps it to a grid index
		// by skipping the border. For example, with a 5 x 5 grid, draw 4 maps to 4 + 5 + 2 + 1 =
		// 12, which is row 2, column 2.
		int currentPos = Rng.nextInt(width * height - 2 * width - 2 * (height - 2));
		currentPos += width + 2 * (currentPos / (width - 2)) + 1;
		int prevPos = -1;
		int[] neibors = new int[4];
		while (currentPos >= 0) {
			int nextPos = -1;
			int neiborIndex = 0;
			// A neighbor qualifies only when it is uncarved and carries no flag other than the one
			// pointing back at this cell. This keeps new corridor cells apart from earlier
			// corridors, diagonals included.
			if (currentPos >= width && !used[currentPos - width] && (walls[currentPos - width] & 0xffffffef) == 0) {
				neibors[neiborIndex++] = currentPos - width;
			}
			if (currentPos % width < width - 1 && !used[currentPos + 1] && (walls[currentPos + 1] & 0xffffffbf) == 0) {
				neibors[neiborIndex++] = currentPos + 1;
			}
			if (currentPos < width * height - width && !used[currentPos + width] && (walls[currentPos + width] & 0xfffffffe) == 0) {
				neibors[neiborIndex++] = currentPos + width;
			}
			if (currentPos % width > 0 && !used[currentPos - 1] && (walls[currentPos - 1] & 0xfffffffb) == 0) {
				neibors[neiborIndex++] = currentPos - 1;
			}
			if (neiborIndex > 0) {
				nextPos = neibors[Rng.nextInt(neiborIndex)];
			}
			// On a revisit, nothing new is flagged. Only the two diagonal cells beside the chosen
			// step lose their flag toward this cell, so the step's new neighbors are not rejected
			// for touching it.
			if (used[currentPos]) {
				if (nextPos >= 0) {
					if (nextPos == currentPos - width && nextPos % width < width - 1 || nextPos == currentPos + 1 && nextPos >= width) {
						walls[currentPos - width + 1] &= 0xffffffdf;
					}
					if (nextPos == currentPos + 1 && nextPos < width * height - width || nextPos == currentPos + width && nextPos % width < width - 1) {
						walls[currentPos + width + 1] &= 0xffffff7f;
					}
					if (nextPos == currentPos + width && nextPos % width > 0 || nextPos == currentPos - 1 && nextPos < width * height - width) {
						walls[currentPos + width - 1] &= 0xfffffffd;
					}
					if (nextPos == currentPos - 1 && nextPos >= width || nextPos == currentPos - width && nextPos % width > 0) {
						walls[currentPos - width - 1] &= 0xfffffff7;
					}
				}
			} else {
				used[currentPos] = true;
				// On a first visit, every surrounding cell is flagged toward this one, except
				// those lying toward the border, the previous cell or the next cell. The path can
				// therefore continue through them.
				int removeBits = 255;
				if (currentPos < width || prevPos == currentPos - width || nextPos == currentPos - width) {
					removeBits &= 0xffffff7c;
				}
				if (currentPos % width == width - 1 || prevPos == currentPos + 1 || nextPos == currentPos + 1) {
					removeBits &= 0xfffffff1;
				}
				if (currentPos >= width * height - width || prevPos == currentPos + width || nextPos == currentPos + width) {
					removeBits &= 0xffffffc7;
				}
				if (currentPos % width == 0 || prevPos == currentPos - 1 || nextPos == currentPos - 1) {
					removeBits &= 0xffffff1f;
				}
				if ((removeBits & 0x1) != 0) {
					walls[currentPos - width] |= 0x10;
				}
				if ((removeBits & 0x2) != 0) {
					walls[currentPos - width + 1] |= 0x20;
				}
				if ((removeBits & 0x4) != 0) {
					walls[currentPos + 1] |= 0x40;
				}
				if ((removeBits & 0x8) != 0) {
					walls[currentPos + width + 1] |= 0x80;
				}
				if ((removeBits & 0x10) != 0) {
					walls[currentPos + width] |= 0x1;
				}
				if ((removeBits & 0x20) != 0) {
					walls[currentPos + width - 1] |= 0x2;
				}
				if ((removeBits & 0x40) != 0) {
					walls[currentPos - 1] |= 0x4;
				}
				if ((removeBits & 0x80) != 0) {
					walls[currentPos - width - 1] |= 0x8;
				}
			}
			// path works as a stack: a step pushes the current cell, and a dead end pops back to
			// the last branch point. The walk ends when the stack is empty.
			if (nextPos >= 0) {
				path[pathLength++] = currentPos;
				prevPos = currentPos;
				currentPos = nextPos;
			} else {
				prevPos = -1;
				if (pathLength == 0) {
					currentPos = -1;
				} else {
					pathLength--;
					currentPos = path[pathLength];
				}
			}
		}
		int[] openings = new int[2];

		openings[0] = fromCell;
		openings[1] = toCell;

		// Each of the two given cells is treated only if it lies on the border. The side it lies
		// on (side = 0, 2, 4 or 6) sets the inward step, and an interior cell is skipped.
		for (int j = 0; j < openings.length; j++) {
			int linked = 0;
			int side = -1;
			if (openings[j] < width) {
				side = 0;
			} else if (openings[j] % width == width - 1) {
				side = 2;
			} else if (openings[j] >= width * height - width) {
				side = 4;
			} else if (openings[j] % width == 0) {
				side = 6;
			} else {
				continue;
			}
			// Each step carves the opening cell. The walk stops once an orthogonal neighbor other
			// than the outward one is carved, or once a diagonal flag lets a side cell be carved
			// to join the maze. Until then, the opening moves one cell inward.
			while (linked == 0) {
				used[openings[j]] = true;
				if ((side != 0 && used[openings[j] - width])
						|| (side != 2 && used[openings[j] + 1])
						|| (side != 4 && used[openings[j] + width])
						|| (side != 6 && used[openings[j] - 1])) {
					linked = 1;
				} else {
					if ((side == 2 && (walls[openings[j]] & 0x80) != 0) || (side == 6 && (walls[openings[j]] & 0x2) != 0)) {
						used[openings[j] - width] = true;
						linked = 1;
					}
					if ((side == 4 && (walls[openings[j]] & 0x2) != 0) || (side == 0 && (walls[openings[j]] & 0x8) != 0)) {
						used[openings[j] + 1] = true;
						linked = 1;
					}
					if ((side == 6 && (walls[openings[j]] & 0x8) != 0) || (side == 2 && (walls[openings[j]] & 0x20) != 0)) {
						used[openings[j] + width] = true;
						linked = 1;
					}
					if ((side == 0 && (walls[openings[j]] & 0x20) != 0) || (side == 4 && (walls[openings[j]] & 0x80) != 0)) {
						used[openings[j] - 1] = true;
						linked = 1;
					}
				}
				if (linked == 0) {
					switch (side) {
						case 0: {
							openings[j] += width;
							continue;
						}
						case 2: {
							openings[j]--;
							continue;
						}
						case 4: {
							openings[j] -= width;
							continue;
						}
						case 6: {
							// Unlike the other cases this one breaks, but the loop still repeats
							// because linked is still 0.
							openings[j]++;
							break;
						}
					}
				}
			}
		}

		return used;
	}


	public static void generateMaze(int width, int height, int fromCell, int toCell)
	{
		// One wall map is kept per slot for each state of GameState.inStory, and currentMaze
		// reads back the same entry.
		slotWalls[currentSlot][GameState.inStory ? 0 : 1] = generateWallMap(width, height, fromCell, toCell);
	}


	/**
	 * Gives null until generateMaze runs for this slot and story state, and again after
	 * resetSlotState (story map) or clearSlotBoard (other map).
	 */
	public static boolean[] currentMaze()
	{
		return slotWalls[currentSlot][GameState.inStory ? 0 : 1];
	}
}

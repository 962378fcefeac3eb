import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules the readings and the quiz rest on.
 */
public class ReadingRulesTest {
    private static int name(String name, int reading) {
        return PuzzleSession.checksumByMode(Text.toBytes(name), reading);
    }

    @Test
    public void digitRootKeepsElevenAndTwentyTwoOnlyAsMasterNumbers() {
        // 29 -> 11 -> 2; 6664 -> 22 -> 4; 1999 -> 28 -> 10 -> 1
        assertEquals(2, PuzzleSession.reduceDigitRoot(29, false));
        // true keeps 11 and 22 as they are; false reduces them on to one digit.
        assertEquals(11, PuzzleSession.reduceDigitRoot(29, true));
        assertEquals(4, PuzzleSession.reduceDigitRoot(6664, false));
        assertEquals(22, PuzzleSession.reduceDigitRoot(6664, true));
        // 28 and 10 never pass through 11 or 22, so even with true the result is 1.
        assertEquals(1, PuzzleSession.reduceDigitRoot(1999, true));
        // life path and birthday: 7 + 2 + 2000 = 2009 -> 11 -> 2, no master number; the day as it is
        assertEquals(2, PuzzleSession.dateChecksumByMode(new int[] {7, 2, 2000}, 0));
        // Mode 3 returns the day without reducing it.
        assertEquals(29, PuzzleSession.dateChecksumByMode(new int[] {29, 2, 1988}, 3));
    }

    @Test
    public void lettersCountOneToNineAndExpressionTakesThemAll() {
        // A letter's value is the index of its string plus 1; for example, "ajs" is 1 and "ir" is
        // 9.
        String[] values = {"ajs", "bkt", "clu", "dmv", "enw", "fox", "gpy", "hqz", "ir"};
        for (int v = 0; v < values.length; v++) {
            for (int i = 0; i < values[v].length(); i++) {
                String letter = values[v].substring(i, i + 1);
                assertEquals(letter, v + 1, name(letter, 1));
                // Upper and lower case count the same.
                assertEquals(letter, v + 1, name(letter.toUpperCase(), 1));
            }
        }
        // z8 a1 c3 k2 r9 a1 y7 = 31 -> 4; m4 a1 x6 = 11 -> 2
        assertEquals(4, name("Zack Ray", 1));
        assertEquals(2, name("Max", 1));
    }

    @Test
    public void personalityCountsConsonantsWithTheYAndWRules() {
        // y ending a word or following a vowel is a vowel, as the first letter a consonant
        assertEquals(4, name("Amy", 2));
        assertEquals(2, name("Kaye", 2));
        assertEquals(3, name("Yves", 2));
        assertEquals(2, name("Lynn", 2));
        // w is a vowel only at the end of a word after a vowel: d4 r9 = 13 -> 4; h8 w5 = 13 -> 4
        assertEquals(4, name("Drew", 2));
        assertEquals(4, name("Howe", 2));
        // z8 c3 k2 r9 = 22 is kept; no consonant at all gives 0 (message 167)
        assertEquals(22, name("Zack Ray", 2));
        assertEquals(0, name("Io Ea", 2));

        // the calculation animation floats exactly the letters the rule counts
        byte[] word = Text.toBytes("Drew Lynn Kaye");
        String floated = "";
        for (int i = 0; i < word.length; i++) {
            if (PuzzleSession.isConsonantAt(word, i)) {
                floated += (char) word[i];
            }
        }
        // Drew gives D and r, Lynn gives all four letters, and Kaye gives K.
        assertEquals("DrLynnK", floated);
    }

    @Test
    public void quizPicksQuestionsNotYetUsedAndStartsOverWhenAllAre() {
        // Masks are kept per slot, and the picker reads the current slot's mask.
        PuzzleSession.currentSlot = 0;
        // All 30 bits are set except bit 7, so 7 is the only pick left.
        PuzzleSession.slotMasks[0] = (1 << 30) - 1 & ~(1 << 7);
        assertEquals(7, PuzzleSession.pickUnusedBit());
        PuzzleSession.currentBit = 7;
        PuzzleSession.markCurrentBitUsed();
        assertEquals((1 << 30) - 1, PuzzleSession.slotMasks[0]);
        // With all 30 bits used, the mask starts over at 0; the bit picked is not marked until
        // markCurrentBitUsed.
        int bit = PuzzleSession.pickUnusedBit();
        assertEquals(0, PuzzleSession.slotMasks[0]);
        assertEquals(true, bit >= 0 && bit < 30);
    }
}

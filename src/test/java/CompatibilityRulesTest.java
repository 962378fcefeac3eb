import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules the compatibility steps rest on (Loader.updateNamesStep and the others).
 */
public class CompatibilityRulesTest {
    @Test
    public void nameScoresUseOnlyLettersAndReduceMasterNumbers() {
        // a..i, j..r and s..z give 1..9 whatever the case; spaces and other signs are dropped
        byte[] name = PuzzleSession.keepValidLetters(Text.toBytes("Jo Ann-Lee 2"));
        assertEquals("JoAnnLee", new String(name));
        // 1+6 + 1+5+5 + 3+5+5 = 31 -> 4
        assertEquals(4, PuzzleSession.letterSumRoot(name, false));
        // without master, 11 and 22 are reduced too (the steps never keep them)
        assertEquals(2, PuzzleSession.reduceDigitRoot(29, false));
        // With master off, 22 becomes 4 and is not kept.
        assertEquals(4, PuzzleSession.reduceDigitRoot(22, false));
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Reading the data files and filling in texts.
 */
public class DataRulesTest {
    @Test
    public void resourceIsReadAgainAfterClose() throws Exception {
        PagedResourceStream stream = new PagedResourceStream("/txt.res", 0, 0, 1);
        byte[] first = new byte[2];
        // Reading after close must reopen the resource and give the same bytes.
        stream.readAt(0, first);
        stream.close();
        byte[] again = new byte[2];
        stream.readAt(0, again);
        assertEquals(new String(first), new String(again));
    }

    @Test
    public void replaceFindsEveryMatch() {
        // a match right after a partial one
        assertEquals("a$5", new String(Text.replaceSequence(Text.toBytes("a$$1"), Text.toBytes("$1"), Text.toBytes("5"))));
        // matches back to back, replaced by nothing
        assertEquals("X", new String(Text.replaceSequence(Text.toBytes("ababX"), Text.toBytes("ab"), new byte[0])));
    }
}

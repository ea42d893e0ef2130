package selvovik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {

    /**
     * checkUpdates prompts only when the running version compares as -1 to the server's.
     */
    @Test
    public void comparesDottedPartsAsNumbers() {
        assertEquals(-1, new Version("1.1").compareTo(new Version("1.2")));
        assertEquals(-1, new Version("1.2").compareTo(new Version("1.10")));
        assertEquals(1, new Version("1.2").compareTo(new Version("1.1.9")));
        assertEquals(0, new Version("1.1").compareTo(new Version("1.1.0")));
    }
}

/*
 * Reads the TEXT resource and hand-set bytes through VthResource, and checks AdManager's
 * whole-degree sine scaled by 256.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that the jobs rest on: resource reads and the sine table. */
public class RulesTest {

    @Test
    public void textTableReadsLittleEndianCountAndInvertedStrings() {
        Emulator.midlet();
        VthResource table = new VthResource("TEXT", 0, 0);
        // A two-byte little-endian count of 41, then the strings in turn; the second string is
        // empty.
        assertEquals(41, table.readShort());
        assertEquals("Exit", table.readString());
        assertEquals("", table.readString());
        assertEquals(table.size(), table.data.length);
    }

    @Test(expected = RuntimeException.class)
    public void aMissingResourceFailsWhenRead() {
        Emulator.midlet();
        // A name with no resource throws from the constructor.
        new VthResource("NONE", 0, 0);
    }

    @Test
    public void valuesAreLittleEndian() {
        VthResource r = new VthResource("TEXT", 0, 0);
        // With data replaced after construction, reading starts at byte 0.
        r.data = new byte[] { 0x34, 0x12, 0x78, 0x56, 0x34, (byte) 0x82, (byte) 0xff };
        assertEquals(0x1234, r.readShort());
        // 0x82 in the top byte gives a negative int, and the sign is kept.
        assertEquals(0x82345678, r.readInt());
        assertEquals(255, r.readUByte());
    }

    @Test
    public void sineIsTimes256ForAnyWholeDegree() {
        assertEquals(0, AdManager.sine(0));
        assertEquals(256, AdManager.sine(90));
        assertEquals(128, AdManager.sine(30));
        assertEquals(-256, AdManager.sine(270));
        // 405 degrees wraps to 45, and a negative angle gives the negated value.
        assertEquals(AdManager.sine(45), AdManager.sine(405));
        assertEquals(-AdManager.sine(45), AdManager.sine(-45));
    }
}

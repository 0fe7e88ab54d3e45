/*
 * Loads the bytes of a ".vth" resource into memory and reads little-endian values from them
 * through one shared cursor. The constructor skips to the offset, takes the length as given or
 * from a three-byte header, then copies that many bytes. The read methods each advance pos past
 * what they consume, and skip and setPosition move it without bounds checks.
 */
import java.io.InputStream;

public class VthResource {

    public byte[] data;
    private int pos;
    private int length;

    protected VthResource(String id, int offset, int len) {
        pos = 0;
        length = len;
        try {
            final InputStream inStream= getClass().getResourceAsStream("/" + id + ".vth");
            inStream.skip(offset);
            // Only read size if none was given
            if (len == 0) {
                // When len is 0, three header bytes give the length low byte first: 0x10, 0x00,
                // 0x01 gives 0x010010 = 65552.
                int b1 = inStream.read() & 0xFF;
                int b2 = inStream.read() & 0xFF;
                int b3 = inStream.read() & 0xFF;
                length = (b3 << 16) | (b2 << 8) | b1;
            }

            data = new byte[length];
            for(int i= 0; i< length;i++) {
                data[i]= (byte) inStream.read();
            }
            inStream.close();
           
        } catch (Exception ex) {
            // A missing or unreadable resource fails here, not later as garbage.
            throw new RuntimeException("/" + id + ".vth: " + ex);
        }
    }

    public void skip(int num) {
        pos += num;
    }

    public int size() {
        return length;
    }
   public int position() {
       return pos;
   }
   public void setPosition(int pos) {
       this.pos = pos;
   }

    public byte readByte() {
        return data[pos++];
    }

    public int readUByte() {
        return (data[pos++] & 0xFF);
    }

    public short readShort() {
        int b1 = data[pos++] & 0xFF;
        int b2 = data[pos++] & 0xFF;
        // Casting to short makes results above 0x7FFF negative: 0xFF, 0xFF gives -1.
        return (short)((b2 << 8) | b1);
    }

    public int readInt() {
        int b1 = data[pos++] & 0xFF;
        int b2 = data[pos++] & 0xFF;
        int b3 = data[pos++] & 0xFF;
        int b4 = data[pos++] & 0xFF;
        return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
    }

    public String readString() {
        String out = "";
        int value = 0;
        do {
            value = data[pos++] & 0xFF;
            if (value != 0) {
                // Each stored byte holds 255 minus the character, so 0xBE gives 65 ('A'). The zero
                // terminator is consumed but not appended.
                value = 255 - value;
                out += (char) value;
            }
        } while (value != 0);
        return out;
    }
}

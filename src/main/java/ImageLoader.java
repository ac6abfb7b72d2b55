import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    private static Random random = new Random();
    private static int   pngSignature1 = 0x89504E47;
    private static int   pngSignature2 = 0x0D0A1A0A;
    private static int   ihdrType = 0x49484452;
    private static DataInputStream stream = null;

    /**
     * Result lies in lo..hi inclusive, e.g. randomRange(2, 5) yields 2, 3, 4 or 5.
     */
    public static int randomRange(int lo, int hi) {
        return lo + (Math.abs(random.nextInt()) % ((hi - lo) + 1));
    }

    /**
     * Maps bit 7 and bit 6 to a two-bit code: 0xC0 gives 3, 0x80 gives 1, 0x40 gives 2, neither
     * gives 0.
     */
    public static int decodeFlags(int val) {
        if ((val & 0x80) != 0)
            return (val & 0x40) != 0 ? 3 : 1;
        return (val & 0x40) != 0 ? 2 : 0;
    }

    public static int square(int x) {
        return x * x;
    }

    /**
     * Joins two bytes big-endian as an unsigned value, e.g. 0x12, 0x34 gives 0x1234 and 0xFF, 0xFF
     * gives 65535.
     */
    public static int combineBytes(byte hi, byte lo) {
        return (hi & 0xff) << 8 | (lo & 0xff);
    }

    // Loads a .p (packed PNG) image, falling back to the .png file. Returns null on failure.
    public static Image loadImage(String name) {
        // Four-byte scratch for the big-endian length prefix of the .p file.
        byte[] buf = new byte[4];
        try {
            stream = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append(name).append(".p").toString()));
            stream.readFully(buf);
            // Reassembles the prefix as a big-endian int; each mask drops the sign extension of
            // its byte, e.g. 00 00 01 2C gives 300.
            int packedLen = (buf[0] << 24 & 0xff000000)
                          | (buf[1] << 16 & 0x00ff0000)
                          | (buf[2] <<  8 & 0x0000ff00)
                          | (buf[3]       & 0x000000ff);

            short width   = stream.readShort();
            short height  = stream.readShort();
            // Unsigned palette entry count (0..255); the PLTE length below is three bytes per
            // entry.
            int   paletteSize = stream.readByte() & 0xff;

            // Rebuilt PNG: 41 generated header bytes, the rest of the .p data, then the 12-byte IEND chunk
            int bufSize = packedLen + 48;
            byte[] png  = new byte[bufSize];
            // Packed payload lands at offset 41, directly after the PLTE length and type words,
            // and stops before the 12 IEND bytes.
            stream.readFully(png, 41, bufSize - 41 - 12);

            // PNG signature (two words), then IHDR chunk data length (13)
            writeInt(png, 0,  pngSignature1);
            writeInt(png, 4,  pngSignature2);
            writeInt(png, 8,  13);
            writeInt(png, 12, ihdrType); // "IHDR"

            // Width and height are read as signed shorts and sign-extended into the 4-byte IHDR
            // fields.
            writeInt(png, 16, width);
            writeInt(png, 20, height);
            png[24] = 8;                      // bit depth
            writeInt(png, 25, 0x03000000);    // color type 3 (palette) + interlace method 0 follows in byte 28
            // 0x03000000 -> writeInt writes: byte[25]=0x03, byte[26]=0x00, byte[27]=0x00, png[28]=0x00

            // CRC on IHDR data (from "IHDR" type word offset 12 through end of IHDR bytes: 17 bytes)
            long ihdrCrc = crc32(buildHeader(width, height), 17);
            writeInt(png, 29, (int)ihdrCrc); // write CRC at bytes 29-32

            // PLTE chunk: palette entry count * 3 = total RGB bytes; 0x504C5445 = "PLTE"
            writeInt(png, 33, paletteSize * 3);
            writeInt(png, 37, 0x504C5445);

            // IEND chunk at end: length (0), type "IEND" = 0x49454E44, CRC
            writeInt(png, bufSize - 12, 0x00000000);
            writeInt(png, bufSize - 8,  0x49454E44); // "IEND"
            writeInt(png, bufSize - 4,  (int)0xAE426082L); // crc32("IEND", 0) = 0xAE426082

            // Any exception thrown above, including a missing .p resource, falls through to the
            // .png fallback.
            Image img = Image.createImage(png, 0, bufSize);
            stream.close();
            // The stream is a shared static field; it is cleared only on the success path.
            stream = null;
            return img;
        } catch (Exception ex) {
            try { stream.close(); } catch (Exception e) {}
            // Second attempt reads the plain .png resource; if that also fails the method returns
            // null.
            try { return Image.createImage(new StringBuffer().append(name).append(".png").toString()); }
            catch (IOException io) {}
        }
        return null;
    }

    // Builds the 17-byte PNG IHDR chunk body (type word + 13 bytes data)
    // used to compute IHDR CRC. Order: 0x49 0x48 0x44 0x52 | width[4] | height[4] | 08 | 03 | 00 | 00 | 00
    private static byte[] buildHeader(int width, int height) {
        byte[] header = new byte[17];
        writeInt(header, 0,  ihdrType); // "IHDR"
        writeInt(header, 4,  width);
        writeInt(header, 8,  height);
        header[12] = 8;                   // bit depth
        writeInt(header, 13, 0x03000000); // color type 3, and bytes 14-16 = 0
        return header;
    }

    /**
     * Big-endian store of all four bytes; the caller must leave offset + 3 inside the array.
     */
    private static void writeInt(byte[] buf, int offset, int val) {
        buf[offset]     = (byte)(val >>> 24);
        buf[offset + 1] = (byte)(val >>> 16);
        buf[offset + 2] = (byte)(val >>> 8);
        buf[offset + 3] = (byte)(val);
    }

    private static long[] crcTable = new long[256];
    private static int    crcTableReady = 0;

    private static long crc32(byte[] data, int n) {
        // The table is built lazily on the first call and reused afterwards.
        if (crcTableReady == 0) {
            for (int i = 0; i < 256; i++) {
                long crc = i;
                for (int j = 0; j < 8; j++) {
                    // Reflected CRC-32 polynomial, processed one bit at a time to fill the byte
                    // table.
                    crc = (crc & 1L) != 0L
                        ? 0xEDB88320L ^ (crc >> 1)
                        :         (crc >> 1);
                }
                crcTable[i] = crc;
            }
            crcTableReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < n; i++) {
            // Masking with 0xff keeps the index in 0..255 even though data[i] is a signed byte.
            crc = crcTable[(int)(crc ^ data[i]) & 0xff] ^ (crc >> 8);
        }
        // Final XOR completes the standard CRC-32; only the first n bytes of data are covered.
        return crc ^ 0xFFFFFFFFL;
    }
}

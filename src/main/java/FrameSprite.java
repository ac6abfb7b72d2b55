import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FrameSprite extends Sprite {

    // Constructs a frame sprite from byte-typed data.
    public FrameSprite(Image image, byte[][] regions, byte[][][] compositions, byte[][] anims) {
        super(image, regions, compositions, anims);
        // Only the byte-array constructor sets frameDelay; the short-array one leaves the value
        // Sprite gives it.
        this.frameDelay = 4;
    }

    // Constructs from pre-parsed short arrays (used by static loader below).
    private FrameSprite(Image image, short[][] regions, short[][][] compositions, short[][] anims) {
        super(image, regions, compositions, anims);
    }

    public final void update() {
        this.animate();
    }

    public final void loadData(byte[] data) {
    }

    public final void step() {
    }

    // Loads a frame-sprite from a .hy file as byte-typed arrays.
    // .hy file format:
    //   [u8]  regionCount
    //   for each region:
    //     [i8 x4]
    //   [u8]  compositionCount
    //   for each composition:
    //     [u8]  cellCount
    //     for each cell:
    //       [i8 x4]
    //   [u8]  animCount
    //   for each animation:
    //     [u8]  len
    //     [i8 x len]  run-length encoded: first half = run lengths, second half = values
    public static FrameSprite loadBytes(String name) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream(new StringBuffer().append(name).append(".hy").toString()));

            // Counts are unsigned bytes, so each table holds at most 255 entries.
            int regionCount = stream.readUnsignedByte();
            byte[][] regions = new byte[regionCount][4];
            for (int i = 0; i < regionCount; i++) {
                for (int j = 0; j < 4; j++) {
                    regions[i][j] = stream.readByte();
                }
            }

            int compCount = stream.readUnsignedByte();
            byte[][][] compositions = new byte[compCount][][];
            for (int i = 0; i < compositions.length; i++) {
                // Each composition has its own cell count, so the rows of compositions are ragged.
                int cellCount = stream.readUnsignedByte();
                compositions[i] = new byte[cellCount][4];
                for (int s = 0; s < cellCount; s++) {
                    for (int t = 0; t < 4; t++) {
                        compositions[i][s][t] = stream.readByte();
                    }
                }
            }

            int animCount = stream.readUnsignedByte();
            byte[][] anims = new byte[animCount][];
            for (int i = 0; i < animCount; i++) {
                // len is split in half; for an odd len the last byte is read but never used.
                int len = stream.readUnsignedByte();
                byte[] rle = new byte[len];
                int expandedLength = 0;
                for (int j = 0; j < len; j++) {
                    rle[j] = stream.readByte();
                    if (j < len >> 1) {
                        // The expanded animation length is the sum of the run lengths, e.g. rle = {2, 3,
                        // 7, 9} expands to 7 7 9 9 9, five entries.
                        expandedLength += rle[j];
                    }
                }
                // Sized from the summed runs so the expansion loop below fills it exactly.
                anims[i] = new byte[expandedLength];
                int k = 0;
                // First half of rle[] = run lengths; second half = run values
                for (int j = 0; j < len >> 1; j++) {
                    for (int m = 0; m < rle[j]; m++) {
                        anims[i][k++] = rle[(len >> 1) + j];
                    }
                }
            }

            // The .hy stream is closed before the image is loaded, which uses its own stream.
            stream.close();
            // loadImage can return null, and that null is passed to the constructor unchanged.
            Image image = ImageLoader.loadImage(name);
            return new FrameSprite(image, regions, compositions, anims);
        } catch (IOException e) {
            try { stream.close(); } catch (IOException x) {}
            // Any read error, including a premature end of file, makes the whole load return null.
            return null;
        }
    }

    // Loads a frame-sprite from a .hy file as short-typed arrays.
    // Same format as loadBytes but counts and values are stored as 16-bit values.
    public static FrameSprite loadShorts(String name) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream(new StringBuffer().append(name).append(".hy").toString()));

            // Same layout as loadBytes, but every count and value is a big-endian 16-bit field, so
            // counts run up to 65535.
            int regionCount = stream.readUnsignedShort();
            short[][] regions = new short[regionCount][4];
            for (int i = 0; i < regionCount; i++) {
                for (int j = 0; j < 4; j++) {
                    regions[i][j] = stream.readShort();
                }
            }

            int compCount = stream.readUnsignedShort();
            short[][][] compositions = new short[compCount][][];
            for (int i = 0; i < compositions.length; i++) {
                int cellCount = stream.readUnsignedShort();
                compositions[i] = new short[cellCount][4];
                for (int s = 0; s < cellCount; s++) {
                    for (int t = 0; t < 4; t++) {
                        compositions[i][s][t] = stream.readShort();
                    }
                }
            }

            int animCount = stream.readUnsignedShort();
            short[][] anims = new short[animCount][];
            for (int i = 0; i < animCount; i++) {
                int len = stream.readUnsignedShort();
                short[] rle = new short[len];
                int expandedLength = 0;
                for (int j = 0; j < len; j++) {
                    rle[j] = stream.readShort();
                    if (j < len >> 1) {
                        // Run lengths are summed here as well, giving the expanded length before
                        // any value is copied.
                        expandedLength += rle[j];
                    }
                }
                anims[i] = new short[expandedLength];
                int k = 0;
                // First half of rle[] = run lengths; second half = run values
                for (int j = 0; j < len >> 1; j++) {
                    for (int m = 0; m < rle[j]; m++) {
                        anims[i][k++] = rle[(len >> 1) + j];
                    }
                }
            }

            stream.close();
            Image image = ImageLoader.loadImage(name);
            // The short-array constructor is private, so this loader is the only way to build this
            // form.
            return new FrameSprite(image, regions, compositions, anims);
        } catch (IOException e) {
            try { stream.close(); } catch (IOException x) {}
            return null;
        }
    }
}

/*
 * Turns an Android bitmap into ESC/POS raster bytes and writes them through the given
 * BluetoothService. getBitsImageData thresholds every pixel into a row-major BitSet. printImage
 * regroups that set into bands 24 dots tall, each sent as a bit-image command followed by three
 * bytes per column. The printer is initialized and set to 24-dot line spacing before the bands so
 * they stack without gaps, and the spacing is set to 30 afterwards.
 */
package com.obvara.plugin;

import android.graphics.Bitmap;

import com.zj.btsdk.BluetoothService;

import java.util.ArrayList;
import java.util.BitSet;

public class ESCPOSApi {

    private BluetoothService printOutput;

    public static final byte[] PRINT_AND_FEED_PAPER = {0x0a};

    private final byte[] INITIALIZE_PRINTER = {0x1b, 0x40};
    private final byte[] SELECT_BIT_IMAGE_MODE = {0x1b, 0x2a};
    private final byte[] SET_LINE_SPACING = {0x1b, 0x33};
    public int maxBitsWidth = 255;

    public ESCPOSApi(BluetoothService printOutput) {
        this.printOutput = printOutput;
    }

    /**
     * Returns a new array holding the command bytes followed by the arguments; for example, {0x1b,
     * 0x33} plus 24 gives {0x1b, 0x33, 24}.
     */
    private byte[] buildPOSCommand(byte[] command, byte... arguments) {
        byte[] tempArray = new byte[command.length + arguments.length];
        System.arraycopy(command, 0, tempArray, 0, command.length);
        System.arraycopy(arguments, 0, tempArray, command.length, arguments.length);
        return tempArray;
    }

    /**
     * A pixel becomes a dot only when it is fully opaque and its weighted luminance is below 125.
     * Gray 100,100,100 gives 100 and is set, while any pixel with alpha below 255 stays blank. The
     * bit index is y*width+x.
     */
    private BitSet getBitsImageData(Bitmap bitmap) {
        int threshold = 125;
        int index = 0;
        int dimensions = bitmap.getWidth() * bitmap.getHeight();
        BitSet dots = new BitSet(dimensions);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y);
                int red = (color & 0x00ff0000) >> 16;
                int green = (color & 0x0000ff00) >> 8;
                int blue = color & 0x000000ff;
                int alpha = (color >> 24) & 0xff;
                int lum = (int) (0.3 * red + 0.59 * green + 0.11 * blue);

                if(alpha == 255 && lum < threshold){
                    dots.set(index);
                }
                index++;
            }
        }
        return dots;
    }

    public void printImage(Bitmap bitmap) {
        BitSet dots = getBitsImageData(bitmap);
        // The width goes out low byte first, so 384 columns give nL 128 and nH 1.
        byte nL = (byte)(bitmap.getWidth() & 0xFF);
        byte nH = (byte)((bitmap.getWidth() >> 8) & 0xFF);
        byte[] selectBitImageModeCommand = buildPOSCommand(SELECT_BIT_IMAGE_MODE, (byte)33, nL, nH);
        byte[] selectNewLineSpacing24 = buildPOSCommand(SET_LINE_SPACING, (byte)24);
        byte[] selectNewLineSpacing30 = buildPOSCommand(SET_LINE_SPACING, (byte)30);
        printOutput.write(INITIALIZE_PRINTER);
        printOutput.write(selectNewLineSpacing24);

        int offset = 0;

        ArrayList<Byte> list = new ArrayList<>();

        while (offset < bitmap.getHeight()) {
            addToArray(list, selectBitImageModeCommand);

            int imageDataLineIndex = 0;
            byte[] imageDataLine = new byte[3 * bitmap.getWidth()];

            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int k = 0; k < 3; k++) {
                    byte slice = 0;
                    for (int b = 0; b < 8; b++) {
                        // offset is always a multiple of 24, so y is offset+8k+b; at offset 24, k
                        // 1 and b 2 the row is 34. Bit 7 of each byte holds the topmost of its
                        // eight dots.
                        int y = (((offset/8) + k) * 8) + b;
                        int i = (y * bitmap.getWidth()) + x;
                        boolean v = false;
                        // Rows past the bottom of the image in the last band lie beyond every set
                        // bit, so they print blank.
                        if (i < dots.length()) {
                            v = dots.get(i);
                        }
                        slice |= (v ? 1 : 0) << (7-b);
                    }
                    imageDataLine[imageDataLineIndex + k] = slice;
                }
                imageDataLineIndex += 3;
            }
            addToArray(list, imageDataLine);
            offset += 24;
            addToArray(list, PRINT_AND_FEED_PAPER);
        }
        addToArray(list, PRINT_AND_FEED_PAPER);
        // All bands, each closed by a line feed, go out in a single write, followed by the extra
        // feed.
        printOutput.write(toBytes(list));
        printOutput.write(selectNewLineSpacing30);
    }

    private byte[] toBytes(ArrayList<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for(int i = 0;i < list.size();i++) {
            bytes[i] = list.get(i).byteValue();
        }
        return bytes;
    }

    private void addToArray(ArrayList<Byte> list, byte[] element) {
        for (byte bb : element) {
            list.add(bb);
        }
    }
}

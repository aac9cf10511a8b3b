/*
 * Stand-in for PrintPic of the printer vendor's SDK (com.zj.btsdk), which no registry serves: only
 * the members that the plugin calls. It draws an image on a canvas as many dots wide as the paper
 * and turns the canvas into an ESC/POS raster bit image.
 */
package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PrintPic {

    private final Canvas canvas = new Canvas();
    private Paint paint;
    private Bitmap bitmap;
    private int width;

    public void initCanvas(int width) {
        this.width = width;
    }

    public void initPaint() {
        paint = new Paint();
    }

    /**
     * Draws the image file at (x, y); its bottom row ends the print, and what lies past the canvas
     * width is cut off.
     */
    public void drawImage(int x, int y, String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        bitmap = Bitmap.createBitmap(width, y + image.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        canvas.drawBitmap(image, x, y, paint);
    }

    /**
     * Returns the canvas as GS v 0 (1D 76 30 00 xL xH yL yH) followed by its rows, the leftmost dot
     * of each byte in the top bit.
     */
    public byte[] printDraw() {
        int rowBytes = (width + 7) / 8;
        int height = bitmap.getHeight();
        byte[] data = new byte[8 + rowBytes * height];
        byte[] header = {0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, data, 0, header.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = bitmap.getPixel(x, y);
                // As in ESCPOSApi, only an opaque pixel darker than 125 prints a dot.
                double lum = 0.3 * Color.red(color) + 0.59 * Color.green(color) + 0.11 * Color.blue(color);
                if (Color.alpha(color) == 255 && lum < 125) {
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}

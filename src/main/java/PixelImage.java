import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PixelImage - Pixel-level image data and manipulation
 * 
 * Provides:
 * - Image loading and decoding
 * - Sprite sheet splitting (by columns or grid)
 * - Direct graphics rendering with flips and rotations
 */
public final class PixelImage {
    
    // Image dimensions
    public short width;
    public short height;
    
    // Pixel data (4444 format)
    public short[] pixels;
    
    // Raw byte data (still encoded)
    public byte[] data;
    
    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================
    
    /**
     * Default constructor
     */
    public PixelImage() {
    }
    
    /**
     * Load image from resource bundle
     * @param resourceId Resource ID
     */
    public PixelImage(int resourceId) {
        // The resource is decoded right away, so pixels, width and height are ready on return. Use
        // loadResource to keep the bytes encoded instead.
        byte[] resourceData = Sequencer.loadBytes(resourceId);
        decodeImage(resourceData, 0, resourceData.length);
    }
    
    /**
     * Create PixelImage with raw byte data
     * @param resourceId Resource ID
     * @return PixelImage with raw data
     */
    public static PixelImage loadResource(int resourceId) {
        // Only data is filled here. pixels stays null and width and height stay 0, so drawAt and
        // the split methods cannot be used on this image.
        PixelImage image = new PixelImage();
        image.data = Sequencer.loadBytes(resourceId);
        return image;
    }
    
    /**
     * Create PixelImage from byte array
     * @param imageData Encoded image data
     */
    public PixelImage(byte[] imageData) {
        decodeImage(imageData, 0, imageData.length);
    }
    
    /**
     * Create PixelImage from byte array range
     * @param imageData Encoded image data
     * @param offset Start offset
     * @param length Data length
     */
    public PixelImage(byte[] imageData, int offset, int length) {
        decodeImage(imageData, offset, length);
    }
    
    /**
     * Create new PixelImage with buffer
     * @param buffer Source buffer
     * @param start Start offset
     * @param length Length to copy
     * @return New PixelImage
     */
    public static PixelImage copyRange(byte[] buffer, int start, int length) {
        PixelImage image = new PixelImage();
        image.data = new byte[length];
        // The range is copied, so later writes to buffer do not reach image.data. The call throws
        // if start plus length runs past the end of buffer.
        System.arraycopy(buffer, start, image.data, 0, length);
        return image;
    }
    
    // =========================================================================
    // IMAGE DECODING
    // =========================================================================
    
    /**
     * Decode encoded image data to pixels
     */
    private void decodeImage(byte[] imageData, int offset, int length) {
        Sequencer.init();
        
        // Decode image
        Image image = DirectUtils.createImage(imageData, offset, length);
        
        // Get dimensions
        this.width = (short) image.getWidth();
        // Both sizes are stored as short, so a size above 32767 would wrap to a negative value.
        this.height = (short) image.getHeight();
        
        // Get pixel data
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        // getGraphics works only on a mutable image. DirectUtils.createImage returns one, whereas
        // Image.createImage of bytes would return an immutable image and getGraphics would throw.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
        // There is one short per pixel in row-major order with a scanline of width. 4444 is
        // DirectGraphics.TYPE_USHORT_4444_ARGB, which gives 4 bits each to alpha, red, green and
        // blue.
        this.pixels = new short[width * height];
        dg.getPixels(pixels, 0, width, 0, 0, width, height, 4444);
    }
    
    // =========================================================================
    // IMAGE CROPPING
    // =========================================================================
    
    /**
     * Create cropped sub-image
     * @param source Source image
     * @param x Start X
     * @param y Start Y
     * @param w Width
     * @param h Height
     */
    private PixelImage(PixelImage source, int x, int y, int w, int h) {
        // The rectangle must lie inside the source image, or the row copies read the wrong rows or
        // throw.
        this.width = (short) w;
        this.height = (short) h;
        this.pixels = new short[w * h];
        
        for (int row = 0; row < h; row++) {
            // Each row is copied from its own offset in the source. For a 32-wide source cropped
            // at x 8, y 16, the first row starts at 16 * 32 + 8 = 520.
            System.arraycopy(source.pixels, (y + row) * source.width + x, pixels, row * w, w);
        }
    }
    
    // =========================================================================
    // IMAGE SPLITTING
    // =========================================================================
    
    /**
     * Split image into columns
     * @param columns Number of columns
     * @return Array of frame PixelImages
     */
    public final PixelImage[] splitColumns(int columns) {
        // Any remainder columns are dropped, and columns of 0 throws ArithmeticException. For
        // example, 50 pixels in 3 columns gives cells 16 wide, and the last 2 pixels are unused.
        return splitGrid(width / columns, height);
    }
    
    /**
     * Split image into grid
     * @param cellWidth Cell width
     * @param cellHeight Cell height
     * @return Array of cell PixelImages
     */
    public final PixelImage[] splitGrid(int cellWidth, int cellHeight) {
        // Partial cells on the right and bottom edges are dropped. A 50x20 image with 16x16 cells
        // gives 3 columns, 1 row and 3 cells.
        int cols = width / cellWidth;
        int rows = height / cellHeight;
        PixelImage[] cells = new PixelImage[cols * rows];
        
        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells are stored in row-major order, so the cell at (row, col) is at row * cols
                // + col.
                cells[index++] = new PixelImage(this, 
                    col * cellWidth, row * cellHeight, cellWidth, cellHeight);
            }
        }
        return cells;
    }
    
    // =========================================================================
    // IMAGE RENDERING
    // =========================================================================
    
    /**
     * Draw image at position
     * @param g Graphics context
     * @param x Draw X
     * @param y Draw Y
     */
    public final void drawAt(Graphics g, int x, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Transparency true keeps the alpha bits of each pixel. Manipulation 0 draws the image
        // without flip or rotation.
        dg.drawPixels(pixels, true, 0, width, x, y, width, height, 0, 4444);
    }
    
    /**
     * Draw image with rotation/flip
     * @param g Graphics context
     * @param x Draw X
     * @param y Draw Y
     * @param transform Transform mode (1-7 map to DirectGraphics flip/rotate values)
     */
    public final void drawRotated(Graphics g, int x, int y, int transform) {
        // Drawing is skipped only when the image lies both fully left of x 0 and fully above y 0.
        if (x + width < 0 && y + height < 0) {
            return;
        }
        
        // Map transform mode to DirectGraphics manipulation value
        switch (transform) {
            // Modes map to DirectGraphics values: 16384 is FLIP_VERTICAL, 8192 is FLIP_HORIZONTAL,
            // and 90, 180 and 270 are rotations. 16474 is a vertical flip plus a 90 rotation, and
            // 16654 is a vertical flip plus a 270 rotation.
            case 1: transform = 16384; break;
            case 2: transform = 8192; break;
            case 3: transform = 180; break;
            case 4: transform = 16474; break;
            case 5: transform = 270; break;
            case 6: transform = 90; break;
            case 7: transform = 16654; break;
            // Mode 0 and any value above 7 are passed to drawPixels unchanged as a raw
            // manipulation value.
            default: break;
        }
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(pixels, true, 0, width, x, y, width, height, transform, 4444);
    }
}

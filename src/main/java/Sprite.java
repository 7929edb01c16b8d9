/*
 * Wraps an LCDUI Image together with a source rectangle, so many sprites can share one decoded
 * image and draw only their own region. Images are decoded at once by the constructors, or later:
 * fromResource and fromBytes only keep the bytes in data, and decodeData decodes them and drops
 * the buffer. split and splitColumns cut a sprite into a row-major grid of sub-sprites over the
 * same image, and the draw methods render either the region or the whole image aligned to the
 * region's corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper for Image with region and transform support.
 * Can load from resources or create from sub-regions of existing sprites.
 */
public final class Sprite {
	public Image image;
	// Source region coordinates
	private int regionX, regionY;
	public short width, height;
	// Transform flags (flip, rotate, etc.)
	private int transform = 0;
	// Raw bytes for later creation
	public byte[] data;

	// Load from resource ID
	public Sprite(int resId) {
		createImage(GameScreen.loadResource(resId));
	}

	// Factory: keeps the raw bytes, the image is created later by decodeData()
	public static Sprite fromResource(int resId) {
		// No image exists until decodeData is called on the result.
		Sprite s = new Sprite();
		s.data = GameScreen.loadResource(resId);
		return s;
	}

	/**
	 * Decodes data and then drops the buffer; data must already be set, as it is by fromResource
	 * or fromBytes.
	 */
	public final void decodeData() {
		createImage(data);
		data = null;
	}

	// Create from byte array
	public Sprite(byte[] rawBytes) {
		createImage(rawBytes);
	}

	public Sprite() {
	}

	// Create from byte array with offset/length
	public Sprite(byte[] rawBytes, int offset, int length) {
		createImageRange(rawBytes, offset, length);
	}

	public static Sprite fromBytes(byte[] rawBytes, int offset, int len) {
		Sprite sp = new Sprite();
		sp.data = new byte[len];
		// The bytes are copied, so the caller may reuse its buffer before decodeData runs.
		System.arraycopy(rawBytes, offset, sp.data, 0, len);
		return sp;
	}

	private void createImage(byte[] bytes) {
		try {
			GameScreen.rotateLogo();
			// A failed decode is swallowed, leaving image null and the region size 0.
			image = Image.createImage(bytes, 0, bytes.length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		} catch (Exception e) {
		}
	}

	private void createImageRange(byte[] bytes, int offset, int length) {
		try {
			image = Image.createImage(bytes, offset, length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		} catch (Exception e) {
		}
	}

	/*
	 * Create sub-sprite from source
	 */
	public Sprite(Sprite src, int x, int y, int w, int h) {
		image = src.image;
		regionX = x;
		regionY = y;
		// The region is clipped to the image edge: an image 100 wide with x 90 and w 16 gives a
		// width of 10.
		width = (short) Math.min(w, image.getWidth() - regionX);
		height = (short) Math.min(h, image.getHeight() - regionY);
	}

	// Split into the given number of columns
	public final Sprite[] splitColumns(int columns) {
		// Integer division; a columns value of 0 throws ArithmeticException.
		return split(width / columns, height);
	}

	// Split into grid of sprites
	public final Sprite[] split(int cellW, int cellH) {
		// Leftover pixels are dropped; a 64 by 32 region cut into 16 by 16 cells gives 4 columns,
		// 2 rows and 8 sprites, with index 5 at row 1, column 1.
		int cols = width / cellW;
		int rows = height / cellH;
		Sprite[] sprites = new Sprite[rows * cols];
		int idx = 0;
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < cols; i++) {
				sprites[idx++] = new Sprite(this, i * cellW, j * cellH, cellW, cellH);
			}
		}
		return sprites;
	}

	// Draw with top-left origin
	public final void draw(Graphics g, int x, int y) {
		// Uses the stored transform, which nothing in this class changes from 0.
		g.drawRegion(image, regionX, regionY, width, height, transform, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	// Draw whole image shifted by the region origin
	public final void drawImage(Graphics g, int x, int y) {
		// Draws the whole image offset so that the region's top-left corner lands on x, y; nothing
		// outside the region is clipped.
		g.drawImage(image, x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
	}

	// Draw with explicit transform
	public final void draw(Graphics g, int x, int y, int tf) {
		g.drawRegion(image, regionX, regionY, width, height, tf, x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}

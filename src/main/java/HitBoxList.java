import javax.microedition.lcdui.Graphics;

/**
 * Dynamic array holding collision rectangles on a temporary basis.
 */
public final class HitBoxList {
	/** Current array of hit rectangles */
	private static Rect[] boxes;
	
	/** Current length of array */
	private static short count;
	
	/**
	 * Add method
	 * 
	 * @param newRect rectangle to add to list
	 */
	public static void add(Rect newRect) {
		if (boxes == null) {
			boxes = new Rect[10];
		}
		else if (count > (boxes.length-1)) {
			Rect[] t = new Rect[boxes.length + 10];
			System.arraycopy(boxes, 0, t, 0, boxes.length);
			boxes = null;
			boxes = t;
		}
		
		boxes[count] = newRect;
		count++;
	}
	
	/**
	 * Reset to nothing
	 */
	public static void clear() {
		// Dropping the array lets the next add start again at ten slots.
		boxes = null;
		count = 0;
	}
	
	/**
	 * True if collision detected
	 * 
	 * @param myRect rectangle to match
	 * @return true on any hit
	 */
	public static boolean intersects(Rect myRect) {
		if (null == myRect) {
			return false;
		}
		else {
			// Only the first count slots hold rectangles.
			for (int i = 0; boxes != null && i < boxes.length && i < count; i++) {
				if (ImageLoader.overlaps(myRect, boxes[i])) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Draw in graphics overlay
	 * 
	 * @param g graphics to draw to
	 */
	public static void drawBoxes(Graphics g) {
		for (int i = 0; boxes != null && i < boxes.length && i < count; i++) {
			g.setColor(0xff0000);
			g.drawRect(boxes[i].x, boxes[i].y, boxes[i].width, boxes[i].height);
		}
	}
}

/*
 * Manages one touch button in the bottom-right corner of the screen, and does so only when the
 * device reports a touch screen. setState replaces the static button list with one 26x26 hit area.
 * drawButtons paints the icon that matches the current state, and findButtonAt maps a touch point
 * back to that area. The state, the list and the icons are static and shared by every caller. Each
 * icon loads lazily: the first draw in a state only loads the image, so the icon appears from the
 * next draw onward.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchButtons{
	public static Vector buttons;
	
	public static byte state;

	public static Image tickImage;
	
	public static Image returnImage;
	
	public static Image closeImage;
	
	/**
	 * State 0 clears the buttons. States 1, 2 and 3 build a tick, close and return button with
	 * kinds 1, 3 and 2, so the kind does not equal the state. Any other value leaves everything as
	 * it was.
	 */
	public static void setState(int state) {
		if (!GameMIDlet.self.touchScreen) {
			return;
		}
		
		if (state == 0) {
			clearButtons();
			TouchButtons.state = 0;
		}
		// tick button
		else if (state == 1) {
			// clear buttons
			clearButtons();
			
			TouchArea button = new TouchArea();
			button.kind = 1;
			// The area hugs the bottom-right corner; on a 240x320 screen it spans (214,294) to
			// (240,320).
			button.bounds = new Rect(GameData.width - 26, GameData.height - 26, 26, 26);
			addButton(button);
			
			// set state
			TouchButtons.state = 1;
		}
		// close button
		else if (state == 2) {
			// clear buttons
			clearButtons();
			
			TouchArea button = new TouchArea();
			button.kind = 3;
			button.bounds = new Rect(GameData.width - 26, 
					GameData.height - 26, 26, 26);
			addButton(button);
			
			// set state
			TouchButtons.state = 2;
		}
		// return button
		else if (state == 3) {
			// clear buttons
			clearButtons();
			
			TouchArea button = new TouchArea();
			button.kind = 2;
			button.bounds = new Rect(GameData.width - 26, GameData.height - 26, 26, 26);
			addButton(button);
			
			// set state
			TouchButtons.state = 3;			
		}
	}

	public static void drawButtons(Graphics g) {
		if (!GameMIDlet.self.touchScreen) {
			return;
		}
		
		if (state == 1) {
			if (tickImage != null) {
				g.drawImage(tickImage, GameData.width - 1, GameData.height - 1,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				tickImage = ImageLoader.loadImage("/sys/tick.ps");
			}
		}
		else if (state == 3) {
			if (returnImage != null) {
				g.drawImage(returnImage, GameData.width - 1, GameData.height - 1,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				returnImage = ImageLoader.loadImage("/sys/return.ps");
			}
		}
		else if (state == 2) {
			if (closeImage != null) {
				g.drawImage(closeImage, GameData.width - 1, GameData.height - 1,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				closeImage = ImageLoader.loadImage("/sys/close.ps");
			}
		}
		else {
			// Other states drop the cached icons, so they reload when a button state is set again.
			tickImage = null;
			returnImage = null;
			closeImage = null;
		}
	}

	private static void addButton(TouchArea area) {
		if (!GameMIDlet.self.touchScreen) {
			return;
		}
		
		if (area == null) {
			return;
		}
		
		if (buttons == null) {
			buttons = new Vector(1, 1);
		}
		buttons.addElement(area);
	}
	
	public static TouchArea findButtonAt(int x, int y) {
		if (!GameMIDlet.self.touchScreen) {
			return null;
		}
		
		TouchArea area = null;
		for (int i = 0; buttons != null && i < buttons.size(); i++) {
			Rect bounds = ((TouchArea)buttons.elementAt(i)).bounds;
			// The touch is tested as a zero-size rectangle, and the last matching button in the
			// list wins.
			if (ImageLoader.overlaps(bounds, new Rect(x, y, 0, 0))) {
				area = (TouchArea)buttons.elementAt(i); 
			}
		}
		return area;
	}
	
	private static void clearButtons() {
		if (!GameMIDlet.self.touchScreen) {
			return;
		}
		
		buttons = null;
	}
}

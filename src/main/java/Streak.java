import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A falling streak line, like rain
 */
public final class Streak extends Sprite2 {
	
	/**
	 * Movement, negative lateral movement
	 */
	public byte dx;

	/**
	 * Movement, downward rate
	 */
	public byte dy;
	
	public byte lineDx = -3;
	public byte lineDy = 6;

	/**
	 * Random number generator
	 */
	public static Random random = null;

	/**
	 * Streak creation relative to the map as the frame of reference
	 */
	public Streak() {
		this.trailLength = 6;
		
		if (null == random) {
			random = new Random();
		}
		
		// Spawns across twice the map width so streaks drifting left still cover the map.
		x = (short)(Math.abs(random.nextInt()) % (GameContext.current.mapWidth+GameContext.current.mapWidth));
		// Starts up to 49 pixels above the top edge.
		y = (short) -Math.abs(random.nextInt() % 50);
		 dx = -5;
		 dy = 10;
	}

	/**
	 * Implementation of abstract Sprite2 method
	 */
	public final Rect getBounds() {
		return null;
	}

	/**
	 * Draw a line
	 */
	public final void paint(Graphics g) {
		if (this.visible) {
			g.setColor(0xFFFFFF);
			g.drawLine(x, y, x+lineDx, y+lineDy);
			
			// Respawn above the map once off screen
			if (x < -50 || x > (GameData.width + 150)
					|| y > (GameData.height + 200)) {
				x = (short)(Math.abs(random.nextInt()) % (GameContext.current.mapWidth+GameContext.current.mapWidth));
				y = (short) -Math.abs(random.nextInt() % 50);
			}

			x = (short) (x + dx);
			y = (short) (y + dy);
		}
	}
}

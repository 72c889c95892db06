/*
 * Plays startup splash resources one index at a time, then switches to the cover screen. Each
 * paintSplash call clears the screen white and passes the current index to drawSplashFrame. That
 * method loads each resource once, chosen by file extension, and increments frameTick. Once
 * frameTick reaches 35 the index moves on with frameTick reset, and after the last resource
 * finished is set and showCover is called. The body is synchronized on the instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    public Image logo;
    public PackedSprite animation;
    public AniPlayer aniPlayer;
    public boolean[] loaded;
    public byte frameTick;
    public boolean finished;
    public byte index;
    /**
     * The extension picks the loader: ".ani" builds a PackedSprite with an AniPlayer, while ".ps"
     * and ".png" go through ImageLoader.
     */
    public String[] resourcePaths = new String[]{"/sys/yd.ps",
    		"/sys/hechuang.png", "/sys/legame.ani"
    };

    public SplashScreen() {
        this.loaded = new boolean[this.resourcePaths.length];
    }

    public final void paintSplash(Graphics g) {
    	synchronized (this) {
    		g.setColor(0xffffff);
			g.setClip(0, 0, GameContext.current.screenWidth, GameContext.current.screenHeight);
			g.fillRect(0, 0, GameContext.current.screenWidth, GameContext.current.screenHeight);

			// The whole screen is filled first, then drawing is clipped to the game area.
			g.setClip(0, 0, GameData.width,
					GameData.height);

    		// Once finished is set, later calls only clear the screen, so showCover is reached a
    		// single time.
    		if (this.finished) {
    			return;
    		}
    		if (this.frameTick < 35) {
    			this.drawSplashFrame(g, this.index);
    		} else if (this.index < this.resourcePaths.length - 1) {
    			++this.index;
    			this.frameTick = 0;
    		} else {
    			this.finished = true;
    			GameMIDlet.self.showCover();

    		}
    	}
    }

    private void drawSplashFrame(Graphics g, int n) {
        if (!this.loaded[n]) {
            if (this.resourcePaths[n].toLowerCase().endsWith(".ani")) {
                this.animation = new PackedSprite(this.resourcePaths[n]);
                this.animation.loadImages("/sys/");
                this.aniPlayer = new AniPlayer();
                this.aniPlayer.sprite = this.animation;
                this.aniPlayer.setPosition(GameData.width / 2, GameData.height / 2);
            } else if (this.resourcePaths[n].toLowerCase().endsWith(".ps") ||
            		this.resourcePaths[n].toLowerCase().endsWith(".png")) {
                this.logo = ImageLoader.loadImage(this.resourcePaths[n]);
            }
            this.loaded[n] = true;
        }
        // A still image counts one frameTick per paint, so it stays up for 35 paints.
        if (this.resourcePaths[n].toLowerCase().endsWith(".ps")
        		 || this.resourcePaths[n].toLowerCase().endsWith(".png")) {
            if (this.logo != null) {
                g.drawImage(this.logo, GameData.width / 2, GameData.height / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            ++this.frameTick; return;
        }
        if ((!this.resourcePaths[n].toLowerCase().endsWith(".ani")) || this.aniPlayer == null) {
            return;
        }
        // The animation is drawn over black, replacing the white fill from paintSplash.
        g.setColor(0);
		g.setClip(0, 0, GameContext.current.screenWidth,
				GameContext.current.screenHeight);
		g.fillRect(0, 0, GameContext.current.screenWidth,
				GameContext.current.screenHeight);

        this.aniPlayer.paint(g);
        // frameTick counts only after the last frame is reached, so the 35-paint hold begins when
        // playback ends.
        if (this.aniPlayer.currentFrame < this.aniPlayer.getFrameCount(0) - 1) {
            // Frames advance on every third game tick.
            if (GameContext.current.tick % 3 == 0) {
                this.aniPlayer.advance();
            }
        } else {
            ++this.frameTick;
        }
    }
}

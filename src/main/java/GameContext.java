import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one game canvas. Its loop thread advances the frame counter and the scene in front, and
 * paint, keys and pointer presses go to that scene: splash, cover, map, menu or battle.
 */
public final class GameContext extends Canvas implements Runnable {
    // Every file names the canvas through one of these.
    public static GameContext current;
    /**
     * All four fields point at the same canvas, set in the constructor.
     */
    public static GameContext world;
    public static GameContext instance;
    public static GameContext session;

    public static final byte SPLASH = 0;
    public static final byte COVER = 1;
    public static final byte MAP = 2;
    public static final byte MENU = 3;
    public static final byte BATTLE = 4;

    public byte mode;
    public int tick;
    public int screenWidth;
    public int screenHeight;
    // pixel width of the map in front, where rain streaks spawn
    public int mapWidth;
    public SplashScreen splash;
    public Image coverImage;
    public Game game;
    public GameMap map;
    public Battle battle;
    // the one player of the scene's music
    public MidiPlayer music = new MidiPlayer();
    public String musicPath;
    private Thread thread;
    private boolean running;

    public GameContext() {
        // Full-screen mode can change the canvas size, so it is switched on before getWidth and
        // getHeight are read below.
        setFullScreenMode(true);
        current = this;
        world = this;
        instance = this;
        session = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The sizes are cast to short for GameData; the map and battle code read them from there.
        GameData.width = GameData.screenWidth = (short) screenWidth;
        GameData.height = GameData.screenHeight = (short) screenHeight;
        GameMIDlet.self.touchScreen = hasPointerEvents();
        splash = new SplashScreen();
        game = new Game();
        map = new GameMap();
        battle = new Battle();
    }

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
        music.stop();
        music.release();
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            try {
                // Frames are paced at about 60 ms, with at least 10 ms of sleep. For example, a 45
                // ms frame sleeps 15 ms, while a 55 ms or 70 ms frame still sleeps 10 ms.
                Thread.sleep(Math.max(10, 60 - (System.currentTimeMillis() - begin)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread for good; only start() makes a new one.
                return;
            }
        }
    }

    /**
     * One frame of the scene in front.
     */
    public synchronized void update() {
        tick++;
        if (mode == MAP) {
            map.update();
        } else if (mode == BATTLE) {
            battle.update();
        }
        // Game.update runs in every mode, after the scene's own update.
        game.update();
    }

    protected synchronized void paint(Graphics g) {
        switch (mode) {
            case SPLASH:
                splash.paintSplash(g);
                break;
            case COVER:
                paintCover(g);
                break;
            case MAP:
                map.paint(g);
                break;
            case MENU:
                game.menu.paintScreen(g);
                break;
            case BATTLE:
                battle.paint(g);
                break;
            default:
                break;
        }
        // The message box and the touch buttons are drawn over every scene.
        game.paintMessage(g);
        TouchButtons.drawButtons(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (mode == BATTLE) {
            // Battles take the raw key code, not the game action.
            BattleKeyHandler.handleKeyAction(keyCode);
            return;
        }
        handleAction(KeyMap.toGameAction(keyCode));
    }

    protected synchronized void keyReleased(int keyCode) {
        if (mode == MAP) {
            // Only the map reacts to key releases.
            map.keyReleased(KeyMap.toGameAction(keyCode));
        }
    }

    /**
     * The tick button acts as fire, the return button as back (at the smith's bench as the left
     * soft key, which leaves it), and the close button closes the menu; in a fight the tick, shown
     * on the reward, drop and choice pages, acts as fire and the battle's own touch handling takes
     * any other press.
     */
    protected synchronized void pointerPressed(int x, int y) {
        TouchArea button = TouchButtons.findButtonAt(x, y);
        if (mode == BATTLE) {
            if (button != null && button.kind == 1) {
                // The tick button in a fight is passed on as the key code KeyMap.keyEight.
                BattleKeyHandler.handleKeyAction(KeyMap.keyEight);
            } else {
                BattleKeyHandler.handleTouchAction(x, y);
            }
            return;
        }
        if (button == null) {
            return;
        }
        if (button.kind == 1) {
            // 8 is the value of Canvas.FIRE.
            handleAction(8);
        } else if (button.kind == 2) {
            // Menu screen states 13 to 15, both ends included, turn the return button into the
            // left soft key.
            handleAction(mode == MENU && game.menu.screenState >= 13 && game.menu.screenState <= 15 ? KeyMap.keyStar : KeyCodes.back);
        } else if (button.kind == 3 && mode == MENU) {
            game.closeMenu();
        }
    }

    /**
     * A game action (KeyMap.toGameAction) for the scene in front, battles aside.
     */
    public void handleAction(int action) {
        if (mode == COVER) {
            // The cover reacts to FIRE only.
            if (action == Canvas.FIRE) {
                newGame();
            }
        } else if (mode == MAP) {
            map.keyPressed(action);
        } else if (mode == MENU) {
            game.keyPressed(action);
        }
    }

    public void showCover() {
        mode = COVER;
        if (coverImage == null) {
            coverImage = ImageLoader.loadImage("/sys/cover.png");
        }
        TouchButtons.setState(1);
        playMusic("/music/cover.mid");
    }

    private void paintCover(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (coverImage != null) {
            g.drawImage(coverImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        ImageLoader.drawOutlinedString(g, GameMIDlet.self.getAppProperty("MIDlet-Name"), screenWidth / 2, screenHeight / 3, 14902310, 16777215, Graphics.TOP | Graphics.HCENTER);
        // The prompt blinks: it is shown on ticks 0-9, hidden on 10-19, and so on.
        if (tick / 10 % 2 == 0) {
            ImageLoader.drawOutlinedString(g, "按确定键开始", screenWidth / 2, screenHeight * 2 / 3, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A new party on the first map, at its start point.
     */
    public void newGame() {
        GameData.newGame();
        // The map is loaded before enterMap so that map.musicPath is the new map's.
        map.load(1);
        enterMap();
    }

    /**
     * Puts the map in front with its music.
     */
    public void enterMap() {
        mode = MAP;
        TouchButtons.setState(1);
        playMusic(map.musicPath);
    }

    /**
     * Stops and releases the music in front, then plays the given one, looping, when music is
     * allowed and on.
     */
    public void playMusic(String path) {
        // The path is kept even when music is off, so toggleMusic can start it later.
        musicPath = path;
        // The old player is always stopped and released first, so only one piece of music is ever
        // loaded.
        music.stop();
        music.release();
        // A null path leaves the music stopped.
        if (GameMIDlet.self.allowMusic && GameMIDlet.self.playMusic && path != null) {
            music.load(path);
            music.play();
        }
    }

    /**
     * The system page's music entry: switches the music off, or on again at once.
     */
    public void toggleMusic() {
        GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
        playMusic(musicPath);
    }

    public void pauseMusic() {
        // This stops without releasing, so resumeMusic can play the same loaded music again.
        music.stop();
    }

    public void resumeMusic() {
        if (GameMIDlet.self.allowMusic && GameMIDlet.self.playMusic) {
            music.play();
        }
    }
}

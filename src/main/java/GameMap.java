import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map in front: its tile layers drawn under the camera, its collision boxes, its objects and
 * the party walking on it. Maps and their objects are read from /txt/maps.txt.
 */
public final class GameMap {
    public boolean noClip;
    // while the party walks in from an exit
    public boolean busy;
    public boolean enabled = true;
    // 2 where battles are met
    public byte mode;
    public SpriteList sprites = new SpriteList();
    public BufferedLayer layer;
    public short viewX;
    public short viewY;
    public short mapWidth;
    public short mapHeight;
    public int number;
    public String musicPath;
    public short startX;
    public short startY;
    public TileMap tileMap;
    public Streak[] rain;
    // the objects read from the map's data, their kinds and their numbers
    public Sprite2[] objects;
    public String[] kinds;
    public short[][] values;
    // per exit: its box, the map it leads to and the arrival point there
    public short[][] exits;
    // the level entrance playing its opening, if any
    public Role opening;
    private short openingLevel;
    private String section;
    private int heldAction;

    /**
     * Loads a map and puts the party at its start point.
     */
    public void load(int no) {
        open(no);
        placeParty(startX, startY);
    }

    /**
     * Loads the map again after a battle; the party stays where it stood.
     */
    public void reload() {
        open(number);
    }

    private void open(int no) {
        unload();
        number = no;
        section = ImageLoader.extractSection(ImageLoader.readText("/txt/maps.txt"), "map" + no + ":", "end");
        tileMap = new TileMap();
        tileMap.load(ImageLoader.readValue(section, "file"));
        tileMap.loadSheetImages();
        tileMap.splitIntoBlocks();
        mapWidth = tileMap.width;
        mapHeight = tileMap.height;
        GameContext.current.mapWidth = mapWidth;
        HitBoxList.clear();
        // tileGrids may be null. Each tile's edges become x, y, width, height: left 10 and right
        // 42 give a width of 32.
        for (int i = 0; tileMap.tileGrids != null && i < tileMap.tileGrids.length; i++) {
            for (int j = 0; j < tileMap.tileGrids[i].length; j++) {
                TileInfo box = tileMap.tileGrids[i][j];
                HitBoxList.add(new Rect(box.left, box.top, box.right - box.left, box.bottom - box.top));
            }
        }
        layer = new BufferedLayer(GameData.screenWidth, GameData.screenHeight);
        for (int i = 0; i < tileMap.blocks.length; i++) {
            layer.addChild(tileMap.blocks[i]);
        }
        mode = Byte.parseByte(ImageLoader.readValue(section, "mode"));
        // Any mode other than 1 is kept globally as 2.
        GameData.mode = mode == 1 ? (byte) 1 : (byte) 2;
        GameData.encounterChance = Byte.parseByte(ImageLoader.readValue(section, "enc"));
        musicPath = ImageLoader.readValue(section, "music");
        short[] start = ImageLoader.parseList(ImageLoader.readValue(section, "start"));
        startX = start[0];
        startY = start[1];
        sprites = new SpriteList();
        for (int i = 0; i < GameData.roles.length; i++) {
            Role role = GameData.roles[i];
            role.boundRight = mapWidth;
            role.boundBottom = mapHeight;
            // A mounted current role goes into the tile layer, so it is drawn with the tiles and
            // never depth-sorted.
            if (!role.autoBattle || i != GameData.currentRole) {
                sprites.add(role);
            } else {
                layer.addChild(role);
            }
        }
        objects = new Sprite2[0];
        kinds = new String[0];
        values = new short[0][];
        // Object keys are counted from obj1, and the first missing number ends the list, so a gap
        // hides every later line.
        for (int i = 1; ImageLoader.readValue(section, "obj" + i) != null; i++) {
            addObject(ImageLoader.split(ImageLoader.readValue(section, "obj" + i)));
        }
        exits = new short[0][];
        // Each exit has seven numbers: box x, y, width, height, the target map, then the arrival
        // x, y.
        for (int i = 1; ImageLoader.readValue(section, "exit" + i) != null; i++) {
            short[][] grown = new short[i][];
            System.arraycopy(exits, 0, grown, 0, i - 1);
            grown[i - 1] = ImageLoader.parseList(ImageLoader.readValue(section, "exit" + i));
            exits = grown;
        }
        rain = null;
        if (ImageLoader.readValue(section, "rain").equals("1")) {
            // A rain value of "1" gives 30 streaks.
            rain = new Streak[30];
            for (int i = 0; i < rain.length; i++) {
                rain[i] = new Streak();
            }
        }
        followCamera();
    }

    /**
     * An object line: kind, image, then the kind's numbers (see maps.txt).
     */
    private void addObject(String[] line) {
        Image image = ImageLoader.loadImage(line[1]);
        // The numbers are the fields after kind and image, so "rock,img,10,20,1" gives {10, 20,
        // 1}.
        short[] numbers = new short[line.length - 2];
        for (int i = 2; i < line.length; i++) {
            numbers[i - 2] = Short.parseShort(line[i]);
        }
        Sprite2 sprite;
        String kind = line[0];
        if (kind.equals("rock")) {
            ImageSprite rock = new ImageSprite(image);
            rock.x = numbers[0];
            rock.y = numbers[1];
            rock.shape = (byte) numbers[2];
            rock.type = 2;
            sprite = rock;
        } else if (kind.equals("gate")) {
            Sprite3 gate = new Sprite3(image);
            gate.setPos(numbers[0], numbers[1]);
            gate.type = 5;
            sprite = gate;
        } else if (kind.equals("lever")) {
            ToggleIcon lever = new ToggleIcon(image);
            lever.x = numbers[0];
            lever.y = numbers[1];
            lever.type = 3;
            sprite = lever;
        } else if (kind.equals("deco")) {
            Sprite deco = new Sprite(image, numbers[0], numbers[1]);
            deco.x = numbers[2];
            deco.y = numbers[3];
            deco.type = 3;
            sprite = deco;
        } else {
            // people and the level entrance: sheet roles, frame size first, then the position
            Role role = new Role(image, numbers[0], numbers[1]);
            role.setDirectionFrames(0);
            role.initHitBox(numbers[0], numbers[1]);
            role.setPos(numbers[2], numbers[3]);
            role.type = 3;
            if (kind.equals("walker")) {
                role.type = 1;
                role.speed = 1;
                role.autoMove = true;
                role.wanderEnabled = true;
                role.boundLeft = numbers[4];
                role.boundTop = numbers[5];
                role.boundRight = numbers[6];
                role.boundBottom = numbers[7];
                role.startPath();
            }
            sprite = role;
        }
        sprites.add(sprite);
        // objects, kinds and values stay parallel by index. interact and update rely on this, and
        // a lever's third number is an index into objects.
        objects = appendSprite(objects, sprite);
        kinds = GameUtil.appendString(kinds, kind);
        short[][] grown = new short[values.length + 1][];
        System.arraycopy(values, 0, grown, 0, values.length);
        grown[values.length] = numbers;
        values = grown;
    }

    private static Sprite2[] appendSprite(Sprite2[] list, Sprite2 sprite) {
        Sprite2[] grown = new Sprite2[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = sprite;
        return grown;
    }

    /**
     * Drops the map's tiles and objects; the walkers' paths stop.
     */
    public void unload() {
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i] instanceof Role) {
                ((Role) objects[i]).stopPath();
            }
        }
        // Later loops treat a null objects array as an empty map.
        objects = null;
        tileMap = null;
        if (layer != null) {
            layer.children = null;
            layer.buffer = null;
        }
        HitBoxList.clear();
    }

    /**
     * Puts the leader at x, y with the followers lined up behind.
     */
    public void placeParty(int x, int y) {
        Role leader = GameData.roles[GameData.currentRole];
        leader.setPos(x, y);
        leader.moving = false;
        // setRoles lines the followers up behind the leader.
        GameData.setRoles(GameData.roles);
        followCamera();
    }

    public Role leader() {
        return GameData.roles[GameData.currentRole];
    }

    /**
     * Arrow keys turn the leader and walk it (aim it while mounted), fire acts on what stands in
     * front, and the left soft key opens the menu.
     */
    public void keyPressed(int action) {
        // During a walk-in every key is ignored, the menu key included.
        if (busy) {
            return;
        }
        // The direction codes are 0 down, 1 up, 2 left and 3 right.
        int direction = -1;
        if (action == Canvas.UP) {
            direction = 1;
        } else if (action == Canvas.DOWN) {
            direction = 0;
        } else if (action == Canvas.LEFT) {
            direction = 2;
        } else if (action == Canvas.RIGHT) {
            direction = 3;
        }
        Role leader = leader();
        if (direction >= 0) {
            // Only releasing this same key stops the party.
            heldAction = action;
            leader.setDirection(direction);
            if (leader.autoBattle) {
                leader.moveTowardAnchor();
            } else {
                leader.moving = true;
            }
        } else if (action == Canvas.FIRE) {
            interact();
        } else if (action == KeyMap.keyStar) {
            stopParty();
            GameContext.instance.game.openMenu();
        }
    }

    public void keyReleased(int action) {
        if (action == heldAction) {
            stopParty();
        }
    }

    private void stopParty() {
        heldAction = 0;
        Role leader = leader();
        leader.moving = false;
        leader.hasTarget = false;
        for (int i = 0; i < GameData.roles.length; i++) {
            // The followers' frames are reset too, so nobody is left mid-step.
            GameData.roles[i].setFrame(0);
        }
    }

    /**
     * Fire acts on the object in front of the leader; with nothing there the leader mounts on the
     * town map, or dismounts while mounted.
     */
    public void interact() {
        Role leader = leader();
        Rect front = leader.getFrontBox();
        // Only the first overlapping object is acted on. It ends the search even when its kind
        // does nothing, such as a rock or a walker.
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (!ImageLoader.overlaps(front, objects[i].getBox())) {
                continue;
            }
            short[] numbers = values[i];
            if (kinds[i].equals("shop")) {
                GameContext.instance.game.openShop(numbers[4], numbers[5]);
            } else if (kinds[i].equals("smith")) {
                GameContext.instance.game.openSmith(numbers[4]);
            } else if (kinds[i].equals("gate")) {
                Sprite3 gate = (Sprite3) objects[i];
                // Frames toggle between 0 and 1.
                gate.frame = (byte) (1 - gate.frame);
            } else if (kinds[i].equals("lever")) {
                ToggleIcon lever = (ToggleIcon) objects[i];
                lever.frameIndex = (byte) (1 - lever.frameIndex);
                ((Sprite3) objects[numbers[2]]).frame = lever.frameIndex;
            } else if (kinds[i].equals("level") && opening == null) {
                opening = (Role) objects[i];
                openingLevel = numbers[4];
            }
            return;
        }
        // Dismounting works on any map, but mounting happens only where mode is 1.
        if (leader.autoBattle) {
            leader.dismountFly();
        } else if (GameData.mode == 1) {
            leader.mountFly();
        }
    }

    /**
     * One frame: the walk-in, the mount or the leader's step, the exits, the people and the
     * objects, then the camera.
     */
    public void update() {
        Role leader = leader();
        if (busy) {
            leader.updateWalk();
        } else if (leader.autoBattle) {
            leader.updateTarget();
        } else {
            leader.moveStep();
            // Exits are checked only when walking on foot, not during a walk-in or while mounted.
            checkExits();
        }
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (kinds[i].equals("walker")) {
                ((Role) objects[i]).followPath();
            } else if (kinds[i].equals("deco") && GameContext.world.tick % 8 == 0) {
                Sprite deco = (Sprite) objects[i];
                deco.setFrame(1 - deco.frame);
            }
        }
        // The opening advances one step every 4 ticks.
        if (opening != null && GameContext.world.tick % 4 == 0) {
            opening.stepOrFinish();
        }
        followCamera();
    }

    /**
     * The leader's side point entering an exit box leads to the exit's map, where the party walks
     * in from the exit's arrival point to the start point.
     */
    private void checkExits() {
        Rect side = leader().getSideBox();
        for (int i = 0; i < exits.length; i++) {
            short[] exit = exits[i];
            if (ImageLoader.overlaps(side, new Rect(exit[0], exit[1], exit[2], exit[3]))) {
                stopParty();
                // open replaces exits, so the loop must return right after.
                open(exit[4]);
                placeParty(exit[5], exit[6]);
                busy = true;
                // The walk runs from the arrival point to the map's start point. busy stays set
                // until trigger gets event 5 or 6.
                leader().startWalk(startX, startY, leader().direction);
                GameContext.instance.enterMap();
                return;
            }
        }
    }

    private void followCamera() {
        Role leader = leader();
        // The view centres the leader, clamped to the map. With a 240 screen, a 640 map and the
        // leader at 600, 480 is capped to 400. A map narrower than the screen gives 0.
        viewX = (short) Math.max(0, Math.min(leader.posX - GameData.screenWidth / 2, mapWidth - GameData.screenWidth));
        viewY = (short) Math.max(0, Math.min(leader.posY - GameData.screenHeight / 2, mapHeight - GameData.screenHeight));
    }

    /**
     * 5 ends a walk-in, 6 a walk-in that was blocked; 2 is a level entrance that has played its
     * opening, and the level's first scene is fought.
     */
    public void trigger(int event) {
        if (event == 5 || event == 6) {
            busy = false;
        } else if (event == 2) {
            Role entrance = opening;
            // opening is cleared before the level starts, so a new one can begin later.
            opening = null;
            entrance.setFrame(0);
            GameData.startLevel(openingLevel, entrance);
            GameData.prepareNext();
            SceneHolder.sceneIndex = GameData.nextMap;
            GameContext.session.battle.startBattle(GameData.mapData);
            GameContext.session.battle.setPhase(0);
        }
    }

    /**
     * A fight with one to three of the map's enemies.
     */
    public void triggerBattle() {
        short[] enemies = ImageLoader.parseList(ImageLoader.readValue(section, "enemies"));
        // nextInt(3) gives 0 to 2, so 1 to 3 enemies are picked. The same enemy may be picked more
        // than once.
        short[] chosen = new short[1 + GameData.random.nextInt(3)];
        for (int i = 0; i < chosen.length; i++) {
            chosen[i] = enemies[GameData.random.nextInt(enemies.length)];
        }
        stopParty();
        GameData.level = null;
        GameContext.session.battle.startBattle(chosen);
        GameContext.session.battle.setPhase(0);
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Until the first load there is nothing to draw.
        if (layer == null) {
            return;
        }
        layer.setOffset(viewX, viewY);
        layer.setViewport(viewX, viewY);
        layer.refresh();
        layer.draw(g, 0, 0);
        Sprite2[] list = sortedByDepth();
        // Sprites use map coordinates, so the view is shifted here. It is shifted back before the
        // rain, which uses screen coordinates.
        g.translate(-viewX, -viewY);
        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof ToggleIcon) {
                ((ToggleIcon) list[i]).paintIcon(g);
            } else {
                list[i].paint(g);
            }
        }
        g.translate(viewX, viewY);
        for (int i = 0; rain != null && i < rain.length; i++) {
            rain[i].paint(g);
        }
    }

    // Sprites further down the map are drawn later, over the ones behind them.
    private Sprite2[] sortedByDepth() {
        // This is an insertion sort into a copy. Strict > keeps equal depths in list order.
        Sprite2[] list = new Sprite2[sprites.items == null ? 0 : sprites.items.length];
        for (int i = 0; i < list.length; i++) {
            Sprite2 sprite = sprites.items[i];
            int j = i;
            while (j > 0 && depth(list[j - 1]) > depth(sprite)) {
                list[j] = list[j - 1];
                j--;
            }
            list[j] = sprite;
        }
        return list;
    }

    private static int depth(Sprite2 sprite) {
        // Roles and Sprite3s sort by posY, everything else by y.
        return sprite instanceof Role || sprite instanceof Sprite3 ? sprite.posY : sprite.y;
    }
}

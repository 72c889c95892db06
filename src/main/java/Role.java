/*
 * Represents a walking map character that draws one cell of a sprite sheet, moves by a hit-box
 * collision test each tick and records a trail of positions when it is the current party role. A
 * path, a scripted waypoint or a target point picks the direction in followPath, updateWalk or
 * updateTarget. Each then sets moving and calls moveStep, which builds nextBox, tests it with
 * collidesAt, tries a side-step through findFreeDirection and advances the animation every
 * turnInterval ticks. setSprite must run before any frame method, since it supplies the columns
 * and rows that updateFrame divides by. The stat getters add baseStats entries, the eight slots
 * and the skill array, and mountFly and dismountFly swap the leader's sprite library, speed and
 * draw list.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Walking map character: sprite-sheet animation, blocked movement with side-stepping, a follower
 * trail and stat totals. Directions are 0 down, 1 up, 2 left, 3 right, matching the moves in
 * moveStep.
 */
public class Role extends Sprite2
{
    /**
     * Pixels moved by one moveStep, and also the margin within which followPath, updateWalk and
     * updateTarget treat a coordinate as reached; resetState sets it to 3.
     */
    public byte speed;  //行走速度
    public boolean moving;
    /**
     * Also picks the frameMap row; getFrameCount and updateFrame fall back or stop when it exceeds
     * rows - 1.
     */
    public byte direction;
    public boolean autoMove;
    public boolean pathDone;
    public boolean blocked;
    /**
     * moveStep and updateTarget change the animation frame only on ticks where
     * GameContext.world.tick is a multiple of this, so 3 gives one change every third tick; it is
     * used as a modulus and must not be zero.
     */
    public byte turnInterval;
    /**
     * Together with the next three fields this is the movement area in map pixels: moveStep
     * refuses steps that leave it unless the map's noClip is set, and startPath passes it to Path
     * as the wandering area.
     */
    public short boundLeft;
    public short boundTop;
    public short boundRight;
    public short boundBottom;
    /**
     * Together with pathEndTime, -1 means startPath leaves the Path's own time unchanged.
     */
    public long pathStartTime;
    public long pathEndTime;
    public boolean stopped;
    /**
     * Index into the current direction's frameMap row, not a cell of the sheet.
     */
    private byte frame;   
    /**
     * Together with rows, set by setSprite as whole cells that fit across and down the image.
     */
    private byte columns;
    private byte rows;   
    /**
     * One row per step of {x, y, direction}, newest first; recordTrail sizes it to (roles - 1) *
     * stepsPerTile + 1 rows.
     */
    public short[][] trail;
    public int skillHpBonus = 0, skillMpBonus = 0, skillAttackBonus = 0, skillDefenseBonus = 0;
    public byte state;     //状态
	public short armorDefense = 0;
    public Path path;
    public boolean wanderEnabled;
    public int lifeTimer;
    public byte skill10Wait;
    public int cooldownTimer;
    public short dodgeRate = 0;
    public short evadeBonus = 0;
    public Role parentRole;
    public short weaponPower = 0;
    public String imagePath;
    public int[] baseStats;
    public String title;
    public byte spawnTileX = 0, spawnTileY = 0, spawnDir = 0;
    public Point battleState;
    public short luckBonus = 0;
    /**
     * Strip just ahead of the hit box, speed pixels thick, built by moveStep; it stays null when
     * the bounds stop the move, and findFreeDirection and isCollidingAhead read it.
     */
    public Rect nextBox;
    public boolean flying;
    public boolean invincible;
    public byte[] moveFrames;
    /**
     * Offsets from the foot point (posX, posY); when null, getHitBox uses a default 14 by 14 box.
     */
    public Rect hitBox;
    public boolean dead;
    public byte skill11Wait;
    public short speedBonus = 0;
    public Equipment[] skills;
    public byte[] attackFrames;
    public boolean skipTurn;
    public byte[] wearableKinds;
    public byte[] skillIds;
    public byte spareState;
    public byte skill4Wait;
    public byte spareIndex;
    public short magicPower = 0;
    public short mpRegen = 0;
    public short hitBonus = 0;
    public short critBonus = 0;
    public Equipment[] equipment;
    public String iconPath;
    public Image iconImage;
    public Image sprite;
    public boolean hasTarget;
    public short targetX, targetY;
		
	/**
	 * startWalk sets these waypoint fields; arrival in updateWalk clears walkRequested and
	 * walking, and waypointDir is applied only when it is 0 to 3.
	 */
	public boolean walkRequested;
	public short waypointX, waypointY;
	public byte waypointDir;
	public boolean walking;
	
    private byte frameCol, frameRow;
    /**
     * For each direction row, the sheet cell index of each frame; when null or the row is null,
     * updateFrame uses frame itself as the cell.
     */
    private byte[][] frameMap;  
    public short homeX;
    public boolean autoBattle;
    public byte[] targets;
    public byte itemIndex;
    public byte skillIndex;
    public byte command;
    public Animation animation;
    /**
     * -1 means the encounter countdown is not running; moveStep draws a new count on the next real
     * step.
     */
    public int moveCooldown = -1;
    
    public Entity[] slots;
    public byte[] equipIds;
    public Growth growth;
    // points given on the status page and the gains they bring, until kept or given back
    public short addedStrength, addedAgility, addedVitality, addedSpirit;
    public short strengthBonus, agilityBonus, vitalityBonus, spiritBonus;
    public byte skill12Wait;
    public byte roleNo;
    public short cellHeight;
    public short cellWidth;
        
	public boolean visible;
	
	/**
	 * setSprite runs first so the sheet grid exists before resetState sets the direction.
	 */
	public Role(Image image, int width, int height)
	{
		setSprite(image, width, height);
		resetState();
	}
	
	/**
	 * Stores only the cell size; no image or grid is set, so frame methods that divide by columns
	 * need setSprite first.
	 */
	public Role(int width, int height)
	{
		cellWidth = (short) width;
		cellHeight = (short) height;
	}
	
	public Role()
	{
		
	}
		
	/**
	 * Leaves boundRight and boundBottom as they are, so with defaults the movement area is
	 * whatever those fields already hold.
	 */
	public final void resetState()
	{
		speed = 3;
		direction = 0;
		boundLeft = 0;
		boundTop = 0;
		pathEndTime = -1;
		pathStartTime = -1;
		turnInterval = 3;
		pathDone = false;
	}
	
	public final void setHitBox(int x, int y, int width, int height)
	{
		hitBox = new Rect();
		hitBox.x = (short) x;
		hitBox.y = (short) y;
		hitBox.width = (short) width;
		hitBox.height = (short) height;
	}
	
    @Override
    public void setFrame(int frame)
    {
        // No range check: updateFrame indexes frameMap[direction][frame], so the value must fit
        // the row.
        this.frame = (byte) frame;
        updateFrame();
    }
    
    /**
     * Needs frameMap, which setDirectionFrames builds; a null map has no row to measure.
     */
    public final int getFrameCount()
    {
        // 方向超出图片行数时使用第一行
        if (direction <= (rows-1))
        {
            return frameMap[direction].length;
        }
        else
        {
            return frameMap[0].length;
        }
    }
    
    /**
     * Loops the walk cycle but returns to frame 1, not 0, so frame 0 stays the standing pose: with
     * 4 frames the sequence is 0,1,2,3,1,2,3; with 2 frames it reaches 1 and stays there; with 1
     * frame it stays at 0.
     */
    @Override
    public void nextFrame()
    {
        byte lastFrame = frame;
        frame++;
        if ((frame >= getFrameCount()))
        {
            if (frame >= 2)
            {
                frame = 1;
            }
            else
            {
                frame = 0;
            }
        }

        if (lastFrame != frame)
        {
            updateFrame();
        }
    }

    /**
     * Advances once per call up to the last frame and then holds it, for one-shot animations
     * driven by stepOrFinish.
     */
    public void stepFrame()
    {
    	byte lastFrame = frame;
        if (frame < getFrameCount() - 1)
        {
            frame++;
        }
        if (lastFrame != frame)
        {
            updateFrame();
        }
         
    }
    
    // 将当前帧换算成图片中的列和行
    private void updateFrame()
    {
        // A direction with no matching sheet row leaves the shown cell unchanged instead of
        // reading past frameMap.
        if (direction > rows - 1)
        {
            return;
        }
        byte v;
        
        if (frameMap != null && frameMap[direction] != null)
        {
            v = frameMap[direction][frame];
        }
        else
        {
            v = frame;
        }

        this.frameCol = (byte) (v % columns);
        this.frameRow = (byte) (v / columns);
        
    }

    @Override
    public void draw(Graphics g)
    {
    	if(!shown)
    		return;
    
        // Anchored at HCENTER | BOTTOM, so (posX, posY) is the character's bottom-centre foot
        // point, which is why hit boxes use offsets above it.
        g.drawRegion(sprite, frameCol * frameWidth, frameRow * frameHeight,
                frameWidth, frameHeight, 0, posX, posY, Graphics.HCENTER | Graphics.BOTTOM);
    }
	
    public final void setSprite(Image img, int cellW, int cellH)
    {
        sprite = img;
        cellWidth = (short) cellW;
        cellHeight = (short) cellH;
        // Integer division: a 96 by 128 image with 32 by 32 cells gives 3 columns and 4 rows;
        // frameMap is not rebuilt here.
        columns = (byte) (img.getWidth() / cellW);
        rows = (byte) (img.getHeight() / cellH);
        frameCol = (byte) (0 % columns);
        frameRow = (byte) (0 / columns);
        frame = 0;
        frameWidth = cellWidth;
        frameHeight = cellHeight;
    }

    /**
     * Returns a new world-space Rect on each call, so callers may change it without touching
     * hitBox.
     */
    public final Rect getHitBox()
    {
    	Rect rect = null;
    	if (hitBox != null)
        {
            rect = new Rect(posX + hitBox.x, 
                    posY + hitBox.y, hitBox.width, hitBox.height);
        }
        else
        {
            // Default box sits directly above the foot point: at posX 100, posY 200 it covers x 93
            // to 107, y 186 to 200.
            rect = new Rect(posX - 7, posY - 14, 14, 14);
        }
        return rect;
    }
    
    /**
     * Returns a zero-size point on the leading edge: the foot point when facing down, the top of
     * the hit box when facing up, the middle of the left or right side otherwise; it reads hitBox
     * directly, so directions 1 to 3 need one, and other directions give null.
     */
    public final Rect getSideBox()
    {
    	Rect rect = null;
        switch (direction)
        {
            case 0:
                rect = new Rect(posX, posY, 0, 0);
                break;
            case 1:
                rect = new Rect(posX, posY + hitBox.y, 0, 0);
                break;
            case 2:
                rect = new Rect(posX + hitBox.x,
                        posY + hitBox.y + hitBox.height / 2, 0, 0);
                break;
            case 3:
                rect = new Rect(posX + hitBox.x + hitBox.width,
                        posY + hitBox.y + hitBox.height / 2, 0, 0);
                break;
            default:
                return null;
        }
        return rect;
    }

    /**
     * Only whether both arguments are positive matters: then the box spans the sprite image's full
     * width and the half of its height directly above the foot point; otherwise the hit box is
     * removed.
     */
    public final void initHitBox(int width, int height)
    {
        if (width > 0 && height > 0)
        {
            setHitBox(-sprite.getWidth() / 2, -sprite.getHeight() / 2, sprite
                    .getWidth(), sprite.getHeight() / 2);
        }
        else
        {
            hitBox = null;
        }
    }

    /**
     * Builds the same box as initHitBox, switched by a flag instead of sizes.
     */
    public void enableHitBox(boolean b)
    {
        if (b)
        {
            setHitBox(-sprite.getWidth() / 2, -sprite.getHeight() / 2, sprite
            .getWidth(), sprite.getHeight() / 2);
        }
        else
        {
            hitBox = null;
        }
    }
 
    /**
     * Returns a box the size of the hit box placed right next to it on the facing side: a hit box
     * at (93,186,14,14) facing up gives (93,172,14,14); other directions give null.
     */
    public final Rect getFrontBox()
    {
        Rect frontBox = null;
        Rect hitBox = getHitBox();
        switch (direction)
        {
            case 0:
                frontBox = new Rect(hitBox.x, hitBox.y + hitBox.height, hitBox.width
                        , hitBox.height);
                break;

            case 1:
                frontBox = new Rect(hitBox.x, hitBox.y - hitBox.height,
                        hitBox.width, hitBox.height);
                break;

            case 2:
                frontBox = new Rect(hitBox.x - hitBox.width, hitBox.y,
                        hitBox.width, hitBox.height);
                break;

            case 3:
                frontBox = new Rect(hitBox.x + hitBox.width, hitBox.y,
                        hitBox.width, hitBox.height);
                break;

            default:
                break;
        }

        return frontBox;
    }
    
    /**
     * Does nothing unless moving is set, so callers set direction and moving first.
     */
    public final void moveStep()
    {
        if (!moving)
        {
            return;
        }
    
        Rect box = getHitBox();
        nextBox = null;
        switch (direction)
        {
            case 0:
                // Each case builds nextBox only when the step stays inside the bounds; noClip
                // lifts that limit.
                if (posY < boundBottom - speed || GameContext.world.map.noClip)
                {
                    nextBox = new Rect(box.x, box.y + box.height, box.width,
                            speed);
                }
                break;

            case 1:
                if (posY > boundTop + box.height || GameContext.world.map.noClip)
                {
                    nextBox = new Rect(box.x, box.y - speed, box.width, speed);
                }
                break;

            case 2:
                if (posX - frameWidth / 2 > boundLeft || GameContext.world.map.noClip)
                {
                    nextBox = new Rect(box.x - speed, box.y, speed, box.height);
                }
                break;

            case 3:
                if (posX < boundRight - frameWidth / 2 || GameContext.world.map.noClip)
                {
                    nextBox = new Rect(box.x + box.width, box.y, speed,
                            box.height);
                }
                break;
                
            default:
                break;
        }

        // The bounds stopped the move: a role that neither wanders nor is stopped shows its
        // standing frame, others keep animating in place.
        if (nextBox == null)
        {
            if (!wanderEnabled && !stopped)
            {
                setFrame(0);
            }
            else
            {
                if(GameContext.world.tick % turnInterval == 0)
                    nextFrame();
            }
            return;
        }
        boolean realMove = false;
        // Flying roles skip every collision test.
        if (flying)
        {
            realMove = true;
        }
        else
        {
            // During a scripted walk collision is not tested, so blocked is always false while
            // walking.
            if (!walking)
            {
                blocked = isCollidingAhead();
            }
            else
            {
            	blocked = false;
            }
            if (blocked)
            {
                // Blocked ahead: try sliding 3 pixels sideways instead of stopping.
                Point2 offset = findFreeDirection();
                if (offset != null)
                {
                    // The side-step must stay strictly inside the bounds, with half a cell of
                    // margin on the x sides, unless noClip is set.
                    if (!(posY + speed * offset.y <= boundTop + box.height 
                            || posY + speed * offset.y >= boundBottom 
                            || posX + speed * offset.x <= boundLeft + frameWidth / 2
                            || posX + speed * offset.x >= boundRight - frameWidth / 2) || GameContext.world.map.noClip)
                    {
                        if ((speed * offset.x != 0 || speed * offset.y != 0)
                                && this == GameData.roles[GameData.currentRole])
                        {
                            shiftTrail();
                        }
                        // Moves speed pixels across the blocked axis: facing right with the lower
                        // offset free gives offset (0,1) and a move of (0, speed).
                        super.move(speed * offset.x, speed * offset.y);
                        if(GameContext.world.tick % turnInterval == 0)
                           nextFrame();
                        return;
                    }
                }
                else if (walking)
                {
                	walking = false;
                	walkRequested = false;
                	GameContext.world.map.trigger(6);
                	setFrame(0);
                	return;
                }
                
                // No side-step is free, so the role either stands or animates in place as when the
                // bounds stop it.
                if (!wanderEnabled && !stopped)
                {
                    setFrame(0);
                }
                else
                {
                	if(GameContext.world.tick % turnInterval == 0)
                    	nextFrame();
                }
            }
            else
            {
                realMove = true;
            }
        }

        if (realMove)
        {
            // The trail is shifted before the move, so trail[0] holds the leader's position just
            // before each step.
            if (this == GameData.roles[GameData.currentRole])
            {
                shiftTrail();
            }
            switch (direction)
            {
                case 0:
                    super.move(0, speed);
                    break;

                case 1:
                    super.move(0, -speed);
                    break;
                    
                case 2:
                    super.move(-speed, 0);
                    break;

                case 3:
                    super.move(speed, 0);
                    break;

                default:
                    break;
            }
            if(GameContext.world.tick % turnInterval == 0)
            	nextFrame();
            //如果是主角需要判断计时
            if(this == GameData.roles[GameData.currentRole] && GameData.encounterChance > 0 && !GameContext.world.map.noClip && !hasTarget ){
                // For nextInt values from 0 to Integer.MAX_VALUE the quotient runs from 0 to 50,
                // so the countdown starts between 100 and 150 real steps.
                if(moveCooldown == -1){
                    Random rand = new Random();
                    rand.setSeed(System.currentTimeMillis());
                    moveCooldown = 100+(Math.abs(rand.nextInt())/42949672);
                }else{
                    if(moveCooldown>0){
                        moveCooldown--;
                    }else{
                        moveCooldown = -1;
                        // When the count runs out a battle starts only on map mode 2 with no
                        // scripted walk; otherwise the counter just restarts on the next step.
                        if (GameContext.world.map.mode == 2 && !GameContext.world.map.noClip && !walkRequested && !walking){
                            GameContext.world.map.triggerBattle();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses nextBox, so moveStep must build it first. With no hit box it tests a null box.
     */
    public final boolean isCollidingAhead()
    {
    	// A role that is not moving never collides.
    	if(!moving) return false;
    	Rect nbox = null;

        if (hitBox != null)
        {
            nbox = nextBox;
        }
        return collidesAt(nbox);
    }
    
    

    /**
     * Tests in order the HitBoxList, map items of type 2, type 3, type 5 facing FACE_LEFT, and,
     * when collisionBetweenRoles is on, type 1 items; the first overlap returns true.
     */
    private boolean collidesAt(Rect box){

        if (HitBoxList.intersects(box))
            return true;
        for (int j = 0; GameContext.world.map.sprites != null && GameContext.world.map.sprites.items != null && j < GameContext.world.map.sprites.items.length; j ++){
            if(GameContext.world.map.sprites.items[j].type != 2)
                continue;
            Rect tmpbox = GameContext.world.map.sprites.items[j].getBox();
            if(ImageLoader.overlaps(tmpbox,box)){
                return true;
            }
        }
        for (int j = 0; GameContext.world.map.sprites != null && GameContext.world.map.sprites.items != null && j < GameContext.world.map.sprites.items.length; j ++){
            if(GameContext.world.map.sprites.items[j].type != 3)
                continue;
            Rect tmpbox = GameContext.world.map.sprites.items[j].getBox();
            if(ImageLoader.overlaps(tmpbox,box)){
                return true;
            }
        }
        for (int j = 0; GameContext.world.map.sprites != null && GameContext.world.map.sprites.items != null && j < GameContext.world.map.sprites.items.length; j ++){
            if(GameContext.world.map.sprites.items[j].type != 5)
                continue;
            // Type 5 items are cast to Sprite3, so every item of that type must be one.
            if(((Sprite3)GameContext.world.map.sprites.items[j]).frame != Sprite3.FACE_LEFT)
                continue;
            Rect tmpbox = GameContext.world.map.sprites.items[j].getBox();
            if(ImageLoader.overlaps(tmpbox,box)){
                return true;
            }
        }
        if(GameMIDlet.self.collisionBetweenRoles){
            for (int j = 0; GameContext.world.map.sprites != null && GameContext.world.map.sprites.items != null && j < GameContext.world.map.sprites.items.length; j++)
            {
                if (GameContext.world.map.sprites.items[j] == this)
                {
                    continue;
                }
                if (GameContext.world.map.sprites.items[j].type == 1)
                {
                    // Two party roles never block each other, and the role never blocks itself.
                    if (GameData.isRole(this) && GameData.isRole(GameContext.world.map.sprites.items[j]))
                    {
                        continue;
                    }
                    Rect tmpbox = GameContext.world.map.sprites.items[j].getBox();
                    if(ImageLoader.overlaps(tmpbox,box)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shifts nextBox 3 pixels across the movement axis: for left or right movement the larger-y
     * side is tried first, for up or down the larger-x side; it needs the nextBox that moveStep
     * builds.
     */
    private Point2 findFreeDirection()
    {
        if (direction == 2 || direction == 3)// left : right
        {
            Rect box = nextBox;
            Rect upBox = new Rect(box.x, box.y + 3, box.width, box.height);
            Rect downBox = new Rect(box.x, box.y - 3, box.width, box.height);
            if (!collidesAt(upBox))
            {
                return new Point2(0, 1);
            }
            else if (!collidesAt(downBox))
            {
                return new Point2(0, -1);
            }
            else
            {
                return null;
            }
        }
        else if (direction == 1 || direction == 0)// back , front
        {
            Rect box = nextBox;
            Rect rightBox = new Rect(box.x + 3, box.y, box.width, box.height);
            Rect leftBox = new Rect(box.x - 3, box.y, box.width, box.height);
            if (!collidesAt(rightBox))
            {
                return new Point2(1, 0);
            }
            else if (!collidesAt(leftBox))
            {
                return new Point2(-1, 0);
            }
            else
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Runs only when autoMove is set and pathDone is clear; any old Path is released before the
     * new one replaces it, and its owner is set to this role before start.
     */
    public final void startPath()
    {
        if (!autoMove || pathDone)
        {
            return;
        }

        Rect area = new Rect(boundLeft, boundTop, boundRight - boundLeft,
                boundBottom - boundTop);
        Point2 start = new Point2(posX, posY);

        if (path != null)
        {
            path.release();
            path = null;
        }
        path = new Path(area, start);
        
        path.owner = this;
        
        if (pathStartTime != -1)
        {
            path.startTime = pathStartTime;
        }
        
        if (pathEndTime != -1)
        {
            path.endTime = pathEndTime;
        }
        
        path.start();
    }

    /**
     * Clears pathDone so a later startPath call can run again.
     */
    public final void stopPath()
    {
        pathDone = false;
        if (path != null)
            path.release();
        path = null;
    }

    public final void followPath()
    {
        // Skips the step while the sprite cell lies wholly outside the visible map area, so
        // off-screen path walkers stand still.
        if (path == null|| posX + frameWidth / 2 <= GameContext.world.map.viewX
                || posY <= GameContext.world.map.viewY || posX - frameWidth / 2 >= GameContext.world.map.viewX + GameContext.world.getWidth() || posY - frameHeight >= GameContext.world.map.viewY
                + GameContext.world.getHeight())
        {
            return;
        }
        
        {
            Point2 target = path.target;
            
            // x is settled before y, and a gap within speed counts as reached: with speed 3 and
            // target.x - posX of -2 the role moves along y instead.
            if (target.x - posX < -speed)
            {
                setDirection(2);
                moving = true;
            }
            else if (target.x - posX > speed)
            {
                setDirection(3);
                moving = true;
            }
            else if (target.y - posY < -speed)
            {
                setDirection(1);
                moving = true;
            }
            else if (target.y - posY > speed)
            {
                setDirection(0);
                moving = true;
            }
            else
                moving = false;
            
            moveStep();
        }
    }

    public void setDirection(int d)
    { 	
        // The cell is recomputed only when the direction changes.
        if (direction != d)
        {
            direction = (byte) d;
            updateFrame();
        }
        direction = (byte) d;
    }

    /**
     * Clamps the direction to the last sheet row and maps row j, frame k to cell j * columns + k,
     * so with 4 columns row 2 frame 1 is cell 9; it must run after setSprite.
     */
    public void setDirectionFrames(int i)
    {
        if (i > rows - 1)
        {
            i = rows - 1;
        }
        direction = (byte) i;
        frameMap = new byte[rows][];
        for (int j = 0; j < rows; j++)
        {
            frameMap[j] = new byte[columns];
            for (int k = 0; k < columns; k++)
            {
                frameMap[j][k] = (byte) (j * columns + k);
            }
        }
        updateFrame();
    }

    /**
     * Builds a straight trail stretching behind the role, one speed apart against the facing:
     * facing right at posX 100 with speed 3 the x values run 100, 97, 94 and so on; with 3 roles
     * and stepsPerTile 8 there are 17 entries.
     */
    public final void recordTrail()
    {
        trail = null;
        GameData.setTrailSpeed(speed);

        trail = new short[(GameData.roles.length - 1) * GameData.stepsPerTile + 1][3];
        trail[0][0] = posX;
        trail[0][1] = posY;
        trail[0][2] = direction;

        for (int i = 1; i < trail.length; i++)
        {
            trail[i][0] = trail[i - 1][0];
            trail[i][1] = trail[i - 1][1];
            trail[i][2] = trail[i - 1][2];
            switch (direction)
            {
                case 0:
                    trail[i][1] = (short) (trail[i-1][1] - speed);
                    break;

                case 1:
                    trail[i][1] = (short) (trail[i-1][1] + speed);
                    break;

                case 2:
                    trail[i][0] =(short) (trail[i-1][0] + speed);
                    break;

                case 3:
                    trail[i][0] =(short) (trail[i-1][0] - speed);
                    break;
                    
                default:
                    break;
            }
        }
    }

    /**
     * Keeps the old head entry; each later entry takes the current position and direction, then
     * replaces the coordinate along the facing axis with the previous entry's value stepped back
     * by speed. It needs an existing trail.
     */
    public final void rebuildTrail()
    {
    	
        GameData.setTrailSpeed(speed);

        short[][] trail = new short[(GameData.roles.length - 1) * GameData.stepsPerTile + 1][3];
        trail[0][0] = this.trail[0][0];
        trail[0][1] = this.trail[0][1];
        trail[0][2] = this.trail[0][2];

        for (int i = 1; i < trail.length; i++)
        {
            trail[i][0] = posX;
            trail[i][1] = posY;
            trail[i][2] = direction;
            
            switch (direction)
            {
                case 0:
                    trail[i][1] = (short) (trail[i-1][1] - speed);
                    break;

                case 1:
                    trail[i][1] = (short) (trail[i-1][1] + speed);
                    break;

                case 2:
                    trail[i][0] = (short) (trail[i-1][0] + speed);
                    break;

                case 3:
                    trail[i][0] =(short) (trail[i-1][0] - speed);
                    break;    
                     
                default:
                    break;
            }
        }
        
        this.trail = null;
        this.trail = trail;
    }

    /**
     * Drops the oldest entry, moves the rest back one and stores the current position as newest;
     * with no trail nothing happens.
     */
    public final void shiftTrail()
    {
    	if(trail == null)
    		return;
        for (int i = trail.length - 1; i > 0; i--)
        {
            trail[i][0] = trail[i - 1][0];
            trail[i][1] = trail[i - 1][1];
            trail[i][2] = trail[i - 1][2];
                }

            trail[0][0] = posX;
            trail[0][1] = posY;
            trail[0][2] = direction;
        GameData.refreshTrail();
    }

    /**
     * Paths ending in .png leave animation null; others load a PackedSprite library from
     * "/battle/role/". imagePath must not be null.
     */
    public final void loadAnimation()
    {
    	animation = null;
    	if (imagePath.toLowerCase().endsWith(".png"))
    	{
    		return ;
    	}

    	PackedSprite anim = LibraryRegistry.getLibrary(imagePath, "/battle/role/");
    	animation = new Animation(anim);
    }
    
    public final int getMaxHp()
    {
    	int hp = 0;
        // Max HP is baseStats[19] plus [23], plus slot bonuses, plus the skills' flat and percent
        // values added together. The skills' sum is also kept in skillHpBonus.
        hp += baseStats[19];
        hp += baseStats[23];
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
				hp += slots[i].hpBonus();
		}
		
		// Recomputed on every call, so skillHpBonus matches only the latest getMaxHp; each
		// equipment entry must be non-null, and slots must hold at least 8 entries.
		skillHpBonus = 0;
		if (equipment != null)
		{
			for (int i = 0; i < equipment.length; i++)
			{
				skillHpBonus += equipment[i].hpBonus;
				skillHpBonus += equipment[i].hpPercent;
			}
		}
		hp += skillHpBonus;
        return hp;
    }

    /**
     * Same pattern as getMaxHp with baseStats[20] and [24], slot mpBonus and the skills' mp fields
     * kept in skillMpBonus.
     */
    public final int getMaxMp()
    {
		int mp = 0;
        mp += baseStats[20];
        mp += baseStats[24];
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
				mp += slots[i].mpBonus();
		}
		
		skillMpBonus = 0;
		if (equipment != null)
		{
			for (int i = 0; i < equipment.length; i++)
			{
				skillMpBonus += equipment[i].mpBonus;
				skillMpBonus += equipment[i].mpPercent;
			}
		}
		mp += skillMpBonus;
        return mp;
    }
    
    /**
     * baseStats[21] and [25] plus slot bonuses; no skill values are added.
     */
    public final int getDefense()
    {
    	int defense = 0;
		defense += baseStats[21];
		defense += baseStats[25];
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
				defense += slots[i].defenseBonus();
		}
		
		return defense;
	}
        
    /**
     * baseStats[22] and [26] plus slot bonuses; no skill values are added.
     */
    public final int getAttack()
    {
    	int attack = 0;
		attack += baseStats[22];
		attack += baseStats[26];
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
				attack += slots[i].attackBonus();
		}
		
		return attack;
	}

	public final int getPhysicalAttack()
	{
	
		// slotTable is built lazily on first use.
		if(Entity.slotTable == null)
			Entity.initSlotTable();
	 	int pkAtk = 0;
	 	pkAtk += baseStats[7];
	 	pkAtk += baseStats[27];
		int tempPkAtk = 0;
		
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
			{
				// kind is 1-based, so kind 3 reads row 2; when that row's first value is 1 the
				// slot adds its attack and defence values, otherwise only defence.
				if(Entity.slotTable[slots[i].kind - 1][0] == 1)
					tempPkAtk += slots[i].attackValue + slots[i].defenseValue;
				else
					tempPkAtk += slots[i].defenseValue;
			}
		}
		
		pkAtk += tempPkAtk;
		return pkAtk;
	}
	
    public final int getMagicAttack()
	{
		if(Entity.slotTable == null)
			Entity.initSlotTable();
	 	int mgAtk = 0;
	 	mgAtk += baseStats[8];
	 	// baseStats[28] counts double, and slots whose kind row starts with 2 add attack as well
	 	// as magic.
	 	mgAtk += baseStats[28] * 2;
		int tempMgAtk = 0;
		
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
			{
				if(Entity.slotTable[slots[i].kind - 1][0] == 2)
					tempMgAtk += slots[i].attackValue + slots[i].magicValue;
				else
					tempMgAtk += slots[i].magicValue;
			}
		}
		
		
		mgAtk += tempMgAtk;
		return mgAtk;
	}
	
    public final int getCritRate()
	{
     	int cr = 0;
     	// baseStats[9] and [15] plus each slot's critValue.
     	cr += baseStats[9];
     	cr += baseStats[15]; 

		int tempCrit = 0;

		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
				tempCrit += slots[i].critValue;
		}
		
		cr += tempCrit;
		return cr;
	}
	
    public final int getEvadeRate()
	{
     	int ev = 0;
     	// baseStats[10] and [16] plus each slot's evadeValue.
     	ev += baseStats[10];
     	ev += baseStats[16];
		int tempEv = 0;
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
				tempEv += slots[i].evadeValue;
		}
		
		ev += tempEv;
		return ev;
	}
	
    public final int getMagicDefense()
    {
        int mgDef = 0;
        mgDef += baseStats[4];
        // baseStats[29] counts five times: 8 and 2 give 18 before slots and skills.
        mgDef += baseStats[29] * 5;
		int tempMgDef = 0;
		
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
				tempMgDef += slots[i].magicDefValue;
		}
		
		mgDef += tempMgDef;
		
		// This total uses the skills' attack fields and stores it in skillAttackBonus.
		skillAttackBonus = 0;
		if (equipment != null)
		{
			for (int i = 0; i < equipment.length; i++)
			{
				skillAttackBonus += equipment[i].attackBonus;
				skillAttackBonus += equipment[i].attackPercent;
			}
		}
		mgDef += skillAttackBonus;
		
        return mgDef;
    }
	
    public final int getAgility()
    {
     	int ag = 0;
     	ag += baseStats[6];
     	// baseStats[30] counts five times, and the skills' defence fields are added and kept in
     	// skillDefenseBonus: base 10, [30] of 2 and one slot of 3 give 23 before skills.
     	ag += baseStats[30] * 5;
		int tempAg = 0;
		
		for(byte i = 0; i < 8; i++)
		{
			if(slots[i] != null)
				tempAg += slots[i].agilityValue;
		}
		
		
		ag += tempAg;

		skillDefenseBonus = 0;
		if (equipment != null)
		{
			for (int i = 0; i < equipment.length; i++)
			{
				skillDefenseBonus += equipment[i].defenseBonus;
				skillDefenseBonus += equipment[i].defensePercent;
			}
		}
		ag += skillDefenseBonus;
		
        return ag;
    }
    
	/**
	 * Does nothing unless startWalk has set walking; it steers with the same x-before-y rule as
	 * followPath.
	 */
	public final void updateWalk(){
		if(walking){
			if (waypointX - posX < -speed)
	        {
	            setDirection(2);
	            moving = true;
	        }
	        else if (waypointX - posX > speed)
	        {
	            setDirection(3);
	            moving = true;
	        }
	        else if (waypointY - posY < -speed)
	        {
	            setDirection(1);
	            moving = true;
	        }
	        else if (waypointY - posY > speed)
	        {
	            setDirection(0);
	            moving = true;
	        }
	        else{
	        	// On arrival the walk ends: standing frame, flags cleared, speed capped at 3, the
	        	// requested facing applied and map event 5 triggered.
	        	moving = false;
	        	setFrame(0);
	        	walking = false;
	        	walkRequested = false;
	        	if(speed>3)
	        		speed = 3;
	        	if(waypointDir>=0 && waypointDir <=3){
	        		setDirection(waypointDir);
	        		System.out.println(roleNo+"人物转向"+waypointDir);
	        	}
	        	GameContext.world.map.trigger(5);
	        }
			// After arrival moving is false, so this moveStep returns at once.
			moveStep(); 
		}
	}
	
	/**
	 * 设置走动目标
	 * @param x
	 * @param y
	 * @param dir 到达后的朝向
	 */
    public final void startWalk(int x, int y, int dir)
    {
    	// Only stores the goal; updateWalk drives the walk each tick.
    	waypointX = (short) x;
    	waypointY = (short) y;
    	waypointDir = (byte) dir;
    	walkRequested = true;
        walking = true;
    }

    /**
     * Aims at the map edge in the facing direction, keeping half a cell inside on the x sides:
     * facing left gives x = cellWidth / 2 at the same y.
     */
    public final void moveTowardAnchor()
    {
        switch (direction)
        {
            case 0:
                setTarget(posX, GameContext.world.map.mapHeight);
                break;
            case 1:
                setTarget(posX, cellHeight);
                break;
            case 2:
                setTarget(cellWidth / 2, posY);
                break;
                
            case 3:
                setTarget(GameContext.world.map.mapWidth - cellWidth / 2, posY);
                break;
                
            default:
                break;
        }
    }

    /**
     * In this class only dismountFly clears hasTarget again.
     */
    public final void setTarget(int x, int y)
    {
        targetX = (short) x;
        targetY = (short) y;
        hasTarget = true;
    }
    
    public final void updateTarget()
    {
        // Steers by the same x-before-y rule; once within speed on both axes it only animates in
        // place.
        if (hasTarget)
        {
            if (targetX - posX < -speed)
            {
                setDirection(2);
                moving = true;
                moveStep();
            }
            else if (targetX - posX > speed)
            {
                setDirection(3);
                moving = true;
                moveStep();
            }
            else if (targetY - posY < -speed)
            {
                setDirection(1);
                moving = true;
                moveStep();
            }
            else if (targetY - posY > speed)
            {
                setDirection(0);
                moving = true;
                moveStep();
            }
            else
            {
            	if(GameContext.world.tick % turnInterval == 0)
                	nextFrame();
            }
        }
        else if (autoBattle)
        {
            if(GameContext.world.tick % turnInterval == 0)
            	nextFrame();
        }
    }
    
    
    public final void mountFly()
    {
        // Runs only when flying can be bought and the map is neither busy nor disabled; outside
        // debug it also needs mode 1 and a completed purchase.
        if(!(!GameData.buyFlyAllowed || GameContext.world.map.busy || !GameContext.world.map.enabled)){
                if (!GameMIDlet.self.debug)
                {
                    System.out.println("GameData.bBuyFly=" + GameData.buyFlyDone);
                    if (GameData.mode != 1 || !GameData.buyFlyDone)
                    {
                        return;
                    }
                }
                
                // flying, which skips collision in moveStep, is turned on only in debug.
                if(GameMIDlet.self.debug)
                	flying = true;
                else
                	flying = false;
				autoBattle = true;
               
                ((AniPlayer)GameData.roles[GameData.currentRole]).playMode = 1;

                // The current role is cast to AniPlayer below, so it must be one; its speed
                // becomes 2 in mode 1 and 5 otherwise.
                GameData.setRoles(GameData.roles);
                
                PackedSprite spLib = null;
                if (GameData.mode == 1)
                {
                    spLib = SpLibCache.getSpLib(GameData.flyPos[0], GameData.flyPos[1]);
                    GameData.roles[GameData.currentRole].speed = 2;
                }
                else
                {
                    spLib = SpLibCache.getSpLib(GameData.battlePos[0], GameData.battlePos[1]);
                    GameData.roles[GameData.currentRole].speed = 5;
                }

                ((AniPlayer)GameData.roles[GameData.currentRole]).setAction(0);
                ((AniPlayer)GameData.roles[GameData.currentRole]).sprite = spLib;
                ((AniPlayer)GameData.roles[GameData.currentRole]).setPlaying(true);
				
				// Other party roles are hidden and the leader moves from the map's sprite list to
				// the layer.
				for(int i = 0; i < GameData.roles.length; i++)
				{
					if(i != GameData.currentRole)
					{
						GameData.roles[i].shown = false;
					}
				}
                
                if( GameContext.world.map.sprites != null)
					 GameContext.world.map.sprites.remove(GameData.roles[GameData.currentRole]);

           		if( GameContext.world.map.layer != null)
                	GameContext.world.map.layer.addChild(GameData.roles[GameData.currentRole]);
	           	TouchButtons.setState(0);
                
       	// The garbage collection and 300 ms sleep block the calling thread.
       	System.gc();
        try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
            }
            
    }
    
    public final void dismountFly()
    {
           // Refuses when the map is busy or disabled, or when this role's hit box overlaps
           // something.
           if(!(GameContext.world.map.busy || !GameContext.world.map.enabled)){
        if(collidesAt(getHitBox()))
        	return ;

						flying = false;
                        autoBattle = false;
                        hasTarget =false;
                        
                        PackedSprite spLib = null;
                        // Mode 1 uses the town library at speed 1 and leaves followers hidden;
                        // other modes pick the library by roleNo - 1, use speed 3 and place
                        // followers, shown, on the leader.
                        if (GameData.mode == 1)
                        {
                        	spLib = SpLibCache.getSpLib(GameData.townPos[0], GameData.townPos[1]);
                        	GameData.roles[GameData.currentRole].speed = 1;
                        }
                        else
                        {
                        	spLib = SpLibCache.getSpLib(GameData.levelPos[roleNo - 1][0],
                        			GameData.levelPos[roleNo - 1][1]);
                        	GameData.roles[GameData.currentRole].speed = 3;
   
							for(int i = 0; i < GameData.roles.length; i++)
							{
								if(i != GameData.currentRole)
								{
									GameData.roles[i].setPos(GameData.roles[GameData.currentRole].posX, GameData.roles[GameData.currentRole].posY);
									GameData.roles[i].shown = true;
								}
							}
                        }

                        ((AniPlayer)GameData.roles[GameData.currentRole]).setAction(0);
                        ((AniPlayer)GameData.roles[GameData.currentRole]).sprite = spLib;
                        ((AniPlayer)GameData.roles[GameData.currentRole]).setPlaying(true);

                        // Reverses mountFly: the leader leaves the layer and rejoins the sprite
                        // list.
                        if( GameContext.world.map.layer != null)
                        {
                        	 GameContext.world.map.layer.removeChild(GameData.roles[GameData.currentRole]);
                        }
                        
                        
                        if( GameContext.world.map.sprites != null)
                        {
                        	 GameContext.world.map.sprites.add(GameData.roles[GameData.currentRole]);
                        }

						TouchButtons.setState(1);

                       System.gc();
                        try {
							Thread.sleep(300L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
           }
    }

    /**
     * Plays the animation once: each call advances one frame, and every call at the last frame
     * triggers map event 2 again.
     */
    public void stepOrFinish()
    {
        if (! (frame >= getFrameCount() - 1))
            stepFrame();
        else{
        	GameContext.world.map.trigger(2);
        }
    }
}

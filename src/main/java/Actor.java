/*
 * Simulates and draws every game object in one class, with the record type picking its behaviour.
 * The constructor sizes the actor, gives it health and a layer by type, then registers it with
 * GameScreen. Each frame act() runs the type's behaviour from keys and GameScreen state. move()
 * then applies velocity with gravity and tile collision, updateFrame() steps the animation and
 * draw() renders it. mode is a small state machine in which 4 is the normal state for all
 * behaviours. The static fields carry state between actors within a frame: the hero's box in
 * cache, the held and thrown dinosaur, the hit list, and the counts of woken enemies and flying
 * darts.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A game object: the hero, the partner, enemies, trigger actors and cutscene actors. Positions
 * are 8.8 world pixels at the feet centre. The record type is the low byte of the flags that
 * spriteTable gives; a record's params start with the kindId that commands 100..199 address.
 * Collision types (bits 1..3 of a collision byte, see tools/gendata.py): 0 empty, 1 solid, 2
 * platform (solid from above), 3 vine, 4 climbable wall, 5 cracked (solid until struck), 6
 * hazard, 7 deadly.
 */
public final class Actor
{
    // record types
    private static final int ENEMY = 1;
    private static final int EXPLORER = 2;
    private static final int PARTNER = 3;
    private static final int APE = 4;
    private static final int DINOSAUR = 5;
    private static final int COMMAND = 6;
    private static final int CHECKPOINT = 7;
    private static final int HINT = 8;
    private static final int EXIT = 9;
    private static final int TREE = 10;
    private static final int DART = 15;
    private static final int SCENERY = 16;
    private static final int FLYER = 20;
    private static final int TITLE = 21;
    private static final int ROCK = 25;
    private static final int SCRIPTED = 26;
    private static final int COUNTED = 34;
    private static final int DOOR = 37;
    // animations
    private static final int STAND = 0;
    private static final int WALK = 1;
    private static final int JUMP = 2;
    private static final int ATTACK = 3;
    private static final int HURT = 4;
    private static final int DEAD = 5;
    private static final int CLIMB = 6;
    private static final int POUND = 7;
    private static final int EAT = 8;
    private static final int PUSH = 9;
    private static final int ON_WALL = 17;
    private static final int AIM = 56;
    private static final int GRAB = 76;
    private static final int HOLD = 77;
    private static final int THROW_SIDE = 79;
    private static final int THROW_FORWARD = 80;
    // gravity per frame and the fastest fall, 8.8 px
    private static final int GRAVITY = 384;
    private static final int MAX_FALL = 3072;
    // the dinosaur the raging hero holds
    public static Actor selected;
    // the hero with the rage bar in params[14]
    public static Actor boss;
    // the thrown dinosaur that command 232 removes
    public static Actor pendingRelease;
    /**
     * The partner that enemies strike as well as the hero; the PARTNER case of the constructor
     * sets it, so the last partner built wins.
     */
    public static Actor partner;
    // the hero whose partner's health the HUD shows
    public static Actor chaseTarget;
    // the nearest dinosaur the raging hero can grab: [0] on the left, [1] on the right
    public static Actor[] sideActors;
    // actors the current attack has struck; hitIndex[0] counts them
    public static Actor[] hitList;
    public static int[] hitIndex;
    // the hero's box this frame, which trigger actors test
    public static int[] cache;
    // counted enemies awake and alive
    public static int remaining;
    // darts in flight
    public static int pendingCount;
    // sine of 0..180 degrees, 8.8
    public static short[] trigTable;
    // attacks break cracked tiles
    public static boolean tileSetFlag;
    // tiles beyond the view within which actors update
    private static int activeMargin = 5;
    /**
     * Copied from params[0] at construction so commands can address the actor; flyers reset it to
     * 0.
     */
    public int kindId;
    /**
     * Not set in this class; saveState stores it at index 0 and restoreState skips that index.
     */
    public int actorId;
    /**
     * Chosen per record type in the constructor: 0 for the title, 2 for triggers, trees, doors and
     * rocks, 4 for darts, 3 otherwise.
     */
    public int layer;
    public int flags;
    /**
     * Bit 0x1 means facing left. 0x8000 is the counted-enemy bit copied from flags. 0x1000 is
     * tested on rocks to leave them out of standing and pushing. The constructors set the top bits
     * on heroes, the partner and script actors.
     */
    public int stateFlags;
    public int mode;
    public int subMode;
    public int cooldown;
    /**
     * Clamped to 0 on death; the heroes and the partner start at 100, dinosaurs at 40, others at
     * 30.
     */
    public int health;
    /**
     * Twenty slots. The hero uses 14 as the rage bar, 15 as the held item, 16 as the aim angle, 17
     * as the pushing flag and 18 as the count of frames a direction is held.
     */
    public int[] params;
    public int posX;
    public int posY;
    public int animation;
    public int nextAnimation;
    /**
     * 0 loops the animation; -1 plays it once and then moves to nextAnimation or holds the last
     * frame.
     */
    public int loopState;
    public int frameIndex;
    public int frameTime;
    public Sprite sprite;
    /**
     * The low byte of flags, fixed at construction; the cutscene constructor leaves it 0.
     */
    private int type;
    /**
     * Velocities are 8.8 px per frame, so 256 is one pixel per frame.
     */
    private int velX;
    private int velY;
    /**
     * Half the width and the full height, both 8.8, measured from the feet centre; setSize fills
     * them.
     */
    private int halfWidth;
    private int height;
    private boolean onGround;
    private boolean hitWall;
    /**
     * Frames left of invulnerability after a hit; applyDamage ignores damage while it is above 0,
     * and draw blinks the actor.
     */
    private int hurtTime;
    
    /**
     * Positions arrive in pixels and are shifted to 8.8, so x = 10 gives posX 2560. params is
     * copied into a fresh 20-slot array, and an array longer than 20 makes arraycopy throw.
     */
    public Actor(final int flags, final int spriteId, final int x, final int y, final int[] params) {
        this.flags = flags;
        this.type = (flags & 0xFF);
        this.sprite = GameScreen.spriteBank[spriteId];
        this.posX = x << 8;
        this.posY = y << 8;
        this.params = new int[20];
        if (params != null) {
            System.arraycopy(params, 0, this.params, 0, params.length);
        }
        this.kindId = this.params[0];
        // Only the counted-enemy bit of flags survives into stateFlags.
        this.stateFlags = (flags & 0x8000);
        this.mode = 4;
        this.health = 30;
        this.layer = 3;
        this.nextAnimation = -1;
        setSize(12, 24);
        switch (this.type) {
            case EXPLORER:
            case APE: {
                this.health = 100;
                this.stateFlags |= 0xC0000000;
                if (this.type == Actor.APE) {
                    // The last APE built becomes the boss whose rage bar drives grab and actRage.
                    Actor.boss = this;
                    setSize(20, 30);
                }
                else {
                    Actor.chaseTarget = this;
                }
                break;
            }
            case PARTNER: {
                this.health = 100;
                this.stateFlags |= 0x40000000;
                Actor.partner = this;
                setSize(10, 22);
                break;
            }
            case DINOSAUR: {
                this.health = 40;
                setSize(26, 18);
                break;
            }
            case FLYER: {
                // Its pair (the far end of its flight) is in params 0..1, so it has no kindId.
                this.kindId = 0;
                // The far end becomes 8.8 like posX, and params 2..3 keep the start, so actEnemy
                // can shuttle between the two points.
                this.params[0] <<= 8;
                this.params[1] <<= 8;
                this.params[2] = this.posX;
                this.params[3] = this.posY;
                setSize(22, 10);
                break;
            }
            case TITLE: {
                this.layer = 0;
                break;
            }
            case ROCK: {
                this.layer = 2;
                setSize(16, 16);
                break;
            }
            case COMMAND:
            case CHECKPOINT:
            case HINT:
            case EXIT:
            case SCENERY: {
                this.layer = 2;
                // Trigger areas take their width and height in pixels from params 3 and 4.
                setSize(this.params[3], this.params[4]);
                break;
            }
            case TREE: {
                this.layer = 2;
                setSize(24, 48);
                break;
            }
            case DOOR: {
                this.layer = 2;
                setSize(16, 48);
                break;
            }
            case DART: {
                this.layer = 4;
                setSize(6, 2);
                break;
            }
            case SCRIPTED: {
                this.stateFlags |= 0x40000000;
                break;
            }
            default: {
                break;
            }
        }
        // Registered last, so GameScreen sees a fully set-up actor.
        GameScreen.registerActor(this);
    }
    
    /**
     * A cutscene script's actor; GameScreen gives it mode -1. It leaves when its cutscene ends.
     */
    public Actor(final int spriteId, final int x, final int y, final int layer) {
        this.sprite = GameScreen.spriteBank[spriteId];
        this.posX = x << 8;
        this.posY = y << 8;
        this.layer = layer;
        this.params = new int[20];
        this.nextAnimation = -1;
        this.stateFlags = 0x40000000;
        setSize(12, 24);
        GameScreen.registerActor(this);
    }
    
    private void setSize(final int width, final int height) {
        // Shifting width by 7 halves it in 8.8: 12 px gives 1536, which is 6 px on each side of
        // posX.
        this.halfWidth = width << 7;
        this.height = height << 8;
    }
    
    /**
     * Unlike the constructors, takes 8.8 coordinates as they are.
     */
    public final void place(final int x, final int y, final boolean facingLeft) {
        this.posX = x;
        this.posY = y;
        this.stateFlags = (facingLeft ? (this.stateFlags | 0x1) : (this.stateFlags & ~0x1));
    }
    
    // what commands 100..199 do to the actors of that kindId: the argument becomes the mode
    public final void trigger(final int arg) {
        // Clearing cooldown lets the new mode start without leftover waiting.
        this.mode = arg;
        this.cooldown = 0;
    }
    
    public final void applyDamage(final int damage, final int kind) {
        // A second hit within the hurtTime window is ignored, so one overlap costs at most one hit
        // per 12 frames.
        if (this.health <= 0 || this.hurtTime > 0) {
            return;
        }
        this.health -= damage;
        this.hurtTime = 12;
        // Only a blow (kind 0) in the normal mode knocks the hero back, with mode 1 lasting at
        // least the 6-frame cooldown. Facing left, velX 768 pushes him right at 3 px per frame,
        // and he rises at 4 px per frame.
        if (this == GameScreen.hero && this.mode == 4 && kind == 0) {
            // A blow (kind 0) knocks the hero back away from the way he faces; hazards (kind 1)
            // do not.
            this.mode = 1;
            this.cooldown = 6;
            this.velX = (((this.stateFlags & 0x1) != 0x0) ? 768 : -768);
            this.velY = -1024;
            setAnimation(Actor.HURT);
        }
        // Example: health 30 hit for 10 leaves 20, while a hit of 1000 takes it below 0 and it is
        // clamped to 0.
        if (this.health <= 0) {
            this.health = 0;
            this.mode = 2;
            this.cooldown = 20;
            this.velX = 0;
            setAnimation(Actor.DEAD);
            // loopState -1 makes DEAD play once and hold its last frame, since nextAnimation is
            // -1.
            this.loopState = -1;
            // Clearing selected lets actRage see no held dinosaur and end the rage.
            if (this == Actor.selected) {
                Actor.selected = null;
            }
        }
    }
    
    public final void setAnimation(final int animation) {
        // Resets loopState to looping and drops nextAnimation, so callers must set both after this
        // call, as attack() and grab() do.
        this.animation = animation;
        this.nextAnimation = -1;
        this.loopState = 0;
        this.frameIndex = 0;
        this.frameTime = 0;
    }
    
    private void show(final int animation) {
        // Restarting only on a change keeps a repeated per-frame request from freezing the
        // animation on its first frame.
        if (this.animation != animation) {
            setAnimation(animation);
        }
    }
    
    /**
     * An animation is a byte array of (frame, duration) pairs. An out-of-range or empty index
     * falls back to animation 0, and no sprite gives null.
     */
    private byte[] steps() {
        if (this.sprite == null || this.animation < 0 || this.animation >= this.sprite.animations.length || this.sprite.animations[this.animation].length == 0) {
            return (this.sprite == null) ? null : this.sprite.animations[0];
        }
        return this.sprite.animations[this.animation];
    }
    
    public final boolean isFinished() {
        final byte[] steps = steps();
        // Finished means on the last pair with its duration used up. Example: 6 bytes hold 3
        // pairs, so it is finished at frameIndex 2 once frameTime reaches steps[5].
        return steps == null || (this.frameIndex >= steps.length / 2 - 1 && this.frameTime >= (steps[steps.length - 1] & 0xFF));
    }
    
    public final void restart() {
        this.frameIndex = 0;
        this.frameTime = 0;
    }
    
    /**
     * Advances the animation: a finished one with loopState -1 goes on to nextAnimation or holds
     * its last frame, otherwise it loops. Then places the frame for the sprite's bounds.
     */
    public final void updateFrame() {
        final byte[] steps = steps();
        if (steps == null) {
            return;
        }
        // A play-once animation with no nextAnimation changes nothing here, so it keeps its last
        // frame.
        if (isFinished()) {
            if (this.loopState >= 0) {
                restart();
            }
            else if (this.nextAnimation >= 0) {
                setAnimation(this.nextAnimation);
            }
        }
        else if (++this.frameTime >= (steps[this.frameIndex * 2 + 1] & 0xFF) && this.frameIndex < steps.length / 2 - 1) {
            ++this.frameIndex;
            this.frameTime = 0;
        }
        // The frame is placed every frame, even while an animation holds, so the sprite's bounds
        // follow the actor.
        this.sprite.place(this, frame(), (this.stateFlags & 0x1) != 0x0);
    }
    
    private int frame() {
        final byte[] steps = steps();
        // The index is clamped to the last pair so a frame number is always read from inside the
        // array.
        return steps[Math.min(this.frameIndex, steps.length / 2 - 1) * 2] & 0xFF;
    }
    
    public final void draw(final Graphics graphics) {
        // A hurt actor blinks; one being knocked back also shakes.
        if (this.sprite == null || (this.hurtTime & 0x2) != 0x0) {
            return;
        }
        // World 8.8 plus the camera offset, shifted down by 8, gives screen pixels. While knocked
        // back the x shake is +1 on odd cooldowns and -1 on even ones.
        this.sprite.drawFrame(graphics, frame(), this.posX + GameScreen.cameraX >> 8, this.posY + GameScreen.cameraY >> 8, this.stateFlags & 0x1, (this.mode == 1) ? ((this.cooldown & 0x1) * 2 - 1) : 0, 0);
    }
    
    // the 8.8 world box: left, top, right, bottom
    public final int[] bounds() {
        // A new array on each call, so callers may change it, as attack() does to extend its
        // reach.
        return new int[] { this.posX - this.halfWidth, this.posY - this.height, this.posX + this.halfWidth, this.posY };
    }
    
    /**
     * 1: near enough to update (within the level mode's margin of the view); 2: in the view.
     */
    public final boolean isActive(final int n) {
        // Tiles are 4096 in 8.8, so the default margin of 5 tiles is 20480 (80 px) and 8192 is 2
        // tiles. The tested window is 45056 (176 px) wide and high plus twice the margin, starting
        // at -cameraX - margin.
        final int margin = (n == 1) ? (Actor.activeMargin << 12) : 8192;
        final int left = -GameScreen.cameraX - margin;
        final int top = -GameScreen.cameraY - margin;
        return this.posX + this.halfWidth > left && this.posX - this.halfWidth < left + 45056 + 2 * margin && this.posY > top && this.posY - this.height < top + 45056 + 2 * margin;
    }
    
    public static void setLevelMode(final int margin) {
        Actor.activeMargin = margin;
    }
    
    // clears what a cutscene left behind
    public static void resetStatics() {
        // boss, partner, chaseTarget, cache and the counters are left as they are.
        Actor.selected = null;
        Actor.sideActors = null;
        Actor.hitList = null;
        Actor.hitIndex = null;
    }
    
    public final int[] saveState() {
        // Seven entries in a fixed order; restoreState reads them back by these indices.
        return new int[] { this.actorId, this.posX, this.posY, this.health, this.mode, this.stateFlags, this.subMode };
    }
    
    public final void restoreState(final int[] state) {
        this.posX = state[1];
        this.posY = state[2];
        this.health = state[3];
        this.mode = state[4];
        this.stateFlags = state[5];
        this.subMode = state[6];
    }
    
    // any angle in degrees, 8.8
    public static int sinOf(int angle) {
        // Java's % keeps the sign, so -90 gives -90 and then 270. Angles over 180 use sin(a) =
        // -sin(a - 180), so 270 returns -trigTable[90] and the table needs 181 entries.
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        return (angle <= 180) ? Actor.trigTable[angle] : (-Actor.trigTable[angle - 180]);
    }
    
    public static int cosOf(final int angle) {
        // cos(a) = sin(a + 90), so cosOf(0) reads trigTable[90].
        return sinOf(angle + 90);
    }
    
    private boolean overlaps(final int[] box) {
        // Strict comparisons, so boxes that only touch do not overlap; a null box, such as cache
        // before any hero has acted, never overlaps.
        return box != null && this.posX - this.halfWidth < box[2] && this.posX + this.halfWidth > box[0] && this.posY - this.height < box[3] && this.posY > box[1];
    }
    
    private boolean heroNear(final int distance) {
        final Actor hero = GameScreen.hero;
        // A square test on each axis separately, not a round distance: 8192 is 32 px each way.
        return hero != null && Math.abs(hero.posX - this.posX) < distance && Math.abs(hero.posY - this.posY) < distance;
    }
    
    private boolean facingLeft() {
        return (this.stateFlags & 0x1) != 0x0;
    }
    
    private void face(final boolean left) {
        this.stateFlags = (left ? (this.stateFlags | 0x1) : (this.stateFlags & ~0x1));
    }
    
    private static boolean solid(final int type) {
        // Platforms (2) are not solid here; move() lets them stop a fall separately, so they block
        // only from above.
        return type == 1 || type == 4 || type == 5;
    }
    
    // the collision type at an 8.8 point; past the map's sides it is solid
    private static int tileAt(final int x, final int y) {
        // Only x is bounds-checked; y goes to getTileType as it is. One tile is 4096 in 8.8, that
        // is 16 px.
        if (x < 0 || x >> 12 >= GameScreen.mapWidth) {
            return 1;
        }
        return GameScreen.getTileType(x >> 12, y >> 12);
    }
    
    private boolean isEnemy() {
        return this.type == Actor.ENEMY || this.type == Actor.DINOSAUR || this.type == Actor.COUNTED || this.type == Actor.FLYER;
    }
    
    public final void act() {
        if (this.hurtTime > 0) {
            // hurtTime runs down here once per frame for every actor, before its behaviour runs.
            --this.hurtTime;
        }
        switch (this.type) {
            case EXPLORER:
            case APE: {
                actHero();
                break;
            }
            case PARTNER: {
                actPartner();
                break;
            }
            case ENEMY:
            case DINOSAUR:
            case COUNTED:
            case FLYER: {
                actEnemy();
                break;
            }
            case COMMAND:
            case EXIT:
            case CHECKPOINT:
            case SCENERY: {
                // One-shot triggers unregister before acting, so each fires once when the hero's
                // box touches it.
                if (overlaps(Actor.cache)) {
                    GameScreen.unregisterActor(this);
                    if (this.type == Actor.CHECKPOINT) {
                        // The checkpoint is stored in pixels, with the hero's facing and this
                        // record's params[1].
                        GameScreen.setCheckpoint(this.posX >> 8, this.posY >> 8, GameScreen.hero.facingLeft(), this.params[1]);
                    }
                    else if (this.type == Actor.SCENERY) {
                        GameScreen.markTilesVisible(this.params[1], this.params[2], this.params[5], this.params[6]);
                    }
                    else {
                        // params[5] names an item the hero picks up here (1: the blowgun).
                        if (this.params[5] != 0) {
                            GameScreen.hero.params[15] = this.params[5];
                        }
                        GameScreen.applyCommand(this.params[1], this.params[2]);
                    }
                }
                break;
            }
            case HINT: {
                // subMode 1 marks a hint on screen, so showHint runs once on entry and clearHint
                // once on leaving; turning hints off while one shows clears it.
                if (overlaps(Actor.cache) && GameScreen.hintsEnabled) {
                    if (this.subMode == 0) {
                        this.subMode = 1;
                        GameScreen.showHint(this.params[1], this.params[2]);
                    }
                }
                else if (this.subMode == 1) {
                    this.subMode = 0;
                    GameScreen.clearHint();
                }
                break;
            }
            case TREE: {
                actTree();
                break;
            }
            case DART: {
                actDart();
                break;
            }
            case DOOR: {
                // Animation 1 while mode is 1, which is also the mode in which doorInWay lets
                // actors through.
                show((this.mode == 1) ? 1 : 0);
                break;
            }
            default: {
                // Script actors walk to the point the script gave (flags 20: params 0..1, others
                // 1..2) at subMode px per frame, and leave once their cutscene is over.
                if ((this.mode == -1 || this.type == Actor.SCRIPTED) && !GameScreen.cutsceneActive) {
                    GameScreen.unregisterActor(this);
                }
                else if (this.params[1] != 0 || this.params[2] != 0) {
                    // subMode is the speed in pixels, defaulting to 2 (512 in 8.8). Clamping to
                    // the remaining distance makes it stop exactly on the target.
                    final int speed = ((this.subMode > 0) ? this.subMode : 2) << 8;
                    this.velX = Math.max(-speed, Math.min(speed, this.params[1] - this.posX));
                    this.velY = Math.max(-speed, Math.min(speed, this.params[2] - this.posY));
                    if (this.velX != 0) {
                        face(this.velX < 0);
                    }
                }
                break;
            }
        }
    }
    
    private void actHero() {
        // The hero's box is refreshed every frame for trigger actors, eat() and other tests.
        Actor.cache = bounds();
        final int held = GameScreen.heldKeys;
        final int pressed = GameScreen.pressedKeys;
        // Hazards hurt, deadly cells and falling out of the map kill.
        final int here = tileAt(this.posX, this.posY - 256);
        if (here == 7 || this.posY > (GameScreen.mapHeight + 2) << 12) {
            applyDamage(1000, 1);
        }
        else if (here == 6) {
            // hurtTime limits this to 10 damage every 12 frames: set to 12 on a hit, it reaches 0
            // again on the 12th frame after it.
            applyDamage(10, 1);
        }
        // cooldown runs down before the modes below test it for 0.
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // Every mode but 4 returns here, so the input handling below runs only in the normal mode.
        switch (this.mode) {
            case 1: {
                // knocked back
                if (this.cooldown == 0 && this.onGround) {
                    this.mode = 4;
                    this.velX = 0;
                }
                return;
            }
            case 2: {
                // Dying: once that has played, the chapter fails.
                this.velX = 0;
                if (this.cooldown == 0) {
                    this.mode = 0;
                    GameScreen.applyCommand(248, 0);
                }
                return;
            }
            case 3:
            case 5:
            case 8: {
                // ground pound, eating, dodge: wait out the move
                if (this.cooldown == 0) {
                    this.mode = 4;
                    this.velX = 0;
                }
                return;
            }
            case 7: {
                actOnWall(held);
                return;
            }
            case 9:
            case 10: {
                actOnVine(held, pressed);
                return;
            }
            case 13: {
                actAim(pressed);
                return;
            }
            case 15:
            case 16: {
                actRage(pressed);
                return;
            }
            case 4: {
                break;
            }
            default: {
                return;
            }
        }
        // A double tap dodges to that side.
        if (GameScreen.tapState == 4 || GameScreen.tapState == 6) {
            face(GameScreen.tapState == 4);
            GameScreen.tapState = 0;
            this.mode = 8;
            this.cooldown = 4;
            this.velX = (facingLeft() ? -2048 : 2048);
            this.hurtTime = 4;
            return;
        }
        // grab returns false when no side is pressed or nothing is in reach, so the other inputs
        // still work with a full bar.
        if (this == Actor.boss && this.params[14] >= 50 && grab(pressed)) {
            return;
        }
        // In these masks 0x4020 is 5, 0x1010 is 4, 0x2040 is 6, 0x404 is 2, 0x900 is 8, 0x2 is 1,
        // 0x8 is 3 and 0x1 is 0. Eating takes priority over attacking when 5 is pressed on a body.
        if ((pressed & 0x4020) != 0x0) {
            if (!eat()) {
                attack();
            }
            return;
        }
        if ((pressed & 0x100) != 0x0 && this == Actor.boss && this.onGround) {
            pound();
            return;
        }
        if ((pressed & 0x1) != 0x0 && this.params[15] == 1) {
            // The blowgun: 2/8 aim, 5 shoots, 0 puts it away.
            this.mode = 13;
            this.subMode = 1;
            this.params[16] = 0;
            this.velX = 0;
            setAnimation(Actor.AIM);
            return;
        }
        // The body's middle height is tested for a vine cell.
        final int here2 = tileAt(this.posX, this.posY - this.height / 2);
        if ((pressed & 0x40E) != 0x0 && here2 == 3) {
            // grab the vine
            this.mode = 9;
            this.velX = 0;
            this.velY = 0;
            setAnimation(Actor.CLIMB);
            return;
        }
        if (here2 == 3) {
            // While inside a vine without pressing, the prompt 13 is shown.
            GameScreen.showPopup(13);
        }
        final Actor rock = rockBeside();
        if ((pressed & 0x4) != 0x0 && rock != null && this.onGround) {
            // 2 beside a rock stands on it.
            this.posX = rock.posX;
            // The hero's feet go to the rock's top, which is its posY minus its height.
            this.posY = rock.posY - rock.height;
            this.velX = 0;
            return;
        }
        // walk runs before the jump so a jump with 1 or 3 can replace the walking speed.
        walk(held);
        if ((pressed & 0x40E) != 0x0 && this.onGround) {
            // 1 and 3 jump to that side, 2 and up straight up
            this.velY = -2560;
            if ((pressed & 0xA) != 0x0) {
                face((pressed & 0x2) != 0x0);
                this.velX = (facingLeft() ? -512 : 512);
            }
        }
        // hitWall comes from the previous move(). The probe is 1 px beyond the leading side at
        // mid-height, and only a climbable-wall cell starts wall mode.
        if (this.hitWall && this.velX != 0 && tileAt(this.posX + (facingLeft() ? -this.halfWidth - 256 : this.halfWidth + 256), this.posY - this.height / 2) == 4) {
            // Onto the wall: climbing needs moving, standing still slides down.
            this.mode = 7;
            this.subMode = 0;
            this.velX = 0;
            this.velY = 0;
            setAnimation(Actor.ON_WALL);
            return;
        }
        if (!this.onGround) {
            show(Actor.JUMP);
        }
        else if (this.velX != 0) {
            // params[17] is set by walk while a rock is being pushed.
            show((this.params[17] != 0) ? Actor.PUSH : Actor.WALK);
        }
        else if (this.animation != Actor.ATTACK || isFinished()) {
            show(Actor.STAND);
        }
    }
    
    // 4/6 walk, held they run; a rock in the way is pushed
    private void walk(final int held) {
        // Each side has two key bits, so either mapping of 4/6 works.
        final boolean left = (held & 0x1010) != 0x0;
        final boolean right = (held & 0x2040) != 0x0;
        this.params[17] = 0;
        if (!left && !right) {
            this.params[18] = 0;
            if (this.onGround) {
                this.velX = 0;
            }
            return;
        }
        face(left);
        ++this.params[18];
        // params[18] counts frames held: frames 1 to 4 give 512 (2 px), from frame 5 on 1024 (4
        // px). Releasing both directions resets it.
        this.velX = ((this.params[18] > 4) ? 1024 : 512);
        final Actor rock = rockBeside();
        // Only a rock on the side the hero walks toward is pushed; both then move 1 px per frame.
        if (rock != null && (rock.posX < this.posX) == left) {
            GameScreen.showPopup(7);
            this.params[17] = 1;
            this.params[18] = 0;
            this.velX = 256;
            // The rock's speed is set each frame it is pushed, since move() zeroes a rock's velX
            // after moving it.
            rock.velX = (left ? -256 : 256);
        }
        if (left) {
            this.velX = -this.velX;
        }
    }
    
    // a rock (the special list) right beside the hero on his level
    private Actor rockBeside() {
        // Returns the first match in list order. Feet within 8 px vertically, and a horizontal gap
        // under 2 px: hero 1536 plus rock 2048 plus 512 means |dx| < 4096.
        for (int i = 0; i < GameScreen.specialCount; ++i) {
            final Actor rock = GameScreen.specialActors[i];
            if ((rock.stateFlags & 0x1000) == 0x0 && Math.abs(rock.posY - this.posY) < 2048 && Math.abs(rock.posX - this.posX) < this.halfWidth + rock.halfWidth + 512) {
                return rock;
            }
        }
        return null;
    }
    
    private void attack() {
        this.velX = 0;
        setAnimation(Actor.ATTACK);
        this.loopState = -1;
        this.nextAnimation = Actor.STAND;
        // The hit list is created once and reused; its count restarts with each attack, up to 16
        // actors.
        if (Actor.hitList == null) {
            Actor.hitList = new Actor[16];
            Actor.hitIndex = new int[1];
        }
        Actor.hitIndex[0] = 0;
        final int reach = facingLeft() ? -4096 : 4096;
        final int[] box = bounds();
        // The box grows one tile (16 px) on the facing side only.
        box[facingLeft() ? 0 : 2] += reach;
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            final Actor actor = GameScreen.actors[i];
            if (actor.isEnemy() && actor.health > 0 && actor.overlaps(box) && Actor.hitIndex[0] < 16) {
                Actor.hitList[Actor.hitIndex[0]++] = actor;
                actor.applyDamage((this == Actor.boss) ? 15 : 10, 0);
                if (this == Actor.boss) {
                    // Each enemy struck adds 5 to the boss's rage, capped at 50, so ten hits fill
                    // an empty bar and grab() becomes possible.
                    this.params[14] = Math.min(50, this.params[14] + 5);
                }
            }
        }
        // Cracked cells in reach break.
        final int x = this.posX + reach;
        // Probes one tile ahead of the body centre from 1 px below the head down to the feet in
        // tile steps; with tileSetFlag off the loop does not run.
        for (int y = this.posY - this.height + 256; Actor.tileSetFlag && y < this.posY; y += 4096) {
            if (tileAt(x, y) == 5) {
                GameScreen.setTileFlag(x >> 12, y >> 12, 0);
            }
        }
    }
    
    // 5 on a dead dinosaur's body restores health
    private boolean eat() {
        // Only the first matching body is eaten. A body is a dinosaur in mode 7, the state
        // actEnemy leaves it in after dying.
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            final Actor body = GameScreen.actors[i];
            if (body.type == Actor.DINOSAUR && body.mode == 7 && body.overlaps(Actor.cache)) {
                GameScreen.unregisterActor(body);
                // Health grows by 30, capped at 100: 85 becomes 100.
                this.health = Math.min(100, this.health + 30);
                this.mode = 5;
                this.cooldown = 8;
                this.velX = 0;
                setAnimation(Actor.EAT);
                GameScreen.playSound(4);
                return true;
            }
        }
        return false;
    }
    
    // 8 strikes the ground, hurting enemies near the hero
    private void pound() {
        this.mode = 3;
        this.cooldown = 8;
        this.velX = 0;
        setAnimation(Actor.POUND);
        GameScreen.setShake(10);
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            final Actor actor = GameScreen.actors[i];
            // The blast reaches 48 px (12288) to either side and 16 px (4096) vertically.
            if (actor.isEnemy() && actor.health > 0 && Math.abs(actor.posX - this.posX) < 12288 && Math.abs(actor.posY - this.posY) < 4096) {
                actor.applyDamage(20, 0);
            }
        }
    }
    
    // with the rage bar full, 4/6 grabs the nearest dinosaur on that side
    private boolean grab(final int pressed) {
        // Both sides are rebuilt each call, so sideActors holds the nearest candidates of this
        // frame only.
        if (Actor.sideActors == null) {
            Actor.sideActors = new Actor[2];
        }
        Actor.sideActors[0] = null;
        Actor.sideActors[1] = null;
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            final Actor actor = GameScreen.actors[i];
            // A dinosaur at exactly the hero's x counts as on the right.
            final int side = (actor.posX < this.posX) ? 0 : 1;
            // Candidates are live dinosaurs in mode 4 within 40 px (10240) horizontally and 16 px
            // vertically; the nearer one replaces the stored one on its side.
            if (actor.type == Actor.DINOSAUR && actor.mode == 4 && actor.health > 0 && Math.abs(actor.posX - this.posX) < 10240 && Math.abs(actor.posY - this.posY) < 4096 && (Actor.sideActors[side] == null || Math.abs(actor.posX - this.posX) < Math.abs(Actor.sideActors[side].posX - this.posX))) {
                Actor.sideActors[side] = actor;
            }
        }
        final int side = ((pressed & 0x1010) != 0x0) ? 0 : (((pressed & 0x2040) != 0x0) ? 1 : -1);
        if (Actor.sideActors[0] != null || Actor.sideActors[1] != null) {
            // The prompt appears whenever a dinosaur can be grabbed, even on frames with no side
            // pressed.
            GameScreen.showPopup(15);
        }
        if (side < 0 || Actor.sideActors[side] == null) {
            return false;
        }
        Actor.selected = Actor.sideActors[side];
        // Mode 15 freezes the dinosaur: actEnemy returns and move() skips it, so actRage alone
        // places it.
        Actor.selected.mode = 15;
        face(side == 0);
        this.mode = 15;
        this.velX = 0;
        setAnimation(Actor.GRAB);
        this.loopState = -1;
        // GRAB plays once and then gives way to HOLD.
        this.nextAnimation = Actor.HOLD;
        GameScreen.zoomIn();
        return true;
    }
    
    // holding: 4/6 throw to that side, 5 forward; the throw ends the rage
    private void actRage(final int pressed) {
        // Mode 16 is the 8-frame recovery after the throw; when it ends the zoom returns.
        if (this.mode == 16) {
            if (this.cooldown == 0) {
                this.mode = 4;
                GameScreen.zoomOut();
            }
            return;
        }
        if (Actor.selected == null) {
            this.mode = 4;
            GameScreen.zoomOut();
            return;
        }
        // The held dinosaur is kept at the top of the hero's head every frame.
        Actor.selected.posX = this.posX;
        Actor.selected.posY = this.posY - this.height;
        // 0x7070 combines the 4, 5 and 6 masks, so any other key leaves the dinosaur held.
        if ((pressed & 0x7070) == 0x0) {
            return;
        }
        final boolean forward = (pressed & 0x4020) != 0x0;
        if (!forward) {
            face((pressed & 0x1010) != 0x0);
        }
        setAnimation(forward ? Actor.THROW_FORWARD : Actor.THROW_SIDE);
        Actor.selected.mode = 16;
        Actor.selected.onGround = false;
        // Both throws fly 8 px per frame toward the facing side; a side throw rises at 6 px per
        // frame, a forward one at 2.
        Actor.selected.velX = (facingLeft() ? -2048 : 2048);
        Actor.selected.velY = (forward ? -512 : -1536);
        // pendingRelease marks it so move() does not land it on rocks; command 232 later removes
        // it.
        Actor.pendingRelease = Actor.selected;
        Actor.selected = null;
        this.params[14] = 0;
        this.mode = 16;
        this.cooldown = 8;
    }
    
    // on a wall: 2/8 climb, 4/6 away jumps off, standing still slides down
    private void actOnWall(final int held) {
        // x 1 px beyond the side that touches the wall.
        final int side = this.posX + (facingLeft() ? -this.halfWidth - 256 : this.halfWidth + 256);
        this.velY = 0;
        if ((held & 0x404) != 0x0) {
            this.velY = -512;
            this.subMode = 0;
        }
        else if ((held & 0x900) != 0x0) {
            this.velY = 512;
            this.subMode = 0;
        }
        else if (++this.subMode > 8) {
            this.velY = 128;
        }
        // Holding the direction away from the wall flips him and jumps him off at 3 px per frame
        // out and 6 px per frame up.
        if ((held & (facingLeft() ? 0x2040 : 0x1010)) != 0x0) {
            face(!facingLeft());
            this.mode = 4;
            this.velX = (facingLeft() ? -768 : 768);
            this.velY = -1536;
            return;
        }
        // No wall cell 1 px above the feet means he has climbed past its top and hops onto it.
        if (tileAt(side, this.posY - 256) != 4) {
            // over the top
            this.mode = 4;
            this.velY = -1536;
            this.velX = (facingLeft() ? -512 : 512);
            return;
        }
        // Back to normal once sliding has brought him down onto the ground.
        if (this.onGround && this.velY >= 0 && this.subMode > 8) {
            this.mode = 4;
        }
    }
    
    // on a vine: held 2/8 climb up and down (mode 10 while moving), 1/3 jump off
    private void actOnVine(final int held, final int pressed) {
        this.velX = 0;
        this.velY = 0;
        // The mode is reset to 9 every frame, so it is 10 only on frames with movement.
        this.mode = 9;
        if ((pressed & 0xA) != 0x0) {
            face((pressed & 0x2) != 0x0);
            this.mode = 4;
            this.velX = (facingLeft() ? -768 : 768);
            this.velY = -1536;
            return;
        }
        if ((held & 0x404) != 0x0) {
            this.velY = -512;
            this.mode = 10;
        }
        else if ((held & 0x900) != 0x0) {
            this.velY = 512;
            this.mode = 10;
        }
        // The next step's mid-body cell is tested: going up, the top of the vine stops him;
        // otherwise leaving the vine drops him into normal mode.
        if (tileAt(this.posX, this.posY - this.height / 2 + this.velY) != 3) {
            // The top of the vine holds him; past its foot he lets go.
            if (this.velY < 0) {
                this.velY = 0;
                this.mode = 9;
            }
            else {
                this.mode = 4;
            }
        }
    }
    
    // mode 13: subMode 1 the blowgun, 4 the balance (command 205), 5 after a slip
    private void actAim(final int pressed) {
        // params[16] is the aim angle in degrees, moved in 15-degree steps between -45 and 45.
        if (this.subMode == 1) {
            if ((pressed & 0x4) != 0x0) {
                this.params[16] = Math.max(-45, this.params[16] - 15);
            }
            else if ((pressed & 0x100) != 0x0) {
                this.params[16] = Math.min(45, this.params[16] + 15);
            }
            else if ((pressed & 0x1) != 0x0) {
                this.mode = 4;
            }
            else if ((pressed & 0x4020) != 0x0 && Actor.pendingCount == 0) {
                ++Actor.pendingCount;
                final Actor dart = new Actor(Actor.DART, 8, this.posX >> 8, (this.posY - this.height / 2) >> 8, null);
                // Facing left the angle is mirrored to 180 - a. Example: a = -15 facing right
                // gives cosOf(-15) = sinOf(75), about 247, times 6 is about 1484 (5.8 px per
                // frame). sinOf(-15) is negative, so the dart rises, since y grows downward.
                final int angle = facingLeft() ? (180 - this.params[16]) : this.params[16];
                dart.velX = Actor.cosOf(angle) * 6;
                dart.velY = Actor.sinOf(angle) * 6;
                dart.face(facingLeft());
                GameScreen.playSound(5);
            }
            return;
        }
        // subMode 2, set by actTree, has no branch here: the hero simply waits while the tree runs
        // the gauge.
        if (this.subMode == 4 || this.subMode == 5) {
            if (GameScreen.aimTimer < 0) {
                // Ended by command 201, or the slip has played out: the hero falls.
                GameScreen.clearHint();
                this.mode = 4;
                if (this.subMode == 5) {
                    applyDamage(1000, 1);
                }
                return;
            }
            if (this.subMode == 4) {
                // During the balance he drifts 1 px per frame toward his facing; updateAim
                // returning true turns that into the slip.
                this.velX = (facingLeft() ? -256 : 256);
                if (GameScreen.updateAim()) {
                    this.subMode = 5;
                    this.velX = 0;
                    setAnimation(Actor.HURT);
                }
            }
        }
    }
    
    private void actTree() {
        final Actor hero = GameScreen.hero;
        if (this.mode == 1) {
            // Charging: presses of 5 fill the gauge; held full it lays the log bridge, drained to
            // 0 it ends without one.
            if (GameScreen.updateAim()) {
                this.mode = 4;
                hero.mode = 4;
                GameScreen.clearHint();
            }
            else if (GameScreen.aimTimer < 0) {
                // The bridge sets params[3] cells to flag 4 along row params[2], starting at
                // column params[1].
                for (int i = 0; i < this.params[3]; ++i) {
                    GameScreen.setTileFlag(this.params[1] + i, this.params[2], 4);
                }
                hero.mode = 4;
                GameScreen.clearHint();
                GameScreen.unregisterActor(this);
                GameScreen.setShake(10);
            }
            return;
        }
        // The prompt needs the hero in the normal mode within 32 px (8192); otherwise an open hint
        // is cleared once.
        if (hero == null || hero.mode != 4 || !heroNear(8192)) {
            if (this.subMode == 1) {
                this.subMode = 0;
                GameScreen.clearHint();
            }
            return;
        }
        GameScreen.showPopup(5);
        if (this.subMode == 0 && GameScreen.hintsEnabled) {
            this.subMode = 1;
            GameScreen.showHint(0, -1);
        }
        if ((GameScreen.pressedKeys & 0x4020) != 0x0) {
            this.mode = 1;
            // The hero is held in mode 13 with subMode 2 while the tree drives the charge.
            hero.mode = 13;
            hero.subMode = 2;
            hero.velX = 0;
            hero.setAnimation(Actor.AIM);
            GameScreen.startAim(2, 12);
            if (GameScreen.hintsEnabled) {
                GameScreen.showHint(1, -1);
            }
        }
    }
    
    private void actDart() {
        // The dart goes when it leaves the view, when the cell above its point is solid, or when
        // it strikes its first live enemy for 30.
        boolean gone = !isActive(2) || solid(tileAt(this.posX, this.posY - 256));
        for (int i = 0; i < GameScreen.actorCount && !gone; ++i) {
            final Actor actor = GameScreen.actors[i];
            if (actor.isEnemy() && actor.health > 0 && actor.overlaps(bounds())) {
                actor.applyDamage(30, 0);
                gone = true;
            }
        }
        if (gone) {
            // Dropping the count lets actAim fire again.
            --Actor.pendingCount;
            GameScreen.unregisterActor(this);
        }
    }
    
    private void actPartner() {
        // mode 2 comes from applyDamage, which also sets hurtTime 12, so the chapter fails 12
        // frames after she dies.
        if (this.hurtTime == 0 && this.mode == 2) {
            // Lost: the chapter fails with the prompt variant this chapter gives.
            this.mode = 0;
            GameScreen.applyCommand(249, this.params[1]);
            return;
        }
        // Item values 1 to 3 put her into waiting mode 5 until a command resets her mode.
        if (this.mode == 4 && GameScreen.pendingItem >= 1 && GameScreen.pendingItem <= 3) {
            // Command 200 makes her wait; 201 puts her back in mode 4.
            this.mode = 5;
        }
        final Actor hero = GameScreen.hero;
        if (this.mode != 4 || hero == null) {
            this.velX = 0;
            show((this.mode == 2 || this.mode == 0) ? Actor.DEAD : Actor.STAND);
            return;
        }
        final int dx = hero.posX - this.posX;
        // More than 176 px (45056) away on either axis, she is placed 16 px behind the hero on his
        // row.
        if (Math.abs(dx) > 45056 || Math.abs(hero.posY - this.posY) > 45056) {
            // left far behind: she catches up
            this.posX = hero.posX - (hero.facingLeft() ? -4096 : 4096);
            this.posY = hero.posY;
            this.velY = 0;
        }
        // She walks at 3 px per frame while more than 24 px (6144) away and stops inside that
        // range.
        this.velX = (Math.abs(dx) > 6144) ? ((dx < 0) ? -768 : 768) : 0;
        if (this.velX != 0) {
            face(this.velX < 0);
            if (this.hitWall && this.onGround) {
                // A wall hit while walking on the ground makes her jump with the hero's jump
                // speed.
                this.velY = -2560;
            }
        }
        show((this.velX != 0) ? Actor.WALK : Actor.STAND);
    }
    
    private void actEnemy() {
        if (this.mode == 2) {
            // Dying: a dinosaur leaves its body, others go.
            this.velX = 0;
            // Dying lasts 20 frames from applyDamage's cooldown; a dinosaur's body then stays 120
            // frames, during which it can be eaten.
            if (--this.cooldown <= 0) {
                if (this.type == Actor.DINOSAUR) {
                    this.mode = 7;
                    this.cooldown = 120;
                }
                else {
                    GameScreen.unregisterActor(this);
                }
            }
            return;
        }
        if (this.mode == 7) {
            if (--this.cooldown <= 0) {
                GameScreen.unregisterActor(this);
            }
            return;
        }
        if (this.mode == 15) {
            // held by the hero
            return;
        }
        if (this.mode == 16) {
            // Thrown: it hurts whatever it meets and is released (command 232) once it lands.
            for (int i = 0; i < GameScreen.actorCount; ++i) {
                final Actor actor = GameScreen.actors[i];
                // The thrown dinosaur deals 50 to each enemy it overlaps, limited to once per
                // victim by the victim's hurtTime.
                if (actor != this && actor.isEnemy() && actor.health > 0 && actor.overlaps(bounds())) {
                    actor.applyDamage(50, 0);
                }
            }
            if (this.onGround) {
                GameScreen.applyCommand(232, 0);
            }
            return;
        }
        // Counted enemies have bit 0x8000; subMode 0 marks one still asleep, and it wakes within
        // 96 px (24576), adding one to remaining.
        if ((this.stateFlags & 0x8000) != 0x0 && this.subMode == 0) {
            // A counted enemy sleeps until the hero comes near; then it counts.
            if (!heroNear(24576)) {
                return;
            }
            this.subMode = 1;
            ++Actor.remaining;
        }
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.type == Actor.FLYER) {
            // to and fro between its start and the point in params 0..1
            final int targetX = (this.subMode == 2) ? this.params[2] : this.params[0];
            final int targetY = (this.subMode == 2) ? this.params[3] : this.params[1];
            this.velX = Math.max(-512, Math.min(512, targetX - this.posX));
            this.velY = Math.max(-512, Math.min(512, targetY - this.posY));
            if (this.velX == 0 && this.velY == 0) {
                this.subMode = ((this.subMode == 2) ? 1 : 2);
            }
        }
        else {
            // patrol, turning at walls and edges
            final int ahead = this.posX + (facingLeft() ? -this.halfWidth - 256 : this.halfWidth + 256);
            // The cell 1 px below the feet just past the leading side tells whether the ground
            // goes on.
            final int below = tileAt(ahead, this.posY + 256);
            if ((this.stateFlags & 0x8000) != 0x0 && GameScreen.hero != null) {
                // An awake counted enemy comes at the hero.
                face(GameScreen.hero.posX < this.posX);
            }
            else if (this.hitWall || (this.onGround && !solid(below) && below != 2)) {
                face(!facingLeft());
            }
            this.velX = (facingLeft() ? -256 : 256);
        }
        if (this.velX != 0) {
            face(this.velX < 0);
        }
        // Whoever is in reach gets hurt.
        final Actor[] targets = { GameScreen.hero, Actor.partner };
        for (int j = 0; j < 2; ++j) {
            final Actor target = targets[j];
            // Reach is both half-widths plus 4 px across and 16 px vertically. The 16-frame
            // cooldown set on a hit also stops a second target being struck in the same frame.
            if (target != null && target.health > 0 && this.cooldown == 0 && Math.abs(target.posX - this.posX) < this.halfWidth + target.halfWidth + 1024 && Math.abs(target.posY - this.posY) < 4096) {
                face(target.posX < this.posX);
                target.applyDamage((this.type == Actor.DINOSAUR) ? 15 : 10, 0);
                this.cooldown = 16;
                setAnimation(Actor.ATTACK);
                this.loopState = -1;
                this.nextAnimation = Actor.WALK;
            }
        }
        // The attack animation runs out to WALK through nextAnimation instead of being cut short
        // here.
        if (this.animation != Actor.ATTACK) {
            show(Actor.WALK);
        }
    }
    
    /**
     * Applies the velocity with gravity and tile collision; script actors and flyers move
     * freely, actors that do not move skip it.
     */
    public final void move() {
        // Flyers, darts, actors from the cutscene constructor and SCRIPTED actors move by velocity
        // alone, without gravity or collision.
        if (this.type == Actor.FLYER || this.type == Actor.DART || (this.type == 0 && this.flags == 0) || this.type == Actor.SCRIPTED) {
            this.posX += this.velX;
            this.posY += this.velY;
            return;
        }
        // Only heroes, the partner, rocks and enemies collide; all other types stay where they
        // are.
        if (this.type != Actor.EXPLORER && this.type != Actor.APE && this.type != Actor.PARTNER && this.type != Actor.ROCK && !isEnemy()) {
            return;
        }
        // A held dinosaur does not move, and a dead hero on the ground stays put.
        if (this.mode == 15 || (this == GameScreen.hero && this.mode == 2 && this.onGround)) {
            return;
        }
        this.hitWall = false;
        if (this.velX != 0) {
            int x = this.posX + this.velX;
            // edge is the leading side at the new x.
            final int edge = x + ((this.velX > 0) ? this.halfWidth : -this.halfWidth);
            if (doorInWay(x)) {
                this.hitWall = true;
                x = this.posX;
            }
            else if (blocked(edge)) {
                this.hitWall = true;
                // Snaps flush against the blocking cell. Example: halfWidth 1536, posX 10000, velX
                // 1024 gives x 11024 and edge 12560 in cell 3; if that cell is solid, x becomes
                // 12288 - 1536 - 1 = 10751.
                x = ((this.velX > 0) ? (((edge >> 12) << 12) - this.halfWidth - 1) : ((((edge >> 12) + 1) << 12) + this.halfWidth));
                // If the snap would move the actor backward, it stays where it was.
                if ((this.velX > 0) ? (x < this.posX) : (x > this.posX)) {
                    x = this.posX;
                }
            }
            this.posX = x;
            if (this.type == Actor.ROCK) {
                // The hero sets the push speed each frame it pushes.
                this.velX = 0;
            }
        }
        final boolean climbing = this == GameScreen.hero && (this.mode == 7 || this.mode == 9 || this.mode == 10);
        // Gravity is added only while velY is below 3072, and not while the hero clings to a wall
        // or vine.
        if (!climbing && this.velY < Actor.MAX_FALL) {
            this.velY += Actor.GRAVITY;
        }
        int y = this.posY + this.velY;
        this.onGround = false;
        if (this.velY > 0) {
            final int top = (y >> 12) << 12;
            final int left = tileAt(this.posX - this.halfWidth + 256, y);
            final int right = tileAt(this.posX + this.halfWidth - 256, y);
            // It lands only if its feet were at or above the cell top before the step, so
            // platforms hold from above. Probes 1 px inside each side also make ledges count under
            // either corner.
            if (this.posY <= top && (solid(left) || solid(right) || left == 2 || right == 2)) {
                y = top;
                this.velY = 0;
                this.onGround = true;
            }
            else if (this != Actor.pendingRelease) {
                // Rocks are ground too.
                for (int i = 0; i < GameScreen.specialCount; ++i) {
                    final Actor rock = GameScreen.specialActors[i];
                    final int rockTop = rock.posY - rock.height;
                    // Landing on a rock needs more than 2 px of horizontal overlap, and the feet
                    // must cross the rock's top during this step.
                    if (rock != this && (rock.stateFlags & 0x1000) == 0x0 && this.posY <= rockTop && y >= rockTop && Math.abs(rock.posX - this.posX) < rock.halfWidth + this.halfWidth - 512) {
                        y = rockTop;
                        this.velY = 0;
                        this.onGround = true;
                    }
                }
            }
        }
        else if (this.velY < 0 && (solid(tileAt(this.posX - this.halfWidth + 256, y - this.height)) || solid(tileAt(this.posX + this.halfWidth - 256, y - this.height)))) {
            // A head hitting a solid cell is pushed down so the top of the body sits at the bottom
            // of that cell.
            y = ((((y - this.height) >> 12) + 1) << 12) + this.height;
            this.velY = 0;
        }
        this.posY = y;
        if (this.type == Actor.ROCK && this.onGround) {
            // A rock that comes to rest in a hazard or deadly cell fills it.
            final int here = tileAt(this.posX, this.posY - 256);
            if (here == 6 || here == 7) {
                GameScreen.setTileFlag(this.posX >> 12, (this.posY - 256) >> 12, 2);
                GameScreen.unregisterActor(this);
            }
        }
    }
    
    // a wall at that x
    private boolean blocked(final int edge) {
        // Samples the edge from 1 px below the head in tile steps, with the last sample clamped to
        // 1 px above the feet. A 24 px body (6144) is sampled at posY - 5888, posY - 1792 and posY
        // - 256.
        for (int y = this.posY - this.height + 256; ; y += 4096) {
            if (y > this.posY - 256) {
                y = this.posY - 256;
            }
            if (solid(tileAt(edge, y))) {
                return true;
            }
            if (y == this.posY - 256) {
                break;
            }
        }
        return false;
    }
    
    // a closed door that moving to x would walk into
    private boolean doorInWay(final int x) {
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            final Actor door = GameScreen.actors[i];
            // A door blocks only while closed (mode not 1), and only when the new x overlaps it
            // and is no farther from it than the old one. The actor's feet must also be below the
            // door's top. So an actor already inside can walk out.
            if (door.type == Actor.DOOR && door.mode != 1 && Math.abs(door.posX - x) < door.halfWidth + this.halfWidth && Math.abs(door.posX - x) < Math.abs(door.posX - this.posX) + 1 && this.posY > door.posY - door.height) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Holds the position, motion, animation and contact state of each stage object, and of the camera,
 * the player and script actors. Coordinates are 8.8 fixed point, so shifting right by 8 gives
 * pixels and by 12 gives the 16-pixel tile. The canvas drives each object through update, then,
 * after the view is drawn, through lateUpdate; both return at once for a removed object (flag
 * 0x80000). updateVisibility tests an object against the camera's activeBounds and viewBounds, so
 * the camera must be set and its bounds filled first. Static fields hold the camera, player and
 * sprite references every object shares.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every object of a stage: the camera, the player, the objects the stage's records create and the
 * actors of scripted scenes. Positions are 8.8 fixed point world pixels; a tile is 16 world
 * pixels and the view draws the world at 11/16 scale from screen y 10.
 *
 * Object types with a behaviour (params are the record's p0..p13):
 *   18954 player on foot, 20510 player of the shooting stages, 8 the shooter's bullet;
 *   1044 exit: while the player stands in it, handleCommand(p0, p1) (p0 0 = 255, end the stage);
 *     with group p4 it stays shut until that group's command (a won minigame: mode p4) opens it;
 *   1025 checkpoint: first touch saves the place through saveCheckpoint, with event p0;
 *   1026 trigger: first touch runs handleCommand(p0, p1) (251 = a script with messages; 231 = a wave
 *     of targets, group p1 % 100 first: the view waits where it is until the waves are shot);
 *   1040 hint sign: shows hint p0 while the player stands at it;
 *   1027 minigame terminal: fire at it starts minigame 26 + p0, p1 is the command run after a win;
 *   1045 pickup: counted in itemsCollected; 25 hazard: hurts by p0 (default 25);
 *   types with bit 0x100: targets, health p0 (default 1), group p1; they hurt on contact.
 * p2, p3 give a logic object's width and height in pixels (default 16 x 32).
 */
public class GameState {
    /**
     * Shared by all objects: paint, the bullet and the shooter read camera's fields, so camera is
     * set before they run; lateUpdate checks no contacts while player is null.
     */
    public static GameState camera, player, activeActor, partnerActor;
    public static int levelStartScore, unlockFlags, globalFlags, tint;
    public static boolean bonusMode, busy, drawTypesOnTop;
    public static Object cache;
    public static Sprite cacheSprite, cacheSprite2, hudSprite, hudSprite2;

    /**
     * x, y is the bottom centre of the object in 8.8. Flags bit 0 mirrors the sprite to face left,
     * and bit 0x80000 marks the object removed.
     */
    public int x, y, velX, velY, type, flags, mode, pose = -1, health, id = -1, layer, group, anchorX;
    public int animStart = -1, animEnd = -1, animLoop = -1;
    public boolean reusable;
    public Sprite sprite;
    /**
     * Player counters for the HUD and checkpoints; spawn fills some of them from checkpointStats.
     */
    public int[] stats = new int[32];
    /**
     * Both hold x1, y1, x2, y2 in 8.8, the order updateVisibility reads them in.
     */
    public int[] viewBounds = new int[4], activeBounds = new int[4];

    // The player's animations besides the idle 0 that the canvas names.
    static final int ANIM_WALK = 1, ANIM_JUMP = 2, ANIM_DIE = 3;

    /**
     * vis bit 1 means inside activeBounds, 4 inside viewBounds, 8 overlapping the tile rectangle
     * last redrawn. halfW and height are 8.8; the defaults give a 12 x 24 pixel box.
     */
    int vis, frame, frameTick, halfW = 6 << 8, height = 24 << 8, triggerValue, hurtTimer, cooldown;
    /**
     * Copied from the record; the constructor reads p0 to p4, and lateUpdate reads p0 and p1.
     */
    int[] params = new int[14];
    /**
     * touched latches a first contact so one-shot objects act once; for a hint sign it holds the
     * contact of the previous update.
     */
    boolean onGround, animDone, acting, touched;

    /** The camera: not registered, its bounds start wide so nothing is left out before the first view. */
    public GameState() {
        // The bounds nearly span the int range, so every object tests as active until the first
        // view sets them.
        activeBounds[0] = activeBounds[1] = Integer.MIN_VALUE / 2;
        activeBounds[2] = activeBounds[3] = Integer.MAX_VALUE / 2;
    }

    /** A stage object at pixel position (px, py), drawn with sprites[variant] (-1 = none); registers itself. */
    public GameState(int type, int variant, int px, int py, int[] params) {
        this.type = type;
        // Record positions are whole pixels; << 8 makes them 8.8.
        x = px << 8;
        y = py << 8;
        if (params != null) {
            // Exactly 14 values are copied, so a non-null params array must hold at least that
            // many.
            System.arraycopy(params, 0, this.params, 0, 14);
        }
        // Without loaded sheets, or with variant -1, the object has no sprite and paint draws
        // nothing.
        sprite = variant >= 0 && GameCanvas.sprites != null ? GameCanvas.sprites[variant] : null;
        mode = 1;
        if (type == 18954 || type == 20510) {
            layer = 1;
            health = 100;
            flags = 0x80000000;
        } else if (type == 8) {
            layer = 0;
            halfW = 2 << 8;
            height = 6 << 8;
        } else {
            // Objects without a sprite, and types 1050 and 21811, go on layer 3 and get a 16 x 32
            // default box unless p2 or p3 say otherwise.
            layer = sprite != null && type != 1050 && type != 21811 ? 1 : 3;
            if (this.params[2] > 0) {
                // p2 is the full width in pixels; << 7 halves it into 8.8, so p2 = 20 gives 2560,
                // 10 pixels each side.
                halfW = this.params[2] << 7;
            } else if (layer == 3) {
                halfW = 8 << 8;
            }
            if (this.params[3] > 0) {
                height = this.params[3] << 8;
            } else if (layer == 3) {
                height = 32 << 8;
            }
            if ((type & 0x100) != 0) {
                health = this.params[0] > 0 ? this.params[0] : 1;
                group = this.params[1];
            } else if (type == 1044) {
                group = this.params[4];
            }
        }
        // The object joins the canvas lists before its visibility is first computed.
        setAnimation(0);
        GameCanvas.addObject(this);
        updateVisibility();
    }

    /** A script actor (opcode 21): kind 0 looks like the player; not registered, the script updates it. */
    public GameState(int kind, int px, int py, int extra) {
        triggerValue = extra;
        x = px << 8;
        y = py << 8;
        layer = 1;
        mode = 1;
        onGround = true;
        Sprite[] sheets = GameCanvas.sprites;
        if (sheets != null) {
            // Kind 0 reuses the current player's sprite when there is one; a kind beyond the
            // loaded sheets leaves the actor without a sprite.
            sprite = kind == 0 ? (player != null ? player.sprite : sheets[0]) : kind < sheets.length ? sheets[kind] : null;
        }
        setAnimation(0);
    }

    public static void resetBonus() {
        bonusMode = false;
    }

    /**
     * Edges are exclusive, so boxes that only meet do not overlap: 0..16 and 16..32 do not touch.
     */
    public static boolean rectsOverlap(int ax1, int ax2, int ay1, int ay2, int bx1, int bx2, int by1, int by2) {
        return ax1 < bx2 && bx1 < ax2 && ay1 < by2 && by1 < ay2;
    }

    boolean removed() {
        return (flags & 0x80000) != 0;
    }

    boolean touches(GameState o) {
        // A box spans x - halfW to x + halfW across and y - height up to y, the feet.
        return rectsOverlap(x - halfW, x + halfW, y - height, y, o.x - o.halfW, o.x + o.halfW, o.y - o.height, o.y);
    }

    public void updateVisibility() {
        // Bits 1 and 4 are recomputed from scratch and bit 8 is dropped too; a removed object, or
        // any object while there is no camera, ends with none set.
        vis = 0;
        if (removed() || camera == null) {
            return;
        }
        int[] a = camera.activeBounds, v = camera.viewBounds;
        if (rectsOverlap(x - halfW, x + halfW, y - height, y, a[0], a[2], a[1], a[3])) {
            vis |= 1;
        }
        if (rectsOverlap(x - halfW, x + halfW, y - height, y, v[0], v[2], v[1], v[3])) {
            vis |= 4;
        }
    }

    public boolean testMask(int bits) {
        return (vis & bits) != 0;
    }

    /** Marks the object for the background buffer when its tiles meet the tile rectangle just redrawn. */
    public void setClipRect(int x1, int y1, int x2, int y2) {
        // Turns the box into tiles (>> 12, as a tile is 16 * 256 units), widening the right and
        // bottom by one so a partly covered tile counts.
        if (!removed() && rectsOverlap(x - halfW >> 12, (x + halfW >> 12) + 1, y - height >> 12, (y >> 12) + 1, x1, x2, y1, y2)) {
            vis |= 8;
        }
    }

    public void paint(Graphics g) {
        if (sprite == null || removed()) {
            return;
        }
        // camera.x and camera.y hold the negated scroll, so adding them gives view coordinates,
        // and * 11 >> 4 scales by 11/16. World x 160 px with camera 0: 40960 * 11 >> 4 is 28160,
        // and >> 8 gives screen x 110.
        int sx = (x + camera.x) * 11 >> 4 >> 8;
        int sy = ((y + camera.y) * 11 >> 4 >> 8) + 10;
        sprite.paintAnimFrame(g, pose, frame, sx, sy, flags & 1, 0, 0);
    }

    public void setAnimation(int anim) {
        pose = anim;
        frame = 0;
        frameTick = 0;
        animLoop = -1;
        animStart = -1;
        animEnd = -1;
        animDone = anim < 0;
    }

    void animate() {
        if (sprite == null || sprite.frameCounts == null || pose < 0 || pose >= sprite.frameCounts.length) {
            animDone = true;
            return;
        }
        int count = sprite.frameCounts[pose] & 255;
        // Frame records are 5 bytes, and byte 1 is taken as the frame's duration in updates; an
        // animation with no frames counts as done.
        int duration = count > 0 ? sprite.frameData[(sprite.frameOffsets[pose] + frame) * 5 + 1] & 255 : 0;
        if (count == 0 || ++frameTick < duration) {
            animDone |= count == 0;
            return;
        }
        frameTick = 0;
        // animEnd and animStart narrow the played range only when they lie inside the animation;
        // otherwise the last frame and frame 0 are used.
        int last = animEnd >= 0 && animEnd < count ? animEnd : count - 1;
        if (frame < last) {
            frame++;
        } else if (animLoop != 0) {
            // Any animLoop but 0, including the -1 that setAnimation leaves, repeats; 0 holds the
            // last frame and sets animDone.
            frame = animStart >= 0 && animStart <= last ? animStart : 0;
        } else {
            animDone = true;
        }
        // A finished one-shot action goes back to animation 0 through cancelAction.
        if (acting && animDone) {
            cancelAction();
        }
    }

    public void stop() {
        animLoop = 0;
        velX = 0;
        velY = 0;
        acting = false;
    }

    public void reset() {
        acting = false;
        hurtTimer = 0;
        velX = 0;
        velY = 0;
    }

    public boolean isGrounded() {
        return animDone && onGround;
    }

    public boolean isInState(int s) {
        return mode == s;
    }

    /** A one-shot action animation; when it ends the object goes back to animation 0. */
    public void startAction(int anim, int count, boolean keep) {
        setAnimation(anim);
        // animLoop 0 makes the animation run once; animate then calls cancelAction because acting
        // is set.
        animLoop = 0;
        acting = true;
    }

    public void cancelAction() {
        if (acting) {
            acting = false;
            setAnimation(0);
        }
    }

    /** (Re)enters the player at (px, py), already 8.8: the only reset on a retry. */
    public void spawn(int type, int px, int py, boolean left, int a, int b) {
        this.type = type;
        Sprite[] sheets = GameCanvas.sprites;
        // Sheet 2 for the shooter, 0 for the walker; px and py are used as given, with no << 8 as
        // the constructors do.
        sprite = sheets != null ? sheets[type == 20510 ? 2 : 0] : null;
        x = px;
        y = py;
        anchorX = px;
        flags = 0x80000000 | (left ? 1 : 0);
        mode = 1;
        health = 100;
        velX = 0;
        velY = 0;
        hurtTimer = 0;
        acting = false;
        onGround = false;
        setAnimation(0);
        if (type == 20510) {
            // the HUD counters: missiles and bombs, what is left of them scores at the end
            stats[21] = GameCanvas.startMissiles = 10;
            stats[22] = GameCanvas.startBombs;
            GameCanvas.dirtyFlags |= 0x100000;
        } else if (GameCanvas.checkpointStats[0] == 1) {
            // Only the walker gets counters back, and only when checkpointStats[0] is 1.
            stats[5] = GameCanvas.checkpointStats[1];
            stats[6] = GameCanvas.checkpointStats[2];
            stats[13] = GameCanvas.checkpointStats[3];
            stats[14] = GameCanvas.checkpointStats[4];
            stats[15] = GameCanvas.checkpointStats[5];
            stats[16] = GameCanvas.checkpointStats[6];
        }
        // finishLevel divides by attemptCount + attemptBase: one life is the base of the survival share.
        if (GameCanvas.attemptBase == 0) {
            GameCanvas.attemptBase = 1;
        }
    }

    public void trigger(int value) {
        triggerValue = value;
    }

    /**
     * Layout is id, x, y, mode, flags, health; restoreState reads back all but the id.
     */
    public int[] saveState() {
        return new int[] {id, x, y, mode, flags, health};
    }

    public void restoreState(int[] savedState) {
        x = savedState[1];
        y = savedState[2];
        mode = savedState[3];
        flags = savedState[4];
        health = savedState[5];
    }

    public void update() {
        if (removed()) {
            return;
        }
        // The players have their own updates; other objects move by their velocity and animate,
        // and targets with no health left are removed here.
        if (type == 18954) {
            updateWalker();
        } else if (type == 20510) {
            updateFlyer();
        } else if ((type & 0x100) != 0 && health <= 0) {
            // shot: removed here, in the pass that compacts the lists
            GameCanvas.removeObject(this);
        } else {
            x += velX;
            y += velY;
            animate();
        }
    }

    /** Contact with the player, and the bullets' flight: the pass after the view is drawn. */
    public void lateUpdate() {
        if (removed()) {
            return;
        }
        if (type == 8) {
            // A bullet rises 8 pixels per update and hits at most one target, the first in the
            // items list that it overlaps.
            y -= 8 << 8;
            animate();
            for (int i = 0; i < GameCanvas.itemCount; i++) {
                GameState t = GameCanvas.items[i];
                if (t.health > 0 && !t.removed() && touches(t)) {
                    GameCanvas.hitShots++;
                    t.health--;
                    flags |= 0x80000;
                    vis = 0;
                    return;
                }
            }
            // Once above the top of the view it is removed without a hit.
            if (y < camera.viewBounds[1]) {
                flags |= 0x80000;
                vis = 0;
            }
            return;
        }
        GameState p = player;
        // Contacts are checked only for a living player (mode 2 is dead) while screenMode is 16.
        if (p == null || this == p || p.mode == 2 || GameCanvas.screenMode != 16) {
            return;
        }
        boolean touching = touches(p);
        if ((type & 0x100) != 0 || type == 25) {
            // A hazard hurts while its health is not negative, a target only while it still has
            // health.
            if (touching && health >= 0 && (type == 25 || health > 0)) {
                p.hurt(type == 25 && params[0] > 0 ? params[0] : 25);
            }
        } else if (type == 1044) {
            // An exit does nothing while player flag 0x20000000 is set, and one with a group also
            // needs triggerValue, which trigger sets.
            if (touching && (p.flags & 0x20000000) == 0 && (group == 0 || triggerValue != 0)) {
                GameCanvas.exitReached = 1;
                GameCanvas.handleCommand(params[0] != 0 ? params[0] : 255, params[1]);
            }
        } else if (type == 1040) {
            // Acts only when contact changes, so the hint is set on entering and cleared on
            // leaving.
            if (touching != touched && GameCanvas.hintsOn) {
                if (touching) {
                    GameCanvas.setHint(params[0]);
                } else {
                    GameCanvas.clearHint();
                }
            }
            touched = touching;
        } else if (type == 1027) {
            if (touching && (GameCanvas.keyState & 0x4020) != 0) {
                GameCanvas.pendingCommand = params[1];
                // the mask reads faces 0-2, the circuit boards 0-4: what the Extras' last game left
                GameCanvas.minigameVariant %= params[0] == 1 ? 5 : 3;
                GameCanvas.goToScreen(26 + params[0]);
            }
        } else if (touching && !touched) {
            // Only checkpoints, triggers and pickups latch touched; any other type reaching here
            // does nothing and stays unlatched.
            touched = type == 1025 || type == 1026 || type == 1045;
            if (type == 1025) {
                GameCanvas.saveCheckpoint(p.x >> 8, p.y >> 8, (p.flags & 1) != 0, params[0]);
            } else if (type == 1026) {
                if (params[0] == 231) {
                    // cameraTargetY takes the negated camera y, the current scroll position.
                    GameCanvas.cameraTargetY = -camera.y;
                }
                GameCanvas.handleCommand(params[0], params[1]);
            } else if (type == 1045) {
                GameCanvas.itemsCollected++;
                GameCanvas.removeObject(this);
            }
        }
    }

    /** Damage through the canvas, then a short time without further harm. */
    void hurt(int damage) {
        // Sets 24 updates without further harm; updateWalker and updateFlyer count hurtTimer down.
        if (hurtTimer == 0 && mode != 2) {
            // 241 leaves at least 1 health unless the damage is exactly 100
            GameCanvas.handleCommand(241, damage >= health ? 100 : damage);
            hurtTimer = 24;
        }
    }

    void die() {
        mode = 2;
        velX = 0;
        acting = false;
        setAnimation(ANIM_DIE);
        animLoop = 0;
        GameCanvas.dirtyFlags |= 0x20000;
    }

    boolean solid(int wx, int wy) {
        int t = GameCanvas.tileAt(wx >> 12, wy >> 12);
        // Tile 1 is solid. Outside the map (-1) only the columns left and right of it, at or below
        // its top, are solid, so the player cannot leave sideways but can rise above the top or
        // fall out of the bottom.
        return t == 1 || t == -1 && wy >= 0 && (wx < 0 || wx >= GameCanvas.mapWidth << 12);
    }

    /** The player on foot: walk, jump and fall on the stage's tiles. */
    void updateWalker() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (health <= 0 && mode != 2) {
            die();
        }
        // Input is ignored while dead, outside screenMode 16, or while flag bits 0x20800000 are
        // set.
        boolean free = mode != 2 && GameCanvas.screenMode == 16 && (flags & 0x20800000) == 0;
        int held = free ? GameCanvas.heldKeys : 0;
        // the phone holds one key at a time: a jump (its key replaced the direction's) keeps the run's
        // speed from the take-off until a direction is pressed or the player lands
        if (onGround && (GameCanvas.keyState & 0x4424) == 0 || (held & 0x3050) != 0 || !free) {
            // 4 pixels per update left or right, or 0; the branch also runs whenever the player is
            // not free, so losing control stops the run.
            velX = (held & 0x1010) != 0 ? -(4 << 8) : (held & 0x2040) != 0 ? 4 << 8 : 0;
        }
        if (velX != 0) {
            flags = velX < 0 ? flags | 1 : flags & ~1;
        }
        if (free && onGround && (GameCanvas.keyState & 0x4424) != 0) {
            // A jump starts at 12 pixels per update upward; gravity adds 320 (1.25 pixels) per
            // update, so the rise peaks after about 10 updates, and the fall speed is capped at 12
            // pixels.
            velY = -(12 << 8);
        }
        velY += 320;
        if (velY > 12 << 8) {
            velY = 12 << 8;
        }
        // x first, then y, each stopped at the first solid tile edge
        int nx = x + velX;
        // The leading edge: on the right it is halfW - 1 past x, as the box's right edge is
        // exclusive; the three probes cover the feet, the middle and the head.
        int side = velX < 0 ? nx - halfW : nx + halfW - 1;
        if (velX != 0 && (solid(side, y - 1) || solid(side, y - height / 2) || solid(side, y - height + 1))) {
            // Snaps flush to the blocking tile: moving right into tile 5 (x 20480 onward), nx
            // becomes 20480 - halfW.
            nx = velX < 0 ? ((side >> 12) + 1 << 12) + halfW : (side >> 12 << 12) - halfW;
        }
        x = nx;
        int ny = y + velY;
        onGround = false;
        if (velY > 0 && (solid(x - halfW, ny) || solid(x + halfW - 1, ny))) {
            // Landing puts the feet on the last row above the tile: ny 20600 becomes 20479.
            ny = (ny >> 12 << 12) - 1;
            velY = 0;
            onGround = true;
        } else if (velY < 0 && (solid(x - halfW, ny - height) || solid(x + halfW - 1, ny - height))) {
            // A ceiling hit puts the head at the top of the tile below the blocking one.
            ny = ((ny - height >> 12) + 1 << 12) + height;
            velY = 0;
        }
        y = ny;
        if (y - height >= GameCanvas.mapHeight << 12 && GameCanvas.mapHeight > 0) {
            // below the map: the fall is fatal
            onGround = true;
            velY = 0;
            if (mode != 2) {
                health = 0;
                die();
            }
        }
        // Tile 2 at the feet's row is fatal.
        if (mode != 2 && GameCanvas.tileAt(x >> 12, y - 1 >> 12) == 2) {
            health = 0;
            die();
        }
        if (mode != 2 && !acting) {
            // An action animation is not replaced; otherwise jump in the air, walk while moving,
            // idle 0 when standing.
            int anim = !onGround ? ANIM_JUMP : velX != 0 ? ANIM_WALK : 0;
            if (anim != pose) {
                setAnimation(anim);
            }
        }
        animate();
    }

    /** The player of the shooting stages: moves within the view, which scrolls up by itself, and fires. */
    void updateFlyer() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (health <= 0 && mode != 2) {
            die();
            onGround = true;
        }
        if (mode == 2) {
            animate();
            return;
        }
        int held = GameCanvas.screenMode == 16 && (flags & 0x800000) == 0 ? GameCanvas.heldKeys : 0;
        // The shooter moves 4 pixels per update on each axis, with no inertia.
        velX = (held & 0x1010) != 0 ? -(4 << 8) : (held & 0x2040) != 0 ? 4 << 8 : 0;
        velY = (held & 0x404) != 0 ? -(4 << 8) : (held & 0x900) != 0 ? 4 << 8 : 0;
        x += velX;
        y += velY;
        // Clamps the player to a window fixed in view pixels, 8..178 across and 24..172 down,
        // measured from the scroll (-camera.x, -camera.y).
        int left = -camera.x + (8 << 8), right = -camera.x + (178 << 8), top = -camera.y + (24 << 8), bottom = -camera.y + (172 << 8);
        x = x < left ? left : x > right ? right : x;
        y = y < top ? top : y > bottom ? bottom : y;
        // The middle of the map in 8.8: mapWidth << 12 is its width, << 11 half of it.
        anchorX = GameCanvas.mapWidth << 11;
        if (cooldown > 0) {
            cooldown--;
        }
        // With autofire on, held keys fire; otherwise keyState does.
        int fire = GameCanvas.autofireOn ? held : GameCanvas.keyState;
        if ((fire & 0x4020) != 0 && cooldown == 0) {
            new GameState(8, 5, x >> 8, (y >> 8) - 16, null);
            GameCanvas.totalShots++;
            // The cooldown is counted down at the start of each update, so the next shot can come
            // three updates later.
            cooldown = 3;
        }
        if ((GameCanvas.keyState & 1) != 0 && stats[22] > 0) {
            // key 0: a bomb hits every target in view
            stats[22]--;
            for (int i = 0; i < GameCanvas.itemCount; i++) {
                GameState t = GameCanvas.items[i];
                if (t.health > 0 && t.testMask(4)) {
                    // Removal is left to update, which removes targets that have no health.
                    t.health = 0;
                }
            }
            GameCanvas.dirtyFlags |= 0x100000;
        }
        animate();
    }
}

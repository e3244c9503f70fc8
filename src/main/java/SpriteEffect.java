/*
 * Runs a short-lived visual effect made of several parts, each a Stats record holding position,
 * speed, acceleration, life and frame. A constructor picks the frames and the stage, then
 * buildLayout creates the parts for that stage around the host actor or a fixed point. On each
 * tick update moves the parts and counts down their life, and in one-shot mode it tests them
 * against actors or the player to deal damage. draw then renders each live part with a rotation
 * chosen by the host's facing, and update releases frames and parts once all are spent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteEffect {
    public int startOffset = 0;
    /**
     * Shared by all parts: update adds one for each live part it steps in one-shot mode, so with
     * two parts movement begins on the first tick and with one part on the second.
     */
    public byte elapsed = 0;
    /**
     * Position from the second constructor; stays 0 for the first, which makes createPart use the
     * host position.
     */
    private int fixedX;
    private int fixedY;
    /**
     * One Stats per part; null before buildLayout, for stages buildLayout does not handle, and
     * after update finishes the effect.
     */
    Stats[] parts;
    /**
     * Frames shared by all parts; frames[0] also gives the size used to find a part's centre in
     * the hit tests.
     */
    Image[] frames;
    /**
     * Once true, update and draw return at once.
     */
    boolean finished;
    /**
     * MODE_ONE_SHOT (the default 0) moves parts and tests hits; any other value, MODE_LOOP
     * included, only counts life down while draw steps the frame.
     */
    public byte cycling;
    int ticks;
    public byte frameCount;
    /**
     * Selects the layout in buildLayout; stages -4 to 5 build parts.
     */
    int stage;
    byte facing; // facing of the host
    /**
     * -1 means no drop; otherwise draw passes it with endTarget to addDropItem when every part is
     * dead.
     */
    public byte dropType = -1;
    public static final byte MODE_ONE_SHOT = 0;
    public static final byte MODE_LOOP = 1;
    public Actor endTarget = null; // actor handed to the end action once all parts are done
    Actor host;

    byte[] slotOrder = new byte[] {
            5, 3, 6, 4, 8, 1, 7, 2
    };
    byte type;

    GameCanvas game;

    /**
     * Binds the effect to an actor: stage comes from the actor's targetLane, frames from the
     * shared table loaded for that stage, and parts are placed relative to the actor.
     */
    public SpriteEffect(byte effectType, Actor c, GameCanvas g, int x, int y) {
        type = effectType;
        host = c;
        game = g;
        finished = false;
        stage = host.targetLane;
        if (frames == null) {
            game.loadEffectFrames(stage);
            // stage comes from host.targetLane, and the +4 maps stage values -4..4 onto table slots
            // 0..8.
            frames = GameCanvas.effectFrames[stage + 4];
            frameCount = (byte) frames.length;
        }
        buildLayout(x, y);
    }

    /**
     * Places the effect at a fixed point with the player as host and stage 5, cutting its frames
     * from one strip image.
     */
    public SpriteEffect(byte effectType, GameCanvas g, int x, int y) {
        fixedX = x;
        fixedY = y;
        host = GameMidlet.gameCanvas.player;
        type = effectType;
        game = g;
        finished = false;
        stage = 5;
        if (frames == null) {
            if (game.overlayImage == null) {
                // Loaded once and kept on the canvas so later effects reuse it.
                game.overlayImage = g.commonPak.loadImage("/m0.i");
            }
            int frameWidth = game.overlayImage.getWidth();
            int frameHeight = game.overlayImage.getHeight();
            // Cells are cut as wide as the image is tall. For example, a 64x16 image gives 4
            // frames of 16x16; an image narrower than it is tall gives 0, raised to 1 so the whole
            // image is one frame.
            int frameNumber = (frameWidth / frameHeight);
            if (frameNumber == 0)
                frameNumber = 1;
            frames = g.splitImage(game.overlayImage, (frameWidth / frameNumber), frameHeight, -1);
            frameCount = (byte) frames.length;
        }
        buildLayout(x, y);
    }

    /**
     * Builds one part from eight candidate base offsets (x1,y1 to x8,y8) and two speeds; side
     * picks one pair and the direction. Sides 1 to 4 move straight down, left, up and right at
     * param2 or param1; sides 5 to 8 move up-left, up-right, down-left and down-right at two less
     * per axis. Any other side gives base 0 and no speed. For example, side 3 with x1=11, y1=7 and
     * speeds 8 starts at host position plus (11, 7) moving (0, -8); side 5 with speeds 8 moves
     * (-6, -6).
     */
    public Stats createPart(int side, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int x5, int y5, int x6, int y6, int x7, int y7, int x8, int y8,
            int param1, int param2) {
        int moveX = 0;
        int moveY = 0;
        int xbase = 0;
        int ybase = 0;
        Stats particle = new Stats();
        // side selects the base point and the direction of movement
        switch (side) {
            case 1:
                moveX = 0;
                moveY = param2;
                xbase = x2;
                ybase = y2;
                break;
            case 2:
                moveX = -param1;
                moveY = 0;
                xbase = x3;
                ybase = y3;
                break;
            case 3:
                moveX = 0;
                moveY = -param2;
                xbase = x1;
                ybase = y1;
                break;
            case 4:
                moveX = param1;
                moveY = 0;
                xbase = x4;
                ybase = y4;
                break;
            case 5:
                moveX = -param1 + 2;
                moveY = -param2 + 2;
                xbase = x5;
                ybase = y5;
                break;
            case 6:
                moveX = param1 - 2;
                moveY = -param2 + 2;
                xbase = x6;
                ybase = y6;
                break;
            case 7:
                moveX = -param1 + 2;
                moveY = param2 - 2;
                xbase = x7;
                ybase = y7;
                break;
            case 8:
                moveX = param1 - 2;
                moveY = param2 - 2;
                xbase = x8;
                ybase = y8;
                break;
            default:
                break;
        }
        particle.x = host.posX + xbase;
        particle.y = host.posY + ybase;
        // Only the second constructor sets fixedX and fixedY. A zero in either one falls back to the
        // host position.
        if (fixedX > 0 && fixedY > 0) {
            // a fixed position given to the constructor overrides the host position
            particle.x = fixedX;
            particle.y = fixedY;
        }
        particle.speedX = moveX;
        particle.speedY = moveY;
        particle.accelY = 0;
        // Default life of 15 ticks; some stages overwrite it.
        particle.life = 15;
        particle.value = 0;
        // One-shot parts never read ticksPerFrame, but loop stages must set it above 0 before draw
        // takes life modulo it.
        particle.ticksPerFrame = 0;
        particle.frame = 0;
        return particle;
    }

    /**
     * Fills parts according to stage, taking the side from the host's facing for single-direction
     * layouts and fixed sides 1 to 8 for bursts. A stage outside -4 to 5 leaves parts null, so
     * update and draw do nothing.
     */
    private void buildLayout(int x, int y) {
        final int PART_SPEED = 8;
        // Copied once here, so draw keeps using the facing the host had when the effect was built.
        facing = host.facing;
        switch (stage) {
            case -4:
            case 5:
                parts = new Stats[1];
                // All points and params are zero, so the part sits at the host position (stage 5:
                // the position given to the constructor) and never moves.
                parts[0] = createPart(facing, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                parts[0].ticksPerFrame = 2;
                // Lifetime is ticksPerFrame times the frame count. For example, 2 ticks per frame
                // with 4 frames gives a life of 8.
                parts[0].life = parts[0].ticksPerFrame * frameCount;
                cycling = MODE_LOOP;
                break;
            case -3: {
                // Burst of eight parts, one per side, all at offset (11, 7) with speed 8, so
                // straight parts move 8 per tick and diagonal ones 6 per axis.
                parts = new Stats[8];
                final int height = 7;
                final int width = 11;
                parts[0] = createPart(3, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                parts[1] = createPart(1, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                parts[2] = createPart(2, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                parts[3] = createPart(4, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                parts[4] = createPart(5, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                parts[5] = createPart(6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                parts[6] = createPart(7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, PART_SPEED, PART_SPEED);
                parts[7] = createPart(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, PART_SPEED, PART_SPEED);
                break;
            } // case -3
            case -2: {
                parts = new Stats[1];
                parts[0] = createPart(facing, 17, -8, 3, -8, -9, -2, 3, 6, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2);
                // With facing 1 the part starts with speedY 2, which grows to 4, 6, 8 on
                // successive moving ticks; the other axis stays 0 because update only accelerates
                // non-zero speeds. For facings 5 to 8 both speeds are 2 - 2 = 0, so the part stays
                // put.
                parts[0].accelY = 2;
                // The per-tick acceleration is zero unless a stage sets it.
                parts[0].accelX = 2;
                break;
            } // case -2
            case -1: {
                parts = new Stats[1];
                parts[0] = createPart(facing, 5, -12, 0, -4, -10, -2, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2);
                parts[0].accelY = 2;
                parts[0].accelX = 2;
                break;
            } // case -1
            case 0: {
                parts = new Stats[2];
                // Two parts with separate bases per side, both moving at 8 (6 per axis diagonally)
                // with no acceleration.
                parts[0] = createPart(facing, -2, -8, -2, 3, -7, -2, 16, -2, -8, -6, 4, -8, -3, 4, 5, 8, 8, 8);
                parts[1] = createPart(facing, 14, -8, 14, 4, -3, 5, 10, 4, 10, -8, 16, -4, 10, 7, 20, 8, 8, 8);
                break;
            } // case 0
            case 1: {
                parts = new Stats[2];
                parts[0] = createPart(facing, -12, -20, -12, 4, -16, -8, 12, -8, -20, -22, 0, -22, -22, 4, 2, 6, 8, 8);
                parts[1] = createPart(facing, 4, -16, 4, -4, -10, 0, 6, 0, 2, -18, 12, -16, -6, 5, 12, 0, 8, 8);
                // Shorter life than the default 15.
                parts[0].life = 10;
                parts[1].life = 10;
                break;
            } // case 1
            case 2: {
                parts = new Stats[1];
                parts[0] = createPart(facing, 4, -16, -12, 0, -16, -10, 8, -4, -2, -18, 12, -16, -22, 4, 2, 0, 8, 8);
                // Starts at speed 8 and adds 3 on each moving tick.
                parts[0].accelY = 3;
                parts[0].accelX = 3;
                break;
            } // case 2
            case 3: {
                parts = new Stats[2];
                // Both parts have zero speed and the loop mode set below, so they only animate in
                // place.
                parts[0] = createPart(facing, -2, -1, -2, -1, 0, -2, 12, -2, -3, -1, 1, -2, 0, 2, 2, 2, 0, 0);
                parts[1] = createPart(facing, 14, -1, 14, 0, 4, 5, 6, 4, 15, -3, 14, 0, 14, 2, 16, 2, 0, 0);
                // One tick per frame, so life equals frameCount.
                parts[0].ticksPerFrame = 1;
                parts[0].life = parts[0].ticksPerFrame * frameCount;
                parts[1].ticksPerFrame = 1;
                parts[1].life = parts[0].ticksPerFrame * frameCount;
                cycling = MODE_LOOP;
                break;
            } // case 3
            case 4: {
                // randomly pick one of two part arrangements
                byte variant = (byte) Math.abs(GameCanvas.random.nextInt() % 10);
                if (variant > 5) { // row of parts all moving the same way
                    // Six parts spread along x from 1 to 50, all side 1, moving down at speed 8.
                    parts = new Stats[6];
                    parts[0] = createPart(1, 0, 0, 1, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                    parts[1] = createPart(1, 0, 0, 10, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                    parts[2] = createPart(1, 0, 0, 20, 29, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                    parts[3] = createPart(1, 0, 0, 30, 29, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                    parts[4] = createPart(1, 0, 0, 40, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                    parts[5] = createPart(1, 0, 0, 50, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED);
                }
                else { // one part in each of the 8 directions
                    parts = new Stats[8];
                    final int height = 10;
                    final int width = 26;
                    parts[0] = createPart(3, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED); // up
                    parts[1] = createPart(1, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED); // down
                    parts[2] = createPart(2, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED); // left
                    parts[3] = createPart(4, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED); // right
                    parts[4] = createPart(5, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, PART_SPEED, PART_SPEED); // top left
                    parts[5] = createPart(6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, PART_SPEED, PART_SPEED); // top right
                    parts[6] = createPart(7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, PART_SPEED, PART_SPEED); // bottom left
                    parts[7] = createPart(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, PART_SPEED, PART_SPEED); // bottom right
                }
                break;
            } // case 4

        } // end casing on stage to build layout
    }

    /**
     * Advances the effect one tick. One-shot parts move, lose one life and are tested for hits;
     * loop parts only lose life. A part counts as finished only when its life is already 0 at the
     * start of its step, so a part that dies this tick is counted on the next one.
     */
    public void update() {
        if (finished)
            return;
        ticks++; // keep track of time in the animation
        int finishedCount = 0;
        if (parts == null || parts.length <= 0)
            return;
        partsLoop:
        for (int k = 0; k < parts.length; k++) {
            if (parts[k] == null)
                continue;
            // MODE_ONE_SHOT takes the case below; every other value, MODE_LOOP included, takes the
            // default branch.
            switch (cycling) {
                default: {
                    // In cycling mode a part only counts down. It is finished once its life is
                    // already zero at the start of a tick.
                    if (parts[k].life > 0)
                        parts[k].life--;
                    else {
                        finishedCount++;
                    }
                    break; // Animation completed on this particle if 0
                }
                case (MODE_ONE_SHOT): {
                    if (parts[k].life > 0) {
                        elapsed++;
                        // parts only start moving once elapsed reaches 2
                        if (elapsed >= 2) {
                            // The acceleration sign is flipped once, when speed is negative, so it
                            // speeds the part up in its direction of travel. For example, speedX -8
                            // with accelX 2 gives accelX -2 and speeds -10, -12 and so on.
                            // flippedX stops a second flip.
                            if (parts[k].speedX != 0 && parts[k].speedX < 0 && parts[k].flippedX == 0) { // flag keeps this from retriggering
                                parts[k].accelX *= -1; // match acceleration to the polarity of the speed
                                parts[k].flippedX = 1;
                            }
                            if (parts[k].speedY != 0 && parts[k].speedY < 0 && parts[k].flippedY == 0) { // flag keeps this from retriggering
                                parts[k].accelY *= -1; // match acceleration to the polarity of the speed
                                parts[k].flippedY = 1;
                            }
                            if (parts[k].speedX != 0) {
                                parts[k].speedX += parts[k].accelX;
                            }
                            if (parts[k].speedY != 0) {
                                parts[k].speedY += parts[k].accelY;
                            }
                            parts[k].x += parts[k].speedX;
                            parts[k].y += parts[k].speedY;
                        }
                        // Life drops by one each tick whether or not the part has started moving.
                        parts[k].life--;
                        if (stage >= -4) {
                            // A player-owned effect damages enemies: it scans sprites from index 1
                            // and hits marked actors whose area contains the part's centre while
                            // the game is in STATE_PLAY.
                            if (host.kind == Actor.KIND_PLAYER) {
                                for (int m = 1; m < GameCanvas.sprites.size(); m++) {
                                    Actor other = (Actor) GameCanvas.sprites.get(m);
                                    if (other.marked && GameCanvas.gameState == GameCanvas.STATE_PLAY) {
                                        GameCanvas.target = other;
                                        if (GameCanvas.target.containsPoint(parts[k].x + frames[0].getWidth() / 2, parts[k].y + frames[0].getHeight() / 2)) {
                                            // The hit removes the player's attack from the target
                                            // and ends the part; GameCanvas.target keeps the last
                                            // actor tested.
                                            GameCanvas.target.healthCurrent -= GameCanvas.player.attack;
                                            parts[k].life = 0;
                                            if (GameCanvas.target.attack > 0) {
                                                GameCanvas.target.clearTimer();
                                            }
                                            // Actors with ids 13, 14 and 15 lose health here but
                                            // are not killed by this effect.
                                            if (GameCanvas.target.actorId != 13 && GameCanvas.target.actorId != 14 && GameCanvas.target.actorId != 15) {
                                                if (GameCanvas.target.healthCurrent <= 0) {
                                                    game.killActor(GameCanvas.target, GameCanvas.target.uid);
                                                }
                                            }
                                            // Leaves only the sprite scan; the next part is still
                                            // processed.
                                            break;
                                        }
                                    }
                                }
                            } else // for the player
                            {
                                // Any other host hurts the player; in fastMode it first also tests
                                // actors with ids 8, 9 or 10, each hit costing half the host's
                                // attack.
                                if (GameCanvas.fastMode) {
                                    for (int m = 1; m < GameCanvas.sprites.size(); m++) {
                                        GameCanvas.target = (Actor) GameCanvas.sprites.get(m);
                                        if (GameCanvas.gameState == GameCanvas.STATE_PLAY && (GameCanvas.target.actorId == 8 || GameCanvas.target.actorId == 9 || GameCanvas.target.actorId == 10)
                                                && GameCanvas.target.containsPoint(parts[k].x + frames[0].getWidth() / 2, parts[k].y + frames[0].getHeight() / 2)) {
                                            GameCanvas.target.healthCurrent -= host.attack / 2;
                                            parts[k].life = 0;
                                            if (GameCanvas.target.healthCurrent <= 0) {
                                                game.killActor(GameCanvas.target, GameCanvas.target.uid);
                                            }
                                            // Returns from update at once, so later parts skip
                                            // this tick and the finished check waits for a later
                                            // tick.
                                            return;
                                        }
                                    }
                                }
                                // collision test for player
                                if (GameCanvas.player.containsPoint(parts[k].x + frames[0].getWidth() / 2, parts[k].y + frames[0].getHeight() / 2)) {
                                    // Half the host's attack by integer division, e.g. 9 gives 4.
                                    GameCanvas.player.healthCurrent -= host.attack / 2;
                                    game.vibrate();
                                    game.checkPlayerDeathNow();
                                    parts[k].life = 0;
                                    // Skips the remaining parts this tick, then falls through to
                                    // the finished check.
                                    break partsLoop;
                                }
                            }
                        }
                    }
                    else {
                        finishedCount++;
                    }
                    break; // once life expires, animation done.
                }
            } // switch
        } // for check at each particle

        // Releases frames and parts once every part is spent; System.gc only requests a
        // collection.
        if (finishedCount >= parts.length) {
            finished = true;
            frames = null;
            parts = null;
            System.gc();
        }
    } // Update()

    /**
     * Draws each live part offset by (X, Y) and counts dead parts to trigger the end drop. It does
     * not change life, so the frame of loop parts depends on how many draws fall between updates.
     */
    public void draw(Graphics g, int X, int Y) {
        if (parts == null || finished)
            return;
        int finishCount = 0;
        for (int k = 0; k < parts.length; k++) {
            if (parts[k] == null)
                continue;
            if (parts[k].life > 0) {
                int rotation = 0;
                int frame = 0;
                // One-shot parts show frame 0 for facings 1 to 4 and frame 1 for the diagonals 5
                // to 8.
                if (facing > 4)
                    frame = 1;
                // rotation is the drawing offset chosen by facing. Facings 1 and 7 use 0.
                switch (facing) {
                    case 3:
                        rotation = GameCanvas.ROTATE_180;
                        break;
                    case 4:
                        rotation = GameCanvas.ROTATE_90;
                        break;
                    case 1:
                        rotation = 0;
                        break;
                    case 2:
                        rotation = GameCanvas.ROTATE_270;
                        break;
                    case 5:
                        rotation = GameCanvas.ROTATE_270;
                        break;
                    case 6:
                        rotation = GameCanvas.ROTATE_180;
                        break;
                    case 7:
                        rotation = 0;
                        break;
                    case 8:
                        rotation = GameCanvas.ROTATE_90;
                        break;
                    default:
                        break;

                }
                if (cycling == MODE_LOOP) {
                    // The frame index advances on each draw where life is a multiple of
                    // ticksPerFrame.
                    if (parts[k].life % parts[k].ticksPerFrame == 0) {
                        // For example, with ticksPerFrame 2 and life counting 8, 7, 6 and so on,
                        // the frame steps on draws at 8, 6, 4 and 2.
                        parts[k].frame++;
                    }
                    frame = parts[k].frame;
                }
                // Clamps to the last frame, so a one-frame strip or a loop that runs past its end
                // shows the final frame.
                if (frame >= frames.length)
                    frame = frames.length - 1;
                game.drawRotatedImage(g, frames[frame], parts[k].x + X, parts[k].y + Y, rotation);
            }
            else {
                // finishCount reaches parts.length only when all parts are dead in this draw.
                finishCount++;
                if (finishCount >= parts.length && dropType != -1 && endTarget != null)
                {
                    GameMidlet.gameCanvas.addDropItem(endTarget, dropType);
                }
            }
        }
    } // Draw()
} // Class SpriteEffect

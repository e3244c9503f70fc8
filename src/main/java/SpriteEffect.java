import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteEffect {
    public int startOffset = 0;
    public byte elapsed = 0;
    private int eh;
    private int ew;
    Stats[] parts;
    Image[] frames;
    boolean finished;
    public byte cycling;
    int ticks;
    public byte frameCount;
    int stage;
    byte layout; // facing of the host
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

    public SpriteEffect(byte effectType, Actor c, GameCanvas g, int param1, int param2) {
        type = effectType;
        host = c;
        game = g;
        finished = false;
        stage = host.targetLane;
        if (frames == null) {
            game.loadWeaponImages(stage);
            // stage comes from host.targetLane, and the +4 maps stage values -4..4 onto table slots
            // 0..8.
            frames = GameCanvas.actorImages[stage + 4];
            frameCount = (byte) frames.length;
        }
        buildLayout(param1, param2);
    }

    public SpriteEffect(byte effectType, GameCanvas g, int param1, int param2) {
        eh = param1;
        ew = param2;
        host = GameMidlet.gameCanvas.player;
        type = effectType;
        game = g;
        finished = false;
        stage = 5;
        if (frames == null) {
            if (game.overlayImage == null) {
                game.overlayImage = g.commonPak.loadImage("/m0.i");
            }
            int frameWidth = game.overlayImage.getWidth();
            int frameHeight = game.overlayImage.getHeight();
            // This assumes square frames laid side by side. For example, a 64x16 strip gives 4
            // frames of 16 px. A strip narrower than it is tall gives 0, which is raised to 1 so
            // the division below cannot divide by zero.
            int frameNumber = (frameWidth / frameHeight);
            if (frameNumber == 0)
                frameNumber = 1;
            frames = g.splitImage(game.overlayImage, (frameWidth / frameNumber), frameHeight, -1);
            frameCount = (byte) frames.length;
        }
        buildLayout(param1, param2);
    }

    /**
     * side 1..8 picks which of the eight points is the start offset and sets the velocity.
     * Straight sides use the full param, and diagonals use param - 2 on each axis, so 8 gives 6.
     * Any other side leaves the part at the host position with no velocity.
     */
    public Stats createPart(int side, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int x5, int y5, int x6, int y6, int x7, int y7, int x8, int y8,
            int param1, int param2) {
        int xcut = 0;
        int ycut = 0;
        int xbase = 0;
        int ybase = 0;
        Stats particle = new Stats();
        // side selects the base point and the direction of movement
        switch (side) {
            case 1:
                xcut = 0;
                ycut = param2;
                xbase = x2;
                ybase = y2;
                break;
            case 2:
                xcut = -param1;
                ycut = 0;
                xbase = x3;
                ybase = y3;
                break;
            case 3:
                xcut = 0;
                ycut = -param2;
                xbase = x1;
                ybase = y1;
                break;
            case 4:
                xcut = param1;
                ycut = 0;
                xbase = x4;
                ybase = y4;
                break;
            case 5:
                xcut = -param1 + 2;
                ycut = -param2 + 2;
                xbase = x5;
                ybase = y5;
                break;
            case 6:
                xcut = param1 - 2;
                ycut = -param2 + 2;
                xbase = x6;
                ybase = y6;
                break;
            case 7:
                xcut = -param1 + 2;
                ycut = param2 - 2;
                xbase = x7;
                ybase = y7;
                break;
            case 8:
                xcut = param1 - 2;
                ycut = param2 - 2;
                xbase = x8;
                ybase = y8;
                break;
            default:
                break;
        }
        // attack and defense hold the part's x and y. speed and range hold its per-tick movement.
        particle.attack = host.posX + xbase;
        particle.defense = host.posY + ybase;
        // Only the second constructor sets eh and ew. They become x and y, and a zero in either
        // one falls back to the host position.
        if (eh > 0 && ew > 0) {
            // a fixed position given to the constructor overrides the host position
            particle.attack = eh;
            particle.defense = ew;
        }
        particle.speed = xcut;
        particle.range = ycut;
        particle.level = 0;
        // The default life is 15 ticks. Some stages change it after creation.
        particle.count = 15;
        particle.value = 0;
        particle.kind = 0;
        particle.flags = 0;
        return particle;
    }

    private void buildLayout(int param1, int param2) {
        final int PLAYER_SIZE = 8;
        // The host's facing is passed as the side for single-part stages, so the part travels the
        // way the host faces.
        layout = host.facing;
        switch (stage) {
            case -4:
            case 5:
                parts = new Stats[1];
                // All points and params are zero, so the part sits at the host position (stage 5:
                // the position given to the constructor) and never moves.
                parts[0] = createPart(layout, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                parts[0].kind = 2;
                // Lifetime is kind ticks per frame times the frame count. For example, kind 2 with
                // 4 frames gives a count of 8.
                parts[0].count = parts[0].kind * frameCount;
                // With cycling 1, update takes its default branch, which only counts down: no
                // movement and no collision.
                cycling = 1;
                break;
            case -3: {
                parts = new Stats[8];
                final int height = 7;
                final int width = 11;
                // As in stage 4, all eight parts share the start offset (11, 7) and fly outward at
                // 8 straight or 6 diagonal.
                parts[0] = createPart(3, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                parts[1] = createPart(1, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                parts[2] = createPart(2, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                parts[3] = createPart(4, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                parts[4] = createPart(5, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                parts[5] = createPart(6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                parts[6] = createPart(7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                parts[7] = createPart(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, PLAYER_SIZE, PLAYER_SIZE);
                break;
            } // case -3
            case -2: {
                parts = new Stats[1];
                parts[0] = createPart(layout, 17, -8, 3, -8, -9, -2, 3, 6, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2);
                parts[0].level = 2;
                // cost and level are the per-tick acceleration on x and y. They are zero unless a
                // stage sets them.
                parts[0].cost = 2;
                break;
            } // case -2
            case -1: {
                parts = new Stats[1];
                parts[0] = createPart(layout, 5, -12, 0, -4, -10, -2, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2);
                parts[0].level = 2;
                parts[0].cost = 2;
                break;
            } // case -1
            case 0: {
                parts = new Stats[2];
                parts[0] = createPart(layout, -2, -8, -2, 3, -7, -2, 16, -2, -8, -6, 4, -8, -3, 4, 5, 8, 8, 8);
                parts[1] = createPart(layout, 14, -8, 14, 4, -3, 5, 10, 4, 10, -8, 16, -4, 10, 7, 20, 8, 8, 8);
                break;
            } // case 0
            case 1: {
                parts = new Stats[2];
                parts[0] = createPart(layout, -12, -20, -12, 4, -16, -8, 12, -8, -20, -22, 0, -22, -22, 4, 2, 6, 8, 8);
                parts[1] = createPart(layout, 4, -16, 4, -4, -10, 0, 6, 0, 2, -18, 12, -16, -6, 5, 12, 0, 8, 8);
                // These parts live 10 ticks instead of 15.
                parts[0].count = 10;
                parts[1].count = 10;
                break;
            } // case 1
            case 2: {
                parts = new Stats[1];
                parts[0] = createPart(layout, 4, -16, -12, 0, -16, -10, 8, -4, -2, -18, 12, -16, -22, 4, 2, 0, 8, 8);
                parts[0].level = 3;
                parts[0].cost = 3;
                break;
            } // case 2
            case 3: {
                parts = new Stats[2];
                parts[0] = createPart(layout, -2, -1, -2, -1, 0, -2, 12, -2, -3, -1, 1, -2, 0, 2, 2, 2, 0, 0);
                parts[1] = createPart(layout, 14, -1, 14, 0, 4, 5, 6, 4, 15, -3, 14, 0, 14, 2, 16, 2, 0, 0);
                parts[0].kind = 1;
                parts[0].count = parts[0].kind * frameCount;
                parts[1].kind = 1;
                parts[1].count = parts[0].kind * frameCount;
                cycling = 1;
                break;
            } // case 3
            case 4: {
                // randomly pick one of two part arrangements
                byte variant = (byte) Math.abs(GameCanvas.random.nextInt() % 10);
                int whichPack = 1;
                if (variant > 5)
                    whichPack = 0;
                if (whichPack == 0) { // row of parts all moving the same way
                    parts = new Stats[6];
                    // All six parts use side 1, so they move down at 8 per tick from points spaced
                    // 10 px apart.
                    parts[0] = createPart(1, 0, 0, 1, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                    parts[1] = createPart(1, 0, 0, 10, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                    parts[2] = createPart(1, 0, 0, 20, 29, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                    parts[3] = createPart(1, 0, 0, 30, 29, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                    parts[4] = createPart(1, 0, 0, 40, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                    parts[5] = createPart(1, 0, 0, 50, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE);
                }
                else if (whichPack == 1) { // one part in each of the 8 directions
                    parts = new Stats[8];
                    final int height = 10;
                    final int width = 26;
                    // Every part starts at host + (26, 10), because the width and height go in the
                    // point slot that its side reads. Straight parts then move 8 per tick, and
                    // diagonal parts move 6 per tick on each axis.
                    parts[0] = createPart(3, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE); // up
                    parts[1] = createPart(1, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE); // down
                    parts[2] = createPart(2, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE); // left
                    parts[3] = createPart(4, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE); // right
                    parts[4] = createPart(5, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE); // top left
                    parts[5] = createPart(6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0, PLAYER_SIZE, PLAYER_SIZE); // top right
                    parts[6] = createPart(7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, 0, 0, PLAYER_SIZE, PLAYER_SIZE); // bottom left
                    parts[7] = createPart(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, width, height, PLAYER_SIZE, PLAYER_SIZE); // bottom right
                }
                break;
            } // case 4

        } // end casing on stage to build layout
    }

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
            switch (cycling) {
                default: {
                    // In cycling mode a part only counts down. It is finished once its count is
                    // already zero at the start of a tick.
                    if (parts[k].count > 0)
                        parts[k].count--;
                    else {
                        finishedCount++;
                    }
                    break; // Animation completed on this particle if 0
                }
                case (MODE_ONE_SHOT): {
                    if (parts[k].count > 0) {
                        // elapsed is shared by all parts and bumped once per live part per tick,
                        // so with two or more parts it reaches 2 during the first tick.
                        elapsed++;
                        // parts only start moving once elapsed reaches 2
                        if (elapsed >= 2) {
                            // The acceleration sign is flipped once, when speed is negative, so it
                            // speeds the part up in its direction of travel. For example, speed -8
                            // with cost 2 gives cost -2 and speeds -10, -12 and so on. The mode
                            // flag stops a second flip.
                            if (parts[k].speed != 0 && parts[k].speed < 0 && parts[k].mode == 0) { // flag keeps this from retriggering
                                parts[k].cost *= -1; // match acceleration to the polarity of the speed
                                parts[k].mode = 1;
                            }
                            if (parts[k].range != 0 && parts[k].range < 0 && parts[k].state == 0) { // flag keeps this from retriggering
                                parts[k].level *= -1; // match acceleration to the polarity of the range
                                parts[k].state = 1;
                            }
                            // An axis with zero speed stays at zero, so acceleration never starts
                            // motion on an axis the part was not moving along.
                            if (parts[k].speed != 0) {
                                parts[k].speed += parts[k].cost;
                            }
                            if (parts[k].range != 0) {
                                parts[k].range += parts[k].level;
                            }
                            parts[k].attack += parts[k].speed;
                            parts[k].defense += parts[k].range;
                        }
                        parts[k].count--;
                        if (stage >= -4) {
                            if (host.kind == 1) {
                                // The scan starts at index 1, so the actor at index 0 is never
                                // tested.
                                for (int m = 1; m < GameCanvas.sprites.size(); m++) {
                                    Actor tmp = (Actor) GameCanvas.sprites.get(m);
                                    if (tmp.marked && GameCanvas.gameState == 11) {
                                        GameCanvas.target = tmp;
                                        // The hit test uses the centre of the part's frame: its
                                        // position plus half the frame size.
                                        if (GameCanvas.target.containsPoint(parts[k].attack + frames[0].getWidth() / 2, parts[k].defense + frames[0].getHeight() / 2)) {
                                            GameCanvas.target.healthCurrent -= GameCanvas.player.attack;
                                            parts[k].count = 0;
                                            if (GameCanvas.target.attack > 0) {
                                                GameCanvas.target.clearTimer();
                                            }
                                            // Actors of type 13, 14 and 15 take damage here but
                                            // are never killed by it.
                                            if (GameCanvas.target.actorId != 13 && GameCanvas.target.actorId != 14 && GameCanvas.target.actorId != 15) {
                                                if (GameCanvas.target.healthCurrent <= 0) {
                                                    game.killActor(GameCanvas.target, GameCanvas.target.uid);
                                                }
                                            }
                                            // This break leaves only the actor loop. The part is
                                            // already expired, and the remaining parts are still
                                            // processed.
                                            break;
                                        }
                                    }
                                }
                            } else // for the player
                            {
                                if (GameCanvas.fastMode) {
                                    for (int m = 1; m < GameCanvas.sprites.size(); m++) {
                                        GameCanvas.target = (Actor) GameCanvas.sprites.get(m);
                                        if (GameCanvas.gameState == 11 && (GameCanvas.target.actorId == 8 || GameCanvas.target.actorId == 9 || GameCanvas.target.actorId == 10)
                                                && GameCanvas.target.containsPoint(parts[k].attack + frames[0].getWidth() / 2, parts[k].defense + frames[0].getHeight() / 2)) {
                                            GameCanvas.target.healthCurrent -= host.attack / 2;
                                            parts[k].count = 0;
                                            if (GameCanvas.target.healthCurrent <= 0) {
                                                game.killActor(GameCanvas.target, GameCanvas.target.uid);
                                            }
                                            // Returning ends the whole update for this tick. Later
                                            // parts neither move nor collide, and the finished
                                            // check waits for the next tick.
                                            return;
                                        }
                                    }
                                }
                                // collision test for player
                                if (GameCanvas.player.containsPoint(parts[k].attack + frames[0].getWidth() / 2, parts[k].defense + frames[0].getHeight() / 2)) {
                                    GameCanvas.player.healthCurrent -= host.attack / 2;
                                    game.vibrate();
                                    game.checkPlayerDeathNow();
                                    parts[k].count = 0;
                                    // Leaving the parts loop still reaches the finished check, but
                                    // it counts only the parts already visited.
                                    break partsLoop;
                                }
                            }
                        }
                    }
                    else {
                        finishedCount++;
                    }
                    break; // once count expires, animation done.
                }
            } // switch
        } // for check at each particle

        // The effect is finished when every visited part has expired. Frames and parts are then
        // dropped, so draw and update return at once.
        if (finishedCount >= parts.length) {
            finished = true;
            frames = null;
            parts = null;
            System.gc();
        }
    } // Update()

    public void draw(Graphics g, int X, int Y) {
        if (parts == null || finished)
            return;
        int finishCount = 0;
        for (int k = 0; k < parts.length; k++) {
            if (parts[k] == null)
                continue;
            if (parts[k].count > 0) {
                int off = 0;
                int frame = 0;
                // Diagonal facings (5 to 8) use the second frame, and the others use the first.
                if (layout > 4)
                    frame = 1;
                // off is the drawing offset chosen by facing. Facings 1 and 7 use 0.
                switch (layout) {
                    case 3:
                        off = GameCanvas.ROTATE_180;
                        break;
                    case 4:
                        off = GameCanvas.ROTATE_90;
                        break;
                    case 1:
                        off = 0;
                        break;
                    case 2:
                        off = GameCanvas.ROTATE_270;
                        break;
                    case 5:
                        off = GameCanvas.ROTATE_270;
                        break;
                    case 6:
                        off = GameCanvas.ROTATE_180;
                        break;
                    case 7:
                        off = 0;
                        break;
                    case 8:
                        off = GameCanvas.ROTATE_90;
                        break;
                    default:
                        break;

                }
                if (cycling == 1) {
                    // The frame index advances on each draw where count is a multiple of kind.
                    if (parts[k].count % parts[k].kind == 0) {
                        parts[k].flags++;
                    }
                    frame = parts[k].flags;
                }
                // The index is clamped so a part that outlives its frames keeps showing the last
                // one.
                if (frame >= frames.length)
                    frame = frames.length - 1;
                game.drawRotatedImage(g, frames[frame], parts[k].attack + X, parts[k].defense + Y, off);
            }
            else {
                finishCount++;
                // This runs from draw once every part has expired, in the window before the next
                // update sets finished. If draw is called more than once in that window, the end
                // action runs each time.
                if (finishCount >= parts.length && dropType != -1 && endTarget != null)
                {
                    GameMidlet.gameCanvas.addDropItem(endTarget, dropType);
                }
            }
        }
    } // Draw()
} // Class SpriteEffect

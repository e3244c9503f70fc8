/*
 * Models one game actor: its stats, position, hit box, sprite frames and a timed state such as
 * being hit. An actor is built in one of two ways: by copying geometry from another actor, or by
 * reading a fixed-size record from GameCanvas.actorData, whose sprite name selects cached images
 * from one of two archives. updateState advances timers by GameCanvas.frameDelay and ends a state
 * once its duration passes. draw counts ticks and renders the message clock, shadow, health bar
 * and sprite, with a brief shake after setState. Movement goes through moveWithinBounds and step,
 * facing through setDirection and setFacing, and collision through the contains and hitTest
 * methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
    String label;
    int status;
    int experience;
    int maxHealth = 500;
    int healthCurrent;
    int healthMax;
    int strength = 100;
    int defense = 100;
    int magic = 100;
    int agility = 100;
    int attack;
    int maxPower;
    int accuracy = 70;
    int timer;
    int power;
    int fireRange;
    int targetY;
    int homeX;
    int homeY;
    int pathIndex;
    boolean active = false;
    int uid;
    String title;
    int targetLane;
    boolean visible;
    boolean collidable;
    int kind;
    private boolean showingMessage;
    int messageDuration;
    int messageTimer;
    String[] messageLines;
    public static final byte KIND_PLAYER = 1;
    public static final byte EVENT_ENTER = 101;
    public static final byte EVENT_LEAVE = 102;
    public static final byte HIDDEN = 0;
    public static final byte SHOWN = 1;
    public static final byte MODE_FRAMES = 0;
    public static final byte MODE_DIRECTIONAL = 1;
    public static final byte STATE_NONE = 0;
    public static final byte STATE_ACTIVE = 1;
    public static final byte STATE_HIT = 3;
    /**
     * Set to 1 by an accepted setState and back to 0 when updateState ends the state; draw applies
     * the shake only while it is 1.
     */
    public int hurtFlag = 0;
    public byte state = 0;
    int stateTimer;
    int stateDuration;
    int frameWidth;
    int frameHeight;
    int directionCount;
    int framesPerDirection;
    int moveStep;
    public boolean marked;
    int drawMode;
    /**
     * Filled by setDirection only for directions 5 to 8, with the two cardinal directions that
     * make up the diagonal; for example, direction 5 stores 1 and 4, and cardinal directions leave
     * it as it was.
     */
    byte[] diagonalParts = new byte[2];
    int moveDirection;
    String spriteName;
    String altName;
    String scriptName;
    int screenX;
    int screenY;
    int posX;
    int posY;
    int frame;
    byte facing;
    Image[] images;
    static Image[] sharedImages;
    int hitOffsetX;
    int hitOffsetY;
    int hitW;
    int hitH;
    long ticks;
    int lastX;
    int lastY;
    int ownerId;
    int frameIndex;
    /**
     * Counts up by frameDelay in updateState. draw shows the health bar only while it lies in 0 to
     * 999, so the starting 2000 keeps the bar hidden until clearTimer sets it to 0.
     */
    int healthBarTimer = 2000;
    byte shakeX;
    byte shakeY;
    /**
     * Cursor into GameCanvas.actorData, advanced by readByte, readUShort and readName while the
     * record constructor parses.
     */
    int readPos;
    int actorId;
    byte team = 0;
    byte layer = 0;
    /**
     * Stays 0 until the first draw scans GameCanvas.noShadowIds, so that lookup runs once per
     * actor and its result is kept in hasShadow.
     */
    byte shadowChecked = 0;
    boolean hasShadow = true;

    /**
     * Copies only kind, label, position, hit box, step and facing; images, stats, sprite names and
     * timers keep their field defaults.
     */
    public Actor(Actor other) {
        this.kind = other.kind;
        this.label = other.label;
        this.posX = other.posX;
        this.posY = other.posY;
        this.hitOffsetX = other.hitOffsetX;
        this.hitOffsetY = other.hitOffsetY;
        this.hitW = other.hitW;
        this.hitH = other.hitH;
        this.moveStep = other.moveStep;
        this.facing = other.facing;
    }

    /**
     * Returns the next byte as a signed Java byte, so stored values 128 to 255 come back negative,
     * and moves the cursor by one.
     */
    private byte readByte() {
        byte b = GameCanvas.actorData[this.readPos];
        this.readPos++;
        return b;
    }

    /**
     * Combines two bytes big-endian into 0 to 65535; for example, bytes 0x01 and 0x2C give 256 +
     * 44 = 300.
     */
    private int readUShort() {
        byte b1 = GameCanvas.actorData[this.readPos];
        this.readPos++;
        byte b2 = GameCanvas.actorData[this.readPos];
        this.readPos++;
        return ((b1 & 255) << 8) | (b2 & 255);
    }

    // Reads a fixed 8-byte name field and turns it into a resource path.
    private String readName() {
        // Decodes with the platform default encoding. trim removes padding spaces and control
        // characters at both ends, so a field holding d1.i plus padding yields /d1.i, and a field
        // of only padding yields null.
        String s = new String(GameCanvas.actorData, this.readPos, 8);
        this.readPos += 8;
        String s2 = s.trim();
        if (s2.length() > 0) {
            return "/" + s2;
        }
        return null;
    }

    /**
     * Parses record index from GameCanvas.actorData in this order: one skipped byte, drawMode,
     * four 16-bit values, five layout bytes, the marked flag, four hit-box bytes and three 8-byte
     * names, 44 bytes in all. It then loads the frames and resets the position.
     */
    public Actor(int index, int uid) {
        this.uid = uid;
        this.actorId = index;
        // Two header bytes precede the records, so record 3 in records of R bytes starts at 2 +
        // 3R.
        this.readPos = 2 + (index * GameCanvas.actorRecordSize);
        readByte();
        this.drawMode = readByte();
        this.healthCurrent = readUShort();
        this.healthMax = readUShort();
        this.attack = readUShort();
        this.maxPower = readUShort();
        this.frameWidth = readByte();
        this.frameHeight = readByte();
        this.directionCount = readByte();
        this.framesPerDirection = readByte();
        this.moveStep = readByte();
        // Any flag byte other than 1 leaves marked at its default false.
        if (readByte() == 1) {
            this.marked = true;
        }
        this.hitOffsetX = readByte();
        this.hitOffsetY = readByte();
        this.hitW = readByte();
        this.hitH = readByte();
        this.spriteName = readName();
        this.altName = readName();
        this.title = readName();
        // The sprite is looked up in pakArchive first; when it is absent there, the frames come
        // from commonPak, in both cases cut to frameWidth by frameHeight.
        if (GameCanvas.pakArchive.indexOf(this.spriteName) >= 0) {
            this.images = GameCanvas.getCachedImages(GameCanvas.pakArchive, this.spriteName, this.frameWidth, this.frameHeight);
        } else {
            this.images = GameCanvas.getCachedImages(GameCanvas.commonPak, this.spriteName, this.frameWidth, this.frameHeight);
        }
        // Clears the position so a freshly loaded actor starts at the origin facing 1, visible and
        // collidable.
        reset();
    }

    /**
     * Puts screen and world position to zero and facing to 1, and turns visibility and collision
     * back on; stats, timers and state are left unchanged.
     */
    public void reset() {
        this.screenY = 0;
        this.screenX = 0;
        this.posY = 0;
        this.posX = 0;
        this.facing = 1;
        this.collidable = true;
        this.visible = true;
    }

    /**
     * Restarting healthBarTimer at 0 makes draw show the health bar until updateState has added
     * 1000 or more of frameDelay.
     */
    public void clearTimer() {
        this.healthBarTimer = 0;
    }

    /**
     * Wraps text to two thirds of the screen width, for example 160 pixels on a 240-pixel screen,
     * and shows it for duration units of frameDelay. draw counts messageTimer up and ends the
     * message once messageTimer exceeds duration.
     */
    public void setMessage(String str, int duration) {
        this.messageLines = GameCanvas.wrapText(str, GameCanvas.screenWidth - (GameCanvas.screenWidth / 3));
        this.messageDuration = duration;
        this.showingMessage = true;
    }

    public boolean hasMessage() {
        return this.showingMessage;
    }

    public void clearMessage() {
        this.showingMessage = false;
        // Besides hiding the message, this sets GameMidlet.gameCanvas.gameState to 3, so every
        // expired or cleared message changes the canvas state too.
        GameMidlet.gameCanvas.gameState = 3;
    }

    /**
     * A new state is taken only when none is active and the last duration has run out; otherwise
     * the call is ignored. Any accepted state sets hurtFlag and restarts ticks, which starts the
     * shake in draw; only STATE_HIT does more.
     */
    public void setState(byte newState, int duration) {
        if (this.state == STATE_NONE && this.stateTimer >= this.stateDuration) {
            this.state = newState;
            this.stateDuration = duration;
            this.stateTimer = 0;
            this.hurtFlag = 1;
            this.ticks = 0L;
            switch (this.state) {
                case STATE_HIT:
                    // Only a non-player actor with one of these sprites gets a new targetLane.
                    // Any other actor keeps its previous value. The effect spawns for every kind.
                    if (this.kind != KIND_PLAYER) {
                        if (this.spriteName.compareTo("/d1.i") == 0 || this.spriteName.compareTo("/d3.i") == 0) {
                            this.targetLane = -2;
                        } else if (this.spriteName.compareTo("/d2.i") == 0) {
                            this.targetLane = 0;
                        } else if (this.spriteName.compareTo("/d4.i") == 0) {
                            this.targetLane = -1;
                        } else if (this.spriteName.compareTo("/boss1.i") == 0) {
                            this.targetLane = -3;
                        } else if (this.spriteName.compareTo("/boss2.i") == 0) {
                            this.targetLane = 4;
                        }
                    }
                    GameMidlet.gameCanvas.spawnEffect(this);
                    break;
            }
        }
    }

    /**
     * Advances both timers by GameCanvas.frameDelay and ends an active state once stateTimer
     * reaches its duration, clearing hurtFlag so setState can accept the next state.
     */
    public void updateState() {
        this.stateTimer += GameCanvas.frameDelay;
        this.healthBarTimer += GameCanvas.frameDelay;
        if (this.state != STATE_NONE && this.stateTimer >= this.stateDuration) {
            this.state = STATE_NONE;
            this.hurtFlag = 0;
        }
    }

    public void drawMessage(Graphics g) {
        if (this.showingMessage) {
            int top = (this.posY + GameMidlet.gameCanvas.viewY) - (this.messageLines.length * 15);
            g.setColor(0);
            for (int line = 0; line < this.messageLines.length; line++) {
                GameCanvas.drawOutlinedString(g, this.messageLines[line], ((GameCanvas.screenWidth - GameCanvas.stringWidth(this.messageLines[line], GameCanvas.smallFont)) / 2) + ((((GameMidlet.gameCanvas.viewX + this.posX) + (this.frameWidth / 2)) - (GameCanvas.screenWidth / 2)) / 2), top + (line * 14), 0, GameCanvas.COLOR_YELLOW);
            }
        }
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        // The message clock runs inside draw, so a message only expires while the actor is being
        // drawn.
        if (this.showingMessage) {
            this.messageTimer += GameCanvas.frameDelay;
            if (this.messageTimer > this.messageDuration) {
                clearMessage();
                this.messageLines = null;
                this.messageTimer = 0;
            }
        }
        // ticks counts draws; setState resets it to 0, so the first draw after a new state sees 1.
        this.ticks++;
        int drawX = this.posX + offsetX;
        int drawY = this.posY + offsetY;
        byte shiftX = 0;
        byte shiftY = 0;
        // Shake offsets from setFacing apply for the first 2 draws of a state on other actors and
        // for the first 5 on the player.
        if (this.hurtFlag == 1 && this.ticks <= 2 && this.kind != KIND_PLAYER) {
            shiftX = this.shakeX;
            shiftY = this.shakeY;
        }
        if (this.hurtFlag == 1 && this.ticks <= 5 && this.kind == KIND_PLAYER) {
            shiftX = this.shakeX;
            shiftY = this.shakeY;
        }
        if (this.shadowChecked == 0) {
            for (int n = 0; n < GameCanvas.noShadowIds.length; n++) {
                if (this.actorId == GameCanvas.noShadowIds[n]) {
                    this.hasShadow = false;
                }
            }
            this.shadowChecked = 1;
        }
        if (this.hasShadow) {
            g.setColor(0);
            // The shadow is a black ellipse of hit-box size, moved 6 pixels below the hit box and
            // drawn before the sprite so the sprite covers it.
            g.fillArc(this.posX + offsetX + this.hitOffsetX, this.posY + offsetY + this.hitOffsetY + 6, this.hitW, this.hitH, 0, 360);
        }
        if (this.healthBarTimer >= 0 && this.healthBarTimer < 1000) {
            g.setColor(GameCanvas.COLOR_RED);
            // The bar is 20 pixels wide, centered over the frame, with a filled share of
            // healthCurrent * 20 / healthMax. For example, 250 of 500 health fills 10 pixels, and
            // a 16-wide frame starts the bar at drawX - 2.
            g.fillRect(drawX - ((20 - this.frameWidth) / 2), drawY - 3, (this.healthCurrent * 20) / this.healthMax, 3);
            g.setColor(0);
            g.drawRect((drawX - ((20 - this.frameWidth) / 2)) - 1, drawY - 4, 20 + 1, 4);
        }
        // Alternates the walking frame only while the actor has moved since the last draw.
        int walkPhase = 0;
        if (this.lastX != this.posX || this.lastY != this.posY) {
            // ticks % 2 flips between 0 and 1 on successive draws, giving a two-step walk.
            walkPhase = (int) (this.ticks % 2);
        }
        switch (this.drawMode) {
            case MODE_FRAMES:
                // Frames are stored in rows of framesPerDirection per facing, so facing 3, four
                // frames per direction and frame 1 give index 9; the index is clamped to the last
                // image if the strip is shorter.
                this.frameIndex = ((this.facing - 1) * this.framesPerDirection) + this.frame;
                if (this.frameIndex >= this.images.length) {
                    this.frameIndex = this.images.length - 1;
                }
                GameCanvas.drawImageIfPresent(g, this.images[this.frameIndex], drawX + shiftX, drawY + shiftY);
                break;
            case MODE_DIRECTIONAL:
                int frameSlot = 0;
                int transform = 0;
                // Four-direction sprites use slots 0 to 3. Facings 1 and 3 animate by alternately
                // passing FLIP_HORIZONTAL on one image. Facing 4 reuses facing 2's frames with that
                // transform.
                switch (this.directionCount) {
                    case 4:
                        switch (this.facing) {
                            case 1:
                                frameSlot = 0;
                                if (walkPhase != 0) {
                                    transform = GameCanvas.FLIP_HORIZONTAL;
                                    break;
                                } else {
                                    transform = 0;
                                    break;
                                }
                            case 2:
                                frameSlot = 1 + walkPhase;
                                break;
                            case 3:
                                frameSlot = 3;
                                if (walkPhase != 0) {
                                    transform = GameCanvas.FLIP_HORIZONTAL;
                                    break;
                                } else {
                                    transform = 0;
                                    break;
                                }
                            case 4:
                                frameSlot = 1 + walkPhase;
                                transform = GameCanvas.FLIP_HORIZONTAL;
                                break;
                        }
                        GameMidlet.gameCanvas.drawRotatedImage(g, this.images[frameSlot], drawX + shiftX, drawY + shiftY, transform);
                        this.lastX = this.posX;
                        this.lastY = this.posY;
                        return;
                    // Eight-direction sprites hold two rows of five images, and walkPhase selects
                    // the row. Facings 4, 6 and 8 reuse the images of 2, 5 and 7 with transform
                    // FLIP_HORIZONTAL.
                    case 8:
                        switch (this.facing) {
                            case 1:
                                frameSlot = walkPhase * 5;
                                break;
                            case 2:
                                frameSlot = 1 + (walkPhase * 5);
                                break;
                            case 3:
                                frameSlot = 2 + (walkPhase * 5);
                                break;
                            case 4:
                                frameSlot = 1 + (walkPhase * 5);
                                transform = GameCanvas.FLIP_HORIZONTAL;
                                break;
                            case 5:
                                frameSlot = 4 + (walkPhase * 5);
                                break;
                            case 6:
                                frameSlot = 4 + (walkPhase * 5);
                                transform = GameCanvas.FLIP_HORIZONTAL;
                                break;
                            case 7:
                                frameSlot = 3 + (walkPhase * 5);
                                break;
                            case 8:
                                frameSlot = 3 + (walkPhase * 5);
                                transform = GameCanvas.FLIP_HORIZONTAL;
                                break;
                        }
                        GameMidlet.gameCanvas.drawRotatedImage(g, this.images[frameSlot], drawX + shiftX, drawY + shiftY, transform);
                        this.lastX = this.posX;
                        this.lastY = this.posY;
                        return;
                }
            default:
                break;
        }
        // Also reached when directionCount is neither 4 nor 8, in which case no sprite is drawn.
        // Saving the position here and on the directional paths lets the next draw tell whether
        // the actor moved.
        this.lastX = this.posX;
        this.lastY = this.posY;
    }

    /**
     * The bounds are checked before moving, so one step can pass them by up to the speed. Only
     * vertical moves are halved when moveDirection is above 4. For example, speed 5 becomes 2
     * while horizontal stays 5. step() applies the same move to the screen position.
     */
    public void moveWithinBounds(int direction, int minX, int minY, int maxX, int maxY) {
        int speed = this.moveStep;
        if (this.moveDirection > 4) {
            speed /= 2;
        }
        // Direction 1 lowers screenY, 2 raises screenX, 3 raises screenY and 4 lowers screenX;
        // other values do nothing.
        switch (direction) {
            case 1:
                if (this.screenY > minY) {
                    this.screenY -= speed;
                    step(direction);
                    return;
                }
                return;
            case 2:
                if (this.screenX < maxX) {
                    this.screenX += this.moveStep;
                    step(direction);
                    return;
                }
                return;
            case 3:
                if (this.screenY < maxY) {
                    this.screenY += speed;
                    step(direction);
                    return;
                }
                return;
            case 4:
                if (this.screenX > minX) {
                    this.screenX -= this.moveStep;
                    step(direction);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Advances the animation frame on even ticks and wraps it at framesPerDirection, so when
     * called once per draw each frame holds for two ticks. It then moves the world position by the
     * same rules as moveWithinBounds, with no bounds check.
     */
    public void step(int direction) {
        if (this.ticks % 2 == 0) {
            this.frame++;
        }
        if (this.frame >= this.framesPerDirection) {
            this.frame = 0;
        }
        int speed = this.moveStep;
        if (this.moveDirection > 4) {
            speed /= 2;
        }
        switch (direction) {
            case 1:
                this.posY -= speed;
                return;
            case 2:
                this.posX += this.moveStep;
                return;
            case 3:
                this.posY += speed;
                return;
            case 4:
                this.posX -= this.moveStep;
                return;
            default:
                return;
        }
    }

    /**
     * True when the point lies in the hit box placed at hitOffset from the position, edges
     * included; a non-collidable actor never contains a point.
     */
    public boolean containsPoint(int px, int py) {
        return this.collidable && px >= this.posX + this.hitOffsetX && py >= this.posY + this.hitOffsetY && px <= (this.posX + this.hitOffsetX) + this.hitW && py <= (this.posY + this.hitOffsetY) + this.hitH;
    }

    /**
     * Same test against the full frame rectangle starting at posX, posY, ignoring the hit-box
     * offsets.
     */
    public boolean containsPointBox(int px, int py) {
        return this.collidable && px >= this.posX && py >= this.posY && px <= this.posX + this.frameWidth && py <= this.posY + this.frameHeight;
    }

    public boolean hitTest(int x, int y, int width, int height) {
        if (this.collidable) {
            // Probes sit 5 pixels out; an area at x 10 with width 20 gives probe x values 15, 20
            // and 25.
            int reach = 5;
            int centerX = x + (width / 2);
            int centerY = y + (height / 2);
            // Probes the center of the given area and four points around it.
            int[] xs = {centerX, centerX + reach, centerX - reach, centerX, centerX};
            int[] ys = {centerY, centerY, centerY, centerY - reach, centerY + reach};
            for (int n = 0; n < xs.length; n++) {
                if (containsPointBox(xs[n], ys[n])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Sets facing to a direction from 1 to 8 and sets the shake offset that draw uses after a
     * state change. Cardinal shakes are 3 pixels for the player and 4 pixels of the opposite sign
     * for other actors; diagonals use 2 on both axes for every kind. Other values only zero the
     * shake.
     */
    public void setFacing(int direction) {
        this.shakeY = 0;
        this.shakeX = 0;
        switch (direction) {
            case 1:
                this.facing = 1;
                if (this.kind == KIND_PLAYER) {
                    this.shakeY = -3;
                    return;
                } else {
                    this.shakeY = 4;
                    return;
                }
            case 2:
                this.facing = 2;
                if (this.kind == KIND_PLAYER) {
                    this.shakeX = 3;
                    return;
                } else {
                    this.shakeX = -4;
                    return;
                }
            case 3:
                this.facing = 3;
                if (this.kind == KIND_PLAYER) {
                    this.shakeY = 3;
                    return;
                } else {
                    this.shakeY = -4;
                    return;
                }
            case 4:
                this.facing = 4;
                if (this.kind == KIND_PLAYER) {
                    this.shakeX = -3;
                    return;
                } else {
                    this.shakeX = 4;
                    return;
                }
            case 5:
                this.facing = 5;
                this.shakeX = 2;
                this.shakeY = 2;
                return;
            case 6:
                this.facing = 6;
                this.shakeX = -2;
                this.shakeY = 2;
                return;
            case 7:
                this.facing = 7;
                this.shakeX = 2;
                this.shakeY = -2;
                return;
            case 8:
                this.facing = 8;
                this.shakeX = -2;
                this.shakeY = -2;
                return;
            default:
                return;
        }
    }

    /**
     * Maps direction to facing as 1 to 3, 2 to 4, 3 to 1, 4 to 2, 5 to 8, 6 to 7, 7 to 6 and 8 to
     * 5, and for diagonals records their two cardinal parts.
     */
    public void setDirection(int direction) {
        switch (direction) {
            case 1:
                setFacing(3);
                return;
            case 2:
                setFacing(4);
                return;
            case 3:
                setFacing(1);
                return;
            case 4:
                setFacing(2);
                return;
            case 5:
                setFacing(8);
                this.diagonalParts[0] = 1;
                this.diagonalParts[1] = 4;
                return;
            case 6:
                setFacing(7);
                this.diagonalParts[0] = 1;
                this.diagonalParts[1] = 2;
                return;
            case 7:
                setFacing(6);
                this.diagonalParts[0] = 3;
                this.diagonalParts[1] = 4;
                return;
            case 8:
                setFacing(5);
                this.diagonalParts[0] = 3;
                this.diagonalParts[1] = 2;
                return;
            default:
                return;
        }
    }
}

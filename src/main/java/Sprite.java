/*
 * Holds one game object: position, health, combat values and the animation state it plays from a
 * shared AnimationSet. setType loads per-type defaults, attachWorld binds the set and resolves
 * sheet and animation indices, and setAction switches animation; draw, update and the box getters
 * need that binding first. Each update advances the frame from tickCounter and, when an animation
 * ends, may deactivate the object or change its state. A countdown in blinkTimer drives the
 * player's respawn and invulnerable blinking.
 */
import javax.microedition.lcdui.Graphics;

// Sprite类
public class Sprite {
    // 数值属性
    public int x, y, yOffset, prevX, prevY, prevYOffset;
    public int maxHealth, health;
    public int frameLimit;
    public int frame, action;
    public int blinkTimer;

    // 布尔属性
    public boolean invulnerable;
    /**
     * Cached lookups for typeId and action, refreshed by attachWorld, by setType once attached,
     * and by setAction.
     */
    private int sheetId, animId;
    /**
     * hitBox and depthBox are reused, so an array returned by a getter is overwritten by the next
     * call on this sprite.
     */
    private int[] depthBox, hitBox, cache;
    private int overlayId, overlayFrame, spare;
    public byte facing, layer, state, speed;
    public byte velocityX, velocityY, velocityZ, damage;
    public byte fireInterval, tickCounter;
    public short frameTicks;
    public short typeId, shotType;

    AnimationSet world;

    /**
     * world is still null here, so setType skips the animation lookup; attachWorld must run before
     * the animation is used.
     */
    public Sprite(short index) {
        setType(index);
        depthBox = new int[4];
        hitBox = new int[4];
        invulnerable = false;
    }

    public void release() {
        world = null;
        depthBox = null;
        hitBox = null;
        cache = null;
    }

    /**
     * Resolves the sheet and animation for the current typeId and action. The previous position
     * starts equal to the current one.
     */
    public void attachWorld(AnimationSet g) {
        world = g;
        sheetId = g.idIndex(typeId);
        animId = g.actionFrameIndex(sheetId, action);
        frameTicks = g.frameTicks(sheetId, animId);
        frameLimit = g.actionFrameCount(sheetId, animId);
        prevX = x;
        prevY = y;
        prevYOffset = yOffset;
    }

    /**
     * Resets shared defaults, then lets the switch override them per type. Unlisted types keep
     * health -1 and damage 0.
     */
    public void setType(short index) {
        typeId = index;
        tickCounter = 0;
        frame = 0;
        state = 1;
        layer = 1;
        speed = 0;
        facing = 3;
        action = 1;
        shotType = 0;
        health = -1;
        damage = 0;
        blinkTimer = 0;
        switch (index) {
            // Type 0 gets the same maxHealth, shotType 60 and fireInterval 4 that update restores
            // after a respawn.
            case 0:
                speed = 5;
                maxHealth = 12;
                health = maxHealth;
                shotType = 60;
                fireInterval = 4;
                break;

            case 1:
                speed = 1;
                health = 20;
                shotType = 70;
                fireInterval = 12;
                damage = 1;
                break;

            case 2:
                speed = 3;
                health = 30;
                shotType = 70;
                fireInterval = 12;
                damage = 1;
                // nextInt() & 1 is 0 or 1, so facing becomes 0 or 2.
                facing = (byte) (Math.abs(GameCanvas.random.nextInt() & 1) << 1);
                break;

            case 3:
                speed = 2;
                health = 30;
                shotType = 70;
                fireInterval = 12;
                damage = 1;
                break;

            case 4:
                speed = 4;
                health = 50;
                shotType = 73;
                fireInterval = 10;
                damage = 2;
                facing = (byte) (Math.abs(GameCanvas.random.nextInt() & 1) << 1);
                break;

            case 5:
                speed = 2;
                maxHealth = 3000;
                health = maxHealth;
                shotType = 71;
                damage = 2;
                facing = 0;
                break;

            case 6:
                speed = 2;
                maxHealth = 5000;
                health = maxHealth;
                shotType = 72;
                damage = 2;
                break;

            case 22:
                shotType = 63;
                fireInterval = 10;
                break;

            case 20:
                shotType = 61;
                fireInterval = 8;
                break;

            // Types 60-74 set only damage; speed, health and shotType keep the reset values.
            case 60:
                damage = 10;
                break;

            case 72:
                damage = 5;
                break;

            case 63:
                damage = 30;
                break;

            case 61:
                damage = 20;
                break;

            case 31:
            case 30:
            case 70:
                damage = 1;
                break;

            case 71:
            case 73:
                damage = 2;
                break;

            case 74:
                damage = 3;
                break;

            case 40:
                health = 1;
                damage = 3;
                break;
        }
        // Only an attached sprite re-resolves its animation, so a type change at run time picks up
        // the new sheet; in the constructor world is null.
        if (world != null) {
            sheetId = world.idIndex(typeId);
            animId = world.actionFrameIndex(sheetId, action);
            frameTicks = world.frameTicks(sheetId, animId);
            frameLimit = world.actionFrameCount(sheetId, animId);
        }
    }

    /**
     * Restarts the animation from frame 0 with the new action's timing and length; world must
     * already be attached.
     */
    public void setAction(int i) {
        action = i;
        tickCounter = 0;
        frame = 0;
        animId = world.actionFrameIndex(sheetId, action);
        frameTicks = world.frameTicks(sheetId, animId);
        frameLimit = world.actionFrameCount(sheetId, animId);
    }

    public int[] getHitBox() {
        // The frame's map rectangle is moved to the sprite's position: x 100 with offset -8 gives
        // a left edge of 92.
        hitBox[0] = x + world.frameMapX(sheetId, animId, frame);
        hitBox[1] = y + world.frameMapY(sheetId, animId, frame);
        hitBox[2] = world.frameMapW(sheetId, animId, frame);
        hitBox[3] = world.frameMapH(sheetId, animId, frame);
        // A zero width or height means the frame has no box, so callers get null and must check
        // for it.
        if (hitBox[2] == 0 || hitBox[3] == 0)
            return null;
        else
            return hitBox;
    }

    public int[] getDepthBox() {
        depthBox[0] = x + world.layerX(sheetId, animId, frame);
        // The vertical position depends only on -yOffset plus the frame's layer offset, not on y.
        depthBox[1] = (-yOffset) + world.layerY(sheetId, animId, frame);
        depthBox[2] = world.layerW(sheetId, animId, frame);
        depthBox[3] = world.layerH(sheetId, animId, frame);
        if (depthBox[2] == 0 || depthBox[3] == 0)
            return null;
        else
            return depthBox;
    }

    public int getBoxWidth() {
        return world.frameMapW(sheetId, animId, frame);
    }

    public int getBoxHeight() {
        return world.frameMapH(sheetId, animId, frame);
    }

    public int getOffsetX() {
        return world.layerW(sheetId, animId, frame);
    }

    public int getBodyHeight() {
        return world.layerH(sheetId, animId, frame);
    }

    public void draw(Graphics g, int camX, int camY) {
        // States 0 and below, and state 4, are not drawn. An invulnerable player is skipped on even
        // blinkTimer values, which makes it flicker.
        if (state <= 0 || state == 4)
            return;
        if (typeId == 0 && blinkTimer % 2 == 0 && invulnerable)
            return;

        // Subtracts the camera and raises the sprite by yOffset: x 120, camX 100, y 80, camY 40
        // and yOffset 10 draw at 20, 30.
        world.drawFrame(g, x - camX, y - camY - yOffset, sheetId, animId, frame);

        // Types 20-29 also draw sheet 82 over themselves with the same action and frame, repeating
        // the lookup on each draw.
        if (typeId >= 20 && typeId < 30) {
            overlayId = world.idIndex((short) 82);
            overlayFrame = world.actionFrameIndex(overlayId, action);
            world.drawFrame(g, x - camX, y - camY - yOffset, overlayId, overlayFrame, frame);
        }
    }

    public void update() {
        // Inactive sprites neither count down blinkTimer nor animate.
        if (state <= 0)
            return;
        if (blinkTimer > 0) {
            blinkTimer--;
            // When the countdown ends for the player in state 4, the player comes back in state 1
            // with full health and blinks invulnerable for 10 more ticks. For type 5 the countdown
            // restarts at 100 and repeats.
            if (blinkTimer == 0) {
                if (typeId == 0) {
                    if (state == 4) {
                        blinkTimer = 10;
                        invulnerable = true;
                        health = maxHealth;
                        shotType = 60;
                        fireInterval = 4;
                        state = 1;
                        setAction(0);
                    } else {
                        invulnerable = false;
                    }
                } else if (typeId == 5)
                    blinkTimer = 100;
            }
        }
        tickCounter++;
        // The frame follows elapsed ticks: frameTicks 3 and tickCounter 7 give frame 2, so
        // frameTicks must not be 0.
        frame = tickCounter / frameTicks;
        if (frame >= frameLimit) {
            // At the end of an animation, types 60-79 in state 2 return to state 1 with action 1,
            // while 72 and 74 otherwise become inactive; types 80 and up become inactive.
            if (typeId >= 60 && typeId < 80) {
                if (state == 2) {
                    state = 1;
                    setAction(1);
                } else if (typeId == 74 || typeId == 72) {
                    state = 0;
                    setAction(0);
                }
            } else if (typeId >= 80) {
                state = 0;
                setAction(0);
            } else if (typeId == 81) {
                state = 0;
                setAction(0);
            }
            // The counters reset in every end case, so animations that keep running loop from
            // frame 0.
            tickCounter = 0;
            frame = 0;
        }
    }
}

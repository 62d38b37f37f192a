import javax.microedition.lcdui.Graphics;

// Sprite类
public class Sprite {
    // 数值属性
    public int x, y, yOffset, prevX, prevY, prevYOffset;
    public int baseRange, range;
    public int frameLimit;
    public int frame, direction;
    public int blinkTimer;

    // 布尔属性
    public boolean hidden;
    private int sheetId, animId;
    private int[] attackBox, hitBox, cache;
    private int overlayId, overlayFrame, spare;
    public byte variant, visible, state, kind;
    public byte pauseTicks, cooldown, flashTicks, scoreValue;
    public byte frameCount, tickCounter;
    public short frameTicks;
    public short typeId, animCode;

    AnimationSet world;

    /**
     * setType runs while world is null, so animation lookups wait until attachWorld.
     */
    public Sprite(short index) {
        setType(index);
        attackBox = new int[4];
        hitBox = new int[4];
        hidden = false;
    }

    public void release() {
        world = null;
        attackBox = null;
        hitBox = null;
        cache = null;
    }

    /**
     * Resolves the sheet and animation for the current typeId and direction. The previous position
     * starts equal to the current one.
     */
    public void attachWorld(AnimationSet g) {
        world = g;
        sheetId = g.idIndex(typeId);
        animId = g.actionFrameIndex(sheetId, direction);
        frameTicks = g.actionPriority(sheetId, animId);
        frameLimit = g.actionFrameCount(sheetId, animId);
        prevX = x;
        prevY = y;
        prevYOffset = yOffset;
    }

    /**
     * Resets shared defaults, then lets the switch override them per type. Unlisted types keep
     * range -1 and scoreValue 0.
     */
    public void setType(short index) {
        typeId = index;
        tickCounter = 0;
        frame = 0;
        state = 1;
        visible = 1;
        kind = 0;
        variant = 3;
        direction = 1;
        animCode = 0;
        range = -1;
        scoreValue = 0;
        blinkTimer = 0;
        switch (index) {
            case 0:
                kind = 5;
                baseRange = 12;
                range = baseRange;
                animCode = 60;
                frameCount = 4;
                break;

            case 1:
                kind = 1;
                range = 20;
                animCode = 70;
                frameCount = 12;
                scoreValue = 1;
                break;

            case 2:
                kind = 3;
                range = 30;
                animCode = 70;
                frameCount = 12;
                scoreValue = 1;
                // nextInt() & 1 is 0 or 1, so variant becomes 0 or 2.
                variant = (byte) (Math.abs(GameCanvas.random.nextInt() & 1) << 1);
                break;

            case 3:
                kind = 2;
                range = 30;
                animCode = 70;
                frameCount = 12;
                scoreValue = 1;
                break;

            case 4:
                kind = 4;
                range = 50;
                animCode = 73;
                frameCount = 10;
                scoreValue = 2;
                variant = (byte) (Math.abs(GameCanvas.random.nextInt() & 1) << 1);
                break;

            case 5:
                kind = 2;
                baseRange = 3000;
                range = baseRange;
                animCode = 71;
                scoreValue = 2;
                variant = 0;
                break;

            case 6:
                kind = 2;
                baseRange = 5000;
                range = baseRange;
                animCode = 72;
                scoreValue = 2;
                break;

            case 22:
                animCode = 63;
                frameCount = 10;
                break;

            case 20:
                animCode = 61;
                frameCount = 8;
                break;

            case 60:
                scoreValue = 10;
                break;

            case 72:
                scoreValue = 5;
                break;

            case 63:
                scoreValue = 30;
                break;

            case 61:
                scoreValue = 20;
                break;

            case 31:
            case 30:
            case 70:
                scoreValue = 1;
                break;

            case 71:
            case 73:
                scoreValue = 2;
                break;

            case 74:
                scoreValue = 3;
                break;

            case 40:
                range = 1;
                scoreValue = 3;
                break;
        }
        // Indices are refreshed only when a world is already attached. Otherwise attachWorld does
        // it.
        if (world != null) {
            sheetId = world.idIndex(typeId);
            animId = world.actionFrameIndex(sheetId, direction);
            frameTicks = world.actionPriority(sheetId, animId);
            frameLimit = world.actionFrameCount(sheetId, animId);
        }
    }

    /**
     * Needs an attached world. The animation restarts at frame 0.
     */
    public void setDirection(int i) {
        direction = i;
        tickCounter = 0;
        frame = 0;
        animId = world.actionFrameIndex(sheetId, direction);
        frameTicks = world.actionPriority(sheetId, animId);
        frameLimit = world.actionFrameCount(sheetId, animId);
    }

    public int[] getHitBox() {
        hitBox[0] = x + world.frameMapX(sheetId, animId, frame);
        hitBox[1] = y + world.frameMapY(sheetId, animId, frame);
        hitBox[2] = world.frameMapW(sheetId, animId, frame);
        hitBox[3] = world.frameMapH(sheetId, animId, frame);
        // A zero width or height means this frame has no box. The same array is refilled on every
        // call, so callers must copy any values they keep.
        if (hitBox[2] == 0 || hitBox[3] == 0)
            return null;
        else
            return hitBox;
    }

    public int[] getDepthBox() {
        attackBox[0] = x + world.layerX(sheetId, animId, frame);
        // Unlike the hit box, the vertical position comes from -yOffset, not y.
        attackBox[1] = (-yOffset) + world.layerY(sheetId, animId, frame);
        attackBox[2] = world.layerW(sheetId, animId, frame);
        attackBox[3] = world.layerH(sheetId, animId, frame);
        if (attackBox[2] == 0 || attackBox[3] == 0)
            return null;
        else
            return attackBox;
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
        // States 0 and below, and state 4, are not drawn. A hidden player is skipped on even
        // blinkTimer values, which makes it flicker.
        if (state <= 0 || state == 4)
            return;
        if (typeId == 0 && blinkTimer % 2 == 0 && hidden)
            return;

        world.drawFrame(g, x - camX, y - camY - yOffset, sheetId, animId, frame);

        // Types 20 to 29 draw the type 82 sheet on top, using the same frame index.
        if (typeId >= 20 && typeId < 30) {
            overlayId = world.idIndex((short) 82);
            overlayFrame = world.actionFrameIndex(overlayId, direction);
            world.drawFrame(g, x - camX, y - camY - yOffset, overlayId, overlayFrame, frame);
        }
    }

    public void update() {
        if (state <= 0)
            return;
        if (blinkTimer > 0) {
            blinkTimer--;
            // When the countdown ends for the player in state 4, the player comes back in state 1
            // with base range and blinks hidden for 10 more ticks. For type 5 the countdown
            // restarts at 100 and repeats.
            if (blinkTimer == 0) {
                if (typeId == 0) {
                    if (state == 4) {
                        blinkTimer = 10;
                        hidden = true;
                        range = baseRange;
                        animCode = 60;
                        frameCount = 4;
                        state = 1;
                        setDirection(0);
                    } else {
                        hidden = false;
                    }
                } else if (typeId == 5)
                    blinkTimer = 100;
            }
        }
        tickCounter++;
        // With frameTicks 3, tick 6 shows frame 2.
        frame = tickCounter / frameTicks;
        if (frame >= frameLimit) {
            // At the end of the animation, types 60 to 79 in state 2 go back to state 1. Types 72
            // and 74 otherwise end in state 0, as do types 80 and above.
            if (typeId >= 60 && typeId < 80) {
                if (state == 2) {
                    state = 1;
                    setDirection(1);
                } else if (typeId == 74 || typeId == 72) {
                    state = 0;
                    setDirection(0);
                }
            } else if (typeId >= 80) {
                state = 0;
                setDirection(0);
            } else if (typeId == 81) {
                state = 0;
                setDirection(0);
            }
            // Every type restarts its animation from frame 0 here.
            tickCounter = 0;
            frame = 0;
        }
    }
}

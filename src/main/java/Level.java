/*
 * Drives the grid-walking player: it reads keys, moves one 32-pixel tile at a time, carries up to
 * three collectable items, rides certain objects and runs an exit, death and respawn cycle.
 * Positions are 16.16 fixed-point world pixels. The per-frame update(int, int, int) advances a
 * state machine. Its state and frameIndex pick a subFrame from animSequences, which paint then
 * clips out of spriteSheet, tallSprite or the Banner tile image. Most player state is static and
 * shared through instance, so only one Level lives at a time and destroy clears it. save and load
 * stream the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends Sprite {
    /**
     * State codes are ordered on purpose. Values up to STATE_IDLE accept input, and
     * STATE_ENTER_DOOR and above count as exiting. Each code also indexes the second level of
     * animSequences.
     */
    private static final int STATE_IDLE_3S = 0;
    private static final int STATE_IDLE = 1;
    private static final int STATE_WALK_WITH_ACTION = 2;
    private static final int STATE_WALKING = 3;
    private static final int STATE_WALK_DONE = 4;
    private static final int STATE_WALK_INSTANT = 5;
    private static final int STATE_ATTACK = 6;
    private static final int STATE_ENTER_DOOR = 7;
    private static final int STATE_DYING = 8;
    /**
     * Direction codes index frameStarts, frameSteps, rowOffsets, stepDx and stepDy. direction >> 1
     * maps up and down to animation set 0, and left and right to set 1.
     */
    private static final int DIR_UP = 0;
    private static final int DIR_DOWN = 1;
    private static final int DIR_LEFT = 2;
    private static final int DIR_RIGHT = 3;
    public static Image spriteSheet;
    public static Image tallSprite;
    // Frame x-starts in spriteSheet per direction row
    private static final short[][] frameStarts = {
            {0, 20, 32, 44, 57, 69, 82, 94, 115, 135, 153, 171, 190, 208, 226, 240, 254, 268},
            {0, 20, 32, 44, 57, 69, 82, 94, 115, 135, 153, 171, 193, 211, 229, 244, 258, 272},
            {0, 15, 32, 49, 66, 85, 98, 113, 131, 148, 165, 181, 197, 214, 230, 247},
            {0, 15, 31, 48, 65, 84, 97, 111, 129, 145, 162, 178, 194, 212, 227, 244}
    };
    /**
     * Per-frame horizontal anchor: paint shifts the frame left by this many pixels from the
     * player's pixel x. Each row has one entry fewer than the matching frameStarts row, because
     * frame widths come from neighbouring start pairs.
     */
    private static final short[][] frameSteps = {
            {7, 5, 5, 5, 5, 5, 5, 10, 11, 6, 6, 7, 7, 7, 7, 7, 7},
            {13, 7, 7, 8, 7, 8, 7, 11, 9, 12, 12, 11, 11, 11, 7, 7, 7},
            {6, 8, 8, 8, 10, 5, 6, 10, 7, 8, 7, 7, 9, 9, 9},
            {9, 9, 8, 8, 9, 8, 8, 9, 9, 9, 9, 9, 9, 9, 8}
    };
    /**
     * Indexed [direction >> 1][state], each entry lists the subFrame numbers played in that state.
     * The length of a sequence decides how many steps its animation lasts; STATE_ATTACK, for
     * example, has nine entries and launches an item at entry 3.
     */
    private static final byte[][][] animSequences = {
            {{0}, {11, 12, 13, 12, 13, 12, 13}, {0, 1, 2}, {3}, {6, 2, 1}, {14, 15, 16, 15}, {7, 7, 8, 9, 9, 10, 0, 0, 0}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {0}},
            {{0}, {9, 10, 11, 10, 11, 10, 11}, {0, 1, 2}, {3}, {4, 2, 1}, {12, 13, 14, 13}, {5, 5, 6, 7, 7, 8, 0, 0, 0}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {0}}
    };
    // Row Y offsets into spriteSheet per direction
    private static final int[] rowOffsets = {0, 35, 70, 105};
    // Collected sprites the player is carrying (3 slots max)
    static LogoSheet[] collected = {null, null, null};
    // Direction offsets for movement (up, down, left, right)
    private static final int[] stepDx = {0, 0, -32, 32};
    private static final int[] stepDy = {-32, 32, 0, 0};
    // Player state variables
    private static int state = STATE_IDLE_3S;
    /**
     * Current facing. It selects the movement offsets, the sprite row and the animation set, and
     * it turns in place before the first step in a new direction.
     */
    private static int direction = DIR_RIGHT;
    static int score;
    static int lives;
    // Respawn position (updated when crossing checkpoint tiles)
    static int spawnX;
    static int spawnY;
    // Current interactable object being acted on
    public static Sprite interactable = null;
    // Singleton reference
    public static Level instance;
    /**
     * Decremented after each death, with a respawn while it stays at or above zero. Starting from
     * 3, the player gets three respawns, and the fourth death loses the level.
     */
    static int livesLeft = 3;
    /**
     * Set when the finish tile is reached while Settings.isFound() is false.
     */
    static boolean treasureMissing = false;
    /**
     * Number of filled slots in collected. Slots 0 to collectedCount - 1 act as a stack, pushed by
     * collectItem and popped by the attack.
     */
    static int collectedCount = 0;
    /**
     * These hold pixel coordinates (posX >> 16), not tile indices. They are refreshed at the end
     * of every main update except during the exit animation.
     */
    public static int tileX;
    public static int tileY;
    /**
     * Start tile of the level, where the flag is placed.
     */
    static int startCol;
    static int startRow;
    // Internal state
    private int frameIndex = 0;
    private int subFrame = 0;
    /**
     * Milliseconds spent in the current state or animation step. An exit sets it to -200 so that
     * the tile image shows first.
     */
    int timer;
    /**
     * Milliseconds that keys have been held without a break. Once it passes 200, a held direction
     * repeats steps.
     */
    int idleTime;
    int fadeTime;
    // Movement / animation state
    private int facing;
    /**
     * Fixed-point destination of the current step. The position is snapped to it when the walk
     * ends, which absorbs rounding from the velocity division.
     */
    private int targetX;
    private int targetY;
    /**
     * Fixed-point pixels per millisecond, computed as (target - position) / 300.
     */
    private int velX;
    private int velY;
    /**
     * Vertical pixel offset added when drawing. It takes a ridden object's height when stepping
     * off that object and is cleared when the walking phase starts.
     */
    private int liftOffset = 0;

    /**
     * True through every phase of a step: start-up, walking, landing and the slow walk.
     */
    public static boolean isMoving() {
        return state == STATE_WALK_INSTANT
                || state == STATE_WALK_WITH_ACTION
                || state == STATE_WALKING
                || state == STATE_WALK_DONE;
    }

    /**
     * Covers both the exit animation and the dying state that follows it.
     */
    public static boolean isExiting() {
        return state >= STATE_ENTER_DOOR;
    }

    /**
     * As written, returns true in two cases: while idle, facing right, with facingUp set; or
     * facing left with facingUp clear, in any state.
     */
    static boolean isTurnAllowed(boolean facingUp) {
        boolean allowed = false;
        if (state <= STATE_IDLE && facingUp && direction == DIR_RIGHT) {
            allowed = true;
        } else if (!facingUp && direction == DIR_LEFT) {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Starting tile (2, 3) gives centre pixels (80, 112), stored as 80 << 16 and 112 << 16 in both
     * the position and the spawn point. The constructor resets the static state and lives but
     * leaves collected as it is; destroy is what empties it.
     */
    public Level(int startTileX, int startTileY) {
        instance = this;
        startCol = startTileX;
        startRow = startTileY;
        // Position the player at the center of the starting tile
        int centerX = (startTileX << 5) + 16;   // tile pixel + half tile
        int centerY = (startTileY << 5) + 16;
        posX = spawnX = (centerX << 16);
        posY = spawnY = (centerY << 16);

        state = STATE_IDLE_3S;
        livesLeft = 3;
        facing = DIR_DOWN;
        typeId = 8;
    }

    /**
     * Clears the shared statics so that a later Level starts with no ridden object and empty item
     * slots.
     */
    public final void destroy() {
        interactable = null;
        instance = null;
        for (int i = 0; i < collected.length; i++) {
            collected[i] = null;
        }
        collectedCount = 0;
    }

    public final void paint(Graphics g) {
        if (state == STATE_DYING) {
            return;
        }

        // Normal mode: pixel position minus camera, shifted left by the frame's anchor and up by
        // the 35-pixel row height, so the frame's bottom sits at the player's y plus liftOffset.
        if (state != STATE_ENTER_DOOR) {
            // Calculate screen position for normal walking sprite
            int drawX = (posX >> 16) - Banner.cameraX - frameSteps[direction][subFrame];
            int drawY = (posY >> 16) - Banner.cameraY + liftOffset - 35;  // 35 = sprite frame height

            // Offset Y by the offset of the interactable object
            if (interactable != null) {
                // While idle or landing, the ridden object's current offset is added on every
                // frame so the sprite follows it. During the start-up phase of a step, liftOffset
                // carries the value instead.
                if (state <= STATE_IDLE || state == STATE_WALK_DONE) {
                    if (interactable instanceof IconSheet) {
                        drawY += ((IconSheet) interactable).getOffset();
                    }
                    if (interactable instanceof EffectSheet) {
                        drawY += ((EffectSheet) interactable).getOffset();
                    }
                }
            }

            // Frame width is the gap between consecutive starts; for direction 0 and subFrame 1
            // that is 32 - 20 = 12 pixels. The sheet is shifted left by 20 and up by the row
            // offset so only that frame shows inside the clip.
            short[] stepLookup = frameStarts[direction];
            g.setClip(0, 0, 240, 320);          // Reset clip to full screen before set new.
            g.clipRect(drawX, drawY, stepLookup[subFrame + 1] - stepLookup[subFrame], 35);  // Clip to the sprite frame
            g.clipRect(0, 0, 240, 320);         // Intersect with the screen bounds.
            g.drawImage(spriteSheet, drawX - stepLookup[subFrame], drawY - rowOffsets[direction], Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);          // Reset clip to full screen again after drawing.
            return;
        }

        // Timer still negative: draw the single tile image
        if (timer < 0) {
            // The position is snapped to the tile's top-left corner by clearing the low five bits.
            // Banner.backdrop is shifted left one tile, so its second 32-pixel column fills the clip.
            int drawX = (-Banner.cameraX)
                    + (posX >> 16 & ~0x1F);
            int drawY = (-Banner.cameraY)
                    + (posY >> 16 & ~0x1F);
            g.setClip(0, 0, 240, 320);          // Reset clip to full screen before set new.
            g.clipRect(drawX, drawY, 32, 32);   // Clip to the tile size
            g.clipRect(0, 0, 240, 320);         // Intersect with the screen bounds.
            g.drawImage(Banner.backdrop, drawX - 32, drawY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);          // Reset clip to full screen again after drawing.
            return;
        }

        // Tall sprite sheet animation, one 32 px column per frame
        int drawX = (-Banner.cameraX)
                + (posX >> 16 & ~0x1F);
        // Tall frames are bottom-aligned with the tile and rise above it by their extra height.
        int drawY = (-Banner.cameraY)
                + (posY >> 16 & ~0x1F)
                - (tallSprite.getHeight() - 32);
        g.setClip(0, 0, 240, 320);              // Reset clip to full screen before set new.
        g.clipRect(drawX, drawY, 32, tallSprite.getHeight());
        g.clipRect(0, 0, 240, 320);             // Intersect with the screen bounds.
        // Each direction uses two columns; direction 3 with subFrame 1 picks column 7, drawn from
        // an x offset of 224.
        int dirIndex = subFrame + direction * 2;
        g.drawImage(tallSprite, drawX - dirIndex * 32, drawY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);              // Reset clip to full screen after drawing.
    }

    /**
     * Keeps the player pinned to a ridden object while idle or attacking, so the player moves
     * along with it. In other states the step logic controls the position itself.
     */
    public final void update(int deltaTime) {
        if (state == STATE_DYING) {
            return;
        }

        if (interactable != null) {
            if (state <= STATE_IDLE || state == STATE_ATTACK) {
                posX = interactable.posX;
                posY = interactable.posY;
            }
        }
    }

    // Converts held key flags to a movement direction (-1 = none)
    private static int directionFromKeys(int heldKeys) {
        // Returns -1 when none of the direction bits are set. Horizontal bits are tested first, so
        // a combined press resolves to left or right. Among vertical presses, the absence of the
        // up bits means down.
        if ((heldKeys & 0xAA0F) == 0) {
            return -1;
        }
        if ((heldKeys & 0x280C) != 0) {  // horizontal keys
            if ((heldKeys & 0x2008) != 0) {
                return DIR_RIGHT;
            }
            return DIR_LEFT;
        }
        if ((heldKeys & 0x0201) == 0) {
            return DIR_DOWN;
        }
        return DIR_UP;
    }

    /**
     * Reuses the exit setup (tile snap, dropping the ridden object, sound 2), then goes straight
     * to STATE_DYING without the exit animation. Since timer is left at -200, the respawn check in
     * update fires after about 1400 ms.
     */
    public final void die() {
        exitFromTile(0, 0);
        state = STATE_DYING;
    }

    // Start exit animation at an absolute world position
    public final void exitAt(int worldX, int worldY) {
        // Values are stored as given, so callers pass 16.16 fixed-point coordinates; exitFromTile,
        // by contrast, takes offsets in whole pixels.
        posX = worldX;
        posY = worldY;
        state = STATE_ENTER_DOOR;
        frameIndex = 0;
        // The negative start gives 200 ms of the tile image before the tall animation. The first
        // frame advance then needs 180 ms more.
        timer = -200;

        // Only an IconSheet is released here; any other ridden object is simply dropped.
        if (interactable != null && interactable instanceof IconSheet) {
            ((IconSheet) interactable).release();
        }
        interactable = null;

        Music.play(2);
    }

    // Start exit animation snapped to the center of the current tile
    public final void exitFromTile(int offsetX, int offsetY) {
        // Snap to center of current tile
        posX = ((posX >> 16) & ~0x1F) + 16;
        posY = ((posY >> 16) & ~0x1F) + 16;
        // The pixel value is shifted back after snapping. For example, pixel 70 snaps to 64 + 16 =
        // 80 and is stored as 80 << 16.
        posX <<= 16;
        posY <<= 16;

        // Add the pixel offset
        posX += offsetX << 16;
        // The offsets are whole pixels, converted to fixed point before adding.
        posY += offsetY << 16;

        state = STATE_ENTER_DOOR;
        frameIndex = 0;
        timer = -200;

        if (interactable != null && interactable instanceof IconSheet) {
            ((IconSheet) interactable).release();
        }
        interactable = null;

        Music.play(2);
    }

    // Main player update
    public final void update(int justPressed, int held, int deltaTime) {
        // Hold timer: accumulate while any key is held, reset otherwise
        if (held != 0) {
            idleTime += deltaTime;
        } else {
            idleTime = 0;
        }

        int newState;
        // Handle input when in STATE_IDLE_3S or STATE_IDLE
        if (state <= STATE_IDLE) {
            // If carrying nothing and the current tile is not passable, exit
            if (interactable == null && !Banner.isPassable(posX >> 16, posY >> 16)) {
                // Standing on a non-passable tile with nothing underfoot starts the exit sequence
                // and skips the state machine for this frame.
                exitFromTile(0, 0);
                return;
            }

            // Action keys (OK, 0x1090)
            if ((justPressed & 0x1080) == 0
                    && (!MainCanvas.checkConfirm() || MainCanvas.transitioning)
                    && (justPressed & 0x1090) == 0) {
                // Determine movement direction from this frame's press; allow repeat if held
                newState = directionFromKeys(justPressed);
                // A held key only repeats once it has been held for more than 200 ms, so a single
                // tap moves just one tile.
                if (newState < 0 && idleTime > 200) {
                    newState = directionFromKeys(held);
                }
                if (newState >= 0) {
                    // Direction changed - just turn in place
                    if (newState != direction) {
                        // Turning uses up the whole input. No step starts until the next press, or
                        // a repeat, in the same direction.
                        direction = newState;
                        timer = 0;
                        return;
                    } else {
                        liftOffset = 0;
                        // Compute target position one tile in facing direction
                        targetX = posX + (stepDx[direction] << 16);
                        targetY = posY + (stepDy[direction] << 16);
                        // newState held a direction up to here; from this point it is reused to
                        // hold the next state.
                        frameIndex = 0;
                        timer = 0;

                        // Check what is at the target tile
                        Sprite objectAtTarget
                                = Sprite.findInLayer(targetX >> 16 >> 5, targetY >> 16 >> 5, this);

                        // The target is walkable when its map tile is passable and it is empty,
                        // holds the ridden object, or holds a LogoSheet, Settings or Flag.
                        if (Banner.isPassable(targetX >> 16, targetY >> 16)
                                && (
                                        objectAtTarget == null
                                        || objectAtTarget == interactable
                                        || objectAtTarget instanceof LogoSheet
                                        || objectAtTarget instanceof Settings
                                        || objectAtTarget instanceof Flag
                                )) {
                            // Free tile - start normal walk animation
                            // Snap target to tile center
                            targetX = (((targetX >> 16) & ~0x1F) + 16);
                            // The target is snapped to the tile centre, so small offsets picked up
                            // while riding an object are dropped.
                            targetY = (((targetY >> 16) & ~0x1F) + 16);
                            targetX <<= 16;
                            targetY <<= 16;

                            // Calculate per-millisecond velocity over 300ms walk
                            velX = (targetX - posX) / 300;
                            // Over 300 ms this covers the full tile. One tile right gives (32 <<
                            // 16) / 300 = 6990 per ms, about 2097000 in total, and the final snap
                            // supplies the remainder.
                            velY = (targetY - posY) / 300;
                            newState = STATE_WALK_WITH_ACTION;

                            // Leave the current interactable object
                            if (interactable != null) {
                                // Stepping off a ridden object hands it back and keeps its current
                                // height in liftOffset for the start-up phase.
                                if (interactable instanceof IconSheet) {
                                    ((IconSheet) interactable).release();
                                    liftOffset = ((IconSheet) interactable).getOffset();
                                }
                                if (interactable instanceof EffectSheet) {
                                    ((EffectSheet) interactable).activate();
                                    liftOffset = ((EffectSheet) interactable).getOffset();
                                    depthOffset = 1 << 21;
                                }
                            } else if (canStep()) {
                                // With nothing ridden, a step between two tiles that canStep
                                // accepts uses the slow walk instead of the start-up animation.
                                newState = STATE_WALK_INSTANT;
                            }
                            // The ridden object is always dropped when stepping onto a free tile.
                            interactable = null;
                        } else if (objectAtTarget == null || objectAtTarget == interactable) {
                            // When blocked by an impassable tile or by an object that cannot be
                            // ridden, the idle animation plays instead of a move.
                            newState = STATE_IDLE;
                        } else if (!(objectAtTarget instanceof IconSheet || objectAtTarget instanceof EffectSheet)) {
                            newState = STATE_IDLE;
                        } else {
                            // Occupied tile with an IconSheet or EffectSheet - move onto it
                            if (interactable != null && interactable instanceof IconSheet) {
                                ((IconSheet) interactable).release();
                            }
                            if (interactable != null && interactable instanceof EffectSheet) {
                                ((EffectSheet) interactable).release();
                            }
                            // For a rideable object, it becomes the new interactable. The target
                            // is the object's own position, one fixed-point unit lower, rather
                            // than a snapped tile centre.
                            interactable = objectAtTarget;
                            targetX = objectAtTarget.posX;
                            targetY = objectAtTarget.posY + 1;
                            velX = (targetX - posX) / 300;
                            velY = (targetY - posY) / 300;
                            newState = STATE_WALK_WITH_ACTION;

                            if (interactable instanceof EffectSheet) {
                                ((EffectSheet) interactable).activate();
                            }
                        }
                    }

                    // Only reached when a direction was found, so a frame with no direction leaves
                    // the state unchanged.
                    state = newState;
                }
            } else {
                // Action key pressed - trigger throw
                state = STATE_ATTACK;
                frameIndex = 0;
                timer = 0;

                // With nothing carried, the attack falls back to the idle animation. This
                // guarantees the launch at frame 3 has an item to pop.
                if (collectedCount <= 0) {
                    state = STATE_IDLE;
                }
            }
        }

        // State machine for animation/movement
        switch (state) {
            case STATE_IDLE_3S:
                // After 3 s, switch to STATE_IDLE
                timer += deltaTime;
                if (timer > 3000) {
                    state = STATE_IDLE;
                    frameIndex = 0;
                    timer = 0;
                }
                break;

            case STATE_IDLE:
                // Play the idle animation once then return to STATE_IDLE_3S
                timer += deltaTime;
                // The leftover milliseconds carry into the next step through the modulo.
                if (timer > 120) {
                    timer %= 120;
                    frameIndex++;
                    if (frameIndex >= animSequences[direction >> 1][state].length) {
                        state = STATE_IDLE_3S;
                        frameIndex = 0;
                        timer = 0;
                    }
                }
                break;

            case STATE_WALK_WITH_ACTION:
                // Start-up animation before walking
                timer += deltaTime;
                if (timer > 100) {
                    timer %= 100;
                    frameIndex++;
                    // Once the three-entry start-up sequence ends, liftOffset is cleared and the
                    // timed move begins.
                    if (frameIndex >= animSequences[direction >> 1][state].length) {
                        liftOffset = 0;
                        state = STATE_WALKING;
                        frameIndex = 0;
                        timer = 0;
                    }
                }
                break;

            case STATE_WALKING:
                // Smooth movement over 300 ms toward targetX/targetY
                timer += deltaTime;
                // Velocity times elapsed milliseconds. The timer check below snaps to the target,
                // which absorbs rounding and any overshoot from a long frame.
                posX += velX * deltaTime;
                posY += velY * deltaTime;
                if (timer >= 300) {
                    state = STATE_WALK_DONE;
                    posX = targetX;
                    posY = targetY;
                    frameIndex = 0;
                    timer = 0;
                }
                break;

            case STATE_WALK_DONE:
                // Final walk-step animation then run post-move actions
                timer += deltaTime;
                if (timer > 120) {
                    timer %= 120;
                    // A ridden IconSheet is activated on the first landing step, once the player
                    // has arrived on it.
                    if (frameIndex == 0
                            && interactable != null
                            && interactable instanceof IconSheet) {
                        ((IconSheet) interactable).activate();
                    }
                    frameIndex++;
                    if (frameIndex >= animSequences[direction >> 1][state].length) {
                        // The landing checks run in this order: pick up an item, find the treasure,
                        // then handle finish and checkpoint tiles.
                        depthOffset = 0;
                        state = STATE_IDLE_3S;
                        frameIndex = 0;
                        timer = 0;
                        collectItem();
                        findTreasure();
                        checkSpecialTile();
                    }
                }
                break;
            case STATE_WALK_INSTANT:
                // Slower walk (600 ms) between matching tiles
                timer += deltaTime;
                // Half the normal speed, so the same velocity needs 600 ms. The frame advances on
                // every update rather than on a timer.
                posX += (velX * deltaTime >> 1);
                posY += (velY * deltaTime >> 1);
                frameIndex++;
                // The walk cycle loops until the 600 ms are up.
                if (frameIndex >= animSequences[direction >> 1][state].length) {
                    frameIndex = 0;
                }
                if (timer >= 600) {
                    state = STATE_IDLE_3S;
                    posX = targetX;
                    posY = targetY;
                    frameIndex = 0;
                    timer = 0;
                    collectItem();
                    findTreasure();
                    checkSpecialTile();
                }
                break;

            case STATE_ATTACK:
                // Throw the last collected item
                timer += deltaTime;
                if (timer > 120) {
                    timer %= 120;
                    frameIndex++;
                    if (frameIndex >= animSequences[direction >> 1][state].length) {
                        state = STATE_IDLE_3S;
                        frameIndex = 0;
                        timer = 0;
                        // Once the throw finishes, picks up any item on the current tile, which
                        // can refill the slot just emptied.
                        collectItem();
                    }
                    // This runs after the end-of-sequence reset, so a wrap to 0 cannot launch
                    // twice. The pre-decrement pops the top slot.
                    if (frameIndex == 3) {
                        // Launch the top collected item
                        collected[--collectedCount].launch(posX, posY, direction);
                        collected[collectedCount] = null;
                    }
                }
                break;

            case STATE_ENTER_DOOR:
                // Exit animation; switches to STATE_DYING when done
                timer += deltaTime;
                fadeTime += deltaTime;
                if (timer > 180) {
                    timer %= 180;
                    frameIndex++;
                    // From timer -200, the first advance comes after 380 ms and the remaining
                    // eleven after 180 ms each, about 2.36 s in all.
                    if (frameIndex >= animSequences[direction >> 1][state].length) {
                        frameIndex = 0;
                        timer = 0;
                        state = STATE_DYING;
                    }
                }
                break;

            case STATE_DYING:
                // After timeout either respawn or leave the game
                timer += deltaTime;
                // A respawn restores the last checkpoint, or the constructor's start tile if no
                // checkpoint was reached. When lives drop below zero, the level is lost
                // instead.
                if (timer > 1200) {
                    fadeTime = 0;
                    livesLeft--;
                    if (livesLeft < 0) {
                        GameSession.instance.failLevel();
                    } else {
                        posX = spawnX;
                        posY = spawnY;
                        state = STATE_IDLE_3S;
                    }
                }
                break;
        }

        // Map state/frame to sprite sub-frame index and direction
        subFrame = animSequences[direction >> 1][state][frameIndex];

        // Not updated during the exit animation, so the values keep the position from before the
        // exit began.
        if (state != STATE_ENTER_DOOR) {
            tileX = posX >> 16;
            tileY = posY >> 16;
        }
    }

    /**
     * Picks up at most one LogoSheet on the player's tile, and only while a slot is free and the
     * item's collectable flag is set. With all three slots full, items stay on the ground.
     */
    private void collectItem() {
        if (collectedCount >= collected.length) {
            return;
        }

        Sprite item = Sprite.findInLayer(posX >> 16 >> 5, posY >> 16 >> 5, this);
        if (item != null && item instanceof LogoSheet && ((LogoSheet) item).collectable) {
            ((LogoSheet) item).collect();
            collected[collectedCount] = (LogoSheet) item;
            collectedCount++;
        }
    }

    /**
     * Finds the treasure (a Settings object) under the player only while its active flag is set.
     */
    private void findTreasure() {
        Sprite treasure = Sprite.findInLayer(posX >> 16 >> 5, posY >> 16 >> 5, this);
        if (treasure != null && treasure instanceof Settings && ((Settings) treasure).active) {
            ((Settings) treasure).activate();
        }
    }

    /**
     * True only when both the current tile and the target tile have ids in 0x11..0x19, excluding
     * 0x16 and 0x17. If either tile falls outside that set, the normal walk is used.
     */
    private boolean canStep() {
        byte currentTile = Banner.tileAt(posX >> 16, posY >> 16);
        if (currentTile <= 0x19 && currentTile >= 0x11
                && currentTile != 0x16 && currentTile != 0x17) {
            byte targetTile = Banner.tileAt(targetX >> 16, targetY >> 16);
            if (targetTile <= 0x19 && targetTile >= 0x11
                    && targetTile != 0x16 && targetTile != 0x17) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tile 9 ends the level: through finishLevel when Settings.isFound() holds, otherwise by
     * setting treasureMissing and losing the level. Tile 0x13 stores the current fixed-point
     * position as the respawn point.
     */
    private void checkSpecialTile() {
        byte tileId = Banner.tileAt(posX >> 16, posY >> 16);
        if (tileId == 9) {
            if (Settings.isFound()) {
                GameSession.instance.finishLevel();
            } else {
                treasureMissing = true;
                GameSession.instance.failLevel();
            }
        } else if (tileId == 0x13) {
            spawnX = posX;
            spawnY = posY;
        }
    }

    /**
     * Reads the fields in exactly the order save writes them, so a change to one must be mirrored
     * in the other. Carried items are recreated as fresh LogoSheet objects and filled by their own
     * load.
     */
    public final void load(DataInputStream in) throws IOException {
        posX = in.readInt();
        posY = in.readInt();
        spawnX = in.readInt();
        spawnY = in.readInt();
        state = in.readInt();
        System.out.println("loading state: state = " + state);
        livesLeft = in.readInt();
        facing = in.readInt();
        targetX = in.readInt();
        targetY = in.readInt();
        tileX = in.readInt();
        tileY = in.readInt();
        frameIndex = in.readInt();
        subFrame = in.readInt();
        timer = in.readInt();
        idleTime = in.readInt();
        fadeTime = in.readInt();
        velX = in.readInt();
        velY = in.readInt();
        liftOffset = in.readInt();
        collectedCount = in.readInt();
        for (int i = 0; i < collectedCount; i++) {
            collected[i] = new LogoSheet(0, 0);
            collected[i].load(in);
        }
        score = in.readInt();
        lives = in.readInt();
        direction = in.readInt();
    }

    /**
     * Writes only the slots below collectedCount; load relies on that count to know how many item
     * records follow.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeInt(spawnX);
        out.writeInt(spawnY);
        System.out.println("saving state: state = " + state);
        out.writeInt(state);
        out.writeInt(livesLeft);
        out.writeInt(facing);
        out.writeInt(targetX);
        out.writeInt(targetY);
        out.writeInt(tileX);
        out.writeInt(tileY);
        out.writeInt(frameIndex);
        out.writeInt(subFrame);
        out.writeInt(timer);
        out.writeInt(idleTime);
        out.writeInt(fadeTime);
        out.writeInt(velX);
        out.writeInt(velY);
        out.writeInt(liftOffset);
        out.writeInt(collectedCount);
        for (int i = 0; i < collectedCount; i++) {
            collected[i].save(out);
        }
        out.writeInt(score);
        out.writeInt(lives);
        out.writeInt(direction);
    }
}

/**
 * Simulates a player-driven vehicle, one frame at a time. updateState ticks its timers and copies
 * last frame's velocity and position into params. It then handles the free-move toggle, locked
 * controls and the crash countdown, runs the handler for the current mode, and ends with
 * updateMotion for that mode's physics. Positions and speeds use 256 units per pixel, and the mode
 * field picks the regime: 0 and 3 move on the ground with velocityX, 1 and 2 ride a path with the
 * unsigned pathSpeed, and 16 flies under applyAirPhysics. findNextTile attaches the vehicle to a
 * path segment, tryMove carries it from segment to segment or drops it into the air, and
 * updateLanding snaps it to the 16-pixel tile grid. setMode saves the previous mode for objectType
 * 196608 so updateAttack can restore it, while the static abilityMask, target and pendingTarget
 * fields and the params slots carry state between these steps.
 */
class Vehicle extends GameObject {

    /**
     * Mode and flags in force before the latest setMode call. Only objectType 196608 records them,
     * and updateAttack hands them back to setMode when an attack combo ends.
     */
    int prevState;
    int prevSubState;
    /**
     * Speed cap recomputed near the end of each updateState: 5824 with ability bit 2, 1344 on an
     * ice path and 2482 otherwise. accelerateX and updateDriving clamp to it, and enforceMinSpeed
     * can raise it.
     */
    int maxSpeed;
    /**
     * Low four bits of the segment flags at the last track jump, or -1 when none. findNextTile
     * compares it with a candidate segment's low bits on diagonal paths, and landing or leaving a
     * path resets it to -1.
     */
    int surfaceType = -1;
    /**
     * When 1, the next scatterItems call skips its sound; scatterItems then sets it back to 0.
     */
    int soundLock;
    static int modeFlags;
    /**
     * Ability bits shared by every vehicle: init sets them and hasAbility tests them.
     */
    static int abilityMask;
    /**
     * Path index in the high 16 bits and segment index in the low 16, written by tryJump; -1 means
     * none. Path 3, segment 5 packs to 196613. findNextTile will not attach to that exact segment
     * again, and setMode resets it on entering mode 0.
     */
    static int lastTile = -1;
    static int lockedKeys;
    static int keyLockTimer;
    /**
     * Nearest target found by computeAimAngle; cleared at the start of every updateState.
     */
    static GameObject target;
    /**
     * Object picked by tryGrab or by onInteract kind 4. updateSpecialAction and updateGrapple read
     * it and clear it once it has been used.
     */
    static GameObject pendingTarget;
    /**
     * Set to 1 by scatterItems before each spawnEntityAt call.
     */
    public static int spawnWithGrid = 0;
    /**
     * Copy of params[13], taken for each drop that scatterItems spawns.
     */
    public static int dropItemCount = 0;
    /**
     * Frame of the last attack press, compared with GameCanvas.frameCount by updateAttack. It is 0
     * after a reset or a finished combo.
     */
    public static int inputTime;
    /**
     * True when the last two attack presses were fewer than 6 frames apart.
     */
    public static boolean isDoubleTap;

    /**
     * True when mask shares any bit with abilityMask. With abilityMask 10, as after a variant 0
     * init, hasAbility(2) and hasAbility(8) are true and hasAbility(1) and hasAbility(4) are
     * false. hasAbility(3) is also true, because bit 2 overlaps.
     */
    static boolean hasAbility(int mask) {
        if ((abilityMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Places the vehicle at pixel (x, y), stored shifted left by 8, so x 100 becomes posX 25600;
     * every speed here uses the same 256-per-pixel scale. Bit 0 of attributes is the facing (set
     * means left). Bit 23 is cleared so draw shows the object, and bits 25, 30 and 31 are set.
     */
    final void init(int type, int x, int y, boolean left, int variant) {
        bounds = new int[4];
        mode = 0;
        flags = 0;
        attributes &= 0xDFFFFFFF;
        attributes &= 0xFF7FFFFF;
        attributes |= 0x02000000;
        if (left) {
            attributes |= 1;
        } else {
            attributes &= 0xFFFFFFFE;
        }
        attributes |= 0xC0000000;
        stateFlags |= 0x00100800;
        collisionMask |= 0x00000004;
        collisionMask &= 0xFFFFFFF7;
        this.posX = x << 8;
        this.posY = y << 8;
        cameraDelay = 20;
        this.objectType = type;
        // Per-vehicle slots. 13 is the item count scatterItems drops, 14 lives, 15 the trail
        // countdown, 17 invincibility frames and 18 the destroyed flag. 20 is air supply, 25 a
        // countdown that reflects hits and picks the palette, and 30 forced-forward frames, while
        // 0, 1, 11 and 12 hold last frame's snapshot.
        params = new int[31];
        params[14] = 3; // lives
        params[13] = 0;
        if (variant == 0) {
            // Variant 0 gets a 30-frame countdown, every other variant 60. enforceMinSpeed counts
            // params[15] down.
            params[15] = 30;
        } else {
            params[15] = 60;
        }
        params[16] = 0;
        // updateAirSupply drains this, and the vehicle crashes once it falls below zero.
        params[20] = 20000;
        params[21] = 7680;
        // onInteract moves this value a quarter of the way toward 2000 on every hit.
        params[22] = 5000;
        // Created only while still null, so later inits reuse the same object.
        if (scratch == null) {
            scratch = new GameObject();
        }
        GameUi.register(this);
        markActive();
        if (variant == 0) {
            // abilityMask is static, so the most recent init sets hasAbility results for every vehicle.
            // Variant 0 enables bits 2 and 8; any other variant enables bits 1 and 4.
            abilityMask = 10;
        } else {
            abilityMask = 5;
        }
        // Three rows of eight bytes. Row 2 is read as the cell column under the vehicle. Its byte
        // 0 packs a count in the low four bits plus flag 0x10, which updateHurt needs in order to
        // land, and flag 0x20, which checkCrashed treats as a crash. The bytes after it are cells.
        tileGrid = new byte[3][8];
    }

    // --- State query ---
    public final boolean isOnTrack() {
        return mode == 1 || mode == 2;
    }

    /**
     * Boost is segment flag 0x200. pathIndex is -1 while off a path, so that case returns false
     * before any lookup.
     */
    final boolean isOnBoost() {
        if (pathIndex < 0) {
            return false;
        }
        if (isOnTrack()) {
            if ((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rough is segment flag 0x100. Unlike isOnBoost, this reads the segment without testing
     * pathIndex, and its callers here reach it only while attached to a path.
     */
    final boolean isOnRoughTile() {
        if ((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks one segment ahead in the direction of travel. Past the first or last segment there is
     * no next tile, so the result is false.
     */
    final boolean isNextTileRough() {
        int i = pathSegment;
        if (forward) {
            i++;
        } else {
            i--;
        }
        if (i < 0 || i >= SpriteBehaviors.getSegmentCount(pathIndex)) {
            return false;
        }
        if ((SpriteBehaviors.getSegmentFlags(pathIndex, i) & 0x100) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the segment tests above, this reads the whole path's flags: 0x1000 marks a jump path.
     */
    final boolean isOnJump() {
        if (!isOnTrack()) {
            return false;
        }
        if ((SpriteBehaviors.getPathFlags(pathIndex) & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Path flag 0x800, the same bit findNextTile handles as its loop case.
     */
    final boolean isOnIce() {
        if (isOnTrack()) {
            if ((SpriteBehaviors.getPathFlags(pathIndex) & 0x800) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: timers tick first, then the snapshot, then the early exits (free move, locked
     * controls, crash), and only then the mode handler, maxSpeed and motion. The mode handlers
     * therefore see last frame's maxSpeed, while updateMotion sees the new one.
     */
    final void updateState() {
        updateScreenPosition();
        if (params[17] > 0) { // invincibility timer
            params[17]--;
        }
        if (params[25] > 0) {
            params[25]--;
        }
        if (params[30] > 0) {
            params[30]--;
        }
        // Snapshot of last frame's velocity and position, taken before any movement. updateDriving
        // reads params[0] as the previous travel direction, and the controls lock restores params[11]
        // and params[12].
        params[0] = velocityX;
        params[1] = velocityY;
        params[11] = posX;
        params[12] = posY;
        anchorX = posX;
        anchorY = posY;
        target = null;

        // While toggle 0 is on, each held direction moves the vehicle 16 pixels (4096) a frame,
        // skipping the mode handlers and motion, and the mode drops to 0. The masks are reused by
        // the key tests below: 0x1010 moves left, 0x2040 right, 0x404 up and 0x900 down.
        if (GameUi.isToggled(0)) {
            if (GameUi.testFlag(0x1010, true)) {
                posX -= 4096;
            }
            if (GameUi.testFlag(0x2040, true)) {
                posX += 4096;
            }
            if (GameUi.testFlag(0x404, true)) {
                posY -= 4096;
            }
            if (GameUi.testFlag(0x900, true)) {
                posY += 4096;
            }
            computeBounds();
            mode = 0;
            return;
        }

        if (params[10] == 1) { // controls locked: stay in place
            posX = params[11];
            posY = params[12];
            return;
        }
        // Restored to 20 on every frame the controls are not locked.
        cameraDelay = 20;

        // Keeps the held direction in GameCanvas.keyDown while mode bit 0 is set. Releasing the
        // direction clears both.
        if ((modeFlags & 1) != 0) {
            // Matches right (8) while facing right, or left (2) while facing left. 0x2000 belongs
            // to the right mask 0x2040, and 0x1000 to the left mask 0x1010.
            if (GameUi.testFlag(8, true) && (attributes & 1) == 0 || GameUi.testFlag(2, true) && (attributes & 1) != 0) {
                if ((attributes & 1) == 0) {
                    GameCanvas.keyDown |= 0x2000;
                } else {
                    GameCanvas.keyDown |= 0x1000;
                }
            } else {
                modeFlags &= 0xFFFFFFFE;
                GameCanvas.keyDown &= 0xFFFFEFFF;
            }
        }

        if (mode == 20) { // crashed
            attributes &= 0xFDFFFFFF;
            params[25] = 0;
            params[24] = 0;
            // When the crash animation ends with a life left, the level restarts: with argument 0
            // when GameUi.isBossLevel reports the current level, 1 otherwise. The decremented
            // count goes into the hero's params, not this object's, so 3 lives become 2. With 0
            // lives the game ends.
            if (animDone) {
                if (params[14] > 0) { // lives
                    int lives = params[14];
                    if (GameUi.isBossLevel(GameCanvas.currentLevel)) {
                        GameUi.restartLevel(0);
                    } else {
                        GameUi.restartLevel(1);
                    }
                    lives--;
                    GameObject.hero.params[14] = lives;
                    return;
                }
                GameUi.gameOver();
                return;
            }
            return;
        }

        // tileGrid comes from the last landing resolution, so a crash cell found there ends the
        // frame before any mode handler runs.
        if (checkCrashed()) {
            return;
        }

        // Modes without a case, such as 4 or 6, do nothing here but still reach updateMotion.
        switch (mode) {
            case 0:
                ActorController.updateActorState(this);
                break;
            case 1:
                updateOnTrack();
                break;
            case 2:
                updateOnTrack();
                break;
            case 3:
                ActorController.updateRiding(this);
                break;
            case 5:
                updateSpecialAction();
                break;
            case 7:
                updateSwing();
                break;
            case 10:
                updateAttack(false);
                break;
            case 11:
                updateGrapple();
                break;
            case 16:
                ActorController.updateAirborne(this);
                break;
            case 19:
                updateHurt();
                break;
            default:
                break;
        }

        // Ability bit 2 caps speed at 5824, about 22.75 pixels a frame, whether or not the vehicle
        // is on a track.
        if (hasAbility(2)) {
            if (isOnTrack()) {
                maxSpeed = 5824;
            } else {
                maxSpeed = 5824;
            }
        } else if (isOnIce()) {
            maxSpeed = 1344;
        } else {
            maxSpeed = 2482;
        }
        // clampToBounds runs on GameObject.hero, not necessarily on this object.
        updateMotion();
        GameObject.hero.clampToBounds();
    }

    /**
     * Mode and flags are recorded only for objectType 196608, so only such objects get a saved
     * mode back in updateAttack.
     */
    public final void setMode(int newMode, int newFlags) {
        if (objectType == 196608) {
            prevState = mode;
            prevSubState = flags;
        }
        mode = newMode;
        flags = newFlags;
        if (objectType == 196608) {
            // This tests GameObject.hero, not this object, and a negative mode skips the detach.
            // Leaving the track modes sets collisionMask bits 0x70 and clears pathIndex. Staying
            // on a track clears those bits and picks a surface action.
            if (!GameObject.hero.isOnTrack() && (mode & 0x80000000) == 0) {
                collisionMask |= 0x70;
                pathIndex = -1;
            } else {
                collisionMask &= 0xFFFFFF8F;
                if (isOnBoost()) {
                    // A boost segment keeps pathSpeed at least 1344 and starts action 69. A jump
                    // path starts 68, an ice path 240, and coming out of attack mode 10 resets to
                    // action 0.
                    if (pathSpeed < 1344) {
                        pathSpeed = 1344;
                    }
                    setState(69, 0x0E);
                } else if (isOnJump()) {
                    setState(68, 0x0E);
                } else if (isOnIce()) {
                    setState(240, 0);
                } else if (prevState == 10) {
                    setState(0, 0);
                }
            }
            // Back on the ground, any segment may be landed on again.
            if (mode == 0) {
                lastTile = -1;
            }
        }
    }

    /**
     * Mode 7 zeroes both velocities, and unlisted modes leave them unchanged.
     */
    public final void updateMotion() {
        switch (mode) {
            case 0:
            case 3:
                updateGround();
                return;
            case 1:
            case 2:
                updateDriving();
                return;
            case 7:
                velocityY = 0;
                velocityX = 0;
                break;
            case 16:
                applyAirPhysics();
                return;
            default:
                break;
        }
    }

    // Picks a gait for the given speed; returns whether the current action keeps accelerating.
    public final boolean updateGait(int currentSpeed) {
        boolean accelerating = false;
        int startAction;
        // startAction holds the raw animation; on a track, slope variants are first reduced by
        // toBaseAction so the gait cases below apply. If the action changes without granting
        // acceleration, the method runs again on the new action. At speed 2000, action 2 switches
        // to 3, then case 3 keeps 3 (2000 < 4928) and returns true.
        int action = startAction = getAnimation();
        boolean forwardInput = isForwardKey(true);
        if (isOnTrack()) {
            action = toBaseAction(getAnimation());
        }
        switch (action) {
            case 0:
            case 10:
            case 11:
                if (currentSpeed != 0) {
                    setState(2, 14);
                    accelerating = true;
                }
                break;
            case 2:
                // Shift points: 2 rises to 3 at 1792, and 3 rises to 4 at 4928. Falling back needs
                // a speed under the same point and no forward input, so holding forward keeps the
                // higher gait.
                if (currentSpeed >= 1792) {
                    setState(3, 14);
                    break;
                }
                accelerating = true;
                break;
            case 3:
                if (currentSpeed >= 4928) {
                    setState(4, 14);
                    break;
                }
                if (currentSpeed < 1792 && !forwardInput) {
                    setState(2, 14);
                    break;
                }
                accelerating = true;
                break;
            case 4:
                if (currentSpeed < 4928 && !forwardInput) {
                    setState(3, 14);
                    break;
                }
                accelerating = true;
                break;
            case 6:
                // Action 6 drops to 2 only below 392, and only without forward input.
                if (currentSpeed < 392 && !forwardInput) {
                    setState(2, 14);
                    break;
                }
                accelerating = true;
                break;
            case 12:
            case 13:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
                accelerating = true;
                break;
            case 68:
                accelerating = true;
                break;
            // Action 69 keeps accelerating only while under maxSpeed.
            case 69:
                if (currentSpeed < maxSpeed) {
                    accelerating = true;
                }
                break;
            // These actions, like 182, return false at once without the retry.
            case 82:
            case 95:
            case 108:
            case 121:
            case 134:
            case 147:
                return false;
            case 182:
                return false;
            case 239:
                accelerating = true;
                break;
            case 240:
                if (currentSpeed != 0) {
                    setState(239, 10);
                    accelerating = true;
                }
                break;
            default:
                break;
        }
        if (!accelerating && startAction != getAnimation()) {
            return updateGait(currentSpeed);
        }
        return accelerating;
    }

    /**
     * Brake and skid actions 12, 13, 199 and 200 skip input and only call accelerateX with 588
     * (ability bit 2) or 140, with the forward flag clear. Other actions first settle the gait
     * with updateGait and apply input only when it reports accelerating.
     */
    public final void updateGround() {
        if (getAnimation() != 12 && getAnimation() != 13 && getAnimation() != 199 && getAnimation() != 200) {
            boolean accelerating = updateGait(Math.abs(velocityX));
            if (accelerating) {
                // Flag 16416 (0x4020) is the same input tested by tryAttack, tryGrab and
                // enforceMinSpeed. With ability bit 1 it starts a skid.
                if (!isSkidding(getAnimation()) && hasAbility(1) && GameUi.testFlag(16416, true)) {
                    beginSkid();
                }
                if (isForwardKey(true)) {
                    accelerateX(168, true, true, maxSpeed);
                } else if (isBackKey(true)) {
                    if (getAnimation() == 6) {
                        accelerateX(168, false, true, 4076);
                    } else {
                        if (getAnimation() == 2) {
                            setState(0, 0);
                        }
                        if (isSkidding(getAnimation())) {
                            flipDirection();
                        } else if (getAnimation() != 2) {
                            beginBrake();
                        }
                    }
                } else if (velocityX > 5824) {
                    accelerateX(112, false, true, maxSpeed);
                } else if (getAnimation() == 6 || getAnimation() != 2 && getAnimation() != 3) {
                    accelerateX(168, false, true, maxSpeed);
                } else {
                    accelerateX(294, false, true, maxSpeed);
                }
            }
            // Ground friction may stop the vehicle but never push it backwards. Bit 0 of attributes set
            // means facing left, so velocity against the facing is zeroed.
            if ((attributes & 1) != 0 && velocityX > 0) {
                velocityX = 0;
            }
            if ((attributes & 1) == 0 && velocityX < 0) {
                velocityX = 0;
            }
            return;
        }
        if (hasAbility(2)) {
            accelerateX(588, false, true, maxSpeed);
            return;
        }
        accelerateX(140, false, true, maxSpeed);
    }

    /**
     * Segment flag 0x8000 blocks outright. Width and height are the segment's extent in whole
     * pixels.
     */
    public final boolean isPathBlocked() {
        if (pathIndex < 0) {
            return false;
        }
        int slot = SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment);
        if ((slot & 0x8000) != 0) {
            return true;
        }
        SpriteBehaviors.loadSegment(pathIndex, pathSegment);
        int width = Math.abs(pathX1 - pathX2) >> 8;
        int height = Math.abs(pathY1 - pathY2) >> 8;
        // On paths with low flag nibble 1 whose segment lacks 0x1000, a segment without flag 0x400
        // blocks exactly when toSlopeAction maps action 2 to something other than 2.
        if ((SpriteBehaviors.getPathFlags(pathIndex) & 0xF) == 1 && (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x1000) == 0) {
            if ((slot & 0x400) == 0) {
                if (toSlopeAction(2) != 2) {
                    return true;
                }
                return false;
            }
            // With 0x400, the vehicle is not blocked when right of the segment's middle while
            // pathY1 is below pathY2 on screen, or left of it while pathY1 is above. Elsewhere, a
            // height of at least half the width blocks, so 32 pixels wide by 16 high blocks.
            if (pathY1 > pathY2 && posX > (pathX1 + pathX2) / 2 || pathY1 < pathY2 && posX < (pathX1 + pathX2) / 2) {
                return false;
            }
            if (height >= width / 2) {
                return true;
            }
            return false;
        }
        // Other paths block at 50 degrees or steeper; a segment 10 pixels wide and 20 high is
        // about 63 degrees and blocks.
        int angle = GameCanvas.angleToDeg(GameCanvas.atan2Angle(width, height));
        if (angle >= 50) {
            return true;
        }
        return false;
    }

    /**
     * Segment flag 0x8000 counts as steep. Otherwise only angles strictly between 40 and 50
     * degrees do, so 45 is steep while 50, which isPathBlocked treats as blocked on ordinary
     * paths, is not.
     */
    public final boolean isSteepSlope() {
        if ((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x8000) != 0) {
            return true;
        }
        SpriteBehaviors.loadSegment(pathIndex, pathSegment);
        int angle = GameCanvas.angleToDeg(GameCanvas.atan2Angle(Math.abs(pathX1 - pathX2) >> 8, Math.abs(pathY1 - pathY2) >> 8));
        if (angle > 40 && angle < 50) {
            return true;
        }
        return false;
    }

    /**
     * Calls GameLogic.playMusic(1, -1, false) and picks a brake action. It is 200 when ability bit
     * 1 is set and a target lies behind, since findNearestTarget with ahead false looks opposite
     * the facing. Otherwise it is 13 at speed 4928 or more, and 12 below that.
     */
    public final void beginBrake() {
        if (getAnimation() != 13 && getAnimation() != 12 && getAnimation() != 199 || getAnimation() != 200) {
            GameLogic.playMusic(1, -1, false);
            if (hasAbility(1) && findNearestTarget(false, false) != null) {
                setState(200, 14);
                return;
            }
            int groundSpeed = getSpeed();
            if (groundSpeed >= 4928) {
                setState(13, 14);
                return;
            }
            setState(12, 14);
        }
    }

    /**
     * Only 199 and 201 to 203 count. Action 200, the brake beginBrake picks when a target is
     * behind, is not a skid.
     */
    static boolean isSkidding(int action) {
        if (action == 199 || action == 201 || action == 202 || action == 203) {
            return true;
        }
        return false;
    }

    /**
     * Starts skid action 199 unless the vehicle is already skidding, braking (12, 13, 200) or in
     * action 239.
     */
    public final void beginSkid() {
        if (!isSkidding(getAnimation())
                && getAnimation() != 239
                && getAnimation() != 13
                && getAnimation() != 12
                && getAnimation() != 199
                && getAnimation() != 200) {
            setState(199, 0x0E);
            GameLogic.playMusic(1, -1, false);
        }
    }

    /**
     * updateState counts params[30] down once per frame, and isForwardKey reports forward held
     * while it is positive, so 10 forces forward for about ten frames.
     */
    public final void setForcedForwardTime(int frames) {
        params[30] = frames;
    }

    /**
     * On a track, 4112 is the left mask and 8256 the right mask from the free-move code. Back
     * means right while travelling backward, or left while travelling forward.
     */
    public final boolean isBackKey(boolean pressed) {
        // On a track, left and right are read relative to forward, not the screen.
        if (isOnTrack()) {
            if (!forward && GameUi.testFlag(8256, true) || forward && GameUi.testFlag(4112, true)) {
                return true;
            }
            return false;
        }
        return super.checkBackKey(pressed);
    }

    /**
     * Mirrors isBackKey: right while travelling forward, left while travelling backward, and off a
     * track the base class decides.
     */
    public final boolean isForwardKey(boolean pressed) {
        // A forced forward time in params[30] counts as holding forward until it runs out.
        if (params[30] > 0) {
            return true;
        }
        if (isOnTrack()) {
            if (forward && GameUi.testFlag(8256, true) || !forward && GameUi.testFlag(4112, true)) {
                return true;
            }
            return false;
        }
        return super.checkForwardKey(pressed);
    }

    /**
     * Runs for modes 1 and 2. The first block turns input into pathSpeed changes while updateGait
     * reports accelerating. The rest adds slope pull, clamps to 0..maxSpeed, and handles falling
     * off, reversing and stopping at low speed.
     */
    public final void updateDriving() {
        // Paths with flag 0x2000 pin pathSpeed at 4480 and skip every other rule; updateOnTrack
        // keeps the vehicle in action 6 there.
        if ((SpriteBehaviors.getPathFlags(pathIndex) & 0x2000) != 0) {
            pathSpeed = 4480;
            return;
        }
        boolean accelerating = updateGait(pathSpeed);
        // A rough segment always runs the input block, whatever the gait.
        if (isOnRoughTile()) {
            accelerating = true;
        }
        if (accelerating) {
            boolean blocked = (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x8000) != 0;
            boolean facingRight = (attributes & 1) == 0;
            // forwardInput and back are judged against the last frame's travel direction (params[0]),
            // not the input alone. When standing still (params[0] == 0), pressing forward counts as
            // forward.
            boolean movingRight = params[0] > 0;
            boolean forwardInput = isForwardKey(true);
            boolean back = isBackKey(true);
            if (forwardInput) {
                // Facing right after moving left last frame (params[0] = -500) with forward held
                // gives forwardInput false and back true, so pushing forward against the slide
                // brakes. On a 0x8000 segment the verdict is inverted.
                forwardInput = params[0] == 0 ? true : facingRight ? movingRight : !movingRight;
                if (blocked) {
                    forwardInput = !forwardInput;
                }
                back = !forwardInput;
            } else if (back && flags != 2) {
                if (params[0] == 0) {
                    forwardInput = false;
                } else if (facingRight) {
                    forwardInput = !movingRight;
                } else {
                    forwardInput = movingRight;
                }
                if (blocked) {
                    forwardInput = !forwardInput;
                }
                back = !forwardInput;
            }
            if ((forwardInput || back) && !blocked) {
                SpriteBehaviors.loadSegment(pathIndex, pathSegment);
                // If this frame runs the opposite way from the segment's first frame, forwardInput and
                // back are swapped. This keeps them relative to the segment's own direction.
                if (pathX1 != pathX2) {
                    boolean reversed = pathX1 > pathX2;
                    SpriteBehaviors.loadSegment(pathIndex, 0);
                    if (reversed != (pathX1 > pathX2)) {
                        boolean swap = forwardInput;
                        forwardInput = back;
                        back = swap;
                    }
                }
            }
            // Same skid trigger as in updateGround.
            if (!isSkidding(getAnimation()) && hasAbility(1) && GameUi.testFlag(16416, true)) {
                beginSkid();
            }
            // Forward adds 448 on a segment flagged 0x800 unless it is rough, 290 on a boost
            // segment and 336 elsewhere. At 336, a standing start passes the 1792 shift point in
            // six frames, ignoring slope pull.
            if (forwardInput) {
                if ((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x800) != 0 && !isOnRoughTile()) {
                    pathSpeed += 448;
                } else if ((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x200) != 0) {
                    pathSpeed += 290;
                } else {
                    pathSpeed += 336;
                }
            } else if (isOnTrack() && (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x200) == 0) {
                if (getAnimation() != 13 && getAnimation() != 12 && getAnimation() != 199 && getAnimation() != 200) {
                    if (back) {
                        if (getAnimation() == 6) {
                            pathSpeed -= 784;
                        } else if (isOnRoughTile()) {
                            pathSpeed -= 1008;
                        } else if (isOnIce()) {
                            pathSpeed -= 672;
                        } else {
                            if (isSkidding(getAnimation())) {
                                System.out.println("turn!!!!!!!!!!!!!!!!!!");
                                flipDirection();
                                pathSpeed = 336;
                                return;
                            }
                            if (!isPathBlocked()) {
                                beginBrake();
                            }
                        }
                    } else if (pathSpeed > 5824) {
                        pathSpeed -= 112;
                    } else if (flags == 2) {
                        if (!isPathBlocked()) {
                            pathSpeed -= 224;
                        }
                    } else if (!isPathBlocked()) {
                        if (getAnimation() != 2 && getAnimation() != 3) {
                            if (isOnRoughTile()) {
                                pathSpeed -= 672;
                            } else if (isOnIce()) {
                                pathSpeed -= 224;
                            } else {
                                pathSpeed -= 448;
                            }
                        } else {
                            pathSpeed -= 294;
                        }
                    }
                } else if (hasAbility(2)) {
                    pathSpeed -= 588;
                } else {
                    pathSpeed -= 140;
                }
            }
            // The clamp comes before the brake and ice checks: with maxSpeed 2482, a pathSpeed of
            // 5000 drops straight to 2482.
            if (pathSpeed < 0) {
                pathSpeed = 0;
            }
            if (pathSpeed > maxSpeed) {
                pathSpeed = maxSpeed;
            }
            // Actions 12, 13, 199, 200 and 240 end here without slope pull. Action 239 ends too,
            // turning into 240 once speed reaches 0.
            if (getAnimation() == 13 || getAnimation() == 12 || getAnimation() == 199 || getAnimation() == 200 || getAnimation() == 240) {
                return;
            }
            if (getAnimation() == 239) {
                if (pathSpeed == 0) {
                    setState(240, 0);
                }
                return;
            }
        }
        // Also reached when updateGait refused acceleration, so slope pull and the low-speed rules
        // apply even without input.
        if (!isOnTrack()) {
            return;
        }
        if (getAnimation() != 0 && getAnimation() != 10 && getAnimation() != 11
                && (pathSpeed != 0 || (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x200) != 0)) {
            // Standing actions 0, 10 and 11 get no pull, and neither does a stopped vehicle except
            // on a boost segment. slopePull 50 heading down adds 300, while slopePull -50
            // subtracts only 50.
            int accel = slopePull;
            // Slope pull is multiplied by 6 when heading downhill (velocityY >= 0, slopePull > 0),
            // except while sliding back (flags 2).
            if (velocityY >= 0 && accel > 0 && flags != 2) {
                accel *= 6;
            }
            pathSpeed += accel;
        }
        if (pathSpeed < 0) {
            pathSpeed = 0;
        }
        if (pathSpeed > maxSpeed) {
            pathSpeed = maxSpeed;
        }
        // Low speed means under 1344, or under 3449 on a jump path.
        if (pathSpeed < 1344 || pathSpeed < 3449 && (SpriteBehaviors.getPathFlags(pathIndex) & 0x1000) != 0) {
            // At zero speed on a boost segment, the vehicle turns round and restarts at 336.
            if ((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x200) != 0) {
                if (pathSpeed == 0) {
                    flipDirection();
                    pathSpeed += 336;
                    return;
                }
            } else if (((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x8000) != 0 || (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0)
                    && (velocityY <= 0 || (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0)) {
                // This applies to a slow vehicle on a blocking or rough segment that is rising, or
                // on any rough one. It falls when the segment's width is more than a quarter of
                // its height.
                SpriteBehaviors.loadSegment(pathIndex, pathSegment);
                // Too slow for a steep tile: fall off it
                if (Math.abs(pathX1 - pathX2) * 4 > Math.abs(pathY1 - pathY2)) {
                    // Launches at 2240 and keeps three quarters of the horizontal part. If that
                    // would drop under 768, it keeps the full value: 800 * 3 / 4 = 600, so velocityX
                    // stays 800.
                    GameObject.computePathNormal(2240, pathIndex, pathSegment);
                    velocityX = tmpRect[0] * 3 / 4;
                    if (Math.abs(velocityX) < 768) {
                        velocityX = tmpRect[0];
                    }
                    if (isOnRoughTile()) {
                        velocityX = 0;
                    }
                    velocityY = tmpRect[1];
                    // Flags 192 set both 0x40 and 0x80, so applyAirPhysics adds light gravity
                    // (512) and returns before any air control. The position is moved by the
                    // middle and bottom of bounds before the path link is dropped.
                    setMode(16, 192);
                    params[4] = 0;
                    posX += (bounds[0] + bounds[2]) / 2;
                    posY += bounds[3];
                    setState(9, 14);
                    pathIndex = -1;
                    return;
                }
            }
        }
        // On stopping, a reversing slide (flags 2) first turns back and resets to action 0, and
        // then flags clear.
        if (pathSpeed == 0) {
            if (flags == 2) {
                forward = !forward;
                setState(0, 0);
            }
            flags = 0;
            boolean updateDirection = true;
            if (isPathBlocked()) {
                if (slopePull < 0) {
                    // Holding back while the pull is negative only turns the vehicle around.
                    if (isBackKey(true)) {
                        flipDirection();
                        return;
                    }
                    // Sliding backwards down a blocking frame: reverse along the track, restart at
                    // 1344, and set flags to 2. Reaching zero speed with flags 2 undoes the
                    // reversal.
                    forward = !forward;
                    updateSlopePull();
                    pathSpeed = 1344;
                    flags = 2;
                } else {
                    // With a pull of zero or more, the vehicle restarts at 896 in its current
                    // direction.
                    updateSlopePull();
                    pathSpeed = 896;
                }
                updateDirection = false;
            } else if (getAnimation() != 11 && getAnimation() != 10 && getAnimation() != 0 && getAnimation() != 6 && getAnimation() != 7
                    && getAnimation() != 15 && getAnimation() != 179 && getAnimation() != 178 && getAnimation() != 177
                    && getAnimation() != 182 && (getAnimation() < 183 || getAnimation() > 196) && getAnimation() != 197
                    && getAnimation() != 198 && getAnimation() != 199 && getAnimation() != 200 && getAnimation() != 201
                    && getAnimation() != 202 && getAnimation() != 203 && getAnimation() != 240 && getAnimation() != 239) {
                // Any other action outside the standing, skid and special set stops here with
                // flags 256. It becomes the standing slope variant from toSlopeAction(10) on a
                // steep segment, or action 0 otherwise.
                if (isSteepSlope()) {
                    setState(toSlopeAction(10), 256);
                } else {
                    setState(0, 256);
                }
            }
            if (updateDirection) {
                // stepPath with zero velocity resets forward from the facing. It is skipped after
                // the blocked case, which has already set forward.
                forward = stepPath(pathIndex, pathSegment, 0, 0, (attributes & 1) == 0);
            }
        }
    }

    public final void applyAirPhysics() {
        // Gravity by flags bits. 0x100 disables it, 0x8000 uses about 80% of it, bit 1 is
        // normal, bit 2 is heavy, otherwise light. 0x10 skips air control entirely.
        if ((flags & 0x100) == 0) {
            int light = 512;
            int normal = 1024;
            int heavy = 1280;
            if ((flags & 0x8000) != 0) {
                light = 409;
                normal = 819;
                heavy = 1024;
            }
            if ((flags & 1) != 0) {
                velocityY += normal;
            } else if ((flags & 2) != 0) {
                velocityY += heavy;
            } else {
                if ((flags & 0x10) != 0) {
                    velocityY += light;
                    return;
                }
                velocityY += light;
            }
        }
        // Flags 0x40 and 0x80 together, as set when falling off a slow track, end the frame with
        // gravity only.
        if ((flags & 0xC0) == 0xC0) {
            return;
        }
        int baseAction = toBaseAction(getAnimation());
        // Air control caps horizontal speed at 1792, except in base action 4, whose limit is
        // effectively unbounded.
        int limit = 1792;
        if (baseAction == 4) {
            limit = 2139062143;
        }
        // 8776 (0x2248) contains the right mask 0x2040 and bit 8, and 4242 (0x1092) contains the
        // left mask 0x1010 and bit 2. Only a push toward the facing counts.
        boolean pushRight = (attributes & 1) == 0 && GameUi.testFlag(8776, true);
        boolean pushLeft = (attributes & 1) != 0 && GameUi.testFlag(4242, true);
        // Flag 0x40 allows control only while falling, and 0x80 only while rising. Base action 181
        // gets no air control at all.
        if (((flags & 0x40) == 0 || velocityY > 0) && ((flags & 0x80) == 0 || velocityY < 0) && baseAction != 181) {
            // With no push, back calls accelerateX with 768 and the third flag clear. Otherwise a
            // step of 128 applies unless flags hold 0x200 or 0x4; tryJump's flags 1537 and 1540
            // both contain 0x200, so jumps skip it.
            if (!pushRight && !pushLeft) {
                if (isBackKey(true)) {
                    accelerateX(768, false, false, limit);
                } else if ((flags & 0x204) == 0) {
                    accelerateX(128, false, true, limit);
                }
            } else {
                int accel = 768;
                // With flag 0x4000, the push shrinks to 128 while rising.
                if ((flags & 0x4000) != 0 && velocityY < 0) {
                    accel = 128;
                }
                accelerateX(accel, true, false, 1792);
            }
        }
        // Falls never exceed 4608, which is 18 pixels a frame; with flag 0x10 the method returns
        // before reaching this cap.
        if (velocityY >= 4608) {
            velocityY = 4608;
        }
    }

    /**
     * Grip is 512 in mode 1 and 384 in mode 2, raised to 2560 on segments flagged 0x4000 and cut
     * to 0 on rough ones. ActorController.computeSlopePull turns it into slopePull for the current
     * segment and direction, which updateDriving adds to pathSpeed. The rough test reads the
     * segment directly, so this needs a path link.
     */
    public final void updateSlopePull() {
        int grip = 512;
        if (mode == 2) {
            grip = 384;
        }
        if ((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x4000) != 0) {
            grip = 2560;
        }
        if (isOnRoughTile()) {
            grip = 0;
        }
        slopePull = ActorController.computeSlopePull(pathIndex, pathSegment, grip, forward);
    }

    // Maps slope-specific action variants back to their base action.
    public static int toBaseAction(int action) {
        // Each range holds the slope variants made by toSlopeAction, mapped back to the gait they came
        // from.
        if (action >= 17 && action <= 24) {
            return 2;
        }
        if (action >= 26 && action <= 33) {
            return 3;
        }
        if (action >= 35 && action <= 42) {
            return 4;
        }
        if (action >= 44 && action <= 51) {
            return 6;
        }
        if (action >= 70 && action <= 77) {
            return 69;
        }
        // The last six ranges hold the codes getRoughTileAction builds, all reduced to gait 4.
        // Codes 82, 95, 108, 121, 134 and 147 fall outside them and come back unchanged.
        if (action >= 83 && action <= 94) {
            return 4;
        }
        if (action >= 96 && action <= 107) {
            return 4;
        }
        if (action >= 135 && action <= 146) {
            return 4;
        }
        if (action >= 109 && action <= 120) {
            return 4;
        }
        if (action >= 122 && action <= 133) {
            return 4;
        }
        if (action >= 148 && action <= 159) {
            return 4;
        }
        return action;
    }

    /**
     * Only the gait, standing and ice actions listed (0, 2, 3, 4, 6, 69, 10, 11, 160, 239, 240)
     * can jump. 1028 is the up mask from the free-move code, 2 is left and 8 is right, and up wins
     * when several are pressed.
     */
    public final boolean tryJump(int action) {
        if (action == 0 || action == 2 || action == 3 || action == 4 || action == 6 || action == 69 || action == 10
                || action == 11 || action == 160 || action == 240 || action == 239) {
            boolean onTrack = isOnTrack();
            boolean up = GameUi.testFlag(1028, false);
            boolean left = GameUi.testFlag(2, false);
            boolean right = GameUi.testFlag(8, false);
            if (up || left || right) {
                if (onTrack) {
                    // Path 3, segment 5 stores lastTile 196613, with the segment's low four bits
                    // in surfaceType.
                    surfaceType = SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0xF;
                    lastTile = pathIndex << 16 | pathSegment;
                    // Jump frames refuse a jump, and 0x2000 frames halve velocityX then take the
                    // standing-jump path. lastTile is recorded first so the vehicle does not land
                    // back on this tile.
                    if ((SpriteBehaviors.getPathFlags(pathIndex) & 0x1000) != 0) {
                        return false;
                    }
                    if ((SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x2000) != 0) {
                        velocityX >>= 1;
                    }
                }
                if (onTrack && (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x2000) == 0) {
                    // pathIndex and pathSegment are copied first because setMode(16, ...) can
                    // clear pathIndex before computePathNormal needs it.
                    params[4] = action;
                    short jumpTile = pathIndex;
                    short jumpIdx = pathSegment;
                    // On a rough segment, velocityX is turned to point the way the vehicle faces.
                    if (isOnRoughTile()) {
                        velocityX = (attributes & 1) == 0 ? Math.abs(velocityX) : -Math.abs(velocityX);
                    }
                    if (hasAbility(4)) {
                        if (isOnIce()) {
                            setState(173, 46);
                            velocityY = -6720;
                        } else {
                            setState(173, 0);
                        }
                        // Flags 1537 (0x601) give normal gravity 1024, and 1540 (0x604) light
                        // gravity 512. Both contain 0x200, so applyAirPhysics skips its 128 step
                        // when no key is held.
                        setMode(16, 1537);
                    } else {
                        setState(6, 256);
                        setMode(16, 1540);
                    }
                    if (!isOnIce()) {
                        // Launches at 3584 along the segment's normal, which computePathNormal
                        // leaves in tmpRect[0] and tmpRect[1].
                        GameObject.computePathNormal(3584, jumpTile, jumpIdx);
                        velocityX = tmpRect[0];
                        velocityY = tmpRect[1];
                    }
                    // Records which input started the jump: 1028, 2 or 8.
                    params[5] = up ? 1028 : left ? 2 : 8;
                    return true;
                }
                // Moving actions off a track, or on a 0x2000 segment, take a standing jump of
                // -5152. Levels GameUi.isMarked reports use -5600, except that actions 4 and 6
                // always use -5152.
                if (action != 0 && action != 10 && action != 11) {
                    setMode(16, 1537);
                    params[4] = action;
                    velocityY = -5152;
                    if (GameUi.isMarked(GameCanvas.currentLevel)) {
                        velocityY = -5600;
                    }
                    params[5] = up ? 1028 : left ? 2 : 8;
                    if (action == 4 || action == 6) {
                        velocityY = -5152;
                    }
                    if (hasAbility(4)) {
                        if (isOnIce()) {
                            velocityY = 6720;
                            setState(173, 46);
                        } else {
                            setState(173, 14);
                        }
                    } else {
                        setState(6, 14);
                    }
                    return true;
                }
                // Standing actions first turn toward a pressed side. Up jumps straight, while a
                // side press adds 1120 that way: facing right with left pressed on an unmarked
                // level flips and leaves with velocityX -1120 and velocityY -5152.
                boolean facingRight = (attributes & 1) == 0;
                params[5] = up ? 1028 : left ? 2 : 8;
                if (facingRight && left || !facingRight && right) {
                    flipDirection();
                }
                setMode(16, 1537);
                velocityY = -5152;
                if (GameUi.isMarked(GameCanvas.currentLevel)) {
                    velocityY = -5600;
                }
                if (up) {
                    if (hasAbility(4)) {
                        if (isOnIce()) {
                            velocityY = 6720;
                            setState(173, 46);
                        } else {
                            setState(173, 14);
                        }
                    } else {
                        setState(6, 4);
                    }
                } else {
                    if (hasAbility(4)) {
                        if (isOnIce()) {
                            velocityY = 6720;
                            setState(173, 36);
                        } else {
                            setState(173, 4);
                        }
                    } else {
                        setState(6, 4);
                    }
                    velocityX = 1120;
                    if (left) {
                        velocityX = -1120;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Facing and track direction flip together. On a track the slope pull is recomputed, because
     * it depends on forward.
     */
    public final void flipDirection() {
        attributes ^= 1;
        forward = !forward;
        computeBounds();
        if (isOnTrack()) {
            updateSlopePull();
            // A reversing slide (flags 2) ends on a flip: the action is remapped and
            // forward toggled back.
            if (flags == 2) {
                setState(toSlopeAction(getAnimation()), 0x0E);
                computeBounds();
                flags = 0;
                forward = !forward;
            }
        }
    }

    /**
     * Paths with flag 0x2000 force action 6 and call setFacing with velocityX < 0. Other paths use
     * the shared actor update.
     */
    public final void updateOnTrack() {
        if ((SpriteBehaviors.getPathFlags(pathIndex) & 0x2000) != 0) {
            setState(6, 0x0E);
            setFacing(velocityX < 0);
            return;
        }
        ActorController.updateActorState(this);
    }

    /**
     * Returns false after moving to a new segment, leaving the path or crashing, and true
     * otherwise. Tile coordinates use 16-pixel cells, with y taken 2 pixels below posY.
     */
    public final boolean tryMove() {
        int tileX = posX / 4096;
        int tileY = (posY + 512) / 4096;
        if (isOnTrack()) {
            // After crossing onto the next frame, speed is carried over and kept non-negative.
            // Position is taken from tmpRect[1] and tmpRect[2] so the vehicle sits exactly on the
            // new frame.
            if (GameObject.advancePathNode(anchorX, anchorY, pathIndex, pathSegment, forward, false)) {
                pathSpeed = GameObject.computeJointSpeed(pathIndex, pathSegment, pathSpeed, forward);
                if (pathSpeed < 0) {
                    pathSpeed = -pathSpeed;
                }
                pathSegment = (short) tmpRect[0];
                // A non-negative mode picks 1 or 2 for the new segment, by the same rule as
                // findNextTile.
                if ((mode & 0x80000000) == 0) {
                    if ((SpriteBehaviors.getPathFlags(pathIndex) & 0xF) == 1 && (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x1000) == 0) {
                        setMode(2, this.flags);
                    } else {
                        setMode(1, this.flags);
                    }
                }
                updateSlopePull();
                anchorX = tmpRect[1];
                anchorY = tmpRect[2];
                posX = anchorX;
                posY = anchorY;
                return false;
            }
        } else {
            if (updateLanding()) {
                return true;
            }
            if (checkCrashed()) {
                return false;
            }
        }
        switch (mode) {
            case 1:
            case 2: {
                // The vehicle keeps its mode while it has no path or is still inside the segment's
                // box.
                if (pathIndex < 0 || SpriteBehaviors.isInSegmentBox(anchorX, anchorY, pathIndex, pathSegment)) {
                    break;
                }
                int oldSubState = this.flags;
                // Leaving the box drops the vehicle into the air with flags 0. When falling, and
                // not ending a reversing slide, the facing follows velocityX.
                setMode(16, 0);
                params[4] = 0;
                pathIndex = -1;
                surfaceType = -1;
                if (velocityY > 0 && oldSubState != 2) {
                    if (velocityX < 0) {
                        attributes |= 1;
                    } else {
                        attributes &= 0xFFFFFFFE;
                    }
                }
                // A solid cell below lands the vehicle at once on its top: tileY 5 gives posY 5 *
                // 4096 - 256 = 20224, one pixel above the cell.
                if (GameObject.isSolidCell(GameUi.getCell(tileX, tileY))) {
                    setMode(0, 0);
                    posY = tileY * 4096 - 256;
                    velocityY = 0;
                }
                return false;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Mode 7 skips resolution and reports true. resolveTiles runs first and its result is
     * returned. In mode 0 an empty column header starts a fall, except in base action 182 on
     * levels GameUi.isMarked reports.
     */
    public final boolean updateLanding() {
        if (mode == 7) {
            return true;
        }
        boolean falling = resolveTiles();
        if (mode == 0) {
            byte[] column = tileGrid[2];
            if (column[0] == 0) {
                if (GameUi.isMarked(GameCanvas.currentLevel) && toBaseAction(getAnimation()) == 182) {
                    return false;
                }
                setMode(16, 0);
                int baseAction = toBaseAction(getAnimation());
                if (baseAction != 6 && baseAction != 7) {
                    setState(9, 0);
                }
                return true;
            }
            // A still objectType 196608 adds 1024 (4 pixels) before rounding instead of 256 (1
            // pixel). With bounds[3] 0 and snap 256, posY 20000 gives (20256 >> 8) / 16 = 4, so
            // posY becomes 4 * 4096 - 256 = 16128, one pixel above cell row 4.
            int snap = 256;
            if (objectType == 196608 && mode == 0 && velocityY == 0) {
                snap = 1024;
            }
            // Snap onto the 16-pixel tile grid
            posY = ((posY + bounds[3] + snap >> 8) / 16 << 8) * 16 - 256 - bounds[3];
            // With ability bit 2, walking or standing (actions 2 and 0) checks for a ledge.
            if (hasAbility(2) && (getAnimation() == 2 || getAnimation() == 0)) {
                checkLedge();
            }
        }
        return falling;
    }

    /**
     * Holding forward forces count to 0, so no ledge is found. Otherwise checkEdge needs at least
     * two cells.
     */
    public final boolean checkLedge() {
        byte[] column = tileGrid[2];
        int count = column[0] & 0xF;
        if (isForwardKey(false)) {
            count = 0;
        }
        if (count >= 2 && checkEdge(column)) {
            setState(10, 0);
            return true;
        }
        return false;
    }

    public final boolean checkEdge(byte[] column) {
        int count = column[0] & 0xF;
        if (count >= 2) {
            byte front;
            byte behind;
            // Entries 1..count follow the column header. Facing right tests the last two, facing
            // left the first two. count is at most 15 by the mask, but each row of tileGrid holds
            // only 8 bytes.
            if ((attributes & 1) == 0) {
                front = column[count];
                behind = column[count - 1];
            } else {
                front = column[1];
                behind = column[2];
            }
            // An edge is an empty front cell with solid ground behind it; objectType 196608 also
            // enters action 10 here.
            if (GameObject.isEmptyCell(front) && GameObject.isSolidCell(behind)) {
                if (objectType == 196608) {
                    setState(10, 0);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an action code for a rough segment from its collision mode, whether the segment's low
     * flag nibble is 1, the vertical direction, the facing and boost. Modes 2 and 4 mirror 1 and 3
     * by flipping the facing test, and other modes give 0. The offset is posY's distance from the
     * segment's top or bottom, scaled by 6 or 5 over its height.
     */
    public final int getRoughTileAction() {
        boolean diag = (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0xF) == 1;
        SpriteBehaviors.loadSegment(pathIndex, pathSegment);
        int collisionMode = SpriteBehaviors.getCollisionMode(pathIndex, pathSegment);
        boolean facingRight = (attributes & 1) == 0;
        int dy = Math.abs(pathY1 - pathY2);
        int min = Math.min(pathY1, pathY2);
        int max = Math.max(pathY1, pathY2);
        boolean descending = velocityY >= 0;
        boolean onBoost = isOnBoost();
        int code = 0;
        switch (collisionMode) {
            case 1:
            case 3:
                if (diag) {
                    if (descending) {
                        if (!facingRight) {
                            if (onBoost) {
                                // The offset grows with how far y sits along the frame's height.
                                // With dy 4096 and y 2048 above min, 2048 * 6 / 4096 = 3, giving
                                // code 131. That code falls in a range toBaseAction maps to 4.
                                code = 154 + Math.abs(posY - min) * 6 / dy;
                            } else {
                                code = 128 + Math.abs(posY - min) * 6 / dy;
                            }
                        } else {
                            if (onBoost) {
                                code = 148 + Math.abs(posY - min) * 5 / dy;
                            } else {
                                code = 122 + Math.abs(posY - min) * 5 / dy;
                            }
                        }
                    } else {
                        if (!facingRight) {
                            if (onBoost) {
                                code = 135 + Math.abs(posY - max) * 6 / dy;
                            } else {
                                code = 109 + Math.abs(posY - max) * 6 / dy;
                            }
                        } else {
                            if (onBoost) {
                                code = 141 + Math.abs(posY - max) * 5 / dy;
                            } else {
                                code = 115 + Math.abs(posY - max) * 5 / dy;
                            }
                        }
                    }
                } else {
                    // Non-diagonal rough segments use bases 83, 89, 96 and 102, which fall in
                    // ranges toBaseAction also maps to 4.
                    if (!facingRight) {
                        if (onBoost) {
                            code = 83 + Math.abs(posY - max) * 6 / dy;
                        } else {
                            code = 96 + Math.abs(posY - max) * 6 / dy;
                        }
                    } else {
                        if (onBoost) {
                            code = 89 + Math.abs(posY - min) * 5 / dy;
                        } else {
                            code = 102 + Math.abs(posY - min) * 5 / dy;
                        }
                    }
                }
                break;
            case 2:
            case 4:
                if (diag) {
                    if (descending) {
                        if (facingRight) {
                            if (onBoost) {
                                code = 154 + Math.abs(posY - min) * 6 / dy;
                            } else {
                                code = 128 + Math.abs(posY - min) * 6 / dy;
                            }
                        } else {
                            if (onBoost) {
                                code = 148 + Math.abs(posY - min) * 5 / dy;
                            } else {
                                code = 122 + Math.abs(posY - min) * 5 / dy;
                            }
                        }
                    } else {
                        if (facingRight) {
                            if (onBoost) {
                                code = 135 + Math.abs(posY - max) * 6 / dy;
                            } else {
                                code = 109 + Math.abs(posY - max) * 6 / dy;
                            }
                        } else {
                            if (onBoost) {
                                code = 141 + Math.abs(posY - max) * 5 / dy;
                            } else {
                                code = 115 + Math.abs(posY - max) * 5 / dy;
                            }
                        }
                    }
                } else {
                    if (facingRight) {
                        if (onBoost) {
                            code = 83 + Math.abs(posY - max) * 6 / dy;
                        } else {
                            code = 96 + Math.abs(posY - max) * 6 / dy;
                        }
                    } else {
                        if (onBoost) {
                            code = 89 + Math.abs(posY - min) * 5 / dy;
                        } else {
                            code = 102 + Math.abs(posY - min) * 5 / dy;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return code;
    }

    // Picks the slope-specific variant of an action for the current tile.
    public final int toSlopeAction(int action) {
        tmpRect[0] = attributes;
        if (pathIndex >= 0 && pathSegment >= 0) {
            int base = toBaseAction(action);
            // Only gaits 2, 3, 4, 6 and 69, standing actions 10 and 11, and the values listed get
            // slope variants. Any other action comes back in base form, so a slope variant passed
            // in is first reduced.
            if (base != 2 && base != 3 && base != 4 && base != 6 && base != 69 && base != 10 && base != 11 && base != 82
                    && base != 95 && base != 108 && base != 134 && base != 121 && base != 147) {
                return base;
            }
            SpriteBehaviors.loadSegment(pathIndex, pathSegment);
            boolean downhill = (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x8000) != 0;
            boolean rough = (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x100) != 0;
            boolean facingRight = (attributes & 1) == 0;
            int dx = Math.abs(pathX1 - pathX2) >> 8;
            int dy = Math.abs(pathY1 - pathY2) >> 8;
            int slopeIdx = 2;
            int slopeCode = SpriteBehaviors.getCollisionMode(pathIndex, pathSegment);
            // Rough segments take their code from getRoughTileAction.
            if (rough) {
                return getRoughTileAction();
            }
            // A vertical segment uses index 2, or 7 when flagged 0x8000.
            if (dx == 0) {
                slopeIdx = 2;
                if (downhill) {
                    slopeIdx = 7;
                }
            } else {
                // A slope no steeper than 45 degrees gets index 0, and one up to twice as tall as
                // wide gets 1; steeper stays 2. In collision modes 1 to 4, flag 0x8000 adds 5, and
                // modes 1 and 3 then mirror the index to 9 minus itself.
                if (dy <= dx) {
                    slopeIdx = 0;
                } else if (dy <= dx * 2) {
                    slopeIdx = 1;
                }
                if (slopeIdx < 0) {
                    slopeIdx = 1 / 0;
                }
                switch (slopeCode) {
                    case 1:
                    case 3:
                        if (downhill) {
                            slopeIdx = 5 + slopeIdx;
                        }
                        slopeIdx = 9 - slopeIdx;
                        break;
                    case 2:
                    case 4:
                        if (downhill) {
                            slopeIdx = 5 + slopeIdx;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Facing left on collision mode 2, a segment 16 pixels wide and 24 high without 0x8000
            // gives index 1, mirrored to 8. Action 3 then becomes 26 + 8 - 1 = 33, which
            // toBaseAction maps back to 3.
            if (base != 10 && base != 11) {
                if (slopeIdx != 0 && slopeIdx != 9) {
                    if (!facingRight) {
                        slopeIdx = 9 - slopeIdx;
                    }
                    switch (base) {
                        // Indexes 1..8 select one of eight slope variants per base action. For
                        // example, run (3) on index 4 gives 26 + 3 = 29, and toBaseAction maps 29
                        // back to 3. Indexes 0 and 9 keep the base action.
                        case 2:
                            return 17 + slopeIdx - 1;
                        case 3:
                            return 26 + slopeIdx - 1;
                        case 4:
                        case 6:
                            return 35 + slopeIdx - 1;
                        case 69:
                            return 70 + slopeIdx - 1;
                        default:
                            return base;
                    }
                }
                return base;
            }
            // Standing actions choose 10 or 11. Facing right picks 11 on collision modes 2 and 4
            // and 10 elsewhere; facing left swaps them.
            if (facingRight) {
                if (slopeCode != 2 && slopeCode != 4) {
                    return 10;
                }
                return 11;
            }
            if (slopeCode != 2 && slopeCode != 4) {
                return 11;
            }
            return 10;
        }
        // Without a path link, the action comes back unchanged.
        return action;
    }

    // Scans the level segments for a tile the vehicle lands on this frame and attaches to it.
    public final boolean findNextTile() {
        // A still vehicle lands on nothing.
        if (velocityY == 0 && velocityX == 0) {
            return false;
        }
        // A vehicle rising in the air with less than 896 horizontal speed, outside action 6,
        // catches no segment.
        if (mode == 16 && velocityY < 0 && getAnimation() != 6 && Math.abs(velocityX) < 896) {
            return false;
        }
        int foundSeg = -1;
        int foundIdx = -1;
        boolean facingRight = (attributes & 1) == 0;
        int prevX = this.posX;
        int prevY = this.posY;
        int prevSurface = surfaceType;

        // Path flag 0x4000 excludes a path, and paths[seg][2..5] go to overlapsRange with the
        // start position; paths[seg][1] is the path's segment count. The first segment found wins.
        for (int seg = 0; seg < pathCount; seg++) {
            int segFlags = SpriteBehaviors.getPathFlags(seg);
            if ((segFlags & 0x4000) != 0x4000
                    && GameObject.overlapsRange(prevX, prevY, paths[seg][2], paths[seg][3], paths[seg][4], paths[seg][5])) {
                boolean loop = (SpriteBehaviors.getPathFlags(seg) & 0x800) != 0;
                boolean jump = (SpriteBehaviors.getPathFlags(seg) & 0x1000) != 0;
                // Jump segments only catch a mostly horizontal, fast vehicle. For example, velocityX
                // 3600 with velocityY 1100 qualifies: 1200 >= 1100 and 3600 >= 3449.
                if (!jump || Math.abs(velocityX / 3) >= Math.abs(velocityY) && Math.abs(velocityX) >= 3449) {
                    boolean diagonal = (segFlags & 0xF) == 1;
                    for (int idx = 0; idx < paths[seg][1]; idx++) {
                        int slot = SpriteBehaviors.getSegmentFlags(seg, idx);
                        if ((slot & 0x8000) == 0) {
                            // Loop paths catch only a falling vehicle whose vertical span at posX
                            // meets a segment's bounding box. It lands at posX and the segment's
                            // first y.
                            if (loop) {
                                SpriteBehaviors.loadSegment(seg, idx);
                                if (velocityY > 0 && GameObject.boxesIntersect(this.posX, this.posY + bounds[1], this.posX, this.posY + bounds[3],
                                        pathX1 < pathX2 ? pathX1 : pathX2, pathY1 < pathY2 ? pathY1 : pathY2,
                                        pathX1 > pathX2 ? pathX1 : pathX2, pathY1 > pathY2 ? pathY1 : pathY2)) {
                                    tmpRect[0] = this.posX;
                                    tmpRect[1] = pathY1;
                                    foundSeg = seg;
                                    foundIdx = idx;
                                    break;
                                }
                            } else {
                                // Rough segments (0x100) are skipped from one side: in modes 1 and
                                // 3 when facing right beyond whichever of pathX1 and pathX2 lies
                                // farther from posX, in modes 2 and 4 when facing left before it.
                                // They also need |velocityX| / 3 at least |velocityY| and
                                // |velocityX| of 3017 or more.
                                if ((slot & 0x100) != 0) {
                                    switch (SpriteBehaviors.getCollisionMode(seg, idx)) {
                                        case 1:
                                        case 3: {
                                            int nearEdge = Math.abs(this.posX - pathX1) > Math.abs(this.posX - pathX2) ? pathX1 : pathX2;
                                            if (facingRight && this.posX > nearEdge) {
                                                continue;
                                            }
                                            break;
                                        }
                                        case 2:
                                        case 4:
                                            if (!facingRight) {
                                                int nearEdge = Math.abs(this.posX - pathX1) > Math.abs(this.posX - pathX2) ? pathX1 : pathX2;
                                                if (this.posX < nearEdge) {
                                                    continue;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (Math.abs(velocityX / 3) < Math.abs(velocityY) || Math.abs(velocityX) < 3017) {
                                        continue;
                                    }
                                }
                                // On diagonal paths, a segment without 0x1000 on lastTile's path
                                // is retaken only when its low bits match surfaceType. The exact
                                // lastTile segment is never taken. crossesSegment must confirm the
                                // crossing, and the landing point is then read from tmpRect[0] and
                                // tmpRect[1].
                                if ((!diagonal || (slot & 0x1000) != 0 || prevSurface < 0
                                        || (SpriteBehaviors.getSegmentFlags(seg, idx) & 0xF) == prevSurface || lastTile >> 16 != seg)
                                        && (lastTile < 0 || lastTile != (seg << 16 | idx))
                                        && SpriteBehaviors.crossesSegment(prevX, prevY, seg, idx, velocityX, velocityY)) {
                                    foundSeg = seg;
                                    foundIdx = idx;
                                    break;
                                }
                            }
                        }
                    }
                    if (foundSeg >= 0) {
                        break;
                    }
                }
            }
        }

        if (foundSeg >= 0) {
            int oldState = mode;
            surfaceType = -1;
            pathIndex = (short) foundSeg;
            pathSegment = (short) foundIdx;
            this.posX = tmpRect[0];
            this.posY = tmpRect[1];
            forward = (attributes & 1) == 0;
            // stepPath leaves the speed along the path in tmpRect[0], which becomes pathSpeed.
            stepPath(pathIndex, pathSegment, velocityX, velocityY, (attributes & 1) == 0);
            pathSpeed = tmpRect[0];
            updateSlopePull();
            SpriteBehaviors.loadSegment(foundSeg, 0);
            // forward starts from the facing. It is flipped once if the segment runs right to
            // left, and again if this frame runs opposite the segment's first frame.
            if (pathX1 > pathX2) {
                forward = !forward;
            }
            boolean reversed = pathX1 > pathX2;
            SpriteBehaviors.loadSegment(foundSeg, foundIdx);
            if (reversed != (pathX1 > pathX2)) {
                forward = !forward;
            }
            boolean loopTile = false;
            // On a 0x2000 path, forward follows getDownhillDirection and handleLanding is skipped.
            if ((SpriteBehaviors.getPathFlags(pathIndex) & 0x2000) != 0) {
                forward = getDownhillDirection(pathIndex, pathSegment);
                loopTile = true;
            }
            // A blocking segment starts in action 2.
            if (isPathBlocked()) {
                setState(2, 0);
            }
            if ((mode & 0x80000000) == 0) {
                if ((SpriteBehaviors.getPathFlags(pathIndex) & 0xF) == 1 && (SpriteBehaviors.getSegmentFlags(pathIndex, pathSegment) & 0x1000) == 0) {
                    setMode(2, 0);
                } else {
                    setMode(1, 0);
                }
                // Only a landing from the air (state 16) settles the gait through handleLanding.
                // Blocking frames and 0x2000 segments keep the action set above.
                if (oldState == 16 && !isPathBlocked() && !loopTile) {
                    handleLanding();
                }
            }
            anchorX = this.posX;
            anchorY = this.posY;
            // Vertical velocity ends here; from now on, pathSpeed carries the motion.
            velocityY = 0;
            // Same boost and ice handling as setMode, run again after landing so it overrides the
            // action handleLanding chose.
            if (isOnBoost()) {
                if (pathSpeed < 1344) {
                    pathSpeed = 1344;
                }
                setState(69, 0x0E);
            } else if (isOnIce()) {
                setState(240, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * 4928 and up gives gait 4, 1792 and up gives 3, and 448 and up gives 2. Below 448, the
     * vehicle stops to 0 only when allowStop is set. -2000 counts as 2000 and gives 3. Base action
     * 6 is left alone and returns false, as does a refused stop.
     */
    public final boolean setGaitForSpeed(int groundSpeed, boolean allowStop) {
        if (groundSpeed < 0) {
            groundSpeed = -groundSpeed;
        }
        if (toBaseAction(getAnimation()) == 6) {
            return false;
        }
        if (groundSpeed >= 4928) {
            setState(4, 14);
        } else if (groundSpeed >= 1792) {
            setState(3, 14);
        } else if (groundSpeed >= 448) {
            setState(2, 14);
        } else {
            if (!allowStop) {
                return false;
            }
            setState(0, 0);
        }
        return true;
    }

    /**
     * Speed is read before the action resets to its base form. Holding forward (outside 181 and
     * 182) restarts from gait 2 with at least 448, then lets setGaitForSpeed pick without
     * stopping, so 300 becomes 448 in gait 2.
     */
    public final void handleLanding() {
        int groundSpeed = getSpeed();
        setState(toBaseAction(getAnimation()), 0);
        surfaceType = -1;
        computeBounds();
        if (isForwardKey(true) && getAnimation() != 182 && getAnimation() != 181) {
            setState(2, 0x0E);
            if (Math.abs(groundSpeed) < 448) {
                setSpeed(448, true);
                groundSpeed = 448;
            }
            setGaitForSpeed(groundSpeed, false);
            return;
        }
        // With ability bit 2, landing in action 8 or 9 goes to gait 4, and setGaitForSpeed may
        // then stop the vehicle.
        if (hasAbility(2) && (getAnimation() == 9 || getAnimation() == 8)) {
            setState(4, 14);
            setGaitForSpeed(groundSpeed, true);
            return;
        }
        // Moving actions try setGaitForSpeed without stopping. When that fails, or for other
        // actions: 181 becomes 182 with a shake, 173 becomes 174, and 6, 8 and 9 settle into 174
        // with ability bit 1 or into 0 otherwise.
        if (getAnimation() != 8 && getAnimation() != 3 && getAnimation() != 4 && getAnimation() != 2 && getAnimation() != 69
                && getAnimation() != 10 && getAnimation() != 11 || !setGaitForSpeed(groundSpeed, false)) {
            if (getAnimation() != 9 && getAnimation() != 8 && getAnimation() != 6) {
                if (getAnimation() == 181) {
                    setState(182, 0x80);
                    GameLogic.startShake(3, 3, 7);
                    return;
                }
                if (getAnimation() == 9) {
                    setState(0, 0);
                }
                if (getAnimation() == 173) {
                    setState(174, 0x80);
                }
                return;
            }
            if (hasAbility(1)) {
                setState(174, 0x80);
                return;
            }
            setState(0, 0x80);
        }
    }

    /**
     * Works only with ability bit 2. minSpeed also lifts maxSpeed, so the clamps elsewhere keep
     * the raised speed. Facing left with velocityX -1000 and minSpeed 3000 gives -3000.
     */
    final void enforceMinSpeed(int minSpeed) {
        if (!hasAbility(2)) {
            return;
        }
        if (minSpeed > this.maxSpeed) {
            this.maxSpeed = minSpeed;
        }
        params[15]--;
        // The trail ends only when the countdown in params[15] runs out for the 7168 speed. Other
        // minimum speeds keep being enforced after it reaches zero.
        if (params[15] <= 0 && minSpeed == 7168) {
            GameCanvas.trailActive = false;
            params[15] = 0;
            return;
        }
        int targetSpeed = isOnTrack() ? pathSpeed : velocityX;
        // When panX is 0 and the trail is off, posX is recorded in GameCanvas.panX and the trail
        // turns on.
        if (GameCanvas.panX == 0 && !GameCanvas.trailActive) {
            GameCanvas.panTimer = 0;
            GameCanvas.panX = posX;
            GameCanvas.trailActive = true;
        }
        // Raises the current speed to the minimum in the facing direction. On a track the unsigned
        // speed is used, otherwise velocityX.
        if (Math.abs(targetSpeed) < minSpeed) {
            if ((attributes & 1) == 0) {
                targetSpeed = minSpeed;
            } else {
                targetSpeed = -minSpeed;
            }
        }
        if (isOnTrack()) {
            pathSpeed = Math.abs(targetSpeed);
        } else {
            velocityX = targetSpeed;
        }
        // Each frame the 0x4020 input reports, an object is spawned at the vehicle and
        // GameLogic.playMusic(1, -1, false) is called.
        if (GameUi.testFlag(16416, false)) {
            GameObject.createObject(1073741824, 3, 0, posX >> 8, posY >> 8, 30, attributes);
            GameLogic.playMusic(1, -1, false);
        }
    }

    /**
     * Draws frame frameCount modulo the length of this sprite's animation 0, taken from shared
     * sprite 3, at the vehicle's screen position (posX >> 8 minus the camera X).
     */
    public final void drawTrail() {
        GameCanvas.sprites[3].paintFrame(GameCanvas.gfx, 0, GameCanvas.frameCount % sprite.getAnimationLength(0),
                (posX >> 8) - GameCanvas.camX, (posY >> 8) - GameCanvas.camY, attributes, 0, 0);
    }

    /**
     * While params[10] is 1, updateState puts the vehicle back at last frame's position every
     * frame.
     */
    final void lockControls() {
        params[10] = 1;
    }

    final void unlockControls() {
        params[10] = 0;
    }

    /**
     * Toggle 4 ignores every hit. Otherwise a partner of type 45 is let go first, even when the
     * hit is then ignored.
     */
    final void onInteract(GameObject other, int kind) {
        if (GameUi.isToggled(4)) {
            return;
        }
        if (partner != null && partner.objectType == 45) {
            partner.setState(2, 0);
            partner.mode = 8;
            ActorController.unlockKeys();
            GameObject.hero.partner = null;
        }
        // While params[25] runs, a hit from type 65542 is sent back to the other object instead.
        if (params[25] > 0 && other.objectType == 65542) {
            other.onInteract(GameObject.hero, 0);
            return;
        }
        if (mode == 20) {
            return;
        }
        if (kind == 5) {
            startCrash();
            return;
        }
        // Invincibility left from an earlier hit absorbs this one. A new hit grants 25 frames;
        // with nothing to scatter, the vehicle is marked destroyed instead and checkDestroyed
        // crashes it.
        if (params[17] > 0) {
            return;
        }
        params[17] = 25;
        if (!scatterItems(posX, posY, 0)) {
            params[18] = 1;
            params[17] = 0;
            if (checkDestroyed()) {
                return;
            }
        }
        // Moves params[22] a quarter of the way toward 2000. Shift binds looser than minus, so 5000
        // becomes 5000 - (3000 >> 2) = 4250.
        params[22] -= params[22] - 2000 >> 2;
        // Knockback sets speed 2688 through setSpeed, whose second argument is true when already
        // at least that fast. The vehicle then flies up at -2688 in hurt mode 19.
        if (Math.abs(getSpeed()) < 2688) {
            setSpeed(2688, false);
        } else {
            setSpeed(2688, true);
        }
        setState(79, 142);
        velocityY = -2688;
        setMode(19, 0);
    }

    /**
     * params[18] is the destroyed flag set by onInteract; it starts the crash sequence that
     * updateState finishes.
     */
    final boolean checkDestroyed() {
        if (params[18] != 0) {
            setState(80, 0x80);
            GameLogic.playMusic(1, -1, false);
            setMode(20, 0);
            partner = null;
            return true;
        }
        return false;
    }

    /**
     * Bit 0x20 in the header of the column under the vehicle crashes it.
     */
    final boolean checkCrashed() {
        if ((tileGrid[2][0] & 0x20) != 0) {
            startCrash();
            return true;
        }
        return false;
    }

    /**
     * Mode 20 then waits in updateState for the animation to end before a life is spent.
     */
    final void startCrash() {
        setState(80, 0x80);
        setMode(20, 0);
        partner = null;
        GameLogic.playMusic(1, -1, false);
    }

    public final void updateHurt() {
        ActorController.updateActorState(this);
        // The landing is checked on the velocity from updateActorState, before this frame's gravity
        // (672) is added.
        if (velocityY == 0 && (tileGrid[2][0] & 0x10) != 0) {
            // Landing moves posY by bounds[3], snaps it to the grid with a 256 margin, then
            // returns to ground mode 0 and action 0.
            posY += bounds[3];
            posY = ((posY + 256 >> 8) / 16 << 8) * 16 - 256 - bounds[3];
            setMode(0, 0);
            setState(0, 0);
            if (checkDestroyed()) {
                return;
            }
        }
        velocityY += 672;
    }

    // Scatters the collected items; returns false when there was nothing to lose.
    public final boolean scatterItems(int px, int py, int count) {
        // A set params[24] is spent instead of items, and nothing drops.
        if (params[24] == 1 && count <= 0) {
            params[24] = 0;
            return true;
        }
        // With no items and a count of 0 or less there is nothing to lose, and false tells
        // onInteract to destroy the vehicle.
        if (params[13] == 0 && count <= 0) {
            return false;
        }
        if (params[13] > 0 && soundLock != 1) {
            GameLogic.playMusic(1, -1, false);
        }
        soundLock = 0;
        int total;
        // A count of 0 or less drops params[13] items from 20 pixels (5120) above py, and a
        // positive count drops that many from py. Drops are total / 5, kept between 1 and 3, and
        // exactly 1 when count is 0: count -1 with 12 items gives 2 drops, count 0 gives 1.
        if (count <= 0) {
            total = params[13];
        } else {
            total = count;
        }
        int drops = total / 5;
        if (total % 5 > 5) {
            drops++;
        }
        if (drops == 0) {
            drops = 1;
        }
        if (drops > 3) {
            drops = 3;
        }
        if (count == 0) {
            drops = 1;
        }
        // Drops fan out 120 degrees apart, converted by angle * 256 / 360 (120 becomes 85), each
        // with a speed factor of 10.
        int angle = 0;
        for (int n = 0; n < drops; n++) {
            short[] spawnArgs = new short[3];
            spawnArgs[0] = 0;
            spawnArgs[1] = 8;
            spawnArgs[2] = 10;
            int vx = 10 * GameCanvas.cosAngle((angle << 8) / 360);
            int vy = 10 * GameCanvas.sinAngle((angle << 8) / 360);
            int spawnY;
            if (count <= 0) {
                spawnY = py - 5120;
            } else {
                spawnY = py;
            }
            spawnWithGrid = 1;
            // Spawning stops at the first failed spawnEntityAt. Drops from a positive count get
            // objectId 29998, and the others get 29999.
            GameObject drop = SpriteBehaviors.spawnEntityAt(65543, 6, px >> 8, spawnY >> 8, spawnArgs);
            if (drop == null) {
                break;
            }
            if (count != 0) {
                drop.objectId = 29998;
            } else {
                drop.objectId = 29999;
            }
            dropItemCount = params[13];
            drop.params[2] = 1;
            drop.collisionMask = 123;
            drop.attributes |= 0x40000000;
            drop.velocityX = vx;
            // A single drop has its vertical velocity negated.
            if (drops == 1) {
                drop.velocityY = -vy;
            } else {
                drop.velocityY = vy;
            }
            drop.markActive();
            angle += 120;
        }
        // A full scatter empties the item count.
        if (count <= 0) {
            params[13] = 0;
        }
        return true;
    }

    /**
     * Attribute bit 23 hides the vehicle, and a running params[25] draws it with palette 1.
     */
    final void draw() {
        if ((attributes & 0x800000) != 0) {
            return;
        }
        if (params[25] > 0) {
            sprite.setPalette(1);
        } else {
            sprite.setPalette(0);
        }
        // Blink while invincible
        if (params[17] % 2 == 0) {
            super.draw();
            // The trail is drawn on the hero while ability bit 2 is set, the trail is active and
            // the 0x4020 input is held.
            if (hasAbility(2) && GameCanvas.trailActive && GameUi.testFlag(16416, true)) {
                GameObject.hero.drawTrail();
            }
        }
    }

    /**
     * Any jump input lets go of the swing. The vehicle leaps with 5600 taken from velocityY, plus
     * 672 toward the pressed side, using flags 0x601 for normal gravity.
     */
    public final void updateSwing() {
        boolean up = GameUi.testFlag(1028, false);
        boolean left = GameUi.testFlag(2, false);
        boolean right = GameUi.testFlag(8, false);
        if (partner != null) {
            partner.positionRelativeTo(this);
        }
        if (up || left || right) {
            setMode(16, 0x601);
            params[4] = 0;
            velocityY -= 5600;
            if (left) {
                velocityX -= 672;
                attributes |= 1;
            }
            if (right) {
                velocityX += 672;
                attributes &= 0xFFFFFFFE;
            }
            params[5] = up ? 1028 : left ? 2 : 8;
            // When params[6] / 2275 reaches half the frames of animation 81 minus one, the launch
            // is replaced by a fixed 1792 sideways and -5600 up, to the left for a negative value.
            // With 20 frames the limit is 9, so a value of -10 launches left.
            int frames = GameObject.hero.sprite.getAnimationLength(81);
            int swing = partner.params[6] / 2275;
            int limit = frames / 2 - 1;
            if (Math.abs(swing) >= limit) {
                attributes &= 0xFFFFFFFE;
                velocityX = 1792;
                velocityY = -5600;
                if (swing < 0) {
                    attributes |= 1;
                    velocityX = -velocityX;
                }
            }
            if (hasAbility(4)) {
                setState(173, 0x2E);
            } else {
                setState(6, 0x2E);
            }
            // The partner gets mode 2, and the link to it is dropped.
            partner.mode = 2;
            partner = null;
        }
    }

    /**
     * Kind 1 stands the vehicle on other: handleLanding runs on the hero, other becomes the
     * partner, the vehicle sits one pixel above other's top edge and switches to riding mode 3.
     * For type 47 the top edge is bounds[1] itself; for others it is added to other.posY.
     */
    public final void onInteract(GameObject other, int kind, int arg) {
        switch (kind) {
            case 1:
                GameObject.hero.handleLanding();
                partner = other;
                if (other.objectType == 47) {
                    posY = other.bounds[1] - 256;
                } else {
                    posY = other.posY + other.bounds[1] - 256;
                }
                if (mode == 19) {
                    setState(0, 0);
                }
                setMode(3, 0);
                velocityY = 0;
                return;
            // Kind 4 starts a grapple toward other. Mode 11 keeps arg in flags, which
            // updateGrapple later uses as the action, and action 233 runs.
            case 4:
                setMode(11, arg);
                setState(233, 0);
                setSpeed(1, true);
                pendingTarget = other;
                break;
            default:
                break;
        }
    }

    final void clampToBounds() {
        // With params[19] set, x stays 16 pixels inside the level's side bounds and the body stays
        // inside its top and bottom.
        if (params[19] == 1) {
            if (posX < GameCanvas.viewBounds[0] + 4096) {
                posX = GameCanvas.viewBounds[0] + 4096;
            } else if (posX > GameCanvas.viewBounds[2] - 4096) {
                posX = GameCanvas.viewBounds[2] - 4096;
            }
            if (bounds[1] < GameCanvas.viewBounds[1]) {
                posY += GameCanvas.viewBounds[1] - bounds[1];
            } else if (bounds[3] > GameCanvas.viewBounds[3]) {
                posY -= bounds[3] - GameCanvas.viewBounds[3];
            }
        }
        // A held object in mode 1 is also passed this vehicle through clampToLevel.
        if (GameCanvas.heldObject != null && GameCanvas.heldObject.mode == 1) {
            GameCanvas.heldObject.clampToLevel(this);
        }
    }

    public final void updateAirSupply() {
        // A paused frame costs no air.
        if (GameCanvas.pauseFlag) {
            return;
        }
        // params[20] starts at 20000 and loses two thirds of the frame time each frame. At
        // GameCanvas.frameDelta 50 that is 33 per frame, so about 606 frames before the crash.
        params[20] -= GameCanvas.frameDelta * 2 / 3;
        // Running dry crashes the vehicle the same way startCrash does.
        if (params[20] < 0) {
            params[20] = 0;
            GameLogic.playMusic(1, -1, false);
            setState(80, 0x80);
            setMode(20, 0);
            partner = null;
        }
    }

    /**
     * Needs ability bit 1 and the 0x4020 input. Because bit 1 of abilityMask is then set, the
     * second argument passed to testFlag is always false here.
     */
    public final boolean tryAttack(int action) {
        if (!hasAbility(1)) {
            return false;
        }
        if (GameUi.testFlag(16416, (abilityMask & 1) == 0) && GameObject.hook != null) {
            // The hook can be used only from actions 0, 2, 10 and 11. It also needs ground under
            // the vehicle (a non-zero column header) or a partner.
            boolean canUse = !(action != 0 && action != 2 && action != 10 && action != 11 || tileGrid[2][0] == 0 && partner == null);
            if (canUse && (GameObject.hook.mode == 0 || GameObject.hook.mode == 3)) {
                GameObject nearest = findNearestTarget(true, false);
                // Off a track, a type 65542 target within 21845 is attacked. Within 12288 (48
                // pixels) a melee combo starts in mode 10 with action 226; farther away,
                // onInteract kind 4 grapples to it.
                if (!isOnTrack() && nearest != null && nearest.objectType == 65542 && tmpRect[0] <= 21845) {
                    if (tmpRect[0] <= 12288) {
                        updateAttack(true);
                        setMode(10, 1);
                        setState(226, 0);
                    } else {
                        GameObject.hero.onInteract(nearest, 4, 226);
                    }
                    return true;
                }
                // Off a track, with no target or one lacking stateFlags 0x402000, the melee combo
                // starts anyway.
                if (!isOnTrack() && (nearest == null || (nearest.stateFlags & 0x402000) == 0)) {
                    updateAttack(true);
                    setMode(10, 1);
                    setState(226, 0);
                } else if (GameObject.hook.mode == 0) {
                    if (nearest != null && (nearest.stateFlags & 0x402000) != 0 && mode == 0 && Math.abs(nearest.posY - posY >> 8) < 2) {
                        updateAttack(true);
                        setMode(10, 1);
                        setState(226, 0);
                        return false;
                    }
                    setState(178, 0x101);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // Aims at the nearest target; returns -1 when it is too close to shoot.
    final int computeAimAngle() {
        target = findNearestTarget(true, false);
        // Without a target it shoots straight ahead: angle 0 when facing right,
        // GameCanvas.halfTurn when facing left. A target within 12288 (48 pixels) returns -1 and
        // launches nothing.
        int angle = (attributes & 1) == 0 ? 0 : GameCanvas.halfTurn;
        if (target != null) {
            int dist = SpriteBehaviors.approxDistance(posX - target.posX, posY - target.posY);
            if (dist <= 12288) {
                return -1;
            }
            angle = GameCanvas.atan2Angle(target.posX - posX, posY - target.posY);
        }
        launchProjectile(GameObject.hook.params[4], 0, angle);
        return angle;
    }

    /**
     * Power is capped at 6, so launch speed runs from 14336 to 18944 (14336 + 6 * 768). Velocity
     * comes from cosAngle and sinAngle shifted right by 8, with y negated because screen y grows
     * downward. The hook starts at the vehicle's x and bottom edge, copies its facing, enters mode
     * 1 and is shown by clearing attribute bit 23.
     */
    public final void launchProjectile(int power, int baseAction, int angle) {
        if (power > 6) {
            power = 6;
        }
        GameObject.hook.setState(baseAction + SpriteBehaviors.directionIndex(angle), 0);
        int launchSpeed = 14336 + power * 768;
        GameObject.hook.attributes &= 0xFFFFFFFE;
        GameObject.hook.attributes |= attributes & 1;
        GameObject.hook.velocityX = launchSpeed * GameCanvas.cosAngle(angle) >> 8;
        GameObject.hook.velocityY = -launchSpeed * GameCanvas.sinAngle(angle) >> 8;
        GameObject.hook.params[3] = angle;
        GameObject.hook.posX = posX;
        GameObject.hook.posY = posY + bounds[3];
        GameObject.hook.mode = 1;
        GameObject.hook.attributes &= 0xFF7FFFFF;
        GameObject.hook.attributes |= 0x02000000;
        GameObject.hook.computeBounds();
    }

    /**
     * Candidates need stateFlags 0x40000 and must lie on the looked side: ahead of the facing, or
     * behind when ahead is false. With below set they must be at least 2 pixels lower; otherwise
     * no more than 2 pixels lower. With no match, null is returned and tmpRect[0] stays 32768.
     */
    final GameObject findNearestTarget(boolean ahead, boolean below) {
        GameObject nearest = null;
        int nearestDist = 32768;
        tmpRect[0] = 32768;
        boolean lookRight = (attributes & 1) == 0;
        if (!ahead) {
            lookRight = !lookRight;
        }
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameObject candidate = GameCanvas.objectList[i];
            if ((candidate.stateFlags & 0x40000) != 0
                    && (below ? candidate.posY - posY >= 512 : candidate.posY - posY <= 512)
                    && (lookRight ? candidate.posX >= posX : candidate.posX <= posX)) {
                int dist = SpriteBehaviors.approxDistance(posX - candidate.posX, posY - candidate.posY);
                // -9999 means no limit. With a held object, the limit is the distance to its near
                // edge on the looked side: bounds[2] when looking right, bounds[0] when looking
                // left.
                int minDist = -9999;
                if (GameCanvas.heldObject != null) {
                    if (lookRight) {
                        minDist = SpriteBehaviors.approxDistance(posX - GameCanvas.heldObject.bounds[2], 0);
                    } else {
                        minDist = SpriteBehaviors.approxDistance(posX - GameCanvas.heldObject.bounds[0], 0);
                    }
                }
                // Candidates farther than the focus object's near edge are ignored. The closest
                // one within 32768 is kept, and its distance is left in tmpRect[0].
                if (dist <= 32768 && (minDist == -9999 || dist <= minDist) && (nearest == null || nearest != null && dist < nearestDist)) {
                    nearestDist = dist;
                    nearest = candidate;
                    tmpRect[0] = dist;
                }
            }
        }
        return nearest;
    }

    /**
     * After animation 176 the vehicle goes into the air with flags 0x10, which gives light gravity
     * only. velocityY becomes -1792 and velocityX at least 512, taken from the cosine of
     * params[23] and signed by the facing.
     */
    public final void updateSpecialAction() {
        switch (getAnimation()) {
            case 176:
                if (animDone) {
                    setMode(16, 0x10);
                    setState(173, 0);
                    velocityX = Math.max(Math.abs(1792 * GameCanvas.cosAngle(params[23]) >> 8), 512);
                    if ((attributes & 1) != 0) {
                        velocityX = -velocityX;
                    }
                    velocityY = -1792;
                    return;
                }
                break;
            // After grab animation 248, a type 42 target becomes the swing partner, and mode is
            // set to 7 directly, without setMode, in action 81. Any other target moves the vehicle
            // onto it and starts action 176 in mode 5, with params[23] at half a turn.
            case 248:
                if (animDone) {
                    if (pendingTarget.objectType == 42) {
                        // Grab a swing point
                        partner = pendingTarget;
                        partner.params[7] = 0;
                        partner.mode = 1;
                        partner.positionRelativeTo(this);
                        partner.params[9] = (attributes & 1) == 0 ? 0 : 1;
                        // The swing angle is stored signed by facing and shifted left by 8.
                        // updateSwing divides params[6] by 2275 to compare it with the swing
                        // animation's frame count.
                        partner.params[6] = ((attributes & 1) == 0 ? -1 : 1)
                                * (GameCanvas.angleSteps - GameCanvas.atan2Angle(Math.abs(posX - pendingTarget.posX), Math.abs(pendingTarget.posY - posY)) % GameCanvas.angleSteps);
                        partner.params[6] <<= 8;
                        mode = 7;
                        setState(81, 0);
                        partner.updateSwingFrame();
                    } else {
                        posX = pendingTarget.posX;
                        posY = pendingTarget.posY;
                        velocityX = 896;
                        params[23] = GameCanvas.halfTurn;
                        GameObject.hero.setMode(5, 0);
                        GameObject.hero.setState(176, 0x80);
                    }
                    pendingTarget = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A partner that no longer carries the vehicle ends the attack in air mode. reset clears the
     * timing for a new combo.
     */
    public final void updateAttack(boolean reset) {
        if (partner != null && !partner.isCarrying(this, false)) {
            partner = null;
            setMode(16, 0);
            return;
        }
        if (reset) {
            inputTime = 0;
            isDoubleTap = false;
            return;
        }
        // A 0x4020 press within 6 frames of the previous one is a double tap: presses on frames
        // 100 and 104 give true, 100 and 106 give false. chain allows the next hit on a double tap
        // or within 3 frames of the last press.
        if (GameUi.testFlag(16416, false)) {
            isDoubleTap = GameCanvas.frameCount - inputTime < 6;
            inputTime = GameCanvas.frameCount;
        } else {
            if (GameUi.hasFlags(false)) {
                inputTime = 0;
            }
            isDoubleTap = false;
        }
        boolean comboEnded = false;
        boolean chain = isDoubleTap || GameCanvas.frameCount - inputTime < 3;
        // Combos run 226, 227 then 228 or 229, where 229 needs a target ahead and an even random
        // number; the other chain is 230, 231, 232. Without chain, the combo ends with the current
        // animation. params[27] is 2 for the first two hits and 5 for the last.
        switch (getAnimation()) {
            case 226:
                setSpeed(512, true);
                params[27] = 2;
                if (animDone) {
                    if (chain) {
                        setState(227, 0);
                        break;
                    }
                    comboEnded = true;
                }
                break;
            case 227:
                setSpeed(512, true);
                params[27] = 2;
                if (animDone) {
                    if (chain) {
                        if (findNearestTarget(true, false) != null && GameCanvas.getRandom() % 2 == 0) {
                            setState(229, 0);
                            break;
                        }
                        setState(228, 0);
                        break;
                    }
                    comboEnded = true;
                }
                break;
            case 228:
            case 229:
                setSpeed(512, true);
                params[27] = 5;
                if (animDone) {
                    comboEnded = true;
                }
                break;
            case 230:
                if (animDone) {
                    prevState = 0;
                    prevSubState = 0;
                    if (chain) {
                        setState(231, 0);
                        break;
                    }
                    comboEnded = true;
                }
                break;
            case 231:
                if (animDone) {
                    prevState = 0;
                    prevSubState = 0;
                    if (chain) {
                        setState(232, 0);
                        break;
                    }
                    comboEnded = true;
                }
                break;
            case 232:
                if (animDone) {
                    prevState = 0;
                    prevSubState = 0;
                    comboEnded = true;
                }
                break;
            default:
                break;
        }
        if (comboEnded) {
            inputTime = 0;
            isDoubleTap = false;
        }
        if (comboEnded) {
            if (prevState == 11) {
                prevState = 0;
                prevSubState = 0;
            }
            // Returns to the state saved by setMode before the attack began. A saved state 11
            // becomes 0 so the chain cannot resume grappling.
            setMode(prevState, prevSubState);
            setState(0, 0);
        }
    }

    /**
     * While velocityX is non-zero, moveTowards at 5120 heads for the edge of pendingTarget the
     * vehicle approaches. On arrival the vehicle stops flush against that edge, using its own
     * bounds, and drops the target.
     */
    public final void updateGrapple() {
        switch (getAnimation()) {
            case 233:
                if (velocityX != 0) {
                    int targetX = pendingTarget.posX;
                    int edgeX;
                    if (velocityX > 0) {
                        edgeX = targetX + pendingTarget.bounds[0];
                    } else {
                        edgeX = targetX + pendingTarget.bounds[2];
                    }
                    if (moveTowards(edgeX, pendingTarget.posY, 5120)) {
                        posX = edgeX;
                        if (velocityX > 0) {
                            posX -= bounds[2];
                        } else {
                            posX -= bounds[0];
                        }
                        pendingTarget = null;
                        velocityX = 0;
                        return;
                    }
                    break;
                }
                // Once horizontal motion ends, the action stored in flags (226 from onInteract)
                // resumes as an attack in state 10.
                setState(flags, 0x80);
                setMode(10, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Like findNearestTarget but for stateFlags 0x2000 within 12288 (48 pixels) ahead of the
     * facing, with no vertical or held-object limits. The distance is left in tmpRect[0].
     */
    final GameObject findNearestPickup() {
        GameObject nearest = null;
        int nearestDist = 12288;
        tmpRect[0] = 12288;
        boolean facingRight = (attributes & 1) == 0;
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameObject candidate = GameCanvas.objectList[i];
            int dist;
            if ((candidate.stateFlags & 0x2000) != 0
                    && (facingRight ? candidate.posX >= posX : candidate.posX <= posX)
                    && (dist = SpriteBehaviors.approxDistance(posX - candidate.posX, posY - candidate.posY)) <= 12288
                    && (nearest == null || nearest != null && dist < nearestDist)) {
                nearestDist = dist;
                nearest = candidate;
                tmpRect[0] = dist;
            }
        }
        return nearest;
    }

    /**
     * With ability bit 4 and the 0x4020 input, a pickup in reach puts the hero into action 248 in
     * mode 5, 7936 (31 pixels) below the pickup. updateSpecialAction finishes the grab.
     */
    final boolean tryGrab() {
        GameObject pickup;
        if (hasAbility(4) && GameUi.testFlag(16416, true) && (pickup = findNearestPickup()) != null) {
            GameObject.hero.setState(248, 0x80);
            GameObject.hero.setMode(5, 0);
            GameObject.hero.posY = pickup.posY + 7936;
            pendingTarget = pickup;
            return true;
        }
        return false;
    }
}

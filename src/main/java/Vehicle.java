class Vehicle extends GameObject {

    int prevState;
    int prevSubState;
    int maxSpeed;
    static int modeFlags;
    static int stateMask;
    static int lastTile = -1;
    static int poolCount;
    static int spawnTimer;
    static GameObject target;
    static GameObject pendingTarget;
    public static int spawnMode = 0;
    public static int spawnCount = 0;
    public static int inputTime;
    public static boolean isDoubleTap;

    static boolean hasFlag(int mask) {
        if ((stateMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets up a new vehicle. Positions are stored with 8 fractional bits, so x and y are shifted
     * left by 8. Lives start at 3.
     */
    final void init(int type, int x, int y, boolean left, int color) {
        bounds = new int[4];
        state = 0;
        subState = 0;
        flags &= 0xDFFFFFFF;
        flags &= 0xFF7FFFFF;
        flags |= 0x02000000;
        if (left) {
            flags |= 1;
        } else {
            flags &= 0xFFFFFFFE;
        }
        flags |= 0xC0000000;
        flags2 |= 0x00100800;
        flags3 |= 0x00000004;
        flags3 &= 0xFFFFFFF7;
        this.x = x << 8;
        this.y = y << 8;
        delay = 20;
        this.type = type;
        vars = new int[31];
        vars[14] = 3; // lives
        vars[13] = 0;
        if (color == 0) {
            // Color 0 gets a 30-frame countdown, every other color 60. enforceMinSpeed counts
            // vars[15] down.
            vars[15] = 30;
        } else {
            vars[15] = 60;
        }
        vars[16] = 0;
        vars[20] = 20000;
        vars[21] = 7680;
        vars[22] = 5000;
        if (root == null) {
            root = new GameObject();
        }
        GameUi.register(this);
        reset();
        if (color == 0) {
            // stateMask is static, so the most recent init sets hasFlag results for every vehicle.
            // Color 0 enables bits 2 and 8; any other color enables bits 1 and 4.
            stateMask = 10;
        } else {
            stateMask = 5;
        }
        tile2D = new byte[3][8];
    }

    // --- State query ---
    public final boolean isMoving() {
        return state == 1 || state == 2;
    }

    final boolean isOnBoost() {
        if (tile < 0) {
            return false;
        }
        if (isMoving()) {
            if ((Sprite.getFrameSlot(tile, tileIdx) & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }

    final boolean isOnRoughTile() {
        if ((Sprite.getFrameSlot(tile, tileIdx) & 0x100) != 0) {
            return true;
        }
        return false;
    }

    final boolean isNextTileRough() {
        int i = tileIdx;
        if (tileForward) {
            i++;
        } else {
            i--;
        }
        // A neighbour index outside the frame is never rough.
        if (i < 0 || i >= Sprite.getFrameSize(tile)) {
            return false;
        }
        if ((Sprite.getFrameSlot(tile, i) & 0x100) != 0) {
            return true;
        }
        return false;
    }

    final boolean isOnJump() {
        if (!isMoving()) {
            return false;
        }
        if ((Sprite.getFrameFlags(tile) & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isOnIce() {
        if (isMoving()) {
            if ((Sprite.getFrameFlags(tile) & 0x800) != 0) {
                return true;
            }
        }
        return false;
    }

    final void updateState() {
        saveState();
        // Per-frame countdowns run before the early returns below, so they keep ticking even in
        // free movement and while controls are locked.
        if (vars[17] > 0) { // invincibility timer
            vars[17]--;
        }
        if (vars[25] > 0) {
            vars[25]--;
        }
        if (vars[30] > 0) {
            vars[30]--;
        }
        // Snapshot of last frame's velocity and position, taken before any movement. updateDriving
        // reads vars[0] as the previous travel direction, and the controls lock restores vars[11]
        // and vars[12].
        vars[0] = velX;
        vars[1] = velY;
        vars[11] = x;
        vars[12] = y;
        lastX = x;
        lastY = y;
        target = null;

        // While toggle 0 is on, directions move the vehicle a tile (4096) per frame with no
        // physics, and the state is forced to 0.
        if (GameUi.isToggled(0)) {
            if (GameUi.testFlag(0x1010, true)) {
                x -= 4096;
            }
            if (GameUi.testFlag(0x2040, true)) {
                x += 4096;
            }
            if (GameUi.testFlag(0x404, true)) {
                y -= 4096;
            }
            if (GameUi.testFlag(0x900, true)) {
                y += 4096;
            }
            refreshFacing();
            state = 0;
            return;
        }

        if (vars[10] == 1) { // controls locked: stay in place
            x = vars[11];
            y = vars[12];
            return;
        }
        delay = 20;

        // Keeps the held direction in GameCanvas.inputFlags while mode bit 0 is set. Releasing the
        // direction clears both.
        if ((modeFlags & 1) != 0) {
            if (GameUi.testFlag(8, true) && (flags & 1) == 0 || GameUi.testFlag(2, true) && (flags & 1) != 0) {
                if ((flags & 1) == 0) {
                    GameCanvas.inputFlags |= 0x2000;
                } else {
                    GameCanvas.inputFlags |= 0x1000;
                }
            } else {
                modeFlags &= 0xFFFFFFFE;
                GameCanvas.inputFlags &= 0xFFFFEFFF;
            }
        }

        // Crashed: on the active frame, a life is spent and a restart state chosen. With no lives
        // left, a new round begins instead.
        if (state == 20) { // crashed
            flags &= 0xFDFFFFFF;
            vars[25] = 0;
            vars[24] = 0;
            if (active) {
                if (vars[14] > 0) { // lives
                    int lives = vars[14];
                    if (GameUi.isBlocking(GameCanvas.stage)) {
                        GameUi.enterState(0);
                    } else {
                        GameUi.enterState(1);
                    }
                    lives--;
                    GameObject.player.vars[14] = lives;
                    return;
                }
                GameUi.beginRound();
                return;
            }
            return;
        }

        if (checkCrashed()) {
            return;
        }

        switch (state) {
            case 0:
                Physics.step(this);
                break;
            case 1:
                updateIdle();
                break;
            case 2:
                updateIdle();
                break;
            case 3:
                Physics.stepRiding(this);
                break;
            case 5:
                updateSpecialAction();
                break;
            case 7:
                updateTowing();
                break;
            case 10:
                updateAction(false);
                break;
            case 11:
                updateGrapple();
                break;
            case 16:
                Physics.stepAirborne(this);
                break;
            case 19:
                updateCrash();
                break;
            default:
                break;
        }

        // maxSpeed is recomputed after the state step. The handlers above therefore still use last
        // frame's cap, and only updateMotion sees the new one.
        if (hasFlag(2)) {
            if (isMoving()) {
                maxSpeed = 5824;
            } else {
                maxSpeed = 5824;
            }
        } else if (isOnIce()) {
            maxSpeed = 1344;
        } else {
            maxSpeed = 2482;
        }
        updateMotion();
        GameObject.player.clampToBounds();
    }

    public final void setState(int newState, int newSubState) {
        // Only type 196608 remembers the previous state and reacts to the surface. Entering a
        // boost frame guarantees at least 1344 speed.
        if (type == 196608) {
            prevState = state;
            prevSubState = subState;
        }
        state = newState;
        subState = newSubState;
        if (type == 196608) {
            if (!GameObject.player.isMoving() && (state & 0x80000000) == 0) {
                flags3 |= 0x70;
                tile = -1;
            } else {
                flags3 &= 0xFFFFFF8F;
                if (isOnBoost()) {
                    if (speed < 1344) {
                        speed = 1344;
                    }
                    setAction(69, 0x0E);
                } else if (isOnJump()) {
                    setAction(68, 0x0E);
                } else if (isOnIce()) {
                    setAction(240, 0);
                } else if (prevState == 10) {
                    setAction(0, 0);
                }
            }
            if (state == 0) {
                // Returning to state 0 forgets the tile left by the last jump.
                lastTile = -1;
            }
        }
    }

    public final void updateMotion() {
        switch (state) {
            case 0:
            case 3:
                updateGround();
                return;
            case 1:
            case 2:
                updateDriving();
                return;
            case 7:
                velY = 0;
                velX = 0;
                break;
            case 16:
                applyFriction();
                return;
            default:
                break;
        }
    }

    // Picks a gait for the given speed; returns whether the current action keeps accelerating.
    public final boolean checkTurn(int currentSpeed) {
        // Gait thresholds: above 0 walk (2), from 1792 run (3), from 4928 action 4. Downshifts
        // happen only when forward is not held.
        boolean accelerating = false;
        int startAction;
        int action = startAction = getAction();
        boolean forward = canTurnRight(true);
        if (isMoving()) {
            action = normalizeType(getAction());
        }
        switch (action) {
            case 0:
            case 10:
            case 11:
                if (currentSpeed != 0) {
                    setAction(2, 14);
                    accelerating = true;
                }
                break;
            case 2:
                if (currentSpeed >= 1792) {
                    setAction(3, 14);
                    break;
                }
                accelerating = true;
                break;
            case 3:
                if (currentSpeed >= 4928) {
                    setAction(4, 14);
                    break;
                }
                if (currentSpeed < 1792 && !forward) {
                    setAction(2, 14);
                    break;
                }
                accelerating = true;
                break;
            case 4:
                if (currentSpeed < 4928 && !forward) {
                    setAction(3, 14);
                    break;
                }
                accelerating = true;
                break;
            case 6:
                if (currentSpeed < 392 && !forward) {
                    setAction(2, 14);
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
            case 69:
                if (currentSpeed < maxSpeed) {
                    accelerating = true;
                }
                break;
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
                    setAction(239, 10);
                    accelerating = true;
                }
                break;
            default:
                break;
        }
        if (!accelerating && startAction != getAction()) {
            // Re-evaluates with the new gait so several steps can happen in one frame. From action
            // 2 at speed 5000, it moves to 3, then to 4, which then reports accelerating. Upgrades
            // and downgrades use the same thresholds (1792, 4928), so this cannot bounce back and
            // forth.
            return checkTurn(currentSpeed);
        }
        return accelerating;
    }

    public final void updateGround() {
        if (getAction() != 12 && getAction() != 13 && getAction() != 199 && getAction() != 200) {
            // Ground gait and friction. Forward pushes toward maxSpeed; releasing slows by 168,
            // 112 above 5824, or 294 while walking or running.
            boolean s = checkTurn(Math.abs(velX));
            if (s) {
                if (!isSkidding(getAction()) && hasFlag(1) && GameUi.testFlag(16416, true)) {
                    beginSkid();
                }
                if (canTurnRight(true)) {
                    applyForce(168, true, true, maxSpeed);
                } else if (canTurnLeft(true)) {
                    if (getAction() == 6) {
                        applyForce(168, false, true, 4076);
                    } else {
                        if (getAction() == 2) {
                            setAction(0, 0);
                        }
                        if (isSkidding(getAction())) {
                            flipDirection();
                        } else if (getAction() != 2) {
                            avoidObstacle();
                        }
                    }
                } else if (velX > 5824) {
                    applyForce(112, false, true, maxSpeed);
                } else if (getAction() == 6 || getAction() != 2 && getAction() != 3) {
                    applyForce(168, false, true, maxSpeed);
                } else {
                    applyForce(294, false, true, maxSpeed);
                }
            }
            // Ground friction may stop the vehicle but never push it backwards. Bit 0 of flags set
            // means facing left, so velocity against the facing is zeroed.
            if ((flags & 1) != 0 && velX > 0) {
                velX = 0;
            }
            if ((flags & 1) == 0 && velX < 0) {
                velX = 0;
            }
            return;
        }
        if (hasFlag(2)) {
            applyForce(588, false, true, maxSpeed);
            return;
        }
        applyForce(140, false, true, maxSpeed);
    }

    public final boolean isPathBlocked() {
        if (tile < 0) {
            return false;
        }
        int slot = Sprite.getFrameSlot(tile, tileIdx);
        // Frames with slot bit 0x8000 always block. Other frames block when steeper than 50
        // degrees, while diagonal frames use their own tests.
        if ((slot & 0x8000) != 0) {
            return true;
        }
        Sprite.loadFrameBounds(tile, tileIdx);
        int width = Math.abs(edgeX1 - edgeX2) >> 8;
        int height = Math.abs(edgeY1 - edgeY2) >> 8;
        if ((Sprite.getFrameFlags(tile) & 0xF) == 1 && (Sprite.getFrameSlot(tile, tileIdx) & 0x1000) == 0) {
            if ((slot & 0x400) == 0) {
                if (remapType(2) != 2) {
                    return true;
                }
                return false;
            }
            if (edgeY1 > edgeY2 && x > (edgeX1 + edgeX2) / 2 || edgeY1 < edgeY2 && x < (edgeX1 + edgeX2) / 2) {
                return false;
            }
            if (height >= width / 2) {
                return true;
            }
            return false;
        }
        int angle = GameCanvas.toDegrees(GameCanvas.cameraImage(width, height));
        if (angle >= 50) {
            return true;
        }
        return false;
    }

    public final boolean isSteepSlope() {
        if ((Sprite.getFrameSlot(tile, tileIdx) & 0x8000) != 0) {
            return true;
        }
        Sprite.loadFrameBounds(tile, tileIdx);
        int angle = GameCanvas.toDegrees(GameCanvas.cameraImage(Math.abs(edgeX1 - edgeX2) >> 8, Math.abs(edgeY1 - edgeY2) >> 8));
        // Strictly between 40 and 50 degrees. isPathBlocked takes over from 50.
        if (angle > 40 && angle < 50) {
            return true;
        }
        return false;
    }

    public final void avoidObstacle() {
        if (getAction() != 13 && getAction() != 12 && getAction() != 199 || getAction() != 200) {
            GameSound.playSound(1, -1, false);
            if (hasFlag(1) && findNearestTarget(false, false) != null) {
                setAction(200, 14);
                return;
            }
            int groundSpeed = getPendingSpeed();
            if (groundSpeed >= 4928) {
                setAction(13, 14);
                return;
            }
            setAction(12, 14);
        }
    }

    static boolean isSkidding(int action) {
        if (action == 199 || action == 201 || action == 202 || action == 203) {
            return true;
        }
        return false;
    }

    public final void beginSkid() {
        if (!isSkidding(getAction())
                && getAction() != 239
                && getAction() != 13
                && getAction() != 12
                && getAction() != 199
                && getAction() != 200) {
            setAction(199, 0x0E);
            GameSound.playSound(1, -1, false);
        }
    }

    public final void setForcedTurnTime(int frames) {
        vars[30] = frames;
    }

    public final boolean canTurnLeft(boolean pressed) {
        // On a track, left and right are read relative to tileForward, not the screen.
        if (isMoving()) {
            if (!tileForward && GameUi.testFlag(8256, true) || tileForward && GameUi.testFlag(4112, true)) {
                return true;
            }
            return false;
        }
        return super.canTurnLeft(pressed);
    }

    public final boolean canTurnRight(boolean pressed) {
        // A forced turn time in vars[30] counts as holding forward until it runs out.
        if (vars[30] > 0) {
            return true;
        }
        if (isMoving()) {
            if (tileForward && GameUi.testFlag(8256, true) || !tileForward && GameUi.testFlag(4112, true)) {
                return true;
            }
            return false;
        }
        return super.canTurnRight(pressed);
    }

    public final void updateDriving() {
        // Frame flag 0x2000 fixes the speed at 4480 and skips all other driving logic.
        if ((Sprite.getFrameFlags(tile) & 0x2000) != 0) {
            speed = 4480;
            return;
        }
        boolean moving = checkTurn(speed);
        if (isOnRoughTile()) {
            moving = true;
        }
        if (moving) {
            boolean blocked = (Sprite.getFrameSlot(tile, tileIdx) & 0x8000) != 0;
            boolean facingRight = (flags & 1) == 0;
            // forward and back are judged against the last frame's travel direction (vars[0]), not
            // the input alone. When standing still (vars[0] == 0), pressing forward counts as
            // forward.
            boolean movingRight = vars[0] > 0;
            boolean forward = canTurnRight(true);
            boolean back = canTurnLeft(true);
            if (forward) {
                forward = vars[0] == 0 ? true : facingRight ? movingRight : !movingRight;
                if (blocked) {
                    forward = !forward;
                }
                back = !forward;
            } else if (back && subState != 2) {
                if (vars[0] == 0) {
                    forward = false;
                } else if (facingRight) {
                    forward = !movingRight;
                } else {
                    forward = movingRight;
                }
                if (blocked) {
                    forward = !forward;
                }
                back = !forward;
            }
            if ((forward || back) && !blocked) {
                Sprite.loadFrameBounds(tile, tileIdx);
                // If this frame runs the opposite way from the segment's first frame, forward and
                // back are swapped. This keeps them relative to the segment's own direction.
                if (edgeX1 != edgeX2) {
                    boolean reversed = edgeX1 > edgeX2;
                    Sprite.loadFrameBounds(tile, 0);
                    if (reversed != (edgeX1 > edgeX2) || edgeX1 > edgeX2) {
                        boolean swap = forward;
                        forward = back;
                        back = swap;
                    }
                }
            }
            if (!isSkidding(getAction()) && hasFlag(1) && GameUi.testFlag(16416, true)) {
                beginSkid();
            }
            if (forward) {
                if ((Sprite.getFrameSlot(tile, tileIdx) & 0x800) != 0 && !isOnRoughTile()) {
                    speed += 448;
                } else if ((Sprite.getFrameSlot(tile, tileIdx) & 0x200) != 0) {
                    speed += 290;
                } else {
                    speed += 336;
                }
            } else if (isMoving() && (Sprite.getFrameSlot(tile, tileIdx) & 0x200) == 0) {
                if (getAction() != 13 && getAction() != 12 && getAction() != 199 && getAction() != 200) {
                    if (back) {
                        if (getAction() == 6) {
                            speed -= 784;
                        } else if (isOnRoughTile()) {
                            speed -= 1008;
                        } else if (isOnIce()) {
                            speed -= 672;
                        } else {
                            if (isSkidding(getAction())) {
                                System.out.println("turn!!!!!!!!!!!!!!!!!!");
                                flipDirection();
                                speed = 336;
                                return;
                            }
                            if (!isPathBlocked()) {
                                avoidObstacle();
                            }
                        }
                    } else if (speed > 5824) {
                        speed -= 112;
                    } else if (subState == 2) {
                        if (!isPathBlocked()) {
                            speed -= 224;
                        }
                    } else if (!isPathBlocked()) {
                        if (getAction() != 2 && getAction() != 3) {
                            if (isOnRoughTile()) {
                                speed -= 672;
                            } else if (isOnIce()) {
                                speed -= 224;
                            } else {
                                speed -= 448;
                            }
                        } else {
                            speed -= 294;
                        }
                    }
                } else if (hasFlag(2)) {
                    speed -= 588;
                } else {
                    speed -= 140;
                }
            }
            // Speed stays within 0..maxSpeed after every adjustment.
            if (speed < 0) {
                speed = 0;
            }
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
            if (getAction() == 13 || getAction() == 12 || getAction() == 199 || getAction() == 200 || getAction() == 240) {
                return;
            }
            if (getAction() == 239) {
                if (speed == 0) {
                    setAction(240, 0);
                }
                return;
            }
        }
        if (!isMoving()) {
            return;
        }
        if (getAction() != 0 && getAction() != 10 && getAction() != 11
                && (speed != 0 || (Sprite.getFrameSlot(tile, tileIdx) & 0x200) != 0)) {
            int accel = steer;
            // Slope pull is multiplied by 6 when heading downhill (velY >= 0, steer > 0), except
            // while sliding back (subState 2).
            if (velY >= 0 && accel > 0 && subState != 2) {
                accel *= 6;
            }
            speed += accel;
        }
        if (speed < 0) {
            speed = 0;
        }
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        if (speed < 1344 || speed < 3449 && (Sprite.getFrameFlags(tile) & 0x1000) != 0) {
            if ((Sprite.getFrameSlot(tile, tileIdx) & 0x200) != 0) {
                if (speed == 0) {
                    flipDirection();
                    speed += 336;
                    return;
                }
            } else if (((Sprite.getFrameSlot(tile, tileIdx) & 0x8000) != 0 || (Sprite.getFrameSlot(tile, tileIdx) & 0x100) != 0)
                    && (velY <= 0 || (Sprite.getFrameSlot(tile, tileIdx) & 0x100) != 0)) {
                Sprite.loadFrameBounds(tile, tileIdx);
                // Too slow for a steep tile: fall off it
                if (Math.abs(edgeX1 - edgeX2) * 4 > Math.abs(edgeY1 - edgeY2)) {
                    // Launches at 2240 and keeps three quarters of the horizontal part. If that
                    // would drop under 768, it keeps the full value: 800 * 3 / 4 = 600, so velX
                    // stays 800.
                    GameObject.computeLaunch(2240, tile, tileIdx);
                    velX = result[0] * 3 / 4;
                    if (Math.abs(velX) < 768) {
                        velX = result[0];
                    }
                    if (isOnRoughTile()) {
                        velX = 0;
                    }
                    velY = result[1];
                    setState(16, 192);
                    vars[4] = 0;
                    // Moves the reference point from the track to the body before going airborne,
                    // so the next collision check starts from the body position.
                    x += (bounds[0] + bounds[2]) / 2;
                    y += bounds[3];
                    setAction(9, 14);
                    tile = -1;
                    return;
                }
            }
        }
        if (speed == 0) {
            if (subState == 2) {
                tileForward = !tileForward;
                setAction(0, 0);
            }
            subState = 0;
            boolean updateDirection = true;
            if (isPathBlocked()) {
                if (steer < 0) {
                    if (canTurnLeft(true)) {
                        flipDirection();
                        return;
                    }
                    // Sliding backwards down a blocking frame: reverse along the track, restart at
                    // 1344, and mark subState 2. Reaching zero speed in subState 2 undoes the
                    // reversal.
                    tileForward = !tileForward;
                    computeSteer();
                    speed = 1344;
                    subState = 2;
                } else {
                    computeSteer();
                    speed = 896;
                }
                updateDirection = false;
            } else if (getAction() != 11 && getAction() != 10 && getAction() != 0 && getAction() != 6 && getAction() != 7
                    && getAction() != 15 && getAction() != 179 && getAction() != 178 && getAction() != 177
                    && getAction() != 182 && (getAction() < 183 || getAction() > 196) && getAction() != 197
                    && getAction() != 198 && getAction() != 199 && getAction() != 200 && getAction() != 201
                    && getAction() != 202 && getAction() != 203 && getAction() != 240 && getAction() != 239) {
                if (isSteepSlope()) {
                    setAction(remapType(10), 256);
                } else {
                    setAction(0, 256);
                }
            }
            if (updateDirection) {
                tileForward = attachToTile(tile, tileIdx, 0, 0, (flags & 1) == 0);
            }
        }
    }

    public final void applyFriction() {
        // Gravity by subState bits. 0x100 disables it, 0x8000 uses about 80% of it, bit 1 is
        // normal, bit 2 is heavy, otherwise light. 0x10 skips air control entirely.
        if ((subState & 0x100) == 0) {
            int light = 512;
            int normal = 1024;
            int heavy = 1280;
            if ((subState & 0x8000) != 0) {
                light = 409;
                normal = 819;
                heavy = 1024;
            }
            if ((subState & 1) != 0) {
                velY += normal;
            } else if ((subState & 2) != 0) {
                velY += heavy;
            } else {
                if ((subState & 0x10) != 0) {
                    velY += light;
                    return;
                }
                velY += light;
            }
        }
        if ((subState & 0xC0) == 0xC0) {
            return;
        }
        int baseAction = normalizeType(getAction());
        int limit = 1792;
        if (baseAction == 4) {
            // Effectively no horizontal cap for action 4 in the air.
            limit = 2139062143;
        }
        boolean pushRight = (flags & 1) == 0 && GameUi.testFlag(8776, true);
        boolean pushLeft = (flags & 1) != 0 && GameUi.testFlag(4242, true);
        if (((subState & 0x40) == 0 || velY > 0) && ((subState & 0x80) == 0 || velY < 0) && baseAction != 181) {
            if (!pushRight && !pushLeft) {
                if (canTurnLeft(true)) {
                    applyForce(768, false, false, limit);
                } else if ((subState & 0x204) == 0) {
                    applyForce(128, false, true, limit);
                }
            } else {
                int accel = 768;
                if ((subState & 0x4000) != 0 && velY < 0) {
                    accel = 128;
                }
                applyForce(accel, true, false, 1792);
            }
        }
        // Terminal falling speed.
        if (velY >= 4608) {
            velY = 4608;
        }
    }

    public final void computeSteer() {
        // Slope grip: 512 on flat tracks, 384 in state 2, 2560 on 0x4000 frames, and none on rough
        // frames.
        int grip = 512;
        if (state == 2) {
            grip = 384;
        }
        if ((Sprite.getFrameSlot(tile, tileIdx) & 0x4000) != 0) {
            grip = 2560;
        }
        if (isOnRoughTile()) {
            grip = 0;
        }
        steer = Physics.slopeAccel(tile, tileIdx, grip, tileForward);
    }

    // Maps slope-specific action variants back to their base action.
    public static int normalizeType(int action) {
        // Each range holds the slope variants made by remapType, mapped back to the gait they came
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

    public final boolean tryJump(int action) {
        if (action == 0 || action == 2 || action == 3 || action == 4 || action == 6 || action == 69 || action == 10
                || action == 11 || action == 160 || action == 240 || action == 239) {
            boolean moving = isMoving();
            boolean up = GameUi.testFlag(1028, false);
            boolean left = GameUi.testFlag(2, false);
            boolean right = GameUi.testFlag(8, false);
            if (up || left || right) {
                if (moving) {
                    surfaceType = Sprite.getFrameSlot(tile, tileIdx) & 0xF;
                    lastTile = tile << 16 | tileIdx;
                    // Jump frames refuse a jump, and 0x2000 frames halve velX then take the
                    // standing-jump path. lastTile is recorded first so the vehicle does not land
                    // back on this tile.
                    if ((Sprite.getFrameFlags(tile) & 0x1000) != 0) {
                        return false;
                    }
                    if ((Sprite.getFrameSlot(tile, tileIdx) & 0x2000) != 0) {
                        velX >>= 1;
                    }
                }
                if (moving && (Sprite.getFrameSlot(tile, tileIdx) & 0x2000) == 0) {
                    vars[4] = action;
                    short jumpTile = tile;
                    short jumpIdx = tileIdx;
                    if (isOnRoughTile()) {
                        velX = (flags & 1) == 0 ? Math.abs(velX) : -Math.abs(velX);
                    }
                    if (hasFlag(4)) {
                        if (isOnIce()) {
                            setAction(173, 46);
                            velY = -6720;
                        } else {
                            setAction(173, 0);
                        }
                        setState(16, 1537);
                    } else {
                        setAction(6, 256);
                        setState(16, 1540);
                    }
                    if (!isOnIce()) {
                        GameObject.computeLaunch(3584, jumpTile, jumpIdx);
                        velX = result[0];
                        velY = result[1];
                    }
                    // Remembers which button started the jump: 1028 for up, 2 for left, 8 for
                    // right.
                    vars[5] = up ? 1028 : left ? 2 : 8;
                    return true;
                }
                if (action != 0 && action != 10 && action != 11) {
                    setState(16, 1537);
                    vars[4] = action;
                    velY = -5152;
                    if (GameUi.isHighJumpStage(GameCanvas.stage)) {
                        velY = -5600;
                    }
                    vars[5] = up ? 1028 : left ? 2 : 8;
                    if (action == 4 || action == 6) {
                        velY = -5152;
                    }
                    if (hasFlag(4)) {
                        if (isOnIce()) {
                            velY = 6720;
                            setAction(173, 46);
                        } else {
                            setAction(173, 14);
                        }
                    } else {
                        setAction(6, 14);
                    }
                    return true;
                }
                boolean facingRight = (flags & 1) == 0;
                vars[5] = up ? 1028 : left ? 2 : 8;
                // A standing jump first turns toward the pressed side, then goes up, or sideways
                // at 1120.
                if (facingRight && left || !facingRight && right) {
                    flipDirection();
                }
                setState(16, 1537);
                velY = -5152;
                if (GameUi.isHighJumpStage(GameCanvas.stage)) {
                    velY = -5600;
                }
                if (up) {
                    if (hasFlag(4)) {
                        if (isOnIce()) {
                            velY = 6720;
                            setAction(173, 46);
                        } else {
                            setAction(173, 14);
                        }
                    } else {
                        setAction(6, 4);
                    }
                } else {
                    if (hasFlag(4)) {
                        if (isOnIce()) {
                            velY = 6720;
                            setAction(173, 36);
                        } else {
                            setAction(173, 4);
                        }
                    } else {
                        setAction(6, 4);
                    }
                    velX = 1120;
                    if (left) {
                        velX = -1120;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void flipDirection() {
        flags ^= 1;
        tileForward = !tileForward;
        refreshFacing();
        if (isMoving()) {
            computeSteer();
            // A reversing slide (subState 2) ends on a flip: the action is remapped and
            // tileForward toggled back.
            if (subState == 2) {
                switchAction(remapType(getAction()));
                refreshFacing();
                subState = 0;
                tileForward = !tileForward;
            }
        }
    }

    public final void updateIdle() {
        if ((Sprite.getFrameFlags(tile) & 0x2000) != 0) {
            setAction(6, 0x0E);
            setFacing(velX < 0);
            return;
        }
        Physics.step(this);
    }

    public final boolean tryMove() {
        int tileX = x / 4096;
        int tileY = (y + 512) / 4096;
        if (isMoving()) {
            // After crossing onto the next frame, speed is carried over and kept non-negative.
            // Position is taken from result[1] and result[2] so the vehicle sits exactly on the
            // new frame.
            if (GameObject.crossesEdge(lastX, lastY, tile, tileIdx, tileForward, false)) {
                speed = GameObject.transferSpeed(tile, tileIdx, speed, tileForward);
                if (speed < 0) {
                    speed = -speed;
                }
                tileIdx = (short) result[0];
                if ((state & 0x80000000) == 0) {
                    if ((Sprite.getFrameFlags(tile) & 0xF) == 1 && (Sprite.getFrameSlot(tile, tileIdx) & 0x1000) == 0) {
                        setState(2, this.subState);
                    } else {
                        setState(1, this.subState);
                    }
                }
                computeSteer();
                lastX = result[1];
                lastY = result[2];
                x = lastX;
                y = lastY;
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
        switch (state) {
            case 1:
            case 2: {
                if (tile < 0 || Sprite.isOnSegment(lastX, lastY, tile, tileIdx)) {
                    break;
                }
                int oldSubState = this.subState;
                setState(16, 0);
                vars[4] = 0;
                tile = -1;
                surfaceType = -1;
                // Falling off the end of a segment while moving forward: face the way the vehicle
                // is travelling, so the air step does not pull it backwards.
                if (velY > 0 && oldSubState != 2) {
                    if (velX < 0) {
                        flags |= 1;
                    } else {
                        flags &= 0xFFFFFFFE;
                    }
                }
                if (GameObject.isSolidTile(GameUi.tileAt(tileX, tileY))) {
                    setState(0, 0);
                    // Lands on the solid tile below, one pixel (256) above its top. tileY is
                    // counted from 2 pixels below y (the + 512).
                    y = tileY * 4096 - 256;
                    velY = 0;
                }
                return false;
            }
            default:
                break;
        }
        return true;
    }

    public final boolean updateLanding() {
        if (state == 7) {
            return true;
        }
        boolean falling = updateFall();
        if (state == 0) {
            byte[] column = tile2D[2];
            // The low four bits of column[0] count the ground entries under the vehicle. Zero
            // means nothing underfoot, so the vehicle starts falling.
            if (column[0] == 0) {
                if (GameUi.isHighJumpStage(GameCanvas.stage) && normalizeType(getAction()) == 182) {
                    return false;
                }
                setState(16, 0);
                int baseAction = normalizeType(getAction());
                if (baseAction != 6 && baseAction != 7) {
                    setAction(9, 0);
                }
                return true;
            }
            int snap = 256;
            // A resting object of type 196608 snaps from 1024 below instead of 256. Small dips
            // then keep it on the grid instead of dropping it.
            if (type == 196608 && state == 0 && velY == 0) {
                snap = 1024;
            }
            // Snap onto the 16-pixel tile grid
            y = ((y + bounds[3] + snap >> 8) / 16 << 8) * 16 - 256 - bounds[3];
            if (hasFlag(2) && (getAction() == 2 || getAction() == 0)) {
                checkSignal();
            }
        }
        return falling;
    }

    public final boolean checkSignal() {
        byte[] column = tile2D[2];
        int count = column[0] & 0xF;
        if (canTurnRight(false)) {
            count = 0;
        }
        if (count >= 2 && checkEdge(column)) {
            setAction(10, 0);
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
            // left the first two. count is at most 15 by the mask, but each row of tile2D holds
            // only 8 bytes.
            if ((flags & 1) == 0) {
                front = column[count];
                behind = column[count - 1];
            } else {
                front = column[1];
                behind = column[2];
            }
            if (GameObject.isOpenTile(front) && GameObject.isSolidTile(behind)) {
                if (type == 196608) {
                    setAction(10, 0);
                }
                return true;
            }
        }
        return false;
    }

    public final int getTurnCode() {
        boolean diag = (Sprite.getFrameSlot(tile, tileIdx) & 0xF) == 1;
        Sprite.loadFrameBounds(tile, tileIdx);
        int mode = Sprite.getCollisionMode(tile, tileIdx);
        boolean lv = (flags & 1) == 0;
        int dy = Math.abs(edgeY1 - edgeY2);
        int min = Math.min(edgeY1, edgeY2);
        int max = Math.max(edgeY1, edgeY2);
        boolean up = velY >= 0;
        boolean air = isOnBoost();
        int code = 0;
        switch (mode) {
            case 1:
            case 3:
                if (diag) {
                    if (up) {
                        if (!lv) {
                            if (air) {
                                // The offset grows with how far y sits along the frame's height.
                                // With dy 4096 and y 2048 above min, 2048 * 6 / 4096 = 3, giving
                                // code 131. That code falls in a range normalizeType maps to 4.
                                code = 154 + Math.abs(y - min) * 6 / dy;
                            } else {
                                code = 128 + Math.abs(y - min) * 6 / dy;
                            }
                        } else {
                            if (air) {
                                code = 148 + Math.abs(y - min) * 5 / dy;
                            } else {
                                code = 122 + Math.abs(y - min) * 5 / dy;
                            }
                        }
                    } else {
                        if (!lv) {
                            if (air) {
                                code = 135 + Math.abs(y - max) * 6 / dy;
                            } else {
                                code = 109 + Math.abs(y - max) * 6 / dy;
                            }
                        } else {
                            if (air) {
                                code = 141 + Math.abs(y - max) * 5 / dy;
                            } else {
                                code = 115 + Math.abs(y - max) * 5 / dy;
                            }
                        }
                    }
                } else {
                    if (!lv) {
                        if (air) {
                            code = 83 + Math.abs(y - max) * 6 / dy;
                        } else {
                            code = 96 + Math.abs(y - max) * 6 / dy;
                        }
                    } else {
                        if (air) {
                            code = 89 + Math.abs(y - min) * 5 / dy;
                        } else {
                            code = 102 + Math.abs(y - min) * 5 / dy;
                        }
                    }
                }
                break;
            case 2:
            case 4:
                if (diag) {
                    if (up) {
                        if (lv) {
                            if (air) {
                                code = 154 + Math.abs(y - min) * 6 / dy;
                            } else {
                                code = 128 + Math.abs(y - min) * 6 / dy;
                            }
                        } else {
                            if (air) {
                                code = 148 + Math.abs(y - min) * 5 / dy;
                            } else {
                                code = 122 + Math.abs(y - min) * 5 / dy;
                            }
                        }
                    } else {
                        if (lv) {
                            if (air) {
                                code = 135 + Math.abs(y - max) * 6 / dy;
                            } else {
                                code = 109 + Math.abs(y - max) * 6 / dy;
                            }
                        } else {
                            if (air) {
                                code = 141 + Math.abs(y - max) * 5 / dy;
                            } else {
                                code = 115 + Math.abs(y - max) * 5 / dy;
                            }
                        }
                    }
                } else {
                    if (lv) {
                        if (air) {
                            code = 83 + Math.abs(y - max) * 6 / dy;
                        } else {
                            code = 96 + Math.abs(y - max) * 6 / dy;
                        }
                    } else {
                        if (air) {
                            code = 89 + Math.abs(y - min) * 5 / dy;
                        } else {
                            code = 102 + Math.abs(y - min) * 5 / dy;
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
    public final int remapType(int action) {
        result[0] = flags;
        if (tile >= 0 && tileIdx >= 0) {
            int base = normalizeType(action);
            if (base != 2 && base != 3 && base != 4 && base != 6 && base != 69 && base != 10 && base != 11 && base != 82
                    && base != 95 && base != 108 && base != 134 && base != 121 && base != 147) {
                return base;
            }
            Sprite.loadFrameBounds(tile, tileIdx);
            boolean downhill = (Sprite.getFrameSlot(tile, tileIdx) & 0x8000) != 0;
            boolean rough = (Sprite.getFrameSlot(tile, tileIdx) & 0x100) != 0;
            boolean lv = (flags & 1) == 0;
            int dx = Math.abs(edgeX1 - edgeX2) >> 8;
            int dy = Math.abs(edgeY1 - edgeY2) >> 8;
            int slopeIdx = 2;
            int slopeCode = Sprite.getCollisionMode(tile, tileIdx);
            if (rough) {
                return getTurnCode();
            }
            if (dx == 0) {
                slopeIdx = 2;
                if (downhill) {
                    slopeIdx = 7;
                }
            } else {
                // Classifies steepness. Up to 45 degrees (dy <= dx) is index 0, up to dy = 2dx is
                // index 1, and steeper stays 2. Modes 1 and 3 then mirror the index as 9 - idx,
                // and downhill frames add 5 first.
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
            if (base != 10 && base != 11) {
                if (slopeIdx != 0 && slopeIdx != 9) {
                    if (!lv) {
                        slopeIdx = 9 - slopeIdx;
                    }
                    switch (base) {
                        // Indexes 1..8 select one of eight slope variants per base action. For
                        // example, run (3) on index 4 gives 26 + 3 = 29, and normalizeType maps 29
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
            if (lv) {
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
        return action;
    }

    // Scans the level segments for a tile the vehicle lands on this frame and attaches to it.
    public final boolean findNextTile() {
        if (velY == 0 && velX == 0) {
            return false;
        }
        // A slow rising vehicle, not in action 6, cannot catch a segment. This avoids snapping
        // back onto a track right after leaving it.
        if (state == 16 && velY < 0 && getAction() != 6 && Math.abs(velX) < 896) {
            return false;
        }
        int foundSeg = -1;
        int foundIdx = -1;
        boolean left = (flags & 1) == 0;
        int prevX = this.x;
        int prevY = this.y;
        int prevSurface = surfaceType;

        for (int seg = 0; seg < segmentCount; seg++) {
            int segFlags = Sprite.getFrameFlags(seg);
            if ((segFlags & 0x4000) != 0x4000
                    && GameObject.segmentsIntersect(prevX, prevY, segments[seg][2], segments[seg][3], segments[seg][4], segments[seg][5])) {
                boolean loop = (Sprite.getFrameFlags(seg) & 0x800) != 0;
                boolean jump = (Sprite.getFrameFlags(seg) & 0x1000) != 0;
                // Jump segments only catch a mostly horizontal, fast vehicle. For example, velX
                // 3600 with velY 1100 qualifies: 1200 >= 1100 and 3600 >= 3449.
                if (!jump || Math.abs(velX / 3) >= Math.abs(velY) && Math.abs(velX) >= 3449) {
                    boolean isDown = (segFlags & 0xF) == 1;
                    for (int idx = 0; idx < segments[seg][1]; idx++) {
                        int slot = Sprite.getFrameSlot(seg, idx);
                        if ((slot & 0x8000) == 0) {
                            if (loop) {
                                Sprite.loadFrameBounds(seg, idx);
                                // On loop segments, a vertical probe from the top to the bottom of
                                // the body must cross the frame while falling. The landing point
                                // is x with the frame's first edge y.
                                if (velY > 0 && GameObject.linesIntersect(this.x, this.y + bounds[1], this.x, this.y + bounds[3],
                                        edgeX1 < edgeX2 ? edgeX1 : edgeX2, edgeY1 < edgeY2 ? edgeY1 : edgeY2,
                                        edgeX1 > edgeX2 ? edgeX1 : edgeX2, edgeY1 > edgeY2 ? edgeY1 : edgeY2)) {
                                    result[0] = this.x;
                                    result[1] = edgeY1;
                                    foundSeg = seg;
                                    foundIdx = idx;
                                    break;
                                }
                            } else {
                                if ((slot & 0x100) != 0) {
                                    switch (Sprite.getCollisionMode(seg, idx)) {
                                        case 1:
                                        case 3: {
                                            int nearEdge = Math.abs(this.x - edgeX1) > Math.abs(this.x - edgeX2) ? edgeX1 : edgeX2;
                                            if (left && this.x > nearEdge) {
                                                continue;
                                            }
                                            break;
                                        }
                                        case 2:
                                        case 4:
                                            if (!left) {
                                                int nearEdge = Math.abs(this.x - edgeX1) > Math.abs(this.x - edgeX2) ? edgeX1 : edgeX2;
                                                if (this.x < nearEdge) {
                                                    continue;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (Math.abs(velX / 3) < Math.abs(velY) || Math.abs(velX) < 3017) {
                                        continue;
                                    }
                                }
                                if ((!isDown || (slot & 0x1000) != 0 || prevSurface < 0
                                        || (Sprite.getFrameSlot(seg, idx) & 0xF) == prevSurface || lastTile >> 16 != seg)
                                        && (lastTile < 0 || lastTile != (seg << 16 | idx))
                                        && Sprite.hitsTile(prevX, prevY, seg, idx, velX, velY)) {
                                    foundSeg = seg;
                                    foundIdx = idx;
                                    break;
                                }
                            }
                        }
                    }
                    // The first segment hit in list order wins, so segment order decides overlaps.
                    if (foundSeg >= 0) {
                        break;
                    }
                }
            }
        }

        if (foundSeg >= 0) {
            int oldState = state;
            surfaceType = -1;
            tile = (short) foundSeg;
            tileIdx = (short) foundIdx;
            this.x = result[0];
            this.y = result[1];
            tileForward = (flags & 1) == 0;
            attachToTile(tile, tileIdx, velX, velY, (flags & 1) == 0);
            speed = result[0];
            computeSteer();
            Sprite.loadFrameBounds(foundSeg, 0);
            // tileForward starts from the facing. It is flipped once if the segment runs right to
            // left, and again if this frame runs opposite the segment's first frame.
            if (edgeX1 > edgeX2) {
                tileForward = !tileForward;
            }
            boolean reversed = edgeX1 > edgeX2;
            Sprite.loadFrameBounds(foundSeg, foundIdx);
            if (reversed != (edgeX1 > edgeX2)) {
                tileForward = !tileForward;
            }
            boolean loopTile = false;
            if ((Sprite.getFrameFlags(tile) & 0x2000) != 0) {
                tileForward = hasSolid(tile, tileIdx);
                loopTile = true;
            }
            if (isPathBlocked()) {
                setAction(2, 0);
            }
            if ((state & 0x80000000) == 0) {
                if ((Sprite.getFrameFlags(tile) & 0xF) == 1 && (Sprite.getFrameSlot(tile, tileIdx) & 0x1000) == 0) {
                    setState(2, 0);
                } else {
                    setState(1, 0);
                }
                // Only a landing from the air (state 16) settles the gait through handleStop.
                // Blocking frames and 0x2000 segments keep the action set above.
                if (oldState == 16 && !isPathBlocked() && !loopTile) {
                    handleStop();
                }
            }
            lastX = this.x;
            lastY = this.y;
            velY = 0;
            if (isOnBoost()) {
                if (speed < 1344) {
                    speed = 1344;
                }
                setAction(69, 0x0E);
            } else if (isOnIce()) {
                setAction(240, 0);
            }
            return true;
        }
        return false;
    }

    public final boolean tryPlaceAt(int groundSpeed, boolean allowStop) {
        // Sign is ignored. Action 6 refuses. Below 448 the action changes only when allowStop is
        // set, and false means nothing changed.
        if (groundSpeed < 0) {
            groundSpeed = -groundSpeed;
        }
        if (normalizeType(getAction()) == 6) {
            return false;
        }
        if (groundSpeed >= 4928) {
            setAction(4, 14);
        } else if (groundSpeed >= 1792) {
            setAction(3, 14);
        } else if (groundSpeed >= 448) {
            setAction(2, 14);
        } else {
            if (!allowStop) {
                return false;
            }
            setAction(0, 0);
        }
        return true;
    }

    public final void handleStop() {
        int groundSpeed = getPendingSpeed();
        setAction(normalizeType(getAction()), 0);
        surfaceType = -1;
        refreshFacing();
        if (canTurnRight(true) && getAction() != 182 && getAction() != 181) {
            setAction(2, 0x0E);
            // Pressing forward on landing guarantees at least walking speed (448).
            if (Math.abs(groundSpeed) < 448) {
                applyAccel(448, true);
                groundSpeed = 448;
            }
            tryPlaceAt(groundSpeed, false);
            return;
        }
        if (hasFlag(2) && (getAction() == 9 || getAction() == 8)) {
            setAction(4, 14);
            tryPlaceAt(groundSpeed, true);
            return;
        }
        if (getAction() != 8 && getAction() != 3 && getAction() != 4 && getAction() != 2 && getAction() != 69
                && getAction() != 10 && getAction() != 11 || !tryPlaceAt(groundSpeed, false)) {
            if (getAction() != 9 && getAction() != 8 && getAction() != 6) {
                if (getAction() == 181) {
                    setAction(182, 0x80);
                    GameSound.playEffect(3, 3, 7);
                    return;
                }
                if (getAction() == 9) {
                    setAction(0, 0);
                }
                if (getAction() == 173) {
                    setAction(174, 0x80);
                }
                return;
            }
            if (hasFlag(1)) {
                setAction(174, 0x80);
                return;
            }
            setAction(0, 0x80);
        }
    }

    final void enforceMinSpeed(int minSpeedObj) {
        if (!hasFlag(2)) {
            return;
        }
        if (minSpeedObj > this.maxSpeed) {
            this.maxSpeed = minSpeedObj;
        }
        vars[15]--;
        // The trail ends only when the countdown in vars[15] runs out for the 7168 speed. Other
        // minimum speeds keep being enforced after it reaches zero.
        if (vars[15] <= 0 && minSpeedObj == 7168) {
            GameCanvas.trailActive = false;
            vars[15] = 0;
            return;
        }
        int targetSpeed = isMoving() ? speed : velX;
        if (GameCanvas.trailX == 0 && !GameCanvas.trailActive) {
            GameCanvas.trailY = 0;
            GameCanvas.trailX = x;
            GameCanvas.trailActive = true;
        }
        // Raises the current speed to the minimum in the facing direction. On a track the unsigned
        // speed is used, otherwise velX.
        if (Math.abs(targetSpeed) < minSpeedObj) {
            if ((flags & 1) == 0) {
                targetSpeed = minSpeedObj;
            } else {
                targetSpeed = -minSpeedObj;
            }
        }
        if (isMoving()) {
            speed = Math.abs(targetSpeed);
        } else {
            velX = targetSpeed;
        }
        if (GameUi.testFlag(16416, false)) {
            GameObject.spawnEffect(1073741824, 3, 0, x >> 8, y >> 8, 30, flags);
            GameSound.playSound(1, -1, false);
        }
    }

    public final void drawSprite() {
        GameCanvas.sprites[3].draw(GameCanvas.spriteImage, 0, GameCanvas.frameCount % animSet.getValue(0),
                (x >> 8) - GameCanvas.camX, (y >> 8) - GameCanvas.camY, flags, 0, 0);
    }

    final void lockControls() {
        vars[10] = 1;
    }

    final void unlockControls() {
        vars[10] = 0;
    }

    final void onHit(GameObject other, int direction) {
        if (GameUi.isToggled(4)) {
            return;
        }
        if (partner != null && partner.type == 45) {
            partner.setAction(2, 0);
            partner.state = 8;
            Physics.releaseTow();
            GameObject.player.partner = null;
        }
        // While vars[25] runs, a hit from type 65542 is sent back to the other object instead.
        if (vars[25] > 0 && other.type == 65542) {
            other.onHit(GameObject.player, 0);
            return;
        }
        if (state == 20) {
            return;
        }
        if (direction == 5) {
            resetCrash();
            return;
        }
        if (vars[17] > 0) {
            return;
        }
        // Invincibility is granted before scattering items. It is cleared again if there was
        // nothing to lose, and then the vehicle is destroyed.
        vars[17] = 25;
        if (!checkHitTile(x, y, 0)) {
            vars[18] = 1;
            vars[17] = 0;
            if (checkDestroyed()) {
                return;
            }
        }
        // Moves vars[22] a quarter of the way toward 2000. Shift binds looser than minus, so 5000
        // becomes 5000 - (3000 >> 2) = 4250.
        vars[22] -= vars[22] - 2000 >> 2;
        if (Math.abs(getPendingSpeed()) < 2688) {
            applyAccel(2688, false);
        } else {
            applyAccel(2688, true);
        }
        setAction(79, 142);
        velY = -2688;
        setState(19, 0);
    }

    final boolean checkDestroyed() {
        if (vars[18] != 0) {
            setAction(80, 0x80);
            GameSound.playSound(1, -1, false);
            setState(20, 0);
            partner = null;
            return true;
        }
        return false;
    }

    final boolean checkCrashed() {
        // Bit 0x20 in the ground column header crashes the vehicle at once.
        if ((tile2D[2][0] & 0x20) != 0) {
            resetCrash();
            return true;
        }
        return false;
    }

    final void resetCrash() {
        setAction(80, 0x80);
        setState(20, 0);
        partner = null;
        GameSound.playSound(1, -1, false);
    }

    public final void updateCrash() {
        Physics.step(this);
        // The landing is checked on the velocity from Physics.step, before this frame's gravity
        // (672) is added.
        if (velY == 0 && (tile2D[2][0] & 0x10) != 0) {
            y += bounds[3];
            y = ((y + bounds[3] + 256 >> 8) / 16 << 8) * 16 - 256 - bounds[3];
            setState(0, 0);
            setAction(0, 0);
            if (checkDestroyed()) {
                return;
            }
        }
        velY += 672;
    }

    // Scatters the collected items; returns false when there was nothing to lose.
    public final boolean checkHitTile(int px, int py, int count) {
        if (vars[24] == 1 && count <= 0) {
            vars[24] = 0;
            return true;
        }
        if (vars[13] == 0 && count <= 0) {
            return false;
        }
        if (vars[13] > 0 && soundLock != 1) {
            GameSound.playSound(1, -1, false);
            soundLock = 0;
        }
        int total;
        if (count <= 0) {
            total = vars[13];
        } else {
            total = count;
        }
        // One drop per five items, at least one and at most three. A nonzero count means explicit
        // scatter; a count of exactly 0 always gives one drop.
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
        int angle = 0;
        for (int n = 0; n < drops; n++) {
            short[] spawnArgs = new short[3];
            spawnArgs[0] = 0;
            spawnArgs[1] = 8;
            spawnArgs[2] = 10;
            // Converts degrees to a 256-step angle. The three drops sit at 0, 120 and 240 degrees,
            // which is indexes 0, 85 and 170.
            int vx = 10 * GameCanvas.cosAngle((angle << 8) / 360);
            int vy = 10 * GameCanvas.sineValue((angle << 8) / 360);
            int spawnY;
            if (count <= 0) {
                // When scattering the vehicle's own items, drops start 20 pixels (5120) above the
                // given y.
                spawnY = py - 5120;
            } else {
                spawnY = py;
            }
            spawnMode = 1;
            GameObject drop = Sprite.spawn(65543, 6, px >> 8, spawnY >> 8, spawnArgs);
            if (count != 0) {
                drop.spawnTag = 29998;
            } else {
                drop.spawnTag = 29999;
            }
            // Records the item count before it is reset below.
            spawnCount = vars[13];
            drop.vars[2] = 1;
            drop.flags3 = 123;
            drop.flags |= 0x40000000;
            drop.velX = vx;
            if (drops == 1) {
                drop.velY = -vy;
            } else {
                drop.velY = vy;
            }
            drop.reset();
            angle += 120;
        }
        if (count <= 0) {
            vars[13] = 0;
        }
        return true;
    }

    final void draw() {
        if ((flags & 0x800000) != 0) {
            return;
        }
        if (vars[25] > 0) {
            animSet.setVariant(1);
        } else {
            animSet.setVariant(0);
        }
        // Blink while invincible
        if (vars[17] % 2 == 0) {
            super.draw();
            if (hasFlag(2) && GameCanvas.trailActive && GameUi.testFlag(16416, true)) {
                GameObject.player.drawSprite();
            }
        }
    }

    public final void updateTowing() {
        boolean up = GameUi.testFlag(1028, false);
        boolean left = GameUi.testFlag(2, false);
        boolean right = GameUi.testFlag(8, false);
        if (partner != null) {
            partner.attachTo(this);
        }
        if (up || left || right) {
            setState(16, 0x601);
            vars[4] = 0;
            velY -= 5600;
            if (left) {
                velX -= 672;
                flags |= 1;
            }
            if (right) {
                velX += 672;
                flags &= 0xFFFFFFFE;
            }
            vars[5] = up ? 1028 : left ? 2 : 8;
            int frames = GameObject.player.animSet.getValue(81);
            int swing = partner.vars[6] / 2275;
            int limit = frames / 2 - 1;
            // Letting go at or past the end of the swing gives a fixed launch of 1792 sideways and
            // -5600 up. The direction follows the sign of the swing.
            if (Math.abs(swing) >= limit) {
                flags &= 0xFFFFFFFE;
                velX = 1792;
                velY = -5600;
                if (swing < 0) {
                    flags |= 1;
                    velX = -velX;
                }
            }
            if (hasFlag(4)) {
                setAction(173, 0x2E);
            } else {
                setAction(6, 0x2E);
            }
            partner.state = 2;
            partner = null;
        }
    }

    public final void onInteract(GameObject other, int kind, int arg) {
        switch (kind) {
            case 1:
                GameObject.player.handleStop();
                partner = other;
                if (other.type == 47) {
                    // Type 47 bounds are used as absolute; for other types they are added to the
                    // object's y. Either way the vehicle rests one pixel above.
                    y = other.bounds[1] - 256;
                } else {
                    y = other.y + other.bounds[1] - 256;
                }
                if (state == 19) {
                    setAction(0, 0);
                }
                setState(3, 0);
                velY = 0;
                return;
            case 4:
                setState(11, arg);
                setAction(233, 0);
                applyAccel(1, true);
                pendingTarget = other;
                break;
            default:
                break;
        }
    }

    final void clampToBounds() {
        // With vars[19] set, x stays 16 pixels inside the level's side bounds and the body stays
        // inside its top and bottom.
        if (vars[19] == 1) {
            if (x < GameCanvas.levelBounds[0] + 4096) {
                x = GameCanvas.levelBounds[0] + 4096;
            } else if (x > GameCanvas.levelBounds[2] - 4096) {
                x = GameCanvas.levelBounds[2] - 4096;
            }
            if (bounds[1] < GameCanvas.levelBounds[1]) {
                y += GameCanvas.levelBounds[1] - bounds[1];
            } else if (bounds[3] > GameCanvas.levelBounds[3]) {
                y -= bounds[3] - GameCanvas.levelBounds[3];
            }
        }
        if (GameCanvas.focus != null && GameCanvas.focus.state == 1) {
            GameCanvas.focus.onFocus(this);
        }
    }

    public final void updateHealth() {
        if (GameCanvas.paused) {
            return;
        }
        // vars[20] starts at 20000 and loses two thirds of the frame time each frame. At frameTime
        // 50 that is 33 per frame, so about 606 frames before the crash.
        vars[20] -= GameCanvas.frameTime * 2 / 3;
        if (vars[20] < 0) {
            vars[20] = 0;
            GameSound.playSound(1, -1, false);
            setAction(80, 0x80);
            setState(20, 0);
            partner = null;
        }
    }

    public final boolean tryUseItem(int action) {
        if (!hasFlag(1)) {
            return false;
        }
        if (GameUi.testFlag(16416, (stateMask & 1) == 0) && GameObject.controlled != null) {
            boolean canUse = !(action != 0 && action != 2 && action != 10 && action != 11 || tile2D[2][0] == 0 && partner == null);
            if (canUse && (GameObject.controlled.state == 0 || GameObject.controlled.state == 3)) {
                GameObject nearest = findNearestTarget(true, false);
                // Targets of type 65542 within 21845 are attacked: close ones (12288 or less)
                // directly, farther ones by grappling toward them.
                if (!isMoving() && nearest != null && nearest.type == 65542 && result[0] <= 21845) {
                    if (result[0] <= 12288) {
                        updateAction(true);
                        setState(10, 1);
                        setAction(226, 0);
                    } else {
                        GameObject.player.onInteract(nearest, 4, 226);
                    }
                    return true;
                }
                if (!isMoving() && (nearest == null || (nearest.flags2 & 0x402000) == 0)) {
                    updateAction(true);
                    setState(10, 1);
                    setAction(226, 0);
                } else if (GameObject.controlled.state == 0) {
                    if (nearest != null && (nearest.flags2 & 0x402000) != 0 && state == 0 && Math.abs(nearest.y - y >> 8) < 2) {
                        updateAction(true);
                        setState(10, 1);
                        setAction(226, 0);
                        return false;
                    }
                    setAction(178, 0x101);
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
        int angle = (flags & 1) == 0 ? 0 : GameCanvas.defaultAngle;
        if (target != null) {
            int dist = Sprite.approxDistance(x - target.x, y - target.y);
            // A target within 12288 is too close. The method then returns -1 without launching
            // anything.
            if (dist <= 12288) {
                return -1;
            }
            // Screen y grows downward, so the vertical difference is inverted to measure the angle
            // upward.
            angle = GameCanvas.cameraImage(target.x - x, y - target.y);
        }
        launchProjectile(GameObject.controlled.vars[4], 0, angle);
        return angle;
    }

    public final void launchProjectile(int power, int baseAction, int angle) {
        if (power > 6) {
            power = 6;
        }
        GameObject.controlled.setAction(baseAction + Sprite.getSpriteData(angle), 0);
        // Power is capped at 6, so launch speed ranges from 14336 to 18944.
        int launchSpeed = 14336 + power * 768;
        GameObject.controlled.flags &= 0xFFFFFFFE;
        GameObject.controlled.flags |= flags & 1;
        GameObject.controlled.velX = launchSpeed * GameCanvas.cosAngle(angle) >> 8;
        GameObject.controlled.velY = -launchSpeed * GameCanvas.sineValue(angle) >> 8;
        GameObject.controlled.vars[3] = angle;
        GameObject.controlled.x = x;
        GameObject.controlled.y = y + bounds[3];
        GameObject.controlled.state = 1;
        GameObject.controlled.flags &= 0xFF7FFFFF;
        GameObject.controlled.flags |= 0x02000000;
        GameObject.controlled.refreshFacing();
    }

    final GameObject findNearestTarget(boolean z, boolean z2) {
        GameObject target = null;
        int i4 = 32768;
        result[0] = 32768;
        boolean z3 = (flags & 1) == 0;
        if (!z) {
            z3 = !z3;
        }
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameObject candidate = GameCanvas.objectList[i];
            if ((candidate.flags2 & 0x40000) != 0
                    && (z2 ? candidate.y - y >= 512 : candidate.y - y <= 512)
                    && (z3 ? candidate.x >= x : candidate.x <= x)) {
                int dist = Sprite.approxDistance(x - candidate.x, y - candidate.y);
                int minDist = -9999;
                if (GameCanvas.focus != null) {
                    if (z3) {
                        minDist = Sprite.approxDistance(x - GameCanvas.focus.bounds[2], 0);
                    } else {
                        minDist = Sprite.approxDistance(x - GameCanvas.focus.bounds[0], 0);
                    }
                }
                // Candidates farther than the focus object's near edge are ignored. The closest
                // one within 32768 is kept, and its distance is left in result[0].
                if (dist <= 32768 && (minDist == -9999 || dist <= minDist) && (target == null || target != null && dist < i4)) {
                    i4 = dist;
                    target = candidate;
                    result[0] = dist;
                }
            }
        }
        return target;
    }

    public final void updateSpecialAction() {
        switch (getAction()) {
            case 176:
                if (active) {
                    setState(16, 0x10);
                    setAction(173, 0);
                    // The launch keeps at least 512 of horizontal speed, even when the cosine part
                    // is smaller.
                    velX = Math.max(Math.abs(1792 * GameCanvas.cosAngle(vars[23]) >> 8), 512);
                    if ((flags & 1) != 0) {
                        velX = -velX;
                    }
                    velY = -1792;
                    return;
                }
                break;
            case 248:
                if (active) {
                    if (pendingTarget.type == 42) {
                        // Grab a swing point
                        partner = pendingTarget;
                        partner.vars[7] = 0;
                        partner.state = 1;
                        partner.attachTo(this);
                        partner.vars[9] = (flags & 1) == 0 ? 0 : 1;
                        // The swing angle is stored signed by facing and shifted left by 8.
                        // updateTowing divides vars[6] by 2275 to compare it with the swing
                        // animation's frame count.
                        partner.vars[6] = ((flags & 1) == 0 ? -1 : 1)
                                * (GameCanvas.NUM_ANGLES - GameCanvas.cameraImage(Math.abs(x - pendingTarget.x), Math.abs(pendingTarget.y - y)) % GameCanvas.NUM_ANGLES);
                        partner.vars[6] <<= 8;
                        state = 7;
                        setAction(81, 0);
                        partner.release();
                    } else {
                        x = pendingTarget.x;
                        y = pendingTarget.y;
                        velX = 896;
                        vars[23] = GameCanvas.NUM_ANGLES / 2;
                        GameObject.player.setState(5, 0);
                        GameObject.player.setAction(176, 0x80);
                    }
                    pendingTarget = null;
                }
                break;
            default:
                break;
        }
    }

    public final void updateAction(boolean z) {
        // An attack in progress ends, falling to state 16, as soon as the partner lets go.
        if (partner != null && !partner.isAttachedTo(this, false)) {
            partner = null;
            setState(16, 0);
            return;
        }
        if (z) {
            inputTime = 0;
            isDoubleTap = false;
            return;
        }
        if (GameUi.testFlag(16416, false)) {
            isDoubleTap = GameCanvas.frameCount - inputTime < 6;
            inputTime = GameCanvas.frameCount;
        } else {
            if (GameUi.hasFlags(false)) {
                inputTime = 0;
            }
            isDoubleTap = false;
        }
        boolean z2 = false;
        // An attack chains when the button was double-tapped within 6 frames, or pressed within
        // the last 3 frames.
        boolean z3 = isDoubleTap || GameCanvas.frameCount - inputTime < 3;
        switch (getAction()) {
            case 226:
                applyAccel(512, true);
                vars[27] = 2;
                if (active) {
                    if (z3) {
                        setAction(227, 0);
                        break;
                    }
                    z2 = true;
                }
                break;
            case 227:
                applyAccel(512, true);
                vars[27] = 2;
                if (active) {
                    if (z3) {
                        if (findNearestTarget(true, false) != null && GameCanvas.randomValue() % 2 == 0) {
                            setAction(229, 0);
                            break;
                        }
                        setAction(228, 0);
                        break;
                    }
                    z2 = true;
                }
                break;
            case 228:
            case 229:
                applyAccel(512, true);
                vars[27] = 5;
                if (active) {
                    z2 = true;
                }
                break;
            case 230:
                if (active) {
                    prevState = 0;
                    prevSubState = 0;
                    if (z3) {
                        setAction(231, 0);
                        break;
                    }
                    z2 = true;
                }
                break;
            case 231:
                if (active) {
                    prevState = 0;
                    prevSubState = 0;
                    if (z3) {
                        setAction(232, 0);
                        break;
                    }
                    z2 = true;
                }
                break;
            case 232:
                if (active) {
                    prevState = 0;
                    prevSubState = 0;
                    z2 = true;
                }
                break;
            default:
                break;
        }
        if (z2) {
            inputTime = 0;
            isDoubleTap = false;
        }
        if (z2) {
            if (prevState == 11) {
                prevState = 0;
                prevSubState = 0;
            }
            // Returns to the state saved by setState before the attack began. A saved state 11
            // becomes 0 so the chain cannot resume grappling.
            setState(prevState, prevSubState);
            setAction(0, 0);
        }
    }

    public final void updateGrapple() {
        switch (getAction()) {
            case 233:
                if (velX != 0) {
                    x += velX;
                    x -= velX;
                    int targetX = pendingTarget.x;
                    int edgeX;
                    if (velX > 0) {
                        edgeX = targetX + pendingTarget.bounds[0];
                    } else {
                        edgeX = targetX + pendingTarget.bounds[2];
                    }
                    // Stops beside the target once its near edge can be reached, offsetting by
                    // this body's own bounds so the two touch.
                    if (canPlaceAt(edgeX, pendingTarget.y, 5120)) {
                        x = edgeX;
                        if (velX > 0) {
                            x -= bounds[2];
                        } else {
                            x -= bounds[0];
                        }
                        pendingTarget = null;
                        velX = 0;
                        return;
                    }
                    break;
                }
                // Once horizontal motion ends, the action stored in subState (226 from onInteract)
                // resumes as an attack in state 10.
                setAction(subState, 0x80);
                setState(10, 1);
                break;
            default:
                break;
        }
    }

    final GameObject findNearestPickup() {
        GameObject nearest = null;
        int nearestDist = 12288;
        result[0] = 12288;
        boolean facingRight = (flags & 1) == 0;
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameObject candidate = GameCanvas.objectList[i];
            int dist;
            if ((candidate.flags2 & 0x2000) != 0
                    && (facingRight ? candidate.x >= x : candidate.x <= x)
                    && (dist = Sprite.approxDistance(x - candidate.x, y - candidate.y)) <= 12288
                    && (nearest == null || nearest != null && dist < nearestDist)) {
                nearestDist = dist;
                nearest = candidate;
                result[0] = dist;
            }
        }
        return nearest;
    }

    final boolean tryGrab() {
        GameObject c;
        if (hasFlag(4) && GameUi.testFlag(16416, true) && (c = findNearestPickup()) != null) {
            GameObject.player.setAction(248, 0x80);
            GameObject.player.setState(5, 0);
            // Hangs the vehicle 31 pixels (7936) below the pickup.
            GameObject.player.y = c.y + 7936;
            pendingTarget = c;
            return true;
        }
        return false;
    }
}

public final class ActorController extends Vehicle
{
    /**
     * Scales angle by the vertical share of the line loaded for speed and distance: a horizontal
     * line gives 0, a vertical line gives the full angle, and negate flips every sign rule.
     */
    public static int interpolateSpeed(int speed, int distance, int angle, boolean negate)
    {
        int horizontalDiff;
        int verticalDiff;

        SpriteBehaviors.loadFrameBounds(speed, distance);
        if (Entity.lineY1 == Entity.lineY2) {
            return 0;
        }

        if (Entity.lineX1 == Entity.lineX2) {
            if ((Entity.lineY1 < Entity.lineY2) ^ negate) {
                angle = -angle;
            }
            return angle;
        }

        horizontalDiff = Math.abs(Entity.lineX1 - Entity.lineX2);
        verticalDiff = Math.abs(Entity.lineY1 - Entity.lineY2);
        // Both lengths drop 8 bits before multiplying to keep the product in int range. If
        // approxDistance gives 5120 and verticalDiff is 4096, angle 1000 becomes 1000*16/20 = 800.
        // A vertical difference under 256 yields 0.
        angle = (angle * (verticalDiff >> 8)) / (SpriteBehaviors.approxDistance(horizontalDiff, verticalDiff) >> 8);

        // The collision mode sets which horizontal ordering of the line endpoints negates the
        // result.
        switch (SpriteBehaviors.getCollisionMode(speed, distance)) {
            case 1:
            case 3:
                if ((Entity.lineX1 < Entity.lineX2) ^ negate) {
                    angle = -angle;
                }
                break;

            case 2:
            case 4:
                if ((Entity.lineX1 > Entity.lineX2) ^ negate) {
                    angle = -angle;
                }
                break;
        }

        return angle;
    }

    public static void setOffset(int sharedIndex, int nextId) { Vehicle.sharedIndex = sharedIndex; Vehicle.nextId = nextId; }
    /**
     * lastTile goes to -1, not 0, so that the next tile is not treated as already seen.
     */
    static void resetOffsets() { Vehicle.lastTile = -1; Vehicle.sharedIndex = 0; Vehicle.target = null; Vehicle.stateMask = 0; }
    /**
     * nextId must index an existing entry in GameCanvas.spawnPoints.
     */
    static void copyFrameBounds(int nextId) { Entity.camera.posX = GameCanvas.spawnPoints[nextId].posX; Entity.camera.posY = GameCanvas.spawnPoints[nextId].posY; }
    public static void clearOffsets() { Vehicle.sharedIndex = Vehicle.nextId = 0; }

    /**
     * Runs only while an action is running; otherwise the action is dropped and the actor is put
     * in mode 16.
     */
    public static void updateActor(Vehicle actor)
    {
        int state;

        if (actor.action != null && actor.action.isRunning(actor, false))
        {
            updateActorState(actor);
            // The state is read after updateActorState, so these checks see any transition it just
            // made. State 180 holds the actor still until its animation ends.
            if ((state = actor.getState()) == 180)
            {
                actor.speedX = 0;
                actor.speedY = 0;
                if (actor.animEnded) {
                    actor.setState(181, 0);
                }
                return;
            }

            if (state == 181)
            {
                // 181 moves on at once to 182 and the early return keeps later logic from seeing
                // it this tick.
                actor.setState(182, 128);
                GameLogic.findSegment(3, 3, 7);
                return;
            }

            if (state == 173)
            {
                actor.setState(9, 46);
                return;
            }

        }
        else
        {
            actor.action = null;
            actor.setMode(16, 0);
        }
    }

    public static void updateActorState(Vehicle vehicle)
    {
        int testFlag = 0, attackType;
        boolean attacking, b2, b3;

        // Input flags are sampled once so every branch below tests the same frame of input.
        attacking = GameUi.testFlag(2304, true);
        b2 = GameUi.testFlag(128, true);
        b3 = GameUi.testFlag(512, true);
        // A negative state is forced to 0 before any handler reads it.
        if (vehicle.getState() < 0) {
            vehicle.setState(0, 0);
        }

        if (vehicle.action != null && !vehicle.action.isRunning(vehicle, false)) {
            vehicle.action = null;
        }

        attackType = vehicle.getState();

        if (GameUi.testFlag(16416, true) && vehicle.mode != 19) {
            vehicle.applyLift(7168);
        }

        if (vehicle.isMounted()) {
            // While mounted, handlers receive the base state, not the mounted variant.
            attackType = Vehicle.baseState(vehicle.getState());
        }

        if (vehicle.handleState(attackType)) {
            GameLogic.playSound(1, -1, false);
            return;
        }

        if (vehicle.isMounted()) {
            // Either tile flag ends the mount and starts a fall; 4096 does so only at low
            // horizontal speed.
            if ((SpriteBehaviors.getFrameFlags(vehicle.tileX) & 16384) != 0) {
                vehicle.setMode(16, 0);
                vehicle.setState(9, 14);
                return;
            }

            if ((SpriteBehaviors.getFrameFlags(vehicle.tileX) & 4096) != 0
                    && Math.abs(vehicle.speedX) < 3449) {
                vehicle.setMode(16, 0);
                vehicle.setState(9, 14);
                return;
            }
        }

        if (vehicle.handleSpecialState(attackType)) {
            return;
        }

        // Re-read because the handlers above may have changed the state.
        attackType = vehicle.getState();
        if (attackType == 0 || attackType == 2 || attackType == 3 || attackType == 4 || attackType == 10 || attackType == 11) {
            if (attacking || b2 || b3) {
                // Records which input started the attack, with 2304 taking priority over 128 and
                // 128 over 512. States 7 and 15 later test this same mask.
                vehicle.vars[8] = attacking ? 2304 : b2 ? 128 : 512;

                if (vehicle.wantsTurn(true) && attackType == 0) {
                    vehicle.turnAround();
                }

                if (Vehicle.isKeyPressed(8)) {
                    // A standing or stopped actor goes to 15; one still moving in states 2 to 4
                    // goes to 6.
                    if ((attackType != 2 && attackType != 3 && attackType != 4) || vehicle.getMoveSpeed() == 0) {
                        vehicle.setState(15, 142);
                    } else {
                        vehicle.setState(6, 14);
                    }
                    if (attackType == 0 || attackType == 10 || attackType == 11) {
                        // vars[9] marks a start from standing or states 10 and 11; case 7 consumes
                        // it with an upward lift.
                        vehicle.vars[9] = 1;
                    }
                    return;
                }

                if (attackType != 2 && attackType != 3 && attackType != 4) {
                    vehicle.setState(15, 142);
                    return;
                }
            }
        }

        switch (attackType) {
            // Falls through after the reset, but attackType stays 9, so the attackType == 10
            // branch below does not run.
            case 9:
                vehicle.setState(0, 0);
            case 0:
            case 10:
            case 11:
                if (vehicle.isMounted() && vehicle.canTransition()) {
                    vehicle.setState(vehicle.resolveState(10), 256);
                } else if (!vehicle.isMounted() && attackType == 10) {
                    if (vehicle.wantsTurn(false)) {
                        vehicle.setState(0, 0);
                    }
                    if (vehicle.wantsWalk(false)) {
                        vehicle.setState(2, 17);
                        // The break skips the walk-and-turn checks that follow.
                        break;
                    }
                }
                if (vehicle.wantsWalk(true)) {
                    vehicle.setState(2, 0);
                    if (vehicle.isMounted()) {
                        vehicle.targetSpeed = 896;
                    } else {
                        vehicle.accelerate(896, true, true, vehicle.walkSpeed);
                    }
                }
                if (vehicle.wantsTurn(true)) {
                    vehicle.turnAround();
                }
                break;
            case 2:
                // testFlag is reused here as a stop flag: set when the actor should return to
                // state 0.
                if (!vehicle.wantsTurn(true)
                        || (vehicle.isMounted() && (SpriteBehaviors.getFrameSlot(vehicle.tileX, vehicle.tileY) & 512) != 0)) {
                    if (vehicle.isMounted()) {
                        if (vehicle.flags == 2 || vehicle.targetSpeed != 0) {
                            testFlag = 0;
                        } else {
                            testFlag = 1;
                        }
                    } else if (vehicle.speedX != 0 || vehicle.wantsWalk(true)) {
                        testFlag = 0;
                    } else {
                        testFlag = 1;
                    }
                } else {
                    testFlag = 1;
                }
                if (testFlag != 0) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 7:
                GameLogic.playSound(1, -1, false);
                if (!GameUi.testFlag(vehicle.vars[8], true)) {
                    if (!(vehicle.vars[9] != 1)) {
                        vehicle.applyLift(4076);
                        vehicle.vars[9] = 0;
                    }
                    vehicle.setState(6, 14);
                    break;
                }
                break;
            case 12:
            case 13:
            case 200:
                if (vehicle.animEnded) {
                    if (attackType == 200) {
                        vehicle.turnAround();
                    }
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 15:
                if (GameUi.testFlag(vehicle.vars[8], true)) {
                    if (vehicle.animEnded && Vehicle.isKeyPressed(8)) {
                        vehicle.setState(7, 14);
                    }
                    break;
                }
                // Saves the frame and speedY, steps once with state 0 and speedY -256, then
                // returns to 15 with the saved frame. A nonzero contacts[1][0] after the second
                // collision update keeps state 15.
                testFlag = vehicle.getFrame();
                attackType = vehicle.speedY;
                vehicle.setState(0, -1);
                vehicle.updateCollision();
                vehicle.speedY = -256;
                vehicle.stepMovement();
                vehicle.setState(15, 128);
                vehicle.setFrame(testFlag);

                vehicle.updateCollision();
                vehicle.speedY = attackType;
                if (vehicle.contacts[1][0] != 0) {
                    break;
                }
                vehicle.setState(0, 0);
                if (vehicle.isMounted() && vehicle.flags == 2) {
                    vehicle.flags = 0;
                }
                break;
            case 69:
                if (!vehicle.isStopped()) {
                    vehicle.slide(vehicle.getMoveSpeed(), true);
                    break;
                }
                break;
            case 78:
            case 79:
                if (vehicle.animEnded) {
                    vehicle.setState(9, 14);
                    break;
                }
                break;
            case 174:
                if (vehicle.getState() != 174 || !vehicle.animEnded) {
                    break;
                }
                vehicle.setState(0, 0);
                break;
            case 178:
                // The player's vars[4] is zeroed here and counted up each tick in 179.
                Entity.player.vars[4] = 0;
                if (!GameUi.testFlag(16416, true)) {
                    attackType = vehicle.findAimDirection();
                    if (attackType == -1) {
                        vehicle.setState(197, 128);
                        break;
                    }
                    // A found direction maps to one of the states 190 to 196 handled below; none
                    // found gives 197.
                    attackType = 190 + SpriteBehaviors.directionIndex(attackType);
                    vehicle.setState(attackType, 128);
                    break;
                }
                if (!vehicle.animEnded) {
                    break;
                }
                vehicle.setState(179, 0);
                break;
            case 179:
                Entity.player.vars[4]++;
                if (!GameUi.testFlag(16416, true)) {
                    attackType = vehicle.findAimDirection();
                    if (attackType == -1) {
                        vehicle.setState(198, 128);
                        break;
                    }
                    attackType = 190 + SpriteBehaviors.directionIndex(attackType);
                    vehicle.setState(attackType, 128);
                    break;
                }
                break;
            case 182:
                if (vehicle.animEnded) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
                // A follow-up costs 5 from vars[15] and needs at least 5 left.
                if (GameUi.testFlag(16416, false) && Entity.player.mode == 1 && vehicle.vars[15] >= 5) {
                    vehicle.setState(201, 128);
                    vehicle.vars[26] = 0;
                    vehicle.vars[15] -= 5;
                    Entity.player.mode = 0;
                    break;
                } else if (vehicle.animEnded && Entity.player.mode == 0) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 197:
            case 198:
                // vars[26] counts ticks, so a follow-up press is accepted only during the first 8.
                vehicle.vars[26]++;
                if (GameUi.testFlag(16416, false) && vehicle.vars[26] <= 8 && vehicle.vars[15] >= 5) {
                    vehicle.setState(201, 128);
                    vehicle.vars[26] = 0;
                    vehicle.vars[15] -= 5;
                    Entity.player.mode = 0;
                }
                if (vehicle.animEnded) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 199:
                if (GameUi.testFlag(16416, false)) {
                    vehicle.setState(201, 142);
                    vehicle.vars[26] = 0;
                    vehicle.vars[15] -= 5;
                }
                if (vehicle.animEnded) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 201:
            case 202:
                if (GameUi.testFlag(16416, false) && vehicle.vars[15] >= 5) {
                    // A press during the animation is buffered in vars[26] and acted on when the
                    // animation ends.
                    vehicle.vars[26] = 1;
                }
                if (vehicle.animEnded) {
                    if (vehicle.vars[26] == 1) {
                        vehicle.setState(202, 14);
                        vehicle.vars[26] = 0;
                        vehicle.vars[15] -= 5;
                        break;
                    } else {
                        vehicle.setState(203, 142);
                        break;
                    }
                }
                break;
            case 203:
                if (vehicle.animEnded) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 240:
                if (vehicle.wantsWalk(true)) {
                    vehicle.setState(239, 0);
                    vehicle.targetSpeed = 896;
                }
                if (vehicle.wantsTurn(true)) {
                    vehicle.turnAround();
                }
                if (vehicle.isGrounded() && !GameUi.testFlag(2944, true)) {
                    break;
                }
                vehicle.setMode(16, 0);
                vehicle.setState(9, 32);
                break;
        }

        // In water, speeds below 3360 lose 10% per tick, for example 1000 becomes 900. The mounted
        // case keeps the magnitude and takes the direction from drawFlags bit 1.
        if (GameUi.indexOfType(vehicle) >= 0) {
            if (Math.abs(vehicle.getMoveSpeed()) < 3360) {
                testFlag = (vehicle.getMoveSpeed() * 90) / 100;
                vehicle.setVelocity(vehicle.isMounted() ? Math.abs(testFlag) : testFlag, (vehicle.drawFlags & 1) == 0);
            }

            vehicle.updateSwimming();
            return;
        }

        // Outside water vars[20] is reset to 20000 each tick; updateAirborne does the same.
        vehicle.vars[20] = 20000;
    }

    public static void updateAirborne(Vehicle vehicle)
    {
        int state, segmentIndex;
        Entity g2;

        state = vehicle.getState();

        // Unlike the ground path, isRunning is called here with true.
        if (vehicle.action != null && !vehicle.action.isRunning(vehicle, true)) {
            vehicle.action = null;
        }

        if (state == 180) {
            vehicle.speedX = 0;
            vehicle.speedY = 0;

            if (vehicle.animEnded) {
                vehicle.setState(181, 0);
                // When the animation ends, 181 starts with a downward speed of 4032.
                vehicle.speedY = 4032;
            }

            return;
        }

        // Bit 32768 is set just below, so the effect spawns only on the tick the actor enters
        // water.
        if ((segmentIndex = GameUi.indexOfType(vehicle)) >= 0 && (vehicle.flags & 32768) == 0) {
            Entity.spawnEffect(1073741824, 0, 165, vehicle.posX >> 8, GameCanvas.waterRegions[segmentIndex][1] >> 8, 30, 0);
        }

        if (segmentIndex >= 0) {
            vehicle.flags |= 32768;
            vehicle.updateSwimming();
        } else {
            vehicle.flags &= -32769;
            vehicle.vars[20] = 20000;
        }

        // Targets are taken only within 32768 units; their coordinates are kept in vars[28] and
        // vars[29] while bit 2048 drives movement.
        if ((vehicle.flags & 1024) != 0 && Vehicle.isKeyPressed(2) && GameUi.testFlag(16416, false) && vehicle.getState() == 6) {
            g2 = vehicle.findTarget(true, true);
            if (g2 != null && SpriteBehaviors.approxDistance(vehicle.posX - g2.posX, vehicle.posY - g2.posY) <= 32768) {
                vehicle.vars[28] = g2.posX;
                vehicle.vars[29] = g2.posY;
                vehicle.flags |= 2048;
                return;
            }
        }

        if ((vehicle.flags & 2048) != 0) {
            // The homing move ends on arrival or when vertical speed reaches 0, which also forces
            // state 9.
            if (vehicle.moveToward(vehicle.vars[28], vehicle.vars[29], 7168)) {
                vehicle.flags &= -2049;
                
            }
            if (vehicle.speedY == 0) {
                vehicle.setState(9, 14);
                vehicle.flags &= -2049;
            }
            
            if (vehicle.speedY != 0) {
                return;
            }
        }

        if (vehicle.handleLedge()) {
            return;
        }
        
        // Costs 20 from vars[15] and freezes the actor in state 180.
        if (state != 180 && state != 181 && GameUi.testFlag(16416, true) && Vehicle.isKeyPressed(1) && vehicle.vars[15] >= 20) {
            vehicle.vars[15] -= 20;
            vehicle.setState(180, 128);
            vehicle.speedX = 0;
            vehicle.speedY = 0;
            return;
        }

        if (vehicle.speedY == 0 && (vehicle.contacts[2][0] & 16) != 0) {
            vehicle.posY += vehicle.bounds[3];
            if (vehicle.mode == 16) {
                vehicle.setMode(0, 0);
                vehicle.land();
                vehicle.speedY = 0;
            }
            // snap to the 4096-unit grid
            vehicle.posY = ((((vehicle.posY + vehicle.bounds[3]) + 256) / 4096) * 4096) - 256;
            // Example: if the sum inside the snap is 9000, it becomes 2*4096-256 = 7936 before
            // this subtraction.
            vehicle.posY -= vehicle.bounds[3];
            if (GameUi.testFlag(2304, true)) {
                vehicle.setState(15, 128);
            }
            return;
        }

        // While bit 512 is set and bits 64 and 128 do not block the current direction, holding the
        // vars[5] input lowers speedY by 280 per tick, or 196 in water, down to -5376. Releasing
        // it or pressing key 4 clears 512.
        if (!((vehicle.flags & 64) != 0 && vehicle.speedY <= 0) && !((vehicle.flags & 128) != 0 && vehicle.speedY >= 0) && (vehicle.flags & 512) != 0) {
            if (!GameUi.testFlag(vehicle.vars[5], true) || Vehicle.isKeyPressed(4)) {
                vehicle.flags &= -513;
            } else {
                segmentIndex = 280;
                if ((vehicle.flags & 32768) != 0) {
                    segmentIndex = 196;
                }
                vehicle.speedY -= segmentIndex;
                if (vehicle.speedY < -5376) {
                    vehicle.speedY = -5376;
                }
            }
        }

        if (vehicle.getState() == 173) {
            vehicle.drawFlags |= 4096;
        }

        
        if (vehicle.wantsTurn(false)
                || ((vehicle.drawFlags & 1) == 0 && GameUi.testFlag(2, true))
                || ((vehicle.drawFlags & 1) != 0 && GameUi.testFlag(8, true))) {
            if (vehicle.getState() != 6) {
                vehicle.turnAround();
            }
        }
        
        // When the animation ends, a variant state steps down one; below the listed threshold it
        // falls back to its base. For base 2, state 17 becomes 16 and then 2.
        if (vehicle.animEnded && (segmentIndex = Vehicle.baseState(state = vehicle.getState())) != state) {
            state--;
            switch (segmentIndex) {
                case 2:
                    if (state < 17) {
                        state = 2;
                    }
                    break;
                case 3:
                    if (state < 26) {
                        state = 3;
                    }
                    break;
                case 4:
                    if (state < 35) {
                        state = 4;
                    }
                    break;
                case 6:
                    if (state < 44) {
                        state = 6;
                    }
                    break;
            }
            vehicle.setState(state, 14);
        }
        
        // The fall state is applied only while speedY is at least 0 and none of these states or
        // flags apply. 448 is bits 64, 128 and 256.
        if (vehicle.speedY < 0 || vehicle.getState() == 6 || vehicle.getState() == 4 || vehicle.getState() == 9
                || (vehicle.flags & 448) != 0 || vehicle.getState() == 181 || (vehicle.flags & 4) != 0) {
            return;
        }

        if (vehicle.getState() == 240 || vehicle.getState() == 239) {
            vehicle.setState(9, 46);
        } else if ((vehicle.flags & 33) != 0) {
            vehicle.setState(8, 14);
        } else {
            vehicle.setState(9, 14);
        }

        vehicle.drawFlags |= 4096;
        // Turns the sprite to face the direction of horizontal movement.
        if (((vehicle.drawFlags & 1) == 0 && vehicle.speedX < 0) || ((vehicle.drawFlags & 1) != 0 && vehicle.speedX > 0)) {
            vehicle.turnAround();
        }
    }

    /**
     * Lifts the actor by distance, then runs the fall loop in place until it leaves mode 16 or
     * stops moving down, and restores the saved state.
     */
    public static void slideBack(Vehicle vehicle, int distance)
    {
        int savedState;

        if (vehicle.mode == 0 || vehicle.isMounted()) {
            return;
        }
        
        savedState = vehicle.getState();
        
        vehicle.posY -= distance;
        vehicle.setMode(16, 0);
        vehicle.setState(9, 0);
        vehicle.speedY = 16384;

        while (vehicle.mode == 16 && vehicle.speedY > 0) {
            ActorMover.updateMovement(vehicle);
            vehicle.tick();
        }

        vehicle.setState(savedState, 0);
    }

    public static void resyncPosition(Vehicle vehicle)
    {
        int x;

        // Packs both tile coordinates into one int; the comparison holds only while tileY stays in
        // 0 to 65535.
        x = (vehicle.tileX << 16) + vehicle.tileY;
        ActorMover.slideAlongPath(vehicle, vehicle.targetSpeed, 0);

        // If the move left the tile unchanged, the state is resolved again and the draw flags are
        // reset.
        if (x == (vehicle.tileX << 16) + vehicle.tileY) {
            vehicle.setState(vehicle.resolveState(vehicle.getState()), 14);
            vehicle.drawFlags = Entity.defaultFlags[0];
        }
    }

}

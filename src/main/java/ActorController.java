/**
 * Drives an actor's per-tick behaviour as a state machine keyed on its animation number. There is
 * one routine for movement on the ground, one for riding a partner, and one for movement in the
 * air; the riding routine runs the ground routine first. The routines read input masks through
 * GameUi.testFlag, change state with setState and setMode, and keep working values in the params
 * array and in the flags and attributes bits, so slots such as params[8], params[15], params[20]
 * and params[26] carry meaning from one tick to the next. The grappling states share
 * GameObject.hook, whose mode and params[4] are changed here. Helpers compute a grip value from a
 * path segment's slope, set or clear the static key lock held on Vehicle, and force a fall or a
 * path resync.
 */
public final class ActorController extends Vehicle
{
    /**
     * Scales grip by the vertical share of the path segment: a horizontal segment gives 0, a
     * vertical one gives the full grip, and negate flips every sign rule.
     */
    public static int computeSlopePull(int path, int segment, int grip, boolean negate)
    {
        int horizontalDiff;
        int verticalDiff;

        // The endpoint fields pathX1, pathY1, pathX2 and pathY2 are read straight after this call,
        // so it must run first for them to refer to this path and segment.
        SpriteBehaviors.loadSegment(path, segment);
        if (GameObject.pathY1 == GameObject.pathY2) {
            return 0;
        }

        // A vertical segment skips the ratio and returns the full grip. With pathY1 = 0, pathY2 =
        // 4096 and negate false, the comparison is true and 1000 comes back as -1000; negate true
        // returns +1000.
        if (GameObject.pathX1 == GameObject.pathX2) {
            if ((GameObject.pathY1 < GameObject.pathY2) ^ negate) {
                grip = -grip;
            }
            return grip;
        }

        horizontalDiff = Math.abs(GameObject.pathX1 - GameObject.pathX2);
        verticalDiff = Math.abs(GameObject.pathY1 - GameObject.pathY2);
        // Both lengths drop 8 bits before multiplying to keep the product in int range. If
        // approxDistance gives 5120 and verticalDiff is 4096, grip 1000 becomes 1000*16/20 = 800.
        // A vertical difference under 256 yields 0.
        grip = (grip * (verticalDiff >> 8)) / (SpriteBehaviors.approxDistance(horizontalDiff, verticalDiff) >> 8);

        // Sign rules for sloped segments: modes 1 and 3 negate when the segment runs toward larger
        // X, and modes 2 and 4 when it runs toward smaller X. Any other mode returns the scaled
        // grip unsigned. negate inverts each test.
        switch (SpriteBehaviors.getCollisionMode(path, segment)) {
            case 1:
            case 3:
                if ((GameObject.pathX1 < GameObject.pathX2) ^ negate) {
                    grip = -grip;
                }
                break;

            case 2:
            case 4:
                if ((GameObject.pathX1 > GameObject.pathX2) ^ negate) {
                    grip = -grip;
                }
                break;
        }

        return grip;
    }

    /**
     * Stores the blocked key mask and the number of frames the block lasts in statics shared by
     * every Vehicle.
     */
    public static void lockKeys(int keyMask, int frames) { Vehicle.lockedKeys = keyMask; Vehicle.keyLockTimer = frames; }
    /**
     * Clears the static per-run state on Vehicle: lastTile goes to -1, and the key lock, target
     * and ability mask go to their empty values.
     */
    static void resetVehicleStatics() { Vehicle.lastTile = -1; Vehicle.lockedKeys = 0; Vehicle.target = null; Vehicle.abilityMask = 0; }
    /**
     * index must name an existing entry in GameCanvas.scriptObjects.
     */
    static void moveCameraAnchor(int index) { GameObject.anchor.posX = GameCanvas.scriptObjects[index].posX; GameObject.anchor.posY = GameCanvas.scriptObjects[index].posY; }
    /**
     * The chained assignment zeroes the timer first and then the mask.
     */
    public static void unlockKeys() { Vehicle.lockedKeys = Vehicle.keyLockTimer = 0; }

    /**
     * Runs only while the partner still carries the actor; otherwise the partner is dropped and the
     * actor is put in mode 16.
     */
    public static void updateRiding(Vehicle actor)
    {
        int state;

        // Riding continues only while isCarrying, called with false, confirms this actor.
        // Otherwise the link is cut so later ticks do not test it again.
        if (actor.partner != null && actor.partner.isCarrying(actor, false))
        {
            // The full ground routine runs first. The riding-specific states below are then
            // checked against the animation it left behind.
            updateActorState(actor);
            // State 180 pins the actor in place for as long as its animation plays, and hands over
            // to 181 once animDone is set.
            if ((state = actor.getAnimation()) == 180)
            {
                actor.velocityX = 0;
                actor.velocityY = 0;
                if (actor.animDone) {
                    actor.setState(181, 0);
                }
                return;
            }

            // 181 lasts one tick: it moves straight to 182 with 128 and starts a screen shake with
            // 3, 3, 7.
            if (state == 181)
            {
                actor.setState(182, 128);
                GameLogic.startShake(3, 3, 7);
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
            actor.partner = null;
            actor.setMode(16, 0);
        }
    }

    public static void updateActorState(Vehicle vehicle)
    {
        int value, state;
        boolean downHeld, downLeftHeld, downRightHeld;

        // The three held-input tests are read once, before any state change. Whichever one is held
        // decides which mask goes into params[8], which states 7 and 15 then poll.
        downHeld = GameUi.testFlag(2304, true);
        downLeftHeld = GameUi.testFlag(128, true);
        downRightHeld = GameUi.testFlag(512, true);
        // A negative animation is replaced by state 0 before any other check reads it.
        if (vehicle.getAnimation() < 0) {
            vehicle.setState(0, 0);
        }

        if (vehicle.partner != null && !vehicle.partner.isCarrying(vehicle, false)) {
            vehicle.partner = null;
        }

        state = vehicle.getAnimation();

        // Holding mask 16416 outside mode 19 raises the speed to at least 7168.
        if (GameUi.testFlag(16416, true) && vehicle.mode != 19) {
            vehicle.enforceMinSpeed(7168);
        }

        // On a track the animation is passed through toBaseAction, and tryJump and tryAttack
        // receive that value instead of the raw one.
        if (vehicle.isOnTrack()) {
            state = Vehicle.toBaseAction(vehicle.getAnimation());
        }

        // A successful jump ends the tick here, so neither the water handling nor the params[20]
        // reset at the end runs this tick.
        if (vehicle.tryJump(state)) {
            GameLogic.playMusic(1, -1, false);
            return;
        }

        if (vehicle.isOnTrack()) {
            // Path flag 16384 sends the actor into the fall at any speed. Flag 4096 does so only
            // below 3449: a velocityX of -3000 leaves the track, while 3449 stays on.
            if ((SpriteBehaviors.getPathFlags(vehicle.pathIndex) & 16384) != 0) {
                vehicle.setMode(16, 0);
                vehicle.setState(9, 14);
                return;
            }

            if ((SpriteBehaviors.getPathFlags(vehicle.pathIndex) & 4096) != 0
                    && Math.abs(vehicle.velocityX) < 3449) {
                vehicle.setMode(16, 0);
                vehicle.setState(9, 14);
                return;
            }
        }

        if (vehicle.tryAttack(state)) {
            return;
        }

        // The raw animation is read again because on a track state still holds the base action.
        // The switch below works on the raw number.
        state = vehicle.getAnimation();
        if (state == 0 || state == 2 || state == 3 || state == 4 || state == 10 || state == 11) {
            if (downHeld || downLeftHeld || downRightHeld) {
                vehicle.params[8] = downHeld ? 2304 : downLeftHeld ? 128 : 512;

                // Turning toward the held back key happens only from standing.
                if (vehicle.isBackKey(true) && state == 0) {
                    vehicle.flipDirection();
                }

                // With ability 8, standing, states 10 and 11, or a moving state at speed 0 go to
                // 15 with 142. A moving state with nonzero speed goes to 6 with 14.
                if (Vehicle.hasAbility(8)) {
                    if ((state != 2 && state != 3 && state != 4) || vehicle.getSpeed() == 0) {
                        vehicle.setState(15, 142);
                    } else {
                        vehicle.setState(6, 14);
                    }
                    if (state == 0 || state == 10 || state == 11) {
                        // params[9] marks a start from standing or states 10 and 11; case 7
                        // consumes it with an upward lift.
                        vehicle.params[9] = 1;
                    }
                    return;
                }

                // Without ability 8, only states 0, 10 and 11 go into 15. States 2, 3 and 4 carry
                // on to the switch with the input still held.
                if (state != 2 && state != 3 && state != 4) {
                    vehicle.setState(15, 142);
                    return;
                }
            }
        }

        switch (state) {
            // Falls through after the reset, but state stays 9, so the state == 10
            // branch below does not run.
            case 9:
                vehicle.setState(0, 0);
            case 0:
            case 10:
            case 11:
                // A steep slope on a track picks the slope variant of 10. The forward and back
                // checks below still run afterwards and can replace it.
                if (vehicle.isOnTrack() && vehicle.isSteepSlope()) {
                    vehicle.setState(vehicle.toSlopeAction(10), 256);
                } else if (!vehicle.isOnTrack() && state == 10) {
                    if (vehicle.isBackKey(false)) {
                        vehicle.setState(0, 0);
                    }
                    if (vehicle.isForwardKey(false)) {
                        vehicle.setState(2, 17);
                        break;
                    }
                }
                // Forward starts a run. On a track pathSpeed is set to 896 directly; off it,
                // accelerateX receives 896 together with vehicle.maxSpeed.
                if (vehicle.isForwardKey(true)) {
                    vehicle.setState(2, 0);
                    if (vehicle.isOnTrack()) {
                        vehicle.pathSpeed = 896;
                    } else {
                        vehicle.accelerateX(896, true, true, vehicle.maxSpeed);
                    }
                }
                if (vehicle.isBackKey(true)) {
                    vehicle.flipDirection();
                }
                break;
            case 2:
                // value is used here as a stop flag: set when the actor should return to
                // state 0.
                if (!vehicle.isBackKey(true)
                        || (vehicle.isOnTrack() && (SpriteBehaviors.getSegmentFlags(vehicle.pathIndex, vehicle.pathSegment) & 512) != 0)) {
                    if (vehicle.isOnTrack()) {
                        // Holding back stops the run at once unless the track segment has flag
                        // 512. Otherwise the run continues on a track while flags is 2 or
                        // pathSpeed is nonzero, and off a track while velocityX is nonzero or
                        // forward is held.
                        if (vehicle.flags == 2 || vehicle.pathSpeed != 0) {
                            value = 0;
                        } else {
                            value = 1;
                        }
                    } else if (vehicle.velocityX != 0 || vehicle.isForwardKey(true)) {
                        value = 0;
                    } else {
                        value = 1;
                    }
                } else {
                    value = 1;
                }
                if (value != 0) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 7:
                GameLogic.playMusic(1, -1, false);
                // State 7 holds while the input stored in params[8] is still down. On release it
                // goes to 6, first applying the lift recorded in params[9], which is then cleared
                // so it fires only once.
                if (!GameUi.testFlag(vehicle.params[8], true)) {
                    if (vehicle.params[9] == 1) {
                        vehicle.enforceMinSpeed(4076);
                        vehicle.params[9] = 0;
                    }
                    vehicle.setState(6, 14);
                    break;
                }
                break;
            case 12:
            case 13:
            case 200:
                // States 12, 13 and 200 wait for their animation to finish and then stand. 200
                // also turns the actor round before doing so.
                if (vehicle.animDone) {
                    if (state == 200) {
                        vehicle.flipDirection();
                    }
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 15:
                // While the stored input stays held, state 15 is kept, and with ability 8 a
                // finished animation moves it on to 7.
                if (GameUi.testFlag(vehicle.params[8], true)) {
                    if (vehicle.animDone && Vehicle.hasAbility(8)) {
                        vehicle.setState(7, 14);
                    }
                    break;
                }
                // Saves the frame and velocityY, steps once with state 0 and velocityY -256, then
                // returns to 15 with the saved frame. A nonzero tileGrid[1][0] after the second
                // collision update keeps state 15.
                value = vehicle.getFrame();
                state = vehicle.velocityY;
                vehicle.setState(0, -1);
                vehicle.computeBounds();
                vehicle.velocityY = -256;
                vehicle.updateTileGrid();
                vehicle.setState(15, 128);
                vehicle.setFrame(value);

                vehicle.computeBounds();
                vehicle.velocityY = state;
                if (vehicle.tileGrid[1][0] != 0) {
                    break;
                }
                vehicle.setState(0, 0);
                // When the actor stands up from 15 on a track, a flags value of 2 is cleared to 0.
                if (vehicle.isOnTrack() && vehicle.flags == 2) {
                    vehicle.flags = 0;
                }
                break;
            case 69:
                // When the boost ends, setGaitForSpeed picks the movement state from the current
                // speed.
                if (!vehicle.isOnBoost()) {
                    vehicle.setGaitForSpeed(vehicle.getSpeed(), true);
                    break;
                }
                break;
            case 78:
            case 79:
                // Once their animation ends, states 78 and 79 go to the fall state 9 with 14.
                if (vehicle.animDone) {
                    vehicle.setState(9, 14);
                    break;
                }
                break;
            case 174:
                if (vehicle.getAnimation() != 174 || !vehicle.animDone) {
                    break;
                }
                vehicle.setState(0, 0);
                break;
            case 178:
                // The hook's params[4] is zeroed here and counted up each tick in 179.
                GameObject.hook.params[4] = 0;
                // Releasing mask 16416 fires. With no aim angle (-1) the result is 197. Otherwise
                // the offset from directionIndex is added to 190, and only offsets 0 to 6 land in
                // the 190 to 196 block below.
                if (!GameUi.testFlag(16416, true)) {
                    state = vehicle.computeAimAngle();
                    if (state == -1) {
                        vehicle.setState(197, 128);
                        break;
                    }
                    state = 190 + SpriteBehaviors.directionIndex(state);
                    vehicle.setState(state, 128);
                    break;
                }
                if (!vehicle.animDone) {
                    break;
                }
                // Holding the input until the wind-up animation ends moves on to 179, where the
                // hook counter starts rising.
                vehicle.setState(179, 0);
                break;
            case 179:
                GameObject.hook.params[4]++;
                if (!GameUi.testFlag(16416, true)) {
                    // Releasing from 179 follows the same rules as 178, except that the no-angle
                    // result is 198.
                    state = vehicle.computeAimAngle();
                    if (state == -1) {
                        vehicle.setState(198, 128);
                        break;
                    }
                    state = 190 + SpriteBehaviors.directionIndex(state);
                    vehicle.setState(state, 128);
                    break;
                }
                break;
            case 182:
                if (vehicle.animDone) {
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
                // A follow-up costs 5 from params[15] and needs at least 5 left.
                if (GameUi.testFlag(16416, false) && GameObject.hook.mode == 1 && vehicle.params[15] >= 5) {
                    vehicle.setState(201, 128);
                    vehicle.params[26] = 0;
                    vehicle.params[15] -= 5;
                    GameObject.hook.mode = 0;
                    break;
                } else if (vehicle.animDone && GameObject.hook.mode == 0) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 197:
            case 198:
                // params[26] counts ticks, so a follow-up press is accepted only during the first 8.
                vehicle.params[26]++;
                if (GameUi.testFlag(16416, false) && vehicle.params[26] <= 8 && vehicle.params[15] >= 5) {
                    vehicle.setState(201, 128);
                    vehicle.params[26] = 0;
                    vehicle.params[15] -= 5;
                    GameObject.hook.mode = 0;
                }
                if (vehicle.animDone) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 199:
                // A press here always switches to 201 with 142 and takes 5 from params[15]. The
                // hook's mode is left unchanged.
                if (GameUi.testFlag(16416, false)) {
                    vehicle.setState(201, 142);
                    vehicle.params[26] = 0;
                    vehicle.params[15] -= 5;
                }
                if (vehicle.animDone) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 201:
            case 202:
                if (GameUi.testFlag(16416, false) && vehicle.params[15] >= 5) {
                    // A press during the animation is buffered in params[26] and acted on when the
                    // animation ends.
                    vehicle.params[26] = 1;
                }
                if (vehicle.animDone) {
                    // A buffered press chains into 202 and costs 5. For example, params[15] of 12
                    // leaves 7 after the chain, and a further chain then needs at least 5. With no
                    // buffered press the sequence ends in 203.
                    if (vehicle.params[26] == 1) {
                        vehicle.setState(202, 14);
                        vehicle.params[26] = 0;
                        vehicle.params[15] -= 5;
                        break;
                    } else {
                        vehicle.setState(203, 142);
                        break;
                    }
                }
                break;
            case 203:
                if (vehicle.animDone) {
                    vehicle.setState(0, 0);
                    break;
                }
                break;
            case 240:
                // Forward switches to 239 and sets pathSpeed to 896. The checks after it still run
                // in the same tick.
                if (vehicle.isForwardKey(true)) {
                    vehicle.setState(239, 0);
                    vehicle.pathSpeed = 896;
                }
                if (vehicle.isBackKey(true)) {
                    vehicle.flipDirection();
                }
                // State 240 is kept only while isOnIce holds and mask 2944 is not held. Otherwise
                // the actor drops into mode 16 and state 9 with 46.
                if (vehicle.isOnIce() && !GameUi.testFlag(2944, true)) {
                    break;
                }
                vehicle.setMode(16, 0);
                vehicle.setState(9, 32);
                break;
        }

        // In water, speeds below 3360 lose 10% per tick, for example 1000 becomes 900. The mounted
        // case keeps the magnitude and takes the direction from attributes bit 1.
        if (GameUi.findWaterArea(vehicle) >= 0) {
            if (Math.abs(vehicle.getSpeed()) < 3360) {
                value = (vehicle.getSpeed() * 90) / 100;
                vehicle.setSpeed(vehicle.isOnTrack() ? Math.abs(value) : value, (vehicle.attributes & 1) == 0);
            }

            // The water branch returns before the reset below, so while in water params[20] is
            // changed only through updateAirSupply.
            vehicle.updateAirSupply();
            return;
        }

        // Outside water params[20] is reset to 20000 each tick; updateAirborne does the same.
        vehicle.params[20] = 20000;
    }

    public static void updateAirborne(Vehicle vehicle)
    {
        int state, waterIndex;
        GameObject nearest;

        // state keeps the animation from the start of the tick. The 180/181 guard and the
        // step-back logic later compare against it.
        state = vehicle.getAnimation();

        // Unlike the ground path, isCarrying is called here with true.
        if (vehicle.partner != null && !vehicle.partner.isCarrying(vehicle, true)) {
            vehicle.partner = null;
        }

        // While 180 plays, the actor hangs still. When it finishes, state 181 starts with a
        // downward speed of 4032.
        if (state == 180) {
            vehicle.velocityX = 0;
            vehicle.velocityY = 0;

            if (vehicle.animDone) {
                vehicle.setState(181, 0);
                vehicle.velocityY = 4032;
            }

            return;
        }

        // The splash object is created only on the tick the actor enters water, because bit 32768
        // is set just below and blocks repeats. Its Y comes from field 1 of the water rectangle,
        // shifted down 8 bits like posX.
        if ((waterIndex = GameUi.findWaterArea(vehicle)) >= 0 && (vehicle.flags & 32768) == 0) {
            GameObject.createObject(1073741824, 0, 165, vehicle.posX >> 8, GameCanvas.waterRects[waterIndex][1] >> 8, 30, 0);
        }

        if (waterIndex >= 0) {
            vehicle.flags |= 32768;
            vehicle.updateAirSupply();
        } else {
            // -32769 clears only bit 32768. Leaving water also resets params[20] to 20000.
            vehicle.flags &= -32769;
            vehicle.params[20] = 20000;
        }

        // Targets are taken only within 32768 units; their coordinates are kept in params[28] and
        // params[29] while bit 2048 drives movement.
        if ((vehicle.flags & 1024) != 0 && Vehicle.hasAbility(2) && GameUi.testFlag(16416, false) && vehicle.getAnimation() == 6) {
            nearest = vehicle.findNearestTarget(true, true);
            if (nearest != null && SpriteBehaviors.approxDistance(vehicle.posX - nearest.posX, vehicle.posY - nearest.posY) <= 32768) {
                vehicle.params[28] = nearest.posX;
                vehicle.params[29] = nearest.posY;
                vehicle.flags |= 2048;
                return;
            }
        }

        // Homing ends when moveTowards reports arrival, or when velocityY reaches 0, which also
        // sets state 9. The tick ends here while velocityY is still nonzero.
        if ((vehicle.flags & 2048) != 0) {
            if (vehicle.moveTowards(vehicle.params[28], vehicle.params[29], 7168)) {
                vehicle.flags &= -2049;
            }
            if (vehicle.velocityY == 0) {
                vehicle.setState(9, 14);
                vehicle.flags &= -2049;
            }

            if (vehicle.velocityY != 0) {
                return;
            }
        }

        // A successful grab consumes the tick.
        if (vehicle.tryGrab()) {
            return;
        }

        // Costs 20 from params[15] and freezes the actor in state 180.
        if (state != 180 && state != 181 && GameUi.testFlag(16416, true) && Vehicle.hasAbility(1) && vehicle.params[15] >= 20) {
            vehicle.params[15] -= 20;
            vehicle.setState(180, 128);
            vehicle.velocityX = 0;
            vehicle.velocityY = 0;
            return;
        }

        // Landing on a tile with bit 16 below. Example: if posY plus bounds[3] is 10000, then
        // (10256 / 4096) * 4096 - 256 = 7936, and subtracting bounds[3] puts the actor's foot edge
        // on that line.
        if (vehicle.velocityY == 0 && (vehicle.tileGrid[2][0] & 16) != 0) {
            vehicle.posY += vehicle.bounds[3];
            // Only a falling actor (mode 16) is switched back to mode 0 and passed through
            // handleLanding.
            if (vehicle.mode == 16) {
                vehicle.setMode(0, 0);
                vehicle.handleLanding();
                vehicle.velocityY = 0;
            }
            // snap to the 4096-unit grid
            vehicle.posY = (((vehicle.posY + 256) / 4096) * 4096) - 256;
            vehicle.posY -= vehicle.bounds[3];
            // Holding mask 2304 on landing goes straight into state 15.
            if (GameUi.testFlag(2304, true)) {
                vehicle.setState(15, 128);
            }
            return;
        }

        // While bit 512 is set and bits 64 and 128 do not block the current direction, holding the
        // params[5] input lowers velocityY by 280 per tick, or 196 in water, down to -5376.
        // Releasing it or having ability 4 clears 512.
        if (!((vehicle.flags & 64) != 0 && vehicle.velocityY <= 0) && !((vehicle.flags & 128) != 0 && vehicle.velocityY >= 0) && (vehicle.flags & 512) != 0) {
            if (!GameUi.testFlag(vehicle.params[5], true) || Vehicle.hasAbility(4)) {
                vehicle.flags &= -513;
            } else {
                // waterIndex is reused here as the per-tick lift. For example, a velocityY of
                // -5200 drops to -5480 and is clamped to -5376.
                waterIndex = 280;
                if ((vehicle.flags & 32768) != 0) {
                    waterIndex = 196;
                }
                vehicle.velocityY -= waterIndex;
                if (vehicle.velocityY < -5376) {
                    vehicle.velocityY = -5376;
                }
            }
        }

        if (vehicle.getAnimation() == 173) {
            vehicle.attributes |= 4096;
        }

        // Turning in the air happens on back, or on mask 2 when attributes bit 1 is clear or mask
        // 8 when it is set. State 6 never turns.
        if (vehicle.isBackKey(false)
                || ((vehicle.attributes & 1) == 0 && GameUi.testFlag(2, true))
                || ((vehicle.attributes & 1) != 0 && GameUi.testFlag(8, true))) {
            if (vehicle.getAnimation() != 6) {
                vehicle.flipDirection();
            }
        }

        // When a finished animation is a variant of a base action, it steps back one number. Below
        // that base's threshold it snaps to the base: an animation of 17 with base 2 becomes 16
        // and then 2, while 20 becomes 19 and stays. waterIndex is reused to hold the base.
        if (vehicle.animDone && (waterIndex = Vehicle.toBaseAction(state = vehicle.getAnimation())) != state) {
            state--;
            switch (waterIndex) {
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

        // The fall state is applied only while velocityY is at least 0 and none of these states or
        // flags apply. 448 is bits 64, 128 and 256.
        if (vehicle.velocityY < 0 || vehicle.getAnimation() == 6 || vehicle.getAnimation() == 4 || vehicle.getAnimation() == 9
                || (vehicle.flags & 448) != 0 || vehicle.getAnimation() == 181 || (vehicle.flags & 4) != 0) {
            return;
        }

        // States 239 and 240 fall with 46. Otherwise flag bits 1 or 32 select state 8, and all
        // other cases select 9, both with 14.
        if (vehicle.getAnimation() == 240 || vehicle.getAnimation() == 239) {
            vehicle.setState(9, 46);
        } else if ((vehicle.flags & 33) != 0) {
            vehicle.setState(8, 14);
        } else {
            vehicle.setState(9, 14);
        }

        // After the fall state is set, the actor is turned to face along velocityX. With bit 1
        // clear and velocityX negative it flips, and with bit 1 set and velocityX positive it
        // flips.
        vehicle.attributes |= 4096;
        if (((vehicle.attributes & 1) == 0 && vehicle.velocityX < 0) || ((vehicle.attributes & 1) != 0 && vehicle.velocityX > 0)) {
            vehicle.flipDirection();
        }
    }

    public static void dropToGround(Vehicle vehicle, int distance)
    {
        int savedState;

        // Does nothing for an actor in mode 0 or one on a track.
        if (vehicle.mode == 0 || vehicle.isOnTrack()) {
            return;
        }

        savedState = vehicle.getAnimation();

        // Lifts the actor by distance and forces a fall at velocityY 16384. Movement and state
        // then run in one loop until the fall mode ends or velocityY is no longer positive.
        vehicle.posY -= distance;
        vehicle.setMode(16, 0);
        vehicle.setState(9, 0);
        vehicle.velocityY = 16384;

        while (vehicle.mode == 16 && vehicle.velocityY > 0) {
            ActorMover.updateMovement(vehicle);
            vehicle.updateState();
        }

        // The animation from before the drop is restored with 0 once the loop ends.
        vehicle.setState(savedState, 0);
    }

    public static void resyncPosition(Vehicle vehicle)
    {
        int pathKey;

        // Packs pathIndex and pathSegment into one int; the comparison holds only while pathSegment
        // stays in 0 to 65535.
        pathKey = (vehicle.pathIndex << 16) + vehicle.pathSegment;
        // Moves along the path by the current pathSpeed.
        ActorMover.slideAlongPath(vehicle, vehicle.pathSpeed, 0);

        // If the move left pathIndex and pathSegment unchanged, the state is resolved again and the
        // draw flags are reset.
        if (pathKey == (vehicle.pathIndex << 16) + vehicle.pathSegment) {
            vehicle.setState(vehicle.toSlopeAction(vehicle.getAnimation()), 14);
            // attributes is replaced as a whole with GameObject.tmpRect[0], not masked, so every
            // attribute bit, including facing bit 1, comes from that value.
            vehicle.attributes = GameObject.tmpRect[0];
        }
    }

}

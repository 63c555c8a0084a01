public final class ActorMover extends GameObject {

/**
 * Moves an object by its velocity (vx, vy) in steps of at most 3840
 * units per axis, checking for collisions after each step.
 *
 * <p>Two code paths:
 * <ul>
 *   <li><b>Player</b> (objectType == 0x30000) — each step is validated with
 *       {@code tryMove()} on the player. Afterwards a scratch copy of the
 *       player is nudged back against any horizontal movement.</li>
 *   <li><b>Other objects</b> — objects on a path follow it through
 *       {@link #slideAlongPath}; the rest stop on {@code resolveTiles()}
 *       and carry a riding player with them.</li>
 * </ul>
 */
	public static void updateMovement(GameObject obj) {

		// moveGuard blocks re-entry while this object is being moved. Every exit below clears
		// it again, so any new return must also reset it, or the object never moves again.
		if (obj.moveGuard)
			return;
		else
			obj.moveGuard = true;
		if (obj.objectType == 0x30000) {
			/* Player-specific movement path */
			if (hero.isOnTrack()) {
				ActorController.resyncPosition(hero);
				obj.moveGuard = false;
				return;
			}
			if (hero.mode == 5
					|| (hero.mode == 16 && (hero.flags & 0x800) != 0)) {
				obj.moveGuard = false;
				return;
			}
		} else if (obj.pathIndex >= 0 && (obj.attributes & 2048) != 0) {
			slideAlongPath(obj, obj.pathSpeed, 0);
			obj.moveGuard = false;
			return;
		}

		// With bit value 4 set in collisionMask, the step loop still runs once without velocity, so
		// position and collision updates still happen.
		if (obj.velocityX == 0 && obj.velocityY == 0 && (obj.collisionMask & 4) == 0) {
			obj.moveGuard = false;
			return;
		}
		int stepX;
		int stepY;
		int remainingX = obj.velocityX;
		int remainingY = obj.velocityY;

		int maxSpeed = Math.abs(remainingX);
		if (maxSpeed < Math.abs(remainingY))
			maxSpeed = Math.abs(remainingY);

		// The move is split into stepCount + 1 steps of at most 3840 per axis. vx = 9000 gives
		// stepCount 2 and steps of 3840, 3840 and 1320; any speed under 3840 gives a single step.
		int stepCount = maxSpeed / 3840;
		int stepSizeX = 3840;
		int stepSizeY = 3840;
		int prevX = obj.posX;
		int prevY = obj.posY;
		int startX = prevX;
		int i;
		// For the player, catching a track segment ends the move before any step is taken. Otherwise
		// the low 16 bits of lastTile are set.
		if (obj.objectType == 0x30000) {
			if (hero.findNextTile()) {
				stepCount = -1;
				Vehicle.lastTile = -1;
			} else {
				Vehicle.lastTile |= 0xFFFF;
			}
			if (stepCount < 0) {
				obj.moveGuard = false;
				return;
			}
		}
		i = 0;
		while (i < stepCount + 1) {
			stepX = stepSizeX;
			if (remainingX < 0)
				stepX = -stepSizeX;
			if (Math.abs(remainingX) < Math.abs(stepX))
				stepX = remainingX;
			remainingX -= stepX;
			obj.posX += stepX;
			stepY = stepSizeY;
			if (remainingY < 0)
				stepY = -stepSizeY;
			if (Math.abs(remainingY) < Math.abs(stepY))
				stepY = remainingY;
			remainingY -= stepY;
			obj.posY += stepY;

			obj.updateTileGrid();
			if (obj.objectType == 0x30000) {
				/* Try to move the player */
				if (!hero.tryMove()) {
					break;
				}
			} else {
				/* Generic sprite collision */
				if ((obj.attributes & 2048) != 0) {
					if (obj.snapToPath()) {
						break;
					}
				}
				obj.resolveTiles();
				if ((obj.stateFlags & 1024) != 0) {
					if (hero.partner == obj) {
						/* Carry the riding player along */
						hero.posX += obj.posX - prevX;
						hero.posY += obj.posY - prevY;
					}
				}
			}
			// A collision check during the step may zero vx or vy. That axis then gets no
			// remaining distance and no step size, so later steps move only along the other axis.
			if (obj.velocityX == 0) {
				remainingX = 0;
				stepSizeX = 0;
			}
			if (obj.velocityY == 0) {
				remainingY = 0;
				stepSizeY = 0;
			}
			if (remainingX == 0 && remainingY == 0) {
				break;
			}
			// The previous position advances only after a completed step, so a rider is moved by
			// exactly this step's delta.
			prevX = obj.posX;
			prevY = obj.posY;
			i++;
		}
		if (obj.posX != startX) {
			if (obj.objectType == 0x30000) {
				scratch.copyPathState(obj);
				scratch.collisionMask = 33;
				scratch.velocityX = scratch.posX - startX;
				int push = 256;
				if (push > Math.abs(scratch.velocityX))
					push = Math.abs(scratch.velocityX);
				// The copy is pulled back against its own movement by at most 256. A copy that
				// moved 600 goes back 256; one that moved 100 goes back 100.
				int nudge = -SpriteBehaviors.sign(scratch.velocityX) * push;
				scratch.posX += nudge;
				int probeX = scratch.posX;
				scratch.velocityY = 0;
				scratch.pathIndex = -1;
				scratch.updateTileGrid();
				scratch.resolveTiles();
				// If updateTileGrid or resolveTiles moved the copy off the nudged position, the
				// player takes the copy's new x.
				if (probeX != scratch.posX) {
					obj.posX = scratch.posX;
				}
			}
		}
		obj.moveGuard = false;
	}

/**
 * Moves an object along its path by the given distance in small steps.
 *
 * <p>When a step reaches a blocking point of the path, the object
 * switches to the next path segment and continues recursively with
 * the remaining distance. Returns {@code mode} when the path ended and
 * the object's direction was reset through bits 2 and 4 of
 * {@code mode}, otherwise 0.
 */
	public static int slideAlongPath(GameObject obj, int step, int mode) {
		int startOriginX = obj.anchorX;
		int startOriginY = obj.anchorY;
		int startX = obj.posX;
		int startY = obj.posY;
		int result = 0;
		// A non-positive step or a negative pathIndex moves nothing and returns 0. This is also
		// what ends the recursion.
		if (step > 0 && obj.pathIndex >= 0) {
			computePathPoint(obj.anchorX, obj.anchorY, step, obj.pathIndex,
					obj.pathSegment, obj.forward);
			int remainingX = tmpRect[0] - obj.anchorX;
			int remainingY = tmpRect[1] - obj.anchorY;
			obj.velocityX = remainingX;
			obj.velocityY = remainingY;
			int velX = obj.velocityX;
			int velY = obj.velocityY;

			// Distance is in whole units (value >> 8). Above 64, 32 or 16 units the slide is split
			// into 32nds, sixteenths or eighths, otherwise into halves; remainingX 5120 is 20
			// units, giving sub-steps of 640.
			int divisor = 2;
			int distance = Math.max(Math.abs(remainingX), Math.abs(remainingY)) >> 8;
			if (distance > 64) {
				divisor = 32;
			} else if (distance > 32) {
				divisor = 16;
			} else if (distance > 16) {
				divisor = 8;
			}
			int stepX = Math.abs(remainingX / divisor);
			int stepY = Math.abs(remainingY / divisor);
			// An axis whose sub-step truncates to 0, such as remainingX 1 divided by 2, is
			// dropped. With both axes dropped nothing moves and 0 is returned.
			if (stepX == 0)
				remainingX = 0;
			if (stepY == 0)
				remainingY = 0;
			if (stepX == 0 && stepY == 0) {
				return 0;
			}
			while (remainingX != 0 || remainingY != 0) {
				int moveX = stepX;
				if (remainingX < 0)
					moveX = -stepX;
				if (Math.abs(remainingX) < Math.abs(moveX))
					moveX = remainingX;
				remainingX -= moveX;
				obj.posX += moveX;
				obj.anchorX += moveX;
				int moveY = stepY;
				if (remainingY < 0)
					moveY = -stepY;
				if (Math.abs(remainingY) < Math.abs(moveY))
					moveY = remainingY;
				remainingY -= moveY;
				obj.posY += moveY;
				obj.anchorY += moveY;
				if (advancePathNode(obj.anchorX, obj.anchorY,
						obj.pathIndex, obj.pathSegment, obj.forward, (mode & 1) != 0)) {
					if (obj.objectType != 0x30000
							|| (!hero.isOnRoughTile() && !hero.isNextTileRough())) {
						obj.pathSpeed = computeJointSpeed(obj.pathIndex, obj.pathSegment,
								obj.pathSpeed, obj.forward);
					}
					if (obj.pathSpeed < 0)
						obj.pathSpeed = -obj.pathSpeed;
					// The short cast keeps only the low 16 bits of tmpRect[0].
					obj.pathSegment = (short) tmpRect[0];
					if (obj.objectType == 0x30000) {
						// With the sign bit of mode set, the player keeps its mode here and also
						// skips tryMove below.
						if ((obj.mode & 0x80000000) == 0) {
							if ((SpriteBehaviors.getPathFlags(obj.pathIndex) & 0xF) == 1
									&& (SpriteBehaviors.getSegmentFlags(obj.pathIndex, obj.pathSegment) & 0x1000) == 0) {
								hero.setMode(2, obj.flags);
							} else {
								hero.setMode(1, obj.flags);
							}
						}
						hero.updateSlopePull();
						obj.setState(hero.toSlopeAction(obj.getAnimation()), 14);
						obj.attributes = tmpRect[0];
					}
					obj.anchorX = tmpRect[1];
					obj.anchorY = tmpRect[2];
					obj.posX = obj.anchorX;
					obj.posY = obj.anchorY;

					// The distance left for the next segment is the requested step minus what this
					// segment covered, plus slopePull. The recursive call returns 0 at once when
					// this is not positive.
					int remaining = step - SpriteBehaviors.approxDistance(startOriginX - obj.anchorX, startOriginY
							- obj.anchorY) + obj.slopePull;
					if ((obj.stateFlags & 1024) != 0) {
						if (hero.partner == obj) {
							hero.posX += obj.posX - startX;
							hero.posY += obj.posY - startY;
						}
					}
					remaining = slideAlongPath(obj, remaining, mode);
					// clearPathIndex(2) runs after the recursive call returns, so it takes
					// precedence over any stop the inner segment set.
					obj.clearPathIndex(2);
					return remaining;
				}
				// bounds[3] is lowered by 512 only for this position update and restored straight
				// after, so the two changes must stay paired.
				if ((obj.collisionMask & 0x3) != 0) {
					obj.bounds[3] -= 512;
					obj.updateTileGrid();
					obj.bounds[3] += 512;
					if (obj.objectType == 0x30000) {
						hero.resolveTiles();
					}
				}
				// vx and vy were set to this slide's totals above. If a call during the step
				// changed them, the step is undone and the slide ends with pathSpeed cleared.
				if (velX != obj.velocityX || velY != obj.velocityY) {
					obj.posX -= moveX;
					obj.anchorX -= moveX;
					obj.posY -= moveY;
					obj.anchorY -= moveY;
					obj.pathSpeed = 0;
					break;
				}
				if (obj.objectType == 0x30000
						&& (obj.mode & 0x80000000) == 0) {
					if (!hero.tryMove()) {
						break;
					}
				} else if (!SpriteBehaviors.isInSegmentBox(obj.anchorX,
						obj.anchorY, obj.pathIndex, obj.pathSegment)) {
					// Mode bits 2 and 4 both reset the direction at the path end, and mode is
					// returned. With bit 4 the previous flip is kept.
					if ((mode & 6) != 0) {
						boolean wasFlipped = obj.forward;
						obj.attachToPath(obj.pathIndex);
						obj.posX = obj.anchorX;
						obj.posY = obj.anchorY;
						if ((mode & 4) != 0)
							obj.forward = wasFlipped;
						result = mode;
					} else {
						obj.clearPathIndex(1);
					}
					break;
				}
			}
			if ((obj.stateFlags & 1024) != 0) {
				if (hero.partner == obj) {
					hero.posX += obj.posX - startX;
					hero.posY += obj.posY - startY;
				}
			}
			return result;
		}
		return 0;
	}

/**
 * Updates the camera bounds from the object's position.
 *
 * <p>The bit mask in {@code params[2]} selects which of the left,
 * top, right and bottom bounds are set; the right and bottom bounds
 * add the object's size from {@code params[0]}/{@code params[1]}
 * minus the view size ({@code clipW}/{@code clipH}).
 */
	public static void applyCameraLimits(GameObject obj) {
		// Positions are in 1/256 units, so >> 8 gives whole units; x = 25600 sets a bound of 100.
		int mask = obj.params[2];
		if ((mask & 1) != 0)
			GameCanvas.camMinX = obj.posX >> 8;
		if ((mask & 4) != 0) {
			GameCanvas.camMaxX = (obj.posX >> 8) + obj.params[0]
					- GameCanvas.clipW;
		}
		if ((mask & 2) != 0)
			GameCanvas.camMinY = obj.posY >> 8;
		if ((mask & 8) != 0) {
			GameCanvas.camMaxY = (obj.posY >> 8) + obj.params[1]
					- GameCanvas.clipH;
		}
	}

/**
 * Moves an object along a jump arc.
 *
 * <p>Each call moves the object by its velocity and reduces vy by
 * 512. The animation frame follows the direction of travel; the
 * object changes state when it starts falling with {@code params[4]}
 * set, or when vy reaches a magnitude of 5632 with {@code params[4]}
 * clear.
 */
	static void applyGravity(GameObject obj) {
		// y is reduced by vy, so a positive vy moves the object up.
		obj.posY -= obj.velocityY;
		obj.posX += obj.velocityX;
		obj.velocityY -= 512;
		if (obj.velocityY < 0 && obj.params[4] == 1) {
			obj.setState(4, 0);
			obj.mode = 4;
			return;
		}
		// The comparison is exact. A vy starting at 5632 reaches -5632 after 22 calls; vy matches
		// only if it differs from ±5632 by a multiple of 512.
		if (Math.abs(obj.velocityY) == 5632 && obj.params[4] == 0) {
			obj.setState(0, 0);
			obj.mode = 1;
			return;
		}
		if (obj.params[4] == 1) {
			obj.setState(3, 6);
			return;
		}
		if (obj.velocityY > 0) {
			obj.setState(1, 4);
			return;
		}
		if (obj.velocityY < 0) {
			obj.setState(2, 4);
			return;
		}
	}

/**
 * Handles the entry actions of the boss sequence states.
 *
 * <p>Dispatches on the object's current state, positions the object
 * and its partner, and selects the next state for the sequence.
 */
	public static void enterFinalBossState(GameObject obj) {
		switch (obj.mode) {
			case 1:
				obj.setState((obj.params[1] > 1) ? 30 : 48, 0);
				obj.velocityY = 0;
				obj.velocityX = 0;
				obj.params[2] = 0;
				obj.posY = 35840;
				obj.posX = (obj.params[21] + obj.params[22]) / 2;
				marker.mode = 1;
				marker.params[1] = -1;
				obj.params[23] = 1;
				break;
			case 2:
				obj.params[23] = 1;
				break;
			case 19:
				obj.setState(23, 0);
				obj.velocityX = 1024;
				obj.posY = 47513;
				obj.velocityY = 0;
				marker.posX = 38400;
				marker.posY = 34816;
				marker.params[1] = 2;
				marker.setState(15, 0);
				marker.velocityX = 2560;
				marker.velocityY = 0;
				break;
			case 20:
				obj.params[23] = 2;
				obj.setState((obj.params[1] > 1) ? 7 : 45, 128);
				obj.posY = 35840;
				obj.posX = (obj.params[21] + obj.params[22]) / 2;
				break;
			case 27:
				if (obj.params[25] == 0 && obj.params[1] == 1) {
					obj.mode = 28;
					obj.params[24] = GameCanvas.camX << 8;
					GameCanvas.removeObject(GameCanvas.heldObject);
					obj.setState(3, 0);
					marker.mode = 1;
					marker.params[1] = -1;
					// Both escorts are removed and the array is dropped, so this runs once. The
					// params[25] = 1 below keeps this branch from repeating.
					if (GameObject.items != null) {
						for (int i = 0; i < 2; i++) {
							GameObject.items[i].mode = 2;
							GameCanvas.removeObject(GameObject.items[i]);
						}
						GameObject.items = null;
					}
					// The mask 0xFFFFFE7E clears bit values 1, 128 and 256, the same bits that 385
					// sets in updateBossAi.
					obj.stateFlags &= 0xFFFFFE7E;
					obj.params[25] = 1;
					obj.params[26] = 0;
					break;
				}
				if (obj.params[23] == 1) {
					obj.mode = 13;
					obj.params[10] = 20;
					if ((obj.attributes & 1) != 0) {
						obj.attributes ^= 1;
					}
				} else if (obj.params[23] == 2) {
					obj.mode = 13;
					obj.params[10] = 1;
					if ((obj.attributes & 1) != 0) {
						obj.attributes ^= 1;
					}
				} else if ((obj.attributes & 1) != 0) {
					obj.attributes ^= 1;
				}
				break;
		}
	}

	/**
	 * Bit 0 of attributes clear means facing right. Unflipped, modes 1 and 3 allow a turn only when
	 * facing left, and modes 2 and 4 only when facing right; flipped swaps the two. Other modes
	 * return facingRight.
	 */
	public static boolean isTurnAllowed(GameObject obj,
			int path, int segment) {
		int collisionMode = SpriteBehaviors.getCollisionMode(path, segment);
		boolean facingRight = (obj.attributes & 0x1) == 0;
		switch (collisionMode) {
			case 1:
			case 3:
				if (obj.forward)
					return facingRight;
				if (!facingRight)
					return true;
				return false;
			case 2:
			case 4:
				if (obj.forward) {
					if (!facingRight)
						return true;
					return false;
				}
				return facingRight;
			case 0:
			default:
				return facingRight;
		}
	}

/**
 * Applies the effect of a collected item.
 *
 * <p>The item kind in {@code params[1]} selects the frame, the spawned
 * effect and the player counters that are raised (each with its cap);
 * some kinds also switch sounds. Afterwards the item goes to state 4.
 */
	static void applyPickup(GameObject obj) {
		switch (obj.params[1]) {
			case 1:
				obj.setState(9, 0);
				// A negative counter is reset to 0 before the pickup is added, then held at 999.
				// params[15] is held at 100.
				if (hero.params[13] < 0)
					hero.params[13] = 0;
				if (obj.objectId == 29999) {
					hero.params[13] += Vehicle.dropItemCount;
				} else if (obj.objectId == 29998) {
					hero.params[13] += 5;
				} else {
					hero.params[13] += 1;
				}
				if (hero.params[13] > 999)
					hero.params[13] = 999;
				hero.params[15] += 1;
				if (hero.params[15] > 100)
					hero.params[15] = 100;
				break;
			case 2:
				obj.setState(4, 0);
				spawnPopup((short) 5);
				hero.params[15] += 30;
				if (hero.params[15] > 100)
					hero.params[15] = 100;
				break;
			case 4:
				obj.setState(1, 0);
				spawnPopup((short) 2);
				if (hero.params[13] < 0)
					hero.params[13] = 0;
				hero.params[13] += 5;
				if (hero.params[13] > 999)
					hero.params[13] = 999;
				hero.params[15] += 5;
				if (hero.params[15] > 100)
					hero.params[15] = 100;
				break;
			case 8:
				obj.setState(11, 0);
				spawnPopup((short) 12);
				hero.params[25] = 200;
				// Channel 0 is stopped before the new sound starts on it.
				GameLogic.stopSound(0);
				GameUi.stopChannel(0);
				GameLogic.playMusic(0, -1, false);
				break;
			case 16:
				obj.setState(7, 0);
				spawnPopup((short) 16);
				hero.params[24] = 1;
				GameLogic.playMusic(1, -1, false);
				break;
			case 32:
				obj.setState(14, 0);
				spawnPopup((short) 15);
				GameLogic.stopSound(0);
				GameUi.stopChannel(0);
				GameLogic.playMusic(0, -1, false);
				hero.params[14] += 1;
				if (hero.params[14] > 99)
					hero.params[14] = 99;
				break;
		}
		obj.mode = 4;
	}

/**
 * Per-frame update of the boss sequence states 20 to 34.
 *
 * <p>Drives the boss object and its partner through their movement
 * and animation phases and hands control back through state 13.
 */
	public static void updateBossAi(GameObject obj) {
		int damgFwd, damgBack; /* frame indices based on boss version */
		damgFwd = obj.params[1] > 1 ? 7 : 45;
		damgBack = obj.params[1] > 1 ? 8 : 46;

		switch (obj.mode) {
			case 20:
				// x is held at the midpoint of params[21] and params[22].
				obj.posX = (obj.params[21] + obj.params[22]) / 2;
				if (obj.getAnimation() == damgFwd && obj.animDone) {
					obj.mode = 21;
					// params[7] is kept in whole units and moves 12 per frame in the next states.
					obj.params[7] = obj.posX >> 8;
					obj.params[8] = 107;
				}
				break;
			case 21:
				obj.posX = (obj.params[21] + obj.params[22]) / 2;
				if (obj.getAnimation() != damgBack) {
					obj.params[7] -= 12;
					if (obj.params[7] < (GameCanvas.viewBounds[0] >> 8) - 30) {
						obj.setState(damgBack, 128);
					}
				}
				if (obj.getAnimation() == damgBack && obj.animDone) {
					obj.mode = 22;
					obj.params[7] = (obj.params[25] == 0)
							? (obj.posX >> 8) - 27 : (obj.posX >> 8) + 27;
					obj.params[8] = 116;
				}
				break;
			case 22:
				obj.posX = (obj.params[21] + obj.params[22]) / 2;
				if (obj.params[25] == 0) {
					obj.params[7] -= 12;
				} else {
					obj.params[7] += 12;
				}
				if (obj.params[7] < (GameCanvas.viewBounds[0] >> 8) - 30
						|| obj.params[7] > (GameCanvas.viewBounds[2] >> 8) + 30) {
					obj.mode = 23;
					obj.setState(10, 0);
					obj.posX = GameCanvas.viewBounds[0] - 7680;
					obj.posY = (obj.params[1] > 1) ? 29696 : 25600;
					obj.velocityX = 3481;
					obj.params[9] = 0;
					obj.velocityY = 0;
					marker.params[1] = 3;
					int partnerFrame = obj.params[1] > 3 ? 15 : 37;
					if (obj.params[1] <= 1)
						partnerFrame = 38;
					marker.setState(partnerFrame, 0);
					marker.posX = GameCanvas.viewBounds[0] - 30720;
					marker.posY = (obj.params[1] > 1) ? 30720 : 30720;
					marker.velocityX = 1280;
					marker.velocityY = 0;
				}
				break;
			case 23:
				// params[9] counts 40 homing frames before the drop.
				if (obj.params[9] < 40) {
					obj.posY += obj.velocityY;
					obj.posX += obj.velocityX;
					if (obj.posX >= 753920)
						obj.posX = 753920;
					/* Adjust direction toward player */
					int dx = hero.posX - obj.posX;
					int dy = hero.posY - obj.posY;
					if (dx > 0 && (obj.attributes & 1) != 0
							|| dx < 0 && (obj.attributes & 1) == 0) {
						obj.attributes ^= 1;
					}
					// vx aims at the player with speed 3481 scaled by the x share of the distance;
					// approxDistance 5000 with dx 3000 gives vx 2088.
					obj.velocityX = 3481 * dx
							/ SpriteBehaviors.approxDistance(dx, dy);
					obj.params[9]++;
				} else {
					obj.setState(36, 128);
					if (obj.getAnimation() == 36 && obj.animDone) {
						obj.params[9] = 0;
						obj.mode = 24;
						obj.velocityX = 0;
						obj.velocityY = 3481;
						// Bit values 1, 128 and 256 are set for the drop and cleared again when it
						// ends.
						obj.stateFlags |= 385;
					}
				}
				break;
			case 24:
				obj.posY += obj.velocityY;
				obj.posX += obj.velocityX;
				if (SpriteBehaviors.overlapsMoving(obj, hero)) {
					hero.onInteract(obj, 0);
				}
				obj.updateTileGrid();
				// resolveTiles returning true ends the drop.
				if (obj.resolveTiles()) {
					obj.mode = 25;
					obj.setState(11, 128);
					obj.velocityX = 0;
					obj.velocityY = 0;
					GameLogic.startShake(3, 3, 3);
					GameLogic.playMusic(1, -1, false);
					/* Adjust the partner's horizontal speed */
					if (obj.params[1] > 1) {
						if (marker.posX < obj.posX - 17920) {
							marker.velocityX = 512 * (obj.posX - 17920 - marker.posX)
									/ ((obj.params[1] > 1) ? 29696 : 25600 - marker.posY);
						} else if (marker.posX > obj.posX + 17920) {
							marker.velocityX = 512 * (marker.posX - (obj.posX + 17920))
									/ ((obj.params[1] > 1) ? 29696 : 25600 - marker.posY);
						} else {
							marker.velocityX = 0;
						}
					}
				}
				break;
			case 25:
				if (obj.getAnimation() == 11 && obj.animDone) {
					GameObject.spawnPair();
					obj.setState(12, 128);
				}
				if (obj.getAnimation() == 12 && obj.animDone) {
					obj.mode = 26;
					obj.setState(10, 0);
					obj.velocityX = 0;
					obj.velocityY = -2048;
					int partnerFrame = obj.params[1] > 3 ? 15 : 37;
					if (obj.params[1] <= 1)
						partnerFrame = 38;
					marker.setState(partnerFrame, 0);
					marker.velocityX = 2560;
					marker.velocityY = 0;
					obj.stateFlags &= 0xFFFFFE7E;
					hero.partner = null;
				}
				break;
			case 26:
				if (obj.params[1] != 1 || obj.params[25] != 0) {
					obj.posX += obj.velocityX;
					obj.posY += obj.velocityY;
				}
				marker.posX += marker.velocityX;
				marker.posY += marker.velocityY;
				if (obj.posY <= 12800) {
					obj.velocityX = 2560;
					obj.velocityY = 0;
				}
				/* Check if off screen - transition to next phase */
				boolean onScreen;
				// In this variant the boss stays still, and the phase ends when the partner leaves
				// the screen.
				if (obj.params[1] == 1 && obj.params[25] == 0) {
					onScreen = SpriteBehaviors.overlapsRect(marker, GameCanvas.viewBounds);
				} else {
					onScreen = SpriteBehaviors.overlapsRect(obj, GameCanvas.viewBounds);
				}
				if (!onScreen) {
					obj.mode = 13;
					obj.params[10] = 27;
					obj.setState(35, 0);
					obj.posY = 37376;
					obj.posX = (obj.params[21] + obj.params[22]) / 2;
					if ((obj.attributes & 1) != 0) {
						obj.attributes ^= 1;
					}
				}
				break;
			case 32:
				obj.posX += obj.velocityX;
				obj.posY += obj.velocityY;
				if (SpriteBehaviors.overlapsMoving(obj, marker)
						&& marker.getAnimation() == 38) {
					marker.setState(56, 128);
					createObject(1073741824, 7, 5, obj.posX >> 8,
							obj.posY >> 8, obj.drawOrder + 1,
							0);
				}
				if (marker.getAnimation() == 56 && marker.animDone) {
					marker.setState(50, 0);
				}
				if (obj.velocityY == 0) {
					if (obj.getAnimation() == 12 && obj.animDone) {
						obj.mode = 33;
						obj.setState(10, 0);
						obj.velocityY = 2048;
						obj.velocityX = 0;
						marker.setState(38, 0);
						marker.velocityY = 0;
						marker.velocityX = 2560;
					} else if (SpriteBehaviors.overlapsMoving(obj, hero)
							&& hero.getAnimation() == 6) {
						obj.setState(36, 128);
						createObject(1073741824, 7, 5, obj.posX >> 8,
								obj.posY >> 8, obj.drawOrder + 1,
								0);
					}
					if (obj.getAnimation() == 36 && obj.animDone) {
						obj.mode = 34;
						obj.setState(10, 0);
						obj.velocityX = 0;
						obj.velocityY = 0;
					}
				}
				break;
			case 33:
				obj.posX += obj.velocityX;
				obj.posY += obj.velocityY;
				marker.posX += marker.velocityX;
				marker.posY += marker.velocityY;
				if (obj.posY >= 12800) {
					obj.velocityX = 2560;
					obj.velocityY = 0;
				}
				if (!SpriteBehaviors.overlapsRect(obj, GameCanvas.viewBounds)) {
					obj.mode = 13;
					obj.params[10] = 27;
					obj.setState(35, 0);
					obj.posY = 37376;
					obj.posX = (obj.params[21] + obj.params[22]) / 2;
					if ((obj.attributes & 1) != 0) {
						obj.attributes ^= 1;
					}
				}
				break;
			case 34:
			{
				obj.posX += obj.velocityX;
				obj.posY += obj.velocityY;
				// vy grows by 1024 each frame until resolveTiles reports contact.
				obj.velocityY += 1024;
				if (SpriteBehaviors.overlapsMoving(obj, marker)) {
					marker.mode = 5;
					marker.setState(57, 128);
					createObject(49, 21, 0, marker.posX >> 8,
							marker.posY >> 8, 30, 0);
				}
				obj.updateTileGrid();
				if (obj.resolveTiles()) {
					obj.velocityX = 0;
					obj.velocityY = 0;
				}
				break;
			}
		}
	}
}

public final class ActorMover extends GameObject {

/**
 * Moves an object by its velocity (vx, vy) in steps of at most 3840
 * units per axis, checking for collisions after each step.
 *
 * <p>Two code paths:
 * <ul>
 *   <li><b>Player</b> (kind == 0x30000) — each step is validated with
 *       {@code tryMove()} on the player. Afterwards the carrier object
 *       is nudged along with any horizontal movement.</li>
 *   <li><b>Other objects</b> — objects on a path follow it through
 *       {@link #slideAlongPath}; the rest stop on {@code hitsObstacle()}
 *       and carry a riding player with them.</li>
 * </ul>
 */
	public static void updateMovement(GameObject obj) {

		// The busy flag blocks re-entry while this object is being moved. Every exit below clears
		// it again, so any new return must also reset it, or the object never moves again.
		if (obj.busy)
			return;
		else
			obj.busy = true;
		if (obj.kind == 0x30000) {
			/* Player-specific movement path */
			if (player.isMoving()) {
				ActorController.resyncPosition(player);
				obj.busy = false;
				return;
			}
			if (player.state == 5
					|| (player.state == 16 && (player.mode & 0x800) != 0)) {
				obj.busy = false;
				return;
			}
		} else if (obj.frame >= 0 && (obj.flags & 2048) != 0) {
			slideAlongPath(obj, obj.heading, 0);
			obj.busy = false;
			return;
		}

		// With bit value 4 set in moveFlags, the step loop still runs once without velocity, so
		// position and collision updates still happen.
		if (obj.vx == 0 && obj.vy == 0 && (obj.moveFlags & 4) == 0) {
			obj.busy = false;
			return;
		}
		int stepX = 0;
		int stepY = 0;
		int remainingX = obj.vx;
		int remainingY = obj.vy;

		int maxSpeed = Math.abs(remainingX);
		if (maxSpeed < Math.abs(remainingY))
			maxSpeed = Math.abs(remainingY);

		// The move is split into stepCount + 1 steps of at most 3840 per axis. vx = 9000 gives
		// stepCount 2 and steps of 3840, 3840 and 1320; any speed under 3840 gives a single step.
		int stepCount = maxSpeed / 3840;
		int stepSizeX = 3840;
		int stepSizeY = 3840;
		int prevX = obj.x;
		int prevY = obj.y;
		int startX = prevX;
		int i;
		// For the player, a movement lock ends the move before any step is taken. Otherwise the
		// low 16 bits of lastTile are set.
		if (obj.kind == 0x30000) {
			if (player.isMovementLocked()) {
				stepCount = -1;
				GameState.lastTile = -1;
			} else {
				GameState.lastTile |= 0xFFFF;
			}
			if (stepCount < 0) {
				obj.busy = false;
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
			obj.x += stepX;
			stepY = stepSizeY;
			if (remainingY < 0)
				stepY = -stepSizeY;
			if (Math.abs(remainingY) < Math.abs(stepY))
				stepY = remainingY;
			remainingY -= stepY;
			obj.y += stepY;

			obj.updatePosition();
			if (obj.kind == 0x30000) {
				/* Try to move the player */
				if (!player.tryMove()) {
					break;
				}
			} else {
				/* Generic sprite collision */
				if ((obj.flags & 2048) != 0) {
					if (obj.hitsObstacle()) {
						break;
					}
				}
				obj.updateLinks();
				if ((obj.linkFlags & 1024) != 0) {
					if (player.rider == obj) {
						/* Carry the riding player along */
						player.x += obj.x - prevX;
						player.y += obj.y - prevY;
					}
				}
			}
			// A collision check during the step may zero vx or vy. That axis then gets no
			// remaining distance and no step size, so later steps move only along the other axis.
			if (obj.vx == 0) {
				remainingX = 0;
				stepSizeX = 0;
			}
			if (obj.vy == 0) {
				remainingY = 0;
				stepSizeY = 0;
			}
			if (remainingX == 0 && remainingY == 0) {
				break;
			}
			// The previous position advances only after a completed step, so a rider is moved by
			// exactly this step's delta.
			prevX = obj.x;
			prevY = obj.y;
			i++;
		}
		if (obj.x != startX) {
			if (obj.kind == 0x30000) {
				carrier.stopMoving(obj);
				carrier.moveFlags = 33;
				carrier.vx = carrier.x - startX;
				int push = 256;
				if (push > Math.abs(carrier.vx))
					push = Math.abs(carrier.vx);
				// The carrier is pulled back against its own movement by at most 256. A carrier
				// that moved 600 goes back 256; one that moved 100 goes back 100.
				int nudge = -SpriteBehaviors.sign(carrier.vx) * push;
				carrier.x += nudge;
				int carrierX = carrier.x;
				carrier.vy = 0;
				carrier.frame = -1;
				carrier.updatePosition();
				carrier.updateLinks();
				// If updatePosition or updateLinks moved the carrier off the nudged position, the
				// player takes the carrier's new x.
				if (carrierX != carrier.x) {
					obj.x = carrier.x;
				}
			}
		}
		obj.busy = false;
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
		int startOriginX = obj.originX;
		int startOriginY = obj.originY;
		int startX = obj.x;
		int startY = obj.y;
		int result = 0;
		// A non-positive step or a negative frame moves nothing and returns 0. This is also what
		// ends the recursion.
		if (step > 0 && obj.frame >= 0) {
			traceRoute(obj.originX, obj.originY, step, obj.frame,
					obj.slot, obj.flipped);
			int remainingX = trace[0] - obj.originX;
			int remainingY = trace[1] - obj.originY;
			obj.vx = remainingX;
			obj.vy = remainingY;
			int velX = obj.vx;
			int velY = obj.vy;

			// Distance is in whole units (value >> 8). Above 16 units the slide is split into
			// eighths, otherwise into halves; remainingX 5120 is 20 units, giving sub-steps of
			// 640.
			int divisor = 2;
			int distance = Math.max(Math.abs(remainingX), Math.abs(remainingY)) >> 8;
			if (distance > 16) {
				divisor = 8;
			} else if (distance > 32) {
				divisor = 16;
			} else if (distance > 64) {
				divisor = 32;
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
				obj.x += moveX;
				obj.originX += moveX;
				int moveY = stepY;
				if (remainingY < 0)
					moveY = -stepY;
				if (Math.abs(remainingY) < Math.abs(moveY))
					moveY = remainingY;
				remainingY -= moveY;
				obj.y += moveY;
				obj.originY += moveY;
				if (isBlocked(obj.originX, obj.originY,
						obj.frame, obj.slot, obj.flipped, (mode & 1) != 0)) {
					if (obj.kind != 0x30000
							|| (!player.isOnRoughTile() && !player.isNextTileRough())) {
						obj.heading = turnToward(obj.frame, obj.slot,
								obj.heading, obj.flipped);
					}
					if (obj.heading < 0)
						obj.heading = -obj.heading;
					// The short cast keeps only the low 16 bits of trace[0].
					obj.slot = (short) trace[0];
					if (obj.kind == 0x30000) {
						// With the sign bit of state set, the player keeps its state here and also
						// skips tryMove below.
						if ((obj.state & 0x80000000) == 0) {
							if ((SpriteBehaviors.getFrameFlags(obj.frame) & 0xF) == 1
									&& (SpriteBehaviors.getFrameSlot(obj.frame, obj.slot) & 0x1000) == 0) {
								player.setState(2, obj.mode);
							} else {
								player.setState(1, obj.mode);
							}
						}
						player.computeSteer();
						obj.setFrame(player.remapType(obj.getFrame()), 14);
						obj.flags = trace[0];
					}
					obj.originX = trace[1];
					obj.originY = trace[2];
					obj.x = obj.originX;
					obj.y = obj.originY;

					// The distance left for the next segment is the requested step minus what this
					// segment covered, plus headingBias. The recursive call returns 0 at once when
					// this is not positive.
					int remaining = SpriteBehaviors.approxDistance(startOriginX - obj.originX, startOriginY
							- obj.originY);
					remaining = step - remaining;
					remaining += obj.headingBias;
					if ((obj.linkFlags & 1024) != 0) {
						if (player.rider == obj) {
							player.x += obj.x - startX;
							player.y += obj.y - startY;
						}
					}
					remaining = slideAlongPath(obj, remaining, mode);
					// setStop(2) runs after the recursive call returns, so it takes precedence
					// over any stop the inner segment set.
					obj.setStop(2);
					return remaining;
				}
				// offsets[3] is lowered by 512 only for this position update and restored straight
				// after, so the two changes must stay paired.
				if ((obj.moveFlags & 0x3) != 0) {
					obj.offsets[3] -= 512;
					obj.updatePosition();
					obj.offsets[3] += 512;
					if (obj.kind == 0x30000) {
						player.checkGround();
					}
				}
				// vx and vy were set to this slide's totals above. If a call during the step
				// changed them, the step is undone and the slide ends with heading cleared.
				if (velX != obj.vx || velY != obj.vy) {
					obj.x -= moveX;
					obj.originX -= moveX;
					obj.y -= moveY;
					obj.originY -= moveY;
					obj.heading = 0;
					break;
				}
				if (obj.kind == 0x30000
						&& (obj.state & 0x80000000) == 0) {
					if (!player.tryMove()) {
						break;
					}
				} else if (!SpriteBehaviors.isFrameCollision(obj.originX,
						obj.originY, obj.frame, obj.slot)) {
					// Mode bits 2 and 4 both reset the direction at the path end, and mode is
					// returned. With bit 4 the previous flip is kept.
					if ((mode & 6) != 0) {
						boolean wasFlipped = obj.flipped;
						obj.setDirection(obj.frame);
						obj.x = obj.originX;
						obj.y = obj.originY;
						if ((mode & 4) != 0)
							obj.flipped = wasFlipped;
						result = mode;
					} else {
						obj.setStop(1);
					}
					break;
				}
			}
			if ((obj.linkFlags & 1024) != 0) {
				if (player.rider == obj) {
					player.x += obj.x - startX;
					player.y += obj.y - startY;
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
 * minus the HUD offsets.
 */
	public static void syncHudPosition(GameObject obj) {
		// Positions are in 1/256 units, so >> 8 gives whole units; x = 25600 sets a bound of 100.
		int mask = obj.params[2];
		if ((mask & 1) != 0)
			GameCanvas.camLeft = obj.x >> 8;
		if ((mask & 4) != 0) {
			GameCanvas.camRight = (obj.x >> 8) + obj.params[0]
					- GameCanvas.hudOffsetX;
		}
		if ((mask & 2) != 0)
			GameCanvas.camTop = obj.y >> 8;
		if ((mask & 8) != 0) {
			GameCanvas.camBottom = (obj.y >> 8) + obj.params[1]
					- GameCanvas.hudOffsetY;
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
		obj.y -= obj.vy;
		obj.x += obj.vx;
		obj.vy -= 512;
		if (obj.vy < 0 && obj.params[4] == 1) {
			obj.setFrame(4, 0);
			obj.state = 4;
			return;
		}
		// The comparison is exact. A vy starting at 5632 reaches -5632 after 22 calls; vy matches
		// only if it differs from ±5632 by a multiple of 512.
		if (Math.abs(obj.vy) == 5632 && obj.params[4] == 0) {
			obj.setFrame(0, 0);
			obj.state = 1;
			return;
		}
		if (obj.params[4] == 1) {
			obj.setFrame(3, 6);
			return;
		}
		if (obj.vy > 0) {
			obj.setFrame(1, 4);
			return;
		}
		if (obj.vy < 0) {
			obj.setFrame(2, 4);
			return;
		}
	}

/**
 * Handles the entry actions of the boss sequence states.
 *
 * <p>Dispatches on the object's current state, positions the object
 * and its partner, and selects the next state for the sequence.
 */
	public static void updateStateMachine(GameObject obj) {
		switch (obj.state) {
			case 1:
				obj.setFrame((obj.params[1] > 1) ? 30 : 48, 0);
				obj.vy = 0;
				obj.vx = 0;
				obj.params[2] = 0;
				obj.y = 35840;
				obj.x = (obj.params[21] + obj.params[22]) / 2;
				partner.state = 1;
				partner.params[1] = -1;
				obj.params[23] = 1;
				break;
			case 2:
				obj.params[23] = 1;
				break;
			case 19:
				obj.setFrame(23, 0);
				obj.vx = 1024;
				obj.y = 47513;
				obj.vy = 0;
				partner.x = 38400;
				partner.y = 34816;
				partner.params[1] = 2;
				partner.setFrame(15, 0);
				partner.vx = 2560;
				partner.vy = 0;
				break;
			case 20:
				obj.params[23] = 2;
				obj.setFrame((obj.params[1] > 1) ? 7 : 45, 128);
				obj.y = 35840;
				obj.x = (obj.params[21] + obj.params[22]) / 2;
				break;
			case 27:
				if (obj.params[25] == 0 && obj.params[1] == 1) {
					obj.state = 28;
					obj.params[24] = GameCanvas.stage << 8;
					GameCanvas.removeObject(GameCanvas.bossTarget);
					obj.setFrame(3, 0);
					partner.state = 1;
					partner.params[1] = -1;
					// Both escorts are removed and the array is dropped, so this runs once. The
					// params[25] = 1 below keeps this branch from repeating.
					if (GameObject.escorts != null) {
						for (int i = 0; i < 2; i++) {
							GameObject.escorts[i].state = 2;
							GameCanvas.removeObject(GameObject.escorts[i]);
						}
						GameObject.escorts = null;
					}
					// The mask 0xFFFFFE7E clears bit values 1, 128 and 256, the same bits that 385
					// sets in updateBossAi.
					obj.linkFlags &= 0xFFFFFE7E;
					obj.params[25] = 1;
					obj.params[26] = 0;
					break;
				}
				if (obj.params[23] == 1) {
					obj.state = 13;
					obj.params[10] = 20;
					if ((obj.flags & 1) != 0) {
						obj.flags ^= 1;
					}
				} else if (obj.params[23] == 2) {
					obj.state = 13;
					obj.params[10] = 1;
					if ((obj.flags & 1) != 0) {
						obj.flags ^= 1;
					}
				} else if ((obj.flags & 1) != 0) {
					obj.flags ^= 1;
				}
				break;
		}
	}

	/**
	 * Bit 0 of flags clear means facing right. Unflipped, modes 1 and 3 allow a turn only when
	 * facing left, and modes 2 and 4 only when facing right; flipped swaps the two. Other modes
	 * return facingRight.
	 */
	public static boolean isTurnAllowed(GameObject obj,
			int x, int y) {
		int collisionMode = SpriteBehaviors.getCollisionMode(x, y);
		boolean facingRight = (obj.flags & 0x1) == 0;
		switch (collisionMode) {
			case 1:
			case 3:
				if (obj.flipped)
					return facingRight;
				if (!facingRight)
					return true;
				return false;
			case 2:
			case 4:
				if (obj.flipped) {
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
				obj.setFrame(9, 0);
				// A negative counter is reset to 0 before the pickup is added, then held at 999.
				// params[15] is held at 100.
				if (player.params[13] < 0)
					player.params[13] = 0;
				if (obj.typeId == 29999) {
					player.params[13] += GameState.lastSpawnCount;
				} else if (obj.typeId == 29998) {
					player.params[13] += 5;
				} else {
					player.params[13] += 1;
				}
				if (player.params[13] > 999)
					player.params[13] = 999;
				player.params[15] += 1;
				if (player.params[15] > 100)
					player.params[15] = 100;
				break;
			case 2:
				obj.setFrame(4, 0);
				spawnEffect((short) 5);
				player.params[15] += 30;
				if (player.params[15] > 100)
					player.params[15] = 100;
				break;
			case 4:
				obj.setFrame(1, 0);
				spawnEffect((short) 2);
				if (player.params[13] < 0)
					player.params[13] = 0;
				player.params[13] += 5;
				if (player.params[13] > 999)
					player.params[13] = 999;
				player.params[15] += 5;
				if (player.params[15] > 100)
					player.params[15] = 100;
				break;
			case 8:
				obj.setFrame(11, 0);
				spawnEffect((short) 12);
				player.params[25] = 200;
				// Channel 0 is stopped before the new sound starts on it.
				GameLogic.stopSound(0);
				GameUi.playEffect(0);
				GameLogic.playSound(0, -1, false);
				break;
			case 16:
				obj.setFrame(7, 0);
				spawnEffect((short) 16);
				player.params[24] = 1;
				GameLogic.playSound(1, -1, false);
				break;
			case 32:
				obj.setFrame(14, 0);
				spawnEffect((short) 15);
				GameLogic.stopSound(0);
				GameUi.playEffect(0);
				GameLogic.playSound(0, -1, false);
				player.params[14] += 1;
				if (player.params[14] > 99)
					player.params[14] = 99;
				break;
		}
		obj.state = 4;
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

		switch (obj.state) {
			case 20:
				// x is held at the midpoint of params[21] and params[22].
				obj.x = (obj.params[21] + obj.params[22]) / 2;
				if (obj.getFrame() == damgFwd && obj.animDone) {
					obj.state = 21;
					// params[7] is kept in whole units and moves 12 per frame in the next states.
					obj.params[7] = obj.x >> 8;
					obj.params[8] = 107;
				}
				break;
			case 21:
				obj.x = (obj.params[21] + obj.params[22]) / 2;
				if (obj.getFrame() != damgBack) {
					obj.params[7] -= 12;
					if (obj.params[7] < (GameCanvas.bounds[0] >> 8) - 30) {
						obj.setFrame(damgBack, 128);
					}
				}
				if (obj.getFrame() == damgBack && obj.animDone) {
					obj.state = 22;
					obj.params[7] = (obj.params[25] == 0)
							? (obj.x >> 8) - 27 : (obj.x >> 8) + 27;
					obj.params[8] = 116;
				}
				break;
			case 22:
				obj.x = (obj.params[21] + obj.params[22]) / 2;
				if (obj.params[25] == 0) {
					obj.params[7] -= 12;
				} else {
					obj.params[7] += 12;
				}
				if (obj.params[7] < (GameCanvas.bounds[0] >> 8) - 30
						|| obj.params[7] > (GameCanvas.bounds[2] >> 8) + 30) {
					obj.state = 23;
					obj.setFrame(10, 0);
					obj.x = GameCanvas.bounds[0] - 7680;
					obj.y = (obj.params[1] > 1) ? 29696 : 25600;
					obj.vx = 3481;
					obj.params[9] = 0;
					obj.vy = 0;
					partner.params[1] = 3;
					int partnerFrame = obj.params[1] > 3 ? 15 : 37;
					if (obj.params[1] <= 1)
						partnerFrame = 38;
					partner.setFrame(partnerFrame, 0);
					partner.x = GameCanvas.bounds[0] - 30720;
					partner.y = (obj.params[1] > 1) ? 30720 : 30720;
					partner.vx = 1280;
					partner.vy = 0;
				}
				break;
			case 23:
				// params[9] counts 40 homing frames before the drop.
				if (obj.params[9] < 40) {
					obj.y += obj.vy;
					obj.x += obj.vx;
					if (obj.x >= 753920)
						obj.x = 753920;
					/* Adjust direction toward player */
					int dx = player.x - obj.x;
					int dy = player.y - obj.y;
					if (dx > 0 && (obj.flags & 1) != 0
							|| dx < 0 && (obj.flags & 1) == 0) {
						obj.flags ^= 1;
					}
					// vx aims at the player with speed 3481 scaled by the x share of the distance;
					// approxDistance 5000 with dx 3000 gives vx 2088.
					obj.vx = 3481 * dx
							/ SpriteBehaviors.approxDistance(dx, dy);
					obj.params[9]++;
				} else {
					obj.setFrame(36, 128);
					if (obj.getFrame() == 36 && obj.animDone) {
						obj.params[9] = 0;
						obj.state = 24;
						obj.vx = 0;
						obj.vy = 3481;
						// Bit values 1, 128 and 256 are set for the drop and cleared again when it
						// ends.
						obj.linkFlags |= 385;
					}
				}
				break;
			case 24:
				obj.y += obj.vy;
				obj.x += obj.vx;
				if (SpriteBehaviors.collidesWith(obj, player)) {
					player.attachTo(obj, 0);
				}
				obj.updatePosition();
				// updateLinks returning true ends the drop.
				if (obj.updateLinks()) {
					obj.state = 25;
					obj.setFrame(11, 128);
					obj.vx = 0;
					obj.vy = 0;
					GameLogic.findSegment(3, 3, 3);
					GameLogic.playSound(1, -1, false);
					/* Adjust the partner's horizontal speed */
					if (obj.params[1] > 1) {
						if (partner.x < obj.x - 17920) {
							partner.vx = 512 * (obj.x - 17920 - partner.x)
									/ ((obj.params[1] > 1) ? 29696 : 25600 - partner.y);
						} else if (partner.x > obj.x + 17920) {
							partner.vx = 512 * (partner.x - (obj.x + 17920))
									/ ((obj.params[1] > 1) ? 29696 : 25600 - partner.y);
						} else {
							partner.vx = 0;
						}
					}
				}
				break;
			case 25:
				if (obj.getFrame() == 11 && obj.animDone) {
					GameObject.clearTargets();
					obj.setFrame(12, 128);
				}
				if (obj.getFrame() == 12 && obj.animDone) {
					obj.state = 26;
					obj.setFrame(10, 0);
					obj.vx = 0;
					obj.vy = -2048;
					int partnerFrame = obj.params[1] > 3 ? 15 : 37;
					if (obj.params[1] <= 1)
						partnerFrame = 38;
					partner.setFrame(partnerFrame, 0);
					partner.vx = 2560;
					partner.vy = 0;
					obj.linkFlags &= 0xFFFFFE7E;
					player.rider = null;
				}
				break;
			case 26:
				if (obj.params[1] != 1 || obj.params[25] != 0) {
					obj.x += obj.vx;
					obj.y += obj.vy;
				}
				partner.x += partner.vx;
				partner.y += partner.vy;
				if (obj.y <= 12800) {
					obj.vx = 2560;
					obj.vy = 0;
				}
				/* Check if off screen - transition to next phase */
				boolean onScreen = false;
				// In this variant the boss stays still, and the phase ends when the partner leaves
				// the screen.
				if (obj.params[1] == 1 && obj.params[25] == 0) {
					onScreen = SpriteBehaviors.overlapsBox(partner, GameCanvas.bounds);
				} else {
					onScreen = SpriteBehaviors.overlapsBox(obj, GameCanvas.bounds);
				}
				if (!onScreen) {
					obj.state = 13;
					obj.params[10] = 27;
					obj.setFrame(35, 0);
					obj.y = 37376;
					obj.x = (obj.params[21] + obj.params[22]) / 2;
					if ((obj.flags & 1) != 0) {
						obj.flags ^= 1;
					}
				}
				break;
			case 32:
				obj.x += obj.vx;
				obj.y += obj.vy;
				if (SpriteBehaviors.collidesWith(obj, partner)
						&& partner.getFrame() == 38) {
					partner.setFrame(56, 128);
					spawnObject(1073741824, 7, 5, obj.x >> 8,
							obj.y >> 8, obj.layer + 1,
							0);
				}
				if (partner.getFrame() == 56 && partner.animDone) {
					partner.setFrame(50, 0);
				}
				if (obj.vy == 0) {
					if (obj.getFrame() == 12 && obj.animDone) {
						obj.state = 33;
						obj.setFrame(10, 0);
						obj.vy = 2048;
						obj.vx = 0;
						partner.setFrame(38, 0);
						partner.vy = 0;
						partner.vx = 2560;
					} else if (SpriteBehaviors.collidesWith(obj, player)
							&& player.getFrame() == 6) {
						obj.setFrame(36, 128);
						spawnObject(1073741824, 7, 5, obj.x >> 8,
								obj.y >> 8, obj.layer + 1,
								0);
					}
					if (obj.getFrame() == 36 && obj.animDone) {
						obj.state = 34;
						obj.setFrame(10, 0);
						obj.vx = 0;
						obj.vy = 0;
					}
				}
				break;
			case 33:
				obj.x += obj.vx;
				obj.y += obj.vy;
				partner.x += partner.vx;
				partner.y += partner.vy;
				if (obj.y >= 12800) {
					obj.vx = 2560;
					obj.vy = 0;
				}
				if (!SpriteBehaviors.overlapsBox(obj, GameCanvas.bounds)) {
					obj.state = 13;
					obj.params[10] = 27;
					obj.setFrame(35, 0);
					obj.y = 37376;
					obj.x = (obj.params[21] + obj.params[22]) / 2;
					if ((obj.flags & 1) != 0) {
						obj.flags ^= 1;
					}
				}
				break;
			case 34:
			{
				obj.x += obj.vx;
				obj.y += obj.vy;
				// vy grows by 1024 each frame until updateLinks reports contact.
				obj.vy += 1024;
				if (SpriteBehaviors.collidesWith(obj, partner)) {
					partner.state = 5;
					partner.setFrame(57, 128);
					spawnObject(49, 21, 0, partner.x >> 8,
							partner.y >> 8, 30, 0);
				}
				obj.updatePosition();
				if (obj.updateLinks()) {
					obj.vx = 0;
					obj.vy = 0;
				}
				break;
			}
		}
	}
}

/**
 * Per-tick update routines for the game's object kinds, each moving one GameObject through a small
 * state machine kept in mode, plus the collision, path-segment, spawning and animation helpers
 * those routines share. The routines read and write shared statics on GameObject and GameCanvas:
 * the player (hero), the current boss (stageObject), marker, the current zone (heldObject), the
 * view and limit rectangles, and scratch arrays such as tmpRect and slotPositions, so one call's
 * results are often read by a later one. Positions and velocities are fixed point with 8
 * fractional bits, so a shift by 8 converts to or from whole pixels. The boss routines change
 * attack by writing a target state to params[10] and setting mode to 0xd; on the next tick they
 * copy it into mode and run that state's entry code once. tickAnim clears animDone on each call
 * and sets it when an animation ends or wraps, and many of the state machines wait on that.
 */
public final class SpriteBehaviors extends GameObject {

  /**
   * Blocker cycle: state 0 shows animation params[1] and arms state 1; state 1 reacts to the
   * player or the boss touching it and, once animation params[1] + 1 has played out, goes to state
   * 3 with animation 6; state 3 waits to leave the limit rectangle.
   */
  public static void updateBlocker( GameObject me ) {
    switch( me.mode ) {
      case 0:
        me.setState( me.params[ 1 ], 0 );
        me.mode = 1;
        // Bit 0x40000 of stateFlags is the same bit updateEnemy sets in its patrol and hit states.
        me.stateFlags |= 0x40000;
        break;
      case 1:
        GameObject.hero.transformBounds( GameObject.tmpRect );
        // storeRect(4) must fill tmpRect[4..7], so the player's box in tmpRect[0..3] is
        // compared with this one.
        me.storeRect( 4 );
        // rectsOverlap counts shared edges as overlap. A plain touch does nothing unless the
        // player is airborne or protected; then the blocker's own onInteract runs and the rest of
        // the tick is skipped.
        if( rectsOverlap( GameObject.tmpRect, 0, GameObject.tmpRect, 4 ) ) {
          if( GameObject.isPlayerAirborne() || isPlayerProtected( me ) ) {
            me.onInteract( GameObject.hero, 0 );
            break;
          }
        }
        // The boss is tested with velocity-stretched boxes, and contact with it also ends the
        // tick.
        if( GameObject.stageObject != null && overlapsMoving( me, GameObject.stageObject ) ) {
          me.onInteract( GameObject.stageObject, 0 );
          break;
        }
        if( me.animDone ) {
          // Only animation params[1] + 1 finishing leads on; this routine never selects that
          // animation itself, so another call must switch to it. Removal happens only when a boss
          // exists.
          if( me.getAnimation() == me.params[ 1 ] + 1 ) {
            me.mode = 3;
            me.setState( 6, 0 );
            if( GameObject.stageObject != null ) {
              GameCanvas.removeObject( me );
            }
          }
        }
        break;
      case 3:
        // Leaving limitBounds resets it to state 0 for its return.
        if( !GameObject.overlapsBounds( me.posX, me.posY, GameCanvas.limitBounds ) ) {
          me.mode = 0;
        }
        break;
    }
  }

  /**
   * Pickup cycle: state 1 picks a kind from params[0], state 2 is collectable, state 8 floats in
   * screen space, state 4 removes on the last frame. When params[2] is 1 the object ages:
   * params[3] gains frameDelta on every call whatever the state, and state 2 applies motion, a
   * grab delay and an expiry.
   */
  static void updatePickup( GameObject me ) {
    if( me.params[ 2 ] == 1 ) {
      me.params[ 3 ] += GameCanvas.frameDelta;
    }
    switch( me.mode ) {
      case 1:
        me.setState( me.params[ 0 ], 6 );
        // Six kinds map to single bits in params[1] (0 to 0x4, 3 to 0x2, 8 to 0x1, 10 to 0x8, 13
        // to 0x20, 6 to 0x10) and become collectable. Kinds 2, 5, 12, 15 and 16 float away
        // instead. Any other kind leaves mode at 1, so this switch runs again next tick.
        switch( me.params[ 0 ] ) {
          case 0:
            me.params[ 1 ] = 0x4;
            me.mode = 2;
            return;
          case 3:
            me.params[ 1 ] = 0x2;
            me.mode = 2;
            return;
          case 8:
            me.params[ 1 ] = 0x1;
            me.mode = 2;
            return;
          case 10:
            me.params[ 1 ] = 0x8;
            me.mode = 2;
            return;
          case 13:
            me.params[ 1 ] = 0x20;
            me.mode = 2;
            return;
          case 6:
            me.params[ 1 ] = 0x10;
            me.mode = 2;
            return;
          case 2:
          case 5:
          case 12:
          case 15:
          case 16:
            me.mode = 8;
            return;
        }
        return;
      case 8:
        // Moves in screen coordinates, not world ones, while params[1] is not 1. Example: screenY
        // 60 and velocityY 10 give 50, under 55, so the entry is queued and the object removed
        // without taking that last step.
        if( me.params[ 1 ] != 1 ) {
          if( me.screenY - me.velocityY < 55 ) {
            // The pickup kind params[0] is passed with 3000 to the queue.
            GameLogic.addPendingEntry( me.params[ 0 ], 3000 );
            GameCanvas.removeObject( me );
            break;
          } else {
            me.screenX -= me.velocityX;
            me.screenY -= me.velocityY;
          }
        }
        return;
      case 2:
        // Bounds are refreshed from the first rect of the current frame before any test below
        // reads them.
        me.computeBoundsAt( 0 );
        if( me.params[ 2 ] == 1 ) {
          me.posX += me.velocityX;
          me.posY += me.velocityY;
          // params[4] acts as gravity, added to velocityY every tick before tiles are resolved.
          me.velocityY += me.params[ 4 ];
          // Horizontal friction removes a sixteenth each tick: 1600 becomes 1500. Because >>
          // rounds down, a positive speed under 16 keeps its value, while -1 becomes 0.
          me.velocityX -= me.velocityX >> 4;
          // Path snapping and the two tile passes run after the position step, in this order, on
          // each tick the pickup ages.
          me.snapToPath();
          me.updateTileGrid();
          me.resolveTiles();
          // Not collectable until its age reaches 8 ticks of frameDelta. It expires at
          // hero.params[22].
          if( me.params[ 3 ] < 8 * GameCanvas.frameDelta ) {
            break;
          }
          if( me.params[ 3 ] >= GameObject.hero.params[ 22 ] ) {
            GameCanvas.removeObject( me );
            break;
          }
        }
        // Of the values state 1 writes, only kind 8 gets params[1] == 1, so only that kind is
        // pulled toward the player.
        if( me.params[ 1 ] == 1 ) {
          // Once within hero.params[21] on both axes, params[6] latches the pull on.
          if( GameCanvas.absInt( GameObject.hero.posX - me.posX ) < GameObject.hero.params[ 21 ] && GameCanvas.absInt( GameObject.hero.posY - me.posY ) < GameObject.hero.params[ 21 ] ) {
            me.params[ 6 ] = 1;
          }

          if( me.params[ 6 ] == 1 ) {
            // Each tick closes a third of the gap per axis; once either axis is under 0xa00 (10
            // pixels), both axes jump the whole way. Example: gaps 0x3000 and 0x900 put the pickup
            // on the player at once, since 0x900 < 0xa00; gaps 0x3000 and 0x3000 step 0x1000 each.
            int stepX = GameCanvas.absInt( GameObject.hero.posX - me.posX ) / 3;
            int stepY = GameCanvas.absInt( GameObject.hero.posY - me.posY ) / 3;
            if( GameCanvas.absInt( GameObject.hero.posX - me.posX ) < 0xa00 || GameCanvas.absInt( GameObject.hero.posY - me.posY ) < 0xa00 ) {
              stepX = GameCanvas.absInt( GameObject.hero.posX - me.posX );
              stepY = GameCanvas.absInt( GameObject.hero.posY - me.posY );
            }
            // absInt made the steps non-negative, so the sign comes back from which side the
            // player is on.
            if( GameObject.hero.posX < me.posX ) {
              stepX = -stepX;
            }
            if( GameObject.hero.posY < me.posY ) {
              stepY = -stepY;
            }
            me.posX += stepX;
            me.posY += stepY;
          }
        }
        // Touching the player calls the pickup's onInteract with it; the break and the return both
        // end the call.
        if( overlapsMoving( GameObject.hero, me ) ) {
          me.onInteract( GameObject.hero, 0 );
          break;
        }
        return;
      case 4:
        // State 4 is entered elsewhere; removal waits for the last frame of the current animation.
        if( me.clampedIndex() == me.getFrameCount() - 1 ) {
          GameCanvas.removeObject( me );
          break;
        }
        return;
      default:
        return;
    }
    return;
  }

  /**
   * Final boss: each unpaused tick recomputes the arena span params[21]..params[22] from the
   * camera, runs the state for mode, then sets the draw layer of the boss and marker. The listed
   * states from 0x14 to 0x22 go to ActorMover.updateBossAi.
   */
  static void updateFinalBoss( GameObject me ) {
    // While paused nothing updates, including the layers setBossDrawOrder sets.
    if( GameCanvas.pauseFlag ) {
      return;
    }

    // The mapping below always sees a width factor of 11, since it is written here before use;
    // placeEntity reads parallaxWidth without writing it.
    GameCanvas.parallaxWidth = 0xb;

    // The parallax offset is camX * 11 / mapCols, capped at 176 - screenWidth. params[21] and
    // params[22] are (170 - offset + camX) << 8 and (261 - offset + camX) << 8. Example:
    // camX 100, mapCols 200 gives offset 5 and params[21] = 67840. mapCols must be non-zero.
    if( ( GameCanvas.camX * GameCanvas.parallaxWidth ) / GameCanvas.mapCols > ( 0x10 * GameCanvas.parallaxWidth ) - GameCanvas.getScreenWidth() ) {
      // In both branches params[22] - params[21] is (0x105 - 0xaa) << 8, that is 91 pixels; in the
      // capped branch both follow camX one to one.
      me.params[ 21 ] = ( ( ( 0xaa - ( ( 0x10 * GameCanvas.parallaxWidth ) - GameCanvas.getScreenWidth() ) ) + GameCanvas.camX ) << 8 );
      me.params[ 22 ] = ( ( ( 0x105 - ( ( 0x10 * GameCanvas.parallaxWidth ) - GameCanvas.getScreenWidth() ) ) + GameCanvas.camX ) << 8 );
    } else {
      me.params[ 21 ] = ( ( ( 0xaa - ( ( GameCanvas.camX * GameCanvas.parallaxWidth ) / GameCanvas.mapCols ) ) + GameCanvas.camX ) << 8 );
      me.params[ 22 ] = ( ( ( 0x105 - ( ( GameCanvas.camX * GameCanvas.parallaxWidth ) / GameCanvas.mapCols ) ) + GameCanvas.camX ) << 8 );
    }

    switch( me.mode ) {
      case 0:
        // Intro: animation 0 plays once, then the hand-off sends the boss to state 0x13.
        me.setState( 0, 0x80 );
        if( me.getAnimation() == 0 ) {
          if( me.animDone ) {
            me.mode = 0xd;
            me.params[ 10 ] = 0x13;
          }
        }
        break;
      case 1:
        // State 1 stays centred in the arena and waits for its idle animation; states 2 to 5 and
        // 0x11 are the hover attack.
        updateBossIdle( me );
        break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 0x11:
        updateHover( me );
        break;
      case 0xc:
        // marker must exist here; the level ends once it has played animation 0x39 through.
        if( GameObject.marker.getAnimation() == 0x39 && GameObject.marker.animDone ) {
          GameUi.finishLevel();
        }
        break;
      case 0xd:
        // Hand-off: mode takes the target from params[10] and ActorMover runs its entry code; no
        // movement happens on this tick.
        me.mode = me.params[ 10 ];
        ActorMover.enterFinalBossState( me );
        break;
      case 0x13:
        // Horizontal speed is held at 0 on frames 1 to 4 of the current animation. Otherwise it
        // grows by 512 a tick up to 2867: 512, 1024, ..., 2560, then 3072 is cut to 2867 on the
        // sixth tick.
        if( me.clampedIndex() == 1 || me.clampedIndex() == 2 || me.clampedIndex() == 3 || me.clampedIndex() == 4 ) {
          me.velocityX = 0;
        } else {
          me.velocityX += 512;
          if( me.velocityX > 2867 ) {
            me.velocityX = 2867;
          }
        }
        me.posY += me.velocityY;
        me.posX += me.velocityX;
        // The boss is never left behind the view's left edge.
        if( me.posX < GameCanvas.viewBounds[ 0 ] ) {
          me.posX = GameCanvas.viewBounds[ 0 ];
        }
        if( me.clampedIndex() == 4 ) {
          // The shake restarts on every tick the animation sits on frame 4.
          GameLogic.startShake( 3, 3, 3 );
        }
        if( overlapsMoving( me, GameObject.hero ) ) {
          // Contact calls the player's onInteract with 5, where the other player contacts in this
          // state machine pass 0.
          GameObject.hero.onInteract( me, 5 );
        }
        // 205824 is 804 pixels. Boss and marker stop there, and the hand-off to state 1 waits
        // for a current zone.
        if( me.posX >= 205824 ) {
          me.posX = 205824;
          me.velocityY = 0;
          me.velocityX = 0;
          GameObject.marker.posX = 205824;
          GameObject.marker.velocityX = 0;
          if( GameCanvas.heldObject != null ) {
            me.mode = 0xd;
            me.params[ 10 ] = 1;
          }
        }
        break;
      case 0x14:
      case 0x15:
      case 0x16:
      case 0x17:
      case 0x18:
      case 0x19:
      case 0x1a:
      case 0x20:
      case 0x21:
      case 0x22:
        ActorMover.updateBossAi( me );
        break;
      case 0x1c:
        // State 0x1c pins the boss midway between params[21] and params[22], at y 140 pixels
        // (35840 >> 8).
        me.posX = ( me.params[ 21 ] + me.params[ 22 ] ) / 2;
        me.posY = 35840;
        // Every fifth frame, while the sweep x params[24] is under 512000 (2000 pixels), a type 58
        // object with sprite 30 is spawned at that pixel x and y 0 with params {18, -1}, activated
        // and given collisionMask 82. spawnEntityAt returns null when no pool slot is free.
        if( GameCanvas.frameCount % 5 == 0 && me.params[ 24 ] < 512000 ) {
          short[] params = { 18, -1 };
          GameObject t = spawnEntityAt( 58, 30, me.params[ 24 ] >> 8, 0, params );
          if( t != null ) {
            t.markActive();
            t.collisionMask = 82;
          }
        }
        // The sweep gains 1638 a tick, about 6.4 pixels, so spawns land about 32 pixels apart (5 x
        // 1638 = 8190).
        me.params[ 24 ] += 1638;
        // While the player stands still, a sweep behind the left view edge is pulled up to it.
        if( GameObject.hero.velocityX == 0 && me.params[ 24 ] < GameCanvas.viewBounds[ 0 ] ) {
          me.params[ 24 ] = GameCanvas.viewBounds[ 0 ];
        }
        // Entering a zone ends the sweep and hands off to state 1.
        if( GameCanvas.heldObject != null ) {
          me.mode = 0xd;
          me.params[ 10 ] = 1;
        }
        break;
    }
    // marker must be non-null, since setBossDrawOrder sets its layer too.
    setBossDrawOrder( me );
  }

  /**
   * Boss driver dispatching on mode: 1 patrol, 2 to 5 beam, 6 chase, 7 to 0xb drop, 0xe to 0x10
   * launch loop, 0x23 to 0x27 formation; 0xd is the hand-off through enterBossState and 0xc ends
   * the level.
   */
  public static void updateBoss( GameObject me ) {

    switch( me.mode ) {
      case 0:
        // Intro: animation 4 plays once, then the boss is placed at pixel (244, 45) and hands off
        // to state 1, updateBackForth.
        me.setState( 4, 0x80 );
        if( me.getAnimation() == 4 ) {
          if( me.animDone ) {
            // params[1] starts at 8. updateSprint ends the fight when it is 0 or less, and
            // enterBossState's state 0x1b starts the second phase when it equals 5.
            me.params[ 1 ] = 8;
            me.mode = 0xd;
            me.params[ 10 ] = 1;
            me.posX = 0xf400;
            me.posY = 0x2d00;
            // Sets attribute bits 0x40000000 and 0x80000000; markInactive is one place that clears
            // 0x40000000.
            me.attributes |= 0x40000000;
            me.attributes |= 0x80000000;
          }
        }
        break;
      case 1:
        updateBackForth( me );
        break;
      case 2:
      case 3:
      case 4:
      case 5:
        updateRush( me );
        break;
      case 6:
        updateChaseX( me );
        break;
      case 7:
      case 8:
      case 9:
      case 0xa:
      case 0xb:
        updateSprint( me );
        break;
      case 0xc:
        // updateSprint sets both state 0xc and animation 0xd.
        if( me.getAnimation() == 0xd ) {
          if( me.animDone ) {
            GameUi.finishLevel();
          }
        }
        break;
      case 0xd:
        // This is the same hand-off as in updateFinalBoss, with enterBossState as the entry code.
        me.mode = me.params[ 10 ];
        enterBossState( me );
        break;
      case 0xe:
      case 0xf:
      case 0x10:
        updateLaunch( me );

        // A current zone overrides whatever updateLaunch chose this tick, so the launch loop only
        // runs while no zone is held.
        if( GameCanvas.heldObject != null ) {
          me.mode = 0xd;
          me.params[ 10 ] = 1;
        }
        break;
      case 0x23:
      case 0x24:
      case 0x25:
      case 0x26:
      case 0x27:
        updateFormation( me );
        break;
    }
  }

  /**
   * Follower tied to the boss in stageObject, which must be non-null in states 2, 3 and 5. State 1
   * hides it (bit 0x800000) until params[1] names a target state, state 2 copies the boss x, state
   * 3 reacts to the boss's state, and state 5 puts the boss in 0xc once this object's animation
   * 0x39 ends.
   */
  public static void updateFollow( GameObject me ) {

    switch( me.mode ) {
      case 0:
        me.mode = 1;
        break;
      case 1:
        // -1 means no target yet. A target is used once: params[1] goes back to -1 after mode
        // takes its value.
        if( me.params[ 1 ] == -1 ) {
          me.attributes |= 0x800000;
        } else {
          me.attributes &= 0xff7fffff;
          me.mode = me.params[ 1 ];
          me.params[ 1 ] = -1;
        }
        break;
      case 2:
        me.posX = GameObject.stageObject.posX;
        break;
      case 3:
        switch( GameObject.stageObject.mode ) {
          case 23:
            // Boss state 23: when the follower is over 50 pixels (12800) left of the boss its
            // speed is set to 1280; when over 50 pixels right, 1280 is taken off each tick, so it
            // builds up; in between the speed is a tenth of the gap. Example: boss 6400 to the
            // right gives 640.
            me.posX += me.velocityX;
            if( me.posX < GameObject.stageObject.posX - 12800 ) {
              me.velocityX = 1280;
            } else if( me.posX > GameObject.stageObject.posX + 12800 ) {
              me.velocityX -= 1280;
            } else {
              me.velocityX = ( ( GameObject.stageObject.posX - me.posX ) * 1280 ) / 12800;
            }
            break;
          case 24:
            break;
          case 25:
            // Boss state 25 with boss params[25] == 0: the follower sinks 2 pixels a tick to y 116
            // pixels (29696), then stops and switches animation 15 or 37 to 49.
            if( GameObject.stageObject.params[ 25 ] == 0 ) {
              if( me.posY < 29696 ) {
                me.posY += 512;
                me.posX += me.velocityX;
              } else {
                me.posY = 29696;
                if( me.getAnimation() == 15 || me.getAnimation() == 37 ) {
                  me.setState( 49, 0 );
                }
                me.velocityY = 0;
                me.velocityX = 0;
              }

              // hitAnim pairs with the animations tested above: 0xf (15) when boss params[1] is
              // over 3, else 0x25 (37).
              int hitAnim = GameObject.stageObject.params[ 1 ] > 0x3 ? 0xf : 0x25;
              if( overlapsMoving( me, GameObject.hero ) ) {
                // Touching the player during hitAnim or animation 49 calls the boss's onInteract
                // with the player and creates an object at this pixel position, 4 pixels lower,
                // passing drawOrder + 1.
                if( me.getAnimation() == hitAnim || me.getAnimation() == 49 ) {
                  GameObject.stageObject.onInteract( GameObject.hero, 0 );
                  GameObject.createObject( 0x40000000, 0x7, 0x5, ( me.posX >> 8 ), ( me.posY >> 8 ) + 0x4, me.drawOrder + 1, 0 );
                }
              }

              // When animation 19 or 39 ends, the follower takes hitAnim and moves at 0xa00 along
              // x, the boss gets animation 0xa, state 0x1a, velocity (0, -0x800) and stateFlags
              // bits 0x1, 0x80 and 0x100 cleared, and the player's partner link is dropped. This
              // object then goes to state 4, where this switch does nothing.
              if( ( me.getAnimation() == 19 || me.getAnimation() == 39 ) ) {
                if( me.animDone ) {
                  me.setState( hitAnim, 0 );
                  GameObject.stageObject.setState( 0xa, 0 );
                  GameObject.stageObject.mode = 0x1a;
                  GameObject.stageObject.stateFlags &= 0xfffffe7e;
                  GameObject.hero.partner = null;
                  me.velocityX = 0xa00;
                  me.velocityY = 0;
                  GameObject.stageObject.velocityX = 0;
                  GameObject.stageObject.velocityY = -0x800;
                  me.mode = 4;
                }
              }
            } else {
              // Otherwise the follower is solid: if the player's box lies within this one
              // horizontally, the hit is vertical, the vertical speed flips and the player's top
              // is placed on this box's bottom; else the horizontal speed flips and the player is
              // pushed out on the side it overlaps.
              if( overlapsMoving( me, GameObject.hero ) ) {
                if( ( GameObject.hero.posX + GameObject.hero.bounds[ 0 ] ) >= ( me.posX + me.bounds[ 0 ] ) && ( GameObject.hero.posX + GameObject.hero.bounds[ 2 ] ) <= ( me.posX + me.bounds[ 2 ] ) ) {
                  GameObject.hero.velocityY = -GameObject.hero.velocityY;
                  GameObject.hero.posY = me.posY + me.bounds[ 3 ] - GameObject.hero.bounds[ 1 ];
                } else {
                  GameObject.hero.velocityX = -GameObject.hero.velocityX;
                  if( ( GameObject.hero.posX + GameObject.hero.bounds[ 0 ] ) < ( me.posX + me.bounds[ 0 ] ) ) {
                    GameObject.hero.posX = me.posX + me.bounds[ 0 ] - GameObject.hero.bounds[ 2 ];
                  }
                  if( ( GameObject.hero.posX + GameObject.hero.bounds[ 2 ] ) > ( me.posX + me.bounds[ 2 ] ) ) {
                    GameObject.hero.posX = me.posX + me.bounds[ 2 ] - GameObject.hero.bounds[ 0 ];
                  }
                }
              }
            }
        }
        break;
      case 5:
        if( me.getAnimation() == 0x39 ) {
          if( me.animDone ) {
            // Boss state 0xc ends the level once marker's animation 0x39 finishes.
            GameObject.stageObject.mode = 0xc;
          }
        }
        break;
    }
  }

  /**
   * Falling part. Contact with the player is checked first in every state. State 1 picks slotted
   * (params[1] != -1) or free; a slotted part waits in state 2 for boss state 4; state 4 starts
   * the fall; state 8 falls; 0x10 plays the landing; 0x20 removes a free part or parks a slotted
   * one.
   */
  public static void updateDrop( GameObject me ) {
    if( overlapsMoving( me, GameObject.hero ) ) {
      GameObject.hero.onInteract( me, 0 );
    }
    switch( me.mode ) {
      case 1:
        if( me.params[ 1 ] != -1 ) {
          me.mode = 2;
        } else {
          me.mode = 4;
        }
        break;
      case 2:
        // updateHover enters state 4 after recording the three landing spots.
        if( GameObject.stageObject.mode == 4 ) {
          me.mode = 4;
        }
        break;
      case 4:
        me.setState( me.params[ 0 ], 0 );
        me.attributes &= 0xff7fffff;
        me.velocityX = 0;
        // Falls 3481 per tick, about 13.6 pixels, with no horizontal motion.
        me.velocityY = 3481;
        me.mode = 8;
        GameLogic.playMusic( 1, -1, false );
        break;
      case 8:
        me.posY += me.velocityY;
        me.posX += me.velocityX;
        if( me.params[ 1 ] != -1 ) {
          // params[1] must be 0, 1 or 2 to stay inside the nine-int slotPositions array that
          // updateHover allocates. The landing y is the player's y recorded there, and the part is
          // snapped to it since a step can overshoot.
          if( me.posY >= GameObject.slotPositions[ ( 3 * me.params[ 1 ] ) + 1 ] ) {
            me.mode = 0x10;
            me.setState( 0x18, 0x80 );
            me.posY = GameObject.slotPositions[ ( 3 * me.params[ 1 ] ) + 1 ];
            // Landing creates an object at this x, 20 pixels lower; the free branch does the same
            // once tiles stop it.
            GameObject.createObject( 0x31, 0x15, 0x0, ( me.posX >> 8 ), ( me.posY >> 8 ) + 0x14, 0x1e, 0 );
          }
        } else {
          me.updateTileGrid();
          if( me.resolveTiles() ) {
            me.mode = 0x10;
            me.setState( 0x18, 0x80 );
            me.velocityX = 0;
            me.velocityY = 0;
            GameObject.createObject( 0x31, 0x15, 0x0, ( me.posX >> 8 ), ( me.posY >> 8 ) + 0x14, 0x1e, 0 );
          }
        }
        break;
      case 0x10:
        if( me.getAnimation() == 0x18 ) {
          if( me.animDone ) {
            me.mode = 0x20;
          }
        }
        break;
      case 0x20:
        if( me.params[ 1 ] == -1 ) {
          GameCanvas.removeObject( me );
        } else {
          me.mode = 0x40;
          me.attributes |= 0x800000;
          // A parked part is hidden and moved to the origin but stays in items so the count below
          // can see it.
          me.posX = me.posY = 0;
          int count = 0;
          for( int i = 0; i < 3; i++ ) {
            // Counting stops at the first unparked part, and items needs three entries.
            if( GameObject.items[ i ].mode != 0x40 ) {
              break;
            }
            count++;
          }
          if( count == 3 ) {
            // All three parked sends the boss to state 5, which both boss routines turn into a
            // hand-off to 0x1b.
            GameObject.stageObject.mode = 5;
            for( int i = 0; i < 3; i++ ) {
              GameCanvas.removeObject( GameObject.items[ i ] );
            }
            GameObject.items = null;
          }
        }
        break;
    }
  }

  /**
   * Sliding hazard. It waits in state 2 for boss state 0x19, then slides 0xc00 (12 pixels) per
   * tick, toward positive x when params[1] is 0 and negative x otherwise, hurting the player on
   * contact, and is removed after the slide.
   */
  public static void updateSlide( GameObject me ) {
    switch( me.mode ) {
      case 1:
        me.mode = 2;
        break;
      case 2:
        if( GameObject.stageObject.mode == 0x19 ) {
          me.mode = 4;
        }
        break;
      case 4:
        // params[0] selects the sliding animation; bit 0x800000, set again in state 0x20, is
        // cleared.
        me.setState( me.params[ 0 ], 0 );
        me.attributes &= 0xff7fffff;
        me.velocityX = 0xc00 * ( me.params[ 1 ] == 0 ? 1 : -1 );
        me.velocityY = 0;
        me.mode = 8;
        break;
      case 8:
        me.posY += me.velocityY;
        me.posX += me.velocityX;
        if( overlapsMoving( me, GameObject.hero ) ) {
          GameObject.hero.onInteract( me, 0 );
        }
        // modeTimer++ > 0xf allows at most 17 ticks. Leaving the current zone's bounds ends the
        // slide sooner.
        if( me.modeTimer++ > 0xf ) {
          me.mode = 0x20;
        } else if( GameCanvas.heldObject != null ) {
          // The held zone's bounds are world coordinates; leaving them ends the slide.
          if( !overlapsRect( me, GameCanvas.heldObject.bounds ) ) {
            me.mode = 0x20;
          }
        }
        break;
      case 0x20:
        me.mode = 64;
        me.attributes |= 0x800000;
        me.velocityX = 0;
        me.velocityY = 0;
        me.modeTimer = 0;
        GameCanvas.removeObject( me );
        break;
    }
  }

  /**
   * Patrolling enemy. State 1 walks between params[4] and params[5] and may charge when the player
   * is in the trigger rect params[0..3]; 2 turns; 4 winds up; 8 charges; 0x40 returns home; 0x10,
   * 0x100, 0x200 and 0x20 cover hits and death; 0x400 and 0x800 go back to patrol. Contact is
   * resolved before the state step each tick.
   */
  static void updateEnemy( GameObject me ) {
    // facingRight is true while bit 0 of attributes is clear; states 1 and 8 then move right.
    boolean facingRight = ( me.attributes & 1 ) == 0;
    // oldX is the position on entry; the limit tests predict the next step as oldX + velocityX.
    int oldX = me.posX;
    me.checkHeroAttack();

    // Contact is ignored while the player is protected, and in states 0x10, 0x20 and 0x100.
    if( !isPlayerProtected( me ) && overlapsMoving( me, GameObject.hero ) && me.mode != 0x10 && me.mode != 0x20 && me.mode != 0x100 ) {
      // By && over || precedence, the player is hurt when it is slow, not in animations 6, 0xb5 or
      // 0xb6 and not airborne, or whenever this enemy shows animation 0x48; animation 0xb4 on the
      // player still blocks the hurt. In every other case the enemy takes the hit.
      if( !isFastMoving() && GameObject.hero.getAnimation() != 6 && GameObject.hero.getAnimation() != 0xb5 && GameObject.hero.getAnimation() != 0xb6 && !GameObject.isPlayerAirborne() || me.getAnimation() == 0x48 ) {
        if( GameObject.hero.getAnimation() != 0xb4 ) {
          GameObject.hero.onInteract( me, 0 );
        }
      } else {
        me.onInteract( GameObject.hero, 0 );
      }
    }

    switch( me.mode ) {
      case 1:
        // Each patrol tick re-selects animation params[8] and sets speed 0x200 (2 pixels) toward
        // the facing.
        me.setState( me.params[ 8 ], 6 );
        me.stateFlags |= 0x40000;
        if( facingRight ) {
          me.velocityX = 0x200;
        } else {
          me.velocityX = -0x200;
        }
        if( overlapsRect( GameObject.hero, me.params ) ) {
          // Charge only if all of these hold: the player is ahead in the facing direction and
          // within 0x5000 (80 pixels), hero.params[17] is not positive, and this object is
          // strictly inside params[0]..params[2].
          boolean shouldCharge = ( ( GameObject.hero.posX - oldX < 0 && !facingRight ) || GameObject.hero.posX - oldX > 0 && facingRight ) && Math.abs( GameObject.hero.posX - oldX ) <= 0x5000 && GameObject.hero.params[ 17 ] <= 0 && me.posX < me.params[ 2 ] && me.posX > me.params[ 0 ];
          if( shouldCharge ) {
            me.setState( me.params[ 10 ], 0 );
            me.mode = 4;
            break;
          }
        }
        // The turn happens before a step would pass params[5] moving right or params[4] moving
        // left, so the enemy never steps past its patrol range.
        if( ( oldX + me.velocityX ) > me.params[ 5 ] && facingRight || ( oldX + me.velocityX ) < me.params[ 4 ] && !facingRight ) {
          me.setState( me.params[ 9 ], 0 );
          me.mode = 2;
          break;
        } else {
          me.posX += me.velocityX;
          break;
        }
      case 2:
        // Waits for the last frame of the turn animation.
        if( me.clampedIndex() < me.getFrameCount() - 1 ) {
          break;
        }

        // facingRight still holds the facing from the start of the tick, so this reverses it.
        if( facingRight ) {
          me.velocityX = -0x200;
          me.setFacing( true );
        } else {
          me.velocityX = 0x200;
          me.setFacing( false );
        }

        // On the home row params[7] it patrols again; otherwise it heads back to (params[6],
        // params[7]), where params[6] is the start x of the latest charge once one has happened.
        // The speed is a sixteenth of each offset: 0x4000 away gives 0x400 a tick.
        if( me.posY == me.params[ 7 ] ) {
          me.mode = 1;
        } else {
          me.velocityX = ( me.params[ 6 ] - me.posX ) >> 4;
          me.velocityY = ( me.params[ 7 ] - me.posY ) >> 4;
          me.setState( me.params[ 8 ], 6 );
          me.mode = 0x40;
        }
        break;
      case 4:
        if( me.clampedIndex() < me.getFrameCount() - 1 ) {
          break;
        }
        // Charge: animation params[11], and the start x is saved in params[6] for the distance
        // limit in state 8.
        me.setState( me.params[ 0xb ], 0x86 );
        me.mode = 8;
        me.params[ 6 ] = me.posX;
        break;
      case 8:
        // Charges at 0x600 (6 pixels) a tick until 80 pixels from the start or, in animation 0x48,
        // until that animation ends; a step that would leave params[0]..params[2] stops it at
        // once.
        if( ( Math.abs( me.posX - me.params[ 6 ] ) < 0x5000 && me.getAnimation() != 0x48 ) || ( !me.animDone && me.getAnimation() == 0x48 ) ) {
          if( facingRight ) {
            me.velocityX = 0x600;
          } else {
            me.velocityX = -0x600;
          }
          if( ( oldX + me.velocityX ) > me.params[ 2 ] || ( oldX + me.velocityX ) < me.params[ 0 ] ) {
            me.velocityX = 0;
            me.mode = 1;
          } else {
            me.posX += me.velocityX;
          }
        } else {
          me.mode = 1;
        }
        break;
      case 0x10:
        me.posX += me.velocityX;
        // Knock-back: y moves opposite to velocityY, as in state 0x100.
        me.posY -= me.velocityY;
        if( me.animDone ) {
          // enemyCount rises here; the death path from state 0x100 enters 0x20 without passing this
          // line.
          GameCanvas.enemyCount++;
          me.setState( me.params[ 0xd ], 0 );
          me.mode = 0x20;
        }
        break;
      case 0x20:
        if( me.clampedIndex() == me.getFrameCount() - 1 ) {
          // params[21] > 0 gates the sound calls here and in state 0x400, and survival in state
          // 0x200.
          if( me.params[ 0x15 ] > 0 ) {
            GameLogic.stopSound( 0 );
            GameUi.stopChannel( 0 );
            GameCanvas.playLevelMusic();
          }
          GameCanvas.removeObject( me );
        }
        break;
      case 0x40:
        // Arrival is when the remaining vertical gap is within one step; x and y are then snapped
        // home.
        if( GameCanvas.absInt( me.posY - me.params[ 7 ] ) <= GameCanvas.absInt( me.velocityY ) ) {
          me.posX = me.params[ 6 ];
          me.posY = me.params[ 7 ];
          me.mode = 1;
        } else {
          me.posX += me.velocityX;
          me.posY += me.velocityY;
        }
        break;
      case 0x80:
        if( me.animDone ) {
          me.setState( me.params[ 9 ], 0 );
          me.mode = 2;
        }
        break;
      case 0x100:
        // Hit reaction. For params[15] of 10 or 8 the enemy stays put and, when the animation
        // ends, steps once to animation 9 or 7; the next end of that animation takes the other
        // branch, which also moves it.
        if( me.params[ 15 ] != 0xa && me.params[ 15 ] != 8 ) {
          me.posX += me.velocityX;
          me.posY -= me.velocityY;
        }
        if( me.animDone ) {
          if( me.params[ 15 ] != 0xa && me.params[ 15 ] != 8 ) {
            me.stateFlags |= 0x40000;
            // With params[18] of 1 or more it turns toward a player behind it (state 2) or resumes
            // patrol.
            if( me.params[ 18 ] < 1 ) {
              me.setState( me.params[ 0xd ], 0 );
              me.mode = 32;
              me.params[ 18 ] = 0;
              break;
            } else if( ( GameObject.hero.posX < me.posX && facingRight ) || ( GameObject.hero.posX > me.posX && !facingRight ) ) {
              me.setState( me.params[ 9 ], 0 );
              me.mode = 2;
              break;
            } else {
              me.mode = 1;
            }
          } else {
            if( me.params[ 15 ] == 0xa ) {
              me.params[ 15 ] = 9;
            } else if( me.params[ 15 ] == 8 ) {
              me.params[ 15 ] = 7;
            }
            me.setState( me.params[ 15 ], 6 );
          }
        }
        break;
      case 0x200:
        boolean pushedBack = false;

        // From frame 10 of animation params[24], each tick pushes the enemy 8 pixels (0x800) away
        // from the player and shakes the screen.
        if( me.getAnimation() == me.params[ 24 ] && me.clampedIndex() >= 0xa ) {
          pushedBack = true;
          if( me.posX > GameObject.hero.posX ) {
            me.velocityX = 0x800;
          } else {
            me.velocityX = -0x800;
          }
          me.posX += me.velocityX;

          GameLogic.startShake( 0x3, 0x2, 0x5 );
        }
        me.stateFlags |= 0x40000;

        if( me.animDone ) {
          // pushedBack only reflects the tick the animation ends on. Survival also needs params[18]
          // of at least 1.
          if( ( me.params[ 0x15 ] > 0 || !pushedBack ) && me.params[ 18 ] >= 1 ) {
            me.mode = 1;
          } else {
            me.params[ 18 ] = 0;
            GameCanvas.enemyCount++;
            me.setState( me.params[ 0xd ], 0 );
            me.mode = 0x20;
          }
        }
        break;
      case 0x400:
        // Returns to patrol at once; with params[21] positive it also switches the sound to
        // playMusic(0, 4, true).
        me.mode = 1;
        if( me.params[ 0x15 ] > 0 ) {
          GameLogic.stopSound( 0 );
          GameUi.stopChannel( 0 );
          GameLogic.playMusic( 0, 4, true );
        }
        break;
      case 0x800:
        if( me.animDone ) {
          me.mode = 1;
        }
        break;
    }
  }

  /**
   * Launcher. params[7] is an arm flag: it is set to 1 on every tick the player is not touching
   * and cleared on launch, so the player must leave and touch again to be launched twice.
   * params[6] == 1 restores the rest animation params[0] and disarms it.
   */
  public static void updateLauncher( GameObject me ) {
    if( me.params[ 6 ] == 1 ) {
      me.setState( me.params[ 0 ], 0 );
      me.params[ 6 ] = 0;
      me.params[ 7 ] = 0;
    }

    // centerX and centerY come from the whole-object bounds, before the loop below overwrites
    // bounds rect by rect; launch kinds 1, 3, 5 and 7 use them.
    me.computeBoundsSimple();

    int centerX = ( me.bounds[ 0 ] + me.bounds[ 2 ] ) / 2;
    int centerY = ( me.bounds[ 1 ] + me.bounds[ 3 ] ) / 2;

    if( overlapsMoving( GameObject.hero, me ) ) {
      if( me.params[ 7 ] == 1 ) {
        // Each hit rect of the current frame is tested in turn; negative animation or frame
        // indices are clamped to 0 for the lookup.
        int rectCount = me.sprite.getRectCount( me.sprite.getFrameKey( GameCanvas.maxInt( me.getAnimation(), 0 ), GameCanvas.maxInt( me.clampedIndex(), 0 ) ) );
        for( int i = 0; i < rectCount; i++ ) {
          me.computeBoundsAt( i );
          if( GameObject.hero.velocityY > 0 ) {
            // Anti-tunnelling: a player falling past the whole rect in one step is pulled to the
            // rect's vertical middle. Example with this object at y 0: top 100, bottom 110, player
            // at 95 falling 20 gives 115 > 110, so the player is put at 105.
            if( ( GameObject.hero.posY < me.posY + me.bounds[ 1 ] ) || ( ( GameObject.hero.posY - GameObject.hero.velocityY ) < me.posY + me.bounds[ 1 ] ) ) {
              if( GameObject.hero.posY + GameObject.hero.velocityY > me.posY + me.bounds[ 3 ] ) {
                GameObject.hero.posY = me.posY + ( me.bounds[ 1 ] + me.bounds[ 3 ] ) / 2;
              }
            }
          } else if( GameObject.hero.velocityY < 0 ) {
            // The same for a rising player that would cross the rect from below.
            if( GameObject.hero.posY > me.posY + me.bounds[ 3 ] && ( GameObject.hero.posY + GameObject.hero.velocityY < me.posY + me.bounds[ 1 ] ) ) {
              GameObject.hero.posY = me.posY + ( me.bounds[ 1 ] + me.bounds[ 3 ] ) / 2;
            }
          }

          // And for horizontal movement across the rect in either direction.
          if( GameObject.hero.velocityX > 0 ) {
            if( GameObject.hero.posX < me.posX + me.bounds[ 0 ] ) {
              if( GameObject.hero.posX + GameObject.hero.velocityX > me.posX + me.bounds[ 2 ] ) {
                GameObject.hero.posX = me.posX + ( me.bounds[ 0 ] + me.bounds[ 2 ] ) / 2;
              }
            }
          } else if( GameObject.hero.velocityX < 0 ) {
            if( GameObject.hero.posX > me.posX + me.bounds[ 2 ] ) {
              if( GameObject.hero.posX + GameObject.hero.velocityX < me.posX + me.bounds[ 0 ] ) {
                GameObject.hero.posX = me.posX + ( me.bounds[ 0 ] + me.bounds[ 2 ] ) / 2;
              }
            }
          }

          // Launch: the player's position must be inside the rect. params[0] picks where the
          // player is placed: the centre, the top, a corner or an edge, or beside the rect for the
          // sideways kinds.
          if( containsPosition( GameObject.hero, me ) ) {
            switch( me.params[ 0 ] ) {
              case 1:
              case 3:
              case 5:
              case 7:
                GameObject.hero.posX = me.posX + centerX;
                GameObject.hero.posY = me.posY + centerY;
                break;
              case 2:
                GameObject.hero.posY = me.posY + me.bounds[ 1 ];
                break;
              case 0x10:
              case 0x14:
              case 0x28:
              case 0x2c:
              case 0x39:
              case 0x3d:
                // Sideways kinds: the player is turned to face the launch direction given by
                // params[1]'s sign.
                if( ( ( GameObject.hero.attributes & 1 ) == 0 && me.params[ 1 ] < 0 ) || ( ( GameObject.hero.attributes & 1 ) != 0 && me.params[ 1 ] > 0 ) ) {
                  GameObject.hero.flipDirection();
                }
                // dropToGround runs only while Vehicle.lastTile is -1. Each launch below sets it
                // back to -1.
                if( Vehicle.lastTile == -1 ) {
                  ActorController.dropToGround( GameObject.hero, 0x1000 );
                }
                if( me.params[ 1 ] > 0 ) {
                  // Placed 10 pixels (0xa00) past the edge it leaves from.
                  GameObject.hero.posX = me.posX + me.bounds[ 2 ] + 0xa00;
                } else if( me.params[ 1 ] < 0 ) {
                  GameObject.hero.posX = me.posX + me.bounds[ 0 ] - 0xa00;
                }
                break;
              case 0x11:
              case 0x3a:
                GameObject.hero.posX = me.posX + me.bounds[ 2 ];
                GameObject.hero.posY = me.posY + me.bounds[ 1 ];
                break;
              case 0x12:
              case 0x3b:
                GameObject.hero.posX = me.posX + ( ( me.bounds[ 0 ] + me.bounds[ 2 ] ) / 2 );
                GameObject.hero.posY = me.posY + me.bounds[ 1 ];
                break;
              case 0x13:
              case 0x3c:
                GameObject.hero.posX = me.posX + me.bounds[ 0 ];
                GameObject.hero.posY = me.posY + me.bounds[ 1 ];
                break;
              case 0x15:
              case 0x3e:
                GameObject.hero.posX = me.posX + me.bounds[ 0 ];
                GameObject.hero.posY = me.posY + me.bounds[ 3 ];
                break;
              case 0x16:
              case 0x3f:
                GameObject.hero.posX = me.posX + ( ( me.bounds[ 0 ] + me.bounds[ 2 ] ) / 2 );
                GameObject.hero.posY = me.posY + me.bounds[ 1 ];
                break;
              case 0x17:
              case 0x40:
                GameObject.hero.posX = me.posX + me.bounds[ 2 ];
                GameObject.hero.posY = me.posY + me.bounds[ 3 ];
                break;
              case 0x20:
              case 0x21:
              case 0x22:
              case 0x23:
              case 0x24:
              case 0x25:
              case 0x26:
              case 0x27:
                GameObject.hero.posX = me.posX + ( ( me.bounds[ 0 ] + me.bounds[ 2 ] ) / 2 );
                GameObject.hero.posY = me.posY + ( ( me.bounds[ 1 ] + me.bounds[ 3 ] ) / 2 );
                break;
            }

            // params[1] and params[2] are in pixels per tick: 12 gives velocityX 3072.
            GameObject.hero.velocityX = me.params[ 1 ] << 8;
            GameObject.hero.velocityY = me.params[ 2 ] << 8;

            // A purely horizontal launch clears flag set 0x109a when going right and 0x2248 when
            // going left.
            if( GameObject.hero.velocityY == 0 ) {
              if( GameObject.hero.velocityX > 0 ) {
                GameUi.clearFlags( 0x109a );
              } else if( GameObject.hero.velocityX < 0 ) {
                GameUi.clearFlags( 0x2248 );
              }
            }

            // Player state 0x10 takes extra flags, 0x100 from params[8] == 1 and 0xc0 from
            // params[9] == 1, and the player is turned to face right.
            if( me.params[ 5 ] == 0x10 ) {
              int flags = 0;
              if( me.params[ 8 ] == 1 ) {
                flags = 0x100;
              }
              if( me.params[ 9 ] == 1 ) {
                flags |= 0xc0;
              }
              GameObject.hero.setMode( me.params[ 5 ], flags );
              if( ( GameObject.hero.attributes & 1 ) != 0 ) {
                GameObject.hero.attributes ^= 1;
              }
            } else {
              GameObject.hero.setMode( me.params[ 5 ], 0 );
            }
            GameObject.hero.setState( me.params[ 3 ], 6 );

            // The launcher plays animation params[4] with flags 4096 and stays disarmed until the
            // player leaves.
            me.setState( me.params[ 4 ], 4096 );
            me.params[ 7 ] = 0;
            Vehicle.lastTile = -1;
            GameLogic.playMusic( 1, -1, false );

            // A partner of type 0x2d is released into its state 8 with animation 2, and key input
            // is unlocked.
            if( GameObject.hero.partner != null ) {
              if( GameObject.hero.partner.objectType == 0x2d ) {
                GameObject.hero.partner.setState( 2, 0 );
                GameObject.hero.partner.mode = 8;
                ActorController.unlockKeys();
                GameObject.hero.partner = null;
              }
            }
            // Only the first rect that launches the player counts this tick.
            break;
          }
        }
      }
    } else {
      me.params[ 7 ] = 1;
    }
    // Once another animation ends, the rest animation params[0] comes back.
    if( me.animDone ) {
      if( me.getAnimation() != me.params[ 0 ] ) {
        me.setState( me.params[ 0 ], 0 );
      }
    }
  }

  // Intersection of the lines (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4); the result is stored in GameObject.tmpRect.
  private static boolean segmentsIntersect( int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4 ) {
    // a, b and c, d are the direction components of the two lines and e, f their constants, so the
    // lines are b*x - a*y = e and d*x - c*y = f.
    long a = x1 - x2;
    long b = y1 - y2;
    long c = x3 - x4;
    long d = y3 - y4;
    long e = ( x2 * y1 ) - ( x1 * y2 );
    long f = ( x4 * y3 ) - ( x3 * y4 );
    // Every term gets the same factor 256, which cancels in t / det and in n, so the stored point
    // is in the input units (whole pixels when crossesSegment calls).
    a <<= 8;
    b <<= 8;
    c <<= 8;
    d <<= 8;
    e <<= 8;
    f <<= 8;
    // Two vertical lines never meet here, even when they coincide.
    if( a == 0 && c == 0 ) {
      return false;
    }
    // Vertical first line against horizontal second: the crossing is (x1, y3) if it lies within
    // both spans.
    if( a == 0 && d == 0 && inRange( x1, x3, x4 ) && inRange( y3, y1, y2 ) ) {
      GameObject.tmpRect[ 0 ] = x1;
      GameObject.tmpRect[ 1 ] = y3;
      return true;
    }
    if( b == 0 && c == 0 && inRange( x3, x1, x2 ) && inRange( y1, y3, y4 ) ) {
      GameObject.tmpRect[ 0 ] = x3;
      GameObject.tmpRect[ 1 ] = y1;
      return true;
    }
    // Cramer's rule gives x = (c*e - a*f) / det. Example without the factor 256: (0,0)-(10,10)
    // against (0,10)-(10,0) gives a = b = c = -10, d = 10, e = 0, f = 100, so det = 200, t = 1000
    // and x = 5, then y = 5. Equal products mean parallel lines, which report no crossing.
    long det = ( c * b ) - ( a * d );
    if( c * b == a * d ) {
      return false;
    }

    long t = ( c * e ) - ( a * f );
    long eDet = e * det;
    long fDet = f * det;
    long n;
    // y comes from whichever line has a non-zero x component: the second line when a is 0, or when
    // d is 0 and c is not; the first line otherwise. The earlier checks keep the chosen divisor
    // non-zero.
    if( d != 0 || c == 0 ) {
      if( b == 0 && a != 0 ) {
        n = ( ( b * t ) - eDet ) / ( a * det );
      } else if( a != 0 ) {
        n = ( ( b * t ) - eDet ) / ( a * det );
      } else {
        n = ( ( d * t ) - fDet ) / ( c * det );
      }
    } else {
      n = ( ( d * t ) - fDet ) / ( c * det );
    }
    // Both coordinates are truncated toward zero by long division.
    GameObject.tmpRect[ 0 ] = ( int )( t / det );
    GameObject.tmpRect[ 1 ] = ( int )n;
    // The general case reports where the lines cross without checking the segments' extents;
    // crossesSegment checks that with overlapsRange.
    return true;
  }

  /**
   * Takes a pool slot, resets it and places the object at pixel (px, py). With params, a spawn
   * record is also kept in the first free of 30 spawnRecords slots. Returns null if no slot is free
   * or anything throws.
   */
  static GameObject spawnEntityAt( int type, int spriteIndex, int px, int py, short[] params ) {
    try {
      int recordSlot = -1;
      short[] record = null;
      if( params != null ) {
        // A record is a 7-entry header followed by a copy of params: kind 2, the id, spriteIndex,
        // the id again, px, py and 1.
        record = new short[ params.length + 5 + 2 ];
        record[ 0 ] = 2;
        // The id is 20000 plus the counter, cut to a short. It stays positive only while
        // spawnCursor is at most 12767, and the counter advances only when params is non-null.
        record[ 1 ] = ( ( short )( 20000 + ( short )GameCanvas.spawnCursor++ ) );
        record[ 2 ] = ( ( short )spriteIndex );
        record[ 3 ] = record[ 1 ];
        record[ 4 ] = ( ( short )px );
        record[ 5 ] = ( ( short )py );
        record[ 6 ] = 1;
        // params[0] lands at record[7].
        for( int i = 7; i < record.length; i++ ) {
          record[ i ] = params[ i - 5 - 2 ];
        }
        // With all 30 slots taken the record still supplies spawnId, but it isn't stored and
        // recordIndex stays -1.
        for( int i = 0; i < 30; i++ ) {
          if( GameCanvas.spawnRecords[ i ] == null ) {
            GameCanvas.spawnRecords[ i ] = record;
            recordSlot = i;
            GameCanvas.spawnRecordCount++;
            break;
          }
        }
      }

      byte poolIndex;

      if( ( poolIndex = GameUi.findFreeSlot() ) == -1 ) {
        return null;
      } else {
        GameObject e = ( GameCanvas.objectPool[ poolIndex ] );
        // resetEntity must come first, since it nulls bounds and params and sets poolSlot, spawnId
        // and recordIndex to -1.
        resetEntity( e );
        e.poolSlot = poolIndex;
        e.recordIndex = ( ( short )recordSlot );
        // Pixel position in, fixed point stored.
        e.posX = px << 8;
        e.posY = py << 8;
        // getSpriteData gives null for an index outside 0..100.
        e.sprite = getSpriteData( spriteIndex );
        e.objectType = type;
        e.bounds = new int[ 4 ];

        if( record != null ) {
          e.spawnId = record[ 1 ];
        }

        // applyShortParams gets the caller's params, not the record with its header.
        e.applyShortParams( params );

        // Registration comes last, once all fields are set.
        GameUi.register( e );

        return e;
      }
    } catch( Exception ex ) {
      return null;
    }
  }

  // Octagonal approximation of sqrt(dx*dx + dy*dy).
  public static final int approxDistance( int dx, int dy ) {
    int min, max, approx;
    if( dx < 0 ) {
      dx = -dx;
    }
    if( dy < 0 ) {
      dy = -dy;
    }
    if( dx < dy ) {
      min = dx;
      max = dy;
    } else {
      min = dy;
      max = dx;
    }
    // The shifts compute 246 * max + 102 * min, so the result is about 0.96 * max + 0.40 * min.
    // Example: (3, 4) gives (984 + 306) >> 8 = 5; (100, 0) gives 96. max must stay below about
    // 2^23 for max << 8 to fit an int.
    approx = ( max << 8 ) + ( max << 3 ) - ( max << 4 ) - ( max << 1 ) + ( min << 7 ) - ( min << 5 ) + ( min << 3 ) - ( min << 1 );
    return approx >> 8;
  }

  /**
   * Flame hazard: state 0 shows animation params[1], and state 2 burns the player on contact with
   * onInteract argument 3.
   */
  public static void updateFlameThrower( GameObject me ) {
    switch( me.mode ) {
      case 0:
        me.setState( me.params[ 1 ], 0 );
        me.mode = 2;
        break;
      case 2:
        // modeTimer only advances on isBossLevel levels, and removal follows after 26 such
        // ticks. Contact skips the removal test that tick.
        if( GameUi.isBossLevel( GameCanvas.currentLevel ) ) {
          me.modeTimer++;
        }
        if( overlapsMoving( me, GameObject.hero ) ) {
          GameObject.hero.onInteract( me, 3 );
          break;
        }
        if( GameUi.isBossLevel( GameCanvas.currentLevel ) ) {
          if( me.modeTimer > 0x19 ) {
            me.modeTimer = 0;
            GameCanvas.removeObject( me );
          }
        }
        break;
    }
  }

  /**
   * In state 1, a fast player touching it triggers its own onInteract; otherwise a player entering
   * the trigger rect params[0..3] starts it with velocityY 0x1400 (20 pixels a tick) and params[4]
   * set to 0, and state 2 leaves motion to ActorMover.applyGravity. State 4 removes it on the last
   * frame.
   */
  static void updateFish( GameObject me ) {
    switch( me.mode ) {
      case 1:
        me.setState( 0, 0 );
        me.computeBounds();
        GameObject.hero.computeBounds();

        // Both boxes must exist for either test to run.
        if( me.bounds != null && GameObject.hero.bounds != null ) {
          if( isFastMoving() ) {
            if( overlapsMoving( me, GameObject.hero ) ) {
              me.onInteract( GameObject.hero, 0 );
            }
          } else {
            if( overlapsRect( GameObject.hero, me.params ) ) {
              me.velocityY = 0x1400;
              me.velocityX = 0;
              me.params[ 4 ] = 0;
              me.mode = 2;
            }
          }
        }
        break;
      case 2:
        ActorMover.applyGravity( me );
        break;
      case 4:
        if( me.clampedIndex() == me.getFrameCount() - 1 ) {
          GameCanvas.removeObject( me );
        }
        break;
    }
  }

  /**
   * Maps a direction between 0 and fullTurn to a bucket 0..6: angles over halfTurn are folded
   * back, scaled to 0..12 and halved rounding up. Example: halfTurn / 2 scales to 6, giving 3;
   * halfTurn / 12 scales to 1, which rounds up to 1. A negative input is only made absolute.
   */
  static int directionIndex( int direction ) {
    int angle = Math.abs( direction );
    if( direction > GameCanvas.halfTurn ) {
      angle = GameCanvas.fullTurn - angle;
    }
    angle = ( angle * 12 ) / GameCanvas.halfTurn;
    return ( angle / 2 + angle % 2 );
  }

  public static int getSegmentCount( int path ) {
    // paths[path][1] is the segment count n. By the index arithmetic here, a record holds flags
    // at 0, n at 1, n + 1 points as x,y pairs from index 6, one value per segment from 2n + 8, and
    // one slot per segment from 3n + 8.
    return GameObject.paths[ path ][ 1 ];
  }

  public static int getSegmentLength( int path, int segment ) {
    // Reads the per-segment value that follows the point list.
    return GameObject.paths[ path ][ segmentLengthIndex( path, segment ) ];
  }

  private static int segmentLengthIndex( int path, int segment ) {
    // For n = 4 the points fill 6..15, so segment values start at 16 and slots at 20. segment is
    // the segment number, 0..n-1.
    return segment + 6 + 2 * GameObject.paths[ path ][ 1 ] + 2;
  }

  public static int getPathFlags( int path ) {
    // A negative path reads as no flags.
    if( path < 0 ) {
      return 0;
    }
    // paths[path][0] holds the flags; bit 0x8000 enables per-segment flags.
    return GameObject.paths[ path ][ 0 ];
  }

  public static int getSegmentFlags( int path, int segment ) {
    // Without path flag 0x8000 no segment flags are read, so 0 is returned.
    if( ( getPathFlags( path ) & 0x8000 ) == 0 ) {
      return 0;
    }
    return GameObject.paths[ path ][ segmentFlagsIndex( path, segment ) ];
  }

  private static int segmentFlagsIndex( int path, int segment ) {
    // Per-segment flags follow the per-segment values: index 3n + 8 + segment.
    return segment + 6 + 3 * GameObject.paths[ path ][ 1 ] + 2;
  }

  /**
   * Classifies a segment's slope: 2 and 4 when, with ends ordered by x, the left end has the
   * larger y by at least a pixel; 1 and 3 otherwise, which covers flat and vertical ones. 3 and 4
   * are chosen when segment flag 0x8000 is set.
   */
  public static int getCollisionMode( int path, int segment ) {
    loadSegment( path, segment );
    int x1 = GameObject.pathX1;
    int y1 = GameObject.pathY1;
    int x2 = GameObject.pathX2;
    int y2 = GameObject.pathY2;
    // Endpoints are ordered by x so the sign test below depends only on the y difference.
    if( x1 > x2 ) {
      int temp = x1;
      x1 = x2;
      x2 = temp;
      temp = y1;
      y1 = y2;
      y2 = temp;
    }
    // Both differences are taken in whole pixels by >> 8, which rounds down. x1 - x2 is now 0 or
    // negative, so the product is negative only when x differs and y1 - y2 is at least 256, one
    // pixel.
    if( ( ( x1 - x2 ) >> 0x8 ) * ( ( y1 - y2 ) >> 0x8 ) < 0 ) {
      if( ( getSegmentFlags( path, segment ) & 0x8000 ) != 0 ) {
        return 4;
      }
      return 2;
    } else {
      if( ( getSegmentFlags( path, segment ) & 0x8000 ) != 0 ) {
        return 3;
      }
      return 1;
    }
  }

  static Sprite getSpriteData( int id ) {
    // sprites must have at least 101 entries, since 100 is accepted.
    if( id < 0 || id > 100 ) {
      return null;
    }
    return GameCanvas.sprites[ id ];
  }

  // Box overlap, with each box stretched by its object's current velocity.
  static final boolean overlapsMoving( GameObject a, GameObject b ) {
    int dxAPos = 0;
    int dyAPos = 0;
    int dxANeg = 0;
    int dyANeg = 0;
    int dxBPos = 0;
    int dyBPos = 0;
    int dxBNeg = 0;
    int dyBNeg = 0;

    // Only the side an object moves toward is stretched: a positive speed extends the far edge, a
    // negative one the near edge. Example: bounds 0..16 pixels and velocityX +4 pixels give an x
    // span of 0..20; -4 gives -4..16. Both objects need bounds.
    if( a.velocityX >= 0 ) {
      dxAPos = a.velocityX;
    } else {
      dxANeg = a.velocityX;
    }
    if( a.velocityY >= 0 ) {
      dyAPos = a.velocityY;
    } else {
      dyANeg = a.velocityY;
    }
    if( b.velocityX >= 0 ) {
      dxBPos = b.velocityX;
    } else {
      dxBNeg = b.velocityX;
    }
    if( b.velocityY >= 0 ) {
      dyBPos = b.velocityY;
    } else {
      dyBNeg = b.velocityY;
    }

    return GameObject.boxesIntersect( a.posX + a.bounds[ 0 ] + dxANeg, a.posY + a.bounds[ 1 ] + dyANeg, a.posX + a.bounds[ 2 ] + dxAPos, a.posY + a.bounds[ 3 ] + dyAPos, b.posX + b.bounds[ 0 ] + dxBNeg, b.posY + b.bounds[ 1 ] + dyBNeg, b.posX + b.bounds[ 2 ] + dxBPos, b.posY + b.bounds[ 3 ] + dyBPos );
  }

  private static boolean containsPosition( GameObject a, GameObject b ) {
    // Tests a's position point, not its box, against b's box in world coordinates.
    return GameObject.overlapsRange( a.posX, a.posY, b.posX + b.bounds[ 0 ], b.posY + b.bounds[ 1 ], b.posX + b.bounds[ 2 ], b.posY + b.bounds[ 3 ] );
  }

  static final boolean overlapsRect( GameObject a, int[] b ) {
    // b is an absolute rectangle; only b[0..3] are read, so a params array can hold a trigger rect
    // in its first four entries.
    return GameObject.boxesIntersect( a.posX + a.bounds[ 0 ], a.posY + a.bounds[ 1 ], a.posX + a.bounds[ 2 ], a.posY + a.bounds[ 3 ], b[ 0 ], b[ 1 ], b[ 2 ], b[ 3 ] );
  }

  private static boolean inRangeWithMargin( int a, int b, int c, int d ) {
    // Inclusive test against the span of b and c, either order, widened by d on both sides.
    // Example: a 5, span 10..20, margin 5 passes.
    if( b < c ) {
      return a >= b - d && a <= c + d;
    } else {
      return a >= c - d && a <= b + d;
    }
  }

  public final static boolean inRange( int a, int b, int c ) {
    // Inclusive either way round; equal bounds accept only that value.
    if( b < c ) {
      return ( a >= b && a <= c );
    } else {
      return ( a >= c && a <= b );
    }
  }

  /**
   * Sweeps the move from (px, py) by (dx, dy) against one path segment. On success tmpRect[0..1]
   * holds the crossing point in fixed point.
   */
  public static boolean crossesSegment( int px, int py, int path, int segment, int dx, int dy ) {
    loadSegment( path, segment );
    // Quick reject: the start point must lie within 32768 (128 pixels) of the segment's box on
    // both axes; the end of the move is not considered here.
    if( !inRangeWithMargin( px, GameObject.pathX1, GameObject.pathX2, 32768 ) || !inRangeWithMargin( py, GameObject.pathY1, GameObject.pathY2, 32768 ) ) {
      return false;
    }

    int px2 = px + dx, py2 = py + dy;
    // Everything is rounded to whole pixels before intersecting: 0x1280 (18.5 pixels) becomes 19.
    // pathX1..pathY2 are overwritten with pixel values and stay so until the next loadSegment.
    px = ( px + 128 ) >> 8;
    py = ( py + 128 ) >> 8;
    px2 = ( px2 + 128 ) >> 8;
    py2 = ( py2 + 128 ) >> 8;
    GameObject.pathX1 = ( GameObject.pathX1 + 0x80 ) >> 8;
    GameObject.pathY1 = ( GameObject.pathY1 + 0x80 ) >> 8;
    GameObject.pathX2 = ( GameObject.pathX2 + 0x80 ) >> 8;
    GameObject.pathY2 = ( GameObject.pathY2 + 0x80 ) >> 8;

    // Near-flat segment (1 pixel of rise or less) with the move's mid y within 1 pixel of it: the
    // hit is taken at the end x of the move on the segment's first y, accepted only if that x lies
    // within the segment.
    if( ( Math.abs( GameObject.pathY1 - GameObject.pathY2 ) <= 1 ) && Math.abs( ( py + py2 ) / 2 - GameObject.pathY1 ) <= 1 ) {
      // tmpRect is written before the range test, so it changes even when this path returns false.
      GameObject.tmpRect[ 0 ] = px2 << 8;
      GameObject.tmpRect[ 1 ] = GameObject.pathY1 << 8;
      return inRange( px2, GameObject.pathX1, GameObject.pathX2 );
    }

    if( segmentsIntersect( px, py, px2, py2, GameObject.pathX1, GameObject.pathY1, GameObject.pathX2, GameObject.pathY2 ) ) {
      GameObject.tmpRect[ 0 ] <<= 8;
      GameObject.tmpRect[ 1 ] <<= 8;
      // The line crossing must lie in both the move's box and the segment's box to count.
      if( !GameObject.overlapsRange( GameObject.tmpRect[ 0 ] >> 8, GameObject.tmpRect[ 1 ] >> 8, px, py, px2, py2 ) || !GameObject.overlapsRange( GameObject.tmpRect[ 0 ] >> 8, GameObject.tmpRect[ 1 ] >> 8, GameObject.pathX1, GameObject.pathY1, GameObject.pathX2, GameObject.pathY2 ) ) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Box test of a point against one segment's endpoints; it reads paths directly with the same 2 *
   * segment + 6 index as loadSegment, so pathX1..pathY2 are left alone.
   */
  public static boolean isInSegmentBox( int px, int py, int path, int segment ) {
    int loc = segment + ( segment + 6 );
    int x1 = GameObject.paths[ path ][ loc ];
    int y1 = GameObject.paths[ path ][ loc + 1 ];

    int x2 = GameObject.paths[ path ][ loc + 0x2 ];
    int y2 = GameObject.paths[ path ][ loc + 0x3 ];
    // An axis on which the segment spans under 512 (2 pixels) accepts any coordinate, so a
    // vertical segment only checks y. Bounds are inclusive.
    if( ( Math.abs( x1 - x2 ) < 512 || inRange( px, x1, x2 ) ) && ( Math.abs( y1 - y2 ) < 512 || inRange( py, y1, y2 ) ) ) {
      return true;
    }

    return false;
  }

  public final static boolean rectsOverlap( int[] a, int offsetA, int[] b, int offsetB ) {
    // Rects are (left, top, right, bottom) at the given offsets; shared edges count as overlap.
    return ( ( a[ offsetA ] <= b[ ( 2 + offsetB ) ] && b[ offsetB ] <= a[ ( 2 + offsetA ) ] ) && ( a[ ( 1 + offsetA ) ] <= b[ ( 3 + offsetB ) ] && b[ ( 1 + offsetB ) ] <= a[ ( 3 + offsetA ) ] ) );
  }

  public static void loadSegment( int path, int segment ) {
    // A negative path or segment returns without writing pathX1..pathY2, so those statics keep what
    // the previous call left.
    if( path < 0 || segment < 0 ) {
      return;
    }
    // Segment k runs from point k to point k + 1 of the list that starts at index 6.
    int loc = segment + ( segment + 6 );
    GameObject.pathX1 = GameObject.paths[ path ][ loc ];
    GameObject.pathY1 = GameObject.paths[ path ][ loc + 1 ];
    GameObject.pathX2 = GameObject.paths[ path ][ loc + 2 ];
    GameObject.pathY2 = GameObject.paths[ path ][ loc + 3 ];
  }

  /**
   * Magnet pieces in the boss fight, kind params[1] 0 or 1. Kind 1 waits for the player to touch
   * it in animation 1 while the boss is in state 0x19, then puts the boss in 0x20. Kind 0 then
   * launches the boss at velocityY -3072 aimed at itself and, on contact, stops it, removes the
   * current zone and gives the boss animation 0xc. Both go back to state 1 on boss state 0x21.
   */
  public static void updateMagnet( GameObject me ) {
    switch( me.mode ) {
      case 0:
        me.setState( me.params[ 1 ], 0 );
        me.mode = 1;
        break;
      case 1:
        switch( me.params[ 1 ] ) {
          case 0:
            if( GameObject.stageObject.mode == 0x20 ) {
              me.mode = 2;
              GameObject.stageObject.velocityY = -3072;
              // Within 15 pixels (3840) horizontally the boss goes straight; otherwise velocityX
              // scales by the ratio of the gaps so the path points at the magnet. Example: 100
              // pixels across and 200 pixels toward negative y gives 25600 * -3072 / -51200 =
              // 1536. The vertical gap must be non-zero.
              if( ( GameObject.stageObject.posX >= me.posX - 3840 && GameObject.stageObject.posX <= me.posX + 3840 ) ) {
                GameObject.stageObject.velocityX = 0;
              } else {
                GameObject.stageObject.velocityX = ( me.posX - GameObject.stageObject.posX ) * GameObject.stageObject.velocityY / ( me.posY - GameObject.stageObject.posY );
              }
              // Clears stateFlags bits 0x1, 0x80 and 0x100, as updateFollow does when it releases
              // the boss.
              GameObject.stageObject.stateFlags &= 0xfffffe7e;
            }
            break;
          case 1:
            if( overlapsMoving( me, GameObject.hero ) ) {
              if( me.getAnimation() == 1 ) {
                if( GameObject.stageObject.mode == 0x19 ) {
                  GameObject.stageObject.mode = 0x20;
                  me.setState( 2, 0x80 );
                  me.mode = 2;
                  GameObject.stageObject.setState( 0xa, 0 );
                }
              }
            }
            break;
        }
        break;
      case 2:
        switch( me.params[ 1 ] ) {
          case 0:
            if( GameObject.stageObject.mode == 0x20 ) {
              if( overlapsMoving( me, GameObject.stageObject ) ) {
                // A velocityY of 0 means the stop already happened, so the removal runs once.
                if( GameObject.stageObject.velocityY != 0 ) {
                  GameObject.stageObject.velocityX = 0;
                  GameObject.stageObject.velocityY = 0;
                  GameCanvas.removeObject( GameCanvas.heldObject );
                  GameObject.stageObject.setState( 0xc, 0x80 );
                }
              }
            }
            if( GameObject.stageObject.mode == 0x21 ) {
              me.mode = 1;
            }
            if( GameObject.stageObject.mode == 0x20 ) {
              // While the boss is held, marker walks 1280 a tick toward within 10 pixels (2560) of
              // this magnet, unless it shows animation 0x38.
              if( GameObject.marker.getAnimation() != 0x38 ) {
                if( GameObject.marker.posX < me.posX - 2560 ) {
                  GameObject.marker.posX += 1280;
                }
                if( GameObject.marker.posX > me.posX + 2560 ) {
                  GameObject.marker.posX -= 1280;
                }
              }
            }
            break;
          case 1:
            if( GameObject.stageObject.mode == 0x21 ) {
              me.mode = 1;
              me.setState( 1, 0 );
            }
            break;
        }
        break;
    }
  }

  /**
   * Sets up an object in place like spawnEntityAt but with no pool slot, reset or spawn record;
   * fields not written here keep their old values.
   */
  static GameObject initEntity( GameObject e, int type, int spriteIndex, int px, int py, short[] params ) {
    e.posX = px << 8;
    e.posY = py << 8;
    e.sprite = getSpriteData( spriteIndex );
    e.objectType = type;
    e.bounds = new int[ 4 ];

    e.applyShortParams( params );

    GameUi.register( e );

    return e;
  }

  /**
   * Moves the boss onto script object id and hands off to state 1 on its next tick.
   */
  static void snapToPoint( int id ) {
    GameObject.stageObject.posX = GameCanvas.scriptObjects[ id ].posX;
    GameObject.stageObject.posY = GameCanvas.scriptObjects[ id ].posY;
    GameObject.stageObject.mode = 0xd;
    GameObject.stageObject.params[ 10 ] = 1;
  }

  public static int sign( int val ) {
    if( val < 0 ) {
      return -1;
    } else if( val > 0 ) {
      return 1;
    }
    return 0;
  }

  public static void placeEntity( GameObject me ) {
    // The animation is set first, then the position from params[2] and params[3] in pixels, offset
    // by the parallax.
    setAnimFromParam( me );
    // Same parallax mapping as updateFinalBoss, for params[2] and params[3]; only x is capped, and
    // mapRows must be non-zero.
    if( ( GameCanvas.camX * GameCanvas.parallaxWidth ) / GameCanvas.mapCols > ( 0x10 * GameCanvas.parallaxWidth ) - GameCanvas.getScreenWidth() ) {
      me.posX = ( ( ( ( me.params[ 2 ] - ( ( 0x10 * GameCanvas.parallaxWidth ) - GameCanvas.getScreenWidth() ) ) + GameCanvas.camX ) << 8 ) );
      me.posY = ( ( ( me.params[ 3 ] - ( ( GameCanvas.camY * GameCanvas.parallaxHeight ) / GameCanvas.mapRows ) + GameCanvas.camY ) << 8 ) );
    } else {
      me.posX = ( ( ( me.params[ 2 ] - ( ( GameCanvas.camX * GameCanvas.parallaxWidth ) / GameCanvas.mapCols ) + GameCanvas.camX ) << 8 ) );
      me.posY = ( ( ( me.params[ 3 ] - ( ( GameCanvas.camY * GameCanvas.parallaxHeight ) / GameCanvas.mapRows ) + GameCanvas.camY ) << 8 ) );
    }
  }

  public static void setAnimFromParam( GameObject me ) {
    me.setState( me.params[ 1 ], 0 );
  }

  /**
   * Trigger area that watches the objects with ids params[3..5] and acts when every found one
   * stands inside this object's world bounds. params[2] selects the action: 0 activate, 1 release,
   * 2 save a checkpoint, 3 finish the level.
   */
  static void updateLinked( GameObject me, boolean scriptMode ) {
    boolean allInside = false;

    final GameObject[] watched = new GameObject[ 3 ];

    for( int i = 0; i < 3; i++ ) {
      // findById may return null; a missing object is skipped and does not block the check.
      watched[ i ] = GameUi.findById( me.params[ 3 + i ] );
    }

    final GameObject[] targets = new GameObject[ 3 ];
    for( int i = 0; i < 3; i++ ) {
      targets[ i ] = GameUi.findById( me.params[ 6 + i ] );
    }

    for( int i = 0; i < 3; i++ ) {
      // allInside ends true only if each found object is inside; one outside breaks with false,
      // and no found objects leaves it false.
      if( watched[ i ] != null ) {
        if( GameObject.overlapsRange( watched[ i ].posX, watched[ i ].posY, me.bounds[ 0 ], me.bounds[ 1 ], me.bounds[ 2 ], me.bounds[ 3 ] ) ) {
          allInside = true;
        } else {
          allInside = false;
          break;
        }
      }
    }

    if( allInside ) {
      switch( me.params[ 2 ] ) {
        case 1:
        case 0:
          for( int i = 0; i < 3; i++ ) {
            // With scriptMode set, only the first non-negative id in params[6..8] runs an event.
            // Without it, every found target is activated (action 0) or released (action 1).
            if( scriptMode ) {
              // In scriptMode the ids are used as script numbers directly, so no object with that
              // id needs to exist.
              if( me.params[ 6 + i ] >= 0 ) {
                if( me.params[ 2 ] == 0 ) {
                  GameLogic.loadScript( me.params[ 6 + i ] );
                  break;
                } else if( me.params[ 2 ] == 1 ) {
                  GameLogic.stopScript();
                }
                break;
              }
            } else {
              if( targets[ i ] != null ) {
                if( me.params[ 2 ] == 0 ) {
                  targets[ i ].markActive();
                } else {
                  markInactive( targets[ i ] );
                }
              }
            }
          }
          break;
        case 3:
          GameUi.finishLevel();
          break;
        case 2:
          GameCanvas.removeObject( me );
          GameUi.saveCheckpoint();
          return;
      }

      // Actions 0 and 1 without scriptMode leave this object in place and fire again each tick the
      // check passes. Every other outcome removes it.
      if( me.params[ 2 ] == 1 || me.params[ 2 ] == 0 ) {
        if( !scriptMode ) {
          return;
        }
      }
      GameCanvas.removeObject( me );
    }
  }

  /**
   * Touch switch with three animations from params[1]: rest, hit (+1, played once) and spent (+2).
   * It rearms only after its box has left the view.
   */
  static void updateBounce( GameObject me ) {
    switch( me.mode ) {
      case 0:
        me.setState( me.params[ 1 ], 0 );
        // setState at the top runs every tick in state 0; the hit animation starts only on
        // contact.
        if( overlapsMoving( me, GameObject.hero ) ) {
          me.setState( me.params[ 1 ] + 1, 0x80 );
          me.mode = 1;
        }
        break;
      case 1:
        if( me.animDone ) {
          me.setState( me.params[ 1 ] + 2, 0x80 );
          me.mode = 2;
        }
        break;
      case 2:
        if( !overlapsRect( me, GameCanvas.viewBounds ) ) {
          me.setState( me.params[ 1 ], 0x80 );
          me.mode = 0;
        }
        break;
    }
  }

  /**
   * Rolling hazard. The first switch handles contact and the second the motion, so a state change
   * in the second affects contact only from the next tick. At rest, touching it calls the player's
   * onInteract; once rolling, touching catches the player: animation 0x50, mode 0x14, partner
   * cleared.
   */
  static void updateBall( GameObject me ) {
    switch( me.mode ) {
      case 0:
        if( overlapsMoving( GameObject.hero, me ) ) {
          GameObject.hero.onInteract( me, 0 );
        }
        break;
      case 1:
      case 2:
        if( overlapsMoving( GameObject.hero, me ) ) {
          GameObject.hero.setState( 0x50, 0x80 );
          GameObject.hero.setMode( 0x14, 0 );
          GameObject.hero.partner = null;
        }
        break;
    }

    switch( me.mode ) {
      case 0:
        me.setState( 0, 0 );
        // The player entering trigger rect params[0..3] wakes it; state 2 starts once animation 1
        // has played and sets bit 0x80000000.
        if( overlapsRect( GameObject.hero, me.params ) ) {
          me.setState( 0x1, 0x0 );
          me.mode = 1;
        }
        break;
      case 1:
        if( me.animDone ) {
          me.setState( 0x3, 0x6 );
          me.mode = 2;
          me.attributes |= 0x80000000;
        }
        break;
      case 2:
        if( GameObject.overlapsBounds( me.posX, me.posY, GameCanvas.limitBounds ) ) {
          GameLogic.startShake( 0x1, 1, 3 );
        }

        // Pushes 1024 a tick in the facing direction and adds 768 of gravity; on-screen, from rest
        // it hits the 1241 cap on the second tick (1024, then 2048 cut to 1241).
        if( ( me.attributes & 1 ) != 0 ) {
          me.velocityX -= 1024;
        } else {
          me.velocityX += 1024;
        }

        me.velocityY += 768;

        // Capped at 1241 per tick inside viewBounds and 3226 outside, so it catches up faster
        // off-screen.
        if( GameObject.overlapsBounds( me.posX, me.posY, GameCanvas.viewBounds ) ) {
          if( me.velocityX > 1241 ) {
            me.velocityX = 1241;
          } else if( me.velocityX < -1241 ) {
            me.velocityX = -1241;
          }
        } else {
          if( me.velocityX > 3226 ) {
            me.velocityX = 3226;
          } else if( me.velocityX < -3226 ) {
            me.velocityX = -3226;
          }
        }

        // Above 620 a tick it switches to animation 4, and this state never selects animation 3
        // again.
        if( GameCanvas.absInt( me.velocityX ) > 620 ) {
          me.setState( 0x4, 0x6 );
        }

        me.snapToPath();
        // On a path, isTurnAllowed decides forward, and the facing follows it.
        if( me.pathIndex >= 0 && me.pathSegment >= 0 ) {
          me.forward = ActorMover.isTurnAllowed( me, me.pathIndex, me.pathSegment );
        }

        me.setFacing( !me.forward );

        // Path motion runs first; the direct velocity step below applies only off a path.
        ActorMover.slideAlongPath( me, me.pathSpeed, 0 );

        // Velocity moves it directly only without a path (pathIndex -1).
        if( me.pathIndex == -1 ) {
          me.posX += me.velocityX;
          me.posY += me.velocityY;
        }

        me.updateTileGrid();
        me.resolveTiles();
        break;
    }
  }

  /**
   * Animation 3 until the player's position enters its box, then animation 4; when that ends a
   * sound plays, the player's soundLock is set, 10 items are scattered from this position, and the
   * object is removed on the next tick.
   */
  static void updateTimed( GameObject me ) {
    switch( me.mode ) {
      case 0:
        me.setState( 0x3, 0 );
        if( containsPosition( GameObject.hero, me ) ) {
          me.setState( 0x4, 0 );
          me.mode = 1;
        }
        break;
      case 1:
        if( me.animDone ) {
          GameLogic.playMusic( 1, -1, false );
          GameObject.hero.soundLock = 1;
          GameObject.hero.scatterItems( me.posX, me.posY, 0xa );
          me.mode = 2;
        }
        break;
      case 2:
        GameCanvas.removeObject( me );
        break;
    }
  }

  /**
   * Captures and carries the player. State 2 captures on contact or when already the partner,
   * state 4 holds the player for 2 * params[0] ticks, state 8 pops and hides, and state 16
   * reappears at the home position (params[1], params[2]).
   */
  static void updateBubble( GameObject me ) {
    switch( me.mode ) {
      case 1:
        me.setState( 1, 6 );
        me.mode = 2;
        break;
      case 2:
        if( overlapsMoving( GameObject.hero, me ) || GameObject.hero.partner == me ) {
          me.mode = 4;
          GameObject.hero.partner = me;
          GameObject.hero.mode = 3;
          // Key input stays locked while captured and is unlocked on release in state 4.
          ActorController.lockKeys( 293872, -1 );
          GameObject.hero.velocityX = 0;
          GameObject.hero.velocityY = 0;
          GameObject.hero.posX = me.posX;
          // The player is put 18 pixels (4608) below this object's position and given animation
          // 0xa0.
          GameObject.hero.posY = me.posY + 4608;
          GameObject.hero.setState( 0xa0, 6 );
        }
        break;
      case 4:
        // Without a boss, the object and the player rise 8 pixels (0x800) a tick together.
        if( GameObject.stageObject == null ) {
          me.posY -= 0x800;
          GameObject.hero.posY -= 0x800;
        }

        me.params[ 3 ]++;

        // Player params[20] is forced to 20000 on every captured tick.
        GameObject.hero.params[ 20 ] = 20000;

        // Release comes when params[3] / 2 reaches params[0], after 2 * params[0] ticks (params[0]
        // 30 releases on tick 60), or when flag 1038 tests true.
        if( me.params[ 3 ] / 2 >= me.params[ 0 ] || GameUi.testFlag( 1038, true ) ) {
          me.setState( 2, 0 );
          me.mode = 8;
          ActorController.unlockKeys();
          GameObject.hero.partner = null;
        }
        break;
      case 8:
        if( me.clampedIndex() == me.getFrameCount() - 1 ) {
          me.attributes |= 0x800000;
        }

        // Checked with a post-increment from 0, so the reset happens on the 22nd tick in state 8.
        if( me.modeTimer++ > 0x14 ) {
          me.attributes &= 0xff7fffff;
          me.modeTimer = 0;
          me.setState( 0, 0 );
          me.mode = 16;
          // params[1] and params[2] are used as fixed-point positions as they stand, without a
          // shift.
          me.posX = me.params[ 1 ];
          me.posY = me.params[ 2 ];
        }
        break;
      case 16:
        if( me.clampedIndex() == me.getFrameCount() - 1 ) {
          me.setState( 1, 0 );
          me.mode = 2;
          me.params[ 3 ] = 0;
        }
        break;
    }
  }

  /**
   * Camera zone. Mode 0 is outside and 1 inside; bounds are world coordinates. Entering makes the
   * zone current and applies its camera limits; leaving resets the scroll limits chosen by
   * params[2].
   */
  public static void updateActivation( GameObject zone ) {
    if( zone.mode == 0 ) {
      if( isPlayerInside( zone ) ) {
        zone.mode = 1;
        // releaseSelectedObject runs only when the current zone changes. Leaving applies the zone's
        // scroll resets but keeps heldObject pointing at it.
        if( GameCanvas.heldObject != zone ) {
          GameUi.releaseSelectedObject();
        }
        GameCanvas.heldObject = zone;
        ActorMover.applyCameraLimits( zone );
      }
    } else if( zone.mode == 1 ) {
      if( !isPlayerInside( zone ) ) {
        if( GameCanvas.heldObject == zone ) {
          GameUi.releaseSelectedObject();
        }
        resetScroll( zone );
        zone.mode = 0;
      }
    }
  }

  /**
   * Touching it plays animation params[1] + 1 and saves at once; when that ends it shows params[1]
   * + 2, writes that animation into entry 8 of its object record and becomes the current
   * checkpoint. recordIndex must be a valid record, not -1.
   */
  static void updateCheckpoint( GameObject me ) {
    switch( me.mode ) {
      case 0:
        me.setState( me.params[ 1 ], 0 );
        if( overlapsMoving( me, GameObject.hero ) ) {
          me.setState( me.params[ 1 ] + 1, 0x80 );
          me.mode = 1;
          GameUi.saveCheckpoint();
        }
        break;
      case 1:
        if( me.animDone ) {
          me.setState( me.params[ 1 ] + 2, 0x80 );
          me.mode = 2;
          GameCanvas.objectRecords[ me.recordIndex ][ 8 ] = ( short )( me.params[ 1 ] + 2 );
          GameObject.checkpointIndex = me.recordIndex;
        }
        break;
      case 2:
        me.setState( 2, 0 );
        break;
    }
  }

  /**
   * Releases member enemies wave by wave: in state 0 it finds an inactive member of wave
   * params[4], moves above it and plays its animation, activates it in state 1, waits in state 2,
   * and after the last wave params[5] winds down in state 3.
   */
  static void updateSpawner( GameObject me ) {
    // Members are type 65542 objects whose params[16] equals this objectId. params[7] counts them
    // while the player is in the trigger rect.
    if( overlapsRect( GameObject.hero, me.params ) ) {
      me.params[ 7 ] = 0;
      // objectList holds objectCount entries; every member whose params[16] names this spawner is
      // counted.
      for( int i = 0; i < GameCanvas.objectCount; i++ ) {
        GameObject e = GameCanvas.objectList[ i ];
        if( e.objectType == 65542 ) {
          if( e.params[ 16 ] == me.objectId ) {
            me.params[ 7 ]++;
          }
        }
      }
    }
    switch( me.mode ) {
      case 0:
        me.setState( 0, 0 );
        if( overlapsRect( GameObject.hero, me.params ) ) {
          me.params[ 11 ] = 1;
          me.params[ 6 ] = 0;
          // Scanning for the next member runs while params[15] is not 1, or while params[13] is
          // 100.
          if( me.params[ 13 ] == 100 || me.params[ 15 ] != 1 ) {
            for( int i = 0; i < GameCanvas.objectCount; i++ ) {
              GameObject e = ( GameCanvas.objectList[ i ] );
              // A member belongs to the current wave when its params[17] equals params[4].
              if( e.objectType == 65542 && e.params[ 16 ] == me.objectId && e.params[ 17 ] == me.params[ 4 ] ) {
                if( e.params[ 17 ] == me.params[ 4 ] ) {
                  me.params[ 6 ] = 1;
                }
                if( !e.isActive() ) {
                  // The first inactive member with positive params[21] pauses the spawner once by
                  // setting params[15] to 1 and returning.
                  if( e.params[ 21 ] > 0 && me.params[ 15 ] == 0 ) {
                    me.params[ 15 ] = 1;
                    return;
                  }

                  // The chosen member is stored in spawnedEnemy for state 1, and the spawner moves
                  // 20 pixels (0x1400) above it to play its animation there.
                  GameObject.spawnedEnemy = ( e );
                  me.posX = GameObject.spawnedEnemy.posX;
                  me.posY = GameObject.spawnedEnemy.posY - 0x1400;
                  me.setState( 0, 0 );
                  me.mode = 1;
                  return;
                }
              }
            }
            // A wave with no members advances params[4]; a wave whose members are all active holds
            // it. Past params[5] the spawner winds down in state 3.
            if( me.params[ 6 ] == 0 ) {
              me.params[ 4 ]++;
            }
            if( me.params[ 4 ] > me.params[ 5 ] ) {
              me.mode = 3;
            }
          }
        } else {
          me.params[ 11 ] = 0;
        }
        break;
      case 1:
        if( me.clampedIndex() == me.getFrameCount() - 1 ) {
          me.setState( 1, 0 );
          // On the last frame the member is activated.
          GameObject.spawnedEnemy.markActive();
          boolean facingRight = ( GameObject.spawnedEnemy.attributes & 1 ) == 0;
          // An enemy facing away from the player starts in state 2 with turn animation params[9],
          // as in updateEnemy.
          if( ( GameObject.hero.posX - GameObject.spawnedEnemy.posX < 0 && facingRight ) || GameObject.hero.posX - GameObject.spawnedEnemy.posX > 0 && !facingRight ) {
            GameObject.spawnedEnemy.setState( GameObject.spawnedEnemy.params[ 9 ], 0 );
            GameObject.spawnedEnemy.mode = 2;
          }
          me.mode = 2;
        }
        break;
      case 2:
        // Back to scanning once the animation has played.
        if( me.clampedIndex() == me.getFrameCount() - 1 ) {
          me.mode = 0;
        }
        break;
      case 3:
        // Loses 8 a tick; while params[15] is 1 it stays until params[13] is 0 or less, which from
        // 100 is the 13th tick (100 - 13 * 8 = -4). Otherwise it is removed on the first tick.
        me.params[ 13 ] -= 0x8;
        if( me.params[ 13 ] > 0 ) {
          if( me.params[ 15 ] == 1 ) {
            return;
          }
        }
        GameCanvas.removeObject( me );
        GameObject.spawnedEnemy = null;
        GameObject.hub = null;
        break;
    }
  }

  /**
   * Hopping hazard. Contact hurts the player in every state, and the tile grid is refreshed first.
   * State 0 waits for its animation, 1 jumps, 2 lands, 3 moves sideways until it leaves the view
   * or hits tiles, 4 removes it.
   */
  static void updateJump( GameObject me ) {
    if( overlapsMoving( me, GameObject.hero ) ) {
      GameObject.hero.onInteract( me, 0 );
    }

    me.updateTileGrid();

    switch( me.mode ) {
      case 0:
        if( me.animDone ) {
          me.setState( 0x9, 0x6 );
          me.mode = 1;
          // Jump speed 0xf00 loses 0x300 a tick: 3840, 3072, 2304, 1536, 768, so the peak is 45
          // pixels (11520) after five ticks, and the fall begins once the speed goes negative.
          me.velocityY = 0xf00;
        }
        break;
      case 1:
        me.posX += me.velocityX;
        me.posY -= me.velocityY;
        me.velocityY -= 0x300;
        if( me.resolveTiles() ) {
          me.setState( 0xa, 0 );
          me.mode = 2;
        }
        break;
      case 2:
        if( me.animDone ) {
          me.mode = 4;
        }
        break;
      case 3:
        me.posX += me.velocityX;
        if( !GameObject.overlapsBounds( me.posX, me.posY, GameCanvas.viewBounds ) || me.resolveTiles() ) {
          me.mode = 0x4;
        }
        break;
      case 4:
        GameCanvas.removeObject( me );
        break;
      case 5:
        break;
    }
  }

  /**
   * Animation 99, then drops 0x1800 (24 pixels) a tick until it touches the player or reaches y
   * params[0] pixels, creates the same object as the other landings there, and is removed.
   */
  static void updateFalling( GameObject me ) {
    switch( me.mode ) {
      case 0:
        me.setState( 99, 14 );
        me.mode = 1;
        break;
      case 1:
        me.posY += 0x1800;
        if( overlapsMoving( me, GameObject.hero ) || me.posY >= ( me.params[ 0 ] << 8 ) ) {
          GameObject.createObject( 0x31, 0x15, 0x0, ( me.posX >> 8 ), ( me.posY >> 8 ), 0x1e, 0 );
          GameCanvas.removeObject( me );
        }
        break;
    }
  }

  /**
   * Moving wall that bounces between limits and carries a rider. params[4] == 1 moves along x
   * between params[0] and params[2], otherwise along y between params[1] and params[3]; the limits
   * are compared with box edges in fixed point. moveX and moveY report the real displacement for
   * the rider.
   */
  static void updateMovingWall( GameObject me ) {
    me.computeBounds();
    final int[] box = new int[ 4 ];

    // Preset to the velocity before this tick's step; in state 0 that is the value from before the
    // call.
    int moveX = me.velocityX;
    int moveY = me.velocityY;

    switch( me.mode ) {
      case 0:
        if( me.params[ 4 ] == 1 ) {
          me.velocityX = me.params[ 6 ];
          me.velocityY = 0;
        } else {
          me.velocityX = 0;
          me.velocityY = me.params[ 6 ];
        }
        me.setState( 0, 6 );
        me.mode = 1;
        break;
      case 1:
        me.posX += me.velocityX;
        me.posY += me.velocityY;

        int unclampedX = me.posX;
        int unclampedY = me.posY;

        box[ 0 ] = me.posX + me.bounds[ 0 ];
        box[ 1 ] = me.posY + me.bounds[ 1 ];
        box[ 2 ] = me.posX + me.bounds[ 2 ];
        box[ 3 ] = me.posY + me.bounds[ 3 ];

        if( me.params[ 4 ] == 1 ) {
          if( box[ 0 ] <= me.params[ 0 ] ) {
            me.posX = me.params[ 0 ] - me.bounds[ 0 ];
            // On a bounce the displacement is the step less the overshoot. Example: step 1024
            // overshooting by 300 gives moveX 724, and velocityX then flips.
            moveX = me.velocityX - ( unclampedX - me.posX );
            me.velocityX = -me.velocityX;
          } else if( box[ 2 ] >= me.params[ 2 ] ) {
            me.posX = me.params[ 2 ] - me.bounds[ 2 ];
            moveX = me.velocityX - ( unclampedX - me.posX );
            me.velocityX = -me.velocityX;
          }
        } else {
          if( box[ 1 ] <= me.params[ 1 ] ) {
            me.posY = me.params[ 1 ] - me.bounds[ 1 ];
            moveY = me.velocityY - ( unclampedY - me.posY );
            me.velocityY = -me.velocityY;
          } else if( box[ 3 ] >= me.params[ 3 ] ) {
            me.posY = me.params[ 3 ] - me.bounds[ 3 ];
            moveY = me.velocityY - ( unclampedY - me.posY );
            me.velocityY = -me.velocityY;
          }
        }
        break;
    }

    // A rider is moved by the same displacement and its bounds refreshed.
    if( GameObject.hero.partner == me ) {
      GameObject.hero.posX += moveX;
      GameObject.hero.posY += moveY;
      GameObject.hero.computeBounds();
    }

    // The crush test runs every tick after the move.
    checkCrush( me );
  }

  /**
   * Platform. After any animation ends, one whose index % 3 is 1 is followed by params[0] + 2,
   * others by params[0]. State 1 pauses, state 2 moves, state 3 crumbles. A rider (the player's
   * partner) is moved by velocityX and velocityY at the end.
   */
  static void updatePlatform( GameObject me ) {
    if( me.animDone ) {
      switch( me.getAnimation() % 3 ) {
        case 0:
        case 2:
          me.setState( me.params[ 0 ], 0 );
          break;
        case 1:
          me.setState( me.params[ 0 ] + 2, 0 );
          break;
      }
    }
    switch( me.mode ) {
      case 0:
        me.setState( me.params[ 0 ], 0 );
        me.mode = 1;
        break;
      case 1:
        // Kinds 0xf and 0x15 wait for a rider and then crumble with animation 0x10; other kinds
        // pause params[5] + 1 ticks before moving.
        if( me.params[ 0 ] == 0xf || me.params[ 0 ] == 0x15 ) {
          if( GameObject.hero.partner == me ) {
            me.setState( 0x10, 0 );
            me.mode = 3;
            me.params[ 9 ] = 0;
          }
        } else {
          me.params[ 9 ]++;
          if( me.params[ 9 ] > me.params[ 5 ] ) {
            me.mode = 2;
            me.params[ 9 ] = 0;
          }
        }
        me.velocityY = 0;
        me.velocityX = 0;
        break;
      case 2:
        if( me.params[ 3 ] == 0 ) {
          me.velocityY = 0;
          int oldX = me.posX;
          // params[6] is the signed travel, params[4] the speed and params[7] (x) or params[8] (y)
          // the start. Arrival is when the distance left is within one step; the platform then
          // snaps to the end, which becomes the new start, and the travel is negated. Example:
          // start 1000, travel 512, speed 100: at 1500 the remainder 12 is within 100, so it snaps
          // to 1512.
          if( Math.abs( Math.abs( me.posX - me.params[ 7 ] ) - Math.abs( me.params[ 6 ] ) ) <= me.params[ 4 ] ) {
            me.mode = 1;
            me.posX = me.params[ 7 ] + me.params[ 6 ];
            me.params[ 7 ] = me.posX;
            me.params[ 6 ] = -me.params[ 6 ];
          } else {
            me.posX += ( me.params[ 6 ] > 0 ? me.params[ 4 ] : -me.params[ 4 ] );
          }
          // velocityX is the actual displacement, 12 in that example, so the rider moves exactly
          // with the platform.
          me.velocityX = me.posX - oldX;
        } else {
          if( me.params[ 3 ] == 1 ) {
            me.velocityX = 0;
            int oldY = me.posY;
            if( Math.abs( Math.abs( me.posY - me.params[ 8 ] ) - Math.abs( me.params[ 6 ] ) ) <= me.params[ 4 ] ) {
              me.mode = 1;
              me.posY = me.params[ 8 ] + me.params[ 6 ];
              me.params[ 8 ] = me.posY;
              me.params[ 6 ] = -me.params[ 6 ];
            } else {
              me.posY += ( me.params[ 6 ] > 0 ? me.params[ 4 ] : -me.params[ 4 ] );
            }
            me.velocityY = me.posY - oldY;
          }
        }
        break;
      case 3:
        // Removed when its animation ends or within 65 pixels of either side of the view; a rider
        // is dropped first.
        if( me.animDone || me.posX < GameCanvas.viewBounds[ 0 ] + ( 0x41 * 256 ) || me.posX > GameCanvas.viewBounds[ 2 ] - ( 0x41 * 256 ) ) {
          if( GameObject.hero.partner == me ) {
            GameObject.hero.partner = null;
          }
          GameObject.createObject( 0x31, 0x15, 0x0, ( me.posX >> 8 ), ( me.posY >> 8 ), 0x1e, 0 );
          GameCanvas.removeObject( me );
        }
        break;
    }
    if( GameObject.hero.partner == me ) {
      GameObject.hero.posX += me.velocityX;
      GameObject.hero.posY += me.velocityY;
      GameObject.hero.computeBounds();
    }
  }

  /**
   * Each time animation 1 ends, a type 0x40 object with sprite 4 is spawned at this x on the
   * view's top edge, given this object's y in pixels as its one param and activated. params[0]
   * counts the spawns left; while any remain the spawner moves to the player and starts over.
   */
  static void updateSpawnEvery( GameObject me ) {
    switch( me.mode ) {
      case 0:
        me.setState( 1, 0 );
        me.mode = 1;
        break;
      case 1:
        if( me.animDone ) {
          // Nothing is spawned while sprite 4 is not loaded, but the count still drops.
          if( GameCanvas.sprites[ 4 ] != null ) {
            short[] params = { ( ( short )( me.posY >> 8 ) ) };
            GameObject t = spawnEntityAt( 0x40, 4, ( me.posX >> 8 ), ( GameCanvas.viewBounds[ 1 ] >> 8 ), params );
            if( t != null ) {
              t.markActive();
            }
          }
          me.params[ 0 ]--;

          if( me.params[ 0 ] > 0 ) {
            me.posX = GameObject.hero.posX;
            me.posY = GameObject.hero.posY;

            me.mode = 0;
          } else {
            GameCanvas.removeObject( me );
          }
        }
    }
  }

  /**
   * Removed on the tick its animation ends or wraps.
   */
  public static void updateEffect( GameObject me ) {
    if( me.animDone ) {
      GameCanvas.removeObject( me );
    }
  }

  /**
   * Swings every tick whatever the state; state 0 can grab the player, state 1 holds it, state 2
   * waits before grabbing is possible again.
   */
  static void updateRope( GameObject me ) {
    // The swing range comes from the length of the player's animation 0x51.
    int swingLength = GameObject.hero.sprite.getAnimationLength( 0x51 );
    if( me.params[ 9 ] == 0 ) {
      me.params[ 8 ] = 2275;
    } else {
      me.params[ 8 ] = -2275;
    }
    // params[6] is the swing angle, moving 2275 a tick in the direction params[9], and it turns at
    // ±2275 * (length / 2). Example: length 8 gives ±9100, reached four ticks from the centre.
    me.params[ 6 ] += me.params[ 8 ];

    if( me.params[ 6 ] < -2275 * ( swingLength / 2 ) ) {
      me.params[ 9 ] = 0;
      me.params[ 6 ] = -2275 * ( swingLength / 2 );
    } else if( me.params[ 6 ] > ( 2275 * ( swingLength / 2 ) ) ) {
      me.params[ 9 ] = 1;
      me.params[ 6 ] = ( 2275 * ( swingLength / 2 ) );
    }

    // A grab needs state 0, a player not already on it, not in modes 7 or 0x14, and ability 2.
    if( me.mode == 0 && GameObject.hero.partner != me && GameObject.hero.mode != 7 && Vehicle.hasAbility( 2 ) && GameObject.hero.mode != 0x14 ) {
      // params[7] defaults to the last link params[3] - 1 and is replaced by findAttachIndex when
      // it finds one.
      me.params[ 7 ] = me.params[ 3 ] - 1;
      int attachIndex = me.findAttachIndex( GameObject.hero );
      if( attachIndex >= 0 ) {
        me.params[ 7 ] = attachIndex;
        GameObject.hero.partner = me;
        me.mode = 1;
        me.positionRelativeTo( GameObject.hero );
        GameObject.hero.mode = 7;
        GameObject.hero.setState( 0x51, 0 );
        me.updateSwingFrame();
      }
    } else {
      if( me.mode == 1 ) {
        // While held, the grab point moves one link a tick toward the end.
        if( me.params[ 7 ] < me.params[ 3 ] - 1 ) {
          me.params[ 7 ]++;
        }
        me.positionRelativeTo( GameObject.hero );
        me.updateSwingFrame();
      } else if( me.mode == 2 ) {
        // State 2 counts params[10] and returns to state 0 on the sixth tick.
        me.params[ 10 ]++;
        if( me.params[ 10 ] > 5 ) {
          me.params[ 10 ] = 0;
          me.mode = 0;
        }
      }
    }
  }

  /**
   * Watches up to three objects and, when the test chosen by params[0] holds, activates or
   * releases up to three objects or starts or stops a script.
   */
  static void updateGroup( GameObject me ) {
    boolean conditionMet = false;

    final GameObject[] watched = new GameObject[ 3 ];

    for( int i = 0; i < 3; i++ ) {
      // Watched ids are params[1..3] and targets params[4..6].
      watched[ i ] = GameUi.findById( me.params[ 1 + i ] );
    }

    // params[0] below 10 sets activate, and its last digit picks the test; digits 0..2 act on
    // objects rather than events. Example: 14 waits for all watched objects to be active, then runs
    // the default event.
    boolean activate = me.params[ 0 ] < 0xa;
    boolean actOnObjects = me.params[ 0 ] % 10 <= 2;
    // Example: params[0] 4 loads script params[4] once all watched objects are active; 11 marks
    // the target objects inactive under the same test.
    int test = me.params[ 0 ] % 10;
    for( int i = 0; i < 3; i++ ) {
      // Only ids of 0 or more in params[1..3] are watched. If none are, conditionMet stays false and
      // nothing fires.
      if( test != 0 && test != 3 ) {
        // Tests 1 and 4 need each watched object found and active; 2 and 5 need each found and
        // inactive; 0 and 3 need each missing or dead. Tests 6 to 9 match no branch and never
        // fire.
        if( test == 4 || test == 1 ) {
          if( me.params[ 1 + i ] >= 0 ) {
            if( watched[ i ] == null || !watched[ i ].isActive() ) {
              conditionMet = false;
              break;
            } else {
              conditionMet = true;
            }
          }
        } else if( test == 5 || test == 2 ) {
          if( me.params[ 1 + i ] >= 0 ) {
            if( watched[ i ] == null || watched[ i ].isActive() ) {
              conditionMet = false;
              break;
            } else {
              conditionMet = true;
            }
          }
        }
      } else {
        if( me.params[ 1 + i ] >= 0 ) {
          if( watched[ i ] == null || watched[ i ].isDead() ) {
            conditionMet = true;
          } else {
            conditionMet = false;
            break;
          }
        }
      }
    }

    // There is no self-removal, so this fires on every tick the condition holds.
    if( conditionMet ) {
      if( actOnObjects ) {
        for( int i = 0; i < 3; i++ ) {
          GameObject e = ( GameUi.findById( me.params[ 4 + i ] ) );
          if( e != null ) {
            if( activate ) {
              e.markActive();
            } else {
              markInactive( e );
            }
          }
        }
      } else {
        for( int i = 0; i < 3; i++ ) {
          if( me.params[ 4 + i ] >= 0 ) {
            // Only the first non-negative target id is run as a script, or stops the script.
            if( activate ) {
              GameLogic.loadScript( me.params[ 4 + i ] );
            } else {
              GameLogic.stopScript();
            }
            return;
          }
        }
      }
    }
  }

  static void updateVisibility( GameObject me ) {
    // Bit 1 means the box meets viewBounds and bit 2 means the position is in limitBounds. Objects
    // over one screen width from the player stay 0.
    me.visibilityFlags = 0;
    // Objects more than one screen width from the player, in either direction, are skipped.
    if( GameObject.hero.posX - me.posX <= ( GameCanvas.getScreenWidth() << 8 ) && GameObject.hero.posX - me.posX >= -( GameCanvas.getScreenWidth() << 8 ) ) {
      // Type 0x2c in state 0 gets animation params[0] set whenever it is near the player.
      if( me.objectType == 0x2c && me.mode == 0 ) {
        me.setState( me.params[ 0 ], 0 );
      }
      if( me.objectType != 37 && me.objectType != 38 && me.objectType != 40 && me.objectType != 39 && me.objectType != 43 && me.objectType != 57 && me.objectType != 47 && me.objectType != 48 ) {
        if( me.sprite != null ) {
          try {
            // Uses the last hit rect of the current frame, given as x, y, width, height in pixels;
            // width and height become the far corner and the rect is moved into world fixed point.
            me.sprite.getFrameRect( GameCanvas.maxInt( me.getAnimation(), 0 ), GameCanvas.maxInt( me.clampedIndex(), 0 ), me.sprite.getRectCount( me.sprite.getFrameKey( GameCanvas.maxInt( me.getAnimation(), 0 ), GameCanvas.maxInt( me.clampedIndex(), 0 ) ) ) - 1, GameObject.visibilityRect, me.attributes );
            GameObject.visibilityRect[ 2 ] += GameObject.visibilityRect[ 0 ];
            GameObject.visibilityRect[ 3 ] += GameObject.visibilityRect[ 1 ];
            GameObject.visibilityRect[ 0 ] = me.posX + ( GameObject.visibilityRect[ 0 ] << 8 );
            GameObject.visibilityRect[ 2 ] = me.posX + ( GameObject.visibilityRect[ 2 ] << 8 );
            GameObject.visibilityRect[ 1 ] = me.posY + ( GameObject.visibilityRect[ 1 ] << 8 );
            GameObject.visibilityRect[ 3 ] = me.posY + ( GameObject.visibilityRect[ 3 ] << 8 );
          } catch( Exception ex ) {
          }
        }
      } else {
        // These types use their computed box as it stands.
        int[] box = me.computeBounds();
        for( int i = 0; i < GameObject.visibilityRect.length; i++ ) {
          GameObject.visibilityRect[ i ] = box[ i ];
        }
      }
      if( GameObject.rectsIntersect( GameObject.visibilityRect, GameCanvas.viewBounds ) ) {
        me.visibilityFlags |= 1;
      }
      if( GameObject.overlapsBounds( me.posX, me.posY, GameCanvas.limitBounds ) ) {
        me.visibilityFlags |= 2;
      }

      // These types are active when any part of their box reaches limitBounds. 0x2b and 0x39 then
      // count as visible too.
      if( me.objectType == 0x2f || me.objectType == 0x2b || me.objectType == 0x39 || me.objectType == 0x30 || me.objectType == 0x28 ) {
        if( GameObject.rectsIntersect( GameObject.visibilityRect, GameCanvas.limitBounds ) ) {
          me.visibilityFlags |= 2;
          if( me.objectType == 0x2b || me.objectType == 0x39 ) {
            me.visibilityFlags |= 1;
          }
        }
      }
    }
  }

  /**
   * Advances the frame clock by dt and steps frames. Nothing happens with no sprite, a negative
   * animTimer or animation, or attribute 0x20000000.
   */
  static void tickAnim( GameObject me, int dt ) {
    me.animDone = false;

    if( me.sprite == null ) {
      return;
    }

    if( me.animTimer < 0 ) {
      return;
    }

    if( ( me.attributes & 0x20000000 ) != 0 ) {
      return;
    }

    if( me.getAnimation() < 0 ) {
      return;
    }

    me.animTimer += dt;

    int frameDuration;

    // frameDuration is read once, so a large dt steps several frames at the current frame's
    // duration. It must be positive, or the loop never exits.
    if( ( frameDuration = me.getFrameDuration() ) > me.animTimer && ( me.attributes & 0x2000000 ) != 0 ) {
      // With attribute 0x2000000 movement runs on every frame step, and once here on a tick where
      // no step is due.
      ActorMover.updateMovement( me );
    }

    while( me.animTimer >= frameDuration ) {
      // Example: duration 100, timer 40 and dt 170 give 210, so two frames are stepped and 10
      // carries over.
      me.animTimer -= frameDuration;
      int frame = me.getFrame();

      // Attribute 0x2000 plays the animation backward.
      if( ( me.attributes & 0x2000 ) == 0 ) {
        frame++;
      } else {
        frame--;
      }

      if( frame < me.getFrameCount() && frame >= 0 ) {
        me.setFrame( frame );
        me.computeBounds();

        if( ( me.attributes & 0x2000000 ) != 0 ) {
          ActorMover.updateMovement( me );
        }
      } else {
        me.animDone = true;
        // With attribute 0x1000 the animation holds on its end frame (last frame forward, frame 0
        // backward); otherwise it wraps and frame offsets are reset.
        if( ( me.attributes & 0x1000 ) != 0 ) {
          if( ( me.attributes & 0x2000 ) == 0 ) {
            me.setFrame( frame - 1 );
          } else {
            me.setFrame( 0 );
          }
        } else {
          if( ( me.attributes & 0x2000 ) == 0 ) {
            me.setFrame( 0 );
          } else {
            me.setFrame( me.getFrameCount() - 1 );
          }
          me.frameOffsetX = 0;
          me.frameOffsetY = 0;
          me.computeBounds();
        }
        if( ( me.attributes & 0x2000000 ) != 0 ) {
          ActorMover.updateMovement( me );
        }
      }
    }

    // While the player, partnered with this object, is in mode 3 and this object has stateFlags
    // 0x4000, the player is kept 1 pixel above this object's top.
    if( ( me.stateFlags & 0x4000 ) != 0 ) {
      if( GameObject.hero.partner == me ) {
        if( GameObject.hero.mode == 3 ) {
          GameObject.hero.posY = me.posY + me.bounds[ 1 ] - 256;
        }
      }
    }
  }

  static void markInactive( GameObject e ) {
    // Clears flag bits 0x200000 and 0x40000000. A type 0x28 zone that is currently entered is
    // exited and heldObject becomes null.
    e.attributes &= 0xffdfffff;
    e.attributes &= 0xbfffffff;

    if( e.objectType == 0x28 ) {
      if( e.mode == 1 && GameCanvas.heldObject == e ) {
        GameCanvas.heldObject.mode = 0;
        GameCanvas.heldObject = null;
        resetScroll( e );
      }
    }
  }

  public static void resetScroll( GameObject e ) {
    // Bits of params[2] choose which camera limits go back to the map edges: 1 left, 2 top, 4
    // right, 8 bottom.
    int resetBits = e.params[ 2 ];

    if( ( resetBits & 1 ) != 0 ) {
      GameCanvas.camMinX = 0;
    }

    if( ( resetBits & 4 ) != 0 ) {
      // The right limit is the map width in pixels, 16 per column, less the screen width. Example:
      // 200 columns and a 240-wide screen give 2960.
      GameCanvas.camMaxX = GameCanvas.mapCols * 16 - GameCanvas.getScreenWidth();
    }

    if( ( resetBits & 2 ) != 0 ) {
      GameCanvas.camMinY = 0;
    }

    if( ( resetBits & 8 ) != 0 ) {
      GameCanvas.camMaxY = GameCanvas.mapRows * 16 - GameCanvas.getScreenHeight();
    }

  }

  /**
   * Crush test for updateMovingWall. The gaps between the wall and its two limits are built as
   * rects a and b; the player is caught when inside a gap that is narrow, at most 10 pixels across
   * for a horizontal wall or 30 pixels high for a vertical one.
   */
  private static void checkCrush( GameObject me ) {
    final int[] a = new int[ 4 ];
    final int[] b = new int[ 4 ];

    if( me.params[ 4 ] == 1 ) {
      a[ 0 ] = me.params[ 0 ];
      a[ 1 ] = me.params[ 1 ];
      a[ 2 ] = me.posX + me.bounds[ 0 ];
      a[ 3 ] = me.params[ 3 ];

      b[ 0 ] = me.posX + me.bounds[ 2 ];
      b[ 1 ] = me.params[ 1 ];
      b[ 2 ] = me.params[ 2 ];
      b[ 3 ] = me.params[ 3 ];

      // For horizontal walls the test point is 15 pixels above the player's position; the vertical
      // case uses the player's box.
      if( ( GameObject.overlapsBounds( GameObject.hero.posX, ( GameObject.hero.posY - ( 0xf * 256 ) ), a ) && ( a[ 2 ] - a[ 0 ] ) <= ( 0xa * 256 ) ) || ( GameObject.overlapsBounds( GameObject.hero.posX, ( GameObject.hero.posY - ( 0xf * 256 ) ), b ) && ( b[ 2 ] - b[ 0 ] ) <= ( 0xa * 256 ) ) ) {
      } else {
        return;
      }
    } else {
      a[ 0 ] = me.params[ 0 ];
      a[ 1 ] = me.params[ 1 ];
      a[ 2 ] = me.params[ 2 ];
      a[ 3 ] = me.posY + me.bounds[ 1 ];

      b[ 0 ] = me.params[ 0 ];
      b[ 1 ] = me.posY + me.bounds[ 3 ];
      b[ 2 ] = me.params[ 2 ];
      b[ 3 ] = me.params[ 3 ];

      if( ( overlapsRect( GameObject.hero, a ) && ( a[ 3 ] - a[ 1 ] ) <= ( 0x1e * 256 ) ) || ( overlapsRect( GameObject.hero, b ) && ( b[ 3 ] - b[ 1 ] ) <= ( 0x1e * 256 ) ) ) {
      } else {
        return;
      }
    }

    // Same caught response as updateBall: animation 0x50, mode 0x14, rider unlinked.
    GameObject.hero.setState( 0x50, 0x80 );
    GameLogic.playMusic( 1, -1, false );
    GameObject.hero.setMode( 0x14, 0 );
    GameObject.hero.partner = null;
  }

  /**
   * Stops this object on the dock's position with animation 0xa and sets the player to mode 5 with
   * animation 0xaf, 28 pixels (0x1c00) higher and 10 pixels forward in this object's facing. The
   * player's params[23] takes params[3].
   */
  private static void attachTo( GameObject me, GameObject dock ) {
    me.mode = 3;

    // Type 0x2a docks are kept in partner for state 4, which seats the player on them. Other docks
    // give state 3.
    if( dock.objectType == 0x2a ) {
      me.mode = 4;
      me.partner = dock;
    }

    GameObject.hero.setMode( 5, 0 );
    GameObject.hero.setState( 0xaf, 0 );

    me.velocityY = 0;
    me.velocityX = 0;

    me.posX = dock.posX;
    me.posY = dock.posY;

    GameObject.hero.posY = GameObject.hero.posY - 0x1c00;
    GameObject.hero.posX = GameObject.hero.posX + ( ( 10 * ( ( me.attributes & 1 ) == 0 ? 1 : -1 ) ) << 8 );

    me.setState( 0xa, 0 );
    GameObject.hero.params[ 23 ] = me.params[ 3 ];
  }

  private static void setBossDrawOrder( GameObject e ) {
    // The boss and marker both get layer 0x13.
    e.drawOrder = 0x13;
    GameObject.marker.drawOrder = 0x13;
  }

  /**
   * -1 marks poolSlot, recordIndex, spawnId and pathIndex as unset, and updateBall tests
   * pathIndex == -1. objectId starts at 999.
   */
  public static void resetEntity( GameObject e ) {
    // clear() runs first; the assignments below then set each listed field whatever clear() left.
    e.clear();

    e.posX = 0;
    e.posY = 0;
    e.frameOffsetX = 0;
    e.frameOffsetY = 0;
    e.drawOrder = 0;
    e.objectType = 0;
    e.objectId = 999;
    e.visibilityFlags = 0;
    e.spawnId = -1;
    e.mode = 0;
    e.flags = 0;
    e.health = 1;
    e.bounds = null;
    e.params = null;
    e.moveGuard = false;
    e.velocityX = 0;
    e.velocityY = 0;
    e.stateFlags = 0;
    e.poolSlot = -1;
    e.recordIndex = -1;
    e.animDone = false;
    e.partner = null;
    e.tileGrid = null;
    e.pathIndex = -1;
    e.pathSegment = 0;
    e.anchorX = 0;
    e.anchorY = 0;
    e.forward = false;
    e.pathSpeed = 0;
    e.slopePull = 0;
    e.modeTimer = 0;
  }

  /**
   * Saved layout read here: [1..4] position and offsets, [5] attributes, [6..7] mode and flags, [9]
   * animation, [11..] params. params must already exist, and its length sets how many are copied,
   * so state needs 11 + params.length entries.
   */
  static void loadState( GameObject e, int[] state ) {
    // Position and frame offsets are restored as saved, in fixed point.
    e.posX = state[ 1 ];
    e.posY = state[ 2 ];
    e.frameOffsetX = state[ 3 ];
    e.frameOffsetY = state[ 4 ];

    e.attributes = state[ 5 ];

    e.mode = state[ 6 ];
    e.flags = state[ 7 ];

    // Entries 8 and 10 are not read. The animation is restored after mode and flags.
    e.setState( state[ 9 ], 0 );

    int ndata = ( e.params != null ? e.params.length : 0 );

    for( int i = 0; i < ndata; i++ ) {
      e.params[ i ] = state[ 11 + i ];
    }
  }

  private static boolean isPlayerProtected( GameObject other ) {
    // Protected in player animations 0xe2 to 0xe9 except 0xe5, in state 10 with flags 1, or
    // against a type 65542 object in state 0x200.
    if( GameObject.hero.getAnimation() == 0xe2 || GameObject.hero.getAnimation() == 0xe3 || GameObject.hero.getAnimation() == 0xe4 || GameObject.hero.getAnimation() == 230 || GameObject.hero.getAnimation() == 0xe7 || GameObject.hero.getAnimation() == 0xe8 || GameObject.hero.getAnimation() == 0xe9 || ( GameObject.hero.mode == 10 && GameObject.hero.flags == 1 ) || ( other.objectType == 65542 && other.mode == 0x200 ) ) {
      return true;
    }
    return false;
  }

  /**
   * Entry code for hand-off targets. States 1, 2 and 6 need heldObject, and 0x2d * 256 places the
   * object 45 pixels below the zone top.
   */
  private static void enterBossState( GameObject me ) {
    // Each case sets the start animation and fields for the state already copied into mode.
    switch( me.mode ) {
      case 1:
        // State 1 (updateBackForth): animation 3, moving right at 10 pixels a tick, with its
        // 60-tick counter params[2] reset.
        me.setState( 0x3, 0x0 );
        me.velocityY = 0;
        me.velocityX = 2560;
        me.params[ 2 ] = 0;
        me.posY = GameCanvas.heldObject.bounds[ 1 ] + ( 0x2d * 256 );
        break;
      case 2:
        me.setState( 0x3, 0x0 );
        // State 2 sets the home point for updateReturn: the zone's centre x and a row 45 pixels
        // below its top.
        me.params[ 7 ] = ( GameCanvas.heldObject.bounds[ 0 ] + GameCanvas.heldObject.bounds[ 2 ] ) / 2;
        me.params[ 8 ] = GameCanvas.heldObject.bounds[ 1 ] + ( 0x2d * 256 );
        me.posY = GameCanvas.heldObject.bounds[ 1 ] + ( 0x2d * 256 );
        break;
      case 6:
        // State 6 (updateChaseX) resets its 40-tick counter params[9] and starts still.
        me.setState( 0x1f, 0x0 );
        me.params[ 9 ] = 0;
        me.params[ 0xb ] = 0;
        me.posY = GameCanvas.heldObject.bounds[ 1 ] + ( 0x2d * 256 );
        me.velocityX = me.velocityY = 0;
        break;
      case 7:
        // State 7 (updateSprint) waits for animation 7 to end.
        me.setState( 0x7, 0x80 );
        me.params[ 9 ] = 0;
        break;
      case 0x1b:
        // params[0x19] is the phase. In phase 0, params[1] == 5 starts phase 1: state 14, moving
        // left at 2560 with the facing bit set, current zone removed, cameraDelay 10.
        if( me.params[ 0x19 ] == 0 ) {
          GameObject.cameraDelay = 0;

          if( me.params[ 1 ] == 5 ) {
            me.mode = 14;
            me.velocityX = -2560;
            if( ( me.attributes & 1 ) == 0 ) {
              me.attributes ^= 1;
            }

            GameCanvas.removeObject( GameCanvas.heldObject );
            me.params[ 0x19 ] = 1;
            me.params[ 0x17 ] = 0;

            GameObject.cameraDelay = 0xa;
            break;
          }
        }
        // params[0x17] counts decisions and indexes attackPattern cyclically: with a pattern of
        // length 4, count 5 reads entry 1. Entries 0 and 1 pick states 1 and 6; entry 2 picks 1 in
        // phase 0 and 0x23 in phase 1. mode goes back to 0xd, so the choice is entered on the next
        // tick.
        me.params[ 0x17 ]++;
        me.mode = 0xd;

        switch( GameObject.attackPattern[ me.params[ 0x17 ] % GameObject.attackPattern.length ] ) {
          case 0:
            me.params[ 0xa ] = 0x1;
            break;
          case 1:
            me.params[ 0xa ] = 0x6;
            break;
          case 2:
            if( me.params[ 0x19 ] == 0 ) {
              me.params[ 0xa ] = 0x1;
            } else if( me.params[ 0x19 ] == 1 ) {
              me.params[ 0xa ] = 0x23;
            }
            break;
        }
        break;
      case 0x23:
        // State 0x23, the sweep, starts with animation 3 moving right at 10 pixels a tick.
        me.setState( 0x3, 0x0 );
        me.velocityY = 0;
        me.velocityX = 2560;
        break;
    }
  }

  /**
   * Off-screen launch loop. State 0xe flies until clear of one side, then re-enters from the other
   * side at y 258 pixels (66048) after a pause in state 0x10, with the speed reversed and 0x200
   * faster; state 0xf crosses the screen and hurts the player on contact.
   */
  private static void updateLaunch( GameObject me ) {
    switch( me.mode ) {
      case 0xd:
        me.mode = me.params[ 10 ];
        enterBossState( me );
        break;
      case 0xe:
        me.posY += me.velocityY;
        me.posX += me.velocityX;
        int tX = me.velocityX;
        // Leaving on the left puts the object at -100 pixels (-25600) facing right. Example: tX
        // -2560 gives -(-2560 - 512) = 3072.
        if( me.posX + me.bounds[ 2 ] < 0 ) {
          me.posY = 66048;
          me.posX = -25600;
          me.mode = 0x10;

          me.params[ 12 ] = 0xf;
          me.setState( 0xb, 0x0 );
          me.velocityX = -( tX - 0x200 );

          if( ( me.attributes & 1 ) != 0 ) {
            me.attributes ^= 1;
          }
          me.velocityY = 0;
        } else if( me.posX > 204800 ) {
          me.posY = 66048;
          me.posX = 230400;
          me.mode = 0x10;

          me.params[ 12 ] = 0xf;
          me.setState( 0xb, 0x0 );
          me.velocityX = -( tX + 0x200 );

          if( ( me.attributes & 1 ) == 0 ) {
            me.attributes ^= 1;
          }
          me.velocityY = 0;
        }
        break;
      case 0xf:
        me.posY += me.velocityY;
        me.posX += me.velocityX;

        me.computeBounds();

        if( overlapsMoving( me, GameObject.hero ) ) {
          GameObject.hero.onInteract( me, 0 );
        }

        // Crossing out of the screen in the direction of travel returns to 0xe, which places it
        // for the next pass.
        if( me.posX + me.bounds[ 0 ] < 0 && me.velocityX < 0 ) {
          me.mode = 0xe;
        } else if( me.posX > 204800 && me.velocityX > 0 ) {
          me.mode = 0xe;
        }
        break;
      case 0x10:
        // From 15 the counter runs down to -1, so state 0xf starts on the 17th tick.
        if( me.params[ 12 ] >= 0 ) {
          me.params[ 12 ]--;
        } else {
          me.mode = 0xf;
        }
        break;
    }
  }

  /**
   * Thrown object. State 1 flies out and turns back on hitting an object or the view edge, or
   * attaches to an object with stateFlags 0x2000; state 2 returns to the player; states 3 and 4
   * pull the player toward a dock, and 4 then hands the player to the dock's partner object in
   * mode 7.
   */
  public static void updateFist( GameObject me, GameObject touching ) {
    switch( me.mode ) {
      case 0:
        me.setState( 0, 0 );
        // Bit 0x800000 is set whenever this object rests or finishes.
        me.attributes |= 0x800000;
        break;
      case 1:
        boolean bounce = false;
        if( touching != null ) {
          // A touching object with stateFlags 0x2000 is attached to, not bounced off.
          if( ( touching.stateFlags & 0x2000 ) != 0 ) {
            attachTo( me, touching );
            return;
          }

          // For type 0x2f its bounds are used without adding its position; other types add it.
          if( touching.objectType == 0x2f ) {
            if( me.velocityX > 0 ) {
              me.posX = touching.bounds[ 0 ];
            } else {
              me.posX = touching.bounds[ 2 ];
            }
          } else {
            if( me.velocityX > 0 ) {
              me.posX = touching.posX + touching.bounds[ 0 ];
            } else {
              me.posX = touching.posX + touching.bounds[ 2 ];
            }
          }
          bounce = true;
        }

        // Zero velocity, or a step reaching either side of viewBounds, also sends it back.
        if( me.velocityX == 0 && me.velocityY == 0 || me.velocityX > 0 && me.posX + me.bounds[ 2 ] + me.velocityX >= GameCanvas.viewBounds[ 2 ] || me.velocityX < 0 && me.posX + me.bounds[ 0 ] + me.velocityX <= GameCanvas.viewBounds[ 0 ] ) {
          bounce = true;
        }

        if( bounce ) {
          // A bounce reverses both speeds, clears attribute bit 0x2000000 and starts the return.
          me.velocityX = -me.velocityX;
          me.velocityY = -me.velocityY;
          me.mode = 2;
          me.attributes &= 0xfdffffff;
          break;
        } else if( me.velocityY == 0 ) {
          // Flight along one axis calls accelerateX or accelerateY with 0x1000 (negative for y);
          // diagonal flight splits 0x1000 by angle params[3] through cosAngle and sinAngle with >>
          // 8.
          me.accelerateX( 0x1000, false, true, 0x7f7f7f7f );
        } else if( me.velocityX == 0 ) {
          me.accelerateY( -0x1000, true, 0x7f7f7f7f );
        } else {
          int accelX = ( 0x1000 * GameCanvas.cosAngle( me.params[ 3 ] ) ) >> 8;
          int accelY = ( 0x1000 * GameCanvas.sinAngle( me.params[ 3 ] ) ) >> 8;
          me.accelerateX( Math.abs( accelX ), false, true, 0x7f7f7f7f );
          me.accelerateY( -Math.abs( accelY ), true, 0x7f7f7f7f );
        }
        break;
      case 2:
        if( touching != null ) {
          if( ( touching.stateFlags & 0x2000 ) != 0 ) {
            attachTo( me, touching );
            return;
          }
        }

        // Finished when moveTowards reports reaching the player.
        if( me.moveTowards( GameObject.hero.posX, GameObject.hero.posY, me.velocityX ) ) {
          me.mode = 0;
          me.attributes |= 0x800000;
        } else {
          me.accelerateX( 0x1000, true, true, 0x7f7f7f7f );
        }
        break;
      case 3:
        me.setState( 0xa, 0 );
        me.velocityY = 0;
        me.velocityX = 0;

        // Pulls the player to this object; on arrival the player gets animation 0xb0.
        if( GameObject.hero.moveTowards( me.posX, me.posY, GameObject.hero.velocityX ) ) {
          me.mode = 0;
          me.attributes |= 0x800000;

          GameObject.hero.setState( 0xb0, 0x80 );
        } else {
          GameObject.hero.accelerateX( 0x380, true, true, 0xd20 );
        }
        break;
      case 4:
        me.setState( 0xa, 0 );
        me.velocityY = 0;
        me.velocityX = 0;
        if( GameObject.hero.moveTowards( me.posX, me.posY, GameObject.hero.velocityX ) ) {
          // Within 0x34CC (about 52.8 pixels) by approxDistance, the dock in partner takes the
          // player: grab index 0, player as its partner in mode 7 with animation 0x51.
          if( approxDistance( GameObject.hero.posX - me.posX, GameObject.hero.posY - me.posY ) <= 0x34CC ) {
            me.partner.params[ 7 ] = 0;
            GameObject.hero.partner = me.partner;
            me.partner.mode = 1;
            me.partner.positionRelativeTo( GameObject.hero );
            me.partner.params[ 9 ] = ( ( GameObject.hero.attributes & 1 ) == 0 ? 0 : 1 );
            // params[6] is set in the same << 8 units that updateRope swings, and params[9]
            // follows the player's facing.
            me.partner.params[ 6 ] = ( ( ( GameObject.hero.attributes & 1 ) == 0 ? -1 : 1 ) ) * ( Math.abs( me.params[ 3 ] ) % GameCanvas.halfTurn );
            me.partner.params[ 6 ] <<= 8;
            GameObject.hero.mode = 7;
            GameObject.hero.setState( 0x51, 0 );
            me.partner.updateSwingFrame();
            me.mode = 0;
            me.attributes |= 0x800000;
            me.partner = null;
          }
        } else {
          GameObject.hero.accelerateX( 0x380, true, true, 0xd20 );
        }
        break;
    }
  }

  private static boolean isPlayerInside( GameObject e ) {
    // Point test of the player's position against the zone's world bounds.
    return GameObject.overlapsBounds( GameObject.hero.posX, GameObject.hero.posY, e.bounds );
  }

  /**
   * Drop attack (updateBoss states 7 to 0xb): wait for animation 7, fall 8 pixels a tick, land,
   * stay open to hits for 80 ticks, then rise back to 45 pixels below the zone top and hand off to
   * 0x1b.
   */
  private static void updateSprint( GameObject me ) {
    switch( me.mode ) {
      case 0x7:
        if( me.getAnimation() == 0x7 && me.animDone ) {
          me.mode = 0x8;
          me.setState( 0x8, 0x80 );
          me.velocityX = 0;
          me.velocityY = 0x800;
        }
        break;
      case 0x8:
        me.posY += me.velocityY;
        me.posX += me.velocityX;
        me.computeBounds();
        if( overlapsMoving( me, GameObject.hero ) ) {
          GameObject.hero.onInteract( me, 0 );
        }

        me.updateTileGrid();
        if( me.resolveTiles() ) {
          me.mode = 0xa;
          me.setState( 0x9, 0x80 );
          me.velocityX = 0;
          me.velocityY = 0;
        }
        break;
      case 0x9:
        // While open (animation 0x1a) the player is hurt on contact unless in animation 6; in
        // animation 6 with params[1] at 0 or more the boss's own onInteract runs instead.
        if( overlapsMoving( me, GameObject.hero ) && GameObject.hero.getAnimation() != 0x6 && me.getAnimation() == 0x1a ) {
          GameObject.hero.onInteract( me, 0 );
        }

        if( me.getAnimation() == 0x1a && me.params[ 1 ] >= 0 ) {
          if( overlapsMoving( me, GameObject.hero ) && GameObject.hero.getAnimation() == 0x6 ) {
            me.onInteract( GameObject.hero, 0 );
          }
        }

        // params[13] starts at 80 and drops once per tick in animation 0x1a after this test, so
        // the rise begins on the 81st tick.
        if( ( me.getAnimation() == 0x1a && me.params[ 0xd ] <= 0 ) || ( me.getAnimation() == 0xc && me.animDone ) ) {
          if( me.params[ 1 ] >= 0 ) {
            me.mode = 0xb;
            me.setState( 0x2, 0x80 );
            me.velocityX = 0;
            me.velocityY = -0x800;
          }
        }

        // params[1] of 0 or less leads to state 0xc, which updateBoss turns into finishing the
        // level once animation 0xd ends. This is checked after the rise, so at exactly 0 it wins.
        if( me.params[ 1 ] <= 0 ) {
          me.mode = 0xc;
          me.setState( 0xd, 0x80 );
        }

        if( me.getAnimation() == 0x1a ) {
          me.params[ 0xd ]--;
        }
        break;
      case 0xa:
        if( overlapsMoving( me, GameObject.hero ) ) {
          GameObject.hero.onInteract( me, 0 );
        }
        if( me.getAnimation() == 0x9 && me.animDone ) {
          me.mode = 0x9;
          me.setState( 0x1a, 0x0 );
          me.params[ 0xd ] = 0x50;
        }
        break;
      case 0xb:
        me.posY += me.velocityY;
        me.posX += me.velocityX;
        if( overlapsMoving( me, GameObject.hero ) ) {
          GameObject.hero.velocityX = -GameObject.hero.velocityX;
        }

        // The rise needs a current zone; it ends 45 pixels below its top.
        if( me.posY <= GameCanvas.heldObject.bounds[ 1 ] + ( 0x2d * 256 ) ) {
          me.mode = 0xd;
          me.params[ 10 ] = 0x1b;
        }
        break;
    }
  }

  /**
   * Marker attack: 0x23 sweeps to the player, 0x24 spreads seven markers, 0x25 cycles patterns and
   * hits, 0x26 keeps the markers on the player while its params[17] is positive, 0x27 waits and
   * then hands off.
   */
  private static void updateFormation( GameObject me ) {
    switch( me.mode ) {
      case 0x23:
        updateSweep( me );
        break;
      case 0x24:
        // The seven markers spread around the player by params[28], which grows 0x200 per tick,
        // while slotPositions[7] (the y) moves down 0x300 per tick. The pattern phase starts at
        // 0x1e00 spacing, after 15 ticks.
        me.params[ 28 ] += 0x200;
        GameObject.slotPositions[ 7 ] += 0x300;

        GameObject.slotPositions[ 0 ] = GameObject.hero.posX - ( me.params[ 28 ] * 3 );
        GameObject.slotPositions[ 1 ] = GameObject.hero.posX - ( me.params[ 28 ] * 2 );
        GameObject.slotPositions[ 2 ] = GameObject.hero.posX - ( me.params[ 28 ] );
        GameObject.slotPositions[ 3 ] = GameObject.hero.posX;
        GameObject.slotPositions[ 4 ] = GameObject.hero.posX + ( me.params[ 28 ] );
        GameObject.slotPositions[ 5 ] = GameObject.hero.posX + ( me.params[ 28 ] * 2 );
        GameObject.slotPositions[ 6 ] = GameObject.hero.posX + ( me.params[ 28 ] * 3 );

        if( me.params[ 28 ] >= 0x1e00 ) {
          me.mode = 0x25;
          me.params[ 11 ] = 0;
          // Each markerPatterns row gives five flags, copied into markers 1 to 5; markers 0 and 6
          // are untouched.
          System.arraycopy( GameObject.markerPatterns[ 0 ], 0, GameObject.markerActive, 1, 5 );
        }
        break;
      case 0x25:
        // params[11] runs 0 to 189, loading a new row every 38 ticks, so markerPatterns needs five
        // rows. Inner markers are harmless while params[11] % 38 is 0 to 18 and hit on 19 to 37;
        // markers 0 and 6 always can hit.
        if( me.params[ 11 ] < 0xbe ) {
          if( me.params[ 11 ] % 38 == 0 ) {
            System.arraycopy( GameObject.markerPatterns[ me.params[ 11 ] / 38 ], 0, GameObject.markerActive, 1, 5 );
          }

          me.params[ 11 ]++;
        } else {
          me.mode = 0x27;
        }

        for( int i = 0; i < 7; i++ ) {
          if( GameObject.markerActive[ i ] ) {
            if( i != 0 && i != 6 ) {
              if( me.params[ 11 ] % 38 >= 0x0 && me.params[ 11 ] % 38 <= 0x12 ) {
                continue;
              }
            }

            // Only x is compared: a marker strictly inside the player's box horizontally hits.
            if( GameObject.slotPositions[ i ] > GameObject.hero.posX + GameObject.hero.bounds[ 0 ] && GameObject.slotPositions[ i ] < GameObject.hero.posX + GameObject.hero.bounds[ 2 ] ) {

              GameObject.hero.onInteract( me, 0 );
              me.mode = 0x26;
            }
          }
        }
        break;
      case 0x26:
        // Markers follow the player while hero.params[17] is positive. Then the pattern restarts
        // with markers 2 and 4 on and 1, 3 and 5 off.
        if( GameObject.hero.params[ 17 ] > 0 ) {
          GameObject.slotPositions[ 0 ] = GameObject.hero.posX - ( me.params[ 28 ] * 3 );
          GameObject.slotPositions[ 1 ] = GameObject.hero.posX - ( me.params[ 28 ] * 2 );
          GameObject.slotPositions[ 2 ] = GameObject.hero.posX - ( me.params[ 28 ] );
          GameObject.slotPositions[ 3 ] = GameObject.hero.posX;
          GameObject.slotPositions[ 4 ] = GameObject.hero.posX + ( me.params[ 28 ] );
          GameObject.slotPositions[ 5 ] = GameObject.hero.posX + ( me.params[ 28 ] * 2 );
          GameObject.slotPositions[ 6 ] = GameObject.hero.posX + ( me.params[ 28 ] * 3 );
        } else {
          me.mode = 0x25;
          me.params[ 11 ] = 0;

          for( int i = 1; i < 6; i++ ) {
            if( i % 2 == 0 ) {
              GameObject.markerActive[ i ] = true;
            } else {
              GameObject.markerActive[ i ] = false;
            }
          }
        }
        break;
      case 0x27:
        // params[12] was reset by updateSweep, so 20 ticks pass before the hand-off.
        if( me.params[ 12 ] < 0x14 ) {
          me.params[ 12 ]++;
          break;
        }
        me.mode = 0xd;
        me.params[ 10 ] = 0x1b;
        break;
    }
  }

  /**
   * Beam attack (updateBoss states 2 to 5): walk home, play animation 5, then fire a beam while
   * advanceBeams runs.
   */
  private static void updateRush( GameObject me ) {
    switch( me.mode ) {
      case 2:
        updateReturn( me );
        break;
      case 3:
        if( me.getAnimation() == 0x5 && me.animDone ) {
          me.mode = 4;
          me.setState( 0x6, 0x0 );
          me.params[ 20 ] = 1;
          // The beam starts at the home x, 51 pixels (13056) below the home row, in fixed point;
          // its end is stored in pixels on the zone's left edge when the player is left of the
          // boss, else the right edge, 118 pixels below the zone top, or 130 when params[25] is 1.
          // params[18] and params[19] of -1 leave the second beam unused.
          me.params[ 5 ] = me.params[ 7 ];
          me.params[ 6 ] = me.params[ 8 ] + 13056;
          if( GameObject.hero.posX < me.posX ) {
            me.params[ 29 ] = 0;
          } else {
            me.params[ 29 ] = 1;
          }
          if( me.params[ 29 ] == 0 ) {
            me.params[ 16 ] = GameCanvas.heldObject.bounds[ 0 ] >> 8;
            me.params[ 17 ] = ( GameCanvas.heldObject.bounds[ 1 ] >> 8 ) + ( 178 - 60 );
            if( me.params[ 25 ] == 1 ) {
              me.params[ 17 ] = ( GameCanvas.heldObject.bounds[ 1 ] >> 8 ) + ( 178 - 48 );
            }
            me.params[ 18 ] = -1;
            me.params[ 19 ] = -1;
          } else {
            me.params[ 16 ] = GameCanvas.heldObject.bounds[ 2 ] >> 8;
            me.params[ 17 ] = ( GameCanvas.heldObject.bounds[ 1 ] >> 8 ) + ( 178 - 60 );

            if( me.params[ 25 ] == 1 ) {
              me.params[ 17 ] = ( GameCanvas.heldObject.bounds[ 1 ] >> 8 ) + ( 178 - 48 );
            }
            me.params[ 18 ] = -1;
            me.params[ 19 ] = -1;
          }
        }
        break;
      case 4:
        me.advanceBeams();

        // The end is shifted to fixed point to match the start; the player's box is passed as x,
        // y, width and height. A hit on the first beam skips the second.
        if( me.params[ 16 ] != -1 && GameCanvas.intersectSegment( me.params[ 5 ], me.params[ 6 ], me.params[ 16 ] << 8, me.params[ 17 ] << 8, GameObject.hero.posX + GameObject.hero.bounds[ 0 ], GameObject.hero.posY + GameObject.hero.bounds[ 1 ], GameObject.hero.bounds[ 2 ] - GameObject.hero.bounds[ 0 ], GameObject.hero.bounds[ 3 ] - GameObject.hero.bounds[ 1 ] ) != 0 ) {
          GameObject.hero.onInteract( me, 0 );
          break;
        } else if( me.params[ 18 ] != -1 && GameCanvas.intersectSegment( me.params[ 5 ], me.params[ 6 ], me.params[ 18 ] << 8, me.params[ 19 ] << 8, GameObject.hero.posX + GameObject.hero.bounds[ 0 ], GameObject.hero.posY + GameObject.hero.bounds[ 1 ], GameObject.hero.bounds[ 2 ] - GameObject.hero.bounds[ 0 ], GameObject.hero.bounds[ 3 ] - GameObject.hero.bounds[ 1 ] ) != 0 ) {
          GameObject.hero.onInteract( me, 0 );
        }
        break;
      case 5:
        me.mode = 0xd;
        me.params[ 10 ] = 0x1b;
        break;
    }
  }

  private static void updateReturn( GameObject me ) {
    me.posY += me.velocityY;
    me.posX += me.velocityX;

    // A deadband of 15 pixels around home x params[7]: outside it the object turns to face home
    // and moves 10 pixels a tick; inside it snaps to (params[7], params[8]) and plays animation 5.
    if( me.posX > me.params[ 7 ] + ( 0xf * 256 ) ) {
      if( ( me.attributes & 1 ) == 0 ) {
        me.attributes ^= 1;
      }
      me.velocityX = -2560;
    } else if( me.posX < me.params[ 7 ] - ( 0xf * 256 ) ) {
      if( ( me.attributes & 1 ) != 0 ) {
        me.attributes ^= 1;
      }
      me.velocityX = 2560;
    } else {
      me.velocityX = 0;
      me.velocityY = 0;
      me.posX = me.params[ 7 ];
      me.posY = me.params[ 8 ];
      me.mode = 3;
      me.setState( 0x5, 0x80 );
    }
  }

  private static void updateHover( GameObject me ) {
    // Held midway between params[21] and params[22] every tick.
    me.posX = ( me.params[ 21 ] + me.params[ 22 ] ) / 2;

    switch( me.mode ) {
      case 2:
        // params[1] above 1 uses animations 3 and 4, otherwise 0x2b and 0x2c.
        me.setState( ( me.params[ 1 ] > 1 ? 0x3 : 0x2b ), 0x80 );
        me.mode = 3;
        break;
      case 3:
        int windUpAnim = ( me.params[ 1 ] > 1 ? 0x3 : 0x2b );
        int attackAnim = ( me.params[ 1 ] > 1 ? 0x4 : 0x2c );
        if( me.getAnimation() == windUpAnim ) {
          if( me.animDone ) {
            me.mode = 0x11;
            me.setState( attackAnim, 0x80 );

            me.params[ 15 ] = 0;
            // Three triples (x, y, 9) go in at indices 0, 3 and 6. updateDrop reads a landing y
            // from slotPositions[3 * k + 1].
            GameObject.slotPositions = new int[ 9 ];
          }
        }
        break;
      case 4:
        break;
      case 5:
        me.mode = 0xd;
        me.params[ 10 ] = 0x1b;
        break;
      case 0x11:
        // 25 ticks of aiming: params[16] and params[17] take the player's screen x, trailing its
        // motion by two ticks, and a y 25 pixels above it. On ticks 8, 16 and 24 the player's
        // position is recorded into slots 0, 1 and 2.
        if( me.params[ 15 ] <= 0x18 ) {
          me.params[ 16 ] = ( GameObject.hero.posX - ( GameCanvas.camX << 8 ) - ( GameObject.hero.velocityX * 2 ) ) >> 8;
          me.params[ 17 ] = ( GameObject.hero.posY - ( 0x19 * 256 ) ) >> 8;

          if( me.params[ 15 ] % 0x8 == 0 && me.params[ 15 ] != 0x0 ) {
            GameObject.slotPositions[ ( ( me.params[ 15 ] / 0x8 - 1 ) * 3 ) ] = GameObject.hero.posX;
            GameObject.slotPositions[ ( ( me.params[ 15 ] / 0x8 - 1 ) * 3 ) + 1 ] = GameObject.hero.posY;
            GameObject.slotPositions[ ( ( me.params[ 15 ] / 0x8 - 1 ) * 3 ) + 2 ] = 0x9;
          }
          me.params[ 15 ]++;
        } else {
          me.mode = 4;
          me.params[ 15 ] = 0;
          // On the tick after the aiming ticks the boss rests in state 4 and spawnDrops runs.
          GameObject.spawnDrops();
        }
        break;
    }
  }

  /**
   * Sweep toward the player (state 0x23): the same 15 pixel deadband as updateReturn but around
   * the player's x; inside it the boss locks to the player's x and plays animation 5, and when
   * that ends the marker formation is set up.
   */
  private static void updateSweep( GameObject me ) {
    me.posY += me.velocityY;
    me.posX += me.velocityX;

    if( me.posX > GameObject.hero.posX + ( 0xf * 256 ) ) {
      if( ( me.attributes & 1 ) == 0 ) {
        me.attributes ^= 1;
      }
      me.velocityX = -2560;
    } else {
      if( me.posX < GameObject.hero.posX - ( 0xf * 256 ) ) {
        if( ( me.attributes & 1 ) != 0 ) {
          me.attributes ^= 1;
        }
        me.velocityX = 2560;
      } else {
        me.posX = GameObject.hero.posX;
        me.setState( 0x5, 0x80 );
      }
    }

    if( me.getAnimation() == 0x5 ) {
      me.posX = GameObject.hero.posX;
      if( me.animDone ) {
        me.mode = 0x24;
        // slotPositions is reallocated for this phase: eight ints, all x at the current position
        // except slotPositions[7], the y 15 pixels below. Only outer markers 0 and 6 start active.
        GameObject.slotPositions = new int[ 8 ];
        GameObject.markerActive = new boolean[ 7 ];
        GameObject.markerActive[ 0 ] = true;
        GameObject.markerActive[ 6 ] = true;
        for( int i = 0; i < 8; i++ ) {
          GameObject.slotPositions[ i ] = me.posX;
        }
        // params[28] is the marker spacing, grown by state 0x24.
        me.params[ 28 ] = 0;
        GameObject.slotPositions[ 7 ] = me.posY + ( 0xf * 256 );
        me.setState( 0x1f, 0x0 );

        me.params[ 12 ] = 0;
      }
    }
  }

  private static void updateChaseX( GameObject me ) {
    // Chases for 40 ticks (params[9] 0 to 39), then switches to the drop attack in state 7.
    if( me.params[ 9 ] < 40 ) {
      me.posY += me.velocityY;
      me.posX += me.velocityX;

      int dx = GameObject.hero.posX - me.posX;
      int dy = GameObject.hero.posY - me.posY;

      if( ( dx > 0 && ( me.attributes & 1 ) != 0 ) || ( dx < 0 && ( me.attributes & 1 ) == 0 ) ) {
        me.attributes ^= 1;
      }

      // Speed 1536 (6 pixels) is spread by the approximate distance. Example: dx 3000, dy 4000
      // give 5039, so velocity is (914, 1219), close to 1536 long. Gaps over about 1.39 million
      // overflow 1536 * dx.
      if( approxDistance( dx, dy ) != 0 ) {
        me.velocityX = ( 1536 * dx ) / approxDistance( dx, dy );
        me.velocityY = ( 1536 * dy ) / approxDistance( dx, dy );
      }

      // Vertical speed stops once the boss is more than 50 pixels below the zone top.
      if( me.posY > GameCanvas.heldObject.bounds[ 1 ] + ( 0x32 * 256 ) ) {
        me.velocityY = 0;
      }
    } else {
      me.setState( 0x7, 0x80 );
      me.mode = 0x7;
    }

    me.params[ 9 ]++;
  }

  /**
   * Patrol for 60 ticks (params[2]): moves in its facing at 10 pixels a tick while the player
   * stands still and 16 (0x1000) otherwise, turning at the view's edges, then hands off to state
   * 2.
   */
  private static void updateBackForth( GameObject me ) {
    if( me.params[ 2 ] < 60 ) {
      me.posY -= me.velocityY;
      me.posX += me.velocityX;

      // The velocity set here is used by the step at the top of the next tick.
      if( GameObject.hero.velocityX == 0 ) {
        me.velocityX = 2560;
      } else {
        me.velocityX = 0x1000;
      }

      // Facing right it turns once past the right edge; facing left it moves left until past the
      // left edge, then turns and keeps the positive speed.
      if( ( me.attributes & 1 ) == 0 ) {
        if( me.posX <= GameCanvas.viewBounds[ 2 ] ) {
        } else {
          me.attributes ^= 1;
          me.velocityX = -me.velocityX;
        }
      } else {
        if( me.posX < GameCanvas.viewBounds[ 0 ] ) {
          me.attributes ^= 1;
        } else {
          me.velocityX = -me.velocityX;
        }
      }
      me.params[ 2 ]++;
    } else {
      me.params[ 2 ] = 0;
      me.mode = 0xd;
      me.params[ 10 ] = 0x2;
    }
  }

  private static void updateBossIdle( GameObject me ) {
    // params[1] above 1 waits on animation 0x1e, otherwise 0x30.
    int idleAnim = ( me.params[ 1 ] > 1 ? 0x1e : 0x30 );
    me.posX = ( me.params[ 21 ] + me.params[ 22 ] ) / 2;

    if( me.getAnimation() == idleAnim && me.animDone ) {
      me.mode = 0xd;
      me.params[ 10 ] = 0x2;
    }
  }

  /**
   * On a track the path speed counts, at 0x16C0 (about 22.75 pixels) or more; off a track,
   * |velocityX| must exceed 0x16C0.
   */
  private static boolean isFastMoving() {
    if( GameObject.hero.isOnTrack() ) {
      if( GameObject.hero.pathSpeed >= 0x16C0 ) {
        return true;
      }
    } else {
      if( Math.abs( GameObject.hero.velocityX ) > 0x16C0 ) {
        return true;
      }
    }
    return false;
  }

}

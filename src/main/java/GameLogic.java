/*
 * Runs one game session's per-frame work on static state kept in GameCanvas. updateKeyState turns
 * raw keys into newly-pressed and held sets. updateWorld rebuilds the active and draw lists and
 * runs object behaviors, and updateCamera with updateShake positions the view that drawGameScene
 * paints. A small bytecode interpreter plays scripted scenes: it spawns objects into a 40-slot
 * table, eases a script camera, pauses on timers and dialogs, and issues engine commands.
 * loadScript must run before runScript, because it sets the read window and allocates the tables
 * that stopScript later drops.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and works on GameCanvas's static fields, so a GameLogic instance carries
 * no state of its own.
 */
public final class GameLogic extends GameCanvas {
    // Rows of the options screen drawn by drawOptionsMenu: the heading, then the two option lines.
    static final int[] menuY = { 60 };
    static final int[] itemY = { 90, 120 };

    // Reset per-round game objects and caches.
    static void clearGameState() {
        // Fixed capacities: 30 active and 25 drawn objects per frame.
        GameCanvas.activeObjects = new GameObject[30];
        GameCanvas.activeCount = 0;
        GameCanvas.drawList = new GameObject[25];
        GameCanvas.drawListCount = 0;
        // A null list paired with a zero count is never read, because updateWorld loops only up to
        // objectCount, and triggerRecordCount guards triggerRecords the same way.
        GameCanvas.objectList = null;
        GameCanvas.objectCount = 0;
        GameCanvas.objectRecords = null;
        GameCanvas.consumedRecords = null;
        GameCanvas.objectRecordCount = 0;
        GameCanvas.spawnQueueX = null;
        GameCanvas.spawnQueueY = null;
        GameCanvas.triggerRecordCount = 0;
        GameCanvas.triggerRecords = null;
    }

    // Draw the game scene: the world, the HUD panel, the transition bars and the dialog panel.
    static void drawGameScene() throws Exception {
        // A warmupFrames of 0 marks a fresh start. Traced from 0: the first call leaves it at 2
        // and returns, the second leaves it at 3 and returns, and on the third 3 < 3 fails, so
        // drawing begins on the third call.
        if (GameCanvas.warmupFrames == 0) {
            GameCanvas.warmupFrames = 1;
        }
        // Once the value is -1, the test reads -1 < 3 while the value rises to 0, and then 0 > 1
        // fails, so later frames always draw; the assignment below puts it back to -1 each time.
        if (GameCanvas.warmupFrames++ < 3 && GameCanvas.warmupFrames > 1) {
            return;
        }

        GameCanvas.warmupFrames = -1;
        // The world is drawn with the clip narrowed to the camera viewport, then the clip is
        // widened to the whole screen so the panel, transition and letterbox can paint outside it.
        GameCanvas.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipW, GameCanvas.clipH);
        GameUi.drawWorld();
        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (!GameCanvas.dialogActive) {
            GameUi.drawGamePanel();
        }

        // updateShake advances only on frames that get past the warm-up; the extraX and extraY
        // offsets it leaves are added into the camera goal by updateCamera.
        updateShake();
        GameUi.drawTransition();
        GameUi.drawLetterbox();
        if (GameCanvas.dialogActive) {
            GameUi.updateDialogPanel();
            // Both repaint flags are forced on every frame while a dialog is open, so the dialog
            // panel is redrawn each frame instead of only on change.
            GameCanvas.repaintNow = true;
            GameCanvas.redrawNeeded = true;
            // In state 13 with a dialog open, frame 14 of hudSprite is painted centred on the
            // screen after every other layer, so it sits on top.
            if (GameCanvas.state == 13) {
                GameCanvas.hudSprite.paintFrame(GameCanvas.gfx, 14, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0, 0, 0);
                return;
            }
        }
    }

    // Draw the options menu UI.
    public static void drawOptionsMenu() {
        // Frame 0 of uiSprite is painted first at the top centre so the heading text lands over
        // it; the heading goes at y 8 and a second line at menuY[0].
        GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 0, 0, GameCanvas.getScreenWidth() >> 1, 0, 0, 0, 0);
        GameCanvas.fonts[0].setPalette(0);
        GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(72), GameCanvas.getScreenWidth() >> 1, 8, 3);
        GameCanvas.fonts[0].setPalette(4);
        GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(52), GameCanvas.getScreenWidth() >> 1, menuY[0], 3);

        // Row 0 joins text 52 with text 59 or text 60 inside "  < ... >", choosing by musicOn; row
        // 1 is text 85 on its own.
        for (int item = 0; item <= 1; item++) {
            String label = null;
            if (item == 0) {
                if (!GameCanvas.musicOn) {
                    label = new StringBuffer().append(GameUi.getTextUpper(52)).append("  < ").append(GameUi.getTextUpper(60)).append(" >").toString();
                } else {
                    label = new StringBuffer().append(GameUi.getTextUpper(52)).append("  < ").append(GameUi.getTextUpper(59)).append(" >").toString();
                }
            } else if (item == 1) {
                label = GameUi.getTextUpper(85);
                // Row 1 is not drawn when returnState is 11 or there is no saved game, and the
                // early return ends the method because it is the last row. Without a save,
                // selectedRow is forced to 0 so the highlight cannot stay on the row that is not
                // shown.
                if (GameCanvas.returnState == 11 || !GameUi.hasSavedGame()) {
                    if (!GameUi.hasSavedGame()) {
                        GameCanvas.selectedRow = 0;
                    }
                    return;
                }
            }

            // The palette is reset to 0 before every row and switched to 1 only for the row equal
            // to selectedRow, so a highlight never carries into the next row.
            GameCanvas.fonts[0].setPalette(0);
            if (item == GameCanvas.selectedRow) {
                GameCanvas.fonts[0].setPalette(1);
            }

            // itemY gives the y position for each row index, so a third row would need a third
            // entry there.
            GameCanvas.fonts[0].drawString(GameCanvas.gfx, label, GameCanvas.getScreenWidth() >> 1, itemY[item], 3);
        }
    }

    // Handle the pack left/right keys of the level lists, then the list input.
    public static void handleLevelListInput(GameCanvas gameCanvas) {
        // An out-of-range lastPackIndex falls back to 2.
        int lastIndex = GameCanvas.lastPackIndex <= 2 && GameCanvas.lastPackIndex >= 0 ? GameCanvas.lastPackIndex : 2;

        // Stepping down below 0 wraps to lastIndex. Traced with lastPackIndex 1: packIndex 0
        // becomes 1. With lastPackIndex 7 the fallback applies and the wrap goes to 2.
        if (GameUi.testFlag(4112, false)) {
            GameCanvas.packIndex--;
            if (GameCanvas.packIndex < 0) {
                GameCanvas.packIndex = lastIndex;
            }
            // State 21 uses slot 9 and the others use slot 8, matching the slots in buildLevelList.
            if (GameCanvas.state == 21) {
                GameCanvas.savedCursors[9] = 0;
            } else {
                GameCanvas.savedCursors[8] = 0;
            }
            // The saved cursor in the slot that buildLevelList passes to setItems is zeroed first,
            // so the rebuilt list starts at cursor 0 instead of the old pack's position.
            buildLevelList();
            GameCanvas.redrawNeeded = true;
        }

        // Stepping up past lastIndex wraps to 0, so the packs form a ring of lastIndex + 1
        // entries.
        if (GameUi.testFlag(8256, false)) {
            GameCanvas.packIndex++;
            if (GameCanvas.packIndex > lastIndex) {
                GameCanvas.packIndex = 0;
            }
            if (GameCanvas.state == 21) {
                GameCanvas.savedCursors[9] = 0;
            } else {
                GameCanvas.savedCursors[8] = 0;
            }
            buildLevelList();
            GameCanvas.redrawNeeded = true;
        }

        // List navigation runs after any pack change, so on a frame that switched packs it works
        // on the freshly built list.
        GameCanvas.handleListInput();
    }

    // Populate the menu entry list for the current screen.
    public static void buildLevelList() {
        // The cut-off is maxUnlocked, except on the state-21 screen where it is lastLevel. Each
        // row's global level index is compared against it.
        int threshold = GameCanvas.maxUnlocked;
        if (GameCanvas.state == 21) {
            // The same packSpans row feeds both setItems and the loop below, so both work over the
            // same entries for packIndex.
            GameCanvas.setItems(9, GameCanvas.packSpans[GameCanvas.packIndex], 5);
            threshold = GameCanvas.lastLevel;
        } else {
            GameCanvas.setItems(8, GameCanvas.packSpans[GameCanvas.packIndex], 5);
        }

        // i must index packSpans[packIndex]. Entries whose globalLevelIndex exceeds the threshold
        // are removed after the row is added.
        for (int i = 0; i < GameCanvas.packSpans[GameCanvas.packIndex].length; i++) {
            if (GameUi.globalLevelIndex(i) > threshold) {
                GameUi.disableEntry(GameCanvas.packSpans[GameCanvas.packIndex][i], true);
            }
        }
    }

    // Compute newly pressed keys and apply input locks during scripted scenes.
    public static void updateKeyState() {
        // Newly pressed keys are bits set this frame but not last frame. This must run before
        // keyHeld is overwritten, or pressedKeys would always be 0.
        GameCanvas.pressedKeys = ~GameCanvas.keyHeld & GameCanvas.keyDown;
        // Traced: keyHeld 0101 and keyDown 0110 give pressedKeys 0010, and keyHeld then becomes
        // 0110 for the next frame's comparison.
        GameCanvas.keyHeld = GameCanvas.keyDown;

        if (GameCanvas.state == 13) {
            // Hold-to-skip works only in state 13, while the script waits on a dialog and either
            // no dialogIcon exists or dialogIconTimer has reached 16. Each frame the 16416 test
            // passes adds one to holdCounter, and reaching holdLimit ends the wait at once by
            // zeroing scriptTimer and clearing both dialog flags.
            if (GameCanvas.dialogWait && GameCanvas.scriptRunning
                    && (GameCanvas.dialogIconTimer >= 16 || GameCanvas.dialogIcon == null)) {
                if (GameUi.testFlag(16416, false)) {
                    GameCanvas.holdCounter++;
                    if (GameCanvas.holdCounter >= GameCanvas.holdLimit) {
                        GameCanvas.scriptTimer = 0;
                        GameCanvas.dialogWait = false;
                        GameCanvas.dialogActive = false;
                    }
                    // The bits are cleared from input after pressedKeys and keyHeld were already
                    // taken.
                    GameCanvas.keyDown &= ~16416;
                }
            }
            // A positive keyLockTimer counts down once per frame in state 13, giving a timed lock that
            // ends when it reaches 0.
            if (Vehicle.keyLockTimer > 0) {
                Vehicle.keyLockTimer--;
            }
            // While keyLockTimer is not 0, the lockedKeys bits are masked out of both edge sets.
            // Command 0/1 sets keyLockTimer to -1, which the countdown above never touches, so that lock
            // holds until a command sets it back to 0.
            if (Vehicle.keyLockTimer != 0) {
                // keyDown itself is left untouched, but keyHeld loses the locked bits. So a key
                // still held when the lock ends shows up in pressedKeys on the first unlocked
                // frame, because the previous keyHeld lacks that bit.
                GameCanvas.keyHeld &= ~Vehicle.lockedKeys;
                GameCanvas.pressedKeys &= ~Vehicle.lockedKeys;
            }
        }
    }

    // Compact the three-slot entry table and append a new entry, dropping the oldest when full.
    static void addPendingEntry(int type, int value) {
        // A fresh table of three empty rows, where type -1 marks empty, receives the live rows in
        // order, so gaps close up. Traced: [[5,10],[-1,0],[7,3]] becomes [[5,10],[7,3],[-1,0]]
        // with count 2.
        int[][] table = new int[][] { {-1, 0}, {-1, 0}, {-1, 0} };
        int count = 0;
        // Live rows are moved by reference into table. bestMarks must hold at most three live
        // rows, since table has only three slots.
        for (int i = 0; i < GameCanvas.bestMarks.length; i++) {
            if (GameCanvas.bestMarks[i][0] != -1) {
                table[count] = GameCanvas.bestMarks[i];
                count++;
            }
        }

        GameCanvas.bestMarks = table;
        // A value of 0 only compacts; no entry is added.
        if (value == 0) {
            return;
        }

        // When all three rows are live, rows 1 and 2 shift down to 0 and 1, the oldest row 0 is
        // dropped, and a new row at the end holds the entry: [a, b, c] plus (9, 4) gives [b, c,
        // [9,4]].
        if (count == GameCanvas.bestMarks.length) {
            int j = 0;
            for (int k = 1; k < GameCanvas.bestMarks.length; k++) {
                table[j] = GameCanvas.bestMarks[k];
                j++;
            }
            table[j] = new int[2];
            table[j][0] = type;
            table[j][1] = value;
            GameCanvas.bestMarks = table;
        } else {
            // Otherwise the first empty row, at index count, is filled in place. That row is one
            // of the fresh rows made above, so no older entry's array is written to.
            GameCanvas.bestMarks[count][0] = type;
            GameCanvas.bestMarks[count][1] = value;
        }
    }

    // Smoothly move the camera to follow the player and focus target.
    public static void updateCamera(boolean instant) {
        // maxOffset is the look-ahead in pixels at full speed. It becomes -32 when hero.params[0]
        // is negative in mode 2, or when attribute bit 1 is set in other modes, which flips the
        // sign of the lead.
        int maxOffset = 32;
        int targetY = GameObject.hero.posY;
        int targetX;

        // A panX of 0 means no pan is active, so a pan position of exactly 0 cannot be held.
        if (GameCanvas.panX == 0 || GameCanvas.panLocked) {
            GameCanvas.panX = 0;
            // With an anchor in a mode other than 0 that is more than a fifth of the screen width
            // from the hero, X aims four parts anchor to one part hero and Y aims midway. The
            // width test is (width / 5) << 8, since / binds tighter than <<, putting it in the
            // same 8-bit fixed point as posX. Traced: hero X 0 and anchor X 25600 give 20480,
            // which is 80 px after the shift.
            if (GameObject.anchor != null && GameObject.anchor.mode != 0
                    && GameCanvas.absInt(GameObject.hero.posX - GameObject.anchor.posX) > GameCanvas.getScreenWidth() / 5 << 8) {
                targetX = GameObject.hero.posX / 5 + GameObject.anchor.posX * 4 / 5;
                targetY = (GameObject.hero.posY >> 1) + (GameObject.anchor.posY >> 1);
            } else {
                targetX = GameObject.hero.posX;
            }
        } else {
            // While a pan runs, startShake is called every frame and restarts shakeTime at 0. So
            // the vertical shake of 3 lasts for the whole pan plus four frames after it ends.
            startShake(0, 3, 4);
            GameCanvas.panTimer += GameCanvas.frameDelta;
            // After more than three frames of pan time, panX steps toward the hero by 6656 (26 px
            // after >> 8) plus the hero's own velocityX each frame, so the step keeps pace with a
            // moving hero.
            if (GameCanvas.panTimer > 3 * GameCanvas.frameDelta) {
                if (GameCanvas.panX - GameObject.hero.posX < 0) {
                    GameCanvas.panX = GameCanvas.panX + GameObject.hero.velocityX + 6656;
                }
                if (GameCanvas.panX - GameObject.hero.posX > 0) {
                    GameCanvas.panX = GameCanvas.panX + GameObject.hero.velocityX - 6656;
                }
            }

            targetX = GameObject.hero.posX;
            // The pan ends, and panX returns to 0, once it is within 6656 of the hero and past the
            // three-frame delay. Meanwhile the camera target stays on the hero itself.
            if (Math.abs(GameCanvas.panX - GameObject.hero.posX) <= 6656
                    && GameCanvas.panTimer > 3 * GameCanvas.frameDelta) {
                GameCanvas.panX = 0;
            }
        }

        if (GameUi.testFlagClear(16416, true)) {
            GameCanvas.trailActive = false;
        }

        int lookAhead;
        if (GameObject.hero.mode == 2) {
            if (GameObject.hero.params[0] < 0) {
                maxOffset = -32;
            }
            // Look-ahead scales linearly with speed and reaches maxOffset at 5120. Traced in mode
            // 2: pathSpeed 2560 gives 32 * 2560 / 5120 = 16 px. Integer division truncates toward
            // zero, so speeds below 160 give 0.
            lookAhead = maxOffset * GameObject.hero.pathSpeed / 5120;
        } else {
            if ((GameObject.hero.attributes & 1) != 0) {
                maxOffset = -32;
            }
            // Outside mode 2 the absolute velocityX is used, so the sign of the lead comes only
            // from maxOffset.
            lookAhead = maxOffset * Math.abs(GameObject.hero.velocityX) / 5120;
        }

        // lookAheadX moves 4 per frame toward the goal and snaps once within 4. Traced from 0 to
        // 18, it runs 4, 8, 12, then 18.
        if (GameCanvas.lookAheadX != lookAhead) {
            if (GameCanvas.lookAheadX < lookAhead) {
                GameCanvas.lookAheadX += 4;
            }
            if (GameCanvas.lookAheadX > lookAhead) {
                GameCanvas.lookAheadX -= 4;
            }
            if (Math.abs(GameCanvas.lookAheadX - lookAhead) <= 4) {
                GameCanvas.lookAheadX = lookAhead;
            }
        }

        if (GameCanvas.panLocked) {
            // A locked pan zeroes the look-ahead after the easing, so the view has no lead while
            // the lock holds.
            GameCanvas.lookAheadX = 0;
        }

        // Traced with targetX 25600, clipW 240, no look-ahead and no shake: 100 - 120 = -20, which
        // the clamps below raise to camMinX if that is larger.
        int desiredX = (targetX >> 8) - (GameCanvas.clipW >> 1) + GameCanvas.lookAheadX + GameCanvas.extraX;
        // The player sits two thirds of the way down the view. With clipH = 180 the offset is 120.
        int desiredY = (targetY >> 8) - (GameCanvas.clipH << 1) / 3 + GameCanvas.extraY;
        if (GameUi.isMarked(GameCanvas.currentLevel)
                && (GameObject.hero.getAnimation() == 239 || GameObject.hero.getAnimation() == 240)) {
            // On a marked level, during animation 239 or 240, desiredY grows by the hero's
            // bounding-box height, shifted to pixels, moving the view down.
            desiredY += GameObject.hero.bounds[3] - GameObject.hero.bounds[1] >> 8;
        }

        // Easing applies on marked levels, on boss levels while stageObject is in a mode outside
        // the five listed, or while cameraDelay counts down; otherwise the camera snaps.
        // cameraDelay is decremented only when both earlier tests fail, because || stops at the
        // first true operand.
        if (GameUi.isMarked(GameCanvas.currentLevel)
                || (GameUi.isBossLevel(GameCanvas.currentLevel) && GameObject.stageObject != null
                && GameObject.stageObject.mode != 15
                && GameObject.stageObject.mode != 14
                && GameObject.stageObject.mode != 16
                && GameObject.stageObject.mode != 19
                && GameObject.stageObject.mode != 28)
                || GameObject.cameraDelay-- > 0) {
            if (!instant) {
                // In the eased path the goal is clamped before damping, so each step heads toward
                // a point inside the camera bounds.
                int clampedX = GameUi.clamp(desiredX, GameCanvas.camMinX, GameCanvas.camMaxX);
                GameCanvas.camX += GameUi.dampen(clampedX - GameCanvas.camX);
                int clampedY = GameUi.clamp(desiredY, GameCanvas.camMinY, GameCanvas.camMaxY);
                GameCanvas.camY += GameUi.dampen(clampedY - GameCanvas.camY);
            } else {
                GameCanvas.camX = desiredX;
                GameCanvas.camY = desiredY;
            }
        } else {
            GameCanvas.camX = desiredX;
            GameCanvas.camY = desiredY;
        }

        // These final clamps cover every path, including the snap paths that skip the clamp above.
        // If camMinX exceeded camMaxX, the minimum check, done last, would decide.
        if (GameCanvas.camX > GameCanvas.camMaxX) {
            GameCanvas.camX = GameCanvas.camMaxX;
        }
        if (GameCanvas.camY > GameCanvas.camMaxY) {
            GameCanvas.camY = GameCanvas.camMaxY;
        }
        if (GameCanvas.camX < GameCanvas.camMinX) {
            GameCanvas.camX = GameCanvas.camMinX;
        }
        if (GameCanvas.camY < GameCanvas.camMinY) {
            GameCanvas.camY = GameCanvas.camMinY;
        }
    }

    // Move the camera to the script camera position, snapping X and easing Y.
    public static void snapCamera() {
        // The scriptCam values keep 8 fractional bits, so >> 8 gives pixels; X jumps straight
        // there while Y closes by the dampened difference.
        GameCanvas.camX = GameCanvas.scriptCamX >> 8;
        GameCanvas.camY += GameUi.dampen((GameCanvas.scriptCamY >> 8) - GameCanvas.camY);
    }

    // Advance fade ticks toward the target level.
    private static void updateFade() {
        // fadeState 2 counts fadeTimer up to 60 and then settles in state 1; state 3 counts down
        // to 0 and then settles in state 0. States 0 and 1 leave the timer as it is, so command
        // 12's timer of 80 is held.
        switch (GameCanvas.fadeState) {
            case 2:
                // Counting up from 0, the timer reaches 60 after 60 calls and the state switches
                // to 1 on the 61st.
                if (GameCanvas.fadeTimer < 60) {
                    GameCanvas.fadeTimer++;
                } else {
                    GameCanvas.fadeState = 1;
                }
                break;
            case 3:
                if (GameCanvas.fadeTimer > 0) {
                    GameCanvas.fadeTimer--;
                } else {
                    GameCanvas.fadeState = 0;
                }
                break;
            case 0:
            default:
                break;
        }
    }

    // Spawn and update objects in the visible world region.
    public static void updateWorld() {
        try {
            // The draw and active lists are rebuilt from scratch every frame.
            GameCanvas.drawListCount = 0;
            GameCanvas.activeCount = 0;

            GameObject obj;
            // A skippable script with flag 32768 set is played to its end at once by
            // runScriptLoop. Otherwise its objects, walked from slot 39 down to 0, get visibility
            // updates and interactive ones join the sorted draw list.
            if (GameCanvas.scriptRunning) {
                if (GameCanvas.scriptSkippable && GameUi.testFlag(32768, true)) {
                    runScriptLoop();
                    // A mask of -1 has every bit set, so all flags are cleared after the skip.
                    GameUi.clearFlags(-1);
                } else {
                    for (int i = 39; i >= 0; i--) {
                        if ((obj = GameCanvas.scriptObjects[i]) != null) {
                            SpriteBehaviors.updateVisibility(obj);
                            if (GameUi.isInteractive(obj)) {
                                GameUi.insertSorted(obj);
                            }
                        }
                    }
                }
            }

            int i;
            short[] box;
            int boxX;
            int boxY;
            int boxW;
            int boxH;
            // Trigger records keep position in entries 4 and 5 and size in entries 7 and 8,
            // shifted into fixed point to match hero coordinates. The hero must be strictly
            // inside, so a hero exactly on an edge does not trigger. Records with bit 2 or bit 4
            // of entry 0 set are passed over.
            if (GameCanvas.triggerRecordCount > 0) {
                for (i = 0; i < GameCanvas.triggerRecordCount; i++) {
                    if ((box = GameCanvas.triggerRecords[i]) != null) {
                        boxX = box[4] << 8;
                        boxY = box[5] << 8;
                        boxW = box[7] << 8;
                        boxH = box[8] << 8;
                        if (GameObject.hero.posX < boxX + boxW
                                && GameObject.hero.posX > boxX
                                && GameObject.hero.posY < boxY + boxH
                                && GameObject.hero.posY > boxY
                                && (box[0] & 4) == 0
                                && (box[0] & 2) == 0) {
                            GameCanvas.createObject(box);
                        }
                    }
                }
            }

            GameUi.cullObjects(GameCanvas.objectRecords, GameCanvas.objectRecordCount);
            if (GameCanvas.spawnRecordCount > 0) {
                // The spawn scan walks all 30 slots whatever spawnRecordCount is, skipping null
                // ones. The X test has only an upper bound: a record clipW or more to the hero's
                // right fails, while any record to its left passes. Y must be within clipH above
                // or below.
                for (i = 0; i < 30; i++) {
                    if ((box = GameCanvas.spawnRecords[i]) != null) {
                        boxX = box[4] << 8;
                        boxY = box[5] << 8;
                        if (boxX - GameObject.hero.posX < GameCanvas.clipW << 8
                                && boxY - GameObject.hero.posY > -(GameCanvas.clipH << 8)
                                && boxY - GameObject.hero.posY < GameCanvas.clipH << 8
                                && (box[0] & 4) == 0
                                && (box[0] & 2) == 0) {
                            GameCanvas.createObjectAt(i, box);
                        }
                    }
                }
            }

            // The hero is always added to both lists here, and the scan below skips it, so it is
            // not added twice.
            GameUi.insertSorted(GameObject.hero);
            GameUi.enqueue(GameObject.hero);

            for (i = 0; i < GameCanvas.objectCount; i++) {
                if ((obj = GameCanvas.objectList[i]) != null && obj != GameObject.hero) {
                    SpriteBehaviors.updateVisibility(obj);
                    // Objects of these types, and type 37 whose params[2] is 3, get visibility
                    // bits 1 and 2 forced on after updateVisibility, overriding its result for
                    // them.
                    if (obj.objectType == 1073741824 || obj.objectType == 49 || obj.objectType == 58
                            || obj.objectType == 37 && obj.params[2] == 3) {
                        obj.visibilityFlags |= 1;
                        obj.visibilityFlags |= 2;
                    }
                    if (GameUi.isInteractive(obj)) {
                        GameUi.insertSorted(obj);
                    }
                    // Objects with attribute bit 262144 set are never queued. Otherwise an object
                    // is queued if it is collidable or matches one of the listed special cases,
                    // and those special cases also get visibility bit 2 set.
                    if ((obj.attributes & 262144) == 0
                            && (GameUi.isCollidable(obj)
                            || obj == GameObject.stageObject
                            || obj == GameCanvas.heldObject
                            || obj == GameObject.marker
                            || obj.objectType == 40
                            || obj.objectType == 65543 && obj.params[2] == 1
                            || obj.objectType == 45 && obj.modeTimer > 0)) {
                        if (obj == GameObject.stageObject
                                || obj == GameCanvas.heldObject
                                || obj == GameObject.marker
                                || obj.objectType == 40
                                || obj.objectType == 65543 && obj.params[2] == 1
                                || obj.objectType == 45 && obj.modeTimer > 0) {
                            obj.visibilityFlags |= 2;
                        }
                        GameUi.enqueue(obj);
                    }
                }
            }

            // Behaviors run in two passes: first every queued object whose type is not
            // Integer.MIN_VALUE, then those whose type is. So the second group sees the first
            // group's results from the same frame.
            for (i = 0; i < GameCanvas.activeCount; i++) {
                if ((obj = GameCanvas.activeObjects[i]).objectType != Integer.MIN_VALUE) {
                    GameObject.dispatchBehavior(obj);
                }

                // Each queued object of type 196608 calls hero.updateState once, right after that
                // object's behavior runs.
                if (obj.objectType == 196608) {
                    GameObject.hero.updateState();
                }
            }

            for (i = 0; i < GameCanvas.activeCount; i++) {
                if ((obj = GameCanvas.activeObjects[i]).objectType == Integer.MIN_VALUE) {
                    GameObject.dispatchBehavior(obj);
                }
            }

            // Animation ticks run only after both behavior passes. Types 42, 43, 47 and 57 are
            // never ticked here.
            for (i = 0; i < GameCanvas.activeCount; i++) {
                // Only the player is exempt when mode is 7. Other mode-7 objects still animate.
                if ((GameCanvas.activeObjects[i] != GameObject.hero || GameCanvas.activeObjects[i].mode != 7)
                        && GameCanvas.activeObjects[i].objectType != 42
                        && GameCanvas.activeObjects[i].objectType != 43
                        && GameCanvas.activeObjects[i].objectType != 47
                        && GameCanvas.activeObjects[i].objectType != 57) {
                    SpriteBehaviors.tickAnim(GameCanvas.activeObjects[i], GameCanvas.frameDelta);
                }
            }

            // updateFade runs last, so an exception anywhere earlier skips it. The catch swallows
            // every exception and ends this frame's update with the lists as far as they got.
            updateFade();
        } catch (Exception e) {
            return;
        }
    }

    // Apply shake offsets for environmental effects.
    private static void updateShake() {
        // Each call flips extraX between +shakeAmpX and -shakeAmpX; from 0 with amplitude 3 it
        // runs 3, -3, 3. An amplitude of 0 keeps that axis at 0. When time runs out, both offsets
        // and the duration return to 0.
        if (GameCanvas.shakeTime < GameCanvas.shakeDuration) {
            GameCanvas.extraX = GameCanvas.extraX == GameCanvas.shakeAmpX ? -GameCanvas.shakeAmpX : GameCanvas.shakeAmpX;
            GameCanvas.extraY = GameCanvas.extraY == GameCanvas.shakeAmpY ? -GameCanvas.shakeAmpY : GameCanvas.shakeAmpY;
            GameCanvas.shakeTime += GameCanvas.frameDelta;
        } else {
            GameCanvas.shakeDuration = 0;
            GameCanvas.extraX = 0;
            GameCanvas.extraY = 0;
        }
    }

    // Run the script interpreter for cutscenes and events.
    static void runScript() {
        // A script ends only when the read position is at its end and no wait is pending. So a
        // wait opcode as the last command still delays stopScript until its timer runs out.
        if (GameCanvas.scriptPos == GameCanvas.scriptEnd && GameCanvas.scriptTimer == 0) {
            stopScript();
            return;
        }

        // Each step moves the script camera 1/steps of the remaining distance, so the motion is
        // linear and the last step, with steps 1, lands exactly on the target. Traced from 0
        // toward 1000 with 4 steps: 250, 500, 750, 1000.
        if (GameCanvas.scriptCamSteps > 0) {
            GameCanvas.scriptCamX = ((GameCanvas.scriptCamSteps - 1) * GameCanvas.scriptCamX + GameCanvas.scriptCamTargetX) / GameCanvas.scriptCamSteps;
            GameCanvas.scriptCamY = ((GameCanvas.scriptCamSteps - 1) * GameCanvas.scriptCamY + GameCanvas.scriptCamTargetY) / GameCanvas.scriptCamSteps;
            GameCanvas.scriptCamSteps--;
        }

        GameObject obj;
        // A script object without attribute 536870912 is ticked and has its offset applied each
        // call. With attribute 134217728 also set and the object active, it moves once and its
        // velocity is then cleared, so a velocity lasts one call only.
        for (int i = 0; i < 40; i++) {
            if ((obj = GameCanvas.scriptObjects[i]) != null
                    && (obj.attributes & 536870912) == 0) {
                SpriteBehaviors.tickAnim(obj, GameCanvas.frameDelta);
                obj.applyOffset();
                if ((obj.attributes & 134217728) != 0 && obj.isActive()) {
                    ActorMover.updateMovement(obj);
                    obj.velocityX = 0;
                    obj.velocityY = 0;
                }
            }
        }

        // Opcodes run back to back within one call until a wait, a blocked opcode 41 or the end. A
        // wait returns early and the script resumes on the next call.
        do {
            // While dialogWait and dialogActive are set, each expired wait is rearmed from
            // scriptDelay, so the script stays paused until dialogActive clears. Loop mode skips
            // the rearm so the run can finish.
            if (GameCanvas.dialogWait && GameCanvas.scriptTimer <= 0 && GameCanvas.dialogActive && !GameCanvas.scriptSkip) {
                GameCanvas.scriptTimer = GameCanvas.scriptDelay;
            }

            // Traced for opcode 42 with 3: the timer is set to 3, and this check drops it to 2 in
            // the same call, then to 1 and 0 on the next two calls. The script resumes on the
            // fourth call.
            if (GameCanvas.scriptTimer > 0) {
                GameCanvas.scriptTimer--;
                return;
            }

            // Reaching here with dialogWait set means the timer expired while the dialog was not
            // active, or in skip mode, so the wait ends and both flags clear.
            if (GameCanvas.dialogWait) {
                GameCanvas.dialogWait = false;
                GameCanvas.dialogActive = false;
            }

            if (GameCanvas.scriptPos >= GameCanvas.scriptEnd) {
                return;
            }

            // opStart lets opcode 41 rewind to its own first byte, so the same check reruns on the
            // next call.
            int opStart = GameCanvas.scriptPos;
            byte op = GameCanvas.scriptData[GameCanvas.scriptPos++];
            GameCanvas.scriptOpCount++;

            int slot;
            // Each case reads its operands in order and moves scriptPos past them; an opcode with
            // no case here consumes only its own byte. Slot bytes index the 40-entry scriptObjects
            // table.
            switch (op) {
                case 11:
                    // Opcode 11 reads x short, y short and a step byte. Coordinates are pixels
                    // shifted into fixed point, and a step count of 0 moves the script camera onto
                    // the target at once.
                    short x = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 2;
                    short y = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 2;
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    GameCanvas.scriptCamTargetX = x << 8;
                    GameCanvas.scriptCamTargetY = y << 8;
                    if (slot == 0) {
                        GameCanvas.scriptCamX = GameCanvas.scriptCamTargetX;
                        GameCanvas.scriptCamY = GameCanvas.scriptCamTargetY;
                    }
                    GameCanvas.scriptCamSteps = slot;
                    break;
                case 21:
                    // Opcode 21 reads a slot, steps over one byte, then reads type, x short, y
                    // short and a param byte. It replaces whatever object held the slot.
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    GameCanvas.scriptPos++;
                    int type = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    x = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 2;
                    y = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 2;
                    int param = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    GameCanvas.scriptObjects[slot] = new GameObject(type, x, y, param);
                    break;
                case 22:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    GameCanvas.scriptObjects[slot] = null;
                    break;
                case 23:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    // Opcodes 23 and 24 read a 4-byte mask and set or clear those attribute bits
                    // on the slot's object.
                    int mask = GameCanvas.readInt(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 4;
                    GameCanvas.scriptObjects[slot].attributes |= mask;
                    break;
                case 24:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    mask = GameCanvas.readInt(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 4;
                    GameCanvas.scriptObjects[slot].attributes &= ~mask;
                    break;
                case 25:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    // A byte of 255 in either field is read as -1. Both -1 takes the animTimer 0
                    // branch; any other pair sets the given state and frame and leaves animTimer
                    // at -1.
                    int anim = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    if (anim == 255) {
                        anim = -1;
                    }
                    int frame = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    if (frame == 255) {
                        frame = -1;
                    }
                    if (anim < 0 && frame < 0) {
                        GameCanvas.scriptObjects[slot].animTimer = 0;
                    } else {
                        GameCanvas.scriptObjects[slot].setState(anim, 0);
                        GameCanvas.scriptObjects[slot].setFrame(frame);
                        GameCanvas.scriptObjects[slot].animTimer = -1;
                    }
                    break;
                case 26:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    anim = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    GameCanvas.scriptObjects[slot].setState(anim, 0);
                    break;
                case 27:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    anim = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    int var = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    // Opcode 27 adds scriptVars[var] to the state number, so a value stored by
                    // opcode 46 picks among consecutive states. Traced: anim 10 with the variable
                    // holding 2 selects state 12.
                    GameCanvas.scriptObjects[slot].setState(anim + GameCanvas.scriptVars[var], 0);
                    break;
                case 29:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    ActorMover.updateMovement(GameCanvas.scriptObjects[slot]);
                    break;
                case 30:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    x = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 2;
                    y = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 2;
                    // Positions are given in pixels and stored shifted left by 8 to match posX and
                    // posY.
                    GameCanvas.scriptObjects[slot].posX = x << 8;
                    GameCanvas.scriptObjects[slot].posY = y << 8;
                    break;
                case 31:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    x = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 2;
                    y = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptPos);
                    GameCanvas.scriptPos += 2;
                    // params is created with two entries only when missing. If it already exists, it
                    // is kept at its current length.
                    if (GameCanvas.scriptObjects[slot].params == null) {
                        GameCanvas.scriptObjects[slot].params = new int[2];
                    }
                    // x * 256 equals x << 8, the same fixed point as positions.
                    GameCanvas.scriptObjects[slot].params[0] = x * 256;
                    GameCanvas.scriptObjects[slot].params[1] = y * 256;
                    break;
                case 33:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    int value = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    GameCanvas.scriptObjects[slot].modeTimer = value;
                    break;
                case 41:
                    slot = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    // Opcode 41 blocks while the slot's object is not active: the read position
                    // and op count roll back and the call returns, so the check is retried on the
                    // next call. In skip mode it never blocks.
                    if (!GameCanvas.scriptObjects[slot].isActive() && !GameCanvas.scriptSkip) {
                        GameCanvas.scriptPos = opStart;
                        GameCanvas.scriptOpCount--;
                        return;
                    }
                    break;
                case 42:
                    GameCanvas.scriptTimer = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    break;
                case 43:
                    // Java evaluates arguments left to right, so the first byte read is the
                    // command and the second is its argument.
                    runCommand(GameCanvas.scriptData[GameCanvas.scriptPos++] & 255, GameCanvas.scriptData[GameCanvas.scriptPos++] & 255);
                    break;
                case 46:
                    var = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    value = GameCanvas.scriptData[GameCanvas.scriptPos++] & 255;
                    GameCanvas.scriptVars[var] = value;
                    break;
            }
        } while (GameCanvas.scriptPos != GameCanvas.scriptEnd);
    }

    // Fill the part of the rectangle that lies inside the current clip, then restore the clip.
    public static void fillClippedRect(int x, int y, int w, int h) {
        int clipX = GameCanvas.getClipX();
        int clipY = GameCanvas.getClipY();
        int clipW = GameCanvas.getClipWidth();
        int clipH = GameCanvas.getClipHeight();
        // The rectangle is intersected with the clip. Traced with clip 0,0,240,320 and rectangle
        // -10,300,50,40: x 0, y 300, width 40 - 0 = 40, height 320 - 300 = 20. With no overlap,
        // the width or height comes out zero or negative.
        GameCanvas.fillRect(x > clipX ? x : clipX,
                y > clipY ? y : clipY,
                (x + w < clipX + clipW ? x + w : clipX + clipW) - (x > clipX ? x : clipX),
                (y + h < clipY + clipH ? y + h : clipY + clipH) - (y > clipY ? y : clipY));
        GameCanvas.setClip(clipX, clipY, clipW, clipH);
    }

    // Set the drawing color, ignoring the alpha byte.
    public static void setRgbColor(int color) {
        // Masking with 16777215 (0xFFFFFF) keeps the low 24 bits, so 0x80FF0000 becomes 0xFF0000.
        GameCanvas.gfx.setColor(color & 16777215);
    }

    // Run the script to its end in one go, then stop it.
    static void runScriptLoop() {
        // scriptSkip stops opcode 41 from blocking and keeps dialog waits from rearming, so every
        // wait expires and the loop reaches the end.
        GameCanvas.scriptSkip = true;

        // Each pass runs the script once, so waits count down one per pass with no frames in
        // between. The loop also stops if scriptOpCount is still 0, meaning no opcode has run since
        // loadScript.
        do {
            GameCanvas.redrawNeeded = true;
            GameCanvas.repaintNow = true;
            runScript();
            // Script objects are ticked here as well as in runScript, so each pass advances their
            // animations twice.
            for (int i = 39; i >= 0; i--) {
                GameObject obj = GameCanvas.scriptObjects[i];
                if (obj != null) {
                    SpriteBehaviors.tickAnim(obj, GameCanvas.frameDelta);
                }
            }
        } while (GameCanvas.scriptPos < GameCanvas.scriptEnd && GameCanvas.scriptOpCount != 0);

        // scriptSkip is still true at this point, so a leftover dialog icon is always removed
        // before the script stops.
        if (GameCanvas.scriptSkip && GameCanvas.dialogIcon != null) {
            GameCanvas.removeObject(GameCanvas.dialogIcon);
            GameCanvas.dialogIcon = null;
        }

        stopScript();
    }

    // Set the soft-key labels and a flag that forces their plates in state 6.
    public static void setSoftKeys(int rightKey, int leftKey, boolean forcePlates) {
        // The first parameter sets the right soft key and the second sets the left.
        GameCanvas.leftSoftKey = leftKey;
        GameCanvas.rightSoftKey = rightKey;
        GameCanvas.messageFlag = forcePlates;
    }

    // Draw the left and right soft-key labels.
    public static void drawSoftKeys(Graphics graphics) {
        // Labels stay hidden while warmupFrames is positive, matching the warm-up in
        // drawGameScene, and until fonts[0] is loaded.
        if (GameCanvas.warmupFrames > 0) {
            return;
        }
        if (GameCanvas.fonts[0] == null) {
            return;
        }
        GameCanvas.fonts[0].setPalette(0);
        if (GameCanvas.leftSoftKey != -1) {
            // -1 hides a label. For the left key, -2 draws a small white triangle in the
            // bottom-left corner instead of text.
            if (GameCanvas.leftSoftKey == -2) {
                GameCanvas.setColor(16777215);
                GameCanvas.fillTriangle(0, GameCanvas.getScreenHeight() - 10 + 1, 10, GameCanvas.getScreenHeight() - 10 + 1, 5, GameCanvas.getScreenHeight() - 1);
            } else {
                // The label plate, uiSprite frame 4 on the left and frame 5 on the right, is drawn
                // unless the state is 6 with messageFlag clear.
                if (GameCanvas.uiSprite != null && (GameCanvas.state != 6 || GameCanvas.messageFlag)) {
                    GameCanvas.uiSprite.paintFrame(graphics, 4, 0, 0, GameCanvas.getScreenHeight(), 0, 0, 0);
                }
                // Text sits 4 px in from the screen edge and 5 px above the bottom. Anchor 36
                // equals Graphics.BOTTOM | Graphics.LEFT, and 40 equals Graphics.BOTTOM |
                // Graphics.RIGHT.
                GameCanvas.fonts[0].drawString(graphics, GameUi.getTextUpper(GameCanvas.leftSoftKey), 4, GameCanvas.getScreenHeight() - 5, 36);
            }
        }
        if (GameCanvas.rightSoftKey != -1) {
            // A right key of -2 draws nothing, unlike the left key's triangle.
            if (GameCanvas.rightSoftKey == -2) {
                return;
            }
            if (GameCanvas.uiSprite != null && (GameCanvas.state != 6 || GameCanvas.messageFlag)) {
                GameCanvas.uiSprite.paintFrame(graphics, 5, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0, 0, 0);
            }
            GameCanvas.fonts[0].drawString(graphics, GameUi.getTextUpper(GameCanvas.rightSoftKey), GameCanvas.getScreenWidth() - 4, GameCanvas.getScreenHeight() - 5, 40);
        }
    }

    // Sort the level object records by x position for simple layout ordering.
    public static void sortObjectRecords(int start) {
        // This is an exchange sort by objectRecords[][4], ascending, from start to
        // objectRecordCount. It does not keep the order of equal entries, and every row up to
        // objectRecordCount must be non-null.
        for (int i = start; i < GameCanvas.objectRecordCount - 1; i++) {
            // Traced on x values 30, 10, 20 from start 0. For i 0, 30 swaps with 10, giving 10,
            // 30, 20. For i 1, 30 swaps with 20, giving 10, 20, 30.
            for (int j = i; j < GameCanvas.objectRecordCount; j++) {
                if (GameCanvas.objectRecords[i][4] > GameCanvas.objectRecords[j][4]) {
                    short[] temp = GameCanvas.objectRecords[i];
                    GameCanvas.objectRecords[i] = GameCanvas.objectRecords[j];
                    GameCanvas.objectRecords[j] = temp;
                }
            }
        }
    }

    // Queue a visual shake with a specific amplitude and duration.
    public static void startShake(int ampX, int ampY, int frames) {
        // Resetting shakeTime restarts the count even if a shake is running, so repeated calls
        // keep extending it.
        GameCanvas.shakeTime = 0;
        // The duration is counted in ticks, so frames is a frame count. startShake(0, 3,
        // 4) gives Y +3, -3, +3, -3 and then 0.
        GameCanvas.shakeDuration = frames * GameCanvas.frameDelta;
        GameCanvas.shakeAmpX = ampX;
        GameCanvas.shakeAmpY = ampY;
    }

    // Start a music track when sound is enabled.
    static void playMusic(int channel, int sound, boolean loop) {
        if (sound == -1) {
            return;
        }
        if (GameCanvas.musicOn) {
            try {
                // A looping track passes 0 as the third argument and a single play passes 1.
                GameData.playSound(channel, sound, loop ? 0 : 1, 100, sound);
                GameCanvas.currentMusic = sound;
            } catch (Exception e) {
                // Audio failures are ignored, and currentMusic changes only when the call succeeds.
                return;
            }
        }
    }

    // Load a script by id into the interpreter state.
    static boolean loadScript(int scriptIndex) {
        // scriptSkip is reset only when no script was running, so loading a script while one runs
        // in skip mode keeps skip mode on.
        if (!GameCanvas.scriptRunning) {
            GameCanvas.scriptRunning = true;
            GameCanvas.scriptSkip = false;
        }

        if (scriptIndex < 0) {
            GameCanvas.scriptTarget = -1;
            GameCanvas.scriptCamTargetX = 0;
            GameCanvas.scriptCamTargetY = 0;
            GameCanvas.scriptCamSteps = 0;
            return false;
        }

        // scriptData holds one leading byte, then scripts back to back, each a 2-byte length
        // followed by that many body bytes; the walk hops length + 2 bytes per earlier script.
        // Traced with lengths 5 and 8: script 0 has its length at 1 and its body from 3 to 8.
        // Script 1 has its length at 8 and its body from 10 to 18, with the end exclusive.
        GameCanvas.scriptTarget = 0;
        GameCanvas.scriptStart = 1;
        GameCanvas.scriptEnd = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptStart);

        while (GameCanvas.scriptTarget < scriptIndex) {
            GameCanvas.scriptTarget++;
            GameCanvas.scriptStart += 2 + GameCanvas.scriptEnd;
            GameCanvas.scriptEnd = GameCanvas.readShort(GameCanvas.scriptData, GameCanvas.scriptStart);
        }

        GameCanvas.scriptStart += 2;
        GameCanvas.scriptEnd += GameCanvas.scriptStart;
        GameCanvas.scriptPos = GameCanvas.scriptStart;
        GameCanvas.scriptOpCount = 0;
        GameCanvas.scriptTimer = 0;
        GameCanvas.scriptCamTargetX = 0;
        GameCanvas.scriptCamTargetY = 0;
        GameCanvas.scriptCamSteps = 0;
        // Each load allocates a fresh 40-slot object table and 32 variables, dropping any objects
        // left from a previous script.
        GameCanvas.scriptObjects = new GameObject[40];
        GameCanvas.scriptVars = new int[32];
        // The script camera starts from the current camera shifted into fixed point, so a stepped
        // opcode 11 eases from where the view already is.
        GameCanvas.scriptCamX = GameCanvas.camX << 8;
        GameCanvas.scriptCamY = GameCanvas.camY << 8;
        GameCanvas.scriptSkippable = false;
        return true;
    }

    // Stop the sound on a channel if audio is enabled.
    static void stopSound(int channel) {
        if (GameCanvas.musicOn) {
            GameData.stopSound(channel);
        }
    }

    // Stop the current script and reset script state.
    static void stopScript() {
        // A second call returns at once, so only the first clears the tables and resets
        // cameraMode.
        if (!GameCanvas.scriptRunning) {
            return;
        }

        GameCanvas.scriptRunning = false;
        GameCanvas.redrawNeeded = true;
        GameCanvas.repaintNow = true;
        // After this, scriptObjects is null, which is why updateWorld checks scriptRunning before
        // walking it.
        GameCanvas.scriptObjects = null;
        GameCanvas.scriptVars = null;
        GameCanvas.scriptSkippable = false;
        GameCanvas.cameraMode = 0;
    }

    // Execute a command opcode with an argument.
    private static void runCommand(int command, int arg) {
        // Command 0 arg 1 locks the keys in mask 294910 with no time limit, clears all flags and
        // stops the hero; arg 0 lifts the lock. -8388609 is ~8388608, so args 2 and 4 clear the
        // hero bit that arg 3 sets.
        if (command == 0) {
            switch (arg) {
                case 0:
                    Vehicle.lockedKeys = 0;
                    Vehicle.keyLockTimer = 0;
                    break;
                case 1:
                    Vehicle.lockedKeys = 294910;
                    Vehicle.keyLockTimer = -1;
                    GameUi.clearFlags(-1);
                    GameObject.hero.setSpeed(0, true);
                    break;
                case 2:
                    GameObject.hero.attributes &= -8388609;
                    break;
                case 3:
                    GameObject.hero.attributes |= 8388608;
                    GameObject.hero.velocityX = 0;
                    GameObject.hero.velocityY = 0;
                    break;
                case 4:
                    Vehicle.lockedKeys = 0;
                    GameObject.hero.attributes &= -8388609;
                    break;
                case 5:
                    GameObject.hero.lockControls();
                    break;
                case 6:
                    GameObject.hero.unlockControls();
                    break;
            }
        } else if (command == 4) {
            // Command 4 sets effectType with a timer of 70 or 16; only args 1 and 4 also set
            // effectRepeat, and arg 6 uses type 3 with the shorter 16 timer. Arg 0 clears all
            // three.
            switch (arg) {
                case 0:
                    GameCanvas.effectType = 0;
                    GameCanvas.effectTimer = 0;
                    GameCanvas.effectRepeat = 0;
                    break;
                case 1:
                    GameCanvas.effectTimer = 70;
                    GameCanvas.effectType = 1;
                    GameCanvas.effectRepeat = 70;
                    break;
                case 2:
                    GameCanvas.effectTimer = 70;
                    GameCanvas.effectType = 2;
                    break;
                case 3:
                    GameCanvas.effectTimer = 70;
                    GameCanvas.effectType = 3;
                    break;
                case 4:
                    GameCanvas.effectTimer = 16;
                    GameCanvas.effectType = 4;
                    GameCanvas.effectRepeat = 16;
                    break;
                case 5:
                    GameCanvas.effectTimer = 16;
                    GameCanvas.effectType = 5;
                    break;
                case 6:
                    GameCanvas.effectTimer = 16;
                    GameCanvas.effectType = 3;
                    break;
            }
        } else if (command == 3) {
            // Command 3 hides both soft-key labels and forces a repaint before starting transition
            // arg.
            setSoftKeys(-1, -1, true);
            GameCanvas.repaintNow = true;
            GameCanvas.redrawNeeded = true;
            GameUi.startTransition(arg);
        } else if (command == 6) {
            GameUi.activateObject(arg);
        } else if (command == 12) {
            // Commands 12 to 14 set fadeState for updateFade: 12 holds with a timer of 80, 13
            // counts down to 0, and 14 counts up to 60 from the current timer.
            GameCanvas.fadeState = 1;
            GameCanvas.fadeTimer = 80;
        } else if (command == 13) {
            GameCanvas.fadeState = 3;
        } else if (command == 14) {
            GameCanvas.fadeState = 2;
        } else if (command == 2) {
            // Changing cameraMode also zeroes lookAheadX, so the camera restarts its lead from 0
            // under the new mode.
            GameCanvas.cameraMode = arg;
            GameCanvas.lookAheadX = 0;
            GameCanvas.redrawNeeded = true;
            GameCanvas.repaintNow = true;
        } else if (command == 10) {
            ActorController.moveCameraAnchor(arg);
        } else if (command == 21) {
            SpriteBehaviors.snapToPoint(arg);
        } else if (command == 19) {
            if (arg == 0) {
                GameCanvas.scriptSkippable = false;
                setSoftKeys(-1, -1, true);
            } else if (arg == 1) {
                // Setting scriptSkippable is what lets the 32768 flag in updateWorld skip the
                // script. Text 154 becomes the left soft key.
                GameCanvas.scriptSkippable = true;
                setSoftKeys(-1, 154, true);
            }
        } else if (command == 18) {
            if (arg == 0) {
                GameObject.hero.params[19] = 1;
            } else if (arg == 1) {
                GameObject.hero.params[19] = 0;
            }
        } else if (command == 7) {
            GameCanvas.releaseObject(arg);
        } else if (command == 20) {
            if (arg == 0) {
                // Arg 1 also forces a repaint so the HUD flag takes effect on the next draw; arg 0
                // only clears the flag.
                GameCanvas.hudVisible = false;
            } else if (arg == 1) {
                GameCanvas.repaintNow = true;
                GameCanvas.redrawNeeded = true;
                GameCanvas.hudVisible = true;
            }
        } else if (command == 22) {
            // Command 22 shakes vertically by 3 for arg frames, with no horizontal shake.
            startShake(0, 3, arg);
        } else if (command == 23) {
            GameObject.hero.setForcedForwardTime(arg);
        } else if (command == 24) {
            GameUi.openDialog(1, arg);
        } else if (command == 25) {
            GameUi.openDialog(2, arg);
        } else if (command == 31) {
            GameUi.openDialog(3, arg);
        } else if (command == 26) {
            // This pause is rearmed from scriptDelay while dialogActive is set. See the loop in
            // runScript.
            GameCanvas.scriptTimer = arg;
            GameCanvas.scriptDelay = GameCanvas.scriptTimer;
            GameCanvas.dialogWait = true;
        } else if (command == 27) {
            // With dialogIconTimer reset to 0 and a sprite present, the hold-to-skip in
            // updateKeyState is unavailable until dialogIconTimer reaches 16.
            if (GameCanvas.dialogIcon != null) {
                GameCanvas.dialogClosing = true;
                GameCanvas.dialogIcon.velocityX = -GameCanvas.dialogIcon.velocityX;
                GameCanvas.dialogIcon.velocityY = -GameCanvas.dialogIcon.velocityY;
                GameCanvas.dialogIconTimer = 0;
                GameCanvas.scriptTimer = GameCanvas.scriptDelay;
                GameCanvas.dialogWait = true;
                GameCanvas.dialogActive = true;
            } else {
                // Without an icon, command 27 only clears dialogActive, so a pending dialog wait
                // ends when its timer next expires instead of rearming.
                GameCanvas.dialogActive = false;
            }
        }
    }

    // Run the cleanup step given by stepIndex.
    public static void runCleanupStep() {
        // Step 1 drops level and script data, stopping the script before scriptData is released.
        // Any stepIndex outside 1 to 4 does nothing.
        if (GameCanvas.stepIndex == 1) {
            GameCanvas.levelData = null;
            stopScript();
            GameCanvas.scriptData = null;
            GameUi.clearSnapshot();
        } else if (GameCanvas.stepIndex == 2) {
            GameUi.resetSession();
        } else if (GameCanvas.stepIndex == 3) {
            GameUi.initSprites();
        } else if (GameCanvas.stepIndex == 4) {
            GameData.clearLayer(0);
            GameData.clearLayer(1);
            GameCanvas.tileLayers = null;
        }
    }

    // Run every cleanup step from 0 through 10.
    public static void runCleanupSteps() {
        GameCanvas.stepIndex = 0;
        // All eleven steps 0..10 run, but only steps 1 to 4 act. stepIndex is left at 0
        // afterward.
        while (GameCanvas.stepIndex <= 10) {
            runCleanupStep();
            GameCanvas.stepIndex++;
        }
        GameCanvas.stepIndex = 0;
    }

    // Drop the cached data.
    public static void clearCache() {
        GameCanvas.cache = null;
    }
}

/*
 * Static game-wide helpers on the canvas subclass. They cover the object registry and draw list,
 * level loading, paths, checkpoints and restarts, rank scoring, the HUD, menus, popups, fades, the
 * dialog panel, and saved settings. All of them share static fields rather than passing objects
 * around. loadLevel parses raw level bytes into objectRecords, which cullObjects spawns near the
 * hero. Path nodes collected by addPathNode become GameObject.paths in buildPaths. saveCheckpoint
 * stores hero, record and camera state, and restartLevel(1) puts it back through restoreWorld.
 * computeRank must run before drawStats shows its parts, and key state flows from keyToMask bits
 * into keyDown and keyUp, which testFlag reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUi extends GameCanvas {
    /**
     * Looks the object up with findById's linear search. A negative or unknown id finds nothing,
     * so nothing happens.
     */
    static void activateObject(int id) {
        GameObject obj = findById(id);
        if (obj != null) obj.markActive();
    }

    /**
     * Uses the same findById lookup. A matching object is handed to SpriteBehaviors.markInactive,
     * and an unknown id is ignored.
     */
    static void removeObject(int id) {
        GameObject obj = findById(id);
        if (obj != null) SpriteBehaviors.markInactive(obj);
    }

    /**
     * Each entry is kept by reference. linkEntries and buildPaths read [0] as the node id, [1] as
     * zero for a path start, [2] as a per-node value, [3] and [4] as coordinates, and [5] as the
     * next node id. Storage is allocated lazily after loadLevel or buildPaths set pathNodes to
     * null. Nodes past 600 are dropped without notice.
     */
    static void addPathNode(int[] entry) {
        if (pathNodes == null) {
            pathNodes = new int[600][];
            pathNodeCount = 0;
        }
        if (pathNodeCount < pathNodes.length) {
            pathNodes[pathNodeCount++] = entry;
        }
    }

    /**
     * Holds at most 29 objects, and later ones are ignored. No duplicate check is made, so one
     * object can be queued twice.
     */
    static final void enqueue(GameObject obj) {
        if (activeCount < 29) {
            activeObjects[activeCount] = obj;
            activeCount++;
        }
    }

    /**
     * Only the first 40 registrations are kept. Writing the list position into
     * objectIndex[poolSlot] makes findFreeSlot treat that pool slot as taken, so poolSlot must lie
     * within 0 to 39.
     */
    static void register(GameObject obj) {
        if (objectCount < 40) {
            objectList[objectCount] = obj;
            // objectIndex maps a pool index to its position in objectList; -1 means free (see
            // findFreeSlot).
            objectIndex[obj.poolSlot] = (byte)objectCount;
            objectCount++;
        }
    }

    /**
     * Must run after the hero exists. Every record currently flagged 4 gets consumedRecords[i] =
     * 1, so restoreWorld keeps it consumed after a restart. Records flagged 4 only after this call
     * lose the flag on restart. Ends by saving the camera fields and starting music track 1.
     */
    public static void saveCheckpoint() {
        checkpointLevel = currentLevel;
        savedPlayer = GameObject.captureState(GameObject.hero);
        for (int i = 0; i < 360; i++) {
            if (objectRecords[i]  == null) continue;
            short[] data = objectRecords[i];
            if ((data[0] & 4) != 0) consumedRecords[i] = 1;
        }
        captureSnapshot();
        GameLogic.playMusic(1, -1, false);
    }

    /**
     * ~(-1) is 0, so every bit in all three key words is cleared, the same result as
     * resetFlagSets.
     */
    public static void clearAllFlags() {
        clearFlags(-1);
    }

    /**
     * Clears the given bits in the down, up and held words, so testFlag reports them clear until
     * input sets them again. A mask of 0 changes nothing.
     */
    public static void clearFlags(int mask) {
        keyDown &= ~mask;
        keyUp &= ~mask;
        keyHeld &= ~mask;
    }

    /**
     * The score adds three parts: a time part from the level clock, a part from hero params[13],
     * and a capped part from enemyCount and ringCount. The total maps to rankIndex 1 to 4. A rank
     * better than the one stored for currentLevel replaces it and is written out by saveSettings.
     */
    public static void computeRank() {
        // The divisor is a tenth of the band, so rankTimeSlow - rankTimeFast must be at least 10
        // or the division throws. With a band of 60000 to 160000, 100000 gives 10000 - (40000 /
        // 10000) * 500 = 8000.
        if (levelStartTime >= rankTimeSlow) {
            rankBonus = 5000;
        } else if (levelStartTime < rankTimeFast) {
            rankBonus = 10000;
        } else {
            rankBonus = 10000 -
                            (int)((levelStartTime - rankTimeFast) /
                            ((rankTimeSlow - rankTimeFast) /
                            10L) * 500L);
        }
        // Bands for params[13]: above 120 gives 5000, 101 to 120 gives 4500, and 91 to 100 gives
        // 4000. At 90 or below, 500 is lost for each started ten below 90. So 90 gives 3500 and 75
        // gives 4000 - (15 / 10 + 1) * 500 = 3000.
        if (GameObject.hero.params[13] > 120) {
            rankRings = 5000;
        } else if (GameObject.hero.params[13] > 100 &&
                       GameObject.hero.params[13] <= 120) {
            rankRings = 4500;
        } else if (GameObject.hero.params[13] > 90 &&
                       GameObject.hero.params[13] <= 100) {
            rankRings = 4000;
        } else {
            rankRings = 4000 - ((90 - GameObject.hero.params[13]) / 10 + 1) * 500;
        }
        // Very low counts would go negative: 0 gives 4000 - 10 * 500 = -1000, so the value is
        // floored at 0.
        if (rankRings < 0) rankRings = 0;
        // Each enemy is worth 300 and each ringCount unit 200, capped at 10000. For example, 20
        // and 25 give 6000 + 5000 = 11000, which is cut to 10000.
        rankEnemies = enemyCount * 300 + ringCount * 200;
        if (rankEnemies > 10000) rankEnemies = 10000;
        rankScore = rankBonus + rankEnemies + rankRings;
        // Totals of 17000 or more give 4, 10000 to 16999 give 3, and 5000 to 9999 give 2. The
        // upper-bound checks repeat what the earlier branches already exclude.
        if (rankScore >= 17000)
            rankIndex = 4;
        else if (rankScore >= 10000 && rankScore < 17000)
            rankIndex = 3;
        else if (rankScore >= 5000 && rankScore < 10000)
            rankIndex = 2;
        else
            rankIndex = 1;
        // Despite its name, bestTimes holds the best rankIndex per level, which drawMenuList turns
        // into a name with rankNames[4 - value]. Only a strict improvement writes to storage.
        boolean save = false;
        if (rankIndex > bestTimes[currentLevel]) {
            bestTimes[currentLevel] = rankIndex;
            save = true;
        }
        if (save) saveSettings();
    }

    /**
     * Gives the flat index that drawMenuList uses into bestTimes and recordTimes, so rows on later
     * entry buffers follow those of earlier ones.
     */
    public static int globalLevelIndex(int row) {
        int sum = 0;
        // Adds the lengths of the buffers before packIndex. Lengths 4 and 3 with packIndex 2
        // and row 1 give 8.
        for (int i = 0; i < packIndex; i++) sum += packSpans[i].length;

        sum += row;
        return sum;
    }

    /**
     * Fills the path's bounding box. It stores minimum x and y in [2] and [3] and maximum x and y
     * in [4] and [5], taken over the points from offset 6. buildPaths calls it after writing the
     * points and before advancing pathCount.
     */
    private static void computeBounds(int index) {
        int[] data = GameObject.paths[index];
        data[2] = Integer.MAX_VALUE;
        data[3] = Integer.MAX_VALUE;
        data[4] = 0;
        data[5] = 0;
        int count = SpriteBehaviors.getSegmentCount(index);
        // Visits getSegmentCount(index) + 1 coordinate pairs, starting at offset 6. The maxima start
        // at 0, so a path lying entirely at negative coordinates still gets maxima of at least 0.
        for (int i = 6; i < count * 2 + 2 + 6; i += 2) {
            int x = data[i];
            int y = data[i + 1];
            if (x < data[2]) data[2] = x;
            if (x > data[4]) data[4] = x;
            if (y < data[3]) data[3] = y;
            if (y > data[5]) data[5] = y;
        }
        // 12288 is 48 << 8, so the box grows by 48 whole units on every side in the same 8.8 scale
        // that buildPaths gives the points.
        data[2] -= 12288;
        data[4] += 12288;
        data[3] -= 12288;
        data[5] += 12288;
    }

    /**
     * Draws the results screen from values computeRank must already have set. Labels 155 to 159
     * and the four values sit on rows 16 pixels apart, with the values 20 pixels right of centre.
     */
    public static void drawStats() {
        gfx.setColor(0);
        GameCanvas.fillRect(0, 0, getScreenWidth(), 16);
        GameCanvas.fillRect(0, getScreenHeight() - 16, getScreenWidth(), 16);
        GameLogic.setRgbColor(11857407);
        GameLogic.fillClippedRect(0, 62, 176, 96);
        uiSprite.paintFrame(gfx, 2, 0, getScreenWidth() >> 1,
                                      getScreenHeight() >> 1, 0, 0, 0);
        uiSprite.paintFrame(gfx, 3, 0, getScreenWidth() >> 1,
                                      (getScreenHeight() >> 1) - 20, 0, 0, 0);
        fonts[0].drawPage(gfx, GameUi.getTextUpper(155),
                         getScreenWidth() >> 1, 64, 3);
        fonts[0].drawString(gfx, GameUi.getTextUpper(156), 18,
                         90, 4);
        fonts[0].drawString(gfx, GameUi.getTextUpper(157), 18,
                         106, 4);
        fonts[0].drawString(gfx, GameUi.getTextUpper(158), 18,
                         122, 4);
        fonts[0].drawString(gfx, GameUi.getTextUpper(159), 18,
                         138, 4);
        fonts[0].drawString(gfx, "" + rankBonus,
                         (getScreenWidth() >> 1) + 20, 90, 4);
        fonts[0].drawString(gfx, "" + rankEnemies,
                         (getScreenWidth() >> 1) + 20, 106, 4);
        fonts[0].drawString(gfx, "" + rankRings,
                         (getScreenWidth() >> 1) + 20, 122, 4);
        fonts[0].drawString(gfx, "" + rankScore,
                         (getScreenWidth() >> 1) + 20, 138, 4);
        // Only the rank name is drawn in palette 4. It sits 50 pixels further right on the total's
        // row, and rankIndex 4 selects rankNames[0].
        fonts[0].setPalette(4);
        fonts[0].drawString(gfx, "" +
                         rankNames[4 - rankIndex], (getScreenWidth() >>
                                                             1) +
                         20 + 50, 138, 4);
    }

    /**
     * Does nothing outside state 13. Each call advances the level clock by frameDelta, and most
     * HUD parts are repainted only when their value differs from a cached copy or hudDirty is set.
     */
    public static void drawGamePanel() {
        if (state != 13) return;
        hudSprite.paintFrame(gfx, 14, 0, getScreenWidth() >> 1,
                                      getScreenHeight() >> 1, 0, 0, 0);
        // A full repaint blacks out the bands above and below the clipY..clipY+clipH play area. It
        // then paints HUD frame 5 when a stage object exists and frame 0 otherwise, and clears
        // redrawNeeded until the next request.
        if (redrawNeeded) {
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, 0, getScreenWidth(), clipY);
            GameCanvas.fillRect(0, clipY + clipH,
                                getScreenWidth(),
                                getScreenHeight() - clipY -
                                clipH);
            if (GameObject.stageObject != null)
                hudSprite.paintFrame(gfx, 5, 0, getScreenWidth() >> 1,
                                              getScreenHeight() >> 1, 0, 0, 0);
            else
                hudSprite.paintFrame(gfx, 0, 0, getScreenWidth() >> 1,
                                              getScreenHeight() >> 1, 0, 0, 0);
            redrawNeeded = false;
        }
        // The clock advances only while this panel is drawn. It caps at 599000 ms, which
        // formatClock shows as "9 : 59 : 0".
        if (state == 13) levelStartTime += frameDelta;
        if (levelStartTime > 599000L) levelStartTime = 599000L;
        timeText = formatClock(levelStartTime);
        // The time text changes every frame, so its background box is refilled before each draw
        // instead of being cached.
        setColor(5524879);
        GameCanvas.fillRect(70, 7, 45, 7);
        fonts[0].drawString(gfx, timeText, 70, 7, 0);
        // Each element is redrawn only when its value changes or hudDirty is set.
        if (cachedLives != GameObject.hero.params[14] ||
            hudDirty) {
            setColor(5524879);
            GameCanvas.fillRect(30, 4, 5, 8);
            fonts[0].drawString(gfx,
                             "" + GameObject.hero.params[14], 30, 4,
                             0);
            cachedLives = GameObject.hero.params[14];
        }
        // Velocities are 8.8 fixed point, so >> 8 gives whole units. 484 is 22 squared, so a speed
        // of 22 in one axis gives exactly 484 and a full bar of 125. Faster movement gives a
        // number above 125.
        int px = Math.abs(GameObject.hero.velocityX >> 8);
        int py = Math.abs(GameObject.hero.velocityY >> 8);
        int speed = px * px + py * py;
        if (GameObject.stageObject == null) {
            int barWidth = 125 * speed / 484;
            if (barWidth != cachedSpeedBar || hudDirty) {
                hudSprite.paintFrame(gfx, 10, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                // The clip limits frame 1 to barWidth pixels, so only that part of the full-length
                // bar sprite shows over the empty frame just painted.
                gfx.setClip(38, 214, barWidth, 4);
                hudSprite.paintFrame(gfx, 1, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                cachedSpeedBar = barWidth;
            }
        } else {
            // With a stage object the bar scales to 80 pixels instead of 125. It shares
            // cachedSpeedBar with the other branch, so switching branches triggers a redraw
            // whenever the widths differ.
            barValue = 80 * speed / 484;
            if (barValue != cachedSpeedBar || hudDirty) {
                hudSprite.paintFrame(gfx, 13, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                gfx.setClip(38, 215, barValue, 4);
                hudSprite.paintFrame(gfx, 8, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                cachedSpeedBar = barValue;
            }
        }
        // The counter is capped at 999 in the hero itself, not only on screen, so three digits
        // always suffice.
        if (GameObject.hero.params[13] >= 999)
            GameObject.hero.params[13] = 999;
        // Builds a zero-padded three-digit string, so 7 becomes "007" and 120 becomes "120". It is
        // redrawn only when it differs from the last drawn scoreText.
        int[] digits = new int[3];
        digits[0] = GameObject.hero.params[13] % 10;
        digits[1] = GameObject.hero.params[13] / 10 % 10;
        digits[2] = GameObject.hero.params[13] / 100;
        String newDigits =
            "" + digits[2] + digits[1] + digits[0];
        if (!scoreText.equals(newDigits) || hudDirty) {
            gfx.setClip(17, getScreenHeight() - 11, 25, 8);
            hudSprite.paintFrame(gfx, 11, 0, getScreenWidth() >> 1,
                                          getScreenHeight() >> 1, 0, 0, 0);
            fonts[0].setPalette(0);
            fonts[0].drawString(gfx, newDigits, 19, 210, 0);
            scoreText = newDigits;
        }
        // params[1] of the stage object drives this bar. A value of 4 gives 37 * 4 / 8 = 18
        // pixels.
        if (GameObject.stageObject != null) {
            barValue =
                    37 * GameObject.stageObject.params[1] / 8;
            if (barValue != cachedBossBar || hudDirty) {
                gfx.setClip(90, 208, 45, 5);
                hudSprite.paintFrame(gfx, 5, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                // The clip starts 37 - barValue to the right, so this bar shrinks from the left. A
                // params[1] of 8 fills all 37 pixels.
                gfx.setClip(90 + (37 - barValue), 208,
                                       47, 5);
                hudSprite.paintFrame(gfx, 6, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                cachedBossBar = barValue;
            }
            // params[15] is read as a percentage: 50 gives 37 * 50 / 100 = 18 pixels on the short
            // gauge.
            barValue = 37 * GameObject.hero.params[15] / 100;
            if (barValue != cachedGaugeBar || hudDirty) {
                gfx.setClip(42, 209, 45, 5);
                hudSprite.paintFrame(gfx, 5, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                gfx.setClip(42, 209, barValue, 5);
                hudSprite.paintFrame(gfx, 7, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                cachedGaugeBar = barValue;
                // hudDirty is cleared in the last bar drawn, because that branch always runs
                // while it is set.
                hudDirty = false;
            }
        } else {
            // Without a stage object the same percentage uses the wide gauge, so 100 gives 122
            // pixels inside a 125-pixel clip.
            barValue =
                    122 * GameObject.hero.params[15] / 100;
            if (barValue != cachedWideGaugeBar || hudDirty) {
                gfx.setClip(42, getScreenHeight() - 13,
                                       125, 5);
                hudSprite.paintFrame(gfx, 12, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                gfx.setClip(42, getScreenHeight() - 13,
                                       barValue, 5);
                hudSprite.paintFrame(gfx, 2, 0,
                                              getScreenWidth() >> 1,
                                              getScreenHeight() >>
                                              1, 0, 0, 0);
                cachedWideGaugeBar = barValue;
                hudDirty = false;
            }
        }
        // params[20] runs up to 20000. The overlay is painted every frame while it is below that,
        // with no caching. For example, 10000 shows 53 * 10000 / 20000 = 26 pixels.
        int airWidth = 53 * GameObject.hero.params[20] / 20000;
        if (GameObject.hero.params[20] < 20000) {
            gfx.setClip(0, 18, 55, 31);
            hudSprite.paintFrame(gfx, 3, 0,
                                          getScreenWidth() >> 1,
                                          getScreenHeight() >> 1, 0, 0, 0);
            gfx.setClip(0, 18, airWidth, 31);
            hudSprite.paintFrame(gfx, 4, 0,
                                          getScreenWidth() >> 1,
                                          getScreenHeight() >> 1, 0, 0, 0);
        }
    }

    /**
     * Takes milliseconds. Only seconds are zero-padded: 83456 gives "1 : 23 : 45", while 83050
     * gives hundredths 5 and so "1 : 23 : 5".
     */
    public static String formatClock(long time) {
        long minutes = time / 1000L / 60L;
        long seconds = time / 1000L - minutes * 60L;
        long hundredths =
                (time - seconds * 1000L - minutes * 60L * 1000L) / 10L;
        String sv =
            seconds < 10L ? "0" + seconds : new StringBuffer().append(seconds).toString();
        return new StringBuffer().append(minutes).append(" : ").append(sv).append(" : ").append(hundredths).toString();
    }

    /**
     * The stop call runs only when musicOn is set. setSoundEnabled changes musicOn.
     */
    static void stopChannel(int channel) {
        if (musicOn) GameData.stopSound(channel);
    }

    /**
     * Clears any queued change made by setPendingState, flags that a state has just been entered,
     * and zeroes frameCount and stateTime.
     */
    public static void resetStateMachine() {
        nextState = -1;
        stateChangePending = false;
        stateEntered = true;
        frameCount = 0;
        stateTime = 0;
    }

    /**
     * Each of the 64 slots gets a fresh Sprite. Slot numbers match the bits attachSprite sets in
     * the 64-bit spriteLoadMask. On later calls the old Sprite objects are replaced, not reused,
     * so objects still holding them keep the old ones.
     */
    public static void initSprites() {
        if (sprites == null) {
            sprites = new Sprite[64];
            for (int i = 0; i < sprites.length; i++)
                sprites[i] = new Sprite();

        } else {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
                sprites[i] = new Sprite();
            }
        }
    }

    /**
     * Only records the requested state and raises stateChangePending. Later calls before it is
     * acted on overwrite nextState.
     */
    public static void setPendingState(int newState) {
        nextState = newState;
        stateChangePending = true;
    }

    /**
     * Records a best time of 0. In time-attack mode it routes to state 4 with loadTarget 2 and
     * targetState 23, and checkPendingState completes the move after loading. Otherwise it stops
     * sound, plays music 0 and queues state 19.
     */
    static void gameOver() {
        pauseFlag = true;
        bestTime = 0L;
        // In a time-attack run, the loader runs first and the game then continues to the results
        // (state 23).
        if (timeAttackMode) {
            loadTarget = 2;
            targetState = 23;
            setPendingState(4);
        } else {
            GameLogic.stopSound(0);
            stopChannel(0);
            GameLogic.playMusic(0, 3, false);
            setPendingState(19);
        }
    }

    /**
     * Unlike gameOver, the non-time-attack branch queues state 18 and starts no music.
     */
    static void finishLevel() {
        pauseFlag = false;
        // The finishing time is the level clock, while gameOver records 0.
        bestTime = levelStartTime;
        if (timeAttackMode) {
            loadTarget = 2;
            targetState = 23;
            setPendingState(4);
        } else {
            GameLogic.stopSound(0);
            stopChannel(0);
            setPendingState(18);
        }
    }

    /**
     * Scans only the first objectCount entries and returns the first object whose objectId
     * matches. Any negative id returns null without a scan.
     */
    public static GameObject findById(int id) {
        if (id < 0) return null;
        for (int i = 0; i < objectCount; i++) {
            GameObject obj = objectList[i];
            if (obj  != null && obj.objectId == id) return obj;
        }
        return null;
    }

    /**
     * Returns the first pool index whose objectIndex entry is -1, which loadLevel sets for all 40.
     * When every slot is taken it returns -1.
     */
    static byte findFreeSlot() {
        for (byte i = 0; i < objectIndex.length; i++) {
            if (objectIndex[i] == -1) return i;
        }
        return -1;
    }

    /**
     * Maps the magnitude and keeps the sign. Above 44 gives 22, 22 to 44 gives 16, 6 to 21 gives
     * 70% plus 1 (10 gives 8 and 21 gives 15), 2 to 5 give 1, and 0 and 1 stay as they are. -30
     * therefore returns -16.
     */
    public static int dampen(int value) {
        int sign =
            value > 0 ? 1 : value == 0 ? 0 : -1;
        value *= sign;
        if (value > 44)
            value = 22;
        else if (value >= 22)
            value = 16;
        else if (value >= 6)
            value = value * 70 / 100 + 1;
        else if (value > 1)
            value = 1;
        value *= sign;
        return value;
    }

    /**
     * Subtracts the code of '0' (48), so '7' (55) gives 7. Other characters give values outside 0
     * to 9.
     */
    static int digitValue(int c) {
        return c - 48;
    }

    /**
     * Any coordinate outside mapCols by mapRows reads as 1. A failed read, for example a tileData
     * array too short for the map, reads as 0.
     */
    static int getCell(int x, int y) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows)
            return 1;
        int index = x + y * mapCols;
        try {
            // four 2-bit cells are packed into each byte
            int bitOffset = index % 4 * 2;
            // Shift binds tighter than &, so the mask is 3 << bitOffset. Index 6 reads byte 1 with
            // offset 4 and mask 48. The & with a small positive mask also removes any sign
            // extension from the byte.
            return (tileData[index / 4] & 3 << bitOffset) >> bitOffset;
        } catch (Exception e) { return 0; }
    }

    /**
     * After the sign is removed, codes 1 to 7 map to bits 10 to 16, so -5 and 5 both give 16384.
     * The Canvas codes map as follows: '*' to bit 18, '#' to bit 19, and digits 0 to 9 to bits 0
     * to 9. Any other key gives 0.
     */
    public static int keyToMask(int key) {
        if (key < 0)  key = -key;
        // soft keys and directions are 1..7, digits 48..57, '#' 35, '*' 42
        switch (key) {
        case -7:
        case 7:  return 1 << 16;
        case -6:
        case 6:  return 1 << 15;
        case -5:
        case 5:  return 1 << 14;
        case -4:
        case 4:  return 1 << 13;
        case -3:
        case 3:  return 1 << 12;
        case -2:
        case 2:  return 1 << 11;
        case -1:
        case 1:  return 1 << 10;
        case KEY_POUND: return 1 << 19;
        case KEY_STAR: return 1 << 18;
        case KEY_NUM0: return 1;
        case KEY_NUM1: return 2;
        case KEY_NUM2: return 4;
        case KEY_NUM3: return 8;
        case KEY_NUM4: return 16;
        case KEY_NUM5: return 32;
        case KEY_NUM6: return 64;
        case KEY_NUM7: return 128;
        case KEY_NUM8: return 256;
        case KEY_NUM9: return 512;
        }
        return 0;
    }

    /**
     * Every text lookup shown here goes through this, so labels always draw in upper case.
     */
    static String getTextUpper(int id) {
        return getStringEntry(id).toUpperCase();
    }

    /**
     * A negative currentLevel means no saved game, and any level 0 or above counts as one.
     */
    static boolean hasSavedGame() {
        return currentLevel >= 0;
    }

    /**
     * Lower drawOrder comes first. On a tie, a is placed first when its posX is at least b's, so a
     * new object goes ahead of existing objects at the same order and x.
     */
    private static boolean isBefore(GameObject a, GameObject b) {
        if (a.drawOrder == b.drawOrder)
            return a.posX >= b.posX;
        else
            return a.drawOrder < b.drawOrder;
    }

    public static final void insertSorted(GameObject obj) {
        // Capacity is 24, and further objects are dropped. insertAt shifts entries up to index
        // count, so the array needs one slot past drawListCount.
        if (drawListCount >= 24) return;
        // Inserts before the first entry that the new object precedes. Existing drawOrders 1 and 3
        // with a new order of 2 put it at position 1.
        for (int i = 0; i < drawListCount; i++) {
            if (isBefore(obj, drawList[i])) {
                insertAt(drawList, obj, i, drawListCount);
                drawListCount++;
                return;
            }
        }
        insertAt(drawList, obj, drawListCount, drawListCount);
        drawListCount++;
    }

    /**
     * Zeroes all three key words, the same result as clearAllFlags.
     */
    static void resetFlagSets() {
        keyDown = 0;
        keyUp = 0;
        keyHeld = 0;
    }

    /**
     * The object shares the slot's Sprite, and bit index of spriteLoadMask is set. Indexes of 64
     * or more are ignored, and the index must not be negative.
     */
    static void attachSprite(int index, GameObject obj) {
        if (index < sprites.length) {
            obj.sprite = sprites[index];
            spriteLoadMask |= 1L << index;
        }
    }

    /**
     * Shifts arr[pos..count-1] up one place, overwriting arr[count]. Then obj is placed at pos. A
     * pos outside the array does nothing, and count must be below arr.length.
     */
    private static void insertAt(GameObject[] arr, GameObject obj,
                                        int pos, int count) {
        if (pos < 0 || pos >= arr.length) return;
        for (int i = count; i > pos; i--)
            arr[i] = arr[i - 1];
        arr[pos] = obj;
    }

    /**
     * Returns the index of the first water rectangle whose overlapsBounds test passes for the
     * target's position, or -1 when none does.
     */
    static final int findWaterArea(GameObject target) {
        for (int i = 0; i < waterRectCount; i++) {
            if (GameObject.overlapsBounds(target.posX,
                                     target.posY,
                                     waterRects[i]))
                return i;
        }
        return -1;
    }

    /**
     * The argument picks the word: true tests whether any bit is set in keyDown, and false tests
     * keyUp.
     */
    public static boolean hasFlags(boolean down) {
        return down ? keyDown != 0 : keyUp != 0;
    }

    static boolean isBossLevel(int level) {
        // levelTypeFlags keeps a type code in its low 8 bits, with bit 8 and bit 9 as separate
        // flags.
        return (levelTypeFlags[level] & 1 << 9) !=
            0;
    }

    /**
     * Bit id is flipped each time checkTypedCode matches code id.
     */
    public static final boolean isToggled(int id) {
        return (toggledCodes & 1 << id) != 0;
    }

    static boolean isMarked(int level) {
        return (levelTypeFlags[level] & 1 << 8) !=
            0;
    }

    /**
     * Compares the whole low 8-bit type code, so flags in bits 8 and 9 do not affect the result.
     */
    static boolean hasTypeThree(int level) {
        return (levelTypeFlags[level] & 255) == 3;
    }

    /**
     * Needs both bit 1 and bit 9. The non-short-circuit & evaluates both tests, which does not
     * change the result.
     */
    static boolean isFinalBossLevel(int level) {
        return (levelTypeFlags[level] & 2) != 0 &
                (levelTypeFlags[level] & 1 << 9) !=
            0;
    }

    static boolean hasTypeOne(int level) {
        return (levelTypeFlags[level] & 255) == 1;
    }

    /**
     * Mask may combine several keyToMask bits, and any one of them being set is enough. For
     * example, 2304 is the bits for code 2 and digit 8.
     */
    public static boolean testFlag(int mask, boolean down) {
        return down ? (mask & keyDown) != 0 : (mask & keyUp) != 0;
    }

    /**
     * Holds only when none of the mask bits is set in the chosen word.
     */
    public static boolean testFlagClear(int mask, boolean down) {
        return down ? (mask & keyDown) == 0 : (mask & keyUp) == 0;
    }

    static boolean hasTypeTwo(int level) {
        return (levelTypeFlags[level] & 255) == 2;
    }

    public static boolean isInteractive(GameObject obj) {
        // Bit 18 always excludes the object and a zero visibilityFlags always excludes it. The top bit
        // then forces the object in. Otherwise bit 21 or type 44 is needed, together with
        // visibilityFlags bit 0 or flag bit 22.
        if ((obj.attributes & 262144) != 0) return false;
        if (obj.visibilityFlags == 0) return false;
        if ((obj.attributes & Integer.MIN_VALUE) != 0) return true;
        if (((obj.attributes & 2097152) != 0 || obj.objectType == 44) &&
            ((obj.visibilityFlags & 1) != 0 || (obj.attributes & 4194304) != 0))
            return true;
        return obj.objectType == 65547;
    }

    public static boolean isCollidable(GameObject obj) {
        // Same exclusions as isInteractive, but bit 30 forces the object in, and bit 21 needs
        // visibilityFlags bit 1 or flag bit 22.
        if ((obj.attributes & 262144) != 0) return false;
        if (obj.visibilityFlags == 0) return false;
        if ((obj.attributes & 1073741824) != 0) return true;
        return (obj.attributes & 2097152) !=
                 0 ?
                 (obj.visibilityFlags &
                  2) !=
                 0 ||
                 (obj.attributes & 4194304) !=
                 0 :
                 false;
    }

    /**
     * Fills the box with colorPalette[index], overlays frame 12, and labels it with text 161
     * followed by the 1-based slot number.
     */
    private static void drawSlotBox(int x, int y, int index) {
        gfx.setColor(colorPalette[index]);
        gfx.fillRect(x + 1, y + 3, 43, 17);
        uiSprite.paintFrame(gfx, 12, 0, x, y, 0, 0, 0);
        String s = GameUi.getTextUpper(161) +
                           (index + 1);
        fonts[0].setPalette(0);
        fonts[0].drawString(gfx, s, x + 7, y + 8, 0);
    }

    /**
     * Slots are 44 pixels apart. The selected packIndex slot is skipped in the loop and drawn
     * last, 2 pixels higher, so it overlaps its neighbours. Title text 166 + packIndex and the
     * menu list follow.
     */
    public static void drawSelectionMenu() {
        // Shows slots 0 to lastPackIndex, or 0 to 2 when lastPackIndex is outside 0 to 2.
        int max = lastPackIndex <= 2 &&
                            lastPackIndex >= 0 ?
            lastPackIndex :
            2;
        GameLogic.setRgbColor(11857407);
        GameLogic.fillClippedRect(0, 58, getScreenWidth(),
                                          125);
        for (int i = 0; i <= max; i++) {
            if (i == packIndex) continue;
            drawSlotBox(i * 44, 38, i);
        }
        drawSlotBox(packIndex * 44, 36, packIndex);
        uiSprite.paintFrame(gfx, 2, 0, getScreenWidth() >> 1,
                                      getScreenHeight() >> 1, 0, 0, 0);
        uiSprite.paintFrame(gfx, 3, 0, getScreenWidth() >> 1,
                                      getScreenHeight() >> 1, 0, 0, 0);
        fonts[0].setPalette(0);
        fonts[0].drawString(gfx,
                         getTextUpper(166 +
                                          packIndex),
                         getScreenWidth() >> 1,
                         (getScreenHeight() >> 1) - 46, 3);
        drawMenuList(gfx,
                                (getScreenHeight() >> 1) + 20);
    }

    /**
     * When low exceeds high, the result is always high.
     */
    public static int clamp(int value, int low, int high) {
        // Returns min(max(value, low), high); (3, 7, 5) gives 5.
        return Math.min(Math.max(value, low), high);
    }

    /**
     * Rebuilds every per-level table before parsing, so nothing from an earlier level survives.
     * Pool slot 0 is always a Vehicle. Any exception, such as truncated data, ends parsing and
     * keeps the records read so far. offset is a short, so the data must stay within 32767 bytes.
     */
    static void loadLevel(byte[] data) {
        try {
            objectList = new GameObject[50];
            objectPool = new GameObject[40];
            objectIndex = new byte[40];
            triggerRecords = new short[10][];
            for (int i = 0; i < 40; i++) {
                if (i == 0)
                    objectPool[i] = new Vehicle();
                else
                    objectPool[i] = new GameObject();

                objectIndex[i] = -1;
            }
            // maxWaterRects must already be set, since it sizes the water table.
            waterRects = new int[maxWaterRects][];
            objectRecords = new short[360][];
            consumedRecords = new byte[360];
            spawnRecords = new short[30][];
            waterRectCount = 0;
            spawnCursor = 0;
            objectCount = 0;
            objectRecordCount = 0;
            spawnRecordCount = 0;
            // -1 means no checkpoint record is known. restoreWorld skips the checkpoint reset
            // while it stays -1.
            GameObject.checkpointIndex = -1;
            short offset = 0;
            pathNodes = null;
            pathNodeCount = 0;
            // each record: a field count byte followed by little-endian 16-bit fields
            while (offset < data.length) {
                int numFields = data[offset++] & 255;
                short[] arr = new short[numFields + 2];
                for (int i = 2; i < numFields + 2; i++) {
                    int lo = data[offset++] & 255;
                    int hi = data[offset++] & 255;
                    arr[i] = (short)(lo | hi << 8);
                }
                // Field [1] gets a running spawn id and field [0] starts with no flags. The data
                // fields begin at [2], so [2] is the type and [4] and [5] are the position that
                // cullObjects reads.
                arr[1] = (short)spawnCursor++;
                arr[0] = 0;
                // Type 106 goes only to triggerRecords, which holds 10, and never appears in
                // objectRecords.
                if (arr[2] != 106)
                    objectRecords[objectRecordCount++] = arr;
                switch (arr[2]) {
                case 17:
                    createObject(arr);
                    // These records are handed to createObject and then given id -1.
                    arr[1] = -1;
                    break;
                case 100:
                case 101:
                case 105:
                    // Flag 4 marks the record as consumed. saveCheckpoint and restoreWorld decide
                    // whether it stays set after a restart.
                    arr[0] |= 4;
                    createObject(arr);
                    arr[1] = -1;
                    break;
                // triggerRecords holds 10 entries, and triggerRecordCount indexes it directly.
                case 106:
                    triggerRecords[triggerRecordCount++] = arr;
                    break;
                case 19:
                    createObject(arr);
                    break;
                case 20:
                    // Moves the position by the midpoint of fields 8 to 11. Fields 8 = 0 and 10 =
                    // 20 add 10 to x. The compound assignment narrows the result back to short.
                    arr[4] += (arr[8] + arr[10]) / 2;
                    arr[5] += (arr[9] + arr[11]) / 2;
                    spriteLoadMask |= 1L << 20;
                    break;
                case 0:
                    createObject(arr);
                    break;
                case 6:
                    // a repeat count in field 10 expands into copies offset by fields 11 and 12
                    if (arr.length > 7 && arr[10] > 0) {
                        int originalIndex = objectRecordCount - 1;
                        short count = arr[10];
                        arr[10] = 0;
                        for (int c = 0; c < count; c++) {
                            short[] newArr = new short[arr.length];
                            short baseX = arr[4];
                            short baseY = arr[5];
                            short offsetX = arr[11];
                            short offsetY = arr[12];
                            System.arraycopy(arr, 0, newArr, 0, newArr.length);
                            newArr[4] = (short)(baseX + (c + 1) * offsetX);
                            newArr[5] = (short)(baseY + (c + 1) * offsetY);
                            newArr[1] = (short)spawnCursor++;
                            objectRecords[objectRecordCount++] = newArr;
                        }
                        objectRecords[originalIndex][10] = 0;
                    }
                    // Marks the type's sprite slot as needed. Only types 0 to 63 fit in the 64-bit
                    // mask, and larger types set no bit.
                    if (arr[2] < 64)  spriteLoadMask |= 1L << arr[2];
                    break;
                default:
                    if (arr[2] < 64) spriteLoadMask |= 1L << arr[2];
                    break;
                }
            }
            return;
        } catch (Exception e) { return; }
    }

    public static boolean checkPendingState() {
        // Fires once, when startLoading has raised loadStarted and stepDone is set.
        if (loadStarted && stepDone) {
            setPendingState(targetState);
            loadStarted = false;
            targetState = -1;
            return true;
        }
        return false;
    }

    /**
     * Resets the loader. Mode 0 allows 8 steps, mode 2 allows 10, and mode 1 allows 100 after
     * running the cleanup steps. Any other mode keeps the previous stepLimit. Pending path nodes
     * are discarded here as well.
     */
    public static void startLoading(int mode) {
        stepDone = false;
        loadStarted = true;
        stepIndex = 0;
        loadMode = mode;
        pathNodeCount = 0;
        statusText = "";
        switch (loadMode) {
        case 0:
            stepLimit = 8;
            break;
        case 1:
            stepLimit = 100;
            GameLogic.runCleanupSteps();
            break;
        case 2:
            stepLimit = 10;
            break;
        }
        showLoadingBar = true;
        pollWhileLoading = true;
        stepTotal = 0;
    }

    /**
     * Reads the same slot layout captureSnapshot writes. With no snapshot the camera fields are
     * left unchanged.
     */
    private static void restoreSnapshot() {
        if (snapshot == null) return;
        lookAheadX = snapshot[0];
        camX = snapshot[1];
        camY = snapshot[2];
        extraX = snapshot[3];
        extraY = snapshot[4];
        camMinY = snapshot[6];
        camMaxY = snapshot[8];
        camMinX = snapshot[5];
        camMaxX = snapshot[7];
    }

    /**
     * Turns linked node chains into paths. Each node with [1] == 0 starts a path and supplies
     * path[0] from its [2], but its own coordinates are not included. For start S → A → B → C,
     * count is 3. The path holds A, B and C shifted << 8, then lengths AB and BC, then values A[2]
     * and B[2]. Its length is 16 and path[1] is 2.
     */
    static void buildPaths() {
        linkEntries();
        for (int i = 0; i < pathNodeCount; i++) {
            int[] entry = pathNodes[i];
            if (entry[1] != 0) continue;
            int count = 0;
            int idx = i;
            // Counts the nodes after the start. This relies on every chain ending in -1, since a
            // link cycle would never end.
            while (pathNodes[idx][5] != -1) {
                count++;
                idx = pathNodes[idx][5];
            }
            // header, point pairs, segment lengths and per-point values
            int[] path = new int[6 + (count * 2 + (count - 1) + (count - 1))];
            GameObject.paths[
                    GameObject.pathCount] = path;
            path[0] = entry[2];
            path[1] = count - 1;
            int off = 6;
            int start = pathNodes[i][5];
            for (int j = 0; j < count; j++) {
                path[off++] = pathNodes[start][3] <<
                        8;
                path[off++] = pathNodes[start][4] <<
                        8;
                start = pathNodes[start][5];
            }
            // Writes count - 1 lengths, one per pair of consecutive nodes after the start, also
            // scaled << 8.
            idx = pathNodes[i][5];
            while (idx != -1) {
                if (pathNodes[idx][5] == -1) break;
                int next = pathNodes[idx][5];
                if (next != -1) {
                    int x1 = pathNodes[idx][3];
                    int y1 = pathNodes[idx][4];
                    int x2 = pathNodes[next][3];
                    int y2 = pathNodes[next][4];
                    int len = SpriteBehaviors.approxDistance(x1 - x2, y1 - y2);
                    path[off++] = len << 8;
                }
                idx = pathNodes[idx][5];
            }
            idx = pathNodes[i][5];
            // A start with no following node is still stored at paths[pathCount], but pathCount is
            // not advanced, so the next path overwrites that slot.
            if (idx != -1) {
                while (pathNodes[idx][5] != -1) {
                    path[off++] = pathNodes[idx][2];
                    idx = pathNodes[idx][5];
                }
                computeBounds(GameObject.pathCount);
                GameObject.pathCount++;
            }
        }
        // Frees the node list. The next addPathNode call allocates a new one.
        pathNodes = null;
        pathNodeCount = 0;
    }

    /**
     * Loads only while creditsSprite is null. openPack and closeResource bracket the load.
     */
    public static void loadResources() {
        if (creditsSprite == null) {
            openPack("/5");
            creditsSprite = loadSprite(1, 3, true, true);
            closeResource();
        }
    }

    /**
     * Without remove, a match only gains the top bit, and drawMenuList then shows it in palette 2
     * with frame rowFrame + 2. An entry that already has the top bit no longer equals id.
     */
    public static void disableEntry(int id, boolean remove) {
        boolean removed = false;
        for (int i = 0; i < tableLength; i++) {
            // Matching items get the top bit, which marks them disabled. With remove, each
            // later item moves down one place, overwriting the match. This reads
            // entryTable[tableLength], so the array needs a slot past tableLength.
            if (entryTable[i] == id) {
                entryTable[i] |= Integer.MIN_VALUE;
                if (remove) removed = true;
            }
            if (removed) entryTable[i] = entryTable[i + 1];
        }
        if (removed) {
            tableLength--;
            // After a removal the cursor returns to 0 if it is past the end. Otherwise scrolling
            // keeps it on the last visible row: 4 visible rows and cursor 5 give scrollTop 2.
            if (cursor >= tableLength) cursor = 0;
            if (cursor > visibleRows - 1) {
                scrollTop = cursor - (visibleRows - 1);
            }
        }
    }

    /**
     * When listLocked, frames 17 and 15 are painted at y 23 and 189, with frames 16 and 18 added
     * while the keyUp bits of 2304 or 1028 are set. Rows are centred on baseY and 30 pixels apart:
     * 3 rows with baseY 130 sit at 100, 130 and 160.
     */
    public static void drawMenuList(Graphics g, int baseY) {
        if (listLocked) {
            hudSprite.paintFrame(g, 17, 0, getScreenWidth() >> 1, 23,
                          0, 0, 0);
            hudSprite.paintFrame(g, 15, 0, getScreenWidth() >> 1, 189,
                          0, 0, 0);
            if (testFlag(2304, false))
                hudSprite.paintFrame(g, 16, 0,
                              getScreenWidth() >> 1, 189, 0, 0, 0);
            if (testFlag(1028,
                             false))
                hudSprite.paintFrame(g, 18, 0,
                              getScreenWidth() >> 1, 23, 0, 0, 0);
        }
        int y = baseY -
                        ((tableLength < visibleRows ? tableLength :
                          visibleRows) - 1) * 15;
        int offset = 0;
        for (int i = 0;
             i < (tableLength < visibleRows ? tableLength : visibleRows);
             i++) {
            // Wraps modulo tableLength, so tableLength must be nonzero whenever any rows are shown.
            int sel = (scrollTop + i) % tableLength;
            // A negative index leaves the row blank but still moves down 30 pixels.
            if (sel < 0) {
                y += 30;
                continue;
            }
            // With a table, the low 28 bits of the entry are the text id and the top bits are
            // flags. Without one, rows read as the listType label plus a 1-based number.
            String text = currentTable != null ?
                GameUi.getTextUpper(entryTable[sel] & 268435455) :
                getTextUpper(listType) +
                " " + (sel + 1);
            fonts[0].prepareText(text.toUpperCase());
            int rowFrame = 6;
            // State 10 and state 21 use their own row frames and shift the text left by 25 and 38
            // pixels to leave room for the extra column.
            if (state == 10) {
                rowFrame = 9;
                offset = 25;
            } else if (state == 21) {
                rowFrame = 19;
                offset = 38;
            }
            int frame = 0;
            int spriteIdx;
            // the top bit marks an item as disabled
            if ((entryTable[sel] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                spriteIdx = rowFrame + 2;
                fonts[0].setPalette(2);
            } else if (i + scrollTop == cursor) {
                if ((entryTable[sel] & 268435455) == 70)
                    fonts[0].setPalette(6);
                else {
                    fonts[0].setPalette(1);
                }
                spriteIdx = rowFrame;
                // The highlighted row's sprite alternates frames on odd frameCount values while a
                // fade action is pending.
                if (frameCount % 2 == 1 && menuFadeAction != 0) frame = 1;
            } else {
                if ((entryTable[sel] & 268435455) == 70)
                    fonts[0].setPalette(6);
                else {
                    fonts[0].setPalette(0);
                }
                spriteIdx = rowFrame + 1;
            }
            uiSprite.paintFrame(g, spriteIdx, frame,
                          getScreenWidth() >> 1, y - 15, 0, 0, 0);
            fonts[0].drawString(g, text.toUpperCase(),
                             (getScreenWidth() >> 1) - offset, y - 5,
                             3);
            if (state == 10) {
                fonts[0].drawString(g,
                                 GameUi.getTextUpper(159),
                                 (getScreenWidth() >> 1) +
                                 15, y - 5, 3);
                // globalLevelIndex turns the row into an index across all earlier entry buffers.
                if (bestTimes[globalLevelIndex(i + scrollTop)] !=
                    0) {
                    if (i + scrollTop !=
                        cursor) {
                        fonts[0].setPalette(4);
                    } else {
                        fonts[0].setPalette(0);
                    }
                    fonts[0].drawString(g,
                                     rankNames[4 -
                                     bestTimes[globalLevelIndex(i + scrollTop)]],
                                     (getScreenWidth() >> 1) + 40, y - 5,
                                     3);
                }
            } else if (state == 21)
                fonts[0].drawString(g,
                                 formatTime(recordTimes[globalLevelIndex(i +
                                     scrollTop) *
                                 5]), (
                                                     getScreenWidth() >>
                                                     1) +
                                 26, y - 5,
                                 3);
            y += 30;
        }
    }

    /**
     * A negative index starts the cursor at 0, and any other index restores savedCursors[index]. A
     * cursor past tableLength falls back to 0. Scrolling keeps the cursor on the last visible row:
     * cursor 6 with 4 visible rows gives scrollTop 3.
     */
    public static void setScroll(int index, int visible) {
        scrollTop = 0;
        visibleRows = visible;
        cursor = index < 0 ? 0 : savedCursors[index];
        if (cursor > tableLength) cursor = 0;
        if (cursor > visibleRows - 1) {
            scrollTop = cursor - (visibleRows - 1);
        }
    }

    /**
     * Draws three nested rounded boxes, each inset by one pixel. The page text is drawn only once
     * updateDialogPanel has brought the panel to (0, 0). Spacing is widened by 2 for the text and
     * restored, and the clip is reset to the full screen at the end.
     */
    private static void drawPanel(int panelX, int panelY, int panelWidth,
                                  int panelHeight) {
        setClip(panelX, panelY, panelWidth, panelHeight);
        drawRoundBox(gfx, panelX, panelY, panelWidth,
                          panelHeight, 255);
        drawRoundBox(gfx, panelX + 1, panelY + 1,
                          panelWidth - 3, panelHeight - 3, 0);
        drawRoundBox(gfx, panelX + 2, panelY + 2,
                          panelWidth - 5, panelHeight - 5, 16777215);
        if (dialogX == 0 && dialogY == 0) {
            int oldSpacing = fonts[0].getSpacing();
            fonts[0].setSpacing(oldSpacing + 2);
            fonts[0].setPalette(1);
            fonts[0].drawString(gfx,
                             dialogPages[dialogPage],
                             panelX + 6, panelY + 8, 20);
            fonts[0].setSpacing(oldSpacing);
        }
        // skipLabel shows on two of every four frameCount counts, so it blinks.
        if (frameCount % 4 > 1) {
            fonts[0].drawString(gfx, skipLabel,
                             panelX + panelWidth - 3,
                             panelY + panelHeight -
                             3, 40);
        }
        setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    /**
     * Rows are inset 5, 3, 2, 1 and 1 pixels at the top and bottom edges to round the corners. The
     * top and bottom rows are single lines. Each inner row is drawn as three touching segments in
     * one colour, which together cover x + curve to x + width - curve. The Graphics colour is
     * restored afterwards.
     */
    private static void drawRoundBox(Graphics g, int x, int y, int width,
                                     int height, int color) {
        int originalColor = g.getColor();
        for (int py = 0; py < height; py++) {
            int curve = 0;
            if (py == 0 || py == height - 1) curve = 5;
            if (py == 1 || py == height - 2) curve = 3;
            if (py == 2 || py == height - 3) curve = 2;
            if (py == 3 || py == height - 4) curve = 1;
            if (py == 4 || py == height - 5) curve = 1;
            if (py == 0) {
                g.setColor(color);
                g.drawLine(x + curve, y, x + width - curve, y);
                continue;
            } else if (py == height - 1) {
                g.setColor(color);
                g.drawLine(x + curve, y + py, x + width -
                                curve, y + py);
                continue;
            }
            g.setColor(color);
            g.drawLine(x + curve, y + py, x + curve + 1,
                            y + py);
            g.drawLine(x + curve + 2, y + py, x + width - curve -
                            2, y + py);
            g.setColor(color);
            g.drawLine(x + width - curve - 1, y + py, x + width -
                            curve, y + py);
        }
        g.setColor(originalColor);
    }

    /**
     * A pending action with no direction starts a fade-out. With a frameDelta of 50, a full ramp
     * from 300 to 0 takes 6 calls. When a fade-out finishes, its action runs only if trigger is
     * true, but the action is cleared either way.
     */
    public static boolean updateMenuFade(boolean trigger) {
        if (menuFadeAction != 0 && menuFadeDirection == 0) menuFadeDirection = -1;
        if (menuFadeDirection > 0) {
            menuFadeTime += frameDelta;
            redrawNeeded = true;
            // menuFadeTime runs from 0 to 300 in frame time. The method returns true only on the
            // frame a ramp finishes.
            if (menuFadeTime > 300L) {
                menuFadeTime = 300L;
                menuFadeDirection = 0;
                return true;
            }
        } else if (menuFadeDirection < 0) {
            menuFadeTime -= frameDelta;
            redrawNeeded = true;
            if (menuFadeTime <= 0L) {
                menuFadeTime = 0L;
                menuFadeDirection = 0;
                if (trigger) {
                    // Action 4 goes to targetState and action 1 to state 4. Action 2 opens the
                    // popup and action 3 closes it; both then fade back in.
                    if (menuFadeAction == 4)
                        setPendingState(targetState);
                    else if (menuFadeAction == 1)
                        setPendingState(4);
                    else if (menuFadeAction == 2) {
                        transitionActive = true;
                        menuFadeDirection = 1;
                    } else if (menuFadeAction == 3) {
                        transitionActive = false;
                        menuFadeDirection = 1;
                    }
                }
                menuFadeAction = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * The clip spans the whole screen width, starting at x 0. Kind 0 is a band textHeight + 32
     * tall, centred on y 110, with the text page in it. Kind 1 is 92 pixels taller and adds two
     * buttons 30 apart. With textHeight 20 the page sits at y 68 and the buttons at 110 and 140.
     */
    public static void drawPopup(Graphics g) {
        int popupWidth = getScreenWidth();
        setClip(getScreenWidth() - popupWidth >> 1, 0,
                      popupWidth, getScreenHeight());
        int popupTop = 0;
        int popupHeight = textHeight + 32;
        if (popupKind == 0) {
            GameLogic.setRgbColor(11857407);
            GameLogic.fillClippedRect(0, 110 - (popupHeight >> 1),
                                            176, popupHeight);
            setColor(11857407);
            drawRect(0, 110 - (popupHeight >> 1),
                                            176, popupHeight);
            fonts[0].drawPage(g, menuText, getScreenWidth() >> 1, 110, 3);
            return;
        } else if (popupKind == 1) {
            popupHeight = popupHeight + 92;
            GameLogic.setRgbColor(11857407);
            GameLogic.fillClippedRect(0, 110 - (popupHeight >> 1),
                                            176, popupHeight);
            setColor(11857407);
            drawRect(0, 110 - (popupHeight >> 1),
                                            176, popupHeight);
            uiSprite.paintFrame(g, 2, 0, getScreenWidth() >> 1,
                                          getScreenWidth() + 12 >> 1, 0, 0, 0);
            uiSprite.paintFrame(g, 3, 0, getScreenWidth() >> 1,
                                          getScreenWidth() + 12 >> 1, 0, 0, 0);
            fonts[0].setPalette(4);
            popupTop = 110 - (popupHeight >> 1) + 16 +
                        (textHeight >> 1);
            fonts[0].drawPage(g, menuText, getScreenWidth() >> 1,
                                             popupTop + 10 - 6, 17);
            popupTop = popupTop + (
                                           (textHeight >> 1) +
                                           16 + 30 - 10
                                          );
            fonts[0].prepareText(GameUi.getTextUpper(45));
            int yesFrame = 0;
            int noFrame = 0;
            // While action 3 is fading, the chosen button blinks on odd frames. Choice 1
            // highlights text 45 and choice 0 highlights text 46.
            if (menuFadeAction == 3 && frameCount % 2 == 1) {
                if (popupChoice == 1)
                    yesFrame = 1;
                else
                    noFrame = 1;
            }
            uiSprite.paintFrame(g, popupChoice == 1 ? 15 : 16, yesFrame,
                          getScreenWidth() >> 1, popupTop, 0, 0, 0);
            fonts[0].setPalette(popupChoice == 1 ? 1 : 0);
            fonts[0].drawString(g, GameUi.getTextUpper(45),
                             getScreenWidth() >> 1, popupTop,
                             3);
            popupTop = popupTop + 30;
            uiSprite.paintFrame(g, popupChoice == 0 ? 15 : 16, noFrame,
                          getScreenWidth() >> 1, popupTop, 0, 0, 0);
            fonts[0].setPalette(popupChoice == 0 ? 1 : 0);
            fonts[0].drawString(g, GameUi.getTextUpper(46),
                             getScreenWidth() >> 1, popupTop,
                             3);
        }
    }

    /**
     * Sets soft keys for the popup only while drawing them, then restores the values read before
     * the change. Kind 1 shows 41 and 39, or just 39 when it cannot be cancelled, and kind 0 shows
     * 40.
     */
    public static void drawPopupSoftKeys(Graphics g) {
        int savedLeft = leftSoftKey;
        int savedRight = rightSoftKey;
        boolean savedVisible = messageFlag;
        if (popupKind == 1) {
            if (popupCancellable)
                GameLogic.setSoftKeys(41, 39, true);
            else
                GameLogic.setSoftKeys(-1, 39, true);
        } else
            GameLogic.setSoftKeys(-1, 40, true);
        GameLogic.drawSoftKeys(g);
        GameLogic.setSoftKeys(savedRight, savedLeft,
                                savedVisible);
    }

    /**
     * For kind 1, until answered, keyUp bits 2304 or 1028 flip the choice between 0 and 1. Mask
     * 49184 (codes 5 and 6 or digit 5) answers with action 3. Code 7 (65536) cancels with choice
     * 2. cancelRequested forces choice 0 on every call while set. The fade then advances with
     * trigger on, so action 3 closes the popup.
     */
    public static void updatePopup() {
        if (popupKind == 1 &&
            !popupAnswered &&
            (testFlag(2304, false) ||
             testFlag(1028, false))) {
            popupChoice = (popupChoice + 1) % 2;
            redrawNeeded = true;
        }
        if (testFlag(49184, false)) {
            menuFadeAction = 3;
            popupAnswered = true;
        }
        if (popupKind == 1 && popupCancellable &&
            testFlag(65536, false)) {
            popupAnswered = true;
            menuFadeAction = 3;
            popupChoice = 2;
        }
        if (cancelRequested) {
            popupChoice = 0;
            redrawNeeded = true;
        }
        updateMenuFade(true);
    }

    /**
     * drawList is ascending by drawOrder. The two layer draws run just before the first object
     * with drawOrder above -10, so objects at -10 or lower end up behind them. With no such object
     * only the layer-1 call runs. Any exception ends the frame's drawing early.
     */
    public static void drawWorld() {
        try {
            int layersDrawn = 0;
            for (int j = 0; j < drawListCount; j++) {
                GameObject obj = drawList[j];
                if (layersDrawn == 0 && obj.drawOrder > -10) {
                    GameData.drawLayer(gfx, 0, 16, 0);
                    GameData.drawLayer(gfx, 0, 16, 1);
                    layersDrawn = 1;
                }
                obj.draw();
            }
            if (layersDrawn == 0) {
                GameData.drawLayer(gfx, 0, 16, 1);
            }
            return;
        } catch (Exception e) { return; }
    }

    /**
     * After '#' is logged, the first keyLogHead - 1 typed digits become inputText. The last logged
     * entry is left out, and the log is reset. Comparison runs on every call, but inputText is
     * cleared on a match, so a code toggles once per entry.
     */
    protected static void checkTypedCode() {
        if (sawHashKey) {
            inputText = "";
            for (int i = 0; i < keyLogHead - 1; i++) {
                inputText = inputText + Integer.toString(typedDigits[i]);
            }
            keyLogHead = 0;
            sawHashKey = false;
        }
        for (int i = 0; i < secretCodes.length; i++) {
            if (inputText.equals(secretCodes[i])) {
                // Matching code i toggles bit i, so at most 32 codes fit in toggledCodes.
                toggledCodes ^= 1 << i;
                inputText = "";
            }
        }
    }

    /**
     * States 1 and 4 keep the bars fully closed. States 2 and 5 shrink transitionStep by one per
     * call and then switch to 0. States 3 and 6 grow it to transitionSize and then switch to 1.
     * Both bars grow inward from the clip rectangle's top and bottom edges.
     */
    static void drawLetterbox() {
        switch (transitionState) {
        case 0:
            return;
        case 1:
        case 4:
            GameLogic.setSoftKeys(-1, 154, true);
            gfx.setColor(0);
            gfx.setClip(clipX, 0, clipW, getScreenHeight());
            gfx.fillRect(clipX, 0, clipW, transitionSize * 2);
            gfx.fillRect(clipX, getScreenHeight() - transitionSize,
                                    clipW, transitionSize * 2);
            return;
        case 2:
        case 5:
            if (transitionStep > 0)
                transitionStep--;
            else
                transitionState = 0;
            gfx.setColor(0);
            gfx.setClip(clipX, clipY, clipW, clipH);
            gfx.fillRect(clipX, clipY, clipW, transitionStep);
            gfx.fillRect(clipX, clipY + clipH - transitionStep, clipW, transitionStep);
            break;
        case 3:
        case 6:
            if (transitionStep < transitionSize)
                transitionStep++;
            else
                transitionState = 1;
            gfx.setColor(0);
            gfx.setClip(clipX, clipY, clipW, clipH);
            gfx.fillRect(clipX, clipY, clipW, transitionStep);
            gfx.fillRect(clipX, clipY + clipH - transitionStep, clipW, transitionStep);
            return;
        }
    }

    /**
     * fadeTimer is passed as a percentage alpha: 0 draws nothing, 100 fills solid, and values
     * between are translucent.
     */
    static void drawTransition() {
        if (fadeState == 0) return;
        drawTransitionFrame(gfx, fadeTimer);
    }

    /**
     * The clip is set to the play area even when alpha is 0, so later drawing in the frame stays
     * inside it.
     */
    private static void applyClip(Graphics g, int alpha, int color) {
        g.setClip(clipX, clipY, clipW, clipH);
        if (alpha == 0) return;
        if (alpha == 100)
            fillColorRect(color, clipX, clipY, clipW, clipH);
        else
            fillTranslucentRect(color, alpha, clipX, clipY, clipW, clipH);
    }

    private static void drawTransitionFrame(Graphics g, int alpha) {
        applyClip(g, alpha, 21);
    }

    /**
     * While open, the panel moves from its start position toward (0, 0) by steps of one seventh.
     * Starting at (70, 35) gives steps of (-10, -5), so both reach 0 after 7 calls and the panel
     * then snaps to 176 by 41. Otherwise the icon flies on and dialogIconTimer counts up. On
     * closing, once the timer reaches 16, the icon is removed and the dialog state cleared.
     */
    static void updateDialogPanel() {
        if (scriptRunning && dialogActive &&
            (dialogIconTimer >= 16 || dialogSpeaker < 3) &&
            !dialogClosing) {
            if (dialogX > 0 && dialogY > 0 && dialogPage == 0) {
                dialogX += dialogStepX;
                dialogY += dialogStepY;
                dialogWidth += 18;
                dialogHeight += 4;
            } else {
                dialogX = 0;
                dialogY = 0;
                dialogWidth = 176;
                dialogHeight = 41;
            }
        } else if (dialogIcon != null) {
            dialogIcon.posX += dialogIcon.velocityX;
            dialogIcon.posY += dialogIcon.velocityY;
            dialogIconTimer++;
            if (dialogClosing) dialogIcon.setFacing(true);

            dialogIcon.setState(0,
                                   6);
        }
        if (dialogIconTimer >= 16 && dialogClosing) {
            if (dialogIcon != null) {
                removeObject(dialogIcon);
                dialogIcon = null;
            }
            dialogShown = false;
            dialogActive = false;
            dialogState = 0;
            return;
        }
        if ((dialogIconTimer >= 16 || dialogSpeaker < 3) && !dialogClosing)
            drawPanel(dialogX, dialogY + 3, dialogWidth, dialogHeight);
    }

    /**
     * With creditsSprite loaded and a non-zero loadTarget, it paints frame 1 at (88, 110).
     * Otherwise the whole screen is filled black.
     */
    public static void drawTitleScreen() {
        if (creditsSprite != null && loadTarget != 0)
            creditsSprite.paintFrame(gfx, 1, 0, 88, 110, 0, 0, 0);
        else {
            setColor(0);
            GameCanvas.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        }
    }

    /**
     * Binary search needs list ordered by field 4 (x). A match is any entry within one view width
     * (clipW << 8, in the hero's 8.8 scale) of the hero. Null entries move the search one index
     * right. The loop gives up after count probes.
     */
    public static void cullObjects(short[][] list, int count) {
        int left = 0;
        int right = count - 1;
        int index = count >> 1;
        int attempts = 0;
        int match = -1;
        // binary search for an entry near the player, then spawn visible entries on both sides
        do {
            attempts++;
            short[] current = list[index];
            if (current != null) {
                if (match != -1) {
                    int x = current[4] << 8;
                    int y = current[5] << 8;
                    boolean inRange =
                        x - GameObject.hero.posX > -(clipW << 8);
                    if (GameObject.hub != null) {
                        int cutoff = GameObject.hero.posX - (clipW << 8);
                        inRange = x > (GameObject.hub.params[0] <
                                                         cutoff ?
                                                         GameObject.hub.params[0] :
                                                         cutoff);
                    }
                    // Walks left from the match, spawning each entry within one view width
                    // horizontally and within clipH vertically. Type 106 and records
                    // flagged 4 or 2 are skipped. When an area is set, the left edge reaches out
                    // to the area's params[0] if that is smaller.
                    while (inRange) {
                        if (current[2] != 106 &&
                            y - GameObject.hero.posY > -(clipH << 8) &&
                            y - GameObject.hero.posY < clipH << 8 &&
                            (current[0] & 4) == 0 &&
                            (current[0] & 2) == 0) {
                            createObjectAt(index, current);
                        }
                        // Walking left stops at index 0, even while entries are still in range.
                        if (--index < 0) break;
                        current = list[index];
                        if (current != null) {
                            x = current[4] << 8;
                            y = current[5] << 8;
                        }
                        inRange =
                                x - GameObject.hero.posX > -(clipW << 8);
                        if (GameObject.hub != null) {
                            int cutoff = GameObject.hero.posX - (clipW << 8);
                            inRange = x > (GameObject.hub.params[0] <
                                                            cutoff ?
                                                            GameObject.hub.params[0] :
                                                            cutoff);
                        }
                    }
                    // The match entry is non-null, because match is set only for a non-null entry.
                    // It is visited again on the way right, so it is spawned by both walks.
                    int rightIndex = match;
                    current = list[rightIndex];
                    int curX = current[4] << 8;
                    int curY = current[5] << 8;
                    boolean rightInRange = curX - GameObject.hero.posX < (clipW << 8);
                    if (GameObject.hub != null) {
                        int cutoff = GameObject.hero.posX + (clipW << 8);
                        rightInRange = curX < (GameObject.hub.params[2] > cutoff ?
                                                          GameObject.hub.params[2] :
                                                          cutoff);
                    }
                    // Walks right from the match in the same way. The right edge reaches out to
                    // the area's params[2] if that is larger.
                    while (rightInRange) {
                        if (current[2] != 106 &&
                            curY - GameObject.hero.posY > -(clipH << 8) &&
                            curY - GameObject.hero.posY < clipH << 8 &&
                            (current[0] & 4) == 0 &&
                            (current[0] & 2) == 0) {
                            createObjectAt(rightIndex, current);
                        }
                        rightIndex++;
                        if (rightIndex > count - 1) return;
                        current = list[rightIndex];
                        if (current != null) {
                            curX = current[4] << 8;
                            curY = current[5] << 8;
                        }
                        rightInRange = curX - GameObject.hero.posX < (clipW << 8);
                        if (GameObject.hub != null) {
                            int cutoff = GameObject.hero.posX +
                                          (clipW << 8);
                            rightInRange = curX < (GameObject.hub.params[2] >
                                                             cutoff ?
                                                             GameObject.hub.params[2] :
                                                             cutoff);
                        }
                    }
                    return;
                }
                int x = current[4] << 8;
                if (
                    (GameObject.hero.posX -
                     x > clipW << 8))  {
                    left = index;
                    index = index + right >> 1;
                } else if (
                (GameObject.hero.posX -
                                    x < -(clipW << 8))) {
                    right = index;
                    index = left + right >> 1;
                } else {
                    match = index;
                }
            } else {
                index++;
            }
        } while (attempts < count);
    }

    /**
     * The held object gets mode 0 and its scroll reset before the reference is dropped. The
     * selection flags clear even when nothing is held.
     */
    static void releaseSelectedObject() {
        if (heldObject != null) {
            heldObject.mode = 0;
            SpriteBehaviors.resetScroll(heldObject);
            heldObject = null;
        }
        selectedFlags = 0;
    }

    /**
     * With savedPlayer and snapshot null, restoreWorld no longer restores the hero and
     * restoreSnapshot leaves the camera alone.
     */
    static void clearSnapshot() {
        savedPlayer = null;
        snapshotFlags = 0;
        snapshot = null;
    }

    /**
     * Clears game state, the sprite cache, both layers and the object statics. It zeroes every
     * rank part and counter and sets both redraw flags, so the next HUD draw repaints everything.
     */
    static void resetSession() {
        GameLogic.clearGameState();
        Sprite.resetCache(1);
        sprites = null;
        GameData.clearLayer(0);
        GameData.clearLayer(1);
        GameObject.clearStatics();
        ActorController.resetVehicleStatics();
        releaseSelectedObject();
        rankBonus = 0;
        rankEnemies = 0;
        rankRings = 0;
        enemyCount = 0;
        ringCount = 0;
        rankScore = 0;
        bonusActive = false;
        redrawNeeded = true;
        hudDirty = true;
    }

    /**
     * Mode 0 reloads the level from levelData, sorts the records, and takes a new checkpoint. Mode
     * 1 keeps the loaded level and returns to the last checkpoint. Every mode ends by updating the
     * world and camera and stopping sound.
     */
    static void restartLevel(int mode) {
        redrawNeeded = true;
        hudDirty = true;
        if (scriptRunning) GameLogic.runScriptLoop();
        if (mode == 0) {
            GameLogic.clearGameState();
            releaseSelectedObject();
            GameObject.clearStatics();
            loadLevel(levelData);
            GameLogic.sortObjectRecords(0);
            saveCheckpoint();
            levelCounter = 0;
        } else if (mode == 1) {
            int limit = objectCount;
            // drop everything spawned after the player, keeping the persistent object
            while (objectList[limit - 1] != GameObject.hero) {
                try {
                    if (objectList[limit - 1] == GameObject.fallback) {
                        limit--;
                        continue;
                    }
                    detachObject(objectList[limit - 1]);
                    limit--;
                    continue;
                } catch (Exception e) {}
                break;
            }
            heldObject = null;
            GameObject.hub = null;
            restoreWorld();
        }
        GameLogic.updateWorld();
        ActorController.unlockKeys();
        GameLogic.updateCamera(true);
        GameLogic.stopSound(0);
        stopChannel(0);
    }

    /**
     * Does nothing when the checkpoint belongs to another level. Records flagged 4 since the
     * checkpoint lose the flag, so their objects can spawn again, and all trigger flags are
     * cleared. Field 8 of the checkpoint record is zeroed.
     */
    private static void restoreWorld() {
        if (checkpointLevel !=
            currentLevel) return;
        if (GameObject.hero !=
            null &&
            savedPlayer !=
            null) {
            SpriteBehaviors.loadState(GameObject.hero,
                                              savedPlayer);
            // 20000 is the full value; the air gauge below is drawn only beneath it.
            GameObject.hero.params[20] =
                    20000;
            GameObject.hero.mode = 0;
            GameObject.hero.flags = 0;
            GameObject.hero.setState(0,
                                                              0);
            GameObject.hero.tileGrid =
                    new byte[3][8];
        }
        if (GameObject.checkpointIndex != -1) objectRecords[GameObject.checkpointIndex][8] = 0;

        for (int i = 0; i < 360; i++) {
            if (objectRecords[i] ==
                null)
                continue;
            short[] entry = objectRecords[i];
            if ((entry[0] & 4) !=
                0 &&
                consumedRecords[i] ==
                0)
                entry[0] &= ~4;
        }
        for (int i = 0; i < 10; i++) {
            if (triggerRecords[i] == null) continue;
            short[] entry = triggerRecords[i];
            entry[0] = 0;
        }
        restoreSnapshot();
    }

    /**
     * Writes 10 option bytes, 8 ranks and 40 record values as 4-byte little-endian ints, then
     * bestLevel: 10 + 32 + 160 + 1 = 203 bytes. For example, 1000 is stored as E8 03 00 00. Byte 5
     * is always 0. setRecord replaces record 1, so that record must already exist, and any
     * exception ends the save silently.
     */
    public static void saveSettings() {
        try {
            // ten option bytes, then 8 ranks and 40 record values as little-endian ints
            byte[] data = new byte[203];
            RecordStore store =
                RecordStore.openRecordStore("sn", true);
            int pos = 0;
            data[pos++] = (byte)(hasSaveRecord ? 1 : 0);
            data[pos++] = (byte)(sfxOn ? 1 : 0);
            data[pos++] = (byte)(musicOn ? 1 : 0);
            data[pos++] = (byte)maxLives;
            data[pos++] = (byte)startLives;
            data[pos++] = 0;
            data[pos++] = (byte)(savedFlag ? 1 : 0);
            data[pos++] = (byte)currentLevel;
            data[pos++] = (byte)maxUnlocked;
            data[pos++] = (byte)unlockFlags;
            for (int i = 0; i < 8; i++) {
                data[pos++] = (byte)(bestTimes[i] & 255);
                data[pos++] = (byte)((bestTimes[i] & 65280) >>
                                     8);
                data[pos++] = (byte)((bestTimes[i] & 16711680) >>
                                     16);
                data[pos++] = (byte)((bestTimes[i] & -16777216) >>
                                     24);
            }
            for (int i = 0; i < 40; i++) {
                data[pos++] = (byte)(recordTimes[i] & 255);
                data[pos++] = (byte)((recordTimes[i] & 65280) >>
                                     8);
                data[pos++] = (byte)((recordTimes[i] & 16711680) >>
                                     16);
                data[pos++] = (byte)((recordTimes[i] & -16777216) >>
                                     24);
            }
            data[pos] = (byte)bestLevel;
            store.setRecord(1, data, 0, 203);
            store.closeRecordStore();
            return;
        } catch (Exception e) { return; }
    }

    /**
     * Slots 0 to 4 hold lookAheadX, camX, camY, extraX and extraY. Slots 5 to 8 hold camMinX,
     * camMinY, camMaxX and camMaxY, the layout restoreSnapshot reads back.
     */
    private static void captureSnapshot() {
        snapshot = null;
        snapshot = new int[9];
        snapshot[0] = lookAheadX;
        snapshot[1] = camX;
        snapshot[2] = camY;
        snapshot[3] = extraX;
        snapshot[4] = extraY;
        snapshot[6] = camMinY;
        snapshot[8] = camMaxY;
        snapshot[5] = camMinX;
        snapshot[7] = camMaxX;
    }

    private static void linkEntries() {
        // replace each entry's next-id with the index of the entry that has that id
        for (int i = 0; i < pathNodeCount; i++) {
            if (pathNodes[i][5] == -1) continue;
            int next = -1;
            for (int j = 0; j < pathNodeCount; j++) {
                if (pathNodes[j][0] ==
                    pathNodes[i][5]) {
                    next = j;
                    break;
                }
            }
            pathNodes[i][5] = next;
        }
    }

    /**
     * musicOn gates stopChannel and is saved as settings byte 2.
     */
    static void setSoundEnabled(boolean enabled) {
        musicOn = enabled;
    }

    /**
     * Speakers 0 to 2 place the panel at their script object's screen position, using layer 1's
     * camera and the clip origin. Speaker 3 uses a flying icon, and an icon that already exists
     * sets the timer to 16 so the panel shows at once. Starts past x 88 move 48 left. Every dialog
     * starts at 48 by 7 on page 0.
     */
    static void openDialog(int speaker, int textId) {
        dialogSpeaker = speaker;
        dialogTextId = textId;
        dialogActive = true;
        dialogClosing = false;
        if (dialogSpeaker < 3 && scriptObjects[dialogSpeaker] != null) {
            dialogX = (scriptObjects[dialogSpeaker].posX >> 8) -
                              (GameData.layerCameraX(1) - clipX);
            dialogY = (scriptObjects[dialogSpeaker].posY >> 8) -
                              (GameData.layerCameraY(1) - clipY) - 7;
            if (dialogX > 88) dialogX -= 48;
        } else if (dialogSpeaker == 3) {
            if (dialogIcon == null) {
                dialogIcon = SpriteBehaviors.spawnEntityAt(68, 41, GameObject.hero.posX >> 8,
                                             (
                                              GameObject.hero.posY >> 8) - 20,
                                             null);
                // 512 is 2 pixels per tick in 8.8 fixed point, moving up and to the right. The
                // panel waits until dialogIconTimer reaches 16.
                dialogIcon.velocityX = 512;
                dialogIcon.velocityY = -512;
                dialogIcon.drawOrder = GameObject.hero.drawOrder;
                // -1073741824 sets bits 30 and 31. That forces the icon into both isInteractive
                // (top bit) and isCollidable (bit 30), unless bit 18 is set or visibilityFlags is
                // 0.
                dialogIcon.attributes |= -1073741824;
                dialogIcon.setState(1, 6);
                dialogIconTimer = 0;
            } else
                dialogIconTimer = 16;
            dialogX = (dialogIcon.posX >> 8) -
                              (GameData.layerCameraX(1) - clipX);
            dialogY = (dialogIcon.posY >> 8) -
                              (GameData.layerCameraY(1) - clipY) - 7;
            if (dialogX > 88) dialogX -= 48;
        }
        dialogStepX = -dialogX / 7;
        dialogStepY = -dialogY / 7;
        dialogWidth = 48;
        dialogHeight = 7;
        dialogPages = GameCanvas.getDialogPages(dialogTextId);
        dialogPage = 0;
        dialogPageCount = dialogPages.length;
    }

    /**
     * drawLetterbox reads the kind: 0 is off, and 1 to 6 are the hold, shrink and grow states.
     */
    static void startTransition(int kind) {
        transitionState = kind;
    }

    static void prepareLevel() {
    }

}

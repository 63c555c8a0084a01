import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUi extends GameCanvas {
    static void maskFlags(int id) {
        GameObject obj = findById(id);
        if (obj != null) obj.activate();
    }

    static void removeObject(int id) {
        GameObject obj = findById(id);
        if (obj != null) SpriteBehaviors.releaseEntity(obj);
    }

    static void addEntry(int[] entry) {
        if (pendingEntries == null) {
            pendingEntries = new int[600][];
            pendingCount = 0;
        }
        // Entries beyond 600 are dropped.
        if (pendingCount < pendingEntries.length) {
            pendingEntries[pendingCount++] = entry;
        }
    }

    static final void enqueue(GameObject obj) {
        // Holds at most 29 objects.
        if (slotCount < 29) {
            slots[slotCount] = obj;
            slotCount++;
        }
    }

    static void register(GameObject obj) {
        // The limit of 40 matches the size of the pool built in loadLevel.
        if (objectCount < 40) {
            objects[objectCount] = obj;
            // objectIndex maps a pool index to its position in objects; -1 means free (see
            // findFreeSlot).
            objectIndex[obj.poolIndex] = (byte)objectCount;
            objectCount++;
        }
    }

    public static void resetLevel() {
        savedLevel = currentLevel;
        savedPlayer = GameObject.saveState(GameObject.player);
        for (int i = 0; i < 360; i++) {
            if (levelObjects[i]  == null) continue;
            short[] data = levelObjects[i];
            // Records already flagged 4 at the checkpoint are marked done, so restoreWorld keeps
            // them consumed.
            if ((data[0] & 4) != 0) objectDone[i] = 1;
        }
        captureSnapshot();
        GameLogic.playSound(1, -1, false);
    }

    public static void clearAllFlags() {
        // A mask of -1 clears every bit.
        clearFlags(-1);
    }

    public static void clearFlags(int mask) {
        flagSetA &= ~mask;
        flagSetB &= ~mask;
        flagSetC &= ~mask;
    }

    public static void updateDifficulty() {
        // The divisor is a tenth of the band, so thresholdHigh - thresholdLow must be at least 10
        // or the division throws. With a band of 60000 to 160000, 100000 gives 5000 + (40000 /
        // 10000) * 500 = 7000.
        if (elapsedTime >= thresholdHigh) {
            timeBonus = 5000;
        } else if (elapsedTime < thresholdLow) {
            timeBonus = 10000;
        } else {
            timeBonus = 5000 +
                            (int)((elapsedTime - (long)thresholdLow) /
                            ((long)(thresholdHigh - thresholdLow) /
                            10L) * 500L);
        }
        if (GameObject.player.stats[13] > 120) {
            penalty = 5000;
        } else if (GameObject.player.stats[13] > 100 &&
                       GameObject.player.stats[13] <= 120) {
            penalty = 4500;
        } else if (GameObject.player.stats[13] > 90 &&
                       GameObject.player.stats[13] <= 100) {
            penalty = 4000;
        } else {
            // Below 91 the value drops by 500 for each started step of 10. At 90 this gives 4000 -
            // 500 = 3500, at 75 it gives 4000 - 2 * 500 = 3000, and at 0 it gives -1000, which the
            // next line clamps to 0.
            penalty = 4000 - ((90 - GameObject.player.stats[13]) / 10 + 1) * 500;
        }
        if (penalty < 0) penalty = 0;
        itemBonus = itemCountA * 300 + itemCountB * 200;
        if (itemBonus > 10000) itemBonus = 10000;
        // The most this can reach is 10000 + 10000 + 5000 = 25000. The rank bands are 17000 and
        // up, 10000 and up, 5000 and up, and anything below that.
        totalScore = timeBonus + itemBonus + penalty;
        if (totalScore >= 17000)
            rank = 4;
        else if (totalScore >= 10000 && totalScore < 17000)
            rank = 3;
        else if (totalScore >= 5000 && totalScore < 10000)
            rank = 2;
        else
            rank = 1;
        boolean save = false;
        // A level's best rank only ever rises, and settings are written only when it does.
        if (rank > bestRanks[currentLevel]) {
            bestRanks[currentLevel] = rank;
            save = true;
        }
        if (save) saveSettings();
    }

    public static int sumLengthsPlus(int extra) {
        int sum = 0;
        // Adds the lengths of the buffers before currentSlot. Lengths 4 and 3 with currentSlot 2
        // and extra 1 give 8.
        for (int i = 0; i < currentSlot; i++) sum += entryBuffers[i].length;

        sum += extra;
        return sum;
    }

    private static void computeBounds(int index) {
        int[] data = GameObject.paths[index];
        data[2] = Integer.MAX_VALUE;
        data[3] = Integer.MAX_VALUE;
        data[4] = 0;
        data[5] = 0;
        int count = SpriteBehaviors.getFrameSize(index);
        // Visits getFrameSize(index) + 1 coordinate pairs, starting at offset 6. The maxima start
        // at 0, so a path lying entirely at negative coordinates still gets maxima of at least 0.
        for (int i = 6; i < count * 2 + 2 + 6; i += 2) {
            int x = data[i];
            int y = data[i + 1];
            if (x < data[2]) data[2] = x;
            if (x > data[4]) data[4] = x;
            if (y < data[3]) data[3] = y;
            if (y > data[5]) data[5] = y;
        }
        // 12288 is 48 << 8, which pads the box by 48 whole units on every side in 8.8 fixed point.
        data[2] -= 12288;
        data[4] += 12288;
        data[3] -= 12288;
        data[5] += 12288;
    }

    public static void drawStats() {
        canvasGraphics.setColor(0);
        GameCanvas.fillRect(0, 0, getWidth(), 16);
        GameCanvas.fillRect(0, getHeight() - 16, getWidth(), 16);
        GameLogic.maskFlags(11857407);
        GameLogic.clipRegion(0, 62, 176, 96);
        spriteA.drawFrame(canvasGraphics, 2, 0, getWidth() >> 1,
                                      (getHeight() >> 1) + 0, 0, 0, 0);
        spriteA.drawFrame(canvasGraphics, 3, 0, getWidth() >> 1,
                                      (getHeight() >> 1) + -20, 0, 0, 0);
        fonts[0].drawWrapped(canvasGraphics, GameUi.getTextUpper(155),
                         getWidth() >> 1, 64, 3);
        fonts[0].drawString(canvasGraphics, GameUi.getTextUpper(156), 18,
                         90, 4);
        fonts[0].drawString(canvasGraphics, GameUi.getTextUpper(157), 18,
                         106, 4);
        fonts[0].drawString(canvasGraphics, GameUi.getTextUpper(158), 18,
                         122, 4);
        fonts[0].drawString(canvasGraphics, GameUi.getTextUpper(159), 18,
                         138, 4);
        fonts[0].drawString(canvasGraphics, "" + timeBonus,
                         (getWidth() >> 1) + 20, 90, 4);
        fonts[0].drawString(canvasGraphics, "" + itemBonus,
                         (getWidth() >> 1) + 20, 106, 4);
        fonts[0].drawString(canvasGraphics, "" + penalty,
                         (getWidth() >> 1) + 20, 122, 4);
        fonts[0].drawString(canvasGraphics, "" + totalScore,
                         (getWidth() >> 1) + 20, 138, 4);
        fonts[0].setPalette(4);
        // rankNames is indexed in reverse: rank 4 uses entry 0 and rank 1 uses entry 3.
        fonts[0].drawString(canvasGraphics, "" +
                         rankNames[4 - rank], (getWidth() >>
                                                             1) +
                         20 + 50, 138, 4);
    }

    public static void drawGamePanel() {
        if (screenState != 13) return;
        spriteB.drawFrame(canvasGraphics, 14, 0, getWidth() >> 1,
                                      getHeight() >> 1, 0, 0, 0);
        if (needsRedraw) {
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, 0, getWidth(), topBarHeight);
            GameCanvas.fillRect(0, topBarHeight + bottomBarHeight,
                                getWidth(),
                                getHeight() - topBarHeight -
                                bottomBarHeight);
            if (GameObject.rival != null)
                spriteB.drawFrame(canvasGraphics, 5, 0, getWidth() >> 1,
                                              getHeight() >> 1, 0, 0, 0);
            else
                spriteB.drawFrame(canvasGraphics, 0, 0, getWidth() >> 1,
                                              getHeight() >> 1, 0, 0, 0);
            needsRedraw = false;
        }
        if (screenState == 13) elapsedTime += (long)frameDelta;
        // Caps the clock at 9 minutes 59 seconds.
        if (elapsedTime > 599000L) elapsedTime = 599000L;
        timeText = formatTime2(elapsedTime);
        setColor(5524879);
        GameCanvas.fillRect(70, 7, 45, 7);
        fonts[0].drawString(canvasGraphics, timeText, 70, 7, 0);
        // Each element is redrawn only when its value changes or forceRedraw is set.
        if (lastLives != GameObject.player.stats[14] ||
            forceRedraw) {
            setColor(5524879);
            GameCanvas.fillRect(30, 4, 5, 8);
            fonts[0].drawString(canvasGraphics,
                             "" + GameObject.player.stats[14], 30, 4,
                             0);
            lastLives = GameObject.player.stats[14];
        }
        // The speed is squared, in whole units. A magnitude of 22 (484) fills the bar, and higher
        // speeds give a clip wider than the bar.
        int px = Math.abs(GameObject.player.velocityX >> 8);
        int py = Math.abs(GameObject.player.velocityY >> 8);
        int speed = px * px + py * py;
        if (GameObject.rival == null) {
            int barWidth = 125 * speed / 484;
            if (barWidth != lastBarA || forceRedraw) {
                spriteB.drawFrame(canvasGraphics, 10, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                canvasGraphics.setClip(38, 214, barWidth, 4);
                spriteB.drawFrame(canvasGraphics, 1, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                lastBarA = barWidth;
            }
        } else {
            barValue = 80 * speed / 484;
            if (barValue != lastBarA || forceRedraw) {
                spriteB.drawFrame(canvasGraphics, 13, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                canvasGraphics.setClip(38, 215, barValue, 4);
                spriteB.drawFrame(canvasGraphics, 8, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                lastBarA = barValue;
            }
        }
        if (GameObject.player.stats[13] >= 999)
            GameObject.player.stats[13] = 999;
        // The value is capped at 999 and shown as three digits, so 47 shows as "047".
        int[] digits = new int[3];
        digits[0] = GameObject.player.stats[13] % 10;
        digits[1] = GameObject.player.stats[13] / 10 % 10;
        digits[2] = GameObject.player.stats[13] / 100;
        String newDigits =
            "" + digits[2] + digits[1] + digits[0];
        if (!lastDigits.equals(newDigits) || forceRedraw) {
            canvasGraphics.setClip(17, getHeight() - 11, 25, 8);
            spriteB.drawFrame(canvasGraphics, 11, 0, getWidth() >> 1,
                                          getHeight() >> 1, 0, 0, 0);
            fonts[0].setPalette(0);
            fonts[0].drawString(canvasGraphics, newDigits, 19, 210, 0);
            lastDigits = newDigits;
        }
        if (GameObject.rival != null) {
            barValue =
                    37 * GameObject.rival.stats[1] / 8;
            if (barValue != lastBarB || forceRedraw) {
                canvasGraphics.setClip(90, 208, 45, 5);
                spriteB.drawFrame(canvasGraphics, 5, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                // The clip starts 37 - barValue to the right, so this bar shrinks from the left. A
                // stats[1] of 8 fills all 37 pixels.
                canvasGraphics.setClip(90 + (37 - barValue), 208,
                                       47, 5);
                spriteB.drawFrame(canvasGraphics, 6, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                lastBarB = barValue;
            }
            barValue = 37 * GameObject.player.stats[15] / 100;
            if (barValue != lastBarC || forceRedraw) {
                canvasGraphics.setClip(42, 209, 45, 5);
                spriteB.drawFrame(canvasGraphics, 5, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                canvasGraphics.setClip(42, 209, barValue, 5);
                spriteB.drawFrame(canvasGraphics, 7, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                lastBarC = barValue;
                // forceRedraw is cleared in the last bar drawn, because that branch always runs
                // while it is set.
                forceRedraw = false;
            }
        } else {
            barValue =
                    122 * GameObject.player.stats[15] / 100;
            if (barValue != lastBarD || forceRedraw) {
                canvasGraphics.setClip(42, getHeight() - 13,
                                       125, 5);
                spriteB.drawFrame(canvasGraphics, 12, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                canvasGraphics.setClip(42, getHeight() - 13,
                                       barValue, 5);
                spriteB.drawFrame(canvasGraphics, 2, 0,
                                              getWidth() >> 1,
                                              getHeight() >>
                                              1, 0, 0, 0);
                lastBarD = barValue;
                forceRedraw = false;
            }
        }
        // The gauge is 53 pixels wide at 20000 and is hidden when full.
        int fuel = 53 * GameObject.player.stats[20] / 20000;
        if (GameObject.player.stats[20] < 20000) {
            canvasGraphics.setClip(0, 18, 55, 31);
            spriteB.drawFrame(canvasGraphics, 3, 0,
                                          getWidth() >> 1,
                                          getHeight() >> 1, 0, 0, 0);
            canvasGraphics.setClip(0, 18, fuel, 31);
            spriteB.drawFrame(canvasGraphics, 4, 0,
                                          getWidth() >> 1,
                                          getHeight() >> 1, 0, 0, 0);
        }
    }

    public static String formatTime2(long time) {
        // 75230 gives "1 : 15 : 23". The hundredths are not padded, so 61050 gives "1 : 01 : 5".
        long minutes = time / 1000L / 60L;
        long seconds = time / 1000L - minutes * 60L;
        long milliseconds =
                (time - seconds * 1000L - minutes * 60L * 1000L) / 10L;
        String sv =
            seconds < 10L ? "0" + seconds : new StringBuffer().append("").append(seconds).toString();
        return new StringBuffer().append(minutes).append(" : ").append(sv).append(" : ").append(milliseconds).toString();
    }

    static void playEffect(int id) {
        if (soundEnabled) GameData.playTone(id);
    }

    public static void resetInput() {
        pendingState = -1;
        hasPending = false;
        inputReady = true;
        inputA = 0;
        inputB = 0;
    }

    public static void initPool() {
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

    public static void setPendingState(int state) {
        pendingState = state;
        hasPending = true;
    }

    static void beginRound() {
        paused = true;
        roundTimer = 0L;
        // With a saved game, the splash runs first and the game then continues to state 23.
        if (hasSaved) {
            splashMode = 2;
            nextState = 23;
            setPendingState(4);
        } else {
            GameLogic.stopSound(0);
            playEffect(0);
            GameLogic.playSound(0, 3, false);
            setPendingState(19);
        }
    }

    static void resumeRound() {
        paused = false;
        // Resuming keeps the clock running from elapsedTime, while beginRound starts it at 0.
        roundTimer = elapsedTime;
        if (hasSaved) {
            splashMode = 2;
            nextState = 23;
            setPendingState(4);
        } else {
            GameLogic.stopSound(0);
            playEffect(0);
            setPendingState(18);
        }
    }

    public static GameObject findById(int id) {
        if (id < 0) return null;
        for (int i = 0; i < objectCount; i++) {
            GameObject obj = objects[i];
            if (obj  != null && obj.id == id) return obj;
        }
        return null;
    }

    static byte findFreeSlot() {
        for (byte i = 0; i < objectIndex.length; i++) {
            if (objectIndex[i] == -1) return i;
        }
        return -1;
    }

    /**
     * Sign is preserved. Magnitudes above 44 become 22, 22 to 44 become 16, and 6 to 21 scale to
     * 70% plus 1 (10 becomes 8). 2 to 5 become 1, and 0 and 1 stay unchanged.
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

    static int digitValue(int c) {
        // Converts a character code to its digit, so '7' becomes 7.
        return c - 48;
    }

    static int getCell(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
            return 1;
        int index = x + y * mapWidth;
        try {
            // four 2-bit cells are packed into each byte
            int bitOffset = index % 4 * 2;
            // Shift binds tighter than &, so the mask is 3 << bitOffset. Index 6 reads byte 1 with
            // mask 3 << 4. Coordinates outside the map read as 1, and a failed array read gives 0.
            int value =
                (cells[index / 4] & 3 << bitOffset) >> bitOffset;
            return value;
        } catch (Exception e) { return 0; }
    }

    /**
     * Digits '0' to '9' map to bits 0 to 9, codes 1 to 7 to bits 10 to 16, '*' to bit 18 and '#'
     * to bit 19; anything else gives 0. Negative codes are folded to positive first.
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
        case 35: return 1 << 19;
        case 42: return 1 << 18;
        case 48: return 1;
        case 49: return 2;
        case 50: return 4;
        case 51: return 8;
        case 52: return 16;
        case 53: return 32;
        case 54: return 64;
        case 55: return 128;
        case 56: return 256;
        case 57: return 512;
        }
        return 0;
    }

    static String getTextUpper(int id) {
        return getStringEntry(id).toUpperCase();
    }

    static boolean hasSelection() {
        return currentLevel >= 0;
    }

    /**
     * Lower layer draws first. Within a layer, larger posX comes first, and on a tie the new
     * object goes ahead of the existing one.
     */
    private static boolean isBefore(GameObject a, GameObject b) {
        if (a.layer == b.layer)
            return a.posX >= b.posX;
        else
            return a.layer < b.layer;
    }

    public static final void insertSorted(GameObject obj) {
        // Capacity is 24, and further objects are dropped. insertAt shifts entries up to index
        // count, so the array needs one slot past sortedCount.
        if (sortedCount >= 24) return;
        for (int i = 0; i < sortedCount; i++) {
            if (isBefore(obj, sortedObjects[i])) {
                insertAt(sortedObjects, obj, i, sortedCount);
                sortedCount++;
                return;
            }
        }
        insertAt(sortedObjects, obj, sortedCount, sortedCount);
        sortedCount++;
    }

    static void resetFlagSets() {
        flagSetA = 0;
        flagSetB = 0;
        flagSetC = 0;
    }

    static void attachPool(int index, GameObject obj) {
        if (index < sprites.length) {
            obj.sprite = sprites[index];
            // With 64 sprites, each index fits one bit of the long.
            flagMask |= 1L << index;
        }
    }

    private static void insertAt(GameObject[] arr, GameObject obj,
                                        int pos, int count) {
        if (pos < 0 || pos >= arr.length) return;
        for (int i = count; i > pos; i--)
            arr[i] = arr[i - 1];
        arr[pos] = obj;
    }

    static final int indexOfType(GameObject target) {
        for (int i = 0; i < typeCount; i++) {
            if (GameObject.contains(target.posX,
                                     target.posY,
                                     typeTable[i]))
                return i;
        }
        return -1;
    }

    public static boolean hasFlags(boolean useA) {
        return useA ? flagSetA != 0 : flagSetB != 0;
    }

    static boolean isBlocking(int type) {
        // objectTypeFlags keeps a type code in its low 8 bits, with bit 8 and bit 9 as separate
        // flags.
        return (objectTypeFlags[type] & 1 << 9) !=
            0;
    }

    public static final boolean isToggled(int id) {
        return (toggleBits & 1 << id) != 0;
    }

    static boolean isMarked(int type) {
        return (objectTypeFlags[type] & 1 << 8) !=
            0;
    }

    static boolean hasTypeThree(int type) {
        return (objectTypeFlags[type] & 255) == 3;
    }

    static boolean hasSolidFlag(int type) {
        // Requires both bit 1 and bit 9.
        return (objectTypeFlags[type] & 2) != 0 &
                (objectTypeFlags[type] & 1 << 9) !=
            0;
    }

    static boolean hasTypeOne(int type) {
        return (objectTypeFlags[type] & 255) == 1;
    }

    public static boolean testFlag(int mask, boolean useA) {
        return useA ? (mask & flagSetA) != 0 : (mask & flagSetB) != 0;
    }

    public static boolean testFlagClear(int mask, boolean useA) {
        return useA ? (mask & flagSetA) == 0 : (mask & flagSetB) == 0;
    }

    static boolean hasTypeTwo(int type) {
        return (objectTypeFlags[type] & 255) == 2;
    }

    public static boolean isInteractive(GameObject obj) {
        // Bit 18 always excludes the object and a zero activeMask always excludes it. The top bit
        // then forces the object in. Otherwise bit 21 or type 44 is needed, together with
        // activeMask bit 0 or flag bit 22.
        if ((obj.flags & 262144) != 0) return false;
        if (obj.activeMask == 0) return false;
        if ((obj.flags & Integer.MIN_VALUE) != 0) return true;
        if (((obj.flags & 2097152) != 0 || obj.typeId == 44) &&
            ((obj.activeMask & 1) != 0 || (obj.flags & 4194304) != 0))
            return true;
        return obj.typeId == 65547;
    }

    public static boolean isCollidable(GameObject obj) {
        // Same exclusions as isInteractive, but bit 30 forces the object in, and bit 21 needs
        // activeMask bit 1 or flag bit 22.
        if ((obj.flags & 262144) != 0) return false;
        if (obj.activeMask == 0) return false;
        if ((obj.flags & 1073741824) != 0) return true;
        return (obj.flags & 2097152) !=
                 0 ?
                 (obj.activeMask &
                  2) !=
                 0 ||
                 (obj.flags & 4194304) !=
                 0 :
                 false;
    }

    private static void drawSlotBox(int x, int y, int index) {
        canvasGraphics.setColor(slotColors[index]);
        canvasGraphics.fillRect(x + 1, y + 3, 43, 17);
        spriteA.drawFrame(canvasGraphics, 12, 0, x, y, 0, 0, 0);
        String s = GameUi.getTextUpper(161) +
                           (index + 1);
        fonts[0].setPalette(0);
        fonts[0].drawString(canvasGraphics, s, x + 7, y + 8, 0);
    }

    public static void drawSelectionMenu() {
        // Shows slots 0 to selectedSlot, or 0 to 2 when selectedSlot is outside 0 to 2.
        int max = selectedSlot <= 2 &&
                            selectedSlot >= 0 ?
            selectedSlot :
            2;
        GameLogic.maskFlags(11857407);
        GameLogic.clipRegion(0, 58, getWidth(),
                                          125);
        for (int i = 0; i <= max; i++) {
            if (i == currentSlot) continue;
            drawSlotBox(i * 44, 38, i);
        }
        // The current slot is drawn last and 2 pixels higher so that it overlaps its neighbors.
        drawSlotBox(currentSlot * 44, 36, currentSlot);
        spriteA.drawFrame(canvasGraphics, 2, 0, getWidth() >> 1,
                                      (getHeight() >> 1) + 0, 0, 0, 0);
        spriteA.drawFrame(canvasGraphics, 3, 0, getWidth() >> 1,
                                      (getHeight() >> 1) + 0, 0, 0, 0);
        fonts[0].setPalette(0);
        fonts[0].drawString(canvasGraphics,
                         getTextUpper(166 +
                                          currentSlot),
                         getWidth() >> 1,
                         (getHeight() >> 1) - 46 + 0, 3);
        drawDialog(canvasGraphics,
                                (getHeight() >> 1) -
                                -20 + 0);
    }

    public static int findSegment(int a, int b, int c) {
        int min = a, max = b;
        int mid = c;
        min = Math.max(min, max);
        // Returns min(max(a, b), c); (3, 7, 5) gives 5.
        return Math.min(min, mid);
    }

    static void loadLevel(byte[] data) {
        try {
            objects = new GameObject[50];
            objectPool = new GameObject[40];
            objectIndex = new byte[40];
            spawnRecords = new short[10][];
            for (int i = 0; i < 40; i++) {
                if (i == 0)
                    objectPool[i] = new Vehicle();
                else
                    objectPool[i] = new GameObject();

                objectIndex[i] = -1;
            }
            typeTable = new int[typeCapacity][];
            levelObjects = new short[360][];
            objectDone = new byte[360];
            extraRecords = new short[30][];
            typeCount = 0;
            idCounter = 0;
            objectCount = 0;
            levelObjCount = 0;
            reservedCount = 0;
            GameObject.activeRecord = -1;
            short poolOffset = 0;
            pendingEntries = (int[][])null;
            pendingCount = 0;
            // each record: a field count byte followed by little-endian 16-bit fields
            while (poolOffset < data.length) {
                short length = poolOffset;
                poolOffset++;
                int numFields = data[length] & 255;
                short[] arr = new short[numFields + 2];
                for (int i = 2; i < numFields + 2; i++) {
                    short pos = poolOffset;
                    poolOffset++;
                    int lo = data[pos] & 255;
                    pos = poolOffset;
                    poolOffset++;
                    int hi = data[pos] & 255;
                    arr[i] = (short)(lo | hi << 8);
                }
                arr[1] = (short)idCounter++;
                arr[0] = 0;
                // Type 106 goes only to spawnRecords, which holds 10, and never appears in
                // levelObjects.
                if (arr[2] != 106)
                    levelObjects[levelObjCount++] = arr;
                switch (arr[2]) {
                case 17:
                    addEntryObject(arr);
                    // These records are handed to addEntryObject and then given id -1.
                    arr[1] = -1;
                    break;
                case 100:
                case 101:
                case 105:
                    // Flag 4 marks the record as consumed. resetLevel and restoreWorld decide
                    // whether it stays set after a restart.
                    arr[0] |= 4;
                    addEntryObject(arr);
                    arr[1] = -1;
                    break;
                case 106:
                    spawnRecords[spawnCount++] = arr;
                    break;
                case 19:
                    addEntryObject(arr);
                    break;
                case 20:
                    // Shifts the position by the midpoint of the two offsets in fields 6 to 9. For
                    // example, offsets 0 and 40 move x by 20.
                    arr[4] += (arr[8] + arr[10]) / 2;
                    arr[5] += (arr[9] + arr[11]) / 2;
                    flagMask |= 1L << 20;
                    break;
                case 0:
                    addEntryObject(arr);
                    break;
                case 6:
                    // a repeat count in field 10 expands into copies offset by fields 11 and 12
                    if (arr.length > 7 && arr[10] > 0) {
                        int total = levelObjCount - 1;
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
                            newArr[1] = (short)idCounter++;
                            levelObjects[levelObjCount++] = newArr;
                        }
                        // total indexes the original record, which was stored just before this
                        // case ran.
                        levelObjects[total][10] = 0;
                    }
                    if (arr[2] < 64)  flagMask |= 1L << arr[2];
                    break;
                default:
                    if (arr[2] < 64) flagMask |= 1L << arr[2];
                    break;
                }
            }
            return;
        } catch (Exception e) { return; }
    }

    public static boolean checkPendingState() {
        // Fires once, when setState has raised hasPendingB and pendingReady is set.
        if (hasPendingB && pendingReady) {
            setPendingState(nextState);
            hasPendingB = false;
            nextState = -1;
            return true;
        }
        return false;
    }

    public static void setState(int id) {
        pendingReady = false;
        hasPendingB = true;
        stateTimer = 0;
        stateCode = id;
        pendingCount = 0;
        pendingText = "";
        switch (stateCode) {
        case 0:
            stateLength = 8;
            break;
        case 1:
            stateLength = 100;
            GameLogic.processStates();
            break;
        case 2:
            stateLength = 10;
            break;
        }
        stateActive = true;
        stateFlagB = true;
        stateAnimTimer = 0;
    }

    private static void restoreSnapshot() {
        if (snapshot == null) return;
        savedX = snapshot[0];
        cameraX = snapshot[1];
        cameraY = snapshot[2];
        cameraTargetX = snapshot[3];
        cameraTargetY = snapshot[4];
        cameraMinY = snapshot[6];
        cameraMaxY = snapshot[8];
        cameraMinX = snapshot[5];
        cameraMaxX = snapshot[7];
    }

    static void updateTimer2() {
        linkEntries();
        // Only entries with field 1 equal to 0 start a path; the others are reached by following
        // field 5. linkEntries must run first so that field 5 holds an array index or -1.
        for (int i = 0; i < pendingCount; i++) {
            int[] entry = pendingEntries[i];
            if (entry[1] != 0) continue;
            int count = 0;
            int idx = i;
            while (pendingEntries[idx][5] != -1) {
                count++;
                idx = pendingEntries[idx][5];
            }
            // header, point pairs, segment lengths and per-point values
            int[] path = new int[6 + (count * 2 + (count - 1) + (count - 1))];
            GameObject.paths[
                    GameObject.pathCount] = path;
            path[0] = entry[2];
            path[1] = count - 1;
            int off = 6;
            int start = pendingEntries[i][5];
            for (int j = 0; j < count; j++) {
                path[off++] = pendingEntries[start][3] <<
                        8;
                path[off++] = pendingEntries[start][4] <<
                        8;
                start = pendingEntries[start][5];
            }
            idx = pendingEntries[i][5];
            while (idx != -1) {
                if (pendingEntries[idx][5] == -1) break;
                int next = pendingEntries[idx][5];
                if (next != -1) {
                    int x1 = pendingEntries[idx][3];
                    int y1 = pendingEntries[idx][4];
                    int x2 = pendingEntries[next][3];
                    int y2 = pendingEntries[next][4];
                    int len = SpriteBehaviors.approxDistance(x1 - x2, y1 - y2);
                    path[off++] = len << 8;
                }
                idx = pendingEntries[idx][5];
            }
            idx = pendingEntries[i][5];
            // A head with no successor gets a small array stored at paths[pathCount], but
            // pathCount is not advanced, so the next path overwrites that slot.
            if (idx != -1) {
                while (pendingEntries[idx][5] != -1) {
                    path[off++] = pendingEntries[idx][2];
                    idx = pendingEntries[idx][5];
                }
                computeBounds(GameObject.pathCount);
                GameObject.pathCount++;
            }
        }
        pendingEntries = (int[][])null;
        pendingCount = 0;
    }

    public static void loadResources() {
        if (splashImage == null) {
            openResource("/5");
            splashImage = loadSprite(1, 3, true, true);
            closeResource();
        }
    }

    public static void clearFlags2(int id, boolean removeCurrent) {
        boolean removed = false;
        for (int i = 0; i < listCount; i++) {
            // Matching items get the top bit, which marks them disabled. With removeCurrent, each
            // later item moves down one place, overwriting the match. This reads
            // listItems[listCount], so the array needs a slot past listCount.
            if (listItems[i] == id) {
                listItems[i] |= Integer.MIN_VALUE;
                if (removeCurrent) removed = true;
            }
            if (removed) listItems[i] = listItems[i + 1];
        }
        if (removed) {
            listCount--;
            // Keeps the selection in range and scrolls so that it is the last visible row.
            if (listSelected > listCount) listSelected = 0;
            if (listSelected > listVisible - 1) {
                listScroll = listSelected - (listVisible - 1);
            }
        }
    }

    public static void drawDialog(Graphics g, int baseY) {
        if (showHeader) {
            spriteB.drawFrame(g, 17, 0, getWidth() >> 1, 23,
                          0, 0, 0);
            spriteB.drawFrame(g, 15, 0, getWidth() >> 1, 189,
                          0, 0, 0);
            // 2304 covers keys 2 and '8', and 1028 covers keys 1 and '2' (see keyToMask).
            if (testFlag(2304, false))
                spriteB.drawFrame(g, 16, 0,
                              getWidth() >> 1, 189, 0, 0, 0);
            if (testFlag(1028,
                             false))
                spriteB.drawFrame(g, 18, 0,
                              getWidth() >> 1, 23, 0, 0, 0);
        }
        // Rows are 30 apart, so starting (n - 1) * 15 above baseY centers n rows on baseY.
        int y = baseY -
                        ((listCount < listVisible ? listCount :
                          listVisible) - 1) * 15;
        int offset = 0;
        for (int i = 0;
             i < (listCount < listVisible ? listCount : listVisible);
             i++) {
            // Wraps modulo listCount, so listCount must be nonzero whenever any rows are shown.
            int sel = (listScroll + i) % listCount;
            if (sel < 0) {
                y += 30;
                continue;
            }
            // The low 28 bits of an item are its text id; the top bit is the disabled flag.
            String text = listNames != null ?
                GameUi.getTextUpper(listItems[sel] & 268435455) :
                getTextUpper(listLabel) +
                " " + (sel + 1);
            fonts[0].measure(text.toUpperCase());
            int indent = 6;
            if (screenState == 10) {
                indent = 9;
                offset = 25;
            } else if (screenState == 21) {
                indent = 19;
                offset = 38;
            }
            int frame = 0;
            int spriteIdx = 0;
            // the top bit marks an item as disabled
            if ((listItems[sel] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                spriteIdx = indent + 2;
                fonts[0].setPalette(2);
            } else if (i + listScroll == listSelected) {
                // Item 70 always uses palette 6, selected or not.
                if ((listItems[sel] & 268435455) == 70)
                    fonts[0].setPalette(6);
                else {
                    fonts[0].setPalette(1);
                }
                spriteIdx = indent;
                // The selected row's sprite alternates frames while a close action is pending.
                if (inputA % 2 == 1 && closeAction != 0) frame = 1;
            } else {
                if ((listItems[sel] & 268435455) == 70)
                    fonts[0].setPalette(6);
                else {
                    fonts[0].setPalette(0);
                }
                spriteIdx = indent + 1;
            }
            spriteA.drawFrame(g, spriteIdx, frame,
                          getWidth() >> 1, y - 15, 0, 0, 0);
            fonts[0].drawString(g, text.toUpperCase(),
                             (getWidth() >> 1) - offset, y - 5,
                             3);
            if (screenState == 10) {
                fonts[0].drawString(g,
                                 GameUi.getTextUpper(159),
                                 (getWidth() >> 1) +
                                 15, y - 5, 3);
                // sumLengthsPlus turns the row into an index across all earlier entry buffers.
                if (bestRanks[sumLengthsPlus(i)] !=
                    0) {
                    if (i + listScroll !=
                        listSelected) {
                        fonts[0].setPalette(4);
                    } else {
                        fonts[0].setPalette(0);
                    }
                    fonts[0].drawString(g,
                                     rankNames[4 -
                                     bestRanks[sumLengthsPlus(i)]],
                                     (getWidth() >> 1) + 40, y - 5,
                                     3);
                }
            } else if (screenState == 21)
                fonts[0].drawString(g,
                                 formatTime(rankValues[sumLengthsPlus(i +
                                     listScroll) *
                                 5]), (
                                                     getWidth() >>
                                                     1) +
                                 26, y - 5,
                                 3);
            y += 30;
        }
    }

    public static void setScroll(int index, int visible) {
        listScroll = 0;
        listVisible = visible;
        listSelected = index < 0 ? 0 : listOrder[index];
        if (listSelected > listCount) listSelected = 0;
        // Visible 3 and selection 5 give scroll 3, so rows 3 to 5 are shown and 5 sits at the
        // bottom.
        if (listSelected > listVisible - 1) {
            listScroll = listSelected - (listVisible - 1);
        }
    }

    private static void drawPanel(int panelX, int panelY, int panelWidth,
                                  int panelHeight) {
        setClip(panelX, panelY, panelWidth, panelHeight);
        drawRoundBox(canvasGraphics, panelX, panelY, panelWidth,
                          panelHeight, 255);
        drawRoundBox(canvasGraphics, panelX + 1, panelY + 1,
                          panelWidth - 3, panelHeight - 3, 0);
        drawRoundBox(canvasGraphics, panelX + 2, panelY + 2,
                          panelWidth - 5, panelHeight - 5, 16777215);
        // Text appears only after the panel has reached its final position.
        if (dialogX == 0 && dialogY == 0) {
            int baseLine = fonts[0].getSpacing();
            fonts[0].setSpacing(baseLine + 2);
            fonts[0].setPalette(1);
            fonts[0].drawString(canvasGraphics,
                             dialogTexts[dialogIndex],
                             panelX + 6, panelY + 8, 20);
            fonts[0].setSpacing(baseLine);
        }
        // The cursor shows on two of every four inputA counts, so it blinks.
        if (inputA % 4 > 1) {
            fonts[0].drawString(canvasGraphics, dialogCursor,
                             panelX + panelWidth - 3,
                             panelY + panelHeight -
                             3, 40);
        }
        // Resets the clip to the full screen so later drawing is not confined to the panel.
        setClip(0, 0, getWidth(), getHeight());
    }

    private static void drawRoundBox(Graphics g, int x, int y, int width,
                                     int height, int color) {
        int cornerScale = 0;
        int baseColor = color;
        int heightWithPadding = 0;
        int originalColor = g.getColor();
        for (int py = 0; py < height; py++) {
            int curve = 0;
            // Rows near the top and bottom are inset by 5, 3, 2, 1 and 1 pixels to round the
            // corners.
            if (py == 0 || py == height - 1) curve = 5;
            if (py == 1 || py == height - 2) curve = 3;
            if (py == 2 || py == height - 3) curve = 2;
            if (py == 3 || py == height - 4) curve = 1;
            if (py == 4 || py == height - 5) curve = 1;
            if (py == 0) {
                g.setColor(baseColor);
                g.drawLine(x + curve, y, x + width - curve, y);
                continue;
            } else if (py == height - 1) {
                g.setColor(baseColor);
                g.drawLine(x + curve, y + py, x + width -
                                curve, y + py);
                continue;
            }
            g.setColor(baseColor);
            g.drawLine(x + curve, y + py, x + curve + 1,
                            y + py);
            g.drawLine(x + curve + 2, y + py, x + width - curve -
                            2, y + py);
            g.setColor(baseColor);
            g.drawLine(x + width - curve - 1, y + py, x + width -
                            curve, y + py);
        }
        // The caller's color is put back.
        g.setColor(originalColor);
    }

    public static boolean updateTimer(boolean trigger) {
        // A pending close action starts a fade-out if nothing is animating.
        if (closeAction != 0 && timerDir == 0) timerDir = -1;
        if (timerDir > 0) {
            timerValue += (long)frameDelta;
            timerDirty = true;
            // timerValue runs from 0 to 300 in frame time. The method returns true only on the
            // frame a ramp finishes.
            if (timerValue > 300L) {
                timerValue = 300L;
                timerDir = 0;
                return true;
            }
        } else if (timerDir < 0) {
            timerValue -= (long)frameDelta;
            timerDirty = true;
            if (timerValue <= 0L) {
                timerValue = 0L;
                timerDir = 0;
                if (trigger) {
                    // Action 4 goes to nextState and action 1 to state 4. Actions 2 and 3 record
                    // the answer and open the timer again.
                    if (closeAction == 4)
                        setPendingState(nextState);
                    else if (closeAction == 1)
                        setPendingState(4);
                    else if (closeAction == 2) {
                        answerYes = true;
                        timerDir = 1;
                    } else if (closeAction == 3) {
                        answerYes = false;
                        timerDir = 1;
                    }
                }
                // Cleared on every completed fade-out, whether or not trigger was set.
                closeAction = 0;
                return true;
            }
        }
        return false;
    }

    public static void drawOverlay(Graphics g) {
        int popupWidth = getWidth();
        setClip(getWidth() - popupWidth >> 1, 0,
                      popupWidth, getHeight());
        int popupTop = 0;
        int popupHeight = popupTextHeight + 32;
        if (popupType == 0) {
            GameLogic.maskFlags(11857407);
            GameLogic.clipRegion(0, 110 - (popupHeight >> 1),
                                            176, popupHeight);
            setColor(11857407);
            drawRect(0, 110 - (popupHeight >> 1),
                                            176, popupHeight);
            fonts[0].drawWrapped(g, popupText, getWidth() >> 1, 110, 3);
            return;
        } else if (popupType == 1) {
            popupHeight = popupHeight + 92;
            GameLogic.maskFlags(11857407);
            GameLogic.clipRegion(0, 110 - (popupHeight >> 1),
                                            176, popupHeight);
            setColor(11857407);
            drawRect(0, 110 - (popupHeight >> 1),
                                            176, popupHeight);
            spriteA.drawFrame(g, 2, 0, getWidth() >> 1,
                                          getWidth() + 12 >> 1, 0, 0, 0);
            spriteA.drawFrame(g, 3, 0, getWidth() >> 1,
                                          getWidth() + 12 >> 1, 0, 0, 0);
            fonts[0].setPalette(4);
            popupTop = 110 - (popupHeight >> 1) + 16 +
                        (popupTextHeight >> 1) + 0;
            fonts[0].drawWrapped(g, popupText, getWidth() >> 1,
                                             popupTop + 10 - 6, 17);
            popupTop = popupTop + (
                                           (popupTextHeight >> 1) +
                                           16 + 30 - 10
                                          );
            fonts[0].measure(GameUi.getTextUpper(45));
            int yesFrame = 0;
            int noFrame = 0;
            if (closeAction == 3 && inputA % 2 == 1) {
                if (selectedOption == 1)
                    yesFrame = 1;
                else
                    noFrame = 1;
            }
            spriteA.drawFrame(g, selectedOption == 1 ? 15 : 16, yesFrame,
                          getWidth() >> 1, popupTop, 0, 0, 0);
            fonts[0].setPalette(selectedOption == 1 ? 1 : 0);
            fonts[0].drawString(g, GameUi.getTextUpper(45),
                             getWidth() >> 1, popupTop + 0,
                             3);
            popupTop = popupTop + 30;
            spriteA.drawFrame(g, selectedOption == 0 ? 15 : 16, noFrame,
                          getWidth() >> 1, popupTop, 0, 0, 0);
            fonts[0].setPalette(selectedOption == 0 ? 1 : 0);
            fonts[0].drawString(g, GameUi.getTextUpper(46),
                             getWidth() >> 1, popupTop + 0,
                             3);
        }
    }

    public static void drawMenu(Graphics g) {
        // The message state is saved here and restored after drawing, so the popup leaves the
        // game's messages unchanged.
        int savedMsgCount = messageId;
        int savedMsgType = messageType;
        boolean savedMsgVisible = messageVisible;
        if (popupType == 1) {
            if (allowCancel)
                GameLogic.setMessages(41, 39, true);
            else
                GameLogic.setMessages(-1, 39, true);
        } else
            GameLogic.setMessages(-1, 40, true);
        GameLogic.drawMessages(g);
        GameLogic.setMessages(savedMsgType, savedMsgCount,
                                savedMsgVisible);
    }

    public static void updateSpecialAction() {
        if (popupType == 1 &&
            !choiceMade &&
            (testFlag(2304, false) ||
             testFlag(1028, false))) {
            // Pressing one of these keys flips the choice between options 0 and 1.
            selectedOption = (selectedOption + 1) % 2;
            timerDirty = true;
        }
        // 49184 covers keys 5, 6 and '5'; 65536 is key 7.
        if (testFlag(49184, false)) {
            closeAction = 3;
            choiceMade = true;
        }
        if (popupType == 1 && allowCancel &&
            testFlag(65536, false)) {
            choiceMade = true;
            closeAction = 3;
            // Option 2 marks a cancel, which is neither yes nor no.
            selectedOption = 2;
        }
        if (cancelRequested) {
            selectedOption = 0;
            timerDirty = true;
        }
        updateTimer(true);
    }

    public static void drawTitle() {
        try {
            int i = 0;
            for (int j = 0; j < sortedCount; j++) {
                GameObject obj = sortedObjects[j];
                // Both background layers are drawn once, just before the first object with layer
                // above -10. If no such object exists, only layer 1 is drawn, after all objects.
                if (i == 0 && obj.layer > -10) {
                    GameData.drawLayer(canvasGraphics, 0, 16, 0);
                    GameData.drawLayer(canvasGraphics, 0, 16, 1);
                    i = 1;
                }
                obj.draw();
            }
            if (i == 0) {
                GameData.drawLayer(canvasGraphics, 0, 16, 1);
            }
            return;
        } catch (Exception e) { return; }
    }

    protected static void releaseSelected() {
        if (textDirty) {
            typedText = "";
            // The last typed digit is left out of the text.
            for (int i = 0; i < typedCount - 1; i++) {
                typedText = typedText + Integer.toString(typedDigits[i]);
            }
            typedCount = 0;
            textDirty = false;
        }
        for (int i = 0; i < keyTexts.length; i++) {
            if (typedText.equals(keyTexts[i])) {
                // Matching code i toggles bit i, so at most 32 codes fit in toggleBits.
                toggleBits ^= 1 << i;
                typedText = "";
            }
        }
    }

    static void enterState() {
        switch (transitionState) {
        case 0:
            return;
        case 1:
        case 4:
            GameLogic.setMessages(-1, 154, true);
            canvasGraphics.setColor(0);
            canvasGraphics.setClip(viewX, 0, viewWidth, getHeight());
            canvasGraphics.fillRect(viewX, 0, viewWidth, transitionSize * 2);
            canvasGraphics.fillRect(viewX, getHeight() - transitionSize,
                                    viewWidth, transitionSize * 2);
            return;
        case 2:
        case 5:
            // States 2 and 5 shrink the bars one step per call, then finish at state 0. States 3
            // and 6 grow them to transitionSize, then hold at state 1.
            if (transitionStep > 0)
                transitionStep--;
            else
                transitionState = 0;
            canvasGraphics.setColor(0);
            canvasGraphics.setClip(viewX, topBarHeight, viewWidth, bottomBarHeight);
            canvasGraphics.fillRect(viewX, topBarHeight, viewWidth, transitionStep);
            canvasGraphics.fillRect(viewX, topBarHeight + bottomBarHeight - transitionStep, viewWidth, transitionStep);
            break;
        case 3:
        case 6:
            if (transitionStep < transitionSize)
                transitionStep++;
            else
                transitionState = 1;
            canvasGraphics.setColor(0);
            canvasGraphics.setClip(viewX, topBarHeight, viewWidth, bottomBarHeight);
            canvasGraphics.fillRect(viewX, topBarHeight, viewWidth, transitionStep);
            canvasGraphics.fillRect(viewX, topBarHeight + bottomBarHeight - transitionStep, viewWidth, transitionStep);
            return;
        }
    }

    static void drawTransition() {
        if (fadeEnabled == 0) return;
        drawTransitionFrame(canvasGraphics, fadeLevel);
    }

    private static void applyClip(Graphics g, int mode, int clipStyle) {
        g.setClip(viewX, topBarHeight, viewWidth, bottomBarHeight);
        if (mode == 0) return;
        // A level of 100 is a solid fill; any other nonzero level is blended.
        if (mode == 100)
            fillRectColor(clipStyle, viewX, topBarHeight, viewWidth, bottomBarHeight);
        else
            fillRectAlpha(clipStyle, mode, viewX, topBarHeight, viewWidth, bottomBarHeight);
    }

    private static void drawTransitionFrame(Graphics g, int mode) {
        applyClip(g, mode, 21);
    }

    static void updateProjectile() {
        if (scriptActive && dialogOpen &&
            (dialogTicks >= 16 || dialogSource < 3) &&
            !dialogClosing) {
            // Grows 18 by 4 per step from 48 by 7; about 7 steps give 174 by 35. Once either
            // coordinate is no longer positive, or the text has advanced, the panel snaps to full
            // size 176 by 41 at the origin.
            if (dialogX > 0 && dialogY > 0 && dialogIndex == 0) {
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
            dialogTicks++;
            if (dialogClosing) dialogIcon.setClosing(true);

            dialogIcon.setAnimation(0,
                                   6);
        }
        // Closing waits 16 ticks before the icon is destroyed and the dialog state is cleared.
        if (dialogTicks >= 16 && dialogClosing) {
            if (dialogIcon != null) {
                destroyObject(dialogIcon);
                dialogIcon = null;
            }
            dialogShown = false;
            dialogOpen = false;
            dialogState = 0;
            return;
        }
        if ((dialogTicks >= 16 || dialogSource < 3) && !dialogClosing)
            drawPanel(dialogX, dialogY + 3, dialogWidth, dialogHeight);
    }

    public static void drawTitleScreen() {
        if (splashImage != null && splashMode != 0)
            splashImage.drawFrame(canvasGraphics, 1, 0, 88, 110, 0, 0, 0);
        else {
            setColor(0);
            GameCanvas.fillRect(0, 0, getWidth(), getHeight());
        }
    }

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
                        x - GameObject.player.posX > 0 - (viewWidth << 8);
                    if (GameObject.area != null) {
                        int cutoff = GameObject.player.posX - (viewWidth << 8);
                        inRange = x > (GameObject.area.stats[0] <
                                                         cutoff ?
                                                         GameObject.area.stats[0] :
                                                         cutoff);
                    }
                    // Walks left from the match, spawning each entry within one view width
                    // horizontally and within bottomBarHeight vertically. Type 106 and records
                    // flagged 4 or 2 are skipped. When an area is set, the left edge reaches out
                    // to the area's stats[0] if that is smaller.
                    while (inRange) {
                        if (current[2] != 106 &&
                            y - GameObject.player.posY > 0 - (bottomBarHeight << 8) &&
                            y - GameObject.player.posY < bottomBarHeight << 8 &&
                            (current[0] & 4) == 0 &&
                            (current[0] & 2) == 0) {
                            createObjectAt(index, current);
                        }
                        // If list[index] is null, x and y keep their previous values, so the range
                        // test reuses the last real entry's position.
                        if (--index < 0) break;
                        current = list[index];
                        if (current != null) {
                            x = current[4] << 8;
                            y = current[5] << 8;
                        }
                        inRange =
                                x - GameObject.player.posX > 0 -
                                  (viewWidth << 8);
                        if (GameObject.area != null) {
                            int cutoff = GameObject.player.posX - (viewWidth << 8);
                            inRange = x > (GameObject.area.stats[0] <
                                                            cutoff ?
                                                            GameObject.area.stats[0] :
                                                            cutoff);
                        }
                    }
                    int index1 = match;
                    current = list[index1];
                    int curX = current[4] << 8;
                    int curY = current[5] << 8;
                    boolean inRange1 = curX - GameObject.player.posX < (viewWidth << 8);
                    if (GameObject.area != null) {
                        int cutoff = GameObject.player.posX + (viewWidth << 8);
                        inRange1 = curX < (GameObject.area.stats[2] > cutoff ?
                                                          GameObject.area.stats[2] :
                                                          cutoff);
                    }
                    // Walks right from the match in the same way. The right edge reaches out to
                    // the area's stats[2] if that is larger.
                    while (inRange1) {
                        if (current[2] != 106 &&
                            curY - GameObject.player.posY > 0 - (bottomBarHeight << 8) &&
                            curY - GameObject.player.posY < bottomBarHeight << 8 &&
                            (current[0] & 4) == 0 &&
                            (current[0] & 2) == 0) {
                            createObjectAt(index1, current);
                        }
                        index1++;
                        if (index1 > count - 1) return;
                        current = list[index1];
                        if (current != null) {
                            curX = current[4] << 8;
                            curY = current[5] << 8;
                        }
                        inRange1 = curX - GameObject.player.posX < (viewWidth << 8);
                        if (GameObject.area != null) {
                            int cutoff = GameObject.player.posX +
                                          (viewWidth << 8);
                            inRange1 = curX < (GameObject.area.stats[2] >
                                                             cutoff ?
                                                             GameObject.area.stats[2] :
                                                             cutoff);
                        }
                    }
                    return;
                }
                int x = current[4] << 8;
                if (
                    (GameObject.player.posX -
                     x > viewWidth << 8))  {
                    left = index;
                    index = index + right >> 1;
                } else if (
                (GameObject.player.posX -
                                    x < 0 -
                                    (viewWidth << 8))) {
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

    static void releaseSelectedObject() {
        if (selectedObject != null) {
            selectedObject.action = 0;
            SpriteBehaviors.resetScroll(selectedObject);
            selectedObject = null;
        }
        selectedFlags = 0;
    }

    static void clearSnapshot() {
        savedPlayer = null;
        snapshotFlags = 0;
        snapshot = null;
    }

    static void resetSession() {
        GameLogic.clearGameState();
        Sprite.releaseAll(1);
        spriteCache = null;
        sprites = null;
        GameData.clearLayer(0);
        GameData.clearLayer(1);
        GameObject.resetAll();
        ActorController.reset();
        releaseSelectedObject();
        timeBonus = 0;
        itemBonus = 0;
        penalty = 0;
        itemCountA = 0;
        itemCountB = 0;
        totalScore = 0;
        bonusShown = false;
        needsRedraw = true;
        forceRedraw = true;
    }

    static void enterState2(int state) {
        needsRedraw = true;
        forceRedraw = true;
        if (scriptActive) GameLogic.runScriptLoop();
        if (state == 0) {
            GameLogic.clearGameState();
            releaseSelectedObject();
            GameObject.resetAll();
            loadLevel(levelData);
            GameLogic.sortSprites(0);
            resetLevel();
            levelRestarts = 0;
        } else if (state == 1) {
            int limit = objectCount;
            // drop everything spawned after the player, keeping the persistent object
            while (objects[limit - 1] != GameObject.player) {
                try {
                    // The persistent object is stepped over without being detached, so it stays in
                    // the array.
                    if (objects[limit - 1] == GameObject.persistent) {
                        limit--;
                        continue;
                    }
                    detachObject(objects[limit - 1]);
                    limit--;
                    continue;
                } catch (Exception e) {}
                break;
            }
            selectedObject = null;
            GameObject.area = null;
            restoreWorld();
        }
        GameLogic.updateWorld();
        ActorController.update();
        GameLogic.updateCamera(true);
        GameLogic.stopSound(0);
        playEffect(0);
    }

    private static void restoreWorld() {
        // Restoring only applies to the level the checkpoint was taken in.
        if (savedLevel !=
            currentLevel) return;
        if (GameObject.player !=
            null &&
            savedPlayer !=
            null) {
            SpriteBehaviors.loadState(GameObject.player,
                                              savedPlayer);
            // 20000 is the full value; the fuel gauge below is drawn only beneath it.
            GameObject.player.stats[20] =
                    20000;
            GameObject.player.action = 0;
            GameObject.player.actionTimer = 0;
            GameObject.player.setAnimation(0,
                                                              0);
            GameObject.player.history =
                    new byte[3][8];
        }
        if (GameObject.activeRecord != -1) levelObjects[GameObject.activeRecord][8] = 0;

        for (int i = 0; i < 360; i++) {
            if (levelObjects[i] ==
                null)
                continue;
            short[] entry = levelObjects[i];
            // Clears flag 4 only on records that were not yet consumed when the checkpoint was
            // taken.
            if ((entry[0] & 4) !=
                0 &&
                objectDone[i] ==
                0)
                entry[0] &= ~4;
        }
        for (int i = 0; i < 10; i++) {
            if (spawnRecords[i] == null) continue;
            short[] entry = spawnRecords[i];
            entry[0] = 0;
        }
        restoreSnapshot();
    }

    public static void saveSettings() {
        try {
            // ten option bytes, then 8 ranks and 40 record values as little-endian ints
            byte[] data = new byte[203];
            RecordStore store =
                RecordStore.openRecordStore("sn", true);
            int pos = 0;
            data[pos++] = (byte)(musicEnabled ? 1 : 0);
            data[pos++] = (byte)(vibrationEnabled ? 1 : 0);
            data[pos++] = (byte)(soundEnabled ? 1 : 0);
            data[pos++] = (byte)volumeLevel;
            data[pos++] = (byte)languageIndex;
            data[pos++] = (byte)0;
            data[pos++] = (byte)(gameStarted ? 1 : 0);
            data[pos++] = (byte)currentLevel;
            data[pos++] = (byte)unlockedLevels;
            data[pos++] = (byte)controlScheme;
            for (int i = 0; i < 8; i++) {
                data[pos++] = (byte)(bestRanks[i] & 255);
                data[pos++] = (byte)((bestRanks[i] & 65280) >>
                                     8);
                data[pos++] = (byte)((bestRanks[i] & 16711680) >>
                                     16);
                data[pos++] = (byte)((bestRanks[i] & -16777216) >>
                                     24);
            }
            for (int i = 0; i < 40; i++) {
                data[pos++] = (byte)(rankValues[i] & 255);
                data[pos++] = (byte)((rankValues[i] & 65280) >>
                                     8);
                data[pos++] = (byte)((rankValues[i] & 16711680) >>
                                     16);
                data[pos++] = (byte)((rankValues[i] & -16777216) >>
                                     24);
            }
            data[pos] = (byte)lastWorld;
            // setRecord only replaces an existing record 1. If the store has no such record, the
            // exception is swallowed and nothing is written.
            store.setRecord(1, data, 0, 203);
            return;
        } catch (Exception e) { return; }
    }

    private static void captureSnapshot() {
        // The index layout must match restoreSnapshot: 5 and 7 hold the x limits, 6 and 8 the y
        // limits.
        snapshot = null;
        snapshot = new int[9];
        snapshot[0] = savedX;
        snapshot[1] = cameraX;
        snapshot[2] = cameraY;
        snapshot[3] = cameraTargetX;
        snapshot[4] = cameraTargetY;
        snapshot[6] = cameraMinY;
        snapshot[8] = cameraMaxY;
        snapshot[5] = cameraMinX;
        snapshot[7] = cameraMaxX;
    }

    private static void linkEntries() {
        // replace each entry's next-id with the index of the entry that has that id
        for (int i = 0; i < pendingCount; i++) {
            if (pendingEntries[i][5] == -1) continue;
            int next = -1;
            for (int j = 0; j < pendingCount; j++) {
                if (pendingEntries[j][0] ==
                    pendingEntries[i][5]) {
                    next = j;
                    break;
                }
            }
            pendingEntries[i][5] = next;
        }
    }

    static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    static void startTransition(int mode, int difficulty) {
        dialogSource = mode;
        dialogTextId = difficulty;
        dialogOpen = true;
        dialogClosing = false;
        if (dialogSource < 3 && speakers[dialogSource] != null) {
            dialogX = (speakers[dialogSource].posX >> 8) -
                              (GameData.getScrollX(1) - viewX);
            dialogY = (speakers[dialogSource].posY >> 8) -
                              (GameData.getScrollY(1) - topBarHeight) - 7;
            if (dialogX > 88) dialogX -= 48;
        } else if (dialogSource == 3) {
            if (dialogIcon == null) {
                dialogIcon = SpriteBehaviors.spawn(68, 41, GameObject.player.posX >> 8,
                                             (
                                              GameObject.player.posY >> 8) - 20,
                                             (short[])null);
                // 512 is 2 pixels per tick in 8.8 fixed point, moving up and to the right. The
                // panel waits until dialogTicks reaches 16.
                dialogIcon.velocityX = 512;
                dialogIcon.velocityY = -512;
                dialogIcon.layer = GameObject.player.layer;
                // -1073741824 sets bits 30 and 31, so the icon always counts as both collidable
                // and interactive.
                dialogIcon.flags |= -1073741824;
                dialogIcon.setAnimation(1, 6);
                dialogTicks = 0;
            } else
                dialogTicks = 16;
            // Converts world coordinates in 8.8 fixed point to screen pixels relative to the view.
            // Positions right of 88 shift 48 left so the starting 48-wide panel stays on screen.
            dialogX = (dialogIcon.posX >> 8) -
                              (GameData.getScrollX(1) - viewX);
            dialogY = (dialogIcon.posY >> 8) -
                              (GameData.getScrollY(1) - topBarHeight) - 7;
            if (dialogX > 88) dialogX -= 48;
        }
        // The panel covers a seventh of the distance toward (0, 0) on each step.
        dialogStepX = (0 -
                        dialogX) / 7;
        dialogStepY = (0 -
                        dialogY) / 7;
        dialogWidth = 48;
        dialogHeight = 7;
        dialogTexts = GameCanvas.getDifficultyText(dialogTextId);
        dialogIndex = 0;
        dialogTextCount = dialogTexts.length;
    }

};

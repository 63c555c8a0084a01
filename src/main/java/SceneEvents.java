/**
 * Screen handlers. Each one is called with 0 when the screen is entered,
 * 1 on update, 2 on paint and 3 when the screen is left.
 */
public final class SceneEvents extends GameCanvas {
    /**
     * Stage 0 sets up two sprite slots, the resource paths and the default flags. Stage 1 asks for
     * state 2.
     */
    public static void initGame(GameCanvas canvas, int stage) throws Exception {
        if (stage == 0) {
            Sprite.allocate(2);
            Sprite.configure(0, 40);
            Sprite.configure(1, 50);
            GameCanvas.loadResources("/1", 0, 1);
            GameCanvas.setResourcePath("/1");
            GameCanvas.closeResource();
            GameCanvas.setCharset("UTF-8");
            GameCanvas.spriteCache = new Sprite[64];
            // fonts[0] stays null here; the splash text page waits until it is filled.
            GameCanvas.fonts = new Sprite[1];
            GameUi.setSoundEnabled(false);
            canvas.bootStep = 0;
            GameCanvas.splashSkipped = false;
            GameCanvas.atan2Angle(5, 5);
        }

        if (stage == 1) {
            GameUi.setPendingState(2);
        }
    }

    /**
     * Splash screen: loads one resource step per update while showing two images and a text page
     * by elapsed time. Any exception ends only the current call.
     */
    public static void showSplash(GameCanvas canvas, int flag) throws Exception {
        try {
            if (flag == 0) {
                canvas.loadStep = 0;
            }

            if (flag == 1) {
                // resources are loaded one step per frame
                switch (canvas.loadStep) {
                    case 0:
                        GameCanvas.setResourcePath("/5");
                        GameCanvas.splashImages = GameCanvas.loadSprite(0, 1, true, true);
                        GameCanvas.closeResource();
                        GameCanvas.needsRedraw = true;
                        GameCanvas.loadResources("/1", 0, 1);
                        GameCanvas.loadSaveData();
                        GameCanvas.musicOn = false;
                        break;
                    case 1:
                        // Case 1 opens "/5" and leaves it open. Case 2 loads from the same source
                        // and only then closes it, so these two steps must keep this order.
                        GameCanvas.setResourcePath("/5");
                        // These null checks keep images from an earlier pass, so they are not
                        // loaded twice.
                        if (GameCanvas.uiImages == null) {
                            GameCanvas.uiImages = GameCanvas.loadSprite(3, 3, true, true);
                        }
                        break;
                    case 2:
                        if (GameCanvas.extraImages == null) {
                            GameCanvas.extraImages = GameCanvas.loadSprite(2, 1, true, true);
                        }
                        GameCanvas.closeResource();
                        break;
                    case 3:
                        GameCanvas.loadSoundEngine();
                        break;
                }
                // The increment comes after the switch, so a step that throws skips it and runs
                // again on the next update. Past step 3 the switch matches nothing and the counter
                // just keeps growing.
                canvas.loadStep++;
                // Leaving needs all three: more than 8000 ms elapsed, no state change already
                // pending, and the four load steps 0 to 3 done. A slow load keeps the splash up
                // until it ends.
                if (GameCanvas.elapsedTime > 8000 && !GameUi.checkPendingState() && canvas.loadStep >= 4) {
                    GameCanvas.nextState = 3;
                    GameCanvas.loadTarget = 0;
                    GameUi.setPendingState(4);
                }
            }

            if (flag == 2) {
                // The splash runs by elapsedTime: frame 0 on white until 2000 ms, frame 1 until
                // 4000 ms, then the text lines on black until 6000 ms, but only once fonts[0]
                // exists.
                if (GameCanvas.elapsedTime < 2000) {
                    GameCanvas.setColor(-1);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    // The frame is centred by halving the free space: a 100 px frame on a 176 px
                    // screen starts at x 38.
                    GameCanvas.splashImages.drawFrame(GameCanvas.graphics, 0, (GameCanvas.screenWidth() - GameCanvas.splashImages.getFrameWidth(0)) >> 1, (GameCanvas.screenHeight() - GameCanvas.splashImages.getFrameHeight(0)) >> 1, 0);
                } else if (GameCanvas.elapsedTime < 4000) {
                    GameCanvas.setColor(-1);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    GameCanvas.splashImages.drawFrame(GameCanvas.graphics, 1, (GameCanvas.screenWidth() - GameCanvas.splashImages.getFrameWidth(1)) >> 1, (GameCanvas.screenHeight() - GameCanvas.splashImages.getFrameHeight(1)) >> 1, 0);
                } else if (GameCanvas.elapsedTime < 6000 && GameCanvas.fonts[0] != null) {
                    GameCanvas.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    int top = 0;
                    int lineHeight = GameCanvas.fonts[0].getLineHeight();
                    for (int line = 0; line < GameCanvas.splashLines.length; line++) {
                        GameCanvas.fonts[0].setPalette(5);
                        // Lines start at y 40 and step by lineHeight + 8; with lineHeight 12 they
                        // sit at 40, 60 and 80.
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.splashLines[line], GameCanvas.screenWidth() >> 1, 40 + line * (lineHeight + 8), 17);
                    }
                }
                GameCanvas.needsRedraw = false;
            }

            if (flag == 3) {
                GameCanvas.splashImages = null;
                GameCanvas.splashLines = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loading scene: entry applies loadTarget and, in loadingMode 1, clears the cache. Update
     * advances the level pack. Paint draws the progress of position against positionMax.
     */
    public static void playGameScene(GameCanvas canvas, int stage) throws Exception {
        if (stage == 0) {
            GameCanvas.firstFrame = true;
            GameLogic.setMessages(-1, -1, false);
            GameUi.setState(GameCanvas.loadTarget);
            GameLogic.stopSound(0);
            if (GameCanvas.loadingMode == 1) {
                GameLogic.clearCache();
            }
        }

        if (stage == 3) {
            // Leaving sets loadTarget to 5.
            GameCanvas.loadTarget = 5;
        }

        if (stage == 1) {
            Object obj = null;
            Object tmp = null;
            Object ref = null;
            Object item = null;
            Object entry = null;
            canvas.updateLevelPack();
            if (GameCanvas.pollWhileLoading) {
                GameUi.checkPendingState();
            }
        }

        if (stage == 2 && GameCanvas.showLoadingBar) {
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            // && binds tighter than ||, so this reads (drawLoadingBackground && firstFrame) ||
            // fullRepaint.
            if (GameCanvas.drawLoadingBackground && GameCanvas.firstFrame || GameCanvas.fullRepaint) {
                GameUi.drawTitle();
            }
            if (GameCanvas.showLoadingBar) {
                // The fill is position scaled to the 134 px frame and clamped to it. Position 30
                // of positionMax 60 gives 67.
                int i = (134 * GameCanvas.position) / GameCanvas.positionMax;
                if (i > 134) {
                    i = 134;
                }

                if (GameCanvas.uiImages == null) {
                    GameCanvas.setColor(0xffffff);
                    GameCanvas.drawRect(21, 192, 134, 16);
                    GameCanvas.setColor(0x900000);
                    // The fill stays one pixel inside the border on each side, hence i - 2 wide
                    // and 14 high.
                    GameCanvas.fillRect(22, 193, i - 2, 14);
                } else {
                    // This artwork and text 197 appear only for loadTarget 1, the value
                    // showStageSelect sets before moving on.
                    if (GameCanvas.loadTarget == 1 && (GameCanvas.firstFrame || GameCanvas.fullRepaint) && GameCanvas.loadingMode != 0) {
                        GameLogic.maskFlags(11857407);
                        GameLogic.clipRegion(0, 18, GameCanvas.screenWidth(), 165);
                        GameCanvas.uiImages.paint(GameCanvas.graphics, 2, 0, GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) - 40 - 0, 0, 0, 0);
                        GameCanvas.uiImages.paint(GameCanvas.graphics, 3, 0, GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) - 10, 0, 0, 0);
                        GameCanvas.fonts[0].setPalette(4);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(197), GameCanvas.screenWidth() >> 1, 25, 3);
                    }
                    if (GameCanvas.loadingMode != 0) {
                        if (GameCanvas.loadTarget == 1) {
                            GameCanvas.setColor(238075);
                        } else {
                            GameCanvas.setColor(0);
                        }
                        GameCanvas.fillRect(118, 172, 15, 8);
                        GameCanvas.fonts[0].setPalette(1);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(61), (GameCanvas.screenWidth() >> 1) - 10 - 0, 176, 3);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, (new StringBuffer()).append("").append(GameCanvas.position * (100 / GameCanvas.positionMax)).toString(), (GameCanvas.screenWidth() >> 1) + 40, 176, 3);
                    }
                    if (GameCanvas.loadingMode == 1 && (GameCanvas.firstFrame || GameCanvas.fullRepaint) && GameCanvas.loadingMode != 0) {
                        canvas.updateLevelSelect();
                    }
                    // Frame 13 is drawn on the first frame or a full repaint. firstFrame is
                    // cleared only here, after the other first-frame draws above, so all of them
                    // happen on the same paint.
                    if (GameCanvas.firstFrame || GameCanvas.fullRepaint) {
                        GameCanvas.uiImages.paint(GameCanvas.graphics, 13, 0, GameCanvas.screenWidth() >> 1, 192, 0, 0, 0);
                        GameCanvas.firstFrame = false;
                    }
                    // Clipping to width i shows only the filled part of frame 14. The full-screen
                    // clip is restored right after so later draws are not cut.
                    GameCanvas.setClip(21, 184, i, 16);
                    GameCanvas.uiImages.paint(GameCanvas.graphics, 14, 0, GameCanvas.screenWidth() >> 1, 192, 0, 0, 0);
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                }
            }
        }
    }

    /**
     * Flag 0 sets resultMode 0 and loadTarget 5. Update then polls for a skip through flag 1 << 16
     * or a full repaint.
     */
    public static void updateSplashTimer(GameCanvas canvas, int flag) throws Exception {
        try {
            if (flag == 0) {
                GameCanvas.resultMode = 0;
                GameLogic.setMessages(-2, -1, false);
                GameLogic.stopSound(0);
                GameUi.playEffect(0);
                GameCanvas.loadTarget = 5;
            }
            if (flag == 1) {
                // The status icon updates on even frames only.
                if (GameCanvas.frameCounter % 2 == 0) {
                    GameCanvas.updateStatusIcon();
                }
                canvas.updateTick();
                // && binds tighter than ||, so flag 1 << 16 always skips, while a full repaint
                // skips only while splashSkipped is false. The pause menu clears it on the way
                // out.
                if (GameUi.testFlag(1 << 16, false) || GameCanvas.fullRepaint && !GameCanvas.splashSkipped) {
                    GameCanvas.splashSkipped = true;
                    GameUi.clearAllFlags();
                    GameUi.setPendingState(11);
                }
            }
            if (flag == 2) {
                GameLogic.update();
                System.currentTimeMillis();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Title screen: dialog 51 decides whether sound starts on.
     */
    public static void showTitleMenu(GameCanvas canvas, int flag) throws Exception {
        if (flag == 0) {
            GameLogic.setMessages(-1, -1, false);
            GameCanvas.enterScreen(51, 1, false);
            GameCanvas.dialogVisible = true;
            GameCanvas.timerStep = 1;
            GameCanvas.timerValue = 0L;
        }

        if (flag == 1) {
            if (GameCanvas.dialogAnswered) {
                GameCanvas.dialogAnswered = false;
                if (GameCanvas.dialogId == 51) {
                    if (GameCanvas.dialogChoice == 1) {
                        // Either answer sets volume and effects to level 2 and saves the settings.
                        GameUi.setSoundEnabled(true);
                        GameCanvas.volumeLevel = 2;
                        GameCanvas.effectsLevel = 2;
                        GameLogic.playSound(0, 0, true);
                        GameUi.saveSettings();
                    } else {
                        GameUi.setSoundEnabled(false);
                        GameUi.saveSettings();
                        GameCanvas.volumeLevel = 2;
                        GameCanvas.effectsLevel = 2;
                    }
                }
            }
            // Flag 16416 moves on to state 6.
            if (GameUi.testFlag(16416, false)) {
                GameUi.setPendingState(6);
            }
        }

        if (flag == 2) {
            if (GameCanvas.titleImage != null && !GameCanvas.dialogVisible) {
                GameCanvas.titleImage.paint(GameCanvas.graphics, 0, 0, 88, 110, 0, 0, 0);
            } else {
                GameCanvas.titleImage.paint(GameCanvas.graphics, 1, 0, 88, 110, 0, 0, 0);
            }
            // Bit 9 of the clock flips every 512 ms, so the prompt blinks: 512 ms shown, then 512
            // ms hidden.
            if (!GameCanvas.dialogVisible && (System.currentTimeMillis() & 512L) != 0L) {
                canvas.drawCenteredText(0, 0, GameUi.getTextUpper(63), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 18, 3);
            }
        }
    }

    /**
     * Main menu: the rows come from mainMenuItems, minus the entries removed below.
     */
    public static void showMainMenu(GameCanvas canvas, int flag) throws Exception {
        // Spacing is set on every call, whatever the stage.
        GameCanvas.fonts[0].setSpacing(3);

        if (flag == 0) {
            if (GameCanvas.resumeMusic == 1) {
                GameLogic.playSound(0, 0, false);
                GameCanvas.resumeMusic = 0;
            }
            GameCanvas.findSegment(0, GameCanvas.mainMenuItems, 5);

            if (!GameUi.hasSelection()) {
                // Entry 91 is dropped when there is no selection, and entry 152 unless bit 0 of
                // unlockFlags is set, so the matches below never see them.
                GameUi.removeEntry(91, true);
            }
            if ((GameCanvas.unlockFlags & 0x1) == 0) {
                GameUi.removeEntry(152, true);
            }
            GameLogic.setMessages(-1, 39, false);
            GameCanvas.replaying = false;
            GameCanvas.timerStep = 1;
            GameCanvas.timerValue = 0L;
            GameCanvas.needsRedraw = true;
            GameUi.loadResources();
            GameCanvas.menuActive = true;
        }

        if (flag == 3) {
            // The highlighted row is kept in savedValues[0]; the pause menu keeps its own in
            // savedValues[5].
            GameCanvas.savedValues[0] = GameCanvas.menuIndex;
            GameCanvas.menuActive = false;
        }

        if (flag == 1) {
            // isToggled(5) opens everything: level 7 and all seven unlock bits, since 127 is
            // 0b1111111.
            if (GameUi.isToggled(5)) {
                GameCanvas.currentLevel = 7;
                GameCanvas.highestLevel = 7;
                GameCanvas.unlockFlags = 127;
            }
            if (GameCanvas.dialogAnswered) {
                GameCanvas.dialogAnswered = false;
                GameCanvas.timerValue = 0L;
                GameCanvas.timerStep = 1;
                if (GameCanvas.dialogId == 64 && GameCanvas.dialogChoice == 1) {
                    GameCanvas.stopLoop();
                    return;
                }
                if (GameCanvas.dialogId == 87 && GameCanvas.dialogChoice == 1) {
                    GameCanvas.resetSaveData();
                    GameCanvas.currentLevel = 0;
                    GameUi.saveSettings();
                    GameUi.setPendingState(24);
                    return;
                }
            } else {
                GameCanvas.handleMenuInput();
                if (GameUi.testFlag(49184, false)) {
                    // The mask keeps the low 28 bits of an entry, so whatever sits in the top four
                    // bits does not affect which item matches.
                    if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 69) {
                        // When hasSelection is true, dialog 87 asks first. Its yes answer resets
                        // the save and goes to state 24 at level 0, the same place the direct
                        // branch goes.
                        if (GameUi.hasSelection()) {
                            GameCanvas.transition = 2;
                            GameCanvas.enterScreen(87, 0, true);
                        } else {
                            GameCanvas.transition = 4;
                            GameCanvas.nextState = 24;
                            GameCanvas.currentLevel = 0;
                            GameCanvas.highestLevel = 0;
                        }
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 72) {
                        GameCanvas.transition = 4;
                        GameCanvas.nextState = 7;
                        GameCanvas.returnState = 6;
                        GameCanvas.savedValues[2] = 0;
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 73) {
                        GameCanvas.transition = 4;
                        GameCanvas.nextState = 15;
                        GameCanvas.returnState = 6;
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 75) {
                        GameCanvas.transition = 4;
                        GameCanvas.nextState = 14;
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 91) {
                        GameCanvas.transition = 4;
                        GameCanvas.nextState = 10;
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 77) {
                        GameCanvas.transition = 2;
                        GameCanvas.enterScreen(64, 0, true);
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 152) {
                        GameCanvas.transition = 4;
                        GameCanvas.nextState = 21;
                    }
                }
            }
            GameUi.updateTimer(true);
        }

        if (flag == 2) {
            // Update clears dialogAnswered before acting on it, so this check fires only when a
            // paint falls between the answer and the next update.
            if (GameCanvas.dialogAnswered && GameCanvas.dialogId == 64 && GameCanvas.dialogChoice == 1) {
                GameCanvas.stopLoop();
                return;
            }
            if (GameCanvas.needsRedraw || GameCanvas.fullRepaint) {
                GameUi.drawTitle();
                if (!GameCanvas.dialogVisible) {
                    GameCanvas.uiImages.paint(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth() >> 1, 0, 0, 0, 0);
                    GameCanvas.fonts[0].setPalette(0);
                    GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(68), GameCanvas.screenWidth() >> 1, 8, 3);
                    GameUi.drawList(GameCanvas.graphics, 114);
                    GameCanvas.uiImages.paint(GameCanvas.graphics, 1, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight(), 0, 0, 0);
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                }
                GameCanvas.needsRedraw = false;
            }
        }
    }

    /**
     * Options: row 0 toggles music and row 1 opens the save reset dialog 87.
     */
    public static void showOptionsMenu(GameCanvas canvas, int flag) throws Exception {
        int i;
        if (flag == 0) {
            GameCanvas.optionIndex = 0;
            GameLogic.setMessages(41, 39, false);
            GameCanvas.needsRedraw = true;
        }

        // Settings are written on every leave, so changes made here are kept without a separate
        // save step.
        if (flag == 3) {
            GameUi.saveSettings();
        }

        if (flag == 1) {
            // i is the last option index. It is 1 normally and 0 when returning to state 11 or
            // without a selection, which hides option 1, the reset through dialog 87.
            i = 1;
            if (GameCanvas.returnState == 11 || !GameUi.hasSelection()) {
                i = 0;
            }
            if (GameCanvas.dialogAnswered) {
                GameCanvas.dialogAnswered = false;
                GameCanvas.timerValue = 0L;
                GameCanvas.timerStep = 1;
                if (GameCanvas.dialogId == 87 && GameCanvas.dialogChoice == 1) {
                    GameCanvas.resetSaveData();
                    GameUi.saveSettings();
                    GameCanvas.savedValues[0] = 1;
                    GameCanvas.setMessage(GameUi.getTextUpper(88));
                    GameCanvas.dialogVisible = true;
                }
            } else {
                if (GameUi.testFlag(1028, false)) {
                    // Moving past either end wraps: up from 0 goes to i, and down past i goes to
                    // 0.
                    GameCanvas.optionIndex--;
                    if (GameCanvas.optionIndex < 0) {
                        GameCanvas.optionIndex = i;
                    }
                    GameCanvas.needsRedraw = true;
                }
                if (GameUi.testFlag(2304, false)) {
                    GameCanvas.optionIndex++;
                    if (GameCanvas.optionIndex > i) {
                        GameCanvas.optionIndex = 0;
                    }
                    GameCanvas.needsRedraw = true;
                }
                if (GameUi.testFlag(1 << 16, false)) {
                    GameCanvas.transition = 4;
                    GameCanvas.nextState = GameCanvas.returnState;
                    // Returning to state 6 starts sound 0 only when it is not already loaded.
                    if (GameCanvas.nextState == 6 && !GameCanvas.isSoundLoaded(0)) {
                        GameLogic.playSound(0, 0, true);
                    }
                }

                switch (GameCanvas.optionIndex) {
                    case 0:
                        if (GameUi.testFlag(8256, false) || GameUi.testFlag(4112, false) || GameUi.testFlag(49184, false)) {
                            // Any of the three flag sets toggles music, and resumeMusic records
                            // the new choice as 1 for on or 0 for off.
                            GameCanvas.musicOn = !GameCanvas.musicOn;
                            GameCanvas.needsRedraw = true;
                            if (GameCanvas.musicOn) {
                                GameLogic.playSound(1, 1, false);
                                GameCanvas.resumeMusic = 1;
                            } else {
                                GameData.stopAllSounds();
                                GameCanvas.resumeMusic = 0;
                            }
                        }
                        break;
                    case 1:
                        if (GameUi.testFlag(49184, false)) {
                            GameCanvas.transition = 2;
                            GameCanvas.enterScreen(87, 0, true);
                            GameCanvas.needsRedraw = true;
                        }
                        break;
                }
                GameUi.updateTimer(true);
            }
        }
        if (flag == 2 && (GameCanvas.needsRedraw || GameCanvas.fullRepaint)) {
            GameUi.drawTitle();
            if (!GameCanvas.dialogVisible) {
                GameLogic.drawMenu();
                GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            }
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * Pause menu, built from pauseMenuItems.
     */
    public static void showHelpMenu(GameCanvas canvas, int state) throws Exception {
        if (state == 0) {
            GameCanvas.findSegment(5, GameCanvas.pauseMenuItems, 5);
            // Entry 2 is the music row: 0xe0 (224) while music is on and 0xdf (223) while it is
            // off. Both ids are matched below.
            if (GameCanvas.musicOn)
                GameCanvas.menuEntries[2] = 0xe0;
            GameLogic.setMessages(41, 39, false);
            GameData.stopAllSounds();
            GameCanvas.timerStep = 1;
            GameCanvas.timerValue = 0L;
            GameCanvas.needsRedraw = true;
            GameCanvas.menuActive = true;
        }

        if (state == 3) {
            // When leaving for state 13 or 4 the row resets to 0, and that 0 is what gets stored
            // in savedValues[5].
            if (GameCanvas.previousState == 13 || GameCanvas.previousState == 4) {
                GameCanvas.menuIndex = 0;
                GameCanvas.splashSkipped = false;
                GameCanvas.menuActive = false;
            }
            GameCanvas.savedValues[5] = GameCanvas.menuIndex;
        }

        if (state == 1) {
            if (GameCanvas.dialogAnswered) {
                GameCanvas.dialogAnswered = false;
                GameCanvas.timerValue = 0L;
                GameCanvas.timerStep = 1;
                if (GameCanvas.dialogId == 94 && GameCanvas.dialogChoice == 1) {
                    GameCanvas.loadTarget = 2;
                    GameCanvas.nextState = 6;
                    GameCanvas.resumeMusic = 1;
                    GameUi.setPendingState(4);
                    return;
                }
                // Dialogs 93 and 95 share one yes path: the saved game and its time are dropped
                // before state 13.
                if ((GameCanvas.dialogId == 93 || GameCanvas.dialogId == 95) && GameCanvas.dialogChoice == 1) {
                    GameCanvas.savedGame = null;
                    GameCanvas.savedTime = 0L;
                    GameUi.enterState(0);
                    GameUi.setPendingState(13);
                    return;
                }
                if (GameCanvas.dialogId == 64 && GameCanvas.dialogChoice == 1) {
                    GameCanvas.stopLoop();
                    return;
                }
            } else {
                GameCanvas.handleMenuInput();
                if (GameUi.testFlag(49184, false)) {
                    if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 92) {
                        GameUi.clearAllFlags();
                        GameCanvas.quitRequested = true;
                        GameCanvas.returnToMenu = true;
                        GameUi.setPendingState(13);
                        return;
                    }
                    if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 93) {
                        GameCanvas.transition = 2;
                        GameCanvas.enterScreen(95, 0, true);
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 224 || (GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 223) {
                        GameCanvas.needsRedraw = true;
                        GameCanvas.musicOn = !GameCanvas.musicOn;
                        if (GameCanvas.musicOn) {
                            GameCanvas.menuEntries[2] = 0xe0;
                            GameLogic.playSound(1, 1, false);
                        } else {
                            GameData.stopAllSounds();
                            GameCanvas.menuEntries[2] = 0xdf;
                        }
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 73) {
                        GameCanvas.transition = 4;
                        GameCanvas.nextState = 15;
                        GameCanvas.returnState = 11;
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 68) {
                        GameCanvas.transition = 2;
                        GameCanvas.enterScreen(94, 0, true);
                    } else if ((GameCanvas.menuEntries[GameCanvas.menuIndex] & 0xfffffff) == 77) {
                        GameCanvas.transition = 2;
                        GameCanvas.enterScreen(64, 0, true);
                    }
                } else if (GameUi.testFlag(1 << 16, false)) {
                    GameCanvas.quitRequested = true;
                    GameCanvas.returnToMenu = true;
                    GameUi.setPendingState(13);
                    return;
                }
                GameUi.updateTimer(true);
            }
        }
        if (state == 2) {
            if (GameCanvas.dialogAnswered) {
                if (GameCanvas.dialogId == 64 && GameCanvas.dialogChoice == 1) {
                    GameCanvas.stopLoop();
                    return;
                }
                // While a yes to dialog 64 or 95 is still unhandled, this paint draws nothing.
                if (GameCanvas.dialogId == 95 && GameCanvas.dialogChoice == 1) {
                    return;
                }
            }
            if (GameCanvas.needsRedraw || GameCanvas.fullRepaint || GameCanvas.overlayDirty) {
                if (GameCanvas.needsRedraw) {
                    // GameLogic.update runs only for needsRedraw, not when fullRepaint or
                    // overlayDirty alone brought the paint here.
                    GameLogic.update();
                }
                GameLogic.setMessages(41, 39, false);
                if (!GameCanvas.dialogVisible) {
                    GameCanvas.graphics.setColor(11857407);
                    // The panel is inset 20 px left and right, starts at y 25 and ends 26 px above
                    // the bottom. On a 208 px screen it spans y 25 to 182.
                    GameCanvas.fillRect(20, 25, GameCanvas.screenWidth() - 40, GameCanvas.screenHeight() - 51);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), 16);
                    GameCanvas.fillRect(0, GameCanvas.screenHeight() - 16, GameCanvas.screenWidth(), 16);
                    GameCanvas.uiImages.paint(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth() >> 1, 0, 0, 0, 0);
                    GameCanvas.fonts[0].setPalette(0);
                    GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(89), GameCanvas.screenWidth() >> 1, 8, 3);
                    GameUi.drawList(GameCanvas.graphics, 114);
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                } else {
                    // With a dialog showing, only the top bar is repainted.
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), 16);
                }
                GameCanvas.needsRedraw = false;
                GameCanvas.overlayDirty = false;
            }
        }
    }

    /**
     * About screen: scrolls the split text inside a band 28 px from the top and bottom.
     */
    public static void showAboutScreen(GameCanvas canvas, int state) throws Exception {
        int word = 0;
        // speed is the scroll step per update: 2 px, 4 with flag 2304, or -2 with flag 1028, which
        // moves the text back down.
        int speed = 2;

        if (state == 0) {
            GameCanvas.text = GameUi.getTextUpper(136);
            // The version comes from the MIDlet-Version application property.
            GameCanvas.text = GameCanvas.joinText(GameCanvas.text, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
            GameCanvas.textLines = GameCanvas.splitLines(GameCanvas.text);
            GameCanvas.noticeEnabled = false;
            if (GameCanvas.noticeEnabled) {
                GameLogic.setMessages(-1, 43, false);
            } else {
                GameLogic.setMessages(41, -1, false);
            }
            GameCanvas.fonts[0].measure(GameCanvas.text);
            GameCanvas.textHeight = Sprite.getMeasuredHeight();
            GameCanvas.fonts[0].setSpacing(3);
            // The text starts at the lower edge of the window that runs from y 28 to screenHeight
            // - 28.
            GameCanvas.position = GameCanvas.screenHeight() - 28;
            GameCanvas.needsRedraw = true;
            canvas.showingNotice = false;
        }

        if (state == 1) {
            if (GameUi.testFlag(65536, false) && !GameCanvas.noticeEnabled) {
                GameCanvas.transition = 4;
                GameCanvas.nextState = 6;
                if (!GameCanvas.isSoundLoaded(0)) {
                    GameLogic.playSound(0, 0, true);
                }
                GameUi.setPendingState(6);
                // The paint step skips the lines while textLines is null.
                GameCanvas.textLines = null;
            } else if (GameUi.testFlag(2304, true)) {
                speed = 4;
            } else if (GameUi.testFlag(1028, true)) {
                speed = -2;
            } else if (GameCanvas.noticeEnabled && GameUi.testFlag(32768, false)) {
                canvas.showingNotice = true;
            }

            // scroll the text upwards and restart from the bottom once it has passed
            if (GameCanvas.position + GameCanvas.textHeight + 400 > 28) {
                // The wrap waits until position + textHeight + 400 <= 28, which leaves a 400 px
                // gap after the last line. With textHeight 300 that happens at position -672.
                GameCanvas.position -= speed;
            } else {
                GameCanvas.position = GameCanvas.screenHeight() - 28;
            }
            GameUi.updateTimer(true);
        }

        if (state == 2) {
            if (GameCanvas.needsRedraw || GameCanvas.fullRepaint) {
                GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            }
            if (canvas.showingNotice) {
                GameCanvas.setClip(0, 28, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 56);
                GameCanvas.fillRect(0, 28, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 56);

                GameCanvas.text = GameUi.getTextUpper(225);
                GameCanvas.text = GameCanvas.fonts[0].wrap(GameCanvas.text, GameCanvas.screenWidth() - 60);
                GameCanvas.fonts[0].measure(GameCanvas.text);
                GameCanvas.textHeight = Sprite.getMeasuredHeight();
                GameCanvas.fonts[0].setPalette(0);

                // The two texts sit on either side of the centre, each offset by its own measured
                // height. On a 208 px screen with height 40 they land at y 79 and 129.
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.text, GameCanvas.screenWidth() >> 1, ((GameCanvas.screenHeight() - GameCanvas.textHeight) >> 1) - 5, 3);

                GameCanvas.text = GameUi.getTextUpper(226);
                GameCanvas.text = GameCanvas.fonts[0].wrap(GameCanvas.text, GameCanvas.screenWidth() - 60);
                GameCanvas.fonts[0].measure(GameCanvas.text);
                GameCanvas.textHeight = Sprite.getMeasuredHeight();
                GameCanvas.fonts[0].setPalette(0);

                GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.text, GameCanvas.screenWidth() >> 1, ((GameCanvas.screenHeight() + GameCanvas.textHeight) >> 1) + 5, 3);
                GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                // This return leaves needsRedraw set, so the full clear at the top repeats on
                // every paint while the notice shows.
                return;
            } else if (GameCanvas.needsRedraw || GameCanvas.fullRepaint) {
                GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(75), GameCanvas.screenWidth() >> 1, 8, 3);
            }
            GameCanvas.setClip(0, 28, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 56);
            GameCanvas.fillRect(0, 28, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 56);
            int lineGap = GameCanvas.fonts[0].getLineGap();
            int lineHeight = GameCanvas.fonts[0].getLineHeight();

            if (GameCanvas.textLines != null) {
                for (int line = 0; line < GameCanvas.textLines.length; line++) {
                    // Only lines whose y lies inside the 28 px inset window are drawn. Lines step
                    // by lineHeight + lineGap, so with 12 and 2, line 3 sits at position + 42.
                    if (GameCanvas.position + line * (lineHeight + lineGap) <= GameCanvas.screenHeight() - 28 && GameCanvas.position + line * (lineHeight + lineGap) >= 28) {
                        GameCanvas.fonts[0].setPalette(0);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.textLines[line], GameCanvas.screenWidth() >> 1, GameCanvas.position + line * (lineHeight + lineGap), 17);
                    }
                }
            }
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            GameCanvas.needsRedraw = false;
        }
    }

    public static void showHelpPages(int flag) throws Exception {
        if (flag == 0) {
            GameCanvas.helpPage = 0;
            GameCanvas.helpSection = 0;
            GameLogic.setMessages(41, 43, false);
            GameCanvas.needsRedraw = true;
        }

        if (flag == 1) {
            if (GameUi.testFlag(65536, false)) {
                GameUi.setPendingState(GameCanvas.returnState);
            }
            if (GameUi.testFlag(4112, false)) {
                GameCanvas.helpPage--;
                if (GameCanvas.helpPage < 0) {
                    // There are four pages, 0 to 3, wrapping in both directions.
                    GameCanvas.helpPage = 3;
                }
                GameCanvas.needsRedraw = true;
            }
            if (GameUi.testFlag(8256, false) || GameUi.testFlag(49184, false)) {
                GameCanvas.helpPage++;
                if (GameCanvas.helpPage > 3) {
                    GameCanvas.helpPage = 0;
                }
                GameCanvas.needsRedraw = true;
            }
            // the first two pages belong to the first section, the rest to the second
            GameCanvas.helpSection = 0;
            // So pages 0 and 1 use heading 183, and pages 2 and 3 use heading 184.
            if (GameCanvas.helpPage > 1) {
                GameCanvas.helpSection = 1;
            }
        }

        if (flag == 2 && (GameCanvas.needsRedraw || GameCanvas.fullRepaint)) {
            GameUi.drawTitle();
            GameCanvas.uiImages.paint(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth() >> 1, 0, 0, 0, 0);
            GameCanvas.fonts[0].setPalette(0);
            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(73), GameCanvas.screenWidth() >> 1, 8, 3);
            GameCanvas.fonts[0].setPalette(4);
            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(183 + GameCanvas.helpSection), GameCanvas.screenWidth() >> 1, 50, 3);
            GameCanvas.fonts[0].setPalette(0);
            // Page texts are ids 185 to 188.
            GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameUi.getTextUpper(185 + GameCanvas.helpPage), GameCanvas.screenWidth() >> 1, 70, 17);
            // The label counts from 1, so page 0 shows "( 1 / 4 )".
            String pageLabel = (new StringBuffer()).append("( ").append(GameCanvas.helpPage + 1).append(" / ").append(4).append(" )").toString();
            GameCanvas.fonts[0].setPalette(4);
            GameCanvas.fonts[0].drawString(GameCanvas.graphics, pageLabel, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 20, 17);
        }
    }

    /**
     * Result screen: paint widens the visible area from the centre as the timer runs.
     */
    public static void showTimedMessage(GameCanvas canvas, int flag) throws Exception {
        if (flag == 0) {
            GameLogic.setMessages(-1, 43, false);
            GameCanvas.timerStep = 1;
            GameCanvas.timerValue = 0L;
            GameUi.updateDifficulty();
            GameCanvas.needsRedraw = true;
            GameLogic.playSound(0, 2, false);
        }

        if (flag == 1) {
            // Flag 1 << 15 moves to the next level and sets resultMode 1, which stops drawStats
            // below.
            if (GameUi.testFlag(1 << 15, false)) {
                canvas.advanceLevel();
                GameUi.resetSession();
                GameCanvas.resultMode = 1;
            } else if (GameUi.testFlag(1 << 16, false) && GameCanvas.resultCode != -1) {
                GameCanvas.loadTarget = 2;
                GameCanvas.nextState = 6;
                GameUi.setPendingState(4);
                GameCanvas.resumeMusic = 1;
                // highestLevel grows only after finishing the highest level reached so far,
                // outside a replay, and stops at 7.
                if (!GameCanvas.replaying && GameCanvas.currentLevel == GameCanvas.highestLevel && GameCanvas.highestLevel < 7) {
                    GameCanvas.highestLevel++;
                    GameUi.saveSettings();
                }
            }
            GameUi.updateTimer(true);
        }

        if (flag == 2 && (GameCanvas.needsRedraw || GameCanvas.fullRepaint)) {
            GameLogic.update();
            // the visible area widens from the centre as the timer runs
            int width = (int) ((long) GameCanvas.screenWidth() * GameCanvas.timerValue / 300L);
            GameCanvas.setClip((GameCanvas.screenWidth() - width) >> 1, 0, width, GameCanvas.screenHeight());
            if (GameCanvas.resultMode != 1) {
                GameUi.drawStats();
            }
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, GameCanvas.screenHeight() - 20, GameCanvas.screenWidth(), 20);
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * Prompt built from texts 160 and 93; its answer decides between state 13 and state 6.
     */
    public static void showTextMessage(GameCanvas canvas, int flag) throws Exception {
        if (flag == 0) {
            GameLogic.setMessages(-1, 39, false);
            GameCanvas.timerStep = 1;
            GameCanvas.timerValue = 0L;
            GameCanvas.needsRedraw = true;
            GameCanvas.transition = 2;
            GameCanvas.showPrompt((new StringBuffer()).append(GameUi.getTextUpper(160)).append("       ").append(GameUi.getTextUpper(93)).append("? ").toString(), 0, false);
        }

        if (flag == 1) {
            if (GameCanvas.dialogAnswered) {
                GameCanvas.dialogAnswered = false;
                GameCanvas.timerValue = 0L;
                GameCanvas.timerStep = 1;
                // Choice 1 drops the saved game and goes to state 13. Choice 0 returns to state 6
                // through pending state 4 with loadTarget 2.
                if (GameCanvas.dialogChoice == 1) {
                    GameCanvas.savedGame = null;
                    GameCanvas.savedTime = 0L;
                    GameUi.enterState(0);
                    GameUi.setPendingState(13);
                    return;
                }
                if (GameCanvas.dialogChoice == 0) {
                    GameCanvas.loadTarget = 2;
                    GameCanvas.nextState = 6;
                    GameUi.setPendingState(4);
                    GameCanvas.resumeMusic = 1;
                }
            }

            GameUi.updateTimer(true);
        }

        if (flag == 2 && (GameCanvas.needsRedraw || GameCanvas.fullRepaint)) {
            GameLogic.update();
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * Level selection by pack; a confirm starts the chosen level in state 24.
     */
    public static void showSlotSelect(GameCanvas canvas, int flag) throws Exception {
        if (flag == 0) {
            GameLogic.setMessages(41, 39, false);
            GameCanvas.timerStep = 1;
            GameCanvas.timerValue = 0L;
            // The packs of the current and highest level, and the current level's place in its
            // pack, are worked out before the menu is built.
            GameCanvas.currentPack = GameCanvas.levelPackIndex(GameCanvas.currentLevel);
            GameCanvas.savedValues[8] = GameCanvas.levelIndexInPack(GameCanvas.currentLevel);
            GameCanvas.highestPack = GameCanvas.levelPackIndex(GameCanvas.highestLevel);
            GameLogic.showMenuItems();
            GameCanvas.needsRedraw = true;
        }

        if (flag == 1) {
            GameLogic.handleMenuInput(canvas);
            // A confirm counts only while selectionValid is set.
            if (GameUi.testFlag(49184, false) && GameCanvas.selectionValid) {
                GameCanvas.currentLevel = GameUi.sumLengthsPlus(GameCanvas.menuIndex);
                GameCanvas.transition = 4;
                GameCanvas.nextState = 24;
            }
            if (GameUi.testFlag(1 << 16, false)) {
                GameUi.setPendingState(6);
            }
            GameUi.updateTimer(true);
        }
        if (flag == 2 && (GameCanvas.needsRedraw || GameCanvas.fullRepaint)) {
            GameUi.drawTitle();
            GameUi.drawSelectionMenu();
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * Level intro text, scrolled or centred before moving to state 13.
     */
    public static void showStageSelect(GameCanvas canvas, int flag) throws Exception {
        if (flag == 0) {
            // The text id is 171 plus the level, wrapped to 10 px less than the screen width.
            GameCanvas.text = GameUi.getTextUpper(171 + GameCanvas.currentLevel);
            GameCanvas.text = GameCanvas.fonts[0].wrap(GameCanvas.text, GameCanvas.screenWidth() - 10);
            GameCanvas.fonts[0].measure(GameCanvas.text);
            GameCanvas.textHeight = Sprite.getMeasuredHeight();
            GameCanvas.fonts[0].setSpacing(3);
            GameLogic.setMessages(-1, -1, false);
            GameCanvas.position = GameCanvas.screenHeight() - 28;
            GameUi.loadResources();
            GameCanvas.needsRedraw = true;
        }
        if (flag == 1) {
            int i = 1;
            if (GameUi.testFlag(16416, false)) {
                GameCanvas.transition = 1;
                GameCanvas.nextState = 13;
                // loadTarget 1 is the value playGameScene checks for its extra loading artwork.
                GameCanvas.loadTarget = 1;
            } else if (GameUi.testFlag(2304, true)) {
                // The step per update is 1 px, 2 with flag 2304, or -1 with flag 1028.
                i = 2;
            } else if (GameUi.testFlag(1028, true)) {
                i = -1;
            }
            // The text wraps once its bottom, position + textHeight, reaches y 28.
            if (GameCanvas.position + GameCanvas.textHeight > 28) {
                GameCanvas.position -= i;
            } else {
                GameCanvas.position = GameCanvas.screenHeight() - 28;
            }
            // text that fits on screen stays centred
            if (GameCanvas.textHeight <= GameCanvas.screenHeight() - 56) {
                // This runs after the scroll step and overrides it on every update while the text
                // fits the window height of screenHeight - 56.
                GameCanvas.position = GameCanvas.screenHeight() >> 1;
            }
            GameUi.updateTimer(true);
        }
        if (flag == 2) {
            GameUi.drawTitle();
            if ((System.currentTimeMillis() & 512L) != 0L) {
                canvas.drawCenteredText(0, 0, GameUi.getTextUpper(63), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 18, 3);
            }

            GameCanvas.uiImages.paint(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth() >> 1, 0, 0, 0, 0);
            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(GameCanvas.levelNameIds[GameCanvas.currentLevel]), GameCanvas.screenWidth() >> 1, 8, 3);
            GameCanvas.setClip(0, 28, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 56);

            GameCanvas.fonts[0].setPalette(4);

            if (GameCanvas.textHeight <= GameCanvas.screenHeight() - 56) {
            }
            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.text, GameCanvas.screenWidth() >> 1, GameCanvas.position, 3);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        }
    }

    /**
     * Item unlock screen, driven by the mapState steps during update.
     */
    public static void showLevelMap(GameCanvas canvas, int flag) throws Exception {
        try {
            int index;
            if (flag == 0) {
                GameUi.loadResources();
                GameLogic.setMessages(-1, 43, false);
                // The marker and its images are built once per visit and dropped on leave, so
                // re-entering loads them from "/7" again.
                if (GameCanvas.mapMarker == null) {
                    GameCanvas.mapMarker = new GameObject();
                    GameCanvas.setResourcePath("/7");
                    GameCanvas.mapMarker.images = GameCanvas.loadSprite(6, 511, true, true);
                    GameCanvas.closeResource();
                }
                // Starting in state 3 makes the first update pick the first locked item, or go
                // straight to state 2 if there is none.
                GameCanvas.mapState = 3;
                GameCanvas.needsRedraw = true;
            }

            if (flag == 3) {
                GameCanvas.mapMarker = null;
            }

            if (flag == 1) {
                // Flag 32768 during the animation sets every item bit of the level at once and
                // jumps to state 2. The return skips the rest of this update, including the timer.
                if (GameUi.testFlag(32768, false) && GameCanvas.mapState != 2 && GameCanvas.mapState != 4) {
                    // skip the animation and unlock every item of the level at once
                    for (index = 0; index < GameCanvas.levelItems[GameCanvas.currentLevel].length; index++) {
                        // The bit for an item is (item - 17) >> 1, because subtraction binds
                        // tighter than the shift. Item 21 maps to bit 2, and so does item 22.
                        if (((GameCanvas.unlockFlags >> (GameCanvas.levelItems[GameCanvas.currentLevel][index] - 17 >> 1)) & 1) == 0) {
                            GameCanvas.unlockFlags |= 1 << (GameCanvas.levelItems[GameCanvas.currentLevel][index] - 17 >> 1);
                        }
                    }
                    GameCanvas.mapState = 2;
                    return;
                }
                if (GameUi.testFlag(1 << 16, false) && GameCanvas.resultCode != -1) {
                    GameCanvas.loadTarget = 2;
                    GameCanvas.nextState = 6;
                    GameUi.setPendingState(4);
                    GameLogic.clearCache();
                    GameCanvas.resumeMusic = 1;
                    // highestLevel grows only after finishing the highest level reached so far,
                    // outside a replay, and stops at 7.
                    if (!GameCanvas.replaying && GameCanvas.currentLevel == GameCanvas.highestLevel && GameCanvas.highestLevel < 7) {
                        GameCanvas.highestLevel++;
                        GameUi.saveSettings();
                    }
                }
                // mapState 3 looks for the next locked item. State 0 plays the marker at the
                // centre, and state 1 plays it at the item's slot and then sets the bit. State 2
                // waits for flag 32768 with every item unlocked, and state 4 waits for it again to
                // advance the level.
                switch (GameCanvas.mapState) {
                    case 0:
                        if (GameCanvas.mapMarker.getFrame() == GameCanvas.mapMarker.getFrameCount() - 1) {
                            GameCanvas.mapMarker.setAnimation(GameCanvas.currentItem, 0);
                            GameCanvas.mapState = 1;
                            for (index = 0; index < GameCanvas.itemFrames.length; index++) {
                                // itemX is written before the match test, so it ends on the
                                // matching slot's x. With no match it keeps the last slot's value.
                                // Slot 2 gives 28 + 2 * 20 = 68.
                                GameCanvas.itemX = 28 + index * 20;
                                if (GameCanvas.itemFrames[index] == GameCanvas.currentItem) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 1:
                        if (GameCanvas.mapMarker.getFrame() == GameCanvas.mapMarker.getFrameCount() - 1) {
                            // currentItem holds the level item plus one, so the extra - 1 gives
                            // back the same bit that state 3 tests. currentItem 20 sets bit (20 -
                            // 1 - 17) >> 1 = 1.
                            GameCanvas.unlockFlags |= 1 << (GameCanvas.currentItem - 1 - 17 >> 1);
                            GameCanvas.mapState = 3;
                        }
                        break;
                    case 2:
                        if (GameUi.testFlag(32768, false)) {
                            GameCanvas.mapState = 4;
                            GameLogic.setMessages(-1, 43, false);
                        }
                        break;
                    case 3:
                        for (index = 0; index < GameCanvas.levelItems[GameCanvas.currentLevel].length; index++) {
                            if (((GameCanvas.unlockFlags >> (GameCanvas.levelItems[GameCanvas.currentLevel][index] - 17 >> 1)) & 1) == 0) {
                                GameCanvas.mapState = 0;
                                GameCanvas.mapMarker.setAnimation(GameCanvas.levelItems[GameCanvas.currentLevel][index] + 1, 0);
                                // The marker's animation and currentItem both use the item id plus
                                // one; state 1 subtracts the one again.
                                GameCanvas.currentItem = GameCanvas.levelItems[GameCanvas.currentLevel][index] + 1;
                                return;
                            }
                        }
                        GameCanvas.mapState = 2;
                        break;
                    case 4:
                        if (GameUi.testFlag(32768, false)) {
                            canvas.advanceLevel();
                        }
                        break;
                }

                SpriteBehaviors.overlapsBox(GameCanvas.mapMarker, GameCanvas.screenBounds);
                GameUi.updateTimer(true);
            }

            if (flag != 2) {
                return;
            }

            GameUi.drawTitle();
            GameLogic.maskFlags(11857407);
            GameLogic.clipRegion(0, 58, GameCanvas.screenWidth(), 125);

            GameCanvas.uiImages.paint(GameCanvas.graphics, 2, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
            GameCanvas.uiImages.paint(GameCanvas.graphics, 3, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
            GameCanvas.fonts[0].setPalette(4);
            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(198), GameCanvas.screenWidth() >> 1, 62, 3);
            if (GameCanvas.mapState != 4) {
                for (index = 0; index < GameCanvas.itemFrames.length; index++) {
                    // This is the same spacing as itemX in state 0, so in state 1 the marker sits
                    // over its slot at y 146.
                    int x = 28 + index * 20;
                    // Here the bit number is the slot index itself. A clear bit paints frame 31 in
                    // place of the slot's own frame.
                    if (((GameCanvas.unlockFlags >> index) & 1) == 0) {
                        GameCanvas.mapMarker.images.paint(GameCanvas.graphics, 31, 0, x, 146, 0, 0, 0);
                    } else {
                        GameCanvas.mapMarker.images.paint(GameCanvas.graphics, GameCanvas.itemFrames[index], 0, x, 146, 0, 0, 0);
                    }
                }
            }
            if (GameCanvas.mapState == 0) {
                GameCanvas.mapMarker.setPosition(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                GameCanvas.mapMarker.draw();
            } else if (GameCanvas.mapState == 1) {
                GameCanvas.mapMarker.setPosition(GameCanvas.itemX, 146);
                GameCanvas.mapMarker.draw();
            } else {
                // State 3 draws nothing more here; state 4 shows text 221 and state 2 shows text
                // 199.
                if (GameCanvas.mapState != 2) {
                    if (GameCanvas.mapState == 4) {
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(221), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 3);
                    }
                    return;
                }
                GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameUi.getTextUpper(199), GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) - 10, 3);
            }
        } catch (Exception ignored) {
        }
    }

}

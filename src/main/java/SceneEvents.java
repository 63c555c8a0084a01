/**
 * Screen handlers. Each one is called with 0 when the screen is entered,
 * 1 on update, 2 on paint and 3 when the screen is left.
 */
public final class SceneEvents extends GameCanvas {
    /**
     * Message 0 sets up two sprite slots, the resource paths and the default flags. Message 1 asks
     * for state 2.
     */
    public static void initGame(GameCanvas canvas, int nMsg) throws Exception {
        if (nMsg == 0) {
            Sprite.allocate(2);
            Sprite.setCacheLimit(0, 40);
            Sprite.setCacheLimit(1, 50);
            GameCanvas.loadTrigTable("/1", 0, 1);
            GameCanvas.openPack("/1");
            GameCanvas.closeResource();
            GameCanvas.setCharset("UTF-8");
            GameCanvas.sprites = new Sprite[64];
            GameCanvas.fonts = new Sprite[1];
            GameUi.setSoundEnabled(false);
            canvas.splashStep = 0;
            GameCanvas.pauseOpened = false;
            GameCanvas.atan2Angle(5, 5);
        }

        if (nMsg == 1) {
            GameUi.setPendingState(2);
        }
    }

    /**
     * Splash scene driven by splashStep and stateTime. Entry resets the step. Each update runs one
     * case of the switch and then increments splashStep. Once stateTime passes 8000, all four
     * steps have run and no pending state is reported, it requests state 4 with targetState 3 and
     * loadTarget 0. Paint draws by elapsed time, and leaving releases splashSprite and
     * splashLines. The catch below swallows every exception from all four messages.
     */
    public static void showSplash(GameCanvas canvas, int nMsg) throws Exception {
        // When a load step throws, control jumps to the catch before splashStep++ runs, so the
        // same step is tried again on the next update instead of being skipped.
        try {
            if (nMsg == 0) {
                canvas.splashStep = 0;
            }

            if (nMsg == 1) {
                // resources are loaded one step per frame
                switch (canvas.splashStep) {
                    // Step 0 must come first because paint reads splashSprite frames 0 and 1 from
                    // the first paint on. It also loads the trig table and save data and turns
                    // musicOn off.
                    case 0:
                        GameCanvas.openPack("/5");
                        GameCanvas.splashSprite = GameCanvas.loadSprite(0, 1, true, true);
                        GameCanvas.closeResource();
                        GameCanvas.redrawNeeded = true;
                        GameCanvas.loadTrigTable("/1", 0, 1);
                        GameCanvas.loadSaveData();
                        GameCanvas.musicOn = false;
                        break;
                    // Step 1 opens pack /5 and leaves it open, and step 2 reads hudSprite from
                    // that same pack before closing it. The two cases must stay consecutive, and
                    // nothing may open another pack between them.
                    case 1:
                        GameCanvas.openPack("/5");
                        // The null checks keep a sprite that is already loaded, so the pack stays
                        // open but nothing is read from it in that case.
                        if (GameCanvas.uiSprite == null) {
                            GameCanvas.uiSprite = GameCanvas.loadSprite(3, 3, true, true);
                        }
                        break;
                    case 2:
                        if (GameCanvas.hudSprite == null) {
                            GameCanvas.hudSprite = GameCanvas.loadSprite(2, 1, true, true);
                        }
                        GameCanvas.closeResource();
                        break;
                    case 3:
                        // Step 3 is the last case. splashStep values of 4 and above match no case,
                        // so later updates only increment the counter and wait for the time check
                        // below.
                        GameCanvas.loadSoundEngine();
                        break;
                }
                // The counter grows on every update, even after the last step, so the later >= 4
                // test stays true once it is reached.
                canvas.splashStep++;
                // Because && stops at the first false operand, checkPendingState is called only
                // after 8000 ms. The step test runs only when that call returns false. With
                // stateTime 9000, no pending state and splashStep 5, the transition is requested.
                if (GameCanvas.stateTime > 8000 && !GameUi.checkPendingState() && canvas.splashStep >= 4) {
                    // targetState and loadTarget are written before setPendingState(4), so the
                    // loading screen's entry passes loadTarget 0 to GameUi.startLoading.
                    GameCanvas.targetState = 3;
                    GameCanvas.loadTarget = 0;
                    GameUi.setPendingState(4);
                }
            }

            // Past 6000 ms, or between 4000 and 6000 ms while fonts[0] is still null, none of the
            // three branches draws, and the screen keeps its last contents.
            if (nMsg == 2) {
                // The splash runs by stateTime: frame 0 on white until 2000 ms, frame 1 until
                // 4000 ms, then the text lines on black until 6000 ms, but only once fonts[0]
                // exists.
                if (GameCanvas.stateTime < 2000) {
                    GameCanvas.setColor(-1);
                    GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                    // The frame is centred by halving the spare space on each axis. A 176 px wide
                    // screen and a 100 px wide frame give x = 76 >> 1 = 38.
                    GameCanvas.splashSprite.drawFrame(GameCanvas.gfx, 0, (GameCanvas.getScreenWidth() - GameCanvas.splashSprite.getFrameWidth(0)) >> 1, (GameCanvas.getScreenHeight() - GameCanvas.splashSprite.getFrameHeight(0)) >> 1, 0);
                } else if (GameCanvas.stateTime < 4000) {
                    GameCanvas.setColor(-1);
                    GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                    GameCanvas.splashSprite.drawFrame(GameCanvas.gfx, 1, (GameCanvas.getScreenWidth() - GameCanvas.splashSprite.getFrameWidth(1)) >> 1, (GameCanvas.getScreenHeight() - GameCanvas.splashSprite.getFrameHeight(1)) >> 1, 0);
                } else if (GameCanvas.stateTime < 6000 && GameCanvas.fonts[0] != null) {
                    GameCanvas.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                    int top = 0;
                    int lineHeight = GameCanvas.fonts[0].getLineHeight();
                    for (int line = 0; line < GameCanvas.splashLines.length; line++) {
                        GameCanvas.fonts[0].setPalette(5);
                        GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameCanvas.splashLines[line], GameCanvas.getScreenWidth() >> 1, 40 + line * (lineHeight + 8), 17);
                    }
                }
                // redrawNeeded is cleared on every splash paint, including the time window where
                // nothing is drawn.
                GameCanvas.redrawNeeded = false;
            }

            // After leaving, splashSprite and splashLines are null, so the time-based paint above
            // depends on step 0 loading splashSprite again on the next entry.
            if (nMsg == 3) {
                GameCanvas.splashSprite = null;
                GameCanvas.splashLines = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loading scene: entry applies loadTarget and, in loadMode 1, clears the cache. Update
     * advances the level pack. Paint draws the progress of stepIndex against stepLimit.
     */
    public static void showLoadingScreen(GameCanvas canvas, int nMsg) throws Exception {
        // firstFrame makes the first paint draw the static parts, such as the title screen, the
        // band and frame 13. Paint clears the flag after drawing them, so later paints redraw only
        // the moving parts.
        if (nMsg == 0) {
            GameCanvas.firstFrame = true;
            GameLogic.setSoftKeys(-1, -1, false);
            // loadTarget comes from the screen that asked for loading: 0 from the splash, 1 from
            // showLevelIntro and 2 from the screens that return to state 6.
            GameUi.startLoading(GameCanvas.loadTarget);
            GameLogic.stopSound(0);
            if (GameCanvas.loadMode == 1) {
                GameLogic.clearCache();
            }
        }

        if (nMsg == 3) {
            // Leaving the loading screen resets loadTarget to 5, the same value runGamePlay sets
            // on entry. Only one message arrives per call, so the order of these if blocks does
            // not matter.
            GameCanvas.loadTarget = 5;
        }

        if (nMsg == 1) {
            // Each update performs one loadStep. When pollWhileLoading is set, the pending state
            // is also checked during loading, so a state change can happen before the loading
            // ends.
            canvas.loadStep();
            if (GameCanvas.pollWhileLoading) {
                GameUi.checkPendingState();
            }
        }

        // Nothing is painted unless showLoadingBar is set. Inside this block it is always true, so
        // the checks below that repeat it depend only on their other operands.
        if (nMsg == 2 && GameCanvas.showLoadingBar) {
            GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            // && binds tighter than ||, so this reads (showLoadingBar && firstFrame) ||
            // repaintNow.
            if (GameCanvas.showLoadingBar && GameCanvas.firstFrame || GameCanvas.repaintNow) {
                // With showLoadingBar already true, the title screen is redrawn exactly when
                // firstFrame or repaintNow is set.
                GameUi.drawTitleScreen();
            }
            if (GameCanvas.showLoadingBar) {
                // The fill is stepIndex scaled to the 134 px frame and clamped to it. stepIndex
                // 30 of stepLimit 60 gives 67.
                int fillWidth = (134 * GameCanvas.stepIndex) / GameCanvas.stepLimit;
                // The clamp matters when stepIndex runs past stepLimit. 70 of 60 gives 156, which
                // is cut to 134 so the fill never leaves the frame.
                if (fillWidth > 134) {
                    fillWidth = 134;
                }

                // This fallback bar is drawn without uiSprite. firstFrame is cleared only in the
                // uiSprite branch, so on this path the title screen is redrawn on every paint.
                if (GameCanvas.uiSprite == null) {
                    GameCanvas.setColor(0xffffff);
                    GameCanvas.drawRect(21, 192, 134, 16);
                    GameCanvas.setColor(0x900000);
                    // The fill stays one pixel inside the border on each side, hence fillWidth - 2
                    // wide and 14 high.
                    GameCanvas.fillRect(22, 193, fillWidth - 2, 14);
                } else {
                    // This artwork and text 197 appear only for loadTarget 1, the value
                    // showLevelIntro sets before moving on.
                    if (GameCanvas.loadTarget == 1 && (GameCanvas.firstFrame || GameCanvas.repaintNow) && GameCanvas.loadMode != 0) {
                        // A band from y 18, 165 px high, is filled behind frames 2 and 3. Both
                        // frames are centred horizontally, 40 and 10 px above the screen middle.
                        GameLogic.setRgbColor(11857407);
                        GameLogic.fillClippedRect(0, 18, GameCanvas.getScreenWidth(), 165);
                        GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 2, 0, GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) - 40, 0, 0, 0);
                        GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 3, 0, GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) - 10, 0, 0, 0);
                        GameCanvas.fonts[0].setPalette(4);
                        GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(197), GameCanvas.getScreenWidth() >> 1, 25, 3);
                    }
                    // The percentage readout appears only when loadMode is not 0. A 15 by 8 box is
                    // filled first, in a colour chosen by loadTarget, so the previous number is
                    // covered before the new one is drawn.
                    if (GameCanvas.loadMode != 0) {
                        if (GameCanvas.loadTarget == 1) {
                            GameCanvas.setColor(238075);
                        } else {
                            GameCanvas.setColor(0);
                        }
                        GameCanvas.fillRect(118, 172, 15, 8);
                        GameCanvas.fonts[0].setPalette(1);
                        GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(61), (GameCanvas.getScreenWidth() >> 1) - 10, 176, 3);
                        // The percentage uses integer division: stepIndex 30 of stepLimit 60 shows
                        // 50. Unlike fillWidth it is not clamped, so 70 of 60 shows 116.
                        GameCanvas.fonts[0].drawString(GameCanvas.gfx, (new StringBuffer()).append("").append(GameCanvas.stepIndex * 100 / GameCanvas.stepLimit).toString(), (GameCanvas.getScreenWidth() >> 1) + 40, 176, 3);
                    }
                    // The hint is drawn only in loadMode 1, and only on the first frame or a full
                    // repaint. With loadMode 1, the trailing loadMode != 0 test is always true.
                    if (GameCanvas.loadMode == 1 && (GameCanvas.firstFrame || GameCanvas.repaintNow) && GameCanvas.loadMode != 0) {
                        canvas.drawLoadingHint();
                    }
                    // firstFrame is cleared here, after every check above has used it in this
                    // paint. Clearing it earlier would hide the band, the text and the hint on the
                    // first frame.
                    if (GameCanvas.firstFrame || GameCanvas.repaintNow) {
                        GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 13, 0, GameCanvas.getScreenWidth() >> 1, 192, 0, 0, 0);
                        GameCanvas.firstFrame = false;
                    }
                    // Clipping to width fillWidth shows only the filled part of frame 14. The
                    // full-screen clip is restored right after so later draws are not cut.
                    GameCanvas.setClip(21, 184, fillWidth, 16);
                    GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 14, 0, GameCanvas.getScreenWidth() >> 1, 192, 0, 0, 0);
                    GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                }
            }
        }
    }

    /**
     * Game play. Message 0 sets resultMode 0 and loadTarget 5. Update runs the game and opens the
     * pause menu on flag 1 << 16 or a full repaint.
     */
    public static void runGamePlay(GameCanvas canvas, int nMsg) throws Exception {
        // Any exception thrown by update or paint is swallowed by the catch below, so the game
        // loop keeps calling this handler.
        try {
            if (nMsg == 0) {
                // resultMode 0 makes showLevelResults draw the stats. That screen sets resultMode
                // to 1 when it advances a level, which hides them.
                GameCanvas.resultMode = 0;
                GameLogic.setSoftKeys(-2, -1, false);
                GameLogic.stopSound(0);
                GameUi.stopChannel(0);
                // loadTarget 5 matches the value showLoadingScreen sets on leaving, so either
                // route into play leaves the same loadTarget.
                GameCanvas.loadTarget = 5;
            }
            if (nMsg == 1) {
                // The level music is restarted, if it stopped, on even frames only.
                if (GameCanvas.frameCount % 2 == 0) {
                    // playLevelMusic runs before updateGame on even frames, so frameCount 4 plays
                    // and frameCount 5 skips.
                    GameCanvas.playLevelMusic();
                }
                canvas.updateGame();
                // && binds tighter than ||, so flag 1 << 16 always pauses, while a full repaint
                // pauses only while pauseOpened is false. The pause menu clears it on the way
                // out.
                if (GameUi.testFlag(1 << 16, false) || GameCanvas.repaintNow && !GameCanvas.pauseOpened) {
                    // pauseOpened is set before the request, so a later full repaint does not ask
                    // for the pause again while it stays set. clearAllFlags drops the press that
                    // opened the pause, which keeps it from also reaching the pause menu's own 1
                    // << 16 check that leaves for state 13.
                    GameCanvas.pauseOpened = true;
                    GameUi.clearAllFlags();
                    GameUi.setPendingState(11);
                }
            }
            if (nMsg == 2) {
                GameLogic.drawGameScene();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Title screen. Entry asks dialog 51 and starts the transition. Update reads the answer: yes
     * turns sound on and starts sound 0, no turns it off. Both answers set the life counts to 2
     * and save the settings. Flag 16416 requests state 6. Paint shows a creditsSprite frame and a
     * blinking text 63 once the transition ends.
     */
    public static void showTitleMenu(GameCanvas canvas, int nMsg) throws Exception {
        if (nMsg == 0) {
            GameLogic.setSoftKeys(-1, -1, false);
            GameCanvas.askQuestion(51, 1, false);
            GameCanvas.transitionActive = true;
            GameCanvas.menuFadeDirection = 1;
            GameCanvas.menuFadeTime = 0L;
        }

        if (nMsg == 1) {
            // popupAnswered is cleared before the answer is used, so each answer is handled on one
            // update only.
            if (GameCanvas.popupAnswered) {
                GameCanvas.popupAnswered = false;
                if (GameCanvas.popupTextId == 51) {
                    // The branches differ only in the sound setting and in when the settings are
                    // saved. Yes saves after starting the music, and no saves before the life
                    // counts are set.
                    if (GameCanvas.popupChoice == 1) {
                        GameUi.setSoundEnabled(true);
                        GameCanvas.maxLives = 2;
                        GameCanvas.startLives = 2;
                        GameLogic.playMusic(0, 0, true);
                        GameUi.saveSettings();
                    } else {
                        GameUi.setSoundEnabled(false);
                        GameUi.saveSettings();
                        GameCanvas.maxLives = 2;
                        GameCanvas.startLives = 2;
                    }
                }
            }
            // This check runs on every update, whether or not dialog 51 has been answered yet.
            if (GameUi.testFlag(16416, false)) {
                GameUi.setPendingState(6);
            }
        }

        if (nMsg == 2) {
            // Frame 0 is drawn once transitionActive is false, and frame 1 is drawn while the
            // transition is still running.
            if (GameCanvas.creditsSprite != null && !GameCanvas.transitionActive) {
                GameCanvas.creditsSprite.paintFrame(GameCanvas.gfx, 0, 0, 88, 110, 0, 0, 0);
            } else {
                GameCanvas.creditsSprite.paintFrame(GameCanvas.gfx, 1, 0, 88, 110, 0, 0, 0);
            }
            // Bit 512 of the millisecond clock flips every 512 ms, so the text shows for 512 ms
            // and hides for 512 ms. It appears only after the transition has ended.
            if (!GameCanvas.transitionActive && (System.currentTimeMillis() & 512L) != 0L) {
                canvas.drawFontText(0, 0, GameUi.getTextUpper(63), GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 18, 3);
            }
        }
    }

    /**
     * Main menu. Entry builds the list from mainMenuItems, disables rows that are not available
     * yet and restarts the menu music when resumeMusic asks for it. Update handles dialog answers
     * or list input. It sets menuFadeAction and targetState, or asks a dialog, and then calls
     * GameUi.updateMenuFade. Leaving stores the cursor in savedCursors[0], and paint redraws the
     * whole menu only when flagged.
     */
    public static void showMainMenu(GameCanvas canvas, int nMsg) throws Exception {
        // The font spacing is set on every message, not only on entry, because other screens also
        // change it.
        GameCanvas.fonts[0].setSpacing(3);

        if (nMsg == 0) {
            // Screens returning here set resumeMusic to 1. It is reset right after playMusic, so
            // the music restarts only on the first entry after such a return.
            if (GameCanvas.resumeMusic == 1) {
                GameLogic.playMusic(0, 0, false);
                GameCanvas.resumeMusic = 0;
            }
            // The first argument of setItems matches the savedCursors slot this screen writes on
            // leaving: 0 here and 5 in the pause menu.
            GameCanvas.setItems(0, GameCanvas.mainMenuItems, 5);

            // Entry 91, which leads to state 10, is disabled without a saved game. Entry 152,
            // which leads to state 21, is disabled until bit 0 of unlockFlags is set.
            if (!GameUi.hasSavedGame()) {
                GameUi.disableEntry(91, true);
            }
            if ((GameCanvas.unlockFlags & 0x1) == 0) {
                GameUi.disableEntry(152, true);
            }
            GameLogic.setSoftKeys(-1, 39, false);
            GameCanvas.timeAttackMode = false;
            GameCanvas.menuFadeDirection = 1;
            GameCanvas.menuFadeTime = 0L;
            GameCanvas.redrawNeeded = true;
            GameUi.loadResources();
        }

        if (nMsg == 3) {
            // The highlighted row is kept in savedCursors[0]; the pause menu keeps its own in
            // savedCursors[5].
            GameCanvas.savedCursors[0] = GameCanvas.cursor;
        }

        if (nMsg == 1) {
            // While toggle 5 is on, every update sets currentLevel and maxUnlocked to 7 and sets
            // bits 0 to 6 of unlockFlags, since 127 has all seven low bits.
            if (GameUi.isToggled(5)) {
                GameCanvas.currentLevel = 7;
                GameCanvas.maxUnlocked = 7;
                GameCanvas.unlockFlags = 127;
            }
            // Yes to dialog 64 stops the application, and yes to dialog 87 resets the save and
            // requests state 24 at level 0. Both return before updateMenuFade runs. Any other
            // answer falls through to it.
            if (GameCanvas.popupAnswered) {
                GameCanvas.popupAnswered = false;
                GameCanvas.menuFadeTime = 0L;
                GameCanvas.menuFadeDirection = 1;
                if (GameCanvas.popupTextId == 64 && GameCanvas.popupChoice == 1) {
                    GameCanvas.requestStop();
                    return;
                }
                if (GameCanvas.popupTextId == 87 && GameCanvas.popupChoice == 1) {
                    GameCanvas.resetSaveData();
                    GameCanvas.currentLevel = 0;
                    GameUi.saveSettings();
                    GameUi.setPendingState(24);
                    return;
                }
            } else {
                // handleListInput moves the cursor before the confirm test, so a confirm acts on
                // the row that is highlighted after this update's movement.
                GameCanvas.handleListInput();
                if (GameUi.testFlag(49184, false)) {
                    // Each entry keeps its id in the low 28 bits, and the mask strips the top
                    // four. The ids are the same ones passed to disableEntry. 72 and 73 set
                    // returnState 6, so those screens come back here.
                    if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 69) {
                        // When hasSavedGame is true, dialog 87 asks first. Its yes answer resets
                        // the save and goes to state 24 at level 0, the same place the direct
                        // branch goes.
                        if (GameUi.hasSavedGame()) {
                            // Branches that open a dialog set menuFadeAction 2. Branches that
                            // change state set 4 together with targetState. None of them calls
                            // setPendingState, so the state is not requested here.
                            GameCanvas.menuFadeAction = 2;
                            GameCanvas.askQuestion(87, 0, true);
                        } else {
                            GameCanvas.menuFadeAction = 4;
                            GameCanvas.targetState = 24;
                            GameCanvas.currentLevel = 0;
                            // The direct path also resets maxUnlocked to 0. The dialog path sets
                            // only currentLevel and leaves the rest to resetSaveData.
                            GameCanvas.maxUnlocked = 0;
                        }
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 72) {
                        GameCanvas.menuFadeAction = 4;
                        GameCanvas.targetState = 7;
                        GameCanvas.returnState = 6;
                        GameCanvas.savedCursors[2] = 0;
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 73) {
                        GameCanvas.menuFadeAction = 4;
                        GameCanvas.targetState = 15;
                        GameCanvas.returnState = 6;
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 75) {
                        GameCanvas.menuFadeAction = 4;
                        GameCanvas.targetState = 14;
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 91) {
                        GameCanvas.menuFadeAction = 4;
                        GameCanvas.targetState = 10;
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 77) {
                        GameCanvas.menuFadeAction = 2;
                        GameCanvas.askQuestion(64, 0, true);
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 152) {
                        GameCanvas.menuFadeAction = 4;
                        GameCanvas.targetState = 21;
                    }
                }
            }
            // The fade is updated on every update that did not return early above, after any
            // answer or input has been handled.
            GameUi.updateMenuFade(true);
        }

        if (nMsg == 2) {
            // Update clears popupAnswered before acting on it, so this check fires only when a
            // paint falls between the answer and the next update.
            if (GameCanvas.popupAnswered && GameCanvas.popupTextId == 64 && GameCanvas.popupChoice == 1) {
                GameCanvas.requestStop();
                return;
            }
            // When transitionActive is set, only the title background is drawn. The heading, the
            // list and the bottom frame wait until the transition ends.
            if (GameCanvas.redrawNeeded || GameCanvas.repaintNow) {
                GameUi.drawTitleScreen();
                if (!GameCanvas.transitionActive) {
                    GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 0, 0, GameCanvas.getScreenWidth() >> 1, 0, 0, 0, 0);
                    GameCanvas.fonts[0].setPalette(0);
                    GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(68), GameCanvas.getScreenWidth() >> 1, 8, 3);
                    GameUi.drawMenuList(GameCanvas.gfx, 114);
                    GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 1, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight(), 0, 0, 0);
                    // The clip is reset after the list is drawn, so later full-screen draws are
                    // not cut by any clip the list set.
                    GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                }
                GameCanvas.redrawNeeded = false;
            }
        }
    }

    /**
     * Options screen with two rows: row 0 toggles music and row 1 asks dialog 87 to reset the
     * save. Update recomputes lastRow, handles an answer to dialog 87 or else moves the selection
     * with wrap-around. It also goes back to returnState and acts on the selected row. Leaving
     * saves the settings, so a music change made here is kept.
     */
    public static void showOptionsMenu(GameCanvas canvas, int nMsg) throws Exception {
        int lastRow;
        if (nMsg == 0) {
            GameCanvas.selectedRow = 0;
            GameLogic.setSoftKeys(41, 39, false);
            GameCanvas.redrawNeeded = true;
        }

        if (nMsg == 3) {
            GameUi.saveSettings();
        }

        if (nMsg == 1) {
            // lastRow is the last option index. It is 1 normally and 0 when returning to state 11
            // or without a selection, which hides option 1, the reset through dialog 87.
            lastRow = 1;
            if (GameCanvas.returnState == 11 || !GameUi.hasSavedGame()) {
                lastRow = 0;
            }
            // Yes to dialog 87 resets and saves the data and sets the main menu's stored row to 1.
            // It then shows message 88 and starts a transition. Here updateMenuFade runs only in
            // the branch without an answer, unlike the main menu.
            if (GameCanvas.popupAnswered) {
                GameCanvas.popupAnswered = false;
                GameCanvas.menuFadeTime = 0L;
                GameCanvas.menuFadeDirection = 1;
                if (GameCanvas.popupTextId == 87 && GameCanvas.popupChoice == 1) {
                    GameCanvas.resetSaveData();
                    GameUi.saveSettings();
                    GameCanvas.savedCursors[0] = 1;
                    GameCanvas.showMessage(GameUi.getTextUpper(88));
                    GameCanvas.transitionActive = true;
                }
            } else {
                if (GameUi.testFlag(1028, false)) {
                    // Moving past either end wraps: up from 0 goes to lastRow, and down past
                    // lastRow goes to 0.
                    GameCanvas.selectedRow--;
                    if (GameCanvas.selectedRow < 0) {
                        GameCanvas.selectedRow = lastRow;
                    }
                    GameCanvas.redrawNeeded = true;
                }
                if (GameUi.testFlag(2304, false)) {
                    GameCanvas.selectedRow++;
                    if (GameCanvas.selectedRow > lastRow) {
                        GameCanvas.selectedRow = 0;
                    }
                    GameCanvas.redrawNeeded = true;
                }
                // Going back does not return, so the row switch below still acts on this update's
                // input.
                if (GameUi.testFlag(1 << 16, false)) {
                    GameCanvas.menuFadeAction = 4;
                    GameCanvas.targetState = GameCanvas.returnState;
                    // Returning to state 6 starts sound 0 only when it is not already playing.
                    if (GameCanvas.targetState == 6 && !GameCanvas.isSoundPlaying(0)) {
                        GameLogic.playMusic(0, 0, true);
                    }
                }

                // Row 0 reacts to any of three flag sets. Turning music on plays sound 1 and sets
                // resumeMusic 1, so the main menu restarts its music on the next entry. Turning it
                // off stops all sounds and clears resumeMusic.
                switch (GameCanvas.selectedRow) {
                    case 0:
                        if (GameUi.testFlag(8256, false) || GameUi.testFlag(4112, false) || GameUi.testFlag(49184, false)) {
                            GameCanvas.musicOn = !GameCanvas.musicOn;
                            GameCanvas.redrawNeeded = true;
                            if (GameCanvas.musicOn) {
                                GameLogic.playMusic(1, 1, false);
                                GameCanvas.resumeMusic = 1;
                            } else {
                                GameData.stopAllSounds();
                                GameCanvas.resumeMusic = 0;
                            }
                        }
                        break;
                    case 1:
                        // Row 1 asks dialog 87. The answer is handled in the popupAnswered branch
                        // on a later update.
                        if (GameUi.testFlag(49184, false)) {
                            GameCanvas.menuFadeAction = 2;
                            GameCanvas.askQuestion(87, 0, true);
                            GameCanvas.redrawNeeded = true;
                        }
                        break;
                }
                GameUi.updateMenuFade(true);
            }
        }
        // Paint redraws only when flagged. During a transition only the title background is drawn,
        // as in the main menu.
        if (nMsg == 2 && (GameCanvas.redrawNeeded || GameCanvas.repaintNow)) {
            GameUi.drawTitleScreen();
            if (!GameCanvas.transitionActive) {
                GameLogic.drawOptionsMenu();
                GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            }
            GameCanvas.redrawNeeded = false;
        }
    }

    /**
     * Pause menu, opened from play as state 11. Entry builds the list from pauseMenuItems, shows
     * the music row in its current state and stops all sounds. Update handles answers to dialogs
     * 94, 93 or 95 and 64, or list input: resume, restart, music toggle, options, main menu or
     * quit. Leaving stores the cursor in savedCursors[5], and for states 13 and 4 it also resets
     * the pause bookkeeping.
     */
    public static void showPauseMenu(GameCanvas canvas, int nMsg) throws Exception {
        if (nMsg == 0) {
            GameCanvas.setItems(5, GameCanvas.pauseMenuItems, 5);
            // Entry writes 0xe0 into index 2 only when music is on. Otherwise that entry keeps
            // whatever setItems placed there.
            if (GameCanvas.musicOn)
                GameCanvas.entryTable[2] = 0xe0;
            GameLogic.setSoftKeys(41, 39, false);
            GameData.stopAllSounds();
            GameCanvas.menuFadeDirection = 1;
            GameCanvas.menuFadeTime = 0L;
            GameCanvas.redrawNeeded = true;
        }

        if (nMsg == 3) {
            // When leaving for state 13 or 4 the row resets to 0, and that 0 is what gets stored
            // in savedCursors[5].
            if (GameCanvas.nextState == 13 || GameCanvas.nextState == 4) {
                GameCanvas.cursor = 0;
                // Clearing pauseOpened lets runGamePlay open the pause again. Leaving for any
                // other state, such as 15 for options, keeps pauseOpened set.
                GameCanvas.pauseOpened = false;
                GameCanvas.redrawNeeded = true;
                GameCanvas.hudDirty = true;
            }
            GameCanvas.savedCursors[5] = GameCanvas.cursor;
        }

        if (nMsg == 1) {
            if (GameCanvas.popupAnswered) {
                GameCanvas.popupAnswered = false;
                GameCanvas.menuFadeTime = 0L;
                GameCanvas.menuFadeDirection = 1;
                // Yes to dialog 94 returns to the main menu through the loading screen with
                // loadTarget 2 and asks the menu to restart its music.
                if (GameCanvas.popupTextId == 94 && GameCanvas.popupChoice == 1) {
                    GameCanvas.loadTarget = 2;
                    GameCanvas.targetState = 6;
                    GameCanvas.resumeMusic = 1;
                    GameUi.setPendingState(4);
                    return;
                }
                // Yes to dialog 93 or 95 clears the saved player and the level start time and
                // restarts the level. It then resumes play in state 13, the same steps
                // showGameOver takes.
                if ((GameCanvas.popupTextId == 93 || GameCanvas.popupTextId == 95) && GameCanvas.popupChoice == 1) {
                    GameCanvas.savedPlayer = null;
                    GameCanvas.levelStartTime = 0L;
                    GameUi.restartLevel(0);
                    GameUi.setPendingState(13);
                    return;
                }
                if (GameCanvas.popupTextId == 64 && GameCanvas.popupChoice == 1) {
                    GameCanvas.requestStop();
                    return;
                }
            } else {
                GameCanvas.handleListInput();
                if (GameUi.testFlag(49184, false)) {
                    // Entry 92 resumes at once. It clears all flags and requests state 13 without
                    // a fade, and the return skips updateMenuFade.
                    if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 92) {
                        GameUi.clearAllFlags();
                        GameUi.setPendingState(13);
                        return;
                    }
                    if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 93) {
                        GameCanvas.menuFadeAction = 2;
                        GameCanvas.askQuestion(95, 0, true);
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 224 || (GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 223) {
                        GameCanvas.redrawNeeded = true;
                        GameCanvas.musicOn = !GameCanvas.musicOn;
                        if (GameCanvas.musicOn) {
                            GameCanvas.entryTable[2] = 0xe0;
                            GameLogic.playMusic(1, 1, false);
                        } else {
                            GameData.stopAllSounds();
                            GameCanvas.entryTable[2] = 0xdf;
                        }
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 73) {
                        GameCanvas.menuFadeAction = 4;
                        GameCanvas.targetState = 15;
                        GameCanvas.returnState = 11;
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 68) {
                        GameCanvas.menuFadeAction = 2;
                        GameCanvas.askQuestion(94, 0, true);
                    } else if ((GameCanvas.entryTable[GameCanvas.cursor] & 0xfffffff) == 77) {
                        GameCanvas.menuFadeAction = 2;
                        GameCanvas.askQuestion(64, 0, true);
                    }
                } else if (GameUi.testFlag(1 << 16, false)) {
                    GameUi.setPendingState(13);
                    return;
                }
                GameUi.updateMenuFade(true);
            }
        }
        if (nMsg == 2) {
            // After a yes to dialog 95, paint returns without drawing, because the next update
            // restarts the level.
            if (GameCanvas.popupAnswered) {
                if (GameCanvas.popupTextId == 64 && GameCanvas.popupChoice == 1) {
                    GameCanvas.requestStop();
                    return;
                }
                if (GameCanvas.popupTextId == 95 && GameCanvas.popupChoice == 1) {
                    return;
                }
            }
            if (GameCanvas.redrawNeeded || GameCanvas.repaintNow || GameCanvas.selectionChanged) {
                if (GameCanvas.redrawNeeded) {
                    // GameLogic.drawGameScene runs only for redrawNeeded, not when repaintNow or
                    // selectionChanged alone brought the paint here.
                    GameLogic.drawGameScene();
                }
                GameLogic.setSoftKeys(41, 39, false);
                if (!GameCanvas.transitionActive) {
                    // The panel leaves a 20 px margin on each side and spans from y 25 to 26 px
                    // above the bottom. Black 16 px bars are drawn at the top and bottom.
                    GameCanvas.gfx.setColor(11857407);
                    GameCanvas.fillRect(20, 25, GameCanvas.getScreenWidth() - 40, GameCanvas.getScreenHeight() - 51);
                    GameCanvas.gfx.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), 16);
                    GameCanvas.fillRect(0, GameCanvas.getScreenHeight() - 16, GameCanvas.getScreenWidth(), 16);
                    GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 0, 0, GameCanvas.getScreenWidth() >> 1, 0, 0, 0, 0);
                    GameCanvas.fonts[0].setPalette(0);
                    GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(89), GameCanvas.getScreenWidth() >> 1, 8, 3);
                    GameUi.drawMenuList(GameCanvas.gfx, 114);
                    GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                } else {
                    GameCanvas.gfx.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), 16);
                }
                GameCanvas.redrawNeeded = false;
                // selectionChanged is cleared together with redrawNeeded, so one change causes one
                // repaint.
                GameCanvas.selectionChanged = false;
            }
        }
    }

    /**
     * Credits text that scrolls upward. Entry fills text 136 with the MIDlet-Version application
     * property, splits it into aboutLines and places textY at the bottom inset. Update picks a
     * speed from the held keys and scrolls, wrapping back to the bottom. It goes back to state 6
     * on 65536, the same value as 1 << 16. Paint clears the inset window and draws the lines that
     * fall inside it.
     */
    public static void showAboutScreen(GameCanvas canvas, int nMsg) throws Exception {
        // speed is a local, so it returns to 2 on every call. The faster and reverse speeds last
        // only while their flags are reported.
        int speed = 2;

        if (nMsg == 0) {
            GameCanvas.menuText = GameUi.getTextUpper(136);
            GameCanvas.menuText = GameCanvas.replaceArg(GameCanvas.menuText, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
            GameCanvas.aboutLines = GameCanvas.splitLines(GameCanvas.menuText);
            GameCanvas.noticeEnabled = false;
            if (GameCanvas.noticeEnabled) {
                GameLogic.setSoftKeys(-1, 43, false);
            } else {
                GameLogic.setSoftKeys(41, -1, false);
            }
            // getTextHeight is a static read that follows prepareText, so textHeight must be read
            // right after preparing this text.
            GameCanvas.fonts[0].prepareText(GameCanvas.menuText);
            GameCanvas.textHeight = Sprite.getTextHeight();
            GameCanvas.fonts[0].setSpacing(3);
            // Scrolling starts with the first line at the bottom edge of the window, 28 px above
            // the screen bottom.
            GameCanvas.textY = GameCanvas.getScreenHeight() - 28;
            GameCanvas.redrawNeeded = true;
            canvas.textMode = false;
        }

        if (nMsg == 1) {
            // Going back sets both the fade target and a direct setPendingState(6). Sound 0
            // restarts only when it is not already playing.
            if (GameUi.testFlag(65536, false) && !GameCanvas.noticeEnabled) {
                GameCanvas.menuFadeAction = 4;
                GameCanvas.targetState = 6;
                if (!GameCanvas.isSoundPlaying(0)) {
                    GameLogic.playMusic(0, 0, true);
                }
                GameUi.setPendingState(6);
                // The paint step skips the lines while aboutLines is null.
                GameCanvas.aboutLines = null;
            } else if (GameUi.testFlag(2304, true)) {
                speed = 4;
            } else if (GameUi.testFlag(1028, true)) {
                speed = -2;
            } else if (GameCanvas.noticeEnabled && GameUi.testFlag(32768, false)) {
                canvas.textMode = true;
            }

            // scroll the text upwards and restart from the bottom once it has passed
            if (GameCanvas.textY + GameCanvas.textHeight + 400 > 28) {
                // The wrap waits until textY + textHeight + 400 <= 28, which leaves a 400 px
                // gap after the last line. With textHeight 300 that happens at textY -672.
                GameCanvas.textY -= speed;
            } else {
                // After the wrap the text starts again from the bottom inset, as on entry.
                GameCanvas.textY = GameCanvas.getScreenHeight() - 28;
            }
            GameUi.updateMenuFade(true);
        }

        if (nMsg == 2) {
            // The full-screen clear runs only on redraw. The window clear below runs on every
            // paint.
            if (GameCanvas.redrawNeeded || GameCanvas.repaintNow) {
                GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            }
            // The two notice texts are re-wrapped on each paint and placed around the middle, each
            // using its own height. With a screen height of 208 and a text height of 40, the first
            // starts at 79 and the second at 129.
            if (canvas.textMode) {
                GameCanvas.setClip(0, 28, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 56);
                GameCanvas.fillRect(0, 28, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 56);

                GameCanvas.menuText = GameUi.getTextUpper(225);
                GameCanvas.menuText = GameCanvas.fonts[0].wrapText(GameCanvas.menuText, GameCanvas.getScreenWidth() - 60);
                GameCanvas.fonts[0].prepareText(GameCanvas.menuText);
                GameCanvas.textHeight = Sprite.getTextHeight();
                GameCanvas.fonts[0].setPalette(0);

                GameCanvas.fonts[0].drawPage(GameCanvas.gfx, GameCanvas.menuText, GameCanvas.getScreenWidth() >> 1, ((GameCanvas.getScreenHeight() - GameCanvas.textHeight) >> 1) - 5, 3);

                GameCanvas.menuText = GameUi.getTextUpper(226);
                GameCanvas.menuText = GameCanvas.fonts[0].wrapText(GameCanvas.menuText, GameCanvas.getScreenWidth() - 60);
                GameCanvas.fonts[0].prepareText(GameCanvas.menuText);
                GameCanvas.textHeight = Sprite.getTextHeight();
                GameCanvas.fonts[0].setPalette(0);

                GameCanvas.fonts[0].drawPage(GameCanvas.gfx, GameCanvas.menuText, GameCanvas.getScreenWidth() >> 1, ((GameCanvas.getScreenHeight() + GameCanvas.textHeight) >> 1) + 5, 3);
                GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                // This return leaves redrawNeeded set, so the full clear at the top repeats on
                // every paint while the notice shows.
                return;
            } else if (GameCanvas.redrawNeeded || GameCanvas.repaintNow) {
                GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(75), GameCanvas.getScreenWidth() >> 1, 8, 3);
            }
            // The window between 28 px from the top and 28 px from the bottom is cleared on every
            // paint, so the moving lines leave no trail.
            GameCanvas.setClip(0, 28, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 56);
            GameCanvas.fillRect(0, 28, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 56);
            // lineGap is the font spacing, which entry set to 3.
            int lineGap = GameCanvas.fonts[0].getSpacing();
            int lineHeight = GameCanvas.fonts[0].getLineHeight();

            if (GameCanvas.aboutLines != null) {
                for (int line = 0; line < GameCanvas.aboutLines.length; line++) {
                    // Only lines whose y lies inside the 28 px inset window are drawn. Lines step
                    // by lineHeight + lineGap, so with 12 and 2, line 3 sits at textY + 42.
                    if (GameCanvas.textY + line * (lineHeight + lineGap) <= GameCanvas.getScreenHeight() - 28 && GameCanvas.textY + line * (lineHeight + lineGap) >= 28) {
                        GameCanvas.fonts[0].setPalette(0);
                        GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameCanvas.aboutLines[line], GameCanvas.getScreenWidth() >> 1, GameCanvas.textY + line * (lineHeight + lineGap), 17);
                    }
                }
            }
            GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            GameCanvas.redrawNeeded = false;
        }
    }

    /**
     * Four help pages with wrap-around, grouped in two sections. Pages 0 and 1 show section text
     * 183, and pages 2 and 3 show section text 184. Page text ids run from 185 to 188. Paint does
     * not clear redrawNeeded, so once entry sets it, the page is redrawn on every paint.
     */
    public static void showHelpPages(int nMsg) throws Exception {
        if (nMsg == 0) {
            GameCanvas.helpPage = 0;
            GameCanvas.helpSection = 0;
            GameLogic.setSoftKeys(41, 43, false);
            GameCanvas.redrawNeeded = true;
        }

        if (nMsg == 1) {
            // Going back does not return, so page flags in the same update still change the page.
            if (GameUi.testFlag(65536, false)) {
                GameUi.setPendingState(GameCanvas.returnState);
            }
            if (GameUi.testFlag(4112, false)) {
                // Stepping back from page 0 wraps to page 3, and forward from page 3 wraps to page
                // 0.
                GameCanvas.helpPage--;
                if (GameCanvas.helpPage < 0) {
                    GameCanvas.helpPage = 3;
                }
                GameCanvas.redrawNeeded = true;
            }
            if (GameUi.testFlag(8256, false) || GameUi.testFlag(49184, false)) {
                GameCanvas.helpPage++;
                if (GameCanvas.helpPage > 3) {
                    GameCanvas.helpPage = 0;
                }
                GameCanvas.redrawNeeded = true;
            }
            // the first two pages belong to the first section, the rest to the second
            GameCanvas.helpSection = 0;
            if (GameCanvas.helpPage > 1) {
                GameCanvas.helpSection = 1;
            }
        }

        if (nMsg == 2 && (GameCanvas.redrawNeeded || GameCanvas.repaintNow)) {
            GameUi.drawTitleScreen();
            GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 0, 0, GameCanvas.getScreenWidth() >> 1, 0, 0, 0, 0);
            GameCanvas.fonts[0].setPalette(0);
            GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(73), GameCanvas.getScreenWidth() >> 1, 8, 3);
            GameCanvas.fonts[0].setPalette(4);
            GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(183 + GameCanvas.helpSection), GameCanvas.getScreenWidth() >> 1, 50, 3);
            GameCanvas.fonts[0].setPalette(0);
            GameCanvas.fonts[0].drawPage(GameCanvas.gfx, GameUi.getTextUpper(185 + GameCanvas.helpPage), GameCanvas.getScreenWidth() >> 1, 70, 17);
            // The label counts from 1, so page index 1 shows "( 2 / 4 )".
            String pageLabel = (new StringBuffer()).append("( ").append(GameCanvas.helpPage + 1).append(" / ").append(4).append(" )").toString();
            GameCanvas.fonts[0].setPalette(4);
            GameCanvas.fonts[0].drawString(GameCanvas.gfx, pageLabel, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 20, 17);
        }
    }

    /**
     * Level results screen. Entry computes the rank and plays sound 2. Update either advances to
     * the next level on 1 << 15, or returns to the main menu on 1 << 16 when resultCode is not -1.
     * In that case it may also raise maxUnlocked and save it. Paint draws the scene and the stats
     * through a clip that widens from the centre.
     */
    public static void showLevelResults(GameCanvas canvas, int nMsg) throws Exception {
        if (nMsg == 0) {
            GameLogic.setSoftKeys(-1, 43, false);
            GameCanvas.menuFadeDirection = 1;
            GameCanvas.menuFadeTime = 0L;
            GameUi.computeRank();
            GameCanvas.redrawNeeded = true;
            GameLogic.playMusic(0, 2, false);
        }

        if (nMsg == 1) {
            if (GameUi.testFlag(1 << 15, false)) {
                canvas.advanceLevel();
                GameUi.resetSession();
                // resultMode 1 hides the stats on later paints, while the scene is still drawn.
                GameCanvas.resultMode = 1;
            } else if (GameUi.testFlag(1 << 16, false) && GameCanvas.resultCode != -1) {
                GameCanvas.loadTarget = 2;
                GameCanvas.targetState = 6;
                GameUi.setPendingState(4);
                GameCanvas.resumeMusic = 1;
                // maxUnlocked grows only after finishing the highest level reached so far,
                // outside time attack, and stops at 7.
                if (!GameCanvas.timeAttackMode && GameCanvas.currentLevel == GameCanvas.maxUnlocked && GameCanvas.maxUnlocked < 7) {
                    GameCanvas.maxUnlocked++;
                    GameUi.saveSettings();
                }
            }
            GameUi.updateMenuFade(true);
        }

        if (nMsg == 2 && (GameCanvas.redrawNeeded || GameCanvas.repaintNow)) {
            GameLogic.drawGameScene();
            // the visible area widens from the centre as the timer runs
            int width = (int) (GameCanvas.getScreenWidth() * GameCanvas.menuFadeTime / 300L);
            GameCanvas.setClip((GameCanvas.getScreenWidth() - width) >> 1, 0, width, GameCanvas.getScreenHeight());
            if (GameCanvas.resultMode != 1) {
                GameUi.drawStats();
            }
            // The black bottom strip is drawn under the same widening clip, so it also grows from
            // the centre.
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, GameCanvas.getScreenHeight() - 20, GameCanvas.getScreenWidth(), 20);
            GameCanvas.redrawNeeded = false;
        }
    }

    /**
     * Game over. Entry opens a yes/no dialog built from text 160, seven spaces, text 93 and "? ".
     * Update checks only popupChoice: 1 restarts the level in state 13, and 0 returns to the main
     * menu through loading. Paint redraws the game scene when flagged.
     */
    public static void showGameOver(GameCanvas canvas, int nMsg) throws Exception {
        if (nMsg == 0) {
            GameLogic.setSoftKeys(-1, 39, false);
            GameCanvas.menuFadeDirection = 1;
            GameCanvas.menuFadeTime = 0L;
            GameCanvas.redrawNeeded = true;
            GameCanvas.menuFadeAction = 2;
            // The question is passed as text rather than an id, so update tests popupChoice
            // without checking popupTextId.
            GameCanvas.askQuestionText((new StringBuffer()).append(GameUi.getTextUpper(160)).append("       ").append(GameUi.getTextUpper(93)).append("? ").toString(), 0, false);
        }

        if (nMsg == 1) {
            if (GameCanvas.popupAnswered) {
                GameCanvas.popupAnswered = false;
                GameCanvas.menuFadeTime = 0L;
                GameCanvas.menuFadeDirection = 1;
                // Choice 1 repeats the pause menu's restart steps, and choice 0 repeats its main
                // menu steps. Any other value only clears the answer.
                if (GameCanvas.popupChoice == 1) {
                    GameCanvas.savedPlayer = null;
                    GameCanvas.levelStartTime = 0L;
                    GameUi.restartLevel(0);
                    GameUi.setPendingState(13);
                    return;
                }
                if (GameCanvas.popupChoice == 0) {
                    GameCanvas.loadTarget = 2;
                    GameCanvas.targetState = 6;
                    GameUi.setPendingState(4);
                    GameCanvas.resumeMusic = 1;
                }
            }

            GameUi.updateMenuFade(true);
        }

        if (nMsg == 2 && (GameCanvas.redrawNeeded || GameCanvas.repaintNow)) {
            GameLogic.drawGameScene();
            GameCanvas.redrawNeeded = false;
        }
    }

    /**
     * Level selection. Entry works out the pack of the current level, that level's index inside
     * its pack, which becomes savedCursors[8], and the last pack reached through maxUnlocked. It
     * then builds the list. Update passes input to GameLogic.handleLevelListInput. A confirm picks
     * a level and targets state 24, and 1 << 16 goes back to state 6.
     */
    public static void showContinueMenu(GameCanvas canvas, int nMsg) throws Exception {
        if (nMsg == 0) {
            GameLogic.setSoftKeys(41, 39, false);
            GameCanvas.menuFadeDirection = 1;
            GameCanvas.menuFadeTime = 0L;
            GameCanvas.packIndex = GameCanvas.levelPackIndex(GameCanvas.currentLevel);
            GameCanvas.savedCursors[8] = GameCanvas.levelIndexInPack(GameCanvas.currentLevel);
            GameCanvas.lastPackIndex = GameCanvas.levelPackIndex(GameCanvas.maxUnlocked);
            GameLogic.buildLevelList();
            GameCanvas.redrawNeeded = true;
        }

        if (nMsg == 1) {
            GameLogic.handleLevelListInput(canvas);
            // A confirm counts only while anySelected is set.
            if (GameUi.testFlag(49184, false) && GameCanvas.anySelected) {
                // The cursor is turned into a level number across all packs before the target
                // state is set.
                GameCanvas.currentLevel = GameUi.globalLevelIndex(GameCanvas.cursor);
                GameCanvas.menuFadeAction = 4;
                GameCanvas.targetState = 24;
            }
            // The back test does not exclude the confirm above, so both can act on the same
            // update.
            if (GameUi.testFlag(1 << 16, false)) {
                GameUi.setPendingState(6);
            }
            GameUi.updateMenuFade(true);
        }
        if (nMsg == 2 && (GameCanvas.redrawNeeded || GameCanvas.repaintNow)) {
            GameUi.drawTitleScreen();
            GameUi.drawSelectionMenu();
            GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            GameCanvas.redrawNeeded = false;
        }
    }

    /**
     * Level intro. Entry wraps text 171 + currentLevel, so level 3 uses text 174, to the screen
     * width minus 10 and places it at the bottom inset. Update scrolls the text, or keeps it
     * centred when it fits. Flag 16416 fades with action 1 to state 13 and sets loadTarget 1.
     */
    public static void showLevelIntro(GameCanvas canvas, int nMsg) throws Exception {
        if (nMsg == 0) {
            GameCanvas.menuText = GameUi.getTextUpper(171 + GameCanvas.currentLevel);
            GameCanvas.menuText = GameCanvas.fonts[0].wrapText(GameCanvas.menuText, GameCanvas.getScreenWidth() - 10);
            GameCanvas.fonts[0].prepareText(GameCanvas.menuText);
            GameCanvas.textHeight = Sprite.getTextHeight();
            GameCanvas.fonts[0].setSpacing(3);
            GameLogic.setSoftKeys(-1, -1, false);
            GameCanvas.textY = GameCanvas.getScreenHeight() - 28;
            GameUi.loadResources();
            GameCanvas.redrawNeeded = true;
        }
        if (nMsg == 1) {
            int speed = 1;
            // Moving on uses menuFadeAction 1 here, where the menus use 4.
            if (GameUi.testFlag(16416, false)) {
                GameCanvas.menuFadeAction = 1;
                GameCanvas.targetState = 13;
                // loadTarget 1 is the value showLoadingScreen checks for its extra loading artwork.
                GameCanvas.loadTarget = 1;
            } else if (GameUi.testFlag(2304, true)) {
                speed = 2;
            } else if (GameUi.testFlag(1028, true)) {
                speed = -1;
            }
            // The text wraps once its bottom, textY + textHeight, reaches y 28.
            if (GameCanvas.textY + GameCanvas.textHeight > 28) {
                GameCanvas.textY -= speed;
            } else {
                // After the wrap the text starts again from the bottom inset, as on entry.
                GameCanvas.textY = GameCanvas.getScreenHeight() - 28;
            }
            // text that fits on screen stays centred
            if (GameCanvas.textHeight <= GameCanvas.getScreenHeight() - 56) {
                // This runs after the scroll, so text that fits is put back to the middle on every
                // update. With a screen height of 208, the window is 152 px, and a 100 px text
                // stays at y 104.
                GameCanvas.textY = GameCanvas.getScreenHeight() >> 1;
            }
            GameUi.updateMenuFade(true);
        }
        if (nMsg == 2) {
            GameUi.drawTitleScreen();
            // The hint blinks on bit 512 of the clock, the same timing the title screen uses.
            if ((System.currentTimeMillis() & 512L) != 0L) {
                canvas.drawFontText(0, 0, GameUi.getTextUpper(63), GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 18, 3);
            }

            GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 0, 0, GameCanvas.getScreenWidth() >> 1, 0, 0, 0, 0);
            GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(GameCanvas.levelNameIds[GameCanvas.currentLevel]), GameCanvas.getScreenWidth() >> 1, 8, 3);
            // The clip limits the intro text to the window 28 px in from the top and bottom. It is
            // reset after drawing.
            GameCanvas.setClip(0, 28, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 56);

            GameCanvas.fonts[0].setPalette(4);

            if (GameCanvas.textHeight <= GameCanvas.getScreenHeight() - 56) {
            }
            GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameCanvas.menuText, GameCanvas.getScreenWidth() >> 1, GameCanvas.textY, 3);
            GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
    }

    /**
     * Item unlock animation driven by mapState. In state 3 it finds the first locked requirement
     * of the level and starts the marker on item + 1 (state 0). When that animation ends, it
     * switches to currentItem and finds its slot (state 1). When the second ends, it sets the
     * item's bit and scans again. With nothing left it goes to state 2, a confirm moves it to 4,
     * and a confirm in 4 advances the level. Exceptions are swallowed.
     */
    public static void showItemUnlock(GameCanvas canvas, int nMsg) throws Exception {
        try {
            int index;
            if (nMsg == 0) {
                GameUi.loadResources();
                GameLogic.setSoftKeys(-1, 43, false);
                // The marker sprite is loaded from pack /7 only when mapMarker is null. Leaving
                // sets it to null, so every entry loads it again.
                if (GameCanvas.mapMarker == null) {
                    GameCanvas.mapMarker = new GameObject();
                    GameCanvas.openPack("/7");
                    GameCanvas.mapMarker.sprite = GameCanvas.loadSprite(6, 511, true, true);
                    GameCanvas.closeResource();
                }
                GameCanvas.mapState = 3;
                GameCanvas.redrawNeeded = true;
            }

            if (nMsg == 3) {
                GameCanvas.mapMarker = null;
            }

            if (nMsg == 1) {
                // Flag 32768 skips the animation, except in states 2 and 4, where the same flag
                // moves to the next state.
                if (GameUi.testFlag(32768, false) && GameCanvas.mapState != 2 && GameCanvas.mapState != 4) {
                    // skip the animation and unlock every item of the level at once
                    for (index = 0; index < GameCanvas.levelRequirements[GameCanvas.currentLevel].length; index++) {
                        // An item's bit index is (id - 17) >> 1, because subtraction binds tighter
                        // than the shift. Id 21 uses bit 2.
                        if (((GameCanvas.unlockFlags >> (GameCanvas.levelRequirements[GameCanvas.currentLevel][index] - 17 >> 1)) & 1) == 0) {
                            GameCanvas.unlockFlags |= 1 << (GameCanvas.levelRequirements[GameCanvas.currentLevel][index] - 17 >> 1);
                        }
                    }
                    GameCanvas.mapState = 2;
                    return;
                }
                // This test does not exclude the switch below, which still runs on the same
                // update.
                if (GameUi.testFlag(1 << 16, false) && GameCanvas.resultCode != -1) {
                    GameCanvas.loadTarget = 2;
                    GameCanvas.targetState = 6;
                    GameUi.setPendingState(4);
                    GameLogic.clearCache();
                    GameCanvas.resumeMusic = 1;
                    // maxUnlocked grows only after finishing the highest level reached so far,
                    // outside time attack, and stops at 7.
                    if (!GameCanvas.timeAttackMode && GameCanvas.currentLevel == GameCanvas.maxUnlocked && GameCanvas.maxUnlocked < 7) {
                        GameCanvas.maxUnlocked++;
                        GameUi.saveSettings();
                    }
                }
                switch (GameCanvas.mapState) {
                    case 0:
                        // The animation counts as finished when the marker shows its last frame,
                        // getFrameCount() - 1.
                        if (GameCanvas.mapMarker.getFrame() == GameCanvas.mapMarker.getFrameCount() - 1) {
                            GameCanvas.mapMarker.setState(GameCanvas.currentItem, 0);
                            GameCanvas.mapState = 1;
                            // itemX is set before the comparison, so the break leaves it at the
                            // matching slot. A match at index 2 gives 68. With no match, itemX
                            // ends at the last slot.
                            for (index = 0; index < GameCanvas.levelRewards.length; index++) {
                                GameCanvas.itemX = 28 + index * 20;
                                if (GameCanvas.levelRewards[index] == GameCanvas.currentItem) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 1:
                        if (GameCanvas.mapMarker.getFrame() == GameCanvas.mapMarker.getFrameCount() - 1) {
                            // currentItem is the requirement plus 1, so (currentItem - 1 - 17) >>
                            // 1 reaches the bit tested in state 3. Requirement 21 gives item 22
                            // and (22 - 18) >> 1 = 2.
                            GameCanvas.unlockFlags |= 1 << (GameCanvas.currentItem - 1 - 17 >> 1);
                            GameCanvas.mapState = 3;
                        }
                        break;
                    case 2:
                        if (GameUi.testFlag(32768, false)) {
                            GameCanvas.mapState = 4;
                            GameLogic.setSoftKeys(-1, 43, false);
                        }
                        break;
                    case 3:
                        // Requirements are checked in array order, and the return starts one item
                        // per pass. Each item's unlock sends the state back to 3, which finds the
                        // next locked one.
                        for (index = 0; index < GameCanvas.levelRequirements[GameCanvas.currentLevel].length; index++) {
                            if (((GameCanvas.unlockFlags >> (GameCanvas.levelRequirements[GameCanvas.currentLevel][index] - 17 >> 1)) & 1) == 0) {
                                GameCanvas.mapState = 0;
                                GameCanvas.mapMarker.setState(GameCanvas.levelRequirements[GameCanvas.currentLevel][index] + 1, 0);
                                GameCanvas.currentItem = GameCanvas.levelRequirements[GameCanvas.currentLevel][index] + 1;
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

                SpriteBehaviors.overlapsRect(GameCanvas.mapMarker, GameCanvas.viewBounds);
                GameUi.updateMenuFade(true);
            }

            // Every message other than paint ends here.
            if (nMsg != 2) {
                return;
            }

            GameUi.drawTitleScreen();
            GameLogic.setRgbColor(11857407);
            // The band is filled from y 58 down to y 183, behind frames 2 and 3 and the heading,
            // text 198.
            GameLogic.fillClippedRect(0, 58, GameCanvas.getScreenWidth(), 125);

            GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 2, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0, 0, 0);
            GameCanvas.uiSprite.paintFrame(GameCanvas.gfx, 3, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0, 0, 0);
            GameCanvas.fonts[0].setPalette(4);
            GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(198), GameCanvas.getScreenWidth() >> 1, 62, 3);
            // Slots sit at y 146, 20 px apart from x 28. A slot shows frame 31 while bit index of
            // unlockFlags is clear, and its levelRewards frame once the bit is set.
            if (GameCanvas.mapState != 4) {
                for (index = 0; index < GameCanvas.levelRewards.length; index++) {
                    int x = 28 + index * 20;
                    if (((GameCanvas.unlockFlags >> index) & 1) == 0) {
                        GameCanvas.mapMarker.sprite.paintFrame(GameCanvas.gfx, 31, 0, x, 146, 0, 0, 0);
                    } else {
                        GameCanvas.mapMarker.sprite.paintFrame(GameCanvas.gfx, GameCanvas.levelRewards[index], 0, x, 146, 0, 0, 0);
                    }
                }
            }
            // In state 0 the marker is drawn at the screen centre, and in state 1 at its slot's
            // itemX. State 2 adds text 199, state 4 shows only text 221 without the slots, and
            // state 3 draws nothing more.
            if (GameCanvas.mapState == 0) {
                GameCanvas.mapMarker.drawAt(GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1);
            } else if (GameCanvas.mapState == 1) {
                GameCanvas.mapMarker.drawAt(GameCanvas.itemX, 146);
            } else {
                if (GameCanvas.mapState != 2) {
                    if (GameCanvas.mapState == 4) {
                        GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(221), GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 3);
                    }
                    return;
                }
                GameCanvas.fonts[0].drawString(GameCanvas.gfx, GameUi.getTextUpper(199), GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) - 10, 3);
            }
        } catch (Exception ignored) {
        }
    }

}

/*
 * Holds the game's screen state, reads key codes for each menu and screen, and advances the world
 * once per tick. Key handlers put key codes into cursorX2 or move menuCursor, attackState and the
 * x, y and item cursors. They also set gameState2 and armState, which the next call reads.
 * updateGame picks its work by cameraZone and then by armIndex, and many paths end in changeScene,
 * setState or changeStage. The counters creditsTimer, animTimer2, introTimer and loadPhase are
 * shared between paths, so each reset matters to the path that reads it next.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * One Canvas instance holds the live fields; the key-state and mode flags it shares are static.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * In the pause menu, 4 means no row is open. Confirming a row copies menuCursor (0 to 3) into
	 * this field, and each branch sets it back to 4 on exit.
	 */
	private byte armState = 4;
	public static int frameCounter = 0;
	/**
	 * Holds a pending key code (1, 2, 4, 8, 16, 4096 or 8192) that handleGameKeys compares
	 * against; it is set back to 0 once a handler has consumed it.
	 */
	public static int cursorX2 = 0;
	public static int cursorY2;
	/**
	 * One progress counter per skill row, indexed by itemCursor (0 to 5).
	 */
	public int[] skillProgress = new int[6];
	/**
	 * Column 1 of each row is the skill level; training only runs while that level is 1 or 2.
	 */
	public static byte[][] skillLevels;
	/**
	 * Four ints passed to Sprite.rectsOverlap as the rectangle the roaming camera must not touch.
	 */
	private int[] hitBox = new int[4];
	private int targetX;
	private int targetY;
	private int pendingAction;
	private int loadPhase;
	private int creditsTimer;
	private int animTimer2;
	public int animTick;
	public int cameraX;
	public int cameraY;
	public int panelX;
	public int attackState;
	public int menuCursor;
	public int tick;
	public int introTimer = 0;
	public int fadeSteps = 15;
	public boolean paused;
	public int cursorIndex = 0;
	public short hoverIndex = -1;
	/**
	 * updateFade lowers this by fadeSpeed each tick: from 320 at speed 2 it reaches -52 after 186
	 * ticks, and the menu opens on the next tick.
	 */
	private short creditsY = 320;
	private short fadeSpeed = 2;
	public static short frameTicks;
	public short screenHeight;
	public short[] enemyHpList;
	public short[] enemyAtkList;
	public short[] colTiles;
	public short[] heightsTable;
	public short[] itemTiles;
	public byte[] byteBuffer;
	public short[] eventIds;
	public short mapX;
	public short bossHp;
	public short mapRows;
	public short mapCols;
	public byte demoStep;
	public byte subMode;
	public byte difficulty;
	public String dialogText = null;
	private byte mapId;
	private byte demoStep2 = -1;
	private byte savedState;
	private byte loadSlot;
	private byte gameState2;
	private byte dialogId;
	public static byte globalMode;
	public static byte activeSlot;
	public byte[][] demoFrames;
	public byte[] collisionMap;
	public byte[] mapLayer;
	public byte[] objectLayer;
	public byte armorId = -1;
	public static byte gameState;
	public byte lastActionC = -1;
	public byte armIndex;
	public byte cameraZone;
	public byte introPhase = -1;
	public byte armFrame;
	public static boolean fastLoad;
	public boolean musicOn;
	public boolean animating2;
	public boolean autoAttack = false;
	public Actor[] actors;
	public Actor player;
	public Actor camera;
	public PlayerActor hero;
	public PlayerActor[] pets;
	public Enemy[] enemies;
	public DemoNpc[] effectList;
	public EventHandler battleManager;
	public GameLoader audio;
	public Effects[] effects = new Effects[20];
	public Bullet[] bullets = new Bullet[10];
	public Prop[] gems;
	public MovingSprite[] buttonsAlt;
	public MovingSprite[] balloons;
	public Effect[] effects2 = new Effect[20];
	public SlotScreen currentBattle;
	public UpgradeScene currentMenu;
	public Image[] menuImages = new Image[9];
	public Image[] effectImages = new Image[16];
	public boolean isBusy, isReady;
	public static boolean debugEnabled;
	public int cursorX;
	public int cursorY;
	public int itemCursor;
	public int debugStep;
	/**
	 * Current level for each of the armament rows. It is capped at 4, so each costTable row needs
	 * five entries.
	 */
	public int[] levelIndices = new int[4];
	public boolean fireHeld = false;
	public static boolean hpFull, isLost;
	public int animFrame;
	public int demoEndFrame;
	public byte lastCommand;
	public Effect[] effects3;
	public int[][] costTable;
	/**
	 * Points gathered toward the next level of each armament row; this goes back to 0 when a level
	 * is reached.
	 */
	public int[] eventTimes2;
	public PlayerActor heroSprite;
	/**
	 * updateIntroWait leaves the first zone once this count passes 10.
	 */
	public static int introCounter;

	/**
	 * Drops every menu image reference before asking for a collection, so the images can be
	 * reclaimed.
	 */
	private void clearImageCache() {
		for (int i = 0; i < menuImages.length; i++) menuImages[i] = null;
		System.gc();
	}

	/**
	 * Does nothing unless a key code is pending. Otherwise it restores the two selectors that
	 * updateGame dispatches on from the values saved in savedState and loadSlot.
	 */
	private void restoreSavedState() {
		if (cursorX2 != 0) {
			if (musicOn) audio.playMusic();
			armIndex = (byte) savedState;  // 恢复 armIndex (byte)
			cameraZone = (byte) loadSlot; // 恢复 cameraZone (byte)
		}
	}

	private void handleCancelKey(int key) {
		if (key == 8192) openMainMenu();
	}

	/**
	 * On the revive prompt, confirm at row 0 revives the hero and resumes, and row 1 leaves to the
	 * main menu. Up and down clamp menuCursor to 0 or 1.
	 */
	private void handleActionKey(int key) {
		switch (key) {
			case 4096: case 16:
				switch (menuCursor) {
					case 0: hero.revive(); changeScene((byte) 0); break;
					case 1: openMainMenu(); break;
				}
				break;
			case 1: case 2:
				moveCursor(0, 1, key);
				break;
		}
	}

	/**
	 * The stage is unloaded before the menu images load, so both sets are not held together.
	 */
	private void openMainMenu() {
		audio.unloadStage();
		audio.loadPhaseImages(3, true);
		setState((byte) 18, (byte) 3);
	}

	/**
	 * Acts only in the play and demo sub-states (4, 5, 8, 9). Other states ignore the request.
	 */
	private void returnToMenu(byte nextScene) {
		switch (armIndex) {
			case 4: case 5: case 8: case 9:
				animating2 = false;
				changeScene(nextScene);
				player.frameTick = 0;
				pendingAction = 0;
				clearLevel();
		}
	}

	/**
	 * Zeroing attackState also moves the top tab back to the first one.
	 */
	private void setMenuState(int state, int cursor) {
		gameState2 = (byte) state;
		menuCursor = cursor;
		attackState = 0;
		animTick = 0;
	}

	/**
	 * Only the skill screen (6) clears the x and y cursors; other modes keep their old positions.
	 */
	private void setCursorMode(int mode) {
		gameState2 = (byte) mode;
		switch (gameState2) {
			case 6:                         // 武学选择界面
				cursorY = 0;
				cursorX = 0;
				break;
		}
	}

	private void handleGameKeys(int key) {
		try {
			// 面板展开动画未完成时不响应按键
			if (animTimer2 < effectImages[0].getWidth() - 8) return;

			// While settings or the list row is open, or fire is held, these top-level keys are
			// ignored.
			if (armState == 1 || armState == 2 || fireHeld) {
			} else {
				// Key 8 steps attackState down and key 4 steps it up, both wrapping through 0 to
				// 3. For example, attackState 0 with key 8 becomes 3.
				if (key == 8) {
					menuCursor = 0;
					isReady = true;
					moveCursor(0, 3, 4);
				} else if (key == 4) {
					menuCursor = 0;
					isBusy = true;
					moveCursor(0, 3, 8);
				} else if (key == 8192) {
					debugStep = 1;
					audio.loadPanelImages(7, false);
					debugStep = 2;
					menuCursor = 0;
					changeScene((byte) 0);
					debugStep = 3;
					cursorX2 = 0;
				} else if ((key == 4096 || key == 16) && gameState2 == 6) {
				debugStep = 4;
					if (!fireHeld) cursorX2 = 0;      // 避免重复进入时重置 cursorX2
					fireHeld = true;
				}
			}

			// The flags set above are consumed here. The new tab picks gameState2: tab 0 gives
			// mode 0, 1 gives 5, 2 gives 7 and 3 gives 6.
			if (isReady || isBusy) {
				isBusy = isReady = false;
				switch (attackState) {
					case 0:
						debugStep = 5;
						System.out.println("GAME_SYSTEM.............");
						setCursorMode(0);
						break;
					case 1:
						System.out.println("GAME_ACTOR_STATE..............");
						debugStep = 6;
						setCursorMode(5);
						break;
					case 2:
						System.out.println("GAME_ARMAMENT.............");
						debugStep = 7;
						setCursorMode(7);
						break;
					case 3:
						System.out.println("GAME_SKILL..............");
						debugStep = 8;
						setCursorMode(6);
						break;
				}
			}

			switch (gameState2) {
				case 0:
					// Row moves and selection only happen while no row is open. Confirm copies the
					// highlighted row into armState.
					if (armState == 4) {
						switch (cursorX2) {
							case 1:
								moveCursor(0, 3, 1);
								break;
							case 2:
								moveCursor(0, 3, 2);
								break;
							case 16:
							case 4096:
								armState = (byte) menuCursor;
								cursorX2 = 0;
								// 若进入设置，设置子项默认值
								if (armState == 1) {
									cursorX = (musicOn) ? 0 : 1;  // 0=音乐开, 1=音乐关
								}
								break;
							default:
								break;
						}
					}

					// This runs on every call, so an open row keeps handling cursorX2 until its
					// back key sets armState to 4.
					switch (armState) {
						case 0:
							debugStep = 10;
							audio.loadPanelImages(7, false);
							armState = 4;
							changeScene((byte) 0);
							break;
						// Both arrow keys toggle cursorX between 0 and 1, because each helper
						// wraps the other way. Music is only started or stopped when its state
						// differs from the new choice.
						case 1:
							{
								debugStep = 11;
								armState = 1;
								switch (cursorX2) {
									case 1:
										decrementCursorX(1, 0);
										switch (cursorX) {
											case 0:     // 音乐开
												if (!musicOn) audio.playMusic();
												break;
											case 1:     // 音乐关
												if (musicOn) audio.stopMusic(true);
												break;
											default :
												break;
										}
										break;
									case 2:
										incrementCursorX(1, 0);
										switch (cursorX) {
											case 0:     // 音乐开
												if (!musicOn) audio.playMusic();
												break;
											case 1:     // 音乐关
												if (musicOn) audio.stopMusic(true);
												break;
											default :
												break;
										}
										break;
									case 8192:
										debugStep = 12;
										// Back keeps menuCursor on row 1, so the cursor stays on
										// the settings row.
										setMenuState(0, 1);
										armState = 4;
										cursorX = 0;
										break;
								}
							}
							break;
						case 2: {
							armState = 2;
							switch (cursorX2) {
								case 4:
									// cursorY wraps through 0 to 3 in both directions.
									decrementCursorY(0, 3);
									break;
								case 8:
									incrementCursorY(3, 0);
									break;
								case 8192:
									setMenuState(0, 2);
									armState = 4;
									cursorY = 0;
									break;
							}
							break;
						}
						case 3:
							debugStep = 13;
							armState = 4;
							setState((byte) 18, (byte) 9);
							changeScene((byte) 28);
							break;
					}
					break;
				case 6:
					debugStep = 15;
					// fireHeld follows the fire key on every call, and updateByGameState reads it
					// to drive skill training.
					if (isKeyDown(16)) fireHeld = true;
					else fireHeld = false;;
					switch (cursorX2) {
						case 1:
							// itemCursor wraps through 0 to 5. Keys 8 and 2 both move it forward.
							decrementItemCursor(0, 5);
							break;
						case 8:
						case 2:
							incrementItemCursor(5, 0);
							break;
					}
					break;
				case 7:
					debugStep = 16;
					// Each call with the key held adds 10 to the row's points, but only while they
					// are below the current level's cost and the level is under 4. With a cost of
					// 30, three held ticks reach 30; the level then rises and the points go back
					// to 0.
					if (isKeyDown(16)) {
						if (player.stats[5].value > 0 &&
							eventTimes2[menuCursor] < costTable[menuCursor][levelIndices[menuCursor]] && levelIndices[menuCursor] < 4) {
							player.stats[5].add(10);
							eventTimes2[menuCursor] += 10;
						}
							// The level only rises when the points equal the cost exactly.
							if (eventTimes2[menuCursor] == costTable[menuCursor][levelIndices[menuCursor]]) {
							if (levelIndices[menuCursor] < 4) levelIndices[menuCursor] ++;
							else levelIndices[menuCursor] = 4;
							eventTimes2[menuCursor] = 0;
						}
					}
					switch (cursorX2) {
						case 1:
						case 2:
							moveCursor(0, 2, key);
							break;
					}
					break;
			}
		} catch (Exception e1) {
			System.out.println("inputGameMenu = ex = "+e1);
			System.out.println("debug============"+ debugStep);
		}
	}

	private void handleDebugKey(int key) {
		if (key == 8192) {
			gameState = 1;
			changeStage((byte) 0, (byte) 15);
			audio.setSoundEnabled(false);
		}
	}

	/**
	 * armFrame wraps through 0 to 2. Confirm on row 0 or row 1 uses an item to restore a stat, and
	 * row 2 does nothing.
	 */
	private void handleMenuKey(int key) {
		if (key == 8192) {
			changeScene((byte) 0);
			return;
		}
		switch (key) {
			case 1:
				armFrame = (armFrame == 0) ? 3 - 1 : (byte)(armFrame - 1);
				break;
			case 2:
				armFrame = (armFrame == 2) ? 0 : (byte)(armFrame + 1);
				break;
			case 4096: case 16:
				switch (armFrame) {
					case 0:       // 处理状态0的情况
						// If stats[1] is below max and stats[22] still has a charge, one charge is
						// used and half of max is restored, capped at max. With max 100 and value
						// 70, 70 + 50 = 120, so the value becomes 100. If the stat is already
						// full, isLost is toggled.
						if (player.stats[1].value < player.stats[1].max) {
							if (player.stats[22].value > 0) {
								player.stats[22].value--; // 减少状态22的值

								if (player.stats[1].value + player.stats[1].max/2 <= player.stats[1].max) {
									player.stats[1].value += player.stats[1].max/2;  // 增加上限的一半,最多不超过上限
								} else {
									player.stats[1].value = player.stats[1].max;
								}
							}
								break;
						} else {
							isLost = !isLost;  // 切换值
						}
						break;
					case 1:       // 处理状态1的情况
						// Same rule for stats[0], using a charge from stats[21]. hpFull is toggled
						// when the stat is already full.
						if (player.stats[0].value < player.stats[0].max) {
						if (player.stats[21].value > 0) {
							player.stats[21].value--; // 减少状态21的值

							if (player.stats[0].value + player.stats[0].max/2 <= player.stats[0].max) {
								player.stats[0].value += player.stats[0].max/2;// 增加上限的一半,最多不超过上限
							} else {
								player.stats[0].value = player.stats[0].max;
							}
						}
							break;
						} else  hpFull = !hpFull;
						break;
				}
				break;
		}
	}

	/**
	 * Actions 1 and 2 clamp menuCursor to the range min to max. Actions 4 and 8 wrap attackState:
	 * stepping below min gives max, and stepping above max gives min.
	 */
	public final void moveCursor(int min, int max, int action) {
		switch (action) {
			case 1: menuCursor = (menuCursor > min) ? menuCursor - 1 : min; break;
			case 2: menuCursor = (menuCursor < max) ? menuCursor + 1 : max; break;
			case 4:
				attackState = (attackState > min) ? attackState - 1 : max;
				break;
			case 8:
				attackState = (attackState < max) ? attackState + 1 : min;
				break;
		}
	}

	private void decrementCursorY(int stop, int reset) {
		cursorY = (cursorY != stop)? cursorY - 1 : reset;
	}

	private void incrementCursorY(int stop, int reset) {
		cursorY = (cursorY != stop)? cursorY + 1 : reset;
	}

	/**
	 * This one compares against reset rather than stop. With (1, 0), cursorX 0 becomes 1 and
	 * cursorX 1 becomes 0.
	 */
	private void decrementCursorX(int stop, int reset) {
		cursorX = (cursorX != reset)? cursorX - 1 : stop;
	}

	private void incrementCursorX(int stop, int reset) {
		cursorX = (cursorX != stop)? cursorX + 1 : reset;
	}

	private void incrementItemCursor(int stop, int reset) {
		itemCursor = (itemCursor != stop)? itemCursor + 1 : reset;
	}

	/**
	 * With (0, 5), itemCursor 0 wraps to 5; any other value steps down by one.
	 */
	private void decrementItemCursor(int stop, int reset) {
		itemCursor = (itemCursor != stop) ? itemCursor - 1 : reset;
	}

	/**
	 * Each branch calls keyReleased(0) after changing scene. Back also clears the isLost and
	 * hpFull toggles.
	 */
	private void handleSoftKey(int key) {
		switch (key) {
			case 4096:
				changeScene((byte) 7);
				keyReleased(0);
				break;
			case 8192:
				isLost = false;
				hpFull = false;
				changeScene((byte) 10);
				keyReleased(0);
				break;
			case 32:
				changeScene((byte) 11);
				keyReleased(0);
		}
	}

	/**
	 * A new PlayerActor always replaces hero, and audio.loadPlayer fills it only when autoAttack
	 * is set. Errors are printed, not thrown.
	 */
	public final void createSaveData() {
		try {
			if(autoAttack) {
				hero = new PlayerActor();
				audio.loadPlayer(hero);
			} else {
				hero = new PlayerActor();
			}
		} catch (Exception e1) {
			System.out.println("createData error = "+e1);
		}
	}

	private void updateSprites() {
		updateArray(balloons);
		updateArray(buttonsAlt);
		updateArray(actors);
		updateArray(effects);
		updateEffects2();
		// The old value is compared before the increment. With demoEndFrame 5, the 7th call sets
		// animating2 and restarts the count.
		if (creditsTimer++ > demoEndFrame) {
			animating2 = true;
			creditsTimer = 0;
		}
	}

	private void updateGame() {
		try {
			// The mask reads the byte zone as unsigned.
			switch (cameraZone & 0xff) {
				case 0:
					updateIntroWait();
					break;
				case 1:
					updateTransition();
					break;
				case 9:
					switch (armIndex) {
						case 0: {
							updateBattleStep();
							battleManager.processQueue();
							break;
						}

						case 1:
							updateFade();
							break;

						case 3:
							tickPhase();
							updateArray(effectList);
							updateArray(actors);
							updateArray(gems);
							break;

						// step records the last stage reached, so the catch below can report where
						// an update failed.
						case 4: {
							int step = 0;
							try {
								step = 1;
								updateArray(actors);
								step = 4;
								updateCamera();

								step = 5;
								updateBullets();
								step = 51;
								updateItems();
								step = 52;
								updateArray(bullets);
								step = 53;
								updateArray(effects3);
								step = 54;
								updateArray(effects);
								step = 56;
								updateArray(enemies);
								step = 6;
								updateArray(effectList);
								updateArray(effects2);
								updateEffects2();
								updateEffects();
								updateArray(gems);
								battleManager.processQueue();
								// 演示模式超时后回到主菜单
								if (gameState == 2 && Actor.demoTicks++ > 270) {
									Actor.demoTicks = 0;

									audio.unloadStage();
									audio.resetStage();
									audio.loadPhaseImages(6, true);

									audio.loadPhaseImages(3, true);
									armState = 4;
									setState((byte) 18, (byte) 3);
								}
							} catch ( Exception e1) { System.out.println("updatedemoex "+e1+" debug "+ step); }
							break;
						}

						case 5:
							updateArray(effectList);
							updateArray(actors);
							updateBullets();
							updateArray(gems);
							break;

						case 7:
							updateByGameState(gameState2);
							break;

						case 8:
							updateArray(effects);
							updateDemo();
							break;

						case 9:
							updateSprites();
							updateArray(effects);
							updateArray(effects2);
							updateDemo();
							break;

						case 10: break;

						case 14:
							currentBattle.update();
							break;
						case 16:
							updateIntroPhase();
							break;

						case 18:
							currentMenu.tickAnimation();
							break;
						case 20:
							currentMenu.updateArmLevel();
							break;
						case 21:
							currentMenu.updateEquipLevel();
							break;
						case 23:
						case 24:
						case 25:
						case 26:
						case 27:
							advanceAfterDelay();
							break;

					}
					break;
				case 15:
					updateLoadingScreen();
					break;

				case 18:
					updateEffectStart();
			}
		} catch (Exception e1) {
			System.out.println("update error = "+e1+ "state "+ cameraZone +"gameState= "+ armIndex );
		}
	}

	/**
	 * creditsTimer is shared with updateSprites. Starting from 0, the 41st call changes scene.
	 */
	private void advanceAfterDelay() {
		if (creditsTimer++ >= 40) {
			creditsTimer = 0;
			changeScene((byte) 0);
		}
	}

	private void updateByGameState(int state) {
		switch (state) {
			case 5:
				heroSprite.setAction((byte) 0);
				heroSprite.mirrorState = hero.mirrorState;
				break;
			case 6:
				// While fire is held, each tick uses one point of stats[6] and adds one progress
				// point. At level 1, 78 × 2 = 156 ticks call setState with the next level.
				if(player.stats[6].value > 0 && fireHeld && skillLevels[itemCursor][1] <= 2 && skillLevels[itemCursor][1] != 0){
					player.stats[6].value--;
					skillProgress[itemCursor]++;
					if(skillProgress[itemCursor] >= 78* (skillLevels[itemCursor][1] + 1)) {
						setState((byte) itemCursor, (byte) (skillLevels[itemCursor][1] + 1));
						skillProgress[itemCursor] = 0;
					}
				}
				break;
			case 7:
				advanceAnimFrame();
				break;
		}
	}

	private void advanceAnimFrame() {
		// animFrame cycles through 0 to 6.
		animFrame = (animFrame < 6) ? animFrame + 1 : 0;
	}

	/**
	 * Returns false while a stepped scroll is still playing. In demo mode it returns true and
	 * leaves the camera alone.
	 */
	public final boolean scrollCamera() {
		if (gameState == 2) return true;
		// The camera sits 120 above its target and is clamped to the map. The upper clamp runs
		// last, so on a map under 20 rows cameraY ends negative.
		cameraY = camera.y - 120;
		if (cameraY < 0) cameraY = 0;
		if (cameraY > mapRows * 16 - 320) {
			cameraY = mapRows * 16 - 320;
		}
		// Each call applies one entry of pieceSteps, counting hoverIndex down. The player's
		// scrollOffset moves with the camera so the two stay aligned.
		if (hoverIndex >= 0) {
			cameraY -= EffectsRenderer.pieceSteps[mapId][hoverIndex];
			player.scrollOffset-= EffectsRenderer.pieceSteps[mapId][hoverIndex];
			hoverIndex--;
			return false;
		}
		return true;
	}

	private void updateEffectStart() {
		// Waits 8 ticks before acting. animTimer2 is not reset here, so every later call runs the
		// branch again until the state changes.
		if (animTimer2 < 8) {
			animTimer2++;
			return;
		}
		int step = 0;
		try {
			step = 1;
			if (dialogId == 4) {
				// Id 4 with autoAttack starts a new game: it sets up particles, builds the hero
				// and enters stage 15.
				if (autoAttack) {
					step = 2;
					initParticles();
					GameCanvas.debugEnabled = true;
					createSaveData();
					step = 4;
					lastActionC = 0;
					step = 5;
					changeStage((byte) 0, (byte) 15);
					step = 6;
				} else setState(dialogId, dialogId);
			} else if (dialogId == 16) {
				changeStage((byte) 16, (byte) 1);
			} else {
				setState(dialogId, dialogId);
			}
		} catch (Exception e1) {
			System.out.println("updateEffect error =  "+e1+"  debug = "+ step);
		}
	}

	private void updateFade() {
		if (creditsY < -50) {
			openMainMenu();
		} else {
			creditsY -= fadeSpeed;
		}
	}

	private void updateTransition() {
		updateArray(effects);

		// loadPhase is not advanced here; this only waits until something else has raised it to
		// 20.
		if (loadPhase >= 20) {
			fastLoad = false;
			setState((byte) 9, (byte) 9);
			switch (dialogId) {
				case 16:
					openDialog(2);
					changeScene((byte) 16);
					break;
			}
		}
	}

	private void updateLoadingScreen() {
		int step = 0;
		try {
			step = 1;
			updateArray(effects);

			step = 2;
			// Continues only when fastLoad is set and loadPhase is exactly 10. loadPhase is set
			// back to 0 afterwards.
			if (!fastLoad) return;
			step = 3;
			if (loadPhase != 10) return;
			fastLoad = false;
			setState((byte) 9, (byte) 9);
			switch (dialogId) {
				case 0:
					initGame(gameState);
					changeScene((byte) 0);
					armorId = -1;
					break;
			}
			loadPhase = 0;
		} catch ( Exception e1) { System.out.println("updateLoading ex=  "+e1+ ", debug  "+ step); }
	}

	private void checkDemoTrigger(int key) {
		// The key picks the row key - 1. Key 100 enters scene 8 at once, key 101 is ignored, and
		// any other key needs column 0 of its row to equal the key, so key 5 needs byteGridH[4][0]
		// to be 5.
		demoStep2 = (byte) (key - 1); //对照表定位
		if (demoStep2 == 100)	return;
		if (demoStep2 == 99){
			changeScene((byte) 8);
			return;
		}
		if (GameLoader.byteGridH[demoStep2][0] == key) {
			changeScene((byte) 8);
		}

	}

	private boolean isOutsideMap() {
		// The 240 by 320 view must fit inside the map, which is 16 units per row or column.
		return cameraX < 0 || cameraY < 0 || cameraX + 240 > mapCols * 16 || cameraY + 320 > mapRows * 16;
	}

	private void updateDemo() {
		try {
			updateControls();
			if (demoStep2 == 99) {
				if (armIndex == 8) {
					// The free camera starts after its wait count passes 20. Each tick it moves
					// toward the target by a table entry times 6 shifted right by 6, so an entry
					// of 64 gives 6.
					if (animTimer2++ > 20) {
						int a1 = EffectsRenderer.directionIndex(targetX - player.x, targetY - player.y);
						int dx = 6 * GameLoader.byteRowA[a1] >> 6;
						// The y step reads the same table ten entries further on, wrapping at 40.
						int dy = 6 * GameLoader.byteRowA[(a1 + 10) % 40] >> 6;
						cameraX += dx;
						cameraY += dy;
						// The camera leaves to scene 9 when it touches hitBox or leaves the map.
						if (Sprite.rectsOverlap(getHitBox(dx, dy), hitBox) || isOutsideMap()) {
							changeScene((byte) 9);
						}
					}
				}
				return;
			}

			if (armIndex != 8) return;
			// The row gives a per-tick shift, a start and end tick, and the end frame that
			// updateSprites later waits for. The camera moves only between start and end, and
			// reaching the end changes scene.
			byte dxb = GameLoader.byteGridH[demoStep2][1];
			byte dyb = GameLoader.byteGridH[demoStep2][2];
			byte startFrame = GameLoader.byteGridH[demoStep2][3];
			byte endFrame = GameLoader.byteGridH[demoStep2][4];
			demoEndFrame = GameLoader.byteGridH[demoStep2][5];
			animTimer2++;
			if (animTimer2 >= startFrame && animTimer2 <= endFrame) {
				cameraX += dxb;
				cameraY += dyb;
			}
			if (animTimer2 >= endFrame) {
				changeScene((byte) 9);
				return;
			}

		} catch (Exception e1) {
			System.out.println("update demo error =  "+e1);
		}
	}

	private void updateIntroWait() {
		if (introCounter > 10) {
			gameState = 0;
			lastActionC = 0;
			setState((byte) 2, (byte) 2);
		}
	}

	private void updateIntroPhase() {
		// Phases 0, 1 and 4 only count while paused. Phase 1 keeps the timer value from phase 0,
		// so it needs 61 more paused ticks after reaching 160.
		switch (introPhase) {
			case 0:
				if (paused) introTimer++;
				if (introTimer >= 160) {
					paused = false;
					startIntroPhase((byte) 1);
				}
				break;
			case 1:
				if (paused) introTimer++;
				if (introTimer > 220) {
					paused = false;
					introTimer = 0;
					audio.setSoundEnabled(false);
					resetLevelState();
					startIntroPhase((byte) 3);
				}
				break;
			case 2:
				// With the default fadeSteps of 15, the 16th tick from 0 switches to the phase in
				// lastCommand.
				cursorIndex++;
				if (cursorIndex > fadeSteps) {
					startIntroPhase(lastCommand);
				}
				break;
			case 3:
			 	updateBattleStep();
			 	break;
			case 4:
				if (paused) introTimer++;
				if (introTimer > fadeSteps) {
					gameState = 1;
					changeStage((byte) 0, (byte) 15);
				}
				break;
		}
	}

	private void updateSaveSlots() {
		if (pets != null) {
			for (int i = 0; i < pets.length; i++) {
				// Only pets that are both visible and dead get an update. Every entry must be
				// non-null.
				if (pets[i].visible && pets[i].dead) {
					pets[i].updateActor();
				}
			}
		}
	}
}

/*
 * Runs the game's screens from static state. handleKey turns key presses and softkey commands into
 * bits in inputFlags. Each frame, tick reads and clears those bits, advances GameScreen or its
 * board, and returns a code to its caller. paint draws the matching screen and any open message
 * box on top. A round ends in two passes through tick: the first starts the score tally, and the
 * second records best scores, flags, unlocks and records, then saveProgress writes them.
 * handleCommand with id 11 builds the shared widgets and loads saved progress, so it must run
 * before messages or forms are used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Drives screen logic, handles input and persists progress.
public final class GameController {
	
	// Active screen and level-mode state.
	private static int screenId;
	/**
	 * Single modal box shared by all hints; while messageShown is true, handleKey and tick send
	 * everything to it instead of the screen.
	 */
	private static MenuComponent messageBox;
	public static boolean messageShown = false;
	/**
	 * Ticks since the current message opened; the box can only be dismissed once this passes 100.
	 */
	private static int messageTicks;
	
	private static MenuComponent infoForm;
	/**
	 * Timer for the gameplay hints; reset after each hint and when the right key is first held.
	 */
	private static int elapsedTicks;
	/**
	 * Set once the right key has been held on the gameplay screen; hint 2 waits for it.
	 */
	private static boolean introPlayed;
	
	/**
	 * One entry per name in Levels.difficultyNames.
	 */
	public static final int levelCount = Levels.difficultyNames.length;
	
	// UI indicators drawn during gameplay.
	private static Indicator leftIcon, rightIcon, progressBar;
	/**
	 * Gates the left and right key icons in paint; resetProgress sets it true and each recorded
	 * round sets it false.
	 */
	private static boolean statsEnabled;
	
	/**
	 * Accumulates ticks while GameScreen.inAir(); recordScore and restartRound reset it.
	 */
	private static int stepCount;
	/**
	 * Ticks spent on screen 38.
	 */
	private static int idleTicks;
	
	// When true we skip writing progress to the record store.
	private static boolean saveSuppressed = false;
	
	/**
	 * Set from the up and down keys only while saveSuppressed is true in gameMode 1; they end the
	 * round with 3/5 of the level's maximum score or with all of it.
	 */
	private static boolean quickFinish = false;
	private static boolean fullFinish = false;
	
	// Bit flags for currently-held action keys.
	private static int inputFlags;
	/**
	 * One score per entry, filled by recordScore; fillRankingForm reads the first gameMode
	 * entries.
	 */
	private static int[] scores = new int[4];
	
	// Per-level records: best score, recorded value, unlock state.
	public static int[][] bestScores = new int[3][33];
	/**
	 * Saved and loaded with progress; fillSummaryForm names the level holding the largest value.
	 */
	public static int[][] recordedTimes = new int[3][33];
	public static boolean[][] unlocked = new boolean[3][33];
	
	/**
	 * Highest row whose first level is unlocked, set when command 2 starts; screen 40 allows
	 * selection only while it is at least difficulty.
	 */
	public static int unlockedTier;
	/**
	 * The tick that records a round writes the column it unlocked here, after resetting
	 * pendingCount to 0.
	 */
	private static int[] pendingIndices = new int[2];
	private static int pendingCount;
	
	private static int currentScore, bestScoreHere;
	private static boolean hasNewUnlock;
	/**
	 * True when the last unlock opened column 0 of a new row; screen 39 then jumps to that row and
	 * shows its message.
	 */
	public static boolean nextIsNewRow;
	/**
	 * Set on the level-select screen's next entry; each shows its message once and is cleared.
	 */
	private static boolean showLevelHint, showRetryHint;
	/**
	 * True when the last recorded round raised timeTier; it enables hint 10.
	 */
	private static boolean timeImproved;
	
	/**
	 * Refreshed each recorded round from the last level's flags; screen 22 clears it.
	 */
	public static boolean bonusAvailable = false;
	private static boolean resumed = false;
	private static boolean completed = false;
	public static boolean allFiveStars = false;
	/**
	 * True from the first round result until the round is recorded; pauseGame also sets it.
	 */
	private static boolean gameActive = false;
	/**
	 * Set by select on the gameplay screen while gameActive; the next tick treats it as a round
	 * result.
	 */
	private static boolean pauseRequested = false;
	public static boolean hintPending = false;
	public static boolean firstRun = true;
	/**
	 * Holds whether gameplay was entered from screen 16 or via restartRound; onScreenChange reads
	 * the old value before replacing it.
	 */
	private static boolean fromMenu = false;
	/**
	 * False while paint animates the tally bar; pauseGame sets it to hide the tally.
	 */
	private static boolean resultShown = false;
	/**
	 * Set by pauseGame; a round ending while it is set is not recorded.
	 */
	private static boolean suspended = false;
	
	/**
	 * Level as row * 33 + col, computed when command 2 starts.
	 */
	private static int selectedIndex = 0;
	public static int selectedCol, selectedRow;
	public static int lastCol, lastRow;
	
	/**
	 * Value 1 enables hints, recording and forced finishes; fillRankingForm also uses it as the
	 * number of score entries.
	 */
	public static int gameMode;
	public static int scoreCount;
	private static int pendingRow, pendingCol;
	public static int difficulty;
	
	/**
	 * One flag per hint index; a set flag stops that hint from showing again and is saved with
	 * progress.
	 */
	private static boolean[] achievedFlags = new boolean[16];
	
	// Resource keys for each hint message.
	private static int[] messageKeys = { 41, 42, 43, 49, 46, 47, 48, 44, 45, 50, 54, 51, 52, 53, 26, 25 };
	
	private static int roundTicks = 0;   // ticks accumulated while no message box is open
	private static int roundTimeTotal = 0;    // active gameplay ticks only
	
	/**
	 * Copied from input bits 2 and 1 on each gameplay tick; paint uses them for the icon states.
	 */
	public static boolean rightHeld = false;
	public static boolean leftHeld = false;
	
	/**
	 * Text keys for the three row names used in level labels.
	 */
	private static final int[] rowNameKeys = { 0x13, 0x14, 0x15 };
	
	// Show a contextual hint when relevant tutorial triggers fire.
	private static void showHintIndex(int index, boolean pause) {
		// Outside gameMode 1 nothing is shown and the flag stays unset, so the same hint is tried
		// again on later ticks.
		if (gameMode == 1) {
			String text;
			// Hint 12 joins the texts at positions 12 and 13 into one message.
			if (index == 12) {
				String line1 = Device.getText(messageKeys[12]);
				String line2 = Device.getText(messageKeys[13]);
				text = line1 + line2;
			} else {
				text = Device.getText(messageKeys[index]);
			}
			showMessage(text);
			achievedFlags[index] = true;
			// Restarts the hint timer so the next timed hint waits its full delay.
			elapsedTicks = 0;
		}
	}
	
	// Dispatches key presses to the appropriate screen handler.
	public static void handleKey(int keyCode, int state) {
		if (messageShown) {
			// Held bits are dropped so the screen does not act on them once the box closes.
			inputFlags = 0;
			// Dismissal needs the box open longer than 100 ticks, then either softkey command 1 or
			// the 5 key; all other input goes to the box.
			if (messageTicks > 100 && ((state == 3 && keyCode == 1) || (state == 0 && Device.toKeyChar(keyCode) == Canvas.KEY_NUM5))) {
				messageShown = false;
				updateSoftKeys();
			} else {
				messageBox.handleKey(keyCode, state);
			}
			return;
		}
		// State 0 is a press mapped through Device.toKeyChar, state 1 clears bits on screen 35,
		// and state 3 compares keyCode with the command ids that updateSoftKeys registers.
		switch (screenId) {
		case 40: {
			int key = Device.toKeyChar(keyCode);
			GameScreen.board.handleInfoKey(state, key);
			// Bit 128 makes the next tick refresh the softkeys after the level selection moves.
			if (state == 0 && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6))
				inputFlags |= 128;
			// Select is taken only when unlockedTier reaches difficulty; otherwise it falls
			// through and may still match command 5.
			if (((state == 0 && key == Canvas.KEY_NUM5) || (state == 3 && (keyCode == 1 || keyCode == 0))) && unlockedTier >= difficulty) {
				inputFlags |= 0x10;
				return;
			}
			if (state == 3 && keyCode == 5)
				inputFlags |= 32;
			break;
		}
		case 39:
			if (state == 0) {
				int action = Device.toKeyChar(keyCode);
				switch (action) {
				case Canvas.KEY_NUM4:
					inputFlags |= 1;
					break;
				case Canvas.KEY_NUM6:
					inputFlags |= 2;
					break;
				case Canvas.KEY_NUM2:
					inputFlags |= 4;
					break;
				case Canvas.KEY_NUM5:
					inputFlags |= 0x10;
					break;
				case Canvas.KEY_NUM8:
					inputFlags |= 8;
					break;
				}
				// The board also gets the raw press for keys that set no bit.
				GameScreen.board.pressKey(0, action);
				return;
			}
			if (state == 1) {
				int action = Device.toKeyChar(keyCode);
				GameScreen.board.pressKey(1, action);
				return;
			}
			if (state == 3) {
				if (keyCode == 5) {
					inputFlags |= 32;
					return;
				}
				if (keyCode == 0) {
					inputFlags |= 0x10;
					return;
				}
			}
			break;
		case 38:
			// Only the 5 key or command 14 ends the demo; everything else is ignored.
			if (!(state == 0 && Device.toKeyChar(keyCode) == Canvas.KEY_NUM5) && !(state == 3 && keyCode == 14)) {
				return;
			}
			inputFlags |= 0x10;
			return;
		case 35:
			// Unlike other screens, bits here stay set until state 1 clears them, so tick sees
			// keys as held.
			if (state == 0) {
				int action = Device.toKeyChar(keyCode);
				switch (action) {
				case Canvas.KEY_NUM4:
					inputFlags |= 1;
					break;
				case Canvas.KEY_NUM6:
					inputFlags |= 2;
					break;
				case Canvas.KEY_NUM2:
					inputFlags |= 4;
					break;
				case Canvas.KEY_NUM8:
					inputFlags |= 8;
					break;
				case Canvas.KEY_NUM5:
					inputFlags |= 0x10;
					break;
				}
				// Select during the tally ends the round early; after the player finishes, it asks
				// for a hint instead.
				if ((inputFlags & 0x10) != 0) {
					if (gameActive) {
						pauseRequested = true;
					} else if (GameScreen.player.isFinished()) {
						hintPending = true;
					}
				}
			}
			if (state == 1) {
				int action = Device.toKeyChar(keyCode);
				switch (action) {
				case Canvas.KEY_NUM4:
					inputFlags &= ~1;
					break;
				case Canvas.KEY_NUM6:
					inputFlags &= ~2;
					break;
				case Canvas.KEY_NUM2:
					inputFlags &= ~4;
					break;
				case Canvas.KEY_NUM8:
					inputFlags &= ~8;
					break;
				case Canvas.KEY_NUM5:
					inputFlags &= ~0x10;
					break;
				}
			}
			if (state == 3) {
				if (keyCode == 9) {
					// Bit 64 makes the next tick return 1.
					inputFlags |= 64;
					return;
				}
				if (keyCode == 14) {
					if (gameActive) {
						pauseRequested = true;
					} else if (GameScreen.player.isFinished()) {
						hintPending = true;
					}
				}
			}
			break;
		}
	}
	
	// Populates the stats panel for the last round.
	public static void fillStatsForm(MenuComponent form, int row, int col) {
		// Five rows, one per statistic.
		form.setItems(row, 5, col);
		
		form.setItem(0, 1, Device.getText(16) + " " + currentScore, null, 0);
		
		// bestScoreHere is the best from before this round, captured in tick, so only a strictly
		// higher score shows the new-best text.
		if (currentScore > bestScoreHere) {
			form.setItem(1, 1, Device.getText(15), null, 0);
		} else {
			form.setItem(1, 1, Device.getText(14) + " " + bestScores[selectedRow][selectedCol], null, 0);
		}
		
		// Fixed point with 12 fraction bits: a topSpeed of 8192 gives 8192 * 30 >> 12 = 60.
		int speed = GameScreen.topSpeed * 30 >> 12;
		form.setItem(2, 1, Device.formatText(Device.getText(62), new String[] { Integer.toString(speed) }), null, 0);
		
		int r1 = GameScreen.longestAirTime >> 1;
		// An air time of 2468 halves to 1234 and shows as 12.34.
		form.setItem(3, 1, Device.formatText(Device.getText(63), new String[] { hundredths(r1) }), null, 0);
		
		// A jump of 6144 gives 150 and shows as 1.50.
		int r2 = GameScreen.highestJump * 100 >> 12;
		form.setItem(4, 1, Device.formatText(Device.getText(64), new String[] { hundredths(r2) }), null, 0);
	}
	
	// Advances game state each frame based on the active screen.
	public static int tick(int deltaTime) {
		// While a message is open, tick returns 0 and the round timers do not advance.
		if (messageShown) {
			messageTicks += deltaTime;
			messageBox.update(deltaTime);
			return 0;
		}
		
		roundTicks += deltaTime;
		if (gameActive)
			roundTimeTotal += deltaTime;
		
		if (screenId == 35) {
			elapsedTicks += deltaTime;
			// At most one hint fires per tick, in this order. While flag 2 is unset its branch is
			// always taken, even when its inner test fails, so hints 8 and later wait for hint 2.
			if (!achievedFlags[0] && (GameScreen.mode == 0 || GameScreen.mode == 1) && elapsedTicks > 1000)
				showHintIndex(0, false);
			else if (!achievedFlags[1] && GameScreen.mode == 1 && elapsedTicks > 1000) {
				// Clearing introPlayed makes hint 2 wait until the right key is held again after
				// hint 1.
				introPlayed = false;
				showHintIndex(1, false);
			} else if (!achievedFlags[2]) {
				if (GameScreen.mode == 1 && elapsedTicks > 2000 && introPlayed)
					showHintIndex(2, false);
			} else if (!achievedFlags[8] && GameScreen.isLastLevel())
				showHintIndex(8, true);
			else if (!achievedFlags[4] && GameScreen.board.mode == 1 && selectedCol > 0 && GameScreen.board.flag)
				showHintIndex(4, false);
			else if (!achievedFlags[5] && GameScreen.board.mode == 0 && selectedCol > 0 && GameScreen.board.flag)
				showHintIndex(5, false);
			else if (!achievedFlags[6] && GameScreen.board.mode == 2 && selectedCol > 0 && GameScreen.board.flag)
				showHintIndex(6, false);
			else if (!achievedFlags[3] && GameScreen.inAir() && selectedCol > 1)
				showHintIndex(3, false);
			else if (!achievedFlags[7] && GameScreen.player.isFinished() && selectedCol > 1)
				showHintIndex(7, false);
			else if (!achievedFlags[10] && GameScreen.mode == 1 && timeImproved && selectedCol > 1)
				showHintIndex(10, true);
		} else if (screenId == 39) {
			if (!achievedFlags[11] && !messageShown)
				showHintIndex(11, true);
		} else if (screenId == 40 && !achievedFlags[12])
			showHintIndex(12, true);
		
		switch (screenId) {
		case 35:
			rightHeld = (inputFlags & 2) != 0;
			leftHeld = (inputFlags & 1) != 0;
			
			if (rightHeld && !introPlayed) {
				introPlayed = true;
				elapsedTicks = 0;
			}
			
			if (saveSuppressed) {
				if (gameMode == 1 && (inputFlags & 4) != 0)
					quickFinish = true;
				
				if (gameMode == 1 && (inputFlags & 8) != 0) {
					fullFinish = true;
				}
			}
			
			// Forced or requested endings still run one GameScreen tick first.
			int result = GameScreen.tick(deltaTime);
			// Forced finishes and pause requests end the round immediately.
			if (quickFinish || fullFinish || pauseRequested) {
				pauseRequested = false;
				result = 1;
			}
			// A failed round turns an ending into result 2.
			if (result == 1 && GameScreen.failed) {
				result = 2;
			}
			
			switch (result) {
			case 1:
				if (gameMode == 1) {
					int before, after, scoreBefore, scoreAfter, newFlag;
					// First ending: snapshot the score, pause play and start the tally that paint
					// animates.
					if (!gameActive) {
						gameActive = true;
						currentScore = GameScreen.score();
						GameScreen.pauseGame(false);
						resultShown = false;
						updateSoftKeys();
						if (!achievedFlags[9])
							showHintIndex(9, true);
						
						// paint grows the tally over the first 5000 ticks of this counter.
						roundTimeTotal = 0;
						break;
					} else {
						// Second ending: the tally is over, so record the round.
						gameActive = false;
						fromMenu = false;
						statsEnabled = false;
						timeImproved = false;
						// A round ended after pauseGame leaves without recording or saving.
						if (suspended)
							return 2;
						
						// Tiers are taken before and after the update to detect a rise.
						before = timeTier();
						scoreBefore = scoreTier();
						
						if (quickFinish) {
							// A maximum of 1000 gives a forced score of 600.
							currentScore = Levels.maxScores[selectedRow][selectedCol] * 3 / 5;
							quickFinish = false;
						}
						
						if (fullFinish) {
							currentScore = Levels.maxScores[selectedRow][selectedCol];
							fullFinish = false;
						}
						
						bestScoreHere = bestScores[selectedRow][selectedCol];
						if (currentScore > bestScoreHere) {
							bestScores[selectedRow][selectedCol] = currentScore;
						}
						
						// Each difficulty owns one bit: 0 sets 2, 1 sets 4, and 2 sets 1. Any
						// nonzero flag marks the level as played for the unlock search.
						if (difficulty == 0) {
							newFlag = 2;
						} else {
							if (difficulty == 1) {
								newFlag = 4;
							} else {
								newFlag = 1;
							}
						}
						
						GameScreen.levelFlags[selectedRow][selectedCol] |= newFlag;
						after = timeTier();
						scoreAfter = scoreTier();
						pendingCount = 0;
						timeImproved = before < after;
						showRetryHint = scoreBefore < scoreAfter;
						boolean found = false;
						
						// Unlock the next level after the first locked one that follows a played level.
						search:
						for (int i = 0; i != 3; i++) {
							for (int j = 0; j != 33; j++) {
								// found still refers to the cell before (i, j), since it is
								// updated after this check. For example, with 0-0 and 0-1 played
								// and 0-2 locked, the search stops at (0,2). The unlock itself
								// goes to the first locked column of selectedRow, or to column 0
								// of the next row if that row is full. If no such cell exists,
								// nothing is unlocked and hasNewUnlock keeps its old value.
								if (found && !unlocked[i][j]) {
									hasNewUnlock = false;
									
									for (int j1 = 0; j1 != 33; j1++) {
										if (!unlocked[selectedRow][j1]) {
											unlocked[selectedRow][j1] = true;
											pendingCol = j1;
											hasNewUnlock = true;
											nextIsNewRow = false;
											break;
										}
									}
									
									// Row 2 has no next row.
									if (!hasNewUnlock && selectedRow < 2 && !unlocked[selectedRow + 1][0]) {
										unlocked[selectedRow + 1][0] = true;
										pendingCol = 0;
										pendingRow = selectedRow + 1;
										hasNewUnlock = true;
										nextIsNewRow = true;
									}
									
									pendingIndices[pendingCount++] = pendingCol;
									break search;
								}
								
								found = GameScreen.levelFlags[i][j] != 0;
							}
						}
						
						if (!resumed) {
							bonusAvailable = GameScreen.levelFlags[2][32] != 0;
						} else {
							bonusAvailable = false;
						}
						
						// allFiveStars ends true only when nothing new was unlocked, the game is not
						// completed and every level has five stars.
						if (!hasNewUnlock && !completed) {
							allFiveStars = true;
							for (int i = 0; i < 3; i++) {
								for (int j = 0; j < 33; j++) {
									if (starRating(i, j) < 5) {
										allFiveStars = false;
										// This break only leaves the column loop; the check below
										// it stops the row loop.
										break;
									}
								}
								
								if (!allFiveStars)
									break;
							}
						} else {
							allFiveStars = false;
						}
						
						// Lifetime records keep the larger of each round statistic and the stored
						// best.
						if (GameScreen.topSpeed > GameScreen.bestTopSpeed) {
							GameScreen.bestTopSpeed = GameScreen.topSpeed;
						}
						
						if (GameScreen.longestAirTime > GameScreen.bestAirTime) {
							GameScreen.bestAirTime = GameScreen.longestAirTime;
						}
						
						if (GameScreen.highestJump > GameScreen.bestJump) {
							GameScreen.bestJump = GameScreen.highestJump;
						}
						
						saveProgress();
					}
				}
				// Both endings return 2, and so does an ending outside gameMode 1.
				return 2;
			case 2:
				// In gameMode 1, a failure stays on screen while the last-level hint is pending or
				// a message is open.
				if (gameMode == 1 && (!achievedFlags[8] && GameScreen.isLastLevel() || messageShown)) {
					return 0;
				}
				
				return 4;
			default:
				break;
			}
			
			if (GameScreen.inAir()) {
				stepCount += deltaTime;
			}
			
			// The command 9 bit is consumed once per press.
			if ((inputFlags & 0x40) != 0) {
				inputFlags ^= 0x40;
				return 1;
			}
			return 0;
		case 40:
			GameScreen.board.moveTo(deltaTime);
			
			if ((inputFlags & 0x80) != 0) {
				inputFlags ^= 0x80;
				updateSoftKeys();
			}
			
			// Command 5 is checked before select, so it wins if both arrive in one frame.
			if ((inputFlags & 0x20) != 0) {
				inputFlags ^= 0x20;
				return 3;
			}
			
			if ((inputFlags & 0x10) != 0) {
				inputFlags ^= 0x10;
				return 2;
			}
			return 0;
		case 39:
			if ((inputFlags & 0x20) != 0) {
				inputFlags ^= 0x20;
				return 3;
			}
			
			if ((inputFlags & 0x10) != 0) {
				inputFlags ^= 0x10;
				// Select returns 2 only while the board is busy; otherwise the bit is dropped and
				// the turn runs without a commit.
				if (GameScreen.board.isBusy())
					return 2;
			} else {
				// Clearing after the commit applies each press once.
				GameScreen.board.commit(inputFlags);
				inputFlags = 0;
			}
			
			GameScreen.board.finishTurn(deltaTime);
			lastRow = selectedRow;
			return 0;
		case 38:
			idleTicks += deltaTime;
			int action = GameScreen.tick(deltaTime);
			// The demo ends on any input or on any nonzero GameScreen result.
			return action == 0 && inputFlags == 0 ? 0 : 2;
		}
		
		return 0;
	}
	
	// Persists all progress to the record store under slot "c".
	public static final void saveProgress() {
		if (saveSuppressed) {
			return;
		}
		
		// Layout: 99 cells of 9 bytes (891), then 5 state bytes, 16 hint bytes, 24 bytes for six
		// ints, and one byte per levelFlags cell. The reader in handleCommand id 11 must follow
		// the same order.
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(outBuffer);
		try {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 33; j++) {
					out.writeInt(bestScores[i][j]);
					out.writeInt(recordedTimes[i][j]);
					out.writeByte(unlocked[i][j] ? 1 : 0);
				}
			}
			
			out.writeByte(resumed ? 1 : 0);
			out.writeByte(firstRun ? 1 : 0);
			out.writeByte(statsEnabled ? 1 : 0);
			out.writeByte(completed ? 1 : 0);
			// writeByte keeps only the low 8 bits.
			out.writeByte(difficulty);
			
			for (int i = 0; i < 16; i++) {
				out.writeByte(achievedFlags[i] ? 1 : 0);
			}
			
			out.writeInt(GameScreen.totalTime);
			out.writeInt(GameScreen.totalDistance);
			out.writeInt(GameScreen.failures);
			out.writeInt(GameScreen.bestAirTime);
			out.writeInt(GameScreen.bestTopSpeed);
			out.writeInt(GameScreen.bestJump);
			
			for (int i = 0; i < GameScreen.levelFlags.length; i++) {
				for (int j = 0; j < GameScreen.levelFlags[i].length; j++) {
					out.writeByte(GameScreen.levelFlags[i][j]);
				}
			}
		} catch (IOException ex) {
			// write failures are silently ignored
		}
		
		byte[] data = outBuffer.toByteArray();
		Device.saveRecord("c", data, 1);
	}
	
	// Resets all progress back to factory defaults.
	public static final void resetProgress() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 33; j++) {
				bestScores[i][j] = 0;
				recordedTimes[i][j] = 0;
				unlocked[i][j] = false;
			}
		}
		
		resumed = false;
		firstRun = true;
		// Sets the defaults for a new game; the load that follows may overwrite them.
		statsEnabled = true;
		completed = false;
		allFiveStars = false;
		timeImproved = false;
		showRetryHint = false;
		// A fresh game starts with only the first level unlocked.
		unlocked[0][0] = true;
		
		for (int i = 0; i < 16; i++) {
			achievedFlags[i] = false;
		}
		
		GameScreen.totalTime = 0;
		GameScreen.totalDistance = 0;
		GameScreen.failures = 0;
		GameScreen.bestAirTime = 0;
		GameScreen.bestTopSpeed = 0;
		GameScreen.bestJump = 0;
		
		for (int i = 0; i < GameScreen.levelFlags.length; i++) {
			for (int j = 0; j < GameScreen.levelFlags[i].length; j++) {
				GameScreen.levelFlags[i][j] = 0;
			}
		}
		
		// With hasNewUnlock set, the first entry to screen 39 consumes it using whatever
		// nextIsNewRow holds.
		hasNewUnlock = true;
		pendingRow = 0;
		selectedRow = 0;
		selectedCol = 0;
		difficulty = 0;
		introPlayed = false;
		elapsedTicks = 0;
	}
	
	// Paints the current screen and any open overlay.
	public static void paint(Graphics g) {
		int w = Device.getWidth();
		int h = Device.getHeight();
		switch (screenId) {
		case 35:
			GameScreen.paint(g);
			
			if (gameActive && !resultShown) {
				// The tally is drawn a quarter of the way down the screen while gameActive and not
				// hidden.
				int y = h / 4;
				
				// After 2500 ticks with a score of 800, this shows 1600000 / 5000 = 400.
				int curVal = roundTimeTotal * currentScore / 5000;
				if (curVal > currentScore)
					curVal = currentScore;
				// Clamped after use, so later frames keep the bar full.
				if (roundTimeTotal > 5000)
					roundTimeTotal = 5000;
				
				String valText = Integer.toString(curVal);
				
				GameScreen.progressBar.setState((GameScreen.progressBar.max() - 1) * roundTimeTotal / 5000);
				int adjustedY = GameScreen.progressBar.getHeight() * 3 / 2;
				
				int metricWidth = DCThrill.textFont.stringWidth("0000");
				// Subtraction binds before the shift, so icon plus text are centred: with w 240,
				// adjustedY 30 and metricWidth 40, x is 85.
				int x = w - adjustedY - metricWidth >> 1;
				
				GameScreen.progressBar.paint(g, x + GameScreen.progressBar.offsetX(), y + GameScreen.progressBar.offsetY());
				DCThrill.textFont.draw(g, valText, x + adjustedY, y, Graphics.TOP | Graphics.LEFT);
				
				int targetWidth = Levels.maxScores[selectedRow][selectedCol];
				int localY = progressBar.getHeight();
				int localX = w - localY >> 1;
				// The bar's height serves as its width here: curVal 400 of 1000 with a height of
				// 50 reveals 20 pixels.
				int barWidth = curVal * localY / targetWidth;
				int barTop = y + (progressBar.offsetY() << 1);
				
				progressBar.setState(0);
				progressBar.paint(g, localX, barTop);
				// State 5 is drawn over state 0 but clipped to the filled fraction; the next clip
				// restores the full screen.
				g.setClip(localX, 0, barWidth, h);
				
				progressBar.setState(5);
				progressBar.paint(g, localX, barTop);
				g.setClip(0, 0, w, h);
			}
			
			// The key icons show only before the tally, in gameMode 1, with statsEnabled set.
			if (statsEnabled && !gameActive && gameMode == 1) {
				if (leftHeld) {
					leftIcon.setState(1);
				} else {
					leftIcon.setState(0);
				}
				
				if (rightHeld) {
					rightIcon.setState(1);
				} else {
					rightIcon.setState(0);
				}
				
				leftIcon.paint(g, 0, h >> 1);
				rightIcon.paint(g, w, h >> 1);
			}
			break;
		case 38:
			GameScreen.paint(g);
			break;
		case 39:
			GameScreen.board.paint(g);
			break;
		case 40:
			infoForm.paint(g);
			
			// The board draws a hint for the row the info form has selected.
			GameScreen.board.paintLevelHint(g, infoForm.selectedIndex);
			break;
		}
		
		if (messageShown)
			messageBox.paint(g);
	}
	
	// Builds the overall summary stats panel.
	public static void fillSummaryForm(MenuComponent form, int row, int col) {
		form.setItems(row, 10, col);
		
		int overallScore = sumBestScores();
		// A total of 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
		int totalSecs = GameScreen.totalTime / 1000;
		int hours = totalSecs / 3600;
		int remainder = totalSecs - hours * 3600;
		int minutes = remainder / 60;
		remainder -= minutes * 60;
		
		String timeStr = Device.formatText(Device.getText(55), new String[] { "" + hours, "" + minutes, "" + remainder });
		form.setItem(0, 1, Device.formatText(Device.getText(56), new String[] { "" + overallScore }), null, 0);
		form.setItem(1, 1, timeStr, null, 0);
		
		int totalLevels = 0;
		for (int i = 0; i < 3; i++) {
			totalLevels += rowTotal(i);
		}
		
		// 495 is 3 rows times 33 levels times 5 stars, so 99 stars shows 20 percent.
		int pct = totalLevels * 100 / 495;
		form.setItem(2, 1, Device.formatText(Device.getText(57), new String[] { "" + totalLevels }), null, 0);
		form.setItem(3, 1, Device.formatText(Device.getText(58), new String[] { "" + pct }), null, 0);
		
		int bestRow = 0, bestCol = 0, bestTime = 0;
		boolean found = false;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 33; j++) {
				// The strict comparison keeps the first largest value, and zeros never count, so
				// with no recorded values the row is left empty.
				if (recordedTimes[i][j] > bestTime) {
					bestRow = i;
					bestCol = j;
					bestTime = recordedTimes[i][j];
					found = true;
				}
			}
		}
		
		if (found) {
			form.setItem(4, 1, Device.formatText(Device.getText(59), new String[] { getLevelLabel(bestRow, bestCol) }), null, 0);
		} else {
			form.setItem(4, 1, null, null, 0);
		}
		
		form.setItem(5, 1, Device.formatText(Device.getText(60), new String[] { "" + GameScreen.failures }), null, 0);
		
		// Drops the 12 fraction bits.
		int distance = GameScreen.totalDistance >> 12;
		form.setItem(6, 1, Device.formatText(Device.getText(61), new String[] { "" + distance }), null, 0);
		
		int speed = GameScreen.bestTopSpeed * 30 >> 12;
		form.setItem(7, 1, Device.formatText(Device.getText(62), new String[] { Integer.toString(speed) }), null, 0);
		
		int r = GameScreen.bestAirTime >> 1;
		form.setItem(8, 1, Device.formatText(Device.getText(63), new String[] { hundredths(r) }), null, 0);
		
		r = GameScreen.bestJump * 100 >> 12;
		form.setItem(9, 1, Device.formatText(Device.getText(64), new String[] { hundredths(r) }), null, 0);
	}
	
	// A count of hundredths as a decimal with two places: 1234 shows as 12.34, 1205 as 12.05.
	private static String hundredths(int value) {
		return (value / 100) + "." + (value % 100 < 10 ? "0" : "") + (value % 100);
	}
	
	// Builds the top-scores ranking panel (sorted descending).
	public static void fillRankingForm(MenuComponent form, int row, int col) {
		form.setItems(row, gameMode, col);
		// Selection sort by repeated maximum: scores 5, 9, 9 list entry 2, then 3, then 1, with
		// ties going to the lower index.
		boolean[] used = new boolean[gameMode];
		for (int i = 0; i < gameMode; i++) {
			int bestScore = Integer.MIN_VALUE;
			int bestIdx = 0;
			for (int j = 0; j != gameMode; j++) {
				if (!used[j] && scores[j] > bestScore) {
					bestIdx = j;
					bestScore = scores[j];
				}
			}
			used[bestIdx] = true;
			form.setItem(i, 1, Device.formatText(Device.getText(39), new String[] { "" + (bestIdx + 1), "" + bestScore }), null, 0);
		}
	}
	
	// Returns a 0-5 star rating based on score relative to max.
	public static int starRating(int row, int col) {
		// Equals best * 5 / max, capped at 5: a best of 600 of 1000 gives 1500 / 500 = 3 stars.
		return Math.min(5, bestScores[row][col] * 2500 / Levels.maxScores[row][col] / 500);
	}
	
	/**
	 * Row total of stars, from 0 to 165.
	 */
	private static int rowTotal(int row) {
		int sum = 0;
		for (int i = 0; i < 33; i++) {
			sum += starRating(row, i);
		}
		return sum;
	}
	
	/**
	 * Tiers come from the sum of best scores; a sum below scoreTiers[0] gives 2 and the highest
	 * gives 4.
	 */
	private static int scoreTier() {
		int total = sumBestScores();
		if (total < Levels.scoreTiers[0]) {
			return 2;
		} else if (total < Levels.scoreTiers[1]) {
			return 3;
		} else {
			return 4;
		}
	}
	
	/**
	 * Same sum with its own thresholds, giving 2, 4, 6 or 8.
	 */
	private static int timeTier() {
		int total = sumBestScores();
		if (total < Levels.timeTiers[0]) {
			return 2;
		} else if (total < Levels.timeTiers[1]) {
			return 4;
		} else if (total < Levels.timeTiers[2]) {
			return 6;
		} else {
			return 8;
		}
	}
	
	public static String getRowName(int index) {
		return Device.getText(rowNameKeys[index]);
	}
	
	public static String getLevelLabel(int row, int col) {
		// Row 1, column 4 reads as the row name followed by "-5".
		return getRowName(row) + "-" + (col + 1);
	}
	
	public static void recordScore() {
		// scoreCount must be at least 1 here, and scores holds 4 entries.
		scores[scoreCount - 1] = GameScreen.score();
		scoreCount += 1;
		stepCount = 0;
		GameScreen.clearRound();
		gameActive = false;
	}
	
	// Maps a command ID to a fixed value.
	public static int getSpanFor(int cmdId) {
		// Ids 2 and 11 are the ones handleCommand starts levels with.
		switch (cmdId) {
		case 2:
		case 11:
			return 12;
		case 5:
			return 6;
		default:
			return 0;
		}
	}
	
	// Handles actions when the user selects a menu option.
	public static void handleCommand(int cmdId, int phase) {
		switch (cmdId) {
		case 2:
			if (phase == 0) {
				// Row 1, column 4 flattens to 37.
				selectedIndex = selectedRow * 33 + selectedCol;
				gameActive = false;
				suspended = false;
				
				// The tier follows the first level of each row, highest first.
				if (unlocked[2][0]) {
					unlockedTier = 2;
				} else if (unlocked[1][0]) {
					unlockedTier = 1;
				} else {
					unlockedTier = 0;
				}
			}
			GameScreen.startLevel(selectedIndex, phase, scoreTier(), timeTier(), false);
			break;
		case 5:
			GameScreen.board.prepare(phase, false);
			return;
		case 11:
			if (phase == 0) {
				// Setup runs only in phase 0; later phases just pass through to startLevel.
				Sprites.load();
				Device.releaseResources();
				GameScreen.init();
				
				progressBar = new Indicator(Resources.load(458755, true), false);
				
				leftIcon = new Indicator(Resources.load(458768, true), false);
				
				rightIcon = new Indicator(Resources.load(458767, true), false);
				
				messageBox = new MenuComponent();
				// One item whose text showMessage replaces each time.
				messageBox.setItems(1, 1, 1);
				messageBox.itemValues[0] = 1;
				messageBox.setLayout(4);
				
				initHelpForm();
				// Defaults come first, so a missing record, or fields a failed read never reached,
				// keep them.
				resetProgress();
				
				byte[] saveData = Device.loadRecord("c");
				if (saveData != null) {
					try {
						ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
						DataInputStream in = new DataInputStream(bais);
						
						for (int i = 0; i < 3; i++) {
							for (int j = 0; j < 33; j++) {
								bestScores[i][j] = in.readInt();
								recordedTimes[i][j] = in.readInt();
								unlocked[i][j] = in.readByte() == 1;
								
								// The last unlocked cell in row-major order becomes the current
								// selection.
								if (unlocked[i][j]) {
									selectedRow = i;
									lastRow = i;
									pendingRow = i;
									selectedCol = j;
									lastCol = j;
									pendingCol = j;
								}
							}
						}
						
						resumed = in.readByte() == 1;
						firstRun = in.readByte() == 1;
						statsEnabled = in.readByte() == 1;
						completed = in.readByte() == 1;
						difficulty = in.readByte();
						
						for (int i = 0; i < 16; i++) {
							achievedFlags[i] = in.readByte() == 1;
						}
						
						GameScreen.totalTime = in.readInt();
						GameScreen.totalDistance = in.readInt();
						GameScreen.failures = in.readInt();
						GameScreen.bestAirTime = in.readInt();
						GameScreen.bestTopSpeed = in.readInt();
						GameScreen.bestJump = in.readInt();
						
						for (int i = 0; i < GameScreen.levelFlags.length; i++) {
							for (int j = 0; j < GameScreen.levelFlags[i].length; j++) {
								GameScreen.levelFlags[i][j] = in.readByte();
							}
						}
						
						// A loaded game has no pending unlock message.
						hasNewUnlock = false;
					} catch (IOException ex) {
						// read failures are silently ignored
					}
				}
			}
			// Level 99 is started with the top tiers, 4 and 6.
			GameScreen.startLevel(99, phase, 4, 6, true);
			break;
		default:
			break;
		}
	}
	
	// Called when the user finishes interacting with a command.
	public static void onCommandFinished(int cmdId) {
		switch (cmdId) {
		case 2:
		case 11:
			Device.stopSound();
			break;
		default:
			break;
		}
	}
	
	// Called when switching to a new screen; handles enter/leave logic.
	public static void onScreenChange(int oldScreen, int newScreen) {
		screenId = newScreen;
		inputFlags = 0;
		
		// A message stays open only when returning to gameplay from screen 10 and fromMenu was not
		// set.
		if (newScreen != 35 || oldScreen != 10 || fromMenu) {
			messageShown = false;
		}
		
		if (newScreen == 35 && oldScreen == 16) {
			fromMenu = true;
		} else {
			fromMenu = false;
		}
		
		if (newScreen != 22 && newScreen != 23) {
			updateSoftKeys();
		}
		
		switch (newScreen) {
		case 35:
			if (oldScreen != 10) {
				GameScreen.clearRound();
				updateSoftKeys();
				
				// The start message shows except after a menu return or in GameScreen.mode 2.
				if (!fromMenu && GameScreen.mode != 2) {
					showMessage(Device.getText(17));
				}
				
				GameScreen.board.reset();
				GameScreen.frames = 0;
			} else if (messageShown) {
				Device.clearCommands();
				Device.setCommand(1, 0);
			}
			break;
		case 38:
			GameScreen.reset();
			GameScreen.startDemo();
			idleTicks = 0;
			break;
		case 39:
			GameScreen.reset();
			
			// A pending unlock is consumed here: a new row moves the selection to its first level
			// with that row's message, and otherwise to the unlocked column.
			if (gameMode == 1 && hasNewUnlock) {
				hasNewUnlock = false;
				if (nextIsNewRow) {
					nextIsNewRow = false;
					roundTicks = 0;
					selectedRow = pendingRow;
					selectedCol = 0;
					
					if (pendingRow == 0) {
						showMessage(Device.getText(22));
					} else if (pendingRow == 1) {
						showMessage(Device.getText(23));
						showLevelHint = true;
					} else {
						showMessage(Device.getText(24));
						showLevelHint = true;
					}
				} else {
					selectedCol = pendingCol;
				}
			}
			
			GameScreen.board.advance();
			break;
		case 40:
			// Remembers where level selection started.
			lastCol = selectedCol;
			lastRow = selectedRow;
			GameScreen.reset();
			GameScreen.board.clearSelection();
			
			if (showLevelHint) {
				showLevelHint = false;
				showMessage(Device.getText(27));
			} else if (showRetryHint) {
				showRetryHint = false;
				showMessage(Device.getText(28));
			}
			break;
		case 22:
			// Entering screen 22 or 23 marks the game resumed and saves at once; 23 also marks it
			// completed.
			resumed = true;
			bonusAvailable = false;
			saveProgress();
			break;
		case 23:
			resumed = true;
			completed = true;
			saveProgress();
			break;
		}
	}
	
	// Creates the info panel.
	public static void initHelpForm() {
		infoForm = new MenuComponent();
		
		infoForm.setItems(1, 1, 1);
		infoForm.setItem(0, 1, Device.getText(10), null, 1);
		infoForm.setLayout(3);
		infoForm.setBounds(0, 0, Device.getWidth(), Device.getHeight());
	}
	
	private static void showMessage(String text) {
		messageBox.setItem(0, 1, text, null, -1);
		// Three quarters of the screen, then shrunk to the text height: a 240x320 screen gives a
		// width of 180 and a height of at most 240.
		int w = Device.getWidth() * 3 / 4;
		int h = Device.getHeight() * 3 / 4;
		h = messageBox.measureHeight(w, h);
		
		// Never shorter than three lines of the small font.
		int minH = DCThrill.smallFont.height() * 3;
		h = Math.max(h, minH);
		
		messageBox.setBounds((Device.getWidth() - w) >> 1, (Device.getHeight() - h) >> 1, w, h);
		messageBox.open();
		messageTicks = 0;
		messageShown = true;
	}
	
	// Updates which softkey commands are currently available.
	public static void updateSoftKeys() {
		Device.clearCommands();
		
		switch (screenId) {
		case 35:
			// A finished player gets commands 14 and 9, a running tally only 14, and any other
			// state only 9.
			if (GameScreen.player.isFinished()) {
				Device.setCommand(14, 0);
			} else if (gameActive) {
				Device.setCommand(14, 0);
				return;
			}
			Device.setCommand(9, 0);
			break;
		case 40:
			Device.setCommand(5, 0);
			// Select is offered only for reachable difficulties; otherwise a one-time hint
			// explains the locked choice.
			if (unlockedTier >= difficulty) {
				Device.setCommand(0, 0);
			} else if (difficulty == 1 && !achievedFlags[14]) {
				showHintIndex(14, true);
			} else if (difficulty == 2 && !achievedFlags[15]) {
				showHintIndex(15, true);
			}
			break;
		case 38:
			Device.setCommand(14, 0);
			break;
		case 39:
			GameScreen.board.hide();
			break;
		default:
			break;
		}
	}
	
	// Pauses the active game session.
	public static void pauseGame() {
		// The next ending then skips recording, since suspended is set and gameActive marks the
		// round as already in its tally.
		GameScreen.pauseGame(false);
		resultShown = true;
		suspended = true;
		gameActive = true;
	}
	
	/**
	 * fromMenu keeps the start message from showing again.
	 */
	public static void restartRound() {
		stepCount = 0;
		fromMenu = true;
		GameScreen.clearRound();
		gameActive = false;
	}
	
	public static void unpause() {
		suspended = false;
		gameActive = false;
	}
	
	private static int sumBestScores() {
		int total = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 33; j++) {
				total += bestScores[i][j];
			}
		}
		return total;
	}
	
	public static void disableSaving() {
		// Also turns on the up and down forced finishes in tick.
		saveSuppressed = true;
	}
	
	// Unlocks every level of every row; from then on nothing is saved.
	public static void unlockAll() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 33; j++) {
				unlocked[i][j] = true;
			}
		}
		disableSaving();
	}
	
	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
}

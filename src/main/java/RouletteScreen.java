/*
 * Runs the roulette screen: it builds the wheel and betting-table layout, lets the player move a
 * cursor over table cells and place chips, then spins a ball that lands on a random number. The
 * round moves through phase codes: betting (100), ball rolling (0), ball landed (1), settling (2),
 * chip transfer (3), and then 102. Data.cells drives everything. Each row holds a half-cell row
 * and column, four neighbour indices for the direction keys, and from slot 6 on, the numbers that
 * bet covers. Wheel and ball angles are fixed-point, so the ball can be matched to the drawn
 * pocket of the winning number.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class RouletteScreen {
	// roulette art
	private static Sprite[] tableFrames;
	private static Sprite[] dozenMarkers;
	private static Sprite[] colorMarkers;
	private static Sprite[] chipSprites;
	/**
	 * One entry per number 0..36, filled by spin(). 0 means no bet covers that number, 1 means a
	 * covering bet, and 2 means a bet whose payout is 100 or more; paintWheel draws chips from it.
	 */
	private static byte[] betHighlight;

	// animation; angles are 24.8 fixed-point degrees, 92160 being a full turn
	private static int prevWheelAngle;
	private static int wheelAngle;
	private static int wheelSpeed;

	private static int ballAngle;
	private static int prevBallAngle;
	/**
	 * Per-frame change of ballAngle. reset() makes it negative, so the ball turns against the
	 * wheel, whose wheelSpeed is positive.
	 */
	private static int ballSpeed;
	private static int ballRadius;
	/**
	 * Ball radii are 24.8 fixed-point pixels. The ball shrinks from ballStartRadius, starts
	 * bouncing below ballFallRadius, and settles at ballFinalRadius.
	 */
	private static int ballStartRadius;

	private static int ballFallRadius;
	private static int ballFinalRadius;

	// winning number
	private static Actor ballMarker;
	private static int winningNumber;

	/**
	 * Last eight winning numbers, newest at index 0, with -1 for an empty slot.
	 */
	private static byte[] recentResults;
	
	/**
	 * Angle in whole degrees from the wheel's zero mark to the start of the winning pocket; it is
	 * the sum of the spans of the pockets before it.
	 */
	private static int resultDelay;

	// sprites
	private static Animation wheelSprite;
	private static Animation wheelHighlight;
	private static Animation ballSprite;
	private static Actor winnerMarker;

	private static Hashtable markerTable;

	public static int wheelDiameter;
	private static int tableMargin;
	
	public static int wheelX;
	public static int wheelY;
	
	/**
	 * Table position, in half-cell units, that phase 3 has reached while it looks for the next
	 * cell with a bet.
	 */
	private static int scanRow;
	public static int scanCol;

	public static int lastHitIndex;
	public static int winningBetIndex;

	/**
	 * Eased selection value. Each betting frame moves it halfway toward targetSelection, and -1
	 * means no selection is active.
	 */
	public static int currentSelection = -1;
	public static int targetSelection = -1;
	
	private static Game game;
	
	/**
	 * Lets a release of key 64 start a spin only after at least one betting frame has passed
	 * without starting one.
	 */
	private boolean spinReleased = false;

	public RouletteScreen(Game owner) {
		game = owner;
	}

	public static void load() {
		// Table geometry is kept in half-cell units, so a cell centre is at col * cellWidth/2 +
		// cellWidth/2. For a 40-pixel cell in column 3 that gives tableX + 80.
		Game.freeResources();

		TextRenderer.load(1);
		Gfx.animations[25] = new Animation(Data.animationData[25]);
		wheelSprite = new Animation(Gfx.animations[25]);
		wheelSprite.setSequence(3, 1);
		wheelHighlight = new Animation(Gfx.animations[25]);
		wheelHighlight.setSequence(0, 1);
		ballSprite = new Animation(Gfx.animations[25]);
		ballSprite.setSequence(1, 0);

		tableFrames = new Sprite(25, 0).split(10);
		dozenMarkers = new Sprite(22, 0).split(2);
		colorMarkers = new Sprite(Localized.resourceId(23), 0).split(2);
		new Sprite(24);
		chipSprites = new Sprite[2];
		chipSprites[0] = new Sprite(27);
		chipSprites[1] = new Sprite(28);
		new Sprite(26, 0).split(10);
		
		if (Screen.width > 128) {
			game.cellWidth = 40;
			game.cellHeight = 28;
		} else {
			game.cellWidth = 30;
			game.cellHeight = 17;
		}

		wheelDiameter = wheelSprite.getWidth();
		// The grid is 28 half-columns by 11 half-rows: with cellWidth 40 the table is 560 pixels
		// wide, with 30 it is 420.
		game.tableWidth = 28 * game.cellWidth / 2;
		game.tableHeight = 11 * game.cellHeight / 2;

		tableMargin = 20;

		wheelX = 20;
		game.tableX = wheelX + wheelDiameter + tableMargin;

		game.tableY = 0;
		// Centres the wheel vertically beside the table.
		wheelY = game.tableY + (game.tableHeight - wheelDiameter) / 2;

		game.contentWidth = wheelDiameter + game.tableWidth + 3 * tableMargin;
		game.contentHeight = game.tableHeight;

		// Starts the wheel at a random whole degree, shifted into 24.8 form.
		wheelAngle = Input.random(360) << 8;

		ballStartRadius = 3 * wheelDiameter / 8 << 8;
		ballFallRadius = wheelDiameter / 3 << 8;
		ballFinalRadius = 17 * wheelDiameter / 80 << 8;
		ballMarker = new Actor(5);
		ballMarker.setImage(25);
		ballMarker.animation.setSequence(2, 0);
		ballMarker.setX(wheelX + wheelDiameter / 2 << 8);
		ballMarker.setY(wheelY << 8);

		game.actors.addElement(ballMarker);

		winnerMarker = new Actor(7);
		winnerMarker.setImage(25);
		winnerMarker.animation.setSequence(10, 0);

		recentResults = new byte[8];
		for (int index = 0; index < recentResults.length; index++) {
			recentResults[index] = -1;
		}

		markerTable = new Hashtable();

		// Four wheel values followed by an x/y centre for each of the 157 table cells, since (318
		// - 4) / 2 = 157.
		game.hitPoints = new int[318];
		game.hitPoints[0] = wheelX + wheelDiameter;
		game.hitPoints[1] = wheelY + wheelDiameter;
		game.hitPoints[2] = wheelDiameter / 2;
		game.hitPoints[3] = 0;

		// centre of every table cell, as x/y pairs
		for (int index = 4; index < game.hitPoints.length; index += 2) {
			game.hitPoints[index] = game.tableX + Data.cells[(index - 4) / 2][1] * (game.cellWidth / 2) + game.cellWidth / 2;
			game.hitPoints[index + 1] = game.tableY + Data.cells[(index - 4) / 2][0] * (game.cellHeight / 2) + game.cellHeight / 2;
		}
	}

	public final void update() {
		boolean spinStarted = false;
		phases: switch (game.phase) {
			case 1:
				// The landed ball waits until the timer runs out or any key is pressed.
				if ((game.timerDone()) || (Input.anyKeyPressed())) {
					Game.settleRound();

					game.phase = 2;
				}
				break;
			case 2:
				int returnedStake = 0;

				// A bet wins when any number it covers equals winningNumber. It earns the
				// multiplier times the stake and also gets its stake back; a losing stake is added
				// to losses. For example, 10 on a single number gives a payout of 350 and a
				// winAmount of 360.
				for (int cell = 0; cell < Game.bets.length; cell++) {
					boolean won = false;
					for (int slot = 6; slot < Data.cells[cell].length; slot++) {
						if ((Game.bets[cell] > 0) && (Data.cells[cell][slot] == winningNumber)) {
							Game.payouts[cell] = getPayoutMultiplier(cell) * Game.bets[cell];
							returnedStake += Game.bets[cell];
							won = true;
						}
						// Records the single-number cell for the winning number, whether or not it
						// holds a bet.
						if ((Data.cells[cell].length == 7) && (Data.cells[cell][slot] == winningNumber)) {
							winningBetIndex = cell;
						}
					}
					if (!won) {
						Game.losses[cell] += Game.bets[cell];
					}
				}

				scanRow = 0;
				scanCol = 0;
				game.winAmount = (returnedStake + sum(Game.payouts));
				
				game.phase = 3;
				break;
			case 3:
				// Releasing key 16 skips the chip animation and ends the round at once.
				if (Input.wasReleased(16)) {
					game.timer = 0;
					playResultSounds();
					
					game.setSpinning(false);
					
					clearMarkers();
					Game.syncCredits(game.credits, Game.scoreBox.value);
					game.endRound();
					game.nextPhase = 102;
					game.phase = 102;
				} else {
					// walk the table grid until the next cell holding a bet, then move its chips
					boolean searching = true;
					// Scans row by row within each column. The first bet cell found at the scan
					// position moves chips: from stack 1 to cell+2 for a win, or from cell+2 back
					// to stack 1 for a loss. At most one cell moves per frame.
					while (searching) {
						for (int cell = 0; cell < Data.cells.length; cell++) {
							if ((Data.cells[cell][0] != scanRow) || (Data.cells[cell][1] != scanCol) || (Game.bets[cell] <= 0)) {
								continue;
							}
							if (isWinningBet(cell)) {
								Game.chipMover.transfer(1, cell + 2, getPayoutMultiplier(cell) * Game.bets[cell], 10, 3);
							} else {
								Game.chipMover.transfer(cell + 2, 1, Game.bets[cell], 10, 3);
							}
							lastHitIndex = cell;
							searching = false;
							break;
						}

						// Runs after a hit as well, so the next frame resumes one row past the
						// cell just handled. Passing column 27 ends the round.
						if (++scanRow > 9) {
							scanRow = 0;
							if (++scanCol > 27) {
								Input.clearInput();

								playResultSounds();
								
								game.endRound();
								clearMarkers();
								game.phase = 102;
								break phases;
							}
						}
					}
				}
				break;
			case 100:
				if (currentSelection == -1) {
					int previousCell = game.cursor;
					if (Input.isPressed(1)) {
						Input.consumeKey();
						// Data.cells slots 2..5 give the neighbour cell reached by each direction
						// key.
						game.cursor = Data.cells[game.cursor][2];
					} else if (Input.isPressed(8)) {
						Input.consumeKey();
						game.cursor = Data.cells[game.cursor][3];
					} else if (Input.isPressed(2)) {
						Input.consumeKey();
						game.cursor = Data.cells[game.cursor][4];
					} else if (Input.isPressed(4)) {
						Input.consumeKey();
						game.cursor = Data.cells[game.cursor][5];
					}

					if (game.cursor != previousCell) {
						if (Game.bets[game.cursor] == 0) {
							game.labelBox.flags[1] = false;
						} else {
							game.labelBox.showLabel(new StringBuffer().append("$").append(Game.bets[game.cursor]).toString(), 2);
						}
					}

					// Restarts the hold timing whenever neither the bet key nor the clear key is
					// held.
					if ((!Input.isHeld(16)) && (!Input.isHeld(8192))) {
						game.holdStart = game.frameTime;
						game.holdDelay = 10;
					}

					if (Input.isPressed(16)) {
						game.placeBet();
					} else if (Input.wasReleased(64)) {
						// A spin needs at least one chip on the table.
						if ((sum(Game.bets) > 0) && (spinReleased)) {
							spinReleased = false;
							spinStarted = true;
							spin();
						}
					} else if (Input.isPressed(8192)) {
						game.clearBet();
					}
				} else if (Input.wasReleased(2)) {
					targetSelection = -1;
				}

				if (!spinStarted) {
					spinReleased = true;
				}

				if ((currentSelection == -1) || (currentSelection == targetSelection)) {
					break;
				}

				// Halves the gap each frame and snaps when within 2. From 0 toward 20 it goes 10,
				// 15, 17, 18, then 20.
				currentSelection += (targetSelection - currentSelection) / 2;
				if (Math.abs(targetSelection - currentSelection) <= 2) {
					currentSelection = targetSelection;
				}
		}

		prevWheelAngle = wheelAngle;

		wheelAngle += wheelSpeed;
		// 92160 is 360 << 8, a full turn in 24.8 form.
		if (wheelAngle >= 92160) {
			wheelAngle -= 92160;
		}

		if (game.phase == 0) {
			// Any key during the roll skips ahead and puts the ball straight into the winning
			// pocket, which sits at the wheel angle plus resultDelay.
			if (Input.anyKeyPressed()) {
				ballAngle = Game.wrapFixedAngle(wheelAngle + (resultDelay << 8));
				ballRadius = ballStartRadius;
				ballSpeed = wheelSpeed;
				Game.leftBox.flags[1] = false;
				Game.rightBox.flags[1] = false;
				landBall();
			} else if (game.timerDone()) {
				// Shrinks the radius by 85/256 of a pixel per frame. The speed rises by 25 per
				// frame but is capped at -512, so the ball slows down without ever reversing.
				ballRadius -= 85;

				ballSpeed = Math.min(-512, ballSpeed + 25);

				if (ballRadius <= ballFallRadius) {
					// values act as a small bounce: [0] is height, [1] is vertical velocity and
					// [2] is gravity. Each time the height reaches 0 it relaunches with a random
					// velocity from 512 to 2047.
					ballMarker.values[2] = -384;

					if (ballMarker.values[0] <= 0) {
						ballMarker.values[0] = 0;
						ballMarker.values[1] = (512 + Input.random(1536));
					}

					ballMarker.values[0] += ballMarker.values[1];
					ballMarker.values[1] += ballMarker.values[2];
				}

				if (ballRadius <= ballFinalRadius) {
					ballRadius = ballFinalRadius;
					boolean passedPocket = false;
					int prevBall = (prevBallAngle >> 8) + 360;
					int ball = (ballAngle >> 8) + 360;
					int prevPocket = Game.wrapAngle((prevWheelAngle >> 8) + resultDelay) + 360;
					int pocket = Game.wrapAngle((wheelAngle >> 8) + resultDelay) + 360;
					// The ball is caught when its previous or current angle lies in the arc the
					// winning pocket swept this frame. For example, the pocket moving from 100 to
					// 104 catches a ball at 102.
					if (((prevPocket <= prevBall) && (pocket >= prevBall)) || ((prevPocket <= ball) && (pocket >= ball))) {
						passedPocket = true;
					}

					if (passedPocket) {
						ballSpeed = wheelSpeed;
						// Locks the ball to the pocket angle and gives it the wheel's speed, so it
						// rides the wheel from here on.
						ballAngle = Game.wrapAngle(pocket) << 8;
						landBall();
					}
				}
			}
		}

		prevBallAngle = ballAngle;

		ballAngle += ballSpeed;
		if (ballAngle < 0) {
			ballAngle += 92160;
		} else if (ballAngle > 92160) {
			ballAngle -= 92160;
		}

		// The y term uses the negated sine because screen y grows downward.
		ballMarker.setX((wheelX + wheelDiameter / 2 << 8) + Game.fixedMul(ballRadius, Game.cos(ballAngle >> 8)));
		ballMarker.setY((wheelY + wheelDiameter / 2 << 8) + Game.fixedMul(ballRadius, -Game.sin(ballAngle >> 8)));

		ballSprite.update(50);

		// The && binds tighter than ||, so betting with chips down, or any of phases 1, 0 and 102,
		// sets bit 2 of Gfx.dirtyFlags.
		if ((game.phase == 100) && (sum(Game.bets) > 0) || (game.phase == 1) || (game.phase == 0) || (game.phase == 102)) {
			Gfx.dirtyFlags |= 2;
		}
	}

	public static void playResultSounds() {
		int won = sum(Game.payouts);
		int lost = sum(Game.losses);
		if (won > 0) {
			// A win plays its sound and then, half the time, a random voice line instead of spoken
			// announcement of the amount. A loss with no win plays one of two sounds chosen
			// equally, and a round with no bets plays nothing.
			Game.playSound(Game.pickWeighted(new int[]{187}, new int[]{100}));
		} else if (lost > 0) {
			Game.playSound(Game.pickWeighted(new int[]{185, 186}, new int[]{50, 50}));
		}
		if (won > 0) {
			if (Input.random(2) == 0) {
				Game.playVoice(Game.pickWeighted(new int[]{220, 221, 222}, new int[]{20, 20, 20}));
			} else {
				Game.announceWin(won);
			}
		}
	}

	private static void clearMarkers() {
		// Removes each marker actor from the shared actor list before emptying the table, so no
		// stale marker is left drawn.
		Enumeration markers = markerTable.elements();

		while (markers.hasMoreElements()) {
			Actor marker = (Actor) markers.nextElement();
			game.actors.removeElement(marker);
		}

		markerTable.clear();
	}

	public static void resume() {
		// Only a suspended game is restarted: it jumps to nextPhase with the timer set to 40.
		if (game.suspended != 0) {
			game.timer = 40;
			game.phase = game.nextPhase;
		}
	}

	public static Actor getMarker(int key) {
		// Returns null when no marker is stored under that key.
		return (Actor) game.markerMap.get(new Integer(key));
	}

	private static boolean isWinningBet(int cell) {
		// Checks every number the cell covers, starting at slot 6.
		for (int slot = 6; slot < Data.cells[cell].length; slot++) {
			if (Data.cells[cell][slot] == winningNumber) {
				return true;
			}
		}

		return false;
	}

	public static int sum(int[] values) {
		// A null array counts as a total of 0.
		if (values == null) {
			return 0;
		}

		int total = 0;
		for (int index = 0; index < values.length; index++) {
			total += values[index];
		}

		return total;
	}

	private static void landBall() {
		Input.clearInput();

		// 1 for red, 0 for black, 2 for zero
		int color;
		// Numbers in cell 129's list take the colour word used by the drawn red marker; any other
		// non-zero number gets the other word, and 0 gets no word, so the result reads just "0".
		if (winningNumber != 0) {
			color = 0;
			for (int slot = 6; slot < Data.cells[129].length; slot++) {
				if (Data.cells[129][slot] == winningNumber) {
					color = 1;
					break;
				}
			}
		} else {
			color = 2;
		}

		String prefix;
		if (color == 1) {
			prefix = "red ";
		} else if (color == 0) {
			prefix = "black ";
		} else {
			prefix = "";
		}

		Game.showResult(new StringBuffer().append(prefix).append(winningNumber).toString());

		game.timer = 300;

		// Clears the bounce so the marker rests on the wheel plane.
		ballMarker.values[0] = 0;
		ballMarker.values[1] = 0;
		ballMarker.values[2] = 0;

		int winningCell = 0;

		// Finds the single-number cell for the result, falling back to cell 0 if none matches.
		for (int cell = 0; cell < Data.cells.length; cell++) {
			if ((Data.cells[cell].length != 7) || (Data.cells[cell][6] != winningNumber)) {
				continue;
			}
			winningCell = cell;
			break;
		}

		// Places the marker at the cell centre, with y raised by 2 pixels.
		winnerMarker.setX((game.tableX + (Data.cells[winningCell][1] + 1) * game.cellWidth / 2 << 8));
		winnerMarker.setY((game.tableY - 1 + (Data.cells[winningCell][0] + 1) * game.cellHeight / 2 - 1 << 8));

		game.actors.addElement(winnerMarker);
		// Ends the roll; phase 1 then waits out this timer before settling.
		game.timer = 45;
		game.phase = 1;
	}

	public static int getPayoutMultiplier(int cell) {
		// These cells pay 2 to 1.
		if (((cell >= 124) && (cell <= 126)) || (cell == 123) || (cell == 74) || (cell == 25)) {
			return 2;
		}

		if ((cell >= 134) && (cell <= 156)) {
			// Within 134..156, even offsets pay 11 and odd offsets pay 5.
			if ((cell - 134) % 2 == 0) {
				return 11;
			}
			return 5;
		}

		if (cell == 75 || cell == 26) {
			return 11;
		}

		if ((cell >= 127) && (cell <= 132)) {
			return 1;
		}

		// A row of 8 entries lists two numbers and pays 17. A row of 10 lists four numbers and
		// pays 8. Any other cell not matched above pays 35.
		if (Data.cells[cell].length == 8) {
			return 17;
		}

		if ((Data.cells[cell].length == 10) || (cell == 133)) {
			return 8;
		}

		return 35;
	}

	private static void spin() {
		Input.clearInput();
		game.setSpinning(true);

		// Picks 0..36 with equal weight.
		winningNumber = Input.random(37);

		resultDelay = 0;
		// Walks the wheel order up to the winning number and adds up the spans before it. If it is
		// the third pocket, resultDelay = pocketAngles[0] + pocketAngles[1].
		for (int pocket = 0; pocket < 37; pocket++) {
			if (Data.wheelNumbers[pocket] == winningNumber) {
				break;
			}
			resultDelay += Data.pocketAngles[pocket];
		}

		// Shifts the history down one place, dropping the oldest result.
		for (int index = 7; index > 0; index--) {
			recentResults[index] = recentResults[(index - 1)];
		}
		recentResults[0] = (byte) winningNumber;

		betHighlight = new byte[37];

		for (int cell = 0; cell < Game.bets.length; cell++) {
			if (Game.bets[cell] > 0) {
				for (int slot = 6; slot < Data.cells[cell].length; slot++) {
					// For example, 5 on a 35-to-1 cell gives 175, so level 2; 10 on an even-money
					// cell gives 10, so level 1. A later covering bet overwrites an earlier level.
					if (getPayoutMultiplier(cell) * Game.bets[cell] >= 100) {
						betHighlight[Data.cells[cell][slot]] = 2;
					} else {
						betHighlight[Data.cells[cell][slot]] = 1;
					}
				}
			}
		}
		// The ball rolls at its start radius until this timer expires.
		game.timer = 40;
		game.phase = 0;
	}

	public static void reset() {
		Game.bets = new int[Data.cells.length];
		clearMarkers();

		// 157 entries, one per table cell.
		Game.payouts = new int[157];
		Game.losses = new int[157];

		game.labelBox = Gfx.createLabel(new StringBuffer().append("$").append(Game.bets[game.cursor]).toString(), Screen.width - 36 << 8, Screen.height - 30 << 8, Screen.width / 2 << 8, Screen.height << 8, 1, 3, 0);
		if (Game.bets[game.cursor] == 0) {
			game.labelBox.flags[1] = false;
		}
		Game.playSound(Game.pickWeighted(new int[]{183, 184}, new int[]{50, 50}));

		game.actors.removeElement(winnerMarker);

		game.holdStart = 0;

		// The wheel turns 4 degrees per frame and the ball starts at -8 degrees per frame, at a
		// random angle.
		wheelSpeed = (4 << 8);
		ballAngle = Input.random(360) << 8;
		ballSpeed = -2048;
		ballRadius = ballStartRadius;
		game.phase = 100;
	}

	public static void showBetTotal() {
		if (game.phase == 100) {
			// Shows the total stake only while betting.
			Game.scoreBox.setValue(sum(Game.bets), false);
		}
	}

	public static void unload() {
		TextRenderer.unload();

		// Each shared animation is released before its reference is dropped.
		Gfx.animations[25].release();
		Gfx.animations[25] = null;
		wheelSprite.release();
		wheelSprite = null;
		wheelHighlight.release();
		wheelHighlight = null;
		ballSprite.release();
		ballSprite = null;

		tableFrames = null;
		dozenMarkers = null;
		colorMarkers = null;
		chipSprites = null;

		ballMarker = null;
		winnerMarker = null;
	}

	public static void paint(Graphics g, int xOff, int yOff) {
		for (int cell = 0; cell < Data.cells.length; cell++) {
			// Draws only cells up to 132 that hold one number or more than ten entries; all other
			// cells get no box.
			if (((Data.cells[cell].length == 7) || (Data.cells[cell].length > 10)) && (cell <= 132)) {
				int row = Data.cells[cell][0];
				int col = Data.cells[cell][1];

				int x = game.tableX + col * game.cellWidth / 2 + xOff;
				int y = game.tableY + row * game.cellHeight / 2 + yOff;
				int width = game.cellWidth;
				int height = game.cellHeight;

				// The zero cell spans three cell heights, starting one cell above its position.
				// Cells 124..126 are four cells wide, shifted left 1.5 cells, and cells 127..132
				// are two cells wide, shifted left half a cell.
				if (cell == 0) {
					y -= game.cellHeight;
					height *= 3;
				} else if ((cell >= 124) && (cell <= 126)) {
					x -= (2 * game.cellWidth - game.cellWidth / 2);
					width <<= 2;
				} else if ((cell >= 127) && (cell <= 132)) {
					x -= (game.cellWidth - game.cellWidth / 2);
					width <<= 1;
				}

				// Skips any cell wholly off screen.
				if ((x + width < 0) || (x > Screen.width) || (y + height < 0) || (y > Screen.height)) {
					continue;
				}

				boolean highlighted = false;

				if (game.phase == 100) {
					// While betting, a number cell lights up when the cursor's bet covers it; for
					// example, a two-number cursor cell lights both numbers. An outside cell
					// lights only when the cursor is on it.
					if (Data.cells[cell].length == 7) {
						for (int slot = 6; slot < Data.cells[game.cursor].length; slot++) {
							if (Data.cells[cell][6] == Data.cells[game.cursor][slot]) {
								highlighted = true;
								break;
							}
						}
					} else if (game.cursor == cell) {
						highlighted = true;
					}

					if (highlighted) {
						g.setColor(Game.fillColors[game.highlightIndex]);
						g.fillRect(x, y, width, height);
					}
				}

				g.setColor(Game.lineColors[game.highlightIndex]);
				Draw.drawBox(g, x, y, width, height);

				String label = null;
				boolean useDigits = false;

				if (cell == 0) {
					label = "0";
					useDigits = true;
				} else if (Data.cells[cell].length == 7) {
					label = new StringBuffer().append("").append(Data.cells[cell][6]).toString();
					useDigits = true;

					int isRed = 0;
					for (int slot = 6; slot < Data.cells[129].length; slot++) {
						if (Data.cells[129][slot] != Data.cells[cell][6]) {
							continue;
						}
						isRed = 1;
						break;
					}

					// The marker choice uses the same cell-129 list as landBall, so the table
					// colour matches the result text.
					Sprite marker = dozenMarkers[(isRed != 0 ? 0 : 1)];

					marker.draw(g, x + width / 2, y + height / 2, 3);
				} else if ((cell == 129) || (cell == 130)) {
					Sprite marker = colorMarkers[(cell == 129 ? 0 : 1)];

					marker.draw(g, x + width / 2, y + height / 2, 3);
				} else if ((cell == 123) || (cell == 74) || (cell == 25)) {
					label = "2to1";
				} else if (cell == 128) {
					label = "EVEN";
				} else if (cell == 131) {
					label = "ODD";
				} else if (cell == 127) {
					label = "1 to 18";
				} else if (cell == 132) {
					label = "19 to 36";
				} else if (cell == 124) {
					label = "1st 12";
				} else if (cell == 125) {
					label = "2nd 12";
				} else if (cell == 126) {
					label = "3rd 12";
				}

				// Cells 129 and 130 show only a sprite, so they skip the text.
				if (label == null) {
					continue;
				}

				if (useDigits) {
					Gfx.drawText(g, tableFrames, true, 2, label, x + width / 2 - 1, y + height / 2, 3);
				} else {
					TextRenderer.drawString(1, g, label, x + width / 2, y + height / 2, 3);
				}
			}
		}

		paintWheel(g, xOff, yOff);

		game.paintActors(g, xOff, yOff);

		// The cursor and stake label appear only while betting with no selection in progress.
		if ((game.phase != 100) || (targetSelection != -1)) return;
		if (!Game.centerBox.flags[1] && Game.scoreBox.message == null) game.labelBox.paint(g, 0, 0);
		game.cursorSprite.paint(g, game.tableX + (Data.cells[game.cursor][1] + 1) * game.cellWidth / 2 + xOff, game.tableY + (Data.cells[game.cursor][0] + 1) * game.cellHeight / 2 + yOff);
	}

	private static void paintWheel(Graphics g, int xOff, int yOff) {
		int discSize = 2 * wheelDiameter / 3;
		// Skips the whole wheel when game.stackTops[0] is to the right of the wheel's right edge.
		if (game.stackTops[0] > wheelX + wheelDiameter) {
			return;
		}

		int baseColor = 657930;
		int redColor = 13174815;
		int zeroColor = 759556;
		// The coloured disc is two thirds of the wheel, inset by one sixth on each side.
		int discX = wheelX + wheelDiameter / 6;
		int discY = wheelY + wheelDiameter / 6;
		g.setColor(baseColor);
		g.fillArc(discX + xOff, discY + yOff, discSize, discSize, 0, 360);

		int angle = wheelAngle >> 8;
		// Sweeps pocket by pocket from the current wheel angle in whole degrees, the same angle
		// landBall adds resultDelay to. Pocket 0 and even-index pockets are filled, and odd ones
		// keep the base colour.
		for (int pocket = 0; pocket < 37; pocket++) {
			if (pocket == 0) {
				g.setColor(zeroColor);
			} else if (pocket % 2 == 0) {
				g.setColor(redColor);
			}
			int span = Data.pocketAngles[pocket];
			if ((pocket == 0) || (pocket % 2 == 0)) {
				g.fillArc(discX + xOff, discY + yOff, discSize, discSize, angle, span);
			}
			angle = Game.wrapAngle(angle + span);
		}
		wheelSprite.paint(g, wheelX + wheelDiameter / 2 + xOff, wheelY + wheelDiameter / 2 + yOff);
		wheelHighlight.paint(g, wheelX + wheelDiameter / 2 + xOff, wheelY + wheelDiameter / 2 + yOff);
		ballSprite.paint(g, wheelX + wheelDiameter / 2 + xOff, wheelY + wheelDiameter / 2 + yOff);

		// Chips appear only while the ball rolls or rests, and only once it has dropped to
		// ballFallRadius or below.
		if (((game.phase != 1) && (game.phase != 0)) || (ballRadius > ballFallRadius)) {
			return;
		}
		angle = wheelAngle >> 8;
		for (int pocket = 0; pocket < 37; pocket++) {
			int level = betHighlight != null ? betHighlight[Data.wheelNumbers[pocket]] : 0;
			if (level > 0) {
				int bigBet = betHighlight[Data.wheelNumbers[pocket]] == 2 ? 1 : 0;
				// Each chip sits on the wheel rim at the middle of its pocket's arc.
				int chipX = wheelX + wheelDiameter / 2 + (Game.fixedMul(wheelDiameter / 2 << 8, Game.cos(angle + Data.pocketAngles[pocket] / 2)) >> 8);
				int chipY = wheelY + wheelDiameter / 2 + (Game.fixedMul(wheelDiameter / 2 << 8, -Game.sin(angle + Data.pocketAngles[pocket] / 2)) >> 8);
				if (bigBet != 0) {
					chipSprites[0].draw(g, chipX + xOff, chipY + yOff, 3);
				} else {
					chipSprites[1].draw(g, chipX + xOff, chipY + yOff, 3);
				}
			}
			angle += Data.pocketAngles[pocket];
		}
	}
}

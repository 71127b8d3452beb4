/*
 * Builds a level's track deterministically from its index over several build phases, then
 * integrates a bike riding it in 10 ms steps: on the ground along the slope, in the air under
 * gravity, landing or crashing by the tilt error. tick drives the steps and reports when the round
 * ends. Along the way it writes statistics, times and the round mode into shared static fields of
 * GameScreen and GameController. score and paint read the same state to rate and draw the ride.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// The rider on a level's track: the track is built from the level's index and the ride is simulated frame by frame.
public final class Player {
	
	/**
	 * Fixed-point unit for the statistics written to GameScreen, so 4096 is 1.0.
	 */
	private static final int FP = 4096;
	private static final double GRAVITY = 9.81;
	// Pixels a metre on screen.
	private static final int SCALE = 16;
	
	// The track: ground height every metre, the finish line and the number of ramps.
	private double[] heights;
	/**
	 * Each segment is {start metre, length in metres, type, amplitude in tenths of a metre}.
	 */
	private int[][] segments;
	private int length, ramps, index, power, grip;
	private boolean builtDemo, demo;
	
	// The rider: position and speed in metres, tilt in degrees (positive is nose up).
	private double x, y, v, vx, vy, tilt, highest, jumpFrom;
	private boolean inAir, running, finished, crashed;
	/**
	 * All in milliseconds.
	 */
	private int elapsed, rollOut, crashTime, airTime, airTotal;
	
	// True once the finish line was passed.
	public boolean isFinished() {
		return finished;
	}
	
	// Phase 0 lays out the segments of level index, 1 to 10 fill a tenth of the heights each, 11 puts the rider at the start.
	void build(int index, int phase, int power, int grip, boolean demo) {
		// Phase 0 must come first, because layOut allocates heights. For example, with 320
		// heights, phase 1 fills 0 to 31 and phase 10 fills 288 to 319.
		if (phase == 0) {
			this.index = index;
			this.power = power;
			this.grip = grip;
			builtDemo = demo;
			layOut();
		} else if (phase <= 10) {
			int from = heights.length * (phase - 1) / 10, to = heights.length * phase / 10;
			for (int i = from; i < to; i++) {
				heights[i] = heightAt(i);
			}
		} else {
			restart();
			// The rider is placed but waits until running is set by restart.
			running = false;
		}
	}
	
	private void layOut() {
		// The seed depends only on the index, so a level gets the same track every time it is
		// built.
		Random r = new Random(index * 7919L + 17);
		// Index 40 gives row 1, column 7 and a length of 240 + 56 + 60 = 356 metres. Indexes of 99
		// and up use row 0, column 0 and 200 metres.
		int row = index < 99 ? index / 33 : 0, col = index < 99 ? index % 33 : 0;
		length = index < 99 ? 240 + col * 8 + row * 60 : 200;
		// 80 metres past the finish leave room for the roll-out.
		heights = new double[length + 80];
		// Every segment advances at least 8 metres, so this capacity is never exceeded.
		int[][] s = new int[length / 5 + 4][];
		int n = 0, at = 20;
		ramps = 0;
		while (at < length + 10) {
			// Indexes of 99 and up draw only flat stretches and hills, never ramps or dips.
			int type = index < 99 ? r.nextInt(4) : r.nextInt(2);
			int len = type == 0 ? 8 + r.nextInt(9) : type == 1 ? 12 + r.nextInt(13) : type == 2 ? 5 + r.nextInt(4) : 10 + r.nextInt(8);
			// Amplitude in tenths of a metre, higher in later rows and further along a row.
			int amp = 10 + r.nextInt(10 + row * 8 + col / 2);
			if (type == 2) {
				ramps++;
			}
			s[n++] = new int[] { at, len, type, amp };
			// A ramp is followed by 12 metres that no segment covers, which heightAt makes flat
			// ground at height 0.
			at += len + (type == 2 ? 12 : 0);
		}
		segments = new int[n][];
		System.arraycopy(s, 0, segments, 0, n);
	}
	
	// Ground height at metre i: flat, a hill, a ramp ending in a drop, or a dip.
	private double heightAt(int i) {
		for (int k = 0; k < segments.length; k++) {
			int[] s = segments[k];
			if (i >= s[0] && i < s[0] + s[1]) {
				// t runs from 0 to just under 1 across the segment. An amplitude of 20 gives a =
				// 2, so a hill peaks at 2 metres halfway, a ramp climbs to nearly 2 before the
				// drop, and a dip sinks 1 metre.
				double t = (i - s[0]) / (double) s[1], a = s[3] / 10.0;
				switch (s[2]) {
				case 1:
					return a * 4 * t * (1 - t);
				case 2:
					return a * t;
				case 3:
					return -a / 2 * 4 * t * (1 - t);
				default:
					return 0;
				}
			}
		}
		return 0;
	}
	
	private double ground(double at) {
		// Interpolates linearly between whole metres, with the index clamped so the positions off
		// either end still read valid heights.
		int i = Math.max(0, Math.min(heights.length - 2, (int) Math.floor(at)));
		return heights[i] + (heights[i + 1] - heights[i]) * (at - i);
	}
	
	private double slope(double at) {
		int i = Math.max(0, Math.min(heights.length - 2, (int) Math.floor(at)));
		return heights[i + 1] - heights[i];
	}
	
	// Angle in degrees of a slope.
	private static double angle(double s) {
		// The well-known rational approximation of arctan, mirrored beyond a slope of 1. A slope
		// of 1 gives 1 / 1.28 = 0.78 rad, about 44.8 degrees.
		double a = Math.abs(s) <= 1 ? s / (1 + 0.28 * s * s) : (s > 0 ? 1 : -1) * Math.PI / 2 - s / (s * s + 0.28);
		return a * 180 / Math.PI;
	}
	
	// Back to the start of the level, riding.
	void restart() {
		x = 2;
		y = ground(x);
		v = vx = vy = highest = 0;
		tilt = angle(slope(x));
		inAir = finished = crashed = false;
		running = true;
		demo = builtDemo;
		elapsed = rollOut = crashTime = airTime = airTotal = 0;
		// Also resets the shared round mode and the statistics, so they describe only this ride.
		GameScreen.mode = 0;
		GameScreen.failed = false;
		GameScreen.topSpeed = GameScreen.longestAirTime = GameScreen.highestJump = 0;
		GameController.hintPending = false;
	}
	
	// Starts the loaded level as the demo, which rides itself and counts nothing.
	void startDemo() {
		restart();
		demo = true;
	}
	
	// Stops riding: frozen until restarted.
	void stop() {
		running = false;
	}
	
	// True while in the air.
	boolean inAir() {
		return inAir;
	}
	
	// True on the last level of a row.
	boolean isLastLevel() {
		return !demo && index < 99 && index % 33 == 32;
	}
	
	// 1 while the round is over, else 0; when stopped, 0 if it was over and 1 if it was quit mid-ride.
	int tick(int dt) {
		// A stopped ride consumes a pending hint only when it was finished.
		if (!running) {
			if (finished && GameController.hintPending) {
				GameController.hintPending = false;
				return 1;
			}
			return finished || crashed ? 0 : 1;
		}
		GameScreen.frames++;
		// Splits dt into steps of at most 10 ms: 25 gives 10, 10 and 5.
		for (int t = dt; t > 0; t -= 10) {
			simulate(Math.min(10, t));
		}
		if (crashed) {
			crashTime += dt;
			// The crash stays on screen for 800 ms before the round ends as failed.
			if (crashTime < 800) {
				return 0;
			}
			GameScreen.failed = true;
			GameScreen.mode = 2;
			return 1;
		}
		if (finished) {
			rollOut += dt;
			// After the finish the bike rolls out for 1500 ms, or less when a hint is pending.
			if (rollOut > 1500 || GameController.hintPending) {
				GameController.hintPending = false;
				GameScreen.mode = 2;
				return 1;
			}
		}
		return 0;
	}
	
	private void simulate(int ms) {
		if (crashed) {
			return;
		}
		// The demo always throttles and never brakes.
		boolean throttle = demo || GameController.rightHeld, brake = !demo && GameController.leftHeld;
		if (GameScreen.mode == 0 && throttle) {
			GameScreen.mode = 1;
		}
		// Nothing moves while the mode is 0, until the first throttle switches it to 1.
		if (GameScreen.mode == 0) {
			return;
		}
		if (finished) {
			throttle = false;
			brake = true;
		}
		double dt = ms / 1000.0, before = x;
		if (!inAir) {
			// cos and sin of the slope's angle, derived from its rise per metre.
			double s = slope(x), cos = 1 / Math.sqrt(1 + s * s), sin = s * cos;
			// Grip holds the bike on climbs; power drives it.
			double a = -GRAVITY * sin * (s > 0 ? 1 - grip * 0.06 : 1) - 0.004 * v * v - 0.3;
			if (throttle) {
				a += 3 + power * 1.5;
			}
			if (brake) {
				a -= 12;
			}
			// Speed never goes negative, so the bike stops instead of rolling back down.
			v = Math.max(0, v + a * dt);
			double nx = x + v * cos * dt, ny = ground(nx);
			// The ground falls away faster than gravity pulls the bike down: it takes off.
			if (v > 3 && (ny - y) / dt < v * sin - GRAVITY * dt - 1) {
				inAir = true;
				vx = v * cos;
				vy = v * sin;
				airTime = 0;
				jumpFrom = y;
			} else {
				x = nx;
				y = ny;
				tilt = angle(slope(x));
			}
		}
		if (inAir) {
			vy -= GRAVITY * dt;
			x += vx * dt;
			y += vy * dt;
			airTime += ms;
			highest = Math.max(highest, y - jumpFrom);
			// Aims at the slope 0.3 s of flight ahead.
			double target = angle(slope(x + vx * 0.3));
			// The demo steers towards the slope ahead; a rider without keys balances slowly towards it.
			double turn = demo ? 150 * dt : 40 * dt;
			if (!demo && throttle) {
				// Throttle in the air pitches the nose down and brake pitches it up, at 120
				// degrees a second.
				tilt -= 120 * dt;
			} else if (!demo && brake) {
				tilt += 120 * dt;
			} else {
				tilt += Math.max(-turn, Math.min(turn, target - tilt));
			}
			if (y <= ground(x)) {
				land();
			}
		}
		if (!demo) {
			// Distance in FP units; only the player's rides count toward the totals and level
			// times.
			int step = (int) ((x - before) * FP);
			GameScreen.totalDistance += step;
			if (!finished) {
				GameScreen.totalTime += ms;
				GameController.recordedTimes[index / 33][index % 33] += ms;
			}
		}
		if (!finished) {
			elapsed += ms;
		}
		double speed = inAir ? Math.sqrt(vx * vx + vy * vy) : v;
		// Top speed shown in km/h: topSpeed * 30 >> 12.
		GameScreen.topSpeed = Math.max(GameScreen.topSpeed, (int) (speed * 3.6 * FP / 30));
		GameScreen.highestJump = Math.max(GameScreen.highestJump, (int) (highest * FP));
		if (x >= length && !finished) {
			finished = true;
		}
	}
	
	// Touching down: tilted too far from the slope is a crash, else the speed along the slope rides on.
	private void land() {
		double s = slope(x), cos = 1 / Math.sqrt(1 + s * s), sin = s * cos;
		y = ground(x);
		inAir = false;
		// Degrees of tilt error allowed on landing: grip 2 on difficulty 1 gives 35 + 4 - 5 = 34.
		int tolerance = 35 + grip * 2 - GameController.difficulty * 5;
		// Once past the finish, any landing is safe.
		if (!finished && Math.abs(tilt - angle(s)) > tolerance) {
			crashed = true;
			v = 0;
			if (!demo) {
				GameScreen.failures++;
			}
			return;
		}
		// Projects the flight velocity onto the slope, and a backward result becomes 0.
		v = Math.max(0, vx * cos + vy * sin);
		tilt = angle(s);
		airTotal += airTime;
		// Stored in units of 5 ms.
		GameScreen.longestAirTime = Math.max(GameScreen.longestAirTime, airTime / 5);
	}
	
	// Score of the ride so far: more for a faster ride and more air time, at most the level's maximum.
	int score() {
		if (demo || index >= 99) {
			return 0;
		}
		double progress = Math.min(x, length) / length;
		// The par time in ms is the length at 30 m/s: 240 metres give 8000.
		double par = length / 30.0 * 1000;
		double speedPart = elapsed > 0 ? Math.min(1, par / elapsed) : 0;
		// The + 1 avoids a division by zero on tracks without ramps; then any air time gives the
		// full part. With 2 ramps and 700 ms in the air the part is 700 / 1401, about 0.5.
		double airPart = Math.min(1, airTotal / (ramps * 700.0 + 1));
		// For example, maximum 1000, finished, 10000 ms against a par of 8000 (speed part 0.8) and
		// an air part of 0.5 give 1000 * (0.6 + 0.125) = 725, truncated.
		return (int) (Levels.maxScores[index / 33][index % 33] * progress * (0.75 * speedPart + 0.25 * airPart));
	}
	
	// Paints the sky, the ground, the finish line and the rider.
	void paint(Graphics g) {
		int w = Device.getWidth(), h = Device.getHeight();
		int row = index < 99 ? index / 33 : 0, col = index < 99 ? index % 33 : 0;
		// Each row's 33 levels share 3 sky gradients, one per 11 columns.
		int[] sky = Palette.colors[row][col / 11];
		MenuComponent.paintGradient(g, 0, 0, w, h, sky[0], sky[1], 1);
		// The rider is drawn at a third of the screen's width; left is the world position in
		// metres of the screen's left edge.
		double left = x - w / 3.0 / SCALE;
		int base = h * 3 / 5;
		g.setColor(row == 2 ? 0xe8eef8 : row == 1 ? 0xd0a060 : 0x6a4a2a);
		for (int sx = 0; sx < w; sx += 4) {
			// The ground is drawn in 4-pixel columns, each height relative to the rider's, whose
			// point is fixed at three fifths of the screen's height.
			int gy = base - (int) ((ground(left + sx / (double) SCALE) - y) * SCALE);
			g.fillRect(sx, gy, 4, Math.max(0, h - gy));
		}
		int fx = (int) ((length - left) * SCALE);
		for (int k = 0; k < 12; k++) {
			g.setColor(k % 2 == 0 ? 0 : 0xffffff);
			g.fillRect(fx, base - (int) ((ground(length) - y) * SCALE) - 8 * k - 8, 4, 8);
		}
		int rx = w / 3, ry = base;
		// A crashed bike is drawn at 90 degrees. Its wheels sit 10 pixels from the rider's point
		// in each direction along the tilt.
		double r = Math.toRadians(crashed ? 90 : tilt), cx = Math.cos(r) * 10, cy = Math.sin(r) * 10;
		g.setColor(0x202020);
		g.drawArc((int) (rx - cx) - 6, (int) (ry + cy) - 12, 12, 12, 0, 360);
		g.drawArc((int) (rx + cx) - 6, (int) (ry - cy) - 12, 12, 12, 0, 360);
		g.setColor(0xc02020);
		g.drawLine((int) (rx - cx), (int) (ry + cy) - 6, (int) (rx + cx), (int) (ry - cy) - 6);
		g.drawLine(rx, ry - 6, rx - (int) (Math.sin(r) * 14), ry - 6 - (int) (Math.cos(r) * 14));
		// Seconds and tenths: 12345 ms shows "12.3".
		String time = elapsed / 1000 + "." + elapsed / 100 % 10;
		DCThrill.smallFont.draw(g, time, 4, 4, Graphics.TOP | Graphics.LEFT);
	}
}

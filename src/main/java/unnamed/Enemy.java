/*
 * A short-lived effect or scenery piece whose behaviour depends entirely on effectKind. The
 * constructor sets per-kind starting state, update() moves it one tick, and paint() draws it. Most
 * kinds scroll left 6 px per tick and expire after a fixed count or once off-screen. counter
 * drives both expiry and which frame is drawn, so the two methods stay in step. Kinds 4, 6, 10, 11
 * and 12 also read the shared GameBoard.current.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived effect or scenery item selected by effectKind; update() advances it one tick and
 * mirrors expired into flagged so the owner can drop it.
 */
public class Enemy extends Actor {
	public byte effectKind;
	private int endX;
	private int endY;
	public int counter;
	/**
	 * For kind 1 this counts ticks. For kind 3 it is the y at which the arc stops.
	 */
	private int stage;
	public int variant;
	public boolean flipped;
	private String text;
	public boolean expired;
	public int row;
	/**
	 * getY() returns this fixed starting y, so the vertical motion of kinds 3 and 12 does not
	 * change it.
	 */
	public int initialY;
	public boolean safe;
	public boolean extended;
	private int speed;

	public Enemy(byte b, int x, int y, int x2, int y2) {
		effectKind = b;
		this.x = x;
		this.y = y;
		endX = x2;
		endY = y2;
		expired = false;
		counter = 0;
		stage = 0;
		isParticle = true;
		safe = true;
		initialY = this.y;
		// Kind 3 starts moving up. Each tick adds 2, capped at 6. Example with y=50 and stage=51:
		// y goes 42, 36, 32, 30, 30, 32, 36, 42, 48, 54 and then stops, because 54 is not below
		// 51.
		speed = -10;
		switch (effectKind) {
		case 3:
			// This is y+1, so the arc always starts, since y < stage holds at once.
			stage = y + 1;
			break;
		case 12:
			// endX also keeps this value.
			text = Integer.toString(x2);
			break;
		}
	}

	public int getY() {
		return initialY;
	}

	public void update() {
		switch (effectKind) {
		case 1:
			stage++;
			// The effect is visible for stages 1 to 3 and expires on the fourth update. paint()
			// dims it from stage 2.
			if (stage > 3) {
				expired = true;
				break;
			}
			break;
		case 2:
			x -= 6;
			counter++;
			if (x < 0) {
				expired = true;
			}
			// safe starts true, so only the x bound applies until the owner clears it.
			if (counter > 6 && !safe) {
				expired = true;
				break;
			}
			break;
		case 5:
			counter++;
			if (x < 0) {
				expired = true;
			}
			// With extended set, the effect lasts 31 ticks instead of 7.
			if (counter > (extended ? 30 : 6)) {
				expired = true;
			}
			break;
		case 3:
			x -= 6;
			if (x < -10) {
				expired = true;
			}
			counter++;
			speed = Math.min(6, speed + 2);
			if (y < stage) {
				y += speed;
				x -= 2;
			}
			break;
		case 12:
			// floating text rises, then scrolls like the cases below
			y--;
		case 4:
		case 10:
		case 11:
			if (!flipped) {
				GameBoard gameBoard = GameBoard.current;
				// Scrolling pauses only while scripted, progress >= 4 and mode 3 all hold.
				if (!gameBoard.scripted || gameBoard.progress < 4 || gameBoard.mode != 3) {
					x -= 6;
					if (effectKind == 10) {
						// Kind 10 waits until its whole frame is past the left edge, then clears
						// the static bonusSpawned flag.
						if (x < (-GameBoard.current.assets.getFrameWidth((short) 73))) {
							GameBoard.bonusSpawned = false;
							expired = true;
						}
					} else if (x < -10) {
						expired = true;
					}
				}
			}
			break;
		case 6:
			if (!flipped) {
				x -= 6;
			} else {
				x += 2;
			}
			if (x < -10) {
				expired = true;
			}
			break;
		case 7:
			x -= 6;
			counter++;
			if (counter > 4) {
				expired = true;
				break;
			}
			break;
		case 8:
			x -= 6;
			counter++;
			if (counter > 9) {
				expired = true;
				break;
			}
			break;
		case 9:
			counter++;
			if (counter > 4) {
				expired = true;
				break;
			}
			break;
		}
		// flagged is refreshed every tick from expired.
		flagged = expired;
	}

	public void paint(Graphics graphics) {
		int i = 0;
		switch (effectKind) {
		case 1:
			if (stage >= 2) {
				graphics.setColor(0x777700);
			} else {
				graphics.setColor(0xffff00);
			}
			graphics.drawLine(x, y, endX, endY);
			break;
		case 2:
		case 5:
			int i2;
			// counter % 3 cycles through three frames, one per tick.
			switch (counter % 3) {
			case 1:
				i2 = 30;
				break;
			case 2:
				i2 = 8;
				break;
			default:
				i2 = 15;
				break;
			}
			GameBoard.current.assets.drawFrame(graphics, (short) i2, x, y, true);
			break;
		case 3:
			SpriteSheet assets = GameBoard.current.assets;
			// The frame advances every 2 ticks and holds the sixth entry from counter 10 on.
			assets.drawFrame(graphics, assets.sequences[row][Math.min(5, counter / 2)], x, y, true);
			break;
		case 4:
			GameBoard.current.assets.drawFrame(graphics, (short) 2, x, y, true);
			break;
		case 6:
			GameBoard.current.assets.drawFrame(graphics, (short) 2, x, y, true);
			switch (variant) {
			case 0:
				i = 98;
				break;
			case 1:
				i = 21;
				break;
			case 2:
				i = 92;
				break;
			default:
				// Any other variant draws only the base frame.
				return;
			}
			GameBoard.current.assets.drawFrame(graphics, (short) i, x - 4, y - 9, true);
			break;
		case 7:
			// Cases 0 to 4 cover the whole lifetime, because update() expires it once counter
			// passes 4.
			switch (counter) {
			case 0:
				GameBoard.current.assets.drawFrame(graphics, (short) 89, x - 2, y + 2, true);
				break;
			case 1:
				GameBoard.current.assets.drawFrame(graphics, (short) 85, x - 2, y + 2, true);
				GameBoard.current.assets.drawFrame(graphics, (short) 71, x + 2, y - 2, true);
				break;
			case 2:
				GameBoard.current.assets.drawFrame(graphics, (short) 82, x - 2, y + 2, true);
				GameBoard.current.assets.drawFrame(graphics, (short) 52, x + 2, y - 2, true);
				break;
			case 3:
				GameBoard.current.assets.drawFrame(graphics, (short) 91, x - 2, y + 2, true);
				GameBoard.current.assets.drawFrame(graphics, (short) 88, x + 2, y - 2, true);
				break;
			case 4:
				GameBoard.current.assets.drawFrame(graphics, (short) 115, x + 2, y - 2, true);
				break;
			}
			break;
		case 8:
			if (counter < 3) {
				GameBoard.current.assets.drawFrame(graphics, (short) 45, x, y, true);
			} else if (counter < 6) {
				GameBoard.current.assets.drawFrame(graphics, (short) 46, x, y, true);
			} else {
				GameBoard.current.assets.drawFrame(graphics, (short) 18, x, y, true);
			}
			break;
		case 9:
			// four fragments spreading diagonally
			for (int i3 = 0; i3 < 4; i3++) {
				// Even i3 moves right and odd i3 moves left. i3 of 2 or more moves down. The
				// spread grows 2 px per tick on each axis.
				GameBoard.current.assets.drawFrame(graphics, (short) 89, x + (i3 % 2 == 0 ? 2 : -2) * counter, y + (i3 / 2 > 0 ? 2 : -2) * counter, true);
			}
			break;
		case 10:
			// y is shifted by the height difference of frames 24 and 73 so their bottoms line up.
			GameBoard.current.assets.drawFrame(graphics, (short) 73, x, y + GameBoard.current.assets.getFrameHeight((short) 24) - GameBoard.current.assets.getFrameHeight((short) 73), false);
			break;
		case 11:
			GameBoard.current.assets.drawFrame(graphics, (short) 24, x, y, true);
			break;
		case 12:
			// A black copy is drawn first, then a copy offset one pixel. Its colour alternates
			// with the parity of y, which drops each tick.
			graphics.setColor(0);
			graphics.drawString(text, x, y, 0);
			if (y % 2 == 0) {
				i = 0x00ff00;
			} else {
				i = 0xffffff;
			}
			graphics.setColor(i);
			graphics.drawString(text, x + 1, y + 1, 0);
			break;
		}
	}
}

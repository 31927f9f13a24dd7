/*
 * An obstacle that appears at the right edge at a random height, scrolls left 6 px per tick, and
 * sends a kind-specific event to each active sprite its hit box overlaps. setup() must set the box
 * before placing it, because x and y are derived from hitLeft and hitTop.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Spike extends Actor {
	public void setup() {
		active = true;

		switch (kind) {
		case 9:
			hitLeft = -9;
			hitTop = -7;
			hitRight = 11;
			hitBottom = -3;
			break;
		case 10:
			hitLeft = -8;
			hitTop = -8;
			hitRight = 0;
			hitBottom = -6;
			break;
		}
		// y is shifted by -hitTop so the box top lands at 50 plus the random value.
		y = 50 + GameMidlet.randomInt(68 + hitTop) - hitTop;
		// The box's left edge starts at 128.
		x = 128 - hitLeft;
	}

	public int getY() {
		if (kind == 9) {
			return y - 1000;
		}
		if (kind == 10) {
			return y - 8;
		}
		return y;
	}

	public synchronized void update() {
		// The spike neither moves nor collides while ready is set.
		if (GameBoard.current.ready) return;
		x -= 6;
		if (x + 25 < 0) {
			flagged = true;
		}
		Vector vector = GameBoard.current.sprites;
		for (int i = 0; i < vector.size(); i++) {
			Actor a = (Actor) vector.elementAt(i);
			// Only kinds 9 and 10 send events, codes 4 and 10. The spike still collides on the
			// tick it is flagged.
			if (a.active && overlaps(a)) {
				switch (kind) {
				case 9:
					a.onEvent((byte) 4);
					break;
				case 10:
					a.onEvent((byte) 10);
					break;
				}
			}
		}
	}

	public void paint(Graphics graphics) {
		int i = 17;
		// The frame is drawn at the box's top-left, except kind 10, which is drawn 20 px above y.
		int y = this.y + hitTop;
		if (kind == 10) {
			i = 16;
			y = this.y - 20;
		}
		GameBoard.current.assets.drawFrame(graphics, (short) i, x + hitLeft, y, false);
	}
}

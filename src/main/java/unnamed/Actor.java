/*
 * Base game object with a position, a hit box stored as offsets from that position, and a state
 * byte whose nonzero value marks the actor busy. Subclasses override update, paint and onEvent.
 * sortByY orders a list of actors by getY, and overlaps tests two hit boxes against each other.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {

	public int hitLeft;
	public int hitRight;
	public int hitTop;
	public int hitBottom;
	public byte kind;
	public static Hero hero;
	public int x;
	public int y;
	public boolean flagged;
	public boolean active;
	public boolean isParticle;
	public boolean busy;
	public boolean removeMe;
	public byte state;

	/**
	 * Keeps busy in step with state: any nonzero state sets it and 0 clears it.
	 */
	public void setState(byte s) {
		state = s;
		busy = (state != 0);
	}

	public void clearState() {
		this.setState((byte) 0);
	}

	public int getY() {
		return y;
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	/**
	 * Selection sort on a copy, so the input Vector is left unchanged. Each pass moves the
	 * remaining actor with the smallest getY to the result. Only a strictly smaller value replaces
	 * the current pick, so ties keep their input order.
	 */
	public static Vector sortByY(Vector sprites) {
		Vector sorted = new Vector();
		Vector remaining = new Vector();
		for (int i = 0; i < sprites.size(); ++i) {
			remaining.addElement(sprites.elementAt(i));
		}
		boolean done = false;
		while (!done) {
			Actor lowest = null;
			for (int i = 0; i < remaining.size(); ++i) {
				Actor actor = (Actor) remaining.elementAt(i);
				if (lowest == null) {
					lowest = actor;
				} else if (actor.getY() < lowest.getY()) {
					lowest = actor;
				}
			}
			if (lowest != null) {
				sorted.addElement(lowest);
				remaining.removeElement(lowest);
			} else {
				done = true;
			}
		}
		return sorted;
	}

	public void onEvent(byte type) {
	}

	public boolean overlaps(Actor other) {
		return other != this &&
				rectsOverlap(x + hitLeft, y + hitTop, x + hitRight, y + hitBottom, other.x + other.hitLeft, other.y + other.hitTop, other.x + other.hitRight, other.y + other.hitBottom);
	}

	/**
	 * Edges are inclusive, so boxes that only touch still count: an x range of 0..10 overlaps one
	 * of 10..20.
	 */
	public static boolean rectsOverlap(int x1a, int y1a, int x1b, int y1b, int x2a, int y2a, int x2b, int y2b) {
		return x2b >= x1a && x2a <= x1b && y2b >= y1a && y2a <= y1b;
	}
}

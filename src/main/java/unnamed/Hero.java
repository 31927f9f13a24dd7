/*
 * Player-controlled actor with two drivers: the key-driven update, and clearState, which runs one
 * tick of a scripted sequence for states 1 to 4. update reads and consumes direction keys from
 * GameBoard.current, moves the hero inside x 0..128 and y 50..118, and resolves contact with the
 * other actors in GameBoard.current.sprites. It can also lock onto a nearby tower and swap places
 * with it. onEvent turns hits into lost shots and, at zero shots, a burst and state 4. paint draws
 * the body, the marker and the shot indicators from the shared falling, flashing, mode and timer
 * fields. reset must run first, because it sets the hit box, the speeds and the shot count for
 * GameMidlet.instance.selectedAngel.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hero extends Actor {

	/**
	 * Tick count raised once per update; it paces trail particles (every third tick) and the
	 * blinking of the shot markers.
	 */
	private short frameCounter;
	/**
	 * Remaining hits: onEvent lowers it unless invulnerable, and at 0 it triggers the burst.
	 */
	public int shots;
	public boolean flashing;
	public boolean showFlash;
	public boolean exploded;
	/**
	 * Counts down from 3 while mode is 2; the swap happens on the tick it still reads 3.
	 */
	private byte lockTimer;
	/**
	 * X position of the lock marker in paint; it starts at the locked tower's x and eases toward
	 * x.
	 */
	private int drawX;
	public int verticalSpeed;
	public int leftSpeed;
	public int rightSpeed;
	public int diagRightSpeed;
	public int diagLeftSpeed;
	public int diagVerticalSpeed;
	public int maxShots;
	public int flashTimer;
	public byte mode;
	public Tower target;
	public int direction;
	public boolean falling;
	public boolean finished;
	/**
	 * Vertical offset in 1/1024 pixel units (paint divides by 1024); it is negative while airborne
	 * and fallVelocity is added to it each tick.
	 */
	public long fallOffset;
	public long fallVelocity;
	public int phase;
	public int timer;
	public int wanderX;
	public int wanderY;

	@Override
	public int getY() {
		// Adding 1000 makes sortByY place the hero after every actor with an ordinary y during the
		// state 2 and state 3 scripts.
		if ((busy && state == 2) || state == 3) {
			return y + 1000;
		}
		return y;
	}

	/**
	 * Base values are set first, then selectedAngel raises one group. Angel 1 gives rightSpeed 6
	 * and leftSpeed -8, angel 0 gives 6 shots, and angel 2 gives vertical 11 and diagonal vertical
	 * 8. shots is then refilled to maxShots.
	 */
	public void reset() {
		hitLeft = -10;
		hitTop = -5;
		hitRight = 10;
		hitBottom = 0;
		active = true;
		verticalSpeed = 8;
		leftSpeed = -6;
		rightSpeed = 4;
		diagVerticalSpeed = 6;
		diagLeftSpeed = -4;
		diagRightSpeed = 2;
		maxShots = 4;
		switch (GameMidlet.instance.selectedAngel) {
			case 1:
				rightSpeed = 4 + 2;
				leftSpeed = -6 - 2;
				break;
			case 0:
				maxShots = 4 + 2;
				break;
			case 2:
				verticalSpeed = 8 + 3;
				diagVerticalSpeed = 6 + 2;
				break;
		}
		shots = maxShots;
		mode = 1;
		target = null;
		flashing = false;
		flashTimer = 0;
		direction = 0;
	}

	@Override
	public void onEvent(byte type) {
		// Events are ignored with no shots left or while a scripted state holds busy.
		if (shots <= 0) {
			return;
		}
		if (busy) {
			return;
		}
		// Event 10 starts a jump. At -8000 with update adding 500 per tick, velocity turns
		// positive after 16 ticks and fallOffset passes 0 on tick 32.
		if (type == 10 && !falling) {
			falling = true;
			fallVelocity = -8000L;
		}
		// Event 2 spawns a kind 9 Enemy at half the hit-box top height, so y + (-5 / 2) gives y -
		// 2.
		if (type == 2) {
			Enemy slash = new Enemy((byte) 9, x, y + hitTop / 2, 0, 0);
			slash.initialY = 1000000;
			GameBoard.current.addSprite(slash);
		}
		// The jump and spawn above still happen, but a hit costs no shot while airborne or
		// flashing.
		if (falling || flashing) {
			return;
		}
		if (!GameMidlet.instance.invulnerable) {
			--shots;
		}
		// The burst row depends on selectedAngel, and state 4 makes clearState slide the hero off
		// to the left.
		if (shots <= 0) {
			Enemy burst = new Enemy((byte) 3, x, y, 0, 0);
			switch (GameMidlet.instance.selectedAngel) {
				case 2:
					burst.row = 2;
					break;
				case 1:
					burst.row = 0;
					break;
				case 0:
					burst.row = 1;
					break;
			}
			GameBoard.current.addSprite(burst);
			exploded = true;
			setState((byte) 4);
		}
		// The flash blocks further shot loss until update's flashTimer passes 12.
		flashing = true;
		showFlash = true;
	}

	/**
	 * Steps 3 px per axis and snaps when within 3, so x 10 toward 14 goes 13, then snaps to 14. It
	 * returns true on arrival and sets direction from the vertical step only.
	 */
	public boolean moveToward(int targetX, int targetY) {
		direction = 0;
		if (x < targetX) {
			x += 3;
		}
		if (x > targetX) {
			x -= 3;
		}
		if (y < targetY) {
			y += 3;
			direction = 1;
		}
		if (y > targetY) {
			y -= 3;
			direction = -1;
		}
		if (Math.abs(x - targetX) < 3) {
			x = targetX;
		}
		if (Math.abs(y - targetY) < 3) {
			y = targetY;
		}
		if (x == targetX && y == targetY) {
			return true;
		}
		return false;
	}

	@Override
	public void setState(byte type) {
		super.setState(type);
		flashing = false;
		showFlash = false;
		if (type != 4) {
			exploded = false;
		}
	}

	@Override
	public void clearState() {
		// Runs one tick of the scripted motion for the current state rather than clearing it.
		switch (state) {
			case 1: {
				shots = maxShots;
				fallOffset = 0L;
				falling = false;
				timer++;
				mode = 1;
				// Between ticks 15 and 45 the hero wanders to random points (x 64..127, y
				// 50..109), picking a new one on arrival. Outside that window it glides to y 84
				// and runs right until its left hit edge passes 128.
				if (timer >= 15 && timer <= 45) {
					if (wanderX == 0 && wanderY == 0) {
						wanderX = (GameMidlet.randomInt(64) + 64);
						wanderY = (GameMidlet.randomInt(60) + 50);
					}
					if (this.moveToward(wanderX, wanderY)) {
						wanderX = (GameMidlet.randomInt(64) + 64);
						wanderY = (GameMidlet.randomInt(60) + 50);
					}
				} else {
					int targetY = 84;
					if (y < targetY) {
						y += 3;
						if (y > targetY) {
							y = targetY;
						}
					}
					if (y > targetY) {
						y -= 3;
						if (y < targetY) {
							y = targetY;
						}
					}
					x += 3;
					if (x + hitLeft > 128) {
						finished = true;
					}
				}
				break;
			}
			case 2:
				// Walks to (14, 84) and waits 18 ticks. It then jumps at -4096 with 256 added per
				// tick while moving 2 px right: velocity turns positive on tick 17 and fallOffset
				// passes 0 on tick 32.
				switch (GameBoard.current.progress) {
					case 0:
						shots = maxShots;
						mode = 1;
						fallOffset = 0L;
						falling = false;
						if (this.moveToward(14, 84)) {
							phase = 1;
						}
						timer = 0;
						break;
					case 1:
						if (++timer > 18) {
							phase = 2;
							fallVelocity = -4096L;
							fallOffset = 0L;
							timer = 0;
							falling = true;
						}
						break;
					case 2:
						++timer;
						fallVelocity += 256;
						fallOffset += fallVelocity;
						x += 2;
						if (fallVelocity > 0) {
							phase = 3;
						}
						break;
					case 3:
						++timer;
						fallVelocity += 256;
						fallOffset += fallVelocity;
						x += 2;
						if (fallOffset > 0) {
							phase = 4;
							fallVelocity = 0L;
							fallOffset = 0L;
							falling = false;
							// On landing, mark effectKind 4 particles expired and flip effectKind 6
							// particles.
							Vector sprites = GameBoard.current.sprites;
							for (int i = 0; i < sprites.size(); ++i) {
								Actor actor = (Actor) sprites.elementAt(i);
								if (!actor.isParticle) {
									continue;
								}
								Enemy particle = (Enemy) actor;
								if (particle.effectKind == 4) {
									particle.expired = true;
								}
								if (particle.effectKind == 6) {
									particle.flipped = true;
								}
							}
						}
						break;
					case 4:
						phase = 5;
						break;
					case 5:
						finished = true;
						removeMe = true;
						break;
				}
				break;
			case 3:
				// Walks to (32, 97), waits 17 ticks, then hops at -3072. It rises 2 px for 13
				// ticks and sinks 2 px until fallOffset passes 0 on tick 24 (11 ticks), ending 4
				// px higher than it started.
				switch (GameBoard.current.progress) {
					case 0:
						shots = maxShots;
						fallOffset = 0L;
						mode = 1;
						falling = false;
						if (this.moveToward(32, 97)) {
							phase = 1;
						}
						timer = 0;
						break;
					case 1:
						if (++timer > 17) {
							phase = 2;
							fallVelocity = -3072L;
							fallOffset = 0L;
							falling = true;
						}
						break;
					case 2:
						fallVelocity += 256;
						fallOffset += fallVelocity;
						y -= 2;
						if (fallVelocity > 0) {
							phase = 3;
						}
						break;
					case 3:
						fallVelocity += 256;
						fallOffset += fallVelocity;
						y += 2;
						if (fallOffset > 0) {
							timer = 0;
							phase = 4;
							falling = false;
							fallOffset = 0L;
						}
						break;
					case 4:
						// Dashes 12 px per tick and sets ready until x passes 148.
						x += 12;
						GameBoard.current.ready = true;
						if (x > 148) {
							phase = 5;
							removeMe = true;
							finished = true;
						}
						break;
				}
				break;
			case 4:
				// After the burst, slides left 6 px per tick and asks for removal once x is below
				// -20.
				x -= 6;
				if (x < -20) {
					removeMe = true;
				}
				break;
		}
	}

	// Same test as overlaps, but with this hit box grown by 5 on every side.
	private boolean collidesWith(Actor actor) {
		return actor != this &&
				rectsOverlap(x + hitLeft - 5, y + hitTop - 5, x + hitRight + 5, y + hitBottom + 5, actor.x + actor.hitLeft, actor.y + actor.hitTop, actor.x + actor.hitRight, actor.y + actor.hitBottom);
	}

	@Override
	public synchronized void update() {
		++frameCounter;
		// The start position is kept so a blocking contact can rewind and re-approach one pixel at
		// a time.
		int startX = x;
		int startY = y;
		int deltaX = 0;
		int deltaY = 0;
		direction = 0;
		boolean moveSome = false;
		// Each pressed key is consumed with keyAfterRead, and each axis takes the primary key or
		// its alternate, not both; later keys overwrite the deltas, so diagonals win over straight
		// moves.
		if (GameBoard.current.keyUp != 0) {
			GameBoard.current.keyUp = GameBoard.keyAfterRead(GameBoard.current.keyUp);
			deltaY = -verticalSpeed;
			direction = -1;
			moveSome = true;
		} else if (GameBoard.current.keyNum2 != 0) {
			GameBoard.current.keyNum2 = GameBoard.keyAfterRead(GameBoard.current.keyNum2);
			deltaY = -verticalSpeed;
			direction = -1;
			moveSome = true;
		}
		if (GameBoard.current.keyDown != 0) {
			GameBoard.current.keyDown = GameBoard.keyAfterRead(GameBoard.current.keyDown);
			deltaY = verticalSpeed;
			direction = 1;
			moveSome = true;
		} else if (GameBoard.current.keyNum8 != 0) {
			GameBoard.current.keyNum8 = GameBoard.keyAfterRead(GameBoard.current.keyNum8);
			deltaY = verticalSpeed;
			direction = 1;
			moveSome = true;
		}
		if (GameBoard.current.keyLeft != 0) {
			GameBoard.current.keyLeft = GameBoard.keyAfterRead(GameBoard.current.keyLeft);
			deltaX = leftSpeed;
			moveSome = true;
		} else if (GameBoard.current.keyNum4 != 0) {
			GameBoard.current.keyNum4 = GameBoard.keyAfterRead(GameBoard.current.keyNum4);
			deltaX = leftSpeed;
			moveSome = true;
		}
		if (GameBoard.current.keyRight != 0) {
			GameBoard.current.keyRight = GameBoard.keyAfterRead(GameBoard.current.keyRight);
			deltaX = rightSpeed;
			moveSome = true;
		} else if (GameBoard.current.keyNum6 != 0) {
			GameBoard.current.keyNum6 = GameBoard.keyAfterRead(GameBoard.current.keyNum6);
			deltaX = rightSpeed;
			moveSome = true;
		}
		if (GameBoard.current.keyNum1 != 0) {
			GameBoard.current.keyNum1 = GameBoard.keyAfterRead(GameBoard.current.keyNum1);
			deltaX = diagLeftSpeed;
			deltaY = -diagVerticalSpeed;
			moveSome = true;
			direction = -1;
		}
		if (GameBoard.current.keyNum3 != 0) {
			GameBoard.current.keyNum3 = GameBoard.keyAfterRead(GameBoard.current.keyNum3);
			deltaX = diagRightSpeed;
			deltaY = -diagVerticalSpeed;
			moveSome = true;
			direction = -1;
		}
		if (GameBoard.current.keyNum7 != 0) {
			GameBoard.current.keyNum7 = GameBoard.keyAfterRead(GameBoard.current.keyNum7);
			deltaX = diagLeftSpeed;
			deltaY = diagVerticalSpeed;
			moveSome = true;
			direction = 1;
		}
		if (GameBoard.current.keyNum9 != 0) {
			GameBoard.current.keyNum9 = GameBoard.keyAfterRead(GameBoard.current.keyNum9);
			deltaX = diagRightSpeed;
			deltaY = diagVerticalSpeed;
			moveSome = true;
			direction = 1;
		}
		// Jump gravity is 500 per tick; landing restarts the flash, which covers the hero for 12
		// more ticks.
		if (falling) {
			fallVelocity += 500L;
			fallOffset += fallVelocity;
			if (fallOffset > 0L) {
				fallOffset = 0L;
				falling = false;
				flashing = true;
				flashTimer = 0;
			}
		}
		switch (mode) {
			case 1:
				x += deltaX;
				y += deltaY;
				if (x < 0) {
					x = 0;
				} else if (x > 128) {
					x = 128;
				}
				if (y < 50) {
					y = 50;
				} else if (y > 118) {
					y = 118;
				}
				// A damaged hero leaves a trail particle every third tick, and a second one below
				// half shots: with maxShots 4, shots 1 gives two. fallOffset / 1024 lifts them
				// with the jump.
				if (shots < maxShots && frameCounter % 3 == 1) {
					Enemy t1 = new Enemy((byte) 8, x + 4, y - 5 + (int) (fallOffset / 1024L) - 5, 0, 0);
					t1.initialY = y + 5;
					GameBoard.current.sprites.addElement(t1);
					if (shots < maxShots / 2) {
						Enemy t2 = new Enemy((byte) 8, x + 4, y - 5 + (int) (fallOffset / 1024L) - 4, 0, 0);
						t2.initialY = y + 5;
						GameBoard.current.sprites.addElement(t2);
					}
				}
				Vector sprites = GameBoard.current.sprites;
				// while falling, only the late part of the descent strikes other actors
				boolean diveStrike = falling && fallOffset > -5000L && fallVelocity > 0L;
				if (!falling || diveStrike) {
					for (int i = 0; i < sprites.size(); ++i) {
						Actor actor = (Actor) sprites.elementAt(i);
						if (actor.active) {
							if (this.overlaps(actor) ||
									(diveStrike && this.collidesWith(actor))) {
								boolean collide = true;
								// A diving Boss and kind 6 actors are passed through with no event
								// or push.
								if (actor.kind == 5 &&
										((Boss) actor).diving) {
									collide = false;
								}
								if (actor.kind == 6) {
									collide = false;
								}
								if (collide) {
									// Only while a key moved the hero does bumping a kind 2, 3, 4
									// or 8 Tower whose canFire is true try to lock;
									// findNearestTarget itself considers only kinds 2, 4 and 8.
									if (moveSome) {
										switch (actor.kind) {
											case 2:
											case 3:
											case 4:
											case 8:
												Tower tower = (Tower) actor;
												if (tower.canFire()) {
													this.findNearestTarget();
												}
												break;
										}
									}
									// Ordinary contact sends event 1 and dive contact sends event
									// 12.
									if (!diveStrike) {
										actor.onEvent((byte) 1);
									} else {
										actor.onEvent((byte) 12);
									}
									// Kinds 9 and 10 do not block. For other kinds the hero
									// rewinds and advances one pixel per moving axis up to 6
									// times, stopping before the first overlapping step. Each step
									// grows the delta by one, so deltaX 4 with two free steps
									// leaves deltaX 7, and the actor is then shifted by -(7 / 2) =
									// -3.
									if (actor.kind != 10 &&
											actor.kind != 9) {
										x = startX;
										y = startY;
										for (int j = 0; j < 6; ++j) {
											int nextX = x;
											int nextY = y;
											if (deltaX != 0) {
												int dx = deltaX / Math.abs(deltaX);
												x += dx;
												deltaX += dx;
											}
											if (deltaY != 0) {
												int dy = deltaY / Math.abs(deltaY);
												y += dy;
												deltaY += dy;
											}
											if (this.overlaps(actor)) {
												x = nextX;
												y = nextY;
												j = 6;
											}
										}
										if (actor.kind != 5 ||
												!((Boss) actor).diving) {
											if (actor.kind != 7) {
												actor.x -= deltaX / 2;
												actor.y -= deltaY / 2;
											}
										}
									}
								}
							}
							// Runs for each active actor in the loop, whether touched or not: the
							// delta is negated, halved and applied. deltaX 4 therefore moves x by
							// -2, then +1, then 0. If the clamp stops the hero, the actor is
							// pushed back by the same amount.
							deltaX = -deltaX / 2;
							deltaY = -deltaY / 2;
							x += deltaX;
							y += deltaY;
							if (x < 0) {
								x = 0;
								actor.x -= deltaX;
							} else if (x > 128) {
								x = 128;
								actor.x -= deltaX;
							}
							if (y < 50) {
								y = 50;
								actor.y -= deltaY;
								continue;
							}
							if (y > 118) {
								y = 118;
								actor.y -= deltaY;
							}
						}
					}
					break;
				}
				break;
			case 2:
				// swap places with the locked tower
				if (lockTimer == 3) {

					int swapX = x;
					int swapY = y;
					x = target.x;
					y = target.y;
					target.x = swapX;
					target.y = swapY;
					target.stateTimer = 30;
					shots = maxShots;
					flashing = true;
					flashTimer = 0;
				}
				// findNearestTarget sets lockTimer to 3, so the swap happens on the first tick and
				// mode returns to 1 on the third.
				if (--lockTimer <= 0) {
					mode = 1;
					break;
				}
				break;
		}
		// flashTimer counts update ticks, and the flash ends once it passes 12.
		if (flashing) {
			++flashTimer;
			if (flashTimer > 12) {
				flashing = false;
				flashTimer = 0;
			}
		}
	}

	/**
	 * Picks the nearest tower of kinds 2, 4 or 8 in towerState 2 by Manhattan distance; it locks
	 * only if closer than 28, e.g. dx 15 plus dy 10 gives 25.
	 */
	private void findNearestTarget() {
		Vector sprites = GameBoard.current.sprites;
		Tower best = null;
		int bestDist = 0;
		for (int i = 0; i < sprites.size(); ++i) {
			Actor actor = (Actor) sprites.elementAt(i);
			if (!actor.active || actor == this) {
				continue;
			}
			switch (actor.kind) {
				case 4:
				case 8:
				case 2:
					Tower tower = (Tower) actor;
					if (tower.towerState != 2) {
						break;
					}
					int dist = Math.abs(x - actor.x) + Math.abs(y - actor.y);
					if (best == null) {
						best = tower;
						bestDist = dist;
						break;
					}
					if (dist < bestDist) {
						best = tower;
						bestDist = dist;
						break;
					}
					break;
			}
		}
		if (best != null && bestDist < 28) {
			target = best;
			mode = 2;
			// paint eases the marker from this tower position toward the hero.
			drawX = target.x;
			lockTimer = 3;
		}
	}

	public void paint(Graphics g) {
		if (finished) {
			return;
		}
		byte type = 0;
		short frame = 0;
		int bodyX = x;
		int bodyY = y;
		int shotsX = x;
		int shotsY = y;
		if (busy) {
			direction = 0;
		}
		// While flashing, direction cycles 0, 1, 0, -1 with flashTimer, so the pose wobbles.
		if (flashing) {
			switch (flashTimer % 4) {
				case 0:
					direction = 0;
					break;
				case 1:
					direction = 1;
					break;
				case 2:
					direction = 0;
					break;
				case 3:
					direction = -1;
					break;
			}
		}
		// direction picks body frame 1, 2 or 3 (down, level, up) and a marker frame for each
		// selectedAngel.
		switch (direction) {
			case 1:
				type = 1;
				switch (GameMidlet.instance.selectedAngel) {
					case 1:
						frame = 29;
						break;
					case 2:
						frame = 83;
						break;
					case 0:
						frame = 101;
						break;
				}
				break;
			case 0:
				type = 2;
				switch (GameMidlet.instance.selectedAngel) {
					case 1:
						frame = 21;
						break;
					case 2:
						frame = 92;
						break;
					case 0:
						frame = 98;
						break;
				}
				break;
			case -1:
				type = 3;
				switch (GameMidlet.instance.selectedAngel) {
					case 1:
						frame = 37;
						break;
					case 2:
						frame = 96;
						break;
					case 0:
						frame = 97;
						break;
				}
				break;
		}
		// The hit flash takes marker frames from one assets.sequences row per angel, indexed by
		// flashTimer / 2 (timer 3 gives index 1), and turns off once flashTimer passes 2.
		if (showFlash) {
			type = 2;
			switch (GameMidlet.instance.selectedAngel) {
				case 1:
					frame = GameBoard.current.assets.sequences[0][(flashTimer / 2)];
					break;
				case 2:
					frame = GameBoard.current.assets.sequences[2][(flashTimer / 2)];
					break;
				case 0:
					frame = GameBoard.current.assets.sequences[1][(flashTimer / 2)];
					break;
			}
			if (flashTimer > 2) {
				showFlash = false;
			}
		}
		shotsX -= 4;
		shotsY -= 9;
		// Airborne drawing lifts the body and marker by fallOffset / 1024. The shadow stays at y -
		// 4, using frame 28 high and frame 19 below 5000 units. The body frame is 4 while rising
		// and 5 while falling.
		if (falling) {
			bodyY += (int) (fallOffset / 1024L);
			shotsY += (int) (fallOffset / 1024L);
			if (state == 2) {
				bodyY += (int) (fallOffset / 2048L);
				shotsY += (int) (fallOffset / -3000L);
			}
			shotsY -= 3;
			shotsX -= 3;
			byte s = 28;
			if (fallOffset > -5000L) {
				s = 19;
			}
			GameBoard.current.assets.drawFrame(g, s, x - GameBoard.current.assets.getFrameWidth(s) / 2, y - 4, false);
			if (fallVelocity > 0L) {
				type = 5;
			} else {
				type = 4;
			}
		}
		if (mode == 2) {
			switch (GameMidlet.instance.selectedAngel) {
				case 1:
					frame = 66;
					break;
				case 2:
					frame = 103;
					break;
				case 0:
					frame = 104;
					break;
			}
			// Halves the gap each paint: x 40 with drawX 60 gives 50, then 45.
			drawX = (x + drawX) / 2;
			shotsX = drawX;
			// The marker rises 3 px per spent lock tick: 0 at lockTimer 3, 6 at lockTimer 1.
			shotsY -= 3 * (3 - lockTimer);
		}
		if (exploded) {
			GameBoard.current.assets.drawFrame(g, (short) 6, bodyX, bodyY, true);
		} else {
			switch (state) {
				default: {
					GameBoard.current.assets.drawFrame(g, type, bodyX, bodyY, true);
					GameBoard.current.assets.drawFrame(g, frame, shotsX, shotsY, true);
					short m1 = 89;
					short m2 = 85;
					// The two shot markers swap frames every 2 ticks of frameCounter to blink.
					if (frameCounter / 2 % 2 == 0) {
						m1 = 85;
						m2 = 89;
					}
					// One marker shows below maxShots and a second below half, e.g. at 1 of 4
					// shots.
					if (shots < maxShots / 2) {
						GameBoard.current.assets.drawFrame(g, m2, shotsX - 1, shotsY + 5, true);
					}
					if (shots < maxShots) {
						GameBoard.current.assets.drawFrame(g, m1, shotsX + 7, shotsY + 3, true);
						break;
					}
					break;
				}
				case 2:
					if (phase < 2 || phase > 3) {
						GameBoard.current.assets.drawFrame(g, type, bodyX, bodyY, true);
						GameBoard.current.assets.drawFrame(g, frame, shotsX, shotsY, true);
						break;
					}
					// During the state 2 jump the marker frame follows timer / 10, capped at 2.
					// The body is drawn only while rising, switching to frame 6 once timer passes
					// 7.
					int ft = timer / 10;
					if (ft > 2) {
						ft = 2;
					}
					switch (ft) {
						case 1:
							switch (GameMidlet.instance.selectedAngel) {
								case 1:
									frame = GameBoard.current.assets.sequences[0][1];
									break;
								case 2:
									frame = GameBoard.current.assets.sequences[2][1];
									break;
								case 0:
									frame = GameBoard.current.assets.sequences[1][1];
									break;
							}
							break;
						case 0:
							switch (GameMidlet.instance.selectedAngel) {
								case 1:
									frame = 66;
									break;
								case 2:
									frame = 103;
									break;
								case 0:
									frame = 104;
									break;
							}
							break;
						default:
							switch (GameMidlet.instance.selectedAngel) {
								case 1:
									frame = 105;
									break;
								case 2:
									frame = 106;
									break;
								case 0:
									frame = 94;
									break;
							}
							break;
					}
					GameBoard.current.assets.drawFrame(g, frame, shotsX, shotsY, true);
					if (fallVelocity <= 0L) {
						if (timer > 7) {
							GameBoard.current.assets.drawFrame(g, (short) 6, bodyX, bodyY, true);
							break;
						}
						GameBoard.current.assets.drawFrame(g, type, bodyX, bodyY, true);
						break;
					}
					break;
			}
		}
	}
}

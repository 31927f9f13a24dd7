/*
 * Runs one boss enemy whose whole behaviour is picked by kind: 5 is a man with a gun who patrols
 * and jumps, 6 is a helicopter, and 7 is a van. configure sets the kind, mode, hitbox, start
 * position, health and sprite sheet, and update, paint and onEvent then dispatch on that kind.
 * Each update tick runs a movement method and then an attack method. The kinds share the same
 * flash, reload and fire fields (flashing, armed, hitTimer, attackTimer, cycle, shooting), and
 * each kind uses them in its own way. Vertical jumps are kept in fixed point, scaled by 1024, in
 * offset and velocity. clearState is a separate scripted exit that steps through the level's
 * progress and reports back through attackPhase.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Boss extends Actor
{
    // type 6
    private byte stage;
    /**
     * Ticks the helicopter has spent tracking the hero in stage 2. At 120 it moves on to stage 3
     * and this count resets.
     */
    private int waitTimer;
    /**
     * Counts the explosions spawned in the helicopter's exit sequence. renderType6 moves the
     * shadow this many pixels left and down, so the shadow slides as the craft sinks.
     */
    private int hitCount;
    // type 7
    private byte truckStage;
    /**
     * Ticks spent in van stage 3. At 10 the van returns to stage 1.
     */
    private int waitCounter;
    private boolean gunActive;
    /**
     * Recoil counter for the van's gun. It is set to 0 after each shot, and renderType7 counts it
     * back up to 7, one step per paint, drawing recoil frame 62 until then.
     */
    private int animFrame;

    /**
     * Vertical movement of the gun man this tick: -1 rising, 0 level, 1 falling. renderType5 uses
     * it to pick the body and shadow frames.
     */
    private int bobDir;
    private boolean dead;

    private boolean flashing;
    /**
     * Ticks since the current flash began. Flashes end when this reaches 5.
     */
    private int flashTimer;

    private SpriteSheet sprite;
    /**
     * Free-running tick counter. It paces the gun man's smoke and puffs and the helicopter's stage
     * 4 flames.
     */
    private short frame;
    private int health;
    private int maxHealth;

    /**
     * Tick counter for the clearState scripts. It is reset or tested there and nowhere else.
     */
    private int ticks = 0;
    /**
     * Ticks the gun man waits before moving. He stands still while it is below 30, so the 45 or 30
     * from configure lets him move at once, while the 0 set on landing gives a 30 tick pause.
     */
    private byte cooldown;

    /**
     * True while the gun man is in a jump arc (offset and velocity). clearState also sets it
     * during the scripted leap.
     */
    public boolean diving;

    /**
     * Height above the ground in 1/1024 pixel units. It is negative while airborne, and the
     * renderers divide it by 1024 to get pixels.
     */
    private long offset;
    /**
     * Vertical speed for offset, in 1/1024 pixel per tick. Each airborne tick adds 256, so a
     * launch at -4096 peaks after 16 ticks.
     */
    private long velocity;
    /**
     * Patrol phase of the gun man. Phases 2 to 5 form the loop (right, down-left, right, up-left),
     * 6 chases a kind 10 actor, and 7 returns to the point (10, 60).
     */
    private byte phase;

    /**
     * Helicopter altitude, drawn as the gap between the shadow at y and the body at y - raise.
     * Cruise height is 30.
     */
    private int raise;
    /**
     * Toggled every helicopter tick. The rotor frame shows on one parity and the stage 4 flame on
     * the other.
     */
    private boolean frameFlip;

    /**
     * True while the muzzle or gun is animating. The renderers read it to pick the aiming frames
     * and to show the flash.
     */
    private boolean shooting;
    /**
     * Reload counter while not armed for the helicopter and van. For the gun man it instead counts
     * ticks since the jump shot was armed.
     */
    private int hitTimer;
    /**
     * Ticks since arming. Each kind fires once this passes 8.
     */
    private int attackTimer;
    /**
     * Toggles shooting each time it passes 3, which gives a four tick blink while armed.
     */
    private int cycle;

    /**
     * Level mode passed to configure. In mode 2 the van loses health and the helicopter runs a
     * survival timer that ends the level.
     */
    private byte mode;
    private int lifeTimer;
    /**
     * Length of the helicopter's survival timer in mode 2: 500 ticks for index 0, otherwise 700.
     */
    private int lifeLimit;

    /**
     * True between a reload finishing and the shot going off.
     */
    private boolean armed;

    /**
     * Position of the kind 10 actor the gun man is chasing in phase 6, captured when the chase
     * starts. targetX is then moved 6 left each tick.
     */
    private int targetX;
    private int targetY;

    /**
     * Ticks the van waits between shots: 20 for index 0, 12 otherwise. The test is hitTimer >
     * cycleLength, so the wait is really 21 or 13 ticks.
     */
    private int cycleLength;

    /**
     * Step of the clearState script. GameBoard reads it to advance progress.
     */
    public int attackPhase;
    public int attackCounter;
    /**
     * Sideways shift added to the gun man's shadow and leap frame. It grows by 3 per falling tick
     * of the scripted leap and is never reset here.
     */
    public int spread;


    /**
     * Defaults before configure: a zero hitbox, 10 health, and truckStage = 1, so a van that skips
     * configure starts in its tracking stage.
     */
    public Boss()
    {
        hitLeft = 0;
        hitRight = 0;
        hitTop = 0;
        hitBottom = 0;
        flashing = false;

        ticks = 0;
        health = 10;
        maxHealth = 10;
        truckStage = 1;
        waitCounter = 0;
        active = true;
    }

    /**
     * Sets kind and mode first, then per kind the hitbox, start position, health, reload or life
     * limits and sprite sheet. index chooses between two tunings of each boss. Kinds other than 5,
     * 6 and 7 keep the constructor's defaults.
     */
    public void configure( byte kind, byte mode, byte index )
    {
        this.kind = kind;
        this.mode = mode;

        switch (this.kind)
        {
            case 7:

                // Overrides the constructor's 1, so a configured van drives in from x = -50, one
                // pixel per tick. It reaches -17 after 33 ticks.
                truckStage = 0;

                // Box 40 wide to the right of x and 25 tall above y. updateType7 uses the same
                // band to decide when the hero is level with the van.
                hitLeft = 0;
                hitRight = 40;
                hitTop = -25;
                hitBottom = 0;

                x = -50;
                y = 60;

                if (index == 0)
                {
                    health = 6;
                    maxHealth = 6;
                    cycleLength = 20;
                }
                else
                {
                    health = 10;
                    maxHealth = 10;
                    cycleLength = 12;
                }

                sprite = GameBoard.current.truck;

                // animFrame 7 means the gun starts in its resting frame, 58, rather than the
                // recoil frame.
                gunActive = true;
                animFrame = 7;

                break;
            case 6:

                // The helicopter keeps a zero-size hitbox, and onEvent ignores every event for
                // this kind. It also keeps the constructor's health of 10, so getHealthPercent
                // reports 100.
                hitLeft = 0;
                hitRight = 0;
                hitTop = 0;
                hitBottom = 0;

                // Starting at 40, above the cruise height of 30, makes stage 1 lower the craft one
                // step per tick as it flies in.
                raise = 40;

                x = -90;
                y = 55;

                frameFlip = true;

                stage = 1;

                if (index == 0)
                {
                    lifeLimit = 500;
                }
                else
                {
                    lifeLimit = 700;
                }

                sprite = GameBoard.current.heli;
                lifeTimer = 0;

                break;
            case 5:

                // Phase 2 starts the patrol with a run to the right. From x = -10 at 6 per tick it
                // reaches 80 in 15 ticks.
                phase = 2;

                hitLeft = -10;
                hitTop = -5;
                hitRight = 10;
                hitBottom = 0;

                x = -10;
                y = 60;

                bobDir = 0;

                // A cooldown of 45 or 30 is already at least 30, so the first update moves him
                // right away.
                if (index == 0)
                {
                    health = 2;
                    maxHealth = 2;
                    cooldown = 45;
                }
                else
                {
                    health = 3;
                    maxHealth = 3;
                    cooldown = 30;
                }

                sprite = GameBoard.current.uziBoss;
                break;
        }
    }

    /**
     * Movement runs before attack on each tick. For the gun man this means a jump that lands this
     * tick clears diving before updateCharge, so no shot step runs on the landing tick.
     */
    public void update()
    {
        switch (kind)
        {
            case 7:
                updateType7();
                updateType7Attack();
                break;

            case 6:
                updateType6();
                updateType6Attack();
                break;
            case 5:
                updateType5();
                updateCharge();
                break;
        }
    }

    /**
     * Reports a y shifted by kind, for example 75 for a van at y 60. It is only a reported value;
     * the stored y and all drawing are unchanged.
     */
    public int getY()
    {
        if (kind == 6)
        {
            return y + 500;
        }
        else if (kind == 7)
        {
            return y + 15;
        }
        else
        {
            return y;
        }
    }

    /**
     * Steps each axis by speed toward the target. An overshoot is undone by the opposite test, and
     * the axis snaps once within speed. For example, x 44 toward 46 at speed 3 first becomes 47,
     * the second test pulls it back to 44, and the gap of 2 then snaps it to 46. Returns true only
     * when both axes match.
     */
    public boolean moveTowards( int newx, int newy, int speed )
    {
        if (x < newx)
        {
            x += speed;
        }
        if (x > newx)
        {
            x -= speed;
        }
        if (y < newy)
        {
            y += speed;
        }
        if (y > newy)
        {
            y -= speed;
        }
        if (Math.abs( x - newx ) < speed)
        {
            x = newx;
        }
        if (Math.abs( y - newy ) < speed)
        {
            y = newy;
        }

        // In state 2 the helicopter must also settle its altitude to 30 before arriving counts,
        // one step per call.
        if (state == 2)
        {
            if (raise < 30)
            {
                raise++;
            }
            if (raise > 30)
            {
                raise--;
            }

            if ((x == newx) && (y == newy) && (raise == 30))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            if ((x == newx) && (y == newy))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Scripted exit sequences driven by state. Cases 2 and 3 follow GameBoard.current.progress
     * but write attackPhase; GameBoard copies the lower of it and the hero's phase into progress.
     */
    public void clearState()
    {
        Enemy enemy;
        Missile missile;

        switch (state)
        {
            // Drifts the actor left one pixel per tick. It spawns a safe kind 2 enemy every fourth
            // tick and sometimes fires a trailing missile at a random point. After ticks passes 65
            // it removes both itself and the hero.
            case 1:

                if ((ticks % 4) == 0)
                {
                    enemy = new Enemy( (byte) 2, x + 40, y, 0, 0 );
                    enemy.safe = true;
                    GameBoard.current.addSprite( enemy );
                }

                ticks++;

                if (GameMidlet.randomInt( 6 ) == 0)
                {
                    int newx = GameMidlet.randomInt( 128 );
                    int newy = GameMidlet.randomInt( 68 ) + 50;

                    // Fired from the current position and altitude toward a random ground point.
                    // The last argument is false here, while the helicopter's attack missile
                    // passes true.
                    missile = new Missile( x, y, raise, newx, newy, false );
                    missile.trailing = true;
                    GameBoard.current.sprites.addElement( missile );
                }

                x--;
                if (ticks > 65)
                {
                    removeMe = true;
                    hero.removeMe = true;
                }
                break;

            case 2: // heli

                switch (GameBoard.current.progress)
                {
                    // Sets stage 2 so renderType6 stops drawing the stage 4 flame. ticks keeps
                    // resetting until the craft reaches (46, 50) at cruise height, so the sinking
                    // step below starts counting from 0.
                    case 0:

                        stage = 2;
                        if (moveTowards( 46, 50, 3 ))
                        {
                            attackPhase = 3;
                        }
                        ticks = 0;
                        break;
                    case 1:
                    case 2:
                        attackPhase = 3;
                        break;
                    // Every fourth tick spawns a kind 5 enemy near the craft and drops raise by 2.
                    // From 30 that takes 15 spawns, at ticks 0 to 56, before raise reaches 0 and
                    // the script moves to attackPhase 4.
                    case 3:

                        if ((ticks % 4) == 0)
                        {
                            int attackx = x + GameMidlet.randomInt( 30 ) - 15;
                            int attacky = y + GameMidlet.randomInt( 30 ) - 15;

                            enemy = new Enemy( (byte) 5, attackx, (( attacky - raise ) + 20), 0, 0 );
                            GameBoard.current.addSprite( enemy );

                            enemy.initialY += 1000;

                            raise -= 2;

                            // Each spawn also moves the drawn shadow one more pixel left and down.
                            hitCount++;
                        }

                        if (raise <= 0)
                        {
                            attackPhase = 4;
                        }

                        ticks++;
                        break;
                    case 4:
                        attackPhase = 5;
                        break;
                    case 5:
                        removeMe = true;
                }

                // Keeps the rotor frame alternating while the script runs, because update is not
                // the one toggling it here.
                frameFlip = !frameFlip;

                break;

            case 3:

                switch (GameBoard.current.progress)
                {
                    // The gun man walks to (32, 71) at 4 pixels a tick. ticks and attackCounter
                    // are reset each tick until he arrives, so the wait below starts from 0.
                    case 0:
                        if (moveTowards( 32, 71, 4 ))
                        {
                            attackPhase = 1;
                        }
                        ticks = 0;
                        attackCounter = 0;
                        break;
                    case 1:

                        attackCounter++;

                        // Waits 18 ticks, then launches a leap at velocity -3072.
                        if (attackCounter > 17)
                        {
                            attackPhase = 2;
                            offset = 0;
                            velocity = -3072;
                        }

                        break;
                    // Rising part of the leap. Velocity goes from -3072 to above 0 after 13 ticks.
                    case 2:

                        velocity += 256;
                        offset += velocity;

                        diving = true;
                        if (velocity > 0)
                        {
                            attackPhase = 3;
                        }
                        break;
                    case 3:

                        // Falling part of the leap. offset first goes above 0 on the 24th tick of
                        // the leap, so this step lasts 12 ticks and adds 36 to spread.
                        velocity += 256;
                        offset += velocity;

                        spread += 3;

                        if (offset > 0)
                        {
                            attackCounter = 0;
                            attackPhase = 4;
                            diving = false;
                            offset = 0;

                            // The landing effect is placed at the shifted position x + spread,
                            // where the leap frame was drawn.
                            Enemy fx = new Enemy( (byte) 5, x + spread, y, 0, 0 );
                            fx.extended = true;
                            GameBoard.current.addSprite( fx );
                        }

                        break;
                    case 4:
                        attackPhase = 5;
                        break;
                    case 5:
                        removeMe = true;
                        // dead makes paint draw nothing from now on.
                        dead = true;
                }
                break;
        }
    }

    public void paint( Graphics g )
    {
        // dead is only set by the end of the clearState script for the gun man.
        if (dead) return;

        switch (kind)
        {
            case 7:
                renderType7( g );
                break;
            case 6:
                renderType6( g );
                break;
            case 5:
                renderType5( g );
                break;
        }
    }

    public void onEvent( byte eventType )
    {
        // While busy, every event is ignored for all kinds.
        if (busy) return;

        switch (kind)
        {
            case 7:
                // flashing acts as a five tick guard, counted down by updateType7Attack. While it
                // is set the van ignores hits and its gun does not reload or fire.
                if (!flashing)
                {
                    flashing = true;
                    flashTimer = 0;

                    // In mode 2 the van loses health and finishes the level at zero. It stays
                    // active afterwards and keeps taking hits, so a further hit can call
                    // setMode again.
                    if (mode == 2 && eventType == 5)
                    {
                        health--;

                        if (health <= 0)
                        {
                            GameBoard.current.score += 1000;
                            GameBoard.current.setMode();
                        }

                        Enemy fx = new Enemy( (byte) 2, x + 40, y, 0, 0 );
                        GameBoard.current.addSprite( fx );
                    }
                    else if (eventType == 5)
                    {
                        // In other modes a single type 5 hit knocks the gun off: truckStage 2 makes
                        // the van reverse off screen, and gunActive false stops firing and gun
                        // drawing.
                        truckStage = 2;

                        // The dropped gun appears as a kind 3 enemy at (x + 40, y + 11), set to
                        // row 4.
                        Enemy sprite = new Enemy( (byte) 3, x + 20 + 20, y + 19 - 38 + 30, 0, 0 );
                        sprite.row = 4;
                        GameBoard.current.addSprite( sprite );

                        gunActive = false;

                        Enemy fx = new Enemy( (byte) 2, x + 40, y, 0, 0 );
                        GameBoard.current.addSprite( fx );
                    }
                }
                return;
            case 6:

                // The helicopter ignores every event. It is never damaged this way, and mode 2
                // ends it by timer instead.
                return;

            case 5:

                // Hits are ignored in mid-jump, so the jump works as dodge time.
                if (!diving)
                {
                    // A type 10 event starts a jump at velocity -4096. That lands after 32 ticks:
                    // offset is exactly 0 after 31 and first positive on the 32nd. armed makes
                    // updateCharge take one shot during the jump.
                    if (eventType == 10)
                    {
                        flashing = false;
                        flashTimer = 0;

                        diving = true;
                        velocity = -4096;

                        hitTimer = 0;

                        armed = true;
                        return;
                    }
                    else if (eventType == 4)
                    {
                        flashing = true;
                        flashTimer = 0;
                        return;
                    }
                    else if (eventType == 2)
                    {
                        flashing = true;
                        flashTimer = 0;

                        health--;

                        // The test is == 0, not <= 0, so setMode runs exactly once as health
                        // passes zero. Type 2 hits skip the flash check, so they can land during a
                        // flash, while type 12 cannot.
                        if (health == 0)
                        {
                            GameBoard.current.score += 1000;
                            GameBoard.current.setMode();
                        }

                        return;
                    }
                    else if (eventType == 12)
                    {
                        if (!flashing)
                        {
                            flashing = true;
                            flashTimer = 0;

                            health--;

                            if (health == 0)
                            {
                                GameBoard.current.score += 1000;
                                GameBoard.current.setMode();
                            }
                        }
                        return;
                    }
                }

                return;
        }
    }

    /**
     * Uses integer division, so 5 of 6 gives 83. Every path through the constructor and configure
     * sets maxHealth to 2, 3, 6 or 10, so it is not zero.
     */
    public int getHealthPercent()
    {
        return ( health * 100 ) / maxHealth;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // type 5 - uzi man
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void updateType5()
    {
        int scan, ymove;
        Actor that;

        // Keeps the y from before this tick, so the end of the method can tell whether he moved
        // vertically.
        ymove = y;

        if (!diving)
        {
            Vector things = GameBoard.current.sprites;
            int count = things.size();

            that = null;

            // Loops over every sprite, so the gun man's own entry, kind 5, falls through the
            // switch untouched.
            for (int q = 0; q < count; q++)
            {
                that = (Actor) things.elementAt( q );

                if (that.active)
                {
                    switch (that.kind)
                    {
                        case 10:
                            // Starts a chase only for a kind 10 actor to his right by more than 8
                            // pixels and left of 128, and only if not already chasing. That fixes
                            // the target once per chase.
                            if ((phase != 6) && (that.x > (x + 8)) && (that.x < 128))
                            {
                                phase = 6;
                                targetX = that.x;
                                targetY = that.y;
                            }
                            break;

                        case 1:
                            // Any overlapping active actor of kind 1 to 4 gets event 9 each tick
                            // the overlap lasts.
                            if (overlaps( that ))
                            {
                                that.onEvent( (byte) 9 );
                            }
                            break;

                        case 2:
                        case 4:
                        case 3:
                            if (overlaps( that ))
                            {
                                that.onEvent( (byte) 9 );
                            }
                            break;
                    }
                }
            }

            // While the cooldown runs he stands still and patrol phase is not advanced, but
            // scanning, flashing and smoke still run below.
            if (cooldown < 30)
            {
                cooldown++;
            }
            else
            {
                switch (phase)
                {
                    case 1:
                        if (x < 10)
                        {
                            x += 6;
                            bobDir = 0;
                        }
                        else
                        {
                            phase = 2;
                        }
                        break;
                    case 2:
                        if (x < 80)
                        {
                            x += 6;
                            bobDir = 0;
                            if (x > 80)
                            {
                                x = 80;
                            }
                        }
                        else
                        {
                            phase = 3;
                        }
                        break;
                    case 3:
                        // Moves left 3 and down 2 per tick until both x = 10 and y = 108 are
                        // reached, clamping each axis, then sets x to 11 before phase 4.
                        if ((x > 10) || (y < 108))
                        {
                            if (x > 10)
                            {
                                x -= 3;
                            }
                            if (y < 108)
                            {
                                y += 2;
                                bobDir = 1;
                            }
                            else
                            {
                                bobDir = 0;
                            }
                            if (x < 10)
                            {
                                x = 10;
                            }
                            if (y > 108)
                            {
                                y = 108;
                            }
                        }
                        else
                        {
                            x = 11;
                            phase = 4;
                        }
                        break;

                    case 4:

                        if (x < 80)
                        {
                            x += 6;
                            bobDir = 0;
                            if (x > 80)
                            {
                                x = 80;
                            }
                        }
                        else
                        {
                            phase = 5;
                        }
                        break;

                    case 5:
                        // Moves left 3 and up 2 per tick back to (10, 60), the start of the loop,
                        // then returns to phase 2.
                        if ((x > 10) || (y > 60))
                        {
                            if (x > 10)
                            {
                                x -= 3;
                            }
                            if (y > 60)
                            {
                                y -= 2;
                                bobDir = -1;
                            }
                            else
                            {
                                bobDir = 0;
                            }
                            if (x < 10)
                            {
                                x = 10;
                            }
                            if (y < 60)
                            {
                                y = 60;
                            }
                        }
                        else
                        {
                            phase = 2;
                        }
                        break;

                    case 6:

                        // The target is moved 6 left every tick, while he follows at only 3 a tick
                        // and stays at least 10 behind it. Once targetX falls below his x, phase 7
                        // takes him home.
                        targetX -= 6;

                        if (x < ( targetX - 10 ))
                        {
                            x += 3;
                            bobDir = 0;

                            if (x > ( targetX - 10 ))
                            {
                                x = targetX - 10;
                            }
                        }

                        scan = targetY;

                        if (y < scan)
                        {
                            y += 2;
                            bobDir = 1;

                            if (y > scan)
                            {
                                y = scan;
                            }
                        }
                        else if (y > scan)
                        {
                            y -= 2;
                            bobDir = -1;

                            if (y < scan)
                            {
                                y = scan;
                            }
                        }

                        scan = targetX;

                        if (x > scan)
                        {
                            phase = 7;
                        }
                        break;

                    case 7:

                        // Walks back to (10, 60) at 3 per tick across and 2 per tick up or down,
                        // clamping so he does not overshoot, then resumes the patrol at phase 2.
                        if ((x == 10) && (y == 60))
                        {
                            phase = 2;
                        }
                        else
                        {

                            if (x < 10)
                            {
                                x += 3;
                                if (x > 10)
                                {
                                    x = 10;
                                }
                            }
                            else if (x > 10)
                            {
                                x -= 3;

                                if (x < 10)
                                {
                                    x = 10;
                                }
                            }

                            if (y < 60)
                            {
                                y += 2;
                                bobDir = 1;

                                if (y > 60)
                                {
                                    y = 60;
                                }
                            }
                            else if (y > 60)
                            {
                                y -= 2;
                                bobDir = -1;

                                if (y < 60)
                                {
                                    y = 60;
                                }
                            }
                        }
                        break;
                }
            }
        }
        else if (diving)
        {
            // One tick of the jump arc. On landing he flashes and goes to phase 7. cooldown 0 then
            // holds him still for 30 ticks before he walks home.
            velocity += 256;
            offset += velocity;

            if (offset > 0)
            {
                offset = 0;
                diving = false;
                flashing = true;
                phase = 7;
                flashTimer = 0;

                cooldown = 0;
            }
        }

        // Flashes last 5 ticks and flip bobDir each tick to swap body frames. The reset at the end
        // of the method runs after this, so when y did not change bobDir still ends at 0.
        if (flashing)
        {
            flashTimer++;

            if (flashTimer >= 5)
            {
                flashing = false;
                flashTimer = 0;
            }
            else
            {
                if (bobDir == 1)
                {
                    bobDir = -1;
                }
                else
                {
                    bobDir = 1;
                }
            }
        }

        frame++;

        // Heavy smoke only below half health, using integer division. With maxHealth 3, half is 1,
        // so it starts at health 0; with maxHealth 2, health 1 is not below 1 either. Light smoke
        // starts after the first lost point. Both rise with the jump through offset / 1024.
        if (health < (maxHealth / 2) && (frame % 3) == 0)
        {
            Enemy smoke = new Enemy( (byte) 8, x - 3, (y + 2) - 9 + (int) (offset / 1024L), 0, 0 );
            GameBoard.current.sprites.addElement( smoke );
        }

        if (health < maxHealth && (frame % 3) == 1)
        {
            Enemy smoke = new Enemy( (byte) 8, x + 4, (y + 1) - 9 + (int) (offset / 1024L), 0, 0 );
            GameBoard.current.sprites.addElement( smoke );
        }

        if (y == ymove)
        {
            bobDir = 0;
        }
    }

    /**
     * Fires the one jump shot. hitTimer counts from the arming tick. From 5 to 15 the gun
     * animates, and on the 16th tick, when velocity has just reached 0 at the top of the arc, the
     * hero is hit if the Manhattan distance is under 64. For example, from (30, 60) to a hero at
     * (60, 90) the distance is 30 + 30 = 60, which hits.
     */
    private void updateCharge()
    {
        if (diving)
        {
            if (armed)
            {
                hitTimer++;

                if (hitTimer > 15)
                {
                    if ((Math.abs( x - hero.x ) + Math.abs( y - hero.y )) < 64)
                    {
                        hero.onEvent( (byte) 2 );
                    }

                    armed = false;
                    attackTimer = 0;
                    shooting = false;
                }
                else if (hitTimer > 4)
                {
                    shooting = true;
                }
            }
        }
    }

    private void renderType5( Graphics g )
    {
        // body indexes frames in the uzi sheet. shadow, and the flash when flashOnSheet is set,
        // index the shared assets sheet.
        int body, shadow;

        // the muzzle flash is drawn from the shared sheet when flashOnSheet is set
        int flashOnSheet = 0;
        int flashFrame = 86;
        int flashDx = 0;
        int flashDy = 0;

        if (busy)
        {
            bobDir = 0;
        }

        // In a jump the shadow frame shows direction: 5 while rising (velocity below 0), 4 while
        // falling.
        if (diving)
        {
            body = 10;

            if (velocity < 0)
            {
                shadow = 5;
            }
            else
            {
                shadow = 4;
            }
        }
        else
        {

            switch (bobDir)
            {
                case -1:
                    body = 6;
                    shadow = 3;
                    break;
                case 0:
                    body = 10;
                    shadow = 2;
                    break;
                case 1:
                    body = 7;
                    shadow = 1;
                    break;
                default:
                    body = 10;
                    shadow = 2;
            }
        }

        // Picks one of eight aiming frames and a matching muzzle flash from the signs of the
        // hero's offset in x and y. If he stands exactly on the hero, no branch matches and the
        // bob frame stays, with the default flash frame 86 drawn from the gun man's own sheet.
        if (shooting)
        {
            int targetx = hero.x;
            int targety = hero.y;

            if ((x == targetx) && (y > targety))
            {
                body = 11;
                flashFrame = 55;
                flashDx = -3;
                flashDy = -21;
                flashOnSheet = 1;
            }
            else if ((x == targetx) && (y < targety))
            {
                body = 5;
                flashFrame = 56;
                flashDx = -5;
                flashDy = 3;
                flashOnSheet = 1;
            }
            else if ((x < targetx) && (y < targety))
            {
                body = 14;
                flashFrame = 20;
                flashDx = 4;
                flashDy = 1;
            }
            else if ((x < targetx) && (y == targety))
            {
                body = 4;
                flashFrame = 35;
                flashDx = 14;
                flashDy = -9;
                flashOnSheet = 1;
            }
            else if ((x < targetx) && (y > targety))
            {
                body = 8;
                flashFrame = 19;
                flashDx = 7;
                flashDy = -14;
            }
            else if ((x > targetx) && (y < targety))
            {
                body = 1;
                flashFrame = 15;
                flashDx = -14;
                flashDy = -2;
            }
            else if ((x > targetx) && (y == targety))
            {
                body = 12;
                flashFrame = 86;
                flashDx = -16;
                flashDy = -9;
                flashOnSheet = 1;
            }
            else if ((x > targetx) && (y > targety))
            {
                body = 2;
                flashFrame = 17;
                flashDx = -14;
                flashDy = -19;
            }
        }
        else if (armed)
        {
            body = 3;
        }

        int drawX = x;
        // Ground point for drawing: y, lifted by hitTop (-5) and by the jump height in pixels. The
        // body is drawn 4 left and 9 up from it.
        int drawY = (int) (y + hitTop + offset / 1024L);

        int ux = drawX - 4;
        int uy = drawY - 9;

        // In a jump the ground shadow stays at y + hitTop, shifted by spread, while the body rises
        // with offset and is nudged a further 2 left and 3 up.
        if (diving)
        {
            ux -= 2;
            uy -= 3;
            GameBoard.current.assets.drawFrame( g, (short) 19, x + spread, y + hitTop, true );
        }

        switch (state)
        {
            case 3:

                // In the clearState leap the normal frames are drawn before attackPhase 3. During
                // the fall the fifth entry of the first sequence is drawn, with the shadow shifted
                // by spread. From attackPhase 4 on this switch draws nothing.
                if (attackPhase < 3)
                {
                    GameBoard.current.assets.drawFrame( g, (short) shadow, drawX, drawY, true );
                    sprite.drawFrame( g, (short) body, ux, uy, true );
                }
                else if (attackPhase == 3)
                {
                    short[] s = sprite.sequences[ 0 ];

                    short q = s[ 4 ];

                    GameBoard.current.assets.drawFrame( g, (short) shadow, drawX + spread, drawY, true );
                    sprite.drawFrame( g, q, drawX - 4, drawY - 9, true );
                }
                break;
            default:

                GameBoard.current.assets.drawFrame( g, (short) shadow, drawX, drawY, true );
                sprite.drawFrame( g, (short) body, ux, uy, true );

                int a = 89;
                int b = 85;

                // The two puff frames swap every 2 ticks. For example, frame 4 gives (4 / 2) % 2 =
                // 0, so a = 85 and b = 89.
                if ( ( ( frame / 2 ) % 2 ) == 0 )
                {
                    a = 85;
                    b = 89;
                }

                if (health < ( maxHealth / 2 ))
                {
                    GameBoard.current.assets.drawFrame( g, (short) b, ux - 1, uy + 5, true );
                }

                if (health < maxHealth)
                {
                    GameBoard.current.assets.drawFrame( g, (short) a, ux + 7, uy + 3, true );
                }

                break;
        }

        if (shooting)
        {
            // The flash shows only while hitTimer is within 2 of 15. Since shooting ends at
            // hitTimer 16, it appears for hitTimer 13 to 15.
            if (Math.abs( hitTimer - 15 ) < 3)
            {
                if (flashOnSheet != 0)
                {
                    GameBoard.current.assets.drawFrame( g, (short) flashFrame, ux + flashDx, uy + flashDy, false );
                }
                else
                {
                    sprite.drawFrame( g, (short) flashFrame, ux + flashDx, uy + flashDy, false );
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // type 6 - helicopter
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void updateType6()
    {
        switch (mode)
        {
            case 2:
                // Counts survival time in mode 2. With lifeLimit 500 the level ends after 500
                // updates.
                lifeTimer++;
                // There is no guard after finishing, so setMode is called on every tick from
                // then on.
                if (lifeTimer >= lifeLimit)
                {
                    GameBoard.current.score += 1000;
                    GameBoard.current.setMode();
                }
                break;
            case 1:
                break;
        }

        switch (stage)
        {
            // Flies in from x = -90 at 2 per tick while altitude settles from 40 to 30. x stops at
            // 16 after 53 ticks, then tracking starts.
            case 1:

                if (x < 15)
                {
                    x += 2;
                }

                if (raise < 30)
                {
                    raise++;
                }
                else if (raise > 30)
                {
                    raise--;
                }

                if ((raise == 30) && (x >= 15))
                {
                    stage = 2;
                }
                break;

            // Closes in on the hero one pixel per axis each tick, keeping its x + 30, y + 10 point
            // on the hero, for 120 ticks. The count is the same in modes 1 and 2.
            case 2:

                if ((y + 10) > hero.y)
                {
                    y--;
                }
                else if ((y + 10) < hero.y)
                {
                    y++;
                }

                if ((x + 30) > hero.x)
                {
                    x--;
                }
                else if ((x + 30) < hero.x)
                {
                    x++;
                }

                if (mode == 1)
                {
                    waitTimer++;

                    if (waitTimer >= 120)
                    {
                        stage = 3;
                        waitTimer = 0;
                    }
                }
                else if (mode == 2)
                {
                    waitTimer++;

                    if (waitTimer >= 120)
                    {
                        stage = 3;
                        waitTimer = 0;
                    }
                }
                break;

            // Flies off to the right, climbing one step per tick. Outside mode 1 it wraps at x 148
            // into a stage 4 strafing run at the hero's current y. In mode 1 that test never
            // passes, so x keeps growing.
            case 3:

                x += 2;
                raise++;

                if ((x >= 148) && (mode != 1))
                {
                    stage = 4;
                    x = -90;
                    y = hero.y;
                    raise = 40;
                }

                break;

            case 4:

                // The strafing pass at 6 per tick takes 40 ticks from -90 to 150, then the cycle
                // restarts at stage 1.
                x += 6;

                if (x >= 148)
                {
                    stage = 1;
                    x = -90;
                    y = 55;
                    raise = 40;
                }
                break;
        }
    }

    private void updateType6Attack()
    {
        Vector things;
        Actor that;

        // These locals hide the inherited hitbox fields. Only the flame's box is computed here;
        // the helicopter's own hitbox stays as it is.
        int hitLeft, hitTop, fireWidth, fireHeight;

        Missile missile;

        frameFlip = !frameFlip;

        if (stage == 2)
        {
            // Reloads for 21 ticks (hitTimer above 20), then stays armed for 9 ticks with shooting
            // blinking, and then fires. The missile starts from under the body at its current
            // altitude and aims at the point the helicopter tracks: hero x + 30, hero y.
            if (armed)
            {
                attackTimer++;
                cycle++;

                if (cycle > 3)
                {
                    cycle = 0;
                    shooting = !shooting;
                }

                if (attackTimer > 8)
                {
                    missile = new Missile( x - 10, ( y + 15 ), raise, ( hero.x + 30 ), ( hero.y ), true );
                    missile.sprite = sprite;
                    GameBoard.current.sprites.addElement( missile );

                    armed = false;
                    attackTimer = 0;
                    shooting = false;
                }
            }
            else
            {
                hitTimer++;

                if (hitTimer > 20)
                {
                    hitTimer = 0;
                    armed = true;
                }
            }
        }
        else if (stage == 4)
        {
            // Drops a kind 7 effect every other tick at the flame point (x + 40, y + 10). The
            // flame's damage box is 30 by 10 and ends at that point.
            frame++;
            if ((frame % 2) == 0)
            {
                Enemy fx = new Enemy( (byte) 7, x + 40, y + 10, 0, 0 );
                GameBoard.current.addSprite( fx );
            }

            things = GameBoard.current.sprites;
            int count = things.size();

            fireWidth = 30;
            fireHeight = 10;

            hitLeft = ( x + 40 - ( fireWidth ) );
            hitTop = ( y + 10 - ( fireHeight ) );

            for (int a = 0; a < count; a++)
            {
                that = (Actor) things.elementAt( a );

                if (that.active)
                {
                    if (Actor.rectsOverlap( hitLeft, hitTop, ( hitLeft + fireWidth ), ( hitTop + fireHeight ),
                            that.x + that.hitLeft, that.y + that.hitTop, that.x + that.hitRight, that.y + that.hitBottom ))
                    {
                        // Every active sprite whose box overlaps the flame, whatever its kind,
                        // gets event 2 on each tick the overlap lasts.
                        that.onEvent( (byte) 2 );
                    }
                }
            }
        }
    }

    private void renderType6( Graphics g )
    {
        int drawY, drawX;

        drawX = x;
        drawY = y;

        // The shadow slides by hitCount during the exit script. Body, rotor and flame are drawn at
        // y - raise, so the gap between shadow and body shows the altitude.
        drawX -= hitCount;
        drawY += hitCount;

        sprite.drawFrame( g, (short) 5, drawX, drawY, true );

        sprite.drawFrame( g, (short) 1, x, ( y - raise ), true );

        if (frameFlip)
        {
            sprite.drawFrame( g, (short) 4, x, ( y - raise ), true );
        }

        if (stage == 4)
        {
            if (!frameFlip)
            {
                sprite.drawFrame( g, (short) 6, x + 3, ( y - raise ) + 29, true );
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // type 7 - van
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void updateType7()
    {
        // Drives in one pixel per tick and starts tracking at x = -17, which is also the rest
        // position moveLeft drifts back to.
        if (truckStage == 0)
        {
            if (x < -17)
            {
                x++;
            }

            if (x == -17)
            {
                truckStage = 1;
            }
        }
        else if (truckStage == 1)
        {

            // If the hero is inside the van's 25 pixel band and at x 53 or less, the van charges 3
            // per tick until x is -2 or more. From -17 that takes 5 ticks (-14, -11, -8, -5, -2),
            // then it pauses in stage 3.
            if ((hero.y <= y) && (hero.y >= ( y - 25 )) && (hero.x <= 53))
            {
                if (x < -2)
                {
                    x += 3;
                }
                else
                {
                    truckStage = 3;
                }
            }
            else if ((y - 25) > hero.y)
            {
                // Otherwise it follows the hero's y one pixel per tick and drifts back left. The
                // clamps keep y within 76 to 117: a step that reaches 75 is put back to 76, and
                // one that reaches 118 is put back to 117.
                y--;

                if (y <= 75)
                {
                    y = 76;
                }

                moveLeft();
            }
            else if (y < hero.y)
            {
                y++;

                if (y >= 118)
                {
                    y = 117;
                }

                moveLeft();
            }

            // A hit needs the hero not falling, overlapping the van, and with shots above 0. The
            // hero gets event 8 and is pushed out: below the van (capped at 118) if between y and
            // 103, otherwise to the right, so the hero's left edge sits 15 pixels past the van's
            // right edge.
            if (!hero.falling && overlaps( hero ) && hero.shots > 0)
            {
                hero.onEvent( (byte) 8 );

                if (hero.y > y && hero.y < 103)
                {
                    hero.y = Math.min( y + 15, 118 );
                }
                else
                {
                    hero.x = x - hero.hitLeft + hitRight + 15;
                }
            }
        }
        else if (truckStage == 3)
        {
            moveLeft();
            waitCounter++;
            if (waitCounter >= 10)
            {
                truckStage = 1;
                waitCounter = 0;
            }
        }
        else if (truckStage == 2)
        {
            // With the gun gone the van reverses one pixel per tick with no limit. moveLeft's -17
            // floor does not apply here.
            x--;
        }

        // Stops the van from passing x 0 in any stage.
        if (x > 0)
        {
            x = 0;
        }
    }

    /**
     * A flash blocks both reload and firing. A gun shot takes cycleLength + 1 ticks to reload,
     * then 9 armed ticks before the missile leaves the gun position toward the hero's current
     * position. animFrame 0 then starts the recoil frames.
     */
    private void updateType7Attack()
    {
        if (flashing)
        {
            flashTimer++;

            if (flashTimer >= 5)
            {
                flashing = false;
                flashTimer = 0;
            }
        }
        else if (gunActive)
        {
            if (armed)
            {
                attackTimer++;
                cycle++;

                if (cycle > 3)
                {
                    cycle = 0;
                    shooting = !shooting;
                }

                if (attackTimer > 8)
                {
                    Missile m = new Missile( x + 20, y + 19 - 38, 0, hero.x, hero.y, false );
                    GameBoard.current.sprites.addElement( m );

                    armed = false;
                    attackTimer = 0;
                    shooting = false;
                    animFrame = 0;
                }
            }
            else
            {
                hitTimer++;

                if (hitTimer > cycleLength)
                {
                    hitTimer = 0;
                    armed = true;
                }
            }
        }
    }

    /**
     * The body is drawn 38 above y, so y is the van's bottom edge. The gun sits at x + 20, y - 19,
     * the point missiles leave from.
     */
    private void renderType7( Graphics g )
    {
        sprite.drawFrame( g, (short) 1, x, ( y - 38 ), false );

        if (gunActive)
        {
            // The recoil counter moves on during paint, not update, so the recoil lasts 7 paint
            // calls.
            if (animFrame < 7)
            {
                animFrame++;
                GameBoard.current.assets.drawFrame( g, (short) 62, x + 20, y + 19 - 38, false );
            }
            else
            {
                GameBoard.current.assets.drawFrame( g, (short) 58, x + 20, y + 19 - 38, false );
            }
        }
    }

    /**
     * Drifts the van back toward its rest position, stopping at x = -17.
     */
    private void moveLeft()
    {
        if (x > -17)
        {
            x--;
        }
    }
}

/*
 * Runs one enemy in four variants chosen by kind (2, 3, 4 and 8). initialize picks a side around
 * the hero, and update steers toward it and counts down to a shot. In state 1, updateMove aims at
 * a goal point offset from the hero. Once its timer passes fireDelay it sets firing, plays a
 * sixteen-tick windup and calls fire, which spawns a projectile actor, launches a Missile or
 * strikes at close range. Hits arrive through onEvent and move it into state 2 or 3, where
 * updateAttack slides it left until destroy flags it. The static liveCount and enraged are shared
 * by all instances, and initialize must run after kind is set because every per-kind value reads
 * it.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy that slides toward a spot beside the hero, waits out a charge, then fires. towerState is
 * 1 while moving and firing, 2 while hit and drifting, 3 while fleeing left until it leaves the
 * screen.
 */
public class Tower extends Actor {

    public int towerState;
    /**
     * Counts updates during a windup; flip toggles each time it passes 5, so every sixth update.
     */
    public int frameTick;
    public boolean flip;
    /**
     * True from the update the fire timer trips until fire() runs sixteen updates later; paint
     * shows windup frames while it is set.
     */
    public boolean firing;
    /**
     * Set by fire() and cleared at the start of the next updateMove.
     */
    public boolean justFired;
    /**
     * Per-axis distance from the hero of the goal point updateMove steers to.
     */
    public int range;
    /**
     * Windup progress, counting 1 to 16 while firing. fire() runs when it passes 15, and paint
     * treats values above 13 as the late windup.
     */
    public int fireFrame;
    /**
     * Counts toward fireDelay and is reset to 0 when firing starts.
     */
    public int idleTimer;
    public int fireDelay;
    /**
     * Counts updates in states 2 and 3; onEvent starts state 3 at 28.
     */
    public int stateTimer;
    /**
     * hurt lasts 16 updates, counted by hurtTimer, and paint wobbles vertDir while it is set.
     */
    public boolean hurt;
    public int hurtTimer;
    /**
     * Goal point used by kinds 4 and 8, redrawn whenever ghostCooldown runs out.
     */
    public int ghostX;
    public int ghostY;
    public int ghostCooldown;
    /**
     * Set when any kind 3 tower initializes and cleared when any kind 3 tower is destroyed, so
     * with two of them it clears on the first destroy.
     */
    public static boolean enraged;
    /**
     * Incremented by every constructor call and decremented by every destroy call.
     */
    public static int liveCount;
    /**
     * Last vertical step: 1 down, 0 level, -1 up. paint maps it to the body frame.
     */
    private int vertDir;
    /**
     * A byte that wraps; only its parity is read, by paint.
     */
    private byte animTick;
    /**
     * Steps per update in updateMove: +1 toward a goal on the right, -2 toward one on the left,
     * and 2 vertically. These are static and not final, so changing one changes every tower.
     */
    public static byte stepForward = 1;
    public static byte stepBack = -2;
    public static byte stepVertical = 2;
    /**
     * 0 to 3 put the goal left of, above, right of and below the hero. 4 to 7 are the diagonals
     * up-left, up-right, down-left and down-right, used by kinds 3, 4 and 8.
     */
    public int direction; 

    
    /**
     * Being active from construction puts it in every active scan, including the side scan other
     * towers make in initialize.
     */
    public Tower() {
        liveCount++;
        this.active = true;
    }

    public void destroy() {
        if (this.kind == 3) {
            enraged = false;
        }
        this.flagged = true;
        liveCount--;
    }

    /**
     * Hitbox spans 10 px either side of x and from 5 px above y down to y.
     */
    public void initialize() {
        this.hitLeft = -10;
        this.hitTop = -5;
        this.hitRight = 10;
        this.hitBottom = 0;
        this.flip = false;
        switch (this.kind) {
        case 2: {
            this.fireDelay = 15; 
            this.range = 30 + GameMidlet.randomInt(20);
            break;
        }
        case 4: {
            this.fireDelay = 40;
            this.range = 128;
            break;
        }
        case 8: {
            this.fireDelay = 4; 
            this.range = 128;
            break;
        }
        case 3: {
            this.fireDelay = 20;
            this.range = 20; 
            Tower.enraged = true;
            break;
        }
        }
        // Adds 1 plus random jitter so towers of one kind do not fire in step.
        this.fireDelay += 1 + GameMidlet.randomInt(2);
        boolean dir0Free =  true;
        boolean dir1Free = true;
        boolean dir2Free = true;
        boolean dir3Free = true;
        // A side counts as taken when another active actor of the same kind holds direction d or
        // d+4; the cast assumes every actor of this kind is a Tower.
        Vector sprites = GameBoard.current.sprites;
        for(int i = 0; i < sprites.size(); ++i) {
            Actor a = (Actor)sprites.elementAt(i);
            if(a.active && a.kind == this.kind) {
                switch(((Tower)a).direction) {
                case 0: 
                case 4: {
                    dir0Free =  false;
                    break;
                }
                case 1: 
                case 5: {

                    dir1Free = false;
                    break;
                }
                case 2: 
                case 6: {

                    dir2Free = false;
                    break;
                }
                case 3: 
                case 7: {

                    dir3Free = false;
                    break;
                }
                }
            }
        }

        // prefer a side that no other tower of this kind uses yet
        if(!dir0Free && !dir1Free && !dir2Free && !dir3Free) {
            // Every side is taken, so any side may be shared.
            this.direction = GameMidlet.randomInt(4);
        }
        else if(!dir0Free || !dir1Free || !dir2Free || !dir3Free) {
            // Takes the first free side in the order 0, 1, 3, 2. For example, with sides 0 and 1
            // taken, direction becomes 3.
            this.direction = dir0Free ? 0 : (dir1Free ? 1 : (dir3Free ? 3 : 2));
        }
        else {
            this.direction = GameMidlet.randomInt(4);
        }

        // Kinds 3, 4 and 8 map side d to diagonal d+4.
        if(this.kind == 4 || this.kind == 3 || this.kind == 8) {
            this.direction += 4;
        }
        // Starts at the left edge (x 0) for directions 0, 1, 4 and 6 and at x 128 for the rest; y
        // is random from 50 upward.
        this.x = 128;
        switch(this.direction) {
        case 0: 
        case 1: 
        case 4: 
        case 6: {
            this.x = 0;
            break;
        }
        }
        this.y = 50 + GameMidlet.randomInt(68);
        this.firing = false;
        this.stateTimer = 0;
        this.towerState = 1;
    }

    public void clearState() {
        // Sends event 7 before the state reset, so onEvent sees the tower's current state.
        this.onEvent(((byte)7));
        this.setState(((byte)0));
    }

    public synchronized void update() {
        // Any towerState other than 1, 2 or 3 leaves the tower frozen apart from animTick.
        ++this.animTick;
        switch(this.towerState) {
        case 1: {
            this.updateMove();
            return;
        }
        case 2: 
        case 3: {
            this.updateAttack();
            return;
        }
        default: {
            return;
        }
        }
    }

    /**
     * True only in state 2 after more than four updateAttack ticks there.
     */
    public boolean canFire() {
        return this.towerState == 2 && this.stateTimer > 4;
    }

    public void updateAttack() {
        switch(this.towerState) {
        // Drifts 1 px left per update. With stateTimer starting at 0 it switches to state 3 when
        // the count reaches 31, so paint's frame 7 check (below 32) holds for only one more count.
        case 2: {
            --this.x;
            ++this.stateTimer;
            if(this.stateTimer > 30) {
                this.towerState = 3;
            }
            return;
        }
        case 3: {
            ++this.stateTimer;
            this.x -= 6;
            // Gone once the right edge of its hitbox passes x 0; with hitRight 10 that means x
            // below -10.
            if(this.x + this.hitRight < 0) {
                this.destroy();
            }

            // While fleeing it rams: each active actor it overlaps gets event 5, and touching a
            // kind 7 actor ends it.
            Vector s = GameBoard.current.sprites;
            for(int i1 = 0; i1 < s.size(); ++i1) {
                Actor a = (Actor)s.elementAt(i1);
                if(a.active && this.overlaps(a)) {
                    a.onEvent(((byte)5));
                    if(a.kind == 7) {
                        this.destroy();
                    }
                }
            }
        }
        }
    }

    public void updateMove() {
        int goalY = 0;
        int goalX = 0;
        this.justFired = false;
        int startY = this.y;
        // Goal is the hero offset by range on the chosen side. Example: direction 0, hero at (64,
        // 90) and range 40 give goal (24, 90).
        switch(this.direction) {
        case 0: {
            goalX = Actor.hero.x - this.range;
            goalY = Actor.hero.y;
            break;
        }
        case 1: {
            goalX = Actor.hero.x;
            goalY = Actor.hero.y - this.range;
            break;
        }
        case 2: {
            goalX = Actor.hero.x + this.range;
            goalY = Actor.hero.y;
            break;
        }
        case 3: {
            goalX = Actor.hero.x;
            goalY = Actor.hero.y + this.range;
            break;
        }
        case 4: {
            goalX = Actor.hero.x - this.range;
            goalY = Actor.hero.y - this.range;
            break;
        }
        case 5: {
            goalX = Actor.hero.x + this.range;
            goalY = Actor.hero.y - this.range;
            break;
        }
        case 6: {
            goalX = Actor.hero.x - this.range;
            goalY = Actor.hero.y + this.range;
            break;
        }
        case 7: {
            goalX = Actor.hero.x + this.range;
            goalY = Actor.hero.y + this.range;
            break;
        }
        }

        // Kinds 4 and 8 replace the hero-relative goal with a point near a fixed spot for their
        // diagonal. It is redrawn with random jitter every 20 updates, and the cooldown drops by
        // one each update.
        if(this.kind == 4 || this.kind == 8) {
            if(this.ghostCooldown <= 0) {
                this.ghostCooldown = 20;
                switch(this.direction) {
                case 4: {
                    this.ghostX = 39;
                    this.ghostY = 77;
                    break;
                }
                case 5: {
                    this.ghostX = 89;
                    this.ghostY = 77;
                    break;
                }
                case 6: {
                    this.ghostX = 39;
                    this.ghostY = 91;
                    break;
                }
                case 7: {
                    this.ghostX = 89;
                    this.ghostY = 91;
                    break;
                }
                }

                this.ghostX += GameMidlet.randomInt(30) - 15;
                this.ghostY += GameMidlet.randomInt(30) - 15;
            }

            goalX = this.ghostX;
            goalY = this.ghostY;
            --this.ghostCooldown;
        }

        // Kind 3 takes the diagonal corner on the side of the hero it already occupies in both
        // axes.
        if(this.kind == 3) {
            if(this.x < Actor.hero.x) {
                if(this.y < Actor.hero.y) {
                    goalX = Actor.hero.x - this.range;
                    goalY = Actor.hero.y - this.range;
                }
                else {
                    goalX = Actor.hero.x - this.range;
                    goalY = Actor.hero.y + this.range;
                }
            }
            else if(this.y < Actor.hero.y) {
                goalX = Actor.hero.x + this.range;
                goalY = Actor.hero.y - this.range;
            }
            else {
                goalX = Actor.hero.x + this.range;
                goalY = Actor.hero.y + this.range;
            }
        }

        // Goal is clamped to x 24..104 and y 62..106, inside the 2..126 and 52..118 box the tower
        // itself is held to below.
        if(goalX < 24) {
            goalX = 24;
        }
        else if(goalX > 104) {
            goalX = 104;
        }

        if(goalY < 62) {
            goalY = 62;
        }
        else if(goalY > 106) {
            goalY = 106;
        }

        this.vertDir = 0;
        // Steps toward the goal only when not touching the hero. Leftward steps are twice as long
        // as rightward ones, so a tower one pixel right of its goal lands one pixel left and then
        // steps back.
        if(!this.overlaps(Actor.hero)) {
            if(this.x < goalX) {
                this.x += stepForward;
            }

            if(this.x > goalX) {
                this.x += stepBack;
            }

            if(this.y < goalY) {
                this.y += stepVertical;
                this.vertDir = 1;
            }

            if(this.y > goalY) {
                this.y -= stepVertical;
                this.vertDir = -1;
            }
        }
        else {
            // Touching the hero pushes the tower 2 px away on each axis. If the push takes y
            // outside 52..117 before the clamp, event 12 is raised as a hit.
            if(Actor.hero.x < this.x) {
                this.x += 2;
            }
            else if(Actor.hero.x > this.x) {
                this.x -= 2;
            }

            if(Actor.hero.y < this.y) {
                this.y += 2;
            }
            else if(Actor.hero.y > this.y) {
                this.y -= 2;
            }

            if(this.y < 52 || this.y >= 118) {
                this.onEvent(((byte)12));
            }
        }

        if(this.x < 2) {
            this.x = 2;
        }
        else if(this.x > 126) {
            this.x = 126;
        }

        if(this.y < 52) {
            this.y = 52;
        }
        else if(this.y > 118) {
            this.y = 118;
        }

        // After the 16th windup update, fireFrame passes 15, fire() runs and the windup state
        // resets.
        if(this.firing) {
            ++this.fireFrame;
            ++this.frameTick;
            if(this.frameTick > 5) {
                this.frameTick = 0;
                this.flip = !this.flip;
            }

            if(this.fireFrame > 15) {
                this.fire();
                this.firing = false;
                this.fireFrame = 0;
                this.flip = false;
            }
        }
        else {
            boolean onTarget = false;
            // Time accrues here only while within Manhattan distance 30 of the goal.
            if(Math.abs(this.x - goalX) + Math.abs(this.y - goalY)  < 30) {
                ++this.idleTimer;
            }

            // Kind 2 also adds a tick on every update, so it charges even far from its goal. It
            // fires only when lined up with the hero: on its own side and within 4 px on the other
            // axis. The timer is not reset while it waits, so once past fireDelay it fires on the
            // first update it lines up.
            if(this.kind == 2) {
                switch(this.direction) {
                case 0: {
                    onTarget = this.x < Actor.hero.x && Math.abs(this.y - Actor.hero.y) < 5;
                    break;
                }
                case 1: {
                    onTarget = this.y < Actor.hero.y && Math.abs(this.x - Actor.hero.x) < 5;
                    break;
                }
                case 2: {
                    onTarget = this.x > Actor.hero.x && Math.abs(this.y - Actor.hero.y) < 5;
                    break;
                }
                case 3: {
                    onTarget = this.y > Actor.hero.y && Math.abs(this.x - Actor.hero.x) < 5;
                    break;
                }
                }

                ++this.idleTimer;
                if(onTarget && this.idleTimer > this.fireDelay) {
                    this.idleTimer = 0;
                    this.firing = true;
                }

            }
            else if(this.idleTimer > this.fireDelay) {
                this.idleTimer = 0;
                this.firing = true;
            } 
        }

        // Hurt ends after 16 updates. Otherwise vertDir drops to 0 whenever this update left y
        // unchanged, so the level frame shows once vertical movement stops.
        if(this.hurt) {
            ++this.hurtTimer;
            if(this.hurtTimer > 15) {
                this.hurt = false;
                this.vertDir = 0;
            }
        }
        else if(this.y == startY) {
            this.vertDir = 0;
        }
    }

    /**
     * Picks a body frame from vertDir or the attack state and a head frame from kind and windup.
     * It draws the body at the position and, in state 1 only, the head 4 px left and 9 px up plus
     * any beam or flash. paint writes vertDir while hurt and in state 2.
     */
    public void paint(Graphics g) {
        short dir = 0;
        short frame = 0;
        int headX = this.x;
        int headY = this.y;
        int bodyX = this.x;
        int bodyY = this.y;
        int deltaX = 0;
        int deltaY = 0;
        int beamFrame = 0;
        if(this.hurt) {
            // Hurt wobble: hurtTimer % 4 gives 0, 1, 2, 3, mapped to vertDir 0, 1, 0, -1.
            int vd = this.hurtTimer % 4;
            if(vd == 2) {
                this.vertDir = 0;
            } 
            else if(vd == 3) {
                this.vertDir = -1;
            }
            else {
                this.vertDir = vd;
            }
        }

        // dir is the body frame: 1 moving down, 2 level, 3 moving up, before the swap below.
        switch(this.vertDir) {
        case 1: {
            dir = 1;
            break;
        }
        case 0: {
            dir = 2;
            break;
        }
        case -1: {
            dir = 3;
            break;
        }
        }

        switch(this.kind) {
        case 2: {
            // These offsets match fire()'s muzzle offsets, so the beam frame sits where the
            // projectile starts.
            if(this.firing) {
                switch(this.direction) {
                case 0: {
                    frame = 64;
                    beamFrame = 35;
                    deltaY = -14;
                    deltaX = 5;
                    break;
                }
                case 1: {
                    frame = 61;
                    beamFrame = 56;
                    deltaY = -6;
                    deltaX = -9;
                    break;
                }
                case 2: {
                    frame = 43;
                    beamFrame = 86;
                    deltaY = -14;
                    deltaX = -16;
                    break;
                }
                case 3: {
                    frame = 22;
                    beamFrame = 55;
                    deltaY = -20;
                    deltaX = -2;
                    break;
                }
                }

            }
            else {
                switch(this.vertDir) {
                case 1: {
                    frame = 53;
                    break;
                }
                case 0: {
                    frame = 80;
                    break;
                }
                case -1: {
                    frame = 74;
                    break;
                }
                }
            }
            break;
        }
        case 4: 
        case 8: {
            if(this.firing) {
                boolean late = false;
                // late means fireFrame 14 or 15, the last two windup counts.
                if(this.fireFrame > 13) {
                    late = true;
                }
                switch(this.direction) {
                case 4: 
                case 6: {
                    if(!late) {
                        frame = 58;
                    }
                    else {
                        frame = 62;
                    }
                    break;
                }
                case 5: 
                case 7: {
                    if(!late) {
                        frame = 63;
                    }
                    else {
                        frame = 57;
                    }
                    break;
                }
                }

            }
            else {
                switch(this.vertDir) {
                case 1: {
                    frame = 60;
                    break;
                }
                case 0: {
                    frame = 107;
                    break;
                }
                case -1: {
                    frame = 59;
                    break;
                }
                }
            }

            break;
        }
        case 3: {
            if(this.firing) {
                boolean late = false;
                if(this.fireFrame > 13) {
                    late = true;
                }
                switch(this.direction) {
                case 4: 
                case 6: {
                    // Kind 3 forces the level body frame while winding up.
                    dir = 2;
                    if(!late) {
                        frame = 79;
                    }
                    else {
                        frame = 84;
                    }
                    break;
                }
                case 5: 
                case 7: {
                    dir = 2;
                    if(!late) {
                        frame = 51;
                    }
                    else {
                        frame = 11;
                    }
                    break;
                }
                }

            }
            else {
                switch(this.vertDir) {
                case 1: {
                    frame = 23;
                    break;
                }
                case 0: {
                    frame = 75;
                    break;
                }
                case -1: {
                    frame = 47;
                    break;
                }
                }
            }

            break;
        }
        }

        // Attack states override the body frame. State 2 wobbles by stateTimer the same way hurt
        // does. State 3 shows frame 7 while stateTimer is below 32, which is four counts after
        // onEvent sets 28, and frame 6 after that.
        switch(this.towerState) {
        case 2: {
            int vd = this.stateTimer % 4;
            if(vd == 2) {
                this.vertDir = 0;
            }
            else if(vd == 3) {
                this.vertDir = -1;
            }
            else {
                this.vertDir = vd;
            }

            switch(this.vertDir) {
            case 1: {
                dir = 1;
                break;
            }
            case 0: {
                dir = 2;
                break;
            }
            case -1: {
                dir = 3;
                break;
            }
            }
            break;
        }
        case 3: {
            if(this.stateTimer < 32) {
                dir = 7;
            }
            else {
                dir = 6;
            }
            break;
        }
        }

        headX -= 4;
        headY -= 9;
        // After the swap, level draws frame 3 and moving up draws frame 2; frames 1, 6 and 7 pass
        // through unchanged.
        if (dir == 3) {
            dir = 2;
        } 
        else if (dir == 2) {
            dir = 3;
        }
         
        GameBoard.current.assets.drawFrame(g, dir, bodyX, bodyY, true);
        if(this.towerState == 1) {
            GameBoard.current.assets.drawFrame(g, frame, headX, headY, true);
            // The beam shows only for kind 2 during its late windup.
            if(this.kind == 2 && this.firing && this.fireFrame > 13) {
                GameBoard.current.assets.drawFrame(g, ((short)beamFrame), this.x + deltaX, this.y + deltaY, true);
            }

            // Frames 79 and 51 are kind 3's early windup heads; the extra frame alternates between
            // 20 and 34 with animTick parity.
            if(frame == 79 || frame == 51) {
                GameBoard.current.assets.drawFrame(g, ((short)(this.animTick % 2 == 0 ? 20 : 34)), this.x - 7, this.y - 23, false);
            }
        }
    }

    public void onEvent(byte event) {
        // Only a tower still in state 1 reacts; states 2 and 3 ignore every event.
        if(this.towerState != 2 && this.towerState != 3) {
            // Event 1 counts only while hurt, and a kind 2 tower is hurt for 16 updates after each
            // shot.
            if(event == 1 && !this.hurt) {
                return;
            }
            // Event 4 restarts hurt without scoring or leaving state 1.
            if(event == 4) {
                this.hurt = true;
                this.hurtTimer = 0;
                return;
            }
            if(this.kind == 3 && event == 1) {
                return;
            }
            // 100 points for events 1 and 12, none for 10, and 450 for all others, including 11
            // and the event 3 sent by Missile.explode.
            switch(event) {
            case 1: 
            case 12: {
                GameBoard.current.addScorePopup(100, x, this.y - 20);
                break;
            }
            case 10: {
                break;
            }
            default: {
                GameBoard.current.addScorePopup(450, x, this.y - 20);
            }
            }

            // Event 11 scores every time but only starts hurt when the tower is not already hurt,
            // and it keeps the tower in state 1.
            if(event == 11) {
                if(this.hurt) {
                    return;
                }
                this.hurt = true;
                this.hurtTimer = 0;
                return;
            }

            // Event 2, which fire() sends to the actor a kind 2 shot hits, also spawns a type 9
            // Enemy here.
            if(event == 2) {
                GameBoard.current.addSprite(new Enemy(((byte)9), this.x, this.y, 0, 0));
            }
            // Every knock-out spawns a type 3 Enemy whose row depends on the tower's kind.
            Enemy a = new Enemy(((byte)3), this.x, this.y, 0, 0);
            switch(this.kind) {
            case 4: 
            case 8: {
                a.row = 4;
                break;
            }
            case 3: {
                a.row = 3;
                break;
            }
            case 2: {
                a.row = 5;
                break;
            }
            }

            GameBoard.current.addSprite(a);
            // Event 1 leads to the drift of state 2 with stateTimer unchanged; every other event
            // leads to fleeing in state 3, starting the count at 28.
            if(event == 1) {
                this.towerState = 2;
                return;
            }
            this.towerState = 3;
            this.stateTimer = 28;
        }
    }

    public void fire() {
        switch(this.kind) {
        case 3: {
            // Kind 3 sends event 6 to the hero only if it is within Manhattan distance 30 when the
            // windup ends.
            if(Math.abs(this.x - Actor.hero.x) + Math.abs(this.y - Actor.hero.y) < 30) {
                Actor.hero.onEvent(((byte)6));
            }
            break;
        }
        case 2: {
            int offX = 0;
            int offY = 0;
            int shootX = 0;
            int shootY = 0;
            // Kind 2 shoots along the lane it faces, at the nearest actor findTarget returns.
            Actor targ = this.findTarget();
            switch(this.direction) {
            case 0: {
                offY = -14;
                offX = 5;
                break;
            }
            case 1: {
                offY = -6;
                offX = -9;
                break;
            }
            case 2: {
                offY = -14;
                offX = -16;
                break;
            }
            case 3: {
                offY = -20;
                offX = -2;
                break;
            }
            }

            // With a target, it aims at the target's position and sends it event 2. Without one,
            // it aims at the screen edge it faces: right for 0, down for 1, left for 2, up for 3.
            if(targ != null) {
                shootX = targ.x;
                shootY = targ.y;
                targ.onEvent(((byte)2));
            }
            else {
                switch(this.direction) {
                case 0: {
                    shootX = 128;
                    shootY = this.y + 1;
                    break;
                }
                case 1: {
                    shootX = this.x + 1;
                    shootY = 128;
                    break;
                }
                case 2: {
                    shootX = 0;
                    shootY = this.y + 1;
                    break;
                }
                case 3: {
                    shootX = this.x + 1;
                    shootY = 0;
                    break;
                }
                }
            }

            // Start and end are both shifted by the muzzle offset, so the shot runs parallel to
            // the tower-to-target line; initialY is then moved back by offY.
            Enemy p = new Enemy(((byte)1), this.x + offX, this.y + offY, shootX + offX, shootY + offY);
            p.initialY -= offY;
            GameBoard.current.addSprite(p);
            // Every kind 2 shot starts a 16-update hurt. This plays the wobble, blocks a new event
            // 11 hurt and lets event 1 knock the tower out.
            this.hurt = true;
            this.hurtTimer = 0;
            break;
        }
        case 8: 
        case 4: {
            // The Missile starts 12 px above the tower and aims at the hero's current position. It
            // is not rising and has vertOffset 0, so it comes down on its 20th update.
            Missile m = new Missile(this.x, this.y - 12, 0, Actor.hero.x, Actor.hero.y, false);
            GameBoard.current.sprites.addElement(m);
            break;
        }
        }

        this.justFired = true;
    }

    /**
     * Returns the nearest active actor of kinds 1 to 8, other than this tower, that lies in the
     * lane the tower faces, or null. Distance is measured to the actor's near hitbox edge, and
     * ties keep the one earlier in sprites.
     */
    public Actor findTarget() {
        Vector sprites = GameBoard.current.sprites;
        Actor target = null;
        int dist = 1000;
        for(int i = 0; i < sprites.size(); ++i) {
            Actor x = (Actor)sprites.elementAt(i);
            if(x.active) {
                if(x != this) {
                    switch(x.kind) {
                    case 3: 
                    case 8: 
                    case 4: 
                    case 5:
                    case 1: 
                    case 7: 
                    case 6: 
                    case 2: {
                        boolean eligible = true;
                        // A kind 1 actor is skipped while the hero is falling, and a kind 5 actor
                        // while its Boss is diving.
                        if(x.kind == 1 && Actor.hero.falling) {
                            eligible = false;
                        }

                        if(x.kind == 5 && ((Boss)x).diving) {
                            eligible = false;
                        }

                        if(!eligible) {
                            break;
                        }

                        switch(this.direction) {
                        case 0: {
                            // Facing right: the tower's y must lie strictly between the actor's y
                            // + 2*hitTop and y + hitBottom + 2, with the actor to its right.
                            // Example: a tower at (20, 80) and an actor at (60, 82) with hitLeft
                            // -10, hitTop -5 and hitBottom 0 give a band of 72..84 that holds 80,
                            // and d = 60 - 10 - 20 = 30.
                            if(x.y + x.hitTop * 2 < this.y && x.y + x.hitBottom + 2 > this.y && x.x > this.x) {
                                int d = x.x + x.hitLeft - this.x;
                                // dist starts at 1000, but the first candidate is taken whatever
                                // its distance.
                                if(target == null) {
                                    dist = d;
                                    target = x;
                                }
                                else if(d < dist) {
                                    dist = d;
                                    target = x;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Facing down: the tower's x must lie strictly inside the actor's
                            // hitLeft..hitRight span, with the actor below; distance is measured
                            // to its top edge.
                            if(x.x + x.hitLeft < this.x && x.x + x.hitRight > this.x && x.y > this.y) {
                                int d = x.y + x.hitTop - this.y;
                                if(target == null) {
                                    dist = d;
                                    target = x;
                                }
                                else if(d < dist) {
                                    dist = d;
                                    target = x;
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Mirror of the right-facing test, measured from the actor's right
                            // edge.
                            if(x.y + x.hitTop * 2 < this.y && x.y + x.hitBottom + 2 > this.y && x.x < this.x) {
                                int d = this.x - x.x - x.hitRight;
                                if(target == null) {
                                    dist = d;
                                    target = x;
                                }
                                else if(d < dist) {
                                    dist = d;
                                    target = x;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Mirror of the down-facing test, measured to the actor's bottom edge.
                            if(x.x + x.hitLeft < this.x && x.x + x.hitRight > this.x && x.y < this.y) {
                                int d = this.y - x.y - x.hitBottom;
                                if(target == null) {
                                    dist = d;
                                    target = x;
                                }
                                else if(d < dist) {
                                    dist = d;
                                    target = x;
                                }
                            }
                            break;
                        }
                        }

                        break;
                    }
                    }
                }
            }
        }

        return target;
    }
}

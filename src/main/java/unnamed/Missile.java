/*
 * Moves one falling projectile in one of two modes chosen at construction. In arc mode it steps a
 * ground point from start to target in 10-bit fixed point while height follows a parabola, and it
 * can leave a trail of actors. In rise mode it follows a table of steps, then sweeps right while
 * falling. In both modes update calls explode once height turns positive, which flags the missile,
 * spawns a blast actor and sends event 3 to nearby active actors; rise mode also drops a spike
 * there. paint draws the raised sprite using the same height scale as update.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Missile extends Actor {
    
    /**
     * Step table for rise mode, indexed by riseStep 0 to 9. Each riseDy unit adds 4096 to height,
     * which is one drawn pixel because paint divides rising height by 4096, so the early negative
     * values lift the sprite before it drops.
     */
    private static final int[] riseDx = {-1, -2, -1, 0, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10};
    private static final int[] riseDy = {-1, -2, -1, 0, 0, 1, 2, 3, 4, 5, 5, 5, 5, 5};

    // positions and speeds are fixed point with 10 fractional bits
    public long targetX;
    public long targetY;
    public long startX;
    public long startY;
    public long height;
    public long velocityX;
    public long velocityY;
    public long verticalSpeed;
    public long launchSpeed;

    private boolean rising;
    private int riseStep;
    public SpriteSheet sprite;
    public boolean trailing;
    private int trailTimer;
    public short frameId;

    /**
     * In rise mode height starts vertOffset pixels above ground (negative is up) and x and y are
     * set directly. Arc mode keeps startX/startY as the fixed-point position and takes vertOffset
     * as raw height.
     */
    public Missile(int x, int y, int vertOffset, int targetX, int targetY, boolean rise) {
        this.active = false;
        this.rising = rise;
        if(!rise) {
        this.startX = x * 1024L;
        this.startY = y * 1024L;
        this.targetX = targetX * 1024L;
        this.targetY = targetY * 1024L;
        this.height = vertOffset;
        // 20480 is 20 in the 10-bit format; dividing the start-to-target distance by it gives the
        // per-update ground step.
        this.velocityX = GameMidlet.fixedPointDivide(this.targetX - this.startX, 20480L);
        this.velocityY = GameMidlet.fixedPointDivide(this.targetY - this.startY, 20480L);
        // 5120 and 61440 are 5 and 60 in this format. verticalSpeed starts at minus ten steps of
        // launchSpeed and gains one step per update.
        long flightT = 5120L; 
        long g = 61440L; 
        this.launchSpeed = GameMidlet.fixedPointDivide(g, GameMidlet.fixedPointMultiply(flightT, flightT));
        this.verticalSpeed = -this.launchSpeed * 10L;
        int sprRand = GameMidlet.randomInt(3);
        this.frameId = (short)((sprRand == 0) ? 38: (sprRand == 1) ? 111:109); 
        }
        else { 
            this.height = -vertOffset * 4096L;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Arc example with starting height 0: after n updates height is launchSpeed × (n(n+1)/2 −
     * 10n). That is zero at n = 19 and first positive at n = 20, so the missile explodes on its
     * 20th update.
     */
    public synchronized void update() {
        if(!this.rising) {
        this.verticalSpeed += this.launchSpeed;
        this.height += this.verticalSpeed;
        this.startX += this.velocityX;
        this.startY += this.velocityY;
        this.x = (int)(this.startX / 1024L);
        this.y = (int)(this.startY / 1024L);

        if(this.height > 0L) {
            this.explode();
        }

        // trailTimer is tested before it is incremented, so the first trailing update spawns a
        // trail actor, and so does every fifth one after it.
        if(this.trailing && this.trailTimer++ % 5 == 0) {
            GameBoard.current.sprites.addElement(new Enemy(((byte)8), this.x, this.y + ((int)(this.height / 2048L)), 0, 0));
        }
        }
        else { 
            if(this.riseStep < 10) {
                this.height += Missile.riseDy[this.riseStep] * 4096L;
                this.x += Missile.riseDx[this.riseStep];
                ++this.riseStep;
            }
            else {
                // After the table runs out, each update adds 6 drawn pixels of fall and moves 10
                // px right.
                this.height += 24576L;
                this.x += 10;
            }

            if(this.height > 0L) {
                this.explode();
                Spike s = new Spike();
                s.kind = 9;
                s.setup();
                // Centres the spike on x using the width of frame 17.
                s.x = this.x - GameBoard.current.assets.getFrameWidth(((short)17)) / 2;
                s.y = this.y - 2;
                GameBoard.current.sprites.addElement(s);
            }
        }
    }

    /**
     * Trailing arcs draw frameId lifted by half the height in pixels. Other arcs draw frame 81
     * lifted by a quarter of it, plus frame 27 at the ground point.
     */
    public void paint(Graphics g) {
        if(!this.rising) {
            if(this.trailing) {
                GameBoard.current.assets.drawFrame(g, this.frameId, this.x, this.y + ((int)(this.height / 2048L)), true);
            }
            else {
                GameBoard.current.assets.drawFrame(g, ((short)81), this.x, this.y + ((int)(this.height / 4096L)), true);
                GameBoard.current.assets.drawFrame(g, ((short)27), this.x, this.y, true);
            }
        }
        else {
            this.sprite.drawFrame(g, ((short)3), this.x, this.y + ((int)(this.height / 4096L)), true);
            GameBoard.current.assets.drawFrame(g, ((short)28), this.x - 3, this.y, true);
        }
    }

    /**
     * Sets flagged and adds a type 2 Enemy at the impact point before scanning the sprites.
     */
    private void explode() {
        this.flagged = true;
        GameBoard.current.addSprite(new Enemy(((byte)2), this.x, this.y, 0, 0));
        Vector sprites = GameBoard.current.sprites;
        for(int i = 0; i < sprites.size(); ++i) {
            Actor a = (Actor)sprites.elementAt(i);
            // Sends event 3 to every active actor within 35 pixels, measured in Manhattan
            // distance.
            if(a.active) {
                long radius = 35L;
                if(Math.abs(this.x - a.x) + Math.abs(this.y - a.y) < radius) {
                    a.onEvent(((byte)3));
                }
            }
        }
    }
}

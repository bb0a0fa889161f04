package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player's helicopter. Position and heading are fixed point (heading in degrees x1024, 0 is
 * east, 90 south). Left/right turn it, up/down fly forward/back, fire drops a bomb that lands
 * ropeLength ahead. In demo mode (the title menu) GameCanvas2 moves him and only paint is used.
 */
public final class Cursor {
    /** The reach of his bombs, fixed pixels. */
    public static int ropeLength = MathTables.toFixed(40);
    public int health;
    public int shells;
    public int posX, posY, centerX, centerY;
    public int heading;
    public boolean demoMode;
    public int frame;

    private static final int HALF = 7;   // half the side of his collision box, pixels
    // per frame, set by setScale: turn (fixed degrees), forward/back (fixed pixels), bomb reload
    private static int turnStep, forwardStep, backStep, reloadFrames = 15;
    private int reload;

    /** Made with -1s: not alive until spawn. */
    public Cursor(int kind, int x, int y){
        health = -1;
    }

    public static void setScale(int s){
        // At 30 fps this gives 6 degrees of turn, 2 px forward and 1 px back a frame, and a bomb
        // every 15 frames.
        int fps = Math.max(1, MathTables.fromFixed(s));
        turnStep = MathTables.toFixed(180) / fps;
        forwardStep = MathTables.toFixed(60) / fps;
        backStep = MathTables.toFixed(30) / fps;
        reloadFrames = Math.max(1, fps / 2);
    }

    /** Full health and shells, at pixels x, y, facing up the screen. */
    public void spawn(int kind, int x, int y){
        health = 100;
        shells = 3;
        setPosition(x, y);
        heading = MathTables.toFixed(270);
        demoMode = false;
        reload = 0;
    }

    public void setPosition(int x, int y){
        posX = MathTables.toFixed(x);
        posY = MathTables.toFixed(y);
    }

    public int getX(){return MathTables.fromFixed(posX);}
    public int getY(){return MathTables.fromFixed(posY);}

    private int degrees(){
        // Rounding can give 360, which % turns into 0.
        return MathTables.fromFixedRounded(heading) % 360;
    }

    public void update(int frame, GameCanvas2 game){
        this.frame = frame;
        if(game.leftHeld) heading = Geometry.wrapDegrees(heading - turnStep);
        if(game.rightHeld) heading = Geometry.wrapDegrees(heading + turnStep);
        int speed = game.upHeld ? forwardStep : game.downHeld ? -backStep : 0;
        if(speed != 0){
            // Positions stay fixed point, so slow speeds still add up across frames.
            int nx = posX + MathTables.fromFixed(AngleTables.cosineFromRaw(heading) * speed);
            int ny = posY + MathTables.fromFixed(SinkTable.getScaledValue(heading) * speed);
            // try the whole move, else slide along one axis
            if(free(game, nx, ny)){
                posX = nx;
                posY = ny;
            } else if(free(game, nx, posY)) posX = nx;
            else if(free(game, posX, ny)) posY = ny;
        }
        if(reload > 0) reload--;
        // && binds before ||: a fresh press fires at once even while reloading; holding fire waits
        // out the reload.
        if(game.firePressed || game.fireHeld && reload == 0){
            game.addEffect(false, 1, getX(), getY(), degrees(), MathTables.fromFixed(ropeLength));
            reload = reloadFrames;
        }
    }

    /**
     * The box is 15 x 15 px, HALF on each side of his centre pixel.
     */
    private boolean free(GameCanvas2 game, int fx, int fy){
        int x = MathTables.fromFixed(fx);
        int y = MathTables.fromFixed(fy);
        return !game.isBlocked(x - HALF, y - HALF, x + HALF, y + HALF);
    }

    public boolean hits(Effect e){
        return e.touches(getX(), getY());
    }

    public void takeHit(Effect e){
        // Health may go below zero; Cell treats health <= 0 as a dead player.
        health -= e.damage;
    }

    /** The helicopter, and in play the aim ring where his bombs land. */
    public void paint(Graphics g){
        int x = getX();
        int y = getY();
        int deg = degrees();
        if(!demoMode){
            // The ring sits where a bomb fired now would land, ropeLength ahead unless a wall
            // stops it.
            int r = MathTables.fromFixed(ropeLength);
            SpriteRenderer.drawBlast(g, x + MathTables.fromFixed(AngleTables.cosine(deg) * r), y + MathTables.fromFixed(SinkTable.getValue(deg) * r), 6, 0xff0000);
        }
        SpriteRenderer.drawHelicopter(g, deg, x, y, -1, true);
    }
}

package attackchopper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: makes the game canvas on the first start, and pauses and resumes the game with the
 * application manager.
 */
public final class Startup extends MIDlet {
    public static Startup instance;
    public GameCanvas canvas = null;
    
    public Startup(){
        instance = this;
    }
    
    public void startApp(){
        // The manager calls startApp again after each pause, so the canvas is made once and later
        // starts only resume the game.
        if(canvas == null){
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }else resumeGame();
    }
    
    public void pauseApp(){
        // A pause may come before the canvas or its game exists.
        if(canvas != null && canvas.game != null) canvas.game.pause();
    }
    
    public void resumeGame(){
        if(canvas.game != null) canvas.game.resume();
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    public void exitGame(){
        destroyApp(true);
        notifyDestroyed();
    }
    
    public void destroyApp(boolean unconditional){
    }
}

/*
 * Runs the game loop for a GameCanvas2 on its own thread, paints the game and passes key and
 * command events to it. The constructor makes an off-screen image, builds the game and starts the
 * thread. run() then updates and repaints once a frame, and sleeps for what is left of the frame
 * less a measured sleep overshoot. Frame starts go into a 24-slot ring that computeLoad() reads.
 * Without double buffering, the game paints into the off-screen image during the update, and
 * paint() only copies that image.
 */
package unnamed;

import attackchopper.Startup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public int tick = 0;
    
    public GameCanvas2 game;
    public Startup midlet;
    /**
     * Set only when the constructor fails; the loop then paints it once in black on white and
     * stops.
     */
    public static String errorMessage = null;
    
    public boolean drawToBuffer = false; // set to true if doublebuffering isnt available
    public boolean doubleBuffered = false; // flipped if the canvas answers yes
    
    public long startTime; //in milis
    public long frameCount;
    public long frameStart;
    
    public Graphics bufferGraphics;
    public Image bufferImage;
    
    /**
     * For the first 35 sleeps, how much longer each took than asked is summed in totalOvershoot;
     * on the 36th the mean goes into averageOvershoot and is taken off every later sleep.
     */
    public long sleepOvershoot = 0;
    public long totalOvershoot = 0;
    public long averageOvershoot = 0;
    public long sleepSamples = 0;
    public long loopStart = 0;
    public long frameElapsed = 0;
    public long sleepTime = 0;
    public boolean throttle = true; // false = no sleep delay
    
    /**
     * Ring of the last 24 frame start times as int millis; historyIndex is the next slot to write.
     */
    private int historyIndex = 0;
    private int[] history = new int[24];
    public boolean historyFull = false;
    /**
     * Lets paint() skip drawing while the loop thread updates the game and fills the buffer;
     * volatile so the painting thread sees the write.
     */
    public static volatile boolean updating;

    /**
     * doubleBuffered must be set before this call, as createBuffer() does.
     */
    private void setDrawToBuffer(boolean r){
        drawToBuffer = r;
        if(!doubleBuffered) drawToBuffer = true; // without double buffering always draw to the buffer
    }
    
    /**
     * On failure the exception is only printed, drawToBuffer stays false and paint() draws the
     * game straight to the screen.
     */
    private void createBuffer(){
        try{
            bufferImage = Image.createImage(getWidth(),getHeight());
            bufferGraphics = bufferImage.getGraphics();
            doubleBuffered = isDoubleBuffered();
            setDrawToBuffer(!doubleBuffered);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private void startGameLoop(){
        sleepOvershoot = 0;
        totalOvershoot = 0;
        averageOvershoot = 0;
        sleepSamples = 0;
        loopStart = 0;
        frameElapsed = 0;
        sleepTime = 0;
        startTime = System.currentTimeMillis();
        frameCount = 0L;
        resetTiming();
        Thread t = new Thread(this);
        t.start();
    }
    
    public final void resumeGame(){
        midlet.resumeGame();
    }
    
    public final void exitGame(){
        midlet.exitGame();
    }
    
    public final void resetTiming(){// reset for all timing
        startTime = System.currentTimeMillis();
        frameCount = 0;
        sleepOvershoot = 0;
        totalOvershoot = 0;
        averageOvershoot = 0;
        sleepSamples = 0;
        // currentHistory() returns this reset time until the ring fills, so computeLoad() measures
        // from the reset.
        for(int i=0;i<history.length;i++) history[i] = (int)startTime;
        historyIndex = 0;
        historyFull = false;
    }
    
    public final void run(){ // main loop
        resetTiming(); 
        if(errorMessage != null){
            repaint();
            serviceRepaints();
            return;
        }
        while(true){ // loop
            loopStart = System.currentTimeMillis();
            frameStart = loopStart;
            recordHistory((int)frameStart);
            updateGame();
            frameElapsed = System.currentTimeMillis() - loopStart;
            frameCount++;
            // Example: a 50 ms frame, 12 ms of work and an averageOvershoot of 3 give a 35 ms
            // sleep; zero or less means the frame overran and the next one starts at once.
            sleepTime = (GameCanvas2.getFrameMillis() - frameElapsed) - averageOvershoot;
            if(!throttle) sleepTime = 0;
            if(sleepTime > 0){
                loopStart = System.currentTimeMillis();
                try{
                    Thread.sleep(sleepTime);
                }catch (Exception e){}
                frameElapsed = System.currentTimeMillis() - loopStart;
                sleepSamples++;
                if(sleepSamples <= 35){
                    sleepOvershoot = frameElapsed - sleepTime;
                    totalOvershoot += sleepOvershoot;
                }else if(sleepSamples == 36) averageOvershoot = (totalOvershoot + 1) / (sleepSamples - 1);
            }
        }
    }
    
    private void recordHistory(int time){
        history[historyIndex] = time;
        if(historyIndex == history.length - 1) historyFull = true;
        historyIndex++;
        if(historyIndex >= history.length) historyIndex = 0;
    }
    
    private int previousHistory(){
        int index = historyIndex-1;
        if(index < 0) index = history.length - 1;
        return history[index];
    }
    
    /**
     * Once the ring is full this slot holds the oldest entry.
     */
    private int currentHistory(){
        return history[historyIndex];
    }
    
    /**
     * Counts the gaps between starts: a full ring of 24 gives 23; before that, historyIndex
     * entries plus the reset time give historyIndex gaps.
     */
    private int historyLength(){
        if(historyFull) return history.length - 1;
        else return historyIndex;
    }
    
    /**
     * @return rate computed from the recorded frame start times
     */
    public final int computeLoad(){
        // Newest minus oldest start in ms; int subtraction stays correct after the millis were cut
        // to int, and the +1 keeps the span at least 1.
        int span = (previousHistory() - currentHistory()) + 1;
        int gaps = historyLength();
        int scaledSpan = MathTables.toFixed(span)/1000;
        // Gaps over the span in seconds give a per-second rate, in the scale set by the MathTables
        // calls.
        return MathTables.toFixedScaled(gaps) / scaledSpan;
    }

    private void updateGame(){
        if(!game.paused){
            tick++;
            updating = true;
            game.update(tick);
            if(drawToBuffer) game.paint(bufferGraphics);
            // Cleared before repaint() so the paint forced by serviceRepaints() is not skipped;
            // serviceRepaints() waits for that paint, so run() counts drawing in the frame time.
            updating = false;
            repaint();
            serviceRepaints();
        }
    }

    public final void paint(Graphics g) {
        if(errorMessage != null){
            g.setColor(0xffffff);
            g.fillRect(0,0,getWidth(),getHeight());
            g.setColor(0);
            g.drawString(errorMessage,0,0,20);
            return;
        }
        if(updating) return;
        if(drawToBuffer) g.drawImage(bufferImage,0,0,20);
        else game.paint(g);
    }

    public final void keyPressed(int keycode){
        // Keys that map to none of the listed game actions are ignored; keyReleased clears the
        // same flags.
        switch(getGameAction(keycode)){
            case Canvas.UP:
                game.setUpHeld(true);
            break;
            case Canvas.LEFT:
                game.setLeftHeld(true);
            break;
            case Canvas.RIGHT:
                game.setRightHeld(true);
            break;
            case Canvas.DOWN:
                game.setDownHeld(true);
            break;
            case Canvas.FIRE:
                game.setFireHeld(true);
            break;
        }
    }
    
    public final void keyReleased(int keycode){
        switch(getGameAction(keycode)){
            case Canvas.UP:
                game.setUpHeld(false);
            break;
            case Canvas.LEFT:
                game.setLeftHeld(false);
            break;
            case Canvas.RIGHT:
                game.setRightHeld(false);
            break;
            case Canvas.DOWN:
                game.setDownHeld(false);
            break;
            case Canvas.FIRE:
                game.setFireHeld(false);
            break;
        }
    }

    public GameCanvas(Startup midlet){
        System.gc();
        this.midlet = midlet;
        try{
            createBuffer();
            startTime = 0;
            frameCount = 0;
            frameStart = 0;
            game = new GameCanvas2(this);
            setCommandListener(this);
        }catch(Exception e){
            errorMessage = "Constructing game error : "+e.toString();
        }
        // Outside the try so the thread starts even after a failure and shows errorMessage.
        startGameLoop();
    }

    public final void commandAction(Command c, Displayable d) {
        game.onCommand(c);
    }

}

/*
 * Runs a MIDP game's screens as a frame-driven state machine. update(frame) first applies any
 * state requested by setState in the previous frame, then calls the step method for the current
 * state. paint(g) draws that same state, into a transition buffer while the Menu transition is
 * active. Key and softkey input arrive through the setXxxHeld methods and onCommand as one-shot
 * pressed flags, which the step methods read and clearInput wipes at the end of every update.
 * During play the canvas drives the visible tiles, the player, two lists of pooled Effect ids, a
 * list of pooled GameObject ids and a queue of delayed blasts, each list kept compact by
 * swap-removal while iterated backwards. All text comes from one resource string that stringChars
 * slices into a shared static buffer, and applyScale derives the static frame timing values that
 * the step and paint code reuse.
 */
package unnamed;

import attackchopper.Startup;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen size, the string table, scale-derived timings, the player Cursor and the option settings
 * are static, so every instance and the static paint helpers share them. Effects and objects are
 * held here only as integer ids into the Effect and GameObject pools.
 */
public final class GameCanvas2
{

    /**
     * Sets every field to its start value, builds the softkey commands and id buffers, then
     * creates the Menu used for screen transitions and the Level. State starts at 0, so the first
     * update runs stepLoading. A MissionTimes.load failure falls back to resetStore, and failures
     * of resetStore or transition.prepare are caught and ignored, so neither stops construction.
     */
    public GameCanvas2(GameCanvas gamecanvas) throws Exception
    {
        // First level index of each section. With four entries the sections cover levels 0-10, 11,
        // 12, and 13 up to Level.levelCount()-1; the last section's end comes from the level
        // count, not from this array.
        sectionStarts = new int[] {
            0, 11, 12, 13
        };
        // Unlock rule for the section after each entry, read by lastSectionUnlocked at index
        // section-1. A positive limit also caps the summed times of the previous section:
        // unlocking section 1 needs times for levels 0 and 10 and a total over 0-10 of at most 10,
        // and section 2 needs level 11 timed at no more than 84000. The -1 entry requires levels
        // 0-12 to be marked.
        levelLimits = new int[] {
            10, 84000, -1
        };
        // Filled from the level on each play frame by map.copyCounters. counters[1] reaching zero
        // ends a level, and finishLevel treats all four at zero as a perfect run.
        counters = new int[4];
        // previousState is where a setState(-1) returns; pendingState and stateChanged carry a
        // request until the next update applies it.
        previousState = 0;
        pendingState = -1;
        startScaleApplied = false;
        finishScaleApplied = false;
        loaded = false;
        loadProgress = 0;
        // Frames the splash waits before moving on, unless fire is pressed.
        splashTimer = 15;
        sectionIndex = 0;
        scrollY = 0;
        // scrollY and scrollMax are the help-screen scroll position and its limit, in fixed point.
        // showHelp resets scrollMax to 0 and paintHelp raises it to fit the text.
        scrollMax = 1000;
        // Scratch output for map.collectTiles in applyEffect, collectCells and isBlocked; each
        // query overwrites it.
        queryTiles = new Tile[16];
        // Shared scratch for cell ids: tile.cellsInRect, collectCells for the blast queue, and
        // tile.getCells in stepPlay and paintMapView all write into it, so its contents hold only
        // until the next such call.
        cellIds = new int[9];
        // Per-tile output of cellsInRadius inside collectCells, copied from here into the caller's
        // array.
        nearbyCells = new int[12];
        // Both take counters[1] as it stood before map.copyCounters refreshes it, so stepPlay can
        // see the frame in which it drops to zero.
        lastRemaining = 0;
        remainingBefore = 0;
        levelCleared = false;
        // Hostile cells on the visible tiles, rebuilt on every play frame and read by paintWorld
        // to draw edge markers; hudCount is its fill level.
        hudCells = new int[81];
        // Frames left until the artillery strike lands. -1 means none is pending, and
        // fireArtillery starts a strike only from a negative value.
        shotTimer = -1L;
        shotX = -1;
        shotY = -1;
        mapOffsetX = 0;
        mapOffsetY = 0;
        // Index into helpStrings chosen by showHelp; it is -1 when the last lookup found no help.
        helpIndex = -1;
        animTick = 0;
        selectedLine = 0;
        lastSection = 0;
        detailScroll = 0;
        scrollLimit = 1000;
        paused = false;
        resultsAnim = 0;
        // resultsAnim and resultsOpen drive the opening and closing box of the results and summary
        // screens; see stepResults.
        resultsOpen = true;
        listScroll = 0;
        // Tiles within 420 pixels of the player, filled by stepMap for paintMapView; visibleCount
        // stays -1 until the first map frame.
        mapTiles = new Tile[81];
        visibleCount = -1;
        firePressed = false;
        mapPressed = false;
        backPressed = false;
        artPressed = false;
        abortPressed = false;
        nextPressed = false;
        retryPressed = false;
        quitPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        erasePressed = false;
        // Stored in static fields, so the static paint helpers and any other instance see the size
        // of the last canvas built.
        screenWidth = gamecanvas.getWidth();
        screenHeight = gamecanvas.getHeight();
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        runtime.freeMemory();
        queueCount = 0;
        // queueSize comes from the static initializer (32), which has run before any constructor.
        queueDelay = new int[queueSize];
        queueBlastRadius = new int[queueSize];
        queueX = new int[queueSize];
        queueY = new int[queueSize];
        StringBuffer stringbuffer = new StringBuffer();
        // Fills the table of two-character digit strings used for every number drawn on screen. i
        // = 7 buffers "07", i = 42 buffers "42", and the first two chars are copied into row i.
        for(int i = 0; i < two_digit_strings.length; i++)
        {
            stringbuffer.setLength(0);
            if(i < 10)
                stringbuffer.append(0);
            stringbuffer.append(i);
            stringbuffer.getChars(0, 2, two_digit_strings[i], 0);
        }

        runtime.gc();
        runtime.freeMemory();
        runtime.freeMemory();
        // The softkey commands are created once. setMenuCommands swaps them on the host by
        // identity, and onCommand maps them back to pressed flags by the same identity.
        cmdMap = new Command("Map", Command.BACK, 2);
        artCommands = new Command[4];
        artCommands[0] = new Command("Art0", Command.OK, 1);
        artCommands[1] = new Command("Art1", Command.OK, 1);
        artCommands[2] = new Command("Art2", Command.OK, 1);
        artCommands[3] = new Command("Art+", Command.OK, 1);
        // There is no artillery command until fireArtillery or stepShot picks one of artCommands
        // by the number of shells left.
        cmdArt = null;
        cmdOptions = new Command("Options", Command.BACK, 2);
        cmdBack = new Command("Back", Command.BACK, 2);
        cmdSpeed = new Command("Spd", Command.OK, 1);
        cmdAbort = new Command("Abort", Command.OK, 1);
        cmdNext = new Command("Next..", Command.BACK, 2);
        cmdRetry = new Command("Retry", Command.BACK, 2);
        cmdQuit = new Command("Quit", Command.BACK, 1);
        cmdErase = new Command("Erase", Command.OK, 1);
        runtime.gc();
        runtime.freeMemory();
        runtime.freeMemory();
        // With both null, the first setMenuCommands call always adds its commands.
        leftCommand = null;
        rightCommand = null;
        stateChanged = false;
        // This replaces the -1 set above, so state, pendingState and previousState all start at 0,
        // the loading state.
        pendingState = 0;
        state = 0;
        host = gamecanvas;
        viewX = 0;
        viewY = 0;
        frameCounter = 0;
        viewTiles = new Tile[81];
        viewTileCount = 0;
        // Effect pool ids drawn in front of the player (70 slots) or behind it (30 slots);
        // frontCount and backCount say how many are live.
        frontEffects = new int[70];
        backEffects = new int[30];
        backCount = 0;
        frontCount = 0;
        // GameObject pool ids. addObject keeps one slot spare, so at most 149 are live.
        objectIds = new int[150];
        objectCount = 0;
        runtime.gc();
        runtime.freeMemory();
        runtime.freeMemory();
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        fireHeld = false;
        // player is static, so it outlives this canvas. The -1 arguments give a placeholder that
        // loadLevel later spawns or moves.
        player = new Cursor(-1, -1, -1);
        runtime.gc();
        runtime.freeMemory();
        runtime.freeMemory();
        // The Menu object acts as the screen transition: step and paint code start it, poll
        // isActive and draw through its buffers.
        transition = new Menu(screenWidth, screenHeight, gamecanvas, this);
        runtime.gc();
        runtime.freeMemory();
        runtime.freeMemory();
        // The Level instance starts empty; stepLoading fills its grid and loadLevel starts
        // missions on it.
        map = new Level();
        levelIndex = 0;
        runtime.gc();
        runtime.freeMemory();
        runtime.freeMemory();
        // Saved times drive level unlocking and the time displays. If they cannot be read, the
        // store is reset instead, and a failure of that is ignored.
        try
        {
            MissionTimes.load();
        }
        catch(Exception exception)
        {
            try
            {
                MissionTimes.resetStore();
            }
            catch(Exception ignored) { }
        }
        runtime.gc();
        runtime.freeMemory();
        runtime.freeMemory();
        // A failed prepare is ignored here.
        try
        {
            transition.prepare();
        }
        catch(Exception ignored) { }
        runtime.gc();
        runtime.freeMemory();
        runtime.freeMemory();
    }

    /**
     * Reads the string table resource: an int count, then one UTF string whose entries are
     * separated by '^'. stringStarts and stringEnds hold each entry's [start, end) range in
     * allStrings, so stringChars can copy an entry without allocating. Example: "^ab^c" gives
     * entry 0 as 1..3 ("ab") and entry 1 as 4..5 ("c"). Any failure is printed; if it happens
     * before allStrings is set, stepLoading calls this again on the next frame.
     */
    private static void loadStrings()
    {
        String s = "/allstrings.dat";
        try
        {
            Runtime runtime = Runtime.getRuntime();
            // The leading '/' makes the name absolute within the application's resources.
            InputStream inputstream = Startup.instance.getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int count = datainputstream.readInt();
            System.out.println(new StringBuffer("numStrings=").append(count).toString());
            stringStarts = new int[count];
            stringEnds = new int[count];
            allStrings = datainputstream.readUTF();
            // strings are separated by '^'
            stringStarts[0] = 1;
            // next counts the entries that have a start so far; it must not exceed count, or the
            // array store throws and the catch below ends the parse.
            int next = 1;
            for(int i = 1; i < allStrings.length(); i++)
                if(allStrings.charAt(i) == '^')
                {
                    stringStarts[next] = i + 1;
                    stringEnds[next - 1] = i;
                    next++;
                }

            // The final entry runs to the end of the string, since no '^' follows it.
            stringEnds[next - 1] = allStrings.length();
            datainputstream.close();
            runtime.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns the position of the tile number in helpTiles, or -1.
     */
    private int findHelpIndex(int x, int y)
    {
        // The lookup keys on the map tile under the point, not on the cell itself.
        int tile = map.tileNumber(x, y);
        for(int i = 0; i < helpTiles.length; i++)
            if(helpTiles[i] == tile)
                return i;

        return -1;
    }

    public static int getFrameMillis()
    {
        return frameMillis;
    }

    public static int getScaleUnit()
    {
        return scaleUnit;
    }

    /**
     * Clamps the requested fixed-point scale to [minScale, maxScale] and derives the timing values
     * used by the step and paint code and by the other classes. Worked through with toFixed(9)
     * from stepLoading: scaleUnit 9, transitionSteps 9 capped to 8, eighthSecond 9/8 = 1,
     * ringDelay 1, pulseHalf 9, pulseShade 255/9 = 28, pulsePeriod 18. Because minScale is 7
     * units, scaleUnit stays at least 7, so the divisions here and in stepResults never see zero.
     */
    private static void applyScale(int newScale)
    {
        if(newScale < minScale)
            newScale = minScale;
        if(newScale > maxScale)
            newScale = maxScale;
        scale = newScale;
        scaleUnit = MathTables.fromFixed(scale);
        // Milliseconds per frame. For example, if the scale rounds to 30 (30720 fixed), this is
        // 1000000 / 30720 = 32.
        frameMillis = 1000000 / MathTables.round(scale);
        // scaleFactor is one fixed unit, so this is scaleUnit itself before the cap of 8 steps.
        transitionSteps = MathTables.fromFixed(scaleFactor * scaleUnit);
        if(transitionSteps > 8)
            transitionSteps = 8;
        // frameMillis is about 1000 / scaleUnit, so scaleUnit works as frames per second. Dividing
        // the speed by it makes help scroll about 96 pixels per second in fixed point at any
        // scale.
        helpScrollStep = helpScrollSpeed / scaleUnit;
        // The clamped value, not the request, is passed on to Cursor, Effect and Cell.
        Cursor.setScale(newScale);
        Effect.setScale(newScale);
        Cell.setScale(newScale);
        // An eighth of scaleUnit frames, at least 1. ringDelay is the same value capped at 5,
        // giving the per-ring delay step in stepShot.
        eighthSecond = scaleUnit / 8;
        eighthSecond = Math.max(1, eighthSecond);
        ringDelay = eighthSecond;
        ringDelay = Math.min(5, ringDelay);
        // (scaleUnit*2)/2 equals scaleUnit. pulseShade divides by it, so scaleUnit must stay at
        // least 1.
        pulseHalf = (scaleUnit * 2) / 2;
        // At full scale pulseHalf is 30, so pulseShade is 8 and one pulse lasts 60 frames.
        pulseShade = 255 / pulseHalf;
        pulsePeriod = pulseHalf * 2;
    }

    /**
     * Reads one signed byte as the count of help entries, then that many UTF strings; helpStrings
     * is indexed by the position found in helpTiles. Errors are printed and leave helpStrings
     * filled as far as the read got.
     */
    private void loadHelpStrings()
    {
        String s = "/helpstrings.dat";
        try
        {
            Runtime runtime = Runtime.getRuntime();
            InputStream inputstream = Startup.instance.getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            byte count = datainputstream.readByte();
            helpStrings = new String[count];
            for(int i = 0; i < count; i++)
                helpStrings[i] = datainputstream.readUTF();

            datainputstream.close();
            runtime.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Only records the request. update applies it at the start of the next frame, so the rest of
     * the current step still runs in the old state, and of several calls in one frame the last one
     * wins. -1 means go back to the state before the current one.
     */
    private void setState(int newState)
    {
        pendingState = newState;
        stateChanged = true;
    }

    /**
     * Releases every effect and object through init or initialize with -1 before zeroing the
     * counts, which on their own only forget the ids. Then it starts the mission, sets the ground
     * colour and centres the view on the start tile; 84 is the tile size used by paintMapView, so
     * +42 is the tile centre. A dead player (health at most 0) is respawned there, while a live
     * one is only moved and keeps its state. Callers set health to -1 first to force a fresh
     * spawn. Exceptions are printed and can leave a partly loaded level.
     */
    private void loadLevel(int level, int frame)
    {
        try
        {
            for(int i = 0; i < frontCount; i++)
                Effect.get(frontEffects[i]).init(-1, -1, -1, 0, 0);

            for(int i = 0; i < backCount; i++)
                Effect.get(backEffects[i]).init(-1, -1, -1, 0, 0);

            for(int i = 0; i < objectCount; i++)
                GameObject.getObject(objectIds[i]).initialize(-1, -1, -1);

            objectCount = 0;
            frontCount = 0;
            backCount = 0;
            Effect.resetAll();
            map.startMission(level, frame);
            SpriteRenderer.setGroundColor(map.backgroundColor);
            SpriteRenderer.reset();
            startTile = map.startTile();
            setView(startTile.x + 42, startTile.y + 42);
            if(player.health <= 0)
            {
                player.spawn(0, startTile.x + 42, startTile.y + 42);
                return;
            }
            player.setPosition(startTile.x + 42, startTile.y + 42);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Runs one loading stage per call, so the loading screen repaints with loadProgress between
     * stages. The stage is the first one whose readiness check still fails, so the order of the
     * checks is the load order. Once loaded is set, the next call switches to state 2 at scale 9.
     */
    private void stepLoading()
    {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        // freeBefore is read right after a gc, so the sprite stage can record how much memory one
        // sprite took.
        long freeBefore = runtime.freeMemory();
        if(loaded)
        {
            setState(2);
            // Timing and the host's throttle flag are reset before the scale drops to 9 units.
            host.resetTiming();
            host.throttle = false;
            applyScale(MathTables.toFixed(9));
        } else
        {
            try
            {
                // The string table comes first, since paintLoading needs it before it can draw any
                // text.
                if(allStrings == null)
                {
                    runtime.freeMemory();
                    loadStrings();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 5;
                    // spriteMemory is cleared before the sprite stage records into it.
                    for(int i = 0; i < spriteMemory.length; i++)
                        spriteMemory[i] = 0L;

                } else
                if(!SinkTable.isLoaded())
                {
                    SinkTable.load();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 15;
                } else
                if(!AngleTables.isLoaded())
                {
                    AngleTables.load();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 20;
                } else
                if(!TankTable.isLoaded())
                {
                    TankTable.load();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 35;
                } else
                if(SpriteRenderer.pendingCount() > 0)
                {
                    SpriteRenderer.loadNext();
                    runtime.gc();
                    // The delta is stored at pendingCount()+1 after the load; with 9 still pending
                    // it lands in slot 10, and progress then reads 35 + (10-9)*2 = 37.
                    spriteMemory[SpriteRenderer.pendingCount() + 1] = freeBefore - runtime.freeMemory();
                    loadProgress = 35 + (10 - SpriteRenderer.pendingCount()) * 2;
                } else
                if(!GameObject.isPoolReady())
                {
                    GameObject.initPool();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 60;
                } else
                if(!Cell.isLoaded())
                {
                    Cell.load();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 65;
                } else
                if(!Effect.isLoaded())
                {
                    Effect.load();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 70;
                } else
                if(!Level.isDataLoaded())
                {
                    Level.loadLevelData();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 80;
                } else
                if(!Level.isGridReady())
                {
                    map.initGrid();
                    runtime.gc();
                    runtime.freeMemory();
                    loadProgress = 90;
                } else
                {
                    loadHelpStrings();
                    runtime.gc();
                    runtime.freeMemory();
                    loaded = true;
                    loadProgress = 100;
                }
            }
            catch(Exception exception)
            {
                // A failed stage still sets loaded, so the next call leaves the loading state
                // instead of retrying the stage.
                loaded = true;
                exception.printStackTrace();
            }
        }
        runtime.gc();
    }

    /**
     * Counts splashTimer down by one per frame, and fire skips the wait. Both paths end in state 2
     * with a white transition.
     */
    private void stepSplash()
    {
        if(!firePressed && splashTimer > 0)
        {
            splashTimer--;
            return;
        }
        setState(2);
        transition.start(0, transitionSteps, false, false, 3, 0xffffff);
    }

    /**
     * State 14, the erase confirmation reached from level select. Erase clears all saved times and
     * goes back (-1) to the previous state with the list scrolled to the top; Back returns without
     * clearing. On any other frame it returns early and leaves the softkeys alone.
     */
    private void stepErase()
    {
        if(erasePressed)
        {
            try
            {
                MissionTimes.clearTimes();
            }
            catch(Exception exception) { }
            transition.start(9, transitionSteps, false, false, 3, 0xffffff);
            setState(-1);
            listScroll = 0;
        } else
        {
            if(!backPressed)
                return;
            setState(-1);
        }
        setMenuCommands(cmdBack, cmdErase);
    }

    /**
     * State 13. Does nothing while the opening transition runs. Held down or up moves scrollY by
     * helpScrollStep, clamped to [0, scrollMax], and down wins when both are held. Fire or Back
     * goes to play (state 5) directly rather than to the previous state, and restores the play
     * softkeys.
     */
    private void stepHelp()
    {
        if(transition.isActive())
            return;
        if(downHeld)
            scrollY += helpScrollStep;
        else
        if(upHeld)
            scrollY -= helpScrollStep;
        if(scrollY < 0)
            scrollY = 0;
        else
        if(scrollY > scrollMax)
            scrollY = scrollMax;
        if(firePressed || backPressed)
        {
            setState(5);
            setMenuCommands(cmdMap, cmdArt);
            transition.start(9, transitionSteps, false, false, 3, 0);
        }
    }

    /**
     * State 2. Loads level 0 as a backdrop for the title menu, moves the player to the centre of
     * tile (4, 4) and enters the menu (state 3) with only Quit. health -1 makes loadLevel spawn a
     * new player.
     */
    private void stepStart(int frame)
    {
        player.health = -1;
        loadLevel(0, frame);
        Tile tile = map.tileAt(4, 4);
        player.setPosition(tile.x + 42, tile.y + 42);
        setState(3);
        setMenuCommands(cmdQuit, null);
        Runtime runtime = Runtime.getRuntime();
        runtime.freeMemory();
        runtime.gc();
        runtime.freeMemory();
    }

    /**
     * State 3. Animates the demo scene behind the menu and handles menu input. Fire acts on the
     * selection (0 start, 1 exit, 2 options, matching menuItems); otherwise up, down or Quit is
     * taken, one per frame, in that priority. The selection is clamped both before and after
     * input, so it stays within menuItems.
     */
    private void stepMenu(int frame)
    {
        // the player circles around a tile behind the title menu
        Tile tile = map.tileAt(3, 3);
        setView(tile.x + 42, tile.y + 42);
        player.centerX = MathTables.toFixed(tile.x + 42);
        player.centerY = MathTables.toFixed(tile.y + 42);
        // Steps 4 degrees a frame, a full circle every 90 frames: frame 95 gives 95 % 90 * 4 = 20.
        int angle = frame % 90 * 4;
        // On a 176-pixel-wide screen the orbit radius is 82 pixels.
        int radius = screenWidth / 2 - 6;
        // cosine and getValue return fixed-point values, so the pixel radius times them is a
        // fixed-point offset, added to the fixed-point centre below.
        int dx = radius * AngleTables.cosine(angle);
        int dy = radius * SinkTable.getValue(angle);
        player.posX = MathTables.toFixed(tile.x + 42) + dx;
        player.posY = MathTables.toFixed(tile.y + 42) + dy;
        // The heading points from the player back at the centre, so the orbiter faces the tile it
        // circles.
        player.heading = Geometry.bearing(player.centerX - player.posX, player.centerY - player.posY);
        player.demoMode = true;
        player.frame = frame;
        // Only tiles on screen are updated, and front effects and objects are aged so they expire
        // in the demo too.
        viewTileCount = map.collectTiles(viewTiles, viewX, viewY, viewX + screenWidth, viewY + screenHeight);
        for(int i = 0; i < viewTileCount; i++)
            viewTiles[i].update(frame, this);

        for(int i = frontCount - 1; i >= 0; i--)
        {
            Effect effect = Effect.get(frontEffects[i]);
            effect.update(frame, this);
            if(effect.state == -1)
                removeFrontEffect(i);
        }

        for(int i = objectCount - 1; i >= 0; i--)
        {
            GameObject gameobject = GameObject.getObject(objectIds[i]);
            gameobject.tickAnimation(frame);
            if(gameobject.animCounter > gameobject.lifetime)
                removeObject(i);
        }

        if(menuSelection < 0)
            menuSelection = 0;
        else
        if(menuSelection >= menuItems.length)
            menuSelection = menuItems.length - 1;
        if(firePressed)
            switch(menuSelection)
            {
            case 0:
                host.throttle = true;
                // The scale is set once, the first time Start is chosen, from host.computeLoad()
                // plus one fixed unit (1024).
                if(!startScaleApplied)
                {
                    applyScale(host.computeLoad() + 1024);
                    startScaleApplied = true;
                }
                transition.start(9, transitionSteps, false, false, 3, 0);
                // Level select opens on the first unplayed level of the newest unlocked section.
                selectedLine = firstUnlockedLevel();
                sectionIndex = lastSectionUnlocked();
                setState(15);
                setMenuCommands(cmdBack, cmdErase);
                break;

            case 1:
                quitGame();
                break;

            case 2:
                setState(12);
                setMenuCommands(cmdBack, null);
                break;

            default:
                break;
            }
        else
        if(upPressed)
            menuSelection--;
        else
        if(downPressed)
            menuSelection++;
        else
        if(quitPressed)
            quitGame();
        if(menuSelection < 0)
            menuSelection = 0;
        else
        if(menuSelection >= menuItems.length)
            menuSelection = menuItems.length - 1;
    }

    private void quitGame()
    {
        host.exitGame();
    }

    /**
     * State 4. Waits for any running transition to finish, then loads levelIndex behind an opening
     * transition, enables throttling and enters play with playFrames at 0, so the mission summary
     * shows on the first counted frame.
     */
    private void stepLevelStart(int frame)
    {
        if(transition.isActive())
            return;
        transition.start(8, transitionSteps, false, false, 3, 0xffffff);
        loadLevel(levelIndex, frame);
        host.throttle = true;
        setState(5);
        playFrames = 0;
        setMenuCommands(cmdMap, cmdArt);
    }

    /**
     * Replaces the host's two softkeys only when either differs from those shown, removing the old
     * ones before adding the new. A null left takes the right command, so leftCommand and
     * rightCommand can hold the same object; MIDP's addCommand has no effect for a command already
     * on the screen, so it appears once.
     */
    private void setMenuCommands(Command left, Command right)
    {
        if(leftCommand != left || rightCommand != right)
        {
            if(rightCommand != null)
                host.removeCommand(rightCommand);
            if(leftCommand != null)
                host.removeCommand(leftCommand);
            if(left == null)
                left = right;
            leftCommand = left;
            rightCommand = right;
            if(leftCommand != null)
                host.addCommand(leftCommand);
            if(rightCommand != null)
                host.addCommand(rightCommand);
        }
    }

    /**
     * Hits every live cell near an exploding back effect. Tiles are gathered from the square of
     * half-side radius around the effect, but cells only from the smaller square of half-side
     * radius/2. Example: radius 20 at (100, 100) checks tiles overlapping 80..120 and cells within
     * 90..110 on each axis. Cells with health 0 or less are skipped.
     */
    private void applyEffect(Effect effect)
    {
        int count = map.collectTiles(queryTiles, effect.getX() - effect.radius, effect.getY() - effect.radius, effect.getX() + effect.radius, effect.getY() + effect.radius);
        for(int i = 0; i < count; i++)
        {
            Tile tile = queryTiles[i];
            int cells = tile.cellsInRect(cellIds, effect.getX() - effect.radius / 2, effect.getY() - effect.radius / 2, effect.getX() + effect.radius / 2, effect.getY() + effect.radius / 2);
            for(int j = 0; j < cells; j++)
            {
                int id = cellIds[j];
                if(Cell.health(id) > 0)
                    Cell.hit(effect, id);
            }

        }

    }

    /**
     * Gathers into out the ids of cells within radius of (x, y), tile by tile, and returns how
     * many were stored. Results beyond out.length are dropped without notice, so with the 9-slot
     * cellIds a crowded blast only handles the first nine cells found.
     */
    public final int collectCells(int out[], int x, int y, int radius)
    {
        int count = map.collectTiles(queryTiles, x - radius, y - radius, x + radius, y + radius);
        int found = 0;
        for(int i = 0; i < count; i++)
        {
            Tile tile = queryTiles[i];
            int cells;
            if((cells = tile.cellsInRadius(nearbyCells, x, y, radius)) <= 0)
                continue;
            for(int j = 0; j < cells; j++)
                if(found < out.length)
                {
                    out[found] = nearbyCells[j];
                    found++;
                }

        }

        return found;
    }

    /**
     * State 5, one frame of play. The order matters: counters are refreshed first so a clear is
     * detected, and tiles are gathered even during a transition so paintWorld has them. Then
     * blasts, tiles, player, camera, effects, objects and the artillery shot are advanced. State
     * changes are chosen only afterwards, with death taking priority over map, artillery and level
     * clear.
     */
    private void stepPlay(int frame)
    {
        // Saves the previous frame's remaining count before copyCounters overwrites it.
        lastRemaining = counters[1];
        remainingBefore = lastRemaining;
        levelCleared = false;
        map.copyCounters(counters);
        // Cleared is set only on the frame counters[1] falls from positive to zero; later frames
        // see remainingBefore 0 and do not trigger it again.
        if(counters[1] == 0 && remainingBefore > 0)
            levelCleared = true;
        else
        if(counters[1] != 0 && !transition.isActive())
            playFrames++;
        // Gathers tiles over the screen plus a 42-pixel (half-tile) margin on each side.
        viewTileCount = map.collectTiles(viewTiles, viewX - 42, viewY - 42, viewX + (screenWidth + 42), viewY + (screenHeight + 42));
        if(transition.isActive())
            return;
        // The first counted frame after stepLevelStart opens the mission summary (state 11). Back
        // in play the count is past 1, so the summary opens once per level start.
        if(playFrames == 1)
        {
            setState(11);
            setMenuCommands(cmdBack, null);
            return;
        }
        // delayed blasts reset the cells inside their radius when they go off
        for(int i = queueCount - 1; i >= 0; i--)
            if(queueDelay[i] <= 1)
            {
                // A blast fires once its delay is 1 or less, so a delay of 0 or 1 fires on the
                // first frame and a delay of 3 fires on the third (3, then 2, then fires).
                int x = queueX[i];
                int y = queueY[i];
                int radius = queueBlastRadius[i];
                int count = collectCells(cellIds, x, y, radius);
                for(int j = 0; j < count; j++)
                {
                    int id = cellIds[j];
                    // Every cell in range except MARKER cells gets strength 0.
                    if(Cell.type(id) != Cell.MARKER)
                        Cell.strengths[id] = 0;
                }

                // Swap-remove: the last entry moves into slot i. The backward loop has already
                // passed that entry, so none is skipped or handled twice.
                queueDelay[i] = queueDelay[queueCount - 1];
                queueBlastRadius[i] = queueBlastRadius[queueCount - 1];
                queueX[i] = queueX[queueCount - 1];
                queueY[i] = queueY[queueCount - 1];
                queueCount--;
            } else
            {
                queueDelay[i]--;
            }

        // hudCells is rebuilt from scratch each frame from the updated tiles.
        hudCount = 0;
        for(int i = 0; i < viewTileCount; i++)
        {
            viewTiles[i].update(frame, this);
            int count = viewTiles[i].getCells(cellIds);
            for(int j = 0; j < count; j++)
                if(Cell.isHostile(cellIds[j]))
                {
                    hudCells[hudCount] = cellIds[j];
                    hudCount++;
                }

        }

        // The camera follows the player after its move, so the effects below are tested against
        // the new position.
        player.update(frame, this);
        setView(player.getX(), player.getY());
        // A front effect is dropped when it has finished, or when it hits the player and takeHit
        // leaves its state other than 1; effects in state 1 keep going after a hit.
        for(int i = frontCount - 1; i >= 0; i--)
        {
            Effect effect = Effect.get(frontEffects[i]);
            effect.update(frame, this);
            if(effect.state != -1)
            {
                if(!player.hits(effect))
                    continue;
                player.takeHit(effect);
                if(effect.state == 1)
                    continue;
            }
            removeFrontEffect(i);
        }

        // Back effects damage cells through applyEffect on every frame they report exploding, and
        // are dropped once finished.
        for(int i = backCount - 1; i >= 0; i--)
        {
            Effect effect = Effect.get(backEffects[i]);
            effect.update(frame, this);
            if(effect.isExploding())
                applyEffect(effect);
            if(effect.state == -1)
                removeBackEffect(i);
        }

        // Objects are aged by the frame number and released once animCounter passes lifetime.
        for(int i = objectCount - 1; i >= 0; i--)
        {
            GameObject gameobject = GameObject.getObject(objectIds[i]);
            gameobject.tickAnimation(frame);
            if(gameobject.animCounter > gameobject.lifetime)
                removeObject(i);
        }

        stepShot();
        // Set again every frame so the artillery label tracks the number of shells.
        setMenuCommands(cmdMap, cmdArt);
        // Death takes priority over every input this frame; the crash screen (state 9) starts with
        // animTick 0.
        if(player.health <= 0)
        {
            animTick = 0;
            setState(9);
            setMenuCommands(cmdRetry, cmdAbort);
            return;
        }
        // The map opens with a 3-step transition instead of transitionSteps, and with the pan
        // reset.
        if(mapPressed)
        {
            setState(6);
            setMenuCommands(cmdBack, cmdAbort);
            mapOffsetX = 0;
            mapOffsetY = 0;
            transition.start(8, 3, false, false, 3, 0);
            return;
        }
        if(artPressed)
        {
            // Artillery fires only while shells remain.
            if(player.shells > 0)
                fireArtillery();
            return;
        }
        // A level cleared this frame opens the results screen with only the Next softkey.
        if(!levelCleared)
            return;
        setState(10);
        setMenuCommands(null, cmdNext);
    }

    /**
     * Starts a strike at the player's position only when none is pending. One shell is used and
     * shotTimer is set to three scaleUnits of frames, e.g. 24 frames at scaleUnit 8. The artillery
     * softkey then shows min(3, shells), or Art0 when none remain, and the final max keeps shells
     * from going negative.
     */
    private void fireArtillery()
    {
        if(shotTimer < 0L)
        {
            player.shells--;
            shotTimer = scaleUnit * 3;
            shotX = player.getX();
            shotY = player.getY();
            int shown = Math.min(3, player.shells);
            if(player.shells > 0)
                cmdArt = artCommands[shown];
            else
            if(player.shells <= 0)
                cmdArt = artCommands[0];
            player.shells = Math.max(0, player.shells);
        }
    }

    /**
     * Counts shotTimer down by one per frame. On the frame it reaches 0 it sets the timer to -1
     * and lands the strike at the stored point: a kind-8 object at the centre, then rings of
     * delayed blasts and debris. A negative timer does nothing here.
     */
    private void stepShot()
    {
        if(shotTimer > 0L)
        {
            shotTimer -= 1L;
        } else
        if(shotTimer == 0L)
        {
            shotTimer = -1L;
            int x = shotX;
            int y = shotY;
            // The ring loop below queues 15 blasts; queueBlast drops whatever does not fit in its
            // 32 slots, so blasts already queued can crowd out the outer rings.
            addObject(8, x, y, 0);
            // 15 rings, 7 apart, reaching radius 98. Outer rings go off later. Example: with
            // ringDelay 1, ring 4 is delayed (1*4*3)/4 = 3 frames. Each ring also spawns 12 debris
            // objects, one every 30°.
            for(int ring = 0; ring < 15; ring++)
            {
                int radius = ring * 7;
                int delay = (ringDelay * ring * 3) / 4;
                queueBlast(radius, x, y, delay);
                for(int angle = 0; angle < 360; angle += 30)
                    addObject(6, x + MathTables.fromFixed(radius * AngleTables.cosine(angle)), y + MathTables.fromFixed(radius * SinkTable.getValue(angle)), delay);

            }

        }
        // Refreshes the artillery softkey every call from the shell count, showing at most 3.
        if(player.shells > 0)
            cmdArt = artCommands[Math.min(3, player.shells)];
        else
            cmdArt = artCommands[0];
    }

    /**
     * State 6, the overview map. Gathers tiles within 420 pixels (five tiles) of the player on
     * every frame, then ignores input while the opening transition runs. Fire recentres the pan.
     * Back returns to the previous state with the play softkeys, and Abort leaves the mission for
     * the title through state 2.
     */
    private void stepMap()
    {
        visibleCount = map.collectTiles(mapTiles, player.getX() - 420, player.getY() - 420, player.getX() + 420, player.getY() + 420);
        if(transition.isActive())
            return;
        if(firePressed)
        {
            mapOffsetX = 0;
            mapOffsetY = 0;
        }
        if(backPressed)
        {
            setMenuCommands(cmdMap, cmdArt);
            transition.start(9, transitionSteps, false, false, 3, 0);
            setState(-1);
        } else
        {
            if(!abortPressed)
                return;
            transition.start(10, transitionSteps, false, false, 3, 0xffffff);
            setState(2);
        }
    }

    /**
     * Help is chosen by the map tile holding this cell, then looked up in helpTiles. No match opens
     * no help.
     */
    public final void showHelp(int cell)
    {
        helpIndex = findHelpIndex(Cell.getX(cell), Cell.getY(cell));
        if(helpIndex < 0)
            return;
        setState(13);
        scrollY = 0;
        // scrollMax starts at 0 and paintHelp grows it to fit the text once drawn, so no downward
        // scrolling happens before the first paint.
        scrollMax = 0;
        setMenuCommands(cmdBack, null);
        // Uses a fixed 3-step transition, as the map does.
        transition.start(8, 3, false, false, 3, 0);
    }

    /**
     * State 9, after the player dies. Each frame spawns a ring of 24 debris objects, one every
     * 15°, whose radius cycles through 4, 8 ... 60 pixels with animTick, plus one kind-7 object
     * that steps between 0°, 120° and 240°. Objects are aged by animTick rather than the frame
     * number. Retry reloads the same level through state 4, and since health is still 0 or less,
     * loadLevel respawns the player. Abort returns to the title through state 2.
     */
    private void stepCrash()
    {
        int radius = 4 * (animTick % 15 + 1);
        int x = player.getX();
        int y = player.getY();
        for(int angle = 0; angle < 360; angle += 15)
            addObject(6, x + MathTables.fromFixed(AngleTables.cosine(angle) * radius), y + MathTables.fromFixed(SinkTable.getValue(angle) * radius), 0);

        addObject(7, x + MathTables.fromFixed(AngleTables.cosine(120 * (animTick % 3)) * radius), y + MathTables.fromFixed(SinkTable.getValue(120 * (animTick % 3)) * radius), 0);
        for(int i = objectCount - 1; i >= 0; i--)
        {
            GameObject gameobject = GameObject.getObject(objectIds[i]);
            gameobject.tickAnimation(animTick);
            if(gameobject.animCounter > gameobject.lifetime)
                removeObject(i);
        }

        if(retryPressed)
        {
            transition.start(9, transitionSteps, false, false, 3, 0xffffff);
            setState(4);
        } else
        if(abortPressed)
        {
            transition.start(10, transitionSteps, false, false, 3, 0xffffff);
            setState(2);
        }
        animTick++;
    }

    /**
     * Copies string-table entry index into the shared 32-char charBuffer and sets charLength,
     * returning the same buffer every time. The next call overwrites both, so callers pass
     * charLength in the same call: Java evaluates arguments left to right, so
     * drawChars(stringChars(n), 0, charLength, ...) reads the length just set. Entries must fit in
     * 32 chars.
     */
    public static char[] stringChars(int index)
    {
        allStrings.getChars(stringStarts[index], stringEnds[index], charBuffer, 0);
        charLength = stringEnds[index] - stringStarts[index];
        return charBuffer;
    }

    /**
     * State 15 screen. Draws a header with the section number and arrows, then either the
     * section's level list with best times and a section total, or the description text of a
     * locked section. It also nudges listScroll to keep the selected row visible, so painting
     * changes scroll state.
     */
    private void paintLevelSelect(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        Font font = Font.getDefaultFont();
        int height = font.getHeight();
        // doneColor marks levels with a saved time and openColor the rest.
        int doneColor = 43520;
        int openColor = 11141120;
        g.setColor(0);
        // timeX, the left edge of the time column, is fixed by the width of header entry 5 plus
        // margins.
        int timeX = 5 + (font.charsWidth(stringChars(5), 0, charLength) + 6);
        // The left and right wedges show only when there is a section to move to. fillArc's 60°
        // pie wedges have their apex at the arc centre, so 330° points left and 150° points right.
        if(sectionIndex > 0)
        {
            g.setColor(colorHi);
            g.fillArc(-10, (2 + height / 2) - 10, 24, 20, 330, 60);
        }
        if(sectionIndex < sectionStarts.length - 1)
        {
            g.setColor(colorLo);
            g.fillArc(screenWidth - 2 - 12, (2 + height / 2) - 10, 24, 20, 150, 60);
        }
        // The title width is measured with "99", so the centring does not shift with the section
        // number. The number drawn is 1-based: section 0 shows "01".
        int titleWidth = font.charsWidth(stringChars(7), 0, charLength) + font.charsWidth(stringChars(22), 0, charLength) + font.charsWidth(two_digit_strings[99], 0, 2);
        int x = screenWidth / 2 - titleWidth / 2;
        g.setColor(0);
        g.drawChars(stringChars(7), 0, charLength, x, 2, 20);
        x += font.charsWidth(stringChars(7), 0, charLength);
        g.drawChars(stringChars(22), 0, charLength, x, 2, 20);
        x += font.charsWidth(stringChars(22), 0, charLength);
        g.drawChars(two_digit_strings[sectionIndex + 1], 0, 2, x, 2, 20);
        font.charsWidth(stringChars(22), 0, charLength);
        int y = height + 4;
        g.setColor(0);
        g.drawChars(stringChars(6), 0, charLength, 5, y, 20);
        g.drawChars(stringChars(13), 0, charLength, timeX, y, 20);
        y += height;
        g.drawLine(10, y, screenWidth - 10, y);
        y += 2;
        int listTop = y;
        int numberWidth = font.charsWidth(two_digit_strings[99], 0, 2) + 2;
        // Rows below the header are clipped, so scrolled rows slide under it.
        g.setClip(0, y, screenWidth, screenHeight);
        // listScroll is in fixed point; rows shift up by its pixel value.
        int rowY = y - MathTables.fromFixed(listScroll);
        int first = sectionStarts[sectionIndex];
        int last = Level.levelCount() - 1;
        // last is the section's final level: the next section's start minus 1, or the last level
        // for the final section.
        if(sectionIndex < sectionStarts.length - 1)
            last = sectionStarts[sectionIndex + 1] - 1;
        // Unlocked sections list their levels; a locked one falls through to its description text
        // at the end.
        if(sectionIndex <= lastSectionUnlocked())
        {
            for(int level = first; level <= last; level++)
            {
                if(level == selectedLine)
                {
                    g.setColor(0xaa00aa);
                    g.fillRect(5, rowY, screenWidth - 10, height);
                    int arrowHeight = height;
                    // The up wedge (240°) shows unless this is the section's first row. The down
                    // wedge (60°) shows only when a later row exists and this row is below the
                    // first unplayed level.
                    if(level > first)
                    {
                        g.setColor(colorHi);
                        g.fillArc(timeX - 10 - 10, rowY - arrowHeight / 2, 20, arrowHeight, 240, 60);
                    }
                    if(level < last && level < firstUnlockedLevel())
                    {
                        g.setColor(colorLo);
                        g.fillArc(timeX - 10 - 10, (rowY + height) - arrowHeight / 2, 20, arrowHeight, 60, 60);
                    }
                    // keep the selected row inside the visible list
                    if(rowY + height >= screenHeight)
                        listScroll += height * 333;
                    else
                    if(rowY < listTop)
                        listScroll -= height * 333;
                }
                int best = MissionTimes.getTime(level);
                int color = !MissionTimes.hasTime(level) ? openColor : doneColor;
                g.setColor(color);
                // Anchor 24 is TOP|RIGHT, so level numbers are right-aligned at 5 + numberWidth.
                // The number shown is the 0-based level index.
                g.drawChars(two_digit_strings[level], 0, 2, 5 + numberWidth, rowY, 24);
                int bonusX = 5 + (font.charsWidth(two_digit_strings[99], 0, 2) + 2);
                // Marked levels get entry 24 after the number, in the pulsing colour.
                if(MissionTimes.isMarked(level))
                {
                    g.setColor(colorHi);
                    g.drawChars(stringChars(24), 0, charLength, bonusX, rowY, 20);
                    font.charsWidth(stringChars(24), 0, charLength);
                }
                // Timed levels show their best time; the others show placeholder entry 1 in
                // openColor.
                if(MissionTimes.hasTime(level))
                {
                    g.setColor(color);
                    drawTime(best, color, 0, timeX, rowY, font, g);
                } else
                {
                    g.setColor(color);
                    g.drawChars(stringChars(1), 0, charLength, timeX + 1, rowY, 20);
                }
                rowY += height + 2;
            }

            // A vertical rule separates the numbers from the times over the whole list height.
            g.setColor(0);
            g.drawLine(timeX - 2, listTop - height, timeX - 2, rowY);
            // The total line sits one row below the last level row. When the last level is
            // selected and that line would be cut off, the list scrolls further.
            int totalY = rowY + height;
            if(selectedLine == last && totalY + height >= screenHeight)
                listScroll += height * 333;
            // The section total is the sum of saved times (see sumRange). It is shown only once
            // every level in the section has a time; otherwise entry 28 takes its place.
            int total = sumRange(first, last);
            int totalColor = sectionComplete(sectionIndex) ? doneColor : openColor;
            g.setColor(totalColor);
            g.drawChars(stringChars(14), 0, charLength, 5, totalY, 20);
            font.charsWidth(stringChars(14), 0, charLength);
            if(sectionComplete(sectionIndex))
            {
                g.setColor(totalColor);
                drawTime(total, totalColor, 0, timeX, totalY, font, g);
                return;
            }
            g.drawChars(stringChars(28), 0, charLength, timeX + 1, totalY, 20);
            font.charsWidth(stringChars(28), 0, charLength);
            return;
        }
        // Locked section: draws its description, entry sectionIndices[sectionIndex-1], scrolled by
        // detailScroll, and stores the negative of its height less 10 as scrollLimit for
        // stepLevelSelect's clamp. sectionIndex is at least 1 here, because section 0 is always
        // unlocked.
        if(sectionIndex != 0)
            scrollLimit = -1 * (drawWrappedText(g, allStrings, 1, rowY + detailScroll, screenWidth, stringStarts[sectionIndices[sectionIndex - 1]], stringEnds[sectionIndices[sectionIndex - 1]]) - 10);
    }

    /**
     * Lays out rich text from s between start and end (0 or less means from the beginning or to
     * the end), draws only what falls inside the current clip, and returns the laid-out height in
     * pixels. A segment equal to one of string-table entries 30 to 52 is a marker: 30 forces a
     * line break, and the others draw an animated sprite or arrow icon of fixed width. Plain
     * segments are words. A word wraps to a new line when something is already on the line and it
     * would pass maxX, and each word is followed by a space (entry 22) if the space fits.
     */
    private int drawWrappedText(Graphics g, String s, int left, int top, int maxX, int start, int end)
    {
        int pos = 0;
        Font font = Font.getDefaultFont();
        int x = left;
        int y = top;
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        int lineHeight = font.getHeight() + 1;
        int fontHeight = font.getHeight();
        boolean lineStart = true;
        if(start > 0)
            pos = start;
        int length = s.length();
        if(end > 0)
            length = Math.min(length, end);
        // segments are separated by '$'; a segment starting with '/' may be an icon or a line break
        while(pos < length)
        {
            // The character at segmentStart (the '$', or the first character of the range) is
            // skipped, and the segment runs to the next '$' or the end. Example: "$Go$far" yields
            // "Go", then "far".
            int segmentStart = pos;
            if((pos = s.indexOf('$', segmentStart + 1)) == -1)
                pos = length;
            if(pos > length)
                pos = length;
            // segmentChars holds 32 chars, the longest segment this can take.
            int len = pos - (segmentStart + 1);
            s.getChars(segmentStart + 1, pos, segmentChars, 0);
            int width = font.charsWidth(segmentChars, 0, len);
            boolean newLine = false;
            boolean icon = false;
            if(segmentChars[0] == '/')
                if(segmentMatches(segmentChars, len, 30))
                {
                    newLine = true;
                } else
                if(segmentMatches(segmentChars, len, 45))
                {
                    icon = true;
                    // An icon is drawn only when its line overlaps the clip, but x advances either
                    // way, so the layout is the same whether or not it is visible.
                    if(y + lineHeight > clipTop && y < clipBottom)
                        SpriteRenderer.drawExplosion(g, frameCounter % 4, x + 6, y + 6, 6);
                    x += 16;
                } else
                if(segmentMatches(segmentChars, len, 31))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        SpriteRenderer.drawTank(g, x + 7, y + 6, 15, -1);
                    x += 18;
                } else
                if(segmentMatches(segmentChars, len, 33))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        SpriteRenderer.drawCrater(g, frameCounter, x + 7, y + 7, 16);
                    x += 18;
                } else
                if(segmentMatches(segmentChars, len, 35))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                    {
                        int phase;
                        // A three-phase loop of scaleUnit*6 frames: for the first two units a tank
                        // that flashes red every third frame, then an explosion for one unit, then
                        // the aftermath sprite. At scaleUnit 8 those are frames 0-15, 16-23 and
                        // 24-47.
                        if((phase = frameCounter % (scaleUnit * 6)) < scaleUnit * 2)
                        {
                            int color = -1;
                            if(frameCounter % 3 == 0)
                                color = 0xff0000;
                            SpriteRenderer.drawTank(g, x + 7, y + 7, 16, color);
                        } else
                        if(phase < scaleUnit * 3)
                            SpriteRenderer.drawExplosion(g, frameCounter % 4, x + 7, y + 7, 7);
                        else
                            SpriteRenderer.drawCrater(g, frameCounter % 4, x + 7, y + 7, 16);
                    }
                    x += 18;
                } else
                if(segmentMatches(segmentChars, len, 36))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                    {
                        int phase;
                        if((phase = frameCounter % (scaleUnit * 6)) < scaleUnit * 2)
                        {
                            int color = -1;
                            if(frameCounter % 3 == 0)
                                color = 0xff0000;
                            SpriteRenderer.drawTank(g, x + 7, y + 7, 16, color);
                        } else
                        if(phase < scaleUnit * 3)
                            SpriteRenderer.drawExplosion(g, frameCounter % 4, x + 7, y + 7, 7);
                        else
                            SpriteRenderer.drawRubble(g, frameCounter % 4, x + 7, y + 7, 16);
                    }
                    x += 18;
                } else
                if(segmentMatches(segmentChars, len, 37))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                    {
                        int phase;
                        if((phase = frameCounter % (scaleUnit * 6)) < scaleUnit * 2)
                        {
                            int color = -1;
                            if(frameCounter % 3 == 0)
                                color = 0xff0000;
                            SpriteRenderer.drawTank(g, x + 7, y + 7, 16, color);
                        } else
                        if(phase < scaleUnit * 3)
                            SpriteRenderer.drawExplosion(g, frameCounter % 4, x + 7, y + 7, 7);
                        else
                            SpriteRenderer.drawWreckage(g, frameCounter % 4, x + 7, y + 7, 16);
                    }
                    x += 18;
                } else
                if(segmentMatches(segmentChars, len, 32))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        SpriteRenderer.drawWreckage(g, frameCounter, x + 7, y + 7, 16);
                    x += 18;
                } else
                if(segmentMatches(segmentChars, len, 34))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        SpriteRenderer.drawRubble(g, frameCounter, x + 7, y + 7, 16);
                    x += 18;
                } else
                if(segmentMatches(segmentChars, len, 43))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        SpriteRenderer.drawTurret(g, x + 9, y + 7, frameCounter % 36 * 10, 9, 5, 8, 3, 60, -1, 0);
                    x += 20;
                } else
                if(segmentMatches(segmentChars, len, 44))
                {
                    icon = true;
                    if(y + 15 > clipTop && y < clipBottom)
                        SpriteRenderer.drawTurret(g, x + 9, y + 7, frameCounter % 36 * 10, 9, 5, 8, 3, 60, -1, 2);
                    x += 20;
                } else
                if(segmentMatches(segmentChars, len, 42))
                {
                    icon = true;
                    if(y + 20 > clipTop && y < clipBottom)
                    {
                        // Shadows are switched off for this icon and restored afterwards, so the
                        // shared flag is unchanged after drawing.
                        boolean savedShadows = SpriteRenderer.shadows;
                        SpriteRenderer.shadows = false;
                        SpriteRenderer.drawHelicopter(g, frameCounter % 36 * 10, x + 10, y + 10, -1, true);
                        SpriteRenderer.shadows = savedShadows;
                    }
                    // Tall icons raise lineHeight so the next line starts below them; it resets
                    // when a new line begins.
                    lineHeight = Math.max(20, lineHeight);
                    x += 23;
                } else
                if(segmentMatches(segmentChars, len, 40))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        g.fillArc(x, y - 9, 18, 27, 240, 60);
                    x += 20;
                } else
                if(segmentMatches(segmentChars, len, 41))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        g.fillArc(x, y, 18, 27, 60, 60);
                    x += 20;
                } else
                if(segmentMatches(segmentChars, len, 38))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        g.fillArc(x - 9, y, 27, 18, 330, 60);
                    x += 20;
                } else
                if(segmentMatches(segmentChars, len, 39))
                {
                    icon = true;
                    if(y + lineHeight > clipTop && y < clipBottom)
                        g.fillArc(x, y, 27, 18, 150, 60);
                    x += 20;
                } else
                if(segmentMatches(segmentChars, len, 47))
                {
                    icon = true;
                    if(y + 46 > clipTop && y < clipBottom)
                    {
                        SpriteRenderer.drawRocket(g, frameCounter, x + 6, y + 12, 90, 0, 1, 3, -1);
                        SpriteRenderer.drawBeam(g, x + 6, y + 12, MathTables.fromFixed(Cursor.ropeLength), 0xff0000, 90, 15);
                    }
                    lineHeight = Math.max(46, lineHeight);
                    x += 20;
                } else
                if(segmentMatches(segmentChars, len, 48))
                {
                    icon = true;
                    if(y + 46 > clipTop && y < clipBottom)
                    {
                        SpriteRenderer.drawRocket(g, frameCounter, x + 6, y + 12, 90, 0, 4, 0, -1);
                        SpriteRenderer.drawBeam(g, x + 6, y + 12, MathTables.fromFixed(Cursor.ropeLength), 0xff0000, 90, 45);
                    }
                    x += 20;
                    lineHeight = Math.max(46, lineHeight);
                } else
                if(segmentMatches(segmentChars, len, 46))
                {
                    icon = true;
                    if(y + 46 > clipTop && y < clipBottom)
                    {
                        SpriteRenderer.drawRocket(g, frameCounter, x + 6, y + 12, 90, 0, 4, 0, -1);
                        SpriteRenderer.drawBeam(g, x + 6, y + 12, MathTables.fromFixed(Cursor.ropeLength), 0xff0000, 90, 15);
                    }
                    x += 20;
                    lineHeight = Math.max(46, lineHeight);
                } else
                if(segmentMatches(segmentChars, len, 49))
                {
                    icon = true;
                    if(y + 50 > clipTop && y < clipBottom)
                    {
                        // Four bombs, 5 pixels apart, fall 2 pixels a frame over a cycle of drop/2
                        // + 4 frames. Once a bomb's offset reaches the rope length, an explosion
                        // is drawn at the bottom in its place. With drop 40 the cycle is 24 frames
                        // and the first bomb's offset runs 0-46.
                        int drop = MathTables.fromFixed(Cursor.ropeLength);
                        for(int i = 0; i < 4; i++)
                        {
                            int offset;
                            if((offset = i * 5 + 2 * (frameCounter % (drop / 2 + 4))) < drop)
                                SpriteRenderer.drawBomb(g, frameCounter, x + 6, y + 12 + offset, 3, 0xff0000);
                            else
                                SpriteRenderer.drawExplosion(g, (offset - MathTables.fromFixed(Cursor.ropeLength)) / 2, x + 6, y + 12 + drop, 8);
                        }

                        SpriteRenderer.drawRocket(g, frameCounter, x + 6, y + 12, 90, 0, 4, 0, -1);
                        SpriteRenderer.drawBlast(g, x + 6, y + 12 + MathTables.fromFixed(Cursor.ropeLength), 6, 0xff0000);
                    }
                    x += 20;
                    lineHeight = Math.max(50, lineHeight);
                } else
                if(segmentMatches(segmentChars, len, 51))
                {
                    if(y + 50 > clipTop && y < clipBottom)
                    {
                        // This marker ignores x: a rocket circles the screen centre at a 20-pixel
                        // radius, 10° per frame, heading along the circle, and layout then moves
                        // 50 pixels down and back to the left margin.
                        int angle = frameCounter % 36 * 10;
                        int heading = angle + 90;
                        int centerX = MathTables.toFixed(screenWidth / 2);
                        int centerY = MathTables.toFixed(y + 22);
                        int px = centerX + AngleTables.cosine(angle) * 20;
                        int py = centerY + SinkTable.getValue(angle) * 20;
                        int part = heading < 315 ? 4 : 1;
                        SpriteRenderer.drawRocket(g, frameCounter, MathTables.fromFixed(px), MathTables.fromFixed(py), heading, part, 4, 0, -1);
                        SpriteRenderer.drawBeam(g, MathTables.fromFixed(px), MathTables.fromFixed(py), MathTables.fromFixed(Cursor.ropeLength), 0xff0000, heading, 15);
                    }
                    x = left;
                    y += 50;
                    icon = true;
                } else
                if(segmentMatches(segmentChars, len, 52))
                {
                    if(y + 50 > clipTop && y < clipBottom)
                    {
                        int angle = frameCounter % 36 * 10;
                        // The same orbit as entry 51, but with the heading turned 180°, and a
                        // blast drawn at the centre instead of a beam.
                        int heading = angle + 180;
                        int centerX = MathTables.toFixed(screenWidth / 2);
                        int centerY = MathTables.toFixed(y + 22);
                        int px = centerX + AngleTables.cosine(angle) * 20;
                        int py = centerY + SinkTable.getValue(angle) * 20;
                        int part = heading < 315 ? 4 : 1;
                        SpriteRenderer.drawRocket(g, frameCounter, MathTables.fromFixed(px), MathTables.fromFixed(py), heading, part, 4, 0, -1);
                        SpriteRenderer.drawBlast(g, MathTables.fromFixed(centerX), MathTables.fromFixed(centerY), 4, 0xff0000);
                    }
                    x = left;
                    y += 50;
                    icon = true;
                } else
                if(segmentMatches(segmentChars, len, 50))
                {
                    icon = true;
                    if(y + 50 > clipTop && y < clipBottom)
                    {
                        int drop = MathTables.fromFixed(Cursor.ropeLength);
                        for(int i = 0; i < 1; i++)
                        {
                            int offset;
                            if((offset = i * 5 + 2 * (frameCounter % (drop / 2 + 4))) < drop)
                                SpriteRenderer.drawBomb(g, frameCounter, x + 6, y + 12 + offset, 3, 0xff0000);
                            else
                                SpriteRenderer.drawExplosion(g, (offset - MathTables.fromFixed(Cursor.ropeLength)) / 2, x + 6, y + 12 + drop, 8);
                        }

                        SpriteRenderer.drawRocket(g, frameCounter, x + 6, y + 12, 90, 0, 4, 0, -1);
                        SpriteRenderer.drawBlast(g, x + 6, y + 12 + MathTables.fromFixed(Cursor.ropeLength), 6, 0xff0000);
                    }
                    x += 20;
                    lineHeight = Math.max(50, lineHeight);
                }
            // Icons skip word layout: they never wrap and never clear lineStart.
            if(!icon)
            {
                // A word wraps only when something already sits on the line, so an over-wide first
                // word is drawn past maxX rather than pushed down again.
                if(newLine || !lineStart && x + width > maxX)
                {
                    x = left;
                    y += lineHeight;
                    // After a wrap lineHeight becomes fontHeight + 2, one more than the first
                    // line's fontHeight + 1.
                    lineHeight = fontHeight + 2;
                    lineStart = true;
                }
                if(!newLine)
                {
                    g.setColor(0);
                    if(y + lineHeight > clipTop && y < clipBottom)
                        g.drawChars(segmentChars, 0, len, x, y, 20);
                    x += width;
                    lineStart = false;
                    // The trailing space is added only if it still fits before maxX.
                    int spaceWidth = font.charsWidth(stringChars(22), 0, charLength);
                    if(x + spaceWidth <= maxX)
                    {
                        if(y + lineHeight > clipTop && y < clipBottom)
                            g.drawChars(stringChars(22), 0, charLength, x, y, 20);
                        x += spaceWidth;
                    }
                }
            }
        }
        // The height includes the last line. Example with fontHeight 12 and three plain lines: 13
        // for the first line and 14 for each later one, so 41.
        return (y + lineHeight) - top;
    }

    /**
     * State 15 input. Takes one of down, up, left, right, erase, back or fire per frame, in that
     * priority, then clamps the section and the selection. Fire needs an unlocked section and a
     * valid level; it marks the player dead so the level loads fresh, and goes to state 4.
     */
    private void stepLevelSelect()
    {
        if(downPressed)
            selectedLine++;
        else
        if(upPressed)
            selectedLine--;
        else
        if(leftPressed)
            sectionIndex--;
        else
        if(rightPressed)
            sectionIndex++;
        else
        if(erasePressed)
        {
            setMenuCommands(cmdBack, cmdErase);
            setState(14);
        } else
        if(backPressed)
        {
            transition.start(8, transitionSteps, false, false, 3, 0);
            setState(2);
        } else
        if(firePressed && sectionIndex <= lastSectionUnlocked() && selectedLine < Level.levelCount())
        {
            player.health = -1;
            levelIndex = selectedLine;
            transition.start(9, transitionSteps, false, false, 3, 0xffffff);
            levelIndex = selectedLine;
            setState(4);
        }
        // In a locked section, held up or down scrolls the text 5 pixels a frame; down moves the
        // text up.
        if(sectionIndex > lastSectionUnlocked())
            if(downHeld)
                detailScroll -= 5;
            else
            if(upHeld)
                detailScroll += 5;
        if(sectionIndex < 0)
            sectionIndex = 0;
        else
        if(sectionIndex >= sectionStarts.length)
            sectionIndex = sectionStarts.length - 1;
        int first = sectionStarts[sectionIndex];
        int last = Level.levelCount() - 1;
        if(sectionIndex < sectionStarts.length - 1)
            last = sectionStarts[sectionIndex + 1] - 1;
        // The first test only catches negatives; the others bound the selection to the section's
        // range. Example: moving right from level 4 in section 0 to section 1 lifts the selection
        // to 11.
        if(selectedLine < 0)
            selectedLine = 0;
        else
        if(selectedLine < first)
            selectedLine = first;
        else
        if(selectedLine > last)
            selectedLine = last;
        // a level can only be chosen once the one before it is completed
        while(selectedLine > first && !MissionTimes.hasTime(selectedLine - 1))
            selectedLine--;
        // Changing section resets both scrolls; lastSection remembers the section for the next
        // frame's check.
        if(sectionIndex != lastSection)
        {
            listScroll = 0;
            detailScroll = 0;
        }
        lastSection = sectionIndex;
        // detailScroll is kept within [scrollLimit, 0], where scrollLimit is the value stored by
        // the last paint of a locked section.
        if(detailScroll < scrollLimit)
            detailScroll = scrollLimit;
        else
        if(detailScroll > 0)
            detailScroll = 0;
        // Unlocked sections have no text to scroll, so the scroll is pinned at 0 and the limit
        // parked at -1000 until a locked section is painted.
        if(sectionIndex <= lastSectionUnlocked())
        {
            detailScroll = 0;
            scrollLimit = -1000;
        }
    }

    /**
     * Called once per frame with the frame number. Recomputes the two pulsing colours, applies any
     * state requested in the previous frame, runs the current state's step, then clears the
     * one-shot input flags, so exactly one step call sees each press.
     */
    public final void update(int frame)
    {
        frameCounter = frame;
        // pulsing grey levels for the arrow colours
        int phase = frameCounter % pulsePeriod;
        // A triangle wave over pulsePeriod. With pulseHalf 8 and pulseShade 32, phase 2 gives hi
        // 64, while the half-period-shifted phase 10 gives lo (16-10)*32 = 192, so the two run in
        // opposite phase.
        int hi = (phase > pulseHalf ? pulsePeriod - phase : phase) * pulseShade;
        int phase2 = (frameCounter + pulseHalf) % pulsePeriod;
        int lo = (phase2 > pulseHalf ? pulsePeriod - phase2 : phase2) * pulseShade;
        // The level goes into the blue, green, red and top bytes. MIDP setColor ignores the top
        // byte, so 64 draws as grey 0x404040.
        colorHi = hi << 8;
        colorHi += hi << 16;
        colorHi += hi << 24;
        colorLo = lo << 8;
        colorLo += lo << 16;
        colorLo += lo << 24;
        if(stateChanged)
        {
            stateChanged = false;
            // A -1 request resolves to previousState here, before previousState is overwritten, so
            // two returns in a row toggle between two states.
            if(pendingState == -1)
                pendingState = previousState;
            previousState = state;
            state = pendingState;
        }
        // SpriteRenderer.tick runs here only in states 3, 5, 9, 10 and 11; paintHelp ticks it
        // itself.
        switch(state)
        {
        case 0:
            stepLoading();
            break;

        case 1:
            stepSplash();
            break;

        case 2:
            stepStart(frame);
            break;

        case 3:
            stepMenu(frame);
            SpriteRenderer.tick(frame);
            break;

        case 4:
            stepLevelStart(frame);
            break;

        case 5:
            stepPlay(frame);
            SpriteRenderer.tick(frame);
            break;

        case 6:
            stepMap();
            break;

        case 9:
            stepCrash();
            SpriteRenderer.tick(frame);
            break;

        case 10:
            stepResults();
            SpriteRenderer.tick(frame);
            break;

        case 11:
            stepSummary();
            SpriteRenderer.tick(frame);
            break;

        case 12:
            stepOptions();
            break;

        case 13:
            stepHelp();
            break;

        case 14:
            stepErase();
            break;

        case 15:
            stepLevelSelect();
            break;

        default:
            break;
        }
        clearInput();
    }

    public final void pause()
    {
        // paused is volatile, so this write is visible to other threads without locking.
        paused = true;
    }

    public final void resume()
    {
        paused = false;
    }

    /**
     * State 12. Fire toggles the selected option, or leaves when the last entry is selected; Back
     * also leaves. Up and down are still handled in the same frame, clamped to the list. On
     * leaving, optionValues[0] is copied into walls3d and the title menu returns.
     */
    private void stepOptions()
    {
        boolean done = false;
        if(firePressed)
        {
            if(optionIndex != optionLabels.length - 1)
                optionValues[optionIndex] = !optionValues[optionIndex];
            else
                done = true;
        } else
        if(backPressed)
            done = true;
        if(upPressed)
            optionIndex--;
        else
        if(downPressed)
            optionIndex++;
        optionIndex = Math.max(0, optionIndex);
        optionIndex = Math.min(optionLabels.length - 1, optionIndex);
        if(done)
        {
            walls3d = optionValues[0];
            setState(3);
            setMenuCommands(cmdQuit, null);
        }
    }

    private void stepResults()
    {
        // resultsAnim runs from 0 to 1024 while opening. With transitionSteps 8 it gains 256 a
        // frame, so the box opens in 4 frames.
        resultsAnim += (1024 / transitionSteps) * 2;
        if(resultsAnim > 1024)
            resultsAnim = 1024;
        // Closing sets resultsAnim to -1024 and resultsOpen to false. The same increment brings it
        // back to 0, and then play resumes with the box reset for next time.
        if(!resultsOpen && resultsAnim >= 0)
        {
            setMenuCommands(cmdMap, cmdArt);
            setState(5);
            resultsOpen = true;
            resultsAnim = 0;
            return;
        }
        if(resultsOpen)
        {
            // Input is ignored until the box is fully open.
            if(resultsAnim < 1024)
                return;
            boolean cleared = false;
            // counters[1] at zero means the level was cleared; an uncleared results box just
            // closes on Back or fire.
            if(counters[1] == 0)
                cleared = true;
            if(!cleared && (backPressed || firePressed))
            {
                setMenuCommands(null, null);
                resultsAnim *= -1;
                resultsOpen = false;
                return;
            }
            // Next, or fire on a cleared level, records the run through finishLevel.
            if(nextPressed || cleared && firePressed)
            {
                resultsAnim = 0;
                resultsOpen = true;
                finishLevel();
            }
        }
    }

    /**
     * State 11, the mission summary shown at the start of play. It opens and closes like the
     * results box and returns to play once closed; Back or fire starts the close.
     */
    private void stepSummary()
    {
        resultsAnim += (1024 / transitionSteps) * 2;
        if(resultsAnim > 1024)
            resultsAnim = 1024;
        if(!resultsOpen && resultsAnim >= 0)
        {
            setMenuCommands(cmdMap, cmdArt);
            setState(5);
            resultsOpen = true;
            resultsAnim = 0;
            return;
        }
        if(resultsOpen)
        {
            if(resultsAnim < 1024)
                return;
            if(backPressed || firePressed)
            {
                setMenuCommands(null, null);
                resultsAnim *= -1;
                resultsOpen = false;
            }
        }
    }

    /**
     * The run time is playFrames * frameMillis, recorded as an int. It is "perfect" when every
     * counter is zero. Finishing the last level returns to the start screen.
     */
    private void finishLevel()
    {
        // The scale is measured again, once, at the first finished level, from host.computeLoad()
        // plus half a unit.
        if(!finishScaleApplied)
        {
            applyScale(host.computeLoad() + 512);
            finishScaleApplied = true;
        }
        int remaining = 0;
        // Run time in milliseconds: 900 counted frames at 32 ms is 28800, which drawTime shows as
        // 00, 28, 80.
        long time = playFrames * frameMillis;
        for(int i = 0; i < counters.length; i++)
            remaining += counters[i];

        // The run is perfect only when all four counters are zero, not just counters[1].
        boolean perfect = false;
        if(remaining == 0)
            perfect = true;
        MissionTimes.recordTime(map.missionIndex, (int)time, perfect);
        // levelIndex moves to the next level whichever path follows.
        levelIndex = map.missionIndex + 1;
        // After the final level, a closing transition returns to the title through state 2.
        if(map.missionIndex >= Level.levelCount() - 1)
        {
            setMenuCommands(null, null);
            transition.start(13, transitionSteps, true, false, 3, 0);
            setState(2);
            return;
        }
        // If the next level lies beyond the first unplayed level of the newest unlocked section,
        // the next section is still locked, so level select opens on it to show its unlock text.
        // Example: finishing level 10 while section 1 stays locked makes firstUnlockedLevel 10, so
        // levelIndex 11 goes to level select on section 1. Otherwise state 4 loads levelIndex
        // directly.
        if(levelIndex > firstUnlockedLevel())
        {
            transition.start(9, transitionSteps, false, false, 3, 0);
            setState(15);
            player.health = -1;
            listScroll = 0;
            sectionIndex = lastSectionUnlocked() + 1;
            setMenuCommands(cmdBack, cmdErase);
            return;
        }
        setState(4);
        transition.start(9, transitionSteps, false, false, 3, 0xffffff);
    }

    /**
     * Allocates an Effect from the pool into the front or back list and initialises it. A full
     * list drops the request, and a front request never falls back to the back list.
     */
    public final void addEffect(boolean front, int type, int x, int y, int heading, int range)
    {
        if(front && frontCount < frontEffects.length)
        {
            frontEffects[frontCount] = Effect.allocate();
            Effect.get(frontEffects[frontCount]).init(type, x, y, heading, range);
            frontCount++;
            return;
        }
        if(!front && backCount < backEffects.length)
        {
            backEffects[backCount] = Effect.allocate();
            Effect.get(backEffects[backCount]).init(type, x, y, heading, range);
            backCount++;
        }
    }

    /**
     * Works as addEffect, but initialises a shaped effect; initShape takes the shape argument
     * first.
     */
    public final void addShapedEffect(boolean front, int x, int y, int heading, int length, int spread, int duration, int damage, 
            int colour, int shape)
    {
        if(front && frontCount < frontEffects.length)
        {
            frontEffects[frontCount] = Effect.allocate();
            Effect.get(frontEffects[frontCount]).initShape(shape, x, y, heading, length, spread, duration, damage, colour);
            frontCount++;
            return;
        }
        if(!front && backCount < backEffects.length)
        {
            backEffects[backCount] = Effect.allocate();
            Effect.get(backEffects[backCount]).initShape(shape, x, y, heading, length, spread, duration, damage, colour);
            backCount++;
        }
    }

    /**
     * Releases the effect unless it has already finished (state -1), then moves the last id into
     * its slot. List order is not kept, so callers iterate backwards.
     */
    private void removeFrontEffect(int index)
    {
        Effect effect;
        if((effect = Effect.get(frontEffects[index])).state != -1)
            effect.init(-1, -1, -1, 0, 0);
        frontEffects[index] = frontEffects[frontCount - 1];
        frontCount--;
    }

    private void removeBackEffect(int index)
    {
        Effect effect;
        if((effect = Effect.get(backEffects[index])).state != -1)
            effect.init(-1, -1, -1, 0, 0);
        backEffects[index] = backEffects[backCount - 1];
        backCount--;
    }

    /**
     * Centres the view rectangle on (x, y). The top-left may go negative or past the 756-pixel
     * map, and paintWorld greys out that area.
     */
    private void setView(int x, int y)
    {
        viewX = x - screenWidth / 2;
        viewY = y - screenHeight / 2;
        targetX = x;
        targetY = y;
    }

    /**
     * Draws only white until the string table is loaded. It then shows entries 54 and 53 centred
     * (anchor 17 is TOP|HCENTER), and a progress line of entry 27, a two-digit percent and entry
     * 23, centred on the width measured with "99".
     */
    private void paintLoading(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(allStrings != null)
        {
            int centerX = screenWidth / 2;
            Font font = Font.getDefaultFont();
            int blockHeight = font.getHeight() * 4;
            int y = screenHeight / 2 - blockHeight / 2;
            g.setColor(255);
            g.drawChars(stringChars(54), 0, charLength, centerX, y, 17);
            y += font.getHeight() + 2;
            g.drawChars(stringChars(53), 0, charLength, centerX, y, 17);
            y += font.getHeight();
            y += font.getHeight();
            g.setColor(0);
            int width = font.charsWidth(stringChars(27), 0, charLength) + font.charsWidth(two_digit_strings[99], 0, 2) + font.charsWidth(stringChars(23), 0, charLength);
            int x = screenWidth / 2 - width / 2;
            g.drawChars(stringChars(27), 0, charLength, x, y, 20);
            x += font.charsWidth(stringChars(27), 0, charLength);
            // The display has two digits, so 100 is held at 99; this writes back into
            // loadProgress.
            loadProgress = Math.min(99, loadProgress);
            g.drawChars(two_digit_strings[loadProgress], 0, 2, x, y, 20);
            x += font.charsWidth(two_digit_strings[99], 0, 2);
            g.drawChars(stringChars(23), 0, charLength, x, y, 20);
        }
    }

    private void paintSplash(Graphics g)
    {
        paintLoading(g);
    }

    /**
     * Anchor 65 is BASELINE|HCENTER, which centres entry 55 on the middle of the screen.
     */
    private static void paintEraseConfirm(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawChars(stringChars(55), 0, charLength, screenWidth / 2, screenHeight / 2, 65);
    }

    /**
     * Returns the first level without a saved time in the newest unlocked section, or that
     * section's last level when all of them are timed. Example: with only section 0 open and
     * levels 0-4 timed, it returns 5.
     */
    private int firstUnlockedLevel()
    {
        int section = lastSectionUnlocked();
        int first;
        int end;
        if(section == sectionStarts.length - 1)
        {
            first = sectionStarts[section];
            end = Level.levelCount();
        } else
        {
            first = sectionStarts[section];
            end = sectionStarts[section + 1];
        }
        int last = end - 1;
        for(int level = first; level <= last; level++)
            if(!MissionTimes.hasTime(level))
                return level;

        return last;
    }

    /**
     * True when every level in the section has a time.
     */
    private boolean sectionComplete(int section)
    {
        int first = sectionStarts[section];
        int last = Level.levelCount() - 1;
        if(section < sectionStarts.length - 1)
        {
            first = sectionStarts[section];
            last = sectionStarts[section + 1] - 1;
        }
        for(int level = first; level <= last; level++)
            if(!MissionTimes.hasTime(level))
                return false;

        return true;
    }

    /**
     * Walks sections 1 to 3 and returns the section before the first one whose unlock rule in
     * levelLimits fails, or 3 when all pass; section 0 is always open. A rule of 0 needs level 0
     * and the previous section's last level timed, a positive rule adds the cap on summed time,
     * and -1 needs every level before the section marked. Each call reads MissionTimes afresh, so
     * the result follows new records at once.
     */
    private int lastSectionUnlocked()
    {
        int section;
        for(section = 1; section < sectionStarts.length; section++)
            if(levelLimits[section - 1] == 0)
            {
                if(!MissionTimes.hasTime(0) || !MissionTimes.hasTime(sectionStarts[section] - 1))
                    return section - 1;
            } else
            if(levelLimits[section - 1] > 0)
            {
                if(!MissionTimes.hasTime(0) || !MissionTimes.hasTime(sectionStarts[section] - 1) || sumRange(sectionStarts[section - 1], sectionStarts[section] - 1) > levelLimits[section - 1])
                    return section - 1;
            } else
            if(levelLimits[section - 1] == -1)
            {
                for(int level = 0; level < sectionStarts[section]; level++)
                    if(!MissionTimes.isMarked(level))
                        return section - 1;

            }

        return section - 1;
    }

    /**
     * Sums saved times for levels first through last, stopping at the level count; untimed levels
     * add whatever getTime returns for them.
     */
    private static int sumRange(int first, int last)
    {
        int total = 0;
        for(int level = first; level <= last && level < Level.levelCount(); level++)
            total += MissionTimes.getTime(level);

        return total;
    }

    /**
     * Compares a segment with string-table entry stringIndex. stringChars is called first because
     * it sets charLength, which the length check reads.
     */
    private static boolean segmentMatches(char chars[], int length, int stringIndex)
    {
        char expected[] = stringChars(stringIndex);
        if(length != charLength)
            return false;
        for(int i = 0; i < length; i++)
            if(chars[i] != expected[i])
                return false;

        return true;
    }

    /**
     * State 13 screen. Uses a white fill for sprite icons and a large viewport so icons drawn at
     * screen coordinates fall inside it, then restores the map's ground colour. The text starts 4
     * pixels down and moves up by scrollY.
     */
    private void paintHelp(Graphics g)
    {
        SpriteRenderer.setFillColor(0xffffff);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        SpriteRenderer.tick(frameCounter);
        SpriteRenderer.setViewport(0, 0, 10000, 10000);
        int top = 4 - MathTables.fromFixed(scrollY);
        Font font = Font.getDefaultFont();
        int height = font.getHeight();
        int lineGap = height + 2;
        int textEnd = top + drawWrappedText(g, helpStrings[helpIndex], 5, top, screenWidth - 5, -1, -1);
        int promptY = textEnd + lineGap;
        g.setColor(colorHi);
        g.drawChars(stringChars(29), 0, charLength, screenWidth / 2, promptY, 17);
        SpriteRenderer.setFillColor(map.backgroundColor);
        // scrollMax only grows. It becomes the scroll, in fixed point, at which the bottom of the
        // prompt's line meets the bottom of the screen, less one unit.
        scrollMax = Math.max(scrollMax, (scrollY + MathTables.toFixed(promptY + lineGap)) - MathTables.toFixed(screenHeight) - 1);
        int arrowHeight = height + 6;
        // Removes any translation so the arrows are placed in screen coordinates.
        g.translate(-1 * g.getTranslateX(), -1 * g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        if(scrollY > 0)
        {
            g.setColor(colorHi);
            g.fillArc(screenWidth - 16 - 8, 0 - arrowHeight / 2, 16, arrowHeight, 240, 60);
        }
        if(scrollY < scrollMax)
        {
            g.setColor(colorLo);
            g.fillArc(screenWidth - 16 - 8, screenHeight - arrowHeight / 2, 16, arrowHeight, 60, 60);
        }
    }

    private static void paintBlank(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
    }

    public final void removeHeat(int x, int y)
    {
        map.removeHeat(x, y);
    }

    public final byte heatAt(int x, int y)
    {
        return map.heatAt(x, y);
    }

    /**
     * State 3 screen: the demo world, then the menu boxes centred as a column. All boxes share the
     * width of the widest label plus 8. The selected box is drawn 14 pixels wider on each side
     * with a pulsing red-tinted frame, clipped to itself, and gets up or down wedges when there is
     * an item to move to.
     */
    private void paintMenu(Graphics g)
    {
        paintWorld(g);
        Font font = Font.getDefaultFont();
        int itemHeight = font.getHeight() + 8;
        int totalHeight = menuItems.length * (itemHeight + 5);
        int y = screenHeight / 2 - totalHeight / 2;
        int arrowHeight = itemHeight - 6;
        int itemWidth = 0;
        for(int i = 0; i < menuItems.length; i++)
            itemWidth = Math.max(itemWidth, font.stringWidth(menuItems[i]));

        itemWidth += 8;
        int x = screenWidth / 2 - itemWidth / 2;
        // paintWorld left a world translation, which is removed so the menu boxes use screen
        // coordinates.
        g.translate(-1 * g.getTranslateX(), -1 * g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < menuItems.length; i++)
        {
            if(menuSelection == i)
            {
                g.setClip(x - 14, y, itemWidth + 28, itemHeight);
                // OR-ing with 0xff0000 keeps red at full while green and blue pulse.
                g.setColor(colorHi | 0xff0000);
                g.fillRoundRect(x - 14, y, itemWidth + 28, itemHeight, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(x - 14, y + 3, itemWidth + 28, itemHeight - 6, 6, 6);
            } else
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRoundRect(x, y, itemWidth, itemHeight, 6, 6);
                g.setColor(0xffffff);
                g.fillRoundRect(x + 3, y + 3, itemWidth - 6, itemHeight - 6, 6, 6);
            }
            if(menuSelection == i)
            {
                if(i > 0)
                {
                    g.setColor(colorHi);
                    g.fillArc(x - 3 - 7, (y + 3) - arrowHeight / 2, 14, arrowHeight, 240, 60);
                }
                if(i < menuItems.length - 1)
                {
                    g.setColor(colorLo);
                    g.fillArc(x - 3 - 7, (y + 3 + (itemHeight - 6)) - arrowHeight / 2, 14, arrowHeight, 60, 60);
                }
            }
            g.setColor(0);
            g.drawString(menuItems[i], screenWidth / 2, y + 4, 17);
            y += itemHeight + 5;
        }

    }

    private static void paintBlack(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
    }

    /**
     * Draws the play view in world coordinates: after the translate, (viewX, viewY) is the
     * screen's top-left. The drawing order is out-of-map grey, tiles, optional 3D walls, edge
     * markers for off-screen hostile cells, back effects, objects, the pending strike, then the
     * player and front effects while the player is alive.
     */
    private void paintWorld(Graphics g)
    {
        // translate is relative, so the current translation is subtracted along with the view
        // offset.
        g.translate(-1 * viewX - g.getTranslateX(), -1 * viewY - g.getTranslateY());
        g.setClip(viewX, viewY, screenWidth, screenHeight);
        int right = viewX + screenWidth;
        int bottom = viewY + screenHeight;
        // grey out everything outside the 756 x 756 map
        g.setColor(0x888888);
        if(viewX < 0)
        {
            if(viewY < 0)
            {
                SpriteRenderer.fillArea(g, viewX, viewY, right - viewX, 0 - viewY);
                SpriteRenderer.fillArea(g, viewX, 0, 0 - viewX, bottom);
            } else
            if(bottom <= 756)
            {
                SpriteRenderer.fillArea(g, viewX, viewY, 0 - viewX, screenHeight);
            } else
            {
                SpriteRenderer.fillArea(g, viewX, viewY, 0 - viewX, bottom - viewY);
                SpriteRenderer.fillArea(g, 0, 756, right - viewX, bottom - 756);
            }
        } else
        if(right > 756)
        {
            if(viewY < 0)
            {
                SpriteRenderer.fillArea(g, viewX, viewY, right - viewX, 0 - viewY);
                SpriteRenderer.fillArea(g, 756, 0, right - 756, bottom - viewY);
            } else
            if(bottom > 756)
            {
                SpriteRenderer.fillArea(g, viewX, 756, right - viewX, bottom - 756);
                SpriteRenderer.fillArea(g, 756, viewY, right - 756, 756 - viewY);
            } else
            {
                SpriteRenderer.fillArea(g, 756, viewY, right - 756, screenHeight);
            }
        } else
        if(viewY < 0)
            SpriteRenderer.fillArea(g, viewX, viewY, screenWidth, 0 - viewY);
        else
        if(bottom > 756)
            SpriteRenderer.fillArea(g, viewX, 756, screenWidth, bottom - 756);
        // SpriteRenderer gets the same view rectangle as the clip.
        SpriteRenderer.setViewport(viewX, viewY, screenWidth, screenHeight);
        for(int i = 0; i < viewTileCount; i++)
            viewTiles[i].paint(g);

        if(walls3d)
            SpriteRenderer.drawWalls(g);
        g.setColor(0xff0000);
        boolean topLeft = false;
        boolean bottomLeft = false;
        boolean topRight = false;
        boolean bottomRight = false;
        // Markers for cells within three quarters of a screen width of the player are 6 pixels
        // square, and farther ones 4.
        int nearDistance = (screenWidth * 3) / 4;
        int px = player.getX();
        int py = player.getY();
        // markers on the screen edge for targets outside the view
        for(int i = 0; i < hudCount; i++)
        {
            int id = hudCells[i];
            int cx = Cell.drawX(id);
            int cy = Cell.drawY(id);
            if(Cell.isHostile(id))
                g.setColor(0xff0000);
            else
                g.setColor(0xffffff);
            int size;
            int half;
            if(Geometry.distance(cx - px, cy - py) < nearDistance)
            {
                size = 6;
                half = 3;
            } else
            {
                size = 4;
                half = 2;
            }
            int markX;
            int markY;
            // Each off-screen cell is projected onto the nearest screen edge, and on-screen cells
            // are skipped. Cells beyond two edges at once draw at most one marker per corner per
            // frame.
            if(cx < viewX)
            {
                if(cy < viewY)
                {
                    if(topLeft)
                        continue;
                    topLeft = true;
                    markX = viewX;
                    markY = viewY;
                } else
                if(cy < bottom)
                {
                    markX = viewX;
                    markY = cy - half;
                } else
                {
                    if(bottomLeft)
                        continue;
                    bottomLeft = true;
                    markX = viewX;
                    markY = bottom - size;
                }
            } else
            if(cx < right)
            {
                if(cy < viewY)
                {
                    markX = cx - half;
                    markY = viewY;
                } else
                {
                    if(cy <= bottom)
                        continue;
                    markX = cx - half;
                    markY = bottom - size;
                }
            } else
            if(cy < viewY)
            {
                if(topRight)
                    continue;
                topRight = true;
                markX = right - size;
                markY = viewY;
            } else
            if(cy < bottom)
            {
                markX = right - size;
                markY = cy - half;
            } else
            {
                if(bottomRight)
                    continue;
                bottomRight = true;
                markX = right - size;
                markY = bottom - size;
            }
            g.fillRect(markX, markY, size, size);
        }

        for(int i = 0; i < backCount; i++)
            Effect.get(backEffects[i]).paint(g);

        for(int i = 0; i < objectCount; i++)
            GameObject.getObject(objectIds[i]).draw(g);

        if(shotTimer > 0L)
            SpriteRenderer.drawStrike(g, shotX, shotY, frameCounter);
        // Front effects are drawn only while the player is alive.
        if(player.health > 0)
        {
            player.paint(g);
            for(int i = 0; i < frontCount; i++)
                Effect.get(frontEffects[i]).paint(g);

        }
    }

    /**
     * State 10 screen. Over the world, a box opens and closes with resultsAnim: at 512 it is half
     * of five text rows high, and at 0 nothing is drawn. It shows the title, a bonus note when
     * everything was destroyed on a level not yet marked, the run time, and the difference from
     * the stored best when one exists.
     */
    private void paintResults(Graphics g)
    {
        paintWorld(g);
        g.translate(-1 * g.getTranslateX(), -1 * g.getTranslateY());
        Font font = Font.getDefaultFont();
        int height = font.getHeight();
        int fullHeight = height * 5;
        int boxHeight;
        if(resultsAnim > 0)
        {
            boxHeight = MathTables.fromFixed(resultsAnim * fullHeight);
        } else
        {
            if(resultsAnim >= 0)
                return;
            boxHeight = MathTables.fromFixed(Math.abs(resultsAnim * fullHeight));
        }
        int top = screenHeight / 2 - boxHeight / 2;
        g.setClip(0, top, screenWidth, boxHeight);
        g.setColor(0xffffff);
        g.fillRect(0, top, screenWidth, boxHeight);
        g.setColor(0);
        int hostileLeft = counters[0];
        int targetsLeft = counters[1];
        boolean allDestroyed = false;
        if(hostileLeft + targetsLeft == 0)
            allDestroyed = true;
        long time = playFrames * frameMillis;
        int best = MissionTimes.getTime(map.missionIndex);
        boolean completed = MissionTimes.hasTime(map.missionIndex);
        boolean bonus = MissionTimes.isMarked(map.missionIndex);
        // It is a record when there is no stored time or this run beats it; an equal time is not a
        // record.
        boolean newRecord = !(completed && best <= time);
        boolean showBonus = !bonus && allDestroyed;
        int centerX = screenWidth / 2;
        int y = top + 3;
        g.setColor(colorLo);
        g.fillRect(0, top, screenWidth, (y - top) + height);
        int width = font.charsWidth(stringChars(4), 0, charLength);
        if(showBonus)
        {
            width += 4;
            width = width + font.charsWidth(stringChars(9), 0, charLength) + font.charsWidth(stringChars(8), 0, charLength) + font.charsWidth(stringChars(10), 0, charLength);
        }
        int x = centerX - width / 2;
        int titleWidth = font.charsWidth(stringChars(4), 0, charLength);
        g.setColor(colorHi);
        g.drawChars(stringChars(4), 0, charLength, x, y, 20);
        x += titleWidth + 4;
        if(showBonus)
        {
            g.setColor(0);
            g.drawChars(stringChars(9), 0, charLength, x, y, 20);
            x += font.charsWidth(stringChars(9), 0, charLength);
            g.setColor(colorHi);
            g.drawChars(stringChars(8), 0, charLength, x, y, 20);
            x += font.charsWidth(stringChars(8), 0, charLength);
            g.setColor(0);
            g.drawChars(stringChars(10), 0, charLength, x, y, 20);
            font.charsWidth(stringChars(10), 0, charLength);
        }
        y += height;
        int diffColor = 0xff0000;
        int timeLineWidth = font.charsWidth(stringChars(13), 0, charLength) + timeWidth((int)time, font) + (3 + font.charsWidth(stringChars(20), 0, charLength));
        if(!completed || newRecord)
            diffColor = 0xff00;
        x = centerX - timeLineWidth / 2;
        g.setColor(0);
        g.drawChars(stringChars(13), 0, charLength, x, y, 20);
        x += font.charsWidth(stringChars(13), 0, charLength);
        x += drawTime((int)time, 0xff00, 0, x, y, font, g);
        g.setColor(0);
        g.drawChars(stringChars(20), 0, charLength, x + 3, y, 20);
        font.charsWidth(stringChars(20), 0, charLength);
        // Example: best 30000 and run 28800 make a record, and the difference of 1200 is drawn
        // after entry 25, in green, as 00, 01, 20.
        if(completed)
        {
            y += height;
            long diff = best - time;
            if(!completed)
                diff = 0L;
            long absDiff = Math.abs(diff);
            int diffX = centerX - (timeWidth((int)absDiff, font) + font.charsWidth(stringChars(9), 0, charLength) + font.charsWidth(stringChars(10), 0, charLength)) / 2;
            g.setColor(0);
            g.drawChars(stringChars(9), 0, charLength, diffX, y, 20);
            diffX += font.charsWidth(stringChars(9), 0, charLength);
            int label;
            if(newRecord)
            {
                g.setColor(0);
                g.setColor(diffColor);
                g.drawChars(stringChars(25), 0, charLength, diffX, y, 20);
                label = 25;
            } else
            {
                g.setColor(diffColor);
                g.drawChars(stringChars(26), 0, charLength, diffX, y, 20);
                label = 26;
            }
            diffX += font.charsWidth(stringChars(label), 0, charLength) + 2;
            diffX += drawTime((int)absDiff, diffColor, 0, diffX, y, font, g);
            g.setColor(0);
            g.drawChars(stringChars(10), 0, charLength, diffX, y, 20);
            font.charsWidth(stringChars(10), 0, charLength);
        }
        y += height;
        g.setColor(colorHi);
        g.drawChars(stringChars(29), 0, charLength, screenWidth / 2, y, 17);
        g.setColor(0);
        g.drawRect(0, top, screenWidth - 1, boxHeight - 1);
    }

    /**
     * State 11 screen: the same animated box holding the mission name and description, then the
     * best time, with entry 24 if the mission is marked, or entry 28 when it has no time yet.
     */
    private void paintSummary(Graphics g)
    {
        String name = map.missionName();
        String description = map.missionDescription();
        paintWorld(g);
        g.translate(-1 * g.getTranslateX(), -1 * g.getTranslateY());
        Font font = Font.getDefaultFont();
        int height = font.getHeight();
        int fullHeight = height * 5;
        int boxHeight;
        if(resultsAnim > 0)
        {
            boxHeight = MathTables.fromFixed(resultsAnim * fullHeight);
        } else
        {
            if(resultsAnim >= 0)
                return;
            boxHeight = MathTables.fromFixed(Math.abs(resultsAnim * fullHeight));
        }
        int top = screenHeight / 2 - boxHeight / 2;
        g.setClip(0, top, screenWidth, boxHeight);
        g.setColor(0xffffff);
        g.fillRect(0, top, screenWidth, boxHeight);
        g.setColor(0);
        int best = MissionTimes.getTime(map.missionIndex);
        boolean completed = MissionTimes.hasTime(map.missionIndex);
        boolean bonus = MissionTimes.isMarked(map.missionIndex);
        int centerX = screenWidth / 2;
        int y = top + 3;
        g.setColor(colorLo);
        g.fillRect(0, top, screenWidth, (y - top) + height);
        g.setColor(colorHi);
        g.drawString(name, centerX, y, 17);
        y += height;
        g.setColor(0);
        g.drawString(description, centerX, y, 17);
        y += height;
        if(!completed)
        {
            g.setColor(0xff0000);
            g.drawChars(stringChars(28), 0, charLength, centerX, y, 17);
        } else
        {
            int x = centerX - timeWidth(best, font) / 2;
            x += drawTime(best, 0xff00, 0, x, y, font, g);
            if(bonus)
            {
                g.setColor(colorHi);
                g.drawChars(stringChars(24), 0, charLength, x, y, 20);
            }
        }
        y += height;
        g.setColor(colorHi);
        g.drawChars(stringChars(29), 0, charLength, screenWidth / 2, y, 17);
        g.setColor(0);
        g.drawRect(0, top, screenWidth - 1, boxHeight - 1);
    }

    /**
     * Width of a drawn time. The value is ignored because each field is measured as "99", which
     * gives one width for every time, so the centring does not jump.
     */
    private static int timeWidth(int time, Font font)
    {
        return 1 + font.charsWidth(two_digit_strings[99], 0, 2) + 1 + font.charsWidth(stringChars(18), 0, charLength) + 1 + font.charsWidth(two_digit_strings[99], 0, 2) + 1 + font.charsWidth(stringChars(19), 0, charLength) + 1 + font.charsWidth(two_digit_strings[99], 0, 2);
    }

    /**
     * Draws time (milliseconds) as minutes, seconds and hundredths with separators (entry 19, then
     * 18), each part offset by 1 pixel, and returns the width used. Example: 75430 gives 01, 15,
     * 43.
     */
    private static int drawTime(int time, int digitColor, int separatorColor, int x, int y, Font font, Graphics g)
    {
        int seconds = time / 1000;
        int minutes = seconds / 60;
        int secs = seconds - minutes * 60;
        int hundredths = time % 1000 / 10;
        int startX = x;
        g.setColor(digitColor);
        g.drawChars(two_digit_strings[minutes], 0, 2, x + 1, y, 20);
        x = x + 1 + font.charsWidth(two_digit_strings[99], 0, 2);
        g.setColor(separatorColor);
        g.drawChars(stringChars(19), 0, charLength, x + 1, y, 20);
        x = x + 1 + font.charsWidth(stringChars(19), 0, charLength);
        g.setColor(digitColor);
        g.drawChars(two_digit_strings[secs], 0, 2, x + 1, y, 20);
        x = x + 1 + font.charsWidth(two_digit_strings[99], 0, 2);
        g.setColor(separatorColor);
        g.drawChars(stringChars(18), 0, charLength, x + 1, y, 20);
        x = x + 1 + font.charsWidth(stringChars(18), 0, charLength);
        g.setColor(digitColor);
        g.drawChars(two_digit_strings[hundredths], 0, 2, x + 1, y, 20);
        x = x + 1 + font.charsWidth(two_digit_strings[99], 0, 2);
        return x - startX;
    }

    /**
     * State 6 screen: a 1/5-scale map centred on the player, shifted by the pan offset. Every
     * point goes through the same steps: subtract the player's position in fixed point, scale by
     * the zoom, add half the screen and subtract the pan. Example: on a 176-pixel-wide screen, a
     * point 100 pixels right of the player lands at 88 + 20 = 108.
     */
    private void paintMapView(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int originX = -1 * MathTables.toFixed(player.getX());
        int originY = -1 * MathTables.toFixed(player.getY());
        int zoomX = MathTables.toFixed(1) / 5;
        int zoomY = MathTables.toFixed(1) / 5;
        int panX = MathTables.fromFixed(mapOffsetX * zoomX);
        int panY = MathTables.fromFixed(mapOffsetY * zoomY);
        // Only the part of the 756-pixel map within 420 pixels of the player is filled with ground
        // colour and clipped to.
        int minX = Math.max(0, player.getX() - 420);
        int minY = Math.max(0, player.getY() - 420);
        int maxX = Math.min(756, player.getX() + 420);
        int maxY = Math.min(756, player.getY() + 420);
        int areaWidth = maxX - minX;
        int areaHeight = maxY - minY;
        int relX = MathTables.toFixed(minX) + originX;
        int relY = MathTables.toFixed(minY) + originY;
        int areaX = MathTables.fromFixed(relX * zoomX);
        int areaY = MathTables.fromFixed(relY * zoomY);
        int scaledWidth = MathTables.fromFixed(areaWidth * zoomX);
        int scaledHeight = MathTables.fromFixed(areaHeight * zoomY);
        int clipX = MathTables.fromFixed((areaX + MathTables.toFixed(screenWidth) / 2) - panX);
        int clipY = MathTables.fromFixed((areaY + MathTables.toFixed(screenHeight) / 2) - panY);
        g.setClip(clipX, clipY, scaledWidth, scaledHeight);
        g.setColor(map.backgroundColor);
        g.fillRect(clipX, clipY, scaledWidth, scaledHeight);
        int hostileColor = 0xff0000;
        int friendlyColor = 0xffffff;
        int playerColor = 255;
        // blink every other frame
        if(frameCounter % 2 == 1)
        {
            hostileColor = 0xff9999;
            friendlyColor = 0x999999;
            playerColor = 0x9999ff;
        }
        for(int i = 0; i < visibleCount; i++)
        {
            Tile tile = mapTiles[i];
            // OUTSIDE tiles draw grey, and the rest use their own colour.
            if(tile.type != Tile.OUTSIDE)
                g.setColor(tile.color);
            else
                g.setColor(0x888888);
            int tileX = MathTables.toFixed(tile.x) + originX;
            int tileY = MathTables.toFixed(tile.y) + originY;
            int tileScreenX = MathTables.fromFixed(tileX * zoomX);
            int tileScreenY = MathTables.fromFixed(tileY * zoomY);
            int tileWidth = MathTables.fromFixed(84 * zoomX);
            int tileHeight = MathTables.fromFixed(84 * zoomY);
            g.fillRect(MathTables.fromFixed((tileScreenX + MathTables.toFixed(screenWidth) / 2) - panX), MathTables.fromFixed((tileScreenY + MathTables.toFixed(screenHeight) / 2) - panY), tileWidth, tileHeight);
            int features;
            if((features = tile.featureCount) > 0)
            {
                g.setColor(0x888888);
                for(int feature = 0; feature < features; feature++)
                {
                    int kind = tile.featureType(feature);
                    int fx = tile.featureX(feature);
                    int fy = tile.featureY(feature);
                    int fw = tile.featureWidth(feature);
                    int fh = tile.featureHeight(feature);
                    int rx = MathTables.toFixed(fx) + originX;
                    int ry = MathTables.toFixed(fy) + originY;
                    int sx = MathTables.fromFixed(rx * zoomX);
                    int sy = MathTables.fromFixed(ry * zoomY);
                    int sw = MathTables.fromFixed(fw * zoomX);
                    int sh = MathTables.fromFixed(fh * zoomY);
                    int dx = MathTables.fromFixed((sx + MathTables.toFixed(screenWidth) / 2) - panX);
                    int dy = MathTables.fromFixed((sy + MathTables.toFixed(screenHeight) / 2) - panY);
                    // Feature kind 1 becomes a 3-pixel dot. Kinds 2, 5, 16 and 17 become a
                    // rectangle one pixel larger on each side, with kind 2 in its own colour.
                    // Other kinds draw nothing.
                    if(kind == 1)
                    {
                        g.setColor(26112);
                        g.fillArc(dx - 1, dy - 1, 3, 3, 0, 360);
                    } else
                    if(kind == 5 || kind == 16 || kind == 17 || kind == 2)
                    {
                        if(kind == 2)
                            g.setColor(255);
                        else
                            g.setColor(0x888888);
                        g.fillRect(dx - 1, dy - 1, sw + 2, sh + 2);
                    }
                }

            }
            int cells;
            // Cells show as black-ringed dots in the hostile or friendly colour, which blinks with
            // the frame.
            if((cells = tile.getCells(cellIds)) > 0)
            {
                for(int c = 0; c < cells; c++)
                {
                    int id = cellIds[c];
                    int rx = MathTables.toFixed(Cell.getX(id)) + originX;
                    int ry = MathTables.toFixed(Cell.getY(id)) + originY;
                    int sx = MathTables.fromFixed(rx * zoomX);
                    int sy = MathTables.fromFixed(ry * zoomY);
                    int dx = MathTables.fromFixed((sx + MathTables.toFixed(screenWidth) / 2) - panX);
                    int dy = MathTables.fromFixed((sy + MathTables.toFixed(screenHeight) / 2) - panY);
                    g.setColor(0);
                    g.fillArc(dx - 3, dy - 3, 6, 6, 0, 360);
                    if(Cell.isHostile(id))
                        g.setColor(hostileColor);
                    else
                        g.setColor(friendlyColor);
                    g.fillArc(dx - 2, dy - 2, 4, 4, 0, 360);
                }

            }
        }

        // The player is a ringed dot at its projected position, which is the screen centre less
        // the pan.
        int rx = MathTables.toFixed(player.getX()) + originX;
        int ry = MathTables.toFixed(player.getY()) + originY;
        int sx = MathTables.fromFixed(rx * zoomX);
        int sy = MathTables.fromFixed(ry * zoomY);
        int dx = MathTables.fromFixed((sx + MathTables.toFixed(screenWidth) / 2) - panX);
        int dy = MathTables.fromFixed((sy + MathTables.toFixed(screenHeight) / 2) - panY);
        g.setColor(playerColor);
        g.fillArc(dx - 4, dy - 4, 8, 8, 0, 360);
        g.setColor(255);
        g.fillArc(dx - 3, dy - 3, 6, 6, 0, 360);
    }

    private void paintFrame(Graphics g)
    {
        paintWorld(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Paints the current state. While a transition runs, drawing goes into whichever of its two
     * buffers useFirstBuffer selects; that buffer is then committed and the transition paints onto
     * the real Graphics. Otherwise drawing goes straight to g.
     */
    public final void paint(Graphics g)
    {
        Graphics target = g;
        // during a transition the screen is drawn into the transition's buffer
        if(transition.isActive())
            target = transition.useFirstBuffer ? transition.firstGraphics() : transition.secondGraphics();
        // Each state painter expects screen coordinates and a full-screen clip, so any earlier
        // translation and clip are reset.
        target.translate(-1 * target.getTranslateX(), -1 * target.getTranslateY());
        target.setClip(0, 0, screenWidth, screenHeight);
        switch(state)
        {
        case 0:
            paintLoading(target);
            break;

        case 1:
            paintSplash(target);
            break;

        case 2:
            paintBlank(target);
            break;

        case 3:
            paintMenu(target);
            break;

        case 4:
            paintBlack(target);
            break;

        case 5:
            paintWorld(target);
            break;

        case 6:
            paintMapView(target);
            break;

        case 9:
            paintFrame(target);
            break;

        case 10:
            paintResults(target);
            break;

        case 11:
            paintSummary(target);
            break;

        case 12:
            paintOptions(target);
            break;

        case 13:
            paintHelp(target);
            break;

        case 14:
            paintEraseConfirm(target);
            break;

        case 15:
            paintLevelSelect(target);
            break;

        case 16:
            paintPaused(target);
            break;

        default:
            break;
        }
        if(transition.isActive())
        {
            if(transition.useFirstBuffer)
                transition.commitFirst();
            else
                transition.commitSecond();
            transition.paint(g);
        }
    }

    /**
     * State 16 screen: entry 56 centred on a 20-pixel black band.
     */
    private static void paintPaused(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
        g.setColor(0xffffff);
        Font font = Font.getDefaultFont();
        int height = font.getHeight();
        int width = font.charsWidth(stringChars(56), 0, charLength);
        g.drawChars(stringChars(56), 0, charLength, screenWidth / 2 - width / 2, screenHeight / 2 - height / 2, 20);
    }

    /**
     * State 12 screen. Every option but the last gets its label and a line showing its value
     * (entry 60 or 61), and the highlight bar sits on that value line. The last label is the leave
     * entry and is highlighted on its own.
     */
    private static void paintOptions(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int y = 5;
        Font font = Font.getDefaultFont();
        for(int i = 0; i < optionLabels.length - 1; i++)
        {
            g.setColor(0);
            g.drawString(optionLabels[i], 5, y, 20);
            y += font.getHeight() + 2;
            if(optionIndex == i)
            {
                g.setColor(0xff00ff);
                g.fillRect(0, y, screenWidth, font.getHeight());
            }
            int label;
            if(optionValues[i])
            {
                g.setColor(65280);
                label = 60;
            } else
            {
                g.setColor(4473924);
                label = 61;
            }
            g.drawChars(stringChars(label), 0, charLength, 5, y, 20);
            y += font.getHeight() + 8;
        }

        if(optionIndex == optionLabels.length - 1)
        {
            g.setColor(0xff00ff);
            g.fillRect(0, y, screenWidth, font.getHeight());
        }
        g.setColor(0);
        g.drawString(optionLabels[optionLabels.length - 1], 5, y, 20);
    }

    /**
     * Records the held state and raises upPressed only on the edge from released to held, so
     * holding the key gives one press; the setters for the other directions and fire work the same
     * way.
     */
    public final void setUpHeld(boolean held)
    {
        if(held && !upHeld)
            upPressed = true;
        upHeld = held;
    }

    public final void setDownHeld(boolean held)
    {
        if(held && !downHeld)
            downPressed = true;
        downHeld = held;
    }

    public final void setRightHeld(boolean held)
    {
        if(held && !rightHeld)
            rightPressed = true;
        rightHeld = held;
    }

    public final void setLeftHeld(boolean held)
    {
        if(held && !leftHeld)
            leftPressed = true;
        leftHeld = held;
    }

    public final void setFireHeld(boolean held)
    {
        if(held && !fireHeld)
            firePressed = true;
        fireHeld = held;
    }

    private void pressRetry()
    {
        retryPressed = true;
    }

    private void pressQuit()
    {
        quitPressed = true;
    }

    private void pressAbort()
    {
        abortPressed = true;
    }

    private void pressNext()
    {
        nextPressed = true;
    }

    private void pressArt()
    {
        artPressed = true;
    }

    private void pressMap()
    {
        mapPressed = true;
    }

    private void pressBack()
    {
        backPressed = true;
    }

    private void pressErase()
    {
        erasePressed = true;
    }

    /**
     * Maps a softkey to its one-shot flag by object identity. cmdOptions is ignored, and
     * artCommands[0], shown when no shells remain, matches no branch and so triggers nothing.
     */
    public final void onCommand(Command command)
    {
        if(command == cmdBack)
        {
            pressBack();
            return;
        }
        if(command == cmdMap)
        {
            pressMap();
            return;
        }
        if(command == cmdOptions)
            return;
        if(command == artCommands[1])
        {
            pressArt();
            return;
        }
        if(command == artCommands[2])
        {
            pressArt();
            return;
        }
        if(command == artCommands[3])
        {
            pressArt();
            return;
        }
        if(command == cmdAbort)
        {
            pressAbort();
            return;
        }
        if(command == cmdNext)
        {
            pressNext();
            return;
        }
        if(command == cmdRetry)
        {
            pressRetry();
            return;
        }
        if(command == cmdQuit)
        {
            pressQuit();
            return;
        }
        if(command == cmdErase)
            pressErase();
    }

    /**
     * Clears the one-shot flags at the end of update; the held flags are left as they are.
     */
    private void clearInput()
    {
        firePressed = false;
        backPressed = false;
        mapPressed = false;
        artPressed = false;
        abortPressed = false;
        nextPressed = false;
        retryPressed = false;
        quitPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        erasePressed = false;
    }

    /**
     * Releases the object to its pool, then swap-removes its id.
     */
    private void removeObject(int index)
    {
        GameObject.getObject(objectIds[index]).initialize(-1, -1, -1);
        objectIds[index] = objectIds[objectCount - 1];
        objectCount--;
    }

    /**
     * Allocates and initialises a pooled object; kind selects its type and delay is stored on it.
     * Requests are dropped once 149 are live.
     */
    public final void addObject(int kind, int x, int y, int delay)
    {
        if(objectCount < objectIds.length - 1)
        {
            objectIds[objectCount] = GameObject.allocate();
            GameObject gameobject = GameObject.getObject(objectIds[objectCount]);
            gameobject.initialize(kind, x, y);
            gameobject.delay = delay;
            objectCount++;
        }
    }

    /**
     * Appends a delayed blast; requests beyond queueSize are dropped.
     */
    private void queueBlast(int radius, int x, int y, int delay)
    {
        if(queueCount < queueSize)
        {
            queueBlastRadius[queueCount] = radius;
            queueDelay[queueCount] = delay;
            queueX[queueCount] = x;
            queueY[queueCount] = y;
            queueCount++;
        }
    }

    /**
     * True when the rectangle leaves the 756 x 756 map or any tile it overlaps reports a block.
     */
    public final boolean isBlocked(int left, int top, int right, int bottom)
    {
        if(left < 0)
            return true;
        if(top < 0)
            return true;
        if(right > 756)
            return true;
        if(bottom > 756)
            return true;
        int count = map.collectTiles(queryTiles, left, top, right, bottom);
        for(int i = 0; i < count; i++)
            if(queryTiles[i].blocks(left, top, right, bottom))
                return true;

        return false;
    }

    /**
     * -1 until a canvas is built.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    /**
     * [start, end) of each string-table entry within allStrings, set by loadStrings.
     */
    public static int stringStarts[];
    public static int stringEnds[];
    /**
     * null until loadStrings succeeds; stepLoading and paintLoading use that as the test for a
     * loaded table.
     */
    public static String allStrings = null;
    /**
     * String-table entries holding the descriptions of locked sections 1, 2 and 3.
     */
    public static final int sectionIndices[] = {
        62, 63, 64
    };
    /**
     * Row n holds n as two digit chars. Level numbers, minutes, seconds, hundredths and load
     * progress index it directly.
     */
    public static char two_digit_strings[][] = new char[101][2];
    /**
     * Index into menuItems, clamped by stepMenu.
     */
    public int menuSelection = 0;
    /**
     * The order matches stepMenu's switch: 0 start, 1 exit, 2 options.
     */
    public static final String menuItems[] = {
        "START", "EXIT", "OPTIONS"
    };
    public String helpStrings[];
    /**
     * Map tile numbers that have help text. The position in this array is the help string index.
     */
    public static final int helpTiles[] = {
        1, 3, 4, 5, 6, 8, 16, 42, 48, 52, 
        56, 66, 69, 71
    };
    public int sectionStarts[];
    public int levelLimits[];
    /**
     * The scale range in fixed point, 7 to 30 units; scale starts at the maximum.
     */
    public static final int maxScale = MathTables.toFixed(30);
    private static final int minScale = MathTables.toFixed(7);
    /**
     * The frame time at full scale, 32 ms by the frame-time example, until applyScale runs.
     */
    private static int frameMillis = 1000000 / MathTables.round(maxScale);
    private static int scale = maxScale;
    private static int scaleFactor = MathTables.toFixed(1);
    /**
     * 9 before the first applyScale, and at most 8 afterwards.
     */
    private static int transitionSteps = 9;
    /**
     * helpScrollStep starts at 20 units until applyScale sets it from helpScrollSpeed.
     */
    public static final int helpScrollSpeed = MathTables.toFixed(96);
    public static int helpScrollStep = MathTables.toFixed(20);
    private int counters[];
    private int previousState;
    /**
     * Current screen: 0 loading, 1 splash, 2 start, 3 title menu, 4 level start, 5 play, 6 map, 9
     * crash, 10 results, 11 summary, 12 options, 13 help, 14 erase, 15 level select, 16 paused
     * (paint only).
     */
    public int state;
    private int pendingState;
    private boolean stateChanged;
    public GameCanvas host;
    public int frameCounter;
    public Level map;
    public int viewX;
    public int viewY;
    public Tile viewTiles[];
    public Tile startTile;
    public int viewTileCount;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public int backEffects[];
    public int frontEffects[];
    public int backCount;
    public int frontCount;
    public int levelIndex;
    /**
     * Static, so one player is shared across canvases.
     */
    public static Cursor player;
    public int objectIds[];
    public int objectCount;
    public Menu transition;
    public Command leftCommand;
    public Command rightCommand;
    public Command cmdBack;
    public Command cmdOptions;
    public Command cmdArt;
    public Command artCommands[];
    public Command cmdAbort;
    public Command cmdNext;
    public Command cmdMap;
    public Command cmdRetry;
    public Command cmdQuit;
    public Command cmdErase;
    public Command cmdSpeed;
    /**
     * Frames counted toward the run time by stepPlay.
     */
    public int playFrames;
    /**
     * Whole units of scale, used as frames per second: frameMillis is about 1000 / scaleUnit.
     */
    private static int scaleUnit;
    /**
     * Each flag lets its applyScale call run once per canvas.
     */
    public boolean startScaleApplied;
    public boolean finishScaleApplied;
    public static int eighthSecond;
    public static int ringDelay;
    public static int pulseHalf;
    public static int pulsePeriod;
    public static int pulseShade;
    /**
     * Parallel arrays of the delayed blast queue, with queueCount live entries.
     */
    public int queueBlastRadius[];
    public int queueDelay[];
    public int queueX[];
    public int queueY[];
    public int queueCount;
    public static int queueSize;
    public boolean loaded;
    public int loadProgress;
    /**
     * Memory used by each sprite load, indexed by pending count plus one.
     */
    public static long spriteMemory[];
    private int splashTimer;
    private int sectionIndex;
    private int scrollY;
    private int scrollMax;
    private Tile queryTiles[];
    private int cellIds[];
    public int nearbyCells[];
    private int lastRemaining;
    private int remainingBefore;
    private boolean levelCleared;
    private int hudCells[];
    private int hudCount;
    public long shotTimer;
    public int shotX;
    public int shotY;
    public int mapOffsetX;
    public int mapOffsetY;
    public static boolean soundOn;
    private int helpIndex;
    private int animTick;
    /**
     * Shared output of stringChars; charLength gives its valid length.
     */
    public static char charBuffer[];
    public static int charLength;
    private int selectedLine;
    private int lastSection;
    private int detailScroll;
    public int scrollLimit;
    /**
     * Pulsing grey levels, recomputed by update on every frame.
     */
    public static int colorHi;
    public static int colorLo;
    public volatile boolean paused;
    /**
     * Box animation from -1024 to 1024: positive while opening, negative while closing.
     */
    private int resultsAnim;
    public boolean resultsOpen;
    public static int targetX;
    public static int targetY;
    private int listScroll;
    /**
     * Scratch for the segment drawWrappedText is handling.
     */
    public static char segmentChars[];
    private Tile mapTiles[];
    public int visibleCount;
    /**
     * The last label is the leave item, not an option; optionValues holds one value for each other
     * label.
     */
    public static final String optionLabels[];
    public static boolean optionValues[];
    public static boolean walls3d;
    public static int optionIndex;
    public boolean firePressed;
    private boolean mapPressed;
    private boolean backPressed;
    private boolean artPressed;
    private boolean abortPressed;
    private boolean nextPressed;
    private boolean retryPressed;
    private boolean quitPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean erasePressed;

    /**
     * Runs after the static field initialisers above it, in text order, so scale already holds
     * maxScale and scaleUnit starts at 30. The pulse and delay values set here stand until the
     * first applyScale replaces them.
     */
    static 
    {
        scaleUnit = MathTables.fromFixed(scale);
        eighthSecond = 2;
        ringDelay = 1;
        pulseHalf = 8;
        pulsePeriod = 16;
        pulseShade = 32;
        queueSize = 32;
        spriteMemory = new long[11];
        soundOn = true;
        charBuffer = new char[32];
        charLength = 0;
        targetX = 0;
        targetY = 0;
        segmentChars = new char[32];
        optionLabels = new String[] {
            "3D Walls", "MENU"
        };
        optionValues = new boolean[] {
            true
        };
        walls3d = true;
        optionIndex = 0;
    }
}

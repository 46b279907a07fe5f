/*
 * Loads and runs one level of the game. The constructor, and every later resetState call, picks
 * the level's asset set and starts run on a new thread, which loads images, builds or restores the
 * level and then clears loading. While loading is set, paint draws a progress screen and
 * handleInput ignores input. After that, handleInput takes key bitmasks and elapsed milliseconds
 * and walks a chain of screen states (failed, result and summary, help, text panel, exit prompt,
 * play), and paint mirrors the same flags in what it draws. failLevel and finishLevel switch into
 * the end states, store results in MainCanvas and Records, and clear the saved session.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game session handler - main gameplay controller
public final class GameSession implements Runnable {

    // References to gameplay components
    static Banner renderer = null;
    static Level world = null;

    // Menu state
    static boolean menuActive = false;
    static String[] messageLines = null;
    /**
     * Cumulative x offsets into digitStrip, so the width of symbol d is digitWidths[d + 1] -
     * digitWidths[d]. For example, symbol 1 is 11 - 6 = 5 pixels wide, and symbol 11 is 78 - 67 =
     * 11 wide. With 13 entries, the valid symbol indexes are 0 to 11.
     */
    static final byte[] digitWidths = {0, 6, 11, 18, 24, 31, 38, 44, 51, 57, 63, 67, 78};
    /**
     * Labels built from the wrapped text of the last text panel. drawStatusLines also draws them.
     */
    static TextLabel[] menuItems = null;
    /**
     * Only showTextPanel resets it and only advanceMenu adds to it.
     */
    static int menuTime = 0;
    /**
     * Raised by finishLevel to one past the finished level, but never beyond 9.
     */
    static int highestLevel = 0;

    // Level settings
    static int levelIndex = 0, assetSet = 0;
    static boolean saveRequested;

    // Game state flags
    private boolean failed = false;
    private boolean showingResult = false;  // level complete summary
    private boolean showingSummary = false; // level unlock info
    private boolean showingHelp = false;
    /**
     * Static because the static showTextPanel and advanceMenu set and clear it.
     */
    private static boolean showingPrompt = false;
    /**
     * Set when a new level needs its intro text panel. The first play frame after loading consumes
     * it and opens showTextPanel(-10).
     */
    private boolean pendingReturn = false;
    /**
     * True while the exit confirmation is up. Besides blocking play in handleInput, it stops run
     * from overwriting the prompt's soft keys.
     */
    private boolean exitPrompt = false;

    // Menu text and icons
    private boolean showingStats = false;
    private String[] statusLines;
    /**
     * Set by resetState before the loader thread starts and cleared by run at its end, so paint
     * and handleInput never see a half-loaded level.
     */
    private boolean loading = false;
    /**
     * Position of the hint icon: x 2, directly below the digit strip (y is the strip's height).
     */
    private int iconX = 0, iconY = 0;
    static Image digitStrip, hintIcon, bannerImage;
    /**
     * Recomputed on each play frame from Banner.isPassable at the player's tile. Forced false
     * while a text panel is open, which blocks entry to phase 1.
     */
    public boolean canMove;

    // Text labels
    static TextLabel titleItem, mainItem, resultItem;

    /**
     * Copy of levelIndex for 0 to 9, set in finishLevel. It bounds which Records.unlocked entries
     * are set true.
     */
    private int levelId;
    /**
     * String index of the level's name entry, chosen by the same level table in showTextPanel and
     * finishLevel. handleInput reuses it in the summary message.
     */
    private static int messageId;
    /**
     * Created fresh by finishLevel and painted while showingSummary is set.
     */
    private static Records summaryPanel;

    // Playtime tracking
    static long elapsedMillis;
    /**
     * Result line for the finish screen, built by finishLevel from the best or current time.
     */
    static String timeText;
    /**
     * Points to the most recently constructed session.
     */
    static GameSession instance;

    // Phase: 0=normal play, 1=direction keys are passed to Banner.current
    public static int phase = 0;

    // Loading progress 0-100
    static int loadProgress;
    /**
     * While true, it keeps checkCancel from opening the exit prompt. Bit 0x20 of down still opens
     * it.
     */
    boolean keyHeld = false;

    /**
     * Building a session immediately starts loading, because resetState spawns the loader thread.
     * renderer is read from Banner.current at this point, so Banner.current must already be set.
     */
    public GameSession(int levelNum) {
        instance = this;
        renderer = Banner.current;
        levelIndex = levelNum;
        saveRequested = false;
        canMove = true;
        resetState();
    }

    // Loads all resources and initializes level
    public final void run() {
        // Runs on the loader thread started by resetState. loadProgress climbs in steps of 10 so
        // drawLoading can show a percentage.
        loadProgress = 0;
        titleItem = null;
        world = null;
        Sprite.reset();
        // The old title, world and sprites were dropped just above, so this collection and the
        // yields below give that memory a chance to be reclaimed before the new images are
        // allocated.
        System.gc();
        for (int i = 0; i < 10; i++) Thread.yield();
        
        loadProgress = 1;
        // Images guarded by a null check are shared by every asset set and load once. Images
        // chosen by assetSet below are replaced on every load.
        if (LogoSheet.image == null) LogoSheet.image = MainCanvas.loadImage(42569, 560, 1);
        // The strip's height is used below to place the hint icon. If the strip fails to load,
        // paint skips drawTimer altogether.
        if (digitStrip == null) digitStrip = MainCanvas.loadImage(42235, 334, 1);
        if (digitStrip != null) {
            iconX = 2;
            iconY = digitStrip.getHeight();
        }
        if (hintIcon == null) hintIcon = MainCanvas.loadImage(43129, 540, 1);
        if (bannerImage == null) bannerImage = MainCanvas.loadImage(43669, 3808, 1);
        
        loadProgress = 10;
        if (Level.spriteSheet == null) Level.spriteSheet = MainCanvas.loadImage(0, 5660, 2);
        // Asset sets 0 to 3 each have their own image. Any other value falls back to set 0's
        // image.
        switch (assetSet) {
            case 0: Level.tallSprite = MainCanvas.loadImage(5660, 2027, 2); break;
            case 1: Level.tallSprite = MainCanvas.loadImage(7687, 2241, 2); break;
            case 2: Level.tallSprite = MainCanvas.loadImage(9928, 2216, 2); break;
            case 3: Level.tallSprite = MainCanvas.loadImage(12144, 2205, 2); break;
            default: Level.tallSprite = MainCanvas.loadImage(5660, 2027, 2); break;
        }
        
        // This switch has no default, so an assetSet outside 0..3 keeps the previous backdrop and
        // overlay.
        switch (assetSet) {
            case 0: Banner.backdrop = MainCanvas.loadImage(1392, 7654, 1); Banner.overlay = MainCanvas.loadImage(37939, 995, 1); break;
            case 1: Banner.backdrop = MainCanvas.loadImage(9046, 9141, 1); Banner.overlay = MainCanvas.loadImage(38934, 1111, 1); break;
            case 2: Banner.backdrop = MainCanvas.loadImage(18187, 9350, 1); Banner.overlay = MainCanvas.loadImage(40045, 1079, 1); break;
            case 3: Banner.backdrop = MainCanvas.loadImage(27537, 9137, 1); Banner.overlay = MainCanvas.loadImage(41124, 1111, 1); break;
        }
        
        loadProgress = 20;
        switch (assetSet) {
            case 0: TileSheet.image = MainCanvas.loadImage(14349, 776, 2); break;
            case 1: TileSheet.image = MainCanvas.loadImage(15125, 1197, 2); break;
            case 2: TileSheet.image = MainCanvas.loadImage(16322, 1221, 2); break;
            case 3: TileSheet.image = MainCanvas.loadImage(17543, 1196, 2); break;
            default: TileSheet.image = MainCanvas.loadImage(14349, 776, 2); break;
        }
        
        loadProgress = 30;
        switch (assetSet) {
            case 0: SpriteSheet.image = MainCanvas.loadImage(18739, 872, 2); break;
            case 1: SpriteSheet.image = MainCanvas.loadImage(19611, 999, 2); break;
            case 2: SpriteSheet.image = MainCanvas.loadImage(20610, 1005, 2); break;
            case 3: SpriteSheet.image = MainCanvas.loadImage(21615, 980, 2); break;
            default: SpriteSheet.image = MainCanvas.loadImage(18739, 872, 2); break;
        }
        
        loadProgress = 40;
        switch (assetSet) {
            case 0: EffectSheet.image = MainCanvas.loadImage(22595, 1244, 2); break;
            case 1: EffectSheet.image = MainCanvas.loadImage(23839, 1693, 2); break;
            case 2: EffectSheet.image = MainCanvas.loadImage(25532, 1751, 2); break;
            case 3: EffectSheet.image = MainCanvas.loadImage(27283, 1741, 2); break;
            default: EffectSheet.image = MainCanvas.loadImage(22595, 1244, 2); break;
        }
        
        loadProgress = 50;
        if (BackgroundSheet.image == null) BackgroundSheet.image = MainCanvas.loadImage(29024, 1516, 2);
        
        loadProgress = 60;
        switch (assetSet) {
            case 0: EnemySheet.image = MainCanvas.loadImage(30540, 1619, 2); break;
            case 1: EnemySheet.image = MainCanvas.loadImage(32159, 1930, 2); break;
            case 2: EnemySheet.image = MainCanvas.loadImage(34089, 1930, 2); break;
            case 3: EnemySheet.image = MainCanvas.loadImage(36019, 2092, 2); break;
            default: EnemySheet.image = MainCanvas.loadImage(30540, 1619, 2); break;
        }
        
        loadProgress = 70;
        switch (assetSet) {
            case 0: IconSheet.image = MainCanvas.loadImage(38111, 379, 2); break;
            case 1: IconSheet.image = MainCanvas.loadImage(38490, 574, 2); break;
            case 2: IconSheet.image = MainCanvas.loadImage(39064, 623, 2); break;
            case 3: IconSheet.image = MainCanvas.loadImage(39687, 597, 2); break;
            default: IconSheet.image = MainCanvas.loadImage(38111, 379, 2); break;
        }
        
        loadProgress = 80;
        if (FontSheet.image == null) FontSheet.image = MainCanvas.loadImage(40284, 552, 2);
        if (FontSheet.smallImage == null) FontSheet.smallImage = MainCanvas.loadImage(40836, 294, 2);
        // Exit-prompt label, created once and kept across levels.
        if (mainItem == null) mainItem = new TextLabel(StringTable.strings[17], 0);
        
        loadProgress = 90;
        // A level above -1 means a saved session, which is restored along with its elapsed time.
        // failLevel and finishLevel set it to -1 so the next load starts fresh.
        if (MainCanvas.savedLevel > -1) {
            // Restores the saved state instead of starting fresh. elapsedMillis is overwritten
            // after resetState zeroed it, so the timer continues from the saved time.
            Banner.restore(levelIndex);
            elapsedMillis = MainCanvas.savedTime;
        } else {
            Banner.start(levelIndex);
        }
        // Banner.start or Banner.restore must come first, because Level.instance is read only
        // after them.
        world = Level.instance;
        
        // Start tile coordinates become pixels at 32 pixels per tile; for example, column 3 gives
        // x = 96.
        new Flag(Level.startCol * 32, Level.startRow * 32);
        loadProgress = 100;
        
        if (!exitPrompt) MainCanvas.setSoftKeys(null, StringTable.strings[17]);
        // Cleared last, so paint and handleInput switch to play only after world and the flag
        // exist.
        loading = false;
    }

    // Resets level state for new level
    public final void resetState() {
        // Set before the loader thread starts, so no frame can draw or update the level that is
        // being replaced.
        loading = true;
        menuActive = false;
        failed = false;
        showingResult = false;
        showingSummary = false;
        exitPrompt = false;
        Level.treasureMissing = false;
        elapsedMillis = 0L;
        showingStats = false;
        statusLines = null;
        MainCanvas.setSoftKeys(null, null);
        
        // Reloaded on every level start. showTextPanel later reads Settings.levelNames.
        Settings.load();
        
        // Map level to its asset set
        switch(levelIndex) {
            // Levels are grouped in pairs per asset set, with levels 8 and 9 reusing set 0. Levels
            // outside 0 to 9 also get set 0.
            case 0: case 1: case 8: case 9: assetSet = 0; break;
            case 2: case 3: assetSet = 1; break;
            case 4: case 5: assetSet = 2; break;
            case 6: case 7: assetSet = 3; break;
            default: assetSet = 0; break;
        }
        // A fresh level always begins outside phase 1.
        phase = 0;
        // The loader thread reads assetSet and levelIndex while it runs. It finishes by clearing
        // loading, which paint and handleInput wait on.
        new Thread(this).start();
        
        // Only fresh starts show intro text. A restored session skips both the level 0 help screen
        // and the intro panel.
        if (MainCanvas.savedLevel < 0) {
            if (levelIndex == 0) {
                // Level 0 starts with a text screen
                showText(StringTable.strings[101]);
                return;
            }
            // Deferred to handleInput, which ignores input until loading ends, so the intro panel
            // opens on the first play frame.
            pendingReturn = true;
        }
    }

    // Renders the game screen
    public final void paint(Graphics g) {
        // Checked before loading, because the summary screen draws only the backdrop, the message
        // text and summaryPanel, and needs no level data.
        if (showingSummary) {
            Banner.drawBackdrop(g);
            MainCanvas.drawTextLines(g, 120, 0, 80, Graphics.HCENTER);
            summaryPanel.paint(g, 31, 80);
            return;
        }
        
        // While loading, only the progress screen is drawn; the level and its flags may be half
        // built.
        if (loading) {
            drawLoading(g);
            return;
        }
        
        Banner.drawOverlay(g);
        if (digitStrip != null) drawTimer(g);
        // drawTimer leaves the clip narrowed to the last digit or box, so the full 240 by 320
        // screen is restored before the panels are drawn.
        g.setClip(0, 0, 240, 320);
        
        if (showingHelp) {
            drawHelpPanel(g);
        } else if (menuActive && !showingStats) {
            drawInfoPanel(g);
        }
        
        // End-of-level text is centred on the screen. resultItem goes just below the title: 160
        // plus half the title's line height plus 2.
        if (failed || showingResult) {
            g.setClip(0, 0, 240, 320);
            if (titleItem != null) titleItem.draw(g, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            if (showingResult && resultItem != null) {
                // Returns so nothing else is drawn over the result text.
                resultItem.draw(g, 120, 160 + titleItem.getLineHeight() / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                return;
            }
        } else if (showingStats) drawStatusLines(g);
        else if (exitPrompt && !showingHelp && !showingPrompt) {
            g.setClip(0, 0, 240, 320);
            mainItem.draw(g, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Handles all game input and updates
    public final void handleInput(int down, int held, int released, int elapsed) {
        // Input is dropped while the loader thread runs.
        if (loading) return;

        // States are checked in priority order: failed, result, help, prompt, exit prompt, then
        // normal play. Each one returns before play updates.
        if (failed) {
            // After a lost level that left the treasure, failLevel opened a text panel, and it is
            // driven here until it is dismissed.
            if (menuActive) advanceMenu(down, elapsed);
            MainCanvas.setSoftKeys(StringTable.strings[20], StringTable.strings[13]);
            // A retry reloads the same levelIndex through resetState. resetState clears failed and
            // the other end flags.
            if ((down & 0x10) != 0 || (MainCanvas.checkConfirm() && !MainCanvas.transitioning)) {
                MainCanvas.transitioning = true;
                resetState();
            } else {
                MainCanvas.finishIfDone();
            }
            return;
        }

        // The result screen has two steps: the first confirm shows the summary, and the next one
        // starts the following level.
        if (showingResult) {
            if (showingSummary) {
                // Summary panel is showing; confirm moves to the next level
                if (levelIndex == 9) MainCanvas.setSoftKeys(null, StringTable.strings[13]);
                else MainCanvas.setSoftKeys(StringTable.strings[21], StringTable.strings[13]);
                
                // Level 9 has no following level, so confirm does nothing there and only
                // finishIfDone can leave the screen.
                if (levelIndex < 9 && ((down & 0x10) != 0 || (MainCanvas.checkConfirm() && !MainCanvas.transitioning))) {
                    MainCanvas.transitioning = true;
                    showingSummary = false;
                    levelIndex++;
                    resetState();
                    return;
                }
                // showingSummary is cleared when finishIfDone reports true, which returns paint to
                // the result text.
                if (MainCanvas.finishIfDone()) showingSummary = false;
                return;
            }
            
            // Result is showing; confirm opens the summary panel
            MainCanvas.setSoftKeys(StringTable.strings[21], null);
            // The summary message names the finished level through messageId. Level 9 adds string
            // 100 after it.
            if ((down & 0x10) != 0 || (MainCanvas.checkConfirm() && !MainCanvas.transitioning)) {
                MainCanvas.transitioning = true;
                showingSummary = true;
                // messageId was set by finishLevel for the level just finished.
                if (levelIndex == 9) {
                    MainCanvas.setMessage(null, StringTable.strings[99] + " " + StringTable.strings[messageId] + "!\n" + StringTable.strings[100]);
                } else {
                    MainCanvas.setMessage(null, StringTable.strings[99] + " " + StringTable.strings[messageId] + "!");
                }
            }
            return;
        }

        if (showingHelp) {
            MainCanvas.setSoftKeys(StringTable.strings[21], null);
            handleHelpInput(down);
            return;
        }

        if (showingPrompt) {
            advanceMenu(down, elapsed);
            MainCanvas.setSoftKeys(StringTable.strings[21], null);
            return;
        }

        if (exitPrompt) {
            // Confirm dismisses the prompt. The soft keys are then restored to whatever state is
            // underneath: the text panel, collected items, or plain play.
            if ((down & 0x10) != 0 || (MainCanvas.checkConfirm() && !MainCanvas.transitioning)) {
                MainCanvas.transitioning = true;
                exitPrompt = false;
                if (menuActive) MainCanvas.setSoftKeys(StringTable.strings[21], StringTable.strings[17]);
                else if (Level.collectedCount > 0) MainCanvas.setSoftKeys(StringTable.strings[82], StringTable.strings[17]);
                else MainCanvas.setSoftKeys(null, StringTable.strings[17]);
            } else {
                // saveRequested is true only for the duration of finishIfDone().
                saveRequested = true;
                MainCanvas.finishIfDone();
                saveRequested = false;
                showingPrompt = false;
            }
            return;
        }

        // Phase 1 can only be entered where the player's position passes this check
        if (Banner.isPassable(Level.instance.posX >> 16, Level.instance.posY >> 16)) canMove = true;
        else canMove = false;

        // Update game world
        elapsedMillis += elapsed;
        // Time, the banner and sprites advance on every play frame, even while a text panel is
        // open or phase 1 is active.
        renderer.advance(elapsed);
        Sprite.updateAll(elapsed);

        // Order matters: an open text panel wins over phase changes, and world.update runs only
        // when neither a panel nor a phase switch takes the frame.
        if (menuActive) {
            canMove = false;
            advanceMenu(down, elapsed);
        } else if (phase == 1) {
            // Leave phase 1
            if ((down & 0x20000) != 0 || (isBlocked() && !MainCanvas.transitioning)) {
                // isBlocked always returns false, so phase 1 is left only through bit 0x20000 of
                // down.
                MainCanvas.transitioning = true;
                phase = 0;
            }
        } else if (((down & 0x20000) != 0 || (isBlocked() && !MainCanvas.transitioning)) && !Level.isExiting() && canMove) {
            MainCanvas.transitioning = true;
            phase = 1;
        } else {
            // Only this branch moves the player. Soft key 82 is offered only once at least one
            // item is collected.
            world.update(down, held, elapsed);
            if (Level.collectedCount > 0) MainCanvas.setSoftKeys(StringTable.strings[82], StringTable.strings[17]);
            else MainCanvas.setSoftKeys(null, StringTable.strings[17]);
        }

        // Only the first matching direction group calls press each frame. Outside phase 1,
        // Banner.reset runs every frame instead.
        if (phase == 1) {
            MainCanvas.setSoftKeys(null, StringTable.strings[17]);
            // Pass direction keys to the banner
            if ((held & 0x804) != 0) Banner.current.press(2);
            else if ((held & 0x2008) != 0) Banner.current.press(3);
            else if ((held & 0x201) != 0) Banner.current.press(0);
            else if ((held & 0x8002) != 0) Banner.current.press(1);
        } else {
            Banner.reset();
        }

        // Runs after every update above, so sprite order reflects this frame's positions.
        Sprite.sort();
        
        // This can open the exit prompt on the same frame as other play updates. requestExit
        // ignores repeat calls while the prompt is up.
        if ((down & 0x20) != 0 || (MainCanvas.checkCancel() && !MainCanvas.transitioning && !keyHeld)) {
            MainCanvas.transitioning = true;
            requestExit();
        }

        // Cleared before the call, so the intro panel opens once per level start.
        if (pendingReturn) {
            pendingReturn = false;
            showTextPanel(-10);
        }
    }

    /**
     * Always false, so the isBlocked() terms in handleInput never trigger a phase change.
     */
    private static boolean isBlocked() {
        return false;
    }

    /**
     * Only the first call sets the prompt's soft keys. It also hides the status lines.
     */
    public final void requestExit() {
        if (!exitPrompt) {
            MainCanvas.setSoftKeys(StringTable.strings[19], StringTable.strings[13]);
            exitPrompt = true;
            showingStats = false;
        }
    }

    // Shows a wrapped text panel
    static void showTextPanel(int type) {
        String message = null;
        String info = null;
        // Index used only by the general case. For example, level 0 with type 2 gives 31 + 0 + 2 =
        // 33; a level adds 4 to the index.
        int total = 31 + 4 * levelIndex + type;
        
        if (type == -10) {
            // Text built from the level's name entries
            switch(levelIndex) {
                // Same level-to-name table as in finishLevel. A levelIndex outside 0 to 9 keeps
                // the previous messageId.
                case 0: messageId = 89; break; case 1: messageId = 90; break;
                case 2: messageId = 93; break; case 3: messageId = 91; break;
                case 4: messageId = 92; break; case 5: messageId = 94; break;
                case 6: messageId = 95; break; case 7: messageId = 96; break;
                case 8: messageId = 97; break; case 9: messageId = 98; break;
            }
            // The intro sentence combines name entry messageId, the level's name from Settings and
            // fixed strings 86 to 88.
            info = StringTable.strings[86] + " " + StringTable.strings[messageId] + " " +
                   StringTable.strings[87] + " " + Settings.levelNames[levelIndex] +
                   " " + StringTable.strings[88] + ".";
            message = info;
            // Wrapped to 228 pixels, which fits inside the 232 pixel panel box.
            messageLines = MainCanvas.wrapTextScaled(info, 228, 1);
            showingPrompt = true;
        } else if (type == -11) {
            // Text shown when Level.treasureMissing is set
            info = StringTable.strings[102];
            message = info;
            messageLines = MainCanvas.wrapTextScaled(info, 228, 1);
        } else {
            // Text chosen by level and offset
            info = StringTable.strings[total];
            message = info;
            messageLines = MainCanvas.wrapTextScaled(info, 228, 1);
            // Index 33 sends string 104 to setMessage, while the panel labels still come from
            // string 33.
            if (total == 33) message = StringTable.strings[104];
        }
        
        // setMessage gets the message text, which in the index 33 case differs from the wrapped
        // lines stored in messageLines.
        MainCanvas.setMessage(null, message);
        // One label per wrapped line, rebuilt on every call, so old panel labels are dropped.
        menuItems = new TextLabel[messageLines.length];
        for (int j = 0; j < messageLines.length; j++) {
            menuItems[j] = new TextLabel(messageLines[j], 1);
        }
        
        // Opening a panel resets its timer and sets menuActive. handleInput then routes input to
        // advanceMenu and blocks movement.
        menuTime = 0;
        menuActive = true;
        MainCanvas.setSoftKeys(StringTable.strings[21], StringTable.strings[17]);
    }

    // Handles input while a text panel is shown
    private static void advanceMenu(int down, int elapsed) {
        // Accumulates elapsed milliseconds since the panel opened. It is reset to 0 in
        // showTextPanel.
        menuTime += elapsed;
        MainCanvas.setSoftKeys(StringTable.strings[21], StringTable.strings[17]);
        // Confirm closes the panel and restores play soft keys; otherwise the message text is
        // scrolled. Unlike other confirm checks, this one does not set MainCanvas.transitioning.
        if (((down & 0x1090) != 0) || (MainCanvas.checkConfirm() && !MainCanvas.transitioning)) {
            menuActive = false;
            showingPrompt = false;
            if (Level.collectedCount > 0) MainCanvas.setSoftKeys(StringTable.strings[82], StringTable.strings[17]);
            else MainCanvas.setSoftKeys(null, StringTable.strings[17]);
        } else {
            // scrollList is given the text and page size from MainCanvas.
            MainCanvas.scrollList(MainCanvas.textLines, MainCanvas.linesPerPage);
        }
    }

    /**
     * Draws a box sized for four text lines, plus the arrow image if one exists, plus a margin
     * above and below.
     */
    private static void drawInfoPanel(Graphics g) {
        int lines = 4 * TextLabel.lineHeightOf(1);
        if (MainCanvas.arrowImage != null) lines += MainCanvas.arrowImage.getHeight();
        int total = lines + 2 * MainCanvas.margin;
        // Places the box 10 pixels above the soft key row, measured from the 320 pixel screen
        // bottom.
        int y = 320 - MainCanvas.getRowHeight() - total - 10;
        g.setColor(2303);
        g.fillRoundRect(4, y, 232, total, 8, 8);
        g.setColor(16777215);
        g.drawRoundRect(4, y, 232, total, 8, 8);
        MainCanvas.drawTextLinesPadded(g, 120, y + 1, y + total - 1, Graphics.HCENTER);
    }

    /**
     * Only the level 0 fresh start uses this help screen. It shares setMessage with the text
     * panels but draws through drawHelpPanel.
     */
    private void showText(String text) {
        MainCanvas.setMessage(null, text);
        showingHelp = true;
        MainCanvas.setSoftKeys(StringTable.strings[21], null);
    }

    /**
     * The help text scrolls every frame, including the frame on which it is confirmed.
     */
    private void handleHelpInput(int down) {
        MainCanvas.scrollList(MainCanvas.textLines, MainCanvas.linesPerPage);
        // Closing help sets pendingReturn, so the level 0 intro panel follows it once play
        // resumes.
        if ((down & 0x1090) != 0 || (MainCanvas.checkConfirm() && !MainCanvas.transitioning)) {
            MainCanvas.transitioning = true;
            showingHelp = false;
            pendingReturn = true;
        }
    }

    /**
     * Full-width box from y 4 down to the soft key row.
     */
    private static void drawHelpPanel(Graphics g) {
        // 316 = 320 - 4, so the box ends exactly at the soft key row.
        int h = 316 - MainCanvas.getRowHeight();
        g.setColor(2303);
        g.fillRoundRect(4, 4, 232, h, 8, 8);
        g.setColor(16777215);
        g.drawRoundRect(4, 4, 232, h, 8, 8);
        // Text starts one line below the top of the box and stops two row heights above the screen
        // bottom.
        MainCanvas.drawTextLines(g, 120, 4 + TextLabel.lineHeightOf(1), 320 - 2 * MainCanvas.getRowHeight() - TextLabel.lineHeightOf(1), Graphics.HCENTER);
    }

    /**
     * Draws the top bar: lives, the MM:SS timer, three item boxes and the Settings icon.
     */
    private void drawTimer(Graphics g) {
        // The hint icon appears only in phase 1.
        if (phase == 1) g.drawImage(hintIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
        int x = 2;
        
        // Draw one symbol per slot
        for (int i = 0; i < Level.livesLeft; i++) {
            // One symbol 11 per remaining life, each 11 pixels wide, laid out left to right from x
            // 2.
            x += drawDigit(g, x, 2, 11);
        }
        
        // Draw time (MM:SS)
        x = 120 - ((digitWidths[1] - digitWidths[0]) << 1);
        // The timer starts at x 108, which is 120 minus twice the width of symbol 0. For example,
        // 125000 ms gives 125 seconds, so min 2 and sec 5, and the timer is drawn as 02:05.
        int totalSeconds = (int)(elapsedMillis / 1000L);
        int sec = totalSeconds % 60;
        int min = totalSeconds / 60;
        x += drawDigit(g, x, 2, min / 10);
        x += drawDigit(g, x, 2, min % 10);
        x += drawDigit(g, x, 2, 10); // colon
        x += drawDigit(g, x, 2, sec / 10);
        drawDigit(g, x, 2, sec % 10);
        
        // Draw three key slot boxes
        x = 195;
        // Boxes sit at x 195, 210 and 225, each 13 pixels wide with 15 pixels between starts.
        g.setColor(15724527);
        for (int i = 0; i < 3; i++) {
            // The clip is reset inside the loop because drawDigit left it narrowed to the last
            // timer symbol.
            g.setClip(0, 0, 240, 320);
            g.fillRoundRect(x, 2, 13, 13, 4, 4);
            // Only the first collectedCount boxes get an icon.
            if (i < Level.collectedCount && Level.collected[i] != null) Level.collected[i].paint(g, x + 2, 4);
            x += 15;
        }
        // Drawn after the boxes, at the right edge of the bar.
        Settings.drawIcon(g, 230, 15);
    }

    // Draws a single digit from the sprite strip
    private static int drawDigit(Graphics g, int x, int y, int digit) {
        // The clip shows only this symbol's slice of the strip, and the strip is shifted left by
        // the symbol's offset. For example, symbol 2 draws at x - 11 with a clip 7 wide.
        g.setClip(x, y, digitWidths[digit + 1] - digitWidths[digit], digitStrip.getHeight());
        g.drawImage(digitStrip, x - digitWidths[digit], y, Graphics.TOP | Graphics.LEFT);
        // Returns the symbol width, so callers can step x along.
        return digitWidths[digit + 1] - digitWidths[digit];
    }

    // Level lost: the player may retry it
    final void failLevel() {
        // The title is created only if none exists; run clears it at each load, so each level
        // attempt builds one.
        if (titleItem == null) titleItem = new TextLabel(StringTable.strings[78], 0);
        // A level left without its treasure also shows string 102 as a text panel.
        if (Level.treasureMissing) showTextPanel(-11);
        // failed takes priority in handleInput, so play stops from the next frame.
        failed = true;
        MainCanvas.setSoftKeys(StringTable.strings[20], StringTable.strings[13]);
        Music.play(5);
        Settings.foundCount = 0;
        // Clears the saved session so that the next load starts the level fresh.
        MainCanvas.savedLevel = -1;
        MainCanvas.savedState = null;
        MainCanvas.saveSettings();
    }

    /**
     * Builds the finish title and time text, updates the best time, unlocks levels and clears the
     * saved session.
     */
    final void finishLevel() {
        if (titleItem == null) {
            if (levelIndex == 9) {
                titleItem = new TextLabel(StringTable.strings[79], 0);
                MainCanvas.setSoftKeys(null, StringTable.strings[13]);
            } else {
                titleItem = new TextLabel(StringTable.strings[80], 0);
                MainCanvas.setSoftKeys(StringTable.strings[21], StringTable.strings[13]);
            }
        }
        Music.play(4);
        // Unlocks the next level only if it is beyond the highest so far, and never past 9.
        if (levelIndex < 9 && highestLevel <= levelIndex) highestLevel = levelIndex + 1;
        // A stored time of 0 counts as none. Only a strictly shorter time replaces it: with 95
        // stored and 80500 ms played, 80 is stored and string 22 is shown, while a tie of 95 keeps
        // 95 and shows string 23.
        if (MainCanvas.playTimes[levelIndex] == 0 || MainCanvas.playTimes[levelIndex] > elapsedMillis / 1000L) {
            MainCanvas.playTimes[levelIndex] = (int)(elapsedMillis / 1000L);
            timeText = StringTable.strings[22] + " " + MainCanvas.formatTime(MainCanvas.playTimes[levelIndex], false);
        } else {
            timeText = StringTable.strings[23] + " " + MainCanvas.formatTime(MainCanvas.playTimes[levelIndex], false);
        }
        // Uses the same label style as the text panel lines.
        resultItem = new TextLabel(timeText, 1);
        showingResult = true;
        MainCanvas.savedLevel = -1;
        MainCanvas.savedState = null;
        // A new Records object for each finish, painted on the summary screen.
        summaryPanel = new Records();
        
        // levelId mirrors levelIndex for 0 to 9. Any other index leaves both fields unchanged.
        switch(levelIndex) {
            case 0: levelId = 0; messageId = 89; break; case 1: levelId = 1; messageId = 90; break;
            case 2: levelId = 2; messageId = 93; break; case 3: levelId = 3; messageId = 91; break;
            case 4: levelId = 4; messageId = 92; break; case 5: levelId = 5; messageId = 94; break;
            case 6: levelId = 6; messageId = 95; break; case 7: levelId = 7; messageId = 96; break;
            case 8: levelId = 8; messageId = 97; break; case 9: levelId = 9; messageId = 98; break;
        }
        
        // Unlocks levels 0 to levelId and locks all levels after it in Records.unlocked.
        for (int i = 0; i <= levelId; i++) Records.unlocked[i] = true;
        for (int i = levelId + 1; i < 10; i++) Records.unlocked[i] = false;
        Settings.foundCount = 0;
        MainCanvas.saveSettings();
    }

    /**
     * The loading screen shows the 1-based level number and the loader thread's current
     * percentage.
     */
    private static void drawLoading(Graphics g) {
        Banner.paint(g);
        g.setFont(MainCanvas.font);
        // Shows levelIndex + 1, so level 0 appears as 1.
        MainCanvas.drawShadowText(g, StringTable.strings[26] + " " + (levelIndex + 1) + " ...", 120, 160, Graphics.HCENTER | Graphics.TOP);
        MainCanvas.drawShadowText(g, "" + loadProgress + "%", 120, 160 + MainCanvas.getRowHeight(), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws menuItems in a box centred on y 160.
     */
    private void drawStatusLines(Graphics g) {
        if (statusLines == null) return;
        // The box is sized from the number of statusLines, while the text drawn inside comes from
        // menuItems.
        int total = TextLabel.lineHeightOf(1) * statusLines.length;
        // Centres the text block on y 160. Adding 8 to the height and starting the box at y - 4
        // leaves 4 pixels of padding above and below.
        int y = 160 - total / 2;
        total += 8;
        g.setColor(2303);
        g.fillRoundRect(4, y - 4, 232, total, 8, 8);
        g.setColor(16777215);
        g.drawRoundRect(4, y - 4, 232, total, 8, 8);
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i] != null) {
                    menuItems[i].draw(g, 120, y, Graphics.HCENTER | Graphics.TOP);
                    // Lines advance by 10/9 of their height with integer division; for example, an
                    // 18 pixel line steps 20 pixels.
                    y += menuItems[i].getLineHeight() * 10 / 9;
                }
            }
        }
    }
}

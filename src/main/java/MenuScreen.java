/*
 * Runs the title-menu scene as a state machine keyed by the byte field state: dispatchEvent routes
 * update, draw, leave and enter events to the handler of the current state, and setState sends a
 * leave event to the old state before an enter event to the new one. loadAssets must run first,
 * because it loads the texts, images and sprites that most handlers index, sets the layout fields,
 * and only then enters the start state; releaseAssets drops those resources again. onUpdate
 * animates the shared background before the update event, and render paints that background before
 * the draw event. Static fields keep data across instances: the menu texts, the level-select
 * sprite, the saved high-score table and the flag telling whether the intro sequence has already
 * played.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A GameScene whose public entry points are loadAssets, releaseAssets, onUpdate and render; every
 * per-state behaviour is reached through dispatchEvent from those.
 */
public final class MenuScreen extends GameScene {

    /**
     * Vertical gap in pixels added to font heights when rows are stacked, and the distance of
     * soft-key labels above the bottom edge (their baseline is 320 - PADDING = 318).
     */
    private static final short PADDING = 2;
    /**
     * Static, so it survives releaseAssets and is built only once by resolveTerapSprite;
     * updateLevelSelect advances it and drawLevelSelect draws it beside the items row.
     */
    public static SpriteAnimator terapSprite;
    public static StringBuffer itemsLabel;
    /**
     * Filled from part 1 of "m.cxt" by loadGameData; titles, dialog rows and soft-key labels are
     * all picked from it by fixed index, so it must be loaded again by loadAssets after
     * releaseAssets clears it.
     */
    public static StringBuffer[] menuTexts;
    /**
     * Width (element 2 of the "terap" bounds) used to place terapSprite just left of the centred
     * items text in drawLevelSelect.
     */
    public static short terapLabelWidth;
    /**
     * Saved high-score tags, five rows of three bytes, paired row by row with rankScores; entering
     * a rank state copies them into rankInitials, and state 9 replaces both tables with these same
     * starting values.
     */
    static byte[][] rankTags = {
        { 66, 65, 84 },
        { 77, 65, 78 },
        { 74, 79, 75 },
        { 80, 69, 78 },
        { 82, 73, 68 }
    };
    /**
     * Saved scores in descending order, row i belonging to rankTags[i]; the insertion search in
     * handleRankState relies on that order to find where a new score belongs.
     */
    static int[] rankScores = { 500, 400, 300, 200, 100 };
    /**
     * Working copy of the tags that the rank screens draw and the entry screen edits; it is copied
     * back into rankTags only when a new entry is confirmed.
     */
    private static byte[][] rankInitials = {
        { 88, 88, 88 },
        { 88, 88, 88 },
        { 88, 88, 88 },
        { 88, 88, 88 },
        { 88, 88, 88 }
    };
    /**
     * Working copy of rankScores used for drawing and for inserting the new score; like
     * rankInitials it is copied back only on confirmation.
     */
    private static int[] currentScores = { 0, 0, 0, 0, 0 };
    /**
     * When true, level select lets the cursor reach the last entry of GameEngine.levelStartIndex
     * instead of stopping at the unlocked count.
     */
    public static boolean allUnlocked = false;
    /**
     * Both this flag and needsReset are cleared by loadGameData once the texts are in place.
     */
    public static boolean needsReload = true;
    public static boolean needsReset = true;
    /**
     * Six images from "01.png" to "06.png": slots 0 and 1 are the main-menu soft keys, 2 and 3 the
     * first exit screen, 5 and 4 the left and right keys of the second exit screen.
     */
    private static Image[] softKeyImages = new Image[6];
    /**
     * Image shown centred on the second exit screen, loaded together with the soft-key images.
     */
    private static Image lastImage;
    /**
     * True until the intro state is left; while it is true loadAssets also loads the seven intro
     * images.
     */
    private static boolean cgPending = true;
    /**
     * Top of the title line: logo height plus 10, or 20 when there is no logo image.
     */
    private static short headerHeight;
    /**
     * State entered at the end of loadAssets; a non-zero value also makes loadAssets load the
     * texts and restart the music.
     */
    private byte startMode;
    private StringBuffer aboutText;
    private StringBuffer[] levelTitles;
    private Image menuLogoImage;
    private Image skylineTile;
    private Image batlightImage;
    private SpriteAnimator spinSprite;
    private SpriteSet rogueSet;
    private SpriteAnimator rogueSprite;
    private StringBuffer[] pageTexts;
    private BitmapFont fontRenderer2;
    /**
     * Horizontal scroll of the two skyline tiles, kept between 0 and twice the tile width minus
     * 240 by onUpdate; skylineStep flips sign at each end.
     */
    private int skylineOffset;
    private int skylineStep = 1;
    /**
     * Batlight angle in degrees, 0 to 359, advanced by 2 per update; batX and batY are the derived
     * top-left corner of the image.
     */
    private int batAngle;
    private int batX;
    private int batY;
    /**
     * Cleared by the stage gallery and the intro so render skips the batlight, skyline and logo
     * behind their full-screen drawing.
     */
    private boolean showBackground = true;
    private Image backdropImage;
    private Image[] stageIcons;
    private Image[] cgImages;
    private Image[] headerImages;
    private Image[] menuItemImages;
    private Image[] menuItemSelectedImages;
    private short titleWidth;
    private short titleLineHeight;
    private short titleBottom;
    private short contentWidth;
    private short contentHeight;
    private short contentX;
    private short listY;
    private short listWidth;
    private short listHeight;
    /**
     * Starts at 2, so the first setState sends its leave event to state 2, which ignores it.
     */
    private byte state;
    /**
     * Row count of the scrolling text area; states 4, 5 and 12 each recompute it on entry because
     * they share it.
     */
    private int visibleRows;
    private StringBuffer[] menuLabels;
    /**
     * Target state for each main-menu row, same order as menuLabels.
     */
    private byte[] menuActions;
    private byte selectedIndex;
    private StringBuffer drawBuffer;
    private short selectedOption;
    private short scrollPosition;
    private short totalLines;
    private short scrollIndex;
    private short lineCount;
    private short selectedLevel;
    private short maxLevelIndex;
    private static short terapRowGap;
    private static short spinLabelWidth;
    private boolean exitPrompted;
    /**
     * Intro step from 0 to 6; initCgPhase sets it and resets the per-phase counters.
     */
    private int cgPhase;
    /**
     * ARGB buffer the size of the logo, filled each fade step with black at alpha fadeAlpha and
     * drawn over the logo.
     */
    private int[] pixelBuffer;
    private int fadeAlpha;
    /**
     * Height of each black bar closing over the intro image, grown by advanceSlide up to half the
     * image height.
     */
    private int slideDistance;
    private int imageX;
    private int imageY;
    private int slideStep;
    private Image currentImage;
    /**
     * False while a phase waits or slides in, true once the black bars may start closing;
     * pendingReveal is then set by drawSplashScreen after the bars have been drawn at least once.
     */
    private boolean slideArrived;
    private boolean pendingReveal;
    private int frameCount;
    private int imageWidth;
    private int imageHeight;
    /**
     * Logo drop in phase 6: velocity grows by acceleration each update until imageY reaches 120.
     */
    private int acceleration;
    private int velocity;
    /**
     * Phase 6 sub-step: 0 drop, 1 shake, 2 fade to black.
     */
    private int shakeMode;
    private int shakeX;
    private int shakeY;
    private int keyframe;
    /**
     * Pairs of x, y offsets read by keyframe: three keyframes (0,8), (0,-4), (0,2), each held for
     * three updates.
     */
    private int[] shakeTable = { 0, 8, 0, -4, 0, 2 };
    private short stageIndex;
    private static StringBuffer[] stageNames;
    private short menuCursor;
    /**
     * Target states of the yes/no dialog (state 6): cursor row 1 leads to confirmState, row 0 to
     * cancelState; confirmMessageIndex picks the dialog title from menuTexts.
     */
    private byte confirmState;
    private byte cancelState;
    private short confirmMessageIndex;
    /**
     * Row where the new score was inserted, or -1 when the score does not reach the table.
     */
    private int newRankIndex;
    /**
     * Page shown by state 12, from 0 to 5; the rogue sprite frame pageIndex + 1 is its resting
     * frame.
     */
    private short pageIndex;
    private short lineScroll;
    /**
     * Non-zero while a page-turn animation runs, so the resting frame is set once when it
     * finishes.
     */
    private byte scrollDirection;
    private int totalTextLines;
    /**
     * Text box as x, y, width, height in screen coordinates, shrunk by one pixel per side for
     * clipping; boundsRect holds the sprite's outer box and is used only for centring.
     */
    private short[] textRect;
    private short[] boundsRect;
    private short textTop;
    private short textBottom;
    private short textX;

    public MenuScreen(byte startMode) {
        this.exitPrompted = false;
        this.keyframe = 0;
        this.drawBuffer = new StringBuffer();
        // The constructor only stores the start mode; nothing is loaded until loadAssets.
        this.state = 2;
        this.textRect = new short[4];
        this.boundsRect = new short[4];
        this.startMode = startMode;
        this.pendingId = 0;
    }

    /**
     * Loads each image only if its slot is still null, so repeated calls while loaded do nothing,
     * while calls after releaseAssets (which drops the arrays) rebuild them all.
     */
    private void loadMenuImages() {
        if (headerImages == null) {
            headerImages = new Image[2];
        }
        if (headerImages[0] == null) {
            headerImages[0] = GameScreen.loadImage("h1.png");
        }
        if (headerImages[1] == null) {
            headerImages[1] = GameScreen.loadImage("h2.png");
        }
        if (menuItemImages == null) {
            // drawMenuItems loops over this array's length while up/down are limited by
            // menuLabels.length, so both hold seven entries.
            menuItemImages = new Image[7];
        }
        if (menuItemSelectedImages == null) {
            menuItemSelectedImages = new Image[7];
        }
        for (int i = 0; i < menuItemImages.length; i++) {
            if (menuItemImages[i] == null) {
                // Index i names the pair "m0" + (i + 1): i = 0 gives "m01a.png" and "m01b.png", i
                // = 6 gives "m07a.png" and "m07b.png".
                menuItemImages[i] = GameScreen.loadImage("m0" + (i + 1) + "a.png");
            }
            if (menuItemSelectedImages[i] == null) {
                menuItemSelectedImages[i] = GameScreen.loadImage("m0" + (i + 1) + "b.png");
            }
        }
    }

    /**
     * The six GameScene.pushStage() calls match totalWork = 6. Any exception ends loading
     * silently; the fields not yet assigned stay null and setState is not reached.
     */
    public final void loadAssets() {
        GameScreen.totalWork = 6;
        GameScreen.doneWork = 0;
        GameScene.pushStage();
        try {
            // A zero start mode skips this; setState turns mode 0 into the intro and loads texts
            // for language 0 there.
            if (this.startMode != 0) {
                loadGameData(GameScreen.languageIndex);
                GameScreen.stopMusic();
                GameScreen.playMusic();
            }
            // The shared sprite set is loaded once and kept in GameScreen across menu instances.
            if (GameScreen.resources == null) {
                GameScreen.resources = SpriteSet.load("stuff.csa3");
            }
            GameScene.pushStage();
            this.menuLogoImage = GameScreen.loadImage("menulogo.png");
            // The logo size fixes the fade buffer size in initCgPhase(6), so it is read here
            // before the intro can start.
            this.imageWidth = this.menuLogoImage.getWidth();
            this.imageHeight = this.menuLogoImage.getHeight();
            if (MenuScreen.cgPending) {
                if (this.cgImages == null) {
                    this.cgImages = new Image[7];
                }
                // Loads "cg001.png" to "cg007.png"; phases 0 to 5 show the first six and phase 5
                // switches to the seventh.
                for (int index = 0; index < this.cgImages.length; index++) {
                    this.cgImages[index] = GameScreen.loadImage("cg00" + (index + 1) + ".png");
                }
            }
            loadMenuImages();
            GameScene.pushStage();
            MenuScreen.loadSoftKeyImages();
            this.spinSprite = new SpriteAnimator(GameScreen.resources);
            this.spinSprite.playLoop("spin1");
            // Both sizes come from terapSprite.sheet, which is GameScreen.resources, and are
            // computed only with the sprite, so they also survive releaseAssets.
            if (MenuScreen.terapSprite == null) {
                resolveTerapSprite(GameScreen.resources);
                MenuScreen.terapRowGap = MenuScreen.terapSprite.sheet.getBoundsByName("terap")[3];
                MenuScreen.spinLabelWidth = MenuScreen.terapSprite.sheet.getBoundsByName("spin1")[2];
            }
            this.rogueSet = SpriteSet.load("rogues.csa3");
            this.rogueSprite = new SpriteAnimator(this.rogueSet);
            this.rogueSprite.start(0, 1, 1);
            // The page viewer draws through this reference, which releaseAssets clears while
            // GameScreen.fontRenderer stays.
            this.fontRenderer2 = GameScreen.fontRenderer;
            GameScene.pushStage();
            this.skylineTile = GameScreen.loadImage("skyline_tile.png");
            this.backdropImage = GameScreen.loadImage("bj.png");
            this.stageIcons = new Image[8];
            this.stageIcons[0] = GameScreen.loadImage("t.png");
            this.stageIcons[1] = GameScreen.loadImage("ft.png");
            this.stageIcons[2] = GameScreen.loadImage("hc.png");
            this.stageIcons[3] = GameScreen.loadImage("gj.png");
            this.stageIcons[4] = GameScreen.loadImage("g.png");
            this.stageIcons[5] = GameScreen.loadImage("yb.png");
            this.stageIcons[6] = GameScreen.loadImage("fb.png");
            this.stageIcons[7] = GameScreen.loadImage("dun.png");
            GameScene.pushStage();
            this.batlightImage = GameScreen.loadImage("batlight.png");
            GameScene.pushStage();
            if (this.menuLogoImage != null) {
                MenuScreen.headerHeight = (short) (this.menuLogoImage.getHeight() + 10);
            } else {
                MenuScreen.headerHeight = 20;
            }
            // Layout for a 240x320 screen. With a 60 px logo and a 14 px font: headerHeight 70,
            // titleLineHeight 16, titleBottom 85. contentHeight is then 320-85-16 = 219, the space
            // left between title and soft keys. That gives listY 89, listWidth 232 and listHeight
            // 211.
            this.titleWidth = GameScreen.SCREEN_WIDTH;
            this.titleLineHeight = (short) (GameScreen.fontRenderer.getHeight() + 2);
            this.titleBottom = (short) (MenuScreen.headerHeight + this.titleLineHeight - 1);
            this.contentWidth = GameScreen.SCREEN_WIDTH;
            this.contentHeight = (short) (GameScreen.SCREEN_HEIGHT - this.titleBottom);
            this.contentHeight -= GameScreen.fontRenderer.getHeight() + PADDING;
            this.contentX = 4;
            this.listY = (short) (this.titleBottom + 4);
            this.listWidth = (short) (this.contentWidth - 8);
            this.listHeight = (short) (this.contentHeight - 8);
            // Entering the start state last means its enter handler sees every layout field set,
            // for example state 4 divides listHeight by the line height.
            setState(this.startMode);
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the shared animator looping "terap" and records its width for placement next to the
     * items text.
     */
    private void resolveTerapSprite(SpriteSet sheet) {
        MenuScreen.terapSprite = new SpriteAnimator(sheet);
        MenuScreen.terapSprite.playLoop("terap");
        MenuScreen.terapLabelWidth = MenuScreen.terapSprite.sheet.getBoundsByName("terap")[2];
    }

    /**
     * Releases images and texts, including the static menuTexts, which drawTitle and drawSoftKeys
     * index. terapSprite and its sizes stay, so the next loadAssets skips rebuilding them.
     */
    public final void releaseAssets() {
        MenuScreen.menuTexts = null;
        this.menuLogoImage = null;
        this.headerImages = null;
        this.menuItemImages = null;
        this.menuItemSelectedImages = null;
        for (int i = 0; i < 6; i++) {
            MenuScreen.softKeyImages[i] = null;
        }
        MenuScreen.lastImage = null;
        this.cgImages = null;
        this.skylineTile = null;
        this.backdropImage = null;
        this.stageIcons = null;
        MenuScreen.stageNames = null;
        this.spinSprite = null;
        this.levelTitles = null;
        this.batlightImage = null;
        this.fontRenderer2 = null;
        this.rogueSprite = null;
        this.rogueSet = null;
        this.pageTexts = null;
        // Called only after every reference above has been cleared.
        GameScreen.gcAndYield();
    }

    /**
     * itemsLabel refers to the same buffer as menuTexts[28], not a separate copy.
     */
    private void loadGameData(int language) {
        // Loads the texts of the given language: menu strings from part 1 of "m.cxt", level titles
        // from part 3, page texts from part 4, stage names from "t.cxt" and help and about texts.
        GameScreen.menuOpen = true;
        GameScreen.languageIndex = (byte) language;
        GameScreen.loadScoreImage();
        MenuScreen.menuTexts = GameScreen.getTextParts("m.cxt", 1);
        MenuScreen.itemsLabel = MenuScreen.menuTexts[28];
        GameScreen.helpText = GameScreen.getText("h.cxt", 1);
        this.aboutText = GameScreen.getText("a.cxt", 1);
        // Indexed by selectedLevel in drawLevelSelect, so it needs an entry for every selectable
        // level.
        this.levelTitles = GameScreen.getTextParts("m.cxt", 3);
        // Entries 0 to 7 name the eight gallery stages and entry 8 is the start prompt title.
        MenuScreen.stageNames = GameScreen.getTextParts("t.cxt", 1);
        this.aboutText.append(" ");
        this.pageTexts = GameScreen.getTextParts("m.cxt", 4);
        needsReload = false;
        needsReset = false;
    }

    private void setState(byte newState) {
        // Mode 0 means "play the intro": it is rewritten to state 16, and the texts are loaded
        // because loadAssets skipped them for mode 0.
        if (newState == 0) {
            newState = 16;
            loadGameData(0);
        }
        // The leave event runs before state changes, so the old handler still sees itself as
        // current; state 15 and 16 use it to restore showBackground.
        if (this.state >= 0) {
            dispatchEvent((byte) 3, null);
        }
        this.state = newState;
        dispatchEvent((byte) 4, null);
    }

    /**
     * Event 1 is an update, 2 a draw (graphics is null for every other event), 3 leave and 4
     * enter. When GameScreen.verificarChecksum0() returns true, no state handles the event.
     */
    private void dispatchEvent(byte event, Graphics graphics) {
        // Set by handlers that finish on this event, such as the music prompt and the end of the
        // fade.
        byte done = 0;
        if (GameScreen.verificarChecksum0()) {
            return;
        }
        // States by behaviour: 1 music prompt, 2 main menu, 3 options, 4 about text, 5 help text,
        // 6 yes/no dialog, 7 shutdown, 8 level select, 9 record wipe, 10 and 11 high scores, 12
        // page viewer, 13 portal request, 14 start prompt, 15 stage gallery, 16 intro, 17 exit
        // screens.
        switch (this.state) {
            case 1:
                switch (event) {
                    case 1:
                        // Code 2097153 turns music on and code 4194304 turns it off; either choice
                        // leads to the main menu.
                        if (GameScreen.isKeyPressed(2097153)) {
                            GameScreen.setMusicEnabled(true);
                            GameScreen.playMusic();
                            done = 1;
                        } else if (GameScreen.isKeyPressed(4194304)) {
                            GameScreen.setMusicEnabled(false);
                            done = 1;
                        }
                        if (done != 0) {
                            setState((byte) 2);
                            return;
                        }
                        break;
                    case 2:
                        drawTitle(graphics, MenuScreen.menuTexts[27]);
                        drawSoftKeys(graphics, (short) 11, (short) 12);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (event) {
                    case 1:
                        // Moves are clamped, not wrapped: at row 6 the down key keeps min(7, 6) =
                        // 6.
                        if (GameScreen.isKeyPressed(2)) {
                            this.selectedIndex = (byte) Math.max(this.selectedIndex - 1, 0);
                        }
                        if (GameScreen.isKeyPressed(4)) {
                            this.selectedIndex = (byte) Math.min(this.selectedIndex + 1, this.menuLabels.length - 1);
                        }
                        if (GameScreen.isKeyPressed(2097153)) {
                            // Row 0 with no unlocked level opens the start prompt instead of its
                            // level-select action; row 1 only hands a URL to platformRequest and
                            // stays in the menu, with any exception ignored.
                            if (this.selectedIndex == 0 && GameEngine.getUnlockedLevelCount() <= 0) {
                                enterStartPrompt();
                                return;
                            }
                            if (this.selectedIndex == 1) {
                                try {
                                    try {
                                        GameScreen.appMidlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                                        return;
                                    } catch (Exception e) {
                                        return;
                                    }
                                } catch (Exception e) {
                                    return;
                                }
                            }
                            // Every other row jumps to the state stored in menuActions for it.
                            setState(this.menuActions[this.selectedIndex]);
                        }
                        if (GameScreen.isKeyPressed(4194304)) {
                            setState((byte) 17);
                            return;
                        }
                        break;
                    case 2:
                        drawMenuItems(graphics);
                        // Anchor 6 is Graphics.VCENTER | Graphics.LEFT, the same anchor the exit
                        // screens use.
                        graphics.drawImage(MenuScreen.softKeyImages[0], 0, 310, 6);
                        graphics.drawImage(MenuScreen.softKeyImages[1], 208, 310, 6);
                        break;
                    case 4:
                        // Built once per instance; the rows map to states 8 level select, 13
                        // portal, 3 options, 10 high scores, 12 pages, 5 help and 4 about, while
                        // drawMenuItems shows images rather than these labels.
                        if (this.menuLabels == null) {
                            this.showBackground = true;
                            this.menuLabels = new StringBuffer[7];
                            this.menuActions = new byte[7];
                            this.menuLabels[0] = MenuScreen.menuTexts[0];
                            this.menuActions[0] = 8;
                            this.menuLabels[1] = new StringBuffer();
                            this.menuLabels[1].append("mg");
                            this.menuActions[1] = 13;
                            this.menuLabels[2] = MenuScreen.menuTexts[1];
                            this.menuActions[2] = 3;
                            this.menuLabels[3] = MenuScreen.menuTexts[2];
                            this.menuActions[3] = 10;
                            this.menuLabels[4] = MenuScreen.menuTexts[26];
                            this.menuActions[4] = 12;
                            this.menuLabels[5] = MenuScreen.menuTexts[3];
                            this.menuActions[5] = 5;
                            this.menuLabels[6] = MenuScreen.menuTexts[4];
                            this.menuActions[6] = 4;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (event) {
                    case 1:
                        // Two rows: row 0 toggles music and restarts playback, row 1 opens the
                        // yes/no dialog whose confirm goes to the record wipe (state 9) and whose
                        // cancel returns here.
                        if (GameScreen.isKeyPressed(2) && this.selectedOption > 0) {
                            this.selectedOption--;
                        }
                        if (GameScreen.isKeyPressed(4) && this.selectedOption < 1) {
                            this.selectedOption++;
                        }
                        if (this.selectedOption == 0) {
                            if (GameScreen.isKeyPressed(2097153)) {
                                GameScreen.setMusicEnabled(!GameScreen.isMusicEnabled());
                                GameScreen.playMusic();
                            }
                        } else if (GameScreen.isKeyPressed(2097153)) {
                            this.confirmMessageIndex = 24;
                            this.cancelState = 3;
                            this.confirmState = 9;
                            setState((byte) 6);
                        }
                        if (GameScreen.isKeyPressed(4194304)) {
                            setState((byte) 2);
                            return;
                        }
                        break;
                    case 2: {
                        short y = this.listY;
                        this.drawBuffer.setLength(0);
                        this.drawBuffer.append(MenuScreen.menuTexts[5]);
                        this.drawBuffer.append(" ");
                        // The music row reads label 5 followed by label 17 when music is on and 16
                        // when off.
                        this.drawBuffer.append(MenuScreen.menuTexts[GameScreen.isMusicEnabled() ? 17 : 16]);
                        drawTitle(graphics, MenuScreen.menuTexts[1]);
                        GameScreen.setClipRect(graphics, this.contentX, this.listY, this.listWidth, this.listHeight);
                        drawTextLine(graphics, this.drawBuffer, y, this.selectedOption == 0);
                        // The second row sits one font height plus PADDING below the first.
                        int y2 = y + (GameScreen.fontRenderer.getHeight() + PADDING);
                        drawTextLine(graphics, MenuScreen.menuTexts[25], y2, this.selectedOption == 1);
                        drawSoftKeys(graphics, (short) 18, (short) 19);
                        break;
                    }
                    case 4:
                        this.selectedOption = 0;
                        return;
                    default:
                        break;
                }
                return;
            case 4:
                switch (event) {
                    case 1:
                        // Held keys scroll one line every update; the upper limit is max(0,
                        // lineCount - visibleRows), so 20 lines with 13 rows visible allow
                        // scrollIndex 0 to 7.
                        if (GameScreen.isKeyHeld(4)) {
                            this.scrollIndex = (short) Math.min(this.scrollIndex + 1, Math.max(0, this.lineCount - this.visibleRows));
                        }
                        if (GameScreen.isKeyHeld(2)) {
                            this.scrollIndex = (short) Math.max(this.scrollIndex - 1, 0);
                        }
                        if (GameScreen.isKeyPressed(4194304)) {
                            setState((byte) 2);
                            return;
                        }
                        break;
                    case 2: {
                        // The text is shifted up by whole lines and the clip hides what moves
                        // above listY.
                        int y = this.listY - this.scrollIndex * GameScreen.fontRenderer.getLineHeight();
                        drawTitle(graphics, MenuScreen.menuTexts[4]);
                        GameScreen.setClipRect(graphics, this.contentX, this.listY, this.listWidth, this.visibleRows * GameScreen.fontRenderer.getLineHeight());
                        // Centred at x 120; the returned value becomes lineCount, so scrolling
                        // down is only possible after one draw has measured the text.
                        this.lineCount = (short) GameScreen.fontRenderer.drawCentered(graphics, this.aboutText, 120, y + GameScreen.fontRenderer.getHeight(), this.listWidth, 3);
                        drawSoftKeys(graphics, (short) -1, (short) 19);
                        // Up arrow when scrolled at all, down arrow when the text is longer than
                        // the view and not yet at the end.
                        if (this.scrollIndex != 0) {
                            drawVerticalArrow(graphics, 112, this.titleBottom + this.contentHeight, 1);
                        }
                        if (this.scrollIndex != this.lineCount - this.visibleRows && this.lineCount > this.visibleRows) {
                            drawVerticalArrow(graphics, 128, this.titleBottom + this.contentHeight + 9, -1);
                        }
                        break;
                    }
                    case 4:
                        this.scrollIndex = 0;
                        this.lineCount = 0;
                        // With listHeight 211 and a 16 px line height this gives 13 rows.
                        this.visibleRows = this.listHeight / GameScreen.fontRenderer.getLineHeight();
                        return;
                    default:
                        break;
                }
                return;
            case 5:
                switch (event) {
                    case 1:
                        // Same scrolling scheme as the about state, using scrollPosition and
                        // totalLines.
                        if (GameScreen.isKeyHeld(4)) {
                            this.scrollPosition = (short) Math.min(this.scrollPosition + 1, Math.max(0, this.totalLines - this.visibleRows));
                        }
                        if (GameScreen.isKeyHeld(2)) {
                            this.scrollPosition = (short) Math.max(this.scrollPosition - 1, 0);
                        }
                        if (GameScreen.isKeyPressed(4194304)) {
                            setState((byte) 2);
                            return;
                        }
                        break;
                    case 2: {
                        int y = this.listY - this.scrollPosition * GameScreen.fontRenderer.getLineHeight();
                        drawTitle(graphics, MenuScreen.menuTexts[3]);
                        GameScreen.setClipRect(graphics, this.contentX, this.listY, this.listWidth, this.visibleRows * GameScreen.fontRenderer.getLineHeight());
                        this.totalLines = (short) GameScreen.fontRenderer.drawCentered(graphics, GameScreen.helpText, 120, y + GameScreen.fontRenderer.getHeight(), this.listWidth, 17);
                        drawSoftKeys(graphics, (short) -1, (short) 19);
                        if (this.scrollPosition != 0) {
                            drawVerticalArrow(graphics, 112, this.titleBottom + this.contentHeight, 1);
                        }
                        if (this.scrollPosition != this.totalLines - this.visibleRows && this.totalLines > this.visibleRows) {
                            drawVerticalArrow(graphics, 128, this.titleBottom + this.contentHeight + 9, -1);
                        }
                        break;
                    }
                    case 4:
                        this.scrollPosition = 0;
                        this.totalLines = 0;
                        // Rows are counted by font height here, and the font leading is reset to 0
                        // before the help text is drawn.
                        this.visibleRows = this.listHeight / GameScreen.fontRenderer.getHeight();
                        GameScreen.fontRenderer.setLeading(0);
                        return;
                    default:
                        break;
                }
                return;
            case 6:
                switch (event) {
                    case 1:
                        // Held keys move the cursor every update, limited to rows 0 and 1.
                        if (GameScreen.isKeyHeld(2) && this.menuCursor > 0) {
                            this.menuCursor--;
                        }
                        if (GameScreen.isKeyHeld(4) && this.menuCursor < 1) {
                            this.menuCursor++;
                        }
                        if (GameScreen.isKeyPressed(2097153)) {
                            if (this.menuCursor == 0) {
                                setState(this.cancelState);
                                return;
                            }
                            setState(this.confirmState);
                            return;
                        }
                        break;
                    case 2: {
                        // The title comes from confirmMessageIndex, and the rows show menuTexts 12
                        // (cursor 0, cancel) and 11 (cursor 1, confirm).
                        drawTitle(graphics, MenuScreen.menuTexts[this.confirmMessageIndex]);
                        GameScreen.setClipRect(graphics, this.contentX, this.listY, this.listWidth, this.listHeight);
                        short y = this.listY;
                        drawTextLine(graphics, MenuScreen.menuTexts[12], y, this.menuCursor == 0);
                        int y2 = y + (GameScreen.fontRenderer.getLineHeight() + PADDING);
                        drawTextLine(graphics, MenuScreen.menuTexts[11], y2, this.menuCursor == 1);
                        drawSoftKeys(graphics, (short) 18, (short) -1);
                        break;
                    }
                    case 4:
                        this.menuCursor = 0;
                        return;
                    default:
                        break;
                }
                return;
            case 7:
                if (event == 4) {
                    // Entering this state shuts the application down at once.
                    GameScreen.shutdown();
                    return;
                }
                break;
            case 8:
                switch (event) {
                    case 1:
                        updateLevelSelect();
                        return;
                    case 2:
                        drawLevelSelect(graphics);
                        break;
                    case 4:
                        // maxLevelIndex is the highest selectable index, inclusive. With
                        // allUnlocked it is GameEngine.levelStartIndex.length - 1.
                        this.selectedLevel = 0;
                        if (MenuScreen.allUnlocked) {
                            this.maxLevelIndex = (short) (GameEngine.levelStartIndex.length - 1);
                            return;
                        }
                        this.maxLevelIndex = (short) GameEngine.getUnlockedLevelCount();
                        return;
                    default:
                        break;
                }
                return;
            case 9:
                if (event == 1) {
                    // Runs on the first update after entry: clears every level record, restores
                    // the starting high-score tables as new arrays, saves and returns to options.
                    for (int i = 0; i < GameEngine.levelRecords.length; i++) {
                        GameEngine.levelRecords[i] = 0;
                    }
                    MenuScreen.rankTags = new byte[][]{ { 66, 65, 84 }, { 77, 65, 78 }, { 74, 79, 75 }, { 80, 69, 78 }, { 82, 73, 68 } };
                    MenuScreen.rankScores = new int[]{ 500, 400, 300, 200, 100 };
                    GameScreen.saveRecords();
                    setState((byte) 3);
                    return;
                }
                break;
            case 10:
                // The two rank states share one handler; the flag selects viewing (10) or entering
                // initials (11).
                handleRankState(event, graphics, false);
                return;
            case 11:
                handleRankState(event, graphics, true);
                return;
            case 12:
                switch (event) {
                    case 1:
                        // The sprite advances every update, but page and line input is read only
                        // once the current page-turn animation has finished.
                        this.rogueSprite.update();
                        if (this.rogueSprite.isFinished()) {
                            // After a turn ends the sprite rests on frame pageIndex + 1: from page
                            // 2 forward, start(3, 1, 1) then rests on frame 4; from page 3 back,
                            // start(3, 1, -1) plays in reverse and rests on frame 3.
                            if (this.scrollDirection != 0) {
                                this.rogueSprite.setFrame(this.pageIndex + 1);
                                this.scrollDirection = 0;
                            }
                            if (GameScreen.isKeyPressed(16) && this.pageIndex < 5) {
                                this.lineScroll = 0;
                                this.scrollDirection = 1;
                                this.pageIndex++;
                                this.rogueSprite.start(this.pageIndex, 1, 1);
                            }
                            if (GameScreen.isKeyPressed(8) && this.pageIndex > 0) {
                                this.lineScroll = 0;
                                this.scrollDirection = -1;
                                this.pageIndex--;
                                this.rogueSprite.start(this.pageIndex + 1, 1, -1);
                            }
                            if (GameScreen.isKeyHeld(2) && this.lineScroll > 0) {
                                this.lineScroll--;
                            }
                            // Scrolling down stops when lineScroll reaches totalTextLines -
                            // visibleRows, a count taken from the previous draw.
                            if (GameScreen.isKeyHeld(4) && this.lineScroll < this.totalTextLines - this.visibleRows) {
                                this.lineScroll++;
                            }
                        }
                        if (GameScreen.isKeyPressed(4194304)) {
                            setState((byte) 2);
                            return;
                        }
                        break;
                    case 2:
                        this.rogueSprite.draw(graphics, this.textX, MenuScreen.headerHeight);
                        drawSoftKeys(graphics, (short) -1, (short) 19);
                        GameScreen.setClipRect(graphics, this.textRect[0], this.textRect[1], this.textRect[2], this.textRect[3]);
                        // The page text is centred in the text box and moved up by lineScroll
                        // lines including the font leading; the clip hides the lines scrolled out.
                        this.totalTextLines = this.fontRenderer2.drawCentered(graphics, this.pageTexts[this.pageIndex], this.textRect[0] + (this.textRect[2] >> 1),
                                this.textRect[1] - this.lineScroll * (GameScreen.fontRenderer.getLineHeight() + GameScreen.fontRenderer.leading), this.textRect[2], 1);
                        // Clip is reset to the full screen so the arrows outside the text box
                        // show.
                        GameScreen.setClipRect(graphics, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                        if (this.lineScroll != 0) {
                            drawVerticalArrow(graphics, this.textRect[0] + (this.textRect[2] >> 1), this.textTop - 12, 1);
                        }
                        if (this.lineScroll != this.totalTextLines - this.visibleRows && this.totalTextLines > this.visibleRows) {
                            drawVerticalArrow(graphics, this.textRect[0] + (this.textRect[2] >> 1), this.textBottom + 12, -1);
                        }
                        // Left page arrow except on page 0, right page arrow except on page 5.
                        if (this.pageIndex != 0) {
                            drawHorizontalArrow(graphics, 110, 160 + (GameScreen.fontRenderer.getLineHeight() << 1), -1);
                        }
                        if (this.pageIndex != 5) {
                            drawHorizontalArrow(graphics, 130, 160 + (GameScreen.fontRenderer.getLineHeight() << 1), 1);
                        }
                        break;
                    case 4:
                        this.scrollDirection = 0;
                        this.lineScroll = 0;
                        this.pageIndex = 0;
                        this.rogueSprite.setFrame(this.pageIndex + 1);
                        // The "text" and "bounds" boxes come from the rogue sprite set; textX
                        // centres the bounds box on the 240 px screen, for example a 200 px wide
                        // box gives textX 20.
                        this.rogueSet.getBoxNamed(0, 0, "text", this.textRect);
                        this.rogueSet.getBoxNamed(0, 0, "bounds", this.boundsRect);
                        this.textX = (short) ((240 - this.boundsRect[2]) >> 1);
                        this.textRect[0] += this.textX;
                        this.textRect[1] += MenuScreen.headerHeight;
                        // textTop and textBottom are taken before the one-pixel shrink and place
                        // the scroll arrows 12 px outside the box.
                        this.textTop = this.textRect[1];
                        this.textBottom = (short) (this.textRect[1] + this.textRect[3]);
                        this.textRect[0]++;
                        this.textRect[1]++;
                        this.textRect[2] -= 2;
                        this.textRect[3] -= 2;
                        // Rows that fit in the shrunk box height, using the line height.
                        this.visibleRows = this.textRect[3] / GameScreen.fontRenderer.getLineHeight();
                        return;
                    default:
                        break;
                }
                return;
            case 13:
                try {
                    // Requests the portal URL and shuts down; an exception only ends this event.
                    MenuScreen.openPortalAndExit();
                    return;
                } catch (Exception ex) {
                    break;
                }
            case 14:
                switch (event) {
                    case 1:
                        if (GameScreen.isKeyHeld(2) && this.menuCursor > 0) {
                            this.menuCursor--;
                        }
                        if (GameScreen.isKeyHeld(4) && this.menuCursor < 1) {
                            this.menuCursor++;
                        }
                        if (GameScreen.isKeyPressed(2097153)) {
                            // Row 0 starts level 0 at once, row 1 opens the stage gallery.
                            if (this.menuCursor == 0) {
                                GameScreen.startLevel(0);
                                return;
                            }
                            setState((byte) 15);
                            return;
                        }
                        break;
                    case 2: {
                        drawTitle(graphics, MenuScreen.stageNames[8]);
                        GameScreen.setClipRect(graphics, this.contentX, this.listY, this.listWidth, this.listHeight);
                        // Rows sit four and then six row spacings below listY, lower than in the
                        // other dialogs.
                        int y = this.listY + ((GameScreen.fontRenderer.getLineHeight() + PADDING) << 2);
                        drawTextLine(graphics, MenuScreen.menuTexts[12], y, this.menuCursor == 0);
                        int y2 = y + ((GameScreen.fontRenderer.getLineHeight() + PADDING) << 1);
                        drawTextLine(graphics, MenuScreen.menuTexts[11], y2, this.menuCursor == 1);
                        drawSoftKeys(graphics, (short) 18, (short) -1);
                        break;
                    }
                    case 4:
                        this.menuCursor = 0;
                        return;
                    default:
                        break;
                }
                return;
            case 15:
                switch (event) {
                    case 1:
                        if (GameScreen.isKeyPressed(8)) {
                            this.stageIndex--;
                        }
                        if (GameScreen.isKeyPressed(16)) {
                            this.stageIndex++;
                        }
                        // Adding the length before the modulo wraps both ways with eight icons: 0
                        // minus 1 gives (-1 + 8) % 8 = 7, and 7 plus 1 gives (8 + 8) % 8 = 0.
                        this.stageIndex += this.stageIcons.length;
                        this.stageIndex %= this.stageIcons.length;
                        // Code 2097152 starts level 0 from the gallery.
                        if (GameScreen.isKeyPressed(2097152)) {
                            GameScreen.startLevel(0);
                            return;
                        }
                        break;
                    case 2: {
                        // Bottom edge of the scene, one line height plus PADDING and one pixel
                        // above the screen bottom, so the page counter fits below it.
                        int bottom = 320 - PADDING - GameScreen.fontRenderer.getLineHeight() - 1;
                        GameScreen.fontRenderer.layoutLines(graphics, MenuScreen.stageNames[this.stageIndex].toString(), 0, 3, 240, bottom - this.backdropImage.getHeight() - 6, 3);
                        // Transform 2 is Sprite.TRANS_MIRROR: a mirrored copy fills the left side
                        // and the plain copy is drawn beside it.
                        graphics.drawRegion(this.backdropImage, 0, 0, this.backdropImage.getWidth(), this.backdropImage.getHeight(), 2, 0, bottom - this.backdropImage.getHeight(), 0);
                        graphics.drawImage(this.backdropImage, this.backdropImage.getWidth(), bottom - this.backdropImage.getHeight(), 0);
                        // The stage icon is centred and raised 30 px above the bottom edge.
                        graphics.drawImage(this.stageIcons[this.stageIndex], (240 - this.stageIcons[this.stageIndex].getWidth()) >> 1,
                                bottom - this.stageIcons[this.stageIndex].getHeight() - 30, 0);
                        GameScreen.fontRenderer.drawText(graphics, "<" + (this.stageIndex + 1) + "/" + this.stageIcons.length + ">", 120, 320 - PADDING, 1);
                        drawSoftKeys(graphics, (short) 31, (short) -1);
                        break;
                    }
                    case 3:
                        this.showBackground = true;
                        return;
                    case 4:
                        this.stageIndex = 0;
                        this.showBackground = false;
                        return;
                    default:
                        break;
                }
                return;
            case 16:
                switch (event) {
                    case 1:
                        // Phase 0 slides the first image left 2 px per update until its right edge
                        // is at 240, waits more than three updates, then closes the bars; phases 1
                        // to 5 wait a set number of updates before closing, and each close leads
                        // to the next phase.
                        switch (this.cgPhase) {
                            case 0:
                                if (!this.slideArrived) {
                                    this.imageX -= 2;
                                    if (this.imageX + this.currentImage.getWidth() <= 240) {
                                        this.slideArrived = true;
                                        this.frameCount = 0;
                                    }
                                    break;
                                }
                                if (this.frameCount > 3 && advanceSlide(this.slideStep)) {
                                    initCgPhase(1);
                                }
                                break;
                            case 1:
                                if (!this.slideArrived) {
                                    if (this.frameCount > 10) {
                                        this.slideArrived = true;
                                    }
                                    break;
                                }
                                if (advanceSlide(this.slideStep)) {
                                    initCgPhase(2);
                                }
                                break;
                            case 2:
                                if (!this.slideArrived) {
                                    if (this.frameCount > 10) {
                                        this.slideArrived = true;
                                    }
                                    break;
                                }
                                if (advanceSlide(this.slideStep)) {
                                    initCgPhase(3);
                                }
                                break;
                            case 3:
                                if (!this.slideArrived) {
                                    if (this.frameCount > 10) {
                                        this.slideArrived = true;
                                        this.pendingReveal = false;
                                    }
                                    break;
                                }
                                if (advanceSlide(this.slideStep)) {
                                    initCgPhase(4);
                                }
                                break;
                            case 4:
                                if (!this.slideArrived) {
                                    if (this.frameCount > 5) {
                                        this.slideArrived = true;
                                    }
                                    break;
                                }
                                if (advanceSlide(this.slideStep)) {
                                    initCgPhase(5);
                                }
                                break;
                            case 5:
                                if (!this.slideArrived) {
                                    // After 8 updates the picture changes to the seventh image;
                                    // the bars start after 15.
                                    if (this.frameCount > 8) {
                                        this.currentImage = this.cgImages[6];
                                    }
                                    if (this.frameCount > 15) {
                                        this.slideArrived = true;
                                    }
                                    break;
                                }
                                if (advanceSlide(this.slideStep)) {
                                    initCgPhase(6);
                                }
                                break;
                            case 6:
                                // Drop example with velocity 8 and acceleration 2: imageY goes 10,
                                // 22, 36, 52, 70, 90, 112, then 136 is clamped to 120 on the
                                // eighth update.
                                switch (this.shakeMode) {
                                    case 0:
                                        this.velocity += this.acceleration;
                                        this.imageY += this.velocity;
                                        if (this.imageY >= 120) {
                                            this.imageY = 120;
                                            this.shakeMode = 1;
                                            this.frameCount = 0;
                                            this.keyframe = 0;
                                        }
                                        break;
                                    case 1:
                                        // keyframe 0, 1 and 2 read the three pairs of shakeTable;
                                        // keyframe 3 fails the test and moves to the fade.
                                        if (this.keyframe << 1 < this.shakeTable.length) {
                                            this.shakeX = this.shakeTable[this.keyframe << 1];
                                            this.shakeY = this.shakeTable[(this.keyframe << 1) + 1];
                                        } else {
                                            this.shakeMode = 2;
                                        }
                                        // frameCount counts from 0 after landing, so each keyframe
                                        // is held for three updates.
                                        if (this.frameCount % 3 == 0) {
                                            this.keyframe++;
                                        }
                                        break;
                                    case 2: {
                                        // Alpha rises 4 per update, 252 after 63 updates and
                                        // clamped to 255 on the 64th, when the menu is entered.
                                        this.fadeAlpha += 4;
                                        if (this.fadeAlpha >= 255) {
                                            this.fadeAlpha = 255;
                                            done = 1;
                                        }
                                        // Alpha in the top byte with zero colour gives black at
                                        // that opacity.
                                        int color = this.fadeAlpha << 24;
                                        for (int j = 0; j < this.pixelBuffer.length; j++) {
                                            this.pixelBuffer[j] = color;
                                        }
                                        if (done != 0) {
                                            setState((byte) 2);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // Wraps at 500; no phase waits longer than 15 updates.
                        this.frameCount++;
                        this.frameCount %= 500;
                        return;
                    case 2:
                        drawSplashScreen(graphics);
                        break;
                    // Leaving the intro frees the cg images and the fade buffer. It also clears
                    // cgPending, so later loadAssets calls skip loading those images again.
                    case 3:
                        this.showBackground = true;
                        this.pixelBuffer = null;
                        MenuScreen.cgPending = false;
                        this.cgImages = null;
                        return;
                    case 4:
                        this.showBackground = false;
                        // Starts the intro from phase 0 and hides the normal background behind it.
                        initCgPhase(0);
                        return;
                    default:
                        break;
                }
                return;
            case 17:
                switch (event) {
                    case 1:
                        // Code 2097152 returns to the menu on the first exit screen, and on the
                        // second opens the portal and exits.
                        if (GameScreen.isKeyPressed(2097152)) {
                            if (this.exitPrompted) {
                                try {
                                    MenuScreen.openPortalAndExit();
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }
                            setState((byte) 2);
                            return;
                        }
                        // Code 4194304 moves from the first exit screen to the second, and shuts
                        // down from the second.
                        if (GameScreen.isKeyPressed(4194304)) {
                            if (this.exitPrompted) {
                                GameScreen.shutdown();
                                return;
                            }
                            this.exitPrompted = true;
                            return;
                        }
                        break;
                    case 2:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                        if (this.exitPrompted) {
                            graphics.drawImage(MenuScreen.lastImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                            graphics.drawImage(MenuScreen.softKeyImages[5], 0, 310, Graphics.VCENTER | Graphics.LEFT);
                            graphics.drawImage(MenuScreen.softKeyImages[4], 208, 310, Graphics.VCENTER | Graphics.LEFT);
                            return;
                        }
                        drawTitle(graphics, MenuScreen.menuTexts[22]);
                        graphics.drawImage(MenuScreen.softKeyImages[2], 0, 310, Graphics.VCENTER | Graphics.LEFT);
                        graphics.drawImage(MenuScreen.softKeyImages[3], 208, 310, Graphics.VCENTER | Graphics.LEFT);
                        break;
                    case 4:
                        this.exitPrompted = false;
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * The clip is reset to the full screen first, so the highlight bar is not cut by the caller's
     * list clip.
     */
    private void drawTextLine(Graphics graphics, StringBuffer stringBuffer, int y, boolean selected) {
        GameScreen.setClipRect(graphics, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        if (selected) {
            graphics.setColor(16711680);
            graphics.fillRect(0, y, this.contentWidth - 2, GameScreen.fontRenderer.getHeight() + PADDING);
        }
        // Text is centred at x 120 with its baseline one font height plus half the padding below
        // y, inside the highlight bar.
        GameScreen.fontRenderer.drawWrapped(graphics, stringBuffer, 120, y + GameScreen.fontRenderer.getHeight() + (PADDING >> 1), 1);
    }

    private void drawMenuItems(Graphics graphics) {
        // Row spacing is the first image height plus 10, and row i is centred at 75 + spacing * i;
        // with 30 px images row 6 sits at 315.
        int itemHeight = menuItemImages[0].getHeight() + 10;
        for (int index = 0; index < menuItemImages.length; index++) {
            if (selectedIndex == index) {
                // The highlight frame ends 10 px left of the selected image: an item 100 px wide
                // gives selX 60, and a 20 px frame is centred at 50, spanning 40 to 60.
                int selX = 120 - (menuItemSelectedImages[index].getWidth() >> 1) - 10;
                int selY = 75 + itemHeight * index;
                // alternate the highlight frame every 300 ms
                int frameIndex = (int) (GameScreen.currentTime() / 300L % 2L);
                graphics.drawImage(headerImages[frameIndex], selX - (headerImages[frameIndex].getWidth() >> 1), selY, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(menuItemSelectedImages[index], 120, 75 + itemHeight * index, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                graphics.drawImage(menuItemImages[index], 120, 75 + itemHeight * index, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    private static void loadSoftKeyImages() {
        for (int i = 0; i < 6; i++) {
            // Files "01.png" to "06.png" fill slots 0 to 5.
            MenuScreen.softKeyImages[i] = GameScreen.loadImage("0" + (i + 1) + ".png");
        }
        MenuScreen.lastImage = GameScreen.loadImage("last.png");
    }

    private static void openPortalAndExit() {
        try {
            // Shutdown runs only if platformRequest returns without an exception; any exception is
            // ignored.
            GameScreen.appMidlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            GameScreen.shutdown();
        } catch (Exception ex) {
        }
    }

    /**
     * Resets the bars and counters for the new phase; setSlideStep reads currentImage, so it is
     * called only after the image is set.
     */
    private void initCgPhase(int phase) {
        this.cgPhase = phase;
        this.slideArrived = false;
        this.pendingReveal = false;
        this.slideDistance = 0;
        this.frameCount = 0;
        switch (phase) {
            case 0:
                // Phase 0 keeps imageX as the left edge (drawn centred at imageX plus half the
                // width), starting at 0 and sliding left.
                this.imageX = 0;
                this.imageY = 120;
                this.currentImage = this.cgImages[0];
                setSlideStep(2);
                return;
            case 1:
                // Phases 1 to 5 centre their image at (120, 120).
                this.imageX = 120;
                this.imageY = 120;
                this.currentImage = this.cgImages[1];
                setSlideStep(6);
                return;
            case 2:
                this.imageX = 120;
                this.imageY = 120;
                this.currentImage = this.cgImages[2];
                setSlideStep(6);
                return;
            case 3:
                this.imageX = 120;
                this.imageY = 120;
                this.currentImage = this.cgImages[3];
                setSlideStep(1);
                return;
            case 4:
                this.imageX = 120;
                this.imageY = 120;
                this.currentImage = this.cgImages[4];
                setSlideStep(2);
                return;
            case 5:
                this.imageX = 120;
                this.imageY = 120;
                this.currentImage = this.cgImages[5];
                setSlideStep(2);
                return;
            case 6:
                this.imageX = 120;
                // Phase 6 drops the logo from y 0 and allocates the fade buffer from the logo size
                // read in loadAssets.
                this.imageY = 0;
                this.currentImage = this.menuLogoImage;
                this.pixelBuffer = new int[this.imageWidth * this.imageHeight];
                for (int i = 0; i < this.pixelBuffer.length; i++) {
                    this.pixelBuffer[i] = 0;
                }
                this.shakeMode = 0;
                this.acceleration = 2;
                this.velocity = 8;
                this.fadeAlpha = 0;
                this.shakeX = 0;
                this.shakeY = 0;
                break;
            default:
                break;
        }
    }

    private void setSlideStep(int steps) {
        // Distance per advance so the bars cover half the image height in about the given number
        // of steps; a 200 px image with 6 steps gives 100 / 6 = 16, reaching 100 on the seventh
        // advance because of rounding down.
        this.slideStep = (this.currentImage.getHeight() >> 1) / steps;
    }

    /**
     * Returns false when GameScreen.verificarChecksum0() is true, so the intro phase does not end.
     */
    private boolean advanceSlide(int step) {
        if (GameScreen.verificarChecksum0()) {
            return false;
        }
        this.slideDistance += step;
        // Completes only once the bars have reached half the image height and a draw with bars has
        // happened; the distance is then clamped to exactly half.
        if (this.slideDistance >= this.currentImage.getHeight() >> 1 && this.pendingReveal) {
            this.slideDistance = this.currentImage.getHeight() >> 1;
            return true;
        }
        return false;
    }

    /**
     * Opens the two-row start prompt (state 14).
     */
    private void enterStartPrompt() {
        this.confirmMessageIndex = 24;
        this.cancelState = 3;
        this.confirmState = 9;
        setState((byte) 14);
    }

    private void handleRankState(int event, Graphics graphics, boolean editing) {
        switch (event) {
            case 1:
                if (editing) {
                    GameScreen.updateTextInput();
                    // Code 2097152 commits only when the first initial is non-zero: all five
                    // working rows are copied back into rankScores and rankTags, and the table is
                    // saved.
                    if (GameScreen.isKeyPressed(2097152) && MenuScreen.rankInitials[newRankIndex][0] != 0) {
                        for (int row = 0; row < 5; row++) {
                            MenuScreen.rankScores[row] = MenuScreen.currentScores[row];
                            for (int col = 0; col < 3; col++) {
                                MenuScreen.rankTags[row][col] = MenuScreen.rankInitials[row][col];
                            }
                        }
                        GameScreen.clearTextBuffer();
                        GameScreen.saveRecords();
                        GameScreen.textInputActive = false;
                        setState((byte) 2);
                    }
                    // Code 4194304 leaves the entry screen without saving.
                    if (GameScreen.isKeyPressed(4194304)) {
                        GameScreen.textInputActive = false;
                        setState((byte) 2);
                        return;
                    }
                    break;
                }
                // In view mode code 4194304 clears the text buffer and returns to the menu.
                if (GameScreen.isKeyPressed(4194304)) {
                    GameScreen.clearTextBuffer();
                    setState((byte) 2);
                    return;
                }
                break;
            case 2: {
                drawTitle(graphics, MenuScreen.menuTexts[2]);
                GameScreen.setClipRect(graphics, this.contentX, this.listY, this.listWidth, 320);
                GameScreen.textBuilder.setLength(0);
                // Rows start two font heights below listY, one line height apart, with columns at
                // x 46 for the rank, 81 for the initials and 137 for the score.
                int rowY = this.listY + (GameScreen.fontRenderer.getHeight() << 1);
                for (int row = 0; row < rankInitials.length; row++) {
                    GameScreen.textBuilder.setLength(0);
                    GameScreen.textBuilder.append(row + 1);
                    GameScreen.textBuilder.append('.');
                    GameScreen.fontRenderer.drawWrapped(graphics, GameScreen.textBuilder, 46, rowY, 0);
                    GameScreen.textBuilder.setLength(0);
                    // Initials are drawn only up to GameScreen.nullTerminatedLength of the row.
                    for (int col = 0; col < GameScreen.nullTerminatedLength(rankInitials[row]); col++) {
                        GameScreen.textBuilder.append((char) rankInitials[row][col]);
                    }
                    GameScreen.fontRenderer.drawWrapped(graphics, GameScreen.textBuilder, 81, rowY, 0);
                    GameScreen.textBuilder.setLength(0);
                    GameScreen.textBuilder.append(MenuScreen.currentScores[row]);
                    GameScreen.fontRenderer.drawWrapped(graphics, GameScreen.textBuilder, 137, rowY, 0);
                    rowY += GameScreen.fontRenderer.getLineHeight();
                }
                if (editing) {
                    int inputY = rowY + GameScreen.fontRenderer.getLineHeight();
                    int charWidth = GameScreen.fontRenderer.measureWidth("W");
                    int gap = GameScreen.fontRenderer.measureWidth(" ");
                    // Three slots the width of "W", separated by a space width, centred as a
                    // group: a 10 px letter and 4 px space give (240 - 38) / 2 = 101, so slots
                    // start at 101, 115 and 129.
                    int startX = (240 - (charWidth * 3 + (gap << 1))) >> 1;
                    for (int slot = 0; slot < 3; slot++) {
                        GameScreen.textBuilder.setLength(0);
                        if (MenuScreen.rankInitials[newRankIndex][slot] > 0) {
                            GameScreen.textBuilder.append((char) MenuScreen.rankInitials[newRankIndex][slot]);
                            GameScreen.fontRenderer.drawWrapped(graphics, GameScreen.textBuilder, startX + (charWidth >> 1), inputY, 1);
                        }
                        // blinking cursor under the slot being edited
                        if (GameScreen.getTextPos() == slot && (GameScreen.lastTimeStamp & 8L) == 0L) {
                            graphics.setColor(16711680);
                        } else {
                            graphics.setColor(16777215);
                        }
                        graphics.drawLine(startX, inputY + GameScreen.fontRenderer.getLineHeight(), startX + charWidth, inputY + GameScreen.fontRenderer.getLineHeight());
                        startX += charWidth + gap;
                    }
                }
                if (editing) {
                    // The confirm label appears only once a first initial has been entered.
                    if (MenuScreen.rankInitials[newRankIndex][0] != 0) {
                        drawSoftKeys(graphics, (short) 18, (short) 30);
                    } else {
                        drawSoftKeys(graphics, (short) -1, (short) 30);
                    }
                } else {
                    drawSoftKeys(graphics, (short) -1, (short) 19);
                }
                // Cleared on every draw of either rank state.
                GameEngine.newHighScore = false;
                break;
            }
            case 4:
                // Each entry restores the working copies from the saved tables.
                for (int row = 0; row < 5; row++) {
                    MenuScreen.currentScores[row] = MenuScreen.rankScores[row];
                    for (int col = 0; col < 3; col++) {
                        MenuScreen.rankInitials[row][col] = MenuScreen.rankTags[row][col];
                    }
                }
                newRankIndex = -1;
                if (editing) {
                    int k = 0;
                    // Finds the first row with a lower score; an equal score goes below it. With
                    // 500, 400, 300, 200, 100 and a score of 350, k is 2, rows 2 and 3 move to 3
                    // and 4, and the 100 entry drops out.
                    while (k < MenuScreen.currentScores.length) {
                        if (GameEngine.score <= MenuScreen.currentScores[k]) {
                            k++;
                            continue;
                        }
                        newRankIndex = k;
                        // shift lower entries down to make room
                        for (int m = MenuScreen.currentScores.length - 1; m > newRankIndex; m--) {
                            MenuScreen.currentScores[m] = MenuScreen.currentScores[m - 1];
                            for (int n = 0; n < MenuScreen.rankInitials[0].length; n++) {
                                MenuScreen.rankInitials[m][n] = MenuScreen.rankInitials[m - 1][n];
                            }
                        }
                        break;
                    }
                    // A score that does not place turns the entry screen into the view screen.
                    if (newRankIndex < 0) {
                        setState((byte) 10);
                        return;
                    }
                    // The new row gets empty initials and the score, and becomes the buffer
                    // GameScreen edits.
                    for (int col = 0; col < MenuScreen.rankInitials[newRankIndex].length; col++) {
                        MenuScreen.rankInitials[newRankIndex][col] = 0;
                    }
                    MenuScreen.currentScores[newRankIndex] = GameEngine.score;
                    GameScreen.setTextBuffer(MenuScreen.rankInitials[newRankIndex]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void onUpdate() {
        if (this.skylineTile != null) {
            // Two tiles side by side span twice the tile width, so the offset runs from 0 to that
            // minus 240; a 200 px tile gives 160.
            int limit = (this.skylineTile.getWidth() << 1) - 240;
            this.skylineOffset += this.skylineStep;
            if (this.skylineOffset >= limit) {
                this.skylineStep = -this.skylineStep;
                this.skylineOffset = limit;
            } else if (this.skylineOffset < 0) {
                this.skylineOffset = 0;
                this.skylineStep = -this.skylineStep;
            }
        }
        if (this.batlightImage != null) {
            this.batAngle += 2;
            if (this.batAngle >= 360) {
                this.batAngle -= 360;
            }
            // The right shift by 16 treats the returned values as 16.16 fixed point; x swings 60
            // px on the angle and y 40 px on twice the angle, tracing a figure eight in 180
            // updates around (120, 160).
            this.batX = 120 + ((GameScreen.cosFixed(this.batAngle) * 60) >> 16);
            this.batY = 160 + ((GameScreen.sinFixed((this.batAngle << 1) % 360) * 40) >> 16);
            // Subtracting half the image size turns the path point into the top-left corner used
            // by render.
            this.batX -= this.batlightImage.getWidth() >> 1;
            this.batY -= this.batlightImage.getHeight() >> 1;
        }
        dispatchEvent((byte) 1, null);
    }

    public final void render(Graphics graphics) {
        // 64 bands at y = i * 5, each 6 px tall so they overlap by one pixel, getting lighter
        // downwards; band 63 is (43, 44, 63).
        for (int i = 0; i < 64; i++) {
            graphics.setColor((i * 44) >> 6, (i * 45) >> 6, (i * 65) >> 6);
            graphics.fillRect(0, (i * 320) >> 6, 240, 6);
        }
        if (this.batlightImage != null && this.showBackground) {
            graphics.drawImage(this.batlightImage, this.batX, this.batY, 0);
        }
        if (this.skylineTile != null && this.showBackground) {
            graphics.drawImage(this.skylineTile, -skylineOffset, 320 - this.skylineTile.getHeight(), 0);
            graphics.drawImage(this.skylineTile, -skylineOffset + this.skylineTile.getWidth(), 320 - this.skylineTile.getHeight(), 0);
        }
        // The logo is also hidden in state 13.
        if (this.menuLogoImage != null && this.state != 13 && this.showBackground) {
            graphics.drawImage(this.menuLogoImage, (240 - this.menuLogoImage.getWidth()) >> 1, 0, 0);
        }
        // The state draws last, on top of the background.
        dispatchEvent((byte) 2, graphics);
    }

    private void drawTitle(Graphics graphics, StringBuffer stringBuffer) {
        GameScreen.setClipRect(graphics, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        // Centre x is half of titleWidth, 120 on a 240 px screen, and centre y is the middle of
        // the title line below the header.
        int centerX = 0 + (this.titleWidth >> 1);
        int centerY = MenuScreen.headerHeight + (this.titleLineHeight >> 1);
        GameScreen.fontRenderer.measureBufferWidth(stringBuffer);
        GameScreen.fontRenderer.drawWrapped(graphics, stringBuffer, centerX, centerY, 1);
        graphics.setColor(16777215);
        int lineY = centerY + ((GameScreen.fontRenderer.getLineHeight() >> 1) + 2);
        // Underline runs from x 20 to 220: solid white between 84 and 156, and 64 pixels on each
        // outer end going from grey 0 at the ends to 252 next to the solid part.
        int lineInset = Math.max(0, 20);
        int right = 240 - lineInset;
        int left = lineInset;
        graphics.setColor(16777215);
        graphics.drawLine(left + 64, lineY, right - 64, lineY);
        // fade the underline in from both ends
        int fade = 0;
        for (int offset = 0; offset < 64; offset++) {
            graphics.setColor(fade, fade, fade);
            graphics.drawLine(left + offset, lineY, left + offset, lineY);
            graphics.drawLine(right - offset, lineY, right - offset, lineY);
            fade += 4;
        }
    }

    private static void drawSoftKeys(Graphics graphics, short softKeyNumber, short softKeyNumber2) {
        GameScreen.setClipRect(graphics, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        StringBuffer buffer1 = null;
        StringBuffer buffer2 = null;
        // An index below zero leaves that side blank.
        if (softKeyNumber >= 0) {
            buffer1 = MenuScreen.menuTexts[softKeyNumber];
        }
        if (softKeyNumber2 >= 0) {
            buffer2 = MenuScreen.menuTexts[softKeyNumber2];
        }
        // Each label is centred in a slot as wide as the wider label plus 2: widths 30 and 20 put
        // both in a 30 px slot, centred at x 15 and 225.
        int width2 = buffer1 != null ? GameScreen.fontRenderer.measureBufferWidth(buffer1) + 2 : 0;
        int width22 = buffer2 != null ? GameScreen.fontRenderer.measureBufferWidth(buffer2) + 2 : 0;
        int maxWidth = Math.max(width2, width22);
        short padding = PADDING;
        if (buffer1 != null) {
            GameScreen.fontRenderer.drawWrapped(graphics, buffer1, maxWidth >> 1, 320 - padding, 1);
        }
        // A left label 48 px or wider is ignored when sizing the right slot, so a 60 px left label
        // and 20 px right label give a right centre of 230.
        if (width2 >= 48) {
            width2 = 0;
        }
        int maxWidth2 = Math.max(width2, width22);
        if (buffer2 != null) {
            GameScreen.fontRenderer.drawWrapped(graphics, buffer2, 240 - (maxWidth2 >> 1), 320 - padding, 1);
        }
    }

    private static void drawVerticalArrow(Graphics graphics, int x, int y, int direction) {
        // Positive direction draws an upward triangle with its tip one pixel below y and its base
        // 8 px lower, in the brighter colour while key code 2 is held; negative draws a downward
        // triangle with its base 8 px above y, bright while key code 4 is held.
        if (direction > 0) {
            y++;
            if (GameScreen.isKeyHeld(2)) {
                graphics.setColor(16775065);
            } else {
                graphics.setColor(9406217);
            }
            GameScreen.fillTriangle(graphics, x, y, x - 4, y + 8, x + 4, y + 8);
            return;
        }
        if (direction < 0) {
            if (GameScreen.isKeyHeld(4)) {
                graphics.setColor(16775065);
            } else {
                graphics.setColor(9406217);
            }
            GameScreen.fillTriangle(graphics, x, y, x + 4, y - 8, x - 4, y - 8);
        }
    }

    private static void drawHorizontalArrow(Graphics graphics, int x, int y, int direction) {
        // Negative direction points left with the tip at x and is bright while key code 8 is held;
        // positive points right and is bright while key code 16 is held.
        if (direction < 0) {
            if (GameScreen.isKeyHeld(8)) {
                graphics.setColor(16775065);
            } else {
                graphics.setColor(9406217);
            }
            GameScreen.fillTriangle(graphics, x, y, x + 8, y - 4, x + 8, y + 4);
            return;
        }
        if (direction > 0) {
            if (GameScreen.isKeyHeld(16)) {
                graphics.setColor(16775065);
            } else {
                graphics.setColor(9406217);
            }
            GameScreen.fillTriangle(graphics, x, y, x - 8, y - 4, x - 8, y + 4);
        }
    }

    /**
     * Selection runs from 0 to maxLevelIndex inclusive. Index 0 opens the start prompt; any other
     * index starts that level directly. The sprites advance only on updates where no selection
     * returned early.
     */
    private void updateLevelSelect() {
        if (GameScreen.isKeyPressed(16)) {
            this.selectedLevel = (short) Math.min(this.maxLevelIndex, this.selectedLevel + 1);
        }
        if (GameScreen.isKeyPressed(8)) {
            this.selectedLevel = (short) Math.max(0, this.selectedLevel - 1);
        }
        if (GameScreen.isKeyPressed(2097153)) {
            if (this.selectedLevel == 0) {
                enterStartPrompt();
                return;
            }
            GameScreen.startLevel(this.selectedLevel);
            return;
        }
        // This path does not return, so both sprites still advance on the update that leaves.
        if (GameScreen.isKeyPressed(4194304)) {
            setState((byte) 2);
        }
        this.spinSprite.update();
        MenuScreen.terapSprite.update();
    }

    private void drawLevelSelect(Graphics graphics) {
        drawTitle(graphics, MenuScreen.menuTexts[23]);
        drawSoftKeys(graphics, (short) 18, (short) 19);

        short baseY = this.listY;
        // selectedLevel indexes both levelRecords and levelTitles, so both need maxLevelIndex + 1
        // entries.
        short index = this.selectedLevel;
        // each record packs three values: bits 24-31, bits 16-23 and bits 0-14
        int coins = GameEngine.levelRecords[index] >>> 24;
        int itemsCollected = (GameEngine.levelRecords[index] >> 16) & 0xff;
        int totalItems = GameEngine.levelRecords[index] & 0x7fff;

        int titleY = baseY + 8;
        // Arrows are placed 20 px beyond half the title width on each side of x 120, and only when
        // there is a level in that direction.
        int nameHalf = (GameScreen.fontRenderer.measureBufferWidth(this.levelTitles[index]) >> 1) + 20;
        GameScreen.fontRenderer.drawWrapped(graphics, this.levelTitles[index], 120, titleY + GameScreen.fontRenderer.getHeight(), 17);
        if (this.selectedLevel > 0) {
            drawHorizontalArrow(graphics, 120 - nameHalf, titleY + (GameScreen.fontRenderer.getLineHeight() >> 1), -1);
        }
        if (this.selectedLevel < this.maxLevelIndex) {
            drawHorizontalArrow(graphics, nameHalf + 120, titleY + (GameScreen.fontRenderer.getLineHeight() >> 1), 1);
        }

        int itemsY = titleY + (GameScreen.fontRenderer.getLineHeight() + PADDING + MenuScreen.terapRowGap);
        GameScreen.textBuilder.setLength(0);
        GameScreen.textBuilder.append(MenuScreen.menuTexts[28]);
        GameScreen.textBuilder.append("  :  ");
        GameScreen.textBuilder.append(itemsCollected);
        GameScreen.textBuilder.append("/");
        GameScreen.textBuilder.append(totalItems);
        // The items text is centred at x 122 and the terap sprite placed to its left at 120 minus
        // its width and half the text: a 16 px sprite and 80 px text put the sprite at 64.
        int itemsHalf = GameScreen.fontRenderer.measureBufferWidth(GameScreen.textBuilder) >> 1;
        GameScreen.fontRenderer.drawWrapped(graphics, GameScreen.textBuilder, 122, itemsY + GameScreen.fontRenderer.getLineHeight(), 17);
        MenuScreen.terapSprite.draw(graphics, 120 - (MenuScreen.terapLabelWidth + itemsHalf), itemsY + GameScreen.fontRenderer.getLineHeight());

        // The coins row is one line plus PADDING plus 6 px lower and uses the spin sprite the same
        // way.
        int coinsY = itemsY + (GameScreen.fontRenderer.getLineHeight() + PADDING + 6);
        GameScreen.textBuilder.setLength(0);
        GameScreen.textBuilder.append(MenuScreen.menuTexts[29]);
        GameScreen.textBuilder.append("  :  ");
        GameScreen.textBuilder.append(coins);
        int coinsHalf = GameScreen.fontRenderer.measureBufferWidth(GameScreen.textBuilder) >> 1;
        GameScreen.fontRenderer.drawWrapped(graphics, GameScreen.textBuilder, 122, coinsY + GameScreen.fontRenderer.getLineHeight(), 17);
        this.spinSprite.draw(graphics, 120 - (MenuScreen.spinLabelWidth + coinsHalf), coinsY + GameScreen.fontRenderer.getLineHeight());
    }

    private void drawSplashScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        switch (this.cgPhase) {
            case 0:
                // In phase 0 imageX is the left edge, so the centre anchor needs half the width
                // added.
                graphics.drawImage(this.currentImage, this.imageX + (this.currentImage.getWidth() >> 1), this.imageY, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                graphics.drawImage(this.currentImage, this.imageX, this.imageY, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 6:
                // Phase 6 draws by top-left corner with the shake offsets; the fade overlay is
                // drawn one pixel lower without them.
                graphics.drawImage(this.currentImage, this.imageX - (this.currentImage.getWidth() >> 1) + this.shakeX, this.imageY + this.shakeY, 0);
                if (this.shakeMode == 2) {
                    graphics.drawRGB(this.pixelBuffer, 0, 0, this.imageX - (this.currentImage.getWidth() >> 1), this.imageY + 1, this.imageWidth, this.imageHeight, true);
                }
                break;
            default:
                break;
        }
        // Bars grow from the image's top and bottom edges toward imageY; at slideDistance equal to
        // half the height they meet, the lower one 2 px taller so no gap remains.
        if (this.slideArrived) {
            int blackHeight = this.currentImage.getHeight() >> 1;
            graphics.setColor(0);
            graphics.fillRect(0, this.imageY - blackHeight, 240, this.slideDistance);
            graphics.fillRect(0, this.imageY + blackHeight - this.slideDistance, 240, this.slideDistance + 2);
            // Marks that bars have been drawn, which advanceSlide needs before a phase may end.
            this.pendingReveal = true;
        }
    }
}

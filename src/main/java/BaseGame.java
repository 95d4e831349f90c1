/**
 * Abstract base class driving a game's finite-state machine: loading,
 * menus, playing and pausing. Concrete games subclass this and supply
 * their game scene via {@link #createStage()}.
 */
public abstract class BaseGame extends GameCanvasBase
{
    /** The single running game instance (set during construction). */
    public static BaseGame instance = null;

    static final int[] vibrationTextIds =
    {
        7, 6
    };

    static final int[] difficultyTextIds =
    {
        110, 111, 112
    };

    /** Current game state machine value. */
    protected static int state = 0;

    /** Current display phase. */
    private static int phase = 0;

    /** Active game scene, if any. */
    public static GameStage scene;

    /** Current screen width in pixels. */
    public static int screenWidth;

    /** Current screen height in pixels. */
    public static int screenHeight;

    /** Most recent key code delivered to the game loop. */
    public static int pendingKey;

    /** Re-entrancy guard used while a loading step is running. */
    private static boolean busy = false;

    /** Set when no persisted settings exist yet. */
    private static boolean firstRun;

    /** Number of available languages. */
    public static int langIndex = -1;

    /** Index of the selected language. */
    public static int langSelected = -1;

    /** True when the language chooser has to be shown. */
    private boolean multiLang;

    /** Available language abbreviations. */
    public static String[] languages;

    /** Localised string table. */
    public static String[] strings;

    /** Portal server URL. */
    public static String portalUrl;

    /** Partner link URL. */
    public static String partnerUrl;

    /** Licence URL. */
    public static String licenceUrl;

    /** True when running the demo build. */
    public static boolean demoMode;

    /** Per-language demo messages. */
    private static String[] demoMessages;

    /** Per-language demo URLs. */
    public static String[] demoUrls;

    /** True if the license MRC check is enabled. */
    private static boolean mrcEnabled = false;

    /** URL used to verify the device license. */
    private static String mrcUrl;

    /** Accumulated cheat code being entered. */
    private int cheatCode;

    /** Number of digits entered so far for the cheat code. */
    private int cheatLength;

    /** True once the cheat toggle has been activated. */
    private boolean cheatsOn = false;

    /** True while the cheat-code entry sequence is in progress. */
    private boolean cheatEntry;

    /** True if a cheat code must be processed on the next frame. */
    private boolean cheatPending;

    /** Brief on-screen notification text. */
    private static String toastText;

    /** Frame countdown for the toast notification. */
    private static int toastTimer;

    static Menu mainMenu;

    static Menu pauseMenu;

    static Menu activeWidget;

    private static Menu infoMenu;

    static Menu lastUrlMenu;

    static String linkUrl;

    static TextNode openLinkButton;

    private boolean restartReady;

    private boolean restartRequested;

    static int step;

    public static Image2[] images;

    private static byte[] imageFlags;

    private static Image2[] localImages;

    private static byte[] localFlags;

    private static boolean paused;

    /** Last stored value of mode 0. */
    protected static byte lastMode = -1;

    /** Current per-category mode values. */
    protected static byte[] modes =
    {
        0, 0, 1, 0
    };

    /** Wrapped lines of the blocking message. */
    private static String[] helpLines;

    /** True while the blocking message is on screen. */
    private static boolean helpShowing = false;

    /** Creates the game and allocates the image bank. */
    public BaseGame()
    {
        // Stores the instance so that static factories such as createMenu can register it as a
        // menu listener.
        BaseGame.instance = this;
        PlatformUtil.now();
        // The bank has 45 fixed slots, so the frames in the /l resource have to fit these slots
        // and their flags.
        BaseGame.images = new Image2[45];
        BaseGame.imageFlags = new byte[45];
    }

    /**
     * Called when the application is hidden. The flag it sets makes tick do nothing until onShow
     * has also run.
     */
    public final void onHide()
    {
        this.restartRequested = true;
        // Sound is stopped at once, so the pause that state 4 takes after the restart does not
        // have to stop it.
        SoundManager.stop();

        // A nonzero scene state is treated here as a running game, which the scene is told to end.
        if (GameStage.state != 0)
        {
            BaseGame.scene.endGame();
        }
    }

    public final void onShow()
    {
        // Lets the frozen tick continue. The stored key is dropped so that a press made before
        // hiding is not acted on after the resume.
        this.restartReady = true;
        BaseGame.pendingKey = 0;
    }

    /**
     * Handles a key press from the platform layer.
     */
    public final void handleKey(int key)
    {
        // These three keys clear helpShowing, which is the only way out of the loop that
        // showMessage runs on its own. They are then still handled as normal keys.
        if (key == 6 || key == 16 || key == 14)
        {
            BaseGame.helpShowing = false;
        }

        // Keys 13 and 21 act as Back. In phase 0 or 1, which is the loading screen, Back quits the
        // application.
        if (key == 13 || key == 21)
        {
            if (BaseGame.phase == 1 || BaseGame.phase == 0)
            {
                PlatformUtil.exit();

                return;
            }

            // In state 7 the notice screen handles Back itself, so this branch is skipped there
            // and the key is passed on as 15.
            if (BaseGame.activeWidget != null && BaseGame.state != 7)
            {
                // Flag 0x1000 is set by createPromptMenu, so Back on that prompt quits instead of
                // moving back.
                if ((BaseGame.activeWidget.flags & 0x1000) != 0)
                {
                    PlatformUtil.exit();

                    return;
                }

                // Back on the main menu opens the exit confirmation that the subclass builds, and
                // does not go back any further.
                if (BaseGame.activeWidget == BaseGame.mainMenu)
                {
                    setActiveWidget(createExitMenu());

                    return;
                }

                // Back on the pause menu resumes the game directly, without the key reaching the
                // menu.
                if (BaseGame.activeWidget == BaseGame.pauseMenu)
                {
                    resumeGame();

                    return;
                }
            }

            // Any other Back becomes key 15, which the active menu or the notice screen in state 7
            // receives.
            key = 15;
        }

        // While a loading step runs, keys are dropped. Any key already pending is cleared too, so
        // nothing is replayed once loading ends.
        if (BaseGame.busy)
        {
            BaseGame.pendingKey = 0;

            return;
        }

        // Cheat entry takes up to four digit keys, each stored as one nibble, and key 11 confirms.
        // For example keys 2, 4, 1 give nibbles 1, 3, 0, so cheatCode becomes 0x130 with
        // cheatLength 3.
        if (cheatEntry)
        {
            if (key == 11)
            {
                // Three presses of key 1 give code 0 with length 3, and confirming that code turns
                // cheatsOn on or off. Any other confirmed code is queued for applyCheat, but only
                // while cheats are on.
                if (cheatCode == 0 && cheatLength == 3)
                {
                    cheatsOn = !cheatsOn;
                    setToast("CHEATS: " + cheatsOn);
                }
                else
                {
                    cheatPending = cheatsOn;
                }

                cheatEntry = false;
            }
            else if (cheatLength == 4 || key < 1 || key > 10)
            {
                cheatEntry = false;
            }
            else
            {
                // Key 1 maps to nibble 0 and key 10 to nibble 9. With at most four digits the code
                // stays within 16 bits.
                cheatCode = (cheatCode << 4) | (key - 1);
                cheatLength++;
            }

            // Keys used during cheat entry never reach the menus or the scene.
            return;
        }

        // Key 12 opens cheat entry when cheats are already on, or on the info screen while no game
        // is running. In both cases the key is consumed, and it is also consumed when the info
        // screen is shown during a game.
        if (key == 12 && (cheatsOn || BaseGame.activeWidget == infoMenu))
        {
            if (cheatsOn || GameStage.state == 0)
            {
                cheatCode = 0;
                cheatLength = 0;
                cheatEntry = true;
            }

            return;
        }

        // While playing, in phase 3, keys go straight to the scene and skip pendingKey and tick.
        if (BaseGame.phase == 3)
        {
            BaseGame.scene.keyPressed(key);

            return;
        }

        // Only the latest key is kept. The menu tick in state 2 or the notice tick in state 7
        // takes it and clears it.
        BaseGame.pendingKey = key;
    }

    /**
     * Handles a key release from the platform layer.
     */
    public static void handleKeyRelease(int key)
    {
        // Releases are dropped while loading and sent on only while playing. Menus never receive
        // releases.
        if (BaseGame.busy)
        {
            return;
        }

        if (BaseGame.phase == 3)
        {
            BaseGame.scene.keyReleased(key);
        }
    }

    /**
     * Runs one frame tick of the lifecycle state machine and
     * advances whatever the current state is doing.
     */
    public final void tick()
    {
        // paused is true only on the single tick that follows a restart, because it is cleared at
        // the start of every tick.
        BaseGame.paused = false;

        // After onHide the tick returns at once until onShow has set restartReady. That tick then
        // clears both flags and runs the current state with paused set.
        if (this.restartRequested)
        {
            if (!this.restartReady)
            {
                return;
            }

            BaseGame.pendingKey = 0;
            this.restartRequested = false;
            this.restartReady = false;
            BaseGame.paused = true;
        }

        switch (BaseGame.state)
        {
            case 0:
            {
                // State 0 only checks whether settings record 0 exists, then moves to loading
                // state 1 with the loading screen in phase 1.
                BaseGame.busy = true;
                BaseGame.firstRun = (PlatformUtil.readRecord(0) == null);
                BaseGame.state = 1;
                BaseGame.phase = 1;
                BaseGame.busy = false;

                break;
            }

            case 1:
            {
                // busy stays true across every boot step until step 16 clears it, so keys are
                // dropped for the whole boot.
                BaseGame.busy = true;

                DataReader reader;
                boolean languagesChanged;

                // Boot runs one step per tick, and advanceLoading at the end moves to the next
                // step, so the loading screen can repaint in between. Step 3 has no case and only
                // passes one tick.
                switch (BaseGame.step)
                {
                    case 0:
                    {
                        // Saved settings are read only when state 0 found record 0. It is read
                        // again here and handed to the subclass hook.
                        if (!BaseGame.firstRun)
                        {
                            byte[] data = PlatformUtil.readRecord(0);
                            ByteBuffer buffer = null;

                            if (data != null)
                            {
                                buffer = new ByteBuffer();
                                buffer.setSource(data, 0, data.length);
                            }

                            // The buffer is null if the record can no longer be read. loadRecord
                            // has to allow for that.
                            loadRecord(0, buffer);
                        }

                        break;
                    }

                    case 1:
                    {
                        // /lang holds a string array of language codes, followed by key/value
                        // string pairs that the loop below reads until end of data.
                        reader = PlatformUtil.openResource("/lang");

                        // Without /lang, languages stays null and loadLanguage falls back to the
                        // plain /l18n bundle.
                        if (reader == null)
                        {
                            BaseGame.langIndex = 0;
                            BaseGame.languages = null;
                            languagesChanged = false;
                        }
                        else
                        {
                            BaseGame.languages = CodecUtil.readStringArray(reader);

                            // Languages with no /l18n__ bundle are dropped and the rest are packed
                            // to the front. For example en, de, fr with no de bundle gives en, fr,
                            // fr with langIndex 2. Entries from langIndex onward are stale.
                            BaseGame.langIndex = 0;

                            for (int i = 0; i < BaseGame.languages.length; i++)
                            {
                                DataReader probe;

                                if ((probe = PlatformUtil.openResource("/l18n__" + BaseGame.languages[i])) == null)
                                {
                                    BaseGame.languages[i] = null;
                                }
                                else
                                {
                                    BaseGame.languages[BaseGame.langIndex] = BaseGame.languages[i];
                                    probe.close();
                                    BaseGame.langIndex++;
                                }
                            }

                            // Demo texts are indexed the same way as the packed language list.
                            BaseGame.demoUrls = new String[BaseGame.langIndex];
                            BaseGame.demoMessages = new String[BaseGame.langIndex];

                            while (!reader.isEof())
                            {
                                String key = reader.readString();
                                int keyLength = key.length();

                                // "demo" is the only key with no value. It turns demo mode on
                                // unless the Demo property is non-empty, in which case only "ON"
                                // turns it on.
                                if ("demo".equals(key))
                                {
                                    BaseGame.demoMode = true;

                                    String value;

                                    if ((value = PlatformUtil.getProperty("Demo")) != null && value.length() > 0)
                                    {
                                        BaseGame.demoMode = value.equals("ON");
                                    }

                                    continue;
                                }

                                // A value is read for every other key, known or not, so unknown
                                // pairs are skipped correctly.
                                String value = reader.readString();

                                if ("mrcURL".equals(key))
                                {
                                    BaseGame.mrcUrl = resolveUrl(value);
                                }

                                if ("buyURL".equals(key))
                                {
                                    resolveUrl(value);
                                }

                                if ("portalURL".equals(key))
                                {
                                    BaseGame.portalUrl = resolveUrl(value);
                                }

                                if ("licenceURL".equals(key))
                                {
                                    BaseGame.licenceUrl = resolveUrl(value);
                                }

                                if ("disneyURL".equals(key))
                                {
                                    BaseGame.partnerUrl = resolveUrl(value);
                                }

                                String url;

                                if ("cheatURL".equals(key) && (url = resolveUrl(value)) != null && url.length() >= 4)
                                {
                                    url.substring(url.length() - 4).equals("true");
                                }

                                // Only keys with exactly a two-letter code after the prefix match.
                                // For "demoURL__fr", keyLength is 11, and the code is compared
                                // from offset 9 against each kept language.
                                if (key.startsWith("demoURL__") && keyLength == "demoURL__".length() + 2)
                                {
                                    for (int i = 0; i < BaseGame.langIndex; i++)
                                    {
                                        if (key.startsWith(BaseGame.languages[i], keyLength - 2))
                                        {
                                            BaseGame.demoUrls[i] = resolveUrl(value);
                                        }
                                    }
                                }

                                // The same two-letter match as for demo URLs. Messages are stored
                                // as read, without URL resolution.
                                if (key.startsWith("demoMsg__") && keyLength == "demoMsg__".length() + 2)
                                {
                                    for (int i = 0; i < BaseGame.langIndex; i++)
                                    {
                                        if (key.startsWith(BaseGame.languages[i], keyLength - 2))
                                        {
                                            BaseGame.demoMessages[i] = value;
                                        }
                                    }
                                }
                            }

                            String demoOverride;

                            // A non-empty DemoMode property wins over both the /lang entry and the
                            // Demo property.
                            if ((demoOverride = PlatformUtil.getProperty("DemoMode")) != null && demoOverride.length() > 0)
                            {
                                BaseGame.demoMode = demoOverride.equals("ON");
                            }

                            if (reader != null)
                            {
                                reader.close();
                            }

                            // A selected language loaded from settings is kept if it is in range.
                            // Otherwise it falls back to 0, and the chooser is needed when there
                            // are two or more languages. Example: no settings and three languages
                            // give langSelected 0 and multiLang true.
                            if (BaseGame.langSelected < 0 || BaseGame.langSelected >= BaseGame.langIndex)
                            {
                                BaseGame.langSelected = 0;

                                languagesChanged = (BaseGame.langIndex > 1);
                            }
                            else
                            {
                                languagesChanged = false;
                            }
                        }

                        // multiLang is read only at step 13, and only on a first run.
                        this.multiLang = languagesChanged;

                        break;
                    }

                    case 2:
                    {
                        // The licence check runs only in the full build. A demo is always allowed
                        // to continue.
                        if (!BaseGame.demoMode)
                        {
                            boolean licensed;

                            // The check is enabled only when an mrcURL entry exists and the
                            // EnableMRC property is exactly "ON". Otherwise the build counts as
                            // licensed.
                            if (BaseGame.mrcEnabled = (BaseGame.mrcUrl != null && "ON".equals(PlatformUtil.getProperty("EnableMRC"))))
                            {
                                licensed = false;

                                // The carrier device id is appended as the subNo parameter of the
                                // check URL.
                                String url = BaseGame.mrcUrl + "&subNo=" + PlatformUtil.getProperty("CarrierDeviceId");

                                if ((reader = PlatformUtil.openStream(url)) != null)
                                {
                                    // At most ten bytes of the reply are kept. Only "valid", after
                                    // trimming, counts as a licence.
                                    byte[] buffer = new byte[10];

                                    int length = 0;
                                    int value = 0;

                                    while ((value = reader.readByte()) != -1 && length < buffer.length)
                                    {
                                        buffer[length++] = (byte) value;
                                    }

                                    String result = new String(buffer, 0, length).trim();

                                    if (result.equals("valid"))
                                    {
                                        licensed = true;
                                    }

                                    if (reader != null)
                                    {
                                        reader.close();
                                    }

                                    // showMessage blocks this tick until the user dismisses the
                                    // text, and only then is the licence result acted on.
                                    showMessage("License: " + result);
                                }
                                else
                                {
                                    showMessage("License: connection failed");
                                }
                            }
                            else
                            {
                                licensed = true;
                            }

                            // A failed connection also leaves licensed false, so the application
                            // quits.
                            if (!licensed)
                            {
                                PlatformUtil.exit();

                                return;
                            }
                        }

                        break;
                    }

                    case 4:
                    {
                        // On a first run, progress is reset before the resources load.
                        if (BaseGame.firstRun)
                        {
                            MenuScreen.resetProgress();
                        }

                        // Images and sound have to load before sprites and font, which come from
                        // later steps.
                        loadImageBank();

                        break;
                    }

                    case 5:
                    {
                        loadSprites();

                        break;
                    }

                    case 6:
                    {
                        loadFont();

                        break;
                    }

                    case 7:
                    {
                        loadLanguage();

                        break;
                    }

                    // The subclass loadStep is called four times, once per tick. Its result is
                    // ignored here.
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    {
                        loadStep();

                        break;
                    }

                    case 12:
                    {
                        // createMenus builds every menu and returns the main one, which Back
                        // handling in handleKey compares against.
                        BaseGame.mainMenu = createMenus();

                        break;
                    }

                    case 13:
                    {
                        onLoaded();

                        // The language chooser replaces the main menu only on a first run with
                        // more than one usable language.
                        if (BaseGame.firstRun && this.multiLang)
                        {
                            setActiveWidget(createLanguageMenu());
                        }
                        else
                        {
                            setActiveWidget(createMainMenu());
                        }

                        break;
                    }

                    case 14:
                    {
                        // On a first run, record 0 is written once, so the next start finds
                        // settings and skips the chooser.
                        if (BaseGame.firstRun)
                        {
                            saveRecord(0);
                        }

                        break;
                    }

                    case 15:
                    {
                        // While advanceLoading(true) returns false, the tick returns before the
                        // step is advanced, so boot waits at step 15. The base version always
                        // returns false, so a subclass override has to return true to get past
                        // this step.
                        if (!advanceLoading(true))
                        {
                            return;
                        }

                        break;
                    }

                    case 16:
                    {
                        // Boot ends: the menus run in state 2, busy is cleared, and any key left
                        // from loading is dropped.
                        onLoadingFinished();

                        BaseGame.state = 2;
                        BaseGame.phase = 2;
                        BaseGame.pendingKey = 0;
                        BaseGame.busy = false;

                        break;
                    }
                }

                // Each boot tick ends by moving to the next step. The early returns at step 15 and
                // on a failed licence skip this.
                advanceLoading(false);

                return;
            }

            case 2:
            {
                // On the tick after a restart with no game running, the notice screen in state 7
                // takes over. Menus with flag 0x800, such as the language chooser, are left on
                // screen instead.
                if (BaseGame.paused)
                {
                    if (GameStage.state == 0 && BaseGame.activeWidget != null && (BaseGame.activeWidget.flags & 0x800) == 0)
                    {
                        BaseGame.state = 7;
                        BaseGame.phase = 6;
                    }

                    PlatformUtil.requestRepaint();

                    return;
                }

                // A confirmed cheat is applied on the next menu tick, using the code left in
                // cheatCode.
                if (cheatPending)
                {
                    cheatPending = false;
                    applyCheat(cheatCode);
                }

                // The key is consumed before dispatch, so the menu handles each press only once.
                int key = BaseGame.pendingKey;
                BaseGame.pendingKey = 0;

                if (key != 0)
                {
                    dispatchKey(BaseGame.activeWidget, key);

                    // If the menu handler changed state, for example startGame setting state 3,
                    // the rest of this tick is skipped.
                    if (BaseGame.state != 2)
                    {
                        break;
                    }
                }

                // Menus with flag 0x8000 get the onWidgetTick hook on every frame.
                if (BaseGame.activeWidget != null && (BaseGame.activeWidget.flags & 0x8000) != 0)
                {
                    onWidgetTick();
                }

                PlatformUtil.requestRepaint();

                return;
            }

            case 3:
            {
                // Game start runs steps 20 to 22, one per tick: prepare, wait for the scene reset,
                // then restart and enter play.
                switch (BaseGame.step)
                {
                    case 20:
                    {
                        prepareGame();
                        BaseGame.step = 21;

                        break;
                    }

                    case 21:
                    {
                        // resetState may take several ticks. Step 21 repeats until it returns
                        // true.
                        if (BaseGame.scene.resetState())
                        {
                            BaseGame.step = 22;
                        }

                        break;
                    }

                    case 22:
                    {
                        BaseGame.scene.restartGame();

                        BaseGame.state = 4;
                        // Phase 3 sends keys to the scene and tells render to call onResumed.
                        BaseGame.phase = 3;

                        break;
                    }
                }

                PlatformUtil.requestRepaint();

                return;
            }

            case 4:
            {
                // Both a resume after hiding and game over open the pause menu in state 2.
                // setActiveWidget also switches phase 3 to 2.
                boolean pause = BaseGame.paused;
                boolean gameOver = GameStage.gameOver;

                if (pause || gameOver)
                {
                    if (gameOver)
                    {
                        // Only game over ends the scene. A pause keeps it, so resumeGame can
                        // continue it.
                        BaseGame.scene.endGame();
                    }

                    BaseGame.state = 2;

                    BaseGame.pauseMenu.layout();
                    setActiveWidget(BaseGame.pauseMenu);

                    // On a pause the sound is already stopped by onHide, so it is stopped here
                    // only on game over.
                    if (!pause)
                    {
                        SoundManager.stop();
                    }

                    GameStage.cheatMenu = false;

                    return;
                }

                if (cheatPending)
                {
                    cheatPending = false;
                    applyCheat(cheatCode);
                }

                // When tickReady reports true, the game-over sequence starts on the next tick.
                if (BaseGame.scene.tickReady())
                {
                    finishGame();

                    return;
                }

                break;
            }

            case 5:
            {
                // Game over runs steps 30 to 38, one per tick. Step 30 only waits one tick, and
                // each later step advances itself.
                switch (BaseGame.step)
                {
                    case 30:
                    {
                        BaseGame.step++;

                        break;
                    }

                    case 31:
                    {
                        if (BaseGame.scene != null)
                        {
                            BaseGame.scene.setIdle();
                        }

                        BaseGame.step++;

                        break;
                    }

                    case 32:
                    {
                        // Garbage collection and a short sleep come before the four loadStep
                        // reloads of the following steps.
                        PlatformUtil.collectGarbage();
                        PlatformUtil.sleep(150);

                        BaseGame.step++;

                        break;
                    }

                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    {
                        // The same loadStep hook as boot steps 8 to 11, called four times, once
                        // per tick.
                        loadStep();
                        BaseGame.step++;

                        break;
                    }

                    case 37:
                    {
                        afterGameEnd();
                        BaseGame.step++;

                        break;
                    }

                    case 38:
                    {
                        onReturnToMenu();

                        BaseGame.state = 2;
                        BaseGame.phase = 2;

                        // Back in the menus, the default track restarts if mode 1 is 0.
                        playDefault();

                        break;
                    }
                }

                PlatformUtil.requestRepaint();

                break;
            }

            case 7:
            {
                // The notice screen waits for key 15 or 13, then returns to the menus. The menu
                // shown before is still active.
                if (BaseGame.pendingKey == 15 || BaseGame.pendingKey == 13)
                {
                    BaseGame.pendingKey = 0;

                    BaseGame.state = 2;
                    BaseGame.phase = 2;

                    // The default track restarts only when no game is running.
                    if (GameStage.state == 0)
                    {
                        playDefault();
                    }
                }

                PlatformUtil.requestRepaint();

                return;
            }
        }
    }

    /** Hook invoked near the end of the game-over sequence. */
    protected void afterGameEnd()
    {
        // To be implemented in the game class

    }

    /** Hook invoked when the game-over sequence returns to the menus. */
    protected void onReturnToMenu()
    {
        // To be implemented in the game class

    }

    /** Hook called before the first menu is shown. */
    protected void onLoaded()
    {
        // To be implemented in the game class

    }

    /** Hook called each frame while the active widget has flag 0x8000. */
    protected void onWidgetTick()
    {
        // To be implemented in the game class

    }

    /** Hook for drawing the loading screen. */
    protected void paintLoading(Graphics2 graphics)
    {
        // To be implemented in the game class

    }

    /** Hook called when loading has finished. */
    protected void onLoadingFinished()
    {
        // To be implemented in the game class

    }

    /**
     * Advances to the next boot step. Returning false keeps the
     * previous step active until asynchronous work reports done.
     */
    protected boolean advanceLoading(boolean flag)
    {
        // A false flag moves to the next step and a true flag keeps the current step. Both cases
        // return false, which holds boot step 15.
        BaseGame.step += (flag ? 0 : 1);
        PlatformUtil.requestRepaint();

        return false;
    }

    /**
     * Loads the font resource when required.
     */
    protected static void loadFont()
    {
        // When the text renderer is turned off, no font resource is opened.
        if (!TextRenderer.isEnabled())
        {
            return;
        }

        DataReader reader;

        TextRenderer.load(reader = PlatformUtil.openResource(TextRenderer.resourcePath));

        if (reader != null)
        {
            reader.close();
        }
    }

    /**
     * Loads the image bank and sound data from {@code /l}.
     */
    private void loadImageBank()
    {
        // /l is one stream: a count byte, image frames, sound data, then subclass data. The order
        // of these reads has to match the file.
        DataReader reader = PlatformUtil.openResource("/l");
        // The count is read unsigned, from 0 to 255, and has to fit the 45 image slots.
        int count = reader.readByte() & 0xFF;
        int i = 0;

        while (i < count)
        {
            // After slot i is read, its flag j counts how many slots the entry covers. i moves on
            // by j, or by 1 when j is 0 or 1. The j - 1 further frames are read with index 0.
            // Example: a flag of 3 at slot 5 reads two more frames and moves i to 8.
            CodecUtil.readFrame(reader, BaseGame.images, BaseGame.imageFlags, i, -1);

            int j = BaseGame.imageFlags[i];
            i += Math.max(1, j);

            for (; j > 1; j--)
            {
                CodecUtil.readFrame(reader, BaseGame.images, BaseGame.imageFlags, 0, -1);
            }
        }

        // Sound and extra data start where the last frame ends, so they have to follow the frames.
        SoundManager.load(reader);

        loadExtraData(reader);

        if (reader != null)
        {
            reader.close();
        }
    }

    /** Hook for loading additional data from the image bank. */
    protected void loadExtraData(DataReader reader)
    {
        // To be implemented in the game class

    }

    /** Loads one chunk of data; called repeatedly while loading. */
    protected boolean loadStep()
    {
        return true;
    }

    /**
     * Loads sprite definitions from the {@code /spr} resource bundle.
     */
    private static void loadSprites()
    {
        // /spr holds a frame count and the frames, then a sprite count and the sprite definitions,
        // read in that order.
        DataReader reader = PlatformUtil.openResource("/spr");

        Sprite.allocateFrames(reader.readShort());
        Sprite.readFrames(reader);

        short spriteCount = reader.readShort();
        Sprite.allocateSprites(spriteCount);

        Sprite defaultSprite = null;

        for (int i = 0; i < spriteCount; i++)
        {
            Sprite sprite = new Sprite();

            sprite.handle = i;
            sprite.read(reader);

            // Every sprite with no frames after the first one shares that first empty sprite.
            // Example: if sprites 3 and 7 are empty, slot 7 holds the sprite object from slot 3,
            // whose handle is 3.
            if (sprite.frameCount() == 0)
            {
                if (defaultSprite == null)
                {
                    defaultSprite = sprite;
                }
                else
                {
                    sprite = defaultSprite;
                }
            }

            Sprite.sprites[i] = sprite;
        }

        reader.close();
    }

    /** Creates the game scene. */
    protected GameStage createStage()
    {

        return null;
    }

    /** Begins level preparation for a new game. */
    protected final void startGame()
    {
        // The scene is created once and reused. Later games only call initScreen on it.
        setActiveWidget((Menu) null);
        SoundManager.reset();

        if (BaseGame.scene == null)
        {
            BaseGame.scene = createStage();
        }
        else
        {
            BaseGame.scene.initScreen();
        }

        Input.reset();

        // The next ticks run steps 20 to 22 of state 3 to prepare the level. Phase 4 paints the
        // game through paintGame meanwhile.
        BaseGame.state = 3;
        BaseGame.phase = 4;
        BaseGame.step = 20;

        PlatformUtil.requestRepaint();
    }

    /** Starts the game-over sequence. */
    protected static void finishGame()
    {
        SoundManager.stop();

        // Steps 30 to 38 of state 5 run next. Phase 4 keeps paintGame drawing during them.
        BaseGame.state = 5;
        BaseGame.phase = 4;
        BaseGame.step = 30;
    }

    /** Closes the menu and continues the running game. */
    protected final void resumeGame()
    {
        // setActiveWidget(null) does not change the phase, so phase 3 is set here directly.
        setActiveWidget((Menu) null);

        BaseGame.scene.restartGame();

        BaseGame.state = 4;
        BaseGame.phase = 3;
    }

    /** Main canvas entry point: performs a render frame. */
    public final void render()
    {
        Graphics2 g = PlatformUtil.getRoot();
        // Undoes any leftover translation, so painting starts at the screen origin.
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());

        switch (BaseGame.phase)
        {
            case 1:
            {
                // The screen size is sampled only while the loading screen is painted. Later
                // phases keep using these values.
                BaseGame.screenWidth = PlatformUtil.getScreenWidth();
                BaseGame.screenHeight = PlatformUtil.getScreenHeight();

                paintLoading(g);

                // In demo builds, bank image 2 is drawn in the top-left corner over the loading
                // screen once it has loaded.
                if (BaseGame.demoMode)
                {
                    g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);

                    if (BaseGame.images[2] != null)
                    {
                        g.drawImage(BaseGame.images[2], 1, 1, 20);
                    }
                }

                break;
            }

            case 2:
            {
                paintWidget(BaseGame.activeWidget);

                // The demo mark shows over menus without flag 0x80, and always over the pause
                // menu.
                if (BaseGame.demoMode && BaseGame.activeWidget != null && ((BaseGame.activeWidget.flags & 0x80) == 0 || BaseGame.activeWidget == pauseMenu))
                {
                    g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
                    g.drawImage(BaseGame.images[2], 1, 1, 20);
                }

                break;
            }

            case 3:
            {
                BaseGame.scene.onResumed();
                break;
            }

            case 4:
            {
                paintGame(g);
                break;
            }

            case 6:
            {
                paintNotice();
                break;
            }
        }

        // The toast counter goes down once per rendered frame. The text is hidden on frames where
        // the counter is a multiple of 3, so it blinks: of the 24 frames after setToast, 16 show
        // it.
        if (--toastTimer > 0 && toastTimer % 3 != 0)
        {
            int hc = BaseGame.screenWidth >> 1;
            g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
            g.setColor(0x000000);
            // Two black copies, offset one pixel, act as a shadow under the yellow text, centred
            // horizontally.
            g.drawText(0, toastText, hc - 1, 9, 17);
            g.drawText(0, toastText, hc + 1, 11, 17);
            g.setColor(0xffff00);
            g.drawText(0, toastText, hc, 10, 17);
        }
    }

    /** Shows a widget, replacing any current one. */
    public void setActiveWidget(Menu menu)
    {
        // Showing the menu that is already active does nothing, so refresh is not run again.
        if (BaseGame.activeWidget == menu)
        {
            return;
        }

        BaseGame.activeWidget = null;

        if (menu != null)
        {
            BaseGame.activeWidget = menu;

            // Showing a menu during play moves phase 3 to 2, so keys go to the menu and render
            // paints it. The state stays as it was.
            if (BaseGame.phase == 3)
            {
                BaseGame.phase = 2;
            }

            // Each newly shown menu is refreshed, so it picks up the current language strings.
            BaseGame.activeWidget.refresh();
        }
    }

    /** Creates a centred dialog. */
    public static Menu createMenu()
    {
        Menu dialog = new Menu(13, 85, 25);

        dialog.align = 17;
        dialog.posX = BaseGame.screenWidth / 2;
        dialog.flags = 32;
        // The static instance is used here because this factory has no this.
        dialog.listener = BaseGame.instance;

        return dialog;
    }

    /** Creates an indexed value chooser item. */
    public static TextNode createTextItem(int min, String[] values)
    {
        TextNode item = new TextNode(0, min);
        item.gap = 3;
        item.altFontSize = 4;
        item.labels = values;

        return item;
    }

    /** Creates a text item carrying the given value. */
    public static TextNode createLabelItem(int value, String text)
    {
        TextNode item = new TextNode(0, text);
        item.gap = 3;
        item.altFontSize = 4;
        // The value is cast to byte, so values outside -128 to 127 wrap.
        item.index = (byte) value;

        return item;
    }

    /** Shows a brief on-screen notification. */
    public static void setToast(String text)
    {
        toastText = text;
        // The toast is counted in render frames, not ticks.
        toastTimer = 25;
    }

    /** Creates a menu item that opens another widget. */
    public static TextNode createBackItem(int id, Menu widget)
    {
        TextNode item = new TextNode(3, id);
        item.target = widget;

        return item;
    }

    /** Creates a dialog showing string 31 with an item leading to next. */
    protected final Menu createPromptMenu(Menu next)
    {
        // The current mode 0 is saved in lastMode before it is cleared. setSetting(0, 0) only
        // writes modes[0].
        BaseGame.lastMode = BaseGame.modes[0];
        setSetting(0, 0);

        TextNode diffItem = createBackItem(8, next);
        diffItem.index = 1;

        Menu menu = createConfirmMenu(diffItem, next, BaseGame.strings[31]);
        // Flag 0x1000 makes Back on this prompt quit the application.
        menu.flags |= 0x1000;

        return menu;
    }

    /** Creates a styled dialog whose back item is backDest. */
    protected final Menu createDialog(String title, TextNode backDest, TextNode forward)
    {
        Menu menu = new Menu(23, 95, 35);

        menu.flags |= 0x10;
        menu.align = 17;
        menu.posX = BaseGame.screenWidth >> 1;
        menu.lineMode = 1;
        menu.addText(title);

        int totalHeight = 0;

        // Empty slots in the item list are skipped when the height is summed.
        for (int i = 0; i < menu.items.size(); i++)
        {
            TextNode item = (TextNode) menu.items.elementAt(i);

            if (item != null)
            {
                totalHeight += item.gap + item.measureHeight();
            }
        }

        menu.flags |= 0x40;

        // Content that fits is centred vertically. For example 100 pixels of items on a 320-pixel
        // screen give posY 110. Taller content keeps the menu's default position.
        if (totalHeight < menu.maxHeight)
        {
            menu.posY = (BaseGame.screenHeight - totalHeight) >> 1;
        }

        menu.backItem = backDest;
        menu.actionItem = forward;
        menu.layout();
        menu.listener = this;

        return menu;
    }

    /** Creates a dialog whose forward item opens the given widget. */
    protected final Menu createConfirmMenu(TextNode after, Menu action, String title)
    {
        TextNode forward = null;

        if (action != null)
        {
            // The forward item is created only when there is a menu to open.
            forward = createBackItem(9, action);
        }

        Menu menu = createDialog(title, after, forward);
        menu.flags |= 0x200;

        return menu;
    }

    /** Creates a dialog with the given back and forward items. */
    protected final Menu createDialogWithItems(TextNode index, TextNode owner, String theme)
    {
        Menu menu = createDialog(theme, index, owner);
        menu.flags |= 512;

        return menu;
    }

    /** Creates the dialog that offers the given link and stores it as lastUrlMenu. */
    public final Menu createUrlMenu(String url, String message, TextNode forward)
    {
        BaseGame.linkUrl = url;

        if (url != null)
        {
            // An empty or null message becomes a single separator, and a real message gets two.
            // The link prompt from string 117 then follows.
            message = ((message == null) || message.length() <= 0) ? "|" : (message + "||");

            // When there is a link, the back slot holds openLinkButton.
            BaseGame.lastUrlMenu = createDialog(message + BaseGame.strings[117], BaseGame.openLinkButton, forward);
        }
        else
        {
            BaseGame.lastUrlMenu = createDialog(message, null, forward);
        }

        return BaseGame.lastUrlMenu;
    }

    /** Returns the pixel width of image 1. */
    public static final int frameWidth(int index)
    {
        return BaseGame.images[1].image.getWidth();
    }

    /** Returns the pixel height of image 1. */
    public static final int frameHeight(int index)
    {
        return BaseGame.images[1].image.getHeight();
    }

    /** Creates a plain menu. */
    protected static Menu createTextMenu()
    {
        Menu menu = new Menu(18, 90, 30);

        // Flags 264 are 0x108.
        menu.flags = 264;
        menu.lineMode = 1;

        return menu;
    }

    /** Creates the info screen and stores it as infoMenu. */
    protected final Menu createAboutMenu(TextNode next)
    {
        BaseGame.infoMenu = createTextMenu();

        // While this menu is active, key 12 can start cheat entry.
        BaseGame.infoMenu.flags |= 0x10000;
        BaseGame.infoMenu.flags |= 0x200;

        BaseGame.infoMenu.actionItem = next;

        if (BaseGame.demoMode)
        {
            BaseGame.infoMenu.addText("DEMO");
        }

        BaseGame.infoMenu.addText(BaseGame.strings[79]);

        String version = PlatformUtil.getVersion();

        // The version line and the blank line before it appear only when the platform reports a
        // version.
        if (version != null)
        {
            BaseGame.infoMenu.addText("");
            BaseGame.infoMenu.addText(BaseGame.strings[13] + ": " + version);
        }

        return BaseGame.infoMenu;
    }

    /** Creates the first-run language chooser from /lp__xx images. */
    private Menu createLanguageMenu()
    {
        Menu menu = new Menu(23, 85, 25);

        // 2080 is 0x820. It includes 0x800, which keeps the chooser on screen through the restart
        // check in tick.
        menu.flags |= 2080;
        menu.align = 17;
        menu.posX = BaseGame.screenWidth >> 1;

        int maxHeight = 0;

        for (int i = 0; i < BaseGame.langIndex; i++)
        {
            Image2 portrait;
            TextNode item;

            // Each language shows its /lp__ picture when one exists, and otherwise its code as
            // text.
            if ((portrait = PlatformUtil.loadImage("/lp__" + BaseGame.languages[i])) != null)
            {
                maxHeight = Math.max(maxHeight, portrait.image.getHeight());
                item = menu.add(new TextNode(0, portrait));
            }
            else
            {
                item = menu.add(new TextNode(0, BaseGame.languages[i]));
            }

            // The item index is the language's position in the packed list, which langSelected
            // uses.
            item.index = (byte) i;
        }

        menu.backItem = new TextNode(3, 10);
        menu.listener = this;

        menu.refresh();
        menu.layout();

        return menu;
    }

    /** Draws the given widget. */
    protected void paintWidget(Menu menu)
    {
        if (menu == null)
        {
            return;
        }

        // A negative contentHeight marks a menu that has not been laid out yet. It gets the
        // maximum height and is laid out before its first paint.
        if (menu.contentHeight < 0)
        {
            menu.contentHeight = menu.maxHeight;
            menu.layout();
        }

        Graphics2 g = PlatformUtil.getRoot();

        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        menu.paint(g);
        // The menu's paint may move the origin, so it is reset for later drawing.
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
    }

    /** Hook for drawing the screen of phase 6. */
    protected void paintNotice()
    {

    }

    /** Hook for applying four option flags. */
    public void setOptions(final boolean first, final boolean second, final boolean third, final boolean fourth)
    {
        // For manual implementation

    }

    /** Writes record 0 from the current state. */
    public final void saveRecord(final int slot)
    {
        final ByteBuffer buffer;
        // storeRecord writes into a 1024-byte buffer. Only the bytes up to the buffer position are
        // saved.
        final byte[] defaultRecord = new byte[1024];

        buffer = new ByteBuffer();
        buffer.setSource(defaultRecord, 0, defaultRecord.length);

        storeRecord(0, buffer);
        PlatformUtil.writeRecord(0, defaultRecord, buffer.getPosition());
    }

    /** Hook to read a saved record. */
    protected void loadRecord(final int subIndex, final ByteBuffer buffer)
    {
        // To be implemented in the game class
    }

    /** Hook to write a saved record. */
    protected void storeRecord(final int subIndex, final ByteBuffer buffer)
    {
        // To be implemented in the game class
    }

    /**
     * Loads the selected language's common string bundle.
     */
    protected final void loadLanguage()
    {
        DataReader reader;
        String path = "/l18n";

        // With no /lang, the plain /l18n bundle is used.
        if (BaseGame.languages != null)
        {
            path = "/l18n__" + BaseGame.languages[BaseGame.langSelected];
        }

        if ((reader = PlatformUtil.openResource(path)) != null)
        {
            // A bundle holds a short, a frame count and frame table, another short, and then the
            // subclass data.
            reader.readShort();

            int frameCount = reader.readUnsignedShort();

            // The local arrays are sized once, by the first bundle loaded. A later bundle needs no
            // more frames than that.
            if (BaseGame.localImages == null)
            {
                BaseGame.localImages = new Image2[frameCount];
                BaseGame.localFlags = new byte[frameCount];
            }

            // Frames from the previous language are cleared before the new table is read.
            for (int i = 0; i < frameCount; i++)
            {
                BaseGame.localImages[i] = null;
                BaseGame.localFlags[i] = 0;
            }

            CodecUtil.readFrameTable(reader, BaseGame.localImages, BaseGame.localFlags, frameCount);

            reader.readShort();

            onLanguageLoaded(reader);

            if (reader != null)
            {
                reader.close();
            }
        }

        Menu menu;

        // The shown menu is refreshed, so its text switches to the new language.
        if ((menu = BaseGame.activeWidget) != null)
        {
            menu.refresh();
        }
    }

    /** Hook for reading the rest of a newly-opened string bundle. */
    protected void onLanguageLoaded(DataReader reader)
    {
        // To be implemented in the game class

    }

    /** Reads a counted string bundle, reusing array identity when possible. */
    public static String[] readStrings(String[] base, DataReader reader)
    {
        String[] parts = CodecUtil.readStringArray(reader);

        // The first read uses the new array itself. Later reads copy into the existing array, so
        // holders of it see the new text. A new bundle needs no more entries than the old one.
        if (base == null)
        {
            base = parts;
        }
        else
        {
            new StringBuffer().append("illegal messages: old=")
                    .append(base.length)
                    .append(" new=")
                    .append(parts.length)
                    .toString();

            for (int i = 0; i < parts.length; i++)
            {
                base[i] = parts[i];
            }
        }

        return base;
    }

    /** Dispatches key input into a widget. */
    protected void dispatchKey(Menu menu, int key)
    {
        // With no active menu, the key is ignored.
        if (menu == null)
        {
            return;
        }

        menu.keyPressed(key);
    }

    /** Draws the game screen. */
    protected void paintGame(Graphics2 g)
    {
        // To be implemented in the game class
    }

    /** Hook to prepare game resources. */
    protected void prepareGame()
    {
        // To be implemented in the game class
    }

    /** Hook applied to the cheat input. */
    protected boolean applyCheat(int code)
    {
        // To be implemented in the game class
        return true;
    }

    /** Creates the first menu shown after loading. */
    protected abstract Menu createMainMenu();

    /** Creates the exit confirmation, shown on Back from the main menu. */
    protected abstract Menu createExitMenu();

    /** Creates the menus and returns the main menu. */
    protected abstract Menu createMenus();

    /** Executes a leaf handler. */
    protected abstract void onItemSelected(TextNode leaf, Menu menu);

    /**
     * Interprets game-specific menu values.
     */
    protected void onValueChanged(Menu menu, TextNode node, int index)
    {
        // Nothing to do
    }

    /** Draws one widget item at the current translation; Menu calls this. */
    protected void paintItem(Menu menu, TextNode item, int anchor)
    {
        item.draw(PlatformUtil.getRoot(), anchor);
    }

    /** Resolves JAD-linked entries. */
    private static String resolveUrl(String url)
    {
        // Values not starting with "jad:" are returned unchanged.
        if (!url.startsWith("jad:"))
        {
            return url;
        }

        String key = url.substring("jad:".length());
        // 124 is the character '|'. With no bar, or nothing after it, the part before the bar is
        // looked up as an application property.
        int separator = key.lastIndexOf(124);

        if (separator == -1 || key.substring(separator + 1).trim().length() == 0)
        {
            key = (separator == -1) ? key : key.substring(0, separator);

            return PlatformUtil.getProperty(key);
        }

        String base = key.substring(0, separator);
        String suffix = key.substring(separator + 1);
        // Example: for "jad:Site|go?id=1" with Site set to "a b", the result is "go?id=1&url=a+b".
        String value = PlatformUtil.getProperty(base);

        // A missing property gives null, and the caller stores that as the URL.
        if (value == null)
        {
            return null;
        }

        String u = suffix + "&url=" + urlEncode(value);

        if (u.length() > 128)
        {

            // Too long: fall back to the plain value
            return value;
        }

        return u;
    }

    private static String urlEncode(String url)
    {
        StringBuffer encoded = new StringBuffer();

        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);

            // Space becomes '+'. ASCII letters, digits, '-', '_' and '.' are kept. Other
            // characters become '%' and their code in hexadecimal.
            if (c == ' ')
            {
                encoded.append("+");
            }
            else if ((c >= '0' && c <= '9')
                    || ((c >= 65 && c <= 90) || (c >= 97 && c <= 122)))
            {
                encoded.append(c);
            }
            else if (c == '-' || c == '_' || c == '.')
            {
                encoded.append(c);
            }
            else
            {
                encoded.append("%");
                encoded.append(CodecUtil.toHexString(c, 16));
            }
        }

        return encoded.toString();
    }

    /**
     * Sets the value of mode {@code category}. Category 1 also sets
     * mode 0 and plays or stops the matching sound.
     */
    public static void setSetting(int category, int value)
    {
        // Category 1 writes the given value to mode 0 and value minus 1 to mode 1. Example: 2
        // gives mode 1 = 1, which stops the sound and plays track 2. 1 gives mode 1 = 0, which
        // plays track 0. 0 stops the sound and stores 15 in mode 1.
        boolean onOffChanged = (category == 1);

        if (category == 1)
        {
            if (value == 0)
            {
                onOffChanged = false;
                SoundManager.stop();
            }

            BaseGame.modes[0] = (byte) (value & 0x0F);
            value--;
        }

        // Only the low four bits are stored, so a mode holds 0 to 15.
        BaseGame.modes[category] = (byte) (value & 0x0F);

        // Sound feedback plays only when no game is running.
        if (onOffChanged && GameStage.state == 0)
        {
            switch (BaseGame.modes[1])
            {
                case 0:
                {
                    SoundManager.play(0);
                    break;
                }

                case 1:
                {
                    SoundManager.stop();
                    PlatformUtil.sleep(10);
                    SoundManager.play(2);
                    break;
                }
            }
        }

        // Setting mode 2 vibrates at once when the new value is 1.
        if (category == 2)
        {
            vibrateIfEnabled();
        }
    }

    private static void playDefault()
    {
        // The default track plays only when mode 1 is 0, while playSound plays only when mode 1 is
        // not 0.
        if (BaseGame.modes[1] == 0)
        {
            SoundManager.play(0);
        }
    }

    /**
     * Plays {@code category} when mode 1 is not zero.
     */
    public static void playSound(int category)
    {
        if (BaseGame.modes[1] != 0)
        {
            SoundManager.play(category);
        }
    }

    /** Returns the value of mode {@code category}. */
    public static final byte getSetting(int category)
    {
        // modes has four entries, so category has to be 0 to 3.
        return BaseGame.modes[category];
    }

    /** Short vibration when the mode is on. */
    public static void vibrateIfEnabled()
    {
        if (BaseGame.modes[2] == 1)
        {
            PlatformUtil.vibrate(200);
        }
    }

    /** Wraps and displays a message; blocks until dismissed. */
    static void showMessage(String text)
    {
        // Lines are wrapped to the screen width minus 30, which leaves a 15-pixel margin on each
        // side.
        BaseGame.helpLines = TextRenderer.wrap(2, text, PlatformUtil.getScreenWidth() - 30);
        BaseGame.helpShowing = true;

        // The loop redraws every 333 units of sleep until a key passed to handleKey clears
        // helpShowing, and the caller blocks until then.
        while (true)
        {
            Graphics2 root;

            if ((root = PlatformUtil.getRoot()) != null)
            {
                int w = PlatformUtil.getScreenWidth();
                int h = PlatformUtil.getScreenHeight();
                root.setClip(0, 0, w, h);
                root.setColor(0xffffff);
                root.fillRect(0, 0, w, h);
                root.setColor(0);

                int y = 15;
                // The line spacing is twice the height of font 2.
                int line = PlatformUtil.getFontHeight(2) << 1;

                if (BaseGame.helpLines != null)
                {
                    for (int i = 0; i < BaseGame.helpLines.length; i++)
                    {
                        root.drawText(2, BaseGame.helpLines[i], 15, y, 20);
                        y += line;
                    }
                }

                root.drawText(2, "OK", 4, h - 4, 36);
            }

            // The frame is flushed by hand because the normal render cycle is not running while
            // this loop blocks.
            DisplayHelper.flush();
            PlatformUtil.sleep(333);

            if (!BaseGame.helpShowing)
            {
                break;
            }
        }
    }
}

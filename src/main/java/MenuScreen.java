/**
 * Drives the game's front end on top of BaseGame: it builds the menu screens, routes their keys
 * and item picks, and paints the custom screens (achievements, results, ability upgrades, level
 * grid, level intro, tutorial, HUD help) before handing over to the race through startGame. When a
 * race ends, afterGameEnd and onReturnToMenu use its result to decide what happens next. Progress
 * lives in static fields shared with GameStage and is written and read as record 0 in one fixed
 * byte order. loadExtraData must run before the last loadStep step, since it supplies the sprite
 * ids. createMenus must run before any selection, since buildMainMenu creates the buttons that
 * onItemSelected compares by identity. The upgrade screen edits a copy of the ability levels and
 * commits it only when the player leaves.
 */
public final class MenuScreen extends BaseGame
{
	private Menu buyMenu;
	private TextNode exitButton;
	private TextNode playFirstButton;
	private Menu tutorialPromptMenu;
	private TextNode tutorialYesButton;
	private Menu tutorialMenu;
	private TextNode tutorialNoButton;
	private Menu difficultyMenu;
	private TextNode easyButton;
	private TextNode normalButton;
	private TextNode hardButton;
	private TextNode startLevelButton;
	private TextNode chooseLevelButton;
	private Menu levelListMenu;
	private Menu levelScreen;
	private TextNode levelScreenOkButton;
	private TextNode playButton;
	private Menu gameMenu;
	private TextNode continueButton;
	private TextNode selectLevelButton;
	private Menu levelSelectMenu;
	private TextNode gameMenuBackButton;
	private TextNode newGameButton;
	private TextNode newGameConfirmButton;
	private TextNode retryButton;
	private TextNode settingsButton;
	private Menu settingsMenu;
	private TextNode soundOptionButton;
	private TextNode vibrationOptionButton;
	private TextNode difficultyOptionButton;
	private TextNode languageButton;
	private TextNode resetProgressButton;
	private TextNode resetConfirmButton;
	private TextNode settingsBackButton;
	/**
	 * Set whenever a settings option or the language changes. The settings back button writes
	 * record 0 only when it is true, and refreshSettings clears it each time a settings menu is
	 * opened.
	 */
	private boolean settingsChanged;
	private TextNode licenceButton;
	private TextNode extraLinkButton;
	private TextNode helpButton;
	private Menu helpMenu;
	private TextNode controlsHelpButton;
	private TextNode keysHelpButton;
	private Menu controlsMenu;
	private TextNode hudHelpButton;
	private Menu hudHelpMenu;
	private TextNode abilitiesHelpButton;
	private Menu abilitiesMenu;
	private TextNode tutorialButton;
	private TextNode helpBackButton;
	private TextNode aboutButton;
	private Menu aboutMenu;
	private TextNode aboutLinkButton;
	private TextNode aboutInfoButton;
	private TextNode aboutBackButton;
	private TextNode achievementsButton;
	private Menu achievementsMenu;
	private TextNode exitMenuButton;
	private TextNode menuReturnButton;
	private TextNode mainMenuBackButton;
	private TextNode linkBackButton;
	private Menu exitMenu;
	private TextNode exitConfirmButton;
	private Menu resultsMenu;
	private TextNode resultsOkButton;
	private Menu upgradePointsMenu;
	private TextNode upgradeOkButton;
	private TextNode levelSelectBackButton;
	private TextNode resumeButton;
	private TextNode restartButton;
	private TextNode objectiveButton;
	private Menu objectiveMenu;
	private TextNode pauseBackButton;
	private TextNode pauseSettingsButton;
	private Menu pauseSettingsMenu;
	private TextNode pauseHelpButton;
	private TextNode quitToMenuButton;
	private Menu quitConfirmMenu;
	private TextNode quitConfirmButton;
	private Menu endingMenu;
	private TextNode endingOkButton;

	/**
	 * Advanced once per paintWidget call, and the blink effects test it. The focused language
	 * entry hides while bit value 4 is clear, tutorial highlights show on 5 of every 10 frames,
	 * and the selected upgrade pip flashes on 5 of every 12.
	 */
	private static long frameCounter;
	/**
	 * Image indexes handed to buildAbilitiesMenu. Entry i is drawn beside abilityNames[i] and
	 * abilityDescriptions[i], so the array's length (seven) sets how many abilities the help page
	 * lists.
	 */
	private static int[] abilityIcons = {20, 21, 22, 23, 24, 25, 26};

	/**
	 * String tables filled by onLanguageLoaded. levelTexts is reached through levelRowIndexes and
	 * levelTextIndexes; the others are indexed by fixed or computed positions.
	 */
	private static String[] levelTexts;
	private static String[] hintTexts;
	private static String[] achievementTitles;
	private static String[] helpTexts;
	private static String[] achievementDescriptions;
	private static String[] abilityNames;
	private static String[] abilityDescriptions;
	private static String[] tutorialTexts;

	/**
	 * Number of levels cleared in order, which is also the position in GameStage.levelOrder of the
	 * next level to play. It runs from 0 to 11, where 11 comes with allLevelsUnlocked set. The
	 * level grid caps it at 10 when using it as the last selectable tile.
	 */
	private static byte unlockLevel;

	/**
	 * Set from setting 3 by applyDifficulty; this class only writes them.
	 */
	public static int levelDelay;
	public static int levelSpeed;
	public static int levelTolerance;

	private static Image2 menuBackgroundImage;
	private static Image2 titleImage;
	/**
	 * Language index for which titleImage was last loaded; -1 makes the first loadLocalizedBundle
	 * call load.
	 */
	private static int localeIndex = -1;
	private static Image2 arrowImage;
	private static Image2 achievementFrameImage;
	private static Image2 portraitFrameImage;
	private static Image2 titleBannerImage;
	private static Image2 resultsHeaderImage;
	private static Image2 resultRowImage;
	private static Image2 resultTotalImage;
	private static Image2 rankUpImage;
	private static Image2 titleFrameImage;
	private static Image2 rankPanelImage;
	private static Image2 abilityInfoImage;
	private static Image2 abilityRowSelectedImage;
	private static Image2 abilityRowImage;
	private static Image2 abilityPipImage;
	private static Image2 tileImage;
	private static Image2 starFullImage;
	private static Image2 starImage;
	private static Image2 starImage3;
	private static Image2 badgeImage;
	private static Image2 badgeImage2;
	private static Image2 medalImage;
	private static Image2 medalLockedImage;
	private static Image2 crownImage;
	private static Image2 lifeImage;
	private static Image2 lifeImage2;
	private static Image2 trophyImage;
	private static Image2 coinImage;
	private static Image2 gemImage;
	private static Image2 crystalImage;
	private static Image2 logoImage;
	private static Image2 textBoxImage;
	private static Image2 numberFontImage;
	private static Image2 bigTextImage;
	private static Image2 titleTextImage;
	/**
	 * Background image for currentMapId. showLevelScreen and buildUpgradePointsMenu reload it only
	 * when the map id changes, while buildTutorialMenu loads map 6 on each call.
	 */
	public static Image2 levelBackground;

	/**
	 * Map id whose background is in levelBackground; -1 means none has been loaded yet.
	 */
	public static int currentMapId = -1;

	private static Image2 checkboxImage;

	private static Sprite guideSprite;
	private static Sprite itemSprite;
	private static Sprite enemySprite;
	private static Sprite playerSprite;
	private static Sprite effectSprite;
	private static Sprite secondEffectSprite;

	/**
	 * Sprite resource ids read by loadExtraData. loadStep step 3 builds the sprites from them, so
	 * the extra data has to be read first.
	 */
	private int guideSpriteId;
	private int playerSpriteId;
	private int effectSpriteId;
	private int itemSpriteId;
	private int enemySpriteId;

	/**
	 * Results screen scrolling: scrollOffset is the first row shown, bounded by maxScroll, and
	 * scrollTop and scrollHeight give the pixel band the rows must fit in.
	 */
	private static int scrollOffset;
	private static int scrollTop;
	private static int scrollHeight;
	/**
	 * Parallel arrays: rowHeights[i] is the pixel height of results row i, and resultRowTypes[i]
	 * picks the case of paintResults that draws it.
	 */
	private static int[] rowHeights;
	private static int maxScroll;
	private static int[] resultRowTypes;

	/**
	 * Upgrade list layout: rows start at listTop and must end above listBottom + listTop.
	 * selectedRow is the highlighted ability (0 to 6) and scrollPosition the first row drawn.
	 * hoverRow is the row being drawn, and paintUpgrades leaves it after the last drawn row.
	 */
	private static int listTop;
	private static int listBottom;
	private static int selectedRow;
	private static int hoverRow;
	/**
	 * How many upgrade rows fit after the first one; buildUpgradePointsMenu computes it and the
	 * down key uses it to scroll.
	 */
	private static int firstVisibleRow;
	private static int scrollPosition;

	/**
	 * Pending copy of GameStage.abilityLevels that the upgrade screen edits: -1 means not owned
	 * and 3 is the top level. It is copied back and saved when the screen is left with key 15 or
	 * 14, and lowering an entry stops at the owned level.
	 */
	private static byte[] upgradeLevels;
	/**
	 * Set when the selected ability's next level needs a higher rank than GameStage.level; that
	 * row then shows the required rank (requiredStars) instead of its pips. Any selection move
	 * clears it.
	 */
	private static boolean insufficientFlag;
	private static int requiredStars;
	/**
	 * pendingUpgradeFlag means the upgrade screen was opened on the way to a level, so leaving it
	 * goes on to that level's intro. fromMenuFlag means the level was picked from the level grid
	 * rather than through continue or a new game.
	 */
	private static boolean pendingUpgradeFlag;
	private static boolean fromMenuFlag;

	/**
	 * Level grid layout set by buildLevelSelectMenu: tiles wrap when they would pass panelRight +
	 * 33, rows are rowGap apart from gridTop, and columnCount tiles fit per row, which is how far
	 * up and down move selectedLevel.
	 */
	private static int panelRight;
	private static int panelBottom;
	private static int rowGap;
	private static int columnCount;
	private static int gridTop;
	private static int selectedLevel;
	/**
	 * Position in the level order of the level whose intro was last opened; its 1-based value goes
	 * into the message shown while the race loads.
	 */
	private static int lastPlayedLevel;
	private static int selectedAchievement;

	/**
	 * Progress of the shown achievement, 0 to 100, and the raw count some achievements derive it
	 * from.
	 */
	private static int achievementPercent;
	private static int achievementCount;

	/**
	 * Per-level data from loadExtraData, indexed by level. levelRowIndexes lists the levelTexts
	 * entries the intro shows one by one, levelTextIndexes the matching heading texts, and
	 * levelMapIds the background map. textIndex is the intro position shared by both lists.
	 */
	private static int[][] levelRowIndexes;
	private static int textIndex;
	private static int[][] levelTextIndexes;
	private static int[] levelMapIds;

	/**
	 * Tutorial state. tutorialPage is the page shown. animationTimer is 1 while a page waits for
	 * input and negative while a demonstration runs, counting up to 0. frameTick drives the prompt
	 * blink, and tutorialHintId and tutorialIconIndex choose the prompt text and the mock HUD
	 * icon.
	 */
	private static int tutorialPage;
	private static int animationTimer;
	private static int tutorialHintId;
	private static int frameTick;
	private static int tutorialIconIndex;

	/**
	 * True after a progress reset; the first-play button then offers the tutorial once and clears
	 * it.
	 */
	private static boolean firstRun;
	private static boolean tutorialFromHelp;
	/**
	 * Taken when the results screen is built: whether confirming it should go to the upgrade
	 * screen first.
	 */
	private static boolean hasUpgradePoints;
	/**
	 * Set when a finished race raises the rank. It shows the rank-up banner under the results and
	 * takes 27 pixels from the results scroll area.
	 */
	public static boolean showUpgradeHint;
	/**
	 * True when the level being played is the next unplayed one, so clearing it advances
	 * unlockLevel in afterGameEnd.
	 */
	public static boolean inLevel;
	private static boolean allLevelsUnlocked;
	/**
	 * Set when the intro was opened by confirming the results of a cleared level; the intro's back
	 * item then leads to the main menu.
	 */
	private static boolean unlockedLevelFlag;
	/**
	 * True after result 3. The results screen then shows the time-bonus, secret and total rows
	 * instead of the collection and enemy rows.
	 */
	private static boolean finalStage;
	/**
	 * Set when the very first level is started from the difficulty menu, so backing out of its
	 * intro returns there. It is cleared once the first level is cleared.
	 */
	private static boolean startedFromDifficulty;

	private static int scrollPositionY;
	public static int screenRight;
	/**
	 * Text drawn at the top of the loading screen in paintGame, set just before startGame.
	 */
	private static String lastMessage;
	/**
	 * Set when a level is opened from the cheat level list; the results and the intro's back path
	 * then return to that list.
	 */
	private static boolean levelSelectPending = false;
	/**
	 * Current step of loadStep, 0 to 3.
	 */
	private static int initStep;
	/**
	 * hintTexts indexes that prepareGame picks from at random; prepareGame rewrites entries 0, 4
	 * and 7 to -1 to leave those hints out.
	 */
	private static int[] hintIndexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10};

	/**
	 * State of the splash sequence in advanceLoading. splashStart is when the current image
	 * appeared, splashStep is the phase (0, 2 or 3), and splashImage is what paintLoading draws.
	 */
	private int splashStart;
	private static int splashStep;
	private Image2 splashImage;

	/**
	 * The screen width less the widths of HUD images 3 and 4, used as the right edge of the mock
	 * HUD bars; on a 240-pixel screen with two 30-pixel images it is 180.
	 */
	protected final void onLoaded()
	{
		screenRight = screenWidth - images[4].image.getWidth() - images[3].image.getWidth();
	}

	/**
	 * Both ability arrays start with only the first ability owned, at level 0, and the other six
	 * at -1, and levelSecrets gets one flag per level (11). The new-game and reset paths set
	 * firstRun back to false right after calling this.
	 */
	public static void resetProgress()
	{
		unlockLevel = 0;
		GameStage.abilityLevels = new byte[] {0, -1, -1, -1, -1, -1, -1};
		upgradeLevels = new byte[] {0, -1, -1, -1, -1, -1, -1};
		GameStage.experience = 0;
		GameStage.upgradePoints = 0;
		allLevelsUnlocked = false;
		GameStage.totalCollected = 0;
		GameStage.totalDestroyed = 0;
		GameStage.levelSecrets = new boolean[11];
		firstRun = true;
	}

	protected final Menu createMainMenu()
	{
		// In demo mode the buy menu takes the main menu's place; from unlockLevel 2 on it is
		// returned directly instead of through createPromptMenu.
		if (demoMode)
		{
			if (unlockLevel >= 2)
			{
				return buyMenu;
			}
			return createPromptMenu(buyMenu);
		}

		return createPromptMenu(mainMenu);
	}

	protected final Menu createExitMenu()
	{
		// The confirm menu remembers the language it was built in and is rebuilt when langSelected
		// differs, so its text follows language changes.
		if (exitMenu == null || exitMenu.languageId != langSelected)
		{
			exitConfirmButton = createTextItem(8, strings);
			exitMenu = createConfirmMenu(exitConfirmButton, mainMenu, strings[33]);
			exitMenu.languageId = langSelected;
		}
		return exitMenu;
	}

	private Menu createBuyMenu(int messageId, TextNode backItem)
	{
		// The menu is kept in lastUrlMenu. Its link is the demo URL for the current language, and
		// messageId picks the explanation text.
		return lastUrlMenu = createUrlMenu(demoUrls[langSelected], strings[messageId], backItem);
	}

	/* Debug cheat keys. */
	protected final boolean applyCheat(int key)
	{
		// In state 2 the keys go to GameStage, and its answer is returned instead of true.
		if (GameStage.state == 2)
		{
			return GameStage.handleCheatKey(key);
		}

		switch (key)
		{
			case 17:
				// Key 17 raises unlockLevel by one; passing 10 pins it at 11 and marks all levels
				// unlocked, as afterGameEnd does.
				if (++unlockLevel > 10)
				{
					unlockLevel = 11;
					allLevelsUnlocked = true;
				}

				// On the first unlock the main menu swaps its first-play button for the play
				// button.
				if (unlockLevel == 1)
				{
					startedFromDifficulty = false;
					mainMenu = buildMainMenu();
				}

				buildMainMenu();
				setActiveWidget(mainMenu);
				setToast("UNLOCK LVL: " + unlockLevel);
				break;

			case 34:
				unlockLevel = 11;
				allLevelsUnlocked = true;
				buildMainMenu();
				setActiveWidget(mainMenu);
				setToast("UNLOCK ALL LVL");
				break;

			case 51:
				onItemSelected(chooseLevelButton, activeWidget);
				setToast("GO TO CHLVL");
				break;

			case 119:
				// The rank is recomputed from experience before the upgrade screen reads
				// GameStage.level.
				GameStage.level = RoadRaceScene.rankForExperience(GameStage.experience);
				buildUpgradePointsMenu(menuReturnButton);
				setActiveWidget(upgradePointsMenu);
				setToast("UPGRADE SCREEN");
				break;

			case 136:
				GameStage.upgradePoints++;
				setToast("+1 UPGRADE POINT");
				break;

			case 153:
				// Sets every ability, owned and pending, to the top level 3.
				for (int idx = 0; idx < GameStage.abilityLevels.length; idx++)
				{
					byte[] levels = GameStage.abilityLevels;
					upgradeLevels[idx] = 3;
					levels[idx] = 3;
				}
				setToast("ABILITIES HEAVEN");
				break;

			default:
				break;
		}
		return true;
	}

	protected final void loadRecord(int key, ByteBuffer buf)
	{
		// Without a saved record the defaults from resetProgress or the field initializers stay.
		if (buf == null)
		{
			return;
		}

		// Record 0 is read in the order storeRecord writes it: modes bytes, language, unlockLevel,
		// seven ability levels, experience, upgrade points, the all-unlocked flag, the two totals,
		// eleven secret flags, then firstRun. Changing one side without the other shifts every
		// later field.
		switch (key)
		{
			case 0:
				buf.readBytes(modes, 0, modes.length);
				langSelected = buf.readByte();
				unlockLevel = buf.readByte();
				// Exactly seven ability bytes are read, while storeRecord writes
				// abilityLevels.length of them, so the two agree only while there are seven
				// abilities.
				GameStage.abilityLevels = new byte[7];
				upgradeLevels = new byte[7];

				for (int idx = 0; idx < GameStage.abilityLevels.length; idx++)
				{
					// The pending levels start equal to the owned ones, so the upgrade screen
					// opens with nothing pending.
					upgradeLevels[idx] = GameStage.abilityLevels[idx] = buf.readByte();
				}

				GameStage.experience = buf.readInt();
				GameStage.upgradePoints = buf.readInt();
				allLevelsUnlocked = buf.readBoolean();
				GameStage.totalCollected = buf.readInt();
				GameStage.totalDestroyed = buf.readInt();
				GameStage.levelSecrets = new boolean[11];

				for (int idx = 0; idx < GameStage.levelSecrets.length; idx++)
				{
					GameStage.levelSecrets[idx] = buf.readBoolean();
				}

				firstRun = buf.readBoolean();
				break;

			default:
				break;
		}
	}

	protected final void storeRecord(int key, ByteBuffer buf)
	{
		// Writes record 0 field by field in the order loadRecord expects.
		switch (key)
		{
			case 0:
				buf.writeBytes(modes, 0, modes.length);
				buf.writeByte(langSelected);
				buf.writeByte(unlockLevel);

				for (int idx = 0; idx < GameStage.abilityLevels.length; idx++)
				{
					buf.writeByte(GameStage.abilityLevels[idx]);
				}

				buf.writeInt(GameStage.experience);
				buf.writeInt(GameStage.upgradePoints);
				buf.writeBoolean(allLevelsUnlocked);
				buf.writeInt(GameStage.totalCollected);
				buf.writeInt(GameStage.totalDestroyed);

				for (int idx = 0; idx < GameStage.levelSecrets.length; idx++)
				{
					buf.writeBoolean(GameStage.levelSecrets[idx]);
				}

				buf.writeBoolean(firstRun);
				break;

			default:
				break;
		}
	}

	protected final void onLanguageLoaded(DataReader reader)
	{
		// The tables are read in this fixed order, which must match the layout of the language
		// data.
		strings = readStrings(strings, reader);
		hintTexts = readStrings(hintTexts, reader);
		levelTexts = readStrings(levelTexts, reader);
		achievementTitles = readStrings(achievementTitles, reader);
		helpTexts = readStrings(helpTexts, reader);
		achievementDescriptions = readStrings(achievementDescriptions, reader);
		abilityNames = readStrings(abilityNames, reader);
		abilityDescriptions = readStrings(abilityDescriptions, reader);
		tutorialTexts = readStrings(tutorialTexts, reader);
		// Clearing lastUrlMenu drops a URL menu built with the previous language's text.
		lastUrlMenu = null;
	}

	protected final void loadExtraData(DataReader reader)
	{
		// The race level data comes first in the stream, followed by five sprite ids and two
		// shorts that are read and discarded.
		RoadRaceScene.readLevelData(reader);

		guideSpriteId = reader.readByte();
		playerSpriteId = reader.readByte();
		effectSpriteId = reader.readByte();
		itemSpriteId = reader.readByte();
		enemySpriteId = reader.readByte();

		reader.readShort();
		reader.readShort();

		// Every per-level array is sized by this count. Any level index used later, such as a
		// levelOrder entry, GameStage.stage or unlockLevel + 1, must stay below it.
		short levelCount = reader.readShort();

		textIndex = 0;
		levelRowIndexes = new int[levelCount][];
		levelTextIndexes = new int[levelCount][];
		levelMapIds = new int[levelCount];
		GameStage.horizonOffsets = new short[levelCount];
		GameStage.roadOffsets = new short[levelCount];
		GameStage.skyColors = new int[levelCount];
		GameStage.groundColors = new int[levelCount];

		// Each level record holds a map id and a counted list of intro text indexes. A counted
		// list of heading indexes follows (one byte each), then horizon and road offsets, sky and
		// ground colors, and a counted list of typed blocks.
		for (int levelIdx = 0; levelIdx < levelCount; levelIdx++)
		{
			levelMapIds[levelIdx] = reader.readShort();

			short rowCount = reader.readShort();
			levelRowIndexes[levelIdx] = new int[rowCount];

			for (int idx = 0; idx < levelRowIndexes[levelIdx].length; idx++)
			{
				levelRowIndexes[levelIdx][idx] = reader.readByte();
			}

			short textCount = reader.readShort();
			levelTextIndexes[levelIdx] = new int[textCount];

			for (int idx = 0; idx < levelTextIndexes[levelIdx].length; idx++)
			{
				levelTextIndexes[levelIdx][idx] = reader.readByte();
			}

			GameStage.horizonOffsets[levelIdx] = reader.readShort();
			GameStage.roadOffsets[levelIdx] = reader.readShort();
			GameStage.skyColors[levelIdx] = reader.readInt();
			GameStage.groundColors[levelIdx] = reader.readInt();

			short blockCount = reader.readShort();

			/* Extra level blocks are read and skipped. */
			for (int blockIdx = 0; blockIdx < blockCount; blockIdx++)
			{
				// Types 1 to 3 carry a short count followed by that many bytes; any other type
				// byte is consumed alone.
				switch (reader.readByte())
				{
					case 1:
					{
						short count = reader.readShort();
						for (int idx = 0; idx < count; idx++)
						{
							reader.readByte();
						}
						break;
					}

					case 2:
					{
						short count = reader.readShort();
						for (int idx = 0; idx < count; idx++)
						{
							reader.readByte();
						}
						break;
					}

					case 3:
					{
						short count = reader.readShort();
						for (int idx = 0; idx < count; idx++)
						{
							reader.readByte();
						}
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/* Loads the menu graphics in several steps; returns true when done. */
	protected final boolean loadStep()
	{
		// A missing background image marks a fresh start, after the first run or after
		// releaseImages, and restarts the steps at 0.
		if (menuBackgroundImage == null)
		{
			menuBackgroundImage = loadIconImage(2);
			initStep = 0;
		}

		// Each call runs one step and then increments initStep, so step 3 is reached on the fourth
		// call; it resets initStep to 0 and returns true without the increment.
		switch (initStep)
		{
			case 0:
				loadLocalizedBundle();
				arrowImage = loadIconImage(1);
				achievementFrameImage = loadIconImage(0);
				titleBannerImage = loadIconImage(33);
				portraitFrameImage = loadIconImage(32);
				break;

			case 1:
				resultsHeaderImage = loadIconImage(34);
				resultRowImage = loadIconImage(35);
				loadIconImage(36);
				resultTotalImage = loadIconImage(37);
				rankUpImage = loadIconImage(38);
				titleFrameImage = loadIconImage(31);
				rankPanelImage = loadIconImage(29);
				abilityInfoImage = loadIconImage(30);
				abilityRowSelectedImage = loadIconImage(3);
				abilityRowImage = loadIconImage(4);
				abilityPipImage = loadIconImage(5);
				tileImage = loadIconImage(6);
				checkboxImage = loadIconImage(13);
				break;

			case 2:
				starFullImage = loadIconImage(15);
				starImage = loadIconImage(16);
				starImage3 = loadIconImage(17);
				badgeImage = loadIconImage(18);
				badgeImage2 = loadIconImage(19);
				medalImage = loadIconImage(20);
				medalLockedImage = loadIconImage(22);
				crownImage = loadIconImage(21);
				lifeImage = loadIconImage(23);
				lifeImage2 = loadIconImage(24);
				trophyImage = loadIconImage(25);
				coinImage = loadIconImage(26);
				gemImage = loadIconImage(27);
				crystalImage = loadIconImage(28);
				break;

			case 3:
				textBoxImage = loadIconImage(39);
				numberFontImage = loadIconImage(7);

				// The logo is only drawn by the ending screen, which follows result 3 on stage 11.
				if (GameStage.result == 3 && GameStage.stage == 11)
				{
					logoImage = loadIconImage(14);
				}

				bigTextImage = loadIconImage(11);
				titleTextImage = loadIconImage(12);

				// Sprites are built once and kept across calls, and each new id goes to
				// Sprite.addValue before Sprite.releaseAll ends the step. The two effect sprites
				// share one id and one addValue call.
				if (guideSprite == null)
				{
					guideSprite = new Sprite(guideSpriteId);
					Sprite.addValue(guideSpriteId);
				}

				if (itemSprite == null)
				{
					itemSprite = new Sprite(itemSpriteId);
					Sprite.addValue(itemSpriteId);
				}

				if (enemySprite == null)
				{
					enemySprite = new Sprite(enemySpriteId);
					Sprite.addValue(enemySpriteId);
				}

				if (playerSprite == null)
				{
					playerSprite = new Sprite(playerSpriteId);
					Sprite.addValue(playerSpriteId);
				}

				if (effectSprite == null)
				{
					effectSprite = new Sprite(effectSpriteId);
					secondEffectSprite = new Sprite(effectSpriteId);
					Sprite.addValue(effectSpriteId);
				}

				Sprite.releaseAll();
				initStep = 0;
				return true;

			default:
				break;
		}

		initStep++;
		return false;
	}

	private static void loadLocalizedBundle()
	{
		// Skips the reload while the language is unchanged and a title image is loaded.
		if (localeIndex == langSelected && titleImage != null)
		{
			return;
		}

		localeIndex = langSelected;
		titleImage = null;

		String locale;
		// Seven language codes have their own title image at "/mt__" plus the code, so "FR" loads
		// "/mt__fr"; the other languages use "/mt".
		if ((locale = languages[langSelected].toLowerCase()).equals("fr")
			|| locale.equals("sn")
			|| locale.equals("pt")
			|| locale.equals("pl")
			|| locale.equals("ru")
			|| locale.equals("es")
			|| locale.equals("bp"))
		{
			titleImage = PlatformUtil.loadImage("/mt__" + locale);
		}
		else
		{
			titleImage = PlatformUtil.loadImage("/mt");
		}
	}

	public static void releaseImages()
	{
		// Drops the menu images and sprites, and the next loadStep sees the missing background and
		// reloads them all. levelBackground and splashImage are left as they are.
		menuBackgroundImage = null;
		titleImage = null;
		arrowImage = null;
		achievementFrameImage = null;
		portraitFrameImage = null;
		titleBannerImage = null;
		resultsHeaderImage = null;
		resultRowImage = null;
		resultTotalImage = null;
		rankUpImage = null;
		titleFrameImage = null;
		rankPanelImage = null;
		abilityInfoImage = null;
		abilityRowSelectedImage = null;
		abilityRowImage = null;
		abilityPipImage = null;
		tileImage = null;
		starFullImage = null;
		starImage = null;
		starImage3 = null;
		badgeImage = null;
		badgeImage2 = null;
		medalImage = null;
		medalLockedImage = null;
		crownImage = null;
		lifeImage = null;
		lifeImage2 = null;
		trophyImage = null;
		coinImage = null;
		gemImage = null;
		crystalImage = null;
		logoImage = null;
		textBoxImage = null;
		numberFontImage = null;
		titleTextImage = null;
		bigTextImage = null;
		guideSprite = null;
		itemSprite = null;
		enemySprite = null;
		playerSprite = null;
		effectSprite = null;
		secondEffectSprite = null;
	}

	protected final Menu createMenus()
	{
		// The main menu is built first because the back items created below point at it.
		mainMenu = buildMainMenu();

		resumeButton = createTextItem(12, strings);
		restartButton = createTextItem(30, strings);
		objectiveButton = createTextItem(97, strings);
		pauseSettingsButton = createTextItem(16, strings);
		pauseHelpButton = createTextItem(2, strings);
		quitToMenuButton = createTextItem(73, strings);

		Menu menu;
		(menu = new Menu(13, screenHeight / 7, 25)).align = 17;
		// The pause menu is centered horizontally (align 17 with posX at mid-screen), starts a
		// seventh of the way down and is limited to 160 pixels.
		menu.posX = screenWidth / 2;
		menu.maxHeight = 160;
		menu.listener = instance;
		menu.add(resumeButton);
		menu.add(restartButton);
		menu.add(objectiveButton);
		menu.add(pauseSettingsButton);
		menu.add(pauseHelpButton);
		menu.add(quitToMenuButton);
		pauseMenu = menu;

		pauseBackButton = createBackItem(4, pauseMenu);
		TextNode buyBackButton = createBackItem(8, mainMenu);
		exitButton = createTextItem(1, strings);

		// The buy menu is chosen only here. With at least two levels unlocked it is a URL page
		// with the exit button as back item; otherwise it is a two-button dialog.
		if (unlockLevel >= 2)
		{
			buyMenu = createBuyMenu(65, exitButton);
			buyMenu.maxHeight = 131072;
		}
		else
		{
			buyMenu = createDialogWithItems(buyBackButton, exitButton, strings[61]);
		}

		// Option items take an array of text ids, one per choice, with textId as the label; the
		// sound item has three choices.
		soundOptionButton = new TextNode(0, new int[] {7, 38, 39});
		soundOptionButton.textId = 20;
		difficultyOptionButton = new TextNode(0, difficultyTextIds);
		difficultyOptionButton.textId = 109;
		vibrationOptionButton = new TextNode(0, vibrationTextIds);
		vibrationOptionButton.textId = 21;

		// The language option exists only with more than one language. It gets one zero entry per
		// language, and onItemSelected reads its option index rather than these entries.
		if (langIndex > 1)
		{
			int[] values = new int[langIndex];

			for (int idx = 0; idx < langIndex; idx++)
			{
				values[idx] = 0;
			}

			languageButton = new TextNode(0, values);
			languageButton.textId = 17;
		}

		settingsBackButton = createTextItem(4, strings);
		// The two settings menus share the same option items; the in-game one leaves out
		// difficulty, language and progress reset.
		settingsMenu = buildSettingsMenu(false);
		pauseSettingsMenu = buildSettingsMenu(true);

		return mainMenu;
	}

	private Menu buildMainMenu()
	{
		// Buttons and submenus are created on the first call only; later calls just refill the
		// item list, so the objects onItemSelected compares by identity stay the same.
		if (mainMenu == null)
		{
			startLevelButton = createTextItem(9, strings);
			playFirstButton = createTextItem(114, strings);
			playButton = createTextItem(114, strings);
			tutorialYesButton = createTextItem(8, strings);
			tutorialNoButton = createTextItem(9, strings);
			chooseLevelButton = createLabelItem(0, "CHOOSE LEVEL");
			continueButton = createTextItem(28, strings);
			selectLevelButton = createTextItem(99, strings);
			newGameButton = createTextItem(26, strings);
			newGameConfirmButton = createTextItem(8, strings);
			settingsButton = createTextItem(16, strings);

			if (licenceUrl != null)
			{
				licenceButton = createTextItem(66, strings);
			}
			if (portalUrl != null)
			{
				extraLinkButton = createTextItem(116, strings);
			}

			helpButton = createTextItem(2, strings);
			aboutButton = createTextItem(3, strings);
			achievementsButton = createTextItem(29, strings);
			exitMenuButton = createTextItem(1, strings);

			mainMenu = createMenu();
			gameMenu = createGameMenu();
			mainMenuBackButton = createBackItem(4, mainMenu);
			linkBackButton = createBackItem(9, mainMenu);
			menuReturnButton = createBackItem(15, mainMenu);
			levelSelectBackButton = createBackItem(4, levelSelectMenu);
			gameMenuBackButton = createBackItem(4, gameMenu);
			openLinkButton = createTextItem(8, strings);
		}
		else
		{
			mainMenu.items.removeAllElements();
		}

		// Before any level is cleared, the first-play button leads to the tutorial prompt or the
		// difficulty choice; afterwards the play button opens the game menu.
		if (unlockLevel == 0)
		{
			mainMenu.add(playFirstButton);
		}
		else
		{
			mainMenu.add(playButton);
		}

		mainMenu.add(settingsButton);

		// Licence and extra link entries appear only when their URLs were set, because only then
		// were their buttons created.
		if (licenceButton != null)
		{
			mainMenu.add(licenceButton);
		}

		if (extraLinkButton != null)
		{
			mainMenu.add(extraLinkButton);
		}

		mainMenu.add(helpButton);
		mainMenu.add(achievementsButton);
		mainMenu.add(aboutButton);
		mainMenu.add(exitMenuButton);

		return mainMenu;
	}

	private Menu createGameMenu()
	{
		if (gameMenu == null)
		{
			gameMenu = createMenu();
		}
		else
		{
			gameMenu.items.removeAllElements();
		}

		// Once every level is unlocked there is no next level to continue, so only level select
		// and new game remain.
		if (allLevelsUnlocked)
		{
			gameMenu.add(selectLevelButton);
			gameMenu.add(newGameButton);
		}
		else
		{
			gameMenu.add(continueButton);
			gameMenu.add(selectLevelButton);
			gameMenu.add(newGameButton);
		}
		gameMenu.backItem = menuReturnButton;
		return gameMenu;
	}

	private Menu buildTutorialMenu()
	{
		// The menu holds no items. The page text goes into Input as a hint, and paintTutorial
		// draws the rest.
		if (tutorialMenu == null)
		{
			tutorialMenu = new Menu(images[3].image.getWidth() + 20, images[3].image.getHeight() >> 1, 25);

			tutorialMenu.flags = 648;
			tutorialMenu.flags |= 0x8000;
			tutorialMenu.posY = 124;
			tutorialMenu.align = 20;

			Input.setHint(tutorialTexts[tutorialPage], screenWidth - 60, 1, screenHeight - 164, 20);
		}
		else
		{
			tutorialMenu.items.removeAllElements();
			tutorialMenu.layout();

			Input.setHint(tutorialTexts[tutorialPage], screenWidth - 60, 1, screenHeight - 164, 20);
		}

		// Each page loads background map 6 and records it in currentMapId, so the next level intro
		// reloads its own map.
		currentMapId = 6;
		levelBackground = loadTextImage(6);

		// Pages 0 and 9 restart the guide animation and reset the icon, and pages 13, 15, 17 and
		// 19 pick the icon drawn in the mock HUD. Page 12 sets prompt 27, and any unlisted page
		// sets prompt 23.
		switch (tutorialPage)
		{
			case 0:
			case 9:
				tutorialIconIndex = 0;
				guideSprite.frameStart = 0;
				guideSprite.playing = true;
				guideSprite.setAnimation(0);
				guideSprite.update();
				break;

			case 12:
				tutorialHintId = 27;
				guideSprite.setAnimation(0);
				guideSprite.update();
				break;

			case 13:
				tutorialIconIndex = 1;
				guideSprite.setAnimation(0);
				guideSprite.update();
				break;

			case 15:
				tutorialIconIndex = 2;
				guideSprite.setAnimation(0);
				guideSprite.update();
				break;

			case 17:
				tutorialIconIndex = 4;
				guideSprite.setAnimation(0);
				guideSprite.update();
				break;

			case 19:
				tutorialIconIndex = 3;
				guideSprite.setAnimation(0);
				guideSprite.update();
				break;

			default:
				tutorialHintId = 23;
				break;
		}

		return tutorialMenu;
	}

	private Menu buildSettingsMenu(boolean inGame)
	{
		Menu menu;
		(menu = createMenu()).add(soundOptionButton);
		menu.add(vibrationOptionButton);

		if (!inGame)
		{
			menu.add(difficultyOptionButton);
		}

		if (!inGame && langIndex > 1)
		{
			menu.add(languageButton);
		}

		// The reset item is created only by the first build without inGame, so createMenus gives
		// it to settingsMenu alone.
		if (!inGame && resetProgressButton == null)
		{
			resetConfirmButton = createTextItem(8, strings);
			resetProgressButton = createTextItem(71, strings);
			menu.add(resetProgressButton);
		}

		menu.backItem = settingsBackButton;
		menu.listener = this;
		menu.layout();
		return menu;
	}

	private Menu buildHelpMenu(TextNode backItem)
	{
		// The back item comes from the caller, so the same help menu can lead back to the main
		// menu or to the pause menu.
		if (helpMenu == null)
		{
			helpMenu = createMenu();
			controlsHelpButton = createTextItem(27, strings);
			keysHelpButton = createTextItem(106, strings);
			hudHelpButton = createTextItem(85, strings);
			abilitiesHelpButton = createTextItem(105, strings);
			tutorialButton = createTextItem(108, strings);
			helpBackButton = createBackItem(4, helpMenu);
		}
		else
		{
			helpMenu.items.removeAllElements();
			// Resetting contentHeight lets setActiveWidget refit the menu against its full
			// maxHeight.
			helpMenu.contentHeight = helpMenu.maxHeight;
		}

		helpMenu.add(controlsHelpButton);
		helpMenu.add(hudHelpButton);
		helpMenu.add(abilitiesHelpButton);

		// The tutorial entry is offered only outside a race (state 0).
		if (GameStage.state == 0)
		{
			helpMenu.add(tutorialButton);
		}

		helpMenu.backItem = backItem;
		helpMenu.listener = this;
		helpMenu.layout();
		return helpMenu;
	}

	private Menu buildControlsMenu(TextNode backItem)
	{
		if (controlsMenu == null)
		{
			controlsMenu = createTextMenu();
			controlsMenu.flags |= 0x200;
		}
		else
		{
			controlsMenu.items.removeAllElements();
		}

		// Help texts 0 to 3, with a "|" entry between each pair but none after the last.
		for (int idx = 0; idx < 4; idx++)
		{
			controlsMenu.addText(helpTexts[idx]);

			if (idx != 3)
			{
				controlsMenu.addText("|");
			}
		}

		controlsMenu.backItem = backItem;
		return controlsMenu;
	}

	private Menu buildHudHelpMenu(TextNode backItem)
	{
		if (hudHelpMenu == null)
		{
			// Placed beside HUD image 3 and lower than half its height plus 50, leaving the top
			// free for the HUD copy that paintWidget draws.
			hudHelpMenu = new Menu(images[3].image.getWidth() + 20, images[3].image.getHeight() >> 1, 55);
			hudHelpMenu.flags = 648;
			hudHelpMenu.posY = (images[3].image.getHeight() >> 1) + 50;
			hudHelpMenu.align = 20;
		}
		else
		{
			hudHelpMenu.items.removeAllElements();
		}

		// Help texts 8 to 12, five entries shown beside the five numbered callouts paintWidget
		// draws.
		for (int idx = 8; idx < 13; idx++)
		{
			hudHelpMenu.addText(helpTexts[idx]);
		}

		hudHelpMenu.backItem = backItem;
		return hudHelpMenu;
	}

	private Menu buildAbilitiesMenu(TextNode backItem, int[] icons)
	{
		if (abilitiesMenu == null)
		{
			abilitiesMenu = createTextMenu();
			abilitiesMenu.flags |= 0x200;
		}
		else
		{
			abilitiesMenu.items.removeAllElements();
		}

		// Each ability gets its icon, name, a space and its description, with "|" between entries
		// but not after the last. Names and descriptions share the icon array's index.
		for (int idx = 0; idx < icons.length; idx++)
		{
			if (icons != null)
			{
				TextNode icon = new TextNode(4, images[icons[idx]]);
				abilitiesMenu.add(icon);
			}

			abilitiesMenu.addText(abilityNames[idx]);
			abilitiesMenu.addText(" ");
			abilitiesMenu.addText(abilityDescriptions[idx]);

			if (idx != icons.length - 1)
			{
				abilitiesMenu.addText("|");
			}
		}

		abilitiesMenu.backItem = backItem;
		return abilitiesMenu;
	}

	private Menu buildAchievementsMenu()
	{
		// Vertical start of the title text. It adds two lines of font 4, the icon frame height and
		// 90 pixels of margins, which places the title under the icon that paintWidget draws at 60
		// + two lines + 10.
		int menuY = 2 * TextRenderer.height(4) + achievementFrameImage.image.getHeight() + 20 + 60 + 10;

		if (achievementsMenu == null)
		{
			achievementsMenu = new Menu(25, menuY, 35);
			achievementsMenu.flags = 648;
			achievementsMenu.align = 20;
			achievementsMenu.posX = 25;
			achievementsMenu.posY = menuY;
			achievementsMenu.lineMode = 1;
			achievementsMenu.addText(achievementTitles[selectedAchievement]);
			achievementsMenu.backItem = mainMenuBackButton;

			// The description is shown as a hint two lines of font 4 high, above the icon.
			Input.setHint(achievementDescriptions[selectedAchievement], screenWidth - 36, 4, 2 * TextRenderer.height(4), 17);
		}
		else
		{
			achievementsMenu.items.removeAllElements();
			achievementsMenu.contentHeight = achievementsMenu.maxHeight;
			achievementsMenu.addText(achievementTitles[selectedAchievement]);
			achievementsMenu.layout();

			Input.setHint(achievementDescriptions[selectedAchievement], screenWidth - 36, 4, 2 * TextRenderer.height(4), 17);
		}

		achievementPercent = 0;
		achievementCount = 0;

		// Per achievement: cases 0 to 2 need 10, 50 and 100 destroyed (7 destroyed gives 70%, 14%
		// and 7%), and cases 3 to 5 the same counts collected. Case 7 needs all 11 levels, case 8
		// one ability at level 3 (25% per step above -1), case 9 all seven owned, case 10 all
		// seven at level 3 (28 steps), and cases 11 to 13 one, six and eleven secrets.
		switch (selectedAchievement)
		{
			case 0:
				achievementPercent = 10 * GameStage.totalDestroyed;
				break;

			case 1:
				achievementPercent = 2 * GameStage.totalDestroyed;
				break;

			case 2:
				achievementPercent = GameStage.totalDestroyed;
				break;

			case 3:
				achievementPercent = 10 * GameStage.totalCollected;
				break;

			case 4:
				achievementPercent = 2 * GameStage.totalCollected;
				break;

			case 5:
				achievementPercent = GameStage.totalCollected;
				break;

			case 7:
				achievementPercent = 100 * unlockLevel / 11;
				break;

			case 8:
				for (int idx = 0; idx < GameStage.abilityLevels.length; idx++)
				{
					if (achievementCount < GameStage.abilityLevels[idx] + 1)
					{
						achievementCount = GameStage.abilityLevels[idx] + 1;
					}
				}
				achievementPercent = 25 * achievementCount;
				break;

			case 9:
				for (int idx = 0; idx < GameStage.abilityLevels.length; idx++)
				{
					if (GameStage.abilityLevels[idx] != -1)
					{
						achievementCount++;
					}
				}
				achievementPercent = 100 * achievementCount / 7;
				break;

			case 10:
				for (int idx = 0; idx < GameStage.abilityLevels.length; idx++)
				{
					achievementCount += GameStage.abilityLevels[idx] + 1;
				}
				achievementPercent = 100 * achievementCount / 28;
				break;

			case 11:
				for (int idx = 0; idx < GameStage.levelSecrets.length; idx++)
				{
					if (GameStage.levelSecrets[idx])
					{
						achievementCount++;
					}
				}
				achievementPercent = 100 * achievementCount;
				break;

			case 12:
				for (int idx = 0; idx < GameStage.levelSecrets.length; idx++)
				{
					if (GameStage.levelSecrets[idx])
					{
						achievementCount++;
					}
				}
				achievementPercent = 100 * achievementCount / 6;
				break;

			case 13:
				for (int idx = 0; idx < GameStage.levelSecrets.length; idx++)
				{
					if (GameStage.levelSecrets[idx])
					{
						achievementCount++;
					}
				}
				achievementPercent = 100 * achievementCount / 11;
				break;

			default:
				break;
		}

		// Counts past the target would exceed 100, and the painter treats exactly 100 as complete.
		if (achievementPercent > 100)
		{
			achievementPercent = 100;
		}

		return achievementsMenu;
	}

	private Menu buildResultsMenu()
	{
		if (resultsMenu == null)
		{
			int height = CodecUtil.computeHeight(2, 72);
			resultsMenu = new Menu(screenWidth - 30, height);
			resultsMenu.flags = 8;
			resultsMenu.flags = 128;
			resultsMenu.align = 20;
			resultsMenu.posX = 15;
			resultsMenu.posY = 2;
			resultsOkButton = createTextItem(28, strings);
		}
		else
		{
			resultsMenu.items.removeAllElements();
		}

		// Taken here, so confirming the results later goes to the upgrade screen only if points
		// existed when the screen was built.
		if (GameStage.upgradePoints > 0)
		{
			hasUpgradePoints = true;
		}
		else
		{
			hasUpgradePoints = false;
		}

		resultsMenu.backItem = menuReturnButton;
		resultsMenu.actionItem = resultsOkButton;
		resultsMenu.layout();

		scrollOffset = 0;
		scrollTop = 51;
		// The rows fit between y 51 and a 27-pixel bottom margin, and the rank-up banner takes 27
		// more. On a 240-pixel screen without the banner that leaves 240 - 25 - 2 - 51 = 162.
		scrollHeight = screenHeight - 25 - (showUpgradeHint ? 27 : 0) - 2 - scrollTop;

		// The final stage shows the time bonus, secret and total rows; other stages show collected
		// data, enemies, secret and total.
		if (finalStage)
		{
			rowHeights = new int[] {47, 47, 47};
			resultRowTypes = new int[] {2, 3, 4};
		}
		else
		{
			rowHeights = new int[] {47, 47, 47, 47};
			resultRowTypes = new int[] {0, 1, 3, 4};
		}

		/* Find how many rows can be scrolled past while the last ones still fit. */
		int used = rowHeights[rowHeights.length - 1] + 2;
		int row = rowHeights.length - 1;
		// Walks upward from the last row, starting from 49 pixels, and adds each row that still
		// fits. With 162 pixels and four 47-pixel rows, the checks for rows 3 and 2 pass (used
		// becomes 98, then 147) and row 1 would need 194, so maxScroll is 1.
		for (; row >= 0 && used + rowHeights[row] <= scrollHeight; used += rowHeights[row] + 2, row--) {}

		// When every row fits the loop ends at -1, which becomes 0 and disables scrolling.
		maxScroll = row;
		if (row < 0)
		{
			maxScroll = 0;
		}

		return resultsMenu;
	}

	private Menu buildUpgradePointsMenu(TextNode backItem)
	{
		if (upgradePointsMenu == null)
		{
			int height = CodecUtil.computeHeight(2, 26);
			upgradePointsMenu = new Menu(screenWidth - 2, height);
			upgradePointsMenu.flags = 8;
			upgradePointsMenu.flags = 128;
			upgradePointsMenu.align = 20;
			upgradePointsMenu.posX = 1;
			upgradePointsMenu.posY = 2;
			upgradeOkButton = createTextItem(28, strings);
		}
		else
		{
			upgradePointsMenu.items.removeAllElements();
		}

		// On the way to a level, the screen already shows that level's background and colors. The
		// map is looked up through GameStage.levelOrder, while the colors are read at index
		// unlockLevel + 1 or selectedLevel + 1.
		if (pendingUpgradeFlag)
		{
			int mapId;

			if (inLevel)
			{
				mapId = levelMapIds[GameStage.levelOrder[unlockLevel]];
				GameStage.skyColor = GameStage.skyColor2 = GameStage.skyColors[unlockLevel + 1];
				GameStage.groundColor = GameStage.groundColors[unlockLevel + 1];
			}
			else
			{
				mapId = levelMapIds[GameStage.levelOrder[selectedLevel]];
				GameStage.skyColor = GameStage.skyColor2 = GameStage.skyColors[selectedLevel + 1];
				GameStage.groundColor = GameStage.groundColors[selectedLevel + 1];
			}

			if (currentMapId != mapId)
			{
				currentMapId = mapId;
				levelBackground = null;
				levelBackground = loadTextImage(currentMapId);
			}
		}

		listTop = 68;
		// Space for the ability rows is the screen less the 25-pixel bottom, the 112-pixel info
		// panel and the 68-pixel top; 320 pixels leave 115.
		listBottom = screenHeight - 25 - 112 - listTop;
		selectedRow = 0;
		hoverRow = 0;
		scrollPosition = 0;
		requiredStars = 0;
		insufficientFlag = false;

		int used = abilityRowSelectedImage.image.getHeight() + 2;
		int rows = 0;
		// Counts how many more rows fit after the first, at most seven steps. With 115 pixels and
		// 30-pixel rows, used goes 32, 64, 96 and the third check (126) fails, so firstVisibleRow
		// is 2.
		for (; rows <= 6 && used + abilityRowSelectedImage.image.getHeight() <= listBottom; used += abilityRowSelectedImage.image.getHeight() + 2, rows++) {}

		firstVisibleRow = rows;
		if (rows < 0)
		{
			firstVisibleRow = 0;
		}

		// The selection goes back to the first ability, whose description becomes the hint in the
		// info panel.
		Input.reset();
		Input.setHintAt(abilityDescriptions[selectedRow], 196, 0, 20);

		upgradePointsMenu.backItem = backItem;
		upgradePointsMenu.actionItem = upgradeOkButton;
		return upgradePointsMenu;
	}

	private Menu buildLevelSelectMenu()
	{
		if (levelSelectMenu == null)
		{
			levelSelectMenu = createTextMenu();
			levelSelectMenu.flags = 128;
		}
		else
		{
			levelSelectMenu.items.removeAllElements();
		}

		// A new confirm item is made on each build.
		levelSelectMenu.actionItem = createTextItem(28, strings);
		levelSelectMenu.backItem = gameMenuBackButton;

		gridTop = 61;
		panelRight = screenWidth - 66;
		panelBottom = screenHeight - 25 - 47 - 5;
		selectedLevel = 0;

		// Tiles are a third of tileImage wide and 15 pixels apart, and counting how many more fit
		// before panelRight gives columnCount. On a 240-pixel screen with 40-pixel tiles,
		// panelRight is 174, two more fit and columnCount is 3, matching the three tiles per row
		// paintLevelSelect draws before wrapping past 207.
		int x = tileImage.image.getWidth() / 3 + 15;
		int columns = 0;
		for (; columns <= 10 && x + tileImage.image.getWidth() / 3 <= panelRight; x += tileImage.image.getWidth() / 3 + 15, columns++) {}

		if ((columnCount = columns + 1) < 0)
		{
			columnCount = 0;
		}

		/* Use a tighter layout when all 11 tiles would not fit. */
		int rowY = gridTop;
		int tileX = 33;
		rowGap = 15;

		// Replays paintLevelSelect's wrapping for all 11 tiles to find the top of the last row. If
		// that row would pass panelBottom, the gap shrinks to 8 and the grid moves up to 54.
		for (int level = 0; level < 11; level++)
		{
			if (tileX + tileImage.image.getWidth() / 3 > panelRight + 33)
			{
				tileX = 33;
				rowY += tileImage.image.getHeight() + rowGap;
			}
			tileX += 15 + tileImage.image.getWidth() / 3;
		}

		if (rowY + tileImage.image.getHeight() > panelBottom)
		{
			rowGap = 8;
			gridTop = 54;
		}

		return levelSelectMenu;
	}

	private Menu buildDifficultyMenu()
	{
		if (difficultyMenu == null)
		{
			difficultyMenu = createMenu();
			// The three items hold options 0, 1 and 2, which onItemSelected writes to setting 3.
			difficultyMenu.posY = 90 + screenHeight / 3;
			easyButton = createTextItem(110, strings);
			easyButton.option = 0;
			normalButton = createTextItem(111, strings);
			normalButton.option = 1;
			hardButton = createTextItem(112, strings);
			hardButton.option = 2;
		}
		else
		{
			difficultyMenu.items.removeAllElements();
		}

		Input.reset();
		// paintWidget draws this prompt through Input.draw.
		Input.setHint(strings[113], screenWidth - 36, 1, screenHeight / 3, 20);

		difficultyMenu.add(easyButton);
		difficultyMenu.add(normalButton);
		difficultyMenu.add(hardButton);
		difficultyMenu.backItem = menuReturnButton;
		return difficultyMenu;
	}

	protected final void onWidgetTick()
	{
		if (activeWidget == tutorialMenu)
		{
			// A negative timer counts up once per tick. Reaching 0 ends the demonstration, opens
			// the next page and leaves it waiting with the timer at 1.
			if (animationTimer < 0 && ++animationTimer == 0)
			{
				tutorialPage++;
				buildTutorialMenu();
				animationTimer = 1;
			}
			// frameTick drives the prompt blink in paintTutorial.
			frameTick++;
		}
	}

	protected final void dispatchKey(Menu menu, int key)
	{
		// Keys 7/20 and 5/19 step through achievements, stopping at the ends instead of wrapping,
		// and the menu is rebuilt for the new index.
		if (menu == achievementsMenu)
		{
			if (key == 7 || key == 20)
			{
				if (++selectedAchievement > achievementTitles.length - 1)
				{
					selectedAchievement = achievementTitles.length - 1;
				}

				setActiveWidget(buildAchievementsMenu());
				return;
			}

			if (key == 5 || key == 19)
			{
				if (--selectedAchievement < 0)
				{
					selectedAchievement = 0;
				}
				setActiveWidget(buildAchievementsMenu());
				return;
			}
		}

		if (menu == tutorialMenu)
		{
			/* Even pages from 10 on wait for the player to try the shown action. */
			if (tutorialPage > 9 && tutorialPage % 2 == 0)
			{
				// On pages 10, 14, 16, 18 and 20, key 16 or 6 while the page waits starts a
				// demonstration by setting the timer negative (-20, -5, -29, -25 and -20 ticks);
				// onWidgetTick moves on when it runs out.
				switch (tutorialPage)
				{
					case 10:
						if (animationTimer == 1 && (key == 16 || key == 6))
						{
							animationTimer = -20;
							itemSprite.playing = true;
							itemSprite.setAnimation(0);
							itemSprite.update();
							itemSprite.offsetX = screenWidth >> 1;
							itemSprite.offsetY = screenHeight - 35;
							guideSprite.setAnimation(1);
							guideSprite.update();
						}
						break;

					// Page 12 is driven by keys. Keys 3/17 and 9/18 cycle the icon through 0 to 4
					// with wraparound, and 3/17 also sets prompt 28. Key 9/18 moves to page 13
					// only when the prompt id is 28, 30, 32 or 35; of these this class only
					// assigns 28, so a 3/17 press must come first.
					case 12:
						if (key != 9 && key != 18)
						{
							if (key != 3 && key != 17)
							{
								break;
							}

							if (++tutorialIconIndex > 4)
							{
								tutorialIconIndex = 0;
							}

							tutorialHintId = 28;
							Input.setHintAt(tutorialTexts[tutorialHintId], screenWidth - 46, 1, 33);
							break;
						}

						if (--tutorialIconIndex < 0)
						{
							tutorialIconIndex = 4;
						}

						if (tutorialHintId != 28 && tutorialHintId != 32 && tutorialHintId != 35 && tutorialHintId != 30)
						{
							break;
						}

						tutorialPage++;
						buildTutorialMenu();
						animationTimer = 1;
						break;

					case 14:
						if (animationTimer == 1 && (key == 16 || key == 6))
						{
							animationTimer = -5;
							guideSprite.setAnimation(1);
							guideSprite.update();
						}
						break;

					case 16:
						if (animationTimer == 1 && (key == 16 || key == 6))
						{
							animationTimer = -29;
							enemySprite.frameStart = 0;
							enemySprite.playing = true;
							enemySprite.setAnimation(2);
							enemySprite.update();
							int step = screenWidth / 15;
							// The enemy starts two movement steps past the right edge, and
							// paintTutorial moves it by the same width / 15 step.
							enemySprite.offsetX = screenWidth + step * 2;
							enemySprite.offsetY = screenHeight >> 1;
							guideSprite.setAnimation(1);
							guideSprite.update();
						}
						break;

					case 18:
						if (animationTimer == 1 && (key == 16 || key == 6))
						{
							animationTimer = -25;
							playerSprite.playing = true;
							playerSprite.setAnimation(0);
							playerSprite.update();
							effectSprite.playing = true;
							effectSprite.setAnimation(1);
							effectSprite.update();
							secondEffectSprite.playing = true;
							secondEffectSprite.setAnimation(4);
							secondEffectSprite.update();
							guideSprite.setAnimation(1);
							guideSprite.update();
						}
						break;

					case 20:
						if (animationTimer == 1 && (key == 16 || key == 6))
						{
							animationTimer = -20;
							guideSprite.setAnimation(3);
							guideSprite.update();
						}
						break;

					default:
						break;
				}

				// On these pages only keys 15 and 13 go on to the handling below; other keys stop
				// here.
				if (key != 15 && key != 13)
				{
					return;
				}
			}

			if (key == 14 || key == 16 || key == 6)
			{
				// Key 14, 16 or 6 turns the page. Pages 5 to 8 are skipped, so page 4 goes
				// straight to 9.
				if (++tutorialPage == 5)
				{
					tutorialPage = 9;
				}

				// Past page 21 the tutorial ends, going back to help if it was opened there and
				// otherwise on to the difficulty choice.
				if (tutorialPage > 21)
				{
					if (tutorialFromHelp)
					{
						tutorialFromHelp = false;
						setActiveWidget(helpMenu);
						return;
					}

					setActiveWidget(buildDifficultyMenu());
					return;
				}

				buildTutorialMenu();
				animationTimer = 1;

				// From page 10 on, the prompt for the current tutorialHintId replaces the page
				// hint.
				if (tutorialPage > 9)
				{
					Input.setHintAt(tutorialTexts[tutorialHintId], screenWidth - 46, 1, 33);
				}
				return;
			}

			// Keys 9/18 and 3/17 scroll the hint text, calling Input.scroll with 16 and 8.
			if (key == 9 || key == 18)
			{
				Input.scroll(16);
				return;
			}

			if (key == 3 || key == 17)
			{
				Input.scroll(8);
				return;
			}

			// Key 15 leaves the tutorial, going back to help if it came from there and otherwise
			// to the main menu.
			if (key == 15)
			{
				if (tutorialFromHelp)
				{
					tutorialFromHelp = false;
					setActiveWidget(helpMenu);
					return;
				}

				setActiveWidget(mainMenu);
				return;
			}
		}

		if (menu == resultsMenu)
		{
			// For keys other than 14, 6 and 16: key 15 hides the rank-up banner and goes on to the
			// base handler, and keys 9/18 and 3/17 scroll within 0 to maxScroll.
			if (key != 14 && key != 6 && key != 16)
			{
				if (key == 15)
				{
					showUpgradeHint = false;
				}
				else
				{
					if (key == 9 || key == 18)
					{
						if (++scrollOffset > maxScroll)
						{
							scrollOffset = maxScroll;
						}
						return;
					}

					if (key == 3 || key == 17)
					{
						if (--scrollOffset < 0)
						{
							scrollOffset = 0;
						}
						return;
					}
				}
			}
			else
			{
				// Confirming picks the next screen in this order: the upgrade screen when points
				// were available, then the level grid once all 11 levels are cleared. Next comes
				// the next level's intro when the cleared level was the frontier, then the cheat
				// level list, and otherwise the level grid.
				if (hasUpgradePoints)
				{
					buildUpgradePointsMenu(menuReturnButton);
					setActiveWidget(upgradePointsMenu);
				}
				else if (unlockLevel == 11)
				{
					buildLevelSelectMenu();
					setActiveWidget(levelSelectMenu);
				}
				else if (inLevel)
				{
					unlockedLevelFlag = true;
					showLevelScreen(GameStage.levelOrder[unlockLevel]);
					lastPlayedLevel = unlockLevel;
				}
				else if (levelSelectPending)
				{
					levelSelectPending = false;
					setActiveWidget(levelListMenu);
				}
				else
				{
					setActiveWidget(levelSelectMenu);
				}
				showUpgradeHint = false;
			}
		}

		if (menu == levelScreen)
		{
			if (key == 16 || key == 14 || key == 6)
			{
				// Each confirm shows the next intro text. After the last one the counter resets
				// and the race starts, with string 94 followed by 3 as the message when
				// lastPlayedLevel is 2.
				if (++textIndex < levelRowIndexes[GameStage.stage].length)
				{
					Input.setHint(levelTexts[levelRowIndexes[GameStage.stage][textIndex]], screenWidth - 36, 1, Layout.hintTop, 20);
				}

				if (textIndex >= levelRowIndexes[GameStage.stage].length)
				{
					textIndex = 0;
					lastMessage = strings[94] + " " + (lastPlayedLevel + 1);
					startGame();
				}
				return;
			}

			if (key == 9 || key == 18)
			{
				Input.scroll(16);
				return;
			}

			if (key == 3 || key == 17)
			{
				Input.scroll(8);
				return;
			}

			// Backing out of the intro opens the upgrade screen when points are unspent, unless
			// the intro followed results. Otherwise a level picked from the grid returns to the
			// grid, and the first level returns to the difficulty menu. The rest go to the game
			// menu, or to the main menu after results or the cheat list.
			if (key == 15)
			{
				textIndex = 0;

				if (!levelSelectPending)
				{
					if (GameStage.upgradePoints > 0 && !unlockedLevelFlag)
					{
						Input.reset();
						Input.setHintAt(abilityDescriptions[selectedRow], 196, 0, 20);
						pendingUpgradeFlag = true;
						unlockedLevelFlag = false;
						setActiveWidget(upgradePointsMenu);
						return;
					}

					if (fromMenuFlag && !inLevel || fromMenuFlag && unlockLevel == selectedLevel)
					{
						setActiveWidget(levelSelectMenu);
						return;
					}

					if (startedFromDifficulty)
					{
						setActiveWidget(buildDifficultyMenu());
						return;
					}

					if (!unlockedLevelFlag)
					{
						setActiveWidget(gameMenu);
						return;
					}
				}

				setActiveWidget(mainMenu);
				return;
			}
		}

		if (menu == upgradePointsMenu)
		{
			// When moving down reaches hoverRow, which paintUpgrades leaves after the last drawn
			// row, drawing restarts at selectedRow - firstVisibleRow. With firstVisibleRow 2,
			// selecting row 3 starts drawing at row 1.
			if (key == 9 || key == 18)
			{
				selectedRow++;
				insufficientFlag = false;

				if (selectedRow <= 6 && selectedRow == hoverRow)
				{
					scrollPosition = selectedRow - firstVisibleRow;
				}

				if (selectedRow > 6)
				{
					selectedRow = 6;
				}

				Input.setHintAt(abilityDescriptions[selectedRow], 196, 0, 20);
				return;
			}

			if (key == 3 || key == 17)
			{
				insufficientFlag = false;

				// Moving up from the first drawn row scrolls the list up by one.
				if (selectedRow >= 1 && selectedRow == scrollPosition)
				{
					scrollPosition--;
				}

				if (--selectedRow < 0)
				{
					selectedRow = 0;
				}

				Input.setHintAt(abilityDescriptions[selectedRow], 196, 0, 20);
				return;
			}

			if (key == 16 || key == 6 || key == 7 || key == 20)
			{
				// Raising an ability needs rank requiredStars, which is rankRequirements[pending
				// level + 1]. With enough rank and at least one point, the pending level rises and
				// a point is spent; too low a rank makes the row show the requirement instead.
				// Abilities at level 3 are left alone.
				if (upgradeLevels[selectedRow] != 3)
				{
					if (upgradeLevels[selectedRow] + 1 <= GameStage.rankRequirements.length - 1)
					{
						requiredStars = GameStage.rankRequirements[upgradeLevels[selectedRow] + 1];
					}

					if (GameStage.level >= requiredStars)
					{
						if (GameStage.upgradePoints > 0)
						{
							byte level;
							if ((level = upgradeLevels[selectedRow]) != 3)
							{
								upgradeLevels[selectedRow] = (byte) (level + 1);
								GameStage.upgradePoints--;
								playSound(3);
							}
							return;
						}
					}
					else
					{
						insufficientFlag = true;
					}
				}
				return;
			}

			if (key == 5 || key == 19)
			{
				insufficientFlag = false;

				// Lowering only undoes pending levels: it works while the pending level is above
				// the owned one, and it refunds the point.
				if (GameStage.abilityLevels[selectedRow] != upgradeLevels[selectedRow])
				{
					byte level = upgradeLevels[selectedRow];
					upgradeLevels[selectedRow] = (byte) (level - 1);
					GameStage.upgradePoints++;
				}
				return;
			}

			// Key 15 commits the pending levels and saves. From the grid with a level pending it
			// returns to the grid, on the frontier path to the game menu, and otherwise to the
			// main menu. With menuReturnButton as back item it always goes to the main menu.
			if (key == 15)
			{
				for (int idx = 0; idx < GameStage.abilityLevels.length; idx++)
				{
					GameStage.abilityLevels[idx] = upgradeLevels[idx];
				}

				saveRecord(0);

				if (menu.backItem != menuReturnButton)
				{
					if (fromMenuFlag && pendingUpgradeFlag)
					{
						setActiveWidget(levelSelectMenu);
						return;
					}

					if (inLevel && !unlockedLevelFlag)
					{
						setActiveWidget(gameMenu);
						return;
					}
				}

				setActiveWidget(mainMenu);
				return;
			}

			// Key 14 also commits and saves, then goes on to the grid (opened from there with
			// nothing pending, or everything unlocked), the pending level's intro, the next intro
			// after a frontier clear, or the cheat list. The pending flag is always cleared.
			if (key == 14)
			{
				for (int idx = 0; idx < GameStage.abilityLevels.length; idx++)
				{
					GameStage.abilityLevels[idx] = upgradeLevels[idx];
				}

				saveRecord(0);

				if (fromMenuFlag && !pendingUpgradeFlag && !inLevel)
				{
					buildLevelSelectMenu();
					setActiveWidget(levelSelectMenu);
				}
				else if (allLevelsUnlocked && !pendingUpgradeFlag)
				{
					unlockedLevelFlag = false;
					buildLevelSelectMenu();
					setActiveWidget(levelSelectMenu);
				}
				else if (pendingUpgradeFlag)
				{
					if (inLevel)
					{
						showLevelScreen(GameStage.levelOrder[unlockLevel]);
						lastPlayedLevel = unlockLevel;
					}
					else
					{
						showLevelScreen(GameStage.levelOrder[selectedLevel]);
						lastPlayedLevel = selectedLevel;
					}
				}
				else if (inLevel)
				{
					unlockedLevelFlag = true;
					showLevelScreen(GameStage.levelOrder[unlockLevel]);
					lastPlayedLevel = unlockLevel;
				}
				else if (levelSelectPending)
				{
					levelSelectPending = false;
					setActiveWidget(levelListMenu);
				}

				pendingUpgradeFlag = false;
				return;
			}
		}

		if (menu == levelSelectMenu)
		{
			// Left and right wrap among the unlocked tiles, 0 to unlockLevel capped at 10.
			if (key == 7 || key == 20)
			{
				byte maxLevel = unlockLevel > 10 ? (byte) 10 : unlockLevel;

				if (++selectedLevel > maxLevel)
				{
					selectedLevel = 0;
				}
				return;
			}

			if (key == 5 || key == 19)
			{
				byte maxLevel = unlockLevel > 10 ? (byte) 10 : unlockLevel;

				if (--selectedLevel < 0)
				{
					selectedLevel = maxLevel;
				}
				return;
			}

			// Up and down move a whole row and are ignored when that would leave the range; with
			// maxLevel 7 and columnCount 3, level 5 cannot move down.
			if (key == 9 || key == 18)
			{
				byte maxLevel = unlockLevel > 10 ? (byte) 10 : unlockLevel;

				if (selectedLevel + columnCount <= maxLevel)
				{
					selectedLevel += columnCount;
				}
				return;
			}

			if (key == 3 || key == 17)
			{
				if (selectedLevel - columnCount >= 0)
				{
					selectedLevel -= columnCount;
				}
				return;
			}

			if (key == 16 || key == 6 || key == 14)
			{
				// The demo allows only the first two levels.
				if (demoMode && selectedLevel >= 2)
				{
					setActiveWidget(createBuyMenu(64, menuReturnButton));
					return;
				}

				fromMenuFlag = true;

				// Only the frontier level counts as inLevel, so only clearing it advances
				// unlockLevel.
				if (selectedLevel == unlockLevel)
				{
					inLevel = true;
				}
				else
				{
					inLevel = false;
				}

				// Unspent points send the player through the upgrade screen first, whose back item
				// returns to the grid.
				if (GameStage.upgradePoints > 0)
				{
					pendingUpgradeFlag = true;
					buildUpgradePointsMenu(levelSelectBackButton);
					setActiveWidget(upgradePointsMenu);
					return;
				}

				showLevelScreen(GameStage.levelOrder[selectedLevel]);
				lastPlayedLevel = selectedLevel;
				return;
			}
		}

		if (menu == endingMenu)
		{
			// The ending screen confirms into the results, and every other key is swallowed
			// instead of reaching the base handler.
			if (key == 14 || key == 16 || key == 6)
			{
				buildResultsMenu();
				setActiveWidget(resultsMenu);
			}
			return;
		}

		super.dispatchKey(menu, key);
	}

	public final void onItemSelected(TextNode item, Menu menu)
	{
		if (item == null)
		{
			return;
		}

		/* Language selection menu. */
		if ((menu.flags & 0x800) != 0)
		{
			// The chosen entry's index becomes the language and is saved before the text, font and
			// title image are reloaded. The main menu is then shown again in the new language.
			langSelected = item.index;
			saveRecord(0);
			loadLanguage();
			loadFont();
			loadLocalizedBundle();
			setActiveWidget(createMainMenu());
			return;
		}

		/* Sound on/off menu. */
		if ((menu.flags & 0x1000) != 0)
		{
			// Any index above 0 turns sound on, restoring the last mode when one is set and mode 1
			// otherwise, and sets setting 1 to 1. Index 0 sets mode 0 and stops playback.
			boolean enabled = item.index > 0;

			if (enabled)
			{
				if (lastMode > 0)
				{
					setSetting(0, lastMode);
				}
				else
				{
					setSetting(0, 1);
				}

				setSetting(1, 1);
				return;
			}

			setSetting(0, 0);
			SoundManager.stop();
			return;
		}

		if (item == newGameButton)
		{
			// A new game asks for confirmation only when there is progress to lose; with
			// unlockLevel 0 the item does nothing.
			if (unlockLevel > 0)
			{
				inLevel = true;
				setActiveWidget(createConfirmMenu(newGameConfirmButton, gameMenu, strings[98]));
			}
			return;
		}

		if (item == newGameConfirmButton)
		{
			// Confirming wipes progress and keeps firstRun false, so no tutorial prompt follows.
			// It then saves, restores the main menu's first-play form and asks for the difficulty.
			inLevel = true;
			fromMenuFlag = false;
			unlockedLevelFlag = false;
			resetProgress();
			firstRun = false;
			saveRecord(0);
			mainMenu = buildMainMenu();
			setActiveWidget(buildDifficultyMenu());
			return;
		}

		if (item == playFirstButton)
		{
			// The tutorial is offered only once, because firstRun is cleared and saved before the
			// prompt appears.
			if (firstRun)
			{
				firstRun = false;
				saveRecord(0);
				tutorialPromptMenu = createDialog(strings[107], tutorialYesButton, tutorialNoButton);
				tutorialPromptMenu.flags |= 0x200;
				setActiveWidget(tutorialPromptMenu);
				return;
			}

			setActiveWidget(buildDifficultyMenu());
			return;
		}

		if (item == playButton)
		{
			setActiveWidget(createGameMenu());
			return;
		}

		if (item == tutorialYesButton)
		{
			tutorialPage = 0;
			setActiveWidget(buildTutorialMenu());
			return;
		}

		if (item == tutorialNoButton)
		{
			setActiveWidget(buildDifficultyMenu());
			return;
		}

		// Each difficulty item stores its option in setting 3 and then carries on as the start
		// item.
		if (item == easyButton)
		{
			setSetting(3, easyButton.option);
			item = startLevelButton;
		}

		if (item == normalButton)
		{
			setSetting(3, normalButton.option);
			item = startLevelButton;
		}

		if (item == hardButton)
		{
			setSetting(3, hardButton.option);
			item = startLevelButton;
		}

		if (item == startLevelButton)
		{
			// Starting only works while no level is cleared. It opens the first level in the order
			// and records that backing out should return to the difficulty menu.
			if (unlockLevel == 0)
			{
				inLevel = true;
				fromMenuFlag = false;
				unlockedLevelFlag = false;
				startedFromDifficulty = true;
				showLevelScreen(GameStage.levelOrder[unlockLevel]);
				lastPlayedLevel = unlockLevel;
			}
			return;
		}

		if (item == continueButton)
		{
			// The demo stops continuing past the second level with a buy page.
			if (demoMode && unlockLevel >= 2)
			{
				setActiveWidget(createBuyMenu(64, menuReturnButton));
				return;
			}

			fromMenuFlag = false;
			inLevel = true;
			unlockedLevelFlag = false;

			// With unspent points the rank is refreshed and the upgrade screen comes first;
			// leaving it goes on to the next level.
			if (GameStage.upgradePoints > 0)
			{
				pendingUpgradeFlag = true;
				GameStage.level = RoadRaceScene.rankForExperience(GameStage.experience);
				buildUpgradePointsMenu(gameMenuBackButton);
				setActiveWidget(upgradePointsMenu);
				return;
			}

			showLevelScreen(GameStage.levelOrder[unlockLevel]);
			lastPlayedLevel = unlockLevel;
			return;
		}

		if (item == selectLevelButton)
		{
			unlockedLevelFlag = false;
			// The rank is refreshed because the upgrade screen reached from the grid compares
			// against GameStage.level.
			GameStage.level = RoadRaceScene.rankForExperience(GameStage.experience);
			buildLevelSelectMenu();
			setActiveWidget(levelSelectMenu);
			return;
		}

		if (item == chooseLevelButton)
		{
			inLevel = false;
			unlockedLevelFlag = false;

			// The cheat list holds 12 labelled entries, and their index goes straight to
			// showLevelScreen rather than through GameStage.levelOrder. levelSelectPending then
			// routes the results and the back path to this list.
			if (levelListMenu == null)
			{
				levelListMenu = createMenu();

				for (int idx = 0; idx < 12; idx++)
				{
					levelListMenu.add(createLabelItem(idx, "LEVEL " + idx));
				}

				levelListMenu.backItem = mainMenuBackButton;
			}

			setActiveWidget(levelListMenu);
			return;
		}

		if (menu == levelListMenu)
		{
			if (item == levelListMenu.backItem)
			{
				return;
			}

			levelSelectPending = true;
			showLevelScreen(item.index);
			lastPlayedLevel = item.index;
			return;
		}

		if (item == retryButton)
		{
			// Retry reopens the intro of GameStage.stage, which already holds the level index
			// showLevelScreen expects.
			showLevelScreen(GameStage.stage);
			return;
		}

		if (item == settingsButton)
		{
			// The option items are loaded from the current settings first, which also clears
			// settingsChanged.
			refreshSettings();
			setActiveWidget(settingsMenu);
			return;
		}

		if (item == null)
		{
			setSetting(0, item.option);
			settingsChanged = true;
			return;
		}

		// Option changes are stored at once (setting 1 for sound, 2 for vibration, 3 for
		// difficulty), while saving waits for the back button.
		if (item == soundOptionButton)
		{
			setSetting(1, item.option);
			settingsChanged = true;
			return;
		}

		if (item == vibrationOptionButton)
		{
			setSetting(2, item.option);
			settingsChanged = true;
			return;
		}

		if (item == difficultyOptionButton)
		{
			setSetting(3, item.option);
			settingsChanged = true;
		}

		if (item == languageButton)
		{
			// Changing the language reloads text, font and title at once; saving waits for the
			// back button.
			langSelected = (byte) languageButton.option;
			loadLanguage();
			loadFont();
			settingsChanged = true;
			loadLocalizedBundle();
			return;
		}

		if (item == resetProgressButton)
		{
			setActiveWidget(createConfirmMenu(resetConfirmButton, settingsMenu, strings[86]));
			return;
		}

		if (item == resetConfirmButton)
		{
			// Works like a confirmed new game but returns to the main menu.
			resetProgress();
			firstRun = false;
			saveRecord(0);
			mainMenu = buildMainMenu();
			setActiveWidget(mainMenu);
			return;
		}

		if (item == settingsBackButton)
		{
			// Saves only if something changed, then returns to the main menu outside a race (state
			// 0) or to the pause menu inside one.
			if (settingsChanged)
			{
				saveRecord(0);
			}

			if (GameStage.state == 0)
			{
				setActiveWidget(mainMenu);
				return;
			}

			setActiveWidget(pauseMenu);
			return;
		}

		if (item == helpButton)
		{
			setActiveWidget(buildHelpMenu(mainMenuBackButton));
			return;
		}

		// The controls and keys items skip this block and reach the controls page at the end;
		// every other item is tested inside it.
		if (item != controlsHelpButton && item != keysHelpButton)
		{
			if (item == hudHelpButton)
			{
				setActiveWidget(buildHudHelpMenu(helpBackButton));
				return;
			}

			if (item == abilitiesHelpButton)
			{
				setActiveWidget(buildAbilitiesMenu(helpBackButton, abilityIcons));
				return;
			}

			if (item == tutorialButton)
			{
				tutorialPage = 0;
				tutorialFromHelp = true;
				setActiveWidget(buildTutorialMenu());
				return;
			}

			if (item == aboutButton)
			{
				// With a partner URL, the about entry opens a two-item menu, built once, that
				// offers the link page or the plain about page.
				if (partnerUrl != null)
				{
					if (aboutMenu == null)
					{
						aboutMenu = createMenu();
						aboutLinkButton = createTextItem(119, strings);
						aboutInfoButton = createTextItem(120, strings);
						aboutMenu.add(aboutLinkButton);
						aboutMenu.add(aboutInfoButton);
						aboutMenu.backItem = mainMenuBackButton;
					}

					setActiveWidget(aboutMenu);
					return;
				}

				setActiveWidget(createAboutMenu(mainMenuBackButton));
				return;
			}

			if (item == aboutInfoButton)
			{
				aboutBackButton = createBackItem(4, aboutMenu);
				setActiveWidget(createAboutMenu(aboutBackButton));
			}

			if (item == aboutLinkButton)
			{
				aboutBackButton = createBackItem(9, aboutMenu);
				lastUrlMenu = createUrlMenu(partnerUrl, strings[121], aboutBackButton);
				setActiveWidget(lastUrlMenu);
			}

			if (item == achievementsButton)
			{
				selectedAchievement = 0;
				setActiveWidget(buildAchievementsMenu());
				return;
			}

			if (item == exitMenuButton)
			{
				setActiveWidget(createExitMenu());
				return;
			}

			if (item == exitConfirmButton)
			{
				// In demo mode, confirming exit first shows a buy page whose back item is the exit
				// button.
				if (demoMode)
				{
					(lastUrlMenu = createBuyMenu(62, exitButton)).flags = 131072;
					setActiveWidget(lastUrlMenu);
					return;
				}

				PlatformUtil.exit();
				return;
			}

			if (item == exitButton)
			{
				PlatformUtil.exit();
				return;
			}

			if (item == resumeButton)
			{
				resumeGame();
				return;
			}

			if (item == restartButton)
			{
				// In state 3 the scene is set idle before the race restarts.
				if (GameStage.state == 3)
				{
					scene.setIdle();
				}

				startGame();
				return;
			}

			if (item == objectiveButton)
			{
				// The objective page shows the last intro text of the current stage.
				objectiveMenu = createTextMenu();
				objectiveMenu.flags = 512;
				objectiveMenu.addText(levelTexts[levelRowIndexes[GameStage.stage][levelRowIndexes[GameStage.stage].length - 1]]);
				objectiveMenu.backItem = pauseBackButton;
				setActiveWidget(objectiveMenu);
				return;
			}

			if (item == pauseSettingsButton)
			{
				refreshSettings();
				setActiveWidget(pauseSettingsMenu);
				return;
			}

			if (item == pauseHelpButton)
			{
				setActiveWidget(buildHelpMenu(pauseBackButton));
				return;
			}

			if (item == quitToMenuButton)
			{
				// Like the exit menu, the quit confirmation is rebuilt only when the language has
				// changed.
				if (quitConfirmMenu == null || quitConfirmMenu.languageId != langSelected)
				{
					quitConfirmButton = createTextItem(8, strings);
					quitConfirmMenu = createConfirmMenu(quitConfirmButton, pauseMenu, strings[32]);
					quitConfirmMenu.languageId = langSelected;
				}

				setActiveWidget(quitConfirmMenu);
				return;
			}

			if (item == quitConfirmButton)
			{
				// Result 4 makes onReturnToMenu go straight back to the main menu.
				GameStage.result = 4;
				finishGame();
				return;
			}

			if (item == pauseBackButton)
			{
				setActiveWidget(pauseMenu);
				return;
			}

			if (item == licenceButton)
			{
				createUrlMenu(licenceUrl, strings[22], linkBackButton);
				setActiveWidget(lastUrlMenu);
				return;
			}

			if (item == extraLinkButton)
			{
				createUrlMenu(portalUrl, strings[115], linkBackButton);
				setActiveWidget(lastUrlMenu);
				return;
			}

			if (item == openLinkButton)
			{
				PlatformUtil.openUrlAndExit(linkUrl);
				return;
			}
			return;
		}

		setActiveWidget(buildControlsMenu(helpBackButton));
	}

	public static void applyDifficulty()
	{
		// Settings 1 and 2 get their own rows of values; any other value, 0 included, falls to the
		// default row of 40, 150 and 60.
		switch (getSetting(3))
		{
			case 1:
				levelDelay = 15;
				levelSpeed = 120;
				levelTolerance = 90;
				return;

			case 2:
				levelDelay = 10;
				levelSpeed = 100;
				levelTolerance = 100;
				return;

			default:
				levelDelay = 40;
				levelSpeed = 150;
				levelTolerance = 60;
				return;
		}
	}

	public final void setActiveWidget(Menu menu)
	{
		// Clearing pendingKey stops a key from the previous screen from reaching the new one.
		pendingKey = 0;

		if (menu != null)
		{
			/* Fit the content height to whole items. */
			int itemIdx = 0;
			int size = menu.items.size();
			int offset;
			TextNode item;
			// Sums item heights plus spacing until the total passes maxHeight, and drops the last
			// counted item if the sum exceeds the current contentHeight. With both at 100 and
			// 30-pixel items spaced 5, the sum reaches 105 after three items and falls back to 70.
			for (offset = 0; itemIdx < size && offset <= menu.maxHeight; offset += item.measureHeight() + item.spacing, itemIdx++)
			{
				item = (TextNode) menu.items.elementAt(itemIdx);
			}

			if (offset > menu.contentHeight && itemIdx > 0 && size > 0)
			{
				itemIdx--;
				TextNode last = (TextNode) menu.items.elementAt(itemIdx);
				offset -= last.measureHeight() + last.spacing;
			}

			scrollPositionY = offset;
			// The fitted height is stored as contentHeight, which the next call compares against;
			// buildHelpMenu and buildAchievementsMenu reset it to maxHeight before refitting.
			menu.contentHeight = scrollPositionY;

			menu.layout();
			// Every switch to a non-null menu plays sound 2.
			playSound(2);
		}

		super.setActiveWidget(menu);
	}

	private void refreshSettings()
	{
		soundOptionButton.option = getSetting(0);
		difficultyOptionButton.option = getSetting(3);
		vibrationOptionButton.option = getSetting(2);

		if (languageButton != null)
		{
			languageButton.option = langSelected;
		}

		settingsChanged = false;
	}

	/**
	 * level indexes the per-level arrays directly, and callers mostly pass
	 * GameStage.levelOrder[...]. It becomes GameStage.stage, which the intro keys, the paint code
	 * and retry read.
	 */
	private void showLevelScreen(int level)
	{
		if (levelScreen == null)
		{
			levelScreen = new Menu(screenWidth, screenHeight);
			levelScreen.flags = 8;
			levelScreen.flags |= 0x80;
			levelScreen.align = 20;
			levelScreenOkButton = createTextItem(28, strings);
		}
		else
		{
			levelScreen.items.removeAllElements();
		}

		// The background is reloaded only when the map changes.
		if (currentMapId != levelMapIds[level])
		{
			currentMapId = levelMapIds[level];
			levelBackground = null;
			levelBackground = loadTextImage(currentMapId);
		}

		GameStage.skyColor = GameStage.skyColor2 = GameStage.skyColors[level];
		GameStage.groundColor = GameStage.groundColors[level];

		Input.reset();
		// The first text shown is levelRowIndexes[level][textIndex]; textIndex is reset to 0
		// whenever an intro is left or finished.
		Input.setHint(levelTexts[levelRowIndexes[level][textIndex]], screenWidth - 36, 1, Layout.hintTop, 20);

		// After confirming results, back leads to the main menu. When the level came through
		// continue or a new game, and was not the frontier or had no points pending, it leads to
		// the game menu. All other cases lead to the main menu.
		if (unlockedLevelFlag)
		{
			levelScreen.backItem = menuReturnButton;
		}
		else if (!fromMenuFlag && (!inLevel || GameStage.upgradePoints <= 0))
		{
			levelScreen.backItem = gameMenuBackButton;
		}
		else
		{
			levelScreen.backItem = mainMenuBackButton;
		}

		levelScreen.actionItem = levelScreenOkButton;
		GameStage.stage = level;
		setActiveWidget(levelScreen);
	}

	protected final void paintItem(Menu menu, TextNode item, int offset)
	{
		Graphics2 graphics = PlatformUtil.getRoot();
		// An item counts as focused only when the menu has flag 0x20.
		boolean focused = (menu.flags & 0x20) != 0 && menu.focusedItem == item;

		if ((menu.flags & 0x800) != 0)
		{
			/* The focused language entry blinks. */
			if (focused && (frameCounter & 4L) == 0L)
			{
				// The entry is skipped while bit value 4 of frameCounter is clear, so it shows for
				// four frames and hides for four.
				return;
			}

			item.draw(graphics, offset);
			return;
		}

		item.draw(graphics, offset);
	}

	public final void drawArrows(boolean down, boolean up, boolean left, boolean right)
	{
		if (!down && !up && !left && !right)
		{
			return;
		}

		// images[43] holds the up arrow in its top half and the down arrow in its bottom half. Up
		// is drawn 15 pixels left of center and down 15 right, at the bottom edge; the left and
		// right flags only matter for the early return.
		Image2 arrows = images[43];
		int width = arrows.image.getWidth();
		int halfHeight = arrows.image.getHeight() / 2;
		int centerX = screenWidth / 2;
		int posY = screenHeight - halfHeight - 1;

		if (up)
		{
			CodecUtil.drawRegion(arrows, 0, 0, width, halfHeight, centerX - 15, posY, 24);
		}

		if (down)
		{
			CodecUtil.drawRegion(arrows, 0, halfHeight, width, halfHeight, centerX + 15, posY, 20);
		}
	}

	private static void drawBackground(Graphics2 g, Menu menu)
	{
		// Without the menu background, which releaseImages drops, the level colors and map are
		// drawn instead. The title goes on top unless the menu has flag 0x80.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (menuBackgroundImage != null)
		{
			g.drawImage(menuBackgroundImage, screenWidth >> 1, screenHeight >> 1, 3);

			if (titleImage != null && (menu.flags & 0x80) == 0)
			{
				g.drawImage(titleImage, screenWidth >> 1, 10, 17);
				return;
			}
		}
		else
		{
			drawLevelBackground(g);
		}
	}

	protected final void paintNotice()
	{
		Graphics2 g;
		(g = PlatformUtil.getRoot()).setClip(0, 0, screenWidth, screenHeight);
		drawBackground(g, activeWidget);
		// String 23 over the menu background, with frame 2 of images[1], split into five frames,
		// in the bottom-right corner.
		TextRenderer.drawText(2, strings[23], screenWidth / 2, 95, 17);
		CodecUtil.drawFrame(images[1], screenWidth - frameWidth(1) / 5, screenHeight - frameHeight(1), 5, 1, 2, 0);
	}

	protected final void paintWidget(Menu menu)
	{
		if (menu == null)
		{
			return;
		}

		// Counting here ties every blink rate to how often the menus are painted.
		frameCounter += 1L;

		Graphics2 g;
		(g = PlatformUtil.getRoot()).setClip(0, 0, screenWidth, screenHeight);
		drawBackground(g, menu);

		if (menu == endingMenu)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
		}

		// Menus with flag 0x200 get a frame from images[5]. A centered menu (align bit 1) has posX
		// at its middle, so the frame starts half its width to the left.
		if ((menu.flags & 0x200) != 0)
		{
			Image2 frame = images[5];
			int width = activeWidget.width;
			int left = activeWidget.posX;

			if ((menu.align & 1) != 0)
			{
				left -= width >> 1;
			}

			Input.drawFrame(g, left, activeWidget.posY, width, activeWidget.contentHeight, frame);
		}

		if (menu == achievementsMenu)
		{
			// The achievement icon sits below the title frame and two lines of description, and
			// the side arrows are centered on it vertically.
			int iconY = 60 + 2 * TextRenderer.height(4) + 10;
			int arrowY = iconY + (achievementFrameImage.image.getHeight() >> 1) - (arrowImage.image.getHeight() >> 1);
			int centerX = screenWidth >> 1;

			g.drawImage(titleFrameImage, centerX, 15, 17);
			TextRenderer.drawText(2, strings[29], centerX, 30 - (TextRenderer.height(2) >> 1) - 1, 17);
			Input.drawAt(centerX, 60 - (TextRenderer.height(4) >> 1));

			// Each achievement shows its own picture once complete, and otherwise the empty frame
			// with its percentage.
			switch (selectedAchievement)
			{
				case 0:
					if (achievementPercent == 100)
					{
						g.drawImage(starFullImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 1:
					if (achievementPercent == 100)
					{
						g.drawImage(starImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 2:
					if (achievementPercent == 100)
					{
						g.drawImage(starImage3, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 3:
					if (achievementPercent == 100)
					{
						g.drawImage(badgeImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 4:
					if (achievementPercent == 100)
					{
						g.drawImage(badgeImage2, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 5:
					if (achievementPercent == 100)
					{
						g.drawImage(medalImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				// Achievement 6 has no percentage and counts as complete once unlockLevel reaches
				// 4.
				case 6:
					if (unlockLevel >= 4)
					{
						g.drawImage(medalLockedImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					break;

				case 7:
					if (achievementPercent == 100)
					{
						g.drawImage(crownImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 8:
					if (achievementPercent == 100)
					{
						g.drawImage(lifeImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					// Achievements 8 to 10 read 0% until a level has been cleared.
					if (unlockLevel > 0)
					{
						TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
								iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
						break;
					}
					TextRenderer.drawText(1, "0%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 9:
					if (achievementPercent == 100)
					{
						g.drawImage(lifeImage2, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					if (unlockLevel > 0)
					{
						TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
								iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
						break;
					}
					TextRenderer.drawText(1, "0%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 10:
					if (achievementPercent == 100)
					{
						g.drawImage(trophyImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					if (unlockLevel > 0)
					{
						TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
								iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
						break;
					}
					TextRenderer.drawText(1, "0%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 11:
					if (achievementPercent == 100)
					{
						g.drawImage(coinImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 12:
					if (achievementPercent == 100)
					{
						g.drawImage(gemImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				case 13:
					if (achievementPercent == 100)
					{
						g.drawImage(crystalImage, centerX, iconY, 17);
						break;
					}
					g.drawImage(achievementFrameImage, centerX, iconY, 17);
					TextRenderer.drawText(1, achievementPercent + "%", centerX - 8,
							iconY + (achievementFrameImage.image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 17);
					break;

				default:
					break;
			}

			// Side arrows appear only where another achievement exists.
			if (selectedAchievement != 0)
			{
				CodecUtil.drawFrame(arrowImage, 12, arrowY, 2, 1, 0, 0);
			}

			if (selectedAchievement != achievementTitles.length - 1)
			{
				int arrowX = screenWidth - 12 - (arrowImage.image.getWidth() >> 1);
				CodecUtil.drawFrame(arrowImage, arrowX, arrowY, 2, 1, 1, 0);
			}

			if (Input.visible)
			{
				if (Input.scrollLine != 0)
				{
					drawArrows(false, true, false, false);
				}

				if (!Input.atEnd)
				{
					drawArrows(true, false, false, false);
				}
			}
		}

		if (menu == resultsMenu)
		{
			paintResults(g);
		}

		if (menu == upgradePointsMenu)
		{
			paintUpgrades(g);
		}

		if (menu == levelScreen)
		{
			drawLevelBackground(g);

			// The intro shows a banner, a portrait frame and the heading text paired with the
			// current intro line.
			if (levelTextIndexes != null)
			{
				g.drawImage(titleBannerImage, 8, 10, 20);
				g.drawImage(portraitFrameImage, 59, 54, 36);
				TextRenderer.drawText(2, levelTexts[levelTextIndexes[GameStage.stage][textIndex]], 226, 56, 40);
			}

			Input.draw(g, 18, 65, textBoxImage);

			if (Input.visible)
			{
				if (Input.scrollLine != 0)
				{
					drawArrows(false, true, false, false);
				}

				if (!Input.atEnd)
				{
					drawArrows(true, false, false, false);
				}
			}
		}

		if (menu == levelSelectMenu)
		{
			paintLevelSelect(g);
		}

		if (menu == hudHelpMenu)
		{
			/* Numbered callouts for the parts of the game HUD. */
			int leftWidth = images[3].image.getWidth();
			int rightX = screenWidth - images[4].image.getWidth();

			GameStage.drawSpeedometer(110, 80, screenRight - 85, g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(images[41], leftWidth, 9, 20);
			GameStage.drawHudFrame(g, leftWidth);
			TextRenderer.drawText(0, "2/5", images[3].image.getWidth() + 2 + 23, 15, 20);
			g.drawImage(images[42], rightX - images[42].image.getWidth(), 9, 20);
			g.drawImage(images[20], rightX - 31, 10, 20);
			g.setColor(16777215);
			g.setColor(16777215);

			// Five callouts, each a white line with a number from 1 to 5, are placed at fixed
			// points around HUD images 3, 4 and 40 and at screenRight - 85.
			g.drawLine(3, images[3].image.getHeight() >> 1, 35, images[3].image.getHeight() >> 1);
			TextRenderer.drawNumber(1, 1, 40, (images[3].image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 20);

			g.drawLine(screenWidth - 3, images[3].image.getHeight() >> 1, screenWidth - 3 - 32, images[3].image.getHeight() >> 1);
			TextRenderer.drawNumber(1, 2, screenWidth - 3 - 32 - 12, (images[3].image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 20);

			g.drawLine(screenWidth - images[4].image.getWidth() - 27, 39, screenWidth - images[4].image.getWidth() - 27 - 32, 39);
			TextRenderer.drawNumber(1, 3, screenWidth - images[4].image.getWidth() - 27 - 32 - 12, 39 - (TextRenderer.height(1) >> 1), 20);

			g.drawLine(screenRight - 85, 5, screenRight - 85, 18);
			TextRenderer.drawNumber(1, 4, screenRight - 85 - (TextRenderer.width(1, "4") >> 1), 20, 20);

			g.drawLine(images[3].image.getWidth() + images[40].image.getWidth() - 4,
					images[40].image.getHeight() + 8,
					images[3].image.getWidth() + images[40].image.getWidth() + 11,
					images[40].image.getHeight() + 8);
			TextRenderer.drawNumber(1, 5, images[3].image.getWidth() + images[40].image.getWidth() + 11 + 5,
					images[40].image.getHeight() + 8 - (TextRenderer.height(1) >> 1), 20);
		}

		if (menu == tutorialMenu)
		{
			paintTutorial(g);
		}

		if (menu == difficultyMenu)
		{
			// Draws the difficulty prompt set by buildDifficultyMenu.
			Input.draw(g, 18, 90, images[5]);
		}

		// The base class draws the menu items on top of these overlays.
		super.paintWidget(menu);
	}

	private static void drawLevelBackground(Graphics2 g)
	{
		// The sky color fills the top half and the ground color fills from the middle down, then
		// the map image is centered over both.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(GameStage.skyColor);
		g.fillRect(0, 0, screenWidth, screenHeight >> 1);
		g.setColor(GameStage.groundColor);
		g.fillRect(0, screenHeight >> 1, screenWidth, screenHeight);

		if (levelBackground != null)
		{
			g.drawImage(levelBackground, screenWidth >> 1, screenHeight >> 1, 3);
		}
	}

	private void paintTutorial(Graphics2 g)
	{
		// True on 5 of every 10 frames, when the HUD part the current page explains is drawn.
		boolean blinkOn = frameCounter % 10L == 0L || frameCounter % 10L == 1L || frameCounter % 10L == 2L
				|| frameCounter % 10L == 3L || frameCounter % 10L == 4L;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(levelBackground, screenWidth >> 1, screenHeight >> 1, 3);
		g.drawImage(bigTextImage, screenWidth >> 1, screenHeight, 33);

		int leftWidth = images[3].image.getWidth();
		int rightX = screenWidth - images[4].image.getWidth();

		// Even pages from 10 on are hands-on, since 9 itself is odd. While waiting, the prompt
		// hides one tick in four; during a demonstration, tutorial text 22 shows instead.
		if (tutorialPage >= 9 && tutorialPage % 2 == 0)
		{
			if (animationTimer == 1)
			{
				if ((frameTick & 3) != 0)
				{
					Input.drawAt(screenWidth >> 1, screenHeight >> 1);
				}
			}
			else
			{
				TextRenderer.drawText(1, tutorialTexts[22], 10, screenHeight - 10, 36);
			}

			switch (tutorialPage)
			{
				case 10:
					g.drawImage(titleTextImage, screenWidth >> 1, 35, 17);

					// The item sprite eases toward y = 45 by a quarter of the remaining distance
					// per frame; from 285 it moves to 225, then 180.
					if (animationTimer < 0)
					{
						itemSprite.drawAt(0, 0);
						itemSprite.update();
						int distance = itemSprite.offsetY - 45;
						itemSprite.offsetY -= distance / 4;
					}
					break;

				case 14:
					if (animationTimer < 0)
					{
						// The trail runs in six equal steps from 30 pixels left of center at
						// height - 110 to the center at height - 35, and step falls from 5 to 1 as
						// the timer rises from -5. On a 240 by 320 screen stepX is 5 and stepY 12,
						// so step 5 draws from (115, 270) to (120, 282).
						int startX = (screenWidth >> 1) - 30;
						int startY = screenHeight - 110;
						int endX = screenWidth >> 1;
						int endY = screenHeight - 35;
						int stepX = (endX - startX) / 6;
						int stepY = (endY - startY) / 6;
						int step = -animationTimer;
						int trailX = startX + step * stepX;
						int trailY = startY + step * stepY;
						Effects.drawTrail(g, trailX, trailY, trailX + stepX, trailY + stepY, step, step + 1);
					}
					break;

				case 16:
					if (animationTimer < 0)
					{
						// The enemy moves left by width / 15 per paint while 29 to 17 ticks
						// remain, right from 16 to 12, then left again. Its animation switches at
						// 19 and at 14.
						int step = -animationTimer;
						int moveX = screenWidth / 15;

						if (step >= 17)
						{
							enemySprite.offsetX -= moveX;

							if (step == 19)
							{
								enemySprite.setAnimation(1);
								enemySprite.update();
							}
						}
						else if (step >= 12)
						{
							enemySprite.offsetX += moveX;

							if (step == 14)
							{
								enemySprite.setAnimation(2);
								enemySprite.update();
							}
						}
						else
						{
							enemySprite.offsetX -= moveX;
						}

						enemySprite.drawAt(0, 0);
						enemySprite.update();
					}
					break;

				case 18:
					g.drawImage(titleTextImage, screenWidth >> 1, 35, 17);

					if (animationTimer < 0)
					{
						// The player and both effect sprites play at fixed points while the
						// demonstration runs.
						playerSprite.drawAt(screenWidth >> 1, screenHeight - 35);
						playerSprite.update();
						effectSprite.drawAt(screenWidth >> 1, 45);
						effectSprite.update();
						secondEffectSprite.drawAt((screenWidth >> 1) - 30, screenHeight - 110);
						secondEffectSprite.update();
					}
					break;

				default:
					break;
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			guideSprite.drawAt(screenWidth >> 1, screenHeight - 35);
		}
		else
		{
			// Reading pages show the scrollable text box and the bottom-left frame of images[1].
			Input.draw(g, 30, 124, images[5]);

			if (Input.visible)
			{
				if (Input.scrollLine != 0)
				{
					drawArrows(false, true, false, false);
				}

				if (!Input.atEnd)
				{
					drawArrows(true, false, false, false);
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			CodecUtil.drawFrame(images[1], 0, screenHeight - frameHeight(1), 5, 1, 1, 0);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		CodecUtil.drawFrame(images[1], screenWidth - images[1].image.getWidth() / 5, screenHeight - frameHeight(1), 5, 1, 2, 0);

		/* Mock game HUD; the part the current page explains blinks. */
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(33262);
		g.drawLine(leftWidth, 0, rightX, 0);
		g.fillRect(leftWidth, 6, screenRight, 3);
		g.setColor(0);
		g.fillRect(leftWidth, 2, screenRight, 4);
		g.setColor(16777215);

		// Pages 0 to 4 each blink one HUD part: page 3 the top bar, 1 the right bar, 0 the left
		// bar, 4 the frame with "2/5" and 2 the icon. Other pages draw these parts without
		// blinking.
		if (tutorialPage != 3 || blinkOn)
		{
			g.fillRect(leftWidth, 2, screenRight - 85, 4);
		}

		g.setColor(273746);
		g.drawLine(leftWidth, 1, rightX, 1);
		g.drawLine(leftWidth, 9, rightX, 9);
		g.setColor(0);

		int leftBarX = 0;
		g.fillRect(0, 31, 9, 118);
		int rightBarX = screenWidth - 8;
		g.fillRect(rightBarX - 1, 31, 9, 118);

		for (int idx = 0; idx < ColorTables.highlightColors.length; idx++)
		{
			g.setColor(ColorTables.highlightColors[idx]);

			if (tutorialPage != 1 || blinkOn)
			{
				g.fillRect(rightBarX, 39, 4, 110);
			}
			rightBarX += 4;
		}

		g.drawImage(images[4], rightX, 0, 20);

		for (int idx = 0; idx < ColorTables.gradientPairs[2].length; idx++)
		{
			g.setColor(ColorTables.gradientPairs[2][idx]);

			if (tutorialPage != 0 || blinkOn)
			{
				g.fillRect(leftBarX, 69, 4, 80);
			}
			leftBarX += 4;
		}

		g.drawImage(images[3], 0, 0, 20);
		g.drawImage(images[41], leftWidth, 9, 20);

		if (tutorialPage != 4 || blinkOn)
		{
			GameStage.drawHudFrame(g, leftWidth);
			TextRenderer.drawText(0, "2/5", images[3].image.getWidth() + 2 + 23, 15, 20);
		}

		g.drawImage(images[42], rightX - images[42].image.getWidth(), 9, 20);

		if (tutorialPage == 2)
		{
			if (blinkOn)
			{
				g.drawImage(images[20], rightX - 31, 10, 20);
			}
		}
		else
		{
			// Otherwise the icon follows tutorialIconIndex, using images 20 to 24.
			g.drawImage(images[20 + tutorialIconIndex], rightX - 31, 10, 20);
		}

		g.setColor(16777215);

		// Pages before 9 also show the numbered callouts that the HUD help page uses.
		if (tutorialPage < 9)
		{
			g.setColor(16777215);
			g.drawLine(screenRight - 85, 5, screenRight - 85, 18);
			TextRenderer.drawNumber(1, 4, screenRight - 85 - (TextRenderer.width(1, "4") >> 1), 20, 20);

			g.drawLine(screenWidth - 3, images[3].image.getHeight() >> 1, screenWidth - 3 - 32, images[3].image.getHeight() >> 1);
			TextRenderer.drawNumber(1, 2, screenWidth - 3 - 32 - 12, (images[3].image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 20);

			g.drawLine(3, images[3].image.getHeight() >> 1, 35, images[3].image.getHeight() >> 1);
			TextRenderer.drawNumber(1, 1, 40, (images[3].image.getHeight() >> 1) - (TextRenderer.height(1) >> 1), 20);

			g.drawLine(images[3].image.getWidth() + images[40].image.getWidth() - 4,
					images[40].image.getHeight() + 8,
					images[3].image.getWidth() + images[40].image.getWidth() + 11,
					images[40].image.getHeight() + 8);
			TextRenderer.drawNumber(1, 5, images[3].image.getWidth() + images[40].image.getWidth() + 11 + 5,
					images[40].image.getHeight() + 8 - (TextRenderer.height(1) >> 1), 20);

			g.drawLine(screenWidth - images[4].image.getWidth() - 27, 39, screenWidth - images[4].image.getWidth() - 27 - 32, 39);
			TextRenderer.drawNumber(1, 3, screenWidth - images[4].image.getWidth() - 27 - 32 - 12, 39 - (TextRenderer.height(1) >> 1), 20);
		}
	}

	private void paintResults(Graphics2 g)
	{
		int centerX = screenWidth >> 1;
		drawLevelBackground(g);
		g.drawImage(resultsHeaderImage, centerX, 2, 17);
		TextRenderer.drawText(2, strings[118], centerX, 25 - (TextRenderer.height(2) >> 1), 17);

		// Rows are drawn from scrollOffset, 49 pixels apart, while each still ends above scrollTop
		// + scrollHeight. rowY ends just below the last drawn row, where the rank-up banner goes.
		int row = scrollOffset;
		int rowY;
		int nextY;
		for (rowY = scrollTop; row < rowHeights.length && rowY + rowHeights[row] < scrollTop + scrollHeight; rowY = nextY)
		{
			int type = resultRowTypes[row++];
			nextY = rowY;
			int labelX = centerX - 112 + 10;
			int bonusX = centerX - 56 - 10 - 5;
			int valueX = centerX + 56 + 5;

			switch (type)
			{
				case 0:
					g.drawImage(resultRowImage, centerX, nextY, 17);
					TextRenderer.drawText(1, strings[90], labelX, nextY + 23 - TextRenderer.height(1) - 2, 20);
					TextRenderer.drawText(1, "+" + GameStage.dataBonus + " " + strings[100], bonusX,
							nextY + 23 + (TextRenderer.height(1) >> 1) - 2, 20);
					TextRenderer.drawText(1, GameStage.dataCount + "/" + GameStage.maxData, valueX, nextY + 23, 20);
					nextY += 49;
					break;

				case 1:
					g.drawImage(resultRowImage, centerX, nextY, 17);
					TextRenderer.drawText(1, strings[91], labelX, nextY + 23 - TextRenderer.height(1) - 2, 20);
					TextRenderer.drawText(1, "+" + GameStage.enemyBonus + " " + strings[100], bonusX,
							nextY + 23 + (TextRenderer.height(1) >> 1) - 2, 20);
					TextRenderer.drawText(1, GameStage.enemiesKilled + "/" + GameStage.totalEnemies, valueX, nextY + 23, 20);
					nextY += 49;
					break;

				case 2:
					g.drawImage(resultRowImage, centerX, nextY, 17);
					TextRenderer.drawText(1, strings[103], labelX, nextY + 23 - TextRenderer.height(1) - 2, 20);

					// This row zeroes its bonus when GameStage.timeBonusEarned is false and from
					// rank 14 on, and the secret row does the same with GameStage.paused. Both
					// write to GameStage fields while painting.
					if (!GameStage.timeBonusEarned)
					{
						GameStage.timeBonus = 0;
					}

					if (GameStage.timeBonusEarned)
					{
						if (GameStage.level >= 14)
						{
							GameStage.timeBonus = 0;
						}
						CodecUtil.drawFrame(checkboxImage, valueX, nextY + 23 - 2, 2, 1, 1, 0);
					}
					else
					{
						CodecUtil.drawFrame(checkboxImage, valueX, nextY + 23 - 2, 2, 1, 0, 0);
					}

					TextRenderer.drawText(1, "+" + GameStage.timeBonus + " " + strings[100], bonusX,
							nextY + 23 + (TextRenderer.height(1) >> 1) - 2, 20);
					nextY += 49;
					break;

				case 3:
					g.drawImage(resultRowImage, centerX, nextY, 17);
					TextRenderer.drawText(1, strings[92], labelX, nextY + 23 - TextRenderer.height(1) - 2, 20);

					if (!GameStage.paused)
					{
						GameStage.reserve = 0;
					}

					if (GameStage.paused)
					{
						if (GameStage.level >= 14)
						{
							GameStage.reserve = 0;
						}
						CodecUtil.drawFrame(checkboxImage, valueX, nextY + 23 - 2, 2, 1, 1, 0);
					}
					else
					{
						CodecUtil.drawFrame(checkboxImage, valueX, nextY + 23 - 2, 2, 1, 0, 0);
					}

					TextRenderer.drawText(1, "+" + GameStage.reserve + " " + strings[100], bonusX,
							nextY + 23 + (TextRenderer.height(1) >> 1) - 2, 20);
					nextY += 49;
					break;

				case 4:
				{
					g.drawImage(resultTotalImage, centerX, nextY, 17);
					TextRenderer.drawText(1, strings[93], labelX, nextY + 23 - TextRenderer.height(1) - 2 - 1, 20);

					// The total adds the enemy and data bonuses, plus the time bonus and, when
					// GameStage.paused is set, the reserve, both only below rank 14; 40 + 30 + 20
					// + 10 shows 100.
					short timeBonus = 0;
					if (GameStage.level < 14)
					{
						timeBonus = GameStage.timeBonus;
					}

					short secretBonus = 0;
					if (GameStage.paused && GameStage.level < 14)
					{
						secretBonus = GameStage.reserve;
					}

					int total = GameStage.enemyBonus + GameStage.dataBonus + timeBonus + secretBonus;
					TextRenderer.drawText(1, total + " " + strings[100], centerX + 15,
							nextY + 23 + (TextRenderer.height(1) >> 1) - 2, 20);
					nextY += 49;
					break;
				}

				default:
					break;
			}
		}

		if (showUpgradeHint)
		{
			g.drawImage(rankUpImage, centerX, rowY + 2, 17);
			TextRenderer.drawText(2, strings[88], centerX, rowY + 13 - (TextRenderer.height(2) >> 1) - 1, 17);
		}

		// The up arrow shows once the rows have scrolled, and the down arrow until maxScroll is
		// reached.
		if (scrollOffset != 0)
		{
			drawArrows(false, true, false, false);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		if (scrollOffset != maxScroll)
		{
			drawArrows(true, false, false, false);
		}
	}

	private void paintUpgrades(Graphics2 g)
	{
		int centerX = screenWidth >> 1;
		// textX is the left text column of the 220-pixel panel, and pips start 68 pixels left of
		// center.
		int textX = (screenWidth >> 1) - 110 + 12;
		int pipsX = centerX - 68;

		drawLevelBackground(g);
		g.drawImage(titleFrameImage, centerX, 2, 17);
		TextRenderer.drawText(2, strings[87], centerX, 17 - (TextRenderer.height(2) >> 1) - 1, 17);
		g.drawImage(rankPanelImage, centerX, 34, 17);
		TextRenderer.drawText(1, strings[94] + " " + GameStage.level, textX, 50 + (TextRenderer.height(1) >> 1), 36);
		TextRenderer.drawText(2, "+ " + GameStage.upgradePoints, centerX + 55 - TextRenderer.width(2, "+"),
				50 + (TextRenderer.height(2) >> 1), 36);

		int rowY = listTop;
		// Rows are drawn from scrollPosition while each fits above listBottom + listTop. hoverRow
		// stops at 6, so spare room repeats the last ability, and it ends after the last drawn row
		// for the down key's scroll test.
		hoverRow = scrollPosition;

		while (rowY + abilityRowSelectedImage.image.getHeight() < listBottom + listTop)
		{
			if (hoverRow == selectedRow)
			{
				g.drawImage(abilityRowSelectedImage, centerX - 1, rowY, 17);
			}
			else
			{
				g.drawImage(abilityRowImage, centerX - 1, rowY, 17);
			}

			if (insufficientFlag && hoverRow == selectedRow)
			{
				TextRenderer.drawText(0, strings[94] + " " + requiredStars + " " + strings[95],
						centerX - 1 - (abilityRowSelectedImage.image.getWidth() >> 2),
						rowY + abilityRowSelectedImage.image.getHeight() + 1 - (TextRenderer.height(0) >> 1), 36);
			}
			else
			{
				/* Pips: owned levels, pending upgrades, the next available one, then locked ones. */
				byte owned = GameStage.abilityLevels[hoverRow];
				byte pending = upgradeLevels[hoverRow];
				int pipX = 0;
				int lastPip = -1;

				// Draws owned + 1 pips for levels 0 to owned (none when owned is -1), then one for
				// each pending level above that; lastPip tracks the index of the last pip drawn.
				for (int pip = 0; pip <= owned; pip++)
				{
					CodecUtil.drawFrame(abilityPipImage, pipsX + pipX, rowY + (abilityPipImage.image.getHeight() >> 1) + 6, 4, 1, 0, 0);
					pipX += (abilityPipImage.image.getWidth() >> 2) + 3;
					lastPip = pip;
				}

				for (int pip = owned; pip < pending; pip++)
				{
					CodecUtil.drawFrame(abilityPipImage, pipsX + pipX, rowY + (abilityPipImage.image.getHeight() >> 1) + 6, 4, 1, 3, 0);
					pipX += (abilityPipImage.image.getWidth() >> 2) + 3;
					lastPip++;
				}

				// Below pending level 3, one more pip shows the next level when the rank allows
				// it, flashing on the selected row for 5 of every 12 frames. Frame 2 pips then
				// fill the row to four. Owned 0 with pending 1 gives one owned, one pending, one
				// next and one more pip.
				if (lastPip < 3)
				{
					int nextLevel;
					if ((nextLevel = upgradeLevels[hoverRow] + 1) > 3)
					{
						nextLevel = 3;
					}

					byte nextRank = GameStage.rankRequirements[nextLevel];

					if (GameStage.level >= nextRank)
					{
						if (frameCounter % 12L != 0L && frameCounter % 12L != 1L && frameCounter % 12L != 2L
								&& frameCounter % 12L != 3L && frameCounter % 12L != 4L || hoverRow != selectedRow)
						{
							if (GameStage.level < GameStage.rankRequirements[pending + 1])
							{
								CodecUtil.drawFrame(abilityPipImage, pipsX + pipX, rowY + (abilityPipImage.image.getHeight() >> 1) + 6, 4, 1, 2, 0);
							}
							else
							{
								CodecUtil.drawFrame(abilityPipImage, pipsX + pipX, rowY + (abilityPipImage.image.getHeight() >> 1) + 6, 4, 1, 1, 0);
							}
						}
						else
						{
							CodecUtil.drawFrame(abilityPipImage, pipsX + pipX, rowY + (abilityPipImage.image.getHeight() >> 1) + 6, 4, 1, 3, 0);
						}

						pipX += (abilityPipImage.image.getWidth() >> 2) + 3;

						if (lastPip != 3)
						{
							lastPip++;
						}
					}
					else if (GameStage.level >= GameStage.rankRequirements[pending + 1])
					{
						CodecUtil.drawFrame(abilityPipImage, pipsX + pipX, rowY + (abilityPipImage.image.getHeight() >> 1) + 6, 4, 1, 1, 0);
						pipX += (abilityPipImage.image.getWidth() >> 2) + 3;

						if (lastPip != 3)
						{
							lastPip++;
						}
					}
				}

				if (lastPip < 3)
				{
					for (int pip = lastPip; pip < 3; pip++)
					{
						CodecUtil.drawFrame(abilityPipImage, pipsX + pipX, rowY + (abilityPipImage.image.getHeight() >> 1) + 6, 4, 1, 2, 0);
						pipX += (abilityPipImage.image.getWidth() >> 2) + 3;
					}
				}
			}

			// The selected row uses icon images from 20 up and the others from 6 up, offset by the
			// ability index.
			if (hoverRow == selectedRow)
			{
				g.drawImage(images[20 + hoverRow], centerX - (abilityRowSelectedImage.image.getWidth() >> 1) + 3, rowY + 3, 20);
			}
			else
			{
				g.drawImage(images[6 + hoverRow], centerX - (abilityRowSelectedImage.image.getWidth() >> 1) + 3, rowY + 3, 20);
			}

			rowY += abilityRowSelectedImage.image.getHeight() + 2;

			if (++hoverRow >= 6)
			{
				hoverRow = 6;
			}
		}

		// The info panel below the last row shows the selected ability's name and its description
		// hint.
		g.drawImage(abilityInfoImage, centerX, rowY, 17);
		TextRenderer.drawText(1, abilityNames[selectedRow], textX, rowY + 7, 20);
		Input.drawAt(textX, rowY + 28);

		// Arrows show that the selection can still move up or down.
		if (selectedRow != 0)
		{
			drawArrows(false, true, false, false);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		if (selectedRow != 6)
		{
			drawArrows(true, false, false, false);
		}
	}

	private static void paintLevelSelect(Graphics2 g)
	{
		int centerX = screenWidth >> 1;
		g.drawImage(titleFrameImage, centerX, 15, 17);
		TextRenderer.drawText(2, strings[99], centerX, 30 - (TextRenderer.height(2) >> 1) - 1, 17);

		int lastLevel = 0;
		int rowY = gridTop;
		int tileX = 33;
		// Unlocked tiles run from 0 to unlockLevel, capped at 10, and wrap as in
		// buildLevelSelectMenu. The selected tile uses frame 2 and the others frame 1, each
		// numbered from 1.
		byte maxLevel = unlockLevel > 10 ? (byte) 10 : unlockLevel;

		for (int level = 0; level <= maxLevel; level++)
		{
			if (tileX + tileImage.image.getWidth() / 3 > panelRight + 33)
			{
				tileX = 33;
				rowY += tileImage.image.getHeight() + rowGap;
			}

			if (level == selectedLevel)
			{
				CodecUtil.drawFrame(tileImage, tileX, rowY, 3, 1, 2, 0);
			}
			else
			{
				CodecUtil.drawFrame(tileImage, tileX, rowY, 3, 1, 1, 0);
			}

			int digits = Integer.toString(level + 1).length();
			CodecUtil.drawNumber(numberFontImage, level + 1, digits, tileX + tileImage.image.getWidth() / 3 - 9,
					rowY + (numberFontImage.image.getHeight() >> 1) + 3, 0, false);

			tileX += 15 + tileImage.image.getWidth() / 3;
			// The locked loop starts at lastLevel and draws 10 - lastLevel tiles, so the grid
			// totals 11. With level 3 as the last unlocked tile, seven locked tiles follow; with
			// level 10 there are none.
			lastLevel = level;
		}

		/* Locked levels. */
		for (int level = lastLevel; level < 10; level++)
		{
			if (tileX + tileImage.image.getWidth() / 3 > panelRight + 33)
			{
				tileX = 33;
				rowY += tileImage.image.getHeight() + rowGap;
			}

			CodecUtil.drawFrame(tileImage, tileX, rowY, 3, 1, 0, 0);
			tileX += 15 + tileImage.image.getWidth() / 3;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(resultRowImage, centerX, screenHeight - 25, 33);
		TextRenderer.drawText(1, strings[92], centerX - 112 + 10, screenHeight - 25 - 23 - 2, 36);

		// The bottom row shows whether the selected level's secret was found.
		if (GameStage.levelSecrets[selectedLevel])
		{
			CodecUtil.drawFrame(checkboxImage, centerX + 56 + 5, screenHeight - 25 - 23 - 2, 2, 1, 1, 0);
			return;
		}

		CodecUtil.drawFrame(checkboxImage, centerX + 56 + 5, screenHeight - 25 - 23 - 2, 2, 1, 0, 0);
	}

	protected final void paintGame(Graphics2 g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// The hint (string 14) shows except in state 3, and in state 5 only when the result is 4.
		boolean showHint = true;

		// State 3 draws the level background and lastMessage, the loading hint from Input on steps
		// 20 and 21, and a 23-segment bar filled to RoadRaceScene.stage2.
		if (state == 3)
		{
			showHint = false;
			drawLevelBackground(g);
			TextRenderer.drawText(2, lastMessage, screenWidth >> 1, screenHeight >> 3, 17);

			if (!Input.isEmpty() && (step == 20 || step == 21))
			{
				Input.draw(g, screenWidth / 6, screenHeight / 3, images[5]);
			}

			int barWidth = 80 * screenWidth / 100;
			drawProgressBar(screenWidth >> 1, screenHeight - 6, barWidth, 4, RoadRaceScene.stage2, 23, ColorTables.thresholds);
		}
		else if (state == 5)
		{
			// State 5 draws the loading screen and an 8-segment bar filled to step - 30.
			drawLevelBackground(g);
			GameStage.drawLoadingScreen(g);

			int barWidth = 80 * screenWidth / 100;
			drawProgressBar(screenWidth >> 1, screenHeight - 6, barWidth, 4, step - 30, 8, ColorTables.thresholds);

			if (GameStage.result != 4)
			{
				showHint = false;
			}
		}

		if (showHint)
		{
			TextRenderer.drawText(4, strings[14], screenWidth >> 4, (screenHeight << 1) / 3, 20);
		}
	}

	protected final void prepareGame()
	{
		int abilityCount = 0;

		// Counts owned abilities among all but the last two. Hints 0 and 4 need more than one
		// owned ability, and hint 7 needs setting 3 to be non-zero.
		for (int idx = 0; idx < GameStage.abilityLevels.length - 2; idx++)
		{
			abilityCount += GameStage.abilityLevels[idx] >= 0 ? 1 : 0;
		}

		if (abilityCount > 1)
		{
			hintIndexes[0] = 0;
		}
		else
		{
			hintIndexes[0] = -1;
		}

		if (abilityCount > 1)
		{
			hintIndexes[4] = 4;
		}
		else
		{
			hintIndexes[4] = -1;
		}

		if (getSetting(3) != 0)
		{
			hintIndexes[7] = 7;
		}
		else
		{
			hintIndexes[7] = -1;
		}

		int pick;
		int hint;
		// Draws random entries until one is not -1. Only entries 0, 4 and 7 are ever set to -1
		// here, so the loop ends.
		do
		{
			pick = CodecUtil.randomRange(0, hintIndexes.length - 1);
		}
		while ((hint = hintIndexes[pick]) == -1);

		Input.setHint(hintTexts[hint], (screenWidth << 1) / 3, 1, (screenHeight << 1) / 3, 20);
	}

	protected final GameStage createStage()
	{
		// The new scene is also stored in GameStage.raceScene.
		return GameStage.raceScene = new RoadRaceScene();
	}

	protected final void afterGameEnd()
	{
		// Results 1 and 3 count as clearing the level; any other result leaves progress unchanged.
		if (GameStage.result == 1 || GameStage.result == 3)
		{
			// Only the frontier level advances unlockLevel. Past 10 it is pinned at 11, all levels
			// are unlocked and the game menu drops its continue entry.
			if (inLevel)
			{
				unlockLevel++;
			}

			if (unlockLevel > 10)
			{
				unlockLevel = 11;
				allLevelsUnlocked = true;
				createGameMenu();
			}

			// The first clear switches the main menu to the play button and drops the return to
			// the difficulty menu.
			if (unlockLevel == 1)
			{
				startedFromDifficulty = false;
				mainMenu = buildMainMenu();
			}

			RoadRaceScene.finishLevel(GameStage.stage);
			// Experience is replaced by the race's total, and the lifetime totals grow.
			GameStage.experience = GameStage.exp;
			GameStage.totalCollected += GameStage.dataCount;
			GameStage.totalDestroyed += GameStage.enemiesKilled;

			// Below rank 14 the time bonus also counts as experience, halved and rounded by
			// RoadRaceScene.roundToTen for a replayed level. A rank gain shows the banner and adds
			// to ranksGained; reaching rank 14 grants one extra point.
			if (GameStage.level < 14)
			{
				if (!inLevel)
				{
					GameStage.timeBonus = (short) RoadRaceScene.roundToTen(GameStage.timeBonus /= 2);
				}

				GameStage.experience += GameStage.timeBonus;

				if (GameStage.level < RoadRaceScene.rankForExperience(GameStage.experience))
				{
					showUpgradeHint = true;
					GameStage.ranksGained += RoadRaceScene.rankForExperience(GameStage.experience) - GameStage.level;

					if ((GameStage.level = RoadRaceScene.rankForExperience(GameStage.experience)) == 14)
					{
						GameStage.upgradePoints++;
					}
				}
			}

			// Each gained rank adds two upgrade points, so a ranksGained of 2 adds 4. The record
			// is saved right after.
			GameStage.upgradePoints += GameStage.ranksGained << 1;
			saveRecord(0);
		}
	}

	protected final void onReturnToMenu()
	{
		// Result 1 leads to the results, or in the demo to a buy page after the second level.
		// Result 3 leads to the final-stage results, with the ending text first on stage 11.
		// Result 2 offers a retry, and result 4 returns to the main menu.
		if (GameStage.result == 1)
		{
			finalStage = false;

			if (demoMode && unlockLevel >= 2)
			{
				setActiveWidget(createBuyMenu(63, menuReturnButton));
				return;
			}

			buildResultsMenu();
			setActiveWidget(resultsMenu);
			return;
		}

		if (GameStage.result == 3)
		{
			finalStage = true;

			if (GameStage.stage == 11)
			{
				if (endingMenu == null)
				{
					endingMenu = createTextMenu();
					endingMenu = new Menu(11, (screenHeight << 1) / 5, 30);
					endingMenu.flags |= 0x80;
					endingMenu.flags |= 0x200;
					endingMenu.align = 17;
					endingMenu.posX = screenWidth >> 1;
					endingOkButton = createTextItem(28, strings);
				}
				else
				{
					endingMenu.items.removeAllElements();
				}

				// The ending text is levelTexts[19], and confirming it in dispatchKey opens the
				// results.
				endingMenu.lineMode = 1;
				endingMenu.addText(levelTexts[19]);
				endingMenu.actionItem = endingOkButton;
				setActiveWidget(endingMenu);
				return;
			}

			buildResultsMenu();
			setActiveWidget(resultsMenu);
			return;
		}

		if (GameStage.result == 2)
		{
			// A new retry item is made each time, and confirming it reopens the stage intro.
			retryButton = createTextItem(8, strings);
			setActiveWidget(createConfirmMenu(retryButton, mainMenu, strings[96]));
			return;
		}

		if (GameStage.result == 4)
		{
			setActiveWidget(mainMenu);
		}
	}

	protected final void onLoadingFinished()
	{
		splashImage = null;
	}

	protected final boolean advanceLoading(boolean firstCall)
	{
		// Time since the current splash image appeared, measured before the base class advances.
		int elapsed = (int) PlatformUtil.now() - splashStart;
		super.advanceLoading(firstCall);

		// Phase 0 waits for base step 3 and then shows the first splash. Phase 2 switches to the
		// second splash after 2.5 seconds, and phase 3 reports done after another 2.5 seconds.
		// Phases 2 and 3 return false while waiting.
		switch (splashStep)
		{
			case 0:
				if (step == 3)
				{
					splashStep = 2;
					splashImage = null;
					splashImage = PlatformUtil.loadImage("/br0");
					loadLocalizedBundle();
					splashStart = (int) PlatformUtil.now();
				}
				return true;

			case 2:
				if (elapsed > 2500)
				{
					splashImage = null;
					splashImage = PlatformUtil.loadImage("/splash");
					splashStep = 3;
					splashStart = (int) PlatformUtil.now();
				}
				return false;

			case 3:
				if (elapsed > 2500)
				{
					return true;
				}
				return false;

			default:
				return false;
		}
	}

	protected final void paintLoading(Graphics2 g)
	{
		if (splashImage == null)
		{
			return;
		}

		switch (splashStep)
		{
			// Phase 2 draws the first splash on white. Phase 3 draws the second on black, with the
			// title and a 16-segment bar for the base loading step.
			case 2:
				if (splashImage != null)
				{
					g.setColor(16777215);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
				}
				return;

			case 3:
			{
				if (splashImage != null)
				{
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);

					if (titleImage != null)
					{
						g.drawImage(titleImage, screenWidth >> 1, 10, 17);
					}
				}

				int barWidth = 80 * screenWidth / 100;
				drawProgressBar(screenWidth >> 1, screenHeight - 6, barWidth, 4, step, 16, ColorTables.thresholds);
				break;
			}

			default:
				break;
		}
	}

	private static void drawProgressBar(int centerX, int posY, int width, int height, int filled, int segments, int[] colors)
	{
		// Segments are width / segments wide and the bar is trimmed to whole segments: width 192
		// with 23 segments gives 8-pixel segments and a 184-pixel bar starting 92 left of center.
		// A one-pixel black border surrounds it, and filled segments take colors[0] onward, so
		// filled must not exceed the colors length.
		int segmentWidth;
		int barWidth = (segmentWidth = width / segments) * segments;
		int x = centerX - (barWidth >> 1);

		Graphics2 g;
		(g = PlatformUtil.getRoot()).setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(x - 1, posY - 1, barWidth + 2, 6);

		for (int idx = 0; idx < filled; idx++)
		{
			g.setColor(colors[idx]);
			g.fillRect(x, posY, segmentWidth, 4);
			x += segmentWidth;
		}
	}

	public static final Image2 loadTextImage(int id)
	{
		// Background map images are loaded from "/tx" plus the id.
		return PlatformUtil.loadImage("/tx" + id);
	}

	public static final Image2 loadIconImage(int id)
	{
		// Icon images are loaded from "/i" plus the id.
		return PlatformUtil.loadImage("/i" + id);
	}
}

/*
 * Runs the game's modal screens as static blocking loops: menus, settings, shop and trade dialogs,
 * forging, status pages, message boxes, cutscenes and scrolling text. Most loops repeat one frame
 * order: pollKeys, key tests, releaseKeys, drawing into graphics, then flushAndPause, and they
 * return only when their loop ends. Shared state lives in static fields: gameCanvas and graphics
 * from GameView.instance, intSettings from initSettings, menuIds and menuOrder from init, and the
 * traces that dumpTrace writes. initSettings must run before any setting is touched, and init
 * before runMainMenu or runSceneMenu. runMainMenu, runSceneMenu and runListMenu dispatch to the
 * other screens.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import me.gall.verdandi.APIBridge;
import me.gall.verdandi.APINotAvailableException;

public class GameMenus {
	/**
	 * Current value of each option, indexed by the OPTION_* constants; each value is a position in
	 * that option's value list in settingsTable. It is null until initSettings runs, so
	 * getIntSetting, setIntSetting and flash throw NullPointerException before then.
	 */
	public static int[] intSettings;

	// Entries of the main menu, as indices into mainMenuLabels
	public static byte[] menuIds;

	// Entries of the in-game menu, as indices into sceneMenuLabels
	public static byte[] menuOrder;
	/**
	 * Plain numbers used as forge cursor slots in forgeItem (0 to 4), as tab categories in
	 * getCategoryItems, and as ordinary operands elsewhere, such as MODE_FIVE and MODE_TWO in
	 * adjustValue's layout and MODE_SIX and MODE_SEVEN in drawColoredLines' colour parsing.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int MODE_FOUR = 4;
	public static final int MODE_FIVE = 5;
	public static final int MODE_SIX = 6;
	public static final int MODE_SEVEN = 7;
	public static final int MODE_EIGHT = 8;
	public static final int MODE_NINE = 9;
	public static final int MODE_TEN = 10;
	public static final int MODE_ELEVEN = 11;
	public static final int MODE_TWELVE = 12;
	/**
	 * Values for shake's type argument: only SPEED_NORMAL, SPEED_FAST and SPEED_FASTER start a
	 * shake, while SPEED_SLOW and the three highest values return at once.
	 */
	public static final byte SPEED_SLOW = 0;
	public static final byte SPEED_NORMAL = 1;
	public static final byte SPEED_FAST = 2;
	public static final byte SPEED_FASTER = 3;
	public static final byte SPEED_FASTEST = 4;
	public static final byte SPEED_MAX = 5;
	public static final byte SPEED_UNLIMITED = 6;
	/**
	 * RESULT_NONE equals the -1 that pickers here return on cancel, such as selectFromListWith and
	 * browseSaveSlots; the others count from 0 like the indices those pickers return, and
	 * RESULT_SECOND_ALT shares the value 1 with RESULT_SECOND.
	 */
	public static final int RESULT_NONE = -1;
	public static final int RESULT_FIRST = 0;
	public static final int RESULT_SECOND = 1;
	public static final int RESULT_THIRD = 2;
	public static final int RESULT_FOURTH = 3;
	public static final int RESULT_SECOND_ALT = 1;

	/**
	 * Keys into intSettings and row indices of settingsTable; setIntSetting acts on OPTION_VOLUME
	 * and flash reads OPTION_FLASH, while the other keys are only stored.
	 */
	public static final byte OPTION_VOLUME = 0;
	public static final byte OPTION_VIBRATE = 1;
	public static final byte OPTION_FLASH = 2;
	public static final byte OPTION_TRANSLUCENT = 3;
	public static final byte OPTION_DIALOG_STYLE = 4;
	/**
	 * Value positions for the two-value rows of settingsTable, where position 0 is the first
	 * listed value and 1 the second.
	 */
	public static final int CHOICE_OFF = 0;
	public static final int CHOICE_ON = 1;
	public static final byte KIND_NONE = 0;
	public static final byte KIND_ONE = 1;
	public static final byte KIND_TWO = 2;
	public static final byte KIND_THREE = 3;
	public static final byte KIND_FOUR = 4;
	public static final byte KIND_FIVE = 5;
	public static final byte KIND_SIX = 6;
	public static final byte KIND_SEVEN = 7;
	public static final byte KIND_EIGHT = 8;
	public static final byte KIND_NINE = 9;
	public static final byte KIND_TEN = 10;
	public static final byte KIND_ELEVEN = 11;
	public static final int MENU_SAVE = 4;
	public static final int MENU_LOAD = 5;
	public static final int MENU_SETTINGS = 6;
	public static final int MENU_EXIT = 7;
	public static final int MENU_ACHIEVEMENTS = 8;
	public static final int MENU_BUY = 9;
	public static final int MENU_POINTS = 10;
  /**
   * Eleven labels joined by '|', the separator that MathUtil.splitLines is given throughout this
   * class.
   */
  public static final String settingsOptionsText = "\u4fee\u6539\u53d8\u91cf|\u6dfb\u52a0\u7269\u54c1|\u6dfb\u52a0\u88c5\u5907|\u6dfb\u52a0\u6280\u80fd|\u4fee\u6539\u7b49\u7ea7|\u4fee\u6539\u7ecf\u9a8c|\u4fee\u6539\u91d1\u94b1|\u5ffd\u7565\u660e\u602a|\u5207\u6362\u5173\u5361|\u8ddf\u8e2a\u8f93\u51fa|\u6311\u6218\u654c\u961f";
	/**
	 * Canvas used for input polling, text drawing, clipping and flushing; assigned from
	 * GameView.instance in the static block and again in init.
	 */
	private static GameView gameCanvas;
	/**
	 * Drawing target taken from gameCanvas.getGraphics and passed to each Painter call; init
	 * refreshes it together with gameCanvas so the two stay paired.
	 */
	public static com.a.a.e.o graphics;
	/**
	 * One row per option in OPTION_* order: label, '|'-separated value list, description.
	 * runSettingsMenu splits column 1 into the choices and wraps column 2. Row 0 lists eleven
	 * values, so volume runs 0 to 10, which setIntSetting turns into 0 to 100.
	 */
	private static final String[][] settingsTable = {{"\u97f3\u91cf\u5927\u5c0f", "0|1|2|3|4|5|6|7|8|9|10", "\u8bbe\u7f6e\u6e38\u620f\u97f3\u91cf\u5927\u5c0f"}, {"\u624b\u673a\u632f\u52a8", "X|V", "\u662f\u5426\u5141\u8bb8\u4f7f\u7528\u624b\u673a\u632f\u52a8\u6548\u679c,\u90e8\u5206\u624b\u673a\u4e0d\u652f\u6301"}, {"\u6218\u6597\u95ea\u5c4f", "X|V", "\u662f\u5426\u5141\u8bb8\u6e38\u620f\u4e2d\u4f7f\u7528\u5c4f\u5e55\u95ea\u70c1\u6548\u679c"}, {"\u534a\u900f\u660e\u8272", "X|V", "\u662f\u5426\u5141\u8bb8\u4f7f\u7528\u534a\u900f\u660e\u8272,\u5982\u679c\u6e38\u620f\u65e0\u6cd5\u6b63\u5e38\u8fdb\u884c,\u8bf7\u5173\u95ed\u6b64\u9879,\u90e8\u5206\u624b\u673a\u4e0d\u652f\u6301"}, {"\u5bf9\u8bdd\u663e\u793a", "\u666e\u901a|\u6eda\u52a8", "\u5bf9\u8bdd\u663e\u793a\u7684\u65b9\u5f0f,\u666e\u901a\u65b9\u5f0f\u901f\u5ea6\u8f83\u5feb"}};
	/**
	 * False until initSettings stores the result of the display's vibrate(0) call; runSettingsMenu
	 * offers row 1 only when this and GameView.effectsEnabled are both true.
	 */
	public static boolean hasVibrator;
	/**
	 * Indexed by the entries of menuIds; initMainMenu uses entries 0 to 5 of these twelve labels.
	 */
	public static final String[] mainMenuLabels;
	/**
	 * Indexed by the entries of menuOrder, and each index is also the action number that
	 * handleMenuAction switches on.
	 */
	public static final String[] sceneMenuLabels;
	/**
	 * One Vector of recorded values per game variable, created by the first traceVar call with
	 * GameData.getVarCount() entries and written out by dumpTrace.
	 */
	private static Vector[] varTrace;
	/**
	 * Append-only logs filled by recordScene and traceDialog; both are created in the static
	 * block, so appends never meet null.
	 */
	private static Vector sceneTrace;
	private static Vector dialogTrace;

	/**
	 * Runs when the class is first used, so GameView.instance must already be set, because
	 * getGraphics is called on it here.
	 */
	static
	{
		gameCanvas = GameView.instance;
		graphics = gameCanvas.getGraphics();
		hasVibrator = false;
		mainMenuLabels = new String[] { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f", "\uff31\uff31\u6e38\u620f\u4e2d\u5fc3", "\uff38\uff16\u4ff1\u4e50\u90e8", "\u66f4\u591a\u6e38\u620f", "\u7cbe\u5f69\u6e38\u620f", "\uff31\uff31\u793e\u533a", "\u79ef\u5206\u699c\u5355" };
		sceneMenuLabels = new String[] { "\u591a\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e09\u7ea7", "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8bb0\u5f55", "\u8bfb\u53d6\u8bb0\u5f55", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f", "\u6210\u5c31\u67e5\u770b", "\u8d2d\u4e70\u7269\u54c1", "\u5fa1\u5251\u98de\u884c", "\u91cd\u7f6e\u7ecf\u8109", "\uff31\uff31\u79ef\u5206\u4e0a\u4f20", "\u8d2d\u4e70\u91d1\u94b1" };
		sceneTrace = new Vector();
		dialogTrace = new Vector();
	}

	/**
	 * Formats the number in decimal and maps each character through encodeText: -25 becomes '-',
	 * '2', '5', giving glyphs 13, 3 and 6.
	 */
	public static byte[] encodeInt(int value)
	{
		return encodeText(String.valueOf(value));
	}
  /**
   * Waits a fixed 50 ms instead of calling GameData.nextFrame.
   */
  public static void drawAndPause(int progress) {
    Painter.drawProgress(graphics, progress);
    GameMenus.gameCanvas.flush();
    GameData.sleep(50L);
  }
	/**
	 * No range check: a key outside 0 to 4 throws ArrayIndexOutOfBoundsException.
	 */
	public static int getIntSetting(int key)
	{
		return intSettings[key];
	}
	/**
	 * Settings editor that applies each change at once through setIntSetting, so a volume step is
	 * heard while browsing. Confirm saves with GameData.save(2); cancel writes back the values
	 * taken before the loop. mode is 1 when opened from the in-game menu through handleMenuAction
	 * and 0 from the main menu, and only mode 1 can add the second notice after saving.
	 */
	public static void runSettingsMenu(int mode) {
		int[] settings;
		if (GameView.effectsEnabled) {
			if (GameMenus.hasVibrator) {
				// Maps each shown row to its settingsTable and intSettings index; which rows
				// appear depends on GameView.effectsEnabled and hasVibrator.
				settings = new int[] { 0, 1, 2, 3 };
			} else {
				// Without a vibrator, row 1 is left out and the shown rows map to keys 0, 2 and 3.
				settings = new int[] { 0, 2, 3 };
			}
		} else {
			// With effects disabled, row 3 is left out whatever hasVibrator holds.
			settings = new int[] { 0, 1, 2 };
		}
		int length = settings.length;
		String[] keys = new String[length];
		String[][] values = new String[length][];
		String[][] descriptions = new String[length][];
		int[] current = new int[length];
		for (int i = 0; i < length; i++) {
			int index = settings[i];
			keys[i] = GameMenus.settingsTable[index][0];
			values[i] = MathUtil.splitLines(GameMenus.settingsTable[index][1], '|', 0, true);
			descriptions[i] = MathUtil.splitLines(GameMenus.settingsTable[index][2], '|', 130, true);
			// Row i on screen edits key settings[i]; current is indexed by row, not by key.
			current[i] = intSettings[index];
		}
		// Snapshot taken before any edit; cancel passes it to applyChanges to undo the live
		// changes.
		int[] original = MathUtil.copyOf(current);
		// position[0] is the first visible row and position[1] the selected row, the layout
		// moveCursorList expects.
		int[] position = { 0, 0 };
		int animTimer = 0;
		boolean running = true;
		GameMenus.gameCanvas.resetKeys();
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// Mask 64 steps the value back with wrap-around: adding length - 1 before the modulo
			// keeps the result non-negative, so volume 0 with eleven values becomes (0 + 10) % 11
			// = 10.
			if (GameMenus.gameCanvas.isKeyRepeated(64)) {
				current[position[1]] = (current[position[1]] + values[position[1]].length - 1);
				current[position[1]] %= values[position[1]].length;
				setIntSetting(settings[position[1]], current[position[1]]);
			} else if (GameMenus.gameCanvas.isKeyRepeated(260)) {
				current[position[1]]++;
				current[position[1]] %= values[position[1]].length;
				setIntSetting(settings[position[1]], current[position[1]]);
			} else if (moveCursorRange(position, 4, length)) {
				animTimer = 0;
			} else if (GameMenus.gameCanvas.isKeyPressed(4096)) {
				GameData.save(2);
				boolean changed = applyChanges(settings, current);
				showInfo("\u8bbe\u7f6e\u6210\u529f!");
				if ((mode == 1) && (changed)) {
					showInfo("\u90e8\u5206\u8bbe\u7f6e\u9700\u91cd\u65b0\u6e38\u620f\u751f\u6548!");
				}
				running = false;
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				showInfo("\u53d6\u6d88\u8bbe\u7f6e!");
				applyChanges(settings, original);
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawBackground(graphics);
			// animTimer counts frames since the last row change and drives the description
			// animation.
			Painter.drawSettings(graphics, position[0], position[1], current, keys, values, descriptions, ++animTimer);
			flushAndPause();
		}
	}

	/**
	 * Runs one in-game menu action; action is a sceneMenuLabels index taken from menuOrder.
	 * Returns true only for action 2, for action 4 after a load and for action 6 after the player
	 * agrees, and runSceneMenu closes on true. Action 11 and values with no case do nothing.
	 */
	private static boolean handleMenuAction(int action) {
		boolean result = false;
		switch (action) {
		case 0:
			System.out.println("World.EXP_MANY " + GameData.expMultiplier);
			// A multiplier of 3 or more blocks the purchase with a toast; at 2 or below purchase 2
			// runs.
			if (GameData.expMultiplier > 2) {
				showToast("\u5f53\u524d\u7ecf\u9a8c\u4e3a\u4e09\u500d|\u4e0d\u80fd\u518d\u8d2d\u4e70", 10);
			} else {
				GameData.purchase(2);
			}
			
			break;
		case 1: {
			// The level-up purchase needs at least one mate below level 99; when all are at 99 or
			// above only a toast appears.
			Hero[] heroes = GameData.party.getMates();
			boolean canUpgrade = false;
			int i = 0;
			for (; i < heroes.length; i++) {
				if (heroes[i].unitLevel < 99) {
					canUpgrade = true;
					break;
				}
			}
			if (!canUpgrade) {
				showToast("\u89d2\u8272\u5747\u5347\u7ea7\u5c01\u9876|\u4e0d\u5fc5\u8d2d\u4e70", 10);
			} else {
				boolean needsLevelCapUnlock = false;
				for (i = 0; i < heroes.length; i++) {
					// When any hero is within three levels of maxLevelCap, the player must agree and
					// purchase 12 (the level cap) must succeed first; refusing or failing leaves without the
					// level-up.
					if (heroes[i].unitLevel >= GameData.maxLevelCap - 3) {
						needsLevelCapUnlock = true;
						break;
					}
				}
				if (needsLevelCapUnlock) {
					if (!confirmYesNo("\u8fde\u5347\u4e09\u7ea7\u5c06\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650\uff0c\u662f\u5426\u5f00\u542f\u7b49\u7ea7\u4e0a\u9650\uff1f")) {
						showInfo("\u672a\u83b7\u5f97\u8fde\u5347\u4e09\u7ea7\u529f\u80fd");
						// break leaves the switch, so result stays false and the in-game menu
						// stays open.
						break;
					}
					if (!GameData.purchase(12)) {
						showInfo("\u672a\u5f00\u542f\u7b49\u7ea7\u4e0a\u9650\u5c06\u4e0d\u80fd\u83b7\u5f97\u8fde\u5347\u4e09\u7ea7\u529f\u80fd");
						break;
					}
				}
				// Reached once the cap step has passed or was not needed; the save reminder
				// follows it.
				GameData.purchase(5);
				showInfo("\u8bf7\u6ce8\u610f\u5373\u65f6\u5b58\u6863");
			}
			break;
		}
		case 2:
			result = true;
			break;
		case 3:
			GameData.save(1);
			break;
		case 4:
			// The scene menu closes only when a slot was chosen and loaded; a cancelled choice
			// leaves it open.
			if (GameData.chooseLoadSlot()) {
				GameData.loadGame();
				result = true;
			}
			break;
		case 5:
			// Mode 1 marks the in-game caller, which can add the extra notice after saving.
			runSettingsMenu(1);
			break;
		case 6:
			// changeScene(-1, -1, -1, -1) runs only after the player agrees, and the true result
			// closes the scene menu.
			if (confirmYesNo("\u662f\u5426\u786e\u5b9a\u9000\u56de\u4e3b\u83dc\u5355?")) {
				GameData.changeScene(-1, -1, -1, -1);
				result = true;
			}
			break;
		case 7:
			showAchievements();
			break;
		case 8:
			// Opens shop row 5 with the current scene drawn behind the grid.
			runShop(5, GameData.currentScene);
			break;
		case 9:
			// While GameData.flying is set only a hint shows and purchase 3 is skipped.
			if (GameData.flying) {
				showInfo("\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0a\u89d2\u5207\u6362\u98de\u884c\u72b6\u6001");
			} else {
				GameData.purchase(3);
			}
			
			break;
		case 10:
			GameData.purchase(8);
			break;
		case 12:
			GameData.purchase(11);
			break;
		}

		return result;
	}

	/**
	 * Status screen tab bar: arg is the starting tab, 0 to 6, and confirm opens that tab's
	 * sub-menu, which runs its own loop and returns here. Only skillMenu can end this loop from
	 * inside, by returning true after it sets a pending command; cancel ends it otherwise. Always
	 * returns 0, and openStatusMenu and closeStatusMenu bracket the loop.
	 */
	public static int runListMenu(int arg)
	{
		Painter.openStatusMenu();
		// Identity order, so order[arg] equals arg; drawStatusTabs receives it for the tab layout.
		int[] order = { 0, 1, 2, 3, 4, 5, 6 };
		boolean running = true;
		int delay = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isConfirmPressed()) {
				// arg must be 0 to 6 on entry; the wrap calls below keep it in range after any
				// move.
				switch (order[arg]) {
				case 0:
					equipmentMenu();
					break;
				case 1:
					itemMenu();
					break;
				case 2:
					skillTreeMenu();
					break;
				case 3:
					treasureMenu();
					break;
				case 4:
					if (skillMenu())
						running = false;
					break;
				case 5:
					formationMenu();
					break;
				case 6:
					collectionMenu();
				}
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				running = false;
			} else if (GameMenus.gameCanvas.isKeyRepeated(64)) {
				// Masks 64 and 4 move the tab, kept within 0..order.length - 1 by MathUtil.wrap;
				// delay restarts the tab animation.
				arg = MathUtil.wrap(arg - 1, 0, order.length - 1);
				delay = 0;
			} else if (GameMenus.gameCanvas.isKeyRepeated(4)) {
				arg = MathUtil.wrap(arg + 1, 0, order.length - 1);
				delay = 0;
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawBackground(graphics);
			Painter.drawStatusTabs(graphics, 180, 330, arg, delay++, order);
			flushAndPause();
		}
		// Runs after the loop ends through cancel or a skill command.
		Painter.closeStatusMenu();
		return 0;
	}

	/**
	 * Item list for an item-menu tab: categories 0 and 2 query potions by type lists, 1 and 3
	 * query owned gear. Any other category leaves items null, which itemMenu's grid step checks
	 * before moving.
	 */
	private static Equipment[] getCategoryItems(int category) {
		Equipment[] items = null;
		switch (category) {
		case MODE_DEFAULT:
			items = GameData.party.getPotionsMatching(new int[] { 2, 1, 0, 3, 4 });
			break;
		case MODE_ONE:
			items = GameData.party.getOwnedGearMatching(new int[] { 0, 2 }, true);
			break;
		case MODE_TWO:
			items = GameData.party.getPotionsMatching(new int[] { 5 });
			break;
		case MODE_THREE:
			items = GameData.party.getOwnedGearMatching(new int[] { 1, 4, 5, 3 }, true);
		}

		return items;
	}

	/**
	 * By their use here and in forgeItem, forgeRecipes rows hold the source id matched by
	 * findForgeIndex in column 0, the required gear id in 1, the success rate in 2 and the result
	 * item id in 3. Returns null unless party.gearIds contains the gear id, which forgeItem treats
	 * as lacking material.
	 */
	private static Equipment getRecipeItem(int recipeIndex) {
		int equipmentId = GameData.forgeRecipes[recipeIndex][1];
		if (!MathUtil.contains(equipmentId, GameData.party.gearIds))
			return null;
		return ItemDatabase.getItem(1, equipmentId);
	}

	/**
	 * Holds the menu background on screen for the given number of frames at the normal frame pace;
	 * zero or negative draws nothing.
	 */
	public static void repeatFrames(int frames) {
		for (int i = 0; i < frames; i++) {
			Painter.drawMenuBackground(graphics);
			flushAndPause();
		}
	}

	/**
	 * Appends to sceneTrace, which dumpTrace writes as its first section.
	 */
	public static void recordScene(int value) {
		sceneTrace.addElement(new Integer(value));
	}

	/**
	 * Moves an index by one per press: mask 65 back, mask 20 forward, tested with isKeyPressed so
	 * holding does not repeat. circular wraps within 0..maxIndex - 1, otherwise the result is
	 * clamped to that range. Callers gate it with their own key test, such as mask 68 in
	 * equipmentMenu.
	 */
	public static int pickIndex(int current, int maxIndex, boolean circular) {
		if (GameMenus.gameCanvas.isKeyPressed(65))
			current--;
		else if (GameMenus.gameCanvas.isKeyPressed(20)) {
			current++;
		}
		return circular ? MathUtil.wrap(current, 0, maxIndex - 1) : MathUtil.clamp(current, 0, maxIndex - 1);
	}

	/**
	 * Splits options at '|' and shows them as a list; value is passed on with the rest.
	 */
	public static int selectWithText(int value, String title, String options, boolean cancelable, SceneController scene) {
		return selectFromListWith(value, title, MathUtil.splitLines(options, '|', -1, true), cancelable, scene);
	}

	/**
	 * List with no scene background.
	 */
	public static int selectFromList(int action, String title, String[] options, boolean cancelable) {
		return selectFromListWith(action, title, options, cancelable, null);
	}

	/**
	 * Returns the chosen index, or -1 on cancel; cancel works only when cancelable is true. Keys are
	 * reset before and after so the closing press does not reach the caller.
	 */
	public static int selectFromListWith(int value, String title, String[] options, boolean cancelable, SceneController scene) {
		GameMenus.gameCanvas.resetKeys();
		int[] position = { 0, 0 };
		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// A cursor move only consumes the frame; five rows are visible and the list wraps at
			// both ends.
			if (moveCursorRange(position, 5, options.length)) {
			} else if (GameMenus.gameCanvas.isConfirmPressed()) {
				running = false;
			} else if ((cancelable) && (GameMenus.gameCanvas.isCancelPressed())) {
				position[1] = -1;
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			// Redrawn each frame with the same five-row window used by moveCursorRange above.
			Painter.drawOptionList(graphics, position[0], position[1], title, options, scene, 5);
			flushAndPause();
		}
		GameMenus.gameCanvas.resetKeys();
		return position[1];
	}

	/**
	 * Forge screen: the source item needs a recipe, else a message shows and -1 returns. mode is a
	 * cursor over five slots; confirm at 0 picks a new source, at 2 toggles a charm that lifts the
	 * rate to 100, at 4 runs the forge, and at 1 or 3 does nothing. The loop ends on cancel and
	 * returns 0, which itemMenu takes as a cue to reload its list.
	 */
	public static int forgeItem(SceneController page, Equipment item) {
		int forgeIndex = findForgeIndex(item);
		if (forgeIndex < 0) {
			showInfo("\u6b64\u88c5\u5907\u65e0\u6cd5\u953b\u9020");
			return -1;
		}
    int successRate = GameData.forgeRecipes[forgeIndex][2];
    int animTime = MODE_DEFAULT;
    Equipment material = null;
    Equipment baseMaterial = getRecipeItem(forgeIndex);
    Equipment result = ItemDatabase.getItem(MODE_DEFAULT, GameData.forgeRecipes[forgeIndex][3]);
    // Slots 0 source, 1 and 3 without a confirm action, 2 charm, 4 forge, by what confirm does
    // with each.
    int mode = MODE_DEFAULT;

		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// Slot 3 is the hub: mask 1 leads to 0 (or from 4 to 3), 64 to 1 (or from 2 to 3), 4
			// to 2 (or from 1 to 3), 16 to 4 (or from 0 to 3). From 0, mask 16 gives 3 and a
			// second mask 16 gives 4.
			if (GameMenus.gameCanvas.isKeyPressed(1)) {
				if (mode == MODE_FOUR)
					mode = MODE_THREE;
				else
					mode = MODE_DEFAULT;
			} else if (GameMenus.gameCanvas.isKeyPressed(64)) {
				if (mode == MODE_TWO)
					mode = MODE_THREE;
				else
					mode = MODE_ONE;
			} else if (GameMenus.gameCanvas.isKeyPressed(4)) {
				if (mode == MODE_ONE)
					mode = MODE_THREE;
				else
					mode = MODE_TWO;
			}
			else if (GameMenus.gameCanvas.isKeyPressed(16)) {
				if (mode == MODE_DEFAULT)
					mode = MODE_THREE;
				else
					mode = MODE_FOUR;
			}
			else if (GameMenus.gameCanvas.isConfirmPressed()) {
				Equipment selectedItem;
				if (mode == MODE_DEFAULT) {
					// Picks from the forgeable sources on a 3 by 4 grid over the empty forge
					// screen; a pick reloads the recipe index, result, base material and rate for
					// it.
					selectedItem = pickItem(GameData.party.getForgeSources(), MODE_THREE, MODE_FOUR, false);
					if (selectedItem != null) {
						forgeIndex = findForgeIndex(selectedItem);
						result = ItemDatabase.getItem(MODE_DEFAULT, GameData.forgeRecipes[forgeIndex][3]);
						baseMaterial = getRecipeItem(forgeIndex);
						successRate = GameData.forgeRecipes[forgeIndex][2];
						// A charm already chosen keeps the rate at 100 after the source changes.
						if (material != null)
						{
							successRate = 100;
							item = selectedItem;
						}
						else
						{
							item = selectedItem;
						}
					}
				}
				else if (mode == MODE_TWO) {
					// Toggles the charm. If the party owns none, purchase 10 runs first; material
					// stays null when that still leaves none, and the rate falls back to the
					// recipe's.
					if (material == null) {
						if (GameData.party.getGearById(GameData.charmId) == null) {
							GameData.purchase(10);
						}
						material = GameData.party.getGearById(GameData.charmId);
					} else {
						material = null;
					}
					if (material != null)
						successRate = 100;
					else {
						successRate = GameData.forgeRecipes[forgeIndex][2];
					}
				} else {
					// Only slot 4 acts here; confirm at slots 1 and 3 changes nothing.
					if (mode == MODE_FOUR) {
						// continue restarts the loop at pollKeys, skipping this frame's
						// releaseKeys and drawing.
						if ((item == null) || (baseMaterial == null)) {
							showInfo("\u7f3a\u5c11\u953b\u9020\u6750\u6599");
							continue;
						}
						// Below 50 percent, agreeing to pay moves the cursor to the charm slot
						// instead of forging; refusing forges at the low rate.
						if ((successRate < 50) && (confirmYesNo("\u953b\u9020\u6210\u529f\u7387\u592a\u4f4e,\u662f\u5426\u4ed8\u8d39\u63d0\u9ad8\u6210\u529f\u7387?"))) {
							mode = MODE_TWO;
							continue;
						}
						// Forty frames of animation, with animTime advancing 4 per frame against
						// the idle screen's 1.
						for (int step = 0; step < 40; step++) {
							animTime += 4;
							// A roll at or above successRate clears result, which marks the
							// forge as failed below.
							if ((step == 35) && (MathUtil.random(100) >= successRate))
								result = null;
							Painter.drawForge(graphics, null, item, baseMaterial, material, result, successRate, animTime, -1, true);
							flushAndPause();
						}
						// On success the source leaves the potion stock, the result joins it, and
						// the charm, if used, leaves the gear stock.
						if (result == null) {
							showInfo("\u953b\u9020\u5931\u8d25!");
						} else {
							showInfo("\u606d\u559c\u4f60\u83b7\u5f97 " + result.name);
							GameData.party.consumePotion(item.durability, 1);
							GameData.party.addPotion(result.durability, 1);
							if (material != null)
								GameData.party.removeGear(material.durability, 1);
						}
						// The base material is removed on success and on failure alike.
						GameData.party.removeGear(baseMaterial.durability, 1);
						// Clears every slot and parks the cursor on slot 1, so the next forge
						// starts with a new pick at slot 0.
						material = null;
						mode = MODE_ONE;
						baseMaterial = null;
						item = null;
					}
				}
			}
			else if (GameMenus.gameCanvas.isCancelPressed()) {
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			animTime++;
			Painter.drawForge(graphics, page, item, baseMaterial, material, result, successRate, animTime, mode, false);
			flushAndPause();

		}

		return 0;
	}

	/**
	 * Only rank-0 items can be forged; returns the first recipe whose column 0 equals
	 * item.durability, or -1 for null, another rank or no match. The lookup is printed to standard
	 * output.
	 */
	private static int findForgeIndex(Equipment item)
	{
		if ((item == null) || (item.rank != 0))
			return -1;
		int recipeIndex = -1;
		for (int i = 0; i < GameData.forgeRecipes.length; i++) {
			if (GameData.forgeRecipes[i][0] == item.durability) {
				recipeIndex = i;
				break;
			}
		}
		System.out.println("ForgeArm " + item.durability + "   ForgeIndex " + recipeIndex);
		return recipeIndex;
	}

	/**
	 * Number spinner drawn in a box: masks 1 and 16 step by scale, masks 64 and 4 by one, each
	 * clamped to min..max. Confirm returns the value, cancel returns initial. A value other than
	 * initial is drawn in colour 16711680 rather than 0.
	 */
	private static int adjustValue(String title, int initial, int min, int max)
	{
		boolean running = true;
    // width, five font heights, is the box extent passed last to drawBox, and startX centres it in
    // 360; the four text rows sit at startX plus one to four font heights, so startX acts as the
    // box's top. With fontHeight 20: width 100, startX 130, title at 150.
    int width = GameView.fontHeight * MODE_FIVE;
    int startX = (360 - width) / MODE_TWO;
    int keyPressCount = 0;
    int scale = MODE_ONE;
		int result = initial;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// keyPressCount counts frames with a scaled step. At scale 1 the tenth such step makes
			// scale 1 + 10 = 11; the count must then reach 110 before scale jumps to 121.
			if (GameMenus.gameCanvas.isKeyRepeated(1)) {
				keyPressCount++;
				result = MathUtil.clamp(result - scale, min, max);
			} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
				keyPressCount++;
				result = MathUtil.clamp(result + scale, min, max);
			} else if (GameMenus.gameCanvas.isKeyRepeated(64)) {
				result = MathUtil.clamp(--result, min, max);
			} else if (GameMenus.gameCanvas.isKeyRepeated(4)) {
				result = MathUtil.clamp(++result, min, max);
			} else if (GameMenus.gameCanvas.isConfirmPressed()) {
				running = false;
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				result = initial;
				running = false;
			} else {
				keyPressCount = 0;
				scale = 1;
			}

			// holding a key speeds up the step
			if (keyPressCount >= 10 * scale)
				scale += keyPressCount;
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawBox(graphics, 120, startX, 120, width);
			graphics.setColor(MODE_DEFAULT);
			GameMenus.gameCanvas.drawString(graphics, title, 180, startX + GameView.fontHeight, GameView.ANCHOR_CENTER);
			if (result != initial)
				graphics.setColor(16711680);
			GameMenus.gameCanvas.drawString(graphics, "\u2190 " + result + " \u2192", 180, startX + GameView.fontHeight * 2, GameView.ANCHOR_CENTER);
			graphics.setColor(MODE_DEFAULT);
			GameMenus.gameCanvas.drawString(graphics, "\u5de6\u53f3\u952e\u52a0\u51cf", 180, startX + GameView.fontHeight * 3, GameView.ANCHOR_CENTER);
			GameMenus.gameCanvas.drawString(graphics, "\u4e0a\u4e0b\u952e\u7ffb\u500d\u52a0\u51cf", 180, startX + GameView.fontHeight * 4, GameView.ANCHOR_CENTER);
			flushAndPause();
		}
		return result;
	}
	/**
	 * Save slot list: masks 1 and 16 move the selection, clamped to 0..emptySlots.length - 1 with
	 * no wrap. Returns the selected index on confirm and -1 on cancel; previews, line1 and line2
	 * are only passed to drawSaveSlots, and timer drives its animation.
	 */
	public static int browseSaveSlots(String heading, int selected, boolean[] emptySlots, com.a.a.e.p[] previews, String[] line1, String[] line2) {
		int result = -1;
		int timer = 0;
		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isKeyRepeated(1)) {
				selected--;
				selected = MathUtil.clamp(selected, 0, emptySlots.length - 1);
			} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
				selected++;
				selected = MathUtil.clamp(selected, 0, emptySlots.length - 1);
			} else if (GameMenus.gameCanvas.isConfirmPressed()) {
				result = selected;
				running = false;
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				result = -1;
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawSaveSlots(graphics, heading, selected, emptySlots, previews, line1, line2, ++timer);
			flushAndPause();
		}
		return result;
	}

	/**
	 * Choice list with no cancel: the loop ends only on confirm, so the result is always the
	 * selected index; two rows are visible.
	 */
	public static int selectOption(String menuTitle, String options, SceneController menuBackground) {
		GameMenus.gameCanvas.resetKeys();
		int[] coordinate = new int[2];
		coordinate[0] = 0;
		coordinate[1] = 0;
		String[] optionNames = MathUtil.splitLines(options, '|', 0, true);
		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (moveCursorRange(coordinate, MODE_TWO, optionNames.length))
				;
			else if (GameMenus.gameCanvas.isConfirmPressed()) {
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawChoiceList(graphics, coordinate[0], coordinate[1], menuTitle, optionNames, menuBackground, MODE_TWO);
			flushAndPause();
		}
		GameMenus.gameCanvas.resetKeys();
		return coordinate[1];
	}

	// Lets the player pick one of five directions; 0 when cancelled
	public static int chooseDirection(Hero hero, int direction) {
		// Entry values of 0 or below, and 5, start at 1, so direction 5 is reached only through a
		// key.
		if (direction <= 0 || direction == 5) {
			direction = 1;
		}
		Actor cursor = BattleManager.currentBattle.directionCursor;
		cursor.reset(direction - 1, true, false, false, false, 180, 240);
		Actor centerCursor = BattleManager.currentBattle.directionCursor.copy();
		centerCursor.reset(5, true, false, true, false, 180, 240);
		BattleUnit[] targets = { hero };
		boolean running = true;
		int frame = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// Mask 85 (1 | 4 | 16 | 64) gates the four keys. Each key moves to its own direction,
			// or back to 1 when the current one is its opposite: from 1, mask 16 gives 3, and mask
			// 1 then returns to 1 rather than giving 5.
			if (GameMenus.gameCanvas.isKeyPressed(85)) {
				if (GameMenus.gameCanvas.isKeyPressed(1)) {
					if (direction == 3) {
						direction = 1;
					} else {
						direction = 5;
					}
				} else if (GameMenus.gameCanvas.isKeyPressed(16)) {
					if (direction == 5) {
						direction = 1;
					} else {
						direction = 3;
					}
				} else if (GameMenus.gameCanvas.isKeyPressed(64)) {
					if (direction == 2) {
						direction = 1;
					} else {
						direction = 4;
					}
				} else if (GameMenus.gameCanvas.isKeyPressed(4)) {
					if (direction == 4) {
						direction = 1;
					} else {
						direction = 2;
					}
				}
				// Animation index is direction - 1, matching the reset above.
				cursor.setAnim(direction - 1, true);
			} else if (GameMenus.gameCanvas.isConfirmPressed()) {
				running = false;
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				direction = 0;
				running = false;
			}
			frame++;
			Painter.drawMenuBackground(graphics);
			Painter.drawTarget(graphics, targets[0]);
			cursor.drawAt(graphics, 0, 0);
			// The second cursor copy is drawn only while direction 5 is chosen.
			if (direction == 5) {
				centerCursor.drawAt(graphics, 0, 0);
			}
			cursor.advanceFrame();
			centerCursor.advanceFrame();
			flushAndPause();
		}
		return direction;
	}

	/**
	 * loading true loads and false saves. Loading an empty slot shows a toast and reopens the list;
	 * saving over a used slot needs confirmation. Returns -1 on cancel.
	 */
	public static int chooseSlot(boolean loading, int selected, com.a.a.e.p[] previews, boolean[] emptySlots, String[] line1, String[] line2)
	{
		while (true)
		{
			int newSelection = browseSaveSlots(loading ? "\u8f7d\u5165\u8fdb\u5ea6" : "\u5b58\u50a8\u8fdb\u5ea6", selected, emptySlots, previews, line1, line2);
			if (newSelection < 0)
				return newSelection;
			// Saving into an empty slot needs no confirmation; only loading from one is refused.
			if (emptySlots[newSelection])
			{
				if (loading) {
					showToast("\u5f53\u524d\u8bb0\u5f55\u4e3a\u7a7a", 0);
					continue;
				}
			}
			else if (!loading && !confirmYesNo("\u662f\u5426\u8986\u76d6\u5f53\u524d\u8bb0\u5f55\uff1f"))
				continue;
			return newSelection;
		}
	}

	/**
	 * Counts entries with experience of 100 or more: experience values 0, 100 and 250 give 2.
	 */
	private static int countRareItems(Equipment[] items)
	{
		int count = 0;
		for (int i = 0; i < items.length; i++)
			if (items[i].experience >= 100)
				count++;
		return count;
	}
	/**
	 * rows and columns are the row and column counts of the grid. Returns null on cancel; confirm
	 * on an empty cell is ignored. enabled picks the menu background, otherwise the empty forge
	 * screen.
	 */
	public static Equipment pickItem(Equipment[] items, int rows, int columns, boolean enabled) {
		Equipment selected = null;
		int[] position = { 0, 0 };
		int delay = 0;
		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// The grid is given the item count; cells past items.length stay reachable but hold
			// nothing.
			if (moveCursorGrid(position, rows, columns, items.length)) {
				delay = 0;
			} else if (GameMenus.gameCanvas.isConfirmPressed()) {
				// Confirm on such an empty cell leaves the picker open.
				if (position[1] < items.length) {
					selected = items[position[1]];
					running = false;
				}
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				selected = null;
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			delay++;
			if (enabled)
				Painter.drawMenuBackground(graphics);
			else
				Painter.drawForge(graphics, null, null, null, null, null, 0, 0, 0, true);
			Painter.drawItemGrid(graphics, position[0], position[1], items, rows, columns, delay, true, false, false);
			flushAndPause();
		}
		return selected;
	}

	/**
	 * Vertical list of items for one hero, four rows visible and no wrap. Confirm returns the item
	 * only when the hero can use it, and cancel returns null. meetsPrerequisite flags the usable
	 * rows for drawing.
	 */
	public static Equipment pickItemFor(Equipment[] items, Hero equipCandidate) {
		int[] position = new int[2];
		position[0] = 0;
		position[1] = 0;
		// Computed once before the loop, so it reflects the hero's state at entry.
		boolean[] meetsPrerequisite = new boolean[items.length];
		for (int i = 0; i < meetsPrerequisite.length; i++) {
			if (equipCandidate.checkSkillUsable(items[i])) {
				meetsPrerequisite[i] = true;
			}
		}
		String description = items.length > 0 ? items[position[1]].description : null;
		Equipment selected = null;
		boolean running = true;
		int delay = 0;
		boolean needsRefresh = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isKeyRepeated(1)) {
				// The window scrolls up when the selection moves above its first row.
				if (position[1] > 0) {
					position[1] -= 1;
					if (position[0] > position[1])
						position[0] -= 1;
					needsRefresh = true;
				}
			} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
				int itemCount = items.length;
				if (position[1] + 1 < itemCount) {
					position[1] += 1;
					// Keeps a four-row window: with first row 0, moving to row 4 makes 0 + 3 < 4
					// true and the window starts at row 1.
					if (position[0] + 3 < position[1]) {
						position[0] += 1;
						delay = 0;
					}
					needsRefresh = true;
				}
			} else if (GameMenus.gameCanvas.isConfirmPressed() && items.length > 0) {
				if (position[1] < items.length) {
					selected = items[position[1]];
				}
				// An item the hero cannot use shows hero.lastFailReason and keeps the list open.
				if (!equipCandidate.checkSkillUsable(selected))
					showInfo(equipCandidate.lastFailReason);
				else {
					running = false;
				}
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				selected = null;
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			// needsRefresh starts true so the first frame loads the description; each path then
			// clears it until the next move.
			if (needsRefresh) {
				delay = 0;
				description = null;
				if ((position[1] >= 0) && (position[1] < items.length)) {
					description = items[position[1]].description;
					needsRefresh = false;
				} else {
					needsRefresh = false;
				}
			}
			Painter.drawMenuBackground(graphics);
			Painter.drawEquipChoices(graphics, equipCandidate, items, description, position[0], position[1], delay, meetsPrerequisite);
			flushAndPause();
			delay++;
		}
		return selected;
	}

	/**
	 * Returns the item under location[1], or null for -1 (no selection) and for padded cells past
	 * the end.
	 */
	private static Equipment itemAt(Equipment[] items, int[] location) {
		return (location[1] < 0) || (location[1] >= items.length) ? null : items[location[1]];
	}

	/**
	 * Starts a screen shake: SPEED_NORMAL shakes horizontally, SPEED_FAST vertically and
	 * SPEED_FASTER both ways; other types return before any vibration. Painter reads the three
	 * shake fields, and resetEffects zeroes shakeFrames.
	 */
	public static void shake(int frames, byte type) {
		boolean vertical = false;
		boolean horizontal = true;
		switch (type) {
		case SPEED_NORMAL:
			break;
		case SPEED_FAST:
			vertical = true;
			horizontal = false;
			break;
		case SPEED_FASTER:
			vertical = true;
			break;
		case SPEED_FASTEST:
		case SPEED_MAX:
		case SPEED_UNLIMITED:
		default:
			return;
		}

		// Vibration runs only for the three shaking types, since the others returned above.
		MathUtil.vibrate(500);
		Painter.shakeFrames = frames;
		Painter.shakeVertical = vertical;
		Painter.shakeHorizontal = horizontal;
	}

	/**
	 * shopIndex selects a row of GameData.shops, and that shop must hold at least one item.
	 * Only items with canEquip can be bought, and the item cache is cleared on exit.
	 */
	public static void runShop(int shopIndex, SceneController background)
	{
		// The shop row supplies the arguments: element [0][0] and row [1].
		Equipment[] displayedItems = ItemDatabase.getShopItems(GameData.shops[shopIndex][0][0], GameData.shops[shopIndex][1]);
		Equipment selectedItem = displayedItems[0];
		int[] cursor = { 0, 0 };
		boolean running = true;
		int animationTimer = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// A 6 by 6 grid; selectedItem follows the cursor only on moves, which is why it starts
			// at item 0 to match cursor {0, 0}. itemAt gives null on padded cells, so confirm
			// there does nothing.
			if (moveCursorGrid(cursor, MODE_SIX, 6, displayedItems.length))
			{
				selectedItem = itemAt(displayedItems, cursor);
				animationTimer = 0;
			} else if (GameMenus.gameCanvas.isConfirmPressed() && (selectedItem != null) && (selectedItem.canEquip)) {
				// false selects buying in tradeItem; the grid is not reloaded afterwards.
				tradeItem(selectedItem, false);
			}
			else if (GameMenus.gameCanvas.isCancelPressed()) {
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			animationTimer++;
			Painter.drawSceneBackground(graphics, background, false);
			Painter.drawSoftKeys(graphics, (byte)1, (byte)20, (byte)22);
			Painter.drawItemGrid(graphics, cursor[0], cursor[1], displayedItems, MODE_SIX, MODE_SIX, animationTimer, false, true, true);
			flushAndPause();
		}
		Equipment.clearCache();
	}

	/**
	 * Shows an actor speaking text until confirm. Type 1 mirrors the actor; afterwards x and y are
	 * set from the values stored at entry and flipX is cleared. For type 1 the stored x is 20 more
	 * than on entry, so the actor ends 20 pixels further along x.
	 */
	public static void showDialog(Actor actor, String text, int type) {
		boolean running = true;
		int backupX = actor.x;
		int backupY = actor.y;
		if (type == 1) {
			backupX += 20;
			actor.flipX = true;
		}
		int animationFrame = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// Confirm counts only once more than ten frames have been drawn, and the continue hint
			// shows from the frame in which that becomes true.
			if (animationFrame > 10) {
				if (GameMenus.gameCanvas.isConfirmPressed())
					running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawActorDialog(graphics, actor, text, type, animationFrame++);
			if (animationFrame > 10)
				Painter.drawContinueHint(graphics);
			flushAndPause();
		}
		actor.x = backupX;
		actor.y = backupY;
		actor.flipX = false;
	}

	/**
	 * Text in vertical columns: the text is split into columns of lineWidth characters, drawn
	 * right to left and sliding right by one pixel a frame. Holding mask 256 adds 3 more; mask
	 * 12288, or the last column passing visibleWidth, ends it. Frames take 60 ms, and fontId is
	 * released at the end.
	 */
	private static void scrollText(SceneController background, String text, int lineWidth, int fontId) {
		String[] lines = MathUtil.splitLines(text, '|', lineWidth, false);
		// Columns are 36 pixels wide and the block is centred: 4 columns give visibleWidth 144 and
		// textX 108. textY centres lineWidth glyphs of 19 pixels, so 11 gives (360 - 209) / 2 =
		// 75.
		int visibleWidth = Math.min(360, lines.length * 36);
		int textX = (360 - visibleWidth) / 2;
    int textY = (360 - (lineWidth * 19)) / 2;
		int[] gradient = { 14870758, 3815994 };
		int scrollOffset = 0;
		boolean scrolling = true;
		while (scrolling) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isKeyHeld(256))
				scrollOffset += 3;
			else if (GameMenus.gameCanvas.isKeyPressed(12288))
				scrolling = false;
			GameMenus.gameCanvas.releaseKeys();
			scrollOffset++;
			if (background == null)
				Painter.drawWorld(graphics, null, null, null, 0, scrollOffset);
			else {
				Painter.drawSceneBackground(graphics, background, false);
			}
			for (int i = 0; i < lines.length; i++) {
				// Column i sits 36 pixels left of column i - 1. With 4 columns the last is at
				// scrollOffset - 36, so with no key held scrolling stops when scrollOffset reaches
				// 181, after 181 frames of 60 ms.
				int lineX = textX - i * 36 + scrollOffset - 36;
				if (i + 1 == lines.length) {
					if (lineX > visibleWidth) {
						scrolling = false;
					}
				}
				// Only columns within 36 pixels of the visible band are drawn.
				if ((lineX > -36) && (lineX < visibleWidth + 36))
					GameMenus.gameCanvas.drawTextLine(graphics, fontId, 36, 19, lines[i], lineX, textY, 0, gradient, true);
			}
			GameMenus.gameCanvas.flush();
			GameData.sleep(60L);
		}
		GameMenus.gameCanvas.releaseFont(fontId);
	}

	/**
	 * vertical scrolls along x, otherwise along y, and cellWidth and cellHeight swap roles to match.
	 * The loop ends once the pane has scrolled past all lines.
	 */
	public static void scrollTextPane(SceneController gridBackground, String gridText, int x, int y, int width, int height, boolean vertical, int speed, int fontId, int cellWidth, int cellHeight) {
		// In vertical mode the scroll axis is x and the pane length is width; otherwise the axis
		// is y and the length is height.
		int textBoxWidth = vertical ? cellWidth : cellHeight;
		int textBoxHeight = vertical ? cellHeight : cellWidth;
		int paneWidth = vertical ? width : height;
		String[] pageLines = MathUtil.splitLines(gridText, '|', paneWidth / textBoxHeight, false);
		// Starts one line step before the pane, so the first line enters from its edge.
		int paneY = -textBoxWidth;
		int[] gridColors = { 13421772, 3351057, 5656904, 13547407 };
		boolean gridVisible = true;
		int animFrames = 0;
		while (gridVisible) {
			GameMenus.gameCanvas.pollKeys();
			// Mask 4352 is 4096 | 256; holding either key adds 2 * speed, tripling the
			// speed.
			if (GameMenus.gameCanvas.isKeyHeld(4352)) {
				paneY += (speed * 2);
			}
			GameMenus.gameCanvas.releaseKeys();
			paneY += speed;
			// Ends once paneY passes paneWidth plus the text length. Vertical, width 300, cells 20
			// by 20, five lines, speed 1: paneY runs from -20 to 401, which takes 421 frames.
			gridVisible = paneY - paneWidth <= pageLines.length * textBoxWidth;
			if (gridBackground == null) {
				Painter.drawWorld(graphics, null, null, null, 0, animFrames);
			}
			else
				Painter.drawSceneBackground(graphics, gridBackground, false);
			animFrames++;
			// Lines are clipped to the pane rectangle, and the clip is reset before the hint is
			// drawn.
			GameMenus.gameCanvas.setClip(graphics, x, y, width, height);
			for (int i = 0; i < pageLines.length; i++) {
				int lineX = vertical ? x - paneY + i * textBoxWidth + paneWidth : x;
				int lineY = vertical ? y : y + paneWidth + i * textBoxWidth - paneY;
				GameMenus.gameCanvas.drawTextLine(graphics, fontId, cellWidth, cellHeight, pageLines[i], lineX, lineY, 0, gridColors, vertical);
			}
			GameMenus.gameCanvas.resetClip(graphics);
			Painter.drawContinueHint(graphics);
			flushAndPause();
		}
		GameMenus.gameCanvas.releaseFont(fontId);
	}

	// Reveals the text line by line, page by page, like a typewriter
	public static void revealText(SceneController background, String text, int width, int height, boolean vertical, int[] palette) {
		int[] textColors = { 16777215 };
		int linesPerPage;
		int charStep;
		int lineStep;
		int lineLength;
		// Vertical text runs in columns: lineStep is the column spacing and charStep the glyph
		// spacing down a column; horizontal text swaps the roles and uses textSpacing entries 1
		// and 3 instead of 0 and 2.
		if (vertical) {
			lineStep = GameView.fontWidth + GameData.textSpacing[0];
			charStep = GameView.fontWidth + GameData.textSpacing[2];
			lineLength = height / charStep;
			linesPerPage = width / lineStep;
		} else {
			lineStep = GameView.fontHeight + GameData.textSpacing[1];
			charStep = GameView.fontWidth + GameData.textSpacing[3];
			lineLength = width / charStep;
			linesPerPage = height / lineStep;
		}
		String[] lines = MathUtil.splitLines(text, '|', lineLength, false);
		// Any line longer than requested widens lineLength to it, so the centring below uses the
		// real width.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() > lineLength) {
				lineLength = lines[i].length();
			}
		}
		// Ceiling division: 20 lines at 8 per page give 2 + 1 = 3 pages.
		int pages = lines.length / linesPerPage + (lines.length % linesPerPage == 0 ? 0 : 1);
		int top;
		int left;
		// Centres the block in 360 pixels; horizontal text with charStep 20 and 15 characters
		// gives left (360 - 300) / 2 = 30.
		if (vertical) {
			left = (360 - width) / 2;
			top = (360 - lineLength * charStep) / 2;
		} else {
			left = (360 - lineLength * charStep) / 2;
			top = (360 - height) / 2;
		}
		for (int page = 0; page < pages; page++) {
			if (background == null) {
				GameMenus.gameCanvas.clearScreen();
			} else {
				Painter.drawSceneBackground(graphics, background, false);
			}
			// skip lasts for one page, so a key finishes the current page at once while later
			// pages reveal normally.
			boolean skip = false;
			for (int line = 0; line < linesPerPage; line++) {
				int index = linesPerPage * page + line;
				if (index >= lines.length) {
					break;
				}
				String lineText = lines[index];
				int x;
				int y;
				if (vertical) {
					x = left + width - line * lineStep - charStep;
					y = top + GameView.fontHeight / 2;
				} else {
					y = GameView.fontHeight / 2 + top + line * lineStep;
					x = left;
				}
				// Each line grows over 20 frames by widening the clip: step s shows (s + 1) / 20
				// of its length. A 10-character line with charStep 20 shows 10, 100 and 200 pixels
				// at steps 0, 9 and 19.
				for (int step = 0; step < 20; step++) {
					GameMenus.gameCanvas.pollKeys();
					if (GameMenus.gameCanvas.isAnyKeyPressed()) {
						skip = true;
					}
					GameMenus.gameCanvas.releaseKeys();
					if (skip) {
						// Jumping to step 19 draws the line whole in this frame and ends its loop.
						step = 19;
					}
					if (vertical) {
						GameMenus.gameCanvas.setClip(graphics, x, top, charStep, lineText.length() * charStep * (step + 1) / 20);
					} else {
						GameMenus.gameCanvas.setClip(graphics, left, line * lineStep + top, lineText.length() * charStep * (step + 1) / 20, lineStep);
					}
					// Characters are drawn one by one at charStep spacing, so textSpacing sets the
					// gaps rather than the font's own advance.
					for (int c = 0; c < lineText.length(); c++) {
						if (vertical) {
							GameMenus.gameCanvas.drawOutlinedString(graphics, "" + lineText.charAt(c), x, c * charStep + y, GameView.ANCHOR_LEFT, textColors);
						} else {
							GameMenus.gameCanvas.drawOutlinedString(graphics, "" + lineText.charAt(c), x + c * charStep, y, GameView.ANCHOR_LEFT, textColors);
						}
					}
					GameMenus.gameCanvas.resetClip(graphics);
					Painter.drawContinueHint(graphics);
					flushAndPause();
				}
			}
			Painter.drawContinueHint(graphics);
			GameMenus.gameCanvas.flush();
			// Each page waits for a key before the next page clears the screen.
			waitKey(true);
		}
	}

	/**
	 * Two-speaker exchange: two bars open, pictures slide in from opposite sides, then entries of
	 * leftTexts and rightTexts alternate, each split at '$' and paged in that speaker's bar, and
	 * finally the pictures slide out. Image names gain a leading '/' when they lack one. The
	 * layout uses only the left picture's width and height.
	 */
	public static void drawCompareCards(String leftImage, String rightImage, String leftTexts, String rightTexts)
	{
		String leftPath = !leftImage.startsWith("/") ? "/" + leftImage : leftImage;
		String rightPath = !rightImage.startsWith("/") ? "/" + rightImage : rightImage;
		com.a.a.e.p leftPicture = MathUtil.loadImage(leftPath);
		com.a.a.e.p rightPicture = MathUtil.loadImage(rightPath);
		int[] barColors = { 5774080, 11366202, 0 };
		// Bar height is the picture height plus two pixels per gradient colour; the two bars and
		// their 10-pixel gap are centred.
		int barHeight = leftPicture.getHeight() + barColors.length * 2;
		int topY = (360 - barHeight * 2 - 10) / 2;
		int bottomY = topY + barHeight + 10;
		int pictureWidth = leftPicture.getWidth();
		int textWidth = 360 - pictureWidth - 10;
		int closing = 0;
		int openHeight = 0;
		int slide = 0;
		int wait = -10;
		String[] leftLines = MathUtil.splitLines(leftTexts, '|', 0, true);
		String[] rightLines = MathUtil.splitLines(rightTexts, '|', 0, true);
		String[] pageLines = null;
		int turn = -1;
		boolean running = true;
		// Lines per page inside a bar, after a 10-pixel margin.
		int linesPerPage = (barHeight - 10) / GameView.lineSpacing;
		int firstLine = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			boolean confirmed = GameMenus.gameCanvas.isConfirmPressed();
			GameMenus.gameCanvas.releaseKeys();
			// Until closing starts nothing clears the screen here; the bars and pictures are drawn
			// over the previous frame.
			if (closing > 0) {
				Painter.drawSceneBackground(graphics, GameData.currentScene, false);
			}
			GameMenus.gameCanvas.drawGradientBar(graphics, -10, barHeight / 2 + topY - openHeight / 2, 380, openHeight, true, barColors);
			GameMenus.gameCanvas.drawGradientBar(graphics, -10, barHeight / 2 + bottomY - openHeight / 2, 380, openHeight, true, barColors);
			graphics.drawImage(leftPicture, slide, barHeight / 2 + topY, GameView.ANCHOR_RIGHT);
			graphics.drawImage(rightPicture, 360 - slide, barHeight / 2 + bottomY, GameView.ANCHOR_LEFT);
			if (pageLines != null) {
				// left speaker talks on even turns, right speaker on odd turns
				boolean pageShown = turn % 2 == 0 ? Painter.drawPagedText(graphics, wait, pageLines, pictureWidth + 5, topY + 5, textWidth, barHeight - 10, firstLine, linesPerPage)
						: Painter.drawPagedText(graphics, wait, pageLines, 5, bottomY + 5, textWidth, barHeight - 10, firstLine, linesPerPage);
				// A confirm is dropped while drawPagedText returns false. Otherwise it turns a
				// page and is kept only on the last page, where it starts the next turn. With 7
				// lines and 3 per page, pages start at 0, 3 and 6, and the confirm on the page at
				// 6 passes to the other speaker.
				if (confirmed) {
					if (!pageShown) {
						confirmed = false;
					} else if (firstLine + linesPerPage <= pageLines.length) {
						firstLine += linesPerPage;
						if (firstLine < pageLines.length) {
							confirmed = false;
						}
					}
				}
			}
			// Phases in order: closing slide-out, bar opening at 8 pixels a frame, picture
			// slide-in, then turns.
			if (closing > 0) {
				if (slide < (leftPicture.getWidth() * 3 / 4 + 360) / 2) {
					slide += 4;
				} else {
					running = false;
				}
			} else if (openHeight < barHeight) {
				openHeight = Math.min(barHeight, openHeight + 8);
			} else if (slide < pictureWidth) {
				// Adding 400 completes the slide in one frame for pictures up to 400 pixels wide.
				slide = Math.min(pictureWidth, slide + 400);
			} else if (++wait == 0 || confirmed) {
				turn++;
				String[] texts = turn % 2 == 0 ? leftLines : rightLines;
				// Turn n reads entry n / 2 of the list its parity picks, so leftLines needs as
				// many entries as rightLines or one more; once turns run out, closing starts.
				if (turn < leftLines.length + rightLines.length) {
					pageLines = MathUtil.splitLines(texts[turn / 2], '$', textWidth - 10, true);
					firstLine = 0;
					wait = 0;
				} else {
					pageLines = null;
					closing++;
				}
			}
			flushAndPause();
		}
	}

	/**
	 * Item grid of 6 rows by 4 columns; confirm on a filled cell opens tradeItem in buying mode.
	 */
	public static void browseItems(Hero hero, Equipment[] items) {
		int[] cursor = { 0, 0 };
		boolean running = true;
		int frame = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (moveCursorGrid(cursor, 6, 4, items.length)) {
				frame = 0;
			} else if (GameMenus.gameCanvas.isConfirmPressed()) {
				if (cursor[1] < items.length) {
					tradeItem(items[cursor[1]], false);
				}
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			frame++;
			Painter.drawMenuBackground(graphics);
			Painter.drawItemGrid(graphics, cursor[0], cursor[1], items, 6, 4, frame, false, true, false);
			flushAndPause();
		}
	}

	/**
	 * Battle summary with two fixed rows plus one per loot item; two rows show when there is no
	 * loot and three otherwise. Masks 1 and 16 scroll, and confirm or cancel closes.
	 */
	public static void showBattleResult(int[] gains, int gold, Equipment[] loot) {
		int visibleRows;
		if (loot.length == 0) {
			visibleRows = 2;
		} else {
			visibleRows = 3;
		}
		int[] rowOffsets = { 10, 20, 30, 40, 50, 60 };
		GameMenus.gameCanvas.resetKeys();
		boolean running = true;
		int scroll = 0;
		int frame = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isKeyPressed(1)) {
				if (--scroll < 0) {
					scroll = 0;
				}
			} else if (GameMenus.gameCanvas.isKeyPressed(16)) {
				scroll++;
				// The last scroll position shows the final row: 4 loot items give 6 rows and a
				// maximum of 6 - 3 = 3.
				if (scroll > loot.length + 2 - visibleRows) {
					scroll = loot.length + 2 - visibleRows;
				}
			} else if (GameMenus.gameCanvas.isConfirmPressed() || GameMenus.gameCanvas.isCancelPressed()) {
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			frame++;
			Painter.drawBattleResult(graphics, gains, gold, loot, frame, scroll, visibleRows, rowOffsets);
			flushAndPause();
		}
	}

	/**
	 * Grants before showing: each kind below 2 whose item exists adds one to the stock and is
	 * shown, other kinds are skipped, and money is added regardless. The screen then closes on any
	 * key once eight frames have passed.
	 */
	public static void showRewards(int[] kinds, int[] ids, int money, boolean first, boolean second) {
		Vector rewards = new Vector();
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i] < 2) {
				Equipment reward = ItemDatabase.getItem(kinds[i], ids[i]);
				if (reward != null) {
					rewards.addElement(reward);
					GameData.party.addItemStock(kinds[i], ids[i], 1);
				}
			}
		}
		GameData.party.addGold(money);
		Equipment[] items = ItemDatabase.toArray(rewards);
		boolean running = true;
		int frame = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (frame > 7) {
				if (GameMenus.gameCanvas.isAnyKeyPressed()) {
					running = false;
				}
			}
			GameMenus.gameCanvas.releaseKeys();
			frame++;
			Painter.drawLoot(graphics, items, money, first, second);
			flushAndPause();
		}
	}

	// Returns true when the main menu should close
	private static boolean handleMainMenu(com.a.a.e.o canvas, int index) {
		// close starts true, and only cases 0, 1 after a load, 5, 7 and 8 keep it.
		boolean close = true;
		// index selects a menuIds entry, and that entry chooses the case.
		switch (menuIds[index]) {
		case 0:
			GameData.newGame();
			break;
		case 1:
			// When no load happens, control falls through into default and the menu stays open.
			if (GameData.chooseLoadSlot()) {
				break;
			}
			// falls through when no save was loaded
		default:
			close = false;
			break;
		// Calls APIBridge.mB().d with the activity; the menu stays open whether it returns or
		// throws APINotAvailableException.
		case 2:
			try {
				APIBridge.mB().d(GameMIDlet.activity);
				close = false;
				break;
			} catch (APINotAvailableException e1) {
				e1.printStackTrace();
				close = false;
				break;
			}
		case 3:
			// Text 0 shown as a scrolling page; the menu resumes after cancel.
			showTextPage(MathUtil.getText((byte) 0), false);
			close = false;
			break;
		case 4:
			runSettingsMenu(0);
			close = false;
			break;
		case 5:
			// Cases 5, 7 and 8 call GameData.destroy; case 7 first opens text 21 as a URL.
			GameData.destroy();
			break;
		case 7:
			MathUtil.openUrl(MathUtil.getText((byte) 21), true);
			GameData.destroy();
			break;
		case 8:
			GameData.destroy();
			break;
		}
		return close;
	}

	/**
	 * Buy or sell dialog for one item. The unit price is item.maxLife / GameData.priceDivisor when
	 * buying and item.maxEssence when selling, and limit from the party caps the count. Returns
	 * true only when confirm ran party.tradeItem.
	 */
	public static boolean tradeItem(Equipment item, boolean selling) {
		boolean done = false;
		Party party = GameData.party;
		byte rank = item.rank;
		// Buying with maxLife 300 and divisor 2 costs 150 each, so a count of 3 shows 450.
		int unitPrice = selling ? item.maxEssence : item.maxLife / GameData.priceDivisor;
		int limit = party.getItemCapacity(item.durability, rank, selling);
		// Buying with a limit of 0 or less only shows a toast; selling opens the dialog whatever
		// the limit.
		if (selling || limit > 0) {
			String title = (selling ? "\u51fa\u552e" : "\u8d2d\u4e70") + item.name;
			boolean running = true;
			done = false;
			int count = 1;
			while (running) {
				GameMenus.gameCanvas.pollKeys();
				// Masks 65 and 20 move the count between 1 and limit.
				if (GameMenus.gameCanvas.isKeyRepeated(65)) {
					if (count > 1) {
						count--;
					}
				} else if (GameMenus.gameCanvas.isKeyRepeated(20)) {
					if (count < limit) {
						count++;
					}
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					party.tradeItem(item, selling, count);
					running = false;
					done = true;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
					done = false;
				}
				GameMenus.gameCanvas.releaseKeys();
				// No frame is drawn after confirm or cancel.
				if (running) {
					Painter.drawTradeDialog(graphics, title, count, limit, unitPrice * count);
					flushAndPause();
				}
			}
		} else {
			showToast("\u5df2\u7ecf\u8fbe\u5230\u6700\u5927\u6570\u91cf", 10);
		}
		return done;
	}

	/**
	 * Scrollable popup with up to five lines of 22 pixels. Returns true on confirm and false on
	 * cancel, and returns false without showing anything when the text gives no lines. Keys are
	 * cleared when it closes.
	 */
	public static boolean showScrollPopup(String title, String text, boolean centered) {
		String[] lines = MathUtil.splitLines(text, '|', 150, true);
		boolean accepted;
		if (lines.length <= 0) {
			accepted = false;
		} else {
			int titleHeight;
			if (title != null && title.length() > 0) {
				titleHeight = 30;
			} else {
				titleHeight = 10;
			}
			int visibleLines = Math.min(5, lines.length);
			// 8 lines with a title: 5 * 22 + 30 + 10 = 150 pixels, and top is (360 - 150) >> 1 =
			// 105, since the subtraction binds before the shift.
			int boxHeight = visibleLines * 22 + titleHeight + 10;
			int top = 360 - boxHeight >> 1;
			int firstLine = 0;
			int frame = 0;
			accepted = false;
			boolean running = true;
			while (running) {
				GameMenus.gameCanvas.pollKeys();
				if (GameMenus.gameCanvas.isKeyRepeated(1)) {
					if (firstLine > 0) {
						firstLine--;
					}
				} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
					// Scrolling stops once the last line is in view.
					if (firstLine + visibleLines < lines.length) {
						firstLine++;
					}
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					running = false;
					accepted = true;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
					accepted = false;
				}
				GameMenus.gameCanvas.releaseKeys();
				frame++;
				Painter.drawPopup(graphics, 95, top, 170, boxHeight);
				if (title != null && title.length() > 0) {
					GameMenus.gameCanvas.drawColoredString(graphics, title, 180, top + titleHeight / 2, GameView.ANCHOR_CENTER, Painter.highlightColor);
				}
				graphics.setColor(16686112);
				for (int i = 0; i < visibleLines; i++) {
					Painter.drawRichText(graphics, 105, top + titleHeight + i * 22 + 11, 150, lines[firstLine + i], centered);
				}
				// The bar's range is the number of hidden lines, lines.length - visibleLines.
				Painter.drawScrollBar(graphics, 105, top + titleHeight - 10, 150, visibleLines * 22 + 20, true, firstLine, lines.length - visibleLines, frame);
				flushAndPause();
			}
			GameMenus.gameCanvas.clearKeys();
		}
		return accepted;
	}

	/**
	 * Yes/no box returning true on confirm and false on cancel. With scene null the box is drawn
	 * and flushed once and later frames only wait on nextFrame; with a scene everything is redrawn
	 * each frame.
	 */
	public static boolean showConfirm(String text, boolean centered, SceneController scene) {
		int lineHeight = GameView.lineSpacing;
		int left = Painter.LEFT + (Painter.WIDTH - 150) / 2;
		int textLeft = left + 10;
		String[] lines = MathUtil.splitLines(text, '|', 130, true);
		// Places the lines a little above the middle of the box: line height 20 and 2 lines give
		// (120 - 40) * 2 / 5 + 120 = 152.
		int top = (120 - lines.length * lineHeight) * 2 / 5 + 120;
		GameMenus.gameCanvas.resetKeys();
		boolean drawn = false;
		boolean accepted = false;
		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isConfirmPressed()) {
				running = false;
				accepted = true;
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			// a static background needs drawing only once
			if (!drawn || scene != null) {
				Painter.drawScene(graphics, scene);
				GameMenus.gameCanvas.drawPanel(graphics, left, 110, 150, 140, Painter.dialogPanelStyle);
				Painter.textColor = Painter.defaultTextColor;
				for (int i = 0; i < lines.length; i++) {
					Painter.drawRichText(graphics, textLeft, lineHeight * i + top + lineHeight / 2, 130, lines[i], centered);
				}
				Painter.drawBoxButtons(graphics, left, 110, 150, 140, (byte) 20, (byte) 22);
				drawn = true;
				GameMenus.gameCanvas.flush();
			}
			GameData.nextFrame();
		}
		return accepted;
	}

	/**
	 * Full-screen message drawn once, then waitKey decides the result; anyKey is passed on to
	 * isAcceptPressed, and cancel returns false.
	 */
	public static boolean showFullConfirm(String text, boolean anyKey, boolean centered) {
		String[] lines = MathUtil.splitLines(text, '|', 340, true);
		// 3 lines give (360 - 66) * 2 / 5 = 117.
		int top = (360 - lines.length * 22) * 2 / 5;
		GameMenus.gameCanvas.drawPanel(graphics, 0, 0, 360, 360, Painter.screenPanelStyle);
		Painter.textColor = Painter.defaultTextColor;
		for (int i = 0; i < lines.length; i++) {
			Painter.drawRichText(graphics, 10, i * 22 + top + 11, 340, lines[i], centered);
		}
		Painter.drawBoxButtons(graphics, 0, 0, 360, 360, (byte) 20, (byte) 22);
		GameMenus.gameCanvas.flush();
		return waitKey(anyKey);
	}

	/**
	 * Box listing the nonzero entries of changes by their ItemDatabase.statNames name. With
	 * nothing to show it returns false, with a message when interactive. Interactive boxes wait
	 * for confirm (true) or cancel (false); others close after eleven frames unless a key closes
	 * them first, and return true only on confirm.
	 */
	public static boolean showStatChanges(Hero hero, int[] changes, boolean signed, boolean interactive) {
		Vector changed = new Vector();
		for (int i = 0; i < changes.length; i++) {
			if (changes[i] != 0) {
				changed.addElement(new Integer(i));
			}
		}
		boolean accepted;
		if (changed.size() <= 0) {
			if (interactive) {
				showInfo("\u65e0\u4efb\u4f55\u53d8\u5316");
			}
			accepted = false;
		} else {
			int[] indices = new int[changed.size()];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = (Integer) changed.elementAt(i);
			}
			String[] names = ItemDatabase.statNames;
			// Three changes, interactive: 3 * 14 + 40 + 6 = 88 pixels, with top (360 - 88) * 2 / 5
			// = 108.
			int height = indices.length * 14 + 40 + (interactive ? 6 : 0);
			int top = (360 - height) * 2 / 5;
			GameMenus.gameCanvas.resetKeys();
			boolean running = true;
			accepted = false;
			int frame = 0;
			while (running) {
				GameMenus.gameCanvas.pollKeys();
				if (GameMenus.gameCanvas.isConfirmPressed()) {
					frame += 1000;
					accepted = true;
					running = false;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					frame += 1000;
					accepted = false;
					running = false;
				}
				GameMenus.gameCanvas.releaseKeys();
				frame++;
				// without confirmation the box closes by itself
				running = !interactive && frame > 10 ? false : running;
				Painter.drawFrameBox(graphics, 120, top, 120, height, 4);
				if (interactive) {
					Painter.drawBoxButtons(graphics, 120, top, 120, height, (byte) 20, (byte) 22);
				}
				GameMenus.gameCanvas.drawShadowString(graphics, hero.name, 180, top + 18, GameView.ANCHOR_CENTER, Painter.titleColor);
				for (int i = 0; i < indices.length; i++) {
					int y = i * 14 + top + 28;
					GameMenus.gameCanvas.drawShadowString(graphics, names[indices[i]], 130, y, 0, Painter.highlightColor);
					// signed prefixes '+' to zero and positive values.
					Painter.drawNumber(graphics, (byte) 5, 0, encodeSigned(changes[indices[i]], signed), 230, y + 3, (byte) 1);
				}
				GameMenus.gameCanvas.flush();
				flushAndPause();
			}
		}
		return accepted;
	}

	/**
	 * Runs the equip menu for one slot and normalises the answer to 0, 1 or anything else, which
	 * does nothing. An empty slot with no choice returns false with no menu; every other path
	 * returns true.
	 */
	private static boolean changeEquipment(Hero hero, Equipment[] slots, int slot, Equipment choice) {
		boolean handled = true;
		int option;
		// Filled slot with a choice: three options, kept as 0, 1 and 2.
		if (choice != null && slots[slot] != null) {
			option = selectMenu(null, "\u66ff\u6362|\u5378\u4e0b|\u53d6\u6d88");
		} else if (choice == null && slots[slot] != null) {
			option = selectMenu(null, "\u5378\u4e0b|\u53d6\u6d88");
			// Two options shifted by one, so the first becomes 1 and the second 2.
			if (option >= 0) {
				option++;
			}
		} else {
			if (choice == null || slots[slot] != null) {
				return false;
			}
			option = selectMenu(null, "\u88c5\u5907|\u53d6\u6d88");
			// The second option becomes 2 so it cannot be read as 1; the first stays 0.
			if (option == 1) {
				option++;
			}
		}
		// 0 replaces or equips, 1 takes off
		if (option == 0 || option == 1) {
			if (option == 1) {
				choice = null;
			}
			// A choice the hero cannot use shows hero.lastFailReason and leaves the slot as it was.
			if (choice != null && !hero.checkSkillUsable(choice)) {
				showToast(hero.lastFailReason, -1);
			} else {
				// The hero and the slots array change together, so the page shows the new item at
				// once.
				hero.equipItemAt(slot, choice, true);
				slots[slot] = choice;
			}
		}
		return handled;
	}

	/**
	 * Vertical list movement with wrap-around at both ends.
	 */
	public static boolean moveCursorRange(int[] cursor, int visible, int count) {
		return moveCursorList(cursor, visible, count, true, true);
	}

	/**
	 * Grid cursor: cursor[0] is the first visible row and cursor[1] the selected cell. Masks 1 and
	 * 16 move by a row, 64 and 4 by one cell across row ends. Returns true whenever one of those
	 * keys fired, even if an edge blocked the move, and false otherwise.
	 */
	public static boolean moveCursorGrid(int[] cursor, int rows, int columns, int count) {
		boolean moved = false;
		// The grid is padded to at least rows * columns cells, and rowCount rounds up.
		int total = Math.max(count, rows * columns);
		int fullRows = total / columns;
		int rowCount = (total % columns == 0 ? 0 : 1) + fullRows;
		if (GameMenus.gameCanvas.isKeyRepeated(1)) {
			if (cursor[1] / columns > 0) {
				cursor[1] -= columns;
				if (cursor[0] > cursor[1] / columns) {
					cursor[0]--;
				}
			}
		} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
			// 6 by 6 with 40 items: rowCount is 7, so down from cell 35 reaches 41, and as row 6
			// is past the window the first visible row becomes 1.
			if (cursor[1] / columns + 1 < rowCount) {
				cursor[1] += columns;
				if (cursor[1] / columns > cursor[0] + rows - 1 && cursor[0] + rows < rowCount) {
					cursor[0]++;
				}
			}
		} else if (GameMenus.gameCanvas.isKeyRepeated(64)) {
			if (cursor[1] > 0) {
				cursor[1]--;
				if (cursor[0] > cursor[1] / columns) {
					cursor[0]--;
				}
			}
		} else {
			if (!GameMenus.gameCanvas.isKeyRepeated(4)) {
				return moved;
			}
			// Right can reach padded cells up to rowCount * columns - 1.
			if (cursor[1] + 1 < rowCount * columns) {
				cursor[1]++;
				if (cursor[1] / columns > cursor[0] + rows - 1 && cursor[0] + rows < rowCount) {
					cursor[0]++;
				}
			}
		}
		return true;
	}

	/**
	 * One-dimensional cursor: cursor[0] is the first visible entry and cursor[1] the selection.
	 * vertical picks masks 1 and 16, otherwise 64 and 4. Returns true when a movement key fired,
	 * even at a closed end.
	 */
	public static boolean moveCursorList(int[] cursor, int visible, int count, boolean vertical, boolean wrapAround) {
		boolean moved = true;
		// With fewer entries than visible rows the window shrinks to the count.
		if (visible > count) {
			visible = count;
		}
		if (GameMenus.gameCanvas.isKeyRepeated(vertical ? 1 : 64)) {
			if (cursor[1] > 0) {
				cursor[1]--;
				if (cursor[0] > cursor[1]) {
					cursor[0]--;
				}
			} else if (wrapAround) {
				cursor[1] = count - 1;
				cursor[0] = count - visible;
			}
		} else if (GameMenus.gameCanvas.isKeyRepeated(vertical ? 16 : 4)) {
			if (cursor[1] < count - 1) {
				cursor[1]++;
				if (cursor[0] + visible <= cursor[1]) {
					cursor[0]++;
				}
			} else if (wrapAround) {
				cursor[1] = 0;
				cursor[0] = 0;
			}
		} else {
			moved = false;
		}
		return moved;
	}

	/**
	 * Battle target picker: sorts units in place by slotPosition, marks min(count, units.length)
	 * consecutive units from the cursor with wrap-around, and on confirm returns the marked ones
	 * in sorted order. Cancel, when allowed, clears the marks and returns null; no units or a
	 * count of 0 gives an empty array with no screen.
	 */
	public static BattleUnit[] selectTargets(BattleUnit actor, BattleUnit[] units, int count, boolean cancelable) {
		BattleUnit[] chosen;
		if (units.length != 0 && count != 0) {
			int current = 0;
			// Exchange sort on slotPosition; it reorders the caller's array.
			for (int i = 0; i < units.length - 1; i++) {
				for (int j = i + 1; j < units.length; j++) {
					if (units[i].slotPosition > units[j].slotPosition) {
						BattleUnit swap = units[i];
						units[i] = units[j];
						units[j] = swap;
						if (units[0] instanceof SpecialSkill && actor != null && units[i].slotPosition == BattleManager.currentBattle.lastTarget) {
							current = i;
						}
					}
				}
			}
			int min = Math.min(count, units.length);
			Vector picked = new Vector();
			// Caption and scroll follow the unit under the cursor.
			BattleManager.showCaption(units[current].name);
			BattleManager.scrollUnit(units[current], 32);
			GameMenus.gameCanvas.resetKeys();
			boolean done = false;
			while (!done) {
				GameMenus.gameCanvas.pollKeys();
				if (GameMenus.gameCanvas.isKeyRepeated(1)) {
					current--;
					current = MathUtil.wrap(current, 0, units.length - 1);
					BattleManager.showCaption(units[current].name);
				} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
					current++;
					current = MathUtil.wrap(current, 0, units.length - 1);
					BattleManager.showCaption(units[current].name);
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					// Marks come from the previous frame's pass, so the group collected is the one
					// last drawn.
					for (int i = 0; i < units.length; i++) {
						if (units[i].marked) {
							picked.addElement(units[i]);
						}
					}
					done = true;
				} else if (cancelable && GameMenus.gameCanvas.isCancelPressed()) {
					for (int i = 0; i < units.length; i++) {
						units[i].marked = false;
					}
					GameMenus.gameCanvas.releaseKeys();
					return null;
				}
				GameMenus.gameCanvas.releaseKeys();
				// selects min units starting at the cursor, wrapping around the end
				for (int i = 0; i < units.length; i++) {
					// Five units, cursor 3, count 3: index 0 passes the first test (0 < 3 - 2) and
					// indices 3 and 4 the second, giving 0, 3 and 4.
					units[i].marked = i < min - (units.length - current) || i >= current && i < current + min;
				}
				Painter.drawMenuBackground(graphics);
				Painter.drawTarget(graphics, units[current]);
				flushAndPause();
			}
			// The cursor's slot is remembered only when units[0] is a SpecialSkill and actor is
			// not null.
			if (units[0] instanceof SpecialSkill && actor != null) {
				BattleManager.currentBattle.lastTarget = units[current].slotPosition;
			}
			// All marks are cleared before returning.
			for (int i = 0; i < units.length; i++) {
				units[i].marked = false;
			}
			chosen = new BattleUnit[picked.size()];
			picked.copyInto(chosen);
		} else {
			chosen = new BattleUnit[0];
		}
		return chosen;
	}

	/**
	 * Starts music preset 2; on the first launch with notices it shows text 22 once and clears
	 * firstLaunch.
	 */
	public static void showStartNotice() {
		MathUtil.playPresetMusic(2);
		if (GameData.firstLaunch && MathUtil.getNoticeCount() > 0) {
			showInfo(MathUtil.getText((byte) 22));
			GameData.firstLaunch = false;
		}
	}

	/**
	 * Main menu loop over menuIds, so init or initMainMenu must have run. Confirm passes the
	 * selected index to handleMainMenu, and the loop ends when that returns true; afterwards
	 * runMode is 0, the logo is disposed and the start notice may show.
	 */
	public static void runMainMenu() {
		MathUtil.playPresetMusic(1);
		Actor logo = new Actor("/a_fei", 0, true);
		logo.reset(0, true, false, true, false, 0, 0);
		int frame = 0;
		boolean running = true;
		int selected = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isConfirmPressed()) {
				if (handleMainMenu(graphics, selected)) {
					running = false;
				}
			} else if (GameMenus.gameCanvas.isKeyPressed(65)) {
				if (selected <= 0) {
					selected = menuIds.length;
				}
				selected--;
			} else if (GameMenus.gameCanvas.isKeyPressed(20)) {
				if (selected < menuIds.length - 1) {
					selected++;
				} else {
					selected = 0;
				}
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawMainMenu(graphics, logo, menuIds, mainMenuLabels, selected, frame);
			flushAndPause();
			frame++;
		}
		GameData.runMode = 0;
		if (logo != null) {
			logo.dispose();
		}
		showStartNotice();
	}

	/**
	 * Ten entries, each a sceneMenuLabels index and handleMenuAction code; action 2 is not among
	 * them, so the scene menu closes only on cancel or when action 4 or 6 succeeds.
	 */
	private static void initSceneMenu() {
		menuOrder = new byte[] { 8, 0, 1, 9, 3, 4, 10, 7, 5, 6 };
	}

	public static void onSceneMenuInit() {}

	/**
	 * In-game menu over menuOrder: masks 1 and 16 move with wrap, confirm runs handleMenuAction
	 * and stays open unless it returns true, and cancel leaves. On exit the screen is cleared and
	 * music preset 2 starts.
	 */
	public static void runSceneMenu() {
		GameMenus.gameCanvas.resetKeys();
		boolean running = true;
		int frame = 0;
		int selected = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isKeyRepeated(1)) {
				selected--;
				selected = MathUtil.wrap(selected, 0, menuOrder.length - 1);
			} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
				selected++;
				selected = MathUtil.wrap(selected, 0, menuOrder.length - 1);
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				running = false;
			} else if (GameMenus.gameCanvas.isConfirmPressed()) {
				running = !handleMenuAction(menuOrder[selected]);
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawSceneMenu(graphics, menuOrder, sceneMenuLabels, selected, frame);
			flushAndPause();
			frame++;
		}
		GameMenus.gameCanvas.clearScreen();
		MathUtil.playPresetMusic(2);
	}

	/**
	 * Achievement board: eight fixed titles paired with GameData.getAchievementTexts, closed by
	 * confirm or cancel.
	 */
	private static void showAchievements() {
		boolean running = true;
		String[] titles = { "\u9876\u7ea7\u6cd5\u5b9d", "\u9876\u7ea7\u6b66\u5668", "\u5267\u60c5\u5b8c\u6210",
				"\u6700\u9ad8\u653b\u51fb", "\u6700\u591a\u91d1\u5e01", "\u5957\u88c5\u6536\u96c6",
				"\u51fb\u6740\u960e\u7f57\u738b", "\u5b8c\u80dc\u9ad8\u8001\u5927" };
		String[] texts = GameData.getAchievementTexts();
		int frame = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (!GameMenus.gameCanvas.isConfirmPressed()) {
				if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
				}
			} else {
				running = false;
			}
			GameMenus.gameCanvas.releaseKeys();
			frame++;
			Painter.drawAchievements(graphics, titles, texts, frame);
			flushAndPause();
			// The extra 200 ms per frame slows this screen's animation below the normal pace.
			GameData.sleep(200L);
		}
	}

	/**
	 * Equipment page in three states: 0 picks a hero from the tab row, 1 one of six slots, 2 a
	 * replacement from a 2 by 7 grid. Confirm in state 2 runs changeEquipment and returns to state
	 * 1; cancel goes back one state and leaves from state 0.
	 */
	private static void equipmentMenu() {
		int frame = 0;
		int heroFrame = 0;
		int[] heroCursor = { 0, 0 };
		int[] choiceCursor = { 0, -1 };
		int slot = 0;
		Hero[] heroes = GameData.party.getMates();
		Equipment[] choices = null;
		Hero hero = heroes[heroCursor[1]];
		Equipment[] equipped = hero.getEquipList();
		// 0 picks a hero, 1 a slot, 2 an item for the slot
		int state = 0;
		boolean running = true;
		int slide = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (state == 0) {
				heroFrame++;
				// Horizontal tabs, four visible, with wrap; a new hero reloads its equipment list.
				if (moveCursorList(heroCursor, 4, heroes.length, false, true)) {
					hero = heroes[heroCursor[1]];
					equipped = hero.getEquipList();
					heroFrame = 0;
					frame = 0;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					state = 1;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
				}
			} else if (state == 1) {
				// Mask 68 is 64 | 4; pickIndex then steps back on 64 and forward on 4 through its
				// masks 65 and 20, wrapping over six slots. slide records the direction for a
				// short offset animation.
				if (GameMenus.gameCanvas.isKeyPressed(68)) {
					slot = pickIndex(slot, 6, true);
					if (GameMenus.gameCanvas.isKeyPressed(64)) {
						slide = -3;
					} else {
						slide = 3;
					}
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					// choiceCursor[1] of 0 shows a selection; the -1 used in states 0 and 1 hides
					// it.
					choices = hero.listEquippable(slot);
					choiceCursor[1] = 0;
					choiceCursor[0] = 0;
					state = 2;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					state = 0;
				}
			} else if (state == 2) {
				if (moveCursorGrid(choiceCursor, 2, 7, choices.length)) {
					frame = 0;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					changeEquipment(hero, equipped, slot, itemAt(choices, choiceCursor));
					choiceCursor[1] = -1;
					state = 1;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					choiceCursor[1] = -1;
					state = 1;
				}
			}
			GameMenus.gameCanvas.releaseKeys();
			// Stats for the panel: in state 2, entries 2 and 3 are hp and mp plus calcRate's
			// result for current against candidate, and bonus compares the two items with maxHp
			// and maxMp added. Otherwise bonus describes the equipped item, and entries 2 and 3 of
			// both arrays become hp, mp, maxHp and maxMp.
			int[] stats = hero.getCombatStats(true);
			int[] bonus;
			if (state == 2) {
				Equipment current = equipped[slot];
				Equipment candidate = itemAt(choices, choiceCursor);
				int attack = hero.hp;
				stats[2] = hero.calcRate(0, slot, current, candidate, true) + attack;
				int defense = hero.mp;
				stats[3] = hero.calcRate(1, slot, current, candidate, true) + defense;
				bonus = ItemDatabase.compareStats(current, candidate);
				bonus[2] += hero.maxHp;
				bonus[3] += hero.maxMp;
			} else {
				bonus = ItemDatabase.getStats(equipped[slot], true);
				stats[2] = hero.hp;
				stats[3] = hero.mp;
				bonus[2] = hero.maxHp;
				bonus[3] = hero.maxMp;
			}
			// slide decays toward 0 by one per frame, so a slot change offsets the page for three
			// frames.
			if (slide > 0) {
				slide--;
			}
			if (slide < 0) {
				slide++;
			}
			frame++;
			Painter.drawStatusHeader(graphics, (byte) 0, true);
			Painter.drawButtonsAt(graphics, 110, 40, (byte) 20, (byte) 22);
			Painter.drawHeroTabs(graphics, heroCursor[0], heroCursor[1], heroes, heroFrame);
			Painter.drawEquipPage(graphics, hero, equipped, slot, choices, 2, 7, choiceCursor[0], choiceCursor[1], frame, slide, state, stats, bonus, 6);
			Painter.drawBoxButtons(graphics, Painter.LEFT, 76, Painter.WIDTH, 208, (byte) 20, (byte) 22);
			flushAndPause();
		}
	}

	/**
	 * Item page in four states: 0 chooses a tab, 1 a grid cell, 2 carries out the chosen action,
	 * and 3 animates stat changes after an item is used. The item cache is cleared on exit, and
	 * the result is always false.
	 */
	private static boolean itemMenu() {
		int frame = 0;
		int category = 0;
		int[] tabs = { 0, 1, 2, 3 };
		int tabCount = tabs.length;
		Hero[] heroes = GameData.party.getMates();
		// 1 forges, 2 sells, anything else uses or equips
		int action = -1;
		int[] heroCursor = { 0, 0 };
		Equipment[] items = getCategoryItems(0);
		Equipment item = null;
		// itemCursor[1] of -1 hides the grid selection while in state 0.
		int[] itemCursor = { 0, -1 };
		int state = 0;
		int[][] before = null;
		int[][] after = null;
		int[][] shown = null;
		int step = 0;
		boolean running = true;
		int heroFrame = -1;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (state == 0) {
				// Mask 17 (16 | 1) changes tab; pickIndex steps back on 1 and forward on 16 with
				// wrap, and the list reloads for the new tab.
				if (GameMenus.gameCanvas.isKeyPressed(17)) {
					if (tabs.length == 3) {
						category = pickIndex(Math.min(category, 2), tabCount, true);
						if (category == 2) {
							category = 3;
						}
					} else {
						category = pickIndex(category, tabCount, true);
					}
					items = getCategoryItems(category);
					frame = 0;
				} else if (!GameMenus.gameCanvas.isKeyPressed(4) && !GameMenus.gameCanvas.isConfirmPressed()) {
					if (GameMenus.gameCanvas.isCancelPressed()) {
						running = false;
					}
				} else {
					itemCursor[1] = 0;
					itemCursor[0] = 0;
					frame = 0;
					state++;
				}
			} else if (state == 1) {
				// A null item list skips movement, so only confirm or cancel can act.
				if (items != null && moveCursorGrid(itemCursor, 6, 6, items.length)) {
					frame = 0;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					// Confirm on an empty cell restarts the loop, skipping this frame's
					// releaseKeys and drawing.
					if (itemAt(items, itemCursor) == null) {
						continue;
					}
					action = -1;
					switch (category) {
					case 0:
					case 2:
						// The three-option menu appears only when the item has a recipe, and its
						// index 1 leads to forgeItem; otherwise the second option of the
						// two-option menu is mapped to 2, the selling action.
						if (findForgeIndex(itemAt(items, itemCursor)) >= 0) {
							action = selectMenu("", "\u88c5\u5907|\u953b\u9020|\u51fa\u552e");
							break;
						}
						action = selectMenu("", "\u88c5\u5907|\u51fa\u552e");
						if (action == 1) {
							action = 2;
						}
						break;
					case 1: {
						Equipment selected = itemAt(items, itemCursor);
						// Such items get a one-option menu whose choice maps to selling (2); the
						// rest get two options, with the second mapped to 2.
						if (!selected.broken && selected.minAttack <= 0 && selected.maxAttack <= 0 && selected.slotKind <= 0 && selected.setId <= 0) {
							action = selectMenu("", "\u51fa\u552e");
							if (action == 0) {
								action = 2;
							}
							break;
						}
						action = selectMenu("", "\u4f7f\u7528|\u51fa\u552e");
						if (action == 1) {
							action = 2;
						}
						break;
					}
					case 3:
						action = selectMenu("", "\u51fa\u552e");
						if (action == 0) {
							action = 2;
						}
						break;
					default:
						break;
					}
					// A cancelled menu leaves action at -1 and the state unchanged.
					if (action >= 0) {
						state++;
					}
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					state--;
					itemCursor[1] = -1;
					frame = 0;
				}
			} else if (state == 2) {
				item = itemAt(items, itemCursor);
				if (action == 1) {
					// The list reloads unless forgeItem returned -1.
					if (-1 != forgeItem(null, item)) {
						items = getCategoryItems(category);
					}
					state--;
				} else if (action == 2) {
					// The list reloads only when a sale took place.
					if (tradeItem(item, true)) {
						items = getCategoryItems(category);
					}
					state--;
				} else if (category == 1 && item.socketA == 2) {
					// Items with socketA 2 act on the whole party, with no hero to choose.
					before = GameData.party.getMateStats();
					after = GameData.party.useItemOn(null, item);
					// null when no mate accepted the item: back to the grid
					state += after != null ? 1 : -1;
					items = getCategoryItems(category);
				} else {
					// For category 1 the mates' stats are shown while a hero is chosen.
					if (shown == null && category == 1) {
						shown = GameData.party.getMateStats();
					}
					if (moveCursorList(heroCursor, 4, heroes.length, false, true)) {
						heroFrame = 0;
					} else if (GameMenus.gameCanvas.isConfirmPressed()) {
						Hero hero = heroes[heroCursor[1]];
						// A null entry in the mate list returns to the grid.
						if (hero == null) {
							state--;
						} else {
							switch (category) {
							case 0:
							case 2: {
								// previewEquip returns null when the hero cannot take the item,
								// and the reason shows. Category 0 asks for confirmation through
								// showStatChanges before equipping; category 2 equips at once.
								int[] changes = hero.previewEquip(item);
								if (changes == null) {
									showInfo(hero.lastFailReason);
								} else if (category == 0 && showStatChanges(hero, changes, true, true)) {
									hero.equipWithDiff(item);
								} else if (category == 2) {
									hero.equipWithDiff(item);
								}
								state--;
								break;
							}
							case 1: {
								// Stats before and after the use feed the state 3 animation.
								before = GameData.party.getMateStats();
								GameData.party.useItemOn(hero, item);
								after = GameData.party.getMateStats();
								state++;
								break;
							}
							case 3:
								// Category 3 prints to standard output and stays in state 2.
								System.out.println("\u5176\u4ed6\u7269\u54c1\u672a\u5b9e\u73b0");
								break;
							default:
								break;
							}
						}
						items = getCategoryItems(category);
						// heroFrame -2 plus the increment below leaves -1 after the choice.
						heroFrame = -2;
					} else if (GameMenus.gameCanvas.isCancelPressed()) {
						state--;
						heroFrame = -2;
					}
					heroFrame++;
					frame = 0;
				}
			} else if (state == 3) {
				// animates the status values from before to after
				if (step >= 15) {
					state = 1;
					shown = null;
					step = 0;
				} else {
					if (shown == null) {
						shown = new int[before.length][2];
					}
					step++;
					for (int i = 0; i < before.length; i++) {
						for (int j = 0; j < before[0].length; j++) {
							// Moves from before to after over the first ten steps and holds for
							// five: before 100, after 160, step 4 shows 100 + 60 * 4 / 10 = 124.
							shown[i][j] = before[i][j] + (after[i][j] - before[i][j]) * MathUtil.clamp(step, 0, 10) / 10;
						}
					}
				}
				frame = 0;
			}
			GameMenus.gameCanvas.releaseKeys();
			frame++;
			Painter.drawStatusHeader(graphics, (byte) 1, true);
			Painter.drawButtonsAt(graphics, 114, 31, (byte) 20, (byte) 22);
			Painter.drawItemTargets(graphics, heroCursor[0], heroCursor[1], heroes, heroFrame, shown, item);
			Painter.drawItemPage(graphics, 6, 6, category, itemCursor[0], itemCursor[1], items, frame, state == 1, tabs);
			flushAndPause();
		}
		Equipment.clearCache();
		return false;
	}

	/**
	 * Returns true when a skill is picked for use through SceneController.pendingCommand;
	 * runListMenu then closes.
	 */
	private static boolean skillMenu() {
		int heroFrame = -1;
		int infoFrame = -1;
		Hero[] heroes = GameData.party.getMates();
		Hero hero = heroes[0];
		Equipment[] skills = hero.getLearnedSkills();
		int[] skillCursor = { 0, -1 };
		int[] heroCursor = { 0, 0 };
		int state = 0;
		// Description of the first skill, or empty when the hero has none.
		String info = skills.length > 0 ? skills[0].getDescription() : "";
		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (state == 0) {
				heroFrame++;
				// Changing hero reloads its skills and hides the skill selection again.
				if (moveCursorList(heroCursor, 4, heroes.length, false, true)) {
					hero = heroes[heroCursor[1]];
					skills = hero.getLearnedSkills();
					skillCursor = new int[] { 0, -1 };
					heroFrame = 0;
					infoFrame = -1;
				} else if (GameMenus.gameCanvas.isConfirmPressed() && skills.length > 0) {
					skillCursor[0] = 0;
					skillCursor[1] = 0;
					Equipment skill = itemAt(skills, skillCursor);
					info = skill != null ? skill.getDescription() : "";
					state = 1;
					infoFrame = -1;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
				}
			} else if (state == 1) {
				// Five rows visible with wrap; the description follows the selection.
				if (moveCursorRange(skillCursor, 5, skills.length)) {
					info = itemAt(skills, skillCursor).getDescription();
					infoFrame = -1;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					Equipment skill = itemAt(skills, skillCursor);
					// A skill whose name starts and ends with the two checked strings can be used
					// here after confirmation, and returning true closes runListMenu. Skills with
					// subRank 2 and all others only show a message.
					if (skill.name.startsWith("\u610f\u5ff5") && skill.name.endsWith("\u6ce2")) {
						if (confirmYesNo("\u8981\u4f7f\u7528\u610f\u5ff5\u795e\u6ce2\u5417?")) {
							SceneController.pendingCommand = skill.durability;
							return true;
						}
					} else if (skill.subRank == 2) {
						showInfo("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528");
					} else {
						showInfo("\u53ea\u53ef\u5728\u6218\u6597\u4e2d\u4f7f\u7528");
					}
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					skillCursor[0] = 0;
					skillCursor[1] = -1;
					state = 0;
				}
			}
			infoFrame++;
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawStatusHeader(graphics, (byte) 4, true);
			Painter.drawHeroTabs(graphics, heroCursor[0], heroCursor[1], heroes, heroFrame);
			Painter.drawSkillPage(graphics, hero, skills, skillCursor[0], skillCursor[1], state == 0 ? hero.title : info, infoFrame);
			flushAndPause();
		}
		return false;
	}

	/**
	 * Skill tree page: state 0 picks a hero, state 1 moves over a tree of up to 3 rows and 4
	 * columns from row 1, column 0. Confirm on a learnable node offers the next tier for
	 * next.rageLoss bonusPoints. locked is recomputed whenever refreshLocks is set and drives the
	 * drawing.
	 */
	private static boolean skillTreeMenu() {
		boolean[][] locked = new boolean[3][4];
		Hero[] heroes = GameData.party.getMates();
		Hero hero = heroes[0];
		int[] heroCursor = { 0, 0 };
		Equipment[][] tree = hero.getSkillGrid();
		int[] node = { -1, -1 };
		Equipment current = null;
		Equipment next = null;
		int level = -1;
		int[] listCursor = { 0, -1 };
		int state = 0;
		boolean refreshLocks = true;
		boolean refreshNode = true;
		int nodeFrame = 0;
		int heroFrame = 0;
		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (state == 0) {
				heroFrame++;
				if (moveCursorList(heroCursor, 4, heroes.length, false, true)) {
					hero = heroes[heroCursor[1]];
					tree = hero.getSkillGrid();
					refreshLocks = true;
					nodeFrame = 0;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					hero = heroes[heroCursor[1]];
					tree = hero.getSkillGrid();
					// From the start node only a move right leaves it, since up and down both
					// exclude row 1, column 0 and left clamps back to column 0.
					node = new int[] { 1, 0 };
					current = hero.findFirstLearned(tree[node[0]][node[1]]);
					level = hero.findLearnedSkillIndex(tree[node[0]][node[1]]);
					next = hero.findNextTier(tree[node[0]][node[1]]);
					state = 1;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
				}
			} else if (state == 1) {
				nodeFrame++;
				// Up needs a non-null node above and is refused at row 0 and at the start node.
				if (GameMenus.gameCanvas.isKeyRepeated(1) && (node[0] != 1 || node[1] != 0) && node[0] > 0 && tree[node[0] - 1][node[1]] != null) {
					node[0]--;
					refreshNode = true;
					nodeFrame = -1;
				}
				if (GameMenus.gameCanvas.isKeyRepeated(16)) {
					refreshLocks = true;
					if ((node[0] != 1 || node[1] != 0) && node[0] < 2 && tree[node[0] + 1][node[1]] != null) {
						node[0]++;
						node[0] = MathUtil.clamp(node[0], 0, 2);
						refreshNode = true;
						nodeFrame = -1;
						refreshLocks = true;
					}
				} else if (GameMenus.gameCanvas.isKeyPressed(64)) {
					// Left is refused at row 0, column 1 and at row 2, column 1; elsewhere the
					// column is clamped to 0..3.
					if ((node[0] != 0 || node[1] != 1) && (node[0] != 2 || node[1] != 1)) {
						node[1]--;
						node[1] = MathUtil.clamp(node[1], 0, 3);
						refreshNode = true;
						nodeFrame = -1;
					}
				} else if (GameMenus.gameCanvas.isKeyPressed(4)) {
					// Right needs a node in the next column.
					if (node[1] < 3 && tree[node[0]][node[1] + 1] != null) {
						node[1]++;
						refreshNode = true;
						nodeFrame = -1;
					}
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					if (tree[node[0]][node[1]] != null) {
						boolean learnable;
						check: {
							// an unlearned skill needs its prerequisite skills at the required levels
							if (level == -1 && current.requiredSkills != null) {
								for (int i = 0; i < current.requiredSkills.length; i++) {
									Equipment required = ItemDatabase.getItem(2, current.requiredSkills[i]);
									// Skill levels start at 0 with -1 for unlearned, while
									// required levels start at 1: a required level of 2 needs
									// findLearnedSkillIndex to return at least 1.
									if (hero.findLearnedSkillIndex(required) + 1 < current.requiredLevels[i]) {
										showInfo("\u9886\u609f" + current.name + "\u9700\u8981\u4e60\u5f97\u7b49\u7ea7" + current.requiredLevels[i] + "\u7684" + required.name);
										learnable = false;
										break check;
									}
								}
							}
							learnable = true;
						}
						if (learnable) {
							// Top-tier check: a learned skill whose next tier has the same id, or
							// a single-tier skill already in skillIds, only gets a message.
							if (level > 0 && current.durability == next.durability || tree[node[0]][node[1]].skillTiers.length == 1 && current.durability == next.durability
									&& MathUtil.contains(tree[node[0]][node[1]].durability, hero.skillIds)) {
								showInfo(current.name + "\u5df2\u7ecf\u63d0\u5347\u5230\u6700\u9ad8\u7ea7");
							} else if (selectMenu(null, "\u63d0\u5347|\u8fd4\u56de") == 0) {
								// Without enough skill points, purchase 7 is offered instead;
								// points are deducted only when learnSkill succeeds.
								if (hero.bonusPoints < next.rageLoss) {
									GameData.purchase(7);
								} else if (hero.learnSkill(next.durability)) {
									showInfo(hero.lastFailReason);
									hero.bonusPoints -= next.rageLoss;
								}
							}
						}
					}
					refreshNode = true;
					refreshLocks = true;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					node = new int[] { -1, -1 };
					refreshNode = false;
					state = 0;
					level = -1;
					next = null;
					current = null;
				}
				if (refreshNode) {
					current = hero.findFirstLearned(tree[node[0]][node[1]]);
					level = hero.findLearnedSkillIndex(tree[node[0]][node[1]]);
					next = hero.findNextTier(tree[node[0]][node[1]]);
					refreshNode = false;
				}
			}
			// Column 0 nodes and learned nodes are open. An unlearned node elsewhere opens when
			// its first requirement is met: the loop clears the lock on its first pass and stops
			// at the first unmet requirement. Unlearned nodes without requirements stay locked.
			if (refreshLocks) {
				for (int row = 0; row < tree.length; row++) {
					for (int col = 0; col < tree[row].length; col++) {
						locked[row][col] = true;
						if (tree[row][col] != null) {
							if (col == 0) {
								locked[row][col] = false;
							} else {
								Equipment skill = hero.findFirstLearned(tree[row][col]);
								int skillLevel = hero.findLearnedSkillIndex(tree[row][col]);
								if (skillLevel >= 0) {
									locked[row][col] = false;
								} else if (skillLevel == -1 && skill != null && skill.requiredSkills != null) {
									for (int k = 0; k < skill.requiredSkills.length && hero.findLearnedSkillIndex(ItemDatabase.getItem(2, skill.requiredSkills[k])) + 1 >= skill.requiredLevels[k]; k++) {
										locked[row][col] = false;
									}
								}
							}
						}
					}
					refreshLocks = false;
				}
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawStatusHeader(graphics, (byte) 2, true);
			Painter.drawHeroTabs(graphics, heroCursor[0], heroCursor[1], heroes, heroFrame);
			Painter.drawSkillTree(graphics, hero, tree, node, current, next, level, nodeFrame, locked);
			flushAndPause();
		}
		return false;
	}

	/**
	 * Treasure page: seven slots in state 1 and a hero picker in state 0 for equipping. An upgrade
	 * moves an item one step along its GameData.treasureChains row once purchase 9 succeeds. The
	 * treasure actor is created once and kept in Painter.
	 */
	private static boolean treasureMenu() {
		if (Painter.treasureActor == null) {
			Painter.treasureActor = new Actor("/a_fabao", 0, true);
		}
		int heroFrame = -1;
		int itemFrame = -1;
		Hero[] heroes = GameData.party.getMates();
		BattleUnit owner = heroes[0];
		int slot = 0;
		boolean[] available = new boolean[GameData.treasureChains.length];
		int[] holders = new int[GameData.treasureChains.length];
		int[] heroCursor = { 0, 0 };
		Actor luckActor = new Actor("/a_xingyun", 0, true);
		// available and holders are read with treasures after each pickSlotItems call;
		// holders[slot] is a GameData.heroes index or negative.
		Equipment[] treasures = GameData.party.pickSlotItems(available, holders);
		int state = 1;
		boolean running = true;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (state == 0) {
				heroFrame++;
				if (moveCursorList(heroCursor, 4, heroes.length, false, true)) {
					owner = heroes[heroCursor[1]];
					heroFrame = 0;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					// Equips the selected slot's item to the chosen hero's unitType and reloads
					// the slots.
					GameData.party.equipToMate(treasures[slot], owner.unitType);
					treasures = GameData.party.pickSlotItems(available, holders);
					heroFrame = -1;
					state = 1;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					heroFrame = -1;
					state = 1;
				}
			} else if (state == 1) {
				// Slots clamp to 0..6 with no wrap.
				if (GameMenus.gameCanvas.isKeyRepeated(1)) {
					slot--;
					slot = MathUtil.clamp(slot, 0, 6);
					itemFrame = -1;
				} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
					slot++;
					slot = MathUtil.clamp(slot, 0, 6);
					itemFrame = -1;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					if (treasures[slot] != null) {
						int option = selectMenu(null, "\u88c5\u5907|\u5347\u7ea7|\u8fd4\u56de");
						if (option == 0) {
							// Equipping is refused while another hero holds the item, and the
							// message names that hero.
							if (!available[slot]) {
								showInfo(treasures[slot].name + "\u5728#ffff00" + GameData.heroes[holders[slot]].name + "@\u8eab\u4e0a");
							} else {
								state = 0;
							}
						} else if (option == 1) {
							// level is the item's position in its chain: in a chain of three ids,
							// position 1 upgrades to chain[2], and position 2 is already the top.
							int level = MathUtil.indexOf(treasures[slot].durability, GameData.treasureChains[slot]);
							if (level + 1 >= GameData.treasureChains[slot].length) {
								showInfo(treasures[slot].name + "\u5df2\u7ecf\u63d0\u5347\u5230\u6700\u9ad8\u7ea7\u522b");
								continue;
							}
							if (GameData.purchase(9)) {
								int[] chain = GameData.treasureChains[slot];
								level++;
								Equipment upgraded = ItemDatabase.getItem(0, chain[level]);
								// A held item is replaced on its holder; an unheld one adds the
								// new item to the stock. The old item leaves the stock in both
								// cases.
								if (holders[slot] >= 0) {
									GameData.heroes[holders[slot]].equipWithDiff(upgraded);
								} else {
									GameData.party.addPotion(upgraded.durability, 1);
								}
								GameData.party.consumePotion(treasures[slot].durability, 1);
								showInfo(treasures[slot].name + "\u5df2\u7ecf\u63d0\u5347\u7b49\u7ea7,\u8bf7\u53ca\u65f6\u5b58\u6863");
								treasures = GameData.party.pickSlotItems(available, holders);
							}
						}
					}
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
				}
				itemFrame++;
			}
			GameMenus.gameCanvas.releaseKeys();
			Painter.drawStatusHeader(graphics, (byte) 3, true);
			Painter.drawHeroTabs(graphics, heroCursor[0], heroCursor[1], heroes, heroFrame);
			Painter.drawTreasurePage(graphics, treasures, luckActor, available, holders, slot, itemFrame);
			flushAndPause();
		}
		return false;
	}

	/**
	 * Formation page over a 2 by 4 grid of rows and cells: column 3 toggles activeRows for that
	 * row, and state 0 picks a hero for the chosen cell. The code keeps at least one row active,
	 * refuses to activate an empty row and deactivates a row left empty. Scene actors refresh on
	 * exit.
	 */
	private static boolean formationMenu() {
		int heroFrame = -1;
		int infoFrame = 0;
		Hero[] heroes = GameData.party.getMates();
		// A reference to the party's array, so each toggle here changes party.rowEnabled directly.
		boolean[] activeRows = GameData.party.rowEnabled;
		Hero hero = heroes[0];
		int[] cell = { 0, 0 };
		Hero[][] formation = GameData.party.getMatesByRow();
		int[] heroCursor = { 0, 0 };
		int state = 1;
		boolean running = true;
		int row = 0;
		int otherRow = 1;
		Hero target = null;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (state == 0) {
				heroFrame++;
				if (moveCursorList(heroCursor, 4, heroes.length, false, true)) {
					hero = heroes[heroCursor[1]];
					heroFrame = 0;
					infoFrame = 0;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					// Empty cell: an undeployed hero joins the row, and a hero already in this row
					// only gets a message.
					if (target == null) {
						if (!hero.deployed) {
							hero.deployed = true;
							hero.row = (byte) row;
						} else if (hero.row == row) {
							showInfo(hero.name + "\u5df2\u7ecf\u5728" + (row == 0 ? "\u524d\u9635" : "\u540e\u9635"));
						} else if (!activeRows[row] && activeRows[otherRow] && GameData.party.countMatesInRow((byte) otherRow) == 1) {
							showInfo("\u53c2\u6218\u7684\u961f\u4f0d\u4e0d\u80fd\u4e3a\u7a7a");
						} else {
							hero.deployed = true;
							hero.row = (byte) row;
							// A row left without members becomes inactive.
							if (GameData.party.countMatesInRow((byte) otherRow) == 0) {
								activeRows[otherRow] = false;
							}
						}
					} else if (hero.deployed && hero.row == target.row) {
						showInfo(hero.name + "\u5df2\u7ecf\u5728" + (row == 0 ? "\u524d\u9635" : "\u540e\u9635"));
					} else {
						// With a target, the two heroes swap deployed flags and rows.
						boolean active = hero.deployed;
						hero.deployed = target.deployed;
						target.deployed = active;
						byte heroRow = hero.row;
						hero.row = target.row;
						target.row = heroRow;
					}
					formation = GameData.party.getMatesByRow();
					heroFrame = -1;
					state = 1;
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					heroFrame = -1;
					state = 1;
				}
			} else if (state == 1) {
				if (GameMenus.gameCanvas.isKeyRepeated(1)) {
					cell[0]--;
					cell[0] = MathUtil.clamp(cell[0], 0, 1);
					infoFrame = 0;
				} else if (GameMenus.gameCanvas.isKeyRepeated(16)) {
					cell[0]++;
					cell[0] = MathUtil.clamp(cell[0], 0, 1);
					infoFrame = 0;
				} else if (GameMenus.gameCanvas.isKeyRepeated(64)) {
					cell[1]--;
					cell[1] = MathUtil.clamp(cell[1], 0, 3);
					infoFrame = 0;
				} else if (GameMenus.gameCanvas.isKeyRepeated(4)) {
					cell[1]++;
					cell[1] = MathUtil.clamp(cell[1], 0, 3);
					infoFrame = 0;
				} else if (GameMenus.gameCanvas.isConfirmPressed()) {
					row = cell[0];
					otherRow = 1 - row;
					// the last column toggles whether the whole row fights
					if (cell[1] == 3) {
						if (selectMenu(null, activeRows[row] ? "\u5f85\u547d|\u8fd4\u56de" : "\u53c2\u6218|\u8fd4\u56de") == 0) {
							// Deactivating needs the other row active; activating needs members.
							if (activeRows[row]) {
								if (!activeRows[otherRow]) {
									showInfo("\u81f3\u5c11\u6709\u4e00\u961f\u4eba\u53c2\u52a0\u6218\u6597");
								} else {
									activeRows[row] = false;
								}
							} else if (GameData.party.countMatesInRow((byte) row) == 0) {
								showInfo((row == 0 ? "\u524d\u9635" : "\u540e\u9635") + "\u4e3a\u7a7a\uff0c\u4e0d\u80fd\u53c2\u6218");
							} else {
								activeRows[row] = true;
							}
						}
					} else {
						target = formation[cell[0]][cell[1]];
						if (target == null) {
							if (selectMenu(null, "\u9009\u4eba|\u8fd4\u56de") == 0) {
								state = 0;
							}
						} else {
							int option = selectMenu(null, "\u66ff\u6362|\u4f11\u606f|\u8fd4\u56de");
							if (option == 0) {
								state = 0;
							} else if (option == 1) {
								// Resting a row's last member also deactivates the row, and is
								// refused while the other row is inactive.
								if (GameData.party.countMatesInRow((byte) row) == 1) {
									if (!activeRows[otherRow]) {
										showInfo("\u53c2\u6218\u961f\u4f0d\u4e0d\u80fd\u4e3a\u7a7a");
									} else if (activeRows[otherRow]) {
										activeRows[row] = false;
										target.deployed = false;
									}
								} else {
									target.deployed = false;
								}
							}
						}
						formation = GameData.party.getMatesByRow();
					}
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
				}
			}
			GameMenus.gameCanvas.releaseKeys();
			// Info line: the hero being placed in state 0, the fixed row text on column 3,
			// otherwise the occupant's name and title.
			StringBuffer buffer = new StringBuffer();
			if (state == 0) {
				buffer.append(hero.name);
				if (!hero.deployed) {
					buffer.append(" \u4f11\u606f\u4e2d|");
				} else {
					buffer.append(hero.row == 0 ? "  \u524d\u9635|" : " \u540e\u9635|");
				}
				buffer.append(hero.title);
			} else if (cell[1] == 3) {
				buffer.append("\u53c2\u6218\u961f\u4f0d\u83b7\u5f97100%\u7ecf\u9a8c\uff0c\u5f85\u547d\u961f\u4f0d\u53ea\u80fd\u83b7\u5f9770%\u7ecf\u9a8c\uff0c\u9664\u975e\u7279\u6b8a\u9700\u6c42\u6218\u6597\uff0c\u524d\u540e\u961f\u90fd\u8c03\u6574\u4e3a\u53c2\u5c55\u76f8\u5bf9\u7ecf\u9a8c\u66f4\u591a");
			} else if (formation[cell[0]][cell[1]] != null) {
				buffer.append(formation[cell[0]][cell[1]].name + " " + formation[cell[0]][cell[1]].title);
			}
			infoFrame++;
			Painter.drawStatusHeader(graphics, (byte) 5, true);
			Painter.drawHeroTabs(graphics, heroCursor[0], heroCursor[1], heroes, heroFrame);
			Painter.drawFormation(graphics, formation, cell, activeRows, buffer.toString(), infoFrame);
			flushAndPause();
		}
		// Actors in the current scene are refreshed so the formation changes show on leaving.
		GameData.currentScene.refreshActors();
		return false;
	}

	/**
	 * Collection list with six rows visible and wrap; rareCount is computed once on entry.
	 */
	private static boolean collectionMenu() {
		Equipment[] items = ItemDatabase.getCollection();
		int[] cursor = { 0, 0 };
		int rareCount = countRareItems(items);
		boolean running = true;
		int frame = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (!moveCursorRange(cursor, 6, items.length)) {
				if (GameMenus.gameCanvas.isConfirmPressed()) {
					// Only entries with experience above 0 open the detail view.
					if (cursor[1] < items.length && cursor[1] > -1 && items[cursor[1]].experience > 0) {
						showCollectionItem(items[cursor[1]], items);
						GameMenus.gameCanvas.releaseKeys();
						// After the detail view the loop restarts without drawing this frame.
						continue;
					}
				} else if (GameMenus.gameCanvas.isCancelPressed()) {
					running = false;
				}
			}
			GameMenus.gameCanvas.releaseKeys();
			frame++;
			Painter.drawCollection(graphics, rareCount, items, cursor[0], cursor[1], frame);
			flushAndPause();
		}
		return false;
	}

	/**
	 * Stops flash and shake and hides the overlay.
	 */
	public static void resetEffects() {
		Painter.flashFrames = 0;
		Painter.shakeFrames = 0;
		setOverlay(false);
	}

	public static void onEffectsReset() {}

	// Writes the recorded scene, variable and dialog traces to a CSV file
	private static boolean dumpTrace() {
		StringBuffer buffer = new StringBuffer();
		boolean written;
		try {
			// Creates the target when exists() reports false, then writes through a
			// DataOutputStream.
			com.a.a.d.b file = com.a.a.c.d.open("file://localhost/var.csv", 2);
			if (!file.exists()) {
				file.create();
			}
			DataOutputStream stream = file.openDataOutputStream();
			// Three sections: scene values on one comma-terminated line, one line per variable
			// starting with its index, then one line per dialog entry.
			stream.write("Scene Trace\r\n".getBytes());
			for (int i = 0; i < sceneTrace.size(); i++) {
				Integer integer = (Integer) sceneTrace.elementAt(i);
				stream.write((integer + ",").getBytes());
			}
			stream.write("\r\n\r\n".getBytes());
			stream.write("Var Trace\r\n".getBytes());
			// varTrace must already exist, which happens on the first traceVar call.
			for (int i = 0; i < varTrace.length; i++) {
				Vector vector = varTrace[i];
				stream.write((i + ",").getBytes());
				buffer.delete(0, buffer.length());
				for (int j = 0; j < vector.size(); j++) {
					Integer integer = (Integer) vector.elementAt(j);
					stream.write((integer.intValue() + ",").getBytes());
				}
				stream.write("\r\n".getBytes());
			}
			stream.write("\r\n\r\n".getBytes());
			stream.write("Dialog Trace\r\n".getBytes());
			for (int i = 0; i < dialogTrace.size(); i++) {
				// Dialog lines are encoded as gb2312; the other sections use the platform default
				// encoding.
				stream.write((dialogTrace.elementAt(i) + "\r\n").getBytes("gb2312"));
			}
			stream.flush();
			file.close();
			written = true;
		} catch (IOException e1) {
			e1.printStackTrace();
			written = false;
		}
		return written;
	}

	/**
	 * Lists every hero in GameData.heroes, not only the party; null on cancel.
	 */
	private static Hero pickHero() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < GameData.heroes.length; i++) {
			buffer.append(GameData.heroes[i].name + "|");
		}
		int index = selectMenu("\u9009\u62e9\u89d2\u8272", buffer.toString());
		return index < 0 ? null : GameData.heroes[index];
	}

	public static void init() {
		// menuIds and menuOrder are filled here; runMainMenu and runSceneMenu read them.
		initMainMenu();
		initSceneMenu();
		// A relaunch in the same process brings a new canvas; the static block saw only the first.
		gameCanvas = GameView.instance;
		graphics = gameCanvas.getGraphics();
	}

	/**
	 * Waits with anyKey false; returns true on accept and false on cancel.
	 */
	public static boolean waitConfirm() {
		return waitKey(false);
	}

	/**
	 * Ends each frame: shows the drawing, then GameData.nextFrame paces the loop.
	 */
	public static void flushAndPause() {
		gameCanvas.flush();
		GameData.nextFrame();
	}

	/**
	 * Cancelable list of mate names; the index maps back into the mates array, and cancel gives
	 * null.
	 */
	public static Hero chooseHero() {
		Hero[] heroes = GameData.party.getMates();
		String[] names = new String[heroes.length];
		for (int i = 0; i < heroes.length; i++) {
			names[i] = heroes[i].name;
		}
		int index = selectFromList(0, null, names, true);
		return index >= 0 ? heroes[index] : null;
	}

	/**
	 * Defaults by key: volume 5, then 0, 1, 1 and 0 for keys 1 to 4, each a position in that
	 * option's value list.
	 */
	public static void initSettings() {
		intSettings = new int[] { 5, 0, 1, 1, 0 };
		// hasVibrator holds the result of vibrate(0) on the display.
		hasVibrator = com.a.a.e.j.getDisplay(GameMIDlet.instance).vibrate(0);
	}

	/**
	 * Six main menu entries, each a mainMenuLabels index and handleMainMenu case.
	 */
	public static void initMainMenu() {
		menuIds = new byte[] { 0, 1, 4, 3, 2, 5 };
	}

	/**
	 * Title screen: returns 0 on confirm and -1 on cancel.
	 */
	public static int showTitle(com.a.a.e.o canvas) {
		boolean running = true;
		com.a.a.e.p logo = MathUtil.loadImage("/h1.png");
		// The logo sits a quarter of the free height down: a 120-pixel logo gives logoY 60 and
		// text from 190.
		int logoY = (360 - logo.getHeight()) / 4;
		int textY = logo.getHeight() + logoY + 10;
		int frame = 0;
		int result = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isConfirmPressed()) {
				running = false;
				result = 0;
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				running = false;
				result = -1;
			}
			GameMenus.gameCanvas.releaseKeys();
			frame++;
			GameMenus.gameCanvas.clearScreen();
			canvas.drawImage(logo, 180, logoY, GameView.ANCHOR_TOP);
			Painter.drawPromoText(canvas, frame,
					"\u300a\u4e5d\u5929\u7f25\u7f08\u5f552\u5929\u4e0b\u65e0\u53cc\u300b\u7537\u751f\u4e0a\u763e\u5973\u751f\u773c\u7ea2\uff01\u611f\u53d7\u4e0d\u4e00\u6837\u7684\u624b\u673a\u6b66\u4fa0",
					20, textY, 320, 360 - textY - GameView.lineSpacing - 6);
			canvas.setColor(-1);
			canvas.drawString("\u514d\u8d39\u8bd5\u73a9", 0, 334, GameView.ANCHOR_BOTTOM_LEFT);
			canvas.drawString("\u9000\u51fa\u6e38\u620f", 360, 334, GameView.ANCHOR_BOTTOM_RIGHT);
			flushAndPause();
		}
		return result;
	}

	/**
	 * Item picker on a 6 by 4 grid over the menu background.
	 */
	public static Equipment pickItemGrid(Equipment[] items, Hero hero) {
		return pickItem(items, 6, 4, true);
	}

	/**
	 * Type 0 does nothing, 1 flashes 16711680, 2 flashes 16777215, and other types flash colour 0;
	 * flash still checks the setting.
	 */
	public static void flashByType(int frames, byte type) {
		int color = 0;
		if (type != 0) {
			if (type == 1) {
				color = 16711680;
			} else if (type == 2) {
				color = 16777215;
			}
			flash(frames, color);
		}
	}

	/**
	 * Writes values[i] to key keys[i] for each i without stopping early, so every side effect
	 * runs; keys must be at least as long as values.
	 */
	public static boolean applyChanges(int[] keys, int[] values) {
		boolean changed = false;
		for (int i = 0; i < values.length; i++) {
			if (setIntSetting(keys[i], values[i])) {
				changed = true;
			}
		}
		return changed;
	}

	public static void playCg(int index, String text) {
		playCgScene(index, text);
	}

	/**
	 * values[i] goes to key i, so values longer than intSettings throws.
	 */
	public static boolean applySettings(int[] values) {
		boolean changed = false;
		for (int i = 0; i < values.length; i++) {
			if (setIntSetting(i, values[i])) {
				changed = true;
			}
		}
		return changed;
	}

	public static boolean confirm(String text, boolean centered) {
		return showConfirm(text, centered, null);
	}

	/**
	 * Blocks until cancel (false) or an accept (true); keys are reset first, and cancel is tested
	 * before accept.
	 */
	public static boolean waitKey(boolean anyKey) {
		boolean done = false;
		boolean accepted = false;
		GameMenus.gameCanvas.resetKeys();
		while (!done) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isCancelPressed()) {
				done = true;
				accepted = false;
			} else if (GameMenus.gameCanvas.isAcceptPressed(anyKey)) {
				done = true;
				accepted = true;
			}
			GameMenus.gameCanvas.releaseKeys();
			GameData.nextFrame();
		}
		return accepted;
	}

	/**
	 * 5 gives '+', '5', glyphs 12 and 6; -5 gives 13 and 6; with signed false, 5 gives only 6.
	 */
	public static byte[] encodeSigned(int value, boolean signed) {
		return signed && value >= 0 ? encodeText("+" + value) : encodeInt(value);
	}

	/**
	 * Cutscene: four darkening frames, four frames bringing in the picture under fewer overlays
	 * each time, an interactive hold, then the same in reverse back to the background. Each fade
	 * frame lasts 150 ms, and the images are released afterwards.
	 */
	private static void playCgScene(int index, String text) {
		Painter.setCutscene(true);
		for (int i = 0; i < 4; i++) {
			Painter.fillTranslucent(graphics, -1728053248, 0, 0, 360, 360, false);
			GameMenus.gameCanvas.flush();
			GameData.sleep(150L);
		}
		for (int i = 0; i < 4; i++) {
			Painter.drawCg(graphics, null, 0, index);
			// The overlay count falls from 4 to 1 over the four frames.
			for (int j = 0; j < 4 - i; j++) {
				Painter.fillTranslucent(graphics, -1728053248, 0, 0, 360, 360, false);
			}
			GameMenus.gameCanvas.flush();
			GameData.sleep(150L);
		}
		boolean running = true;
		int frame = 0;
		while (running) {
			GameMenus.gameCanvas.pollKeys();
			// Confirm or cancel counts only after ten frames, and the hint appears from then on.
			if (frame > 10) {
				if (!GameMenus.gameCanvas.isConfirmPressed()) {
					if (GameMenus.gameCanvas.isCancelPressed()) {
						running = false;
					}
				} else {
					running = false;
				}
			}
			GameMenus.gameCanvas.releaseKeys();
			int next = frame + 1;
			Painter.drawCg(graphics, text, frame, index);
			if (next > 10) {
				Painter.drawContinueHint(graphics);
			}
			flushAndPause();
			frame = next;
		}
		for (int i = 0; i < 4; i++) {
			Painter.fillTranslucent(graphics, -1728053248, 0, 0, 360, 360, false);
			GameMenus.gameCanvas.flush();
			GameData.sleep(150L);
		}
		for (int i = 0; i < 4; i++) {
			Painter.drawBackground(graphics);
			for (int j = 0; j < 4 - i; j++) {
				Painter.fillTranslucent(graphics, -1728053248, 0, 0, 360, 360, false);
			}
			GameMenus.gameCanvas.flush();
			GameData.sleep(150L);
		}
		MathUtil.releaseImages(2);
		// Index 0 releases one picture and any other index the other.
		MathUtil.releaseImage(index == 0 ? "/cg1.png" : "/cg2.png");
		MathUtil.collectGarbage();
	}

	/**
	 * Scrolling text page closed by cancel only; masks 1 and 16 move one line, and the bottom
	 * stops with the last screen full.
	 */
	public static void showTextPage(String text, boolean centered) {
		graphics.setFont(GameView.defaultFont);
		String[] lines = MathUtil.splitLines(text, '|', 335, true);
		// Lines per screen: 340 / lineSpacing, 17 at 20 pixels.
		int pageLines = 340 / GameView.lineSpacing;
		int first = 0;
		boolean done = false;
		while (!done) {
			GameMenus.gameCanvas.pollKeys();
			GameMenus.gameCanvas.drawPanel(graphics, 0, 0, 360, 360, Painter.screenPanelStyle);
			Painter.drawBoxButtons(graphics, 0, 0, 360, 360, (byte) -1, (byte) 22);
			graphics.setColor(16765952);
			for (int i = 0; i < pageLines && first + i < lines.length; i++) {
				if (centered) {
					GameMenus.gameCanvas.drawString(graphics, lines[first + i], 180, GameView.lineSpacing * i + 10, 1);
				} else {
					GameMenus.gameCanvas.drawString(graphics, lines[first + i], 10, GameView.lineSpacing * i + 10, 0);
				}
			}
			// Keys are read after drawing, so a scroll shows on the next frame.
			if (GameMenus.gameCanvas.isKeyRepeated(1) && first > 0) {
				first--;
			}
			if (GameMenus.gameCanvas.isKeyRepeated(16)) {
				if (first + pageLines < lines.length) {
					first++;
				}
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				done = true;
			}
			GameMenus.gameCanvas.releaseKeys();
			flushAndPause();
		}
	}

	public static void setOverlay(boolean visible) {
		Painter.overlayVisible = visible;
	}

	/**
	 * Stores the value, then for the volume key sets the volume to value * 10 and stops the music
	 * at 0 or restarts it otherwise. Other keys are only stored.
	 */
	public static boolean setIntSetting(int key, int value) {
		intSettings[key] = value;
		switch (key) {
		case OPTION_VOLUME:
			MathUtil.setVolume(value * 10);
			if (value <= 0) {
				MathUtil.stopMusic();
				break;
			}
			MathUtil.restartMusic();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Cancelable list from a '|'-separated string with no background; -1 on cancel.
	 */
	public static int selectMenu(String title, String options) {
		return selectWithText(0, title, options, true, null);
	}

	/**
	 * Acts only when the flash setting is above 0; flashFrames gets twice the requested count.
	 */
	public static void flash(int frames, int color) {
		if (getIntSetting(OPTION_FLASH) > 0) {
			Painter.flashColor = color;
			Painter.flashFrames = frames * 2;
		}
	}

	/**
	 * The first call sizes varTrace from GameData.getVarCount(); an index outside that size
	 * throws. Each value is also printed.
	 */
	public static void traceVar(int index, int value) {
		if (varTrace == null) {
			varTrace = new Vector[GameData.getVarCount()];
			for (int i = 0; i < varTrace.length; i++) {
				varTrace[i] = new Vector();
			}
		}
		varTrace[index].addElement(new Integer(value));
		System.out.println("setVar " + index + "  value " + value);
	}

	/**
	 * Message with no scene background.
	 */
	public static void showToast(String message, int maxLines) {
		showMessage(message, maxLines, null);
	}

	/**
	 * Message box, two lines per page. One trailing character of the two checked is dropped, and
	 * empty text shows nothing. In debug mode the text is only logged and printed. maxLines below
	 * 20 becomes -1, which waits for a key on each page; from 20 up a page also turns itself after
	 * maxLines + 1 frames. Every caller in this class passes values below 20.
	 */
	public static void showMessage(String message, int maxLines, SceneController scene) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}
		if ((message.endsWith("\u3002")) || (message.endsWith("\uff0c")))
			message = message.substring(0, message.length() - 1);
		if (message.length() <= 0)
			return;
		// Logged before the debug check, so the trace holds the text either way.
		traceDialog("-->" + message);
		if (MathUtil.debug) {
			System.out.println("-->" + message);
			if (MathUtil.debug)
				return;
		}
		int boxLeft = Painter.LEFT;
		int boxWidth = Painter.WIDTH;
		int left = boxLeft + 10;
		int width = boxWidth - 20;
		if (maxLines < 20)
			maxLines = -1;
		String[] lines = MathUtil.splitLines(message, '|', width, true);
		GameMenus.gameCanvas.resetKeys();
		// previousColor carries Painter.textColor as the last page left it into the next, so
		// colour markup continues across pages.
		int previousColor = Painter.defaultTextColor;
		int linesShown = MODE_DEFAULT;
		int i = 0;
		while (i < lines.length) {
			Painter.textColor = previousColor;
			if (scene != null) {
				Painter.drawBackground(graphics);
			}
			// A single remaining line gets the shorter box.
			if (i + 1 >= lines.length) {
				Painter.drawDialogBox(graphics, boxLeft, 146, boxWidth, 32);
				Painter.drawRichText(graphics, left, 162, width, lines[i], true);
			} else {
				Painter.drawDialogBox(graphics, boxLeft, 140, boxWidth, 48);
				Painter.drawRichText(graphics, left, 154, width, lines[i], true);
				Painter.drawRichText(graphics, left, 174, width, lines[(i + 1)], true);
			}
			linesShown++;
			GameMenus.gameCanvas.flush();
			GameData.nextFrame();
			GameMenus.gameCanvas.pollKeys();
			// two lines per page; a key or the time limit turns the page
			if ((maxLines <= 0) || (linesShown <= maxLines)) {
				// linesShown is at least 1 here, so any key turns the page.
				if (linesShown > 0 && GameMenus.gameCanvas.isAnyKeyPressed()) {
					i += 2;
					previousColor = Painter.textColor;
					linesShown = 0;
				}
			} else {
				i += 2;
				previousColor = Painter.textColor;
				linesShown = 0;
			}
			GameMenus.gameCanvas.releaseKeys();
		}
		Painter.textColor = Painter.defaultTextColor;
	}

	/**
	 * Conversation box with a speaker name and an optional portrait; confirm advances two lines at
	 * a time. Debug mode and empty text both skip the display, but the line is logged in every
	 * case.
	 */
	public static void showTalk(String speaker, String text, SceneController scene, Actor portrait, int action) {
		traceDialog(speaker + ":" + text);
		if (MathUtil.debug) {
			System.out.println(speaker + ":" + text);
		}
		if (!MathUtil.debug && text != null && text.length() != 0) {
			String name = speaker.trim();
			// The portrait is placed at (290, 310) while talking and moved to (1000, 1000) with
			// active false afterwards.
			if (portrait != null && action >= 0) {
				portrait.active = true;
				portrait.x = 290;
				portrait.y = 310;
				portrait.setAnim(action, false);
			}
			String[] lines = MathUtil.splitLines(text, '|', 340, true);
			GameMenus.gameCanvas.resetKeys();
			int line = 0;
			while (line < lines.length) {
				Painter.drawScene(graphics, scene);
				if (portrait != null && action >= 0) {
					// now and then plays the last action of a looping portrait
					if (portrait.looping && action == 0) {
						if (MathUtil.random(30) == 0) {
							action = portrait.getAnimCount() - 1;
							portrait.setAnim(action, false);
						}
					} else if (portrait.looping && action == portrait.getAnimCount() - 1) {
						action = 0;
						portrait.setAnim(0, false);
					}
					portrait.draw(graphics);
				}
				Painter.drawSpeakerName(graphics, name, 50);
				Painter.drawTextPanel(graphics, 0, 310, 360, 50, (byte) 0);
				// Replays colour codes from the lines before this page so a colour set earlier
				// continues here.
				drawColoredLines(graphics, lines, line);
				for (int i = 0; i < 2; i++) {
					if (line + i < lines.length) {
						Painter.drawRichText(graphics, 10, i * 42 / 2 + 324, 360, lines[line + i], false);
					}
				}
				flushAndPause();
				GameMenus.gameCanvas.pollKeys();
				// Confirm advances by two lines.
				line = GameMenus.gameCanvas.isConfirmPressed() ? line + 2 : line;
				GameMenus.gameCanvas.releaseKeys();
			}
			if (portrait != null && action >= 0) {
				portrait.active = false;
				portrait.x = 1000;
				portrait.y = 1000;
			}
		}
	}

	/**
	 * Scrolls text in columns of 11 characters with font 1.
	 */
	public static void playScrollText(SceneController background, String text, boolean unusedFlag, int unusedValue)
	{
		scrollText(background, text, 11, 1);
	}

	/**
	 * Two-reward form of showRewards.
	 */
	public static void showReward(com.a.a.e.o canvas, int firstKind, int firstId, int secondKind, int secondId, int money, boolean first, boolean second)
	{
		int[] kinds = { firstKind, secondKind };
		int[] ids = { firstId, secondId };
		showRewards(kinds, ids, money, first, second);
	}
  /**
   * Blocking 60-frame text fade: 20 frames rising through alphas[0..19], 20 holding alphas[19],
   * and 20 falling back through alphas[19..0]. instantFade holds the last colour to the end
   * instead. No key ends it early.
   */
  public static void fadeTextLines(com.a.a.e.o canvas, String text, int color, boolean centered, boolean instantFade) {
    String[] lines = MathUtil.splitLines(text, '|', 320, true);
		// 3 lines of 24 pixels give top (360 - 72) / 2 = 144.
		int top = (360 - (24 * lines.length)) / 2;
    int[] alphas = MathUtil.fadeColors(20, 0, color);
		for (int frame = 0; frame < 60; frame++) {
			canvas.setColor(0);
			canvas.fillRect(0, 0, 360, 360);
			if (frame < 20)
			  canvas.setColor(alphas[frame]);
			else if ((instantFade) || (frame < 40))
        canvas.setColor(alphas[19]);
			else
				canvas.setColor(alphas[59 - frame]);
			for (int i = 0; i < lines.length; i++) {
				if (centered)
				  GameMenus.gameCanvas.drawString(canvas, lines[i], 180, top + i * 24, GameView.ANCHOR_CENTER);
				else
          GameMenus.gameCanvas.drawString(canvas, lines[i], 130, top + i * 24, GameView.ANCHOR_LEFT);
			}
			flushAndPause();
		}
	}
	// Sets the colour that is in effect after the given number of lines;
	// "#rrggbb" switches the colour, "@" restores the default
	public static void drawColoredLines(com.a.a.e.o canvas, String[] lines, int lineCount) {
		canvas.setColor(Painter.defaultTextColor);
		Painter.textColor = Painter.defaultTextColor;
		for (int i = 0; i < lineCount;) {
			if (i >= lines.length) {
				break;
			}
			String str = lines[i];
			for (int j = 0; j < str.length(); j++) {
				char c = str.charAt(j);
				// A '#' must be followed by six hex digits, parsed base 16 ('#00ff00' gives 65280)
				// before j skips them; fewer than six characters or non-hex digits throw.
				if (c == '#') {
					Painter.textColor = Integer.parseInt(new String(str.substring(j + 1, j + MODE_SEVEN)), 16);
					canvas.setColor(Painter.textColor);
					j += MODE_SIX;
				} else if (c == '@') {
					Painter.textColor = Painter.defaultTextColor;
					canvas.setColor(Painter.textColor);
				}
			}
			i++;
		}
	}

	/**
	 * descriptions are split at '$', one per collection stage (the last once done). Confirm switches to the upgraded
	 * item when one exists; cancel first leaves that view, then exits.
	 */
	public static void showCollectionItem(Equipment equipment, Equipment[] items) {
		String[] descriptions = MathUtil.splitLines(equipment.description, '$', 0, true);
		// The description index is the collection count minus 1, clamped to the list: a count of 3
		// with five descriptions gives index 2, and 0 gives index 0. From 100 on,
		// attackMods.length - 1 is used instead.
		int count = GameData.collectionCounts[equipment.durability] - 1;
		if (GameData.collectionCounts[equipment.durability] >= 100) {
			count = equipment.attackMods.length - 1;
		}
		String currentDescription = descriptions[MathUtil.clamp(count, 0, descriptions.length - 1)];
		// Upgrade item, or null when there is none, which disables the confirm toggle.
		Equipment alternateEquipment = ItemDatabase.getUpgrade(equipment);
		int rareItems = countRareItems(items);
		boolean active = true;
		boolean showAlternate = false;
		int animFrame = 0;
		while (active) {
			GameMenus.gameCanvas.pollKeys();
			if (GameMenus.gameCanvas.isConfirmPressed()) {
				if (alternateEquipment != null)
					showAlternate = !showAlternate;
			} else if (GameMenus.gameCanvas.isCancelPressed()) {
				if (showAlternate) {
					showAlternate = false;
				} else {
					active = false;
				}
			}
			GameMenus.gameCanvas.releaseKeys();
			animFrame++;
			Painter.drawItemDetail(graphics, equipment, currentDescription, alternateEquipment, animFrame, rareItems, items.length, showAlternate);
			flushAndPause();
		}
		Equipment.clearCache();
	}

	/**
	 * Story text over the scene with a shade, four lines per page; each page turns itself when
	 * drawPagedText reports it done, and the loop ends after the last page. There is no key input,
	 * and frames take 40 ms.
	 */
	public static void showStoryText(String text, int unusedValue) {
		boolean running = true;
		// Width 220 (240 clamped, minus 20), centred at left 70.
		int width = MathUtil.clamp(240, 0, 360) - 20;
		int left = (360 - width) / 2;
		String[] lines = MathUtil.splitLines(text, '|', width, true);
		int first = 0;
		int frame = 0;
		while (running) {
			Painter.drawSceneBackground(graphics, GameData.currentScene, false);
			Painter.drawShade(graphics);
			boolean pageDone = Painter.drawPagedText(graphics, frame, lines, left, 205, width, 135, first, 4);
			frame++;
			// 10 lines: pages start at 0, 4 and 8, and after the page at 8 the test 12 > 10 ends
			// the loop.
			if (pageDone) {
				running = first + 4 > lines.length ? false : running;
				first += 4;
				frame = 0;
			}
			GameMenus.gameCanvas.flush();
			GameData.sleep(40L);
		}
	}

	// Maps characters to glyph indices of the number font
	public static byte[] encodeText(String text) {
		byte[] glyphs = new byte[text.length()];
		for (int i = 0; i < glyphs.length; i++) {
			int code = text.charAt(i);
			switch (code) {
			// Space gives 0, '+' 12 and '-' 13; the other listed cases map further characters to
			// glyphs 11 to 16.
			case 32:
				glyphs[i] = 0;
				break;
			case 37:
				glyphs[i] = 15;
				break;
			case 43:
				glyphs[i] = 12;
				break;
			case 45:
				glyphs[i] = 13;
				break;
			case 47:
				glyphs[i] = 11;
				break;
			case 58:
				glyphs[i] = 14;
				break;
			case 66:
				glyphs[i] = 16;
				break;
			case 72:
				glyphs[i] = 15;
				break;
			case 83:
				glyphs[i] = 14;
				break;
			case 20043:
				glyphs[i] = 13;
				break;
			case 25265:
				glyphs[i] = 12;
				break;
			case 26292:
				glyphs[i] = 11;
				break;
			case 36991:
				glyphs[i] = 12;
				break;
			case 38378:
				glyphs[i] = 11;
				break;
			// Digits '0' to '9' become glyphs 1 to 10: '7' is 55 - 48 + 1 = 8.
			default:
				code -= 48;
				glyphs[i] = (byte) (code + 1);
				break;
			}
		}
		return glyphs;
	}

	/**
	 * Message that waits for a key on each page.
	 */
	public static void showInfo(String message) {
		showToast(message, -1);
	}

	/**
	 * Centred yes/no box with no background.
	 */
	public static boolean confirmYesNo(String question) {
		return confirm(question, true);
	}

	/**
	 * Appends to dialogTrace, which dumpTrace writes last.
	 */
	public static void traceDialog(String line) {
		dialogTrace.addElement(line);
	}
}

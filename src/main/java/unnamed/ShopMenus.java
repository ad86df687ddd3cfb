/*
 * Supplies the fixed layout numbers, colors, key codes, strings and game hooks that a purchase
 * dialog layer reads, and registers the shop's item entries with the shared GameData.messageBox
 * through its a(...) method. beginFrame and endFrame bracket one dialog frame: the first stamps
 * frameStartTime and polls keys, the second releases keys, flushes and sleeps so each frame lasts
 * at least 70 ms. The static bonusFlag and priceTier hold tier state that resetAll puts back to 1
 * and 2 before item entries are registered again.
 */
package unnamed;

import com.a.a.e.o;
import com.belranex.t11.XMessage;

import javax.microedition.midlet.MIDlet;

public class ShopMenus {
    private static final int menuLimit = 15;
    /**
     * Set back to 1 by resetTiers; the tiered menu overwrites it with the message box's own
     * bonusFlag and passes it to every entry.
     */
    public static int bonusFlag = 1;
    /**
     * Last price tier picked by selectTier: 4 for tier 6, else 2; resetTiers restores 2.
     */
    public static int priceTier = 2;

    /**
     * Millisecond timestamp written by beginFrame and read by endFrame to work out how long to
     * sleep, so the two must be called as a pair.
     */
    static long frameStartTime = 0;

    /**
     * Indexed by costId through getCost. Valid ids run 0 to 10, and index 0 holds -1; any other id
     * throws ArrayIndexOutOfBoundsException.
     */
    static int[] costs = new int[]{-1, 3, 2, 3, 1, 2, 4, 2, 1, 2, 1};
    /**
     * Parallel to costs and read through getLevelCap with the same costId, so both arrays must
     * keep the same length and order.
     */
    static int[] levelCaps = new int[]{-1, 10, 13, 10, 2, 15, 1, 15, 3, 15, 3};

    /**
     * Always draws the dialog over the full 360-by-360 area from the origin, the same size
     * getScreenWidth and getScreenHeight report, whatever left and top are.
     */
    public static void showDialog(String title, String message, int left, int top) {
        Painter.drawDialog(GameData.graphics, 0, 0, 360, 360, title, message);
    }

    static void start(String[] args) {
    }

    /**
     * Unlike tierFor, this stores its result in priceTier and ignores MathUtil.mdoEnabled: 6 gives
     * 4, while any other value, 5 or 7 for instance, gives 2.
     */
    static int selectTier(int nextTier) {
        if (nextTier == 6) {
            priceTier = 4;
        } else {
            priceTier = 2;
        }
        return priceTier;
    }

    /**
     * Passes straight to GameData.mayOffer; the result depends only on that method.
     */
    static boolean isUnlocked(int nextTier) {
        return GameData.mayOffer(nextTier);
    }

    /**
     * Computes the tier without storing it: 4 only when nextTier is 6 and MathUtil.mdoEnabled is
     * true, so tier 6 with the flag off gives 2.
     */
    static int tierFor(int nextTier) {
        return nextTier == 6 && MathUtil.mdoEnabled ? 4 : 2;
    }

    /**
     * Logs the id to standard output on every call, then returns the table entry, for example
     * costId 4 gives 1.
     */
    static int getCost(int costId) {
        System.out.println("////////////////////costId " + costId);
        return costs[costId];
    }

    /**
     * Delegates to MathUtil.splitLines, always passing false as its last argument.
     */
    static String[] splitText(String text, char separator, int count) {
        return MathUtil.splitLines(text, separator, count, false);
    }

    static String getServiceNotice() {
        return "\u4f60\u5c06\u9009\u62e9\u4f7f\u7528\u793a\u4f8b\u79d1\u6280\u516c\u53f8\u63d0\u4f9b\u7684\u77ed\u4fe1\u4e92\u52a8\u4e1a\u52a1\uFF0C\u4fe1\u606F\u8D391\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\uFF0C\u7EE7\u7EED\u70B9\u64AD\u5F00\u59CB\u4EAB\u53D7\u670D\u52A1\uFF0C\u8FD4\u56DE\u5219\u4E0D\u6263\u8D39\u3002\u5BA2\u670D\u7535\u8BDD\uFF1A4000000000";
    }

    /**
     * Builds a new two-element array on each call, so a caller may change it without affecting
     * later calls.
     */
    static String[] getButtonLabels() {
        return new String[]{"\u786E\u8BA4", "\u53D6\u6D88"};
    }

    static String getBlankTitle() {
        return "";
    }

    static String getBlankSubtitle() {
        return "";
    }

    static String getChannelPrefix() {
        return "X875 ";
    }

    static String getBuildTag() {
        return MathUtil.buildTag;
    }

    static String getSmsShortCode() {
        return "10660000";
    }

    static int getOriginX() {
        return 0;
    }

    static int getWhiteColor() {
        return 16777215;
    }

    static int getOriginY() {
        return 0;
    }

    static int getMenuWidth() {
        return MathUtil.menuWidth;
    }

    static int getMenuHeight() {
        return MathUtil.menuHeight;
    }

    static int getBackgroundColor() {
        return 16777215;
    }

    static int getTextColor() {
        return 16777215;
    }

    static int getScreenWidth() {
        return 360;
    }

    static int getScreenHeight() {
        return 360;
    }

    static o getGraphics() {
        return GameData.graphics;
    }

    /**
     * Must run before endFrame in each frame. It records the start time first so the frame length
     * includes key polling, then hands back the shared graphics object for drawing.
     */
    static o beginFrame() {
        frameStartTime = System.currentTimeMillis();
        GameView.instance.pollKeys();
        return getGraphics();
    }

    /**
     * Keys are released and the view flushed before the clock is read, so their cost counts toward
     * the 70 ms budget.
     */
    static void endFrame() {
        GameView.instance.releaseKeys();
        GameView.instance.flush();
        long nowTime = System.currentTimeMillis();
        // keep each frame at least 70 ms long
        if (nowTime - frameStartTime < 70) {
            // Example: a start of 1000 and a now of 1030 sleep 1000 + 70 - 1030 = 40 ms. A now of
            // 1090 skips the sleep, so slow frames are never shortened.
            GameData.sleep(frameStartTime + 70 - nowTime);
        }
    }

    /**
     * Returns GameView.currentState as it stands; nothing here filters it.
     */
    static int getPressedKeys() {
        return GameView.currentState;
    }

    /**
     * Checks only the 4096 key code; the direction codes below are separate values.
     */
    static boolean isAcceptPressed() {
        return GameView.instance.isKeyPressed(4096);
    }

    /**
     * Music counts as on for any volume setting above zero; zero or a negative setting means off.
     */
    static boolean isMusicEnabled() {
        return GameMenus.getIntSetting(GameMenus.OPTION_VOLUME) > 0;
    }

    /**
     * Same rule as music: any vibrate setting above zero enables it.
     */
    static boolean isVibrateEnabled() {
        return GameMenus.getIntSetting(GameMenus.OPTION_VIBRATE) > 0;
    }

    static boolean isDebugMode() {
        return false;
    }

    /**
     * The four direction codes 1, 16, 64 and 4 are the values GameView uses for up, down, left and
     * right.
     */
    static int getUpKey() {
        return 1;
    }

    static int getDownKey() {
        return 16;
    }

    static int getLeftKey() {
        return 64;
    }

    static int getRightKey() {
        return 4;
    }

    static String getChargeCode() {
        return "CHARGE_CODE";
    }

    static String getCodeLabel() {
        return MathUtil.getText(120);
    }

    static MIDlet getMidlet() {
        return GameMIDlet.instance;
    }

    /**
     * Same index rules as getCost, including -1 at index 0 and an exception past index 10.
     */
    static int getLevelCap(int costId) {
        return levelCaps[costId];
    }

    public static int getPanelLeft() {
        return 0;
    }

    /**
     * Derived from the other panel getters: 0 + 330 = 330, so changing the left edge or the width
     * moves the right edge with it.
     */
    public static int getPanelRight() {
        return getPanelLeft() + getPanelWidth();
    }

    public static int getPanelHeight() {
        return 330;
    }

    public static int getPanelWidth() {
        return 330;
    }

    public static int getPanelTop() {
        return 0;
    }

    /**
     * The background is painted first, and the whole 360-by-360 region is then refreshed so the
     * new pixels are pushed out.
     */
    public static void drawBackground() {
        Painter.drawBackground(GameData.graphics);
        GameData.graphics.refreshRegion(0, 0, 360, 360);
    }

    static String getRecordStoreName() {
        return "Save55_SMS_RS";
    }

    static int getNoneId() {
        return 0;
    }

    static void clearState() {
    }

    /**
     * Tier fields are reset before entries are registered, because the tiered builder reads and
     * replaces bonusFlag. This path registers entries with the M3 table.
     */
    static void resetAll() {
        resetTiers();
        showShopMenuM3();
    }

    static void setPaused(boolean paused) {
        GameView.instance.setPaused(paused);
    }

    /**
     * Restores the same starting values the field initialisers give.
     */
    private static void resetTiers() {
        bonusFlag = 1;
        priceTier = 2;
    }

    /**
     * Registers ten entries, ids 1 to 10, on the shared message box; the second arguments come
     * from the same list the default table uses for those ids.
     */
    private static void showShopMenuBase() {
        XMessage messageBox = GameData.messageBox;
        System.out.println("***********************addmdodata  mdo? " +MathUtil.mdoEnabled +"");
        // The two branches pass the same arguments except for item 6, whose seventh argument is 4
        // here and 2 in the else branch.
        if (MathUtil.mdoEnabled) {
            messageBox.a(1, 10, new String[]{"使用“灭魂刀”秒杀所有敌人，仅限本次，附送" + GameData.rewardAmount + "两，推荐仅对强力怪使用。"}, new String[]{"灭魂出，鬼神哭|您获得了" + GameData.rewardAmount + "两。"}, 0, 2, 2, "当前操作不可用");
            messageBox.a(2, 13, new String[]{"练级经验加倍，附送技能妙手空空，可以开启上锁宝箱，"}, new String[]{"获取两倍经验成功，妙手空空已经开启，功能已储存"}, 1, 2, 2, "不能重复购买");
            messageBox.a(3, 10, new String[]{"习得御剑飞行，"}, new String[]{"学会了御剑飞行。该功能已储存，重新游戏时无需再次购买"}, 1, 2, 2, "脚踏实地也很好");
            messageBox.a(4, 2, new String[]{"复活全部队友，附送" + GameData.rewardAmount + "两，"}, new String[]{"队友全部复活并获得了" + GameData.rewardAmount + "两。"}, 0, 2, 2, "");
            messageBox.a(5, 15, new String[]{"所有角色连升三级，助您畅行鬼域，附送" + GameData.rewardAmount + "两，"}, new String[]{"角色均已升级并获得了" + GameData.rewardAmount + "两,请到状态菜单中查看"}, 0, 2, 2, "角色均升级封顶|不必购买");
            messageBox.a(6, 1, new String[]{"窈窕淑女，君子好逑，帮助陆云向张傲雪表白"}, new String[]{"两情相悦，白首偕老，有情之人，终成眷属"}, 1, 4, 4, "");
            messageBox.a(7, 15, new String[]{"购买技能点,每位角色将获赠" + GameData.skillPoints + "个技能点，附送" + GameData.bonusItem + "，两"}, new String[]{"每位角色获得了" + GameData.skillPoints + "个技能点并获得了" + GameData.bonusItem + "两。|请注意即时存档"}, 0, 2, 2, "");
            messageBox.a(8, 3, new String[]{"喝下孟婆汤，重新做人，重置所有角色经脉，附送" + GameData.rewardAmount + "两，"}, new String[]{"所有角色的经脉已经重置并获得了" + GameData.rewardAmount + "两。请注意即时存档"}, 0, 2, 2, "");
            messageBox.a(9, 15, new String[]{"升级法宝，附送" + GameData.rewardAmount + "两，"}, new String[]{"法宝升级并获得了" + GameData.rewardAmount + "两。请注意即时存档"}, 0, 2, 2, "");
            messageBox.a(10, 3, new String[]{"购买仙元提高锻造成功率，附送" + GameData.rewardAmount + "两，"}, new String[]{"您得到了一个仙元并获得了" + GameData.rewardAmount + "两。|请注意即时存档"}, 0, 2, 2, "");
        } else {
            messageBox.a(1, 10, new String[]{"使用“灭魂刀”秒杀所有敌人，仅限本次，附送" + GameData.rewardAmount + "两，推荐仅对强力怪使用。"}, new String[]{"灭魂出，鬼神哭|您获得了" + GameData.rewardAmount + "两。"}, 0, 2, 2, "当前操作不可用");
            messageBox.a(2, 13, new String[]{"练级经验加倍，附送技能妙手空空，可以开启上锁宝箱，"}, new String[]{"获取两倍经验成功，妙手空空已经开启，功能已储存"}, 1, 2, 2, "不能重复购买");
            messageBox.a(3, 10, new String[]{"习得御剑飞行，"}, new String[]{"学会了御剑飞行。该功能已储存，重新游戏时无需再次购买"}, 1, 2, 2, "脚踏实地也很好");
            messageBox.a(4, 2, new String[]{"复活全部队友，附送" + GameData.rewardAmount + "两，"}, new String[]{"队友全部复活并获得了" + GameData.rewardAmount + "两。"}, 0, 2, 2, "");
            messageBox.a(5, 15, new String[]{"所有角色连升三级，助您畅行鬼域，附送" + GameData.rewardAmount + "两，"}, new String[]{"角色均已升级并获得了" + GameData.rewardAmount + "两,请到状态菜单中查看"}, 0, 2, 2, "角色均升级封顶|不必购买");
            messageBox.a(6, 1, new String[]{"窈窕淑女，君子好逑，帮助陆云向张傲雪表白"}, new String[]{"两情相悦，白首偕老，有情之人，终成眷属"}, 1, 4, 2, "");
            messageBox.a(7, 15, new String[]{"购买技能点,每位角色将获赠" + GameData.skillPoints + "个技能点，附送" + GameData.bonusItem + "，两"}, new String[]{"每位角色获得了" + GameData.skillPoints + "个技能点并获得了" + GameData.bonusItem + "两。|请注意即时存档"}, 0, 2, 2, "");
            messageBox.a(8, 3, new String[]{"喝下孟婆汤，重新做人，重置所有角色经脉，附送" + GameData.rewardAmount + "两，"}, new String[]{"所有角色的经脉已经重置并获得了" + GameData.rewardAmount + "两。请注意即时存档"}, 0, 2, 2, "");
            messageBox.a(9, 15, new String[]{"升级法宝，附送" + GameData.rewardAmount + "两，"}, new String[]{"法宝升级并获得了" + GameData.rewardAmount + "两。请注意即时存档"}, 0, 2, 2, "");
            messageBox.a(10, 3, new String[]{"购买仙元提高锻造成功率，附送" + GameData.rewardAmount + "两，"}, new String[]{"您得到了一个仙元并获得了" +GameData.rewardAmount + "两。|请注意即时存档"}, 0, 2, 2, "");
        }
    }

    /**
     * Casts the shared message box to TierMessageBox, so a box of any other type fails here with
     * ClassCastException before anything is registered.
     */
    private static void showShopMenuTiered() {
        TierMessageBox messageBox = (TierMessageBox) GameData.messageBox;
        // Copied before the calls below so that all thirteen entries share the box's current
        // value.
        bonusFlag = messageBox.bonusFlag;

        messageBox.a(1, 10, new String[]{"使用“灭魂刀”秒杀所有敌人，仅限本次，附送" + GameData.rewardAmount + "两，推荐仅对强力怪使用。"}, new String[]{"灭魂出，鬼神哭|您获得了" + GameData.rewardAmount + "两。"}, 0, 2, bonusFlag, "当前操作不可用");

        // Unlike the other tables, item 2 here passes single-element text arrays while keeping 2
        // as its fifth argument.
        messageBox.a(2, 13, new String[]{"练级经验永久加倍，"}, new String[]{"获取多倍经验成功，功能已储存"}, 2, 2, bonusFlag, "不能重复购买");

        messageBox.a(3, 10, new String[]{"永久习得御剑飞行，"}, new String[]{"学会了御剑飞行。该功能已储存，重新游戏时无需再次购买"}, 1, 2, bonusFlag, "脚踏实地也很好");

        messageBox.a(4, 2, new String[]{"复活全部队友，附送" + GameData.rewardAmount + "两，"}, new String[]{"队友全部复活并获得了" + GameData.rewardAmount + "两。"}, 0, 2, bonusFlag, "");

        messageBox.a(5, 15, new String[]{"所有角色连升三级，助您畅行鬼域，附送" + GameData.rewardAmount + "两，"}, new String[]{"角色均已升级并获得了" + GameData.rewardAmount + "两,请到状态菜单中查看"}, 0, 2, bonusFlag, "角色均升级封顶|不必购买");

        messageBox.a(6, 1, new String[]{"窈窕淑女，君子好逑，帮助陆云向张傲雪表白"}, new String[]{"两情相悦，白首偕老，有情之人，终成眷属"}, 1, 4, bonusFlag, "");

        messageBox.a(7, 15, new String[]{"购买技能点,每位角色将获赠" + GameData.skillPoints + "个技能点，附送" + GameData.bonusItem + "，两"}, new String[]{"每位角色获得了" + GameData.skillPoints + "个技能点并获得了" + GameData.bonusItem + "两。|请注意即时存档"}, 0, 2, bonusFlag, "");

        messageBox.a(8, 3, new String[]{"喝下孟婆汤，重新做人，重置所有角色经脉，附送" + GameData.rewardAmount + "两，"}, new String[]{"所有角色的经脉已经重置并获得了" + GameData.rewardAmount + "两。请注意即时存档"}, 0, 2, bonusFlag, "");

        messageBox.a(9, 15, new String[]{"升级法宝，附送" + GameData.rewardAmount + "两，"}, new String[]{"法宝升级并获得了" + GameData.rewardAmount + "两。请注意即时存档"}, 0, 2, bonusFlag, "");

        messageBox.a(10, 3, new String[]{"购买仙元提高锻造成功率，附送" + GameData.rewardAmount + "两，"}, new String[]{"您得到了一个仙元并获得了" + GameData.rewardAmount + "两。|请注意即时存档"}, 0, 2, bonusFlag, "");

        // Items 11 to 13 appear only in the thirteen-entry tables, not in the ten-entry base
        // table.
        messageBox.a(11, 3, new String[]{"购买金钱，使您鬼域无忧，获得8000两，"}, new String[]{"您获得了8000两。|请注意即时存档"}, 0, 2, bonusFlag, "");

        messageBox.a(12, 3, new String[]{ "突破等级极限，助您畅行鬼域，附送" + GameData.rewardAmount + "两，每位角色附送20技能点，"},new String[]{"等级上限已经开启，每位角色获得20技能点，并获得了" +  GameData.rewardAmount + "两。|请注意即时存档"},0,2,bonusFlag,"");

        messageBox.a(13, 3, new String[]{"开启妙手空空，开启上锁宝箱，鬼域珍奇异宝尽收囊中，附送" + GameData.rewardAmount + "两，"}, new String[]{"妙手空空已经开启，并获得了" + GameData.rewardAmount + "两。|请注意即时存档"}, 0, 2, bonusFlag, "");
    }

    /**
     * Registers thirteen entries with 2 fixed as the seventh argument for every item in place of
     * bonusFlag.
     */
    private static void showShopMenuDefault() {
        XMessage messageBox = GameData.messageBox;
        System.out.println("样本");
        messageBox.a(1, 10, new String[]{"使用“灭魂刀”秒杀所有敌人，仅限本次，附送" + GameData.rewardAmount + "两，推荐仅对强力怪使用。"}, new String[]{"灭魂出，鬼神哭|您获得了" + GameData.rewardAmount + "两。"}, 0, 2, 2, "当前操作不可用");
        // Item 2 passes two-element arrays for both texts, holding the same string twice.
        messageBox.a(2, 13, new String[]{"练级经验永久加倍，", "练级经验永久加倍，"}, new String[]{"获取多倍经验成功，功能已储存", "获取多倍经验成功，功能已储存"}, 2, 2, 2, "不能重复购买");
        messageBox.a(3, 10, new String[]{"永久习得御剑飞行，"}, new String[]{"学会了御剑飞行。该功能已储存，重新游戏时无需再次购买"}, 1, 2, 2, "脚踏实地也很好");
        messageBox.a(4, 2, new String[]{"复活全部队友，附送" + GameData.rewardAmount + "两，"}, new String[]{"队友全部复活并获得了" + GameData.rewardAmount + "两。"}, 0, 2, 2, "");
        messageBox.a(5, 15, new String[]{"所有角色连升三级，助您畅行鬼域，附送" + GameData.rewardAmount + "两，"}, new String[]{"角色均已升级并获得了" + GameData.rewardAmount + "两,请到状态菜单中查看"}, 0, 2, 2, "角色均升级封顶|不必购买");
        messageBox.a(6, 1, new String[]{"窈窕淑女，君子好逑，帮助陆云向张傲雪表白"}, new String[]{"两情相悦，白首偕老，有情之人，终成眷属"}, 1, 4, 2, "");
        messageBox.a(7, 15, new String[]{"购买技能点,每位角色将获赠" + GameData.skillPoints + "个技能点，附送" + GameData.bonusItem + "，两"}, new String[]{"每位角色获得了" + GameData.skillPoints + "个技能点并获得了" + GameData.bonusItem + "两。|请注意即时存档"}, 0, 2, 2, "");
        messageBox.a(8, 3, new String[]{"喝下孟婆汤，重新做人，重置所有角色经脉，附送" + GameData.rewardAmount + "两，"}, new String[]{"所有角色的经脉已经重置并获得了" + GameData.rewardAmount + "两。请注意即时存档"}, 0, 2, 2, "");
        messageBox.a(9, 15, new String[]{"升级法宝，附送" + GameData.rewardAmount + "两，"}, new String[]{"法宝升级并获得了" + GameData.rewardAmount + "两。请注意即时存档"}, 0, 2, 2, "");
        messageBox.a(10, 3, new String[]{"购买仙元提高锻造成功率，附送" + GameData.rewardAmount + "两，"}, new String[]{"您得到了一个仙元并获得了" + GameData.rewardAmount + "两。|请注意即时存档"}, 0, 2, 2, "");
        messageBox.a(11, 3, new String[]{"购买金钱，使您鬼域无忧，获得8000两，"}, new String[]{"您获得了8000两。|请注意即时存档"}, 0, 2, 2, "");
        messageBox.a(12, 3, new String[]{ "突破等级极限，助您畅行鬼域，附送" + GameData.rewardAmount + "两，每位角色附送20技能点，"},new String[]{"等级上限已经开启，每位角色获得20技能点，并获得了" +  GameData.rewardAmount + "两。|请注意即时存档"},0,2,2,"");
        messageBox.a(13, 3, new String[]{"开启妙手空空，开启上锁宝箱，鬼域珍奇异宝尽收囊中，附送" + GameData.rewardAmount + "两，"}, new String[]{"妙手空空已经开启，并获得了" + GameData.rewardAmount + "两。|请注意即时存档"}, 0, 2, 2, "");
    }


    /**
     * The table resetAll uses. It registers the same thirteen ids as the default table but with
     * its own second argument for each one.
     */
    private static void showShopMenuM3() {
        XMessage messageBox = GameData.messageBox;
        System.out.println("M3半动态");
        // StringBuffer appends give the same text as the + concatenation in the other tables;
        // GameData.rewardAmount is read at registration time, so a later change is not reflected
        // until the entries are registered again.
        messageBox.a(1, 43, new String[]{new StringBuffer().append("使用“灭魂刀”秒杀所有敌人，仅限本次，附送").append(GameData.rewardAmount).append("两，推荐仅对强力怪使用。").toString()}, new String[]{new StringBuffer().append("灭魂出，鬼神哭|您获得了").append(GameData.rewardAmount).append("两。").toString()}, 0, 2, 2, "当前操作不可用");
        // Item 2 again carries two-element text arrays and 2 as its fifth argument, as in the
        // default table.
        messageBox.a(2, 10, new String[]{"练级经验永久加倍，", "练级经验永久加倍，"}, new String[]{"获取多倍经验成功，功能已储存", "获取多倍经验成功，功能已储存"}, 2, 2, 2, "不能重复购买");
        messageBox.a(3, 17, new String[]{"永久习得御剑飞行，"}, new String[]{"学会了御剑飞行。该功能已储存，重新游戏时无需再次购买"}, 1, 2, 2, "脚踏实地也很好");
        messageBox.a(4, 12, new String[]{new StringBuffer().append("复活全部队友，附送").append(GameData.rewardAmount).append("两，").toString()}, new String[]{new StringBuffer().append("队友全部复活并获得了").append(GameData.rewardAmount).append("两。").toString()}, 0, 2, 2, "");
        messageBox.a(5, 14, new String[]{new StringBuffer().append("所有角色连升三级，助您畅行鬼域，附送").append(GameData.rewardAmount).append("两，").toString()}, new String[]{new StringBuffer().append("角色均已升级并获得了").append(GameData.rewardAmount).append("两,请到状态菜单中查看").toString()}, 0, 2, 2, "角色均升级封顶|不必购买");
        messageBox.a(6, 28, new String[]{"窈窕淑女，君子好逑，帮助陆云向张傲雪表白"}, new String[]{"两情相悦，白首偕老，有情之人，终成眷属"}, 1, 4, 2, "");
        messageBox.a(7, 32, new String[]{new StringBuffer().append("购买技能点,每位角色将获赠").append(GameData.skillPoints).append("个技能点，附送").append(GameData.bonusItem).append("，两").toString()}, new String[]{new StringBuffer().append("每位角色获得了").append(GameData.skillPoints).append("个技能点并获得了").append(GameData.bonusItem).append("两。|请注意即时存档").toString()}, 0, 2, 2, "");
        messageBox.a(8, 32, new String[]{new StringBuffer().append("喝下孟婆汤，重新做人，重置所有角色经脉，附送").append(GameData.rewardAmount).append("两，").toString()}, new String[]{new StringBuffer().append("所有角色的经脉已经重置并获得了").append(GameData.rewardAmount).append("两。请注意即时存档").toString()}, 0, 2, 2, "");
        messageBox.a(9, 33, new String[]{new StringBuffer().append("升级法宝，附送").append(GameData.rewardAmount).append("两，").toString()}, new String[]{new StringBuffer().append("法宝升级并获得了").append(GameData.rewardAmount).append("两。请注意即时存档").toString()}, 0, 2, 2, "");
        messageBox.a(10, 32, new String[]{new StringBuffer().append("购买仙元提高锻造成功率，附送").append(GameData.rewardAmount).append("两，").toString()}, new String[]{new StringBuffer().append("您得到了一个仙元并获得了").append(GameData.rewardAmount).append("两。|请注意即时存档").toString()}, 0, 2, 2, "");
        messageBox.a(11, 11, new String[]{"购买金钱，使您鬼域无忧，获得8000两，"}, new String[]{"您获得了8000两。|请注意即时存档"}, 0, 2, 2, "");
        messageBox.a(12, 14, new String[]{new StringBuffer().append("突破等级极限，助您畅行鬼域，附送").append(GameData.rewardAmount).append("两，每位角色附送20技能点，").toString()}, new String[]{new StringBuffer().append("等级上限已经开启，每位角色获得20技能点，并获得了").append(GameData.rewardAmount).append("两。|请注意即时存档").toString()}, 0, 2, 2, "");
        messageBox.a(13, 18, new String[]{new StringBuffer().append("开启妙手空空，开启上锁宝箱，鬼域珍奇异宝尽收囊中，附送").append(GameData.rewardAmount).append("两，").toString()}, new String[]{new StringBuffer().append("妙手空空已经开启，并获得了").append(GameData.rewardAmount).append("两。|请注意即时存档").toString()}, 0, 2, 2, "");
    }

    /**
     * A fixed constant; nothing else in this class reads it.
     */
    static int getVersion() {
        return 100;
    }
}

/*
 * Connects the NcdMessage base class to the game by forwarding each override to a static ShopMenus
 * method, or returning a fixed value, with no fields of its own. Fixed answers are null from c and
 * cQ and 0 from aD, cD and cE. It also adds two public methods without @Override, getMidlet and
 * getMessageCode, which expose the ShopMenus MIDlet and ShopMenus.getCost.
 */
package unnamed;

import com.belranex.t11.NcdMessage;

import javax.microedition.midlet.MIDlet;

public class NcdMessageAdapter extends NcdMessage {
   @Override
   public String bS() {
      return ShopMenus.getBlankTitle();
   }

   @Override
   public String bT() {
      return ShopMenus.getBlankSubtitle();
   }

   @Override
   public String[] bQ() {
      return ShopMenus.getButtonLabels();
   }

   @Override
   public int cK() {
      return ShopMenus.getScreenWidth();
   }

   @Override
   public int cL() {
      return ShopMenus.getScreenHeight();
   }

   @Override
   public com.a.a.e.o cM() {
      return ShopMenus.getGraphics();
   }

   @Override
   public com.a.a.e.o cN() {
      return ShopMenus.beginFrame();
   }

   @Override
   public void cO() {
      ShopMenus.endFrame();
   }

   /**
    * Key state comes from ShopMenus.getPressedKeys on each call; nothing is cached here.
    */
   @Override
   public int cP() {
      return ShopMenus.getPressedKeys();
   }

   /**
    * Always null.
    */
   @Override
   public com.a.a.e.l cQ() {
      return null;
   }

   @Override
   public boolean cR() {
      return ShopMenus.isAcceptPressed();
   }

   @Override
   public boolean cS() {
      return ShopMenus.isMusicEnabled();
   }

   @Override
   public boolean cT() {
      return ShopMenus.isVibrateEnabled();
   }

   @Override
   public boolean cU() {
      return ShopMenus.isDebugMode();
   }

   @Override
   public int cV() {
      return ShopMenus.getUpKey();
   }

   @Override
   public int cW() {
      return ShopMenus.getDownKey();
   }

   @Override
   public int cX() {
      return ShopMenus.getLeftKey();
   }

   @Override
   public int cY() {
      return ShopMenus.getRightKey();
   }

   @Override
   public String cz() {
      return ShopMenus.getRecordStoreName();
   }

   @Override
   public int db() {
      return ShopMenus.getNoneId();
   }

   @Override
   public void dc() {
      ShopMenus.clearState();
   }

   @Override
   public void dd() {
      ShopMenus.resetAll();
   }

   /**
    * The paused flag goes straight to ShopMenus.setPaused.
    */
   @Override
   public void f(boolean paused) {
      ShopMenus.setPaused(paused);
   }

   public MIDlet getMidlet() {
      return ShopMenus.getMidlet();
   }

   /**
    * Returns ShopMenus.getCost for value; QQCMSMessageAdapter's getMessageCodeAlt returns
    * getLevelCap instead.
    */
   public int getMessageCode(int value) {
      return ShopMenus.getCost(value);
   }

   @Override
   public boolean aE(int value) {
      return ShopMenus.isUnlocked(value);
   }

   /**
    * value goes to ShopMenus.tierFor unchanged.
    */
   @Override
   public int af(int value) {
      return ShopMenus.tierFor(value);
   }

   @Override
   public String[] b(String text, char separator, int width) {
      return ShopMenus.splitText(text, separator, width);
   }

   /**
    * Null for any arguments, without a ShopMenus call.
    */
   @Override
   public String[] c(String text, char separator) {
      return null;
   }

   @Override
   public int cB() {
      return ShopMenus.getMenuWidth();
   }

   @Override
   public int cC() {
      return ShopMenus.getMenuHeight();
   }

   /**
    * cD and cE give a fixed 0.
    */
   @Override
   public int cD() {
      return 0;
   }

   @Override
   public int cE() {
      return 0;
   }

   @Override
   public void cw() {
      ShopMenus.drawBackground();
   }

   @Override
   public int getVersion() {
      return ShopMenus.getVersion();
   }

   /**
    * title, text, x and y reach ShopMenus.showDialog in the same order.
    */
   @Override
   public void a(String title, String text, int x, int y) {
      ShopMenus.showDialog(title, text, x, y);
   }

   @Override
   public String bU() {
      return ShopMenus.getChannelPrefix();
   }

   @Override
   public String bV() {
      return ShopMenus.getBuildTag();
   }

   @Override
   public String bW() {
      return ShopMenus.getSmsShortCode();
   }

   @Override
   public int bX() {
      return ShopMenus.getOriginX();
   }

   @Override
   public int bY() {
      return ShopMenus.getWhiteColor();
   }

   @Override
   public int bZ() {
      return ShopMenus.getOriginY();
   }

   /**
    * Returns 0 for any value; DJMessageAdapter forwards aD to ShopMenus.selectTier instead.
    */
   @Override
   public int aD(int value) {
      return 0;
   }
}

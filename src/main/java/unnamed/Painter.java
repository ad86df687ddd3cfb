/*
 * Draws every screen of the game onto a 360x360 graphics object through static methods that share
 * a few private helpers for panels, highlights, text, bars and gradients. Callers pass in the data
 * to show, and each method lays it out at fixed coordinates. Some static state links one call to
 * the next: flash and shake counters set by other code are spent one frame per call, tick advances
 * with the HUD, weather, hint and target calls to drive blinking, and textColor carries rich-text
 * colour across lines. openStatusMenu captures a dimmed snapshot that drawBackground shows until
 * closeStatusMenu drops it. The battle layout is used wherever inBattle finds a current battle
 * with both sides set.
 */
package unnamed;

import com.a.a.e.o;
import com.a.a.e.p;

/**
 * Draws every screen of the menus, dialogs and battles on the 360x360 back buffer. All members
 * are static. Loops that call one draw method per frame get the whole frame from it; popups are
 * drawn over the previous frame, which stays in the back buffer.
 */
public class Painter {
    // Horizontal band of dialogs and status pages; the status content box is (LEFT, 76, WIDTH, 208).
    public static int LEFT = 20;
    /**
     * LEFT + WIDTH is 340, which leaves a 20-pixel margin on each side of the 360-wide screen;
     * right-aligned text is placed at LEFT + WIDTH minus a small inset.
     */
    public static int WIDTH = 320;
    // Colour of rich text: textColor is the colour in force, defaultTextColor the one '@' resets to.
    public static int defaultTextColor = 0xFFFFFF;
    public static int textColor = 0xFFFFFF;
    /**
     * Used for headings, gold amounts, speaker names and other title text.
     */
    public static int titleColor = 0xFFD400;
    /**
     * Used for selected labels, selection frames, arrows, the progress fill and the forge ring.
     */
    public static int highlightColor = 0xFE9C20;
    // Style ids handed to GameView.drawPanel.
    public static int dialogPanelStyle = 1;
    public static int screenPanelStyle = 0;
    // A flash fills the screen with flashColor on every other frame while flashFrames > 0.
    public static int flashColor;
    public static int flashFrames;
    // A shake moves the battle field back and forth on the chosen axes while shakeFrames > 0.
    public static int shakeFrames;
    public static boolean shakeVertical;
    public static boolean shakeHorizontal;
    // Dims the battle field under a skill's overlay.
    public static boolean overlayVisible;
    /**
     * drawTreasurePage draws this sprite on the selected treasure cell and advances it one frame
     * per call; when it is null nothing is drawn there.
     */
    public static Actor treasureActor;
    // The game screen as it was when the status menu opened; null while the menu is closed.
    private static p backgroundImage;

    /**
     * These three flags are read by drawHud, and only when no battle is running: the gold panel,
     * the party bars and the blinking hint mark.
     */
    private static boolean panelVisible;
    private static boolean statusVisible;
    private static boolean hintVisible;
    /**
     * When set, drawCg adds 30-pixel black bands at the top and bottom of the image.
     */
    private static boolean cutscene;
    /**
     * Counts beginShake calls. Bit 0 picks the x sign and bit 1 the y sign, so the field cycles
     * through four offsets: call 1 gives (-4, 2), 2 gives (4, -2), 3 gives (-4, -2) and 4 gives
     * (4, 2).
     */
    private static int shakeTick;
    /**
     * Shared animation counter. drawHud, drawWeather, drawContinueHint and drawTarget increment
     * it, and nothing here resets it, so every blink and bob driven by it keeps running across
     * screens.
     */
    private static int tick;

    private static final int PANEL = 0x24160A;
    private static final int BORDER = 0xC8A060;
    private static final int GREY = 0x808080;
    private static final int BAR_HP = 0xE02020;
    private static final int BAR_MP = 0x2060E0;
    /**
     * drawIcon indexes this table by the icon value modulo 8, so any icon byte maps to a colour.
     */
    private static final int[] ICON_COLORS = { 0xC0C0C0, 0xE06030, 0x40A0E0, 0x60C060, 0xE0C040, 0xC060E0, 0x40E0C0, 0xE04080 };
    /**
     * Centre points of the five forge cells, in the order drawForge lists its items; the connector
     * lines join (180,70) to (180,170) and run across from 80 to 280.
     */
    private static final int[][] FORGE_CELLS = { { 180, 70 }, { 80, 170 }, { 280, 170 }, { 180, 170 }, { 180, 290 } };
    /**
     * Name colours indexed by Equipment.qualityColor; every use takes the value modulo 5.
     */
    private static final int[] QUALITY = { 0xFFFFFF, 0xC7F21C, 0x10CA11, 0xFF13E7, 0xFFFF00 };
    // Number-font colours by font id: 0..8 as Equipment's stat colours, 9 damage, 10 restore.
    private static final int[] NUMBER_COLORS = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFBD8A6, 0xFFFFFF, 0xFF00FF, 0x00FF00, 0xFF3030, 0x30FF30 };
    // Number-font glyphs 11..16 (GameMenus.encodeText); 0 is a space and 1..10 the digits.
    private static final String GLYPH_SIGNS = "/+-:%B";
    // Soft-key captions by code: 20 confirm, 22 back.
    private static final String CAPTION_CONFIRM = "\u786e\u5b9a";
    private static final String CAPTION_BACK = "\u8fd4\u56de";
    // Captions of the status hub's seven tabs, also the titles of pages 0..5.
    private static final String[] TAB_NAMES = { "\u88c5\u5907", "\u7269\u54c1", "\u7ecf\u8109", "\u6cd5\u5b9d", "\u6280\u80fd", "\u9635\u578b", "\u4efb\u52a1" };
    /**
     * Category captions for drawItemPage, indexed by each tab's category id modulo 4.
     */
    private static final String[] ITEM_TABS = { "\u88c5\u5907", "\u7269\u54c1", "\u6cd5\u5b9d", "\u5176\u4ed6" };

    // ---- lifecycle ----

    public static void openStatusMenu() {
        // Renders the current screen into an off-screen image once, so the menus can repaint a
        // frozen, dimmed backdrop each frame instead of the live scene; calling it again replaces
        // the image.
        backgroundImage = snapshot();
    }

    public static void closeStatusMenu() {
        // Without the image, drawBackground goes back to drawing the live screen.
        backgroundImage = null;
    }

    public static void setCutscene(boolean on) {
        cutscene = on;
    }

    /**
     * Clears any pending flash, shake and overlay so an effect started earlier does not carry into
     * the painting that follows; endPaint clears them again afterwards.
     */
    public static void beginPaint() {
        flashFrames = 0;
        shakeFrames = 0;
        overlayVisible = false;
    }

    public static void endPaint() {
        flashFrames = 0;
        shakeFrames = 0;
        overlayVisible = false;
    }

    public static void setPanelVisible(boolean visible) {
        panelVisible = visible;
    }

    public static void setStatusVisible(boolean visible) {
        statusVisible = visible;
    }

    public static void setHintVisible(boolean visible) {
        hintVisible = visible;
    }

    // ---- backgrounds and effects ----

    public static void drawProgress(o g, int progress) {
        fill(g, 0, 0, 0, 360, 360);
        // Clamping keeps the fill inside its frame: 50 fills 236*50/100 = 118 pixels, 150 is
        // treated as 100 and -5 as 0.
        progress = Math.max(0, Math.min(100, progress));
        g.setColor(BORDER);
        g.drawRect(60, 200, 240, 12);
        g.setColor(highlightColor);
        // The fill starts two pixels inside the 240-wide frame and spans at most 236 pixels.
        g.fillRect(62, 202, 236 * progress / 100, 9);
        text(g, progress + "%", 180, 230, GameView.ANCHOR_CENTER, 0xFFFFFF);
    }

    public static void drawBackground(o g) {
        // After openStatusMenu the snapshot is drawn at the origin and covers the whole screen, so
        // nothing live shows through.
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        } else {
            drawMenuBackground(g);
        }
    }

    public static void drawMenuBackground(o g) {
        // In battle, drawScene spends the flash frame; on the map the flash is applied below.
        if (inBattle()) {
            drawScene(g);
            drawHud(g);
        } else {
            // With no scene, a fixed dark gradient stands in for the map.
            if (GameData.currentScene != null) {
                GameData.currentScene.render(g);
            } else {
                gradient(g, 0x101828, 0x302010);
            }
            // Each call counts down one flash frame, so a flash that is still pending keeps fading
            // out while a menu repaints over the map.
            applyFlash(g);
        }
    }

    // The battle field: backdrop, both sides' units, the skill overlay and the flash.
    public static void drawScene(o g) {
        int dx = 0;
        int dy = 0;
        // The offset alternates between +4 and -4 with the parity of the frames left, and each
        // call spends one frame: shakeFrames 6 draws +4, then 5 draws -4, and so on until 0.
        if (shakeFrames > 0) {
            int d = (shakeFrames & 1) == 0 ? 4 : -4;
            dx = shakeHorizontal ? d : 0;
            dy = shakeVertical ? d : 0;
            shakeFrames--;
        }
        // drawField undoes the translation itself, so the overlay, flash and HUD drawn afterwards
        // stay in place.
        drawField(g, dx, dy);
        if (overlayVisible) {
            // Dims the whole screen by half. With translucency off this draws nothing, because no
            // border is asked for.
            fillTranslucent(g, 0x80000000, 0, 0, 360, 360, false);
        }
        applyFlash(g);
    }

    public static void drawScene(o g, SceneController scene) {
        // A running battle takes precedence over the scene passed in; outside battle, a null scene
        // leaves the previous frame in the buffer.
        if (inBattle()) {
            drawScene(g);
            drawHud(g);
        } else if (scene != null) {
            scene.render(g);
        }
    }

    public static void drawSceneBackground(o g, SceneController scene, boolean unused) {
        if (inBattle()) {
            drawScene(g);
        } else if (scene != null && scene.map != null) {
            scene.drawMap(g);
        } else {
            gradient(g, 0x101828, 0x302010);
        }
    }

    // Animated backdrop for text with no scene: drifting stripes, then whatever is given.
    public static void drawWorld(o g, SceneController scene, Actor actor, String caption, int mode, int frame) {
        if (scene != null) {
            drawSceneBackground(g, scene, false);
        } else {
            gradient(g, 0x0C1420, 0x283848);
            g.setColor(0x3A5068);
            for (int i = 0; i < 8; i++) {
                // The eight lines are 48 pixels apart and move down mode+1 pixels per frame;
                // modulo 384 wraps them and -12 lets them enter above the top edge. For example
                // i=2, frame 10, mode 0 gives (96+10)%384-12 = 94.
                int y = (i * 48 + frame * (mode + 1)) % 384 - 12;
                g.drawLine(0, y, 360, y + 24);
            }
        }
        if (actor != null) {
            actor.drawAt(g, 0, 0);
        }
        if (caption != null) {
            // The caption is centred near the top, in the title colour, over the backdrop and
            // actor.
            text(g, caption, 180, 20, GameView.ANCHOR_CENTER, titleColor);
        }
    }

    public static void drawShade(o g) {
        // With translucency on, the band from y=195 down is darkened. With it off this call draws
        // nothing, because there is no border, so the check below paints the band solid black
        // instead.
        fillTranslucent(g, 0xAA000000, 0, 195, 360, 155, false);
        if (!translucent()) {
            fill(g, 0, 0, 195, 360, 155);
        }
        g.setColor(BORDER);
        // A border line marks the top of the band in either case.
        g.drawLine(0, 195, 360, 195);
    }

    /**
     * Fills with an ARGB colour when translucency (setting 3) is on. With it off a bordered panel
     * is filled opaque and a plain fill, a mere effect, is skipped. border adds a frame.
     */
    public static void fillTranslucent(o g, int argb, int x, int y, int w, int h, boolean border) {
        if (translucent()) {
            g.fillRectARGB(argb, x, y, w, h);
        } else if (border) {
            // Masking drops the alpha byte, so 0xDD1E140A is filled as the opaque 0x1E140A.
            fill(g, argb & 0xFFFFFF, x, y, w, h);
        }
        // The frame is drawn at w-1 by h-1 so it lies on the filled area's last row and column
        // instead of one pixel past them.
        if (border) {
            g.setColor(BORDER);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    // Draws the battle field shifted for Formation's shake cycles; endShake draws the HUD in place.
    public static void beginShake(o g) {
        shakeTick++;
        // Unlike drawScene, this ignores shakeFrames and draws neither overlay nor flash; endShake
        // then adds the HUD without any offset.
        drawField(g, (shakeTick & 1) == 0 ? 4 : -4, (shakeTick & 2) == 0 ? 2 : -2);
    }

    public static void endShake(o g) {
        drawHud(g);
    }

    private static void drawField(o g, int dx, int dy) {
        // The translate is reversed after drawing, so later calls on g use the unshifted origin.
        g.translate(dx, dy);
        drawField(g);
        g.translate(-dx, -dy);
    }

    // Shows the current game screen once, where a battle would repeat one frame.
    public static void present(o g) {
        drawMenuBackground(g);
        GameMenus.flushAndPause();
    }

    // Redraws the battle caption set by BattleManager.showCaption.
    public static void redrawCaption(o g) {
        // A null graphics object draws nothing, and so does a call made outside battle.
        if (g != null && inBattle()) {
            drawCaption(g);
        }
    }

    /**
     * In a battle: the caption and each hero's HP and MP. On the map: the party status, the gold
     * panel and the hint mark, as the scene's flags turn them on.
     */
    public static void drawHud(o g) {
        // tick advances on every call, in battle too, so the hint mark's blink rate follows how
        // often the HUD is painted.
        tick++;
        if (inBattle()) {
            drawCaption(g);
            BattleUnit[] units = BattleManager.currentBattle.playerSide.members;
            // A null member array counts as no heroes, so neither the backing panel nor any rows
            // are drawn.
            int n = units == null ? 0 : units.length;
            if (n > 0) {
                // The backing panel is 16 pixels per hero plus 6, anchored to the bottom edge:
                // three heroes give a panel from y=306 to 360.
                fillTranslucent(g, 0xAA000000, 0, 360 - 16 * n - 6, 200, 16 * n + 6, false);
            }
            for (int i = 0; i < n; i++) {
                BattleUnit u = units[i];
                // Rows stack up from the bottom so the last member sits lowest: with n=3, row 0 is
                // at y=312 and row 2 at y=344.
                int y = 360 - 16 * (n - i);
                // A hero at 0 hp or below has the name drawn in grey.
                text(g, u.name, 6, y + 6, GameView.ANCHOR_LEFT, u.hp > 0 ? 0xFFFFFF : GREY);
                bar(g, 70, y + 1, 60, 5, u.hp, u.maxHp, BAR_HP);
                bar(g, 70, y + 8, 60, 4, u.mp, u.maxMp, BAR_MP);
                text(g, String.valueOf(u.hp), 196, y + 6, GameView.ANCHOR_RIGHT, 0xFFFFFF);
            }
            return;
        }
        if (statusVisible && GameData.party != null) {
            Hero[] mates = GameData.party.getMates();
            // At most three party mates are shown, however many getMates returns.
            for (int i = 0; i < mates.length && i < 3; i++) {
                text(g, mates[i].name, 4, 10 + i * 16, GameView.ANCHOR_LEFT, 0xFFFFFF);
                bar(g, 64, 6 + i * 16, 50, 4, mates[i].hp, mates[i].maxHp, BAR_HP);
                bar(g, 64, 11 + i * 16, 50, 3, mates[i].mp, mates[i].maxMp, BAR_MP);
            }
        }
        if (panelVisible && GameData.party != null) {
            // Right-aligned against the screen edge, in the title colour.
            text(g, "$" + GameData.party.getGold(), 356, 10, GameView.ANCHOR_RIGHT, titleColor);
        }
        // The mark is drawn while bit 3 of tick is clear, so it shows for 8 calls and hides for
        // the next 8; an empty hint hides it entirely.
        if (hintVisible && GameData.hintText != null && GameData.hintText.length() > 0 && (tick & 8) == 0) {
            box(g, 330, 326, 26, 26);
            text(g, "?", 343, 339, GameView.ANCHOR_CENTER, highlightColor);
        }
    }

    // Falling rain over the scene.
    public static void drawWeather(o g) {
        tick++;
        g.setColor(0x9FB4C8);
        for (int i = 0; i < 40; i++) {
            // Each of the 40 drops starts at its own offset (97 and 53 per index) and moves 3
            // right and 11 down per call. Modulo 372 minus 6 keeps it within -6..365, so streaks
            // wrap in from just off-screen.
            int x = (i * 97 + tick * 3) % 372 - 6;
            int y = (i * 53 + tick * 11) % 372 - 6;
            // Each streak slants 3 pixels left over 9 down.
            g.drawLine(x, y, x - 3, y + 9);
        }
    }

    // An arrow at the top of the screen pointing from the hero toward the target.
    public static void drawTargetArrow(o g, Actor target, Actor hero) {
        int dx = target.x - hero.x;
        int dy = target.y - hero.y;
        // The Manhattan length sets the direction's scale without a square root, and max(1, ...)
        // avoids dividing by zero when both actors stand on the same spot.
        int len = Math.max(1, Math.abs(dx) + Math.abs(dy));
        int cx = 180;
        int cy = 40;
        // The tip lies 16 pixels along that direction from (180,40): a target 30 right and 10 down
        // gives len 40 and a tip at (192,44).
        int tx = cx + dx * 16 / len;
        int ty = cy + dy * 16 / len;
        g.setColor(highlightColor);
        g.drawLine(cx - dx * 8 / len, cy - dy * 8 / len, tx, ty);
        // The head's two base corners are the tip shifted both ways along the perpendicular (-dy,
        // dx) scaled by 6/len, and its apex lies 8/len further along the direction.
        g.fillTriangle(tx + dx * 8 / len, ty + dy * 8 / len, tx - dy * 6 / len, ty + dx * 6 / len, tx + dy * 6 / len, ty - dx * 6 / len);
    }

    // The hint text in a band whose centre is at y.
    public static void drawTextOverlay(o g, int y) {
        if (GameData.hintText == null || GameData.hintText.length() == 0) {
            return;
        }
        // Lines are wrapped 20 pixels narrower than the 320-wide band, leaving 10-pixel margins on
        // each side.
        String[] lines = MathUtil.splitLines(GameData.hintText, '|', WIDTH - 20, true);
        // Height is one lineSpacing per line plus 5 pixels of padding at the top and bottom, and
        // the band is centred on y.
        int h = lines.length * GameView.lineSpacing + 10;
        fillTranslucent(g, 0xAA000000, LEFT, y - h / 2, WIDTH, h, true);
        for (int i = 0; i < lines.length; i++) {
            text(g, lines[i], 180, y - h / 2 + 5 + GameView.lineSpacing * i + GameView.lineSpacing / 2, GameView.ANCHOR_CENTER, 0xFFFFFF);
        }
    }

    // ---- boxes, hints, text ----

    public static void drawBox(o g, int x, int y, int w, int h) {
        box(g, x, y, w, h);
    }

    public static void drawPopup(o g, int x, int y, int w, int h) {
        box(g, x, y, w, h);
        g.setColor(highlightColor);
        // A second frame 3 pixels inside the border sets a popup apart from a plain box.
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
    }

    public static void drawDialogBox(o g, int x, int y, int w, int h) {
        fillTranslucent(g, 0xDD1E140A, x, y, w, h, true);
    }

    public static void drawFrameBox(o g, int x, int y, int w, int h, int style) {
        box(g, x, y, w, h);
        // A positive style gives the inner frame the highlight colour; zero or negative gives it
        // the border colour.
        g.setColor(style > 0 ? highlightColor : BORDER);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        // A divider runs 26 pixels below the top, inset 6 pixels on each side.
        g.drawLine(x + 6, y + 26, x + w - 6, y + 26);
    }

    public static void drawTextPanel(o g, int x, int y, int w, int h, byte style) {
        fillTranslucent(g, 0xDD1E140A, x, y, w, h, true);
    }

    public static void drawSpeakerName(o g, String name, int x) {
        if (name == null || name.length() == 0) {
            return;
        }
        // The width fits the name plus 8 pixels of padding on each side; the box sits at the fixed
        // y=288, centred on x.
        int w = GameView.defaultFont.stringWidth(name) + 16;
        box(g, x - w / 2, 288, w, 22);
        text(g, name, x, 299, GameView.ANCHOR_CENTER, titleColor);
    }

    // A dialog of a title and a message ('|' breaks lines) in the given box, for the pay screens.
    public static void drawDialog(o g, int x, int y, int w, int h, String title, String message) {
        String[] lines = MathUtil.splitLines(message == null ? "" : message, '|', WIDTH - 20, true);
        // The height reserves one extra line for the title plus 30 pixels of padding. With a
        // lineSpacing of 16, two message lines give 78, which is centred vertically within h.
        int boxH = (lines.length + 1) * GameView.lineSpacing + 30;
        int top = y + (h - boxH) / 2;
        // The panel uses the fixed LEFT/WIDTH band offset by x; w only centres the title.
        fillTranslucent(g, 0xEE1E140A, x + LEFT, top, WIDTH, boxH, true);
        if (title != null) {
            text(g, title, x + w / 2, top + 8 + GameView.lineSpacing / 2, GameView.ANCHOR_CENTER, titleColor);
        }
        // textColor is reset first so that a colour left by an earlier rich-text call does not
        // leak into this dialog; within the dialog, a colour set on one line carries over to the
        // next.
        textColor = defaultTextColor;
        for (int i = 0; i < lines.length; i++) {
            drawRichText(g, x + LEFT + 10, top + 18 + GameView.lineSpacing * (i + 1) + GameView.lineSpacing / 2 - 8, WIDTH - 20, lines[i], true);
        }
    }

    // Captions of the two soft keys at the bottom corners of the box.
    public static void drawBoxButtons(o g, int x, int y, int w, int h, byte left, byte right) {
        // Codes other than 20 and 22 draw nothing, so passing -1 leaves that corner blank.
        caption(g, left, x + 4, y + h - 4, GameView.ANCHOR_BOTTOM_LEFT);
        caption(g, right, x + w - 4, y + h - 4, GameView.ANCHOR_BOTTOM_RIGHT);
    }

    public static void drawButtonsAt(o g, int x, int y, byte left, byte right) {
        caption(g, left, x, y, GameView.ANCHOR_CENTER);
        // The right caption mirrors x about the screen's centre line.
        caption(g, right, 360 - x, y, GameView.ANCHOR_CENTER);
    }

    public static void drawSoftKeys(o g, byte style, byte left, byte right) {
        drawBoxButtons(g, 0, 0, 360, 360, left, right);
    }

    public static void drawContinueHint(o g) {
        tick++;
        // The triangle is visible while bit 2 of tick is clear: 4 calls on, then 4 off.
        if ((tick & 4) == 0) {
            g.setColor(highlightColor);
            g.fillTriangle(340, 340, 352, 340, 346, 348);
        }
    }

    /**
     * One line with colour codes: "#rrggbb" switches colour, '@' goes back to defaultTextColor.
     * Starts in textColor and leaves the final colour there. y is the line's vertical centre.
     */
    public static void drawRichText(o g, int x, int y, int w, String line, boolean centered) {
        if (line == null) {
            return;
        }
        // The first pass strips the codes only to measure the text's width for centring.
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A '#' counts as a code only when six more characters follow it; a '#' closer to the
            // end is kept as text.
            if (c == '#' && i + 7 <= line.length()) {
                // Adding 6 here plus the loop's own increment steps past the '#' and its six
                // characters.
                i += 6;
            } else if (c != '@') {
                plain.append(c);
            }
        }
        int cx = centered ? x + (w - GameView.defaultFont.stringWidth(plain.toString())) / 2 : x;
        StringBuffer run = new StringBuffer();
        for (int i = 0; i <= line.length(); i++) {
            // A sentinel '@' at index length flushes the last run through the same path as a real
            // code.
            char c = i < line.length() ? line.charAt(i) : '@';
            boolean code = i == line.length() || c == '@' || (c == '#' && i + 7 <= line.length());
            if (!code) {
                run.append(c);
                continue;
            }
            if (run.length() > 0) {
                String s = run.toString();
                // Each run is drawn in the colour in force, then cx advances by its width, so runs
                // of different colours sit edge to edge.
                text(g, s, cx, y, GameView.ANCHOR_LEFT, textColor);
                cx += GameView.defaultFont.stringWidth(s);
                run.setLength(0);
            }
            // The sentinel only flushes the last run; it must not reset the colour, which is left
            // in textColor for the caller.
            if (i == line.length()) {
                break;
            }
            if (c == '@') {
                textColor = defaultTextColor;
            } else {
                try {
                    // The six characters after '#' are parsed as hex: "#FF8000" sets textColor to
                    // 0xFF8000.
                    textColor = Integer.parseInt(line.substring(i + 1, i + 7), 16);
                } catch (NumberFormatException e) {
                    // If they are not hex, all seven characters are kept as ordinary text at the
                    // start of the next run.
                    run.append(line.substring(i, i + 7));
                }
                i += 6;
            }
        }
    }

    /**
     * Types lines[first .. first+perPage) into the box, two characters a frame from frame 0.
     * Returns true once the whole page has stood for 25 frames.
     */
    public static boolean drawPagedText(o g, int frame, String[] lines, int x, int y, int w, int h, int first, int perPage) {
        // Two characters are revealed per frame and spent line by line: frame 5 allows 10, which
        // shows all of a 6-character first line and 4 characters of the second.
        int chars = Math.max(0, frame) * 2;
        int total = 0;
        int step = GameView.lineSpacing;
        // The window stops at the end of the array, so a short last page simply shows fewer lines.
        for (int i = first; i < lines.length && i < first + perPage; i++) {
            String line = lines[i];
            total += line.length();
            if (chars > 0) {
                String shown = chars >= line.length() ? line : line.substring(0, chars);
                text(g, shown, x, y + (i - first) * step + step / 2, GameView.ANCHOR_LEFT, defaultTextColor);
            }
            // chars can go below zero; the lines after that point stay hidden.
            chars -= line.length();
        }
        // The extra 50 characters at two per frame make the 25-frame hold: a 40-character page
        // finishes typing at frame 20 and returns true from frame 45.
        return frame * 2 >= total + 50;
    }

    public static void drawScrollBar(o g, int x, int y, int w, int h, boolean vertical, int pos, int max, int frame) {
        // max is the last scroll position (items minus visible rows), so a list that fits draws no
        // bar, and the divisions below never see zero.
        if (max <= 0) {
            return;
        }
        pos = Math.max(0, Math.min(max, pos));
        g.setColor(GREY);
        if (vertical) {
            int bx = x + w + 4;
            g.drawLine(bx, y, bx, y + h);
            // The thumb shrinks as positions are added but is never shorter than 8 pixels: h=180
            // with max=10 gives 180/11 = 16.
            int th = Math.max(8, h / (max + 1));
            g.setColor(highlightColor);
            // The thumb travels h - th and reaches the bottom exactly at pos == max: pos 5 of 10
            // with h=180 and th=16 puts it at y+82.
            g.fillRect(bx - 2, y + (h - th) * pos / max, 5, th);
        } else {
            int by = y + h + 4;
            g.drawLine(x, by, x + w, by);
            int tw = Math.max(8, w / (max + 1));
            g.setColor(highlightColor);
            g.fillRect(x + (w - tw) * pos / max, by - 2, tw, 5);
        }
    }

    // The number font: glyph bytes from GameMenus.encodeText; align 0 left, 1 right, 2 centre.
    public static void drawNumber(o g, byte font, int style, byte[] glyphs, int x, int y, byte align) {
        if (glyphs == null) {
            return;
        }
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < glyphs.length; i++) {
            int b = glyphs[i];
            if (b == 0) {
                s.append(' ');
            } else if (b >= 1 && b <= 10) {
                // Glyph 1 maps to '0' and glyph 10 to '9'.
                s.append((char) ('0' + b - 1));
            } else if (b >= 11 && b <= 16) {
                s.append(GLYPH_SIGNS.charAt(b - 11));
            } else {
                // Other values are shifted by 47, the same offset the digit branch effectively
                // uses, since 1+47 is the code of '0'.
                s.append((char) (b + 47));
            }
        }
        drawNumberText(g, font, style, s.toString(), x, y, align);
    }

    // Item icon: a small square in a colour per icon index.
    public static void drawIcon(o g, byte font, int style, byte icon, int x, int y, byte align) {
        // icon & 0xFF reads the byte as 0..255, so negative bytes still index the table.
        fill(g, ICON_COLORS[(icon & 0xFF) % ICON_COLORS.length], x, y, 10, 10);
        g.setColor(0xFFFFFF);
        // The outline is drawn 9x9 so that it covers the same 10x10 area as the fill.
        g.drawRect(x, y, 9, 9);
    }

    public static void drawNumberText(o g, byte font, int style, String value, int x, int y, byte align) {
        if (value == null) {
            return;
        }
        int anchor = align == 1 ? GameView.ANCHOR_RIGHT : align == 2 ? GameView.ANCHOR_CENTER : GameView.ANCHOR_LEFT;
        // Font ids wrap modulo 11, so font 12 takes the colour of font 1.
        int color = NUMBER_COLORS[(font & 0xFF) % NUMBER_COLORS.length];
        // The text is drawn 4 pixels below y, with a one-pixel black shadow.
        shadow(g, value, x, y + 4, anchor, color);
    }

    // Wraps text to w pixels, one line every lineHeight, and stops at maxHeight (0 = no limit).
    public static void drawWrappedText(o g, String text, int x, int y, int w, int lineHeight, int maxHeight) {
        if (text == null) {
            return;
        }
        String[] lines = MathUtil.splitLines(text, '|', w, true);
        // The colour already set on g is used, as drawItemPage sets yellow before calling. It is
        // reapplied after each line so that a colour change inside GameView.drawString does not
        // carry over to the next line.
        int color = g.getColor();
        for (int i = 0; i < lines.length; i++) {
            // A line is drawn only if it fits entirely: with lineHeight 16 and maxHeight 150, 9
            // lines fit because the 10th would end at 160.
            if (maxHeight > 0 && (i + 1) * lineHeight > maxHeight) {
                break;
            }
            GameView.drawString(g, lines[i], x, y + i * lineHeight + lineHeight / 2, GameView.ANCHOR_LEFT);
            g.setColor(color);
        }
    }

    public static void drawPromoText(o g, int frame, String text, int x, int y, int w, int h) {
        String[] lines = MathUtil.splitLines(text, '|', w, true);
        int step = GameView.lineSpacing;
        // At least one row is shown even when h is smaller than a line.
        int rows = Math.max(1, h / step);
        int first = lines.length <= rows ? 0 : (frame / 30) % (lines.length - rows + 1);
        for (int i = 0; i < rows && first + i < lines.length; i++) {
            // Rows alternate between the title colour and white, and the pattern flips every 8
            // frames.
            int color = (frame / 8 + i) % 2 == 0 ? titleColor : 0xFFFFFF;
            text(g, lines[first + i], x + w / 2, y + i * step + step / 2, GameView.ANCHOR_CENTER, color);
        }
    }

    // ---- menus and lists ----

    public static void drawMainMenu(o g, Actor logo, byte[] ids, String[] labels, int selected, int frame) {
        gradient(g, 0x081020, 0x402818);
        if (logo != null) {
            logo.drawAt(g, -180, -90);
            logo.advanceFrame();
        }
        int top = 180;
        // ids choose which labels appear and in what order; labels is indexed by the id, not by
        // the row.
        for (int i = 0; i < ids.length; i++) {
            // Rows are 26 pixels apart from y=180, and the selected row gets a box behind its
            // label.
            int y = top + i * 26;
            if (i == selected) {
                box(g, 110, y - 11, 140, 22);
            }
            text(g, labels[ids[i]], 180, y, GameView.ANCHOR_CENTER, i == selected ? highlightColor : 0xFFFFFF);
        }
    }

    public static void drawSceneMenu(o g, byte[] order, String[] labels, int selected, int frame) {
        drawMenuBackground(g);
        // The box fits the entries plus 8 pixels of padding at the top and bottom and is centred
        // vertically: 4 entries give 112, with the top at 124.
        int h = order.length * 24 + 16;
        int top = (360 - h) / 2;
        fillTranslucent(g, 0xDD1E140A, 110, top, 140, h, true);
        for (int i = 0; i < order.length; i++) {
            int y = top + 8 + i * 24 + 12;
            if (i == selected) {
                select(g, 116, y - 11, 128, 22);
            }
            text(g, labels[order[i]], 180, y, GameView.ANCHOR_CENTER, i == selected ? highlightColor : 0xFFFFFF);
        }
    }

    public static void drawSettings(o g, int first, int selected, int[] current, String[] keys, String[][] values, String[][] descriptions, int frame) {
        fillTranslucent(g, 0xEE1E140A, LEFT, 40, WIDTH, 280, true);
        // A four-row window starts at first; values[i][current[i]] is the option currently chosen
        // for setting i.
        for (int r = 0; r < 4 && first + r < keys.length; r++) {
            int i = first + r;
            int y = 70 + r * 32;
            if (i == selected) {
                select(g, LEFT + 8, y - 13, WIDTH - 16, 26);
            }
            text(g, keys[i], LEFT + 20, y, GameView.ANCHOR_LEFT, i == selected ? highlightColor : 0xFFFFFF);
            text(g, values[i][current[i]], LEFT + WIDTH - 60, y, GameView.ANCHOR_CENTER, titleColor);
            if (i == selected) {
                // Arrows flank the value only on the selected row.
                arrow(g, LEFT + WIDTH - 95, y, -1);
                arrow(g, LEFT + WIDTH - 25, y, 1);
            }
        }
        // Descriptions follow selected, whichever rows are on screen.
        String[] desc = descriptions[selected];
        // Description lines appear one at a time, one more every 4 frames: frame 9 shows 3 lines.
        int shown = Math.min(desc.length, frame / 4 + 1);
        for (int i = 0; i < shown; i++) {
            text(g, desc[i], 180, 214 + i * GameView.lineSpacing, GameView.ANCHOR_CENTER, 0xC0C0C0);
        }
        drawBoxButtons(g, LEFT, 40, WIDTH, 280, (byte) 20, (byte) 22);
    }

    public static void drawOptionList(o g, int first, int selected, String title, String[] options, SceneController scene, int visible) {
        // With no scene, the list is drawn over whatever the buffer already holds.
        if (scene != null) {
            drawScene(g, scene);
        }
        listBox(g, first, selected, title, options, visible, 180);
    }

    public static void drawChoiceList(o g, int first, int selected, String title, String[] options, SceneController background, int visible) {
        // The list is centred at y=250, lower than drawOptionList's 180, over the backdrop from
        // drawScene.
        drawScene(g, background);
        listBox(g, first, selected, title, options, visible, 250);
    }

    public static void drawSaveSlots(o g, String heading, int selected, boolean[] empty, p[] previews, String[] line1, String[] line2, int frame) {
        gradient(g, 0x101828, 0x281810);
        text(g, heading, 180, 24, GameView.ANCHOR_CENTER, titleColor);
        // 300 pixels are shared among the slots, with each slot capped at 90: 3 slots get 90 each,
        // 5 get 60.
        int h = Math.min(90, 300 / Math.max(1, empty.length));
        for (int i = 0; i < empty.length; i++) {
            int y = 46 + i * h;
            // The last 6 pixels of each slot are left as a gap before the next one.
            box(g, LEFT, y, WIDTH, h - 6);
            if (i == selected) {
                select(g, LEFT + 2, y + 2, WIDTH - 4, h - 10);
            }
            // An empty slot shows a grey placeholder and skips the preview and text lines.
            if (empty[i]) {
                text(g, "- - -", 180, y + (h - 6) / 2, GameView.ANCHOR_CENTER, GREY);
                continue;
            }
            if (previews != null && previews[i] != null) {
                // The preview is left-anchored at the slot's vertical centre; without one, a plain
                // block takes its place.
                g.drawImage(previews[i], LEFT + 6, y + (h - 6) / 2, GameView.ANCHOR_LEFT);
            } else {
                fill(g, 0x405060, LEFT + 6, y + 6, 50, h - 18);
            }
            text(g, line1[i], LEFT + 70, y + (h - 6) / 3, GameView.ANCHOR_LEFT, 0xFFFFFF);
            text(g, line2[i], LEFT + 70, y + (h - 6) * 2 / 3, GameView.ANCHOR_LEFT, 0xC0C0C0);
        }
    }

    public static void drawAchievements(o g, String[] titles, String[] texts, int frame) {
        gradient(g, 0x101828, 0x281810);
        for (int i = 0; i < titles.length; i++) {
            int y = 20 + i * 42;
            box(g, LEFT, y, WIDTH, 38);
            text(g, titles[i], LEFT + 10, y + 19, GameView.ANCHOR_LEFT, titleColor);
            // texts may be null or shorter than titles; the missing entries draw as empty text.
            text(g, texts == null || i >= texts.length ? "" : texts[i], LEFT + WIDTH - 10, y + 19, GameView.ANCHOR_RIGHT, 0xFFFFFF);
        }
    }

    public static void drawTradeDialog(o g, String title, int count, int limit, int totalPrice) {
        box(g, 80, 120, 200, 110);
        text(g, title, 180, 140, GameView.ANCHOR_CENTER, titleColor);
        text(g, count + "/" + limit, 180, 172, GameView.ANCHOR_CENTER, 0xFFFFFF);
        // Arrows appear only in the directions the count can still move: at 1 there is no left
        // arrow, and at the limit no right arrow.
        if (count > 1) {
            arrow(g, 130, 172, -1);
        }
        if (count < limit) {
            arrow(g, 230, 172, 1);
        }
        text(g, "$" + totalPrice, 180, 200, GameView.ANCHOR_CENTER, highlightColor);
        drawBoxButtons(g, 80, 120, 200, 110, (byte) 20, (byte) 22);
    }

    // ---- status menu ----

    public static void drawStatusTabs(o g, int cx, int cy, int selected, int framesSinceChange, int[] order) {
        int n = order.length;
        int w = 48;
        // The 48-pixel tabs are centred on cx: seven tabs span 336 pixels, starting at cx-168.
        int left = cx - n * w / 2;
        fillTranslucent(g, 0xDD1E140A, left - 4, cy - 18, n * w + 8, 36, true);
        for (int i = 0; i < n; i++) {
            int x = left + i * w;
            boolean on = i == selected;
            if (on) {
                // For three frames after a change the highlight starts 3, then 2, then 1 pixel
                // higher before settling.
                select(g, x + 2, cy - 14 - (framesSinceChange < 3 ? 3 - framesSinceChange : 0), w - 4, 28);
            }
            // order maps each position to a tab id, and ids wrap modulo 7.
            text(g, TAB_NAMES[order[i] % TAB_NAMES.length], x + w / 2, cy, GameView.ANCHOR_CENTER, on ? highlightColor : 0xFFFFFF);
        }
    }

    public static void drawStatusHeader(o g, byte page, boolean contentBox) {
        gradient(g, 0x1A1008, 0x3A2414);
        text(g, TAB_NAMES[page % TAB_NAMES.length], 180, 16, GameView.ANCHOR_CENTER, titleColor);
        if (contentBox) {
            // The content box is the (LEFT, 76, WIDTH, 208) area that the status pages draw into.
            box(g, LEFT, 76, WIDTH, 208);
        }
    }

    public static void drawHeroTabs(o g, int first, int selected, Hero[] heroes, int heroFrame) {
        // Four 80-pixel tabs fill the 320-pixel band, starting at hero index first.
        for (int i = 0; i < 4 && first + i < heroes.length; i++) {
            int x = LEFT + i * 80;
            boolean on = first + i == selected;
            if (on) {
                // A negative heroFrame keeps the highlight steady; otherwise it blinks, hidden
                // while bit 2 is set.
                if (heroFrame < 0 || (heroFrame & 4) == 0) {
                    select(g, x + 2, 48, 76, 24);
                }
            }
            text(g, heroes[first + i].name, x + 40, 60, GameView.ANCHOR_CENTER, on ? highlightColor : 0xFFFFFF);
        }
        // Arrows appear when there are heroes to the left of or to the right of the four shown.
        if (first > 0) {
            arrow(g, LEFT - 8, 60, -1);
        }
        if (first + 4 < heroes.length) {
            arrow(g, LEFT + WIDTH + 8, 60, 1);
        }
    }

    public static void drawEquipPage(o g, Hero hero, Equipment[] equipped, int slot, Equipment[] choices, int rows, int cols, int choiceFirst, int choiceSelected,
            int frame, int slide, int state, int[] stats, int[] bonus, int slotCount) {
        // slide moves the left column 4 pixels right per step.
        int x = LEFT + 8 + slide * 4;
        text(g, hero.name + " Lv" + hero.unitLevel, x, 90, GameView.ANCHOR_LEFT, titleColor);
        for (int i = 0; i < slotCount; i++) {
            int y = 112 + i * 24;
            // The slot highlight shows from state 1 on; state 2 also opens the choice grid below.
            if (i == slot && state >= 1) {
                select(g, x - 4, y - 11, 150, 22);
            }
            Equipment e = equipped != null && i < equipped.length ? equipped[i] : null;
            text(g, (i + 1) + ". " + (e == null ? "-" : e.name), x, y, GameView.ANCHOR_LEFT, e == null ? GREY : QUALITY[e.qualityColor % QUALITY.length]);
        }
        Equipment set = hero.getEquipped(slotCount); // the set bonus (Hero.checkSuitBonus)
        if (set != null) {
            text(g, set.name, x + 80, 90, GameView.ANCHOR_LEFT, highlightColor);
        }
        String[] names = ItemDatabase.statNames;
        // A null stats array draws no stat rows; missing names fall back to the stat's index.
        for (int i = 0; stats != null && i < stats.length; i++) {
            int y = 92 + i * 18;
            String name = names != null && i < names.length ? names[i] : String.valueOf(i);
            text(g, name, LEFT + 170, y, GameView.ANCHOR_LEFT, highlightColor);
            int b = bonus != null && i < bonus.length ? bonus[i] : 0;
            // Stats 2 and 3 are shown as value/bonus pairs. The others show the value, then the
            // difference in colour when it is nonzero: +5 in green, -3 in red.
            if (i == 2 || i == 3) {
                text(g, stats[i] + "/" + b, LEFT + WIDTH - 8, y, GameView.ANCHOR_RIGHT, 0xFFFFFF);
            } else {
                text(g, String.valueOf(stats[i]), LEFT + 250, y, GameView.ANCHOR_RIGHT, 0xFFFFFF);
                if (b != 0) {
                    text(g, (b > 0 ? "+" : "") + b, LEFT + WIDTH - 8, y, GameView.ANCHOR_RIGHT, b > 0 ? 0x30FF30 : 0xFF3030);
                }
            }
        }
        if (state == 2 && choiceSelected >= 0) {
            // The grid is drawn over the page with stock counts, without shop prices and without a
            // tooltip.
            drawItemGrid(g, choiceFirst, choiceSelected, choices, rows, cols, frame, true, false, false);
        }
    }

    public static void drawItemTargets(o g, int first, int selected, Hero[] heroes, int heroFrame, int[][] shown, Equipment item) {
        for (int i = 0; i < 4 && first + i < heroes.length; i++) {
            Hero h = heroes[first + i];
            int x = LEFT + i * 80;
            // A negative heroFrame hides both the selection and the item name.
            boolean on = first + i == selected && heroFrame >= 0;
            if (on) {
                select(g, x + 2, 36, 76, 38);
            }
            // shown, when given, overrides the hero's hp and mp, indexed by the hero's position in
            // heroes; the bars still use the hero's own maxima.
            int hp = shown != null && first + i < shown.length ? shown[first + i][0] : h.hp;
            int mp = shown != null && first + i < shown.length ? shown[first + i][1] : h.mp;
            text(g, h.name, x + 40, 46, GameView.ANCHOR_CENTER, on ? highlightColor : 0xFFFFFF);
            bar(g, x + 10, 58, 60, 5, hp, h.maxHp, BAR_HP);
            bar(g, x + 10, 66, 60, 4, mp, h.maxMp, BAR_MP);
        }
        if (item != null && heroFrame >= 0) {
            text(g, item.name, 180, 292, GameView.ANCHOR_CENTER, titleColor);
        }
    }

    public static void drawItemPage(o g, int rows, int cols, int category, int first, int selectedCell, Equipment[] items, int frame, boolean gridFocused, int[] tabs) {
        for (int i = 0; i < tabs.length; i++) {
            // The 320-pixel band is split evenly among the tabs: 4 tabs get 80 pixels each.
            int x = LEFT + i * (WIDTH / tabs.length);
            boolean on = tabs[i] == category;
            if (on) {
                select(g, x + 2, 80, WIDTH / tabs.length - 4, 22);
            }
            text(g, ITEM_TABS[tabs[i] % ITEM_TABS.length], x + WIDTH / tabs.length / 2, 91, GameView.ANCHOR_CENTER, on ? highlightColor : 0xFFFFFF);
        }
        // A grid of 25-pixel cells starts at (LEFT+10, 106); without grid focus, -1 highlights no
        // cell.
        grid(g, LEFT + 10, 106, 25, rows, cols, first, gridFocused ? selectedCell : -1, items, false);
        // selectedCell indexes items directly, counted from item 0 rather than from the first
        // visible row.
        Equipment sel = gridFocused && items != null && selectedCell >= 0 && selectedCell < items.length ? items[selectedCell] : null;
        if (sel != null) {
            text(g, sel.name, LEFT + 190, 112, GameView.ANCHOR_LEFT, QUALITY[sel.qualityColor % QUALITY.length]);
            // pointCost is shown as the count, as it is in the grid cells.
            text(g, "x" + sel.pointCost, LEFT + WIDTH - 8, 112, GameView.ANCHOR_RIGHT, 0xFFFFFF);
            g.setColor(0xFFFF00);
            // The yellow description wraps to the right-hand column and stops at 150 pixels of
            // height.
            drawWrappedText(g, sel.description, LEFT + 190, 126, WIDTH - 196, GameView.lineSpacing, 150);
        }
    }

    public static void drawSkillPage(o g, Hero hero, Equipment[] skills, int first, int selected, String info, int infoFrame) {
        // A five-row window starts at first; null entries show a dash.
        for (int i = 0; i < 5 && first + i < skills.length; i++) {
            int y = 92 + i * 24;
            if (first + i == selected) {
                select(g, LEFT + 6, y - 11, 140, 22);
            }
            Equipment s = skills[first + i];
            text(g, s == null ? "-" : s.name, LEFT + 12, y, GameView.ANCHOR_LEFT, first + i == selected ? highlightColor : 0xFFFFFF);
        }
        text(g, "MP " + hero.mp + "/" + hero.maxMp, LEFT + WIDTH - 8, 92, GameView.ANCHOR_RIGHT, 0x80B0FF);
        // Info lines appear one per step of infoFrame, as infoText reveals them.
        infoText(g, info, LEFT + 160, 110, WIDTH - 168, infoFrame);
    }

    public static void drawSkillTree(o g, Hero hero, Equipment[][] tree, int[] node, Equipment current, Equipment next, int level, int nodeFrame, boolean[][] locked) {
        for (int r = 0; r < tree.length; r++) {
            for (int c = 0; c < tree[r].length; c++) {
                // Cells are 76 pixels apart across and 40 down; node holds the cursor's {row,
                // col}.
                int x = LEFT + 10 + c * 76;
                int y = 84 + r * 40;
                Equipment e = tree[r][c];
                // A null locked array greys nothing.
                boolean lock = locked != null && locked[r][c];
                box(g, x, y, 70, 34);
                if (node != null && node[0] == r && node[1] == c) {
                    select(g, x + 2, y + 2, 66, 30);
                }
                if (e != null) {
                    text(g, e.name, x + 35, y + 17, GameView.ANCHOR_CENTER, lock ? GREY : 0xFFFFFF);
                }
            }
        }
        text(g, "SP " + hero.bonusPoints, LEFT + WIDTH - 10, 214, GameView.ANCHOR_RIGHT, titleColor);
        if (current != null) {
            // level counts from zero: -1 shows "Lv-" and 0 shows "Lv1".
            text(g, current.name + " Lv" + (level < 0 ? "-" : String.valueOf(level + 1)), LEFT + 10, 214, GameView.ANCHOR_LEFT, 0xFFFFFF);
        }
        if (next != null) {
            // The SP cost of the next upgrade is read from its rageLoss field.
            text(g, "-> " + next.name + "  SP " + next.rageLoss, LEFT + 10, 238, GameView.ANCHOR_LEFT, highlightColor);
            infoText(g, next.description, LEFT + 10, 252, WIDTH - 20, nodeFrame);
        }
    }

    public static void drawTreasurePage(o g, Equipment[] treasures, Actor luckActor, boolean[] available, int[] holders, int slot, int itemFrame) {
        for (int i = 0; i < treasures.length; i++) {
            // Four columns of 78-pixel cells, with rows 70 apart: index 5 sits in column 1 of row
            // 1.
            int x = LEFT + 6 + (i % 4) * 78;
            int y = 84 + (i / 4) * 70;
            box(g, x, y, 74, 64);
            if (i == slot) {
                select(g, x + 2, y + 2, 70, 60);
            }
            Equipment t = treasures[i];
            if (t == null) {
                text(g, "-", x + 37, y + 20, GameView.ANCHOR_CENTER, GREY);
                continue;
            }
            text(g, t.name, x + 37, y + 20, GameView.ANCHOR_CENTER, available[i] ? QUALITY[t.qualityColor % QUALITY.length] : GREY);
            // holders[i] indexes GameData.heroes; a negative value means no hero holds it.
            if (holders[i] >= 0) {
                text(g, GameData.heroes[holders[i]].name, x + 37, y + 44, GameView.ANCHOR_CENTER, available[i] ? 0xC0C0C0 : GREY);
            }
        }
        // sx, sy is the centre of the selected cell; like the other drawAt calls here, the offset
        // is passed negated.
        int sx = LEFT + 6 + (slot % 4) * 78 + 37;
        int sy = 84 + (slot / 4) * 70 + 32;
        if (treasureActor != null) {
            treasureActor.drawAt(g, -sx, -sy);
            treasureActor.advanceFrame();
        }
        if (luckActor != null) {
            luckActor.drawAt(g, -(LEFT + WIDTH - 40), -250);
            luckActor.advanceFrame();
        }
        // A slot out of range, or an empty one, shows no description.
        Equipment t = slot >= 0 && slot < treasures.length ? treasures[slot] : null;
        if (t != null) {
            infoText(g, t.description, LEFT + 10, 232, WIDTH - 90, itemFrame);
        }
    }

    public static void drawFormation(o g, Hero[][] formation, int[] cell, boolean[] activeRows, String info, int infoFrame) {
        for (int r = 0; r < formation.length; r++) {
            // The loop runs one column past each row's members, and that extra cell shows the
            // row's ON/OFF switch.
            for (int c = 0; c <= formation[r].length; c++) {
                int x = LEFT + 10 + c * 76;
                int y = 86 + r * 44;
                box(g, x, y, 70, 38);
                // cell holds the cursor's {row, col}, and the switch column can be selected like
                // any other cell.
                if (cell[0] == r && cell[1] == c) {
                    select(g, x + 2, y + 2, 66, 34);
                }
                if (c == formation[r].length) {
                    text(g, activeRows[r] ? "ON" : "OFF", x + 35, y + 19, GameView.ANCHOR_CENTER, activeRows[r] ? 0x30FF30 : GREY);
                } else if (formation[r][c] != null) {
                    text(g, formation[r][c].name, x + 35, y + 19, GameView.ANCHOR_CENTER, activeRows[r] ? 0xFFFFFF : GREY);
                }
            }
        }
        infoText(g, info, LEFT + 10, 184, WIDTH - 20, infoFrame);
    }

    public static void drawCollection(o g, int doneCount, Equipment[] entries, int first, int selected, int frame) {
        drawStatusHeader(g, (byte) 6, true);
        text(g, doneCount + "/" + entries.length, LEFT + WIDTH - 10, 60, GameView.ANCHOR_RIGHT, titleColor);
        for (int i = 0; i < 6 && first + i < entries.length; i++) {
            int y = 96 + i * 30;
            Equipment e = entries[first + i];
            if (first + i == selected) {
                select(g, LEFT + 6, y - 13, WIDTH - 12, 26);
            }
            // An entry counts as done once its experience reaches 100; done entries are greyed and
            // marked OK.
            text(g, e.name, LEFT + 14, y, GameView.ANCHOR_LEFT, e.experience >= 100 ? GREY : 0xFFFFFF);
            if (e.experience >= 100) {
                text(g, "OK", LEFT + WIDTH - 14, y, GameView.ANCHOR_RIGHT, 0x30FF30);
            }
        }
        // The scroll range is the entry count minus the six visible rows.
        drawScrollBar(g, LEFT + 6, 83, WIDTH - 24, 180, true, first, entries.length - 6, frame);
        drawBoxButtons(g, LEFT, 76, WIDTH, 208, (byte) 20, (byte) 22);
    }

    public static void drawItemDetail(o g, Equipment entry, String text, Equipment alternate, int frame, int doneCount, int total, boolean showAlternate) {
        drawStatusHeader(g, (byte) 6, true);
        text(g, doneCount + "/" + total, LEFT + WIDTH - 10, 60, GameView.ANCHOR_RIGHT, titleColor);
        // showAlternate swaps both the name and the text to the alternate, but only when there is
        // one.
        Equipment e = showAlternate && alternate != null ? alternate : entry;
        text(g, e.name, 180, 96, GameView.ANCHOR_CENTER, titleColor);
        infoText(g, showAlternate && alternate != null ? alternate.description : text, LEFT + 12, 114, WIDTH - 24, frame);
        // The confirm caption shows only when there is an alternate to switch to; -1 draws
        // nothing.
        drawBoxButtons(g, LEFT, 76, WIDTH, 208, alternate != null ? (byte) 20 : (byte) -1, (byte) 22);
    }

    // ---- items, forge, shop, battle ----

    /**
     * rows x cols cells from row firstRow; shop mode shows the price of the selected item, stock
     * mode its count, and tooltip draws the item's own panel.
     */
    public static void drawItemGrid(o g, int firstRow, int selectedCell, Equipment[] items, int rows, int cols, int frame, boolean stock, boolean shop, boolean tooltip) {
        // Cells are at most 32 pixels and shrink so the columns fit in 300: 12 columns give
        // 25-pixel cells.
        int cell = Math.min(32, 300 / Math.max(1, cols));
        int w = cols * cell + 12;
        // 40 pixels of height below the cells hold the selected item's name line.
        int h = rows * cell + 40;
        int x = (360 - w) / 2;
        // The grid is centred on screen but never closer than 4 pixels to the top.
        int y = Math.max(4, (360 - h) / 2);
        fillTranslucent(g, 0xEE1E140A, x, y, w, h, true);
        grid(g, x + 6, y + 6, cell, rows, cols, firstRow, selectedCell, items, stock);
        Equipment sel = items != null && selectedCell >= 0 && selectedCell < items.length ? items[selectedCell] : null;
        if (sel != null) {
            text(g, sel.name, x + 8, y + h - 16, GameView.ANCHOR_LEFT, QUALITY[sel.qualityColor % QUALITY.length]);
            if (shop) {
                // The shop price is maxLife divided by GameData.priceDivisor with integer
                // division, so any remainder is dropped.
                text(g, "$" + sel.maxLife / GameData.priceDivisor, x + w - 8, y + h - 16, GameView.ANCHOR_RIGHT, titleColor);
            } else if (stock) {
                text(g, "x" + sel.pointCost, x + w - 8, y + h - 16, GameView.ANCHOR_RIGHT, 0xFFFFFF);
            }
            if (tooltip) {
                // Under the selected cell's row (above it near the bottom), so that row stays visible.
                sel.draw(g, x + w / 2, y + 11 + (selectedCell / cols - firstRow + 1) * cell, 0x1 | 0x10, 120);
            }
        }
    }

    public static void drawEquipChoices(o g, Hero hero, Equipment[] items, String description, int first, int selected, int frame, boolean[] usable) {
        int top = 60;
        // The box height fits four 26-pixel rows plus 70 pixels for the name and description.
        fillTranslucent(g, 0xEE1E140A, 80, top, 200, 4 * 26 + 70, true);
        text(g, hero.name, 180, top + 12, GameView.ANCHOR_CENTER, titleColor);
        for (int i = 0; i < 4 && first + i < items.length; i++) {
            int y = top + 36 + i * 26;
            if (first + i == selected) {
                select(g, 86, y - 12, 188, 24);
            }
            // A null usable array makes every row usable; unusable rows stay grey even when
            // selected.
            boolean ok = usable == null || usable[first + i];
            text(g, items[first + i].name, 94, y, GameView.ANCHOR_LEFT, ok ? (first + i == selected ? highlightColor : 0xFFFFFF) : GREY);
        }
        // The scroll range is the item count minus the four visible rows.
        drawScrollBar(g, 86, top + 24, 180, 4 * 26, true, first, items.length - 4, frame);
        if (description != null) {
            infoText(g, description, 88, top + 4 * 26 + 46, 184, frame);
        }
    }

    /**
     * Forge screen: 0 source (top), 1 material (left), 2 charm (right), 3 result (centre), 4 the
     * forge button (bottom); the success percent under the result.
     */
    public static void drawForge(o g, SceneController page, Equipment source, Equipment material, Equipment charm, Equipment result, int successPercent, int animTime,
            int focusCell, boolean animating) {
        if (page != null) {
            drawSceneBackground(g, page, false);
        } else {
            gradient(g, 0x1A1008, 0x3A2414);
        }
        // Index 4 is the forge button and holds no item.
        Equipment[] items = { source, material, charm, result, null };
        g.setColor(BORDER);
        // Connector lines join the source cell down to the result, and the material across to the
        // charm through it.
        g.drawLine(180, 70, 180, 170);
        g.drawLine(80, 170, 280, 170);
        for (int i = 0; i < 5; i++) {
            int x = FORGE_CELLS[i][0];
            int y = FORGE_CELLS[i][1];
            box(g, x - 40, y - 22, 80, 44);
            if (i == focusCell) {
                select(g, x - 38, y - 20, 76, 40);
            }
            // The button cell shows a fixed caption, which turns the highlight colour when
            // focused.
            if (i == 4) {
                text(g, "\u953b\u9020", x, y, GameView.ANCHOR_CENTER, i == focusCell ? highlightColor : 0xFFFFFF);
            } else if (items[i] != null) {
                text(g, items[i].name, x, y, GameView.ANCHOR_CENTER, QUALITY[items[i].qualityColor % QUALITY.length]);
            }
        }
        if (animating && source != null) {
            // The ring grows from the result cell's centre with a radius of 0..59 and restarts
            // every 60 steps of animTime.
            int r = animTime % 60;
            g.setColor(highlightColor);
            g.drawArc(180 - r, 170 - r, r * 2, r * 2, 0, 360);
        }
        if (source != null) {
            // The percent turns green at 100 or more and stays in the title colour below that.
            text(g, successPercent + "%", 180, 206, GameView.ANCHOR_CENTER, successPercent >= 100 ? 0x30FF30 : titleColor);
        }
    }

    public static void drawLoot(o g, Equipment[] items, int money, boolean first, boolean chest) {
        // The box grows 24 pixels per item and is centred vertically.
        int h = 70 + items.length * 24;
        int y = (360 - h) / 2;
        box(g, 70, y, 220, h);
        if (chest) {
            // chest adds a small brown block at the top of the box.
            fill(g, 0xB07030, 166, y + 10, 28, 18);
        }
        for (int i = 0; i < items.length; i++) {
            text(g, items[i].name, 180, y + 44 + i * 24, GameView.ANCHOR_CENTER, QUALITY[items[i].qualityColor % QUALITY.length]);
        }
        text(g, "$" + money, 180, y + h - 16, GameView.ANCHOR_CENTER, titleColor);
    }

    /**
     * The battle result: row 0 the front row's experience, row 1 the back row's, then the loot
     * with its quantity (pointCost); the gold sits in the title bar. Rows slide in by rowOffsets.
     */
    public static void drawBattleResult(o g, int[] gains, int gold, Equipment[] loot, int frame, int scroll, int visibleRows, int[] rowOffsets) {
        int h = visibleRows * 30 + 56;
        int y = (360 - h) / 2;
        box(g, 60, y, 240, h);
        text(g, "EXP / $" + gold, 180, y + 16, GameView.ANCHOR_CENTER, titleColor);
        // rows slide in from the right: keep them inside the box, which each frame repaints
        g.setClip(60, y, 240, h);
        // Row indices cover the two experience rows plus the loot, loot.length + 2 rows in all,
        // shown visibleRows at a time starting at scroll.
        for (int r = 0; r < visibleRows && scroll + r < loot.length + 2; r++) {
            int row = scroll + r;
            // Each row starts rowOffsets*4 pixels to the right and slides in 8 pixels per frame:
            // an offset of 5 starts 20 pixels right and lands by frame 3. The offsets repeat
            // modulo their length.
            int slide = Math.max(0, rowOffsets[row % rowOffsets.length] * 4 - frame * 8);
            int ry = y + 44 + r * 30;
            String label;
            String value;
            int color = 0xFFFFFF;
            if (row < 2) {
                label = (row == 0 ? "\u524d\u9635" : "\u540e\u9635") + " EXP";
                value = "+" + (gains != null && row < gains.length ? gains[row] : 0);
            } else {
                Equipment e = loot[row - 2];
                label = e.name;
                value = "x" + e.pointCost;
                color = QUALITY[e.qualityColor % QUALITY.length];
            }
            text(g, label, 76 + slide, ry, GameView.ANCHOR_LEFT, color);
            text(g, value, 284 + slide, ry, GameView.ANCHOR_RIGHT, 0xFFFFFF);
        }
        // The clip is reset to the full screen, not to whatever clip was set before.
        g.setClip(0, 0, 360, 360);
        // The scroll range is the total row count minus the visible rows.
        drawScrollBar(g, 66, y + 30, 222, visibleRows * 30, true, scroll, loot.length + 2 - visibleRows, frame);
    }

    // Marks the unit, and every unit marked as a target while targets are chosen.
    public static void drawTarget(o g, BattleUnit unit) {
        tick++;
        if (inBattle()) {
            BattleUnit[] all = BattleManager.currentBattle.allUnits;
            for (int i = 0; all != null && i < all.length; i++) {
                // The unit passed in is skipped here so that it gets the highlight colour below
                // instead of yellow.
                if (all[i].marked && all[i] != unit) {
                    marker(g, all[i], 0xFFFF00);
                }
            }
        }
        if (unit != null) {
            marker(g, unit, highlightColor);
        }
    }

    // ---- cutscene and dialogue ----

    public static void drawCg(o g, String text, int frame, int index) {
        // The image is loaded on every call, /cg1.png for index 0 and /cg2.png for any other; a
        // gradient stands in when loading yields null.
        p image = MathUtil.loadImage(index == 0 ? "/cg1.png" : "/cg2.png");
        if (image != null) {
            fill(g, 0, 0, 0, 360, 360);
            g.drawImage(image, 180, 180, GameView.ANCHOR_CENTER);
        } else {
            gradient(g, index == 0 ? 0x302040 : 0x403020, 0x000000);
        }
        if (cutscene) {
            fill(g, 0, 0, 0, 360, 30);
            fill(g, 0, 0, 330, 360, 30);
        }
        if (text != null) {
            String[] lines = MathUtil.splitLines(text, '|', WIDTH - 20, true);
            // The text is typed in two characters per frame, as in drawPagedText, centred and
            // shadowed from y=250.
            int chars = frame * 2;
            for (int i = 0; i < lines.length && chars > 0; i++) {
                String s = chars >= lines[i].length() ? lines[i] : lines[i].substring(0, chars);
                shadow(g, s, 180, 250 + i * GameView.lineSpacing, GameView.ANCHOR_CENTER, 0xFFFFFF);
                chars -= lines[i].length();
            }
        }
    }

    // A speech bubble over the actor, which the scene draws; type 1 is the mirrored actor.
    public static void drawActorDialog(o g, Actor actor, String text, int type, int frame) {
        drawMenuBackground(g);
        SceneController scene = GameData.currentScene;
        // The screen position is the actor's world position minus the scene's camera, or the world
        // position when there is no scene.
        int ax = actor.x - (scene != null ? scene.cameraX : 0);
        int ay = actor.y - (scene != null ? scene.cameraY : 0);
        // Without a scene the actor is drawn and advanced here, since nothing else draws it.
        if (scene == null) {
            actor.drawAt(g, 0, 0);
            actor.advanceFrame();
        }
        String[] lines = MathUtil.splitLines(text == null ? "" : text, '|', 200, true);
        int w = 220;
        int h = lines.length * GameView.lineSpacing + 16;
        // The bubble is centred over the actor but kept 4 pixels inside the screen: an actor at
        // screen x 30 gives x=4 rather than -80.
        int x = Math.max(4, Math.min(356 - w, ax - w / 2));
        // The bubble sits above the actor's frame height, with 12 pixels left for the tail, and is
        // kept between y=4 and 340-h.
        int y = Math.max(4, Math.min(340 - h, ay - actor.getFrameHeight() - h - 12));
        fillTranslucent(g, 0xEE1E140A, x, y, w, h, true);
        // The tail points 8 pixels right of the actor for type 1 and 8 pixels left otherwise, kept
        // 10 pixels inside the bubble's ends.
        int tail = Math.max(x + 10, Math.min(x + w - 10, ax + (type == 1 ? 8 : -8)));
        g.setColor(BORDER);
        g.fillTriangle(tail - 6, y + h - 1, tail + 6, y + h - 1, tail, y + h + 9);
        // The text is typed in two characters per frame, spent line by line.
        int chars = frame * 2;
        for (int i = 0; i < lines.length && chars > 0; i++) {
            String s = chars >= lines[i].length() ? lines[i] : lines[i].substring(0, chars);
            text(g, s, x + 10, y + 8 + i * GameView.lineSpacing + GameView.lineSpacing / 2, GameView.ANCHOR_LEFT, defaultTextColor);
            chars -= lines[i].length();
        }
    }

    // ---- helpers ----

    private static boolean inBattle() {
        // drawField dereferences both sides, so callers that check this first avoid a null
        // dereference.
        return BattleManager.currentBattle != null && BattleManager.currentBattle.playerSide != null && BattleManager.currentBattle.enemySide != null;
    }

    private static boolean translucent() {
        // Effects must be enabled, the settings loaded and the translucency option above zero;
        // null settings count as off.
        return GameView.effectsEnabled && GameMenus.intSettings != null && GameMenus.getIntSetting(GameMenus.OPTION_TRANSLUCENT) > 0;
    }

    private static void drawField(o g) {
        // Enemies are painted before the player side, so the players overlap them where they meet.
        gradient(g, 0x203048, 0x3C4A2C);
        BattleManager.currentBattle.enemySide.paintMembers(g);
        BattleManager.currentBattle.playerSide.paintMembers(g);
    }

    private static void drawCaption(o g) {
        String caption = BattleManager.caption;
        if (caption != null && caption.length() > 0) {
            // The panel is sized to the caption plus 12 pixels on each side, centred at x=180.
            int w = GameView.defaultFont.stringWidth(caption) + 24;
            fillTranslucent(g, 0xCC000000, 180 - w / 2, 6, w, 24, true);
            text(g, caption, 180, 18, GameView.ANCHOR_CENTER, titleColor);
        }
    }

    private static void applyFlash(o g) {
        if (flashFrames > 0) {
            // The screen is filled on even counts only, so 4 frames give fill, skip, fill, skip,
            // then stop.
            if ((flashFrames & 1) == 0) {
                fill(g, flashColor, 0, 0, 360, 360);
            }
            flashFrames--;
        }
    }

    // The current game screen, dimmed, drawn once into an image of its own.
    private static p snapshot() {
        // The image has its own graphics, so the drawing lands off-screen. Calling
        // drawMenuBackground also spends one flash or shake frame, and with translucency off the
        // dimming below draws nothing.
        p image = p.createImage(360, 360);
        o g = image.getGraphics();
        drawMenuBackground(g);
        fillTranslucent(g, 0x80000000, 0, 0, 360, 360, false);
        return image;
    }

    private static void listBox(o g, int first, int selected, String title, String[] options, int visible, int centreY) {
        boolean titled = title != null && title.length() > 0;
        // rows is the window height, capped by the number of options.
        int rows = Math.min(visible, options.length);
        // 34 pixels of padding with a title and 10 without: three titled rows give 112, with the
        // top at centreY-56.
        int h = rows * 26 + (titled ? 34 : 10);
        int y = centreY - h / 2;
        box(g, 80, y, 200, h);
        int top = y + 5;
        if (titled) {
            text(g, title, 180, y + 16, GameView.ANCHOR_CENTER, titleColor);
            top += 24;
        }
        for (int i = 0; i < rows && first + i < options.length; i++) {
            int ry = top + i * 26 + 13;
            if (first + i == selected) {
                select(g, 86, ry - 12, 188, 24);
            }
            text(g, options[first + i], 180, ry, GameView.ANCHOR_CENTER, first + i == selected ? highlightColor : 0xFFFFFF);
        }
        // The scroll range is the options minus rows, so a list that fits draws no bar.
        drawScrollBar(g, 86, top, 180, rows * 26, true, first, options.length - rows, 0);
    }

    private static void grid(o g, int x, int y, int cell, int rows, int cols, int firstRow, int selectedCell, Equipment[] items, boolean counts) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Cells count from the first visible row: firstRow 2 with 5 columns makes the
                // top-left cell index 10.
                int index = (firstRow + r) * cols + c;
                int cx = x + c * cell;
                int cy = y + r * cell;
                g.setColor(0x50402C);
                g.drawRect(cx, cy, cell - 2, cell - 2);
                // Cells past the end of items, or holding null, show only their outline.
                if (items != null && index < items.length && items[index] != null) {
                    Equipment e = items[index];
                    drawIcon(g, (byte) 5, 0, e.iconIndex, cx + (cell - 10) / 2 - 1, cy + 4, (byte) 0);
                    // The count sits in the cell's lower right corner, in the item's quality
                    // colour.
                    text(g, String.valueOf(e.pointCost), cx + cell - 4, cy + cell - 10, GameView.ANCHOR_RIGHT, QUALITY[e.qualityColor % QUALITY.length]);
                }
                if (index == selectedCell) {
                    g.setColor(highlightColor);
                    // The selection is a double outline, one pixel outside the cell border and one
                    // on it.
                    g.drawRect(cx - 1, cy - 1, cell, cell);
                    g.drawRect(cx, cy, cell - 2, cell - 2);
                }
            }
        }
    }

    private static void marker(o g, BattleUnit unit, int color) {
        int x = unit.bodySprite.x - BattleManager.cameraX;
        // The marker sits 14 pixels above the sprite's top, with the sprite height capped at 140,
        // and bobs 0..3 pixels, changing every two ticks.
        int y = unit.bodySprite.y - BattleManager.cameraY - Math.min(140, unit.spriteHeight) - 14 - ((tick >> 1) & 3);
        g.setColor(color);
        g.fillTriangle(x - 6, y - 8, x + 6, y - 8, x, y);
    }

    private static void infoText(o g, String info, int x, int y, int w, int frame) {
        if (info == null) {
            return;
        }
        String[] lines = MathUtil.splitLines(info, '|', w, true);
        // One more line shows per frame: frame 0 shows the first line and frame 2 the first three.
        for (int i = 0; i < lines.length && i <= frame; i++) {
            text(g, lines[i], x, y + i * GameView.lineSpacing + GameView.lineSpacing / 2, GameView.ANCHOR_LEFT, 0xE0E0C0);
        }
    }

    private static void caption(o g, byte code, int x, int y, int anchor) {
        // Any code other than 20 or 22 draws nothing.
        String s = code == 20 ? CAPTION_CONFIRM : code == 22 ? CAPTION_BACK : null;
        if (s != null) {
            shadow(g, s, x, y, anchor, 0xFFFFFF);
        }
    }

    private static void arrow(o g, int x, int y, int dir) {
        g.setColor(highlightColor);
        // dir 1 points right and -1 left: the tip is 5 pixels ahead, and the 12-pixel-tall base
        // sits 4 pixels behind.
        g.fillTriangle(x + 5 * dir, y, x - 4 * dir, y - 6, x - 4 * dir, y + 6);
    }

    private static void bar(o g, int x, int y, int w, int h, int value, int max, int color) {
        fill(g, 0x202020, x, y, w, h);
        // A max of zero or less, or an empty value, leaves only the dark track. The value is
        // capped at max: 30 of 120 over 60 pixels fills 15.
        if (max > 0 && value > 0) {
            fill(g, color, x, y, w * Math.min(value, max) / max, h);
        }
    }

    private static void box(o g, int x, int y, int w, int h) {
        fill(g, PANEL, x, y, w, h);
        g.setColor(BORDER);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static void select(o g, int x, int y, int w, int h) {
        fill(g, 0x5A3A18, x, y, w, h);
        g.setColor(highlightColor);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static void fill(o g, int rgb, int x, int y, int w, int h) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    private static void gradient(o g, int top, int bottom) {
        for (int i = 0; i < 12; i++) {
            // Twelve 30-pixel bands cover all 360 rows, with each channel blended linearly: band 0
            // is exactly the top colour and band 11 exactly the bottom.
            int r = ((top >> 16 & 0xFF) * (11 - i) + (bottom >> 16 & 0xFF) * i) / 11;
            int gr = ((top >> 8 & 0xFF) * (11 - i) + (bottom >> 8 & 0xFF) * i) / 11;
            int b = ((top & 0xFF) * (11 - i) + (bottom & 0xFF) * i) / 11;
            fill(g, r << 16 | gr << 8 | b, 0, i * 30, 360, 30);
        }
    }

    private static void text(o g, String s, int x, int y, int anchor, int color) {
        // Null strings are skipped, so callers can pass names that may be missing.
        if (s != null) {
            g.setColor(color);
            GameView.drawString(g, s, x, y, anchor);
        }
    }

    private static void shadow(o g, String s, int x, int y, int anchor, int color) {
        // A black copy one pixel down and right is drawn first, then the coloured text on top of
        // it.
        text(g, s, x + 1, y + 1, anchor, 0);
        text(g, s, x, y, anchor, color);
    }
}

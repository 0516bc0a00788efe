/*
 * Builds and runs one menu or dialog. setLayout allocates the per-item arrays, addItem, setTitle
 * and the other setters fill them and mark the layout dirty, and layout wraps the texts and places
 * the cells lazily for the current width, reached through top() from paint and pointerEvent. Key
 * and pointer input only store a pending result; getInputResult, called once per frame, advances
 * the animations and hands that result over exactly once. An open submenu (child) takes over
 * input, painting and soft keys until it reports a command. The fonts and the cursor and arrow
 * players are static, so every menu shares them and their animation state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and dialog widget behind every menu, dialog and popup.
 * <p>
 * A menu has an optional title (text and/or an image or animation) above its items. Items are
 * plain (selectable, fire gives {1, target}), labels (type 1, never selected), choice items (a
 * label and options cycled with left/right or fire, the chosen index in {@link #values}; every
 * change gives {1, target}) and submenus (type 7 with {@link #subMenus}: the cell shows the
 * submenu's title graphic, or its title text, and fire opens the submenu in the menu's place until
 * one of its soft-key commands arrives). Hidden items (type -1: cleared or never added) take no
 * place and are skipped by navigation. Items flow in a grid of {@code columns} cells
 * ({@link #setLayout}); flag 1 centres each item in its cell, flag 2 centres the content
 * vertically when it is shorter than the menu. Taller content scrolls to keep the selected item
 * in view; without a selectable item, up/down (or a drag) scroll it. Styles 4 and 5 are dialogs:
 * a white box with a border, drawn with the alt title font, cursor and arrows.
 * <p>
 * {@link #softKeys} holds the two soft-key commands ([0] left, [1] right, -1 none). Any command
 * the menu receives (key event type 3) gives {0, command}; in a menu with no selectable item, fire
 * or a tap gives the left command. Title alignment: 0 left, 1 centre, 2 right.
 */
final class Menu {
    /**
     * Defaults shared by every menu; a menu's own setFonts choices win over them, and titleFontAlt
     * replaces titleFont in dialog styles.
     */
    static BitmapFont titleFont;
    static BitmapFont titleFontAlt;
    static BitmapFont textFont;
    static BitmapFont highlightFont;
    /**
     * Shared players: sequence() switches them to the needed sequence while drawing, and
     * getInputResult advances only the cursor matching the menu's style.
     */
    static AnimationPlayer cursorAnim;
    static AnimationPlayer altCursorAnim;
    static AnimationPlayer arrowAnim;
    static AnimationPlayer altArrowAnim;
    /**
     * The least row height of a selectable item, so the cursor fits beside short text.
     */
    static int cursorHeight;
    static int altCursorHeight;
    /**
     * Width kept on each side of a choice item's option for its arrows, also used to tell a tap on
     * the left arrow from one elsewhere.
     */
    static int arrowWidth;
    static int altArrowWidth;

    /**
     * Item types: -1 hidden, 0 plain, 1 label; these two are the choice and submenu types.
     */
    private static final int CHOICE = 2;
    private static final int SUBMENU = 7;
    private static final int MARGIN = 4;
    private static final int GAP = 2;

    int width;
    int height;
    int style;
    int selectedIndex = -1;
    int itemCount;
    /** The two soft-key commands, [0] left and [1] right; -1 = none. */
    int[] softKeys = {-1, -1};
    /**
     * The chosen option per choice item; option() reads an out-of-range value as 0.
     */
    int[] values;
    int[] itemTypes;
    Menu[] subMenus;
    /**
     * Per item, the blink phase lengths in ms (shown, hidden, shown, ...); null means always
     * shown. setLayout sets it back to null, so it is assigned after the layout.
     */
    int[][] itemDurations;
    BitmapFont[] itemFonts;
    /**
     * A floor for the option width, which optionWidth can only measure for images and texts, so it
     * gives room to option animations.
     */
    int[] optionAnimWidths;
    AnimationPlayer[] itemAnims;
    AnimationPlayer[] optionAnims;

    private int x;
    private int y;
    private int columns = 1;
    private int flags;
    private String[] texts;
    private Image[][] images;
    private int[] targets;
    private String[][] options;
    private Image[][] optionImages;

    private String title;
    private Image titleImage;
    private AnimationPlayer titleAnim;
    private int titleAlign;
    private BitmapFont fontTitle;
    private BitmapFont fontText;
    private BitmapFont fontHighlight;
    private BitmapFont fontOption;

    // layout, for layoutWidth: wrapped lines, cell positions and heights, natural widths
    private boolean dirty = true;
    /**
     * -1 forces the first layout; top() lays out again whenever the width differs.
     */
    private int layoutWidth = -1;
    private String[] titleLines;
    private String[][] lines;
    private int[] itemX;
    private int[] itemY;
    private int[] itemW;
    private int[] itemH;
    private int cellWidth;
    private int titleWidth;
    private int itemsTop;
    private int contentHeight;

    /**
     * How far the content is shifted up, in pixels; top() clamps it to 0..contentHeight - height.
     */
    private int scroll;
    private int blinkTime;
    /**
     * Pointer state: -2 no press being tracked, -3 the press turned into a scrolling drag, -1 a
     * press inside the menu on no item, otherwise the item pressed. Only -1 and item indices let a
     * release fire.
     */
    private int pressed = -2;
    private int lastY;
    private boolean opened;
    private Menu child;
    private int[] result;

    /**
     * Must come before addItem, clearItem and setTitle-driven painting, since those index the
     * arrays made here; it drops every item and the selection but keeps the title, style, fonts
     * and soft keys.
     */
    void setLayout(int columns, int itemCount, int flags) {
        this.columns = Math.max(1, columns);
        this.flags = flags;
        this.itemCount = itemCount;
        values = new int[itemCount];
        itemTypes = new int[itemCount];
        subMenus = new Menu[itemCount];
        itemDurations = null;
        itemFonts = null;
        optionAnimWidths = new int[itemCount];
        itemAnims = new AnimationPlayer[itemCount];
        optionAnims = new AnimationPlayer[itemCount];
        texts = new String[itemCount];
        images = new Image[itemCount][];
        targets = new int[itemCount];
        options = new String[itemCount][];
        optionImages = new Image[itemCount][];
        lines = new String[itemCount][];
        itemX = new int[itemCount];
        itemY = new int[itemCount];
        itemW = new int[itemCount];
        itemH = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            // Every item starts hidden until an addItem for it.
            itemTypes[i] = -1;
        }
        selectedIndex = -1;
        dirty = true;
    }

    void setStyle(int style) {
        this.style = style;
        dirty = true;
    }

    void addItem(int item, int type, String text, Image[] images, int target) {
        setItem(item, type, text, images, null, target);
    }

    void addItem(int item, int type, String text, AnimationPlayer anim, int target) {
        setItem(item, type, text, null, anim, target);
    }

    /**
     * A choice item: options gives the values cycled through, optionImages, when given, one image
     * per option shown instead of its text.
     */
    void addItem(int item, String text, Image[] images, String[] options, Image[] optionImages, int target) {
        setItem(item, CHOICE, text, images, null, target);
        this.options[item] = options;
        this.optionImages[item] = optionImages;
    }

    private void setItem(int item, int type, String text, Image[] images, AnimationPlayer anim, int target) {
        itemTypes[item] = type;
        texts[item] = text;
        this.images[item] = images;
        itemAnims[item] = anim;
        targets[item] = target;
        dirty = true;
    }

    void setTitle(String text, AnimationPlayer anim, int align) {
        title = text;
        titleAnim = anim;
        titleImage = null;
        titleAlign = align;
        dirty = true;
    }

    void setTitleImage(String text, Image image, int align) {
        title = text;
        titleAnim = null;
        titleImage = image;
        titleAlign = align;
        dirty = true;
    }

    void clearItem(int item) {
        setItem(item, -1, null, null, null, -1);
        // Without its submenu the item is no longer selectable, even if a later setItem makes it
        // type 7 again.
        subMenus[item] = null;
    }

    void setFonts(BitmapFont title, BitmapFont text, BitmapFont highlight, BitmapFont option) {
        fontTitle = title;
        fontText = text;
        fontHighlight = highlight;
        fontOption = option;
        dirty = true;
    }

    /** Sizes the menu to its content within the maximum, or to the maximum itself with fill. */
    void setSize(int maxWidth, int maxHeight, boolean fill) {
        // The height is measured at the width just chosen, so wrapped text is counted at that
        // width.
        width = fill ? maxWidth : measureWidth(maxWidth);
        height = fill ? maxHeight : measureHeight(width, maxHeight);
    }

    void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    int measureWidth(int maxWidth) {
        // The layout made here is for maxWidth, not the final width, so dirty is set again to make
        // the next top() lay out anew.
        layout(maxWidth);
        dirty = true;
        int w = 0;
        for (int i = 0; i < itemCount; i++) {
            if (itemTypes[i] != -1) {
                w = Math.max(w, itemW[i]);
            }
        }
        // Example: items at most 40 px wide in 2 columns under a 60 px title give max(60, 80) + 8
        // = 88, capped at maxWidth.
        return Math.min(maxWidth, Math.max(titleWidth, w * columns) + 2 * MARGIN);
    }

    int measureHeight(int w, int maxHeight) {
        layout(w);
        dirty = true;
        // contentHeight already holds both margins and the title block.
        return Math.min(maxHeight, contentHeight);
    }

    void keyPressed(int keyCode, int type) {
        // While a submenu is open it gets all key input and this menu's own state stays as it was.
        if (child != null) {
            child.keyPressed(keyCode, type);
            return;
        }
        // Type 3 is a command; it becomes the result {0, command} whatever is selected. Other
        // types except 0 (a press) are ignored.
        if (type == 3) {
            result = new int[] {0, keyCode};
            return;
        }
        if (type != 0) {
            return;
        }
        int key = Platform.mapKey(keyCode);
        int i = selectedIndex;
        if (key == 50 || key == 56) {
            if (i < 0) {
                // Nothing selectable: these keys scroll by one line of the text font; top() clamps
                // the value.
                scroll += key == 50 ? -textFont().getHeight() : textFont().getHeight();
            } else {
                // A step of columns places moves one grid row when every item is selectable; it
                // counts selectable items only and wraps at the ends.
                move(key == 50 ? -columns : columns);
            }
        } else if (key == 52 || key == 54) {
            // On a choice item left and right change the option rather than the selection;
            // elsewhere they only move in grids of more than one column.
            if (i >= 0 && itemTypes[i] == CHOICE) {
                cycle(i, key == 52 ? -1 : 1);
            } else if (i >= 0 && columns > 1) {
                move(key == 52 ? -1 : 1);
            }
        } else if (key == 53) {
            fire();
        }
    }

    void pointerEvent(int px, int py, int type) {
        if (child != null) {
            child.pointerEvent(px, py, type);
            return;
        }
        // top() also brings the layout up to date, so the hit test below uses current cell
        // positions.
        int top = top();
        int hit = -1;
        for (int i = 0; i < itemCount; i++) {
            // A hit covers the whole cell width, not just the drawn content, and the row's full
            // height.
            if (itemTypes[i] != -1 && px >= x + itemX[i] && px < x + itemX[i] + cellWidth
                    && py >= top + itemY[i] && py < top + itemY[i] + itemH[i]) {
                hit = i;
            }
        }
        boolean inside = px >= x && px < x + width && py >= y && py < y + height;
        // Type 0 is a press and type 2 a drag; a drag only counts after a press that this menu
        // tracked.
        if (type == 0 || type == 2 && pressed != -2) {
            if (hit != -1 && selectable(hit)) {
                selectedIndex = hit;
            }
            if (type == 0) {
                // A press outside the menu is not tracked, so its release fires nothing.
                pressed = inside ? hit : -2;
            } else if (selectedIndex < 0 && py != lastY) {
                // nothing to select: the drag scrolls, and its release fires nothing
                scroll -= py - lastY;
                pressed = -3;
            }
            lastY = py;
        } else if (type == 1) {
            // a tap fires the selected item, or the left command where nothing is selectable
            if (pressed >= -1 && inside && (hit == selectedIndex || selectedIndex < 0)) {
                if (hit != -1 && itemTypes[hit] == CHOICE) {
                    // ox is the option's left edge; a tap on the left arrow just before it steps
                    // back, any other tap on the item steps forward.
                    int ox = x + itemX[hit] + cellWidth - arrowWidth() - optionWidth(hit);
                    cycle(hit, px >= ox - arrowWidth() && px < ox ? -1 : 1);
                } else {
                    fire();
                }
            }
            pressed = -2;
        }
    }

    /**
     * Selects the first selectable item at or after item, wrapping round; a negative item starts
     * at 0 and -1 remains when none is selectable. Example: with item 0 a label and item 1 plain,
     * select(0) selects 1.
     */
    void select(int item) {
        selectedIndex = -1;
        for (int k = 0; k < itemCount && selectedIndex == -1; k++) {
            int i = (Math.max(item, 0) + k) % itemCount;
            if (selectable(i)) {
                selectedIndex = i;
            }
        }
    }

    int[] getInputResult(int frameTime) {
        // Called once per frame: the timing for blinking, the title, item, option and submenu
        // players and the cursor advances only here.
        advance(frameTime);
        AnimationPlayer cursor = dialog() ? altCursorAnim : cursorAnim;
        if (cursor != null) {
            cursor.advanceTime(frameTime);
        }
        int[] r = result;
        result = null;
        // With a submenu open its result replaces this menu's; a command ({0, ...}) closes the
        // submenu and restores this menu's soft keys, while an item result ({1, target}) leaves it
        // open.
        if (child != null) {
            r = child.result;
            child.result = null;
            if (r != null && r[0] == 0) {
                child = null;
                refreshSoftKeys();
            }
        }
        return r;
    }

    /** Shows the menu: drops pending input and pushes its soft keys. */
    void open() {
        // Input that arrived before opening is dropped and any open submenu is closed.
        result = null;
        child = null;
        pressed = -2;
        opened = true;
        refreshSoftKeys();
    }

    /** Hides the menu; the soft keys it pushed go with it. */
    void close() {
        // Soft keys are only cleared if this menu pushed them by opening.
        if (opened) {
            Platform.clearSoftKeys();
        }
        opened = false;
        child = null;
        result = null;
    }

    /** Pushes the soft keys: an open submenu's, else the menu's own, else the selected submenu's. */
    void refreshSoftKeys() {
        Menu m = child != null ? child : this;
        int[] keys = m.softKeys;
        int i = m.selectedIndex;
        // Example: a menu with both soft keys -1 whose selected item is a submenu with OK on the
        // left shows that OK.
        if (keys[0] == -1 && keys[1] == -1 && i >= 0 && m.itemTypes[i] == SUBMENU && m.subMenus[i] != null) {
            keys = m.subMenus[i].softKeys;
        }
        Platform.clearSoftKeys();
        for (int side = 0; side < 2; side++) {
            if (keys[side] != -1) {
                Platform.setSoftKey(keys[side], side);
            }
        }
    }

    void paint(Graphics g) {
        // A submenu is drawn in this menu's place, following its position.
        if (child != null) {
            child.x = x;
            child.y = y;
            child.paint(g);
            return;
        }
        int top = top();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        // The caller's clip is saved and restored so drawing stays inside the menu box without
        // changing the clip for later painting.
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        if (dialog()) {
            g.setColor(0xffffff);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
        }
        // The title, graphic first and its text lines below, is aligned within the width less both
        // margins.
        int inner = width - 2 * MARGIN;
        int ty = top + MARGIN;
        int gw = graphicWidth(titleImage, titleAnim);
        if (gw > 0) {
            drawGraphic(g, titleImage, titleAnim, align(x + MARGIN, inner, gw, titleAlign), ty);
            ty += graphicHeight(titleImage, titleAnim) + GAP;
        }
        BitmapFont font = titleFont();
        for (int k = 0; k < titleLines.length; k++) {
            font.drawString(g, titleLines[k], align(x + MARGIN, inner, font.stringWidth(titleLines[k]), titleAlign), ty, Graphics.TOP | Graphics.LEFT);
            ty += font.getHeight();
        }
        for (int i = 0; i < itemCount; i++) {
            if (itemTypes[i] != -1) {
                drawItem(g, i, x + itemX[i], top + itemY[i]);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    void paintAt(Graphics g, int x, int y) {
        this.x = x;
        this.y = y;
        paint(g);
    }

    /** Breaks text into lines no wider than maxWidth, at spaces and at '\n'. */
    static String[] wrapText(String text, BitmapFont font, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        while (text != null && start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            int space = -1;
            for (int i = start; i <= end; i++) {
                if (i == end || text.charAt(i) == ' ') {
                    // too wide up to here: the line ends at the previous space
                    if (space > start && font.stringWidth(text.substring(start, i)) > maxWidth) {
                        out.addElement(text.substring(start, space));
                        start = space + 1;
                    }
                    space = i;
                }
            }
            out.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** Fills a vertical gradient from topColor to bottomColor in bands of step pixels. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int step) {
        // Each band's colour is taken at its top row; the last band is cut to what remains of h.
        for (int i = 0; i < h; i += step) {
            int color = 0;
            // Only the three RGB bytes are mixed; alpha is left 0.
            for (int shift = 0; shift < 24; shift += 8) {
                int a = topColor >> shift & 0xff;
                int b = bottomColor >> shift & 0xff;
                // + binds tighter than <<, so the whole mixed value is shifted. Example: red going
                // from 0 to 255 over h = 100 gives 255 * 50 / 100 = 127 for the band at i = 50.
                color |= a + (b - a) * i / h << shift;
            }
            g.setColor(color);
            g.fillRect(x, y + i, w, Math.min(step, h - i));
        }
    }

    private boolean dialog() {
        return style == 4 || style == 5;
    }

    private BitmapFont titleFont() {
        // Order: the menu's own title font, then the alt title font for dialogs, then the shared
        // one.
        return fontTitle != null ? fontTitle : dialog() ? titleFontAlt : titleFont;
    }

    private BitmapFont textFont() {
        return fontText != null ? fontText : textFont;
    }

    /**
     * A per-item font wins even while the item is selected, so such an item shows no highlight
     * font.
     */
    private BitmapFont itemFont(int i) {
        if (itemFonts != null && itemFonts[i] != null) {
            return itemFonts[i];
        }
        if (i == selectedIndex) {
            return fontHighlight != null ? fontHighlight : highlightFont;
        }
        return textFont();
    }

    private int arrowWidth() {
        return dialog() ? altArrowWidth : arrowWidth;
    }

    private boolean selectable(int i) {
        // Labels and hidden items are never selectable; a submenu item only while it has its menu.
        return itemTypes[i] == 0 || itemTypes[i] == CHOICE || itemTypes[i] == SUBMENU && subMenus[i] != null;
    }

    /** Moves the selection by step places among the selectable items, wrapping around. */
    private void move(int step) {
        // pos is the selected item's place among the selectable ones, 0 if it is not one of them.
        int n = 0;
        int pos = 0;
        for (int i = 0; i < itemCount; i++) {
            if (selectable(i)) {
                if (i == selectedIndex) {
                    pos = n;
                }
                n++;
            }
        }
        // The double modulo keeps the place positive. Example: selectable items 1, 3 and 4 with 4
        // selected (place 2) and step 2 give (4 % 3) = 1, item 3; place 0 with step -1 gives 2.
        pos = ((pos + step) % n + n) % n;
        for (int i = 0; i < itemCount; i++) {
            if (selectable(i) && pos-- == 0) {
                selectedIndex = i;
            }
        }
    }

    private void cycle(int i, int step) {
        int n = options[i] == null ? 0 : options[i].length;
        if (n > 0) {
            // Wraps round: with 3 options, value 2 and step 1 give 0, and step -1 from 0 gives 2.
            // Each change reports the item's target.
            values[i] = (option(i) + step + n) % n;
            result = new int[] {1, targets[i]};
        }
    }

    private int option(int i) {
        int v = values[i];
        return v < 0 || v >= options[i].length ? 0 : v;
    }

    private void fire() {
        int i = selectedIndex;
        // With nothing selectable, fire acts as the left soft key, and does nothing when that key
        // is -1.
        if (i < 0) {
            if (softKeys[0] != -1) {
                result = new int[] {0, softKeys[0]};
            }
        } else if (itemTypes[i] == CHOICE) {
            cycle(i, 1);
        } else if (itemTypes[i] == SUBMENU) {
            // The submenu fills this menu's box, starts at its first selectable item and drops any
            // result it held, so an old command cannot close it at once.
            child = subMenus[i];
            child.setBounds(x, y, width, height);
            child.select(0);
            child.result = null;
            refreshSoftKeys();
        } else {
            result = new int[] {1, targets[i]};
        }
    }

    /**
     * Submenus advance even while closed, since a submenu cell shows the submenu's title
     * animation.
     */
    private void advance(int frameTime) {
        blinkTime += frameTime;
        if (titleAnim != null) {
            titleAnim.advanceTime(frameTime);
        }
        for (int i = 0; i < itemCount; i++) {
            if (itemTypes[i] != -1) {
                if (itemAnims[i] != null) {
                    itemAnims[i].advanceTime(frameTime);
                }
                if (optionAnims[i] != null) {
                    optionAnims[i].advanceTime(frameTime);
                }
                if (itemTypes[i] == SUBMENU && subMenus[i] != null) {
                    // Nested submenus advance through this recursion.
                    subMenus[i].advance(frameTime);
                }
            }
        }
    }

    /** Whether a blinking item is in a visible phase; the phases alternate shown and hidden. */
    private boolean shown(int i) {
        int[] d = itemDurations == null ? null : itemDurations[i];
        if (d == null) {
            return true;
        }
        int total = 0;
        for (int k = 0; k < d.length; k++) {
            total += d[k];
        }
        // blinkTime grows without end; the modulo gives the place in the cycle. Example: phases
        // {500, 250} and blinkTime 600 give t = 600, then t = 100 in phase 1, hidden.
        int t = blinkTime % total;
        int k = 0;
        while (t >= d[k]) {
            t -= d[k++];
        }
        return (k & 1) == 0;
    }

    /** The screen y of the content's top, after scrolling the selected item into view. */
    private int top() {
        if (dirty || layoutWidth != width) {
            layout(width);
        }
        if (contentHeight <= height) {
            scroll = 0;
            // Content that fits never scrolls; with flag 2 it is centred, so a 60 px content in a
            // 100 px menu starts 20 px down.
            return y + ((flags & 2) != 0 ? height - contentHeight >> 1 : 0);
        }
        int i = selectedIndex;
        if (i >= 0) {
            // Scrolls down just far enough that the selected item's bottom and the margin fit.
            if (itemY[i] + itemH[i] + MARGIN - scroll > height) {
                scroll = itemY[i] + itemH[i] + MARGIN - height;
            }
            if (itemY[i] < scroll) {
                // An item in the first row scrolls back to 0 so the title shows again; other items
                // are brought to the top edge.
                scroll = itemY[i] <= itemsTop ? 0 : itemY[i];
            }
        }
        scroll = Math.max(0, Math.min(scroll, contentHeight - height));
        return y - scroll;
    }

    /** Wraps the texts and places the title and the items for width w; sets contentHeight. */
    private void layout(int w) {
        int inner = w - 2 * MARGIN;
        BitmapFont font = titleFont();
        titleLines = wrapText(title, font, inner);
        int h = graphicHeight(titleImage, titleAnim);
        titleWidth = graphicWidth(titleImage, titleAnim);
        for (int k = 0; k < titleLines.length; k++) {
            titleWidth = Math.max(titleWidth, font.stringWidth(titleLines[k]));
        }
        // ty is where the title block ends; a title adds two gaps before the items, no title
        // leaves only the margin.
        int ty = MARGIN + (h > 0 ? h + GAP : 0) + titleLines.length * font.getHeight();
        itemsTop = ty > MARGIN ? ty + 2 * GAP : MARGIN;
        // Every cell in a row is the same width; items are not laid out by their own widths.
        cellWidth = inner / columns;
        AnimationPlayer cursor = cursor();
        // Room for the cursor is kept in front of every item, selected or not, so text does not
        // move when the selection does.
        int cw = cursor == null ? 0 : cursor.getFrameWidth() + GAP;
        int rowY = itemsTop;
        int col = 0;
        int rowStart = 0;
        int rowH = 0;
        for (int i = 0; i < itemCount; i++) {
            // Hidden items take no cell, so the items after them move up in the grid.
            if (itemTypes[i] == -1) {
                continue;
            }
            Image image = image(i);
            AnimationPlayer anim = anim(i);
            int gw = graphicWidth(image, anim);
            int avail = cellWidth - cw - (gw > 0 ? gw + GAP : 0);
            int extra = 0;
            h = graphicHeight(image, anim);
            font = itemFonts != null && itemFonts[i] != null ? itemFonts[i] : textFont();
            if (itemTypes[i] == CHOICE) {
                // A choice item also needs room for its arrows and widest option, so its text
                // wraps narrower.
                extra = GAP + 2 * arrowWidth() + optionWidth(i);
                h = Math.max(h, Math.max(font.getHeight(), optionHeight(i)));
            }
            lines[i] = wrapText(text(i), font, avail - extra);
            int tw = 0;
            for (int k = 0; k < lines[i].length; k++) {
                tw = Math.max(tw, font.stringWidth(lines[i][k]));
            }
            itemW[i] = cw + (gw > 0 ? gw + GAP : 0) + tw + extra;
            h = Math.max(h, lines[i].length * font.getHeight());
            if (selectable(i)) {
                h = Math.max(h, dialog() ? altCursorHeight : cursorHeight);
            }
            itemX[i] = MARGIN + col * cellWidth;
            itemY[i] = rowY;
            if (col == 0) {
                rowStart = i;
                rowH = 0;
            }
            rowH = Math.max(rowH, h);
            // Row height is the tallest item so far in the row, written back to every earlier cell
            // of it, so the cells of a row share one height.
            for (int k = rowStart; k <= i; k++) {
                itemH[k] = rowH;
            }
            if (++col == columns) {
                col = 0;
                rowY += rowH + GAP;
            }
        }
        // A last row that was not full still adds its height.
        if (col > 0) {
            rowY += rowH + GAP;
        }
        // The gap after the last row is replaced by the bottom margin.
        contentHeight = rowY - GAP + MARGIN;
        layoutWidth = w;
        dirty = false;
    }

    private void drawItem(Graphics g, int i, int left, int top) {
        boolean selected = i == selectedIndex;
        int h = itemH[i];
        AnimationPlayer cursor = cursor();
        int cw = cursor == null ? 0 : cursor.getFrameWidth() + GAP;
        // With flag 1 an item is centred by its measured width; choice items stay left because
        // their arrows are drawn at the cell's right edge.
        int bx = (flags & 1) != 0 && itemTypes[i] != CHOICE ? left + (cellWidth - itemW[i]) / 2 : left;
        if (selected && cursor != null) {
            drawGraphic(g, null, cursor, bx, top + (h - cursor.getFrameHeight()) / 2);
        }
        bx += cw;
        Image image = image(i);
        AnimationPlayer anim = anim(i);
        int gw = graphicWidth(image, anim);
        if (gw > 0) {
            drawGraphic(g, image, anim, bx, top + (h - graphicHeight(image, anim)) / 2);
            bx += gw + GAP;
        }
        BitmapFont font = itemFont(i);
        // A hidden blink phase hides only the text; the cursor and the graphic are still drawn.
        if (shown(i)) {
            // Text lines are centred vertically in the row height.
            int ly = top + (h - lines[i].length * font.getHeight()) / 2;
            for (int k = 0; k < lines[i].length; k++) {
                font.drawString(g, lines[i][k], bx, ly, Graphics.TOP | Graphics.LEFT);
                ly += font.getHeight();
            }
        }
        if (itemTypes[i] == CHOICE) {
            // the option between the left and right arrows, at the right of the cell
            int bw = arrowWidth();
            int ow = optionWidth(i);
            int ox = left + cellWidth - bw - ow;
            int v = option(i);
            AnimationPlayer arrows = dialog() ? altArrowAnim : arrowAnim;
            if (arrows != null) {
                drawGraphic(g, null, sequence(arrows, 0), ox - bw, top + (h - arrows.getFrameHeight()) / 2);
                drawGraphic(g, null, sequence(arrows, 1), ox + ow, top + (h - arrows.getFrameHeight()) / 2);
            }
            // An option image comes first, then the option player at sequence v, then the option
            // text centred on the option area.
            Image optionImage = optionImages[i] == null ? null : optionImages[i][v];
            AnimationPlayer optionAnim = optionAnims[i] == null ? null : sequence(optionAnims[i], v);
            if (optionImage != null || optionAnim != null) {
                drawGraphic(g, optionImage, optionAnim, ox + (ow - graphicWidth(optionImage, optionAnim)) / 2,
                        top + (h - graphicHeight(optionImage, optionAnim)) / 2);
            } else if (options[i][v] != null) {
                font = fontOption != null ? fontOption : textFont();
                font.drawString(g, options[i][v], ox + ow / 2, top + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private AnimationPlayer cursor() {
        AnimationPlayer cursor = dialog() ? altCursorAnim : cursorAnim;
        return cursor == null ? null : sequence(cursor, 0);
    }

    private static AnimationPlayer sequence(AnimationPlayer anim, int s) {
        // A player is only switched when its sequence differs and the index exists; otherwise it
        // keeps the sequence it has. The shared arrow player is switched to 0 and then 1 for each
        // choice item drawn.
        if (anim.getSequenceIndex() != s && s < anim.getSequenceCount()) {
            anim.setSequence(s, -1, true);
        }
        return anim;
    }

    /** The item's text: a submenu cell shows its title text when it has no title graphic. */
    private String text(int i) {
        Menu sub = subMenus[i];
        if (itemTypes[i] == SUBMENU) {
            // A submenu with a title graphic shows that graphic instead of any text.
            return sub == null || sub.titleImage != null || sub.titleAnim != null ? null : sub.title;
        }
        return texts[i];
    }

    /** The item's image, the second one (if any) while it is selected. */
    private Image image(int i) {
        if (itemTypes[i] == SUBMENU) {
            return subMenus[i] == null ? null : subMenus[i].titleImage;
        }
        Image[] list = images[i];
        if (list == null || list.length == 0) {
            return null;
        }
        // Example: images {normal, selected} give the second while the item is selected, the first
        // otherwise or when the second is null.
        return list[i == selectedIndex && list.length > 1 && list[1] != null ? 1 : 0];
    }

    private AnimationPlayer anim(int i) {
        if (itemTypes[i] == SUBMENU) {
            return subMenus[i] == null ? null : subMenus[i].titleAnim;
        }
        return itemAnims[i];
    }

    /** The width of the option between the arrows: the widest option text or image. */
    private int optionWidth(int i) {
        // Measured over every option, not just the shown one, so the arrows stay put while
        // cycling.
        int w = optionAnimWidths[i];
        BitmapFont font = fontOption != null ? fontOption : textFont();
        for (int k = 0; k < options[i].length; k++) {
            Image image = optionImages[i] == null ? null : optionImages[i][k];
            w = Math.max(w, image != null ? image.getWidth() : options[i][k] == null ? 0 : font.stringWidth(options[i][k]));
        }
        return w;
    }

    private int optionHeight(int i) {
        int h = optionAnims[i] == null ? 0 : optionAnims[i].getFrameHeight();
        for (int k = 0; optionImages[i] != null && k < optionImages[i].length; k++) {
            h = Math.max(h, graphicHeight(optionImages[i][k], null));
        }
        return h;
    }

    private static int graphicWidth(Image image, AnimationPlayer anim) {
        // An animation wins over an image; with neither the width is 0, so nothing is set aside
        // for a graphic.
        return anim != null ? anim.getFrameWidth() : image != null ? image.getWidth() : 0;
    }

    private static int graphicHeight(Image image, AnimationPlayer anim) {
        return anim != null ? anim.getFrameHeight() : image != null ? image.getHeight() : 0;
    }

    /** Draws an image or an animation with its top-left corner at (left, top). */
    private static void drawGraphic(Graphics g, Image image, AnimationPlayer anim, int left, int top) {
        if (anim != null) {
            anim.paintAt(g, left + anim.getFrameX(), top + anim.getFrameY());
        } else if (image != null) {
            g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int align(int left, int avail, int w, int align) {
        // Example: left 4, avail 100, w 40 give 34 when centred (1) and 64 when right-aligned (2).
        return align == 1 ? left + (avail - w) / 2 : align == 2 ? left + avail - w : left;
    }
}

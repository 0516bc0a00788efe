import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The menu and dialog widget behind every menu, dialog and popup. */
final class Menu {
    static BitmapFont titleFont;
    static BitmapFont titleFontAlt;
    static BitmapFont textFont;
    static BitmapFont highlightFont;
    static AnimationPlayer iconAnim;
    static AnimationPlayer altIconAnim;
    static AnimationPlayer buttonAnim;
    static AnimationPlayer altButtonAnim;
    static int iconHeight;
    static int altIconHeight;
    static int buttonWidth;
    static int altButtonWidth;

    int width;
    int height;
    int screenType;
    int selectedIndex;
    int itemCount;
    /** The two soft-key commands, [0] left and [1] right. */
    int[] rowHeights = new int[2];
    int[] values;
    int[] itemTypes;
    Menu[] subMenus;
    int[][] itemDurations;
    BitmapFont[] itemFonts;
    int[] subTitleWidths;
    AnimationPlayer[] titleAnims;
    AnimationPlayer[] subTitleAnims;

    void setLayout(int columns, int itemCount, int flags) {
    }

    void setStyle(int style) {
    }

    void addItem(int item, int type, String text, Image[] images, int target) {
    }

    void addItem(int item, int type, String text, AnimationPlayer anim, int target) {
    }

    void addItem(int item, String text, Image[] images, String[] options, Image[] optionImages, int target) {
    }

    void setTitle(String text, AnimationPlayer anim, int align) {
    }

    void setTitleImage(String text, Image image, int align) {
    }

    void clearItem(int item) {
    }

    void setFonts(BitmapFont title, BitmapFont text, BitmapFont highlight, BitmapFont extra) {
    }

    void setSize(int maxWidth, int maxHeight, boolean flag) {
    }

    void setBounds(int x, int y, int w, int h) {
    }

    int measureWidth(int maxWidth) {
        return 0;
    }

    int measureHeight(int w, int maxHeight) {
        return 0;
    }

    void keyPressed(int keyCode, int type) {
    }

    void pointerEvent(int x, int y, int type) {
    }

    void setTransition(int item) {
    }

    int[] getInputResult(int frameTime) {
        return null;
    }

    void open() {
    }

    void close() {
    }

    void refreshSoftKeys() {
    }

    void paint(Graphics g) {
    }

    void paintAt(Graphics g, int x, int y) {
    }

    static String[] wrapText(String text, BitmapFont font, int maxWidth) {
        return null;
    }

    static void drawFrame(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int step) {
    }
}

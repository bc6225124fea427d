/*
 * Builds, lays out, animates and paints a menu or text panel on MIDP Graphics, and turns key
 * events into pending actions. Fonts and scroll-arrow sprites set once through setDefaultFonts and
 * setDefaultArrows are static, so every instance shares them, and it also shares the public
 * scrollDirection. A caller runs initialize, fills slots with setItem or its variants and with
 * setTitle, then calls setBounds or setLocation. That call measures the title and items into
 * itemBounds and picks the first focus. Each frame, update advances scrolling and marquee text and
 * returns the action that handleKey recorded, and paint draws the panel. listType 0 is a
 * focus-driven menu of equal-height rows; listType 1 is wrapped text scrolled by pixels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView {
    /**
     * Arrow sprites shared by all panels. update, paintAt and handleKey use them without null
     * checks, so setDefaultArrows must run before any of these.
     */
    private static Sprite upArrow;
    private static Sprite downArrow;
    /**
     * Tallest frame of each arrow plus 2 px. When arrows are needed, layoutItems reserves this
     * much above and below the page.
     */
    private static int upArrowHeight;
    private static int downArrowHeight;
    /**
     * Shared scroll state for listType 1: 0 is idle, 1 increases scrollOffset and 2 decreases it.
     * Because it is static, initialize or stopScroll on any instance stops scrolling in all of
     * them.
     */
    public static int scrollDirection;
    /**
     * Pixels of content hidden above the page. update keeps it within 0..contentHeight -
     * visibleHeight, and focusItem sets it in whole rows.
     */
    private int scrollOffset;
    /**
     * Elapsed time not yet turned into whole scroll pixels. It is carried between update calls so
     * that small deltas add up instead of being lost.
     */
    private int scrollRemainder;
    /**
     * Height of all items stacked, from the first item's top to the last item's bottom.
     */
    private int contentHeight;
    /**
     * Centre positions of the scroll arrows relative to the panel origin, set only in the second
     * layout pass.
     */
    private int arrowOffsetX;
    private int upArrowY;
    private int downArrowY;
    /**
     * Press/release handshake with update. handleKey sets 0 on a scroll press, and update sets 1
     * once it has scrolled. A release sets 2 if update has not run yet, so the next update still
     * scrolls one step before stopping.
     */
    private int scrollState;
    /**
     * In listType 1, puts a fixed 5 px gap after each item instead of snapping the next item to a
     * row boundary.
     */
    public boolean spacedRows;
    /**
     * Fill colour behind the focused row in listType 0.
     */
    public int highlightColor = 16776488;
    /**
     * Scratch marquee state read and written by advanceTextScroll. Callers copy the title's or the
     * focused item's own values in before each call and back out after it.
     */
    private int textScrollOffset;
    private int textScrollDirection;
    private int textScrollTimer;
    /**
     * Fonts copied into each panel by initialize.
     */
    private static FontAdapter defaultTitleFont;
    private static FontAdapter defaultTextFont;
    private static FontAdapter defaultItemFont;
    private FontAdapter titleFont;
    /**
     * Heights are cached in setFonts. A null argument there keeps both the old font and its cached
     * height.
     */
    private int titleFontHeight;
    private FontAdapter textFont;
    private int textFontHeight;
    private FontAdapter itemFont;
    private int itemFontHeight;
    /**
     * Fonts read by wrapLines. They are set just before wrapping and reset to null when it
     * returns.
     */
    private static Font measureFont;
    private static FontAdapter wrapFont;
    /**
     * Style id last passed to setStyle; paintItemText checks it to choose the title colour.
     */
    private int styleId;
    boolean hasGradientBackground;
    boolean hasBorder;
    /**
     * When true, the title bar spans the viewport width and starts at the viewport origin instead
     * of following the panel.
     */
    private boolean titleFixed;
    /**
     * When true, a title background band is painted above the panel body, and the body is
     * shortened by the title height.
     */
    private boolean titleOnTop;
    private int gradientStartColor;
    private int gradientEndColor;
    private int titleGradientStart;
    private int titleGradientEnd;
    public int textColor;
    /**
     * Inner margins: 1 px with a border, otherwise 6 px left and 8 px top, as set by setStyle.
     * paddingTop is the content's top offset only when there is no title.
     */
    private int paddingLeft;
    private int paddingTop;
    /**
     * Screen area the panel may use. The border is clipped to it, and layoutItems keeps the page
     * above viewportY + viewportHeight - viewportBottomReserve.
     */
    private int viewportX;
    int viewportY;
    int viewportWidth;
    int viewportHeight;
    int viewportBottomReserve;
    /**
     * 0 for a focusable menu, 1 for scrolling text. Other values skip both item loops in paintAt.
     */
    int listType;
    /**
     * Screen position used by paint. width and height are the box size, less the 8 px border
     * allowance when hasBorder is set.
     */
    public int locationX;
    public int locationY;
    public int width;
    public int height;
    /**
     * Slot count fixed by initialize; each per-item array is created with this length.
     */
    private int itemCount;
    /**
     * Set by handleKey and cleared by update; while it is set, handleKey ignores keys.
     * actionResult holds the kind in [0] (1 for an item selection, 0 for a command) and the item
     * command or the key in [1]. The same array instance is returned each time.
     */
    boolean hasPendingAction;
    private final int[] actionResult = new int[2];
    /**
     * Two configurable keys, -1 when unset: [0] activates the focused item, and [1] reports a
     * plain command.
     */
    private final int[] commandKeys = new int[2];
    private boolean hasTitle;
    int titleAlignment;
    /**
     * Marquee state for an over-wide title line, advanced by updateTitleScroll.
     */
    private int titleScrollOffset;
    private int titleScrollDirection;
    private int titleScrollTimer;
    private String title;
    /**
     * Title text once layoutTitle has moved title into a one-line array. Painting reads only the
     * first line.
     */
    private String[] titleLines;
    private Image titleImage;
    private Sprite titleWidget;
    /**
     * Horizontal shift of the title inside its bar; it is non-zero only for centred titles.
     */
    private int titleOffsetX;
    private int titleHeight;
    private int titleTextWidth;
    private int titleImageWidth;
    /**
     * Content origin inside the panel. contentLeft equals paddingLeft; contentTop is the title
     * height or top padding, plus any arrow band.
     */
    private int contentLeft;
    private int contentTop;
    private int contentWidth;
    /**
     * Height of the item page. In listType 1 it is trimmed to a whole number of text rows.
     */
    private int visibleHeight;
    /**
     * Alignment bits from initialize. 0x1 centres items and wrapped rows horizontally; 0x2
     * vertically centres content shorter than the page.
     */
    private int layoutFlags;
    /**
     * Per-slot type, -1 for an empty slot. Types 0, 3, 4, 5 and 7 can take focus. Type 4 is a
     * gauge and type 5 an option cycler, and both keep a value in itemValues. Type 6 is not
     * measured and keeps zero bounds.
     */
    private int[] itemTypes;
    /**
     * Four ints per item: x and y relative to the content origin, then width and height.
     */
    private int[] itemBounds;
    /**
     * listType 1 only: how many wrapped text rows sit beside the item's leading image or widget.
     */
    private int[] itemImageRows;
    /**
     * Per-item text column width (text plus 8 px padding) and image column width, filled by
     * measureItems.
     */
    private int[] itemTextWidths;
    private int[] itemImageWidths;
    /**
     * Per-item images indexed by draw state: 0 normal, 1 focused, 2 non-zero itemStates, 3 gauge
     * or option at value 0.
     */
    private Image[][] itemImages;
    private Sprite[] itemWidgets;
    /**
     * Raw item text. measureItems wraps it into itemLines and then sets the entry to null.
     */
    private String[] itemTexts;
    private String[][] itemLines;
    /**
     * Focused slot, or -1 when none. handleKey and the painters index arrays with it, so listType
     * 0 needs a valid focus before keys arrive.
     */
    public int focusIndex;
    /**
     * Per-item state: 0 is normal. 1 blocks activation and value changes and uses a separate text
     * colour. Other non-zero values select image draw state 2.
     */
    private int[] itemStates;
    private int[] itemCommands;
    /**
     * Whole rows that fit in visibleHeight. It is computed only for listType 0 and is used by
     * focusItem.
     */
    int itemsPerPage;
    /**
     * Shared row height for listType 0: the tallest item image, widget or option art, or the item
     * font height plus 2, whichever is larger.
     */
    int itemHeight;
    /**
     * Marquee state of the focused item's text, reset whenever focus changes.
     */
    private int focusScrollOffset;
    private int focusScrollDirection;
    private int focusScrollTimer;
    /**
     * Gauge and option geometry, allocated by layoutItems only when some item is type 4 or 5.
     */
    private int[] labelWidths;
    private int[] controlWidths;
    /**
     * Current value and number of values per item, allocated with the first option item.
     */
    private int[] itemValues;
    private int[] valueCounts;
    /**
     * Per-value label text, images and sprite for option items, indexed by itemValues.
     */
    private String[][] optionLabels;
    private Image[][] optionImages;
    private Sprite[] optionWidgets;
    
    /**
     * Plays the selection sound and returns action kind 1. handleKey stores that kind as a
     * selection carrying the focused item's command.
     */
    static final int selectAction() {
        Game.startSound(65552, 1);
        return 1;
    }
    
    /**
     * Only panels initialized afterwards pick these up, because initialize copies them in.
     */
    public static void setDefaultFonts(final FontAdapter titleFontArg, final FontAdapter textFontArg, final FontAdapter itemFontArg) {
        MenuView.defaultTitleFont = titleFontArg;
        MenuView.defaultTextFont = textFontArg;
        MenuView.defaultItemFont = itemFontArg;
    }
    
    /**
     * Measures each arrow by visiting every frame and keeping the tallest plus 2 px. Each sprite
     * is left on its last frame.
     */
    public static void setDefaultArrows(final Sprite up, final Sprite down) {
        MenuView.upArrow = up;
        MenuView.downArrow = down;
        MenuView.upArrowHeight = 0;
        for (int frame = 0; frame < up.getFrameCount(); ++frame) {
            up.setFrame(frame, -1, true);
            MenuView.upArrowHeight = Math.max(MenuView.upArrowHeight, up.getHeight() + 2);
        }
        MenuView.downArrowHeight = 0;
        for (int frame = 0; frame < down.getFrameCount(); ++frame) {
            down.setFrame(frame, -1, true);
            MenuView.downArrowHeight = Math.max(MenuView.downArrowHeight, down.getHeight() + 2);
        }
    }
    
    /**
     * Resets the panel to itemCountArg empty slots and applies the default fonts and style 3.
     * alignment feeds both the item layout flags and the title alignment. No layout happens here:
     * setBounds or setLocation must follow once the items are set. Resetting the static
     * scrollDirection stops scrolling in every panel.
     */
    public final void initialize(final int listTypeArg, final int itemCountArg, final int alignment) {
        this.spacedRows = false;
        this.listType = listTypeArg;
        this.focusIndex = -1;
        this.scrollOffset = 0;
        MenuView.scrollDirection = 0;
        this.layoutFlags = alignment;
        this.scrollRemainder = 0;
        this.titleAlignment = alignment;
        this.itemTypes = new int[itemCountArg];
        for (int index = 0; index < itemCountArg; ++index) {
            // -1 marks the slot as empty, so setItem will not call clearItem on it.
            this.itemTypes[index] = -1;
        }
        this.itemTexts = new String[itemCountArg];
        this.itemLines = new String[itemCountArg][];
        this.itemCommands = new int[itemCountArg];
        this.itemStates = new int[itemCountArg];
        this.itemImages = new Image[itemCountArg][];
        this.itemWidgets = new Sprite[itemCountArg];
        this.itemCount = itemCountArg;
        this.titleScrollDirection = 1;
        this.hasTitle = false;
        this.focusScrollDirection = 1;
        // No command keys are active until setCommandKey is called.
        this.commandKeys[0] = -1;
        this.commandKeys[1] = -1;
        this.setFonts(MenuView.defaultTitleFont, MenuView.defaultTextFont, MenuView.defaultItemFont);
        this.setStyle(3);
        this.viewportWidth = Game.getWidth();
        this.viewportHeight = Game.getHeight();
        this.viewportBottomReserve = Game.getBottomReserve();
    }
    
    /**
     * Index 0 is the activate key and index 1 the command key; any other index throws.
     */
    public final void setCommandKey(final int key, final int index) {
        this.commandKeys[index] = key;
    }
    
    /**
     * Sets background, title and border flags for a known style id. Ids without a case only update
     * styleId and recompute padding from the current hasBorder. Styles 2 and 8 leave the gradient
     * colours from earlier calls in place.
     */
    public final void setStyle(final int style) {
        switch (style) {
            case 1: {
                this.hasGradientBackground = true;
                this.gradientStartColor = 16777215;
                this.gradientEndColor = 16777215;
                this.titleFixed = false;
                this.titleOnTop = false;
                this.textColor = 0;
                this.hasBorder = false;
                break;
            }
            case 2: {
                this.hasGradientBackground = false;
                this.titleFixed = true;
                this.textColor = 0;
                this.hasBorder = false;
                break;
            }
            case 3: {
                this.hasGradientBackground = false;
                this.titleOnTop = false;
                this.gradientStartColor = 16746538;
                this.gradientEndColor = 16774535;
                this.titleFixed = true;
                this.titleGradientStart = 11579584;
                this.titleGradientEnd = 1052704;
                this.textColor = 0;
                this.hasBorder = false;
                break;
            }
            case 4: {
                this.hasGradientBackground = true;
                this.gradientStartColor = 16746538;
                this.gradientEndColor = 16774535;
                this.titleFixed = true;
                this.titleOnTop = true;
                this.titleGradientStart = 11579584;
                this.titleGradientEnd = 1052704;
                this.textColor = 0;
                this.hasBorder = true;
                break;
            }
            case 5: {
                this.hasGradientBackground = true;
                this.gradientStartColor = 16746538;
                this.gradientEndColor = 16774535;
                this.titleFixed = false;
                this.titleOnTop = true;
                this.textColor = 0;
                this.hasBorder = true;
                break;
            }
            case 8: {
                this.hasGradientBackground = false;
                this.titleFixed = false;
                this.textColor = 0;
                this.titleOnTop = false;
                this.hasBorder = false;
                break;
            }
            case 10: {
                this.hasGradientBackground = true;
                this.gradientStartColor = 16777215;
                this.gradientEndColor = 16777215;
                this.titleFixed = false;
                this.titleOnTop = false;
                this.textColor = 0;
                this.highlightColor = 16776488;
                this.hasBorder = false;
                break;
            }
        }
        // A border takes 4 px per side out of the box in setBounds, so the inner padding shrinks
        // to 1 px.
        if (this.hasBorder) {
            this.paddingLeft = 1;
            this.paddingTop = 1;
        }
        else {
            this.paddingLeft = 6;
            this.paddingTop = 8;
        }
        this.styleId = style;
    }
    
    /**
     * Only records the title; layoutTitle works out its size during setBounds. A title with
     * neither text nor image leaves hasTitle false.
     */
    public final void setTitle(final String text, final Image image, final int alignment) {
        this.hasTitle = text != null || image != null;
        this.title = text;
        this.titleImage = image;
        this.titleAlignment = alignment;
    }
    
    /**
     * Replacing a filled slot clears it first, which also moves focus off the slot if it was
     * focused. The images are stored as given and are later indexed by draw state.
     */
    public final void setItem(final int index, final int type, final String text, final Image[] images, final int command) {
        if (this.itemTypes[index] != -1) {
            this.clearItem(index);
        }
        this.itemTypes[index] = type;
        this.itemCommands[index] = command;
        this.itemImages[index] = images;
        this.itemTexts[index] = text;
    }
    
    /**
     * Same as setItem, but with a sprite whose frames stand for the draw states.
     */
    public final void setItemWidget(final int index, final int type, final String text, final Sprite widget, final int command) {
        this.setItem(index, type, text, null, command);
        this.itemWidgets[index] = widget;
    }
    
    /**
     * Turns a slot into a type 5 option item starting at value 0. Its value count is the longer of
     * labels and optImages: for example, three labels and no images give values 0 to 2.
     */
    private void setOptionItem(final int index, final String text, final Image[] images, final String[] labels, final Image[] optImages, final int command) {
        this.setItem(index, 5, text, images, command);
        if (this.itemValues == null) {
            this.itemValues = new int[this.itemCount];
            this.valueCounts = new int[this.itemCount];
        }
        this.itemValues[index] = 0;
        this.valueCounts[index] = Math.max((labels != null) ? labels.length : 0, (optImages != null) ? optImages.length : 0);
        if (this.optionImages == null) {
            this.optionLabels = new String[this.itemCount][];
        }
        this.optionLabels[index] = labels;
        if (this.optionImages == null) {
            this.optionImages = new Image[this.itemCount][];
        }
        this.optionImages[index] = optImages;
    }
    
    /**
     * Option item drawn with sprites. The value count also grows to the option sprite's frame
     * count, so each frame can be a value.
     */
    public final void setOptionWidgetItem(final int index, final String text, final Sprite widget, final String[] labels, final Sprite optWidget, final int command) {
        this.setOptionItem(index, text, null, labels, null, command);
        this.itemWidgets[index] = widget;
        if (this.optionWidgets == null) {
            this.optionWidgets = new Sprite[this.itemCount];
        }
        this.optionWidgets[index] = optWidget;
        if (optWidget != null) {
            this.valueCounts[index] = Math.max(this.valueCounts[index], optWidget.getFrameCount());
        }
    }
    
    /**
     * Empties a slot. If the slot held focus, focus moves to the next selectable slot, or to the
     * previous one when the forward search wrapped around. Example: with slots 1, 3 and 4
     * selectable and focus on 4, the forward search gives 1, which is below 4, so focus becomes 3.
     */
    private void clearItem(final int index) {
        if (this.itemTypes[index] != -1 && this.focusIndex == index) {
            this.focusIndex = this.nextEnabledIndex(index);
            if (this.focusIndex < index) {
                this.focusIndex = this.prevEnabledIndex(index);
            }
        }
        if (this.itemImages != null) {
            this.itemImages[index] = null;
        }
        if (this.optionImages != null) {
            this.optionImages[index] = null;
        }
        if (this.itemWidgets != null) {
            this.itemWidgets[index] = null;
        }
        if (this.optionWidgets != null) {
            this.optionWidgets[index] = null;
        }
        this.itemTexts[index] = null;
        this.itemLines[index] = null;
        this.itemTypes[index] = -1;
        if (this.optionLabels != null) {
            this.optionLabels[index] = null;
        }
    }
    
    /**
     * Replaces only the fonts that are non-null and caches their heights for layout.
     */
    public final void setFonts(final FontAdapter titleFont, final FontAdapter textFont, final FontAdapter itemFont) {
        if (titleFont != null) {
            this.titleFont = titleFont;
            this.titleFontHeight = titleFont.getHeight();
        }
        if (textFont != null) {
            this.textFont = textFont;
            this.textFontHeight = textFont.getHeight();
        }
        if (itemFont != null) {
            this.itemFont = itemFont;
            this.itemFontHeight = itemFont.getHeight();
        }
    }
    
    /**
     * Sizes the panel and runs the full layout. The title goes first because layoutItems starts
     * below titleHeight. Focus then moves to the first selectable slot at or after the current
     * one, wrapping, and the panel scrolls to show it.
     */
    public final void setBounds(int boundsWidth, int boundsHeight) {
        // The border is 4 px on each side, matching the 4 px offset paintAt adds and the 8 px
        // paintBorder adds back.
        if (this.hasBorder) {
            boundsWidth -= 8;
            boundsHeight -= 8;
        }
        this.width = boundsWidth;
        this.height = boundsHeight;
        this.contentWidth = boundsWidth - (this.contentLeft = this.paddingLeft) * 2;
        this.layoutTitle();
        this.layoutItems();
        if (this.listType == 0) {
            // Floor division: a 100 px page with 18 px rows holds 5 rows.
            this.itemsPerPage = this.visibleHeight / this.itemHeight;
        }
        if (this.focusIndex == -1) {
            this.focusIndex = 0;
        }
        // Previous then next lands on the first selectable slot at or after focusIndex, or gives
        // -1 if no slot is selectable. Example: six slots with only 2 and 5 selectable and focus
        // 0: prevEnabledIndex(0) gives 5, and nextEnabledIndex(5) gives 2.
        this.focusIndex = this.prevEnabledIndex(this.focusIndex);
        if (this.focusIndex != -1) {
            this.focusIndex = this.nextEnabledIndex(this.focusIndex);
        }
        this.scrollOffset = 0;
        if (this.focusIndex != -1) {
            this.focusItem(this.focusIndex);
        }
    }
    
    /**
     * Lays out the panel, then records where paint draws it.
     */
    public final void setLocation(final int x, final int y, final int boundsWidth, final int boundsHeight) {
        this.setBounds(boundsWidth, boundsHeight);
        this.locationX = x;
        this.locationY = y;
    }
    
    /**
     * Stops any scrolling, clears key state through resetInput and restarts the title marquee
     * timer.
     */
    public final void stopScroll() {
        this.resetInput();
        MenuView.scrollDirection = 0;
        this.titleScrollTimer = 0;
    }
    
    /**
     * Advances one frame by delta time units: listType 1 scrolling, marquee and sprite animations,
     * and arrow frames. Returns actionResult once after handleKey has recorded an action,
     * otherwise null.
     */
    public final int[] update(final int delta) {
        if (MenuView.scrollDirection != 0 && this.contentHeight > this.visibleHeight) {
            this.scrollRemainder += delta;
            // Scrolls one text row span (font height plus 4) per 300 time units. Example: font
            // height 12 gives a 16 px span. A delta of 50 gives a step of 800 / 300 = 2 px and
            // consumes 2 * 300 / 16 = 37 units, leaving 13 for the next frame.
            final int step = this.scrollRemainder * (this.textFontHeight + 4) / 300;
            this.scrollRemainder -= step * 300 / (this.textFontHeight + 4);
            if (MenuView.scrollDirection == 2) {
                this.scrollOffset -= step;
            }
            else if (MenuView.scrollDirection == 1) {
                this.scrollOffset += step;
            }
            // A release that arrived before any update still gets this one step before scrolling
            // stops.
            if (this.scrollState == 2) {
                MenuView.scrollDirection = 0;
            }
            else {
                this.scrollState = 1;
            }
            // Clamped after moving. The range is non-empty because this branch runs only when
            // content is taller than the page.
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.visibleHeight);
        }
        if (this.hasTitle) {
            this.updateTitleScroll(delta);
        }
        for (int index = 0; index < this.itemCount; ++index) {
            this.updateItem(index, delta);
        }
        // Each arrow shows frame 1 while scrolling goes its way and frame 0 otherwise.
        if (this.listType != 0) {
            final int upFrame;
            if ((upFrame = ((MenuView.scrollDirection == 2) ? 1 : 0)) != MenuView.upArrow.frame) {
                MenuView.upArrow.setFrame(upFrame, -1, true);
            }
            final int downFrame;
            if ((downFrame = ((MenuView.scrollDirection == 1) ? 1 : 0)) != MenuView.downArrow.frame) {
                MenuView.downArrow.setFrame(downFrame, -1, true);
            }
            MenuView.upArrow.update(delta);
            MenuView.downArrow.update(delta);
        }
        // The action is handed out only once. The caller must read the array before the next
        // action overwrites it.
        if (this.hasPendingAction) {
            this.hasPendingAction = false;
            return this.actionResult;
        }
        return null;
    }
    
    /**
     * Draws, with (x, y) as the panel's top-left: title band, background, border, title, visible
     * items and scroll arrows. It then restores the caller's clip. Each step sets its own clip, so
     * the order matters: backgrounds first, text and items on top, then arrows under the caller's
     * clip so they can sit in their reserved bands.
     */
    public final void paintAt(final Graphics graphics, int x, int y) {
        // Inside a border the content starts 4 px in, matching the 8 px setBounds took off.
        if (this.hasBorder) {
            x += 4;
            y += 4;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int bgX = 0;
        int bgY = 0;
        int bgWidth = 0;
        int titleBarHeight = 0;
        final int panelX = x;
        int panelY = y;
        final int boxWidth = this.width;
        int boxHeight = this.height;
        if (this.hasTitle) {
            // A fixed title spans the viewport; otherwise it follows the panel.
            if (this.titleFixed) {
                bgX = this.viewportX;
                bgY = this.viewportY;
                bgWidth = this.viewportWidth;
            }
            else {
                bgX = x;
                bgY = y;
                bgWidth = this.width;
            }
            titleBarHeight = this.titleHeight;
        }
        // With the title on top, the body background starts below the title band and is that much
        // shorter.
        if (this.hasTitle && this.titleOnTop) {
            graphics.setClip(bgX, bgY, bgWidth, titleBarHeight);
            this.paintTitleBackground(graphics, bgX, bgY, bgWidth, titleBarHeight);
            panelY += titleBarHeight;
            boxHeight -= titleBarHeight;
        }
        if (this.hasGradientBackground) {
            graphics.setClip(panelX, panelY, boxWidth, boxHeight);
            this.paintBackground(graphics, panelX, panelY, boxWidth, boxHeight);
        }
        if (this.hasBorder) {
            // For a title that follows the panel, the border grows back up so it also encloses the
            // title band.
            if (!this.titleFixed && this.titleOnTop) {
                panelY -= titleBarHeight;
                boxHeight += titleBarHeight;
            }
            this.paintBorder(graphics, panelX - 4, panelY - 4, boxWidth + 8, boxHeight + 8);
        }
        int contentY = y;
        if (this.hasTitle) {
            final int titleX = bgX + this.titleOffsetX;
            graphics.setClip(titleX, bgY, bgWidth, this.titleHeight);
            this.paintTitleBar(graphics, titleX, bgY, titleBarHeight);
            contentY += this.titleHeight;
        }
        // Clip to the body below the title, so items scrolled under the title are hidden.
        graphics.setClip(x, contentY, this.width, this.height - this.titleHeight);
        // With flag 0x2, content shorter than the page is centred: a 100 px page and 60 px of
        // content move the items down 20 px.
        if ((this.layoutFlags & 0x2) != 0x0 && this.contentHeight < this.visibleHeight) {
            y += this.visibleHeight - this.contentHeight >> 1;
        }
        if (this.listType == 0) {
            // Menu rows are drawn only when fully inside the page, so a partly scrolled row is
            // skipped rather than cut.
            for (int index = 0; index < this.itemCount; ++index) {
                final int itemX = x + this.contentLeft + this.itemBounds[index * 4 + 0];
                final int itemY = this.itemBounds[index * 4 + 1] - this.scrollOffset;
                final int itemW = this.itemBounds[index * 4 + 2];
                final int itemH = this.itemBounds[index * 4 + 3];
                if (itemY >= 0 && itemY + itemH <= this.visibleHeight) {
                    final int itemTop = itemY + (y + this.contentTop);
                    graphics.setClip(x + this.contentLeft, y + this.contentTop, this.contentWidth, this.visibleHeight);
                    this.paintItem(graphics, index, itemX, itemTop, itemW, itemH, x);
                }
            }
        }
        else if (this.listType == 1) {
            // Text items are drawn whenever any part overlaps the page, and the clip cuts the
            // overhang. Here itemY already includes contentTop.
            for (int index = 0; index < this.itemCount; ++index) {
                final int itemX = this.contentLeft + this.itemBounds[index * 4 + 0];
                final int itemY = this.contentTop + this.itemBounds[index * 4 + 1] - this.scrollOffset;
                final int itemW = this.itemBounds[index * 4 + 2];
                final int itemH = this.itemBounds[index * 4 + 3];
                if (itemY + itemH >= this.contentTop && itemY < this.contentTop + this.visibleHeight) {
                    graphics.setClip(x + this.contentLeft, y + this.contentTop, this.contentWidth, this.visibleHeight);
                    this.paintItem(graphics, index, x + itemX, y + itemY, itemW, itemH, x);
                }
            }
        }
        // Arrows appear only when content lies above or below the page. Each is centred on
        // arrowOffsetX and on the middle of its band.
        final int showUp = (this.scrollOffset > 0) ? 1 : 0;
        final int showDown = (this.scrollOffset + this.visibleHeight < this.contentHeight) ? 1 : 0;
        if (showUp != 0) {
            final int arrowX = x + this.arrowOffsetX;
            final int arrowY = y + this.upArrowY;
            final int left = arrowX - (MenuView.upArrow.getWidth() >> 1);
            final int top = arrowY - (MenuView.upArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            MenuView.upArrow.draw(graphics, left + MenuView.upArrow.getOffsetX(), top + MenuView.upArrow.getOffsetY());
        }
        if (showDown != 0) {
            final int arrowX = x + this.arrowOffsetX;
            final int arrowY = y + this.downArrowY;
            final int left = arrowX - (MenuView.downArrow.getWidth() >> 1);
            final int top = arrowY - (MenuView.downArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            MenuView.downArrow.draw(graphics, left + MenuView.downArrow.getOffsetX(), top + MenuView.downArrow.getOffsetY());
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws the panel at the position stored by setLocation.
     */
    public final void paint(final Graphics graphics) {
        this.paintAt(graphics, this.locationX, this.locationY);
    }
    
    /**
     * Interprets a key event and records at most one action for update to return. Event 0 compares
     * the pressed key with the number keys: 4 and 6 change a gauge or option value, 5 activates,
     * and 2 and 8 move focus or start scrolling. Event 1 ends arrow highlighting and scrolling,
     * and event 3 compares the key with the command keys. While an earlier action is pending, all
     * events are ignored.
     */
    public final void handleKey(int key, final int event) {
        int action = -1;
        if (!this.hasPendingAction) {
            switch (event) {
                case 0: {
                    final int pressed = Game.getPressedKey(key);
                    // Left/right changes apply only to an enabled gauge or option in listType 0.
                    // This needs focusIndex to be a valid slot.
                    if (this.listType == 0 && (this.itemTypes[this.focusIndex] == 4 || this.itemTypes[this.focusIndex] == 5) && this.itemStates[this.focusIndex] != 1) {
                        final int oldValue = this.itemValues[this.focusIndex];
                        if (pressed == Canvas.KEY_NUM4) {
                            --this.itemValues[this.focusIndex];
                        }
                        else if (pressed == Canvas.KEY_NUM6) {
                            ++this.itemValues[this.focusIndex];
                        }
                        if (this.itemTypes[this.focusIndex] == 4) {
                            // A gauge clamps to 0..valueCounts-1, while an option wraps. Example:
                            // with 3 values, 0 minus 1 gives (-1 + 3) % 3 = 2.
                            this.itemValues[this.focusIndex] = Math.max(Math.min(this.itemValues[this.focusIndex], this.valueCounts[this.focusIndex] - 1), 0);
                        }
                        else {
                            this.itemValues[this.focusIndex] = (this.itemValues[this.focusIndex] + this.valueCounts[this.focusIndex]) % this.valueCounts[this.focusIndex];
                        }
                        // No sound and no action when a gauge was already at its end.
                        if (this.itemValues[this.focusIndex] != oldValue) {
                            action = MenuView.selectAction();
                        }
                    }
                    // Centre key: selects a type 0 item or steps a control's value forward. In
                    // listType 1 it reports command key 0 as a plain command.
                    if (pressed == Canvas.KEY_NUM5) {
                        if (this.listType == 0) {
                            if (this.itemStates[this.focusIndex] != 1) {
                                if (this.itemTypes[this.focusIndex] == 0) {
                                    action = MenuView.selectAction();
                                }
                                else if (this.itemTypes[this.focusIndex] == 5 || this.itemTypes[this.focusIndex] == 4) {
                                    // On this key both gauges and options wrap, so a full gauge
                                    // returns to 0.
                                    this.itemValues[this.focusIndex] = (this.itemValues[this.focusIndex] + 1) % this.valueCounts[this.focusIndex];
                                    action = MenuView.selectAction();
                                }
                            }
                        }
                        else {
                            action = 0;
                            key = this.commandKeys[0];
                        }
                    }
                    else if (pressed == Canvas.KEY_NUM2) {
                        if (this.listType == 0) {
                            int index;
                            // The focus search wraps, so moving up from the first selectable item
                            // goes to the last one. The arrow shows frame 1 until the key is
                            // released.
                            if ((index = this.prevEnabledIndex(this.focusIndex)) != -1) {
                                MenuView.upArrow.setFrame(1, -1, true);
                                this.focusItem(index);
                                this.resetInput();
                            }
                        }
                        else if (this.listType == 1) {
                            // listType 1 scrolls continuously until release; update does the
                            // moving.
                            MenuView.scrollDirection = 2;
                            this.scrollState = 0;
                        }
                    }
                    else if (pressed == Canvas.KEY_NUM8) {
                        if (this.listType == 0) {
                            int index;
                            if ((index = this.nextEnabledIndex(this.focusIndex)) != -1) {
                                MenuView.downArrow.setFrame(1, -1, true);
                                this.focusItem(index);
                                this.resetInput();
                            }
                        }
                        else if (this.listType == 1) {
                            MenuView.scrollDirection = 1;
                            this.scrollState = 0;
                        }
                    }
                    break;
                }
                case 1: {
                    final int pressed = Game.getPressedKey(key);
                    // Releasing up or down turns both arrows back to frame 0.
                    if (this.listType == 0 && (pressed == Canvas.KEY_NUM8 || pressed == Canvas.KEY_NUM2)) {
                        MenuView.upArrow.setFrame(0, -1, true);
                        MenuView.downArrow.setFrame(0, -1, true);
                    }
                    // If update has already scrolled, stop now; otherwise let the next update take
                    // one step.
                    if (this.scrollState == 1) {
                        MenuView.scrollDirection = 0;
                        break;
                    }
                    this.scrollState = 2;
                    break;
                }
                case 3: {
                    // Command key 1 reports a plain command. Command key 0 on an enabled item
                    // selects it, first stepping a control's value. When both keys match, the
                    // selection wins because it is set last.
                    if (this.listType == 0) {
                        if (key == this.commandKeys[1]) {
                            action = 0;
                        }
                        if (this.itemStates[this.focusIndex] != 1 && key == this.commandKeys[0]) {
                            if (this.itemTypes[this.focusIndex] == 4 || this.itemTypes[this.focusIndex] == 5) {
                                this.itemValues[this.focusIndex] = (this.itemValues[this.focusIndex] + 1) % this.valueCounts[this.focusIndex];
                            }
                            action = MenuView.selectAction();
                        }
                        break;
                    }
                    // In listType 1, any key in this event becomes a plain command carrying that
                    // key.
                    action = 0;
                    break;
                }
            }
        }
        // Selections carry the focused item's command. Other actions carry the key, which for the
        // centre key in listType 1 is command key 0.
        if (action != -1) {
            this.hasPendingAction = true;
            this.actionResult[0] = action;
            if (action == 1) {
                this.actionResult[1] = this.itemCommands[this.focusIndex];
                return;
            }
            this.actionResult[1] = key;
        }
    }
    
    /**
     * Moves focus to the first selectable slot at or after index, wrapping, and scrolls so that
     * slot is shown. The focus marquee restarts. Scrolling works in whole rows of itemHeight.
     */
    public final void focusItem(final int index) {
        this.focusIndex = this.nextEnabledIndex(index - 1);
        if (this.focusIndex == -1) {
            return;
        }
        this.focusScrollTimer = 0;
        this.focusScrollOffset = 0;
        this.focusScrollDirection = 0;
        if (this.contentHeight > this.visibleHeight) {
            // The new top row is the current one, kept between itemStep - itemsPerPage/2 and
            // itemStep - (itemsPerPage-1)/2 so the item sits in the middle row, then clamped to
            // 0..totalSteps - itemsPerPage. Example: 5 rows per page, item row 7 and 10 rows of
            // content give a top row of 7 - 2 = 5, which is within the maximum of 5.
            final int scrollStep = this.scrollOffset / this.itemHeight;
            final int totalSteps = this.contentHeight / this.itemHeight;
            final int itemStep = this.itemBounds[index * 4 + 1] / this.itemHeight;
            final int halfPage = this.itemsPerPage >> 1;
            this.scrollOffset = Math.min(Math.max(Math.min(Math.max(scrollStep, itemStep - halfPage), itemStep - (this.itemsPerPage - 1 >> 1)), 0), totalSteps - this.itemsPerPage) * this.itemHeight;
        }
        else {
            this.scrollOffset = 0;
        }
        this.focusScrollDirection = 0;
        this.focusScrollOffset = 0;
    }
    
    /**
     * No range check. Painting uses the value to index option arrays, so it must be below the
     * item's value count.
     */
    public final void setValue(final int index, final int value) {
        this.itemValues[index] = value;
    }
    
    public final int getValue(final int index) {
        return this.itemValues[index];
    }
    
    /**
     * Wraps text to width with font, with no narrowed leading rows; it does not need a panel
     * instance.
     */
    public static String[] wrapText(final String text, final FontAdapter font, final int width) {
        MenuView.wrapFont = font;
        return wrapLines(text, width, 0, 0, true);
    }
    
    /**
     * Sizes the title bar from its image or sprite and one text line; if both an image and a
     * sprite are set, the sprite's size is used. The text width is capped at the space left, and
     * wider text is scrolled by the title marquee rather than wrapped.
     */
    private void layoutTitle() {
        if (this.hasTitle) {
            int imageWidth = 0;
            int imageHeight = 0;
            if (this.titleImage != null) {
                imageWidth = this.titleImage.getWidth() + 8;
                imageHeight = this.titleImage.getHeight();
            }
            if (this.titleWidget != null) {
                imageWidth = this.titleWidget.getWidth() + 8;
                imageHeight = this.titleWidget.getHeight();
            }
            this.titleImageWidth = imageWidth;
            // Bar height is the taller of the font and the image, plus 2 px.
            this.titleHeight = Math.max(this.titleFontHeight, imageHeight) + 2;
            int totalWidth = imageWidth;
            final int availWidth = this.titleFixed ? this.viewportWidth : this.width;
            // title moves into titleLines and is set to null, so a later layout reuses the same
            // line until setTitle is called again.
            if (this.title != null) {
                this.titleLines = new String[] { this.title };
            }
            int maxLineWidth = 0;
            int hasLines = 0;
            if (this.titleLines != null) {
                for (int line = 0; line < this.titleLines.length; ++line) {
                    final String text = this.titleLines[line];
                    maxLineWidth = Math.max(maxLineWidth, this.titleFont.stringWidth(text));
                }
                hasLines = 1;
                this.title = null;
            }
            if (hasLines != 0) {
                // Example: a 150 px line with 176 px available and a 24 px image gives min(150,
                // 176 - 24 - 8) + 8 = 144 + 8 = 152.
                this.titleTextWidth = Math.min(maxLineWidth, availWidth - totalWidth - 8) + 8;
                totalWidth += this.titleTextWidth;
            }
            else {
                this.titleTextWidth = 0;
            }
            this.titleOffsetX = 0;
            // Bit 0x1 centres image and text together: 176 px available and 100 px used give an
            // offset of 38.
            if ((this.titleAlignment & 0x1) != 0x0) {
                this.titleOffsetX = availWidth - totalWidth >> 1;
            }
        }
        else {
            this.titleHeight = 0;
        }
    }
    
    /**
     * Works out the page height, the shared row metrics, each item's size (through measureItems)
     * and each item's y. It then decides whether scroll arrows need their own bands. It reads
     * titleHeight, width, contentWidth and locationY, so setBounds runs it after layoutTitle.
     */
    final void layoutItems() {
        final int topOffset = this.hasTitle ? this.titleHeight : this.paddingTop;
        this.contentTop = topOffset;
        final int bottomLimit = this.viewportY + this.viewportHeight - this.viewportBottomReserve;
        final int bottomEdge = this.locationY + this.height;
        // availHeight is the page without arrows, limited by the panel bottom less padding and by
        // the usable viewport bottom. pageHeight is the same with the arrow bands taken off.
        final int availHeight = Math.min(bottomEdge - this.contentTop - this.paddingTop, bottomLimit - this.contentTop);
        final int pageHeight = Math.min(bottomEdge - this.paddingTop - MenuView.downArrowHeight, bottomLimit) - this.contentTop - MenuView.upArrowHeight;
        int maxItemWidth = 0;
        int maxItemHeight = 0;
        int anyControl = 0;
        // In a menu all rows share one image column and one height. The largest image, widget
        // frame and option art of any item set both.
        if (this.listType == 0) {
            for (int index = 0; index < this.itemCount; ++index) {
                final Image[] images;
                if ((images = this.itemImages[index]) != null) {
                    for (int frame = 0; frame < images.length; ++frame) {
                        if (images[frame] != null) {
                            maxItemWidth = Math.max(maxItemWidth, images[frame].getWidth() + 8);
                            maxItemHeight = Math.max(maxItemHeight, images[frame].getHeight() + 2);
                        }
                    }
                }
                final Sprite widget;
                if ((widget = this.itemWidgets[index]) != null) {
                    for (int frame = 0; frame < widget.getFrameCount(); ++frame) {
                        widget.setFrame(frame, -1, true);
                        maxItemWidth = Math.max(maxItemWidth, widget.getWidth() + 8);
                        maxItemHeight = Math.max(maxItemHeight, widget.getHeight() + 2);
                    }
                }
                anyControl |= ((this.itemTypes[index] == 4 || this.itemTypes[index] == 5) ? 1 : 0);
                if (this.itemTypes[index] == 5) {
                    final Image[] optImages;
                    if ((optImages = this.optionImages[index]) != null) {
                        for (int frame = 0; frame < optImages.length; ++frame) {
                            if (optImages[frame] != null) {
                                maxItemHeight = Math.max(maxItemHeight, optImages[frame].getHeight() + 2);
                            }
                        }
                    }
                    final Sprite optWidget;
                    if ((optWidget = this.optionWidgets[index]) != null) {
                        for (int frame = 0; frame < optWidget.getFrameCount(); ++frame) {
                            optWidget.setFrame(frame, -1, true);
                            maxItemHeight = Math.max(maxItemHeight, optWidget.getHeight() + 2);
                        }
                    }
                }
            }
        }
        // Fresh arrays on each layout, so positions start at zero before measuring.
        this.itemBounds = new int[this.itemCount * 4];
        this.itemImageWidths = new int[this.itemCount];
        this.itemTextWidths = new int[this.itemCount];
        if (this.listType == 1) {
            this.itemImageRows = new int[this.itemCount];
        }
        if (anyControl != 0) {
            this.controlWidths = new int[this.itemCount];
            this.labelWidths = new int[this.itemCount];
        }
        if (this.listType == 0) {
            // Rows are at least the item font height plus 2 px.
            this.itemHeight = Math.max(maxItemHeight, this.itemFontHeight + 2);
        }
        this.measureItems(maxItemWidth, maxItemHeight);
        for (int index = 0; index < this.itemCount; ++index) {
            // Flag 0x1 centres each item: a 100 px item in 160 px of content gets x = 30.
            if ((this.layoutFlags & 0x1) != 0x0) {
                this.itemBounds[index * 4 + 0] = this.contentWidth - this.itemBounds[index * 4 + 2] >> 1;
            }
        }
        // First pass without scroll arrows; a second pass reserves room for them when needed.
        int again = 0;
        // The second pass moves content below the up-arrow band and uses pageHeight. After the
        // first pass, arrows are reserved when content overflows, or when the shortened page still
        // holds at least 3 rows. Only a list that fits, on a page that would drop below 3 rows,
        // keeps the full height without arrows.
        do {
            if (again != 0) {
                this.contentTop = topOffset + MenuView.upArrowHeight;
                this.visibleHeight = pageHeight;
                this.arrowOffsetX = this.width >> 1;
                this.upArrowY = this.contentTop - (MenuView.upArrowHeight >> 1);
                this.downArrowY = this.contentTop + this.visibleHeight + (MenuView.downArrowHeight >> 1);
            }
            else {
                this.visibleHeight = availHeight;
            }
            // Text pages start 1 px lower, lose 2 px and are cut to whole row spans, with the
            // leftover split above. Example: a 100 px page becomes 98 px; with 16 px rows, 98 % 16
            // = 2 moves the top down 1 px and keeps 96 px.
            if (this.listType == 1) {
                ++this.contentTop;
                this.visibleHeight -= 2;
                final int rowSpan = this.textFontHeight + 4;
                this.contentTop += this.visibleHeight % rowSpan >> 1;
                this.visibleHeight = this.visibleHeight / rowSpan * rowSpan;
            }
            int offsetY = 0;
            for (int index = 0; index < this.itemCount; ++index) {
                this.itemBounds[index * 4 + 1] = offsetY;
                offsetY += this.itemBounds[index * 4 + 3];
                // In text lists the next item starts on the next row boundary. Example: an item
                // ending at 20 px with 16 px rows makes the next item start at 32 px. With
                // spacedRows it starts 5 px later instead.
                if (this.listType == 1 && offsetY != 0) {
                    if (this.spacedRows) {
                        offsetY += 5;
                    }
                    else {
                        offsetY = ((offsetY - 1) / (this.textFontHeight + 4) + 1) * (this.textFontHeight + 4);
                    }
                }
            }
            // With no items, contentHeight keeps its earlier value.
            if (this.itemCount > 0) {
                this.contentHeight = this.itemBounds[(this.itemCount - 1) * 4 + 1] + this.itemBounds[(this.itemCount - 1) * 4 + 3];
            }
            if (again != 0) {
                again = 0;
            }
            else if (this.contentHeight > this.visibleHeight) {
                again = 1;
            }
            else if (this.listType == 0 && pageHeight / this.itemHeight >= 3) {
                again = 1;
            }
            else if (this.listType == 1 && pageHeight / (this.textFontHeight + 4) >= 3) {
                again = 1;
            }
        } while (again != 0);
    }
    
    /**
     * Stores each item's width and height in itemBounds, along with its image, text, control and
     * label widths. It turns item text into cached lines: one unwrapped line in a menu,
     * word-wrapped lines in a text list. Items of type 6 are skipped and keep zero size.
     */
    private void measureItems(final int maxItemWidth, final int maxItemHeight) {
        for (int index = 0; index < this.itemCount; ++index) {
            if (this.itemTypes[index] != 6) {
                int baseWidth = 0;
                int baseHeight = 0;
                // Text-list items take their lead size from their own first image or sprite; menu
                // rows all use the shared maximum.
                if (this.listType != 0) {
                    if (this.itemImages[index] != null) {
                        baseWidth = this.itemImages[index][0].getWidth() + 8;
                        baseHeight = this.itemImages[index][0].getHeight();
                    }
                    if (this.itemWidgets[index] != null) {
                        baseWidth = this.itemWidgets[index].getWidth() + 8;
                        baseHeight = this.itemWidgets[index].getHeight();
                    }
                }
                else {
                    baseWidth = maxItemWidth;
                    baseHeight = maxItemHeight;
                }
                this.itemImageWidths[index] = baseWidth;
                int usedWidth = 0;
                int maxRowHeight = baseHeight;
                // An option's control column fits its widest value image or sprite frame plus 8
                // px, and its label column fits its widest label plus 8 px.
                if (this.itemTypes[index] == 5) {
                    int valueWidth = 0;
                    final Image[] valueImages;
                    if ((valueImages = this.optionImages[index]) != null) {
                        for (int frame = 0; frame < valueImages.length; ++frame) {
                            if (valueImages[frame] != null) {
                                valueWidth = Math.max(valueWidth, valueImages[frame].getWidth() + 8);
                            }
                        }
                    }
                    final Sprite valueWidget;
                    if ((valueWidget = this.optionWidgets[index]) != null) {
                        for (int frame = 0; frame < valueWidget.getFrameCount(); ++frame) {
                            valueWidget.setFrame(frame, -1, true);
                            valueWidth = Math.max(valueWidth, valueWidget.getWidth() + 8);
                        }
                    }
                    this.controlWidths[index] = valueWidth;
                    int labelWidth = 0;
                    if (this.optionLabels[index] != null) {
                        for (int line = 0; line < this.optionLabels[index].length; ++line) {
                            final String labelText;
                            if ((labelText = this.optionLabels[index][line]) != null) {
                                labelWidth = Math.max(labelWidth, this.itemFont.stringWidth(labelText));
                            }
                        }
                        labelWidth += 8;
                    }
                    this.labelWidths[index] = labelWidth;
                    usedWidth = valueWidth + labelWidth;
                }
                if (this.itemTypes[index] == 4) {
                    // A gauge has valueCounts - 1 bars, 6 px wide at a 7 px pitch, plus margins: 5
                    // values give 6 + 3 * 7 + 8 = 35 px.
                    final int gaugeWidth = 6 + (this.valueCounts[index] - 2) * 7 + 8;
                    this.controlWidths[index] = gaugeWidth;
                    this.labelWidths[index] = 0;
                    usedWidth += gaugeWidth;
                }
                int leadWidth = 0;
                int leadRows = 0;
                // leadRows is how many text rows the lead image spans, rounded up, and those rows
                // are wrapped narrower by leadWidth. Example: a 20 px image with 16 px rows spans
                // (20 - 1) / 16 + 1 = 2 rows.
                if (this.listType == 1) {
                    if (this.itemImages[index] != null) {
                        leadWidth = this.itemImages[index][0].getWidth() + 8;
                        leadRows = (this.itemImages[index][0].getHeight() - 1) / (this.textFontHeight + 4) + 1;
                    }
                    if (this.itemWidgets[index] != null) {
                        leadWidth = this.itemWidgets[index].getWidth() + 8;
                        leadRows = (this.itemWidgets[index].getHeight() - 1) / (this.textFontHeight + 4) + 1;
                    }
                    this.itemImageRows[index] = leadRows;
                }
                if (this.listType == 0) {
                    usedWidth += baseWidth;
                }
                // Text is set to null once wrapped, so on a later layout the cached itemLines are
                // used as they are.
                String[] lines = this.itemLines[index];
                final String text;
                if ((text = this.itemTexts[index]) != null) {
                    if (this.listType != 0) {
                        // Room left after the controls and the 8 px text padding.
                        final int wrapWidth = this.contentWidth - 8 - usedWidth;
                        MenuView.wrapFont = ((this.listType == 0) ? this.itemFont : this.textFont);
                        lines = wrapLines(text, wrapWidth, leadWidth, leadRows, true);
                    }
                    else {
                        lines = new String[] { text };
                    }
                }
                if (lines != null) {
                    int textWidth = 0;
                    for (int line = 0; line < lines.length; ++line) {
                        final String lineText = lines[line];
                        int lineWidth;
                        if (this.listType != 0) {
                            lineWidth = this.textFont.stringWidth(lineText);
                        }
                        else {
                            lineWidth = this.itemFont.stringWidth(lineText);
                        }
                        // Rows beside the lead image count its width too, so textWidth is the full
                        // row width.
                        if (line < leadRows) {
                            lineWidth += leadWidth;
                        }
                        textWidth = Math.max(textWidth, lineWidth);
                    }
                    // Menu text wider than this is clipped and scrolled by the focus marquee
                    // rather than wrapped.
                    final int fitWidth = Math.min(textWidth, this.contentWidth - usedWidth - 8);
                    this.itemTextWidths[index] = fitWidth + 8;
                    usedWidth += this.itemTextWidths[index];
                    int linesHeight;
                    // Text rows are spaced 4 px apart; a menu row is one line high.
                    if (this.listType != 0) {
                        linesHeight = this.textFontHeight * lines.length + 4 * lines.length;
                    }
                    else {
                        linesHeight = this.itemFontHeight + 2;
                    }
                    maxRowHeight = Math.max(maxRowHeight, linesHeight);
                    this.itemTexts[index] = null;
                    this.itemLines[index] = lines;
                }
                else if (this.itemImages[index] == null && this.itemWidgets[index] == null) {
                    maxRowHeight = 0;
                }
                if (this.listType == 1 && lines == null) {
                    usedWidth += baseWidth;
                }
                // Controls take the whole content width so their columns line up at the right
                // edge.
                if (this.itemTypes[index] == 5 || this.itemTypes[index] == 4) {
                    usedWidth = this.contentWidth;
                }
                // Each menu row that has any content gets the shared itemHeight.
                if (this.listType == 0 && maxRowHeight > 0) {
                    maxRowHeight = this.itemHeight;
                }
                this.itemBounds[index * 4 + 2] = usedWidth;
                this.itemBounds[index * 4 + 3] = maxRowHeight;
            }
        }
    }
    
    /**
     * Animates the title sprite and runs the title marquee through the shared scratch fields,
     * measuring only the first line.
     */
    private void updateTitleScroll(final int delta) {
        if (this.titleWidget != null) {
            this.titleWidget.update(delta);
        }
        final String[] lines = this.titleLines;
        if (lines != null) {
            this.textScrollTimer = this.titleScrollTimer;
            this.textScrollOffset = this.titleScrollOffset;
            this.textScrollDirection = this.titleScrollDirection;
            this.advanceTextScroll(delta, this.titleFont.stringWidth(lines[0]), this.titleTextWidth - 8);
            this.titleScrollOffset = this.textScrollOffset;
            this.titleScrollDirection = this.textScrollDirection;
            this.titleScrollTimer = this.textScrollTimer;
        }
    }
    
    /**
     * Animates the item's sprites every frame, but only the focused item's first line runs the
     * marquee.
     */
    private void updateItem(final int index, final int delta) {
        if (this.itemWidgets[index] != null) {
            this.itemWidgets[index].update(delta);
        }
        if (this.optionWidgets != null && this.optionWidgets[index] != null) {
            this.optionWidgets[index].update(delta);
        }
        if (index == this.focusIndex && this.itemLines[index] != null) {
            this.textScrollTimer = this.focusScrollTimer;
            String[] lines;
            if ((lines = this.itemLines[index]) != null) {
                this.textScrollOffset = this.focusScrollOffset;
                this.textScrollDirection = this.focusScrollDirection;
                this.advanceTextScroll(delta, this.itemFont.stringWidth(lines[0]), this.itemTextWidths[index] - 8);
                this.focusScrollOffset = this.textScrollOffset;
                this.focusScrollDirection = this.textScrollDirection;
            }
            this.focusScrollTimer = this.textScrollTimer;
        }
    }
    
    // Ping-pongs the offset of text wider than its box, one pixel every 40 time units.
    private void advanceTextScroll(final int delta, final int textWidth, final int boxWidth) {
        int overflow;
        // Text that fits is pinned at offset 0. The offset runs from -25 to overflow + 25, and
        // paintItemText limits the shift to 0..overflow, so the text waits 25 steps at each end.
        // Example: a 120 px line in a 100 px box has overflow 20, range -25..45, and 70 steps of
        // 40 units each way. Direction 0 moves back, so a marquee reset by focusItem starts with
        // the pause at the left.
        if ((overflow = textWidth - boxWidth) <= 0) {
            this.textScrollOffset = 0;
            return;
        }
        final int maxOffset = overflow + 25;
        this.textScrollTimer -= delta;
        // The loop catches up several pixels when delta spans more than 40 units.
        while (this.textScrollTimer < 0) {
            if (this.textScrollDirection == 1) {
                ++this.textScrollOffset;
            }
            else {
                --this.textScrollOffset;
            }
            if (this.textScrollOffset > maxOffset) {
                this.textScrollOffset = maxOffset;
                this.textScrollDirection = 0;
            }
            else if (this.textScrollOffset < -25) {
                this.textScrollOffset = -25;
                this.textScrollDirection = 1;
            }
            this.textScrollTimer += 40;
        }
    }
    
    /**
     * Index -2 marks the title for the shared image and text painters.
     */
    private void paintTitleBar(final Graphics graphics, final int x, final int y, final int rowHeight) {
        final int imageWidthValue = this.titleImageWidth;
        this.paintItemImage(graphics, -2, x, y, imageWidthValue, rowHeight);
        this.paintItemText(graphics, -2, x + imageWidthValue, y, this.titleTextWidth, rowHeight);
    }
    
    /**
     * Title gradient, drawn in 3 px bands.
     */
    private void paintTitleBackground(final Graphics graphics, final int x, final int y, final int boxWidth, final int boxHeight) {
        fillGradient(graphics, x, y, boxWidth, boxHeight, this.titleGradientStart, this.titleGradientEnd, 3);
    }
    
    /**
     * Body gradient, drawn in 10 px bands.
     */
    private void paintBackground(final Graphics graphics, final int x, final int y, final int boxWidth, final int boxHeight) {
        fillGradient(graphics, x, y, boxWidth, boxHeight, this.gradientStartColor, this.gradientEndColor, 10);
    }
    
    /**
     * Draws the focus highlight, then the art, the text and any control. In text lists the art
     * sits inside the first text rows, which paintItemText indents, so the text column is not
     * shifted by the image width.
     */
    private void paintItem(final Graphics graphics, final int index, final int x, final int y, final int rowWidth, final int rowHeight, final int originX) {
        final int textWidthValue = this.itemTextWidths[index];
        int imageWidth = this.itemImageWidths[index];
        if (this.listType == 1 && textWidthValue > 0) {
            imageWidth = 0;
        }
        // The highlight starts at the panel's left edge plus contentLeft, not at the possibly
        // centred item x, so it spans the full content width.
        if (index == this.focusIndex && this.listType == 0) {
            graphics.setColor(this.highlightColor);
            graphics.fillRect(originX + this.contentLeft, y, this.contentWidth, rowHeight);
        }
        this.paintItemImage(graphics, index, x, y, this.itemImageWidths[index], rowHeight);
        this.paintItemText(graphics, index, x + imageWidth, y, textWidthValue, rowHeight);
        if (this.itemTypes[index] == 5) {
            this.paintOptionItem(graphics, index, x, y, rowWidth, rowHeight);
        }
        if (this.itemTypes[index] == 4) {
            this.paintProgress(graphics, index, x, y, rowWidth, rowHeight);
        }
    }
    
    /**
     * Picks the draw state (0 for the title and for text lists) and draws the matching image and
     * sprite frame, centred in the image column. Options and gauges at value 0 use state 3, so
     * their image arrays need four entries.
     */
    private void paintItemImage(final Graphics graphics, final int index, final int x, final int y, final int columnWidth, final int rowHeight) {
        final boolean isTitle = index == -2;
        int state;
        if (isTitle || this.listType == 1) {
            state = 0;
        }
        else {
            if (this.itemStates[index] == 0) {
                state = ((this.focusIndex == index) ? 1 : 0);
            }
            else {
                state = 2;
            }
            if ((this.itemTypes[index] == 5 || this.itemTypes[index] == 4) && this.itemValues[index] == 0) {
                state = 3;
            }
        }
        Image image = null;
        if (isTitle) {
            image = this.titleImage;
        }
        else if (this.itemImages[index] != null) {
            image = this.itemImages[index][state];
        }
        if (image != null) {
            final int imageX = x + (columnWidth - image.getWidth() >> 1);
            int imageY = y;
            // The title and menus centre the art vertically. In text lists the art is centred on
            // its lead rows when text continues beneath it, otherwise it stays at the top. The
            // lead span drops the trailing 4 px gap unless the art is taller: 2 rows of 16 px give
            // 28 px.
            if (isTitle || this.listType == 0) {
                imageY += rowHeight - image.getHeight() >> 1;
            }
            else if (this.itemLines[index] != null && this.itemLines[index].length > this.itemImageRows[index]) {
                int leadSpan = this.itemImageRows[index] * (this.textFontHeight + 4) - 4;
                if (image.getHeight() > leadSpan) {
                    leadSpan += 4;
                }
                imageY += leadSpan - image.getHeight() >> 1;
            }
            graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }
        Sprite widget;
        if (isTitle) {
            widget = this.titleWidget;
        }
        else {
            widget = this.itemWidgets[index];
        }
        if (widget != null) {
            if (state != widget.frame) {
                widget.setFrame(state, -1, true);
            }
            final int widgetX = x + (columnWidth - widget.getWidth() >> 1);
            int widgetY = y;
            if (isTitle || this.listType == 0) {
                widgetY += rowHeight - widget.getHeight() >> 1;
            }
            else if (this.itemLines[index] != null && this.itemLines[index].length > this.itemImageRows[index]) {
                int widgetSpan = this.itemImageRows[index] * (this.textFontHeight + 4) - 4;
                if (widget.getHeight() > widgetSpan) {
                    widgetSpan += 4;
                }
                widgetY += widgetSpan - widget.getHeight() >> 1;
            }
            widget.draw(graphics, widgetX + widget.getOffsetX(), widgetY + widget.getOffsetY());
        }
    }
    
    /**
     * Draws the title or an item's cached lines, 4 px in from x. The title and menu rows draw one
     * vertically centred line, clipped and shifted by the marquee when too wide. Text lists draw
     * every row that meets the clip.
     */
    private void paintItemText(final Graphics graphics, final int index, int x, final int y, final int columnWidth, final int rowHeight) {
        String[] lines;
        if (index == -2) {
            lines = this.titleLines;
        }
        else {
            lines = this.itemLines[index];
        }
        if (lines != null) {
            x += 4;
            int lineHeight;
            FontAdapter font;
            if (index == -2) {
                lineHeight = this.titleFontHeight;
                font = this.titleFont;
            }
            else if (this.listType != 0) {
                lineHeight = this.textFontHeight;
                font = this.textFont;
            }
            else {
                lineHeight = this.itemFontHeight;
                font = this.itemFont;
            }
            // Colour is chosen in order: focused first, then the title (style 8 uses textColor),
            // then the item state.
            if (index == this.focusIndex) {
                graphics.setColor(0);
            }
            else if (index == -2) {
                if (this.styleId == 8) {
                    graphics.setColor(this.textColor);
                }
                else {
                    graphics.setColor(0);
                }
            }
            else if (this.itemStates[index] == 0) {
                graphics.setColor(this.textColor);
            }
            else if (this.itemStates[index] == 1) {
                graphics.setColor(8355711);
            }
            if (index == -2 || this.listType != 1) {
                final int textY = y + (rowHeight - lineHeight >> 1);
                final int lineWidth = font.stringWidth(lines[0]);
                final boolean fits = lineWidth <= columnWidth - 8;
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                // The clip is narrowed to the intersection of the old clip and the text box, kept
                // non-negative by the max calls. The marquee shift is capped at the overflow, and
                // negative offsets leave the text unshifted.
                if (!fits) {
                    final int right = clipX + clipWidth;
                    final int bottom = clipY + clipHeight;
                    final int maxLeft = Math.max(clipX, x);
                    final int maxTop = Math.max(clipY, y);
                    graphics.setClip(maxLeft, maxTop, Math.max(maxLeft, Math.min(right, x + (columnWidth - 8))) - maxLeft, Math.max(maxTop, Math.min(bottom, y + rowHeight)) - maxTop);
                    if (index == -2) {
                        if (this.titleScrollOffset >= 0) {
                            x -= Math.min(lineWidth - (this.titleTextWidth - 8), this.titleScrollOffset);
                        }
                    }
                    else if (index == this.focusIndex && this.focusScrollOffset >= 0) {
                        x -= Math.min(lineWidth - (this.itemTextWidths[index] - 8), this.focusScrollOffset);
                    }
                }
                font.drawString(graphics, lines[0], x, textY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else {
                final int rowSpan = lineHeight + 4;
                final int clipY = graphics.getClipY();
                final int clipHeight = graphics.getClipHeight();
                // Only the rows that intersect the clip are drawn.
                int firstRow = 0;
                // Example: item top 0, clip top 40, clip height 50 and 16 px rows give firstRow 2.
                // The span of 90 - 32 = 58 px needs 4 rows, so rows 2 to 5 are drawn, capped at
                // lines.length.
                if (y < clipY) {
                    firstRow = (clipY - y) / rowSpan;
                }
                int span;
                final int endRow = Math.min(firstRow + (((span = clipY + clipHeight - (y + firstRow * rowSpan)) == 0) ? 0 : ((span - 1) / rowSpan + 1)), lines.length);
                int leadWidth = 0;
                int leadRows = 0;
                if (this.listType == 1) {
                    leadWidth = this.itemImageWidths[index];
                    leadRows = this.itemImageRows[index];
                }
                for (int row = firstRow; row < endRow; ++row) {
                    final String rowText = lines[row];
                    int rowX = x;
                    final int rowY = y + rowSpan * row;
                    if (row < leadRows) {
                        rowX += leadWidth;
                    }
                    else if ((this.layoutFlags & 0x1) != 0x0) {
                        rowX += (columnWidth - font.stringWidth(rowText) >> 1) - 4;
                    }
                    font.drawString(graphics, rowText, rowX, rowY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Draws a 4 px frame: rings in colour 0 at insets 0, 1 and 3, and a ring in gradientStartColor
     * at inset 2. The clip is widened to the viewport so the frame can lie outside the body clip,
     * then restored.
     */
    private void paintBorder(final Graphics graphics, final int x, final int y, final int boxWidth, final int boxHeight) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.viewportX, this.viewportY, this.viewportWidth, this.viewportHeight);
        graphics.setColor(0);
        graphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
        graphics.drawRect(x + 1, y + 1, boxWidth - 3, boxHeight - 3);
        graphics.drawRect(x + 3, y + 3, boxWidth - 7, boxHeight - 7);
        graphics.setColor(this.gradientStartColor);
        graphics.drawRect(x + 2, y + 2, boxWidth - 5, boxHeight - 5);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws valueCounts - 1 rising bars, right-aligned in the row, with their bottoms on the
     * bottom edge of the centred item text. Bars up to the current value use the first colour.
     * Example: 5 values and a 12 px font give bar heights 3, 6, 9 and 12, and value 2 lights the
     * first two.
     */
    private void paintProgress(final Graphics graphics, final int index, final int x, final int y, final int rowWidth, final int rowHeight) {
        final int labelW = this.labelWidths[index];
        final int controlW = this.controlWidths[index];
        final int controlX = x + rowWidth - labelW - controlW;
        final int segments = this.valueCounts[index] - 1;
        final int value = this.itemValues[index];
        for (int seg = 1; seg <= segments; ++seg) {
            final int segX = controlX + (seg - 1) * 7 + 4;
            final int segY = y + (rowHeight + this.itemFontHeight >> 1);
            final int segH = this.itemFontHeight / segments * seg;
            if (value >= seg) {
                graphics.setColor(16736550);
            }
            else {
                graphics.setColor(5059328);
            }
            graphics.fillRect(segX, segY - segH, 6, segH);
        }
    }
    
    /**
     * Draws the current value's image and sprite frame centred in the control column, then its
     * label 4 px to the right. The control column ends labelWidths before the row's right edge. A
     * null entry for the value just skips that part.
     */
    private void paintOptionItem(final Graphics graphics, final int index, final int x, final int y, final int rowWidth, final int rowHeight) {
        final int labelW = this.labelWidths[index];
        final int controlW = this.controlWidths[index];
        final int controlX = x + rowWidth - labelW - controlW;
        final int value = this.itemValues[index];
        Image image;
        if (this.optionImages[index] != null && (image = this.optionImages[index][value]) != null) {
            graphics.drawImage(image, controlX + (controlW >> 1), y + (rowHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.optionWidgets[index] != null) {
            final Sprite optWidget = this.optionWidgets[index];
            if (value != optWidget.frame) {
                optWidget.setFrame(value, -1, true);
            }
            optWidget.draw(graphics, controlX + optWidget.getOffsetX() + (controlW - optWidget.getWidth() >> 1), y + optWidget.getOffsetY() + (rowHeight - optWidget.getHeight() >> 1));
        }
        String text;
        if (this.optionLabels[index] != null && (text = this.optionLabels[index][value]) != null) {
            final int textX = controlX + controlW + 4;
            final int textY = y + (rowHeight - this.itemFontHeight >> 1);
            this.itemFont.drawString(graphics, text, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Clears key state through Game and releases the configured command keys, skipping the
     * activate key when the focused item has state 1. Text lists also jump back to the top, and
     * the focus marquee timer restarts.
     */
    private void resetInput() {
        Game.clearKeys();
        int state = 0;
        // These guards let it run before any item arrays exist or with no focus.
        if (this.itemStates != null && this.focusIndex < this.itemStates.length && this.focusIndex != -1) {
            state = this.itemStates[this.focusIndex];
        }
        if (this.commandKeys[0] != -1 && state != 1) {
            Game.releaseKey(this.commandKeys[0], 0);
        }
        if (this.commandKeys[1] != -1) {
            Game.releaseKey(this.commandKeys[1], 0);
        }
        if (this.listType == 1) {
            this.scrollOffset = 0;
        }
        this.focusScrollTimer = 0;
    }
    
    /**
     * Returns the first selectable slot after index, wrapping past the end. index itself is
     * checked last, and -1 is returned only when no slot is selectable. Passing index - 1
     * therefore finds the first selectable slot at or after index; with 4 slots and index 3, the
     * search starts at 0.
     */
    final int nextEnabledIndex(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        int remaining = this.itemCount;
        do {
            index = (index + 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!this.isSelectable(index));
        return index;
    }
    
    /**
     * Mirror of nextEnabledIndex that searches backwards. -1 is treated as 0, so the search starts
     * at the last slot.
     */
    private int prevEnabledIndex(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        int remaining = this.itemCount;
        do {
            index = (index + this.itemCount - 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!this.isSelectable(index));
        return index;
    }
    
    /**
     * Types 0, 3, 4, 5 and 7 can take focus; empty slots (-1) and other types are passed over.
     */
    private boolean isSelectable(final int index) {
        return this.itemTypes[index] == 0 || this.itemTypes[index] == 3 || this.itemTypes[index] == 4 || this.itemTypes[index] == 5 || this.itemTypes[index] == 7;
    }
    
    /**
     * Fills the box with a vertical gradient in bands of step rows. Each band has one colour,
     * interpolated per channel from startColor at the top row to endColor at the bottom row. The
     * last band is shortened to fit: height 11 with step 10 gives bands of 10 rows and 1 row. When
     * the colours differ the box needs at least 2 rows, because height - 1 is the divisor.
     */
    public static void fillGradient(final Graphics graphics, final int x, int y, final int boxWidth, final int boxHeight, final int startColor, final int endColor, int step) {
        if (startColor != endColor) {
            final int startRed = (startColor & 0xFF0000) >> 16;
            final int startGreen = (startColor & 0xFF00) >> 8;
            final int startBlue = startColor & 0xFF;
            final int deltaRed = ((endColor & 0xFF0000) >> 16) - startRed;
            final int deltaGreen = ((endColor & 0xFF00) >> 8) - startGreen;
            final int deltaBlue = (endColor & 0xFF) - startBlue;
            for (int offset = 0; offset < boxHeight; offset += step) {
                if (offset + step > boxHeight) {
                    step = boxHeight - offset;
                }
                // Example: red going from 0 to 100 over 11 rows gives the band at row 10 the value
                // 0 + 10 * 100 / 10 = 100, the end colour.
                graphics.setColor(startRed + offset * deltaRed / (boxHeight - 1), startGreen + offset * deltaGreen / (boxHeight - 1), startBlue + offset * deltaBlue / (boxHeight - 1));
                graphics.fillRect(x, y + offset, boxWidth, step);
            }
        }
        else {
            graphics.setColor(startColor);
            graphics.fillRect(x, y, boxWidth, boxHeight);
        }
    }
    
    /**
     * Greedy word wrap: each paragraph is cut into lines no wider than width less the font
     * spacing, and the first leadRows lines are narrower by leadWidth. A line breaks after its
     * last space, which is dropped. Failing a space, it breaks after the last '.' or '/', and
     * failing that, mid-word. Empty text yields one empty line.
     */
    private static String[] wrapLines(final String text, int width, final int leadWidth, final int leadRows, final boolean useFontAdapter) {
        final char[] breakChars = {'.', '/' };
        if (useFontAdapter) {
            width -= MenuView.wrapFont.getSpacing();
        }
        int lineStart = 0;
        int lineEnd = 0;
        final int length = text.length();
        final Vector lines = new Vector();
        int lineIndex = 0;
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (lineEnd < length) {
            // Paragraphs are separated by a literal backslash followed by 'n'.
            if ((lineEnd = text.indexOf("\\n", lineStart)) == -1) {
                lineEnd = length;
            }
            int done = 0;
            while (done == 0) {
                int cursor = lineStart;
                int lineWidth = 0;
                int lastSpace = -1;
                int maxWidth = width;
                if (lineIndex < leadRows) {
                    maxWidth -= leadWidth;
                }
                // Characters are added while the line is under the limit, so the one that crosses
                // the limit is included here and removed below.
                while (lineWidth < maxWidth && cursor < lineEnd) {
                    final char ch = text.charAt(cursor);
                    if (useFontAdapter) {
                        lineWidth += MenuView.wrapFont.charWidth(ch);
                    }
                    else {
                        lineWidth += MenuView.measureFont.charWidth(ch);
                    }
                    ++cursor;
                    if (ch == ' ') {
                        lastSpace = cursor;
                    }
                }
                if (cursor == lineEnd && lineWidth <= maxWidth) {
                    done = 1;
                }
                else if (lastSpace != -1) {
                    // Break before the last space; the step after the line is added skips over it.
                    // Example: with 6 px characters, a 40 px limit and 'hello world', filling
                    // stops after 'w' at 42 px. That gives the line 'hello', and the next line
                    // starts at 'w'.
                    cursor = lastSpace - 1;
                }
                else {
                    // No space: drop the overflowing character, then back up to break just after
                    // the nearest '.' or '/', if there is one.
                    --cursor;
                    int found = 0;
                    for (int k = cursor; k > lineStart && found == 0; --k) {
                        final char ch2 = text.charAt(k);
                        int idx = breakChars.length;
                        while (--idx >= 0 && found == 0) {
                            if (ch2 == breakChars[idx]) {
                                cursor = k + 1;
                                found = 1;
                            }
                        }
                    }
                }
                lines.addElement(text.substring(lineStart, cursor));
                ++lineIndex;
                // At a paragraph end, skip the two-character marker.
                if (done != 0 && cursor < length) {
                    cursor += 2;
                }
                else if (lastSpace != -1) {
                    ++cursor;
                }
                lineStart = cursor;
            }
        }
        final String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String)lines.elementAt(i);
        }
        // The font field used for this call is reset to null before returning.
        if (useFontAdapter) {
            MenuView.wrapFont = null;
        }
        else {
            MenuView.measureFont = null;
        }
        return result;
    }
}

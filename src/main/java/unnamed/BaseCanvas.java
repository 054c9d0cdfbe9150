/*
 * Runs one game canvas: each frame paintFrame refreshes the shared screen size and clock, paints
 * the subclass scene, the overlay and main form pages and the HUD, then clears the per-frame key
 * snapshot and, in some game states, draws the touch buttons and joystick. Pointer events are
 * stored in static fields that the joystick and button drawing read, then go to the open form or
 * to the subclass hooks. Key events set bits in keysDown and copy them into keysPressed, and
 * wasPressed reads both. The canvas is the root of the page chain: setForm attaches pages to it,
 * and its own parent links are always empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import main.GameScreen;

/**
 * Subclasses supply paintScreen and paintHud and may override the handle* pointer hooks, which run
 * only when no form is open.
 */
public abstract class BaseCanvas extends ScriptCanvas implements Drawable
{
    /**
     * Set when a press went to a form, so that the matching release does not reach
     * handlePointerReleased. Every release resets it.
     */
    protected boolean pointerConsumed;
    /**
     * A press sets pointerDown and clears pointerMoved. A drag does the reverse, and a release
     * clears both, which recentres the joystick knob.
     */
    public static boolean pointerDown;
    public static boolean pointerMoved;
    /**
     * Holds the point of the last press. A release sets both entries to -1, meaning no touch.
     * Drags do not update it.
     */
    public static int[] touchPos;
    private SpriteRenderer sprites;
    /**
     * While true, canHandleInput and isInputReady report false. It is cleared by
     * setInputEnabled(true), by setHidden, or by the 500-frame reset in paintFrame.
     */
    private static boolean hidden;
    public MIDlet midlet;
    public FormPage form;
    public FormPage overlayForm;
    private static short zoneOffsetX;
    private static int zoneOffsetY;
    public static int joyCenterX;
    public static int joyCenterY;
    public static int joyRadius;
    public static int actionRadius;
    /**
     * Largest distance in pixels that the knob may sit from the joystick centre.
     */
    private static int joyMaxOffset;
    private int joyKnobX;
    private int joyKnobY;
    /**
     * Each pair gives the distance back from the right and bottom edges to a button centre. On
     * 176x220, button 0 is centred at (120,164).
     */
    private static int[][] buttonOffsets;
    public static int pointerX;
    public static int pointerY;
    /**
     * Held-key bits: 0x1..0x200 for keys '0'..'9', 0x8000 for '*', 0x10000 for '#',
     * 0x20000..0x80000 for the negative or soft key codes, and 0x400..0x4000 for game actions.
     */
    protected int keysDown;
    private long keyTime;
    private boolean keyFresh;
    /**
     * Copy of keysDown taken on each press. paintFrame zeroes it after painting, so a press that
     * is released within one frame is still seen for that frame.
     */
    protected int keysPressed;
    /**
     * Defaults used until the first paintFrame, which overwrites both from getWidth and getHeight.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Refreshed at the start of each paintFrame. keyTime is stamped from it, so key timing has
     * frame resolution.
     */
    public static long currentTime;
    public boolean menuKeyHeld;
    
    static {
        BaseCanvas.hidden = false;
        BaseCanvas.screenWidth = 176;
        BaseCanvas.screenHeight = 220;
        BaseCanvas.currentTime = 0L;
        BaseCanvas.touchPos = new int[2];
        BaseCanvas.zoneOffsetX = 80;
        BaseCanvas.zoneOffsetY = 20;
        BaseCanvas.joyCenterX = 80;
        // Only a starting value: paintFrame recomputes it from the current height each time it
        // draws the controls.
        BaseCanvas.joyCenterY = BaseCanvas.screenHeight - 110;
        BaseCanvas.joyRadius = 60;
        BaseCanvas.actionRadius = 30;
        BaseCanvas.joyMaxOffset = 45;
        BaseCanvas.buttonOffsets = new int[][] { { 56, 56 }, { 18, 18 }, { 40, 180 } };
        BaseCanvas.pointerX = 0;
        BaseCanvas.pointerY = 0;
    }
    
    public BaseCanvas(final MIDlet midlet) {
        super();
        this.sprites = null;
        this.joyKnobX = 0;
        this.joyKnobY = 0;
        this.keysDown = 0;
        this.keyFresh = true;
        this.keysPressed = 0;
        this.midlet = midlet;
        // The canvas takes the whole display, so getWidth and getHeight cover the area the
        // controls are placed in.
        this.setFullScreenMode(true);
    }
    
    public final void paintFrame(final Graphics g) {
        try {
            // Read every frame so that all edge-relative layout below follows any change in canvas
            // size.
            BaseCanvas.screenWidth = this.getWidth();
            BaseCanvas.screenHeight = this.getHeight();
            BaseCanvas.currentTime = DataLoader.currentTimeMillis();
            // The subclass scene is drawn first. Each later step paints over it, and form paints
            // after overlayForm, so form ends up on top.
            this.paintScreen(g);
            if (this.overlayForm != null) {
                this.overlayForm.paint(g, this.sprites);
            }
            if (this.form != null) {
                this.form.paint(g, this.sprites);
                // The HUD is redrawn over the form only when the last sibling page is full screen.
                // overForm is passed as true in that case.
                if (this.getActiveForm() != null && this.getActiveForm().isFullScreen()) {
                    this.paintHud(g, true);
                }
            }
            this.paintOverlay(g);
            // Cleared only after everything has painted, so presses made since the last frame are
            // visible during this whole frame.
            this.keysPressed = 0;
            if (this.form != null) {
                // Counts consecutive frames with form input disabled while a form is open. At 500
                // frames, input and visibility are forced back on. Any frame with input enabled
                // resets the count.
                if (!FormPage.isInputEnabled()) {
                    // re-enable input if it stays blocked for too many frames
                    if (++FormPage.resetCount >= 500) {
                        FormPage.setInputEnabled(true);
                        BaseCanvas.hidden = false;
                    }
                }
                else {
                    FormPage.resetCount = 0;
                }
            }
            // on-screen touch controls: action buttons and virtual joystick
            if (Config.touchEnabled && GameScreen.instance.form == null && (GameScreen.screenState == 4 || GameScreen.screenState == 7 || GameScreen.screenState == 100)) {
                byte pressedButton = -1;
                if (BaseCanvas.touchPos[0] != -1 && BaseCanvas.touchPos[1] != -1) {
                    for (int i = 0; i < BaseCanvas.buttonOffsets.length; ++i) {
                        // A button counts as pressed when DataLoader.distance of the squared
                        // offset from its centre is below 20. If hits overlap, the later index
                        // wins. A touch at (120,164) on 176x220 gives dx = dy = 0 for button 0.
                        final int dx = BaseCanvas.touchPos[0] - (BaseCanvas.screenWidth - BaseCanvas.buttonOffsets[i][0]);
                        final int dy = BaseCanvas.touchPos[1] - (BaseCanvas.screenHeight - BaseCanvas.buttonOffsets[i][1]);
                        if (DataLoader.distance(dx * dx + dy * dy) < 20) {
                            pressedButton = (byte)i;
                        }
                    }
                }
                // Action icon 14 is the default. It becomes 17 when a form's focused element is an
                // InputElement, 16 for a solid target, and 15 for a non-solid target other than
                // the hero.
                int actionSprite = 14;
                if (this.getActiveForm() != null) {
                    if (this.getActiveForm().getFocused() instanceof InputElement) {
                        actionSprite = 17;
                    }
                }
                else if (ObjectManager.target != null) {
                    if (ObjectManager.target.solid) {
                        actionSprite = 16;
                    }
                    else if (ObjectManager.target != Hero.getInstance()) {
                        actionSprite = 15;
                    }
                }
                // The button icons are drawn only in state 4 with no active form. Anchor 3 centres
                // each image on its point.
                if (GameScreen.screenState == 4 && this.getActiveForm() == null) {
                    g.drawImage(SpriteRenderer.ballSprites[18].image, BaseCanvas.screenWidth - BaseCanvas.buttonOffsets[1][0], BaseCanvas.screenHeight - BaseCanvas.buttonOffsets[1][1], 3);
                    g.drawImage(SpriteRenderer.ballSprites[actionSprite].image, BaseCanvas.screenWidth - BaseCanvas.buttonOffsets[0][0], BaseCanvas.screenHeight - BaseCanvas.buttonOffsets[0][1], 3);
                    g.drawImage(SpriteRenderer.ballSprites[13].image, BaseCanvas.screenWidth - BaseCanvas.buttonOffsets[2][0], BaseCanvas.screenHeight - BaseCanvas.buttonOffsets[2][1], 3);
                    for (int j = 0; j < BaseCanvas.buttonOffsets.length; ++j) {
                        final int frame;
                        if (pressedButton == j) {
                            frame = 10;
                        }
                        else {
                            // The frame drawn over each button is 10 while that button is pressed.
                            // Otherwise it is 1 for button 0 and 3 for the others.
                            frame = (j == 0) ? 1 : 3;
                        }
                        g.drawImage(SpriteRenderer.ballSprites[frame].image, BaseCanvas.screenWidth - BaseCanvas.buttonOffsets[j][0], BaseCanvas.screenHeight - BaseCanvas.buttonOffsets[j][1], 3);
                    }
                }
                // Keeps the joystick joyRadius + 10 px above the bottom edge: 220 - 60 - 10 = 150.
                BaseCanvas.joyCenterY = BaseCanvas.screenHeight - BaseCanvas.joyRadius - 10;
                g.drawImage(SpriteRenderer.ballSprites[0].image, BaseCanvas.joyCenterX, BaseCanvas.joyCenterY, 3);
                if (!BaseCanvas.pointerMoved && !BaseCanvas.pointerDown) {
                    this.joyKnobX = BaseCanvas.joyCenterX;
                    this.joyKnobY = BaseCanvas.joyCenterY;
                }
                else if (BaseCanvas.touchPos[0] < BaseCanvas.joyCenterX + BaseCanvas.joyRadius && BaseCanvas.touchPos[1] > BaseCanvas.joyCenterY - BaseCanvas.joyRadius && BaseCanvas.touchPos[1] < BaseCanvas.joyCenterY + BaseCanvas.joyRadius) {
                    final int dist = DataLoader.distance((BaseCanvas.pointerX - BaseCanvas.joyCenterX) * (BaseCanvas.pointerX - BaseCanvas.joyCenterX) + (BaseCanvas.pointerY - BaseCanvas.joyCenterY) * (BaseCanvas.pointerY - BaseCanvas.joyCenterY));
                    if (dist < BaseCanvas.joyMaxOffset) {
                        this.joyKnobX = BaseCanvas.pointerX;
                        this.joyKnobY = BaseCanvas.pointerY;
                    }
                    else {
                        // clamp the knob to the joystick's maximum offset
                        this.joyKnobX = BaseCanvas.joyCenterX + BaseCanvas.joyMaxOffset * (BaseCanvas.pointerX - BaseCanvas.joyCenterX) / dist;
                        this.joyKnobY = BaseCanvas.joyCenterY + BaseCanvas.joyMaxOffset * (BaseCanvas.pointerY - BaseCanvas.joyCenterY) / dist;
                    }
                }
                g.drawImage(SpriteRenderer.ballSprites[2].image, this.joyKnobX, this.joyKnobY, 3);
            }
        }
        catch (Exception catchedException) {
            catchedException.printStackTrace();
        }
    }
    
    /**
     * Returns 0 for no zone, 1 for a rectangle near the top right, 2 for the area around button 0,
     * and 3 for the 30x30 bottom-right corner. Checks run in that order, so the first match wins.
     * On 176x220, zone 1 is x in (96,176) and y in (0,75).
     */
    public static int getTouchZone(final int x, final int y) {
        if (!Config.touchEnabled) {
            return 0;
        }
        if (GameScreen.instance.form != null) {
            return 0;
        }
        if (x > BaseCanvas.screenWidth - BaseCanvas.zoneOffsetX && y > BaseCanvas.screenHeight - 240 + BaseCanvas.zoneOffsetY && x < BaseCanvas.screenWidth - BaseCanvas.zoneOffsetX + 80 && y < BaseCanvas.screenHeight - 240 + 75 + BaseCanvas.zoneOffsetY) {
            return 1;
        }
        if (x >= BaseCanvas.screenWidth - BaseCanvas.buttonOffsets[0][0] - 30 && x <= BaseCanvas.screenWidth - BaseCanvas.buttonOffsets[0][0] + 30 && y >= BaseCanvas.screenHeight - BaseCanvas.buttonOffsets[0][1] - 30 + BaseCanvas.zoneOffsetY && y <= BaseCanvas.screenHeight - BaseCanvas.buttonOffsets[0][0] + 30 + BaseCanvas.zoneOffsetY) {
            return 2;
        }
        // Both edges are inclusive here, unlike the strict bounds of zone 1.
        if (x >= BaseCanvas.screenWidth - 30 && x <= BaseCanvas.screenWidth && y >= BaseCanvas.screenHeight - 30 && y <= BaseCanvas.screenHeight) {
            return 3;
        }
        return 0;
    }
    
    public static void setHidden(final boolean hidden) {
        BaseCanvas.hidden = hidden;
    }
    
    public static boolean isHidden() {
        return BaseCanvas.hidden;
    }
    
    /**
     * Walks up from the active page and clears each parent link. The next parent is read before
     * its link is cleared. The walk stops once getParent returns null, which the canvas always
     * does.
     */
    public final void detachForms() {
        for (Drawable parent = this.getActiveForm(), up; parent != null; parent = up) {
            up = parent.getParent();
            parent.setParent(null);
        }
    }
    
    /**
     * Applies the same test as isInputReady: not hidden, and either no form or form input enabled.
     */
    public final boolean canHandleInput() {
        return !BaseCanvas.hidden && (this.form == null || FormPage.isInputEnabled());
    }
    
    public abstract void paintScreen(final Graphics g);
    
    /**
     * overForm is true when paintFrame calls this over a full-screen page.
     */
    public abstract void paintHud(final Graphics g, final boolean overForm);
    
    public void paintOverlay(final Graphics graphics) {
    }
    
    /**
     * The position is recorded before any early return, so the touch controls see the press even
     * while the hero is paused.
     */
    public final void pointerPressed(final int x, final int y) {
        BaseCanvas.pointerDown = true;
        BaseCanvas.pointerMoved = false;
        BaseCanvas.pointerX = x;
        BaseCanvas.pointerY = y;
        BaseCanvas.touchPos[0] = x;
        BaseCanvas.touchPos[1] = y;
        if (Hero.getInstance().paused) {
            return;
        }
        // The form gets the press and pointerConsumed is set. handlePointerPressed is skipped.
        if (this.form != null) {
            this.pointerConsumed = true;
            this.form.pointerPressed(x, y);
            return;
        }
        this.handlePointerPressed(x, y);
    }
    
    public void handlePointerPressed(final int x, final int y) {
    }
    
    public final void pointerReleased(final int x, final int y) {
        BaseCanvas.pointerDown = false;
        BaseCanvas.pointerMoved = false;
        if (this.form != null) {
            this.form.pointerReleased(x, y);
        }
        else if (!this.pointerConsumed) {
            this.handlePointerReleased(x, y);
        }
        this.pointerConsumed = false;
        BaseCanvas.touchPos[0] = -1;
        BaseCanvas.touchPos[1] = -1;
    }
    
    public void handlePointerReleased(final int x, final int y) {
    }
    
    public final void pointerDragged(final int pointerX, final int pointerY) {
        // A drag counts as movement, not as a held press. touchPos keeps the original press point.
        BaseCanvas.pointerDown = false;
        BaseCanvas.pointerMoved = true;
        BaseCanvas.pointerX = pointerX;
        BaseCanvas.pointerY = pointerY;
        if (this.form != null) {
            this.form.pointerDragged(pointerX, pointerY);
            return;
        }
        this.handlePointerDragged(pointerX, pointerY);
    }
    
    public void handlePointerDragged(final int x, final int y) {
    }
    
    public void onKeyPressed(final int keyCode) {
        // Stamps the press time and re-arms keyFresh, which turns off the hold guard in
        // wasPressed.
        this.keyTime = BaseCanvas.currentTime;
        this.keyFresh = true;
        switch (keyCode) {
            case -22:
            case -7:
            case 22: {
                this.keysDown |= 0x40000;
                break;
            }
            case -21:
            case -6:
            case 21: {
                this.keysDown |= 0x20000;
                this.menuKeyHeld = true;
                break;
            }
            case -8: {
                this.keysDown |= 0x80000;
                break;
            }
            case 35: {
                this.keysDown |= 0x10000;
                break;
            }
            case 42: {
                this.keysDown |= 0x8000;
                break;
            }
            case 48: {
                this.keysDown |= 0x1;
                break;
            }
            case 49: {
                this.keysDown |= 0x2;
                break;
            }
            case 50: {
                this.keysDown |= 0x4;
                break;
            }
            case 51: {
                this.keysDown |= 0x8;
                break;
            }
            case 52: {
                this.keysDown |= 0x10;
                break;
            }
            case 53: {
                this.keysDown |= 0x20;
                break;
            }
            case 54: {
                this.keysDown |= 0x40;
                break;
            }
            case 55: {
                this.keysDown |= 0x80;
                break;
            }
            case 56: {
                this.keysDown |= 0x100;
                break;
            }
            case 57: {
                this.keysDown |= 0x200;
                break;
            }
            default: {}
        }
        // Game actions are mapped only when no digit bit is held or pressed. A digit key that also
        // reports a game action therefore sets just its digit bit.
        if (!this.hasGameActionKeys()) {
            switch (this.getGameAction(keyCode)) {
                case 1: {
                    this.keysDown |= 0x400;
                    break;
                }
                case 2: {
                    this.keysDown |= 0x1000;
                    break;
                }
                case 5: {
                    this.keysDown |= 0x2000;
                    break;
                }
                case 6: {
                    // Canvas game action 6 (DOWN) clears every held bit before setting its own.
                    this.keysDown = 0;
                    this.keysDown |= 0x800;
                    break;
                }
                case 8: {
                    this.keysDown |= 0x4000;
                    break;
                }
                default: {}
            }
        }
        // The snapshot includes keys still held from earlier presses.
        this.keysPressed = this.keysDown;
    }
    
    /**
     * Only keysDown changes here, so a quick release does not remove the press from this frame's
     * keysPressed.
     */
    public void onKeyReleased(final int keyCode) {
        switch (keyCode) {
            case -22:
            case -7:
            case 22: {
                this.keysDown &= 0xFFFBFFFF;
                break;
            }
            case -21:
            case -6:
            case 21: {
                this.keysDown &= 0xFFFDFFFF;
                this.menuKeyHeld = false;
                break;
            }
            case -8: {
                this.keysDown &= 0xFFF7FFFF;
                break;
            }
            case 35: {
                this.keysDown &= 0xFFFEFFFF;
                break;
            }
            case 42: {
                this.keysDown &= 0xFFFF7FFF;
                break;
            }
            case 48: {
                this.keysDown &= 0xFFFFFFFE;
                break;
            }
            case 49: {
                this.keysDown &= 0xFFFFFFFD;
                break;
            }
            case 50: {
                this.keysDown &= 0xFFFFFFFB;
                break;
            }
            case 51: {
                this.keysDown &= 0xFFFFFFF7;
                break;
            }
            case 52: {
                this.keysDown &= 0xFFFFFFEF;
                break;
            }
            case 53: {
                this.keysDown &= 0xFFFFFFDF;
                break;
            }
            case 54: {
                this.keysDown &= 0xFFFFFFBF;
                break;
            }
            case 55: {
                this.keysDown &= 0xFFFFFF7F;
                break;
            }
            case 56: {
                this.keysDown &= 0xFFFFFEFF;
                break;
            }
            case 57: {
                this.keysDown &= 0xFFFFFDFF;
                break;
            }
            default: {}
        }
        // Game-action bits are cleared only when some bit at 0x400 or above is held or pressed.
        if ((this.keysDown & 0xFFFFFC00) > 0 || (this.keysPressed & 0xFFFFFC00) > 0) {
            switch (this.getGameAction(keyCode)) {
                case 1: {
                    this.keysDown &= 0xFFFFFBFF;
                    return;
                }
                case 2: {
                    this.keysDown &= 0xFFFFEFFF;
                    return;
                }
                case 5: {
                    this.keysDown &= 0xFFFFDFFF;
                    return;
                }
                case 6: {
                    this.keysDown &= 0xFFFFF7FF;
                    return;
                }
                case 8: {
                    this.keysDown &= 0xFFFFBFFF;
                    break;
                }
                default: {}
            }
        }
    }
    
    /** The game menu (touch ring menu) is shown while the menu soft key is held or a tap opened it. */
    public final boolean isMenuOpen() {
        return this.menuKeyHeld;
    }
    
    /**
     * Lets code other than the key handler open or close the menu state that isMenuOpen reports.
     */
    public final void setMenuVisible(final boolean visible) {
        this.menuKeyHeld = visible;
    }
    
    public final void clearKeys() {
        this.keysPressed = 0;
        this.keysDown = 0;
    }
    
    /**
     * bit is a bit index 0..31 into the key masks. Within 1 s of the last press, with a form open, a
     * press already consumed and no new press this frame, held keys are ignored. This keeps a held
     * key from firing repeatedly into a form.
     */
    public final boolean wasPressed(final byte bit) {
        if (BaseCanvas.currentTime - this.keyTime < 1000L && !this.keyFresh && this.form != null && this.keysPressed == 0) {
            return false;
        }
        // keysPressed is checked before keysDown. A true result from either clears keyFresh, which
        // arms the one-second guard above for later calls.
        if ((this.keysPressed >>> bit & 0x1) == 0x1) {
            this.keyFresh = false;
            return true;
        }
        if ((this.keysDown >>> bit & 0x1) == 0x1) {
            this.keyFresh = false;
            return true;
        }
        return false;
    }
    
    public final boolean hasAnyKey() {
        return this.keysDown != 0 || this.keysPressed != 0;
    }
    
    /**
     * Returns the lowest bit index set in either mask, or -1 when both are zero. For example,
     * keysDown 0x400 gives 10.
     */
    public final int getFirstKeyBit() {
        for (int i = 0; i < 32; ++i) {
            if ((this.keysDown >> i & 0x1) != 0x0 || (this.keysPressed >> i & 0x1) != 0x0) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Tests only bits 0..9, the digit keys '0'..'9'.
     */
    public final boolean hasGameActionKeys() {
        return (this.keysDown & 0x3FF) != 0x0 || (this.keysPressed & 0x3FF) != 0x0;
    }
    
    public final void setSprites(final SpriteRenderer sprites) {
        this.sprites = sprites;
    }
    
    public final FormPage getForm() {
        return this.form;
    }
    
    /**
     * A page with a template becomes overlayForm and leaves form untouched. Any other page,
     * including null, replaces form. A non-null page is marked openPending and given the canvas as
     * its parent.
     */
    public final void setForm(final FormPage formPage) {
        if (formPage != null && formPage.template != null) {
            this.overlayForm = formPage;
        }
        else {
            this.form = formPage;
        }
        if (formPage != null) {
            formPage.openPending = true;
            formPage.setParent(this);
        }
    }
    
    /**
     * The active page is the last sibling in form's chain, not form itself.
     */
    public final FormPage getActiveForm() {
        if (this.form != null) {
            return this.form.getLastSibling();
        }
        return null;
    }
    
    public final Drawable getParent() {
        return null;
    }
    
    /** The canvas is the root of the page chain and has no parent. */
    public final void setParent(final Drawable drawable) {
    }
    
    /** A page that a root page hands over to becomes the canvas's form. */
    public final void setNext(final FormPage formPage) {
        this.setForm(formPage);
    }
    
    /**
     * The FormPage flag changes only while a form is open, but hidden is always set to the
     * opposite of enabled.
     */
    public final void setInputEnabled(final boolean enabled) {
        if (this.form != null) {
            FormPage.setInputEnabled(enabled);
        }
        BaseCanvas.hidden = !enabled;
    }
    
    public final boolean isInputReady() {
        return !BaseCanvas.hidden && (this.form == null || FormPage.isInputEnabled());
    }
    
    /**
     * Returns null when no form is open. Otherwise the search is done by form.findNamed.
     */
    public final FormPage findForm(final String name) {
        if (this.form != null) {
            return this.form.findNamed(name);
        }
        return null;
    }
    
    /**
     * name must be non-null whenever a form is open.
     */
    public final FormPage findFormOrSibling(final String name) {
        if (this.form != null) {
            // The root form's own name is matched before its siblings are searched.
            if (name.equals(this.form.getName())) {
                return this.form;
            }
            return this.form.findSibling(name);
        }
        else {
            return null;
        }
    }
}

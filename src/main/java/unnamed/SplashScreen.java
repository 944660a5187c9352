/*
 * Plays a short full-screen animated sequence in three scenes, driven by scheduler events. The
 * constructor sizes the scene from the display width, centres it, builds the first scene and
 * schedules event 2. Event 2 replaces the first scene with a wider scrolling layer, event 3
 * repeats to slide that layer, and event 8 adds a prompt on top. Sprites live in 30-slot arrays
 * indexed by spriteIndex, which reset2 clears before the second scene and on hide. The right soft
 * key or key code 8 cancels pending events and hides the widget.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

public class SplashScreen extends AbstractAnimatedWidget 
        implements ItemObserver, ProgressListener {
    private int screenWidth;
    private int screenHeight;
    private int gameWidth;
    private int gameHeight;
    private int offsetX;
    private int offsetY;
    BitmapImage[] images;
    FadingImage[] sprites;
    TimedAnimation[] effects;
    /**
     * 0xFFFFFFFF is -1. Each add helper increments before storing, so the first sprite or effect
     * lands in slot 0.
     */
    int effectIndex = 0xFFFFFFFF;
    private int spriteIndex = 0xFFFFFFFF;
    GroupComponent layer;
    int stepCounter = 0;
    
    public SplashScreen() {
        super(1, 0, 0, 
                0, 0);
        screenWidth = DisplayManager.getWidth();
        screenHeight = DisplayManager.getHeight();
        // Wider displays get a 320 by 240 scene and others get 240 by 320. offsetX and offsetY
        // centre the scene and go negative when the screen is smaller than it.
        if (screenWidth > 240) {
            gameWidth = 320;
            gameHeight = 240;
        }
        else {
            gameWidth = 240;
            gameHeight = 320;
        }
        setSize(gameWidth, gameHeight);
        offsetX = ((screenWidth - gameWidth) / 2);
        offsetY = ((screenHeight - gameHeight) / 2);
        x = offsetX;
        y = offsetY;
        images = new BitmapImage[30];
        sprites = new FadingImage[30];
        effects = new TimedAnimation[30];
        layer = new GroupComponent(1, 
                0, 
                0, 
                screenWidth * 2, 
                screenHeight);
        setBackgroundColor(0);
        // A type 2 task counting 25 passes; with cycle true it is removed after firing, so event 2
        // arrives once.
        EventScheduler.schedule(2, 
                2, 
                25L, 
                true, 
                this);        
        buildMainScene();
    }
    
    /**
     * Loads the image into the next slot, adds it directly to this widget, sets its alpha and
     * returns the slot index.
     */
    private int addSprite(String icon, int alpha, int x, int y) {
        spriteIndex++;
        images[spriteIndex] = BitmapImage.loadFromPath(icon);
        sprites[spriteIndex] = new FadingImage(x, y, images[spriteIndex]);
        addComponent(sprites[spriteIndex]);
        sprites[spriteIndex].setAlpha(alpha);
        return spriteIndex;
    }
    
    /**
     * Like addSprite, but the sprite goes into layer so it moves when the layer scrolls, and no
     * alpha is set.
     */
    private int addLayerSprite(String icon, 
            boolean appendSeparator, 
            boolean b2, 
            int x, 
            int y) {
        spriteIndex++;
        images[spriteIndex] = BitmapImage.loadFromPath(icon);
        sprites[spriteIndex] = new FadingImage(x, y, images[spriteIndex]);
        layer.addComponent(sprites[spriteIndex]);
        return spriteIndex;
    }
    
    /**
     * Passes the four coordinates, speed and tt to a new CurveMotion, starts it with ft, and hands
     * it to the widget as its transition.
     */
    private void addEffect(Widget widget, 
            int sx, 
            int sy, 
            int ex, 
            int ey, 
            int speed, 
            int ft, 
            int tt) {
        effectIndex++;
        if (effects == null) {
            effects = new TimedAnimation[30];
        }
        effects[effectIndex] = new CurveMotion(1, 
                sx, sy, ex, ey, 
                speed, 
                tt, 
                0f, 0f);
        effects[effectIndex].start2(2, 
                ft);
        widget.setTransition(effects[effectIndex]);
    }
    
    private void addWatermark(int x, int y, int ratio) {
        // Places a two-image marker y pixels above the bottom edge. The first image is 5 * ratio /
        // 10 wide (4 px at ratio 8); the second is a square 60 * ratio / 10 on a side (48 at ratio
        // 8), set half its side above the first and roughly centred on x. With a 320 px dimension
        // and ratio 10, the first image is 120 * 10 / 10 = 120 tall.
        int width = 5 * ratio / 10;
        int height = 0;
        if (DisplayManager.isLandscape()) {
            height = gameHeight / 320 * 120 * ratio / 10;
        }
        else {
            height = gameWidth / 320 * 120 * ratio / 10;
        }
        spriteIndex++;
        images[spriteIndex] = BitmapImage.loadFromPath("/widget/ad/wm2.png");
        sprites[spriteIndex] = new FadingImage(x, gameHeight - y - height, images[spriteIndex]);
        addComponent(sprites[spriteIndex]);
        sprites[spriteIndex].setSize(width, height);
        width = 60 * ratio / 10;
        spriteIndex++;
        images[spriteIndex] = BitmapImage.loadFromPath("/widget/ad/wm1.png");
        sprites[spriteIndex] = new FadingImage(x - width / 2 + 1, gameHeight - height - y - width / 2, images[spriteIndex]);
        addComponent(sprites[spriteIndex]);
        sprites[spriteIndex].setSize(width, width);
    }
    
    /**
     * Adds a screen-wide 55 px strip at the bottom and a second image 20 px in on top of it; both
     * scenes call this last.
     */
    private void applyAnchor() {
        spriteIndex++;
        images[spriteIndex] = BitmapImage.loadFromPath("/widget/ad/bj.png");
        sprites[spriteIndex] = new FadingImage(0, gameHeight - 55, images[spriteIndex]);
        sprites[spriteIndex].setSize(screenWidth, 55);
        addComponent(sprites[spriteIndex]);
        spriteIndex++;
        images[spriteIndex] = BitmapImage.loadFromPath("/widget/ad/logo.png");
        sprites[spriteIndex] = new FadingImage(20, gameHeight - 50, images[spriteIndex]);
        addComponent(sprites[spriteIndex]);
    }
    
    private void buildMainScene() {
        // Scene 1 holds a full-size background, a cloud with a motion, a centred mountain, and
        // three markers whose sizes depend on orientation. It also holds two character sprites
        // placed at or past the lower edges, each with a motion effect.
        addSprite("/widget/ad/bg.png", 100, 0, 0);
        sprites[spriteIndex].setSize(gameWidth, gameHeight);
        addSprite("/widget/ad/cloud.png", 
                100, 
                100, 
                20);
        addEffect(sprites[spriteIndex], 
                0, 100, 
                20, 
                gameWidth, 
                20, 
                0, 
                360);
        addSprite("/widget/ad/mountain.png", 
                100, 
                (gameWidth - 341) / 2, 
                gameHeight - 187 - 30);
        
        if (DisplayManager.isLandscape()) {
            addWatermark(50, 70, 8);
            addWatermark(150, 130, 10);
            addWatermark(220, 120, 10);
        }
        else {
            addWatermark(50, 70, 6);
            addWatermark(150, 90, 8);
            addWatermark(220, 80, 8);
        }
        
        addSprite("/widget/ad/wukong.png", 
                100, 
                gameWidth, 
                gameHeight);
        addEffect(sprites[spriteIndex], 
                0, 
                gameWidth, 
                gameHeight, 
                gameWidth / 2, 
                gameHeight - 191 - 50, 
                0, 10);
        addSprite("/widget/ad/bajie.png", 
                100, 
                -134, 
                gameHeight);
        addEffect(sprites[spriteIndex], 
                0, 
                -134, 
                gameHeight, 
                gameWidth / 2 - 134, 
                gameHeight - 191 - 50, 
                0, 
                10);
        applyAnchor();
    }
    
    private void addLayerWatermark(int x, int y, int ratio) {
        int width = 5 * ratio / 10;
        int height = 0;
        if (DisplayManager.isLandscape()) {
            height = gameHeight / 320 * 120 * ratio / 10;
        }
        else {
            height = gameWidth / 320 * 120 * ratio / 10;
        }
        spriteIndex++;
        images[spriteIndex] = BitmapImage.loadFromPath("/widget/ad/wm2.png");
        sprites[spriteIndex] = new FadingImage(x, gameHeight - height - y, images[spriteIndex]);
        layer.addComponent(sprites[spriteIndex]);
        sprites[spriteIndex].setSize(width, height);
        width = 60 * ratio / 10;
        spriteIndex++;
        images[spriteIndex] = BitmapImage.loadFromPath("/widget/ad/wm1.png");
        sprites[spriteIndex] = new FadingImage(x - width / 2 + 1, gameHeight - height - y - width / 2, images[spriteIndex]);
        layer.addComponent(sprites[spriteIndex]);
        sprites[spriteIndex].setSize(width, height);
    }
    
    /**
     * Scene 2 is a background plus a layer twice the scene width, holding a cloud, ground, a
     * character and five markers at x up to 500; event 3 slides this layer. In landscape the
     * background starts at alpha 0 and is given fadeAlpha.
     */
    private void buildLevelScene() {
        addSprite("/widget/ad/bg.png", 
                100, 
                0, 0);
        sprites[spriteIndex].setSize(gameWidth, gameHeight);
        if (DisplayManager.isLandscape()) {
            sprites[spriteIndex].setAlpha(0);
            sprites[spriteIndex].fadeAlpha(true, 100, 10, 0);
        }
        // A fresh layer is needed because reset2 set it to null. It is added to this widget so
        // that its sprites are painted and event 3 can move it.
        layer = new GroupComponent(1, 
                0, 
                0, 
                gameWidth * 2, 
                gameHeight);
        addComponent(layer);
        addLayerSprite("/widget/ad/cloud.png", 
                true, 
                false, 
                150, 
                20);
        addLayerSprite("/widget/ad/grasslands.png", 
                true, 
                true, 
                0, 
                gameHeight - 116 - 50);
        addLayerSprite("/widget/ad/wukong2.png", 
                true, 
                false, 
                0, 
                gameHeight - 244);
        addLayerWatermark(50, 60, 6);
        addLayerWatermark(240, 60, 8);
        addLayerWatermark(300, 50, 10);
        addLayerWatermark(380, 70, 5);
        addLayerWatermark(500, 100, 4);
        applyAnchor();
    }
    
    /**
     * Scene 3 is added on top of scene 2 without a reset, bringing the slots in use to 18 of 30.
     * The text image starts at y = -60 with an effect toward gameHeight / 8, and the button image
     * below it starts at alpha 0.
     */
    private void buildPromptScene() {
        addSprite("/widget/ad/text.png", 100, (gameWidth - 242) / 2, -60);
        addEffect(sprites[spriteIndex], 
                0, 
                (gameWidth - 242) / 2, 
                -60, 
                (gameWidth - 242) / 2, 
                gameHeight / 8, 
                8, 8);
        addSprite("/widget/ad/button.png", 
                0, 
                (gameWidth - 40) / 2, 
                gameHeight / 8 + 40);
        sprites[spriteIndex].setAlpha(0);
        sprites[spriteIndex].fadeAlpha(true, 100, 10, 5);
    }
    
    protected void paint(GraphicsContext gc) {
        paintChildren(gc);
    }
    
    /**
     * Each scene step is a one-shot type 2 task. The handler cancels the mode it is answering
     * before scheduling the next one, and any exception is printed instead of reaching the
     * scheduler.
     */
    public void onProgress(ProgressListener source, int eventId) {
        try {
            if (null != source) {
                if (2 == eventId) {
                    reset2();
                    buildLevelScene();
                    EventScheduler.cancel(this, 2);
                    EventScheduler.schedule(2, 
                            3, 
                            1L, 
                            true, 
                            this);
                }
                else if (3 == eventId) {
                    // scroll the layer for six steps, then show the prompt
                    if (stepCounter < 6) {
                        // Each step is (gameWidth - 400) / 5: -16 px on a 320 scene and -32 px on
                        // a 240 scene, so six steps move the layer left by 96 or 192 px.
                        layer.x += (gameWidth - 400) / 5;
                        invalidate();
                        EventScheduler.cancel(this, 3);
                        EventScheduler.schedule(2, 
                                3, 
                                1L, 
                                true, 
                                this);
                    }
                    else if (stepCounter == 6) {
                        // On the seventh event the prompt is scheduled, and the counter goes to 0
                        // and then to 1 below. No new event 3 is queued, so scrolling stops here.
                        EventScheduler.schedule(2, 
                                8, 
                                1L, 
                                true, 
                                this);
                        stepCounter = 0;
                    }
                    stepCounter++;
                }
                else if (8 == eventId) {
                    buildPromptScene();
                    EventScheduler.cancel(this, 8);
                }
                else if (9 == eventId) {
                    EventScheduler.cancel(this, 9);
                    reset2();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Removes all children and starts over with empty 30-slot arrays and indices back at -1; layer
     * stays null until buildLevelScene makes a new one.
     */
    private void reset2() {
        removeAll();
        images = null;
        sprites = null;
        effects = null;
        spriteIndex = 0xFFFFFFFF;
        effectIndex = 0xFFFFFFFF;
        layer = null;
        images = new BitmapImage[30];
        sprites = new FadingImage[30];
        effects = new TimedAnimation[30];
    }
    
    /**
     * Both exit keys cancel events 2, 3 and 8, the modes this class schedules, before hiding. Code
     * 8 first sends the fixed address string to the event handler with command 0x103. Every key
     * reports true.
     */
    public boolean isLoaded(int value) {
        boolean result = true;
        int code = BrowserUtils.translateKey(value);
        if (value == Platform.softKeyRight) {
            EventScheduler.cancel(this, 2);
            EventScheduler.cancel(this, 3);
            EventScheduler.cancel(this, 8);
            finishHiding();
        }
        else if (code == 8) {
            String url = "http://portal.example/ge/";
            if (null != eventHandler) {
                eventHandler.commandAction2(this, 
                        0x00000103, 
                        url, 
                        0);
            }
            EventScheduler.cancel(this, 2);
            EventScheduler.cancel(this, 3);
            EventScheduler.cancel(this, 8);
            finishHiding();
        }
        return result;
    }
    
    public boolean isPending(int value) {
        return true;
    }
    
    /**
     * Returns true without running any key handling.
     */
    public boolean isFailed(int value) {
        return true;
    }
    
    protected boolean needsReload() {
        return false;
    }
    
    protected void paintBase(GraphicsContext gc) {}
    
    protected void onShow() {}
    
    protected void layoutContent() {}
    
    /**
     * Hiding releases every sprite, image and effect through reset2.
     */
    protected void onHide() {
        reset2();
    }
    
    public void onRemoved(Animation value) {}
    
    public void onChanged(Animation value) {}
    
    public void onAdded(Animation value) {}
}

/*
 * Shows a single on-screen clock that is drawn either as an analog face from four rotated images
 * or as digital text over a background. The static show method creates the shared instance,
 * applies the show and hide effects, starts a repeating 200 ms tick through applyAnchor and
 * attaches the widget to the screen. Each tick arrives in onProgress and forces a repaint, and
 * paint reads the wall clock fresh every time. hide, stop2, onHide and a 0x0102 command on the
 * widget itself all cancel the tick, and hide and onHide also drop the shared instance.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import java.util.Calendar;

public class ClockWidget extends AbstractAnimatedWidget implements CommandListener2 {

    /**
     * Shared by the static show, hide, isRunning2 and refresh methods; hide and onHide set it back
     * to null so the next show builds a new widget.
     */
    private static ClockWidget instance;
    private boolean ready;
    private TimedAnimation overlay;
    /**
     * True from applyAnchor until stop2; it stops a second tick from being scheduled and keeps
     * finishHiding from running twice.
     */
    private boolean running;
    private int hours;
    private int minutes;
    private int seconds;
    CommandListener2 listener;

    private String timeText;
    private int style;
    private int alignA;
    private int gap;
    private int duration3;
    private int colour;
    /**
     * Slot 0 is the background and slots 1 to 3 are the hour, minute and second hands; the analog
     * paint draws nothing unless all four are non-null.
     */
    BitmapImage[] faces;
    /**
     * dx and dy become the widget size before loadFaces runs, because loadFaces scales images to
     * width and height; the timed hide is enabled only for a positive duration.
     */
    private ClockWidget(int dx, int dy, CommandListener2 listener,int style,int alignA, int gap,int duration,int colour) {
        super(1,0,0,dx,dy);
        this.faces = new BitmapImage[4];

        this.listener = listener;
        this.style = style;
        this.alignA = alignA;
        this.gap = gap;
        this.duration3 = duration;
        this.colour = colour;

        this.loadFaces();
        this.setTimed(this.duration3>0,this.duration3);
        this.setEventHandler(this);
    }

    /**
     * Style 1 scales each image to the widget size unless it already matches, style 0 uses the
     * "_l" images at their own size, and style 2 loads only the background; other styles leave
     * every slot null. Loaded faces are then marked cached.
     */
    private void loadFaces() {
        for(int i=0; i<4; ++i) {
            this.faces[i] = null;
        }

        BitmapImage image = null;
        if(1 == this.style) {
            image = BitmapImage.loadFromPath("/clock/analog_bg.png");
            if (image != null) {
                if (this.width == image.getSourceWidth() && this.height == image.getSourceHeight()) {
                    this.faces[0] = image;
                } else {
                    // A size mismatch renders a filtered copy at the widget size, and that copy is
                    // stored in place of the loaded image.
                    this.faces[0] = image.setSize(this.width, this.height).setFilter(2).render();
                    image = null;
                }
            }

            image = BitmapImage.loadFromPath("/clock/analog_hour.png");
            if (image != null) {
                if (this.width == image.getSourceWidth() && this.height == image.getSourceHeight()) {
                    this.faces[1] = image;
                } else {
                    this.faces[1] = image.setSize(this.width, this.height).setFilter(2).render();
                    image = null;
                }
            }

            image = BitmapImage.loadFromPath("/clock/analog_minute.png");
            if (image != null) {
                if (this.width == image.getSourceWidth() && this.height == image.getSourceHeight()) {
                    this.faces[2] = image;
                } else {
                    this.faces[2] = image.setSize(this.width, this.height).setFilter(2).render();
                    image = null;
                }
            }

            image = BitmapImage.loadFromPath("/clock/analog_second.png");
            if (image != null) {
                if (this.width == image.getSourceWidth() && this.height == image.getSourceHeight()) {
                    this.faces[3] = image;
                } else {
                    this.faces[3] = image.setSize(this.width, this.height).setFilter(2).render();
                    image = null;
                }
            }
        }else if(0 == this.style) {
            this.faces[0] = BitmapImage.loadFromPath("/clock/analog_l_bg.png");
            this.faces[1] = BitmapImage.loadFromPath("/clock/analog_l_hour.png");
            this.faces[2] = BitmapImage.loadFromPath("/clock/analog_l_minute.png");
            this.faces[3] = BitmapImage.loadFromPath("/clock/analog_l_second.png");
        }else if(2 == this.style) {
            this.faces[0] = BitmapImage.loadFromPath("/clock/digital_bg.png");
            // In the digital style the widget takes the background's size, overriding dx and dy,
            // so the centered background fills it exactly.
            this.setSize(faces[0].getSourceWidth(),faces[0].getSourceHeight());
        }

        for(int i=0; i<4; ++i) {
            if(this.faces[i] != null) {
                this.faces[i].setCached(true);
            }
        }
    }

    /**
     * Cancels any pending 0x555555 event before scheduling, so only one tick is ever queued, and
     * sends 257 to the listener once per start.
     */
    public void applyAnchor() {
        if(!this.running) {
            EventScheduler.cancel(this,0x555555);
            this.running = true;
            // repeating tick every 200 ms
            EventScheduler.schedule(1,0x555555,200L,false,this);
            if(this.listener != null) {
                this.listener.commandAction2(this,257,null,0);
            }
        }

    }

    /**
     * The cancel and setTimed(false) always run, but finishHiding runs only on the first call
     * after a start.
     */
    public void stop2() {
        EventScheduler.cancel(this,0x555555);
        this.setTimed(false,0L);
        if(this.running) {
            this.running = false;
            this.finishHiding();
        }
    }

    protected boolean update() {
        boolean changed = false;
        return changed;
    }

    protected void paintBase(GraphicsContext g) {
        this.paintChildren(g);
    }


    /**
     * Only this widget's own 0x555555 tick triggers a repaint; every event still goes on to the
     * superclass.
     */
    public void onProgress(ProgressListener animation, int eventType) {
        if(animation == this && 0x555555 == eventType) {
            this.invalidate();
        }

        super.onProgress(animation, eventType);
    }

    /**
     * The widget is built only when no instance exists, so a repeat call keeps the earlier size,
     * style, duration and colour and changes only the effects and the anchor position. hourSha and
     * minuteSha values from 0 to 3 pick a shape code, and any other value leaves it at 0. Show and
     * hide effects 4 and 5 add a 50-step tween from (x,0) to (x,y).
     */
    public static void show(int x,int y,int w,int h,CommandListener2 eventHandler,int styleId, int duration, int alignA, int gap,int sha,int hourSha, int eff, int minuteSha,int colour) {
        if(instance == null) {
            instance = new ClockWidget(w, h, eventHandler,styleId,alignA,gap,duration,colour);
        }

        if(instance == null) {
            instance = new ClockWidget(w, h,eventHandler,styleId,alignA,gap,duration,colour);
        }

        int hourShape = 0;
        int minuteShape = 0;
        switch(hourSha){
            case 0:
                hourShape = 4131;
                break;
            case 1:
                hourShape = 4132;
                break;
            case 2:
                hourShape = 4129;
                break;
            case 3:
                hourShape = 4130;
                break;
        }
        switch(minuteSha) {
            case 0:
                minuteShape = 4131;
                break;
            case 1:
                minuteShape = 4132;
                break;
            case 2:
                minuteShape = 4129;
                break;
            case 3:
                minuteShape = 4130;
                break;
        }
        int[] hourArgs = new int[]{x, y, hourShape};
        int[] minuteArgs = new int[]{x, y, minuteShape};
        // The previous tween is removed first, so calling show again does not leave the old one
        // animating.
        instance.removeAnimation(instance.overlay);
        instance.overlay = null;
        switch(sha) {
            case 1:
                instance.startShowEffect(4098, hourArgs);
                break;
            case 2:
                instance.startShowEffect(4099,hourArgs);
                break;
            case 3:
                instance.startShowEffect(4100,null);
                break;
            case 4:
                instance.overlay = new BounceTween(1,x, 0, x, y, 50);
                instance.addAnimation(instance.overlay);
                instance.setShowTransitions(instance.overlay, null, null, 0, null);
                instance.ready = false;
                break;
            case 5:
                instance.overlay = new ElasticMover(1,x, 0, x, y, 50, 0.0);
                instance.addAnimation(instance.overlay);
                instance.setShowTransitions(instance.overlay,null,null,0,null);
                instance.ready = false;
                break;
            default:
                instance.startShowEffect(4097,null);
        }

        switch(eff) {
            case 1:
                instance.startHideEffect(4114, minuteArgs);
                break;
            case 2:
                instance.startHideEffect(4115, hourArgs);
                break;
            case 3:
                instance.startHideEffect(4116, (int[])null);
                break;
            case 4:
                instance.overlay = new BounceTween(1,x, 0, x, y, 50);
                instance.addAnimation(instance.overlay);
                instance.setHideTransitions(instance.overlay,null,null,0,null);
                instance.ready = false;
                break;
            case 5:
                instance.overlay = new ElasticMover(1,x, 0, x, y, 50, 0.0);
                instance.addAnimation(instance.overlay);
                instance.setHideTransitions(instance.overlay,null,null,0,null);
                instance.ready = false;
                break;
            default:
                instance.startHideEffect(4113, (int[])null);
        }

        // The tick is scheduled before attaching, so the clock starts repainting as soon as it
        // appears.
        instance.applyAnchor();
        instance.attachTo(DisplayManager.getScreen(),false,false);
    }

    public static void hide() {
        if(instance != null) {
            instance.stop2();
        }

        instance = null;
    }


    public static boolean isRunning2() {
        if(instance != null) {
            return instance.running;
        }

        return false;
    }

    /**
     * Re-arms the auto-hide timer with the stored duration; it does nothing when no clock is
     * showing.
     */
    public static void refresh() {
        if(instance != null) {
            instance.setTimed(instance.duration3>0,instance.duration3);
        }
    }

    protected boolean needsReload() {
        return false;
    }

    /**
     * Hand angles are in degrees. At 14:30:20 the hour hand is 14%12*30+30/2=75, the minute hand
     * is 30*6+20/10=182 and the second hand is 20*6=120. Every layer is drawn at ((width+1)/2,
     * (height+1)/2) with anchor 3.
     */
    public void paint(GraphicsContext g) {
        Calendar calendar = Calendar.getInstance();
        this.hours = calendar.get(Calendar.HOUR_OF_DAY);
        this.minutes = calendar.get(Calendar.MINUTE);
        this.seconds = calendar.get(Calendar.SECOND);

        switch(this.style){
            case 0:
            case 1:
                if(this.faces[0] != null && this.faces[1] != null && this.faces[2] != null && this.faces[3] != null) {
                    this.faces[0].draw(g, ( this.width + 1) / 2, ( this.height + 1) / 2, 3);
                    this.faces[1].setRotation(this.hours % 12 * 30 + this.minutes / 2).setFilter(2);
                    this.faces[1].draw(g, (this.width + 1) / 2, (this.height + 1) / 2, 3);
                    this.faces[2].setRotation(this.minutes * 6 + this.seconds / 10).setFilter(2);
                    this.faces[2].draw(g, (this.width + 1) / 2, (this.height + 1) / 2, 3);
                    this.faces[3].setRotation(this.seconds * 6).setFilter(2);
                    this.faces[3].draw(g, (this.width + 1) / 2, (this.height + 1) / 2, 3);
                }
                break;
            case 2:
                if(this.faces[0] != null) {
                    this.faces[0].draw(g, (this.width + 1) / 2, (this.height + 1) / 2, 3);
                }

                // Each field is padded to two digits, so 9:05:07 becomes "09:05:07"; the text is
                // drawn at x 38, halfway down.
                this.timeText = (this.hours<10?"0":"")+this.hours+":"+(this.minutes<10?"0":"")+this.minutes+":"+(this.seconds<10?"0":"")+this.seconds;
                g.setColor(this.colour);
                BrowserUi.cell0x8.drawString2(g,this.timeText,38,this.height/2,3);

        }
    }

    protected void onShow() {
    }

    protected void layoutContent() {
    }

    /**
     * The static field is cleared only while it still points to this widget, so a newer instance
     * created by show is kept.
     */
    protected void onHide() {
        this.stop2();
        for(int i=0; i<4; ++i) {
            this.faces[i] = null;
        }

        if(instance == this) {
            instance = null;
        }

    }

    /**
     * The widget is its own event handler. A 0x0102 command about itself stops the clock and
     * reports 258 to the listener, unless the listener is this widget.
     */
    public void commandAction2( Widget component, int cmd, Object info, int code ) {
        if(this == component && 0x0102 == cmd) {
            this.stop2();
            if(this.listener != null && this.listener != this) {
                this.listener.commandAction2(this, 258, (Object)null, 0);
            }

        }
    }
}

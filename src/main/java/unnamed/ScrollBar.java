/*
 * Draws a scroll thumb along one axis from a start cap, an end cap and a tiled middle, sized and
 * placed from a content range, page size and offset. setRange must come first: it stores the range
 * and thumb length that updateThumb uses to place the thumb, and paint draws nothing while the
 * range is zero or less. setAnimating(true) attaches a curve motion whose current value scales the
 * images' alpha during paint, and update drops that motion and disables the bar once it finishes.
 */
package unnamed;

/**
 * Scroll bar whose thumb is drawn from start, middle and end bitmaps, with a
 * curve motion that changes its transparency.
 */
public class ScrollBar extends Widget {

    private int range;
    private int thumbLength;
    private int capLength;
    private int thumbOffset;
    private boolean horizontal;
    private BitmapImage startImage;
    private BitmapImage middleImage;
    private BitmapImage endImage;
    
    private CurveMotion animation; // shows and hides the scrollbar
    
    public ScrollBar(int x, int y, int width, int height,
            boolean horizontal, BitmapImage startImage, BitmapImage endImage,
            BitmapImage middleImage) {
        super(1, x, y, width, height);
        this.horizontal = horizontal;
        if (horizontal) {
            // rotate the images for the horizontal layout
            this.startImage = BitmapImage.crop(startImage, 0, 0, 
                    startImage.getSourceWidth(), startImage.getSourceHeight(),
                    6);
            this.endImage = BitmapImage.crop(endImage, 0, 0,
                    endImage.getSourceWidth(), endImage.getSourceHeight(),
                    6);
            this.middleImage = BitmapImage.crop(
                    middleImage, 0, 0, middleImage.getSourceWidth(),
                    middleImage.getSourceHeight(), 6);
            // After the crop the caps lie along the width, so their widths sum to the shortest
            // thumb the bar can draw.
            capLength = this.startImage.getSourceWidth() + this.endImage.getSourceWidth();
        } else {
            this.startImage = startImage;
            this.endImage = endImage;
            this.middleImage = middleImage;
            capLength = this.startImage.getSourceHeight() + this.endImage.getSourceHeight();
        }
        // The bar starts disabled, so isIdle stays false until resetAnimation enables it.
        setEnabled(false);
    }

    public void setRange(int range, int pageSize, int offset) {
        this.range = range;
        if (range > 0) {
        	// The thumb is never shorter than both caps together, which keeps the tiled middle
        	// length from going negative; for example, page size 10 with caps of 8 and 8 gives a
        	// thumb of 16.
        	thumbLength = Math.max(pageSize, capLength);
            updateThumb(offset);
        }
    }
    
    public void updateThumb(int offset) {
    	if (range <= 0) {
			return;
		}
		int availableLength = horizontal ? width : height;
		// Maps the offset onto the free track; for example, offset 50, height 200, thumb 40 and
		// range 100 give 50 * 160 / 100 = 80, then the clamp keeps the thumb inside the track.
		thumbOffset = offset * (availableLength - thumbLength) / range;
		if (thumbOffset < 0) {
			thumbOffset = 0;
		} else if (thumbOffset > availableLength - thumbLength) {
			thumbOffset = availableLength - thumbLength;
		}
    }
    
    public int getThumbOffset() {
    	return thumbOffset;
    }

    public int getThumbLength() {
    	return thumbLength;
    }

    /**
     * Drops any running motion and enables the bar, which makes isIdle true.
     */
    public void resetAnimation() {
        removeChild(animation);
        animation = null;
        setEnabled(true);
    }
    
    /**
     * Set scroll bars animating state. Initially scroll bars are hidden.
     * @param animating  when set to true a curve motion is started that changes
     * the scrollbar's transparency. Otherwise remove curve motion and hide scrollbar.
     */
    public void setAnimating(boolean animating) {    
        if (animating) {
            // The old motion is removed first so a restart never leaves two motions attached.
            removeChild(animation);
            animation = new CurveMotion(1, 0, 100, 0, 0, 0, 4, 0.0f, 0.0f);
            addChild(animation);
        } else {
            removeChild(animation);
            animation = null;
            setEnabled(false);
        }
    }

    public boolean isIdle() {
        return isEnabled() && animation == null;
    }
    
    /**
     * Returns true on every frame a motion exists, including the frame it finishes on, so the
     * final hidden state is repainted.
     */
    protected boolean update() {
        boolean repaint = false;
        if (animation != null) {
            if (animation.isFinished()) {
                setEnabled(false);
                removeChild(animation);
                animation = null;
            }
            repaint = true;
        }
        return repaint;
    }

    protected void paint(GraphicsContext g) {
		if (range <= 0) {
			return;
		}

		// store alpha settings from usage
		int startIalpha = startImage.getAlpha();
		int endImageAlpha = endImage.getAlpha();
		// The alphas are restored at the end of paint so the animated transparency does not remain
		// on the images afterwards.
		int middleImageAlpha = middleImage.getAlpha();
		if (animation != null) {
			// The curve value is used as a percentage of full opacity; for example, 50 gives 255 *
			// 50 / 100 = 127.
			int curveValue = animation.getCurrentX();
			// change bitmap transparency
			startImage.setAlpha(255 * curveValue / 100);
			endImage.setAlpha(255 * curveValue / 100);
			middleImage.setAlpha(255 * curveValue / 100);
		}

		startImage.draw(g, horizontal ? thumbOffset : 0, horizontal ? 0
				: thumbOffset, 20);
		// The end cap is placed so its far edge meets thumbOffset + thumbLength, and the middle is
		// tiled in the gap between the two caps.
		endImage.draw(g, horizontal ? thumbOffset + thumbLength
				- endImage.getSourceWidth() : 0, horizontal ? 0
				: thumbOffset + thumbLength - endImage.getSourceHeight(),
				20);
		GraphicsUtil.tileImage(
				g,
				horizontal ? thumbOffset + startImage.getSourceWidth() : 0,
				horizontal ? 0 : thumbOffset + startImage.getSourceHeight(),
				horizontal ? thumbLength - startImage.getSourceWidth()
						- endImage.getSourceWidth() : width,
				horizontal ? height : thumbLength - startImage.getSourceHeight()
						- endImage.getSourceHeight(), middleImage);

		// reset transparency
		startImage.setAlpha(startIalpha);
		endImage.setAlpha(endImageAlpha);
		middleImage.setAlpha(middleImageAlpha);
    }
}

/*
 * Lets the user set the theme colour from preset colours or from red, green and blue sliders, over
 * a preview. The constructor loads the images, builds the controls disabled and starts the preview
 * transition. onKeyPressed ignores keys until setActive(true); then it moves the selection, closes
 * with the reverse transition on confirm, or returns to the settings screen directly. The static
 * accessors give other classes the images and controls.
 */
package com.pellanex.xbrowser;

import unnamed.BitmapImage;
import unnamed.ComponentPanel;
import unnamed.DisplayManager;
import unnamed.ImageSprite;
import unnamed.Platform;
import unnamed.Widget;

// 主题颜色设置: 预设颜色(ColorPicker), 红绿蓝滑块(ColorSlider), 预览(PageTransitionView)
// 选择序号 0 为预设颜色, 1..3 为红绿蓝滑块
public class ThemeColorScreen extends ComponentPanel {
	private static final int[] presetColors = { 2456026, 0x2a9a3a, 0xe0701e, 0xc0306a };

	private PageTransitionView picker;
	private ColorSlider[] tubes;
	private ColorPicker tube1;
	private ImageSprite tube2;
	private BitmapImage tubeImage;
	private BitmapImage tubeBottomImage;
	private BitmapImage bgMask1;
	private BitmapImage bgMask2;
	private int selectedIndex;
	private boolean active2;

	// real: 设置界面截图, fake: 默认背景下的设置界面
	public ThemeColorScreen(BitmapImage real, BitmapImage fake) {
		super(30);
		setBackground(BitmapImage.loadFromPath("/theme/bg1.png"), 4098);
		tubeImage = BitmapImage.loadFromPath("/settings/color/tube.png");
		tubeBottomImage = BitmapImage.loadFromPath("/settings/color/tube_bottom.png");
		bgMask1 = BitmapImage.loadFromPath("/settings/color/bg_mask1.png");
		bgMask2 = BitmapImage.loadFromPath("/settings/color/bg_mask2.png");

		picker = new PageTransitionView(this, real, fake, null);
		addComponent(picker);

		// 滑块初值取当前主题颜色的红绿蓝分量
		String[] names = { "red", "green", "blue" };
		BitmapImage thumb = BitmapImage.loadFromPath("/settings/color/tube_thumb.png");
		tubes = new ColorSlider[3];
		boolean landscape = DisplayManager.isLandscape();
		// Four equal gaps around three tubes: width 240 with 40-pixel tubes gives 30, so the tubes
		// start at x 30, 100 and 170.
		int gap = (getWidth() - 3 * tubeImage.getSourceWidth()) / 4;
		for (int i = 0; i < 3; i++) {
			tubes[i] = new ColorSlider(this, BitmapImage.loadFromPath("/settings/color/tube_" + names[i] + ".png"), thumb);
			// i = 0 takes bits 16 to 23, i = 1 bits 8 to 15 and i = 2 bits 0 to 7: 0x112233 gives
			// 0x11, 0x22 and 0x33.
			ColorSlider.setValue(tubes[i], (BrowserUi.themeIndex >> (16 - 8 * i)) & 0xff);
			tubes[i].x = gap + i * (gap + tubeImage.getSourceWidth());
			tubes[i].y = landscape ? 185 : 120;
			tubes[i].setEnabled(false);
			addComponent(tubes[i]);
		}

		tube1 = new ColorPicker(this, BitmapImage.loadFromPath("/settings/color/picker_bg.png"),
				BitmapImage.loadFromPath("/settings/color/picker_cursor.png"),
				BitmapImage.loadFromPath("/settings/color/picker_colors.png"), presetColors, null);
		ColorPicker.setShown(tube1, false, false);
		tube1.x = getWidth() - tube1.getWidth();
		tube1.setEnabled(false);
		addComponent(tube1);

		// 指示当前选中的控件
		tube2 = new ImageSprite(1, BitmapImage.loadFromPath("/settings/color/arrow.png"));
		tube2.setEnabled(false);
		addComponent(tube2);

		// Stays -1 until something selects a control; onKeyPressed indexes tubes with
		// selectedIndex - 1, so a selection must be set before setActive(true) lets keys through.
		selectedIndex = -1;
		active2 = false;
		// 截图缩小为预览, 结束后 PageTransitionView 打开各控件并选中红色滑块
		PageTransitionView.startTransition(picker, false);
	}

	private void setSelectedIndex(int index) {
		selectedIndex = index;
		Widget target = index == 0 ? (Widget) tube1 : tubes[index - 1];
		// The arrow is centred over the control, with its bottom at the control row: y 54 for the
		// picker, the sliders' y otherwise.
		tube2.x = target.x + (target.getWidth() - tube2.getWidth()) / 2;
		tube2.y = (index == 0 ? 54 : DisplayManager.isLandscape() ? 185 : 120) - tube2.getHeight();
	}

	void setActive(boolean active) {
		active2 = active;
	}

	// 左右切换控件, 确认键应用颜色(预览放大后返回设置), 返回键不应用直接返回
	public void onKeyPressed(int keyCode) {
		if (!active2) {
			return;
		}
		int key = BrowserUtils.translateKey(keyCode);
		if (key == 2 || key == 5) {
			if (selectedIndex == 0) {
				ColorPicker.setShown(tube1, false, true);
			} else {
				ColorSlider.setExpanded(tubes[selectedIndex - 1], false);
			}
			// Adding 3 is one step back modulo 4: back from 0 goes to 3 (blue), and forward from 3
			// goes to 0. The old control is collapsed before the move and the new one opened after
			// it.
			setSelectedIndex((selectedIndex + (key == 5 ? 1 : 3)) % 4);
			if (selectedIndex == 0) {
				ColorPicker.setShown(tube1, true, true);
			} else {
				ColorSlider.setExpanded(tubes[selectedIndex - 1], true);
			}
		} else if (key == 8 || keyCode == Platform.softKeyLeft) {
			// Keys are shut off and every control is disabled before the reverse transition
			// starts, so no key reaches the controls while it runs.
			active2 = false;
			setListener(null);
			for (int i = 0; i < 3; i++) {
				tubes[i].setEnabled(false);
			}
			tube1.setEnabled(false);
			tube2.setEnabled(false);
			PageTransitionView.startTransition(picker, true);
		} else if (keyCode == Platform.softKeyRight) {
			// The right soft key goes straight to the settings screen, with no transition.
			XBrowser.self.showSettingScreen(false);
		}
	}

	/**
	 * Drops XBrowser's reference to the previous screen and asks for a garbage collection.
	 */
	public void onDestroy() {
		XBrowser.self.CleanupPrevScreen();
	}

	static PageTransitionView getPicker(ThemeColorScreen s) {
		return s.picker;
	}

	static ColorSlider[] getTubes(ThemeColorScreen s) {
		return s.tubes;
	}

	static ColorPicker getTube1(ThemeColorScreen s) {
		return s.tube1;
	}

	static ImageSprite getTube2(ThemeColorScreen s) {
		return s.tube2;
	}

	static BitmapImage getTubeImage(ThemeColorScreen s) {
		return s.tubeImage;
	}

	static BitmapImage getTubeBottomImage(ThemeColorScreen s) {
		return s.tubeBottomImage;
	}

	static BitmapImage getBgMask1(ThemeColorScreen s) {
		return s.bgMask1;
	}

	static BitmapImage getBgMask2(ThemeColorScreen s) {
		return s.bgMask2;
	}

	static void setSelectedIndex(ThemeColorScreen s, int index) {
		s.setSelectedIndex(index);
	}
}

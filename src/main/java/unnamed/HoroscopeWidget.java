/*
 * Shows a daily horoscope panel for one of twelve zodiac signs, with a refresh control, a sign
 * selector and a form of readings. The sign index is read from or saved to the X_ASTRO_CFG record
 * store, or computed from today's date when nothing is stored, and refreshHoroscope fills the form
 * from SavedData for that sign. Keys move focus between three states (refresh control, sign
 * selector, form). layoutContent starts a FeedLoader thread that reports back through onComplete
 * or onError. update advances the hourglass frames and retires the arrow tween, both of which
 * paint draws.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.HomeScreen2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

public class HoroscopeWidget extends BaseView implements CommandListener2, LoadListener2 {

	private String[] zodiacNames = {
			"Овен", 
			"Телец", 
			"Близнецы", 
			"Рак", 
			"Лев", 
			"Дева", 
			"Весы", 
			"Скорпион", 
			"Стрелец", 
			"Козерог", 
			"Водолей", 
			"Рыбы"
	};


	private BitmapImage prevArrow;
	private BitmapImage nextArrow;
	private int savedColor;
	private int savedMode;
	private boolean savedFlag;
	private AnimatedSprite signImage;
	/**
	 * Kept within 0..11 by changeSign's wrap-around, but a value read from the record store is
	 * used as read. It indexes zodiacNames, horoscopes and the constellation image.
	 */
	private int signIndex;
	private FeedLoader fetchTask;
	/**
	 * Focus state: 0 is the refresh label, 1 is the sign selector with arrows, and 2 is the form,
	 * which the constructor starts in.
	 */
	private int state;
	/**
	 * -1 means no fetch animation. Otherwise it is the current hourglass frame 0..11, stepped by
	 * update and reset to -1 by the loader callbacks or the right soft key.
	 */
	private int animIndex;
	/**
	 * Arrow nudge animation created by changeSign. update detaches and nulls it once it finishes.
	 */
	private CurveMotion tween;
	/**
	 * Set only by refreshHoroscope when loaded data has a userName. While it is null, the title
	 * label shows the not-updated text.
	 */
	private String lastUpdated;
	/**
	 * Per-sign cache. refreshHoroscope overwrites the current sign's slot with a fresh
	 * SavedData.load on every call.
	 */
	private SavedData[] horoscopes = new SavedData[12];

	public HoroscopeWidget(int viewHeight) {
		super(viewHeight);
		// signImage is still null at this point, so the override's sign-image step is skipped. The
		// form is built further down.
		this.setSize(HomeScreen2.frameImages[0].getSourceWidth(), viewHeight);
		this.contentPane = BitmapImage.loadFromPath("/widget/icon/icon_astro.png");
		this.nextArrow = BitmapImage.loadFromPath("/settings/icon_next.png");
		this.prevArrow = BitmapImage.crop(this.nextArrow, 0, 0, this.nextArrow.getSourceWidth(), this.nextArrow.getSourceHeight(), 2);
		boolean landscape = DisplayManager.isLandscape();
		// Sits 15 px in from each side, below a header 110 px tall in landscape or 98 px in
		// portrait, with a 15 px bottom margin. setSize repeats this arithmetic.
		this.focusOwner = new FormScreen(15, landscape ? 110 : 98, this.width - 30, viewHeight - (landscape ? 110 : 98) - 15, false);
		this.focusOwner.lineGap = 4;
		this.focusOwner.setEventHandler((CommandListener2)this);
		this.focusOwner.setBackgroundStyle(-1, false);
		this.focusOwner.setNavigationMode(2);
		// Resting x is 120 px (landscape) or 140 px (portrait) left of the right edge.
		// updateSignImage animates back to this same spot.
		this.signImage = new AnimatedSprite(this.width + (landscape ? -120 : -140), 32, null);
		this.signImage.setSize(106, 104);
		this.addComponent(this.signImage);
		this.addComponent(this.focusOwner);
		HomeScreen2.titleLabel.setEnabled(false);
		this.addComponent(HomeScreen2.titleLabel);
		this.state = 2;
		this.animIndex = -1;
		this.lastUpdated = null;
		// This must run after signImage exists, because loading calls updateSignImage. It must
		// also precede refreshHoroscope, which indexes by signIndex.
		this.syncSign(true);
		this.refreshHoroscope();
		this.setEnabled(false);
	}

	public void setSize(int newWidth, int newHeight) {
		super.setSize(newWidth, newHeight);
		boolean landscape = DisplayManager.isLandscape();
		if (this.focusOwner != null) {
			// Rebuilding the form after resizing lays out its rows again at the new width.
			this.focusOwner.setSize(newWidth - 30, newHeight - (landscape ? 110 : 98) - 15);
			this.focusOwner.y = landscape ? 110 : 98;
			this.refreshHoroscope();
		}

		if (this.signImage != null) {
			this.signImage.x = this.width + (landscape ? -120 : -140);
		}

	}

	/**
	 * Setting animIndex to 0 makes paint show the hourglass instead of the refresh label until a
	 * loader callback clears it. The loader gets a 1-based sign number, so signIndex 4 requests
	 * sign 5.
	 */
	public void layoutContent() {
		this.animIndex = 0;
		this.fetchTask = new FeedLoader(this.signIndex + 1, this);
		(new Thread(this.fetchTask)).start();
		if (BrowserSettings.pvStats != null) {
			// The counter is clamped to 0..100000, so repeated refreshes stop counting at 100000.
			BrowserSettings.pvStats.horoscopeRefreshCount = Math.max(0, Math.min(BrowserSettings.pvStats.horoscopeRefreshCount + 1, 100000));
		}

	}

	/**
	 * Persists the sign, then detaches this widget from the container and any running loader, so
	 * later callbacks no longer reach it.
	 */
	public void refresh() {
		this.syncSign(false);
		if (this.container != null) {
			this.container.setListener(null);
		}

		if (this.fetchTask != null) {
			this.fetchTask.setListener((LoadListener2)null);
		}

	}

	public FormScreen getFocusOwner() {
		return this.focusOwner;
	}

	/**
	 * Key handler for the widget. Action codes 1 and 6 move focus between states, 2 and 5 change
	 * the sign in state 1, and 8 starts a fetch from states 0 or 1 or goes to the form in state 2.
	 * It returns whether the key was used.
	 */
	public boolean isLoaded(int key) {
		boolean result = false;
		int action = BrowserUtils.translateKey(key);
		
		if (action == 1 || action == 6) {
			if (this.state == 0) {
				if (action == 6) {
					this.state = 1;
				}
			} else if (this.state == 1) {
				// In the selector, action 1 returns to the refresh label and action 6 drops into
				// the form.
				this.state = action != 1 ? 2 : 0;
			} else if (this.state == 2) {
				this.focusOwner.isLoaded(key);
			}

			// The label is refreshed on every focus move because other code may have changed its
			// text. It is shown only while the refresh label has focus.
			if (this.horoscopes[this.signIndex] != null && this.lastUpdated != null) {
				HomeScreen2.titleLabel.setText(this.lastUpdated);
			} else {
				HomeScreen2.titleLabel.setText("Не обновлялось");
			}

			// The label is right-aligned 22 px from the screen edge. This is recomputed after
			// setText because the width depends on the text.
			HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
			HomeScreen2.titleLabel.y = 32;
			HomeScreen2.titleLabel.setEnabled(this.state == 0);
			result = true;
		} else if (action == 2 || action == 5) {
			if (this.state == 1) {
				this.changeSign(action == 5);
				this.refreshHoroscope();
				result = true;
			}
		} else if (action == 8) {
			if (this.state == 0) {
				this.layoutContent();
				result = true;
			} else if (this.state == 1) {
				this.layoutContent();
				result = true;
			} else if (this.state == 2) {
				result = this.focusOwner.isLoaded(key);
			}
		} else if (key == Platform.softKeyRight) {
			if (this.animIndex >= 0) {
				this.animIndex = -1;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Only the four movement actions are passed to isLoaded. Every other key reports false.
	 */
	public boolean isFailed(int key) {
		boolean result = false;
		int action = BrowserUtils.translateKey(key);
		if (action == 1 || action == 6 || action == 2 || action == 5) {
			result = this.isLoaded(key);
		}
		return result;
	}

	/**
	 * Saves the global TextItem styling before overriding it. hide restores the saved values, so
	 * each hide needs an earlier show.
	 */
	public void show() {
		this.savedColor = TextItem.selectionColor;
		this.savedMode = TextItem.selectedTextColor;
		this.savedFlag = TextItem.drawUnderline;
		TextItem.selectionColor = 16777215;
		TextItem.selectedTextColor = 0;
		TextItem.drawUnderline = true;
		this.setEnabled(true);
	}

	public void hide() {
		TextItem.selectionColor = this.savedColor;
		TextItem.selectedTextColor = this.savedMode;
		TextItem.drawUnderline = this.savedFlag;
	}

	/**
	 * Title and subtitle come from the focused form item only while the form has focus (state 2).
	 */
	public String getTitle() {
		return this.state == 2 ? this.focusOwner.getFocusedItemText() : "";
	}

	public String getSubtitle() {
		return this.state == 2 ? this.focusOwner.getFocusedItemDescription() : null;
	}

	public void commandAction2(Widget source, int command, Object data, int value) {
		if (source == this.focusOwner) {
			// When the form sends this command with a negative value, focus returns to the sign
			// selector.
			if (command == 16388) {
				if (value < 0) {
					this.state = 1;
				}
			} else if (command == 259 && this.eventHandler != null) {
				this.eventHandler.commandAction2(this, 259, data, value);
			}
		}

	}

	/**
	 * Clears the hourglass and repaints so the refresh label returns. The form keeps its previous
	 * content.
	 */
	public void onError(FeedLoader loader, String message) {
		this.animIndex = -1;
		this.fetchTask = null;
		this.invalidate();
	}

	/**
	 * Rebuilds the form from SavedData for the current sign. refreshHoroscope repaints by itself.
	 */
	public void onComplete(FeedLoader loader) {
		this.animIndex = -1;
		this.refreshHoroscope();
		this.fetchTask = null;
	}

	/**
	 * Returns true whenever the hourglass is spinning or a tween exists, including the frame in
	 * which a finished tween is removed.
	 */
	protected boolean update() {
		boolean changed = false;
		if (this.animIndex >= 0) {
			this.animIndex = (this.animIndex + 1) % 12;
			changed = true;
		}

		if (this.tween != null) {
			if (this.tween.isFinished()) {
				this.removeChild(this.tween);
				this.tween = null;
			}

			changed = true;
		}

		return changed;
	}

	protected void paint(GraphicsContext g) {
		BrowserUtils.drawBar(g, 0, 0, this.height, HomeScreen2.frameImages, false);
		byte top = 21;
		g.setColor(16777215);
		this.contentPane.draw(g, 16, top, 6);
		BrowserUi.cell0x8.drawString2(g, "Гороскоп", 40, top, 6);
		int refreshWidth = BrowserUi.cell0x8.stringWidth("Обновить");
		if (this.animIndex >= 0) {
			BitmapImage hourglass = BrowserUi.hourglassTiled;
			// Frames are square and laid side by side, each as wide as the strip is tall. With
			// animIndex 3 and a 16 px strip, the source x is 48. The frame is centred half the
			// label width left of width - 16, where the label would end.
			hourglass.drawRegion2(g, this.animIndex * hourglass.getSourceHeight(), 0, hourglass.getSourceHeight(), hourglass.getSourceHeight(), 0, this.width - 16 - refreshWidth / 2, top, 3);
		} else {
			g.setColor(this.state == 0 ? HomeScreen2.whiteColor : HomeScreen2.normalColor);
			BrowserUi.cell0x8.drawString2(g, "Обновить", this.width - 16, top, 10);
		}

		this.paintChildren(g);
		boolean landscape = DisplayManager.isLandscape();
		g.setColor(16777215);
		BrowserUi.cell0x16.drawString2(g, this.zodiacNames[this.signIndex], 64, landscape ? 60 : 52, 3);
		BrowserUi.cell0x16.drawString2(g, "Сегодня", 64, (landscape ? 60 : 52) + BrowserUi.cell0x16.lineHeight() + 4, 3);
		int nameWidth;
		if (this.state == 1) {
			// Arrows sit 6 px outside the centred sign name around x = 64. They are drawn only
			// while the selector has focus.
			nameWidth = BrowserUi.cell0x16.stringWidth(this.zodiacNames[this.signIndex]);
			// While a tween runs, the arrow on its side is pushed outward by getCurrentX()
			// pixels.
			int leftShift = this.tween != null && this.tween.getCurrentY() < 0 ? this.tween.getCurrentX() : 0;
			int rightShift = this.tween != null && this.tween.getCurrentY() > 0 ? this.tween.getCurrentX() : 0;
			this.prevArrow.draw(g, 64 - nameWidth / 2 - 6 - leftShift, landscape ? 60 : 52, 10);
			this.nextArrow.draw(g, 64 + nameWidth / 2 + 6 + rightShift, landscape ? 60 : 52, 6);
		}

	}

	// Loads the stored sign (or derives it from today's date), or saves the current one.
	private void syncSign(boolean load) {
		try {
			int month;
			if (load) {
				// The record holds one int written by writeInt in the save branch below.
				byte[] data = BrowserUtils.readRecordStore("X_ASTRO_CFG", false);
				if (data == null) {
					Calendar calendar = Calendar.getInstance();
					// Calendar month is zero-based, so month runs 1..12. day holds the day of
					// month plus one.
					month = calendar.get(2) + 1;
					int day = calendar.get(5) + 1;
					// Each level tests one sign's two-month range, and the first match sets the
					// index. For example, month 3 with day 25 fails the first test, so signIndex
					// becomes 0. A date that passes every test falls through to 11.
					if ((month != 3 || day < 21) && (month != 4 || day > 20)) {
						if ((month != 4 || day < 21) && (month != 5 || day > 21)) {
							if ((month != 5 || day < 22) && (month != 6 || day > 21)) {
								if ((month != 6 || day < 22) && (month != 7 || day > 22)) {
									if ((month != 7 || day < 23) && (month != 8 || day > 23)) {
										if ((month != 8 || day < 24) && (month != 9 || day > 23)) {
											if ((month != 9 || day < 24) && (month != 10 || day > 23)) {
												if ((month != 10 || day < 24) && (month != 11 || day > 22)) {
													if ((month != 11 || day < 23) && (month != 12 || day > 21)) {
														if ((month != 12 || day < 22) && (month != 1 || day > 20)) {
															if ((month != 1 || day < 21) && (month != 2 || day > 19)) {
																this.signIndex = 11;
															} else {
																this.signIndex = 10;
															}
														} else {
															this.signIndex = 9;
														}
													} else {
														this.signIndex = 8;
													}
												} else {
													this.signIndex = 7;
												}
											} else {
												this.signIndex = 6;
											}
										} else {
											this.signIndex = 5;
										}
									} else {
										this.signIndex = 4;
									}
								} else {
									this.signIndex = 3;
								}
							} else {
								this.signIndex = 2;
							}
						} else {
							this.signIndex = 1;
						}
					} else {
						this.signIndex = 0;
					}
				} else {
					DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
					this.signIndex = input.readInt();
				}

				this.updateSignImage(0);
			} else {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(output);
				dataOut.writeInt(this.signIndex);
				BrowserUtils.writeRecordStore("X_ASTRO_CFG", output.toByteArray(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void refreshHoroscope() {
		this.focusOwner.resetForm();
		if (this.lastUpdated != null) {
			HomeScreen2.titleLabel.setText(this.lastUpdated);
		} else {
			HomeScreen2.titleLabel.setText("Не обновлялось");
		}

		// The cache slot is replaced before the rows are built, so every row reflects the latest
		// stored data. A null result leaves every value empty.
		this.horoscopes[this.signIndex] = SavedData.load(this.signIndex);
		this.focusOwner.appendStringItem("Композитн инд:" + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].userName != null ? this.horoscopes[this.signIndex].userName : ""), BrowserUi.cell0x8, 16777215, 16, 0, null);
		this.focusOwner.appendStringItem("Любовь:" + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].email != null ? this.horoscopes[this.signIndex].email : ""), BrowserUi.cell0x8, 16777215, 16, 4, null);
		this.focusOwner.appendStringItem("Работа:" + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].token != null ? this.horoscopes[this.signIndex].token : ""), BrowserUi.cell0x8, 16777215, 16, 4, null);
		this.focusOwner.appendStringItem("Инд. благосост: " + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].avatarUrl != null ? this.horoscopes[this.signIndex].avatarUrl : ""), BrowserUi.cell0x8, 16777215, 16, 4, null);
		this.focusOwner.appendStringItem("Инд. здоровья:" + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].nickname != null ? this.horoscopes[this.signIndex].nickname : ""), BrowserUi.cell0x8, 16777215, 16, 4, null);
		this.focusOwner.appendStringItem("Lucky Цвет:" + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].city != null ? "\u3000" + this.horoscopes[this.signIndex].city : ""), BrowserUi.cell0x8, 16777215, 16, 4, null);
		this.focusOwner.appendStringItem("Счаст. число:" + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].country != null ? this.horoscopes[this.signIndex].country : ""), BrowserUi.cell0x8, 16777215, 16, 4, null);
		this.focusOwner.appendStringItem("Матч-созвездие:" + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].locale != null ? this.horoscopes[this.signIndex].locale : ""), BrowserUi.cell0x8, 16777215, 16, 4, null);
		this.focusOwner.appendStringItem("Кай-Юн CRBT:", BrowserUi.cell0x8, 16777215, 16, 4, null);
		// This value row uses different style arguments from the others. Its last argument is
		// timezone, the same slot the final row uses for its address.
		this.focusOwner.appendStringItem(this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].sessionId != null ? this.horoscopes[this.signIndex].sessionId : "", BrowserUi.cell0x8, 16777215, 32, 0, this.horoscopes[this.signIndex] == null ? null : this.horoscopes[this.signIndex].timezone);
		this.focusOwner.appendStringItem("Обзор:" + (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].deviceId != null ? this.horoscopes[this.signIndex].deviceId : ""), BrowserUi.cell0x8, 16777215, 16, 4, null);
		this.focusOwner.appendStringItem("На сайт", BrowserUi.cell0x8, 16777215, 16, 8, "http://astro.3g.cn/index.aspx?");
		// The timestamp is today's date, not the data's own date. It is set only when userName is
		// present. With data but no userName, the label text set above is kept.
		if (this.horoscopes[this.signIndex] != null && this.horoscopes[this.signIndex].userName != null) {
			Calendar now = Calendar.getInstance();
			this.lastUpdated = "Последн:" + now.get(1) + "ГГ" + (now.get(2) + 1) + "ММ" + now.get(5) + "ДД";
			HomeScreen2.titleLabel.setText(this.lastUpdated);
		} else if (this.horoscopes[this.signIndex] == null) {
			HomeScreen2.titleLabel.setText("Не обновлялось");
		}

		HomeScreen2.titleLabel.x = DisplayManager.getWidth() - HomeScreen2.titleLabel.getWidth() - 22;
		HomeScreen2.titleLabel.y = 32;
		this.invalidate();
	}

	private void changeSign(boolean forward) {
		if (forward) {
			this.signIndex++;
			// Wraps in both directions: forward from 11 goes to 0, and backward from 0 goes to 11.
			if (this.signIndex >= 12) {
				this.signIndex = 0;
			}

			this.updateSignImage(1);
			// The old tween is detached before the new one is added, so at most one tween is a
			// child at a time.
			this.removeChild(this.tween);
			this.tween = new CurveMotion(1, 2, 0, 1, 0, 1, 5, 2.0F, 0.0F);
			this.addChild(this.tween);
		} else {
			--this.signIndex;
			if (this.signIndex < 0) {
				this.signIndex = 11;
			}

			this.updateSignImage(-1);
			this.removeChild(this.tween);
			this.tween = new CurveMotion(1, 2, 0, -1, 0, -1, 5, 2.0F, 0.0F);
			this.addChild(this.tween);
		}

	}

	private void updateSignImage(int direction) {
		String path = "/widget/astro/constellation-";
		// The 1-based number is zero-padded to three digits. signIndex 0 gives
		// constellation-001.png and signIndex 9 gives constellation-010.png.
		if (this.signIndex + 1 < 10) {
			path = path + "00" + (this.signIndex + 1) + ".png";
		} else {
			path = path + "0" + (this.signIndex + 1) + ".png";
		}

		BitmapImage image = BitmapImage.loadFromPath(path);
		this.signImage.setIcon(image);
		this.signImage.setEnabled(true);
		// Direction 0 (initial load) only swaps the icon. A sign change also slides the image 30
		// px in from the side it moves toward and fades it in.
		if (direction != 0) {
			int offset = DisplayManager.isLandscape() ? -120 : -140;
			if (direction > 0) {
				this.signImage.animateMove(2, this.width + offset + 30, 32, this.width + offset, 32, 15, 0.2F, 0);
			} else {
				this.signImage.animateMove(2, this.width + offset - 30, 32, this.width + offset, 32, 15, 0.2F, 0);
			}

			// The fade starts from opacity 20 so the new image appears faint before rising to 100.
			this.signImage.setOpacity(20);
			this.signImage.animateFade(true, 100, 5, 0);
		}

	}

}

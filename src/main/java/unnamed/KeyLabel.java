/*
 * A public-field record of a key code with its category, mode and source. The constructor computes
 * a short display label once. Digits, '*', '#' and the menu key get their character, with the menu
 * key shown as C, prefixed by "# " when mode is 35; invalid or other codes get "Пусто". The label
 * is not recomputed if the fields change later.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

public class KeyLabel {
	public String source;
	public int mode;
	public String label;
	public int keyCode;
	public int category;

	public KeyLabel(final int category, final int mode, final int keyCode,
			final String source) {
		this.category = category;
		this.mode = mode;
		this.keyCode = keyCode;
		this.source = source;
		computeLabel();
	}

	/** Возвращает категорию */
	public int getCategory() {
		return category;
	}

	/** Возвращает режим */
	public int getMode() {
		return mode;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public boolean isValid() {
		// Valid when non-negative or equal to the menu key, so -1 is invalid unless menuKey is -1.
		return keyCode >= 0 || keyCode == BrowserUtils.menuKey;
	}

	public String getSource() {
		return source;
	}

	public String getLabel() {
		return label;
	}

	protected void computeLabel() {
		if (!isValid()) {
			label = "Пусто";
		}
		else if (35 == mode) {
			switch (keyCode) {
			case '0':
				label = "# 0";
				break;
			case '1':
				label = "# 1";
				break;
			case '2':
				label = "# 2";
				break;
			case '3':
				label = "# 3";
				break;
			case '4':
				label = "# 4";
				break;
			case '5':
				label = "# 5";
				break;
			case '6':
				label = "# 6";
				break;
			case '7':
				label = "# 7";
				break;
			case '8':
				label = "# 8";
				break;
			case '9':
				label = "# 9";
				break;
			default:
				// Non-digit codes land here; a valid but unmapped code such as 'a' still gives
				// "Пусто".
				if ('*' == keyCode)
					label = "# *";
				else if ('#' == keyCode)
					label = "# #";
				else if (BrowserUtils.menuKey == keyCode)
					label = "# C";
				else
					label = "Пусто";
				break;
			}
		} else {
			switch (keyCode) {
			case '0':
				label = "0";
				break;
			case '1':
				label = "1";
				break;
			case '2':
				label = "2";
				break;
			case '3':
				label = "3";
				break;
			case '4':
				label = "4";
				break;
			case '5':
				label = "5";
				break;
			case '6':
				label = "6";
				break;
			case '7':
				label = "7";
				break;
			case '8':
				label = "8";
				break;
			case '9':
				label = "9";
				break;
			default:
				if ('*' == keyCode)
					label = "*";
				else if ('#' == keyCode)
					label = "#";
				else if (BrowserUtils.menuKey == keyCode)
					label = "C";
				else
					label = "Пусто";
				break;
			}
		}
	}

}

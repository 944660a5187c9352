/*
 * Drives the running browser through keypad presses and checks the text that lands first in the
 * address field and then in a page's form input. All tests share one phone, started once in
 * start(). NAME_ASCENDING order matters because each test begins in the input mode, field and text
 * the previous one left: for example, b expects the 123 mode and "helloBaA2" left by a. commit
 * waits past the multi-tap timeout. answerTextBox stands in for the user on the phone's own
 * TextBox, which the Ru mode opens.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import testsupport.Phone;
import unnamed.CarouselList;
import unnamed.ChoiceRow;
import unnamed.TextField;

/**
 * Text input on the phone: multi-tap with the '#' mode key, the clear key, the '*' symbol strip,
 * pinyin with its follow-up phrases, and the phone's own TextBox. First in the home page's
 * address field, then in the text input of a page's form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextInputTest {

	/**
	 * Key code pressed as the clear key; each press removes the last character, as the
	 * "helloBaA22" to "helloBaA2" step shows.
	 */
	private static final int CLEAR = -8;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.waitForScreen(BrowserScreen.class, 30000);
		Phone.pause(1500);
	}

	private static TextField addressField() {
		// Read anew on each call, so a test always sees the field of the page screen the browser
		// holds at that moment.
		return AddressBar.getUrlField(XBrowser.self.getBrowserScreen().pageScreen.getTopPanel());
	}

	private static ChoiceRow pageInput() {
		// Null until the current tab's page view holds a ChoiceRow; e_pageTextInput polls on this
		// to know the form page is in.
		return (ChoiceRow) Phone.first(XBrowser.self.getBrowserScreen().homeScreen.getCurrentTab().getPageView(), ChoiceRow.class);
	}

	/** Waits out the multi-tap timeout, so that the next press of the same key starts a new letter. */
	private static void commit() {
		Phone.pause(1000);
	}

	private static CarouselList symbolStrip() {
		// Null when the screen has no CarouselList, which is how b checks that a second '*' closed
		// the strip.
		return (CarouselList) Phone.part(CarouselList.class);
	}

	/** The TextBox the phone shows: its text is typed in and its Ok command chosen. */
	private static void answerTextBox(String text) throws Exception {
		final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Phone.waitFor("the phone's TextBox", new Phone.Check() {
			public boolean ok() {
				return display.getCurrent() instanceof TextBox;
			}
		}, 5000);
		Displayable box = display.getCurrent();
		// The title is checked before any text is set, so an unexpected TextBox fails here instead
		// of taking input.
		assertEquals("\u0412\u0432\u043e\u0434 \u0442\u0435\u043a\u0441\u0442\u0430", box.getTitle());
		((TextBox) box).setString(text);
		// Every command labelled "Ok" is fired; if none has that label nothing is sent, and the
		// wait below times out.
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.get(i)).getCommand();
			if (command.getLabel().equals("Ok")) {
				display.commandAction(command, box);
			}
		}
		// Done once the display shows the browser's own displayable again, so the caller can read
		// the field at once.
		Phone.waitFor("the browser back on the display", new Phone.Check() {
			public boolean ok() {
				return display.getCurrent() == unnamed.DisplayManager.getDisplayable();
			}
		}, 5000);
	}

	@Test
	public void a_multiTapModesAndClearInTheAddressField() throws Exception {
		// From the site directory, up twice reaches the address bar, which starts editing in abc.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertTrue(addressField().isActive());

		// Abc in the empty field: a capital first letter, small ones after it, also once cleared
		Phone.type("#2");
		commit();
		Phone.type("33");
		commit();
		assertEquals("Ae", addressField().getText());
		Phone.press(CLEAR);
		Phone.press(CLEAR);
		// In Abc, 2 6 2 1 0 8 pressed once each give A, m, a, '.', ' ', T: the first letter is a
		// capital again after the clears, and the letter after ". " is one too.
		for (String key : new String[] { "2", "6", "2", "1", "0", "8" }) { // a pause after each
			Phone.type(key);
			commit();
		}
		assertEquals("Ama. T", addressField().getText());
		for (int i = 0; i < 6; i++) {
			Phone.press(CLEAR);
		}
		// The modes go round abc, Abc, ABC, 123, Cn, Ru, as the later '#' presses show, so five
		// presses from Abc land on abc.
		Phone.type("#####"); // back to abc
		commit();

		// The second pair of 5s comes after commit; pressed at once, they would keep cycling the
		// same letter instead of adding a new "l".
		Phone.type("4433555");
		commit();
		Phone.type("555666");
		commit();
		assertEquals("hello", addressField().getText());

		Phone.type("#22"); // Abc: the first letter is a capital
		commit();
		Phone.type("2");
		commit();
		Phone.type("#2"); // ABC
		commit();
		Phone.type("#22"); // 123: each press is a digit
		// Worked: after "hello", Abc gives B from 22 and then a small a; ABC gives A; in 123, "22"
		// gives two digits with no pause needed.
		assertEquals("helloBaA22", addressField().getText());

		Phone.press(CLEAR);
		assertEquals("helloBaA2", addressField().getText());
	}

	@Test
	public void b_symbolStripInsertsTheChosenSymbol() throws Exception {
		Phone.press('*');
		assertNotNull("symbol strip shown", symbolStrip());
		// One step right from where the strip opens picks '?', the symbol the assert below
		// expects.
		Phone.press(Phone.RIGHT);
		Phone.pause(500);
		Phone.press(Phone.FIRE);
		assertEquals("helloBaA2?", addressField().getText());
		Phone.press('*');
		assertNull("symbol strip closed", symbolStrip());
	}

	@Test
	public void c_pinyinSyllableThenPhrase() throws Exception {
		Phone.press('#'); // 123 -> Cn
		Phone.type("64"); // "ni": its characters are offered
		Phone.press(Phone.FIRE); // the first one
		assertEquals("helloBaA2?\u4f60", addressField().getText());
		// the phrases that follow it in cizu.dat are offered: the second is chosen
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals("helloBaA2?\u4f60\u4eec", addressField().getText());
	}

	@Test
	public void d_phoneTextBoxTextComesBack() throws Exception {
		Phone.press(Phone.SOFT_RIGHT); // closes the pinyin panel
		Phone.press('#'); // Cn -> Ru
		Phone.press('2');
		// In Ru a key press hands input to the phone's TextBox; its text replaces everything the
		// field held, and the field is still active afterwards.
		answerTextBox("\u041f\u0440\u0438\u0432\u0435\u0442");
		assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", addressField().getText());
		assertTrue(addressField().isActive());
	}

	@Test
	public void e_pageTextInput() throws Exception {
		// Leave the address bar and open the form page from the keyword row.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(addressField().isActive());
		// Down to the keyword row, then two steps right, and FIRE opens that entry.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the form page", new Phone.Check() {
			public boolean ok() {
				return pageInput() != null;
			}
		}, 15000);
		// A fixed pause between the form page appearing and the next key press.
		Phone.pause(1500);
		Phone.press(Phone.SOFT_RIGHT); // the browser's address bar slides away
		Phone.press(Phone.FIRE); // edit the Name input
		ChoiceRow input = pageInput();
		assertTrue(input.isActive());

		// The input starts in abc: 9 then 666 give "wo".
		Phone.type("9666");
		commit();
		// FIRE without moving takes the symbol the strip opens on, '.' here.
		Phone.type("*"); // symbol strip: '.'
		Phone.press(Phone.FIRE);
		// A second '*' closes the strip before the mode keys.
		Phone.press('*');
		// Four '#' presses from abc reach Cn; 64 then offers its characters, and FIRE takes the
		// first.
		Phone.type("####64"); // abc -> Cn
		Phone.press(Phone.FIRE);
		assertEquals("wo.\u4f60", input.getText());
		// As in d, the right soft key closes the pinyin panel, so the next '#' changes the mode.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press('#'); // Ru
		Phone.press('5');
		answerTextBox("Ivan");
		// The TextBox text replaces all of "wo." and the character after it.
		assertEquals("Ivan", input.getText());
	}

	@Test
	public void f_pauseEndsALetterTypedAfterAnotherKey() throws Exception {
		Phone.press('#'); // Ru -> abc
		commit();
		Phone.type("42"); // "g", then "a" at once
		commit();
		Phone.type("2"); // a new "a" after the pause
		commit();
		Phone.type("666777"); // "o", "r"
		Phone.type("3"); // "d" at once after "r"
		commit();
		Phone.type("33777"); // "e", "r"
		// Worked: "Ivan" + g, a, a, o, r, d, e, r. A different key ends a letter without any
		// pause, while the same key needs commit to start a new letter.
		assertEquals("Ivangaaorder", pageInput().getText());
	}
}

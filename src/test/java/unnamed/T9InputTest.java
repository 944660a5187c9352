/*
 * Drives T9Input's key handling over the pinyin table, which loadNodeTable loads once into static
 * state. An anonymous subclass turns the paint and layout hooks into no-ops. Each isLoaded call
 * adds a digit; candidates then lists the matching syllables and displayLetters the characters
 * offered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * T9Input's pinyin lookup on the shipped /ime_pinyin/pinyin.dat: keypad digits spell syllables
 * through the trie, and the characters of the chosen syllable are offered.
 */
public class T9InputTest {

	/**
	 * Holds the last onStateChanged argument, so the test can tell whether a key was accepted.
	 */
	private boolean lastFound;

	@BeforeClass
	public static void loadTable() {
		// TextEditor's lcdui Commands, read by every key, need an emulator device.
		DeviceFactory.setDevice(new J2SEDevice());
		T9Input.loadNodeTable(new DataInputStream(T9InputTest.class.getResourceAsStream("/ime_pinyin/pinyin.dat")));
	}

	/**
	 * Placed at the origin, 176 by 60; only the lookup state is asserted.
	 */
	private final T9Input ime = new T9Input(0, 0, 176, 60) {
		protected void onStateChanged(boolean found) {
			lastFound = found;
		}

		protected void setAlphaValue(int previousIndex) {
		}

		protected void onLetterChanged(int previousOffset) {
		}

		protected void applyAnchor() {
		}

		protected int moveChoice(int verticalStep, int horizontalStep) {
			return 0;
		}

		protected boolean needsReload() {
			return false;
		}

		protected void paintBase(GraphicsContext g) {
		}
	};

	private static String join(ObjectList list) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			s.append(i > 0 ? "," : "").append(list.get(i));
		}
		return s.toString();
	}

	@Test
	public void digitKeysSpellSyllablesAndOfferTheirCharacters() {
		ime.isLoaded('6'); // m n o
		// After one key both ma and ni remain; the following keys narrow this to ni and then nin.
		assertEquals("ma,ni", join(ime.candidates));
		assertEquals("\u5417,\u5988,\u9a6c", join(ime.displayLetters)); // 吗妈马

		ime.isLoaded('4'); // g h i
		assertEquals("ni", join(ime.candidates));
		assertEquals("\u4f60,\u6ce5", join(ime.displayLetters)); // 你泥

		ime.isLoaded('6');
		assertEquals("nin", join(ime.candidates));
		assertEquals("\u60a8", join(ime.displayLetters)); // 您

		// No syllable goes on with a b c: the key is refused and the offer stays.
		ime.isLoaded('2');
		assertFalse(lastFound);
		assertEquals("nin", join(ime.candidates));
	}
}

/*
 * Continues the download tests in name order against the same small site, each test leaving the
 * screen and files the next one uses. tone.wav is saved, played and fetched again, photo.png is
 * saved under a typed name, and the bookmark export is written twice. start replaces
 * MicroEmulator's static player list with one that records who created each Player, so the
 * completion sound can be traced to its caller. Settings are set directly on BrowserSettings, as
 * the settings screen would store them.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import testsupport.Phone;
import unnamed.BrowserSettings;
import unnamed.FileDialog;
import unnamed.ListContainer;

/**
 * The rest of downloads and files: the completion alert by sound, a downloaded WAV played
 * from the download manager, its restart there, a name typed into the file dialog, and the
 * overwrite prompt of the bookmark export.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadsMoreTest {

	/**
	 * The clear key's code; each press deletes one character.
	 */
	static final int CLEAR = -8;

	/**
	 * The emulated phone's storage folder and its downloads folder, both under Phone.home.
	 */
	static File storage, downloads;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		storage = new File(Phone.home, ".microemulator/filesystem/c:/other/go_java");
		downloads = new File(storage, "downloads");
		// The list is replaced only after this wait, so Players made before the browser screen is
		// up are not recorded.
		Phone.waitForScreen(BrowserScreen.class, 30000);
		// Who asks MicroEmulator's Manager for each Player (the caller of createPlayer).
		Field f = MIDletBridge.class.getDeclaredField("players");
		f.setAccessible(true);
		f.set(null, new java.util.ArrayList<Object>() {
			public boolean add(Object player) {
				StackTraceElement[] stack = new Throwable().getStackTrace();
				// Checks from frame 1 upward. When frame i-1 is Manager, frame i is the caller of
				// createPlayer and frame i+1 is that caller's caller, recorded as in
				// "BrowserUtils.playSound < DownloadManager.onTaskComplete".
				for (int i = 2; i < stack.length; i++)
					if (stack[i - 1].getClassName().equals("javax.microedition.media.Manager"))
						creators.add(stack[i].getClassName() + "." + stack[i].getMethodName() + " < "
								+ stack[i + 1].getClassName() + "." + stack[i + 1].getMethodName());
				// The Player is still added, so the list holds what it would otherwise hold.
				return super.add(player);
			}
		});
	}

	/**
	 * Synchronized because the adds and the test's reads may come from different threads.
	 */
	static final List<String> creators = java.util.Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void a_soundAlertOnCompletion() throws Exception {
		BrowserSettings.connectionMode = 2; // "Уведомл. о загруз": sound
		DownloadsTest.openFilesPage();
		DownloadsTest.focusLink("tone.wav");
		DownloadsTest.quickMenu('4'); // "Сохр. файл"
		// Completion is judged by the saved bytes matching the site's copy.
		DownloadsTest.waitForBytes(new File(downloads, "tone.wav"), DownloadsTest.site("files/tone.wav"));
		Phone.waitFor("the finish sound's player", new Phone.Check() {
			public boolean ok() {
				// The sound must come from the download manager's completion handler through
				// playSound, not from any other Player.
				return creators.contains("com.pellanex.xbrowser.BrowserUtils.playSound < unnamed.DownloadManager.onTaskComplete");
			}
		}, 5000);
	}

	@Test
	public void b_playDownloadedAudio() throws Exception {
		DownloadsTest.openDownloads();
		Phone.press(Phone.RIGHT); // the done list
		Phone.pause(500);
		// The first row of the done list must be the track saved by a_.
		assertTrue(new DownloadsTest.ItemInfoView((DownloadScreen) Phone.screen(), false, 0).name().endsWith("tone.wav"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the track's player", new Phone.Check() {
			public boolean ok() throws Exception {
				// A null object reads DownloadScreen's static mediaPlayer field.
				return Phone.field(null, DownloadScreen.class, "mediaPlayer") != null;
			}
		}, 5000);
		assertEquals("audio/x-wav", ((Player) Phone.field(null, DownloadScreen.class, "mediaPlayer")).getContentType());
		// The sound card got the track's 800 frames (0.1 s at 8 kHz) and was started; FIRE again stops it.
		assertEquals("[open 800, start]", SilentSoundCard.log.toString());
		Phone.press(Phone.FIRE);
		assertEquals("[open 800, start, stop]", SilentSoundCard.log.toString());
	}

	@Test
	public void c_restartFromTheDoneList() throws Exception {
		final File tone = new File(downloads, "tone.wav");
		// Overwriting the saved file with other bytes means only a real refetch can make it match
		// the server again.
		Files.write(tone.toPath(), "stale".getBytes());
		DownloadsTest.quickMenu('1'); // "Удалить", then thought better of
		Phone.press(Phone.SOFT_RIGHT); // "Отмена"
		DownloadsTest.quickMenu('3'); // "Повтор. загруз"
		// Confirms the repeat, so the file is fetched anew under the same name.
		Phone.press(Phone.SOFT_LEFT); // "Да"
		DownloadsTest.waitForBytes(tone, DownloadsTest.site("files/tone.wav"));
		assertTrue(Phone.field(null, DownloadScreen.class, "mediaPlayer") == null); // the playing track was stopped
	}

	@Test
	public void d_fileDialogSavesUnderATypedName() throws Exception {
		BrowserSettings.profile.offset = 1; // "Подтв. путь файла": ask
		Phone.press(Phone.SOFT_RIGHT); // back to the files page, on tone.wav
		Phone.waitForScreen(BrowserScreen.class, 5000);
		Phone.press(Phone.UP);
		// UP moves from tone.wav to the link above it, photo.png.
		assertTrue(DownloadsTest.focusedLink().endsWith("photo.png"));
		DownloadsTest.quickMenu('4');
		waitForFileDialog();
		Phone.press(Phone.DOWN); // the name pane
		Phone.press(Phone.FIRE); // edit it
		// One clear per character of the proposed name, nine in all, empties the field.
		for (int i = 0; i < "photo.png".length(); i++)
			Phone.press(CLEAR);
		String[] letters = { "3", "444", "66", "4" }; // d i n g
		for (String l : letters) {
			Phone.type(l);
			// The one-second pause lets each multi-tap letter commit before the next key group is
			// typed.
			Phone.pause(1000);
		}
		// The typed name replaces photo.png in the downloads folder.
		assertEquals("file:///c:/other/go_java/downloads/ding", FileDialog.getInstance().getFullPath());
		Phone.press(Phone.SOFT_LEFT); // ends the editing
		// The first soft key only ends the editing; the dialog stays up for the save.
		assertTrue(FileDialog.getInstance().isShown());
		Phone.press(Phone.SOFT_LEFT); // "Сохран."
		DownloadsTest.waitForBytes(new File(downloads, "ding"), DownloadsTest.site("img/photo.png"));
		// Only the typed name is written, never the link's own file name.
		assertFalse(new File(downloads, "photo.png").exists());
	}

	@Test
	public void e_exportAsksBeforeOverwriting() throws Exception {
		File export = new File(storage, "bookmark.export.j2me");
		// A two-byte file, so the export finds an existing file and the test can tell whether it
		// was overwritten.
		Files.write(export.toPath(), "xx".getBytes());
		Phone.type("#2"); // "Закладки"
		Phone.waitForScreen(BookmarksScreen.class, 10000);
		Phone.pause(1500);
		if (DownloadsTest.popup(unnamed.HelpScreen.class) != null)
			Phone.press(Phone.SOFT_RIGHT); // the first-visit tip
		Phone.menu(19); // "Экспорт"
		waitForFileDialog();
		Phone.press(Phone.SOFT_LEFT); // "Сохран." on an existing file: the prompt
		// After the first save the dialog is still shown and the file still holds its two bytes,
		// so the prompt held back the write.
		assertTrue(FileDialog.getInstance() != null && FileDialog.getInstance().isShown());
		assertArrayEquals("xx".getBytes(), Files.readAllBytes(export.toPath()));
		Phone.press(Phone.SOFT_LEFT); // "Сохран." again: overwritten
		// Gives the export a second to write before the file is read.
		Phone.pause(1000);
		DataInputStream in = new DataInputStream(new FileInputStream(export));
		// The export begins with a big-endian int, which must equal the number of rows in the
		// bookmark list.
		int count = in.readInt();
		in.close();
		ListContainer list = (ListContainer) Phone.field(Phone.screen(), "bookmarkList");
		assertEquals(list.getComponentCount(), count);
	}

	// ---------- helpers ----------

	static void waitForFileDialog() throws Exception {
		Phone.waitFor("the file dialog", new Phone.Check() {
			public boolean ok() {
				return FileDialog.getInstance() != null && FileDialog.getInstance().isShown();
			}
		}, 5000);
		// A half-second pause before the caller's next key.
		Phone.pause(500);
	}
}

/*
 * Opens the Books page, moves the focus up to its picture and chooses save image from the quick
 * menu. It then waits until the file the program writes in the emulator's download folder holds
 * the same bytes as the site's photo; the name 0.png follows from the picture being image 0 of the
 * page.
 */
package com.pellanex.xbrowser;

import static com.pellanex.xbrowser.BrowsingTest.openAddress;
import static com.pellanex.xbrowser.BrowsingTest.page;
import static com.pellanex.xbrowser.BrowsingTest.waitPage;
import static com.pellanex.xbrowser.BrowsingToolsTest.quickMenu;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Phone;
import unnamed.ImageBlock;

/** "Save image" on a page from the transcoding service writes the picture itself. */
public class SaveImageTest {

	@BeforeClass
	public static void start() throws Exception {
		BrowsingTest.start();
	}

	@Test
	public void saveImageWritesThePictureBytes() throws Exception {
		openAddress("site.example/books.html");
		waitPage("Books");
		PageToolsTest.waitPicture();
		// At most four UP presses from the starting focus, stopping at the picture.
		for (int i = 0; i < 4 && !(page().getFocusedItem() instanceof ImageBlock); i++)
			Phone.press(Phone.UP);
		assertTrue(String.valueOf(page().getFocusedItem()), page().getFocusedItem() instanceof ImageBlock);
		// quick menu, 5 "Сохр. изображ.": the service's {base}image/<id><ext>, here image 0 of the page
		quickMenu(5);
		DownloadsTest.waitForBytes(new File(Phone.home, ".microemulator/filesystem/c:/other/go_java/downloads/0.png"),
				DownloadsTest.site("img/photo.png"));
	}
}

/*
 * Tests BitmapImage's crop with a transform and its scaled decode on exact pixel values. device()
 * builds a MicroEmulator J2SE device once, through an EmulatorContext with no display component or
 * input method, so platform images can be made without a window. pixels reads an image back into
 * an int array, one row after another, for exact comparison.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * BitmapImage on pixel data: the platform images come from MicroEmulator's J2SE device, set up
 * here without a phone window or MIDlet.
 */
public class BitmapImageTest {

	// 3x2: row 0 is 1 2 3, row 1 is 4 5 6 (opaque).
	private static final int[] PIXELS = { 0xff000001, 0xff000002, 0xff000003, 0xff000004, 0xff000005, 0xff000006 };

	@BeforeClass
	public static void device() throws Exception {
		// A device already set in this JVM is kept and reused.
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		// A one-element array, because the context must hand out a display that can only be built
		// once the context exists.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return null;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display[0];
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return BitmapImageTest.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		display[0] = new J2SEDeviceDisplay(context);
		DeviceFactory.setDevice(DeviceImpl.create(context, BitmapImageTest.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	private static int[] pixels(BitmapImage image) {
		// The scan length equals the source width, so rows lie end to end, and row r starts at
		// r*width.
		int[] out = new int[image.getSourceWidth() * image.getSourceHeight()];
		image.getRgb(out, 0, image.getSourceWidth(), 0, 0, image.getSourceWidth(), image.getSourceHeight());
		return out;
	}

	@Test
	public void cropTakesTheRegionAndTurnsIt() {
		BitmapImage source = BitmapImage.createFromRgb(PIXELS, 3, 2, 0, false);
		// Columns 1..2 are 2 3 / 5 6; transform 5 turns them a quarter clockwise.
		BitmapImage cut = BitmapImage.crop(source, 1, 0, 2, 2, 5);
		assertEquals(2, cut.getSourceWidth());
		// Worked: the cut is 2 3 over 5 6; turned a quarter clockwise, its top row is 5 2 and its
		// bottom row is 6 3.
		assertArrayEquals(new int[] { 0xff000005, 0xff000002, 0xff000006, 0xff000003 }, pixels(cut));
	}

	@Test
	public void decodeScalesToTheSizeAsked() throws Exception {
		// Pixel (i%4, i/4) gets i+1, so row 0 is 1 2 3 4 and row 1 is 5 6 7 8, all distinct.
		BufferedImage png = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 8; i++) {
			png.setRGB(i % 4, i / 4, i + 1);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(png, "png", bytes);
		// A size asked for goes through ChannelHost: every other column of the top row.
		BitmapImage half = BitmapImage.decode(new ByteArrayInputStream(bytes.toByteArray()), "image/jpeg", false, 2, 1);
		assertEquals(2, half.getSourceWidth());
		assertEquals(1, half.getSourceHeight());
		// Asking 2x1 from 4x2 keeps columns 0 and 2 of the top row, values 1 and 3, read back with
		// full alpha.
		assertArrayEquals(new int[] { 0xff000001, 0xff000003 }, pixels(half));
	}
}

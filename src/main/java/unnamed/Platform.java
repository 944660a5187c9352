/*
 * Works out the handset family once and sets the static softkey and fire-key codes from it. init
 * must run first: it stores the MIDlet, which detectPlatform needs to read the descriptor property
 * "DevicePlatform", and then fills the key fields. If that property is absent, detectPlatform
 * falls back to the "microedition.platform" system property. mapKey turns raw key codes into
 * Canvas game actions through the current Displayable, but lets the digit keys 2, 4, 5, 6 and 8
 * through unchanged so callers can test them directly.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Current platform. init() method must be called first.
 */
public class Platform
{
	/** Left command softkey. */
	public static int softKeyLeft;
	/** Right command softkey. */
	public static int softKeyRight;
	/** Clear */
	public static int keyClear;
	/** Up arrow key. */
	public static int keyUp;
	/** Down arrow key. */
	public static int keyDown;
	/** Left key. */
	public static int keyLeft;
	/** Right key. */
	public static int keyRight;
	/** Fire/Select/Ok key. */
	public static int keyFire;
	public static int keyCenter;
	public static int keyPound;

	private static boolean detected = false;
	private static boolean keyMapReady = false;
	private static int platformId = Platform.PLATFORM_UNKNOWN;
	// Instance of this midlet.
	private static MIDlet midlet = null;

	/**
	 * Current platform.
	 * @return Current platform. Default value is PLATFORM_NOKIA_SX.
	 */
	public static int detectPlatform()
	{
		// Before init has stored the MIDlet, this throws.
		if (Platform.midlet == null)
			throw ExceptionConstants.illegalState;

		// The result is cached, so only the first call probes; later calls return the stored id.
		if (platformId == PLATFORM_UNKNOWN)
		{
			// The default is set before probing, so an unmatched value, a missing property or any
			// exception leaves PLATFORM_NOKIA_SX.
			platformId = PLATFORM_NOKIA_SX;
			try
			{
				// Platform hint from the application descriptor.
				String platform = midlet.getAppProperty("DevicePlatform");
				// Descriptor values match case-insensitively. When the descriptor property is
				// present, the system property is never consulted.
				if (platform != null)
				{
					if (platform.equalsIgnoreCase("SE"))
						platformId = PLATFORM_SE;
					else if (platform.equalsIgnoreCase("SYMBIAN_60_ED1"))
						platformId = PLATFORM_NOKIA_S60_ED1;
					else if (platform.equalsIgnoreCase("SYMBIAN_60_ED2"))
						platformId = PLATFORM_NOKIA_S60_ED2;
					else if (platform.equalsIgnoreCase("SYMBIAN_60_ED3"))
						platformId = PLATFORM_NOKIA_S60_ED3;
					else if (platform.equalsIgnoreCase("SYMBIAN_40"))
						platformId = PLATFORM_NOKIA_S40;
					else if (platform.equalsIgnoreCase("MOTO"))
						platformId = PLATFORM_MOTOROLA;
					else if (platform.equalsIgnoreCase("SAMSUNG"))
						platformId = PLATFORM_SAMSUNG;
				}
				else
				{
					// Try "microedition.platform" properties.
					String mePlatform = System.getProperty("microedition.platform");
					if (mePlatform != null)
					{
						// The prefix test needs upper case, while the other tests compare the
						// whole string.
						mePlatform = mePlatform.toUpperCase();
						if (mePlatform.startsWith("SONYERICSSON"))
							platformId = PLATFORM_SE;
						else if (mePlatform.equalsIgnoreCase("NOKIA"))
							platformId = PLATFORM_NOKIA_S60_ED3;
						else if (mePlatform.equalsIgnoreCase("MOTO"))
							platformId = PLATFORM_MOTOROLA;
						else if (mePlatform.equalsIgnoreCase("SAMSUNG"))
							platformId = PLATFORM_SAMSUNG;
					}
				}
			}
			catch (Throwable t)
			{ ; }
		}
		return platformId;
	}

	/**
	 * Translates the code through the current Canvas. A code the Canvas rejects with
	 * IllegalArgumentException is returned unchanged.
	 */
	public final static int getGameAction2(int keyCode)
	{
		try
		{
			return ((Canvas)DisplayManager.getDisplayable()).getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			;
		}
		return keyCode;
	}

	/**
	 * When keyMapReady is set, positive codes pass through and only negative ones are translated.
	 * Otherwise KEY_NUM5 (53), for example, comes back as 53 rather than as a game action.
	 */
	public final static int mapKey(int keyCode)
	{
		if (keyMapReady)
		{
			return keyCode > 0 ? keyCode : getGameAction2(keyCode);
		}
		if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 ||
			keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 ||
			keyCode == Canvas.KEY_NUM5)
			return keyCode;
		return getGameAction2(keyCode);
	}

	/**
	 * This method must be called before using this class' fields.
	 * @param midlet Current MIDlet of application.
	 */
	public static void init(MIDlet midlet)
	{
		// The MIDlet has to be stored before detectPlatform runs, or that call throws.
		Platform.midlet = midlet;
		Platform.platformId = detectPlatform();

		// Moto.
		if (Platform.platformId == Platform.PLATFORM_MOTOROLA)
		{
			// PLATFORM_MOTOROLA uses softkey codes -21 and -22, and every other platform uses -6
			// and -7.
			softKeyLeft = -21;
			softKeyRight = -22;
		}
		else
		{
			softKeyLeft = -6;
			softKeyRight = -7;
		}

		// Fire, centre and pound all get the same code: 2 on the first two S60 editions, -2 on
		// PLATFORM_MOTOROLA, and 0 everywhere else.
		if (platformId == PLATFORM_NOKIA_S40)
		{
			keyFire = 0;
			keyCenter = 0;
			keyPound = 0;
		}
		else if (platformId == PLATFORM_NOKIA_S60_ED1 || platformId == PLATFORM_NOKIA_S60_ED2)
		{
			keyFire = 2;
			keyCenter = 2;
			keyPound = 2;
		}
		else if (Platform.platformId == Platform.PLATFORM_MOTOROLA)
		{
			keyFire = -2;
			keyCenter = -2;
			keyPound = -2;
		}
		else
		{
			keyFire = 0;
			keyCenter = 0;
			keyPound = 0;
		}
	}

	public final static int PLATFORM_UNKNOWN = 0;
	public final static int PLATFORM_NOKIA_S40 = 0x1005;
	public final static int PLATFORM_NOKIA_S60_ED1 = 0x1002;
	public final static int PLATFORM_NOKIA_S60_ED2 = 0x1003;
	public final static int PLATFORM_NOKIA_S60_ED3 = 0x1004;
	public final static int PLATFORM_NOKIA_SX = 0x1001;
	public final static int PLATFORM_SE = 0x1006;
	public final static int PLATFORM_MOTOROLA = 0x1007;
	public final static int PLATFORM_SAMSUNG = 0x1008;
}

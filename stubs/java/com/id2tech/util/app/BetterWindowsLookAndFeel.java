/*
 * Stand-in for com.id2tech.util.app.BetterWindowsLookAndFeel of the id2tech application library
 * (not served; the original sat on the Windows look-and-feel, which Linux JDKs lack). It gives a
 * Windows-classic appearance and behaviour on top of Swing's Metal look-and-feel, which every JDK
 * supports.
 */
package com.id2tech.util.app;

import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Metal with a Windows-classic theme: grey 3D controls, navy selection, plain 11 pt "Dialog"
 * fonts; the default button follows the focus as on Windows.
 */
public class BetterWindowsLookAndFeel extends MetalLookAndFeel {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "Better Windows";
	}

	@Override
	public String getID() {
		return "BetterWindows";
	}

	@Override
	public String getDescription() {
		return "Windows classic look on Metal";
	}

	@Override
	public boolean isNativeLookAndFeel() {
		return false;
	}

	@Override
	public boolean isSupportedLookAndFeel() {
		return true;
	}

	@Override
	protected void createDefaultTheme() {
		setCurrentTheme(new WindowsClassicTheme());
	}

	@Override
	protected void initComponentDefaults(UIDefaults table) {
		super.initComponentDefaults(table);
		table.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
	}

	/** Windows classic (Windows 2000) colours and fonts. */
	private static final class WindowsClassicTheme extends DefaultMetalTheme {

		private static final ColorUIResource FACE = new ColorUIResource(0xD4, 0xD0, 0xC8);
		private static final ColorUIResource SHADOW = new ColorUIResource(0x80, 0x80, 0x80);
		private static final ColorUIResource DARK = new ColorUIResource(0x40, 0x40, 0x40);
		private static final ColorUIResource NAVY = new ColorUIResource(0x0A, 0x24, 0x6A);
		private static final ColorUIResource NAVY_LIGHT = new ColorUIResource(0xA6, 0xCA, 0xF0);
		private static final FontUIResource FONT = new FontUIResource(Font.DIALOG, Font.PLAIN, 11);

		@Override
		public String getName() {
			return "Windows classic";
		}

		@Override
		protected ColorUIResource getPrimary1() {
			return NAVY;
		}

		@Override
		protected ColorUIResource getPrimary2() {
			return NAVY_LIGHT;
		}

		@Override
		protected ColorUIResource getPrimary3() {
			return NAVY_LIGHT;
		}

		@Override
		protected ColorUIResource getSecondary1() {
			return DARK;
		}

		@Override
		protected ColorUIResource getSecondary2() {
			return SHADOW;
		}

		@Override
		protected ColorUIResource getSecondary3() {
			return FACE;
		}

		@Override
		public ColorUIResource getTextHighlightColor() {
			return NAVY;
		}

		@Override
		public ColorUIResource getHighlightedTextColor() {
			return getWhite();
		}

		@Override
		public ColorUIResource getMenuSelectedBackground() {
			return NAVY;
		}

		@Override
		public ColorUIResource getMenuSelectedForeground() {
			return getWhite();
		}

		@Override
		public FontUIResource getControlTextFont() {
			return FONT;
		}

		@Override
		public FontUIResource getSystemTextFont() {
			return FONT;
		}

		@Override
		public FontUIResource getUserTextFont() {
			return FONT;
		}

		@Override
		public FontUIResource getMenuTextFont() {
			return FONT;
		}

		@Override
		public FontUIResource getWindowTitleFont() {
			return new FontUIResource(Font.DIALOG, Font.BOLD, 11);
		}

		@Override
		public FontUIResource getSubTextFont() {
			return new FontUIResource(Font.DIALOG, Font.PLAIN, 10);
		}
	}
}

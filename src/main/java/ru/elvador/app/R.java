package ru.elvador.app;

public final class R {

	private R() {
	}

	public static final class color {
		public static int accent = 0x7f020000;
		public static int bg = 0x7f020003;
		private color() {
		}
	}

	public static final class drawable {
		public static int ic_bg = 0x7f040000;
		public static int ic_fg = 0x7f040007;
		public static int ic_notify = 0x7f040008;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f080000;
		private mipmap() {
		}
	}

	public static final class style {
		public static int AppTheme = 0x7f0b0000;
		private style() {
		}
	}

	public static final class xml {
		public static int file_paths = 0x7f0d0001;
		public static int data_extraction_rules = 0x7f0d0000;

		private xml() {
		}
	}
}

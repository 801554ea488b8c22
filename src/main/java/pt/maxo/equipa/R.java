package pt.maxo.equipa;

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int bg = 0x7f040000;
		public static final int ink = 0x7f040001;
	}

	public static final class drawable {
		public static final int ic_stat = 0x7f020000;
	}

	public static final class mipmap {
		public static final int ic_launcher = 0x7f030000;
	}

	public static final class style {
		public static final int D = 0x7f050001;
		public static final int T = 0x7f050000;
	}
}

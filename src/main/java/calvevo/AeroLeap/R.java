package calvevo.AeroLeap;

public final class R {
	private R() {}

	public static final class mipmap {
		public static int icon = 2131623936;
		private mipmap() {}
	}

	public static final class string {
		public static int app_name = 2131755036;
		private string() {}
	}

	public static final class xml {
		public static int network_security_config = 2131951617;
		private xml() {}
	}
}

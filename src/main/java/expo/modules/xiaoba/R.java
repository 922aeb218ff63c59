package expo.modules.xiaoba;

public final class R {

	private R(){}

	public static final class id {

		private id() {
		}

		public static int webview = 0x7f0a0425;
		public static int question_btn = 0x7f0a02d5;
		public static int search_btn = 0x7f0a0317;
	}

	public static final class layout {

		private layout() {
		}

		public static int bridge_layout_main=0x7f0d0029;
	}

	public static final class drawable {

		private drawable() {
		}

		public static int launch_background = 0x7f08016a;
		public static int message_right_bg = 0x7f080181;
	}
	
	public static final class mipmap {

		private mipmap() {
		}

		public static int back_white = 0x7f0f0009;
		public static int close_white = 0x7f0f000c;
		public static int history_white = 0x7f0f002c;
		public static int ic_launcher = 0x7f0f002d;
		public static int icon_license = 0x7f0f0036;
		public static int launch_image = 0x7f0f0039;
		public static int phone = 0x7f0f0041;
		public static int phone_no = 0x7f0f0042;
		public static int question_white = 0x7f0f0046;
	}

	public static final class string {

		private string() {
		}

		public static int my_string = 0x7f120204;
	}

	public static final class style {

		private style() {
		}

		public static int BtrImTheme = 0x7f130114;
		public static int AppTheme = 0x7f13000b;
	}

	public static final class menu {

		private menu() {
		}

		public static int recent_contacts_activity_menu = 0x7f0e0003;
	}
}

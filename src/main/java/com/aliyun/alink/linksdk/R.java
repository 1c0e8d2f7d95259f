package com.aliyun.alink.linksdk;

public final class R {
	private R() {
	}

	public static final class string {
		public static final int app_name = 0x7f0e0020;

		private string() {
		}
	}

	public static final class raw {
		public static final int version = 0x7f0d0002;

		private raw() {
		}
	}

	public static final class mipmap {
		public static final int ic_launcher = 0x7f0c0002;
		public static final int ic_launcher_round = 0x7f0c0004;

		private mipmap() {
		}
	}

}

package wode.bingjiaodidibukeyi.youxi;

/**
 * 工程资源
 */
public final class R {
	/**
	 * 应用程序主题 id
	 */
	public static final class style {
		/**
		 * 应用程序主题
		 */
		public static final int AppTheme = 0x7f030000;
	}

	/**
	 * 字符串表 id
	 */
	public static final class string {
		/**
		 * 应用程序名
		 */
		public static final int app_name = 0x7f020000;
	}

	/**
	 * 图片资源 id
	 */
	public static final class drawable {
		/**
		 * 应用程序图标
		 */
		public static final int icon = 0x7f010000;
	}
}

package solutions.bitstech.bitsmenu.player;

public final class R {
	private R() {}
	
	public static final class drawable {
		public static int banner;
		public static int tv_banner_logo;

		static {
            banner = 2131165263;
            tv_banner_logo = 2131165294;
        }
		
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        static {
            ic_launcher = 2131492864;
        }
        
        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme;
        static {
            AppTheme = 2131623941;
        }

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths;
        
        static {
            file_paths = 2131755008;
        }

        private xml() {
        }
    }
}

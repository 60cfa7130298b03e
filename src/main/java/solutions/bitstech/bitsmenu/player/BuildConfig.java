package solutions.bitstech.bitsmenu.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "solutions.bitstech.bitsmenu.player";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20504;
    public static final String VERSION_NAME = "2.5.4";
    public static final String SCREENSHOT_URL = "https://backend.example/functions/v1/device-screenshot";
    public static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    public static final String SUPABASE_URL = "https://backend.example";
}

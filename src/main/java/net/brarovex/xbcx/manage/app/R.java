package net.brarovex.xbcx.manage.app;

/** Application resources class. */
public final class R {
  private R() {
  }

  /** Drawable resources. */
  public static final class drawable {
    private drawable() {
    }

    public static int launch_background = 0x7f070074;
  }

  /** Mipmap resources. */
  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0d0000;
    public static int launch_image = 0x7f0d0001;
    public static int launcher_icon = 0x7f0d0002;
  }

  /** String resources. */
  public static final class string {
    private string() {
    }

    public static int amap_api_key = 0x7f0e001b;
    public static int app_name = 0x7f0e001d;
  }

  /** Style resources. */
  public static final class style {
    private style() {
    }

    public static int LaunchTheme = 0x7f0f00a2;
    public static int NormalTheme = 0x7f0f00a3;
  }
}

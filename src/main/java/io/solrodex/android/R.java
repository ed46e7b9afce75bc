package io.solrodex.android;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2130837508;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_solrodex = 2130968582;

    public static int mode_selected = 2130968583;

    public static int mode_unselected = 2130968584;

    public static int subscription_texture = 2130968598;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_foreground = 2131230721;

    public static int ic_launcher_round = 2131230722;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int android_privacy_policy = 2131296256;

    public static int android_source_code = 2131296257;

    public static int gpl_v3 = 2131296258;

    public static int sing_box_notice = 2131296259;

    public static int third_party_notices = 2131296260;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131361793;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131427328;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131558400;

    public static int diagnostic_file_paths = 2131558401;

    public static int update_file_paths = 2131558402;

    private xml() {
    }
  }
}

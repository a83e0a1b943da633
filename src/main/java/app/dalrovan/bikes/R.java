package app.dalrovan.bikes;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name        = 0x7f0d001d;
    public static int field_name       = 0x7f0d0026;
    public static int field_description = 0x7f0d0025;
    public static int action_open      = 0x7f0d001b;
  }

  public static final class layout {
    private layout() {}
    public static int bikes_field     = 0x7f0b001c;
  }

  public static final class id {
    private id() {}
    public static int board           = 0x7f080040;
  }

  public static final class drawable {
    private drawable() {}
    public static int rider_green     = 0x7f07006c;
    public static int rider_yellow    = 0x7f07006f;
    public static int rider_rainbow   = 0x7f07006e;
    public static int rider_polka     = 0x7f07006d;
    public static int ic_launcher_background = 0x7f07005d;
    public static int ic_launcher_fg  = 0x7f07005e;
  }

  public static final class color {
    private color() {}
    public static int page            = 0x7f050043;
    public static int page_dark       = 0x7f050044;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher     = 0x7f0c0000;
  }

  public static final class style {
    private style() {}
    public static int Theme_Bikes333  = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}
    public static int extension_info  = 0x7f100000;
  }
}

package com.dalnorel.androidtv;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int player_button_pill = 0x7f080139;

    public static int player_top_bar_bg = 0x7f08013a;

    public static int tv_banner = 0x7f08013e;

    private drawable() {
    }
  }

  public static final class id {
    public static int btnAudio = 0x7f0b005f;

    public static int btnGuide = 0x7f0b0060;

    public static int btnRatio = 0x7f0b0061;

    public static int btnSpeed = 0x7f0b0062;

    public static int btnSubs = 0x7f0b0063;

    public static int playerRoot = 0x7f0b0158;

    public static int playerView = 0x7f0b0159;

    public static int titleView = 0x7f0b01a2;

    public static int topButtonsBar = 0x7f0b01a8;

    public static int webView = 0x7f0b01b9;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 0x7f0e001c;

    public static int activity_player = 0x7f0e001d;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f12001c;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_DalnorelTV = 0x7f13014a;

    public static int Theme_DalnorelTV_Fullscreen = 0x7f13014b;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = 0x7f160000;

    private xml() {
    }
  }
}

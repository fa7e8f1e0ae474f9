package com.renraro.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131034118;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_RenraRo = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131492864;
  }
}

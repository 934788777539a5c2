package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static int cardBackgroundColor = 0x7f03009e;

    public static int cardCornerRadius = 0x7f03009f;

    public static int cardElevation = 0x7f0300a0;

    public static int cardMaxElevation = 0x7f0300a2;

    public static int cardPreventCornerOverlap = 0x7f0300a3;

    public static int cardUseCompatPadding = 0x7f0300a4;

    public static int cardViewStyle = 0x7f0300a5;

    public static int contentPadding = 0x7f03012e;

    public static int contentPaddingBottom = 0x7f03012f;

    public static int contentPaddingLeft = 0x7f030131;

    public static int contentPaddingRight = 0x7f030132;

    public static int contentPaddingTop = 0x7f030134;

    private attr() {}
  }

  public static final class color {
    public static int cardview_dark_background = 0x7f050034;

    public static int cardview_light_background = 0x7f050035;

    public static int cardview_shadow_end_color = 0x7f050036;

    public static int cardview_shadow_start_color = 0x7f050037;

    private color() {}
  }

  public static final class dimen {
    public static int cardview_compat_inset_shadow = 0x7f060058;

    public static int cardview_default_elevation = 0x7f060059;

    public static int cardview_default_radius = 0x7f06005a;

    private dimen() {}
  }

  public static final class style {
    public static int Base_CardView = 0x7f11000f;

    public static int CardView = 0x7f110111;

    public static int CardView_Dark = 0x7f110112;

    public static int CardView_Light = 0x7f110113;

    private style() {}
  }

  public static final class styleable {
    public static int[] CardView = {
      0x0101013f, 0x01010140, 0x7f03009e, 0x7f03009f, 0x7f0300a0, 0x7f0300a2, 0x7f0300a3,
          0x7f0300a4, 0x7f03012e, 0x7f03012f, 0x7f030131, 0x7f030132, 0x7f030134
    };

    public static int CardView_android_minHeight = 1;

    public static int CardView_android_minWidth = 0;

    public static int CardView_cardBackgroundColor = 2;

    public static int CardView_cardCornerRadius = 3;

    public static int CardView_cardElevation = 4;

    public static int CardView_cardMaxElevation = 5;

    public static int CardView_cardPreventCornerOverlap = 6;

    public static int CardView_cardUseCompatPadding = 7;

    public static int CardView_contentPadding = 8;

    public static int CardView_contentPaddingBottom = 9;

    public static int CardView_contentPaddingLeft = 10;

    public static int CardView_contentPaddingRight = 11;

    public static int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}

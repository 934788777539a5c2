package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f030138;

    public static int keylines = 0x7f030246;

    public static int layout_anchor = 0x7f030255;

    public static int layout_anchorGravity = 0x7f030256;

    public static int layout_behavior = 0x7f030257;

    public static int layout_dodgeInsetEdges = 0x7f030288;

    public static int layout_insetEdge = 0x7f030292;

    public static int layout_keyline = 0x7f030293;

    public static int statusBarBackground = 0x7f0303cc;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 0x7f080080;

    public static int end = 0x7f080100;

    public static int left = 0x7f08015e;

    public static int none = 0x7f0801ba;

    public static int right = 0x7f0801e9;

    public static int start = 0x7f080247;

    public static int top = 0x7f080291;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f110455;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = {0x7f030246, 0x7f0303cc};

    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f030255, 0x7f030256, 0x7f030257, 0x7f030288, 0x7f030292, 0x7f030293
    };

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {}
  }
}

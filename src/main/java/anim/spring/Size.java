package anim.spring;

/**
 * 弹簧参数：width 为刚度，height 为阻尼
 *
 */
public class Size {
    /**
     * Default spring: stiffness 176, damping 26.
     */
    public static Size DEFAULT = new Size(176, 26);

    public double width;
    public double height;

    /**
     * Values are clamped only when passed to configure, to 1..999 and 1..99.
     */
    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }
}

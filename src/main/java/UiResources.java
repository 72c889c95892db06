/**
 * Image paths of the frame pieces drawn around the skill grid: top-left corner, bottom-left
 * corner, bottom centre, top centre, left edge, centre column, top edge, bottom edge.
 */
public final class UiResources {
    /**
     * The order must follow the piece list above, index by index.
     */
    public static String[] framePaths = { "/sys/new/frame/0.png", "/sys/new/frame/1.png",
        "/sys/new/frame/2.png", "/sys/new/frame/3.png", "/sys/new/frame/4.png",
        "/sys/new/frame/5.png", "/sys/new/frame/6.png", "/sys/new/frame/7.png" };
}

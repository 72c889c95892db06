/**
 * Which scene of a level is being fought, and whether a scene switch is under way.
 */
public final class SceneHolder {
    public static boolean active;
    /**
     * A byte, so scene indexes stay within -128 to 127.
     */
    public static byte sceneIndex;
}

/**
 * Key actions of the menu screens; back is the game action the menu's back key gives.
 */
public final class KeyCodes {
    /**
     * BattleTest presses -7 to leave a refused skill choice.
     */
    public static byte back = -7;
}

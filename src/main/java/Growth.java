/**
 * A role's points waiting to be spent: attribute points on the status page, skill points on the
 * skill page.
 */
public final class Growth {
    /**
     * Held as shorts, so a count can go no higher than 32767.
     */
    public short statPoints;
    public short skillPoints;
}

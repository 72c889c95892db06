/**
 * The sprites of the map in front that collide: roles and objects.
 */
public final class SpriteList {
    public Sprite2[] items;

    /**
     * Grows the array by one slot per call and keeps insertion order. A null array starts a
     * one-slot array, and a sprite added twice is stored twice.
     */
    public void add(Sprite2 sprite) {
        Sprite2[] grown = new Sprite2[items == null ? 1 : items.length + 1];
        if (items != null) {
            System.arraycopy(items, 0, grown, 0, items.length);
        }
        grown[grown.length - 1] = sprite;
        items = grown;
    }

    /**
     * Drops only the first entry identical to the sprite and shifts later ones down. An absent
     * sprite or a null array changes nothing.
     */
    public void remove(Sprite2 sprite) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] == sprite) {
                Sprite2[] shrunk = new Sprite2[items.length - 1];
                System.arraycopy(items, 0, shrunk, 0, i);
                System.arraycopy(items, i + 1, shrunk, i, items.length - i - 1);
                items = shrunk;
                return;
            }
        }
    }
}

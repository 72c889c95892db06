/**
 * Keeps every loaded PackedSprite in a static array and returns the one whose name matches,
 * building, loading and appending a new one only on a miss.
 */
public final class SpLibCache {

    public static PackedSprite spLibs[];
 
    public static PackedSprite getSpLib(String name, String imgPath) {
        PackedSprite spLib = null;
        boolean isLoaded = false;
        // Linear search by name; on a hit imgPath is ignored, and the entry with its first-loaded
        // images is returned.
        for (int i = 0; spLibs != null && i < spLibs.length; i++) {
            if (spLibs[i].name.equals(name)) {
                if (GameMIDlet.self.debug) {
                    System.out.println((new StringBuffer("重用旧的spLib:")).append(name).toString());
                }
                isLoaded = true;
                spLib = spLibs[i];
                break;
            }
        }

        if (!isLoaded) {
            if (GameMIDlet.self.debug) {
                System.out.println((new StringBuffer("生成新的spLib:")).append(name).toString());
            }
            spLib = new PackedSprite();
            spLib.load(name);
            spLib.loadImages(imgPath);
            // Clips are cut only when the cutSpLibImg flag is on.
            if(GameMIDlet.self.cutSpLibImg)
                spLib.createClips();
            if (spLibs == null) {
                spLibs = new PackedSprite[1];
            } else {
                // The array grows by one per new entry, copying all existing entries.
                PackedSprite temp[] = new PackedSprite[spLibs.length + 1];
                System.arraycopy(spLibs, 0, temp, 0, spLibs.length);
                spLibs = temp;
            }
            spLibs[spLibs.length - 1] = spLib;
        }
        return spLib;
    }

  
}

/**
 * A manager for Library objects
 */
public final class LibraryRegistry {
	/**
	 * Dynamic array
	 */
	public static PackedSprite[] libraries;
	
	/**
	 * Return a library associated with a file name
	 * 
	 * @param fileName library file name
	 * @param imgPrefix image prefix passed to a new library
	 * @return new or matching library object
	 */
	public static PackedSprite getLibrary(String fileName, String imgPrefix) {
		PackedSprite library = null;
		boolean found = false;
		
		// Scan through the libraries
		for (int i = 0; libraries != null && i < libraries.length; i++) {
			// Libraries are matched by file name; the prefix of a later call is ignored once one
			// is cached.
			if (libraries[i].name.equals(fileName)) {
				library = libraries[i];
				found = true;
				break;
			}
		}
		
		if (!found) {
			// Not present; create one
			library = new PackedSprite();
			library.load(fileName);
			library.loadImages(imgPrefix);

			if (GameMIDlet.self.cutSpLibImg) {
				library.createClips();
			}
			
			// Grow the array by one
			if (libraries == null) {
				libraries = new PackedSprite[1];
			} else {
				// Grows by one each time, copying the whole array per new library.
				PackedSprite[] tmp = new PackedSprite[libraries.length + 1];
				System.arraycopy(libraries, 0, tmp, 0, libraries.length);
				libraries = tmp;
			}
			
			// Store as the last entry
			libraries[libraries.length - 1] = library;
		}
		
		return library;
	}
}

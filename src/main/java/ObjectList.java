import java.util.Vector;

/**
 * A growable list of integers or entities that can be turned into an array
 */
public final class ObjectList {
	private Vector items = new Vector(); 
	
	/**
	 * Add an integer
	 */
	public final void addValue(int value) {
		// Values are boxed; toByteArray later keeps only the low eight bits.
		items.addElement(new Integer(value));
	}
	
	/**
	 * Add an entity
	 */
	public final void addObject(Entity obj) {
		items.addElement(obj);
	}
	
	/**
	 * Convert integer objects to byte array
	 * @return the bytes, or null if empty
	 */
	public final byte[] toByteArray() {
		if (items.size() > 0) {
			byte[] arr = new byte[items.size()];
			for (int i = 0; i < arr.length; i++) {
				// Throws ClassCastException if an entity was added to this list.
				arr[i] = ((Integer) items.elementAt(i)).byteValue();
			}

			return arr;
		}
		
		return null;
	}

	/**
	 * Convert entity objects to array
	 * @return the entities, or null if empty
	 */
	public final Entity[] toObjectArray() {
		if (items.size() > 0) {
			Entity[] arr = new Entity[items.size()];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = (Entity) items.elementAt(i);
			}

			return arr;
		}
		
		return null;
	}
}

/**
 * Container for level map parameters
 */
public final class LevelInfo {
	
	/**
	 * Level identifier
	 */
	public short id; 
	
	public short rank;
	
	/**
	 * Title
	 */
	public String title;
	
	/**
	 * True if visible
	 */
	public boolean visible;
	
	/**
	 * True if completed
	 */
	public boolean done;
	
	/**
	 * Target role
	 */
	public Role target;
	
	/**
	 * Minimum level
	 */
	public short minLevel;
	
	/**
	 * Maximum level
	 */
	public short maxLevel;
	
	/**
	 * Objective text
	 */
	public String[][] texts;
	
	/**
	 * Level kind
	 */
	public short kind;
	
	/**
	 * True if locked
	 */
	public boolean locked;
}

package yo.lib.effects.eggHunt;

/**
 * One egg of the hunt, hidden in the landscape of the given id.
 */
public class Egg {
	public final String id;
	public final String landscapeId;
	public boolean found = false;

	public Egg(String id, String landscapeId) {
		this.id = id;
		this.landscapeId = landscapeId;
	}
}

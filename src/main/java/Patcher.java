import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class manages a Max Patch.
 */
class Patcher {
	/**
	 * Set while scanning the lines that belong to this patcher, not to its children.
	 */
	public boolean found = false; // true if this patcher matches search (*set by searcher later)
	public Patcher parent = null; // Parent patcher

	public String name; // name of this sub-patch (*set by searcher later)

	private ArrayList children; // list of sub-patchers AKA children

	/**
	 * Create empty root patcher
	 */
	Patcher() {
		parent = null;
		name = null;
		children = new ArrayList();
	}

	/**
	 * Create empty sub-patcher
	 */
	Patcher(Patcher parent) {
		this.parent = parent;
		name = null;
		children = new ArrayList();
	}

	/**
	 * Add child to this node
	 */
	public Patcher addChild() {
		Patcher child = new Patcher(this);
		children.add(child);
		return child;
	}

	/**
	 * Return parent
	 */
	public Patcher parent() {
		return parent;
	}

	/**
	 * FullPath makes the fullpath for this patcher
	 */
	public String FullPath() {
		// Unnamed patchers are permanently named "?" as a side effect.
		if (name == null)
			name = "?";

		// Root name "/a/b.pat", child "sub", unnamed grandchild gives "/a/b.pat:sub:?".
		if (parent == null)
			return name;
		else
			return parent.FullPath() + ":" + name;
	}

	/**
	 * add the full paths of this patcher and its sub-patchers that matched the search
	 */
	public void ListFound(ArrayList list) {
		// Pre-order: a patcher is listed before its sub-patchers.
		if (found)
			list.add(FullPath());

		Iterator i = children.iterator();
		while (i.hasNext()) {
			Patcher child = (Patcher) i.next();
			child.ListFound(list);
		}
	}
}

/*
 * Change flag for the master ACL; it starts true, so the first check queues it.
 */
package nlk.indexer;

public class MasterAcl {
	private boolean _hasChanged=true;

	public boolean hasChanged() {
		return _hasChanged;
	}

	public void setHasChanged(boolean changed) {
		this._hasChanged=changed;
	}
}

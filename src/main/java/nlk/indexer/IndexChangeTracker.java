package nlk.indexer;

import java.util.ArrayList;
import java.util.List;

import nlk.util.GeneralUtils;

/**
 * The changes to the index that are still to be sent to the IndexServer, and those sent.
 */
public class IndexChangeTracker {
	private final List<String> _queue=new ArrayList<String>();
	private final List<String> _sentQueue=new ArrayList<String>();

	public synchronized void add(String change) {
		_queue.add(change);
	}

	public synchronized void showQueue() {
		String tag="ICS::ICT::showQueue:";
		GeneralUtils.log("Queued changes: "+_queue,tag);
	}

	public synchronized void clear() {
		_queue.clear();
	}

	public synchronized void clearSentQueue() {
		_sentQueue.clear();
	}

	/**
	 * @return the queued changes, which move to the sent queue.
	 */
	public synchronized List<String> takeQueue() {
		List<String> changes=new ArrayList<String>(_queue);
		_sentQueue.addAll(changes);
		_queue.clear();
		return changes;
	}
}

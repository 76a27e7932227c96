package nlk.IndexServer;

import edu.uwf.exception.GenericXcp;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import nlk.indexer.CMIndex;
import nlk.resio.PrivServer;
import nlk.util.GeneralUtils;

import org.apache.lucene.index.IndexReader;

/**
 * This class will manage a connection to a local IndexServer.  It will
 * transfer a full index then, as new things are added to the index or
 * removed from the index it will transfer those deltas.  If the 
 * connection dies, it should be detected at that point and this class
 * should retry connecting.
 * 
 *
 */
public class IndexServerFeed {
	private String _name;
	private String _dir;
	private String _sid;
	private boolean _indexChanged=true;
	private ISRHClient _isc;
	private boolean _sendFullIndex=true;
	private boolean _finished=false;
	private boolean _reindexing=false;
	private Date _lastUpdateTime=null;
	private static final int ONE_MINUTE=(1000*60);
	private int numConsistent=0;
	private int numInconsistent=0;
	private int consistentRun=0;
	private int longestConsistentRun=-1;
	private int sendChanges=0;
	private int sendFull=0;
	private int _timeout=10;
	private Timer _isfTimer;
	private boolean clear=false;
	
	/**
	 * Stops further scheduling and cancels the timer, so that its thread ends.
	 */
	public void clear() {
		clear=true;
		if (_isfTimer!=null)
			_isfTimer.cancel();
	}
	/**
	 * Constructor that sets feed class variables.
	 * 
	 * @param name Name of the feed from CMIndex.
	 * @param dir Directory of the index.
	 * @param sid Server ID.
	 * @param isc ISRHClient that talks to the indexserver.
	 * @param timeout Unused; the timeout is read from the server settings.
	 */
	public IndexServerFeed(String name, String dir, String sid, ISRHClient isc, int timeout) {
		String tag="ICS::ISF::<init>:";
		this._name=name;
		this._dir=dir;
		this._sid=sid;
		this._isc=isc;
		if (isc!=null) {
			GeneralUtils.log("Created a new IndexServerFeed: \n"
					+ tag+"\tName: "+_name+"\n"
					+ tag+"\tDir: "+_dir+"\n"
					+ tag+"\tServer ID: "+_sid+"\n"
					+ tag+"\tIndexServer ID: "+_isc._indexServerId.toString(),tag);
		} else {
			GeneralUtils.log("Created a new IndexServerFeed: \n"
					+ tag+"\tName: "+_name+"\n"
					+ tag+"\tDir: "+_dir+"\n"
					+ tag+"\tServer ID: "+_sid+"\n"
					+ tag+"\tIndexServerID: none",tag);
		}
		_indexChanged=true;
		PrivServer ps=PrivServer.getPrivServer();
		String sn = ps.getServerId().toString();
		// Colons are replaced with 'a'. The result is only logged here.
		sn = sn.replace(':', 'a');
		GeneralUtils.log("Index directory is "+CMIndex.getIndexFileName(),tag);
		GeneralUtils.log("Setting server id to "+sn,tag);
		GeneralUtils.log("Starting IndexServerFeed",tag);
		// The feed runs when the setting is absent or equals "true", ignoring case. Any other
		// value creates no timer, so no transfer is ever scheduled.
		String ret=ps.getSetting("sendtoindexserver");
		if (ret == null || (ret != null && ret.toLowerCase().equals("true"))) {
			// The setting is in minutes. "5" gives 300000 ms, while a missing or non-numeric value
			// falls back to 10, giving 600000 ms.
			String to=ps.getSetting("sendtoindexserver.timeout");
			try {
				if (to!=null)
					_timeout=Integer.parseInt(to);
				else
					_timeout=10;
			} catch (NumberFormatException nfe) {
				_timeout=10;
			}
			// minutes to milliseconds
			_timeout=_timeout*ONE_MINUTE;
			setIndexChanged(true);
			_isfTimer = new Timer();
			scheduleNextTimer(); 
		}
	}
	
	public void sendFullIndex() {
		_sendFullIndex=true;
	}
	
	public void stopISF() {
		_finished=true;
	}
	
	public boolean isReindexing() { return _reindexing; }
	public void setReindexing(boolean ri) { this._reindexing=ri; }
	
	public Date getLastUpdateTime() { return _lastUpdateTime; }

	/**
	 * Synchronized on this feed. run() reads _indexChanged without that lock.
	 */
	public synchronized void setIndexChanged(boolean change) {
		String tag="ICS::ISF::setIndexChanged:";
		GeneralUtils.log("Setting _indexChanged to "+change,tag);
		this._indexChanged=change;
	}

	public void setISFName(String name) {
		this._name=name;
	}
	public String getISFName() {
		return this._name;
	}
	
	public void setDir(String dir) {
		this._dir=dir;
	}
	public String getDir() {
		return this._dir;
	}

	public void setISFId(String sid) {
		this._sid=sid;
	}
	public String getISFId() {
		return this._sid;
	}

	public void setISClient(ISRHClient isc) {
		this._isc=isc;
	}
	public ISRHClient getISClient() {
		return this._isc;
	}
	
	/**
	 * SetupTransfer that will check to make sure the connection to
	 * the IndexServer is still up and opens and sends the index.
	 *
	 */
	public class SetupTransfer extends TimerTask {
		
		public SetupTransfer() {
			// Do nothing.
		}
	
		/**
		 * Method to do the actual sending of the index.
		 * 
		 * @param sendFullIndex If set, send the entire index.  If not,
		 *                      just send the changes to the index (via ICT)
		 * @param sendDelta     Should this send a delta update?
		 * @param fullBroadcast Should this be a broadcasted to add,
		 *                      delete, etc.
		 * @return false when the transfer failed.
		 */
		public boolean sendIndex(boolean sendFullIndex, boolean sendDelta, boolean fullBroadcast) {
			String tag="ICS::ISF::sendIndex:";
			try {
				// Send the index to the IndexServer.
    			_isc.init();
    			// A full or plain send clears the master ACL change flag. A delta send first adds
    			// the master ACL to the change tracker and sends the tracker's queue.
    			if (!sendDelta) {
	    			_isc.sendIndex(_name, _dir, sendFullIndex, _sid,fullBroadcast);
	    			CMIndex.masterAcl.setHasChanged(false);
    			} else {
    				CMIndex.checkAndAddMACL();
    				CMIndex.getICT().showQueue();
    				_isc.sendIndex(_name, _dir, true, _sid, CMIndex.getICT(),fullBroadcast);
    			}
    			return true;
			} catch (Exception e) {
				GeneralUtils.log("Had a problem sending index to IndexServer: "+e,tag);
				e.printStackTrace();
				return false;
			}
		}
		
		public void run() {
			String tag="ICS::ISF::run:";
			GeneralUtils.log(" Checking Send", tag);
			try {
				
				//If either the isc==null or its not connected make sure isc!=null
				//to protect from nullpointerexception
				if(_isc==null ||!_isc.connected()) {
					if (_isc != null)
						GeneralUtils.log("IndexServerClient is not connected.", tag);
					else
						GeneralUtils.log("IndexServerClient is null.", tag);
											
					// Fetches a fresh client and reschedules. Besides this branch, only the catch
					// at the end of run() calls scheduleNextTimer().
					_isc = CMIndex.getISForServer();
					scheduleNextTimer();
				}
	
				else if (safeToSend()) {
					if (CMIndex.getSendDeltas()) {
						String is=getServerIndexStatus(); // get status from server.
						GeneralUtils.log("IndexServerStatus is      " + is, tag);
						GeneralUtils.log("Local Status is " + CMIndex.getPrevStats(), tag);
						// A null status, from a failed query, counts as inconsistent. Any
						// inconsistency forces a full index on this run and resets the
						// consistent-run count.
						if (is!=null&&(is.equals("Good")||is.contains(CMIndex.getPrevStats()))) {
								GeneralUtils.log("\t\t\t\t\t\t\t\t\tLast IS update is consistent",tag);
								numConsistent++;
								consistentRun++;
							} else {
								_sendFullIndex=true;
								GeneralUtils.log("\t\t\t\t\t\t\t\t\tLast IS update is NOT CONSISTENT",tag);
								numInconsistent++;
								consistentRun=0;
							}
							if (consistentRun>longestConsistentRun)
								longestConsistentRun=consistentRun;
							GeneralUtils.log(numConsistent + " / " + (numConsistent + numInconsistent) + " consistent. Longest run is " + longestConsistentRun, tag);
					}
					// While this is set, safeToSend() returns false, so overlapping runs skip. In
					// this method it is reset only when a send throws.
					CMIndex.setSending(true);
							if (!_indexChanged && !_sendFullIndex) {
								try {
									GeneralUtils.log("The index has not changed.", tag);
									// Send an empty index to trigger an update in the IndexServer.
									_indexChanged=false;
									sendIndex(false,false,false);
								} catch (Throwable t0) {
									GeneralUtils.log("Caught a throwable", tag);
									t0.printStackTrace();
									CMIndex.setSending(false);
								}
								} 
							
								else {
									try {
											CMIndex.startWrite();
											CMIndex.finalizeIndex(false);
											GeneralUtils.log("The index has changed. Send it.", tag);
											// Cleared before the send, so that a change marked during it is sent next time.
											setIndexChanged(false);
									
											// Send index file to index server.
											if (_sendFullIndex) {
												if(CMIndex.getSendDeltas()) {
													// Queued deltas are dropped because the full index
													// is sent in their place.
													CMIndex.getICT().clear();
													CMIndex.getICT().clearSentQueue();
												}
												GeneralUtils.log("Sending Full Index", tag);
												sendFull++;
												// After a failed transfer, the full index is sent again.
												if (sendIndex(true,false,true))
													_sendFullIndex=false;
											} else {
												GeneralUtils.log("Sending index changes", tag);
												// The changes of a failed transfer are taken from the queue, so the full index is sent next.
												if (!sendIndex(true,CMIndex.getSendDeltas(),true)) // delta send will only send delta changes
													_sendFullIndex=true;
												sendChanges++;
											}
											_lastUpdateTime=new Date();
											GeneralUtils.log(sendChanges+"/"+(sendChanges+sendFull)+" were sending changes.", tag);
									} catch (Throwable t1) {
											GeneralUtils.log("Caught a throwable", tag);
											t1.printStackTrace();
											CMIndex.setSending(false);
											CMIndex.finishWrite();
											
									}
									
								}
							GeneralUtils.log("ISF is finished. Safe to send.", tag);
				} else
					GeneralUtils.log("Not safe to send.", tag);
				
			}
			catch (Throwable t2) {
				GeneralUtils.log("Caught a throwable sending index: "+t2, tag);
				t2.printStackTrace();
				scheduleNextTimer();
			}
		}

	}
	
	public void scheduleNextTimer() {
		if (!clear) { 
			GeneralUtils.log("Scheduling next index transfer ","ICS::IndexServerFeed::scheduleNextTimer:");
			// Each schedule is a one-shot run after _timeout milliseconds, so every further
			// transfer depends on another call here. After clear(), nothing more is scheduled.
			_isfTimer.schedule(new SetupTransfer(), _timeout);
		}
	}
	private String getISStats() {
		String tag="ICS::ISF::getISStats:";
		try {
			return _isc.getStatsFor();
		} catch (GenericXcp gxcp) {
			GeneralUtils.log("Error gettings stats from IndexServer",tag);
			return null;
		}
	}
	
	private String getServerIndexStatus() {
		String tag="ICS::ISF::getServerIndexStatus:";
		try {
			return _isc.getServerIndexStatus();
		} catch (GenericXcp gxcp) {
			GeneralUtils.log("Error gettings server index status from IndexServer",tag);
			return null;
		}
	}


	private boolean sameStats() {
		String tag="ICS::ISF::sameStats:";
		String s1=getISStats();
		String s2=CMIndex.getPrevStats();
		boolean b=s1.equals(s2);
		if (b)
			GeneralUtils.log("They are equal!!!", tag);
		else {
			GeneralUtils.log("ISStats   : \n"+tag+" "+s1,tag);
			GeneralUtils.log("LocalStats: \n"+tag+" "+s2,tag);
		}
		return b;
	}
	
	private boolean safeToSend() {
		String tag="ICS::ISF:safeToSend:";
		boolean b=true;
		try {
			if (CMIndex.isSending()) {
				GeneralUtils.log("Currently sending index; safe to send is false. ",tag);
				b=false;
			} else { 
				boolean locked=IndexReader.isLocked(_dir);
				boolean poolEmpty=CMIndex.poolEmpty();
				// Blocks only when all three hold: not reindexing, the directory is locked and the
				// pool is not empty. During a reindex a held lock does not block sending.
				if (!_reindexing && locked && !poolEmpty) {
					GeneralUtils.log("Reindexing: "+_reindexing+" locked: "+locked+" poolempty: "+poolEmpty, tag);
					GeneralUtils.log("Index directory is locked, so we still may be indexing; safe to send is false.  Iteration: ",tag);
					b=false;
				} else {
					b=true;
				}
			}
		} catch (IOException ioe) {
			GeneralUtils.log("IO error accessing the index directory "+_dir+": "+ioe+"; safe to send false.",tag);
			ioe.printStackTrace();
			b=false;
		}
		GeneralUtils.log("safe to send "+b,tag);
		return b;
	}

} // end of class: IndexServerFeed

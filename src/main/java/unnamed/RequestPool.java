/*
 * Fixed pool of 20 HttpFetcher slots, each tagged with its own index as owner ID, plus a used flag
 * per slot. Callers hold a Selection whose start is the slot index and whose end is the request ID
 * from submitRequest. startRequest claims a slot, stopRequest cancels through it, and resetSlot
 * replaces the fetcher and frees the slot.
 */
package unnamed;

/**
 * http请求管理
 */
class RequestPool {
	/**
	 * Pure singleton
	 */
	private RequestPool(){
		slots = new HttpFetcher[20];
		slotUsed = new boolean[20];
		for(int ls=0;ls<slots.length;ls++) {
			slots[ls] = new HttpFetcher();
			slots[ls].setOwnerId(ls);
			slotUsed[ls] = false;
		}	
	}
	
	public static RequestPool getInstance() {
		if(null == instance) {
			instance = new RequestPool();
		}
		return instance;
	}
	
	/**
	 * 分配一个分组并提交请求
	 * @return 是否提交成功
	 */
	public boolean startRequest(Selection pos,String url,String action,KeyValue[] post,KeyValue[] cookie,StreamHandler handler) {
		// An out-of-range start claims the first free slot. When every slot is in use, start stays
		// out of range and false is returned. A valid start reuses that slot without checking its
		// flag.
		boolean startFlag = false;
		if(pos.start <0 || pos.start >= 20) {
			for(int ls=0;ls<slots.length;ls++) {
				if(!slotUsed[ls]) {
					slotUsed[ls] = true;
					pos.start = ls;
					break;
				}
			}
		}
		if(pos.start >=0 && pos.start < 20) {
			int[] requestID = new int[1];
			startFlag = slots[pos.start].submitRequest(requestID, url, action, post, cookie, null, handler);
			pos.end = requestID[0];
		}	
		return startFlag;
	}
	
	public void stopRequest(Selection pos) {
		if(pos.start >= 0 && pos.start < 20) {
			slots[pos.start].cancelRequest(pos.end);
		}
		return;
	}
	
	public void resetSlot(int slotId) {
		if(slotId >= 0 && slotId < 20) {
			// Cookies are saved from the old fetcher before a fresh one with the same owner ID
			// replaces it.
			slots[slotId].saveCookiesAsync();
			slots[slotId] = null;
			slots[slotId] = new HttpFetcher();
			slots[slotId].setOwnerId(slotId);
			slotUsed[slotId] = false;
		}
		return;
	}
	
	public long getDuration(Selection pos) {
		if(pos.start >= 0 && pos.start < 20) {
			// Returns -1 for a bad slot or when no request ID was recorded. Otherwise it returns
			// the slot fetcher's last activity time.
			if(pos.end < 0) return -1;
			return slots[pos.start].getLastActivityTime(); 
		}
		return -1;
	}
	
	//singleton
	private static RequestPool instance = null;
	//groups definitions
	private boolean[] slotUsed = null;
	private HttpFetcher[] slots = null;
}

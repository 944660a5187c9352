/*
 * Downloads image packs for ImageLoader objects and feeds the records back into them. The
 * constructor derives a pack id per loader into states; run calls requestNextPack every two
 * seconds, which skips packs a loader restores from its store, builds one imagepack.cgi request
 * for the rest and passes it to fetchPack. fetchPack reads the response through readChunk, a state
 * machine alternating between a pack header (phase 1) and that pack's records (phase 2). After a
 * pack's records, its part number in states is updated for the next request, and a pack flagged
 * done gets id -1. Rounds stop when nothing is left to fetch.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ImagePackLoader implements ProgressListener, Runnable {
    LoadProgressHandler listener;
    PageLoader source;
    ObjectList packs; // list of ImageLoader objects
    ObjectList states; // [i][0]=pack id, [i][1]=last fetched part
    /**
     * 0 means idle or stream ended, 1 means the next read is a pack header, 2 means it is a record
     * of the current pack; readChunk returns false in any other phase.
     */
    int phase;
    /**
     * Record count announced by the current header; receivedChunks counts against it, and both go
     * back to 0 once the pack's records are done.
     */
    int expectedChunks;
    int receivedChunks;
    int skipped;
    int failed;
    int retries;
    int errors;
    /**
     * Guards requestNextPack and lets readChunk read; run clears it before each round.
     */
    boolean busy;
    boolean finishing;
    int currentPackId;
    /**
     * Second header value; after the pack's records it becomes states[i][1], so the next request
     * asks for part currentFlags + 1.
     */
    int currentFlags;
    /**
     * Set by a nonzero trailing header byte; the pack is then retired after its records.
     */
    boolean replaceRequested;
    boolean nothingFetched;
    
    private static int MARKER = 1;
    private boolean debugMode = false;
    
    
    HttpFetcher connection = null;
    
    private boolean ready = false;

    /**
     * One-slot holder that openStream fills with its HttpFetcher, so fetchPack can save the
     * fetcher's cookies after reading.
     */
    Object[] connHolder;
    /**
     * Sum of record lengths over all packs read by this instance; never reset here, and divided by
     * 5 for the listener's progress value.
     */
    private int totalBytes = 0;
    private String baseUrl = "";
    private boolean running = false;
    
    // constructors
    
    public ImagePackLoader(LoadProgressHandler handler, ObjectList packList) {
        this.listener = handler;
        this.packs = packList;
        this.totalBytes = 0;
        this.states = new ObjectList();
        // Builds one state per pack, so states and packs share indices; a pack with no root entry,
        // no label, or a label under 7 characters gets id -1 and is never requested.
        int i = 0;
        while (i < this.packs.size()) {
            int[] state = new int[] {-1, 0};
            if (this.packs.get(i) != null
                && ((ImageLoader) this.packs.get(i)).getRootEntry() != null) {
                if (((ImageLoader) this.packs.get(i)).getRootEntry().label != null) {
                    String label = ((ImageLoader) this.packs.get(i)).getRootEntry().label;
                    if (label.length() < 7) {
                        this.states.add(state);
                    } else {
                        label = label.substring(label.lastIndexOf(47) + 1);
                        int separatorIndex = label.indexOf(".");
                        String number = label.substring(0, separatorIndex);
                        state[0] = Integer.parseInt(number);
                        state[1] = 0;
                        this.states.add(state);
                    }
                } else {
                    this.states.add(state);
                }
            } else {
                this.states.add(state);
            }
            i++;
        }
        this.baseUrl = "";
        this.phase = 0;
        this.expectedChunks = 0;
        this.receivedChunks = 0;
        this.skipped = 0;
        this.failed = 0;
        this.retries = 0;
        this.errors = 0;
        this.busy = false;
        this.nothingFetched = true;
        this.finishing = false;
        this.ready = true;
    }

    /**
     * Same setup as the other constructor, but listener stays null, so no progress or completion
     * sound is reported.
     */
    public ImagePackLoader(PageLoader pageLoader, ObjectList packList) {
        this.source = pageLoader;
        this.packs = packList;
        this.totalBytes = 0;
        this.states = new ObjectList();
        int i = 0;
        while (i < this.packs.size()) {
            int[] state = new int[] {-1, 0};
            if (this.packs.get(i) != null
                && ((ImageLoader) this.packs.get(i)).getRootEntry() != null) {
                if (((ImageLoader) this.packs.get(i)).getRootEntry().label != null) {
                    String label = ((ImageLoader) this.packs.get(i)).getRootEntry().label;
                    if (label.length() < 7) {
                        this.states.add(state);
                    } else {
                        label = label.substring(label.lastIndexOf(47) + 1);
                        int separatorIndex = label.indexOf(".");
                        String number = label.substring(0, separatorIndex);
                        state[0] = Integer.parseInt(number);
                        state[1] = 0;
                        this.states.add(state);
                    }
                } else {
                    this.states.add(state);
                }
            } else {
                this.states.add(state);
            }
            i++;
        }
        this.baseUrl = "";
        this.phase = 0;
        this.expectedChunks = 0;
        this.receivedChunks = 0;
        this.skipped = 0;
        this.failed = 0;
        this.retries = 0;
        this.errors = 0;
        this.busy = false;
        this.nothingFetched = true;
        this.finishing = false;
        this.ready = true;
    }

	public boolean isBusy() {
		// busy stays set once every pack is done; running is what ends with the rounds
		return this.running;
	}

	/**
	 * Repeats rounds until requestNextPack clears running; each round first clears busy so the
	 * guard in requestNextPack lets it through.
	 */
	public void run() {
        try {
            this.running = true;
            while (this.running) {
                this.busy = false;
                this.requestNextPack();
                if (this.running) {
                    try {
                        // fetchPack sets running back to true after each download, so the loop
                        // goes on until a round finds nothing to fetch.
                        Thread.sleep(2000L);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestNextPack() {
        if (!busy && this.states != null && this.packs != null) {
        	StringBuffer urlBuffer;
            int i;
            this.phase = 1;
            this.currentPackId = 0;
            this.currentFlags = 0;
            urlBuffer = new StringBuffer();
            i = 0;
            while (i < this.states.size()) {
                if (this.states.size() > 0
                    && this.packs.size() > 0
                    && this.states.get(i) != null
                    && ((int[]) this.states.get(i))[0] >= 0
                    && this.packs.get(i) != null) {
                    ImageLoader loader = (ImageLoader) this.packs.get(i);
                    // A pack is retired (id -1) when its loader has no pages, its first page is
                    // null or has a label under 7 characters, its number is not positive, or its
                    // data loads from the store.
                    if (loader.pages == null || loader.pages.size() <= 0) {
                        ((int[]) this.states.get(i))[0] = -1;
                    } else {
                    	MenuEntry pageEntry = (MenuEntry) loader.pages.get(0);
                        MenuEntry pageEntry2 = pageEntry;
                        if (pageEntry == null) {
                            ((int[]) this.states.get(i))[0] = -1;
                        } else {
                            String label = pageEntry2.label;
                            if (label == null || label.length() < 7) {
                                ((int[]) this.states.get(i))[0] = -1;
                            } else {
                                label = label.substring(label.lastIndexOf(47) + 1);
                                int separatorIndex = label.indexOf(".");
                                String number = label.substring(0, separatorIndex);
                                int packNumber = Integer.parseInt(number);
                                if (packNumber <= 0) {
                                    ((int[]) this.states.get(i))[0] = -1;
                                } else {
                                    // The number from the first page's file name becomes the
                                    // loader's version; the request itself still uses the id from
                                    // states.
                                    loader.version = packNumber;
                                    if (loader.cacheName == null || !loader.loadFromStore()) {
                                        urlBuffer.append("-");
                                        // Part 0 means nothing of this pack has arrived yet: the
                                        // loader's store is reset, the loader is primed to
                                        // rebuild, and only the bare id is sent; otherwise the
                                        // next part is requested, e.g. id 15 with part 3 gives
                                        // "15.pkg.4".
                                        if (((int[]) this.states.get(i))[1] == 0) {
                                            loader.resetStore();
                                            loader.finishLocal();
                                            loader.recreate = true;
                                            loader.ready = true;
                                            urlBuffer.append(((int[]) this.states.get(i))[0]);
                                        } else {
                                            urlBuffer.append(((int[]) this.states.get(i))[0]);
                                            urlBuffer.append(".pkg.");
                                            urlBuffer.append(((int[]) this.states.get(i))[1] + 1);
                                        }
                                        this.nothingFetched = false;
                                    } else {
                                        ((int[]) this.states.get(i))[0] = -1;
                                    }
                                }
                            }
                        }
                    }
                }
                i++;
            }
            // The list now looks like "-12-15.pkg.4"; server and directory come from the first
            // root label longer than 7 characters, and with none the round ends without fetching.
            if (urlBuffer.length() > 0) {
                String addressAndPath = null;
                i = 0;
                while (i < this.packs.size()) {
                    if (this.packs.get(i) != null
                        && ((ImageLoader) this.packs.get(i)).getRootEntry() != null
                        && ((ImageLoader) this.packs.get(i)).getRootEntry().label != null
                        && ((ImageLoader) this.packs.get(i)).getRootEntry().label.length() > 7) {
                        addressAndPath = ((ImageLoader) this.packs.get(i)).getRootEntry().label;
                        break;
                    }
                    i++;
                }
                if (addressAndPath == null) {
                    return;
                }
                StringBuffer requestBuffer = new StringBuffer();
                String addressPath = addressAndPath.substring(7);
                int slashIndex = addressPath.indexOf("/");
                String serverAddress = addressPath.substring(0, slashIndex);
                int slashIndex2 = addressPath.indexOf("/");
                String route = addressPath.substring(slashIndex2, addressPath.lastIndexOf(47) + 1);
                String directory = BrowserUtils.encodeUrl(route, "utf-8");
                requestBuffer.append("http://");
                requestBuffer.append(serverAddress);
                requestBuffer.append("/cgi-bin/imagepack.cgi?d=");
                requestBuffer.append(directory);
                // Toolbar mode 1 sends q=l, mode 2 sends q=s, and any other mode sends q=n.
                if (BrowserSettings.toolbarMode == 1) {
                    requestBuffer.append("&q=l");
                } else if (BrowserSettings.toolbarMode == 2) {
                    requestBuffer.append("&q=s");
                } else {
                    requestBuffer.append("&q=n");
                }
                // drop the leading "-" of the pack list
                urlBuffer.delete(0, 1);
                requestBuffer.append("&p=");
                requestBuffer.append(urlBuffer.toString());
                // busy lets readChunk consume the response; fetchPack blocks until the response is
                // read.
                this.busy = true;
                this.running = true;
                this.fetchPack(requestBuffer.toString());
            } else {
                // Nothing is left: this stops the run loop, reports -1 to the listener and plays
                // the completion sound only if some round fetched something.
                this.running = false;
                if (this.listener != null) {
                    this.listener.updateProgress(-1);
                    if (!this.nothingFetched) {
                    	String alertSound = null;
                        if (BrowserSettings.connectionMode == 2) {
                            alertSound = "/page/complete.mp3";
                        }
                        // connectionMode 2 supplies the sound path and other modes pass null; the
                        // second argument is 1 only in mode 1.
                        BrowserUtils.playSound(alertSound, BrowserSettings.connectionMode == 1 ? 1 : 0);
                    }
                }
                i = 0;
                while (i < this.packs.size()) {
                    if (this.packs.get(i) != null && ((int[]) this.states.get(i))[0] >= 0) {
                    	ImageLoader loader = (ImageLoader) this.packs.get(i);
                        if (loader != null) {
                            loader.restart();
                        }
                    }
                    i++;
                }
                this.finishing = false;
                // busy stays true, so later calls do nothing until run or reset clears it.
                this.busy = true;
            }
            this.skipped = 0;
            this.failed = 0;
            return;
        }
        return;
    }

    /**
     * Passes the stream to readChunk until it returns false; any exception ends reading silently,
     * while the finally block still closes the stream, saves the fetcher's cookies and sets
     * running so run keeps looping.
     */
    public void fetchPack(String url) {
        InputStream responseStream = null;
        this.connHolder = new Object[1];
        try {
            responseStream = this.openStream(url, this.connHolder, null);
            if (responseStream != null) {
            	DataInputStream dataIn = new DataInputStream(responseStream);
                int i = 0;
                while (this.readChunk(dataIn)) {
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                    responseStream = null;
                } catch (IOException ioEx) {
                    responseStream = null;
                }
            }
            // Empty when openStream failed, since openStream then saved the cookies itself.
            if (this.connHolder[0] != null) {
            	HttpFetcher fetcher2 = (HttpFetcher) this.connHolder[0];
                try {
                    fetcher2.saveCookiesAsync();
                    this.connHolder = null;
                    System.gc();
                } catch (Exception e) {
                	e.printStackTrace();
                 }
            }
            this.running = true;
        }
    }

    /**
     * Issues a GET with no headers and the optional body; on success the fetcher goes into
     * session[0] for the caller's cookie save.
     */
    public InputStream openStream(String url, Object[] session, ByteArrayOutputStream postBody) {
    	HttpFetcher loader = new HttpFetcher();
        InputStream input = loader.openStream(url, "GET", null, null, null, postBody);
        if (input == null) {
            loader.saveCookiesAsync();
            return null;
        }
        session[0] = loader;
        return input;
    }

    /**
     * Returns the protocol to idle and restarts each loader whose pack is still active; states,
     * totalBytes and running are left unchanged.
     */
    public void reset() {
        this.expectedChunks = 0;
        this.receivedChunks = 0;
        this.skipped = 0;
        this.failed = 0;
        this.retries = 0;
        this.phase = 0;
        this.busy = false;
        this.finishing = false;
        int idx = 0;
        while(idx < this.states.size()) {
            if (this.states.get(idx) != null && ((int[])this.states.get(idx))[0] >= 0) {
                ImageLoader loader = (ImageLoader) this.packs.get(idx);
                loader.restart();
            }
            ++idx;
        }
    }
    
	/**
	 * Consumes one protocol unit per call and returns whether to keep reading. Integers come from
	 * WmlPageParser.readReversedInt; a header is pack id, second value, record count and one byte,
	 * and a record is index, format code and length, followed by the payload bytes.
	 */
	public boolean readChunk(DataInputStream dataIn)
		throws IOException {
	    int idx;
	    if (!this.busy) {
	        return false;
	    } else if (this.phase == 1) {
	        this.replaceRequested = false;
	        this.currentPackId = WmlPageParser.readReversedInt(dataIn);
	        this.currentFlags = WmlPageParser.readReversedInt(dataIn);
	        // An id and second value of 0 together mark the end of the response; phase 0 then
	        // makes further calls return false.
	        if (this.currentPackId == 0 && this.currentFlags == 0) {
	            this.phase = 0;
	            this.replaceRequested = true;
	            return false;
	        }
	        this.expectedChunks = WmlPageParser.readReversedInt(dataIn);
	        if (dataIn.readByte() != 0) {
	            this.replaceRequested = true;
	        }
	        this.phase = this.phase + 1;
	        return true;
	    } else if (this.phase != 2) {
	        return false;
	    } else {
	    	// With a record count of 0, nothing is read and the pack's records count as done on
	    	// this same call.
	    	if (this.receivedChunks < this.expectedChunks) {
	        	int recordIndex = WmlPageParser.readReversedInt(dataIn);
	        	int formatCode = WmlPageParser.readReversedInt(dataIn);
	        	String mimeType = "";
				mimeType = null;
				// Format codes 1 to 4 select an image type; any other code becomes "dummy", whose
				// bytes are skipped and whose slot gets the empty image.
				if (formatCode == 1) {
					mimeType = "image/png";
				} else if (formatCode == 2) {
				    mimeType = "image/jpg";
				} else if (formatCode == 3) {
				    mimeType = "image/gif";
				} else if (formatCode == 4) {
				    mimeType = "image/xmg";
				} else {
					mimeType = "dummy";
				}
	        	int length = WmlPageParser.readReversedInt(dataIn);
	        	byte[] dataBuffer = null;
	        	// A positive length means payload bytes follow, and only non-dummy records keep
	        	// them as dataBuffer; a zero length delivers the empty image, and a negative
	        	// length sends recordIndex to the loaders' listeners as a status.
	        	if (length > 0 && mimeType.length() > 0) {
		            if (mimeType.equals("dummy")) {
		            	BitmapImage emptyImage = BrowserUi.emptyImage;
		                this.deliverImage(this.currentPackId, emptyImage, recordIndex, false);
		                readBlock(dataIn, length);
		            } else {
		                dataBuffer = readBlock(dataIn, length);
		            }
		            this.totalBytes = this.totalBytes + length;
	        	} else if (length == 0) {
	        		BitmapImage emptyImage = BrowserUi.emptyImage;
	        		this.deliverImage(this.currentPackId, emptyImage, recordIndex, false);
	        	} else {
	        		this.applyStatus(this.currentPackId, recordIndex);
	        	}
	        	// Each active loader on this pack id that is still ready gets the record; an
	        	// appendRecord result of 1 or less stops further records to that loader, while a
	        	// larger result is passed to receiveData.
	        	for (idx = 0; idx < this.states.size(); idx++) {
	                if (this.states.get(idx) == null || ((int[])this.states.get(idx))[0] < 0) {
	                	continue;
	                }
	                if (this.currentPackId != ((int[])this.states.get(idx))[0]) {
	                	continue;
	                }
	                ImageLoader loader = (ImageLoader) this.packs.get(idx);
	                if (loader.ready) {
		                int appendResult = loader.appendRecord(recordIndex, formatCode, dataBuffer);
		                if (appendResult <= 1) {
		                	loader.ready = false;	
		                } else {
		                	loader.ready = true;
		                    loader.receiveData(appendResult, true, recordIndex, formatCode, dataBuffer);
		                }
	                }
	            }
	        	this.receivedChunks++;
	        }
	        if (this.receivedChunks >= this.expectedChunks) {
	            if (this.listener != null) {
	                // For example, 10000 bytes so far reports 2000.
	                this.listener.updateProgress(this.totalBytes / 5);
	            }
	            this.phase = 1;
	            this.expectedChunks = 0;
	            this.receivedChunks = 0;
	            for (idx = 0; idx < this.states.size(); idx++) {
	                if (this.states.get(idx) == null || ((int[])this.states.get(idx))[0] != this.currentPackId) {
	                	continue;
	                }
	                ((int[])this.states.get(idx))[1] = this.currentFlags;
	                // A pack flagged done is retired: id -1 and part 0 keep later rounds from
	                // requesting it, and its loader is marked complete and restarted.
	                if (this.replaceRequested) {
	                    ((int[])this.states.get(idx))[0] = -1;
	                    ((int[])this.states.get(idx))[1] = 0;
	                    this.replaceRequested = false;
	                    ImageLoader imageLoader = (ImageLoader) this.packs.get(idx);
		                if (imageLoader != null) {
		                    imageLoader.markComplete();
		                }
		                if (imageLoader != null) {
		                    imageLoader.restart();
		                }
	                }
	            }
	        }
	        return true;
	    }
	}
	
    /**
     * Reads exactly length bytes in pieces of at most 4096, since a single read may return fewer;
     * an early end of stream throws EOFException, which ends fetchPack's reading.
     */
    private static byte[] readBlock(DataInputStream in, int length) throws IOException {
        int step = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(step);
        byte[] chunk = new byte[step];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Hands the image to each loader whose state id equals packId; retired ids never match.
     */
    private void deliverImage(int packId, BitmapImage image, int recordIndex, boolean dummyImage) {
        for (int idx = 0; idx < this.states.size(); idx++) {
            if (this.states.get(idx) == null || ((int[])this.states.get(idx))[0] < 0) {
            	continue;
            }
            if (packId != ((int[])this.states.get(idx))[0]) {
            	continue;
            }
            ((ImageLoader)this.packs.get(idx)).deliverImage(image, recordIndex, dummyImage);
        }
	}

	/**
	 * Sends statusCode to the listeners of each active loader with this pack id, or of every
	 * active loader when packId is -1.
	 */
	private void applyStatus(int packId, int statusCode) {
	    for (int idx = 0; idx < this.states.size(); idx++) {
	        if (this.states.get(idx) != null && ((int[])this.states.get(idx))[0] >= 0) {
	            if (packId == -1 || packId == ((int[])this.states.get(idx))[0]) {
	                ((ImageLoader) this.packs.get(idx)).refreshListeners(statusCode);
	            }
	        }
	    }
	}

    public void onProgress(ProgressListener reporter, int percent) {
        if (reporter != null && reporter == this && percent == MARKER) {
        }
    }
}

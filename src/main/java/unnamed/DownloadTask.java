/*
 * Downloads one URL into a local file, either as several byte-range slices fetched over parallel
 * pooled connections or as one whole-file slice, and keeps a sidecar ".cfg" file so a stopped
 * download can resume. The constructor opens or creates the data file and its sidecar; start()
 * then either sends a length probe on the first connection or, when the sidecar already supplied a
 * length, requests the unfinished slices. The task passes itself as handler to every request, and
 * the callbacks onRequest (headers), onData (body chunks written at each slice's position),
 * onStatus (request ended) and onRange (request failed) drive it, together with checkTimeouts.
 * Slices and connections are linked only by the slot and request id pair each stores, and a
 * DownloadManager listener reads progress, speed and state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * commandAction2 is used only to receive the answer from the rename confirm popup; the
 * StreamHandler callbacks carry all request events.
 */
public class DownloadTask implements CommandListener2,StreamHandler {

    /**
     * URL as first given; it is written to the sidecar and compared with an existing sidecar,
     * while url below may be replaced by a redirect target in onRequest.
     */
    private String originalUrl;
    private String url;
    /**
     * Sent as a Referer header only when it is longer than seven characters.
     */
    private String referer;

    /**
     * Zero until the probe response is parsed, -1 when the server gives no usable length or uses
     * chunked transfer, otherwise the byte count.
     */
    private long totalLength;
    /**
     * Sum of bytes written over all slices; loadMeta rebuilds it from the saved slice positions.
     */
    private long downloadedBytes;
    /**
     * Bytes per slice when ranges are used; loadMeta may replace it with the saved value.
     */
    private long sliceLength;

    /**
     * True while the probe request is still owed: set when openFile opened a fresh file, cleared
     * once onRequest handles the first response.
     */
    private boolean canResume;
    /**
     * Whether the pending probe carried a Range header, so a 206 reply's Content-Range can supply
     * the length.
     */
    private boolean rangeRequested;
    /**
     * Decides between several ranged slices and one whole-file slice.
     */
    private boolean acceptsRanges;
    /**
     * stopped, finished and failed together give the value of getState.
     */
    private boolean stopped;
    private boolean finished;

    /**
     * Both are opened read-write by openFile; the sidecar holds the URL, length and per-slice
     * positions that saveMeta writes and loadMeta reads.
     */
    private FileConnection dataFile = null;
    private FileConnection metaFile = null;

    /**
     * Path of the data file after name cleanup and any "(n)" suffix.
     */
    private String filePath;

    /**
     * startTime and lastSpeedTime are reset on the first chunk after each start, so averageSpeed
     * leaves out idle time before it.
     */
    private long startTime;
    private long lastSpeedTime;
    /**
     * Bytes received since startTime, the numerator of averageSpeed.
     */
    private long bytesSinceSpeedCheck;
    private long speed;
    private long averageSpeed;
    /**
     * Set by stop so the next chunk restarts the average timing.
     */
    private boolean firstSample;

    /**
     * Ring of the last five chunks: timeMillis holds the chunk size in bytes and elapsed its
     * arrival time; sampleIndex is the latest entry, -1 before any.
     */
    private TimedValue[] speedSamples;
    private int sampleIndex;

    private RequestPool httpClient;
    /**
     * TimingState entries: startTime and endTime bound an inclusive byte range, elapsed is the
     * next file offset to write, dirty marks a finished slice, running an active request, and
     * stats holds that request's slot and request id.
     */
    private Vector slices;
    /**
     * ContentState entries, one per parallel connection: visible marks it free, and content holds
     * the slot and request id of its current request, -1 when none.
     */
    private Vector connections;
    private DownloadManager listener;
    private RefreshTask watchdog;
    /**
     * Counts checkTimeouts calls since the last onRequest, onData or onStatus callback, each of
     * which resets it to zero.
     */
    private int retryCount;
    private Timer timer;
    /**
     * Set true in initialize and not changed in this class, so the User-Agent header is left out
     * of every request.
     */
    private boolean skipUserAgent;
    /**
     * Read in onRequest when a redirect location arrives, choosing between reopening the current
     * path and naming the file from the location.
     */
    private boolean keepFileName;
    private boolean failed;

    /**
     * Static so commandAction2 can recognise the rename popup as the event source.
     */
    private static ConfirmPopup dialog;

    public void setListener(DownloadManager listener) {
        this.listener = listener;
    }

    public long getSpeed() {
        return this.speed;
    }

    public long getTotalLength() {
        return this.totalLength;
    }

    public long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    /**
     * Integer percent of the known length, e.g. 512 of 2048 bytes gives 25; a zero or unknown (-1)
     * length reports 0.
     */
    public int getPercent() {
        return this.totalLength <= 0L ? 0 : (int) (this.downloadedBytes * 100L / this.totalLength);
    }

    public String getUrl() {
        return this.originalUrl;
    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * 0 while running; once stopped, 1 if finished, else 3 if failed, else 2, so the finished flag
     * wins over failed.
     */
    public int getState() {
        return !this.stopped ? 0 : (this.finished ? 1 : (this.failed ? 3 : 2));
    }

    public boolean isRunning() {
        return !this.stopped;
    }

    /**
     * Only sets the finished flag that getState and isFinished report; no request is sent.
     */
    public void sendRequest(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * result[0] receives the openFile outcome: 0 when the file could not be opened, 1 when an
     * existing sidecar for the same URL was loaded, 2 when a new file pair is used.
     */
    public DownloadTask(int[] result, String url, String referer, String path, boolean keepFileName, int connectionCount, int sliceLength) {
        result[0] = this.initialize(url, referer, path, keepFileName, connectionCount, sliceLength);
    }

    /**
     * Resets every counter and flag, creates connectionCount free connection records and opens the
     * file pair without preallocating it.
     */
    private int initialize(String url, String referer, String path, boolean keepFileName, int connectionCount, int sliceLength) {
        this.failed = false;
        this.httpClient = RequestPool.getInstance();
        this.skipUserAgent = true;
        this.keepFileName = keepFileName;
        this.listener = null;
        this.url = url;
        this.originalUrl = url;
        this.referer = referer;
        this.sliceLength = (long) sliceLength;
        this.totalLength = 0L;
        this.acceptsRanges = false;
        this.startTime = this.lastSpeedTime = System.currentTimeMillis();
        this.downloadedBytes = 0L;
        this.bytesSinceSpeedCheck = 0L;
        this.watchdog = null;
        this.retryCount = 0;
        this.timer = new Timer();
        // -1 marks an empty sample ring; onData moves to entry 0 on the first chunk.
        this.sampleIndex = -1;
        this.speedSamples = new TimedValue[5];

        int i;
        for (i = 0; i < 5; ++i) {
            this.speedSamples[i] = new TimedValue();
            // Zero timestamps let updateSpeed tell entries not yet filled from real samples.
            this.speedSamples[i].elapsed = this.speedSamples[i].timeMillis = 0L;
        }

        this.firstSample = true;
        this.averageSpeed = 0L;
        this.speed = 0L;
        this.filePath = null;
        this.stopped = true;
        this.finished = false;
        this.slices = new Vector();
        this.connections = new Vector();

        // Each connection starts free with -1 ids, which openRequest and requestMissingSlices
        // treat as no live request to cancel.
        for (i = 0; i < connectionCount; ++i) {
            ContentState connection;
            (connection = new ContentState()).content.start = connection.content.end = -1;
            connection.visible = true;
            this.connections.addElement(connection);
        }

        this.rangeRequested = false;
        // No preallocation here: the length is not known yet, so only an existing sidecar can
        // supply slices at this point.
        i = this.openFile(path, 0L, false, new boolean[1]);
        // A loaded sidecar (1) already has its slices, so no probe is owed; a fresh file (2) needs
        // the probe before any data request; a failure (0) leaves no probe owed.
        if (1 == i) {
            this.canResume = false;
        } else if (2 == i) {
            this.canResume = true;
        } else {
            this.canResume = false;
        }

        return i;
    }

    /**
     * Closes the data file, writes the sidecar and closes it, then cancels every request, frees
     * its pool slot and empties both lists; errors while closing are ignored and the file fields
     * end null either way.
     */
    public void release() {
        try {
            if (null != this.dataFile && this.dataFile.isOpen()) {
                this.dataFile.close();
                this.dataFile = null;
            }

            // Written after the data file closes but before the sidecar closes, since saveMeta
            // needs an open sidecar.
            this.saveMeta();
            if (null != this.metaFile && this.metaFile.isOpen()) {
                this.metaFile.close();
                this.metaFile = null;
            }
        } catch (Exception e) {
        } finally {
            this.dataFile = null;
            this.metaFile = null;
        }

        for (int i = 0; i < this.connections.size(); ++i) {
            ContentState connection;
            if (null != (connection = (ContentState) this.connections.elementAt(i))) {
                this.httpClient.stopRequest(connection.content);
                this.httpClient.resetSlot(connection.content.start);
            }
        }

        this.connections.removeAllElements();
        this.slices.removeAllElements();
    }

    public void start() {
        this.failed = false;
        this.stopped = false;
        this.retryCount = 0;
        // The watchdog first runs after 20000 ms and then every 20000 ms until stop or
        // checkTimeouts cancels it.
        this.watchdog = new RefreshTask(this);
        this.timer.schedule(this.watchdog, 20000L, 20000L);
        // No length yet: send the probe if one is owed. Any set length, including -1 from an
        // earlier probe, goes straight to requesting unfinished slices.
        if (this.totalLength == 0L) {
            if (this.canResume) {
                this.openRequest(true);
            }

        } else {
            this.requestMissingSlices();
        }
    }

    /**
     * Marks the task stopped, cancels the watchdog and every request, and returns all connections
     * and slices to idle so the next start reissues slices from their saved positions; the sidecar
     * is written last and the result is always true.
     */
    public boolean stop() {
        this.failed = false;
        this.stopped = true;
        this.firstSample = true;
        if (null != this.watchdog) {
            this.watchdog.cancel();
            this.watchdog = null;
        }

        int i;
        ContentState connection;
        for (i = 0; i < this.connections.size(); ++i) {
            if (null != (connection = (ContentState) this.connections.elementAt(i))) {
                this.httpClient.stopRequest(connection.content);
                this.httpClient.resetSlot(connection.content.start);
            }

            connection.visible = true;
        }

        for (i = 0; i < this.slices.size(); ++i) {
            ((TimingState) this.slices.elementAt(i)).running = false;
        }

        this.saveMeta();
        return true;
    }

    /**
     * Sends the length probe on the first connection: a GET asking for bytes 0-1 when probeRange
     * is true, otherwise a HEAD without Range. The reply arrives in onRequest; the result only
     * says whether the pool accepted the request, and a null or empty url returns false without
     * sending.
     */
    private boolean openRequest(boolean probeRange) {
        if (null != this.url && !"".equals(this.url)) {
            // Length, range support and speed are cleared so the reply's headers alone decide
            // them.
            this.acceptsRanges = false;
            this.totalLength = 0L;
            this.bytesSinceSpeedCheck = 0L;
            this.averageSpeed = 0L;
            this.speed = 0L;
            KeyValue userAgentHeader = new KeyValue("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
            ContentState connection;
            // A request still live on the first connection is cancelled and its slot released,
            // because the probe reuses that connection.
            if ((connection = (ContentState) this.connections.elementAt(0)) != null && connection.content.start != -1) {
                this.httpClient.stopRequest(connection.content);
                this.httpClient.resetSlot(connection.content.start);
                connection.content.start = connection.content.end = -1;
            }

            boolean started;
            if (probeRange) {
                // Remembered so onRequest reads the length from a 206 reply's Content-Range, and
                // so onProgress and onRange can fall back to HEAD.
                this.rangeRequested = true;
                KeyValue rangeHeader = new KeyValue("Range", "bytes=0-1");
                // The four branches differ only in whether Referer and User-Agent join the
                // headers.
                if (null != this.referer && this.referer.length() > 7) {
                    KeyValue refererHeader = new KeyValue("Referer", this.referer);
                    if (this.skipUserAgent) {
                        started = this.httpClient.startRequest(
                                ((ContentState) this.connections.firstElement()).content,
                                this.url, "Get",
                                new KeyValue[]{rangeHeader, refererHeader}, null, this);
                    } else {
                        started = this.httpClient.startRequest(
                                ((ContentState) this.connections.firstElement()).content,
                                this.url, "Get",
                                new KeyValue[]{rangeHeader, refererHeader, userAgentHeader}, null, this);
                    }
                } else if (this.skipUserAgent) {
                    started = this.httpClient.startRequest(
                            ((ContentState) this.connections.firstElement()).content,
                            this.url, "Get", new KeyValue[]{rangeHeader}, null, this);
                } else {
                    started = this.httpClient.startRequest(
                            ((ContentState) this.connections.firstElement()).content,
                            this.url, "Get",
                            new KeyValue[]{rangeHeader, userAgentHeader}, null, this);
                }
            } else {
                this.rangeRequested = false;
                if (null != this.referer && this.referer.length() > 7) {
                    KeyValue refererHeader = new KeyValue("Referer", this.referer);
                    if (this.skipUserAgent) {
                        started = this.httpClient.startRequest(
                                ((ContentState) this.connections.firstElement()).content,
                                this.url, "Head", new KeyValue[]{refererHeader}, null, this);
                    } else {
                        started = this.httpClient.startRequest(
                                ((ContentState) this.connections.firstElement()).content,
                                this.url, "Head",
                                new KeyValue[]{refererHeader, userAgentHeader}, null, this);
                    }
                } else if (this.skipUserAgent) {
                    started = this.httpClient.startRequest(
                            ((ContentState) this.connections.firstElement()).content,
                            this.url, "Head", null, null, this);
                } else {
                    started = this.httpClient.startRequest(
                            ((ContentState) this.connections.firstElement()).content,
                            this.url, "Head",
                            new KeyValue[]{userAgentHeader}, null, this);
                }
            }

            if (!started) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Opens the data file at path and its sidecar at path plus ".cfg", returning 0 on failure, 1
     * when an existing pair for the same URL was restored by loadMeta, or 2 when a new or numbered
     * pair is in use. With allocate true, new files are created and the data file is zero-filled
     * to fileLength. Each successful return also calls the listener's onTaskFinished.
     */
    private int openFile(String path, long fileLength, boolean allocate, boolean[] renamed) {
        // A null path, or one whose last '/' is at index 0 or at the end, fails with 0 and marks
        // the task failed.
        if (null == path) {
            this.failed = true;
            return 0;
        } else {
            String extension = "";
            int separator = path.lastIndexOf('/');
            String fileName;
            String baseName;
            String metaPath;
            int dotIndex;
            if (separator <= 0 || separator >= path.length() - 1) {
                this.failed = true;
                return 0;
            } else {
                // Characters in the set \ / : * ? " < > | within the last path segment become '_',
                // e.g. "a:b?.mp3" becomes "a_b_.mp3"; the directory part is kept unchanged.
                fileName = path.substring(separator + 1, path.length())
                        .replace('\\', '_').replace('/', '_').replace(':', '_')
                        .replace('*', '_').replace('?', '_')
                        .replace('\"', '_').replace('<', '_')
                        .replace('>', '_').replace('|', '_');
                renamed[0] = false;
                String dataPath = new StringBuffer().append(
                        path.substring(0, separator + 1)).append(fileName).toString();
                this.filePath = dataPath;
                // Splits at the last dot when it is neither first nor last, e.g. "/d/song.mp3"
                // gives base "/d/song" and extension "mp3"; otherwise the whole path is the base
                // and the extension stays empty.
                separator = dataPath.lastIndexOf('.');
                if (separator > 0 && separator < dataPath.length() - 1) {
                    baseName = dataPath.substring(0, separator);
                    extension = dataPath.substring(separator + 1, dataPath.length());
                } else {
                    baseName = dataPath;
                }

                metaPath = new StringBuffer().append(dataPath).append(".cfg").toString();

                int result;
                try {
                    // Files left open by an earlier call are closed first, since onRequest calls
                    // this again with a new name.
                    if (null != this.dataFile) {
                        if (this.dataFile.isOpen()) {
                            this.dataFile.close();
                        }

                        this.dataFile = null;
                    }

                    if (null != this.metaFile) {
                        if (this.metaFile.isOpen()) {
                            this.metaFile.close();
                        }

                        this.metaFile = null;
                    }

                    // An open failure here is swallowed; the null field then throws at the
                    // exists() check below, and the outer catch turns that into 0.
                    try {
                        this.metaFile = (FileConnection) Connector.open(metaPath, 3);
                        this.dataFile = (FileConnection) Connector.open(dataPath, 3);
                    } catch (Exception e) {
                    }

                    // check for existing data - if all exists and url matches existing file, reuse
                    boolean isSameUrl = false;
                    // An existing pair is reused only when the sidecar's saved URL equals
                    // originalUrl, ignoring case.
                    if (this.metaFile.exists()) {
                        String existingUrl = this.loadMetaUrl();
                        if (null != existingUrl && existingUrl.length() > 0 && existingUrl.equalsIgnoreCase(this.originalUrl)) {
                            isSameUrl = true;
                        }
                    }
                    // A lone data file, a lone sidecar, or a pair for another URL is left
                    // untouched and a free numbered name is sought instead.
                    if ((this.dataFile.exists() && !this.metaFile.exists()) ||
                            (!this.dataFile.exists() && this.metaFile.exists()) ||
                            (this.dataFile.exists() && this.metaFile.exists() && !isSameUrl)) {
                        // Tries "(1)" to "(99)" before the extension, e.g. "song(1).mp3", stopping
                        // at the first number where neither file nor sidecar exists; result
                        // doubles as that counter.
                        for (result = 1; result < 100; ++result) {
                            if (!"".equals(extension)) {
                                dataPath = new StringBuffer()
                                        .append(baseName).append("(")
                                        .append(Integer.toString(result, 10))
                                        .append(").").append(extension).toString();
                            } else {
                                dataPath = new StringBuffer()
                                        .append(baseName).append("(")
                                        .append(Integer.toString(result, 10))
                                        .append(")").toString();
                            }

                            metaPath = new StringBuffer().append(dataPath).append(".cfg").toString();
                            this.dataFile.close();
                            this.dataFile = null;
                            this.metaFile.close();
                            this.metaFile = null;
                            this.dataFile = (FileConnection) Connector.open(dataPath, 3);
                            this.metaFile = (FileConnection) Connector.open(metaPath, 3);
                            if (!this.dataFile.exists() && !this.metaFile.exists()) {
                                break;
                            }
                        }

                        // All 99 names taken: both files are closed and the call fails.
                        if (this.dataFile.exists() || this.metaFile.exists()) {
                            this.dataFile.close();
                            this.metaFile.close();
                            this.failed = true;
                            return 0;
                        }

                        // filePath gets the same "(n)" suffix so getFilePath reports the renamed
                        // file.
                        dotIndex = this.filePath.lastIndexOf('.');
                        if (dotIndex > 0 && dotIndex < dataPath.length() - 1) {
                            this.filePath = new StringBuffer()
                                    .append(this.filePath.substring(0, dotIndex)).append("(")
                                    .append(Integer.toString(result, 10))
                                    .append(").")
                                    .append(this.filePath.substring(dotIndex + 1, this.filePath.length()))
                                    .toString();
                        } else {
                            this.filePath = new StringBuffer().append(this.filePath)
                                    .append("(").append(Integer.toString(result, 10))
                                    .append(")").toString();
                        }

                        // Zero-fills in 1024-byte writes, e.g. fileLength 2500 writes 1024, 1024
                        // and 452 bytes; a length of 0 or -1 writes nothing and leaves the file
                        // empty.
                        if (allocate) {
                            this.dataFile.create();
                            this.metaFile.create();
                            OutputStream stream = this.dataFile.openOutputStream();
                            byte[] zeros = new byte[1024];

                            while (fileLength > 0L) {
                                stream.write(zeros, 0, fileLength > 1024L ? 1024 : (int) fileLength);
                                fileLength -= 1024L;
                            }

                            zeros = null;
                            stream.flush();
                            stream.close();
                            stream = null;
                            System.gc();
                        }

                        // A numbered pair is treated as a new download.
                        result = 2;
                    } else if (!this.dataFile.exists() && !this.metaFile.exists()) {
                        if (allocate) {
                            this.dataFile.create();
                            this.metaFile.create();
                            OutputStream stream = dataFile.openOutputStream();
                            byte[] zeros = new byte[1024];

                            while (fileLength > 0L) {
                                stream.write(zeros, 0, fileLength > 1024L ? 1024 : (int) fileLength);
                                fileLength -= 1024L;
                            }

                            zeros = null;
                            stream.flush();
                            stream.close();
                            stream = null;
                            System.gc();
                        }

                        result = 2;
                    } else if (this.loadMeta()) {
                        result = 1;
                    } else {
                        result = 2;
                    }
                } catch (Exception e) {
                    try {
                        if (null != this.dataFile && this.dataFile.isOpen()) {
                            this.dataFile.close();
                        }

                        this.dataFile = null;
                    } catch (Exception closeError) {
                    }

                    try {
                        if (null != this.metaFile && this.metaFile.isOpen()) {
                            this.metaFile.close();
                        }

                        this.metaFile = null;
                    } catch (Exception closeError) {
                    }

                    this.failed = true;
                    return 0;
                }

                if (null != this.listener) {
                    this.listener.onTaskFinished(this);
                }

                if (0 == result) {
                    this.failed = true;
                }

                return result;
            }
        }
    }

    /**
     * Rebuilds the slice list from totalLength. With ranges and a positive length, slices are
     * sliceLength bytes plus a shorter tail: 250000 bytes at 100000 per slice gives 0-99999,
     * 100000-199999 and 200000-249999. Otherwise one slice covers the whole file, and its end is
     * -2 when the length is -1; onStatus then sets the end when that request ends. Every slice
     * starts idle and unfinished, with no request attached and its write position at its start.
     */
    private boolean buildSlices() {
        this.slices.removeAllElements();
        int i;
        TimingState slice;
        int count;
        if (this.acceptsRanges && this.totalLength > 0L) {
            count = (int) (this.totalLength / this.sliceLength);

            for (i = 0; i < count; ++i) {
                slice = new TimingState();
                if (null == slice) {
                    return false;
                }

                slice.elapsed = slice.startTime = (long) i * this.sliceLength;
                slice.endTime = (long) (i + 1) * this.sliceLength - 1L;
                slice.running = false;
                slice.dirty = false;
                slice.stats.start = slice.stats.end = -1;
                this.slices.addElement(slice);
            }

            if (this.totalLength % this.sliceLength > 0L) {
                ++count;
                slice = new TimingState();
                if (null == slice) {
                    return false;
                }

                slice.elapsed = slice.startTime = (long) i * this.sliceLength;
                slice.endTime = (long) i * this.sliceLength + this.totalLength % this.sliceLength - 1L;
                slice.running = false;
                slice.dirty = false;
                slice.stats.start = slice.stats.end = -1;
                this.slices.addElement(slice);
            }
        } else {
            // Clearing acceptsRanges keeps this single slice consistent with requestMissingSlices,
            // which then sends no Range header.
            this.acceptsRanges = false;
            slice = new TimingState();
            if (null == slice) {
                return false;
            }

            slice.startTime = 0L;
            slice.elapsed = 0L;
            slice.endTime = this.totalLength - 1L;
            slice.running = false;
            slice.dirty = false;
            slice.stats.start = slice.stats.end = -1;
            this.slices.addElement(slice);
        }

        return true;
    }

    /**
     * Writes the sidecar as text lines "URL:", "Range:" (1 or 0), "TotalLength:", "SliceLen:", a
     * "Slice:" header, then one "start/end/position" line per slice and a closing empty line, e.g.
     * "0/99999/40000" for a slice 40000 bytes in. Returns false with no open sidecar, no slices,
     * or any write error.
     */
    private boolean saveMeta() {
        if (null == this.metaFile || !this.metaFile.isOpen())
            return false;
        if (this.slices.size() == 0) {
            return false;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("URL:");
        buffer.append(null == this.originalUrl ? "" : originalUrl);
        buffer.append("\n");
        buffer.append("Range:");
        buffer.append(this.acceptsRanges ? 1 : 0);
        buffer.append("\n");
        buffer.append("TotalLength:");
        buffer.append(this.totalLength);
        buffer.append("\n");
        buffer.append("SliceLen:");
        buffer.append(this.sliceLength);
        buffer.append("\n");
        buffer.append("Slice:");
        buffer.append("\n");

        for (int i = 0; i < this.slices.size(); ++i) {
            TimingState slice = (TimingState) this.slices.elementAt(i);
            buffer.append(slice.startTime);
            buffer.append("/");
            buffer.append(slice.endTime);
            buffer.append("/");
            buffer.append(slice.elapsed);
            buffer.append("\n");
        }

        // The empty line ends the slice list for loadMeta, which stops reading there.
        buffer.append("\n");

        try {
            // The stream starts at offset 0 of the existing sidecar.
            OutputStream stream = this.metaFile.openOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            String text = buffer.toString();
            dataStream.write(text.getBytes(), 0, text.getBytes().length);
            dataStream.flush();
            dataStream.close();
            dataStream = null;
            stream.close();
            stream = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the whole sidecar, refusing one over 1 MiB or empty, and returns the text between
     * "URL:" and the next newline, or null when it is missing or on any error. openFile uses it
     * only to decide whether an existing pair belongs to this URL.
     */
    private String loadMetaUrl() {

        if (null != this.metaFile && this.metaFile.isOpen()) {
            try {
                long size = this.metaFile.fileSize();
                if (size > 1048576L) {
                    return null;
                }

                if (size <= 0L) {
                    return null;
                }

                StringBuffer buffer = new StringBuffer();
                InputStream stream = this.metaFile.openInputStream();
                DataInputStream dataStream = new DataInputStream(stream);
                byte[] chunk = new byte[1024];
                int total = 0;
                int read = 0;

                while ((read = dataStream.read(chunk)) > 0) {
                    total += read;
                    buffer.append(new String(chunk));
                }

                chunk = null;
                dataStream.close();
                dataStream = null;
                stream.close();
                stream = null;
                if (total != 0) {
                    String text = buffer.toString();
                    buffer = null;
                    if (text.indexOf("URL:") < 0) {
                        return null;
                    }
                    int start = -1;
                    int end = -1;
                    if ((start = text.indexOf("URL:")) >= 0 && (end = text.indexOf("\n", start)) > 0) {
                        return text.substring(start + "URL:".length(), end);
                    }
                }

                return null;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Parses the full sidecar written by saveMeta, requiring all five keys, and restores range
     * support, total length, slice length and the slices with their positions. Returns false for a
     * missing, oversized (over 1 MiB), empty or incomplete sidecar; number parse errors land in
     * the catch and also give false.
     */
    private boolean loadMeta() {
        if (null != this.metaFile && this.metaFile.isOpen()) {
            try {
                long size = this.metaFile.fileSize();
                if (size > 1048576L) {
                    return false;
                } else if (size <= 0L) {
                    return false;
                } else {
                    StringBuffer buffer = new StringBuffer();
                    InputStream stream = this.metaFile.openInputStream();
                    DataInputStream dataStream = new DataInputStream(stream);
                    byte[] chunk = new byte[1024];
                    int total = 0;
                    int read = 0;

                    while ((read = dataStream.read(chunk)) > 0) {
                        total += read;
                        buffer.append(new String(chunk));
                    }

                    chunk = null;
                    dataStream.close();
                    dataStream = null;
                    stream.close();
                    stream = null;
                    if (total == 0) {
                        return false;
                    } else {
                        String text = buffer.toString();
                        buffer = null;
                        if (text.indexOf("URL:") < 0 || text.indexOf("Range:") < 0 || text.indexOf("TotalLength:") < 0 || text.indexOf("SliceLen:") < 0 || text.indexOf("Slice:") < 0) {
                            return false;
                        }

                        int start = -1;
                        int end = -1;
                        // Cleared first so a key whose line lacks a value leaves defaults rather
                        // than earlier state.
                        this.acceptsRanges = false;
                        this.totalLength = 0L;
                        this.slices.removeAllElements();
                        if ((start = text.indexOf("Range:")) >= 0 && (end = text.indexOf("\n", start)) > 0) {
                            this.acceptsRanges = text.substring(start + "Range:".length(), end).equalsIgnoreCase("1");
                        }

                        if ((start = text.indexOf("TotalLength:")) >= 0 && (end = text.indexOf("\n", start)) > 0) {
                            this.totalLength = Integer.parseInt(text.substring(start + "TotalLength:".length(), end));
                        }

                        if ((start = text.indexOf("SliceLen:")) >= 0 && (end = text.indexOf("\n", start)) > 0) {
                            this.sliceLength = Integer.parseInt(text.substring(start + "SliceLen:".length(), end));
                        }

                        end = text.indexOf("\n", text.indexOf("Slice:"));
                        // Slice lines are read only when "Slice:" is followed directly by a
                        // newline; "SliceLen:" never matches this key because its colon comes
                        // later.
                        if ((start = text.indexOf("Slice:")) >= 0 && (end = text.indexOf("\n", start)) == start + "Slice:".length()) {
                            start += "Slice:".length() + 1;

                            // one "start/end/position" line per slice, up to the empty line
                            while ((end = text.indexOf("\n", start)) > start) {
                                // The three numbers are cut at the first two slashes after start
                                // and at the newline after the second slash.
                                String startText = text.substring(start, text.indexOf("/", start));
                                int secondSlash = text.indexOf("/", text.indexOf("/", start) + "/".length());
                                String endText = text.substring(text.indexOf("/", start) + "/".length(), secondSlash);
                                String positionText = text.substring(secondSlash + "/".length(), text.indexOf("\n", secondSlash + "/".length()));
                                TimingState slice = new TimingState();
                                slice.startTime = Integer.parseInt(startText);
                                slice.endTime = Integer.parseInt(endText);
                                slice.elapsed = Integer.parseInt(positionText);
                                // Progress is rebuilt from how far each slice got, e.g.
                                // "100000/199999/140000" adds 40000 bytes.
                                this.downloadedBytes += slice.elapsed - slice.startTime;
                                // A slice whose position passed its end is finished and is not
                                // requested again.
                                slice.dirty = slice.elapsed == slice.endTime + 1L;
                                slice.running = false;
                                slice.stats.start = slice.stats.end = -1;
                                this.slices.addElement(slice);
                                // Moves start just past this line's newline.
                                start += end - start + "\n".length();
                            }
                        }

                        // A sidecar that already covers the whole length runs the completion path
                        // in onStatus with -1 ids.
                        if (this.downloadedBytes > 0L && this.totalLength > 0L && this.downloadedBytes >= this.totalLength) {
                            this.onStatus(-1, -1);
                        }

                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Assigns each unfinished, idle slice to a free connection and starts a GET for its remaining
     * range; slices beyond the number of free connections wait for a later call from onStatus or
     * onRange. Does nothing while stopped or without a url.
     */
    private void requestMissingSlices() {
        if (!this.stopped && null != this.url) {
            Vector idle;
            int i;
            ContentState connection;
            TimingState slice;
            KeyValue userAgentHeader;
            // Without ranges, or with an unknown length, a request always starts at byte 0, so
            // progress and every slice position return to their starts before resending.
            if (!this.acceptsRanges || -1L == this.totalLength) {
                this.downloadedBytes = 0L;
                this.bytesSinceSpeedCheck = 0L;

                for (i = 0; i < this.slices.size(); ++i) {
                    if ((slice = (TimingState) this.slices.elementAt(i)) != null) {
                        slice.elapsed = slice.startTime;
                    }
                }
            }

            idle = new Vector();

            for (i = 0; i < this.connections.size(); ++i) {
                if ((connection = (ContentState) this.connections.elementAt(i)).visible) {
                    idle.addElement(connection);
                }
            }

            // No free connection: nothing can start.
            if (idle.size() <= 0) {
                return;
            }

            userAgentHeader = new KeyValue("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");

            for (i = 0; i < this.slices.size(); ++i) {
                slice = (TimingState) this.slices.elementAt(i);
                if (idle.size() > 0 && !slice.dirty && !slice.running) {
                    // Range for what is still missing, e.g. slice 100000-199999 written up to
                    // 140000 asks for "bytes=140000-199999".
                    StringBuffer range = new StringBuffer();
                    range.append("bytes=");
                    range.append(slice.elapsed);
                    range.append("-");
                    range.append(slice.endTime);

                    // A connection still holding an old slot has that slot released before reuse.
                    if ((connection = (ContentState) idle.firstElement()) != null && -1 != connection.content.start) {
                        this.httpClient.resetSlot(connection.content.start);
                        connection.content.start = connection.content.end = -1;
                    }

                    KeyValue rangeHeader = new KeyValue("Range", range.toString());
                    boolean started;
                    if (this.skipUserAgent) {
                        // Headers go out only for ranged downloads of known length; otherwise the
                        // request carries no Range.
                        started = this.httpClient.startRequest(
                                connection.content, this.url, "GET",
                                this.acceptsRanges && this.totalLength > 0L ? new KeyValue[]{rangeHeader} : null,
                                null, this);
                    } else {
                        started = this.httpClient.startRequest(
                                connection.content, this.url, "GET",
                                this.acceptsRanges && this.totalLength > 0L ? new KeyValue[]{rangeHeader, userAgentHeader} : null,
                                null, this);
                    }

                    // The slot and request id the pool assigned are copied into the slice so
                    // callbacks carrying that pair find it.
                    if (started) {
                        slice.running = true;
                        slice.stats.start = connection.content.start;
                        slice.stats.end = connection.content.end;
                        connection.visible = false;
                    }

                    // The connection leaves this pass even when the start failed; the slice then
                    // stays pending for a later call.
                    idle.removeElementAt(0);
                }
            }

        }
    }

    /**
     * Computes averageSpeed as bytes per second since the first chunk after start, and speed from
     * the five-sample ring: sizes summed, times 1000, divided by the time since the oldest sample.
     * E.g. five 4096-byte chunks whose oldest arrived 2000 ms ago give 20480 * 1000 / 2000 = 10240
     * bytes per second; an oldest sample over 5000 ms old gives 0.
     */
    private void updateSpeed() {
        if (this.firstSample) {
            this.firstSample = false;
            this.lastSpeedTime = (this.startTime = System.currentTimeMillis());
            this.bytesSinceSpeedCheck = 0L;
        }

        long now;
        // The first chunk after a start always returns here, since lastSpeedTime was just set to
        // now; later chunks in the same millisecond keep the previous values.
        if ((now = System.currentTimeMillis()) - this.lastSpeedTime == 0L) {
            return;
        }

        this.averageSpeed = this.bytesSinceSpeedCheck * 1000L / (now - this.startTime <= 0L ? 1L : now - this.startTime);
        this.lastSpeedTime = now;
        long interval;
        if (this.sampleIndex <= 4 && this.sampleIndex >= 0) {
            long bytes = 0L;

            for (int i = 0; i < 5; ++i) {
                bytes += this.speedSamples[i].timeMillis;
            }

            interval = 0L;
            // The entry after sampleIndex holds the oldest sample; while the ring is still filling
            // its timestamp is 0, so entry 0's time is used instead.
            if (
                    0L == this.speedSamples[(this.sampleIndex + 1) % 5].elapsed) {
                interval = now - this.speedSamples[0].elapsed;
            } else {
                interval = now - this.speedSamples[(this.sampleIndex + 1) % 5].elapsed;
            }

            if (interval > 5000L) {
                this.speed = 0L;
            } else if (interval > 0L) {
                this.speed = bytes * 1000L / interval;
            }
        } else {
            this.speed = 0L;
        }
    }

    /**
     * Handles response headers. While the probe is owed it reads length, range support and a
     * suggested file name, may reopen the file under a redirect name, then builds, saves and
     * requests the slices and returns false. Later, a success status other than 206 while several
     * slices exist restarts the task as one slice, also returning false; any other reply returns
     * true.
     */
    public synchronized boolean onRequest(int status, Hashtable headers, int slot, int requestId, String gotoLocation) {
        this.retryCount = 0;
        if (this.canResume) {
            // response to the probe request: range support, length and file name come from the headers
            this.canResume = false;
            this.acceptsRanges = false;
            // Stays -1 unless a length header is found.
            this.totalLength = -1L;
            boolean gzip = false;
            String fileName =null;

            String value;
            for (Enumeration keys = headers.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                value = (String) headers.get(key);
                if (key.equalsIgnoreCase("Content-Disposition")) {
                    // Takes the quoted filename, keeps only the part after its last '/' or '\\',
                    // and rejects empty, "." and ".." names.
                    int index = value.indexOf("filename=\"");
                    if (index >= 0) {
                        value = value.substring(index + 10);
                        index = value.indexOf('\"');
                        if (index > 0) {
                            value = value.substring(0, index);
                            int cut = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
                            if (cut >= 0) {
                                value = value.substring(cut + 1);
                            }
                            if (value.length() > 0 && !".".equals(value) && !"..".equals(value)) {
                                fileName =value;
                            }
                        }
                    }
                }

                // Checked for every header, so ranges end up off whichever order Accept-Ranges and
                // Content-Encoding are enumerated in.
                if (key.equalsIgnoreCase("Content-Encoding") && value.equalsIgnoreCase("gzip")) {
                    gzip = true;
                    this.acceptsRanges = false;
                }

                if (key.equalsIgnoreCase("Accept-Ranges") && value.equalsIgnoreCase("bytes") && gzip == false) {
                    this.acceptsRanges = true;
                } else if (key.equalsIgnoreCase("Transfer-Encoding") && value.equalsIgnoreCase("chunked")) {
                    this.totalLength = -1L;
                } else if (this.rangeRequested && status == 206) {
                    if (key.equalsIgnoreCase("Content-Range")) {
                        // 47 is the '/' character.
                        int slash = value.indexOf(47);
                        if (slash >= 0 && slash < value.length() - 1) {
                            this.totalLength = Integer.parseInt(value.substring(slash + 1));
                        }
                    }
                } else if (key.equalsIgnoreCase("Content-Length")) {
                    this.totalLength = Integer.parseInt(value);
                }
            }

            // The redirect target replaces url for all later requests and leads to choosing the
            // file name.
            if (gotoLocation != null) {
                this.url = gotoLocation;
                // Here the current path is reopened and preallocated to the new length; an open
                // failure reports error code 1 to the listener.
                if (!this.keepFileName && null != this.filePath) {
                    if (null != this.listener) {
                        boolean[] renamed = new boolean[1];
                        if (this.openFile(this.filePath, this.totalLength, true, renamed) == 0) {
                            this.listener.onTaskError(this, 1);
                            return false;
                        }

                        if (renamed[0]) {
                            InfoPopup.showTimed(new StringBuffer()
                                    .append("61\u041f\u043e\u0442\u043e\u043c\u0443 \u0447\u0442\u043e \u044d\u0442\u043e \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0438\u043b\u043e \u0441\u0438\u0441\u0442\u0435\u043c\u044b, \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u0444\u0430\u0439\u043b \u0421\u0443\u0444\u0444\u0438\u043a\u0441 \u0444\u0430\u043c\u0438\u043b\u0438\u0439 \u0431\u044b\u043b\u0438 \u043f\u0435\u0440\u0435\u0441\u043c\u043e\u0442\u0440\u0435\u043d\u044b. Jar (D) _GO, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0441\u043a\u0430\u0447\u0430\u0439\u0442\u0435 \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0441\u0442\u0432\u043e \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043e\u0431\u0440\u0430\u0442\u043d\u043e \u0438\u0441\u0447\u0435\u0440\u043f\u0430\u043d\u044b. \u041e\u0440\u0438\u0433\u0438\u043d\u0430\u043b\u044b \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u043e\u0432:")
                                    .append(this.filePath).toString(), 5000);
                        }
                    }
                } else {
                    String urlDec = HttpFetcher.decodeUrl(gotoLocation);
                    String name = "";
                    int lastSlash;

                    int length = urlDec.length();
                    if (urlDec.indexOf("http://") == 0) {
                        urlDec = urlDec.substring("http://".length());
                        length = urlDec.length();
                        lastSlash = urlDec.lastIndexOf('/');
                    } else {
                        lastSlash = urlDec.lastIndexOf('/');
                    }

                    int backslash;
                    if ((backslash = urlDec.indexOf('\\')) >= 0 && (-1 == lastSlash || backslash > lastSlash)) {
                        lastSlash = backslash;
                    }

                    // No slash, or a trailing slash, names the file "index.htm".
                    if (-1 != lastSlash && length - 1 != lastSlash) {
                        name = urlDec.substring(lastSlash + 1);
                        int index = name.indexOf('?');
                        if (index > 0) {
                            name = name.substring(0, index);
                        }

                        index = name.indexOf('&');
                        if (index > 0 && index < name.length() - 1) {
                            name = name.substring(index + 1);
                        }

                        index = name.indexOf('=');
                        if (index > 0 && index < name.length() - 1) {
                            name = name.substring(index + 1);
                        }
                    } else {
                        name = "index.htm";
                    }

                    if (name == null || name.length() == 0) {
                        name = "index.html";
                    }

                    if (null != this.listener) {
                        int result = 0;
                        boolean[] renamed = new boolean[1];
                        // A Content-Disposition name takes precedence over the one from the
                        // location; either is joined to the listener's directory and preallocated
                        // to totalLength.
                        if (null != fileName) {
                            result = this.openFile(new StringBuffer().append(this.listener.getDirectory()).append(fileName).toString(),
                                            this.totalLength, true, renamed);
                        } else {
                            result = this.openFile(new StringBuffer().append(this.listener.getDirectory()).append(name).toString(),
                                            this.totalLength, true, renamed);
                        }

                        if (result == 0) {
                            this.listener.onTaskError(this, 1);
                            return false;
                        }

                        // The popup's checkbox answer is handled in commandAction2.
                        if (renamed[0] && BrowserSettings.clearOnExit) {
                            dialog = ConfirmPopup.create("60\u0421\u0438\u0441\u0442\u0435\u043c\u0430, \u0413\u041e \u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c \u0444\u0430\u0439\u043b \u0434\u043b\u044f \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043a\u0430\u0442\u0430\u043b\u043e\u0433, \u0438\u043c\u044f \u0444\u0430\u0439\u043b\u0430 \u0432 \u043a\u043e\u043d\u0446\u0435 \"_GO\" \u0441\u0432\u043e\u043f \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e.",
                                    1, "62Ok", 2, "59\u041e\u0442\u043c\u0435\u043d\u0430",
                                    1, this, "58 \u0432\u0440. \u043e\u0442\u043a\u043b.", false, 72, -1);
                        }
                    }
                }
            }

            // Slices are built from the parsed headers, saved, then requested on the free
            // connections.
            this.buildSlices();
            this.saveMeta();
            this.requestMissingSlices();
            return false;
        } else if (this.slices.size() > 1 && status < 300 && status != 206) {
            // stop saves the old layout; the rebuilt single slice is saved again before start
            // requests it.
            this.stop();
            this.acceptsRanges = false;
            this.buildSlices();
            this.saveMeta();
            this.start();
            return false;
        } else {
            return true;
        }
    }

    public synchronized void onTimestamp(int slot, int requestId, long timestamp) {
    }

    /**
     * Writes a body chunk at the matching slice's write position and advances that slice, the
     * total and the speed samples, then tells the listener. Chunks with a slot outside 0..19, no
     * length, or an id pair matching no slice are dropped.
     */
    public synchronized void onData(byte[] data, int length, int slot, int requestId) {
        try {
            this.retryCount = 0;
            if (slot < 0 || slot >= 20 || length <= 0) {
                return;
            }

            TimingState slice = null;

            int i;
            for (i = 0; i < this.slices.size(); ++i) {
                slice = (TimingState) this.slices.elementAt(i);
                // Slices are found by the slot and request id copied in requestMissingSlices.
                if (slice.stats.start == slot && slice.stats.end == requestId) {
                    break;
                }

                slice = null;
            }

            if (slice == null) {
                return;
            }

            if (null != this.dataFile && this.dataFile.isOpen()) {
                long fileSize;
                // With unknown length the file was not preallocated, so it is first extended to
                // this chunk's end by appending bytes of data, e.g. size 1000, position 1000 and
                // length 500 append 500 bytes that the real write below then overwrites.
                if ((fileSize = this.dataFile.fileSize()) < (long) length + slice.elapsed && -1L == this.totalLength) {
                    // unknown length: grow the file up to the write position
                    long missing = (long) length + slice.elapsed - fileSize;
                    while (missing > 0L) {
                        OutputStream padStream = this.dataFile.openOutputStream(this.dataFile.fileSize());
                        long chunk = data.length > missing ? missing : (long) data.length;
                        padStream.write(data, 0, (int) chunk);
                        missing -= chunk;
                        padStream.flush();
                        padStream.close();
                    }
                }

                // Each chunk opens a stream at its slice's offset, so parallel slices write into
                // their own regions of one file.
                OutputStream stream = this.dataFile.openOutputStream(slice.elapsed);
                stream.write(data, 0, length);
                stream.flush();
                stream.close();
                stream = null;
            }

            // Advanced after the write, so a failed write leaves the slice position unchanged.
            slice.elapsed += (long) length;
            this.downloadedBytes += (long) length;
            this.bytesSinceSpeedCheck += (long) length;
            // The ring index wraps from 4 to 0, overwriting the oldest sample.
            ++this.sampleIndex;
            if (this.sampleIndex > 4 || this.sampleIndex < 0) {
                this.sampleIndex = 0;
            }

            this.speedSamples[this.sampleIndex].timeMillis = (long) length;
            this.speedSamples[this.sampleIndex].elapsed = System.currentTimeMillis();
            this.updateSpeed();
            if (null != this.listener) {
                this.listener.onTaskUpdated(this);
            }

        } catch (IOException e) {
            // The chunk is not in the file: the download stops with a file error, and a restart
            // asks for the slice again from its position.
            this.stop();
            this.failed = true;
            if (this.listener != null) {
                this.listener.onTaskError(this, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a request ends: marks its slice finished, frees its connection, then either
     * completes the download or saves progress and starts more slices. loadMeta also calls it with
     * -1 ids when the saved slices already cover the length.
     */
    public synchronized void onStatus(int slot, int requestId) {
        this.retryCount = 0;

        int i;
        ContentState connection;
        for (i = 0; i < this.slices.size(); ++i) {
            TimingState slice;
            if ((slice = (TimingState) this.slices.elementAt(i)).stats.start == slot
                    && slice.stats.end == requestId) {
                slice.dirty = true;
                slice.running = false;
                slice.stats.start = slice.stats.end = -1;
                // A single slice of unknown length (end -2) gets its end from where writing
                // stopped.
                if (slice.endTime < 0L) {
                    slice.endTime = slice.elapsed;
                }
                break;
            }
        }

        for (i = 0; i < this.connections.size(); ++i) {
            if ((connection = (ContentState) this.connections.elementAt(i)).content.start == slot && connection.content.end == requestId) {
                connection.visible = true;
                break;
            }
        }

        // check if completed
        if (this.downloadedBytes == this.totalLength && this.totalLength > 0L || this.totalLength == -1L || this.slices.size() == 1) {
            // Completion holds when every byte of a known length arrived, when the length is
            // unknown, or when there is only one slice; the written byte count then becomes the
            // length.
            this.totalLength = this.downloadedBytes;

            try {
                if (null != this.dataFile && this.dataFile.isOpen()) {
                    this.dataFile.close();
                }

                this.dataFile = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != this.metaFile && this.metaFile.isOpen()) {
                    // The sidecar is deleted on completion, so a later openFile on the same path
                    // finds a lone data file and picks a numbered name.
                    this.metaFile.delete();
                    this.metaFile.close();
                }

                this.metaFile = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.stop();
            if (null != this.listener) {
                this.listener.onTaskComplete(this);
            }
        } else {
            // A request that ended with no bytes received at all is treated as a failed request
            // through onRange with code 0.
            if (this.downloadedBytes == 0L) {
                this.onRange(0, slot, requestId);
                return;
            }

            // Otherwise progress is saved and a freed connection takes the next pending slice.
            this.saveMeta();
            this.requestMissingSlices();
            if (null != this.listener) {
                this.listener.onTaskFinished(this);
            }
        }

    }

    /**
     * While the ranged probe is still unanswered, falls back to a HEAD probe without Range.
     */
    public synchronized void onProgress(int slot, int requestId) {
        if (this.canResume && this.rangeRequested) {
            this.rangeRequested = false;
            this.openRequest(false);
        }
    }

    /**
     * Handles a failed request. A failed ranged probe (code above 0) is retried as a HEAD probe.
     * For ranged downloads of known length the slice and its connection are freed and the slice
     * requested again from its current position; otherwise the download stops and reports error
     * code 0.
     */
    public synchronized void onRange(int code, int slot, int requestId) {
        if (this.canResume && this.rangeRequested && code > 0) {
            this.failed = true;
            this.rangeRequested = false;
            this.openRequest(false);
        } else {
            int i;
            if (this.acceptsRanges && this.totalLength != -1L) {
                for (i = 0; i < this.slices.size(); ++i) {
                    TimingState slice;
                    if ((slice = (TimingState) this.slices.elementAt(i)).stats.start == slot && slice.stats.end == requestId) {
                        slice.running = false;
                        slice.stats.start = slice.stats.end = -1;
                    }
                }

                for (i = 0; i < this.connections.size(); ++i) {
                    ContentState connection = (ContentState) this.connections.elementAt(i);
                    if (connection.content.start == slot && connection.content.end == requestId) {
                        connection.visible = true;
                        // The pool slot is released and the ids cleared so requestMissingSlices
                        // sees a free connection.
                        this.httpClient.resetSlot(slot);
                        connection.content.start = connection.content.end = -1;
                    }
                }

                // With no length yet, a still-owed probe is resent as HEAD; otherwise the sidecar
                // is read again before requesting.
                if (this.totalLength == 0L) {
                    if (this.canResume) {
                        this.openRequest(false);
                    } else {
                        this.loadMeta();
                        this.requestMissingSlices();
                    }
                } else {
                    this.requestMissingSlices();
                }
            } else {
                this.stop();
                this.failed = true;
                if (this.listener != null) {
                    this.listener.onTaskError(this, 0);
                }
            }
        }
    }

    /**
     * Each call counts one check without callbacks; after more than five in a row the download
     * stops with error code 2. Otherwise any request whose getDuration value, taken as a start
     * time, is over 20000 ms old is handled as failed through onRange with code 2.
     */
    public synchronized void checkTimeouts() {
        ++this.retryCount;
        if (this.retryCount > 5) {
            this.stop();
            this.failed = true;
            if (null != this.watchdog) {
                this.watchdog.cancel();
                this.watchdog = null;
            }

            if (null != this.listener) {
                this.listener.onTaskError(this, 2);
            }
        } else {
            for (int i = 0; i < this.connections.size(); ++i) {
                ContentState connection;
                if ((connection = (ContentState) this.connections.elementAt(i)) != null) {
                    long requestTime;
                    if ((requestTime = this.httpClient.getDuration(connection.content)) > 0L && System.currentTimeMillis() - requestTime > 20000L) {
                        this.onRange(2, connection.content.start, connection.content.end);
                    }
                }
            }

        }
    }

    /**
     * Turns BrowserSettings.clearOnExit off when the rename confirm popup sends command 258 with
     * its checkbox ticked; other sources and commands are ignored.
     */
    public void commandAction2(Widget source, int command, Object data, int index) {
        if (source == dialog && command == 258 && dialog.isChecked()) {
            BrowserSettings.clearOnExit = false;
        }
    }

}

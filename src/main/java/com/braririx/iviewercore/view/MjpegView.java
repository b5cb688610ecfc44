/*
 * Displays a Motion JPEG (MJPEG) stream from an HTTP multipart response as a custom-drawn Android
 * view. A background FrameReader thread opens the request with OkHttp, splits the body at the
 * multipart boundary using BoundarySearcher, and decodes one JPEG per part into a bitmap. It hands
 * that bitmap over through synchronized methods and postInvalidate, and onDraw paints it on the UI
 * thread. The reader reports problems through messages to FrameHandler, which restarts the reader
 * or records an error. Status changes reach the controlling MoviePlayerView through a weak
 * reference.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.URLHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MjpegView extends View {
    /**
     * state follows the reader's progress and can be written from the reader thread, while
     * targetState holds what play or pause asked for; onDraw copies targetState into state when a
     * frame is drawn, so PLAYING or PAUSED is only reported once a picture is shown.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_PLAYING = 4;

    /**
     * Message codes the reader thread posts to frameHandler; FrameHandler acts on STREAM_FAILED
     * and CONNECTION_FAILED.
     */
    private static final int MSG_STREAM_FAILED = 2;
    private static final int MSG_CONNECTION_FAILED = 3;
    private static final int MSG_PLAYBACK_EVENT = 4;

    private Uri uri;
    private Map<String, String> headers;
    private Map<String, String> requestParams;
    private WeakReference<MoviePlayerView> controllerRef;
    private FrameReader readerThread;
    private volatile int state;
    private int targetState;
    private Paint paint;
    private Handler frameHandler;
    private BitmapFactory.Options decodeOptions;
    private Rect srcRect;
    private Rect dstRect;
    /**
     * latestFrame is the newest decoded bitmap, written by the reader, and drawFrame is the one
     * onDraw is painting; recycleOldFrame compares the two so the frame being shown is not
     * recycled while it is still the latest.
     */
    private volatile Bitmap latestFrame;
    private volatile Bitmap drawFrame;

    public MjpegView(Context context, MoviePlayerView controllingView) {
        super(context);
        targetState = STATE_IDLE;
        state = STATE_IDLE;
        setControllingView(controllingView);
    }

    /**
     * Runs on the UI thread at the start of onDraw; it pins the current latest frame as the one
     * being drawn, under the same lock that setImage uses.
     */
    private synchronized Bitmap acquireFrame() {
        drawFrame = latestFrame;
        return drawFrame;
    }

    /**
     * Called only after the first frame since the last setSource, since onDraw sets firstFrame
     * only when srcRect was null.
     */
    private void notifyFrameDrawn() {
        MoviePlayerView ctrl;
        if (controllerRef == null) {
            return;
        }

        ctrl = controllerRef.get();
        if (ctrl != null) {
            ctrl.onMovieInfoReceived(this);
        }
    }

    private void notifyStopped() {
        MoviePlayerView ctrl;
        if (controllerRef == null) {
            return;
        }

        ctrl = controllerRef.get();
        if (ctrl != null) {
            ctrl.onLoadStateChanged(this);
        }
    }

    private void notifyStateChanged() {
        MoviePlayerView ctrl;
        if (controllerRef == null) {
            return;
        }

        ctrl = controllerRef.get();
        if (ctrl != null) {
            ctrl.onPlaybackStateChanged(this);
        }
    }

    /**
     * Reached when the reader posts STREAM_FAILED, which it does whenever the body ends or fails
     * without a cancel, so the stream reconnects with a new reader.
     */
    private void restart() {
        startReader();
    }

    /**
     * The playback-state callback fires only if playback had actually reached PAUSED or PLAYING;
     * the load-state callback fires on every connection failure.
     */
    private void handleFailure() {
        if (state == STATE_PAUSED || state == STATE_PLAYING) {
            state = STATE_ERROR;
            notifyStateChanged();
        }
        state = STATE_ERROR;
        notifyStopped();
    }

    /**
     * Cancels any running reader without clearing targetState, so a pending pause request survives
     * a restart; with no source it does nothing.
     */
    private void startReader() {
        if (uri == null) {
            return;
        }
        resetState(false);
        readerThread = new FrameReader(decodeOptions);
        state = STATE_CONNECTING;
        // An IDLE target means no play or pause came first, as on setSource or restart, so the
        // stream defaults to playing.
        if (targetState == STATE_IDLE) {
            targetState = STATE_PLAYING;
        }
        readerThread.start();
    }

    /**
     * Called from onDraw's finally block, after acquireFrame has set drawFrame to a non-null
     * frame.
     */
    private synchronized void recycleOldFrame() {
        Bitmap oldFrame = drawFrame;
        drawFrame = null;
        if (oldFrame != latestFrame) {
            oldFrame.recycle();
        }
    }

    /**
     * Runs on the reader thread; postInvalidate lets the UI thread run onDraw, which picks up the
     * frame through acquireFrame.
     */
    private synchronized void setImage(Bitmap bitmap) {
        Bitmap lastBitmap = latestFrame;
        latestFrame = bitmap;
        if (lastBitmap != null && bitmap != latestFrame && lastBitmap != drawFrame) {
            latestFrame.recycle();
        }
        postInvalidate();
    }

    /**
     * Used by the reader thread. Without a handler, for example before the view is attached, it
     * writes state directly; otherwise, when the value differs, it posts MSG_PLAYBACK_EVENT with
     * the new state in arg1 and leaves the field unchanged.
     */
    private void setState(int newState) {
        Handler handler = frameHandler;
        if (handler == null) {
            state = newState;
        } else if (newState != state) {
            Message msg = handler.obtainMessage(MSG_PLAYBACK_EVENT, newState, 0);
            handler.sendMessage(msg);
        }
    }

    /**
     * The handler is created here, on the UI thread, so reader messages are handled on that
     * thread; until then the reader's messages are dropped.
     */
    @Override
    protected void onAttachedToWindow() {
        if (frameHandler == null) {
            frameHandler = new FrameHandler();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int bitmapWidth;
        int bitmapHeight;
        Bitmap frame = acquireFrame();
        boolean firstFrame = false;
        boolean stateChanged = false;
        if (frame != null) {
            try {
                if (paint == null) {
                    paint = new Paint();
                }
                // srcRect is cleared by setSource, so it is rebuilt from the first frame of each
                // source; later frames are assumed to have the same size.
                if (srcRect == null) {
                    srcRect = new Rect(0, 0, frame.getWidth(), frame.getHeight());
                    firstFrame = true;
                }
                // The first drawn frame after connecting moves state from CONNECTING to the
                // requested state, and the listener is told after drawing.
                if (state != targetState) {
                    stateChanged = true;
                    state = targetState;
                }
                if (dstRect == null) {
                    bitmapWidth = frame.getWidth();
                    bitmapHeight = frame.getHeight();
                    // Worked example: a 640x480 frame has a diagonal of 800, and a 1000x1000 view
                    // has a diagonal of about 1414.2, giving a scale of about 1.768. The
                    // destination is 1131x848 at left -65 and top 76, so the frame is wider than
                    // the view and both sides are clipped.
                    if (!(bitmapWidth == 0 || bitmapHeight == 0)) {
                        // scale the frame so that its diagonal matches the view's diagonal, centered
                        double bitmapDiagonal = Math.sqrt((double) ((bitmapWidth * bitmapWidth) + (bitmapHeight * bitmapHeight)));
                        int viewWidth = getWidth();
                        int viewHeight = getHeight();
                        double viewDiagonal = Math.sqrt((double) ((viewWidth * viewWidth) + (viewHeight * viewHeight)));
                        double scale = viewDiagonal / bitmapDiagonal;
                        int dstWidth = (int) Math.floor(bitmapWidth * scale);
                        int dstHeight = (int) Math.floor(bitmapHeight * scale);
                        int left = (viewWidth - dstWidth) / 2;
                        int top = (viewHeight - dstHeight) / 2;
                        dstRect = new Rect(left, top, dstWidth + left, dstHeight + top);
                    }
                }
                // a frame without size leaves the destination unset and nothing is drawn
                if (dstRect != null) {
                    canvas.drawBitmap(frame, srcRect, dstRect, paint);
                }
            } finally {
                // The finally block runs even if drawBitmap throws, so the drawn frame is still
                // released and listeners are still notified.
                recycleOldFrame();
                if (firstFrame) {
                    notifyFrameDrawn();
                }
                if (stateChanged) {
                    notifyStateChanged();
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Forces onDraw to recompute the scaled destination for the new view size.
        dstRect = null;
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Passing null also stops the reader and clears the requested state, because callbacks would
     * have no one to go to.
     */
    public void setControllingView(MoviePlayerView controllingView) {
        if (controllingView == null) {
            resetState(true);
            controllerRef = null;
            return;
        }
        controllerRef = new WeakReference<>(controllingView);
    }

    public boolean hasSource() {
        return uri != null;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    /**
     * While a reader is connecting or running, only the target changes; onDraw applies it on the
     * next frame.
     */
    public void play() {
        targetState = STATE_PLAYING;
        if (state == STATE_IDLE || state == STATE_ERROR) {
            startReader();
        }
    }

    public void pause() {
        targetState = STATE_PAUSED;
        if (state == STATE_IDLE || state == STATE_ERROR) {
            startReader();
        }
    }

    public void stop() {
        resetState(true);
    }

    /**
     * After this the reader's messages are dropped and decodeFrames skips decoding, because both
     * check frameHandler before use.
     */
    public void releaseHandler() {
        if (frameHandler != null) {
            frameHandler.removeCallbacksAndMessages(null);
            frameHandler = null;
        }
    }

    /**
     * The maps and decode options are kept by reference and read later by the reader thread; the
     * request starts at once.
     */
    public void setSource(Uri uri, Map<String, String> headers, Map<String, String> requestParams, BitmapFactory.Options decodeOptions) {
        this.uri = uri;
        this.headers = headers;
        this.decodeOptions = decodeOptions;
        this.requestParams = requestParams;
        // Clearing srcRect makes the next frame count as a first frame, which triggers
        // notifyFrameDrawn again.
        latestFrame = null;
        srcRect = null;
        startReader();
        requestLayout();
        invalidate();
    }

    /**
     * Cancelling sets the reader's flag and cancels its HTTP call, which unblocks a pending
     * execute or read; clearTarget false keeps a pending play or pause request.
     */
    private void resetState(boolean clearTarget) {
        if (readerThread != null) {
            readerThread.cancel();
            readerThread = null;
        }
        state = STATE_IDLE;
        if (clearTarget) {
            targetState = STATE_IDLE;
        }
    }

    /**
     * Runs on the thread that attached the view; restart and handleFailure touch the view's fields
     * only from there.
     */
    private final class FrameHandler extends Handler {
        private FrameHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            int i = msg.what;
            if (i == MSG_STREAM_FAILED) {
                MjpegView.this.restart();
            } else if (i == MSG_CONNECTION_FAILED) {
                MjpegView.this.handleFailure();
            }
        }
    }

    /**
     * A new instance is created for each connection attempt; cancelled is volatile because cancel
     * is called from the UI thread while run checks it on this thread.
     */
    private class FrameReader extends Thread {
        private String boundary;
        private BoundarySearcher boundarySearcher;
        private final BitmapFactory.Options decodeOptions;
        private byte[] buffer;
        private int bufferLength;
        private volatile boolean cancelled;
        private okhttp3.Call activeCall;

        FrameReader(BitmapFactory.Options options) {
            setName("MJPEG decoder");
            decodeOptions = options;
        }

        @Override
        public void run() {
            Pair requestPair;
            try {
                setState(STATE_CONNECTING);
                // Any exception in this block, including request setup failing, is caught below
                // and reported as MSG_CONNECTION_FAILED.
                MoviePlayerView controller = controllerRef.get();
                if (controller == null) {
                    Handler handler = frameHandler;
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_CONNECTION_FAILED);
                        return;
                    }
                    return;
                }
                requestPair = URLHelpers.createRequest(controller.getModel().getPage().httpClient, uri.toString(), requestParams);
                okhttp3.OkHttpClient.Builder clientBuilder = ((okhttp3.OkHttpClient) requestPair.first).newBuilder();
                // The shared client is copied with newBuilder so the 30-second connect and read
                // timeouts apply only to this stream.
                clientBuilder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
                clientBuilder.readTimeout(30000L, TimeUnit.MILLISECONDS);
                okhttp3.OkHttpClient httpClient = clientBuilder.build();

                okhttp3.Request.Builder builder = (okhttp3.Request.Builder) requestPair.second;
                // FORCE_NETWORK makes OkHttp skip its cache, because a live stream must be fetched
                // fresh each time.
                builder.cacheControl(okhttp3.CacheControl.FORCE_NETWORK);

                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        builder.header(entry.getKey(), entry.getValue());
                    }
                }

                activeCall = httpClient.newCall(builder.build());
                okhttp3.Response response = activeCall.execute();
                // A cancel during execute returns quietly, so a stopped view gets no failure
                // message.
                if (cancelled) {
                    return;
                }

                if (!response.isSuccessful()) {
                    Handler handler = frameHandler;
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_CONNECTION_FAILED);
                    }
                } else {
                    String contentType = response.header("Content-Type");
                    if (contentType == null) {
                        Handler handler = frameHandler;
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_CONNECTION_FAILED);
                        }
                    } else if (parseBoundary(contentType)) {
                        try {
                            okio.BufferedSource bodySource = response.body().source();
                            readStream(bodySource);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Cancelling after the body is finished closes the connection.
                activeCall.cancel();
                activeCall = null;

            } catch (Exception ex) {
                Handler handler = frameHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_CONNECTION_FAILED);
                }
            }
        }

        /**
         * Reads the body in chunks of up to 4096 bytes into a buffer of at most 512 KiB, looks for
         * the boundary after each read, and decodes the bytes before it as a frame.
         */
        private void readStream(okio.BufferedSource source) {
            try {
                int boundaryLength = boundary.length();
                if (!ensureCapacity(8192)) {
                    return;
                }

                while (!cancelled && !source.exhausted()) {
                    // The buffer is at its limit without a boundary found; only the last
                    // boundaryLength bytes are kept, because a boundary split across reads can
                    // start no earlier, and the rest is dropped.
                    if (!ensureCapacity(4096)) {
                        if (buffer == null || bufferLength == 0) {
                            return;
                        }

                        int keep = Math.min(bufferLength, boundaryLength);
                        if (keep != bufferLength) {
                            System.arraycopy(buffer, bufferLength - keep, buffer, 0, keep);
                            bufferLength = keep;
                        }

                        if (!ensureCapacity(4096)) {
                            return;
                        }
                    }

                    int bytesRead = source.read(buffer, bufferLength, 4096);
                    if (bytesRead == -1) {
                        return;
                    }
                    if (cancelled) {
                        return;
                    }
                    if (bytesRead == 0) {
                        continue;
                    }

                    bufferLength += bytesRead;
                    // The search starts at 0 each time, so the returned index is the first
                    // boundary in the buffer.
                    int boundaryIndex = boundarySearcher.search(buffer, 0, bufferLength);
                    if (boundaryIndex == -1) {
                        continue;
                    }

                    decodeFrames(boundaryIndex);
                    // Example: with bufferLength 5000, a boundary at 3000 and a boundary of 7
                    // bytes, the 1993 bytes after it move to the front and become the start of the
                    // next part.
                    int remaining = (bufferLength - boundaryIndex) - boundaryLength;
                    if (remaining > 0) {
                        System.arraycopy(buffer, bufferLength - remaining, buffer, 0, remaining);
                        bufferLength = remaining;
                    } else {
                        bufferLength = 0;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Any exit that is not a cancel, whether the body ended, failed or the buffer ran
                // out, asks the handler to restart the reader.
                if (!cancelled) {
                    Handler handler = frameHandler;
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_STREAM_FAILED);
                    }
                }
            }
        }

        /**
         * Returns true when required more bytes fit after bufferLength, growing the buffer and
         * keeping its contents as needed. Returns false above 512 KiB or if memory runs out.
         */
        private boolean ensureCapacity(int required) {
            if (required <= 0) {
                return true;
            }

            if (buffer == null) {
                if (required > 524288) {
                    return false;
                }
                try {
                    // Rounds up to the next multiple of 32768 above the request: 8192 gives 32768,
                    // and a need of 36864 gives 65536.
                    int capacity = (required + 32768) & ~32767;
                    buffer = new byte[capacity];
                    return true;
                } catch (OutOfMemoryError oom) {
                    return false;
                }
            }

            int needed = bufferLength + required;
            if (needed > 524288) {
                return false;
            }

            if (buffer.length >= needed) {
                return true;
            }

            try {
                int capacity = (needed + 32768) & ~32767;
                byte[] newBuffer = new byte[capacity];
                System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
                buffer = newBuffer;
                return true;
            } catch (OutOfMemoryError oom) {
                return false;
            }
        }

        /**
         * Takes the text after the first '=' in the header as the boundary. For example,
         * multipart/x-mixed-replace; boundary="frame" yields frame, which becomes --frame.
         */
        private boolean parseBoundary(String contentType) {
            if (contentType == null || contentType.isEmpty()) {
                return false;
            }

            int length = contentType.length();
            int index = contentType.indexOf(61);
            if (index == -1) {
                return false;
            }

            // skip whitespace after '=' and an opening quote
            boolean quoted = false;
            while (index < length - 1) {
                char ch = contentType.charAt(index + 1);
                if (ch == '"') {
                    index++;
                    quoted = true;
                    break;
                }
                if (ch != ' ' && ch != '\t') {
                    break;
                }
                index++;
            }

            // remaining counts the characters after index, minus one when a quoted value ends in a
            // quote; for "frame" in quotes, that gives 5.
            int remaining = (length - index) - 1;
            if (quoted && contentType.charAt(length - 1) == '"') {
                remaining--;
            }
            if (remaining <= 0) {
                return false;
            }

            index++;
            boundary = contentType.substring(index, index + remaining);
            // In the body the boundary appears with a leading "--", so the prefix is added unless
            // the header already had it.
            if (!boundary.startsWith("--")) {
                boundary = "--" + boundary;
            }

            boundarySearcher = new BoundarySearcher(boundary);
            return true;
        }

        /**
         * Decodes at most one frame per part: the first start-of-image marker before the boundary,
         * running from that marker up to the boundary. Any other frames in the part are skipped.
         */
        private void decodeFrames(int boundaryIndex) {
            if (frameHandler == null) {
                return;
            }

            // look for the JPEG start-of-image marker (0xFF 0xD8) and decode up to the boundary
            int limit = boundaryIndex - 2;
            int i = 0;
            while (i < limit) {
                if ((buffer[i] & 255) != 255) {
                    i++;
                    continue;
                }
                i += 2;
                if ((buffer[i - 1] & 255) != 216) {
                    continue;
                }
                try {
                    int frameStart = i - 2;
                    // This equals boundaryIndex minus frameStart, so the bytes passed to the
                    // decoder stop just before the boundary.
                    int frameLength = (boundaryIndex - i) + 2;
                    Bitmap frame = BitmapFactory.decodeByteArray(buffer, frameStart, frameLength, decodeOptions);
                    if (frame != null && !cancelled) {
                        MjpegView.this.setImage(frame);
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    // When memory runs out during decoding, a memory warning is published on the
                    // event bus and the frame is dropped.
                    EventBus.publish("memoryWarningNotification", this, null);
                } catch (Exception ignored) {
                }
                return;
            }
        }

        /**
         * Safe to call from the UI thread while run is blocked; a cancelled call makes execute or
         * read throw, and the flag keeps that from being reported as a failure.
         */
        public void cancel() {
            cancelled = true;
            okhttp3.Call call = activeCall;
            if (call != null) {
                call.cancel();
            }
        }
    }

    // Turbo Boyer-Moore search for the multipart boundary
    private final class BoundarySearcher {
        /**
         * The shift tables are shorts, so they hold correct values only while the boundary is at
         * most 32767 characters long.
         */
        private final byte[] patternBytes;
        private final short[] goodSuffixShift;
        private final short[] badCharShift;

        /**
         * Each character is cut to its low 8 bits, matching how boundary text appears as bytes in
         * the body.
         */
        BoundarySearcher(String pattern) {
            int length = pattern.length();
            patternBytes = new byte[length];
            for (int i = 0; i < length; i++) {
                patternBytes[i] = (byte) pattern.charAt(i);
            }
            goodSuffixShift = new short[length];
            badCharShift = new short[256];
            buildGoodSuffixTable(pattern);
            buildBadCharTable(pattern);
        }

        /**
         * Fills suffixes[k] with the length of the longest substring ending at k that is also a
         * suffix of the pattern; the last entry is the whole length.
         */
        private void computeSuffixes(String pattern, short[] suffixes) {
            short patternLength = (short) pattern.length();
            int boundaryPos = patternLength - 1;
            suffixes[boundaryPos] = patternLength;
            int lastMatch = 0;

            for (int k = patternLength - 2; k >= 0; k--) {
                if (k > boundaryPos && suffixes[k + patternLength - 1 - lastMatch] < k - boundaryPos) {
                    suffixes[k] = suffixes[k + patternLength - 1 - lastMatch];
                } else {
                    if (k < boundaryPos) {
                        boundaryPos = k;
                    }
                    lastMatch = k;
                    while (boundaryPos >= 0 && pattern.charAt(boundaryPos) == pattern.charAt(boundaryPos + patternLength - 1 - lastMatch)) {
                        boundaryPos--;
                    }
                    suffixes[k] = (short) (lastMatch - boundaryPos);
                }
            }
        }

        /**
         * Builds the standard Boyer-Moore good-suffix table from suffixes. For --frame, the only
         * repeated suffix is the whole pattern, so goodSuffixShift[6] is 1 and every other entry
         * is 7.
         */
        private void buildGoodSuffixTable(String pattern) {
            int length = pattern.length();
            short[] suffixes = new short[length];
            computeSuffixes(pattern, suffixes);

            int p = 0;
            for (int i = 0; i < length; i++) {
                goodSuffixShift[i] = (short) length;
            }

            int limit = length - 1;
            int j = 0;
            for (int i = limit; i >= 0; i--) {
                if (suffixes[i] == i + 1) {
                    while (j < limit - i) {
                        if (goodSuffixShift[j] == length) {
                            goodSuffixShift[j] = (short) (limit - i);
                        }
                        j++;
                    }
                }
            }

            while (p <= length - 2) {
                goodSuffixShift[limit - suffixes[p]] = (short) (limit - p);
                p++;
            }
        }

        /**
         * The last character is left out so a mismatch there still shifts forward. For --frame,
         * 'm' maps to 1, 'f' to 4, '-' to 5 (its later position wins), and all other bytes to 7.
         */
        private void buildBadCharTable(String pattern) {
            int length = pattern.length();
            for (int i = 0; i < 256; i++) {
                badCharShift[i] = (short) length;
            }

            for (int i = 0; i < length - 1; i++) {
                badCharShift[pattern.charAt(i) & 255] = (short) (length - i - 1);
            }
        }

        /**
         * Looks in data from start through dataLength bytes and returns the absolute index of the
         * first match, or -1 if there is none.
         */
        int search(byte[] data, int start, int dataLength) {
            int patternLength = patternBytes.length;
            int shift = patternLength;
            int matchedSuffix = 0;

            // matchedSuffix remembers how much of the text the previous attempt matched, so the
            // turbo step can skip over it instead of comparing it again.
            for (int offset = 0; offset <= dataLength - patternLength; offset += shift) {
                int last = patternLength - 1;
                int pos = last;
                while (pos >= 0 && patternBytes[pos] == data[start + pos + offset]) {
                    pos--;
                    if (matchedSuffix != 0 && pos == last - shift) {
                        pos -= matchedSuffix;
                    }
                }

                if (pos < 0) {
                    return start + offset;
                }

                int matchedLen = last - pos;
                int goodShift = matchedSuffix - matchedLen;
                int badCharMatched = badCharShift[data[start + pos + offset] & 255] + pos - patternLength + 1;
                shift = Math.max(Math.max(goodShift, badCharMatched), goodSuffixShift[pos]);

                // When the good-suffix shift wins, the part that still overlaps can be skipped on
                // the next attempt; otherwise no memory is carried over, and a turbo shift must
                // move at least past the remembered part.
                if (shift == goodSuffixShift[pos]) {
                    matchedSuffix = Math.min(patternLength - shift, matchedLen);
                } else {
                    if (goodShift < badCharMatched) {
                        shift = Math.max(shift, matchedSuffix + 1);
                    }
                    matchedSuffix = 0;
                }
            }

            return -1;
        }
    }
}

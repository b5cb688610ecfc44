/*
 * Implements the server side of a WebSocket connection on an Android Looper. The constructing
 * thread prepares a looper; serve then starts a reader thread, writes the handshake and blocks in
 * Looper.loop until close quits it. The reader posts raw socket bytes to the handler, where
 * parseFrames reassembles frames and fragments and calls onMessage for complete text or binary
 * messages. Frames built by sendFrame are posted to the same handler, so all parsing and socket
 * writes happen on the looper thread in arrival order.
 */
package com.braririx.iviewercore.websocket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.braririx.iviewercore.nativecode.Hash;
import com.braririx.iviewercore.util.NumberParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

public class WebSocketConnection {
    /**
     * A frame whose 32-bit length exceeds 16 MiB (16777216 bytes), or reads as negative, makes
     * parseFrames close the connection.
     */
    private static final int MAX_PAYLOAD_LENGTH = 16 * 1024 * 1024;
    private final Thread thread;
    private final Socket socket;
    private final int webSocketVersion;
    private Handler handler;
    /**
     * Collects up to ten header bytes across reads, the longest header without the mask key;
     * headerLength counts how many are filled.
     */
    private final byte[] header = new byte[10];
    private final byte[] maskKey = new byte[4];
    private SocketReader reader;
    private FrameState frameState;
    private boolean fin;
    private int opcode;
    private boolean masked;
    private int payloadLength;
    private int headerLength;
    private byte[] payload;
    private int payloadOffset;
    private int maskOffset;
    private long extendedLength;
    /**
     * Payloads of non-final frames, accumulated until a final frame arrives; null when no
     * fragmented message is pending.
     */
    private ByteArrayOutputStream fragments;


    /**
     * Must run on the thread that will later call serve, and that thread must not already own a
     * Looper. Looper.prepare binds a new looper to it, and MessageHandler attaches to that looper.
     */
    public WebSocketConnection(Socket socket, int webSocketVersion) {
        thread = Thread.currentThread();
        this.socket = socket;
        this.webSocketVersion = webSocketVersion;
        Looper.prepare();
        handler = new MessageHandler();
    }

    /**
     * The client key plus the fixed WebSocket GUID is SHA1-hashed and Base64-encoded without line
     * breaks to form Sec-WebSocket-Accept. A missing key hashes the GUID alone, and a write
     * failure closes the socket.
     */
    private void sendHandshake(Properties variables) {
        try {
            StringBuilder response = new StringBuilder(256);
            String hash = variables.getProperty("sec-websocket-key", "");
            hash += "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
            hash = Base64.encodeToString(Hash.digest("SHA1", hash), Base64.NO_WRAP);
            response.append("HTTP/1.1 101 Switching Protocols\r\n");
            response.append("Upgrade: WebSocket\r\n");
            response.append("Connection: Upgrade\r\n");
            response.append("Sec-WebSocket-Accept: ").append(hash);
            response.append("\r\n\r\n");
            OutputStream output = socket.getOutputStream();
            byte[] data = response.toString().getBytes(NumberParser.CHARSET);
            output.write(data);
            output.flush();
        } catch (IOException ignored) {
            try {
                socket.close();
            } catch (Throwable ignored2) {
            }

        }
    }

    /**
     * The reader starts before the handshake is written. Frames queued earlier, such as a subclass
     * constructor's message, wait in the handler until Looper.loop runs, and this call does not
     * return until close quits the looper.
     */
    public void serve(Properties properties) {
        frameState = FrameState.READ_FRAME_HEADER;
        reader = new SocketReader(
                socket,
                getClass().getName(),
                handler
        );
        reader.start();
        sendHandshake(properties);
        Looper.loop();
    }

    /**
     * Returns -1 when the sec-websocket-version header is absent or empty; otherwise returns the
     * header value parsed by NumberParser.
     */
    public static int getWebSocketVersion(Properties properties) {
        String version = properties.getProperty("sec-websocket-version", "");
        if (version.isEmpty()) {
            return -1;
        }
        return NumberParser.parseInt(version);
    }

    /**
     * Properties are looked up by lowercase header names, so the caller must store them that way.
     * The upgrade header, the connection header and a non-empty key are all required.
     */
    public static boolean isWebSocketUpgrade(Properties variables) {
        return variables.getProperty("upgrade", "").equalsIgnoreCase("WebSocket") &&
                variables.getProperty("connection", "").equalsIgnoreCase("Upgrade") &&
                !variables.getProperty("sec-websocket-key", "").isEmpty();
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * Stops the reader, which closes its socket, then quits the looper so serve returns. Clearing
     * handler makes a second call a no-op and makes later sendFrame calls drop their frames.
     */
    public void close() {
        if (reader != null) {
            reader.shutdown();
        }
        if (handler != null) {
            Handler handler = this.handler;
            this.handler = null;
            handler.getLooper().quit();
        }
    }

    /**
     * Gets socket from connection.
     *
     * @return     socket of connection.
     */
    private Socket getSocket() {
        synchronized (this) {
            return socket;
        }
    }

    public void sendText(String message) {
        if ((message != null) && (message.isEmpty() == false)) {
            sendFrame(1, message.getBytes(NumberParser.CHARSET));
        }
    }

    /**
     * Builds one unmasked frame with FIN set and the given opcode, using a 7-, 16- or 64-bit
     * length. For example, 300 bytes gives a 4-byte header 126, 0x01, 0x2C, and 70000 bytes gives
     * a 10-byte header whose upper four length bytes are zero. The frame is handed to the looper
     * thread for writing rather than written here.
     */
    private void sendFrame(int opcode, byte[] payload) {
        int payloadLength = (payload == null) ? 0 : payload.length;
        byte secondByte;
        int headerSize;
        if (payloadLength < 126) {
            headerSize = 2;
            secondByte = (byte) payloadLength;
        } else if (payloadLength < 65536) {
            headerSize = 4;
            secondByte = 126;
        } else {
            headerSize = 10;
            secondByte = 127;
        }
        byte[] frame = new byte[headerSize + payloadLength];
        frame[0] = (byte) (opcode | 0x80);
        frame[1] = secondByte;
        if (secondByte == 126) {
            frame[2] = (byte) (payloadLength >> 8);
            frame[3] = (byte) payloadLength;
        } else if (secondByte == 127) {
            frame[2] = 0;
            frame[3] = 0;
            frame[4] = 0;
            frame[5] = 0;
            frame[6] = (byte) (payloadLength >> 24);
            frame[7] = (byte) (payloadLength >> 16);
            frame[8] = (byte) (payloadLength >> 8);
            frame[9] = (byte) payloadLength;
        }
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, frame, headerSize, payloadLength);
        }
        if (handler != null) {
            Message msg = handler.obtainMessage(2, frame);
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the looper thread as a state machine over one chunk from the reader. A frame may
     * span chunks, so header bytes, mask bytes and the payload offset persist in fields between
     * calls.
     */
    private void parseFrames(byte[] buffer) {
        int i = 0;
        int length = buffer.length;
        while (i < length) {
            if (frameState == FrameState.READ_FRAME_HEADER) {
                // Copies what fits into header without advancing i. Once the header size is known,
                // i moves back by the bytes taken from earlier chunks and forward by the real
                // header size. Example: with one header byte left from the previous chunk and 9
                // copied now, i = 0 - (10 - 9) + 2 = 1 for a short header.
                int share = Math.min(length - i, 10 - headerLength);
                System.arraycopy(buffer, i, header, headerLength, share);
                headerLength += share;
                if (headerLength < 2) {
                    return;
                }
                byte secondByte = (byte) (header[1] & 0x7F);
                if (secondByte < 126) {
                    payloadLength = secondByte;
                } else if ((secondByte == 126 && headerLength < 4) ||
                        (secondByte == 127 && headerLength < 10)) {
                    // Extended length not complete yet.
                    return;
                }
                byte opcode = (byte) (header[0] & 0xf);
                fin = (header[0] < 0);
                boolean maskBit = (header[1] < 0);
                // Continuation frames (opcode 0) keep the opcode and mask flag of the first
                // fragment; unlisted opcodes also leave the previous values in place.
                switch (opcode) {
                    case 0:
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 9:
                    case 10:
                        this.opcode = opcode;
                        this.masked = maskBit;
                        break;
                }
                i -= headerLength - share;
                if (secondByte == 126) {
                    payloadLength = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                    i += 4;
                } else if (secondByte == 127) {
                    extendedLength =
                            ((header[2] & 0xFF) << 24) | ((header[3] & 0xFF) << 16) |
                                    ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                    payloadLength =
                            ((header[6] & 0xFF) << 24) | ((header[7] & 0xFF) << 16) |
                                    ((header[8] & 0xFF) << 8) | (header[9] & 0xFF);
                    // When the upper four length bytes are non-zero, extendedLength holds the full
                    // 64-bit length, and READ_PAYLOAD skips that many bytes without storing or
                    // delivering them.
                    if (extendedLength != 0) {
                        extendedLength = extendedLength << 32 | (payloadLength & 0xFFFFFFFFL);
                    }
                    i += 10;
                } else {
                    payloadLength = secondByte;
                    i += 2;
                }
                if (payloadLength < 0 || payloadLength > MAX_PAYLOAD_LENGTH) {
                    headerLength = 0;
                    frameState = FrameState.READ_FRAME_HEADER;
                    close();
                    return;
                }
                if (masked) {
                    frameState = FrameState.READ_PAYLOAD_MASK;
                } else {
                    frameState = FrameState.READ_PAYLOAD;
                }
                maskOffset = 0;
                payload = new byte[payloadLength];
                payloadOffset = 0;
            }
            if (frameState == FrameState.READ_PAYLOAD_MASK) {
                int toCopy = Math.min(length - i, 4 - maskOffset);
                if (toCopy <= 0) {
                    return;
                }
                System.arraycopy(buffer, i, maskKey, maskOffset, toCopy);
                i += toCopy;
                maskOffset += toCopy;
                if (maskOffset == 4) {
                    frameState = FrameState.READ_PAYLOAD;
                }
            }
            if (frameState == FrameState.READ_PAYLOAD) {
                if (extendedLength != 0) {
                    long share = Math.min(length - i, extendedLength);
                    extendedLength -= share;
                    i += (int) share;
                    if (extendedLength == 0) {
                        headerLength = 0;
                        frameState = FrameState.READ_FRAME_HEADER;
                    }
                } else {
                    int toCopy = Math.min(length - i, payloadLength - payloadOffset);
                    if (toCopy > 0) {
                        System.arraycopy(buffer, i, payload, payloadOffset, toCopy);
                        payloadOffset += toCopy;
                        i += toCopy;
                    }
                    if (payloadOffset == payloadLength) {
                        if (masked) {
                            int len = payload.length;
                            for (int j = 0; j < len; ++j) {
                                // The four-byte key is applied cyclically: j & 3 selects key byte
                                // j mod 4, so byte 5 uses maskKey[1].
                                payload[j] ^= maskKey[j & 3];
                            }
                        }
                        frameState = FrameState.DISTRIBUTE_PAYLOAD;
                    }
                }
            }
            if (frameState == FrameState.DISTRIBUTE_PAYLOAD) {
                // A final frame completes any pending fragments. Text and binary frames go to
                // onMessage, a ping gets an empty pong (opcode 10), and other opcodes are dropped.
                if (fin) {
                    if (fragments != null) {
                        fragments.write(payload, 0, payload.length);
                        payload = fragments.toByteArray();
                        fragments = null;
                    }
                    switch (opcode) {
                        case 1:
                        case 2:
                            onMessage(payload);
                            break;
                        case 8:
                            break;
                        case 9:
                            sendFrame(10, null);
                            break;
                    }
                    payload = null;
                } else {
                    if (fragments == null) {
                        fragments = new ByteArrayOutputStream();
                    }
                    fragments.write(payload, 0, payload.length);
                }
                headerLength = 0;
                frameState = FrameState.READ_FRAME_HEADER;
            }
        }
    }

    /**
     * Writes data to output stream of socket.
     *
     * @param     bytes     to be written to output stream of socket.
     */
    private void writeToSocket(byte[] bytes) {
        try {
            getSocket();
            OutputStream output = socket.getOutputStream();
            if (output != null) {
                output.write(bytes, 0, bytes.length);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Sends the given bytes to the socket in a text frame.
     *
     * @param     bytes     data to send.
     */
    public void sendBinary(byte[] bytes) {
        if ((bytes != null) && (bytes.length != 0)) {
            sendFrame(1, bytes);
        }
    }

    protected void onMessage(byte[] bytes) {}

    private enum FrameState {
        READ_FRAME_HEADER,
        READ_PAYLOAD,
        READ_PAYLOAD_MASK,
        DISTRIBUTE_PAYLOAD
    }

    /**
     * Dispatches on message.what: 0 carries incoming bytes, 1 comes from the reader when it stops,
     * and 2 carries an encoded frame to write.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    parseFrames((byte[]) message.obj);
                    break;
                case 1:
                    close();
                    break;
                case 2:
                    writeToSocket((byte[]) message.obj);
                    break;
            }
        }
    }

    /**
     * Blocking reader that forwards each chunk to the handler as message 0. When the stream ends
     * or fails, it closes the socket and posts message 1 so that close runs on the looper thread.
     */
    private class SocketReader extends Thread {
        private final Handler handler;
        private volatile Socket socket;
        private volatile InputStream input;
        private OutputStream output;
        private volatile boolean stopped;

        /**
         * If the streams cannot be obtained, input stays null and run exits on its first pass.
         */
        public SocketReader(Socket socket, String name, Handler handler) {
            this.handler = handler;
            try {
                setName(name + " Transport");
                this.socket = socket;
                input = this.socket.getInputStream();
                output = this.socket.getOutputStream();
            } catch (IOException ignored) {
            }
        }

        /**
         * Closing the socket also unblocks a read in progress in run; the second null check under
         * the lock means the socket is closed only once.
         */
        public void shutdown() {
            stopped = true;
            if (socket != null) {
                synchronized (this) {
                    if (socket != null) {
                        Socket localSocket = socket;
                        socket = null;
                        input = null;
                        output = null;
                        try {
                            localSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            byte[] array = new byte[4096];
            while (!stopped) {
                try {
                    InputStream localInput = input;
                    if (localInput == null) {
                        break;
                    }
                    int count = localInput.read(array);
                    if (count == -1) {
                        break;
                    }
                    if (!stopped && (count > 0)) {
                        // The 4096-byte buffer is reused by the next read, so each chunk is copied
                        // before being posted.
                        byte[] copy = new byte[count];
                        System.arraycopy(array, 0, copy, 0, count);
                        handler.sendMessage(handler.obtainMessage(0, copy));
                    }
                } catch (Exception ignored) {
                    break;
                }
            }
            shutdown();
            try {
                Message msg = handler.obtainMessage(1, this);
                if (msg != null) {
                    Handler target = msg.getTarget();
                    if (target != null) {
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}

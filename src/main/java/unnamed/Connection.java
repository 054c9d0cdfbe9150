package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.GameScreen;

/**
 * The TCP connection to the game server ("socket://host:port"). Every message, both ways, is one
 * frame: int id, int length, then length payload bytes (big-endian). Opening, reading and writing
 * run on two threads of their own; received messages wait in a queue until poll() hands them to
 * their handlers on the game thread.
 */
public final class Connection implements Runnable {
    /** Id of the frame that carries sendText's raw text. */
    public static final int RAW_TEXT = 0;

    private final String url;
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    /** Frames waiting to be written (byte[] each); sends made before the socket opens wait here. */
    private final Vector outgoing = new Vector();
    /** Received messages: Integer id followed by its byte[] payload. */
    private final Vector incoming = new Vector();
    private volatile boolean connected;
    private volatile boolean closed;
    /**
     * The second thread run() is started on: the writer. (No inner class for it: MicroEmulator's
     * class loader rewrites classes and breaks the nest attributes that inner classes carry.)
     */
    private Thread writer;

    /**
     * Returns at once; the socket opens on its own thread.
     */
    public Connection(String url) {
        this.url = url;
        new Thread(this).start();
    }

    /**
     * Queues one message. A null text takes its payload from CacheEntry.serialize(id), built now
     * from the current game state; otherwise the payload is the text in UTF-8.
     */
    public void send(int id, String text) {
        byte[] payload = null;
        try {
            payload = text == null ? CacheEntry.serialize(id) : text.getBytes("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        queue(id, payload);
    }

    /**
     * The raw text heartbeat goes inside an ordinary frame with id RAW_TEXT.
     */
    public void sendText(String text) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        queue(RAW_TEXT, text.getBytes("UTF-8"));
    }

    private void queue(int id, byte[] payload) {
        if (closed) {
            return;
        }
        if (payload == null) {
            payload = new byte[0];
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 8);
        DataOutputStream dos = new DataOutputStream(frame);
        try {
            dos.writeInt(id);
            dos.writeInt(payload.length);
            dos.write(payload);
        } catch (IOException e) {
            // writing to memory does not fail
        }
        synchronized (outgoing) {
            outgoing.addElement(frame.toByteArray());
            outgoing.notify();
        }
    }

    /**
     * Hands every message received so far to its handler, on the calling (game) thread: group 2
     * to GameStateIo, the others to PacketDispatcher. A message that fails is printed and skipped.
     */
    public void poll() {
        while (true) {
            int id;
            byte[] payload;
            synchronized (incoming) {
                if (incoming.size() < 2) {
                    return;
                }
                id = ((Integer) incoming.elementAt(0)).intValue();
                payload = (byte[]) incoming.elementAt(1);
                incoming.removeElementAt(0);
                incoming.removeElementAt(0);
            }
            try {
                if (id >>> 24 == 2) {
                    GameStateIo.loadState(id, payload);
                } else {
                    PacketDispatcher.dispatch(id, payload);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        connected = false;
        synchronized (outgoing) {
            outgoing.notify();
        }
        try {
            if (socket != null) {
                socket.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Opens the socket, starts the writer and then reads frames until the connection ends.
     */
    public void run() {
        if (Thread.currentThread() == writer) {
            write();
            return;
        }
        try {
            socket = (StreamConnection) Connector.open(url);
            in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
            if (closed) {
                close();
                return;
            }
            connected = true;
            (writer = new Thread(this)).start();
            while (!closed) {
                int id = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                GameScreen.trafficBytes += payload.length + 8;
                synchronized (incoming) {
                    incoming.addElement(new Integer(id));
                    incoming.addElement(payload);
                }
            }
        } catch (Exception e) {
            if (!closed) {
                e.printStackTrace();
            }
        }
        close();
    }

    private void write() {
        try {
            while (!closed) {
                byte[] frame;
                synchronized (outgoing) {
                    if (outgoing.size() == 0) {
                        outgoing.wait();
                        continue;
                    }
                    frame = (byte[]) outgoing.elementAt(0);
                    outgoing.removeElementAt(0);
                }
                out.write(frame);
                out.flush();
                GameScreen.trafficBytes += frame.length;
            }
        } catch (Exception e) {
            if (!closed) {
                e.printStackTrace();
            }
        }
        close();
    }
}

/*
 * Runs one Bluetooth RFCOMM link for a duel. An accept thread waits for a peer and a connect
 * thread dials a chosen device. Whichever gets a socket hands it to connected(), which starts the
 * reader thread and stops the others. State changes, the peer's name, errors and each decoded JSON
 * message are posted to the Handler given at construction, so the caller reacts on its own looper.
 * The public methods and the threads' callbacks share the service's lock, so mState and the thread
 * fields change under it. A failed or lost link falls back to listening.
 */
package cyneria.io.lightsaber3d.Multiplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one Bluetooth connection for the duel: listens for a peer, connects to one, and turns the
 * JSON objects that arrive into handler messages (see Constants).
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "LightsaberDuel";
    /**
     * Both sides listen and dial with this same UUID, so either device can host.
     */
    private static final UUID MY_UUID = UUID.fromString("6c9f1d52-3a0e-4b7e-9d41-2f8a5c7b9e10");

    // States: 0 none, 1 listening, 2 connecting, 3 connected
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg1 carries the new state; arg2 is unused.
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    // Listens for an incoming connection
    public synchronized void start() {
        // Drops any dial or live link but keeps an existing accept thread, so calling start()
        // twice does not open a second server socket.
        cancelConnecting();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        // Any earlier dial and any live link are cancelled, but listening goes on until a socket
        // is obtained.
        cancelConnecting();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // When a ConnectThread calls this, it has already cleared mConnectThread, so its own new
        // socket is not closed here. A dial still running when an accepted socket arrives is
        // closed.
        cancelConnecting();
        // One connection at a time: stop listening
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        // The peer's name is posted before STATE_CONNECTED, so the handler already knows it when
        // the state change arrives.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        // This closes the live socket. Its reader then fails, but mConnectedThread is already
        // null, so no lost-connection toast follows.
        cancelConnecting();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Not synchronized itself. Every caller (start, connect, connected, stop) already holds the
     * service's lock.
     */
    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // The thread is taken under the lock and written to outside it, so a slow write does
            // not block state changes. Data is silently dropped while not connected.
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    // A failed or lost connection is told to the user, then the service listens again
    private void connectionFailed(String text) {
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // Runs on the worker thread that failed and moves the state back to listening.
        start();
    }

    // One JSON object, as FragPlayMultiplayer.sendMessage writes it
    private void dispatch(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Bundle bundle = new Bundle();
            int type = o.getInt(Constants.MESSAGE_TYPE);
            int what;
            // An invite and a reply both reach the handler as RESPONSE_INVITE with the boolean.
            // Any other type is dropped without a message.
            if (type == Constants.MESSAGE_INVITE || type == Constants.MESSAGE_RESPONSE_INVITE) {
                what = Constants.MESSAGE_RESPONSE_INVITE;
                bundle.putBoolean(Constants.BOOLEAN, o.getBoolean(Constants.BOOLEAN));
            } else if (type == Constants.MESSAGE_SCORE) {
                what = Constants.MESSAGE_SCORE;
                // A missing or non-numeric field throws JSONException, so nothing is posted for
                // that object.
                bundle.putInt(Constants.SCORE, o.getInt(Constants.SCORE));
            } else if (type == Constants.MESSAGE_USER_SETUP) {
                what = Constants.MESSAGE_USER_SETUP;
                bundle.putString(Constants.OP_HILT, o.getString(Constants.OP_HILT));
                bundle.putString(Constants.OP_SABER, o.getString(Constants.OP_SABER));
                bundle.putString(Constants.OP_BACKGROUND, o.getString(Constants.OP_BACKGROUND));
            } else {
                return;
            }
            Message msg = mHandler.obtainMessage(what);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            Log.d(TAG, "unreadable message " + json);
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        public void run() {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                // accept blocks until a peer connects or cancel() closes the server socket, which
                // ends here with an IOException that is only logged.
                BluetoothSocket socket = mmServerSocket.accept();
                connected(socket, socket.getRemoteDevice());
            } catch (IOException e) {
                Log.d(TAG, "accept ended: " + e.getMessage());
            }
        }

        void cancel() {
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) {
                Log.d(TAG, "close of server socket failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            // An ongoing discovery scan slows connecting, so it is stopped first.
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                // The half-open socket is closed before the failure is reported and listening
                // resumes.
                cancel();
                connectionFailed("Unable to connect device");
                return;
            }
            synchronized (BluetoothChatService.this) {
                // Cleared under the lock so that connected() does not cancel this thread and close
                // the socket it just connected.
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.d(TAG, "close of connect socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            // Objects come with no separator, and one read may hold two of them or half of one
            StringBuilder pending = new StringBuilder();
            char[] buffer = new char[1024];
            try {
                Reader in = new InputStreamReader(mmSocket.getInputStream(), "UTF-8");
                int read;
                while ((read = in.read(buffer)) != -1) {
                    pending.append(buffer, 0, read);
                    // Each pass rescans pending from the start, counting braces outside strings; a
                    // backslash inside a string skips the next char, so an escaped quote does not
                    // end it. Example: pending {"a":1}{"b": dispatches the first object when its
                    // closing brace brings depth back to 0. The unfinished rest stays pending at
                    // depth 1 until more bytes arrive.
                    int depth = 0;
                    boolean inString = false;
                    for (int i = 0; i < pending.length(); i++) {
                        char c = pending.charAt(i);
                        if (inString) {
                            if (c == '\\') i++;
                            else if (c == '"') inString = false;
                        } else if (c == '"') {
                            inString = true;
                        } else if (c == '{') {
                            depth++;
                        } else if (c == '}' && --depth == 0) {
                            dispatch(pending.substring(0, i + 1));
                            pending.delete(0, i + 1);
                            // Set to -1 so the loop's i++ restarts at 0 on the shortened buffer,
                            // with depth already back at 0.
                            i = -1;
                        }
                    }
                }
                // The end of the stream is handled on the same path as a read error.
                throw new IOException("end of stream");
            } catch (IOException e) {
                // Only the live connection is lost; one closed by stop() is not
                if (mConnectedThread == this) {
                    connectionFailed("Device connection was lost");
                }
            }
        }

        void write(byte[] buffer) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                // Failures are only logged here; the caller is not told.
                out.write(buffer);
                out.flush();
            } catch (IOException e) {
                Log.d(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                // Closing the socket unblocks the read in run(), which then ends through its
                // catch.
                mmSocket.close();
            } catch (IOException e) {
                Log.d(TAG, "close of connected socket failed", e);
            }
        }
    }
}

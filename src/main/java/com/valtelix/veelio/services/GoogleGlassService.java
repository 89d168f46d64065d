/*
 * Runs a TCP server on port 5200 that exchanges newline-terminated text lines with a client and
 * reports them to a Listener. start sets the running flag and opens a thread that binds the server
 * socket and accepts clients; each accepted socket goes to messagesSocketThread, which reads lines
 * and forwards them. sendCommand writes a line back to the most recently accepted socket. The
 * fields messageServer, messageSocket and isRunning are shared across these threads, and
 * closeSocket, reached from stop, the read loop or the accept loop, notifies the delegate, closes
 * both sockets and clears the flag.
 */
package com.valtelix.veelio.services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class GoogleGlassService {

    public static final String TAG = "GOOGLE GLASS SERVICE";
    public static final int SOCKET_PORT_MESSAGES = 5200;

    //COMMAND
    public static final String GLASS_COMMAND_SEPARATOR = "|";
    public static final String GLASS_COMMAND_START = "START";
    public static final String GLASS_COMMAND_READY = "READY";
    public static final String GLASS_COMMAND_MESSAGE = "MESSAGE";
    public static final String GLASS_COMMAND_USERS = "USERS";
    public static final String GLASS_COMMAND_END = "END";
    public static final String GLASS_COMMAND_EVENT = "EVENT";

    //Attributes
    private boolean isRunning = false;
    private ServerSocket messageServer;
    private Socket messageSocket;
    private BufferedReader in;
    private PrintWriter out;

    private Listener delegate;

    //Delegate
    public interface Listener {
        /**
         * Called with each non-null line read from the client, on the thread running
         * messagesSocketThread.
         */
        void onGoogleGlassCommandReceived(String command);
        /**
         * Called at the start of every closeSocket, so it can fire more than once for one
         * disconnect, for example when both the read loop and the accept loop close.
         */
        void onGoogleGlassMessagesDisconnected();
    }

    //GetterSetter
    public Listener getDelegate() {
        return delegate;
    }
    public void setDelegate(Listener delegate) {
        this.delegate = delegate;
    }

    public boolean isRunning() {
        return isRunning;
    }
    public void setRunning(boolean running) {
        isRunning = running;
    }

    //Functions
    public void start() {
        this.isRunning = true;
        //Message Server Thread
        Thread messagesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If binding fails, messageServer stays null and the accept call below throws,
                    // which breaks the loop and reaches closeSocket.
                    messageServer = new ServerSocket(SOCKET_PORT_MESSAGES);
                    Log.d(TAG, "Message server listening on port " + SOCKET_PORT_MESSAGES + "...");
                } catch (IOException e) {
                    Log.d(TAG, "Error when creating a new message server: " + e.getMessage());
                }
                while (isRunning) {
                    Log.e(TAG, "CAGON TO");
                    try {
                        // accept blocks until a client connects; closing messageServer from stop
                        // makes it throw, which ends the loop.
                        messageSocket = messageServer.accept();
                        // The new socket replaces messageSocket, so sendCommand targets the most
                        // recently accepted client.
                        messagesSocketThread(messageSocket);
                        Log.d(TAG, "New client connected to message server...");
                    } catch (IOException e) {
                        Log.e(TAG, "Error when accepting new client in message server: " + e.getMessage());
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "Error in socket: " + e.getMessage());
                        break;
                    }
                }
                closeSocket();
            }
        });
        messagesThread.start();
    }
    public void stop() {
        this.isRunning = false;
        closeSocket();
    }

    public void sendCommand(String command) {
        if (messageSocket != null) {
            try {
                // A new auto-flushing PrintWriter is made per call, so println pushes the line out
                // at once, ended by the platform line separator.
                out = new PrintWriter(new OutputStreamWriter(messageSocket.getOutputStream()) , true);
                out.println(command);
            } catch (IOException e) {
                Log.e(TAG, "Error sending message: " + e.getMessage());
            }
        }
    }

    @Background
    void messagesSocketThread(Socket socket) {
        if (messageSocket != null) {
            try {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String command;
                while (isRunning) {
                    // readLine blocks until a full line arrives; null means the peer closed its
                    // side, which calls closeSocket and clears isRunning, so the loop ends after
                    // the pause.
                    command = in.readLine();
                    if (command != null) {
                        delegate.onGoogleGlassCommandReceived(command);
                    } else {
                        closeSocket();
                    }
                    // Each pass waits half a second, so at most about two lines are handled per
                    // second.
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                // Any error, including a read on a socket already closed by stop, is only logged
                // before the final close.
                Log.e(TAG, e.getLocalizedMessage());
            }
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            delegate.onGoogleGlassMessagesDisconnected();
            if (messageSocket != null) {
                messageSocket.shutdownInput();
                messageSocket.shutdownOutput();
                messageSocket.close();
            }
            if (messageServer != null) {
                messageServer.close();
            }
            // Clearing the flag here is what stops both the accept loop and the read loop when
            // either side closes.
            isRunning = false;

            Log.d(TAG, "Socket Closed");
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage());
        }
    }

}

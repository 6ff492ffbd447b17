/*
 * Sends files over Wi-Fi Direct to a phone running ServerService. In handshake mode it instead
 * opens one connection, so that the group owner can learn this phone's address. onHandleIntent
 * reads its settings from the intent extras and picks the peer address by role: the address
 * MainActivity learned when this phone owns the group, or the owner's address otherwise. For each
 * '#'-separated path it opens a fresh socket, writes a typed header, streams the file bytes and
 * closes the socket, and that close tells the receiver the file has ended. Status and progress
 * lines go back through signalActivity, and a final send with a null bundle marks the end of the
 * job.
 */
package seema.sharma.dedo;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * As an IntentService it handles each started intent in turn on one worker thread, so a send that
 * is queued behind the handshake intent waits until the handshake has finished.
 */
public class ClientService extends IntentService {
    /**
     * Holds the file being sent at the moment; it is reassigned for each path in the loop.
     */
    private File fileToSend;
    private int port;
    private WifiP2pDevice targetDevice;
    private WifiP2pInfo wifiInfo;
    private boolean serviceEnabled;
    private static final String TAG = "neeraj";
    /**
     * Taken from the intent before any signalActivity call; every status message and the final end
     * signal go through it.
     */
    private ResultReceiver clientResult;
    /**
     * Holds the paths split on '#'; it is filled only when initial contains "no", so the send
     * loops rely on that mode.
     */
    String[] seperated;
    int nooffiles;
    public final int fileRequestID1 = 99;
    String fileforsending;
    String initial;
    /**
     * Address of the phone that is not the group owner, handed over by MainActivity; it is used
     * only in the group owner branch.
     */
    InetAddress clientip;

    public ClientService() {
        super("ClientService");
        serviceEnabled = true;
    }
    /**
     * Expects the extras port, fileToSend, clientResult, clientip, wifiInfo and initial, as
     * MainActivity's clientIntent and its Send button put them.
     */
    protected void onHandleIntent(Intent i) {
        port = (int) i.getExtras().get("port");
        fileforsending = (String) i.getExtras().get("fileToSend");
        clientResult = (ResultReceiver) i.getExtras().get("clientResult");
        clientip=(InetAddress)i.getExtras().get("clientip");
        wifiInfo = (WifiP2pInfo) i.getExtras().get("wifiInfo");
        initial=(String)i.getExtras().get("initial");
        // Send mode receives all paths as one string: "a#b" splits into two entries, so two
        // connections follow, and split drops trailing empty strings, so "a#b#" still gives two.
        if(initial.contains("no")) {

            fileforsending = (String) i.getExtras().get("fileToSend");
            seperated = fileforsending.split("#");
            Log.i(TAG, seperated[0]);
            nooffiles = seperated.length;
            Log.i(TAG, String.valueOf(seperated.length));

        }
            // The group owner cannot find the other phone's address in wifiInfo, so it sends to
            // the address learned in the handshake; the other phone uses groupOwnerAddress below.
            if (wifiInfo.isGroupOwner) {
                Log.i(TAG, "clientip" + clientip);
                Socket socket = null;
                FileInputStream s = null;
                try {
                    Log.i(TAG, "clientip" + clientip);
                    // i1 advances only after a file reaches end of input, so each pass of this
                    // loop handles exactly one file on its own connection.
                    for (int i1 = 0; i1 < seperated.length; ) {

                            // Each file gets a new connection, because the receiver reads file
                            // bytes until the socket closes, so one socket can carry only one
                            // file.
                            socket = new Socket(clientip, port);
                            OutputStream stream = socket.getOutputStream();
                            PrintWriter pw1 = new PrintWriter(stream);
                            InputStream is2 = socket.getInputStream();
                            InputStreamReader isr1 = new InputStreamReader(is2);
                            BufferedReader br2 = new BufferedReader(isr1);
                            DataOutputStream dos = new DataOutputStream(stream);
                            fileToSend = new File(seperated[i1]);
                            // Header order: type 1 with the name, type 2 with the size as text,
                            // type 3 with the file count as text plus one extra text line, then
                            // -1, which ServerService takes as the end of the header. Each
                            // writeUTF writes a two-byte length followed by modified UTF-8,
                            // matching readUTF on the receiving side.
                            dos.writeByte(1);
                            dos.writeUTF(fileToSend.getName());
                            dos.flush();
                            dos.writeByte(2);
                            dos.writeUTF(String.valueOf(fileToSend.length()));
                            dos.flush();
                            dos.writeByte(3);
                            // The same count goes out on every connection, and the receiver stops
                            // accepting once it has finished that many files.
                            dos.writeUTF(String.valueOf(seperated.length));
                            dos.writeUTF("This is the third type of message (Part 2).");
                            dos.flush();
                            dos.writeByte(-1);
                            dos.flush();
                            byte[] buffer = new byte[4096];
                            int bytesRead = 0;
                            s = new FileInputStream(fileToSend);
                            BufferedInputStream bi = new BufferedInputStream(s);
                            // i2 counts reads from 1, so after read k the progress figure is the
                            // share of k full 4096-byte blocks in the file.
                            long i2 = 1;
                            long value;
                            while (true) {
                                bytesRead = bi.read(buffer, 0, 4096);
                                // an empty file counts as fully sent
                                value = fileToSend.length() == 0 ? 100 : (i2 * 4096 * 100) / fileToSend.length();
                                ++i2;
                                if (value > 100) {
                                    value = 100;
                                }

                                signalActivity("progress/" + String.valueOf(value));
                                // -1 means the whole file has been read; the loop ends only here
                                // or through an exception.
                                if (bytesRead == -1) {
                                    s.close();
                                    bi.close();

                                    // Advancing i1 moves the outer loop on to the next path, and
                                    // the message shows the same value as a 1-based count of files
                                    // sent.
                                    i1++;
                                    signalActivity(i1 + " File Transfer Complete, sent file: " + fileToSend.getName());

                                    // busy wait before closing the connection
                                    for (int i5 = 0; i5 < 100000000; i5++) {

                                    }
                                    for (int i6 = 0; i6 < 100000000; i6++) ;
                                    for (int j = 0; j < 100000000; j++) {

                                    }
                                    for (int i7 = 0; i7 < 100000000; i7++) ;

                                    for (int i8 = 0; i8 < 100000000; i8++) ;
                                    br2.close();
                                    isr1.close();
                                    is2.close();
                                    pw1.close();
                                    stream.close();
                                    // Closing the socket ends the stream the receiver is reading,
                                    // which is how it knows this file is complete.
                                    socket.close();
                                    dos.close();
                                    break;
                                }
                                // File bytes go straight to the socket stream after the header;
                                // dos was flushed first, so they follow the header in order.
                                stream.write(buffer, 0, bytesRead);
                                stream.flush();

                            }

                        }

                    // Reached only when every path has been sent without an exception.
                    signalActivity("All File Transfer Completed Successfully");
                } catch (
                        IOException e) {

                    // A failure puts the exception message on the status line, and any files after
                    // the failing one are not sent.
                    signalActivity(e.getMessage());
                } catch (Exception e) {

                    signalActivity(e.getMessage());
                } finally {
                    // These variables hold only the last socket and file stream, because earlier
                    // ones were closed inside the loop.
                    release(socket, s);
                }


            } else {
                // Not the group owner: the owner's address comes with the group info, so this side
                // does not need a handshake result.
                InetAddress targetip = wifiInfo.groupOwnerAddress;
                Log.i(TAG, "targetip" + targetip);

                Socket socket = null;
                FileInputStream s = null;
                try {
                    signalActivity("File transfer is about to begin");
                    // Handshake mode: one connection and a few bytes are enough, because
                    // ServerService in this mode only takes the peer address from the accepted
                    // socket and does not read the data.
                    if(initial.contains("yes")){
                        Socket socket1 = new Socket(targetip, port);
                        OutputStream stream1 = socket1.getOutputStream();
                        PrintWriter pw = new PrintWriter(stream1);
                        InputStream is = socket1.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);
                        stream1.write("hello".getBytes());
                    }
                    else {
                        // Same per-file sending as in the owner branch, only aimed at the group
                        // owner's address.
                        for (int i1 = 0; i1 < seperated.length; ) {
                            socket = new Socket(targetip,port);
                            OutputStream stream = socket.getOutputStream();
                            PrintWriter pw1 = new PrintWriter(stream);
                            InputStream is2 = socket.getInputStream();
                            InputStreamReader isr1 = new InputStreamReader(is2);
                            BufferedReader br2 = new BufferedReader(isr1);
                            DataOutputStream dos = new DataOutputStream(stream);
                            fileToSend = new File(seperated[i1]);
                            dos.writeByte(1);
                            dos.writeUTF(fileToSend.getName());
                            dos.flush();
                            dos.writeByte(2);
                            dos.writeUTF(String.valueOf(fileToSend.length()));
                            dos.flush();
                            dos.writeByte(3);
                            dos.writeUTF(String.valueOf(seperated.length));
                            dos.writeUTF("This is the third type of message (Part 2).");
                            dos.flush();
                            dos.writeByte(-1);
                            dos.flush();
                            byte[] buffer = new byte[4096];
                            int bytesRead = 0;
                            s = new FileInputStream(fileToSend);
                            BufferedInputStream bi = new BufferedInputStream(s);
                            long i2 = 1;
                            long value;
                            while (true) {
                                bytesRead = bi.read(buffer, 0, 4096);
                                // an empty file counts as fully sent
                                value = fileToSend.length() == 0 ? 100 : (i2 * 4096 * 100) / fileToSend.length();
                                ++i2;
                                if (value > 100) {
                                    value = 100;
                                }

                                signalActivity("progress/" + String.valueOf(value));
                                if (bytesRead == -1) {
                                    s.close();
                                    bi.close();

                                    i1++;
                                    signalActivity(i1 + " File Transfer Complete, sent file: " + fileToSend.getName());

                                    // busy wait before closing the connection
                                    for (int i5 = 0; i5 < 100000000; i5++) {

                                    }
                                    for (int i6 = 0; i6 < 100000000; i6++) ;
                                    for (int j = 0; j < 100000000; j++) {

                                    }
                                    for (int i7 = 0; i7 < 100000000; i7++) ;

                                    for (int i8 = 0; i8 < 100000000; i8++) ;
                                    br2.close();
                                    isr1.close();
                                    is2.close();
                                    pw1.close();
                                    stream.close();
                                    socket.close();
                                    dos.close();
                                    break;
                                }
                                stream.write(buffer, 0, bytesRead);
                                stream.flush();

                            }

                        }


                    }
                    signalActivity("All File Transfer Completed Successfully");
                } catch (
                        IOException e) {

                    signalActivity(e.getMessage());
                } catch (Exception e) {

                    signalActivity(e.getMessage());
                } finally {
                    release(socket, s);
                }
            }
        // The null bundle tells TransferResultReceiver the job is over; it is sent once the try
        // finishes, whether it succeeded or caught an exception.
        clientResult.send(port, null);
    }
    // whatever went wrong, let go of the connection and the file: the other phone stops waiting
    private void release(Socket socket, FileInputStream s) {
        try {
            if (socket != null) {
                socket.close();
            }
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // a failed close leaves nothing more to release
        }
    }
    /**
     * Puts the text into a Bundle under "message" and sends it with the port as result code; the
     * receiver reads only the message, not the code.
     */
    public void signalActivity(String message) {
        Bundle b = new Bundle();
        b.putString("message", message);
        clientResult.send(port, b);
    }

    @Override
    public void onDestroy() {
        serviceEnabled = false;
        stopSelf();
    }
}

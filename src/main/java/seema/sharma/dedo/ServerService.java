/*
 * Listens on one port and works in one of two modes: it learns the address of the phone that
 * connects (handshake mode), or it receives files into a save directory (transfer mode). In
 * handshake mode the first accepted connection's address is broadcast locally to MainActivity, and
 * the sockets are closed. In transfer mode each connection carries one file: a typed header read
 * through DataInputStream, then raw bytes until the sender closes, stored under the last part of
 * the received name. Connections are accepted until the count of finished files equals the file
 * count from the header. Progress and status go to the ResultReceiver taken from the intent.
 */
package seema.sharma.dedo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerService extends IntentService {

    private File saveLocation;
    private int port;
    private boolean serviceEnabled;
    private ResultReceiver serverResult;
    private static final String TAG = "neeraj";
    String loc;
    /**
     * Used only for the progress figure; the end of a file is marked by end of stream, not by this
     * size.
     */
    Long size;
    int nooffiles;
    String initial;
    boolean alldone;
    /**
     * Files finished in the current job; these counters are fields, so they carry over from one
     * accepted connection to the next.
     */
    int checking=0;
    boolean single;

    public ServerService() {
        super("ServerService");
        serviceEnabled = true;
    }
    @Override
    protected void onHandleIntent(Intent i) {
        port = (int) i.getExtras().get("port");
        initial=(String)i.getExtras().get("initial");
        Log.i(TAG,"innside service intent");

            // Only transfer mode needs a save directory, so handshake mode leaves saveLocation
            // unset.
            if (initial.contains("no")) {
                saveLocation = (File) i.getExtras().get("saveLocation");
            } else {
                serviceEnabled = true;
            }

        serverResult = (ResultReceiver) i.getExtras().get("serverResult");
        ServerSocket serverSocket = null;
        Socket clientSocket = null;
        FileOutputStream fout = null;
        try {

            // Bound once and reused for every file of the job, since the sender opens one
            // connection per file.
            serverSocket = new ServerSocket(port);
            Log.i(TAG,"innside service intent nnnnnnnnnnnnnnnnnnnnn");
            Log.i(TAG,String.valueOf(serviceEnabled));
            while (serviceEnabled) {
                Log.i(TAG,"innside service intenyhhhhhhhhhhhhhhhhhhhhhhhh");
                // accept blocks this worker thread until a sender connects, and IntentService
                // queues any later intents behind it.
                clientSocket = serverSocket.accept();
                Log.i(TAG,"innside service intenyyyyyyyyyyyyyyyyyyyyt");
                InputStream is = clientSocket.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                OutputStream stream = clientSocket.getOutputStream();
                PrintWriter pw = new PrintWriter(stream);
                signalActivity("File transfer started");
                if (initial.contains("yes") ) {
                    Log.i(TAG,"innside service intent main part");

                    // The accepted socket's remote address is the other phone's address.
                    InetAddress clientAddress=clientSocket.getInetAddress();

                    Intent i1 = new Intent("intentKey");
                    // String.valueOf of an InetAddress gives the host name, a '/', then the
                    // literal address; MainActivity keeps only the part after the slash.
                    i1.putExtra("client",String.valueOf(clientAddress));
                    LocalBroadcastManager.getInstance(ServerService.this).sendBroadcast(i1);
                    Log.i(TAG, String.valueOf(clientSocket.getInetAddress()));
                    // busy wait before closing the connection
                    for (int i3 = 0; i3 < 100000000; i3++) {

                    }
                    for (int i4 = 0; i4 < 100000000; i4++) ;

                    for (int i6 = 0; i6 < 100000000; i6++) ;

                    for (int j = 0; j < 100000000; j++) {

                    }
                    for (int i2 = 0; i2 < 100000000; i2++) {

                    }
                    for (int i5 = 0; i5 < 100000000; i5++) {

                    }
                    for (int i8 = 0; i8 < 100000000; i8++) {

                    }
                    clientSocket.close();
                    serverSocket.close();
                    serviceEnabled=false;
                    stopSelf();}
                else {
                    // DataInputStream adds no buffering, so the header reads take exactly the
                    // header bytes and leave the file bytes after the -1 on the socket for the raw
                    // reads below.
                    DataInputStream dis = new DataInputStream(clientSocket.getInputStream());

                    // Header messages: 1 = file name, 2 = file size, 3 = number of files
                    // followed by a text line; any other type ends the header.


                    boolean doneWithInitMessages = false;

                    // Read all the initializing messages

                    while (!doneWithInitMessages) {

                        // The -1 that ClientService writes falls to default and ends the header.
                        byte messageType = dis.readByte();	// Read the type of message

                        switch(messageType) {
                            case 1:
                                loc = dis.readUTF();
                                System.out.println("Message A: " + loc);
                                break;
                            case 2:
                                size = Long.parseLong(dis.readUTF());
                                System.out.println("Message B: " + size);
                                break;
                            case 3:
                                // Type 3 carries two strings, the count and a text line, and both
                                // must be read, or the next type byte would come from inside the
                                // text.
                                nooffiles=Integer.parseInt(dis.readUTF());
                                Log.i(TAG,"no of files"+String.valueOf(nooffiles));
                                System.out.println("Message C [2]: " + dis.readUTF());
                                break;
                            default:
                                doneWithInitMessages = true;

                        }
                    }
                    // keep only the file name so the received name cannot leave saveLocation
                    String name = new File(loc).getName();
                    // FileOutputStream replaces any existing file with the same name.
                    File file = new File(saveLocation, name);

                    byte[] buffer = new byte[4096];
                    int bytesRead = 0;
                    fout = new FileOutputStream(file);
                    BufferedOutputStream bi = new BufferedOutputStream(fout);
                    Log.i(TAG,String.valueOf(clientSocket.getInetAddress()));
                    long i2=1;
                    long value;
                    while (true) {

                        // Reading runs until the sender closes its socket; -1 is end of stream,
                        // not the end of the declared size.
                        bytesRead = is.read(buffer, 0, 4096);
                        // an empty file counts as fully received
                        value = size == 0 ? 100 : (i2*4096 *100)/ size;
                        ++i2;
                        if (value > 100) {
                            value=100;

                        }
                        signalActivity("progress/" + String.valueOf(value));
                        Log.i(TAG,String.valueOf(value)+"    value of i is"+String.valueOf(i2));
                        if (bytesRead == -1) {
                            Log.i(TAG,"End oF File");

                            bi.close();
                            fout.close();
                            // Only a clean end of stream is counted; an exception skips the count
                            // and leaves through a catch.
                            checking++;
                            signalActivity(checking + "  File Transfer Complete, saved as: " + name);
                            if(checking==nooffiles)
                            {
                                dis.close();
                                Log.i(TAG,"checking = no of files");

                            }
                            break;
                        }
                        bi.write(buffer, 0, bytesRead);
                        bi.flush();

                    }}

                // While fewer files than announced are done, the loop goes back to accept for the
                // next connection; a match ends the job and frees the port.
                if(checking==nooffiles){
                    signalActivity(" All File Transfer Completed Successfully");
                    Log.i(TAG,"checking = no of files");
                    // The reset lets a later intent handled by this same instance count from zero.
                    checking=0;
                    clientSocket.close();
                    serverSocket.close();
                    serviceEnabled=false;
                    stopSelf();

                }

            }



        } catch (
                IOException e) {
            Log.i(TAG,"innside service intent exception"+e.getMessage());

            signalActivity(e.getMessage());
        } catch (Exception e) {

            signalActivity(e.getMessage());
            Log.i(TAG,"innside service exception2");

        } finally {
            // whatever went wrong, let go of the port, the connection and the file
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                // a failed close leaves nothing more to release
            }
        }
        // The null bundle tells MainActivity's receiver that this job has ended.
        serverResult.send(port, null);
    }
    /**
     * Uses the same format as ClientService: the text goes under "message" and the port is the
     * result code.
     */
    public void signalActivity(String message) {
        Bundle b = new Bundle();
        b.putString("message", message);
        serverResult.send(port, b);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag stops the accept loop at its next check of serviceEnabled.
        serviceEnabled = false;
        stopSelf();
    }
}

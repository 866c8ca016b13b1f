/*
 * Shares one UDP socket across screens. start opens it on a free local port with broadcast on and
 * runs a receive thread and a send thread. send queues datagrams for ip:mPort, which the send
 * thread drains. stop closes the socket, interrupts the sender and drops unsent packets. Both
 * threads report each packet to the listeners on the main thread through post. Call setSocketPort
 * before send, because the port is read when the packet is built.
 */
package org.telteto.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public class NetUtil {

    public interface NetUtilListener {
        void onSend(String tag, byte[] data);
        void onRecv(String tag, byte[] data);
        void onListLength(int mListSize);
    }

    private static NetUtil instance;
    /**
     * Copy-on-write, so a listener can unregister itself inside a callback while forEach keeps
     * walking its snapshot.
     */
    private final CopyOnWriteArrayList<NetUtilListener> mListeners = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<DatagramPacket> mList = new LinkedBlockingQueue<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DatagramSocket mSocket;
    private Thread mSendThread;
    private int mPort;
    private String mSSID, mInetAddress;

    private NetUtil(Context context) {
        refreshWifiInfo(context);
    }

    public static NetUtil getInstance(Context context) {
        if (instance == null) instance = new NetUtil(context);
        return instance;
    }

    public void registerNetListener(NetUtilListener l) {
        mListeners.addIfAbsent(l);
    }

    public void unregisterNetListener(NetUtilListener l) {
        mListeners.remove(l);
    }

    public void refreshWifiInfo(Context context) {
        WifiInfo info = context.getApplicationContext().getSystemService(WifiManager.class).getConnectionInfo();
        // Drops the quotes Android wraps around an SSID, so "\"home\"" becomes home.
        mSSID = info.getSSID().replaceAll("^\"|\"$", "");
        int ip = info.getIpAddress();
        mInetAddress = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    public String getSSID() { return mSSID; }

    public String getInetAddress() { return mInetAddress; }

    public void setSocketPort(int port) { mPort = port; }

    public void start() {
        // A second start while the socket is open does nothing.
        if (mSocket != null) return;
        try {
            // Both threads capture this local socket, so a later stop and start can't switch them
            // to a newer one.
            DatagramSocket socket = mSocket = new DatagramSocket();
            socket.setBroadcast(true);
            new Thread(() -> {
                try {
                    while (true) {
                        // Datagrams longer than 2048 bytes are truncated.
                        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                        // Blocks until a datagram arrives. Closing the socket in stop makes this
                        // throw, which ends the thread.
                        socket.receive(p);
                        byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                        post(l -> l.onRecv(p.getAddress().getHostAddress(), data));
                    }
                } catch (IOException closed) {
                }
            }).start();
            (mSendThread = new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket p = mList.take();
                        try {
                            socket.send(p);
                            // onSend's tag is the destination address.
                            post(l -> l.onSend(p.getAddress().getHostAddress(), p.getData()));
                        } catch (Exception e) {
                            // A failed send is only printed, and the loop goes on; only an
                            // interrupt ends it.
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException stopped) {
                }
            })).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mSocket == null) return;
        mSocket.close();
        mSocket = null;
        // Wakes the sender from take. reset then discards packets queued but not sent.
        mSendThread.interrupt();
        reset();
    }

    public void send(byte[] data, String ip) {
        // Only queues the packet. It leaves once the send thread takes it, and packets queued
        // before start wait in mList.
        mList.add(new DatagramPacket(data, data.length, new InetSocketAddress(ip, mPort)));
    }

    public void reset() {
        mList.clear();
    }

    private void post(Consumer<NetUtilListener> call) {
        // The listener list is read when the runnable runs, so a listener removed between post and
        // then is skipped.
        mHandler.post(() -> mListeners.forEach(call));
    }
}

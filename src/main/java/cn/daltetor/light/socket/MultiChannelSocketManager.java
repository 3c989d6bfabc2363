/*
 * Keeps one TCP connection per light, keyed by MAC address, and routes packets built by
 * mLightProtocol. start runs two looper threads: connect requests open or reuse a LightChannel and
 * start its client, while send requests write a packet to the channel's client. Bytes received
 * from each client come back through onRecv, which assembles them per channel into fixed-length
 * packets and hands them to the protocol's parse. closeSockets stops every client and empties the
 * channel list.
 */
package cn.daltetor.light.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.daltetor.light.model.Light;
import cn.daltetor.light.socket.LightSocketClient.LightChannel;
import cn.daltetor.light.socket.LightSocketClient.LightSocketClientListener;

import java.util.ArrayList;

public class MultiChannelSocketManager extends SocketManager implements
        LightSocketClientListener {

    Context mContext;
    //保存已经打开的连接
    ArrayList<LightChannel> mAttachmentList;
    Thread mConnectThread;
    /**
     * Volatile so the wait loop in start sees the handler created on the connect thread.
     */
    volatile Handler mConnectHandler;

    /**
     * One queued send: the target channel, the light that sent it, and the bytes with their
     * length.
     */
    public static class SocketMessage {
        public Object sender;
        public Object channel;
        public byte[] data;
        public int dataLen;
    }

    public static final int COMMAND_CONNECT_SERVER = 200;

    public MultiChannelSocketManager(Context context) {
        super(context, false);
        mContext = context;
        mAttachmentList = new ArrayList<LightChannel>();
    }

    /**
     * Queues the packet for the send thread to the channel in the light's tag at the time of the
     * call. start() must have run: it returns once mSendHandler exists. It always returns true.
     */
    public boolean postMessage(Light light, byte[] data, int len) {
        SocketMessage socketMsg = new SocketMessage();
        // The channel is captured now. If the light has no tag yet, the handler drops the message.
        socketMsg.channel = light.getTag();
        socketMsg.sender = light;
        socketMsg.data = data;
        socketMsg.dataLen = len;
        mSendHandler.obtainMessage(COMMAND_SEND_PACKET, socketMsg).sendToTarget();
        return true;
    }

    /**
     * Two looper threads, both named "CommandThread": COMMAND_SEND_PACKET writes to sockets and
     * COMMAND_CONNECT_SERVER opens channels. This keeps socket work off the caller's thread and in
     * order per thread.
     */
    @Override
    public boolean start(String IpAddr, int port) {
        mSendThread = new Thread() {
            @Override
            public void run() {
                Log.d("SocketManager", "Begin CommandThread");
                this.setName("CommandThread");
                Looper.prepare();

                mSendHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case COMMAND_SEND_PACKET: {
                            SocketMessage socketMsg = (SocketMessage) msg.obj;
                            if (socketMsg == null)
                                break;
                            LightChannel channel = (LightChannel) socketMsg.channel;
                            // Packets for a light with no channel or client are dropped without
                            // notice.
                            if (channel == null || channel.mClient == null)
                                break;
                            channel.mClient.SocketSend(socketMsg.data,
                                    socketMsg.dataLen);
                            msg.obj = null;
                            super.handleMessage(msg);
                            break;
                        }
                        default:
                            break;
                        }
                    }
                };
                Looper.loop();
                Log.d("send", "End CommandThread");
            }
        };
        mSendThread.start();
        mConnectThread = new Thread() {
            @Override
            public void run() {
                Log.d("SocketManager", "Begin CommandThread");
                this.setName("CommandThread");
                Looper.prepare();

                mConnectHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case COMMAND_CONNECT_SERVER: {
                            Light light = (Light) msg.obj;
                            Log.d("light", "connect server " + light.getIp()
                                    + ",isConnecting " + isConnecting(light));
                            // Runs on the connect thread, so the synchronized list work never
                            // blocks the caller.
                            openChannel(light);
                            super.handleMessage(msg);
                            break;
                        }
                        default:
                            break;
                        }
                    }
                };
                Looper.loop();
                Log.d("send", "End CommandThread");
            }
        };
        mConnectThread.start();
        // openSockets and postMessage may follow at once: both need the threads' handlers.
        while (mSendHandler == null || mConnectHandler == null)
            Thread.yield();
        return true;
    }

    @Override
    public void queryLightState(Light light) {
        // Packets are built on the caller's thread from the light's state at this moment and sent
        // later on the send thread.
        byte[] data = mLightProtocol.queryState(light);
          postMessage(light, data, data.length);
    }

    @Override
    public void updateLightState(Light light) {
        byte[] data = mLightProtocol.updateState(light);
        postMessage(light, data, data.length);

    }

    @Override
    public boolean isConnected() {
        // The no-argument form always reports false; connection state is checked per light with
        // isConnected(Light).
        return false;
    }

    @Override
    public void turnOnLight(Light light, boolean isOn) {
        byte[] data = mLightProtocol.turnOn(light, isOn);
        postMessage(light, data, data.length);
    }

    public synchronized boolean isConnecting(Light light) {
        // Any channel in the list counts, connected or not.
        for (LightChannel at : mAttachmentList) {
            if (at.light.getMacAddr().equals(light.getMacAddr()))
                return true;
        }
        return false;
    }

    public synchronized LightChannel openChannel(Light light) {
        Log.d("MultiChannel", "openChannel " + light.getMacAddr() + ",ip="
                + light.getIp());
        LightChannel channel = null;
        // A channel with the same MAC is reused and rebound to this Light object. The loop does
        // not stop early, so the last match wins.
        for (LightChannel a : mAttachmentList) {
            if (a.light.getMacAddr().equals(light.getMacAddr())) {
                channel = a;
                a.light = light;
            }
        }
        if (channel == null) {
            channel = LightSocketClient.openChannel(mContext, light);
            mAttachmentList.add(channel);
            // New channels report received data to this manager's onRecv.
            channel.mClient.SetLightSocketClientListener(this);
        }
        // Set again for reused channels too, so the light always points at its current channel.
        light.setTag(channel);
        if (channel != null){
            Log.d("MultiChannel", "mClient connect "+channel.mClient.isConnected());
            // On a connected client this only re-broadcasts the connect event; otherwise it starts
            // the receive thread.
            channel.mClient.start();
        }
        else {
            Log.d("MultiChannel", "empty channel, error state.");
        }
        return channel;
    }

    public boolean requestConnect(Light light) {
        // Needs start to have run. It always returns true, so openSockets counts every light
        // queued, not every light connected.
        mConnectHandler.obtainMessage(COMMAND_CONNECT_SERVER, light)
                .sendToTarget();
        return true;
    }

    public int openSockets() {
        Log.d("multiChannel", "openSockets");
        int size = 0;
        for (int n = 0; n < mLightManager.getLightCount(); n++) {
            Light light = mLightManager.getLight(n);
            if (!requestConnect(light))
                continue;
            size++;
            Log.d("NioSocket", "light " + light.getMacAddr() + ",ip="
                    + light.getIp() + "connect success");
        }
        return size;
    }

    /**
     * Stops the client, marks the channel deleted, unbinds the light and broadcasts
     * SOCKET_STATE_DISCONNECT. The channel stays in mAttachmentList; closeSockets clears the list
     * afterwards.
     */
    public void closeChannel(LightChannel channel) {
        channel.mClient.stop();
        channel.mDelete = true;
        channel.light.setTag(null);
        Intent in = new Intent();
        in.setAction(SocketClient.SOCKET_STATE_CHANGED);
        in.putExtra("state", SocketClient.SOCKET_STATE_DISCONNECT);
        in.putExtra("id", channel.light.getId());
        in.putExtra("mac", channel.light.getMacAddr());
        mContext.sendBroadcast(in);
    }

    public synchronized void closeSockets() {
        // Each channel is closed before the list is cleared, so every light's tag is reset to
        // null.
        for (int i = 0; i < mAttachmentList.size(); i++) {
            LightChannel at = mAttachmentList.get(i);
            closeChannel(at);
        }
        mAttachmentList.clear();
    }

    public boolean isConnected(Light light) {
        LightChannel channel = (LightChannel) light.getTag();
        if (channel == null) {
            Log.d("light", "chnanel is empty");
            return false;
        }
        Log.d("light", "light " + light.getMacAddr() + ",connected="
                + channel.mClient.isConnected());
        return channel.mClient.isConnected();
    }

    @Override
    public void onRecv(LightChannel channel, byte[] buffer, int length) {
        // Frames bytes per channel. A byte is kept when it matches the header at position 0 or
        // comes later; a mismatched header byte is skipped without advancing. For example, 00 FD
        // ... drops the 00 and starts the packet at FD. At 15 bytes the packet is parsed and the
        // position resets. This runs on each client's receive thread.
        for (int i = 0; i < length; i++) {
            byte b = buffer[i];
            if (mLightProtocol.checkHeader(b, channel.mCmdBufPos)) {
                channel.mCmdBuf[channel.mCmdBufPos++] = b;
                if (channel.mCmdBufPos == mLightProtocol
                        .getPacketLen(channel.mCmdBuf)) {
                    Light light=channel.light;
                    mLightProtocol.parse(this,light,
                            channel.mCmdBuf, channel.mCmdBufPos);
                    channel.mCmdBufPos = 0;
                }
            }
        }

    }

    @Override
    public void turnOnAllLight(Light light, boolean isOn) {
        // The light argument is not used; one power packet is queued for every light in the
        // manager.
        for (int n = 0; n < mLightManager.getLightCount(); n++) {
            turnOnLight(mLightManager.getLight(n), isOn);
        }
    }

}

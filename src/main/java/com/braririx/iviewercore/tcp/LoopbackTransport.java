/*
 * Echoes every sent packet back to the same system as received data, with no network involved.
 * send counts the bytes both ways and posts them to a Handler bound to the looper of the thread
 * that built the transport. handleMessage later hands them to the system's feedback handler. start
 * and stop only switch the connected state and notify the system.
 */
package com.braririx.iviewercore.tcp;

import android.os.Handler;
import android.os.Message;

import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.net.ProtocolBase;
import com.braririx.iviewercore.util.ParamMap;

public class LoopbackTransport extends Transport implements Handler.Callback {
    private final Handler handler = new Handler(this);

    public LoopbackTransport(NetRemoteSystem system, ParamMap params) {
        super(system, params);
    }

    @Override    
    public void fillStatus(ParamMap status) {
        // Reports connected whatever the state, and removes any host entry already in the map.
        status.put("type", getProtocol());
        status.put("connected", true);
        status.put("received", received);
        status.remove("host");
    }

    @Override    
    public void start() {
        // The state is set before the system is notified of the connection.
        state = ConnectionState.CONNECTED;
        system.requestConnect();
    }

    @Override    
    public void stop() {
        // The guard keeps dropConnection from being reported twice, or without a prior start.
        if (state == ConnectionState.CONNECTED) {
            state = ConnectionState.NOT_INITIALIZED;
            system.dropConnection();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 1 carries loopback bytes. Returning false for other codes leaves them to the
        // Handler's own handling.
        if (msg.what != 1) // Loopback data in message
            return false;
        
        NetRemoteSystem system = this.system;
        if (system != null) {
            ProtocolBase protocol = system.getFeedbackHandler();
            if (protocol != null)
                protocol.receive((byte[])msg.obj);
        }

        return true;
    }

    @Override    
    public void send(byte[] data) {
        // Bytes count as sent and received at once, since this same system gets them back
        // asynchronously on the handler's thread.
        sent += data.length;
        received += data.length;
        // NB If there's no recipient the message is dropped.
        handler.sendMessage(handler.obtainMessage(1, data));
    }

    @Override
    public String getProtocol() {
        return "loopback";
    }
}

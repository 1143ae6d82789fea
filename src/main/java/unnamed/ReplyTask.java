/*
 * Sends one reply Message to a client's Messenger. It echoes the request id in arg1 so the client
 * can match the reply to its request, puts the JSON result as text under "result" and puts any
 * error under "error".
 */
package unnamed;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.garlalin.DradaLinService;

import org.json.JSONObject;

/** One reply to a client's request: arg1 is the request id, data holds result and/or error. */
public final class ReplyTask implements Runnable {
    public final Messenger messenger;
    public final int requestId;
    public final DradaLinService service;
    public final JSONObject body;
    public final String error;

    public ReplyTask(Messenger messenger, int requestId, DradaLinService service, JSONObject body, String error) {
        this.messenger = messenger;
        this.requestId = requestId;
        this.service = service;
        this.body = body;
        this.error = error;
    }

    @Override
    public void run() {
        // obtain takes a Message from the shared pool, and send hands it over, so it is not used
        // again here.
        Message message = Message.obtain();
        message.arg1 = requestId;
        Bundle data = new Bundle();
        // Either key may be missing and both may be present, so clients tell a result from an
        // error by which key is set.
        if (body != null) {
            data.putString("result", body.toString());
        }
        if (error != null) {
            data.putString("error", error);
        }
        message.setData(data);
        try {
            messenger.send(message);
        } catch (RemoteException deadClient) {
            // A client that has died cannot be answered, so the failure is only logged through
            // ErrorLog.
            ErrorLog.record(service, deadClient);
        }
    }
}

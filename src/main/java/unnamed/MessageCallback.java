/*
 * Dispatches each bound-client message by its command name on the handler's thread. It either
 * answers at once through DradaLinService.replyToClient or hands longer work to the worker pool as
 * a VpnStartTask, whose last argument picks the job. Any exception while parsing or dispatching,
 * including bad payload JSON, is turned into an error reply.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.garlalin.DradaLinService;

import org.json.JSONObject;

/**
 * The bound client's requests: data "command" and "payload" (JSON), arg1 the request id, replyTo
 * the client. Each request gets one reply, with "result" or "error".
 */
public final class MessageCallback implements Handler.Callback {
    public final DradaLinService service;

    public MessageCallback(DradaLinService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message message) {
        DradaLinService service = this.service;
        Messenger replyTo = message.replyTo;
        int requestId = message.arg1;
        Bundle data = message.getData();
        try {
            String command = data.getString("command", "");
            String payloadText = data.getString("payload");
            // A missing payload is taken as an empty object; malformed JSON throws and ends in the
            // catch below.
            JSONObject payload = payloadText != null ? new JSONObject(payloadText) : new JSONObject();
            switch (command) {
                case "start":
                    // A start is refused while connected, and also while a start is running unless
                    // that start is marked retryable.
                    if (service.active || service.starting && !service.retryable) {
                        error(replyTo, requestId, Messages.text("native.message021"));
                    } else {
                        service.start(payload, replyTo, requestId);
                    }
                    break;
                case "stop":
                    service.stop(false);
                    // The reply carries the statusJson read after stop(false) returns.
                    DradaLinService.replyToClient(service, replyTo, requestId, service.statusJson(), null, 8);
                    break;
                case "status":
                    DradaLinService.replyToClient(service, replyTo, requestId, service.statusJson(), null, 8);
                    break;
                case "healthCheck":
                    DradaLinService.probeHealth(service, replyTo, requestId, 0);
                    break;
                case "resources":
                    service.workerPool.execute(new VpnStartTask(service, payload, replyTo, requestId, 1));
                    break;
                case "probe":
                    service.workerPool.execute(new VpnStartTask(service, payload, replyTo, requestId, 2));
                    break;
                case "test":
                    if (service.active) {
                        error(replyTo, requestId, Messages.text("native.message023"));
                    } else if (service.starting) {
                        error(replyTo, requestId, Messages.text("native.message021"));
                    } else {
                        // starting is set on the handler thread before the task is queued, so a
                        // second test that arrives in the meantime is refused.
                        service.starting = true;
                        service.workerPool.execute(new VpnStartTask(service, payload, replyTo, requestId, 3));
                    }
                    break;
                default:
                    error(replyTo, requestId, Messages.text("native.message024"));
            }
        } catch (Throwable e) {
            // describeError gets no config here, so only its pattern passes mask the message.
            error(replyTo, requestId, Background.describeError(Messages.text("native.message025"), e, null));
        }
        // Returning true marks the message as handled, so the Handler's own handleMessage is not
        // called.
        return true;
    }

    private void error(Messenger replyTo, int requestId, String text) {
        DradaLinService.replyToClient(service, replyTo, requestId, null, text, 4);
    }
}

/*
 * Republishes every event it receives on a ZeroMQ PUB socket bound to port 5560, as the event
 * name, a space, then the event's JSON, so subscribers can filter by name prefix.
 */
package brilato.modules.realtimeapi;

import brilato.event.Event;
import brilato.event.EventListener;
import brilato.util.CommonUtils;
import brilato.util.MQUtils;

import org.zeromq.ZMQ;

public class RealTimePublisher implements EventListener {

    private ZMQ.Socket publisher = MQUtils.INSTANCE.getBoundedSocket(ZMQ.PUB,"tcp://*:5560");

    public RealTimePublisher() {
        CommonUtils.getLogger(RealTimePublisher.class).debug("Publishing on *:5560");
    }

    @Override
    public void onEvent(Event event) {
        publisher.send(event.event_name+' '+event.toJSON().toString());
    }
}

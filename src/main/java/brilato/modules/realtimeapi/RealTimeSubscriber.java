/*
 * Loops receiving RealTimeRequest messages from a ZeroMQ SUB socket on localhost port 5561, turns
 * each JSON payload into an Event and sends it into EventSystem. An interrupt during the pause
 * between events ends the loop.
 */
package brilato.modules.realtimeapi;

import brilato.event.Event;
import brilato.event.EventSystem;
import brilato.records.GenericRecord;
import brilato.records.Record;
import brilato.util.CommonUtils;
import brilato.util.MQUtils;

import org.apache.logging.log4j.Logger;
import org.zeromq.ZMQ;

public class RealTimeSubscriber implements Runnable {

    private static Logger logger = CommonUtils.getLogger(RealTimeSubscriber.class);

    public RealTimeSubscriber() {
    }

    @Override
    public void run() {
        ZMQ.Socket subscriber = MQUtils.INSTANCE.getConnectedSocket(ZMQ.SUB,"tcp://localhost:5561");
        logger.debug("Listening on *:5561");

        // ZeroMQ filters by byte prefix, so the trailing space keeps out topics that merely start
        // with RealTimeRequest.
        String filter = "RealTimeRequest ";
        subscriber.subscribe(filter.getBytes());
        String event;
        String message;

        boolean shouldRun = true;
        while (shouldRun ) {
            message = subscriber.recvStr(0).trim();
            // Strip the first two space-separated tokens, keeping the JSON payload
            event = message.substring(message.split(" ")[0].length()+1+message.split(" ")[1].length()).trim();

            try {
                Event e = (Event)Record.fromJSON(event);
                EventSystem.send(e);
                // Pauses 20 ms after each forwarded event; a parse failure skips the pause.
                Thread.sleep(20);
            }catch(InterruptedException interrupt){
                logger.warn("Thread interrupted"+interrupt);
                shouldRun = false;
                Thread.currentThread().interrupt();
            }catch (GenericRecord.JsonToGenericRecordException | ClassCastException e){
                logger.warn("Could not parse: "+e.getMessage());
            }
        }

    }



}

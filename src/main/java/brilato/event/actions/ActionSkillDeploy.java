package brilato.event.actions;

import brilato.event.Event;

/**
 * Sends a skill to the controller at another address.
 */
public class ActionSkillDeploy extends Event {
    public String id;
    public String address;
    /**
     * A boxed Integer, so it can be null, unlike ResponseWebServerPort.port.
     */
    public Integer port;
}

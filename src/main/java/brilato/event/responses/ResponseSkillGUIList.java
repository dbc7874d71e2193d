package brilato.event.responses;

import brilato.event.Event;
import brilato.records.Record;

import java.util.List;

/**
 * The GUIs of the current skill.
 */
public class ResponseSkillGUIList extends Event {
    public List<GUIInfo> portsToGUI;

    /**
     * Where a GUI of the skill can be reached.
     */
    public static class GUIInfo extends Record {
        /**
         * An int, so a GUIInfo whose port is never set carries 0, not null.
         */
        public int port;
        public String name;
        public String address;
    }

    public static class Builder extends Event.Builder<ResponseSkillGUIList> {
        public Builder() {
            super(new ResponseSkillGUIList());
        }

        /**
         * The list is stored as given; if this is never called, portsToGUI stays null.
         */
        public Builder portsToGUI(List<GUIInfo> portsToGUI) {
            event.portsToGUI = portsToGUI;
            return this;
        }
    }
}

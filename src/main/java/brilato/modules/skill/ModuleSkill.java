/*
 * Tracks a skill's paused and terminated state and announces each change by sending an action
 * event through EventSystem. Each call returns false and sends nothing when the state is already
 * as asked. terminate acts at most once, and subclasses add their own stopping on top of it.
 */
package brilato.modules.skill;

import brilato.event.EventSystem;
import brilato.event.actions.ActionSkillPause;
import brilato.event.actions.ActionSkillResume;
import brilato.event.actions.ActionSkillTerminate;
import brilato.util.CommonUtils;

import org.apache.logging.log4j.Logger;

public abstract class ModuleSkill {

    private static Logger logger = CommonUtils.getLogger(ModuleSkill.class);

    private boolean paused = false;

    private boolean terminated = false;

    abstract public String getId();

    abstract public String getName();


    abstract public String getInstance();


    public boolean isPaused() { return paused; }

    public boolean pause() {
        // The event goes out before the flag is set, whereas resume clears the flag first; if the
        // send throws here, paused stays false.
        if (paused) return false;

        ActionSkillPause event = new ActionSkillPause.Builder().buildEvent();
        EventSystem.send(event);

        paused = true;
        return true;
    }

    public boolean resume() {
        if (!paused) return false;

        paused = false;

        ActionSkillResume event = new ActionSkillResume.Builder().buildEvent();
        EventSystem.send(event);

        return true;
    }

    public boolean terminate(boolean terminateNow) {
        if (!terminated) {
            // Set before sending, so a second call returns false even if this call's send throws.
            terminated = true;

            ActionSkillTerminate event = new ActionSkillTerminate.Builder().buildEvent();
            EventSystem.send(event);

            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), getName());
    }
}

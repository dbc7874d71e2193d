package brilato.skills;

import brilato.event.EventSystem;
import brilato.event.actions.ActionSkillConnect;
import brilato.event.actions.ActionSkillTerminate;
import brilato.modules.skill.SkillProcess;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Main class of a skill's JVM: connects to the broker and tells the skill module which skill it is, by
 * the token it was started with or, when started by hand, by the name in its skill.properties. Exits
 * when told to terminate, and ends when the broker goes.
 */
public class Skill {

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        // A missing resource leaves the name null, and the skill is then known only by its token.
        try (InputStream inputStream = Skill.class.getResourceAsStream("/skill.properties")) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        }
        String name = properties.getProperty("name");
        // Registered before connecting, so it is in place for any event the connection delivers.
        EventSystem.addEventListener(event -> {
            if (event instanceof ActionSkillTerminate) {
                System.exit(0);
            }
        });
        // With no skill.properties the client name reads "skill null".
        EventSystem.connectToBroker("skill " + name);
        EventSystem.send(new ActionSkillConnect.Builder()
                .token(System.getenv(SkillProcess.TOKEN_VARIABLE)).name(name).buildEvent());
        // Blocks until the event system stops. A terminate action ends the JVM first.
        EventSystem.runUntilStopped();
    }
}

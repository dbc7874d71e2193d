package brilato.autobehavior

import brilato.event.EventSystem
import brilato.event.senses.SenseSkillIdle

/**
 * Hands the robot back to its default automatic behaviour once no skill runs, by telling the firmware
 * that the skills are idle.
 */
fun setDefault() {
    EventSystem.send(SenseSkillIdle.Builder().buildEvent())
}

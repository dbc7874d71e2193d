/*
 * A skill backed by a local child process: id and name come from the process's skill info, the
 * instance id is that process's random UUID, and terminating the skill also stops the process.
 */
package brilato.modules.skill;

public class LocalModuleSkill extends ModuleSkill {

    private LocalSkillInfo skillInfo;

    private SkillProcess skillProcess;

    public LocalModuleSkill(SkillProcess skillProcess) {
        this.skillInfo = skillProcess.getSkillInfo();
        this.skillProcess = skillProcess;
    }

    @Override
    public String getId() {
        return skillInfo.getId();
    }

    @Override
    public String getName() {
        return skillInfo.getName();
    }

    @Override
    public String getInstance(){
        return skillProcess.getInstance();
    }

    @Override
    public boolean terminate(boolean terminateNow) {
        // Only the first successful terminate touches the process: with terminateNow set it kills
        // the process and waits, otherwise a forced kill is scheduled after
        // SkillProcess.TERMINATE_TIMEOUT ms.
        if(super.terminate(terminateNow)) {
            if (terminateNow) {
                skillProcess.terminateNow();
            } else {
                skillProcess.scheduleTermination();
            }
            return true;
        }
        return false;
    }

    public SkillProcess getProcess(){ return skillProcess; }
}

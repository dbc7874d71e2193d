package brilato.modules.skill;

import java.util.UUID;

/**
 * A skill that runs elsewhere and connected by name; its id is its name.
 */
public class RemoteModuleSkill extends ModuleSkill {

    private final String name;

    /**
     * A new random UUID for each object, so two skills connected under one name still get distinct
     * instances.
     */
    private final String instance = UUID.randomUUID().toString();

    public RemoteModuleSkill(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInstance() {
        return instance;
    }
}

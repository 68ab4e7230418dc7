// Stand-in for the MRPGNPC plug-in's mob: a zombie that players can hit and kill.
package com.fenviria.MRPGNPC.NPCs;

import cn.nukkit.entity.mob.EntityZombie;
import cn.nukkit.level.format.FullChunk;
import cn.nukkit.nbt.tag.CompoundTag;

import java.util.ArrayList;
import java.util.List;

public class MobNPC extends EntityZombie {
    private final String mobFeature;
    private final List<String> activeattackcreature = new ArrayList<>();
    private final List<String> unattractivecreature = new ArrayList<>();

    public MobNPC(FullChunk chunk, CompoundTag nbt, String mobFeature) {
        super(chunk, nbt);
        this.mobFeature = mobFeature;
    }

    public String getMobFeature() {
        return mobFeature;
    }

    public List<String> getActiveattackcreature() {
        return activeattackcreature;
    }

    public List<String> getUnattractivecreature() {
        return unattractivecreature;
    }
}

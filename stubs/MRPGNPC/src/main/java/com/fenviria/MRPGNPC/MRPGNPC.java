// Stand-in for the MRPGNPC plug-in, which can't be had: it holds only what MDungeon calls.
package com.fenviria.MRPGNPC;

import cn.nukkit.command.CommandSender;
import cn.nukkit.entity.Entity;
import cn.nukkit.level.Location;
import cn.nukkit.plugin.PluginBase;

import com.fenviria.MRPGNPC.NPCs.MobNPC;

public class MRPGNPC extends PluginBase {
    public static MRPGNPC mrpgnpc;

    @Override
    public void onLoad() {
        mrpgnpc = this;
    }

    /**
     * Creates the mob in the location's level, named after mobFile, and shows it to nobody: the
     * caller spawns it to whom it chooses.
     */
    public MobNPC spawnNPC(CommandSender sender, String mobFile, Location location, String mobFeature) {
        MobNPC npc = new MobNPC(location.getLevel().getChunk(location.getChunkX(), location.getChunkZ(), true), Entity.getDefaultNBT(location, null, (float) location.yaw, (float) location.pitch), mobFeature);
        npc.setNameTag(mobFile);
        return npc;
    }
}

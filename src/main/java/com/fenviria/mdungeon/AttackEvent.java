/*
 * Three listeners update the count map of the room an event belongs to. Mob deaths are linked to a
 * room through DataPacketLimit.limitEntities, while player deaths and player damage find the room
 * by scanning membership with MDungeon.getPlayerRoom. The nested killedMobs map is created on the
 * first kill in a room.
 */
package com.fenviria.mdungeon;

import cn.nukkit.Player;
import cn.nukkit.entity.Entity;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.entity.EntityDamageEvent;
import cn.nukkit.event.entity.EntityDeathEvent;
import cn.nukkit.event.player.PlayerDeathEvent;

import com.fenviria.MRPGNPC.NPCs.MobNPC;

import java.util.HashMap;
import java.util.Map;

/**
 * Tallies per-room statistics into each room's count map: kills per mob file under "killedMobs",
 * player deaths under "deathTimes" and damage taken by players under "beDamaged".
 */
public class AttackEvent implements Listener {

    @EventHandler
    public void onPlayerKillMob(EntityDeathEvent event){
        Entity mob = event.getEntity();
        if (mob instanceof MobNPC && DataPacketLimit.limitEntities.containsKey(mob.getId())) {
            Room room = MDungeon.rooms.get(DataPacketLimit.limitEntities.get(mob.getId()));
            // The mob file is the segment after the first colon of the mob feature, so a feature
            // of "a:b" is counted under "b".
            String mobFile = (((MobNPC) mob).getMobFeature().split(":"))[1];
            if (room.count.containsKey("killedMobs")){
                if (((Map<String, Integer>) room.count.get("killedMobs")).containsKey(mobFile)){
                    ((Map<String, Integer>) room.count.get("killedMobs")).put(mobFile, ((Map<String, Integer>) room.count.get("killedMobs")).get(mobFile) + 1);
                }else {
                    ((Map<String, Integer>) room.count.get("killedMobs")).put(mobFile, 1);
                }
            }else{
                Map<String, Integer> map = new HashMap<>();
                map.put(mobFile, 1);
                room.count.put("killedMobs", map);
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event){
        Player player = event.getEntity();
        if (MDungeon.getPlayerRoom(player) != null){
            Room room = MDungeon.getPlayerRoom(player);
            if (room.count.containsKey("deathTimes")){
                // The stored count is read back through toString and parseInt, so successive
                // deaths store 1, then 2, then 3.
                room.count.put("deathTimes", Integer.parseInt(room.count.get("deathTimes").toString()) + 1);
            }else{
                room.count.put("deathTimes", 1);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageEvent event){
        if (event.getEntity() instanceof Player player){
            Room room = MDungeon.getPlayerRoom(player);
            if (room != null){
                // Each hit's final damage is cast to int before it is added, so hits of 3.7 and
                // 2.5 store 3 and then 3 + 2 = 5, not 6.2.
                room.count.merge("beDamaged", (int) event.getFinalDamage(), (sum, damage) -> (int) sum + (int) damage);
            }
        }
    }

}

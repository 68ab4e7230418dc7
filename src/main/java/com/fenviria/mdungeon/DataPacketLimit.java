/*
 * Hides chosen entities and players from clients outside their room by cancelling the outgoing
 * spawn packets. Both maps key an entity id to a room id, and a spawn packet for a listed id
 * reaches a player only when MDungeon.rooms holds that room and the player is among its players.
 */
package com.fenviria.mdungeon;

import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.server.DataPacketSendEvent;
import cn.nukkit.network.protocol.AddEntityPacket;
import cn.nukkit.network.protocol.AddPlayerPacket;
import cn.nukkit.network.protocol.DataPacket;

import java.util.concurrent.ConcurrentHashMap;

public class DataPacketLimit implements Listener {
    /**
     * Maps an entity id to a room id; AttackEvent also reads it to credit kills to a room.
     */
    public static ConcurrentHashMap<Long, Long> limitEntities = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Long, Long> limitPlayers = new ConcurrentHashMap<>();

    @EventHandler
    public void onNPCSpawn(DataPacketSendEvent event){
        DataPacket packet = event.getPacket();
        if (packet instanceof AddEntityPacket && limitEntities.containsKey(((AddEntityPacket) packet).entityUniqueId)){
            long roomid = limitEntities.get(((AddEntityPacket) packet).entityUniqueId);
            Room room= MDungeon.rooms.get(roomid);
            // A room id with no room behind it hides the entity from every player.
            if (room == null || !room.getPlayers().contains(event.getPlayer())){
                event.setCancelled();
            }
        }
    }

    @EventHandler
    public void onPlayerSpawn(DataPacketSendEvent event){
        DataPacket packet = event.getPacket();
        if (packet instanceof AddPlayerPacket && limitPlayers.containsKey(((AddPlayerPacket) packet).entityUniqueId)){
            long roomid = limitPlayers.get(((AddPlayerPacket) packet).entityUniqueId);
            Room room= MDungeon.rooms.get(roomid);
            if (room == null || !room.getPlayers().contains(event.getPlayer())){
                event.setCancelled();
            }
        }
    }
}

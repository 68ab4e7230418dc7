/*
 * Runs room scripts through the scheduler and checks their effects. A script is a list of lines,
 * each holding an action, its ~-separated arguments and what follows: jump(n) to script line n,
 * Finish or Defeat; "|" puts several actions on one line. Tests set the lines and tick past the
 * countdown. They then check the players, the mobs, the packet filters in DataPacketLimit and
 * whether the room is still in MDungeon.rooms.
 */
package com.fenviria.mdungeon;

import cn.nukkit.Player;
import cn.nukkit.entity.Entity;
import cn.nukkit.event.entity.EntityDamageEvent;
import cn.nukkit.event.player.PlayerDeathEvent;
import cn.nukkit.item.Item;
import cn.nukkit.level.Level;
import cn.nukkit.network.protocol.AddEntityPacket;
import cn.nukkit.network.protocol.AddPlayerPacket;
import cn.nukkit.network.protocol.RemoveEntityPacket;
import cn.nukkit.network.protocol.SpawnParticleEffectPacket;
import com.fenviria.MRPGNPC.NPCs.MobNPC;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

class RoomTest extends PluginHost {
    Room room;

    @BeforeEach
    void createRoom() throws Exception {
        enableWithCave();
        // The framework keeps one world for the whole class, so mobs left from earlier tests are
        // closed first.
        Arrays.stream(alice.getLevel().getEntities()).filter(e -> e instanceof MobNPC).forEach(Entity::close);
        Map<UUID, Player> online = Map.of(alice.getUniqueId(), alice, bob.getUniqueId(), bob);
        lenient().when(alice.getServer().getOnlinePlayers()).thenReturn(online);
        // Chunk 0,0 is marked loaded for both players, so entities spawned there are sent to them.
        alice.usedChunks.put(Level.chunkHash(0, 0), true);
        bob.usedChunks.put(Level.chunkHash(0, 0), true);
        room = create(alice, "");
        room.setFinishedMessages(List.of("You won"));
        room.setDefeatedMessages(List.of("You lost"));
    }

    /** Sets the script and runs the countdown until the room starts, which runs line 0 once. */
    private void start(String... conditions) {
        room.setConditions(Arrays.asList(conditions));
        tick(40);
        assertTrue(room.isStarted());
    }

    private List<MobNPC> mobs() {
        return Arrays.stream(alice.getLevel().getEntities()).filter(e -> e instanceof MobNPC && !e.isClosed()).map(e -> (MobNPC) e).toList();
    }

    @Test
    void countdownStartsTheRoomAndTeleportsItsPlayers() throws Exception {
        tick(1);
        verify(alice).sendTitle("", "§b2");
        tick(20);
        // The subtitle counts down in seconds over the 40 ticks: 2 near the start, then 1 twenty
        // ticks later.
        verify(alice).sendTitle("", "§b1");
        assertFalse(room.isStarted());

        start("checkCountDown-jump(0)");
        // Starting teleports the players to cave's Location, 0, 64, 0.
        assertEquals(0, alice.getX());
        assertEquals(64, alice.getY(), 0.01);
        alice.spawnTo(bob);
        assertTrue(sent(bob, AddPlayerPacket.class).isEmpty());
        // Bob is not in the room, so the test expects no spawn of alice for him and her entity
        // removed from his view.
        assertTrue(sent(bob, RemoveEntityPacket.class).stream().anyMatch(pk -> pk.eid == alice.getId()));
    }

    @Test
    void summonMobSpawnsOnceToTheRoomOnly() throws Exception {
        start("summonMob-zombie~world~1~64~1~0~0-jump(1)", "checkCountDown-jump(1)");
        tick(3);

        assertEquals(1, mobs().size());
        MobNPC mob = mobs().get(0);
        assertEquals("zombie", mob.getNameTag());
        // The feature reads MDungeon:<mob>:<room name>:<room id>.
        assertEquals("MDungeon:zombie:my room:" + room.getId(), mob.getMobFeature());
        assertEquals(List.of("MDungeon"), mob.getActiveattackcreature());
        // The mob is tied to the room, and bob, who is outside it, is expected to get no
        // AddEntityPacket for it.
        assertEquals(room.getId(), DataPacketLimit.limitEntities.get(mob.getId()));
        assertEquals(1, sent(alice, AddEntityPacket.class).stream().filter(pk -> pk.entityUniqueId == mob.getId()).count());

        mob.spawnTo(bob);
        assertTrue(sent(bob, AddEntityPacket.class).isEmpty());
    }

    @Test
    void everyPartOfAPipedLineActs() throws Exception {
        start("transportPlayers-world~5~70~6-jump(1)|messageToAll-hello~there-jump(1)|titleToAll-Boss~Run-jump(1)"
                + "|spawnParticle-minecraft:heart~1~2~3-jump(1)", "checkCountDown-jump(1)");
        tick(3);

        assertEquals(5, alice.getX());
        assertEquals(70, alice.getY(), 0.01);
        assertEquals(6, alice.getZ());
        // messageToAll sends each ~-separated part as its own message, and titleToAll takes a
        // title and then a subtitle.
        verify(alice).sendMessage("hello");
        verify(alice).sendMessage("there");
        verify(alice).sendTitle("Boss", "Run");
        List<SpawnParticleEffectPacket> particles = sent(alice, SpawnParticleEffectPacket.class);
        assertEquals(1, particles.size());
        assertEquals("minecraft:heart", particles.get(0).identifier);
        assertEquals(3, particles.get(0).position.z);
    }

    @Test
    void killsFinishTheRoomAndItsMobsGo() throws Exception {
        // An entry for another room id, which closing this room must leave alone.
        DataPacketLimit.limitEntities.put(999L, room.getId() + 1);
        start("summonMob-zombie~world~1~64~1~0~0-jump(1)|summonMob-zombie~world~2~64~2~0~0-jump(1)", "accumulativeKillMob-zombie~1-Finish");
        tick(2);
        assertTrue(MDungeon.rooms.containsKey(room.getId()));

        // One kill meets the count of 1, and the room finishes on the next tick, which also closes
        // the other zombie.
        mobs().get(0).kill();
        tick(1);

        assertFalse(MDungeon.rooms.containsKey(room.getId()));
        verify(alice).sendMessage("You won");
        assertTrue(mobs().isEmpty());
        assertEquals(Map.of(999L, room.getId() + 1), DataPacketLimit.limitEntities);
        assertFalse(DataPacketLimit.limitPlayers.containsKey(alice.getId()));
    }

    @Test
    void damageThenDeathDefeatTheRoom() {
        start("accumulativeBeDamaged-5-jump(1)", "accumulativeDeath-1-Defeat");
        alice.getServer().getPluginManager().callEvent(new EntityDamageEvent(alice, EntityDamageEvent.DamageCause.CUSTOM, 3));
        tick(1);
        alice.getServer().getPluginManager().callEvent(new EntityDamageEvent(alice, EntityDamageEvent.DamageCause.CUSTOM, 3));
        tick(2);
        assertTrue(MDungeon.rooms.containsKey(room.getId()));

        alice.getServer().getPluginManager().callEvent(new PlayerDeathEvent(alice, new Item[0], "", 0));
        tick(1);

        assertFalse(MDungeon.rooms.containsKey(room.getId()));
        verify(alice).sendMessage("You lost");
        verify(alice, times(0)).sendMessage("You won");
    }

    @Test
    void checkCountDownHoldsUntilTheSetCountRunsOut() {
        start("setCountDown-3-jump(1)", "checkCountDown-Finish");
        // setCountDown-3 gives three ticks: after two the room is still open, and the third
        // finishes it.
        tick(2);
        assertTrue(MDungeon.rooms.containsKey(room.getId()));
        tick(1);
        assertFalse(MDungeon.rooms.containsKey(room.getId()));
    }

    @Test
    void aRoomLeftEmptyIsClosedAfter100Ticks() {
        command(alice, "Dungeon quit");
        // An empty room is closed 100 ticks later, so it is still open after 90 ticks and gone
        // after 110.
        tick(90);
        assertTrue(MDungeon.rooms.containsKey(room.getId()));
        tick(20);
        assertFalse(MDungeon.rooms.containsKey(room.getId()));
    }
}

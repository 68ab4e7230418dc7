/*
 * Exercises the plug-in's room forms as a player would use them: each test runs a Dungeon
 * subcommand, answers the last form sent with the JSON a client returns, and checks the room held
 * in MDungeon and the messages sent. The @BeforeEach enables a fresh plug-in with the dungeon
 * "cave", whose limit of 2 players and 40-tick countdown the full-room and started-room cases rely
 * on.
 */
package com.fenviria.mdungeon;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.network.protocol.ModalFormRequestPacket;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.powernukkit.tests.api.MockPlayer;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

class GuiTest extends PluginHost {
    /**
     * A third player, needed because the room is full once alice and bob are in it.
     */
    @MockPlayer(name = "carol")
    Player carol;

    @BeforeEach
    void enableWithTheCave() throws Exception {
        enableWithCave();
    }

    @Test
    void createMakesTheRoomFromTheDungeonAndRefusesASecond() throws Exception {
        Room room = create(alice, "");

        assertEquals("my room", room.getRoomname());
        assertEquals("cave", room.getDungeonConfigName());
        assertEquals(2, room.getPlayersLimit());
        assertEquals(List.of(alice), room.getPlayers());
        // The level comes from cave's Location "world:0:64:0:0:0".
        assertEquals("world", room.getLocation().getLevel().getName());
        verify(alice).sendMessage("You have joined room.");

        command(alice, "Dungeon create");
        // Answers the create form again, with another room name, from a player who already has a
        // room, so only one room may result.
        answer(alice, "[0,\"other\",\"\",true]");
        verify(alice).sendMessage("You have already in a room!");
        assertEquals(1, MDungeon.rooms.size());
    }

    @Test
    void joinListsTheRoomAndJoinsAnOpenOne() throws Exception {
        Room room = create(alice, "");

        command(bob, "Dungeon join");
        List<ModalFormRequestPacket> forms = sent(bob, ModalFormRequestPacket.class);
        // Each room is a button reading id|name|dungeon|players/limit|mark, here one of two
        // players.
        assertTrue(forms.get(0).data.contains("\"" + room.getId() + "|my room|cave|1/2|⭕\""), forms.get(0).data);
        // The index of the button pressed, which is the only room here.
        answer(bob, "0");

        assertSame(room, MDungeon.getPlayerRoom(bob));
        verify(bob).sendMessage("You have joined room.");
    }

    @Test
    void aPasswordRoomAsksForThePassword() throws Exception {
        Room room = create(alice, "secret");

        command(bob, "Dungeon join");
        answer(bob, "0");
        // This second answer fills the password form's single text field.
        answer(bob, "[\"wrong\"]");
        verify(bob).sendMessage("The password is wrong!");
        assertNull(MDungeon.getPlayerRoom(bob));

        command(bob, "Dungeon join");
        answer(bob, "0");
        answer(bob, "[\"secret\"]");
        assertSame(room, MDungeon.getPlayerRoom(bob));
    }

    @Test
    void aFullRoomAndAStartedRoomAreRefused() throws Exception {
        Room room = create(alice, "");
        command(bob, "Dungeon join");
        answer(bob, "0");

        command(carol, "Dungeon join");
        // Alice and bob already fill cave's limit of 2.
        answer(carol, "0");
        verify(carol).sendMessage("The room is occupied");

        // Bob is taken out of the list directly, so the room has space again and only its started
        // state can refuse carol.
        room.getPlayers().remove(bob);
        // 41 ticks pass cave's 40-tick countdown.
        tick(41);
        assertTrue(room.isStarted());
        command(carol, "Dungeon join");
        answer(carol, "0");
        verify(carol).sendMessage("The room has started!");
        assertEquals(List.of(alice), room.getPlayers());
    }

    @Test
    void aButtonOfARoomClosedSinceTheListIsIgnored() throws Exception {
        Room room = create(alice, "");
        command(bob, "Dungeon join");
        // The room closes after bob was sent the list but before he answers, so his button names a
        // room that is gone.
        room.cancel();

        // Drops earlier calls on the server mock, so the check below sees only what handling this
        // answer does.
        clearInvocations(Server.getInstance());
        answer(bob, "0");
        // The plug-in manager logs a listener's exception with a text from the server's language.
        verify(Server.getInstance(), never()).getLanguage();
        assertNull(MDungeon.getPlayerRoom(bob));
    }

    @Test
    void quitLeavesTheRoom() throws Exception {
        Room room = create(alice, "");

        command(alice, "Dungeon quit");
        verify(alice).sendMessage("Quit the room");
        assertTrue(room.getPlayers().isEmpty());

        command(alice, "Dungeon quit");
        verify(alice).sendMessage("You 're not in a room");
    }
}

/*
 * Tests the commands and messages a room runs when its script finishes or is defeated, and the
 * syntax of a command line. A number and colon come first, "||" separates alternatives of which
 * one runs, "&&" separates parts that all run, and {all.name} gives one line per player. Each test
 * starts with alice and bob in a "cave" room.
 */
package com.fenviria.mdungeon;

import cn.nukkit.Server;
import cn.nukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.verify;

class RewardsTest extends PluginHost {
    Room room;

    @BeforeEach
    void createRoom() throws Exception {
        enableWithCave();
        room = create(alice, "");
        command(bob, "Dungeon join");
        answer(bob, "0");
    }

    /** The command lines run from the console so far. */
    private List<String> dispatched() {
        ArgumentCaptor<String> lines = ArgumentCaptor.forClass(String.class);
        // atLeast(0) lets the check pass with no calls while still capturing every line run from
        // the console.
        verify(Server.getInstance(), atLeast(0)).dispatchCommand(any(CommandSender.class), lines.capture());
        return lines.getAllValues();
    }

    @Test
    void finishRunsTheRewardsAndTellsThePlayers() {
        room.setFinishedCommands(List.of("100:give {all.name} minecraft:diamond", "100:say cleared"));
        room.setFinishedMessages(List.of("You won"));
        room.setConditions(List.of("checkCountDown-Finish"));
        // 40 ticks end cave's countdown, so the room starts and runs its one condition, which
        // finishes it.
        tick(40);

        // {all.name} gives one line per player, in the room's player order.
        assertEquals(List.of("give alice minecraft:diamond", "give bob minecraft:diamond", "say cleared"), dispatched());
        verify(alice).sendMessage("You won");
        verify(bob).sendMessage("You won");
    }

    @Test
    void defeatTellsThePlayers() {
        room.setDefeatedCommands(List.of("100:say lost"));
        room.setDefeatedMessages(List.of("You lost"));
        room.setConditions(List.of("checkCountDown-Defeat"));
        tick(40);

        assertEquals(List.of("say lost"), dispatched());
        verify(bob).sendMessage("You lost");
    }

    @Test
    void alternativesRunOneAndPartsRunAll() {
        room.commands(List.of("100:say a||say b&&say c", "100:say d&&say e"));

        List<String> lines = dispatched();
        // Either alternative may be chosen, and the one after "||" brings both of its "&&" parts.
        assertTrue(lines.equals(List.of("say a", "say d", "say e")) || lines.equals(List.of("say b", "say c", "say d", "say e")), lines.toString());
    }

    @Test
    void zeroNeverRunsAndHundredAlwaysDoes() {
        // A thousand runs, so that a 0 line firing even rarely would change the count.
        for (int i = 0; i < 1000; i++) {
            room.commands(List.of("0:say never", "100:say always"));
        }

        List<String> lines = dispatched();
        assertEquals(1000, lines.size());
        assertEquals(1000, Collections.frequency(lines, "say always"));
    }
}

/*
 * Checks that enabling writes GuiConfig.yml with its default texts into the data folder and loads
 * each YAML under RoomConfigs keyed by file name, here cave.yml as "cave".
 */
package com.fenviria.mdungeon;

import cn.nukkit.utils.Config;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MDungeonTest extends PluginHost {
    @Test
    void enablingWritesGuiDefaultsAndLoadsRoomConfigs() throws Exception {
        enableWithCave();

        // Read back from disk, not from the plug-in's copy.
        Config gui = new Config(new File(dataFolder, "GuiConfig.yml"), Config.YAML);
        assertEquals("Create Room", gui.getString("CreateRoomGui.GuiTitle"));
        assertEquals("You have joined room.", MDungeon.guiConfig.getString("JoinRoomMessage"));
        assertTrue(MDungeon.roomConfigs.containsKey("cave"));
        assertEquals(2, MDungeon.roomConfigs.get("cave").getInt("PlayersLimit"));
    }
}

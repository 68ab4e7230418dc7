package com.fenviria.mdungeon;

import cn.nukkit.utils.Config;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MDungeonTest extends PluginHost {
    @Test
    void enablingWritesGuiDefaultsAndLoadsRoomConfigs() throws Exception {
        File configs = new File(dataFolder, "RoomConfigs");
        configs.mkdirs();
        Files.writeString(configs.toPath().resolve("cave.yml"), "PlayersLimit: 3\n");

        enable();

        Config gui = new Config(new File(dataFolder, "GuiConfig.yml"), Config.YAML);
        assertEquals("Create Room", gui.getString("CreateRoomGui.GuiTitle"));
        assertEquals("You have joined room.", MDungeon.guiConfig.getString("JoinRoomMessage"));
        assertTrue(MDungeon.roomConfigs.containsKey("cave"));
        assertEquals(3, MDungeon.roomConfigs.get("cave").getInt("PlayersLimit"));
    }
}

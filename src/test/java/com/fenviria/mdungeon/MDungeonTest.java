package com.fenviria.mdungeon;

import cn.nukkit.utils.Config;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.powernukkit.tests.junit.jupiter.PowerNukkitExtension;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(PowerNukkitExtension.class)
class MDungeonTest {
    @TempDir
    File dataFolder;

    @Test
    void enablingWritesGuiDefaultsAndLoadsRoomConfigs() throws Exception {
        File configs = new File(dataFolder, "RoomConfigs");
        configs.mkdirs();
        Files.writeString(configs.toPath().resolve("cave.yml"), "PlayersLimit: 3\n");

        PluginHost.enable(dataFolder);

        Config gui = new Config(new File(dataFolder, "GuiConfig.yml"), Config.YAML);
        assertEquals("Create Room", gui.getString("CreateRoomGui.GuiTitle"));
        assertEquals("You have joined room.", MDungeon.guiConfig.getString("JoinRoomMessage"));
        assertTrue(MDungeon.roomConfigs.containsKey("cave"));
        assertEquals(3, MDungeon.roomConfigs.get("cave").getInt("PlayersLimit"));
    }
}

package com.fenviria.mdungeon;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.command.SimpleCommandMap;
import cn.nukkit.event.HandlerList;
import cn.nukkit.network.SourceInterface;
import cn.nukkit.network.protocol.DataPacket;
import cn.nukkit.network.protocol.ModalFormRequestPacket;
import cn.nukkit.network.protocol.ModalFormResponsePacket;
import cn.nukkit.plugin.PluginDescription;
import cn.nukkit.plugin.PluginManager;
import cn.nukkit.scheduler.ServerScheduler;
import cn.nukkit.level.Level;
import com.fenviria.MRPGNPC.MRPGNPC;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.powernukkit.tests.api.MockLevel;
import org.powernukkit.tests.api.MockPlayer;
import org.powernukkit.tests.junit.jupiter.PowerNukkitExtension;
import org.mockito.ArgumentCaptor;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.verify;

/**
 * Enables the plug-in on the test framework's mocked server the way the server does, with a real
 * plug-in manager (so its listeners get the events) and a real scheduler driven by tick().
 */
@ExtendWith(PowerNukkitExtension.class)
abstract class PluginHost {
    @TempDir
    File dataFolder;
    /** The test framework keeps the first "world" it makes for the whole class; the server and players use that one. */
    @MockLevel(name = "world")
    Level world;
    @MockPlayer(name = "alice")
    Player alice;
    @MockPlayer(name = "bob")
    Player bob;

    static ServerScheduler scheduler;
    static int tick;

    static final String CAVE = "Location: \"world:0:64:0:0:0\"\nPlayersLimit: 2\nLeastPlayers: 1\nCountDown: 40\n"
            + "Conditions: [\"checkCountDown-jump(0)\"]\nFinishedCommands: []\nDefeatedCommands: []\nFinishedMessages: []\nDefeatedMessages: []\n";

    /** Enables the plug-in with the dungeon "cave" in its RoomConfigs. */
    MDungeon enableWithCave() throws Exception {
        new File(dataFolder, "RoomConfigs").mkdirs();
        java.nio.file.Files.writeString(new File(dataFolder, "RoomConfigs/cave.yml").toPath(), CAVE);
        return enable();
    }

    MDungeon enable() throws Exception {
        Server server = Server.getInstance();
        HandlerList.unregisterAll();
        clearInvocations(server);
        MDungeon.rooms.clear();
        MDungeon.roomConfigs.clear();
        DataPacketLimit.limitEntities.clear();
        DataPacketLimit.limitPlayers.clear();
        scheduler = new ServerScheduler();
        tick = 0;
        PluginManager pluginManager = new PluginManager(server, new SimpleCommandMap(server));
        lenient().when(server.getPluginManager()).thenReturn(pluginManager);
        lenient().when(server.getScheduler()).thenReturn(scheduler);
        MDungeon plugin = new MDungeon();
        try (InputStream yml = MDungeon.class.getResourceAsStream("/plugin.yml")) {
            plugin.init(null, server, new PluginDescription(new String(yml.readAllBytes(), StandardCharsets.UTF_8)), dataFolder, dataFolder);
        }
        new MRPGNPC().onLoad();
        plugin.setEnabled(true);
        return plugin;
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.mainThreadHeartbeat(++tick);
        }
    }

    /** Runs a command line of the plug-in's as the player types it. */
    static void command(Player player, String line) {
        String[] words = line.split(" ");
        MDungeon plugin = MDungeon.mDungeon;
        plugin.onCommand(player, new PluginCommand<>(words[0], plugin), words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** Makes a room of the dungeon "cave" through the create form. */
    static Room create(Player player, String password) throws Exception {
        command(player, "Dungeon create");
        answer(player, "[0,\"my room\",\"" + password + "\",true]");
        return MDungeon.getPlayerRoom(player);
    }

    /** Answers the last form the player was shown, as the game client sends it. */
    static void answer(Player player, String json) throws Exception {
        List<ModalFormRequestPacket> forms = sent(player, ModalFormRequestPacket.class);
        ModalFormResponsePacket response = new ModalFormResponsePacket();
        response.formId = forms.get(forms.size() - 1).formId;
        response.data = json;
        player.handleDataPacket(response);
    }

    /** The packets of a type that reached the player's connection, after the plug-in's listeners. */
    static <T extends DataPacket> List<T> sent(Player player, Class<T> type) throws Exception {
        Field field = Player.class.getDeclaredField("interfaz");
        field.setAccessible(true);
        ArgumentCaptor<DataPacket> packets = ArgumentCaptor.forClass(DataPacket.class);
        verify((SourceInterface) field.get(player), atLeast(0)).putPacket(eq(player), packets.capture(), anyBoolean(), anyBoolean());
        return packets.getAllValues().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}

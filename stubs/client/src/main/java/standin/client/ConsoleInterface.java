// Stand-in for the Bedrock game client's connection: what the server sends to a stand-in player is
// printed on the console for the packets a tester reads; the rest is dropped.
package standin.client;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.network.SourceInterface;
import cn.nukkit.network.protocol.AddEntityPacket;
import cn.nukkit.network.protocol.AddPlayerPacket;
import cn.nukkit.network.protocol.DataPacket;
import cn.nukkit.network.protocol.ModalFormRequestPacket;
import cn.nukkit.network.protocol.MovePlayerPacket;
import cn.nukkit.network.protocol.PlayStatusPacket;
import cn.nukkit.network.protocol.RemoveEntityPacket;
import cn.nukkit.network.protocol.SetLocalPlayerAsInitializedPacket;
import cn.nukkit.network.protocol.SetTitlePacket;
import cn.nukkit.network.protocol.TextPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsoleInterface implements SourceInterface {
    final Map<String, Player> players = new ConcurrentHashMap<>();
    final Map<String, Integer> lastForm = new ConcurrentHashMap<>();

    @Override
    public Integer putPacket(Player player, DataPacket packet) {
        return putPacket(player, packet, false, false);
    }

    @Override
    public Integer putPacket(Player player, DataPacket packet, boolean needACK) {
        return putPacket(player, packet, needACK, false);
    }

    @Override
    public Integer putPacket(Player player, DataPacket packet, boolean needACK, boolean immediate) {
        String line = null;
        if (packet instanceof TextPacket pk) {
            line = "text: " + pk.message + (pk.parameters.length > 0 ? " " + String.join(", ", pk.parameters) : "");
        } else if (packet instanceof SetTitlePacket pk && (pk.type == SetTitlePacket.TYPE_TITLE || pk.type == SetTitlePacket.TYPE_SUBTITLE)) {
            line = (pk.type == SetTitlePacket.TYPE_TITLE ? "title: " : "subtitle: ") + pk.text;
        } else if (packet instanceof ModalFormRequestPacket pk) {
            lastForm.put(player.getName(), pk.formId);
            line = "form " + pk.formId + ": " + pk.data;
        } else if (packet instanceof AddEntityPacket pk) {
            line = "spawn entity " + pk.entityRuntimeId + " type " + pk.type + " at " + pk.x + " " + pk.y + " " + pk.z;
        } else if (packet instanceof AddPlayerPacket pk) {
            line = "spawn player " + pk.entityRuntimeId + " " + pk.username + " at " + pk.x + " " + pk.y + " " + pk.z;
        } else if (packet instanceof RemoveEntityPacket pk) {
            line = "remove entity " + pk.eid;
        } else if (packet instanceof MovePlayerPacket pk && pk.eid == player.getId() && pk.mode != MovePlayerPacket.MODE_NORMAL) {
            line = "teleport to " + pk.x + " " + pk.y + " " + pk.z;
        } else if (packet instanceof PlayStatusPacket pk && pk.status == PlayStatusPacket.PLAYER_SPAWN) {
            // A client that has spawned tells the server so, as the game does.
            SetLocalPlayerAsInitializedPacket initialized = new SetLocalPlayerAsInitializedPacket();
            initialized.eid = player.getId();
            Server.getInstance().getScheduler().scheduleTask(null, () -> player.handleDataPacket(initialized));
        }
        if (line != null) {
            Server.getInstance().getLogger().info(player.getName() + " < " + line);
        }
        // Every packet is reported as handled with 0 and none goes over a network, unlike the
        // server's own interface, which sends it to the client.
        return 0;
    }

    @Override
    public Integer putResourcePacket(Player player, DataPacket packet) {
        // Resource pack packets are dropped with nothing logged.
        return 0;
    }

    @Override
    public int getNetworkLatency(Player player) {
        return 0;
    }

    @Override
    public void close(Player player) {
        close(player, "");
    }

    @Override
    public void close(Player player, String reason) {
        players.values().remove(player);
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public boolean process() {
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void emergencyShutdown() {
    }
}

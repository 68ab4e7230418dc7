// Stand-in for the Bedrock game client, which can't be had: the server console acts as players
// that connect through ConsoleInterface and send the packets a client would.
package standin.client;

import cn.nukkit.Player;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.server.ServerCommandEvent;
import cn.nukkit.network.protocol.CommandRequestPacket;
import cn.nukkit.network.protocol.InventoryTransactionPacket;
import cn.nukkit.network.protocol.LoginPacket;
import cn.nukkit.network.protocol.ModalFormResponsePacket;
import cn.nukkit.network.protocol.ProtocolInfo;
import cn.nukkit.network.protocol.ResourcePackClientResponsePacket;
import cn.nukkit.network.protocol.types.NetworkInventoryAction;
import cn.nukkit.inventory.transaction.data.UseItemOnEntityData;
import cn.nukkit.math.Vector3;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.utils.BinaryStream;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class ClientStandIn extends PluginBase implements Listener {
    private final ConsoleInterface network = new ConsoleInterface();
    private int nextPort = 50000;

    @Override
    public void onEnable() {
        getServer().getNetwork().registerInterface(network);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // Gone before the server stops its interfaces, whose loop can't bear a second one.
        getServer().getNetwork().unregisterInterface(network);
    }

    /**
     * Takes console lines "client <join|cmd|form|attack|quit> <name> [rest]" as they were typed, so
     * that quotes in a command line or form answer reach the server untouched.
     */
    @EventHandler
    public void onConsoleLine(ServerCommandEvent event) {
        String[] words = event.getCommand().trim().split(" ", 4);
        if (words[0].equals("client")) {
            event.setCancelled();
            getServer().getScheduler().scheduleTask(this, () -> act(words));
        }
    }

    private void act(String[] words) {
        if (words.length < 3) {
            return;
        }
        String name = words[2];
        String rest = words.length > 3 ? words[3] : "";
        Player player = network.players.get(name);
        if (words[1].equals("join")) {
            join(name);
            return;
        }
        if (player == null) {
            return;
        }
        switch (words[1]) {
            case "cmd" -> {
                CommandRequestPacket pk = new CommandRequestPacket();
                pk.command = rest.startsWith("/") ? rest : "/" + rest;
                player.handleDataPacket(pk);
            }
            case "form" -> {
                ModalFormResponsePacket pk = new ModalFormResponsePacket();
                // When no form has been seen for that name the id sent is -1, whereas a real
                // client answers only a form it was shown.
                pk.formId = network.lastForm.getOrDefault(name, -1);
                pk.data = rest;
                player.handleDataPacket(pk);
            }
            case "attack" -> {
                UseItemOnEntityData data = new UseItemOnEntityData();
                data.entityRuntimeId = Long.parseLong(rest);
                data.actionType = InventoryTransactionPacket.USE_ITEM_ON_ENTITY_ACTION_ATTACK;
                data.hotbarSlot = player.getInventory().getHeldItemIndex();
                data.itemInHand = player.getInventory().getItemInHand();
                data.playerPos = player.getPosition();
                data.clickPos = new Vector3();
                InventoryTransactionPacket pk = new InventoryTransactionPacket();
                pk.transactionType = InventoryTransactionPacket.TYPE_USE_ITEM_ON_ENTITY;
                pk.actions = new NetworkInventoryAction[0];
                pk.transactionData = data;
                player.handleDataPacket(pk);
            }
            case "quit" -> player.close("", "client quit");
        }
    }

    /**
     * Connects a player and sends the login packets of an offline client: an unsigned chain that
     * names it, a plain skin, then acceptance of the server's resource packs.
     */
    private void join(String name) {
        // The client id comes from the name's hash, so it is the same on every join, whereas a
        // real client sends its own random id.
        long clientId = name.hashCode();
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", nextPort++);
        Player player = new Player(network, clientId, address);
        network.players.put(name, player);
        getServer().addPlayer(address, player);

        String identity = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
        String chain = "{\"chain\":[\"" + token("{\"extraData\":{\"displayName\":\"" + name + "\",\"identity\":\"" + identity + "\"}}") + "\"]}";
        String skin = token("{\"ClientRandomId\":" + clientId + ",\"SkinId\":\"standin\",\"SkinImageWidth\":64,\"SkinImageHeight\":32,"
                + "\"SkinData\":\"" + base64(new byte[64 * 32 * 4]) + "\","
                + "\"SkinResourcePatch\":\"" + base64("{\"geometry\":{\"default\":\"geometry.humanoid.custom\"}}".getBytes(StandardCharsets.UTF_8)) + "\"}");
        BinaryStream body = new BinaryStream();
        for (String part : new String[]{chain, skin}) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            body.putLInt(bytes.length);
            body.put(bytes);
        }
        LoginPacket login = new LoginPacket();
        login.putInt(ProtocolInfo.CURRENT_PROTOCOL);
        login.putByteArray(body.getBuffer());
        login.decode();
        player.handleDataPacket(login);

        // Both pack replies go out at once without waiting for the server's pack info, and no
        // packs are ever downloaded, unlike a client that lacks the server's packs.
        for (byte status : new byte[]{ResourcePackClientResponsePacket.STATUS_HAVE_ALL_PACKS, ResourcePackClientResponsePacket.STATUS_COMPLETED}) {
            ResourcePackClientResponsePacket response = new ResourcePackClientResponsePacket();
            response.responseStatus = status;
            response.packEntries = new ResourcePackClientResponsePacket.Entry[0];
            player.handleDataPacket(response);
        }
    }

    private static String token(String payload) {
        return "standin." + base64(payload.getBytes(StandardCharsets.UTF_8)) + ".unsigned";
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}

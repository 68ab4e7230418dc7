/*
 * Plugin entry point that holds the shared state the other classes read statically: live rooms by
 * id, dungeon configs by file name, the GUI text config and the plugin instance. On enable it
 * registers the three listeners and loads both configs. Its commands open the Gui forms, write new
 * dungeon configs from the player's position, or remove a player from their room. getPlayerRoom is
 * how the other classes find a player's room.
 */
package com.fenviria.mdungeon;

import cn.nukkit.Player;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.entity.mob.EntityZombie;
import cn.nukkit.math.Vector3;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.utils.Config;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class MDungeon extends PluginBase {
    /**
     * Maps a room id to its room; DataPacketLimit and Gui look rooms up here by the ids they
     * store.
     */
    public static ConcurrentHashMap<Long, Room> rooms = new ConcurrentHashMap<>();
    /**
     * Keyed by config file name without the .yml suffix, as loaded by onLoadConfig.
     */
    public static ConcurrentHashMap<String, Config> roomConfigs = new ConcurrentHashMap<>();
    public static Config guiConfig = new Config();
    public static MDungeon mDungeon;

    @Override
    public void onEnable() {
        getServer().getLogger().info("MDungeon is enable,the author is ExampleAuthor");
        getServer().getPluginManager().registerEvents(new DataPacketLimit(),this);
        getServer().getPluginManager().registerEvents(new Gui(),this);
        getServer().getPluginManager().registerEvents(new AttackEvent(),this);
        onLoadConfig();
        onLoadGuiConfig();
        // Gui reaches the server and its scheduler through this static instance.
        mDungeon = this;


    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("md")) {

            if (args.length<=0){return false;}

            switch (args[0]){
                case "createRoomConfig":
                    if (sender instanceof Player){
                        // Needs a name argument, so /md createRoomConfig cave writes
                        // RoomConfigs/cave.yml at the player's position.
                        if (args.length<2){return false;}
                        onCreateRoomConfig(args[1],(Player) sender);
                        sender.sendMessage("Created");
                    }
                    return true;

                case "Test":
                    if (sender instanceof Player){
                        EntityZombie zombie = new EntityZombie(((Player) sender).getChunk(), EntityZombie.getDefaultNBT((Vector3) sender));
                        // The test zombie is tied to room id 0, so DataPacketLimit cancels its
                        // spawn packet unless a room with id 0 contains the player.
                        DataPacketLimit.limitEntities.put(zombie.getId(),0L);
                        zombie.spawnTo((Player) sender);
                        sender.sendMessage("Test have run");
                        return true;
                    }
                    // A sender that is not a player breaks out here and falls through to the
                    // remaining checks and the superclass handler.
                    break;


            }
        }

        if (command.getName().equalsIgnoreCase("Dungeon")) {
            if (sender instanceof Player) {

                if (args.length<=0){return false;}

                switch (args[0]) {
                    case "create":
                        Gui.sendPlayerCreateDungeonRoomGui((Player) sender);
                        return true;


                    case "join":
                        Gui.sendPlayerJoinDungeonRoomGui((Player) sender);
                        return true;


                    case "quit":
                        if (getPlayerRoom((Player) sender) != null){//Determine if the player is in a room.
                            // The player's id is also dropped from limitPlayers, so that player's
                            // own spawn packets are no longer filtered by room.
                            Objects.requireNonNull(getPlayerRoom((Player) sender)).getPlayers().remove(sender);
                            sender.sendMessage(guiConfig.getString("QuitRoom"));
                            DataPacketLimit.limitPlayers.remove(((Player)sender).getId());
                        }else {
                            sender.sendMessage(guiConfig.getString("NotInTheRoom"));
                        }
                        return true;

                }
            }
        }
        return super.onCommand(sender, command, label, args);
    }


    public void onLoadGuiConfig(){
        File file = new File(getDataFolder().toPath().resolve("GuiConfig.yml").toString());
        // Defaults are written only when the file is absent; an existing file is loaded as it is
        // and keeps whatever keys it already has.
        if (!file.exists()){
            Config config = new Config(file.getPath(), Config.YAML);
            Map<String,String> CreateRoomGuiTexts = new HashMap<>();
            Map<String, String> InputPasswordTexts = new HashMap<>();
            Map<String,String> JoinRoomGuiTexts = new HashMap<>();
            CreateRoomGuiTexts.put("GuiTitle","Create Room");
            CreateRoomGuiTexts.put("SetRoomDungeon", "Choose the dungeon you want to challenge.");
            CreateRoomGuiTexts.put("SetRoomName", "Input your room's name.");
            CreateRoomGuiTexts.put("SetPassword", "Set your room's password.");
            CreateRoomGuiTexts.put("IsPublic","Is public?");
            config.set("CreateRoomGui",CreateRoomGuiTexts);

            JoinRoomGuiTexts.put("GuiTitle","Join a room");
            config.set("JoinRoomGui",JoinRoomGuiTexts);

            InputPasswordTexts.put("GuiTitle", "Input password");
            InputPasswordTexts.put("InputTitle", "Input the password");
            config.set("InputPasswordGui",InputPasswordTexts);

            config.set("JoinRoomMessage", "You have joined room.");
            config.set("JoinButAlreadyInRoom","You have already in a room!");
            config.set("RoomOccupied","The room is occupied");
            config.set("RoomHasStarted","The room has started!");
            config.set("QuitRoom", "Quit the room");
            config.set("NotInTheRoom", "You 're not in a room");
            config.set("PasswordWrong", "The password is wrong!");
            config.save();
        }
        guiConfig.load(file.getPath());
    }

    public void onLoadConfig(){
        // Each file in RoomConfigs becomes an entry. getRoomConfigFolderPath creates the folder
        // first, so listing it gives an array even when the folder is empty.
        for (File file : Objects.requireNonNull(getRoomConfigFolderPath().toFile().listFiles())){
            Config config = new Config();
            config.load(file.getPath());
            // Every ".yml" in the name is removed, so cave.yml becomes the key cave.
            roomConfigs.put(file.getName().replace(".yml", ""),config);
        }
    }

    /**
     * Creates the RoomConfigs folder under the data folder on first use and returns its path.
     */
    public Path getRoomConfigFolderPath(){
        if (!getDataFolder().toPath().resolve("RoomConfigs").toFile().exists()){
            getDataFolder().toPath().resolve("RoomConfigs").toFile().mkdirs();
        }
        return getDataFolder().toPath().resolve("RoomConfigs");
    }

    public void onCreateRoomConfig(String cname,Player player){
        Path folder = getRoomConfigFolderPath().toAbsolutePath().normalize();
        Path target = folder.resolve(cname + ".yml").normalize();
        // A name that normalises to a path outside the folder, such as ../other, is rejected here
        // and nothing is written.
        if (!target.startsWith(folder)){
            return;
        }
        File file = target.toFile();
        // An existing config of the same name is left untouched; the defaults below are written
        // only for a new file.
        if (!file.exists()){
            Config config = new Config(file.getPath(), Config.YAML);
            // Saved in the level:x:y:z:yaw:pitch form that Gui.getDungeonLocation splits on ':'.
            config.set("Location", player.getLevel().getName() + ":" + player.getX() + ":" + player.getY() + ":" + player.getZ() + ":" + player.getYaw() + ":" + player.getPitch());
            config.set("PlayersLimit", 4);
            config.set("LeastPlayers",1);
            config.set("CountDown",60);
            config.set("Conditions", new ArrayList<String>());
            config.set("FinishedCommands", new ArrayList<String>());
            config.set("DefeatedCommands", new ArrayList<String>());
            config.set("FinishedMessages", new ArrayList<String>());
            config.set("DefeatedMessages", new ArrayList<String>());
            config.save();
        }
    }

    /**
     * Scans every room in turn and returns the first one whose players contain the player, or null
     * when none does.
     */
    public static Room getPlayerRoom(Player player){
        for (Room room: rooms.values()){
            if (room.getPlayers().contains(player)){
                return room;
            }
        }
        return null;
    }



}

/*
 * Drives the room forms: the create form builds a new room from a dungeon config, the join list
 * shows public rooms, and a password form guards rooms that have a password. Every response
 * arrives in onReciveBack, which tells the forms apart only by their titles from guiConfig and
 * then hands off to createRoom or joinRoom. Room identity passes between forms as text, because
 * join buttons and the password form title carry the room id separated by '|'.
 */
package com.fenviria.mdungeon;

import cn.nukkit.Player;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.player.PlayerFormRespondedEvent;
import cn.nukkit.form.element.ElementButton;
import cn.nukkit.form.element.ElementDropdown;
import cn.nukkit.form.element.ElementInput;
import cn.nukkit.form.element.ElementToggle;
import cn.nukkit.form.window.FormWindowCustom;
import cn.nukkit.form.window.FormWindowSimple;
import cn.nukkit.level.Level;
import cn.nukkit.level.Location;
import cn.nukkit.utils.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Gui implements Listener {
    /**
     * The four elements are added in the order dungeon, name, password, public, and onReciveBack
     * reads the responses by these same indices 0 to 3.
     */
    public static void sendPlayerCreateDungeonRoomGui(Player player){
        Map<String, String> texts = (Map<String, String>) MDungeon.guiConfig.get("CreateRoomGui");
        List<String> dungeonlist = new ArrayList<>(MDungeon.roomConfigs.keySet());
        FormWindowCustom gui = new FormWindowCustom(texts.get("GuiTitle"));
        ElementDropdown chooseDungeon = new ElementDropdown(texts.get("SetRoomDungeon"), dungeonlist);
        ElementInput setRoomName = new ElementInput(texts.get("SetRoomName"));
        ElementInput setPassword = new ElementInput(texts.get("SetPassword"));
        ElementToggle isPublic = new ElementToggle(texts.get("IsPublic"), true);
        gui.addElement(chooseDungeon);
        gui.addElement(setRoomName);
        gui.addElement(setPassword);
        gui.addElement(isPublic);
        player.showFormWindow(gui);
    }

    public static void sendPlayerJoinDungeonRoomGui(Player player){
        Map<String, String> texts = (Map<String, String>) MDungeon.guiConfig.get("JoinRoomGui");
        FormWindowSimple gui = new FormWindowSimple(texts.get("GuiTitle"), "");
        // Rooms whose public flag is false get no button.
        for (Room room : MDungeon.rooms.values()){
            if (room.getPublic()){
                String isStart = "⭕";
                if (room.isStarted()){
                    isStart = "—";
                }
                // Button text takes the form id|name|dungeon|players/limit|status, for example
                // 7|Cave|cave|2/4|⭕. The id must stay first because onReciveBack takes field 0 as
                // the room id.
                ElementButton button = new ElementButton(room.getId() + "|" + room.getRoomname() + "|" + room.getDungeonConfigName() + "|" + room.getPlayers().size() + "/" + room.getPlayersLimit() + "|" + isStart);
                gui.addButton(button);
            }
        }
        player.showFormWindow(gui);
    }

    @EventHandler()
    public void onReciveBack(PlayerFormRespondedEvent event){
        Player player = event.getPlayer();
        // A closed form carries no response, so nothing is read from it.
        if (!event.getWindow().wasClosed()){
            if (event.getWindow() instanceof FormWindowCustom){
                Map<String, String> CreateRoomGuiTexts = (Map<String, String>) MDungeon.guiConfig.get("CreateRoomGui");
                Map<String, String> InputPassword = (Map<String, String>) MDungeon.guiConfig.get("InputPasswordGui");

                // Forms are recognised only by their title, so the titles in guiConfig must differ
                // from each other to keep these branches apart.
                if (((FormWindowCustom)event.getWindow()).getTitle().equals(CreateRoomGuiTexts.get("GuiTitle"))){
                    FormWindowCustom gui = (FormWindowCustom) event.getWindow();
                    String dungeonConfigName = gui.getResponse().getResponse(0).toString();
                    String roomName = gui.getResponse().getResponse(1).toString();
                    String password = gui.getResponse().getResponse(2).toString();
                    Boolean isPublic = (Boolean) gui.getResponse().getResponse(3);
                    createRoom(player,dungeonConfigName,roomName,password,isPublic);
                }

                // The password form title is "<GuiTitle>|<roomId>"
                if (((FormWindowCustom)event.getWindow()).getTitle().split("\\|")[0].equals(InputPassword.get("GuiTitle"))){
                    FormWindowCustom gui = (FormWindowCustom) event.getWindow();
                    String password = gui.getResponse().getInputResponse(0);
                    // Long.valueOf needs the id part after the first '|'. A room closed in the
                    // meantime yields null and gets the wrong-password message.
                    Room room = MDungeon.rooms.get(Long.valueOf(gui.getTitle().split("\\|")[1]));
                    if (room != null && password.equals(room.getPassword())){
                        joinRoom(player,room);
                    }else {
                        player.sendMessage(MDungeon.guiConfig.getString("PasswordWrong"));
                    }
                }

            }

            if (event.getWindow() instanceof FormWindowSimple){
                Map<String, String> JoinRoomGuiTexts = (Map<String, String>) MDungeon.guiConfig.get("JoinRoomGui");
                if (((FormWindowSimple)event.getWindow()).getTitle().equals(JoinRoomGuiTexts.get("GuiTitle"))){
                    FormWindowSimple gui = (FormWindowSimple) event.getWindow();
                    String roomID = gui.getResponse().getClickedButton().getText().split("\\|")[0];
                    Room room = MDungeon.rooms.get(Long.valueOf(roomID));
                    // The room may have been closed since the list was shown; the click is then ignored.
                    if (room == null){
                        return;
                    }
                    // An empty password means the room is open; any other value sends the player
                    // to the password form first.
                    if (!room.getPassword().equals("")){
                        inputPasswordGui(player.getPlayer(),Long.valueOf(roomID));
                    }else {
                        joinRoom(player, room);
                    }
                }
            }
        }
    }

    public void inputPasswordGui(Player player, Long id) {
        Map<String, String> InputPasswordGui = (Map<String, String>) MDungeon.guiConfig.get("InputPasswordGui");
        // The room id is appended after '|' so the response handler knows which room the password
        // is for, giving a title such as "Input password|7".
        FormWindowCustom gui = new FormWindowCustom(InputPasswordGui.get("GuiTitle") + "|" + id);
        ElementInput input = new ElementInput(InputPasswordGui.get("InputTitle"));
        gui.addElement(input);
        player.showFormWindow(gui);
    }

    /**
     * Parses the "Location" string written by onCreateRoomConfig in the form
     * level:x:y:z:yaw:pitch, such as world:10.5:64.0:-3.0:90.0:0.0. All five numbers must parse as
     * doubles, and the level is looked up on the server by name.
     */
    public Location getDungeonLocation(Config config){
        String[] location = config.getString("Location").split(":");
        Level level = MDungeon.mDungeon.getServer().getLevelByName(location[0]);
        double x = Double.parseDouble(location[1]);
        double y = Double.parseDouble(location[2]);
        double z = Double.parseDouble(location[3]);
        double yaw = Double.parseDouble(location[4]);
        double pitch = Double.parseDouble(location[5]);
        return new Location(x,y,z,yaw,pitch,level);
    }

    /**
     * Builds a room from the chosen dungeon config with the creator as its first player. If the
     * player is already in a room, it sends a message and returns false.
     */
    public boolean createRoom(Player player,String dungeonConfigName, String roomName, String password, Boolean isPublic){
        if (MDungeon.getPlayerRoom(player) == null){
            Room room = new Room();
            // The room is started as a repeating task with a one-tick delay and a one-tick period
            // before any of its settings are filled in.
            MDungeon.mDungeon.getServer().getScheduler().scheduleDelayedRepeatingTask(room,1,1);
            Config dungeonConfig = MDungeon.roomConfigs.get(dungeonConfigName);
            Location location = getDungeonLocation(dungeonConfig);
            room.setConditions((List<String>) dungeonConfig.getList("Conditions"));
            room.setCountDownLimit(dungeonConfig.getInt("CountDown"));
            if (!roomName.equals("")){
                room.setRoomname(roomName);
            }else {
                room.setRoomname(dungeonConfigName);
            }
            // The password is stored as typed, so an empty entry leaves the room open in the join
            // flow.
            room.setPassword(password);
            room.setDungeonConfigName(dungeonConfigName);
            room.setPlayersLimit(dungeonConfig.getInt("PlayersLimit"));
            room.setLeastPlayers(dungeonConfig.getInt("LeastPlayers"));
            room.getPlayers().add(player);
            room.setPublic(isPublic);
            room.setLocation(location);
            room.setDefeatedMessages((List<String>) dungeonConfig.getList("DefeatedMessages"));
            room.setFinishedMessages((List<String>) dungeonConfig.getList("FinishedMessages"));
            room.setDefeatedCommands((List<String>) dungeonConfig.getList("DefeatedCommands"));
            room.setFinishedCommands((List<String>) dungeonConfig.getList("FinishedCommands"));
            player.sendMessage(MDungeon.guiConfig.getString("JoinRoomMessage"));
            return true;
        }else {
            player.sendMessage(MDungeon.guiConfig.getString("JoinButAlreadyInRoom"));
        }
        return false;
    }


    /**
     * Runs its checks in order: the player is not already in a room, the room is below its player
     * limit, and the room has not started. The first failed check picks the message, so with a
     * limit of 4 and 4 players present the player gets RoomOccupied.
     */
    public boolean joinRoom(Player player, Room room){
        if (MDungeon.getPlayerRoom(player) == null){
            if (room.getPlayers().size() < room.getPlayersLimit()){
                if (!room.isStarted()){
                    room.getPlayers().add(player);
                    player.sendMessage(MDungeon.guiConfig.getString("JoinRoomMessage"));
                    return true;
                }else {
                    player.sendMessage(MDungeon.guiConfig.getString("RoomHasStarted"));
                }
            }else {
                player.sendMessage(MDungeon.guiConfig.getString("RoomOccupied"));
            }
        }else {
            player.sendMessage(MDungeon.guiConfig.getString("JoinButAlreadyInRoom"));
        }
        return false;
    }

}

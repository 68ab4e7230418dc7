/*
 * Runs one dungeon room as a repeating server task. Each run advances the pre-start countdown,
 * drops offline players, and, once started, evaluates the condition line at jumpLine and ticks the
 * in-dungeon countdown. A condition that passes triggers its follow-up: a jump to another line, or
 * marking the room finished or defeated. On the next run that mark fires the reward or penalty
 * commands and messages, and the task is cancelled. Room ids are shared with MDungeon.rooms and
 * with the DataPacketLimit tables, which map entity and player ids to the owning room id; onCancel
 * clears those entries.
 */
package com.fenviria.mdungeon;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.CommandSender;
import cn.nukkit.entity.Entity;
import cn.nukkit.level.Level;
import cn.nukkit.level.Location;
import cn.nukkit.math.Vector3f;
import cn.nukkit.network.protocol.RemoveEntityPacket;
import cn.nukkit.network.protocol.SpawnParticleEffectPacket;
import cn.nukkit.scheduler.Task;

import com.fenviria.MRPGNPC.MRPGNPC;
import com.fenviria.MRPGNPC.NPCs.MobNPC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class Room extends Task {

    private long id = 0;
    private List<Player> players = new ArrayList<>();
    private String roomname = "";
    private String dungeonConfigName = "";
    private int playersLimit = 0;
    private int leastPlayers = 0;
    private List<String> Conditions = new ArrayList<>();
    private List<String> FinishedCommands = new ArrayList<>();
    private List<String> DefeatedCommands = new ArrayList<>();
    private List<String> FinishedMessages = new ArrayList<>();
    private List<String> DefeatedMessages = new ArrayList<>();
    //条件跳转行
    private int jumpLine = 0;
    private int countDown = 0;//副本开始前倒计时
    private int countDownLimit = 60;//倒计时上限
    private String password = "";
    private Location location;
    /**
     * Public counter store read by the condition checks, keyed by name. Keys: "countDown"
     * (Integer), "deathTimes" (Integer), "beDamaged" (Integer) and "killedMobs" (a map from mob
     * key to kill count). The casts in readCondition depend on these value types.
     */
    public ConcurrentHashMap<String, Object> count = new ConcurrentHashMap<>();


    private boolean isStarted = false;//副本开始标志
    private boolean isPublic = true;//是否公开组队

    /**
     * Holds "Finished", "Defeated" or "". onRun compares it by exact string, so readSub must write
     * exactly these spellings.
     */
    private String FinishOrDefeat = "";//是否通关，是否失败

    public Room() {
        // The id is derived before this room is put into the map, so the new room is not counted.
        // Existing ids 3 and 7 give 8, and an empty map gives 1.
        this.id = getMaxKey(MDungeon.rooms) + 1;
        MDungeon.rooms.put(this.id, this);
        // Runs once, 100 ticks after creation, and closes the room if it still has no players.
        MDungeon.mDungeon.getServer().getScheduler().scheduleDelayedTask(new Task() {
            @Override
            public void onRun(int i) {
                if (Room.this.getPlayers().size() <= 0) {
                    Room.this.cancel();
                }
            }
        }, 100);
    }

    /**
     * 获得map中最大的key
     */
    public static Long getMaxKey(ConcurrentHashMap<Long, Room> map) {
        // The very low start lets any stored id become the maximum. The empty case is handled
        // separately on return.
        Long max = -1_000_000_000_000_000L;
        Long value = 0L;
        for (Room room : map.values()) {
            value = room.getId();
            if (max < value) {
                max = value;
            }
        }
        // For an empty map, returns 0 instead of the sentinel, so the first room gets id 1.
        return map.isEmpty() ? 0L : max;
    }

    @Override
    public void onRun(int i) {
        // Order matters here. Offline players are removed after the countdown has used the current
        // list, and the finish and defeat checks run last so they see a flag set by this run's
        // condition check.
        countDown();
        checkPlayersOnline();
        if (isStarted) {
            checkCondition(jumpLine);
            dungeonCountDown();
        }
        // A flag set during this run is acted on in the same run, right after checkCondition.
        if (FinishOrDefeat.equals("Finished")) {
            onFinish();
        }
        if (FinishOrDefeat.equals("Defeated")) {
            onDefeat();
        }
    }

    /**
     * 检查房间内玩家是否掉线。掉线则删除玩家
     */
    public void checkPlayersOnline() {
        // Removes entries from the live list that getPlayers returns, so callers holding that list
        // see the change.
        this.getPlayers().removeIf(player -> !player.isOnline());
    }

    @Override
    public void onCancel() {

        // For each entity registered to this room, every entity in every loaded level is scanned
        // to find the object with that id, which is then despawned and closed.
        for (Long id : DataPacketLimit.limitEntities.keySet()) {
            if (DataPacketLimit.limitEntities.get(id) == this.id) {
                for (Level level : MDungeon.mDungeon.getServer().getLevels().values()) {
                    for (Entity entity : level.getEntities()) {
                        if (entity.getId() == (id)) {
                            entity.despawnFromAll();
                            entity.close();
                        }
                    }
                }
            }
        }
        // The entries are removed only after the loop above has finished reading the table. Both
        // tables are filtered by value, so entries belonging to other rooms remain.
        DataPacketLimit.limitEntities.values().removeIf(roomId -> roomId == this.id);
        DataPacketLimit.limitPlayers.values().removeIf(roomId -> roomId == this.id);
        MDungeon.rooms.remove(this.id);

        super.onCancel();
    }

    /**
     * 副本通关
     */
    public void onFinish() {
        // Commands and messages run before the reset below, while the player list is still filled.
        // Running them after the reset would reach no players and drop every {all.name} command.
        commands(this.getFinishedCommands());
        messages(this.getFinishedMessages());

        // Replaces the fields with new empty objects rather than clearing them, so lists handed in
        // through the setters are left untouched.
        this.players = new ArrayList<>();
        this.roomname = "";
        this.playersLimit = 0;
        this.leastPlayers = 0;
        this.Conditions = new ArrayList<>();
        this.FinishedCommands = new ArrayList<>();
        this.DefeatedCommands = new ArrayList<>();
        this.FinishedMessages = new ArrayList<>();
        this.DefeatedMessages = new ArrayList<>();
        this.countDown = 0;
        this.countDownLimit = 60;
        this.password = "";
        this.count = new ConcurrentHashMap<>();
        this.isStarted = false;
        this.isPublic = true;
        this.FinishOrDefeat = "";
        // Stops the repeating task. The cleanup of rooms and limit tables is in onCancel.
        this.cancel();
    }

    /**
     * 副本失败
     */
    public void onDefeat() {
        // Same sequence as onFinish but with the defeat lists. As there, the commands and messages
        // must run before the reset.
        commands(this.getDefeatedCommands());
        messages(this.getDefeatedMessages());

        this.players = new ArrayList<>();
        this.roomname = "";
        this.playersLimit = 0;
        this.leastPlayers = 0;
        this.Conditions = new ArrayList<>();
        this.FinishedCommands = new ArrayList<>();
        this.DefeatedCommands = new ArrayList<>();
        this.FinishedMessages = new ArrayList<>();
        this.DefeatedMessages = new ArrayList<>();
        this.countDown = 0;
        this.countDownLimit = 60;
        this.password = "";
        this.count = new ConcurrentHashMap<>();
        this.isStarted = false;
        this.isPublic = true;
        this.FinishOrDefeat = "";
        this.cancel();
    }

    /**
     * 副本通关、副本失败后的消息
     */
    public void messages(List<String> messageList) {
        // Each player receives the whole message list in order before the next player is served.
        for (Player p : this.getPlayers()) {
            for (String m : messageList) {
                p.sendMessage(m);
            }
        }
    }

    /**
     * 副本通关、副本失败后的指令
     */
    public void commands(List<String> commandsList) {
        // Each entry has the form probability:commands. Everything after the first ':' is the
        // command part.
        for (String probAndCommands : commandsList) {
            int probability = Integer.parseInt(probAndCommands.split(":")[0]);
            // The roll is 0 to 99 and passes when it is below the probability, so p passes p times
            // in 100: 0 never and 100 always.
            if (new Random().nextInt(100) < probability) {
                // The limit of 2 keeps any later ':' inside the command text. For example, "50:say
                // a:b" yields "say a:b".
                String commands = probAndCommands.split(":", 2)[1];
                // "||" is checked first, so "&&" binds tighter. Example: "100:say hi||give
                // {all.name} apple 1&&say bye" picks one of the two alternatives with equal
                // chance. If it picks the second, it then runs "give …" and "say bye" in turn.
                if (commands.contains("||")) {
                    String[] commandgroup = commands.split("\\|\\|");
                    // The alternative is chosen uniformly by index into the split array.
                    String command = commandgroup[new Random().nextInt(commandgroup.length)];
                    if (command.contains("&&")) {
                        for (String c : command.split("&&")) {
                            runcommand(c);
                        }
                    } else {
                        runcommand(command);
                    }
                } else if (commands.contains("&&")) {
                    // Runs each part left to right, without trimming, so spaces around "&&" stay
                    // in the command text.
                    for (String command : commands.split("&&")) {
                        runcommand(command);
                    }
                } else {
                    runcommand(commands);
                }
            }
        }
    }

    /**
     * Commands are dispatched as the console.
     */
    public void runcommand(String command) {
        CommandSender sender = MDungeon.mDungeon.getServer().getConsoleSender();
        //all.{name}为多个
        if (command.contains("{all.name}")) {
            // The command is dispatched once per room player, each time with {all.name} replaced
            // by that player's name. With three players, "give {all.name} apple 1" runs three
            // times. With no players, it runs zero times.
            for (Player player : this.getPlayers()) {
                Server.getInstance().dispatchCommand(sender, command.replaceAll("\\{all\\.name}", player.getName()));
            }
        } else {
            Server.getInstance().dispatchCommand(sender, command);
        }
    }

    /**
     * 开始副本后秒数倒计时
     */
    public void dungeonCountDown() {
        // Does nothing until a setCountDown condition has stored the key. After that, the value
        // drops by one per run and stops at 0, which is what checkCountDown waits for.
        if (count.containsKey("countDown")) {
            if ((int) count.get("countDown") > 0) {
                count.put("countDown", (int) count.get("countDown") - 1);
            }
        }
    }

    /**
     * 副本开始前倒计时，倒计时结束後开始副本
     */
    public void countDown() {
        // The countdown advances only while the player count lies between leastPlayers and
        // playersLimit, both inclusive, and the room has not started. Otherwise it goes back to 0,
        // so a player leaving mid-countdown restarts it from the full limit.
        if (this.getPlayers().size() >= this.getLeastPlayers() && this.getPlayers().size() <= this.getPlayersLimit() && !isStarted) {
            if (countDown < countDownLimit) {
                //显示倒计时
                if (countDown % 20 == 0) {
                    for (Player player : this.getPlayers()) {
                        // Shows the remaining whole units of 20 runs. With a limit of 60, the
                        // titles appear at counts 0, 20 and 40 and read 3, 2 and 1.
                        int i = (countDownLimit / 20) - (countDown / 20);
                        player.sendTitle("", "§b" + i);
                    }
                }
                // Counts up by one per run and stops at the limit.
                countDown++;
            }
        } else {
            countDown = 0;
        }
        // Outside the block above, so a countDownLimit of 0 starts the room on the first run.
        // After the start, the else branch above sets countDown back to 0 on the next run, so this
        // block runs once per start.
        if (countDown >= countDownLimit) {
            isStarted = true;
            for (Player player : this.getPlayers()) {
                player.teleport(this.getLocation());
                // Outsiders are sent no spawn packet of a room player from now on.
                DataPacketLimit.limitPlayers.put(player.getId(), this.id);
                for (Player p : MDungeon.mDungeon.getServer().getOnlinePlayers().values()) {
                    if (!players.contains(p)) {
                        // Sent to every online player outside this room, removing the room
                        // player's entity from their view.
                        RemoveEntityPacket pk = new RemoveEntityPacket();
                        pk.eid = player.getId();
                        p.dataPacket(pk);
                    }
                }
            }

        }
    }

    /**
     * 取得条件中的坐标
     */
    public Location getConditionLocation(String[] s) {
        Location location = new Location();
        // Only an array of exactly six entries fills the location: level name, x, y, z, yaw,
        // pitch. Any other length returns a Location left at its defaults.
        if (s.length == 6) {
            location.level = MDungeon.mDungeon.getServer().getLevelByName(s[0]);
            location.x = Double.parseDouble(s[1]);
            location.y = Double.parseDouble(s[2]);
            location.z = Double.parseDouble(s[3]);
            location.yaw = Double.parseDouble(s[4]);
            location.pitch = Double.parseDouble(s[5]);
        }
        return location;
    }

    /**
     * 检查第a行的条件，满足则执行其后续操作
     */
    public void checkCondition(int a) {
        //格式：条件-参数1~参数2-后续(参数1/参数2)，多个条件用|分隔
        String condition = Conditions.get(a);
        // With "|", each alternative is parsed and checked on its own within the same run. Every
        // passing alternative runs its follow-up, so when several jump, the last one wins.
        if (condition.contains("|")) {
            for (String con : condition.split("\\|")) {
                // Example: "summonMob-zombie~world~0~64~0~0~0-jump(2)" gives c = summonMob, seven
                // parameters from the "~" split, and sub "jump(2" after the ")" is stripped. The
                // follow-up is then jump with parameter "2", which sets jumpLine to 2.
                String c = con.split("-")[0];
                String[] p = new String[0];
                // With only two "-" parts, as in "checkCountDown-Finish", p stays empty and the
                // second part becomes the follow-up.
                if (con.split("-").length >= 3) {
                    if (con.split("-")[1].contains("~")) {
                        p = con.split("-")[1].split("~");
                    } else {
                        p = new String[1];
                        p[0] = con.split("-")[1];
                    }
                }
                String sub = "";
                if (con.split("-").length >= 3) {
                    sub = con.split("-")[2];
                } else {
                    sub = con.split("-")[1];
                }

                // Strips ")" so the text after "(" is the raw parameter list. "jump(2)" becomes
                // "jump(2", which splits into "jump" and "2".
                sub = sub.replace(")", "");
                if (readCondition(c, p)) {
                    String[] sp;
                    String subc;
                    if (sub.contains("(")) {
                        subc = sub.split("\\(")[0];
                        if (sub.contains("/")) {
                            sp = sub.split("\\(")[1].split("/");
                        } else {
                            sp = new String[1];
                            sp[0] = sub.split("\\(")[1];
                        }
                        readSub(subc, sp);
                    } else {
                        readSub(sub, new String[0]);
                    }
                }
            }
        } else {
            // Same parsing as the branch above, applied once to the whole line.
            String c = condition.split("-")[0];
            String[] p = new String[0];
            if (condition.split("-").length >= 3) {
                if (condition.split("-")[1].contains("~")) {
                    p = condition.split("-")[1].split("~");
                } else {
                    p = new String[1];
                    p[0] = condition.split("-")[1];
                }
            }
            String sub = "";
            if (condition.split("-").length >= 3) {
                sub = condition.split("-")[2];
            } else {
                sub = condition.split("-")[1];
            }
            sub = sub.replace(")", "");
            if (readCondition(c, p)) {
                String[] sp;
                String subc;
                if (sub.contains("(")) {
                    subc = sub.split("\\(")[0];
                    if (sub.contains("/")) {
                        sp = sub.split("\\(")[1].split("/");
                    } else {
                        sp = new String[1];
                        sp[0] = sub.split("\\(")[1];
                    }
                    readSub(subc, sp);
                } else {
                    readSub(sub, new String[0]);
                }
            }
        }
    }


    /**
     * An unknown follow-up name matches no case and changes nothing. jump expects p[0] to be a
     * line index into Conditions.
     */
    public void readSub(String s, String[] p) {
        switch (s) {
            case "jump" -> {
                jumpLine = Integer.parseInt(p[0]);
            }
            case "Finish" -> {
                FinishOrDefeat = "Finished";
            }
            case "Defeat" -> {
                FinishOrDefeat = "Defeated";
            }
        }
    }

    /**
     * Returns true unless a check case sets canContinue to false. Action cases and unknown names
     * always return true, so their follow-up runs in the same pass. Because the current line is
     * checked on every run, an action line repeats until a follow-up moves jumpLine.
     */
    public boolean readCondition(String condition, String[] parameter) {
        boolean canContinue = true;
        switch (condition) {
            //召唤怪物，参数：mobfile Level X Y Z YAW PITCH
            case "summonMob" -> {
                // Parameters 1 to 6 form the level name, x, y, z, yaw and pitch, which are handed
                // over as the six-entry array that getConditionLocation requires.
                String[] locationParameter = new String[6];
                locationParameter[0] = parameter[1];
                locationParameter[1] = parameter[2];
                locationParameter[2] = parameter[3];
                locationParameter[3] = parameter[4];
                locationParameter[4] = parameter[5];
                locationParameter[5] = parameter[6];
                Location spawnLocation = getConditionLocation(locationParameter);
                String mobfile = parameter[0];
                // Builds the text "MDungeon:<mobfile>:<roomname>:<id>" and passes it to spawnNPC
                // together with the mob file and location.
                String mobFeature = "MDungeon:" + mobfile + ":" + this.getRoomname() + ":" + this.id;
                MobNPC npc = MRPGNPC.mrpgnpc.spawnNPC(Server.getInstance().getConsoleSender(), mobfile, spawnLocation, mobFeature);
                npc.getActiveattackcreature().add("MDungeon");
                npc.getUnattractivecreature().add("NotMDungeon");
                // Registering the NPC id under this room lets onCancel find and close it when the
                // room ends.
                DataPacketLimit.limitEntities.put(npc.getId(), this.id);//放入限制表
                DataPacketLimit.limitPlayers.put(npc.getId(), this.id);//放入限制表
                // The NPC is spawned explicitly for the players in this room.
                for (Player player : this.getPlayers()) {
                    npc.spawnTo(player);
                }
            }
            //传送玩家 参数：level x y z
            case "transportPlayers" -> {
                Location location = new Location();
                location.level = Server.getInstance().getLevelByName(parameter[0]);
                location.x = Double.parseDouble(parameter[1]);
                location.y = Double.parseDouble(parameter[2]);
                location.z = Double.parseDouble(parameter[3]);
                // Yaw and pitch are read only when at least six parameters are given. With four,
                // they keep their defaults.
                if (parameter.length > 5) {
                    location.yaw = Double.parseDouble(parameter[4]);
                    location.pitch = Double.parseDouble(parameter[5]);
                }
                for (Player player : players) {
                    player.teleport(location);
                }
            }
            case "messageToAll" -> {
                // Each parameter is sent as a separate message, and all players receive one
                // message before the next is sent.
                for (String s : parameter) {
                    for (Player player : players) {
                        player.sendMessage(s);
                    }
                }
            }
            // The subtitle is optional and defaults to "".
            case "titleToAll" -> {
                String title = parameter[0];
                String subtitle = "";
                if (parameter.length > 1) {
                    subtitle = parameter[1];
                }
                for (Player player : players) {
                    player.sendTitle(title, subtitle);
                }
            }
            case "spawnParticle" -> {
                SpawnParticleEffectPacket packet = new SpawnParticleEffectPacket();
                // The dimension is taken from the room's location, not from any player, and the
                // packet goes only to room players.
                packet.dimensionId = this.getLocation().level.getDimension();
                packet.identifier = parameter[0];
                packet.uniqueEntityId = -1;
                packet.position = new Vector3f(Float.parseFloat(parameter[1]), Float.parseFloat(parameter[2]), Float.parseFloat(parameter[3]));
                for (Player player : this.getPlayers()) {
                    player.dataPacket(packet);
                }
            }
            case "accumulativeKillMob" -> {
                // Creates an empty tally on first use. A mob key with no recorded kills fails the
                // check, just as a count below parameter[1] does. For example, with {"zombie": 4},
                // "zombie~5" fails and "zombie~4" passes.
                if (!count.containsKey("killedMobs")) {
                    count.put("killedMobs", new HashMap<String, Integer>());
                }
                if (((Map<String, Integer>) count.get("killedMobs")).containsKey(parameter[0])) {
                    if (((Map<String, Integer>) count.get("killedMobs")).get(parameter[0]) < Integer.parseInt(parameter[1])) {
                        canContinue = false;
                    }
                } else {
                    canContinue = false;
                }
            }
            case "accumulativeDeath" -> {
                // Starts the death counter at 0. The check passes once the count reaches
                // parameter[0].
                if (!count.containsKey("deathTimes")) {
                    count.put("deathTimes", 0);
                }
                if ((int) count.get("deathTimes") < Integer.parseInt(parameter[0])) {
                    canContinue = false;
                }
            }
            case "accumulativeBeDamaged" -> {
                if (!count.containsKey("beDamaged")) {
                    count.put("beDamaged", 0);
                }
                // The stored Integer is compared against a decimal threshold. With 10 stored, a
                // threshold of "9.5" passes and "10.5" fails.
                if ((int) count.get("beDamaged") < Double.parseDouble(parameter[0])) {
                    canContinue = false;
                }
            }
            case "setCountDown" -> {
                // Overwrites any running value. dungeonCountDown then lowers it by one per run.
                count.put("countDown", Integer.parseInt(parameter[0]));
            }
            case "checkCountDown" -> {
                // Passes when no countdown has been set, and also once the countdown reaches 0.
                if (count.containsKey("countDown")) {
                    if (((int) count.get("countDown")) > 0) {
                        canContinue = false;
                    }
                }
            }
        }
        return canContinue;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Player> getPlayers() {
        return players;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setCountDownLimit(int countDownLimit) {
        this.countDownLimit = countDownLimit;
    }

    public void setRoomname(String roomname) {
        this.roomname = roomname;
    }

    /**
     * Stores the given list itself, and checkCondition indexes it with jumpLine.
     */
    public void setConditions(List<String> finishConditions) {
        Conditions = finishConditions;
    }

    public List<String> getConditions() {
        return Conditions;
    }

    public void setPlayersLimit(int playersLimit) {
        this.playersLimit = playersLimit;
    }

    public int getPlayersLimit() {
        return playersLimit;
    }

    public void setLeastPlayers(int leastPlayers) {
        this.leastPlayers = leastPlayers;
    }

    public int getLeastPlayers() {
        return leastPlayers;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean getPublic() {
        return isPublic;
    }

    public void setDungeonConfigName(String dungeonConfigName) {
        this.dungeonConfigName = dungeonConfigName;
    }

    public String getDungeonConfigName() {
        return dungeonConfigName;
    }

    public long getId() {
        return this.id;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public String getRoomname() {
        return roomname;
    }

    public void setFinishedCommands(List<String> finishedCommands) {
        FinishedCommands = finishedCommands;
    }

    public void setFinishedMessages(List<String> finishedMessages) {
        FinishedMessages = finishedMessages;
    }

    public void setDefeatedCommands(List<String> defeatedCommands) {
        DefeatedCommands = defeatedCommands;
    }

    public void setDefeatedMessages(List<String> defeatedMessages) {
        DefeatedMessages = defeatedMessages;
    }

    public List<String> getFinishedCommands() {
        return FinishedCommands;
    }

    public List<String> getFinishedMessages() {
        return FinishedMessages;
    }

    public List<String> getDefeatedCommands() {
        return DefeatedCommands;
    }

    public List<String> getDefeatedMessages() {
        return DefeatedMessages;
    }
}

/**
 * Keeps progress counters and options in static fields and persists a subset to a 36-byte record
 * through GraphicsUtil, where slots 0 to 14 are single bytes and higher slots are shorts. The
 * buffer must first be filled by loadOptions, loadPlayerState(true) or initStore; readSlot and
 * writeSlot otherwise signal an error, and readSlot returns -1. Apart from the record,
 * captureState takes an in-memory checkpoint of entities, the player, the partner and the
 * counters. restoreState rebuilds the level and applies that checkpoint, and resetSnapshot then
 * either keeps the checkpoint totals (flag 4) or reloads from the record and drops the checkpoint.
 */
public final class SaveState {
    private static byte[] buffer;
    static int levelScore = 0;
    static int coinBalance = 0;
    static int comboCount = 0;
    static int hitsTaken = 0;
    static int enemiesDefeated = 0;
    static int timeElapsed = 0;
    static int restoreCount = 0;
    static int playTimeMs = 0;
    static int tokensCollected = 0;
    static int photosCollected = 0;
    static int secretsCollected = 0;
    static int equippedUpgrade = 0;
    static int chosenDifficulty = 0;
    static int soundSetting = 1;
    private static int effectAnimation = -1;
    private static boolean snapshotValid = false;
    static boolean extraUpgradeUnlocked = false;
    private static int[] snapshot;
    private static int[][] entitySnapshot;

    /**
     * Creates a zeroed buffer and saves it at once, so later loads find a record; a zeroed record
     * reads as a new game with every option off.
     */
    public static void initStore() {
        buffer = new byte[36];
        GraphicsUtil.saveRecord("SPIDEMAN4", buffer);
    }

    /**
     * A missing record is reported and replaced by a fresh empty one.
     */
    private static void loadStore() {
        if ((buffer = GraphicsUtil.loadRecord("SPIDEMAN4")) == null) {
            GraphicsUtil.signalError();
            initStore();
        }
    }

    private static void flushStore() {
        GraphicsUtil.saveRecord("SPIDEMAN4", buffer);
    }

    // Slots up to 14 are single bytes; higher slots are shorts stored after them.
    public static int readSlot(int slot) {
        // Worked layout: slot 11 is the byte at offset 11, slot 15 the short at offset 16, and
        // slot 24 the short at offsets 34 to 35, which exactly fills the 36-byte buffer. Offset 15
        // is never addressed.
        if (buffer == null) {
            GraphicsUtil.signalError();
            return -1;
        }
        if (slot > 14) {
            slot -= 14;
            return GraphicsUtil.readShort(buffer, 14 + (slot << 1));
        }
        return GraphicsUtil.readByte(buffer, slot);
    }

    public static void writeSlot(int slot, int value) {
        if (buffer == null) {
            GraphicsUtil.signalError();
            return;
        }
        if (slot > 14) {
            slot -= 14;
            // Values are cut to 16 bits here and to 8 bits for the low slots. coinBalance in slot
            // 24 keeps only its low 16 bits.
            GraphicsUtil.writeShort(buffer, 14 + (slot << 1), (short) value);
            return;
        }
        GraphicsUtil.writeByte(buffer, slot, (byte) value);
    }

    /**
     * Slots 11, 12 and 13 hold sound effects, vibration and music as 1 or 0; the record is written
     * once after all three.
     */
    public static void saveOptions(boolean flag) {
        writeSlot(11, GameController.soundEffectsOn ? 1 : 0);
        writeSlot(13, GameController.musicOn ? 1 : 0);
        writeSlot(12, GameController.vibrationOn ? 1 : 0);
        flushStore();
    }

    /**
     * Any stored value other than 1 reads as off.
     */
    public static void loadOptions(boolean flag) {
        loadStore();
        GameController.soundEffectsOn = readSlot(11) == 1;
        GameController.vibrationOn = readSlot(12) == 1;
        GameController.musicOn = readSlot(13) == 1;
    }

    public static void savePlayerState(boolean flag) {
        // Slot 15 is inverted: 0 means newGame (no level started yet), so a zeroed record reads as
        // new.
        writeSlot(15, GameController.newGame ? 0 : 1);
        writeSlot(19, extraUpgradeUnlocked ? 1 : 0);
        // While flag 8 (a replay) is set the chapter kept in replayChapter is saved, otherwise
        // chapter.
        writeSlot(16, (GameController.flags & 8) != 0 ? GameController.replayChapter : GameController.chapter);
        writeSlot(17, chosenDifficulty);
        writeSlot(20, tokensCollected);
        writeSlot(21, photosCollected);
        writeSlot(22, secretsCollected);
        writeSlot(23, equippedUpgrade);
        writeSlot(24, coinBalance);
        writeSlot(18, soundSetting);
        flushStore();
    }

    /**
     * With fromStore false, the values come from the buffer already in memory.
     */
    public static void loadPlayerState(boolean fromStore) {
        if (fromStore) {
            loadStore();
        }
        GameController.chapter = readSlot(16);
        GameController.newGame = readSlot(15) == 0;
        extraUpgradeUnlocked = readSlot(19) == 1;
        // A new game also marks the checkpoint as valid.
        snapshotValid = readSlot(15) == 0;
        tokensCollected = readSlot(20);
        photosCollected = readSlot(21);
        secretsCollected = readSlot(22);
        equippedUpgrade = readSlot(23);
        coinBalance = readSlot(24);
        chosenDifficulty = readSlot(17);
        soundSetting = readSlot(18);
    }

    /**
     * Zeroes the buffer in place and saves it; a failed save is ignored, and with no buffer
     * nothing happens.
     */
    public static void clearStore() {
        if (buffer == null) {
            return;
        }
        for (int i = 0; i < 36; i++) {
            buffer[i] = 0;
        }
        try {
            GraphicsUtil.saveRecord("SPIDEMAN4", buffer);
        } catch (Exception ex) {
        }
    }

    /**
     * One row per entity index: id, x, y, three animation values and the state. Rows for skipped
     * entities (type 7001, finished checkpoints, removed entities and enemies with zero health)
     * stay all zero.
     */
    public static void captureState() {
        entitySnapshot = new int[Entity.count][7];
        for (int i = 0; i < Entity.count; i++) {
            if (Entity.all[i].type != 7001 && (Entity.all[i].type != Player.CHECKPOINT || !Entity.all[i].isFinished()) && !Entity.all[i].hasFlag(Entity.REMOVED)
                    && (!Entity.all[i].isEnemy() || Entity.all[i].health != 0)) {
                entitySnapshot[i][0] = Entity.all[i].id;
                entitySnapshot[i][1] = Entity.all[i].posX;
                entitySnapshot[i][2] = Entity.all[i].posY;
                entitySnapshot[i][6] = Entity.all[i].state;
                // Only types 26, 15 and 14 with an animation store the animation state, animation
                // id and facing sign (-1 or 1).
                if ((Entity.all[i].type == 26 || Entity.all[i].type == 15 || Entity.all[i].type == 14) && Entity.all[i].animation != null) {
                    entitySnapshot[i][3] = Entity.all[i].animState;
                    entitySnapshot[i][4] = Entity.all[i].getAnimationId();
                    entitySnapshot[i][5] = Entity.all[i].getFacing() < 0 ? -1 : 1;
                }
            }
        }
        // 0 is stored when there is no effect sprite.
        effectAnimation = Entity.effectSprite == null ? 0 : Entity.effectSprite.getAnimationId();
        (snapshot = new int[29])[3] = Entity.player.velX;
        snapshot[4] = Entity.player.velY;
        snapshot[5] = Entity.player.velZ;
        snapshot[6] = Entity.player.posX;
        snapshot[7] = Entity.player.posY;
        snapshot[8] = Entity.player.posZ;
        if (Entity.hasPartner()) {
            snapshot[9] = Entity.player.partner.velX;
            snapshot[10] = Entity.player.partner.velY;
            snapshot[11] = Entity.player.partner.velZ;
            snapshot[12] = Entity.player.partner.posX;
            snapshot[13] = Entity.player.partner.posY;
            snapshot[14] = Entity.player.partner.posZ;
        }
        snapshot[15] = Entity.player.health;
        snapshot[16] = Entity.player.getAnimationId();
        snapshot[17] = Entity.player.state;
        snapshot[18] = levelScore;
        snapshot[19] = coinBalance;
        snapshot[21] = hitsTaken;
        snapshot[22] = enemiesDefeated;
        snapshot[23] = equippedUpgrade;
        snapshot[20] = playTimeMs;
        snapshot[24] = tokensCollected;
        snapshot[25] = photosCollected;
        snapshot[26] = secretsCollected;
        snapshot[28] = comboCount;
        snapshot[27] = extraUpgradeUnlocked ? 1 : 0;
        snapshotValid = true;
    }

    public static void restoreState() {
        // Does nothing but signal an error when no checkpoint is marked valid.
        if (!snapshotValid) {
            GraphicsUtil.signalError();
            return;
        }
        if (snapshot != null) {
            // The level is rebuilt from its records first. The snapshot then overrides entities whose
            // id matches a row, and entities with no match are removed.
            Entity.resetAll();
            GameController.addStageObjects();
            GameController.runCommands(GameController.levelData, 0);
            // The rebuild starts the chapter's script again (record 93); the retry goes on without it.
            GameController.currentScript = null;
            int restored = 0;
            // Each entity is matched against the snapshot rows by id, and the first matching row
            // is applied.
            for (int idx = 0; idx < Entity.count; idx++) {
                int found = 0;
                int entry = 0;
                while (entry < entitySnapshot.length) {
                    if (Entity.all[idx].id != entitySnapshot[entry][0]) {
                        entry++;
                        continue;
                    }
                    Entity.all[idx].posX = entitySnapshot[entry][1];
                    Entity.all[idx].posY = entitySnapshot[entry][2];
                    Entity.all[idx].state = entitySnapshot[entry][6];
                    if ((Entity.all[idx].type == 26 || Entity.all[idx].type == 15 || Entity.all[idx].type == 14) && Entity.all[idx].animation != null) {
                        Entity.all[idx].animState = entitySnapshot[entry][3];
                        Entity.all[idx].setAnimation(entitySnapshot[entry][4], entitySnapshot[entry][5]);
                    }
                    if (Entity.all[idx].type == 23) {
                        Entity.all[idx].setFlag(240);
                    }
                    if (Entity.all[idx].isEnemy()) {
                        Entity.all[idx].setFlag(64);
                    }
                    // For type 14 entities with params[13] equal to 2, any animation state other
                    // than 0 or 7 becomes 8 with animation params[6]+2, and state 7 returns to 0.
                    if (Entity.all[idx].type == 14 && Entity.all[idx].params[13] == 2) {
                        if (Entity.all[idx].animState != 0 && Entity.all[idx].animState != 7) {
                            Entity.all[idx].animState = 8;
                            Entity.all[idx].setAnimation(Entity.all[idx].params[6] + 2, -1);
                        } else if (Entity.all[idx].animState == 7) {
                            Entity.all[idx].animState = 0;
                        }
                    }
                    found = 1;
                    break;
                }
                // The target is cleared on every entity, whether or not it matched.
                Entity.all[idx].target = null;
                if (found == 0) {
                    Entity.all[idx].remove();
                }
            }
            Entity.player.velX = snapshot[3];
            Entity.player.velY = snapshot[4];
            Entity.player.velZ = snapshot[5];
            Entity.player.posX = snapshot[6];
            Entity.player.posY = snapshot[7];
            Entity.player.posZ = snapshot[8];
            Entity linked;
            // The partner is located through the id in the player's params[13] and gets snapshot
            // slots 9 to 14.
            if (Entity.hasPartner() && (linked = Entity.findById(Entity.player.params[13])) != null) {
                linked.velX = snapshot[9];
                linked.velY = snapshot[10];
                linked.velZ = snapshot[11];
                linked.posX = snapshot[12];
                linked.posY = snapshot[13];
                linked.posZ = snapshot[14];
            }
            // Health is refilled to Player.maxHealth rather than taken from the snapshot.
            Entity.player.health = Player.maxHealth;
            Entity.player.setAnimation(snapshot[16], 1);
            levelScore = snapshot[18];
            coinBalance = snapshot[19];
            hitsTaken = snapshot[21];
            enemiesDefeated = snapshot[22];
            playTimeMs = snapshot[20];
            equippedUpgrade = snapshot[23];
            tokensCollected = snapshot[24];
            photosCollected = snapshot[25];
            secretsCollected = snapshot[26];
            comboCount = snapshot[28];
            extraUpgradeUnlocked = snapshot[27] == 1;
        }
        // Flag 4 tells resetSnapshot to take totals from the snapshot rather than the store, so it
        // is set only when there is a snapshot.
        if (snapshot != null) {
            GameController.flags |= 4;
        }
        // With a partner the level is reset, told whether a snapshot exists; otherwise the game
        // restarts.
        if (Entity.hasPartner()) {
            GameController.resetLevel(snapshot != null);
        } else {
            GameController.restartGame();
        }
        Entity.player.refresh(100);
        if (Entity.effectSprite != null) {
            Entity.effectSprite.setAnimation(effectAnimation, -1);
        }
        // If surfaceAt reports 0 at the player's foot position, the player starts falling.
        if (Entity.player.surfaceAt(Entity.player.footPosition, false) == 0) {
            Entity.player.startFalling();
        }
        GameController.hideLetterbox();
        restoreCount++;
        // Channels 0 to 2 are reset.
        for (int channel = 0; channel < 3; channel++) {
            Sprite.resetChannel(channel);
        }
    }

    static boolean isCaptured() {
        return snapshotValid;
    }

    /**
     * coinBalance is read from slot 24 first. If flag 4 is set, coins and enemies defeated come
     * from the snapshot instead and the flag is cleared. Otherwise the totals are reloaded from
     * the record, the run counters are zeroed and the checkpoint is dropped.
     */
    static void resetSnapshot() {
        coinBalance = readSlot(24);
        if ((GameController.flags & 4) != 0) {
            coinBalance = snapshot[19];
            enemiesDefeated = snapshot[22];
            GameController.flags &= ~4;
        } else {
            extraUpgradeUnlocked = readSlot(19) == 1;
            equippedUpgrade = readSlot(23);
            tokensCollected = readSlot(20);
            photosCollected = readSlot(21);
            secretsCollected = readSlot(22);
            comboCount = 0;
            hitsTaken = 0;
            enemiesDefeated = 0;
            timeElapsed = 0;
            restoreCount = 0;
            playTimeMs = 0;
            snapshotValid = false;
            snapshot = null;
        }
    }

    /**
     * Index 0 adjusts tokens, 1 photos and 2 secrets; any other index is ignored. A negative delta
     * subtracts.
     */
    static void adjustCounter(int index, int delta) {
        switch (index) {
            case 0:
                tokensCollected += delta;
                return;
            case 1:
                photosCollected += delta;
                return;
            case 2:
                secretsCollected += delta;
                return;
            default:
                return;
        }
    }
}

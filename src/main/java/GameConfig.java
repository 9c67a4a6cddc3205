/**
 * The game's data. The statics are fixed texts and tables; doors, eventFlags, properties and
 * relations are made anew for every game and saved to the record store as bytes.
 */
public class GameConfig
{

    // 0 level, 1/2 column/row, 3 mode, 4 health, 5 water, 6 stamina, 7 percent, 8 run flag.
    static byte savedValues[] = {
        1, 8, 8, 1, 30, 30, 20, 0, 0
    };
    // The values a new game starts with, in the savedValues layout.
    static byte config[] = {
        1, 8, 8, 1, 30, 30, 20, 0, 0
    };
    // Health, water, stamina.
    static int maxStats[] = {
        30, 30, 20
    };
    /**
     * Health the boss starts with; PlayTest checks the last level's boss against element 0 and
     * then lowers it with water.
     */
    static int bossHealth[] = {
        30
    };
    /**
     * Messages looked up by number: relation rows name them in columns 7 to 10, and item rows in
     * column 1. For example, level 1's cabinet reads in PlayTest as entry 1, then the item name
     * 水壶, then the row's success entry 4.
     */
    static String texts[] = {
        "。", "你得到了", "这是", "现在还不能用它。", "，可以装水了。",
        "柜子是空的。", "照片上是你的家人", "墙上写着：往东走。", "地上有一串脚印。", "箱子打不开。",
        "钟敲响了十二下。", "门还锁着，先找钥匙。", "门已经开了。", "门锁着。", "你用钥匙打开了门。",
        "旧照片让你想起了过去", "墙上的画让你想起了朋友", "这台机器少了零件。", "还缺一个灯泡。", "还缺一节电池。",
        "，从机器里掉了出来。", "水太深了，过不去。", "这台机器坏掉了。", "你听见楼下有声音。", "这是你小时候的照片",
        "这里很冷。", "日记里写着你的名字", "远处的门打开了。", "保险箱开了，里面有张字条：回家吧。", "祭坛上有个凹槽。",
        "你放上了星石，门开了。", "水壶里装着水。", "它在微微发光。", "这里用不上钥匙。", "这里用不上木板。",
        "这里用不上。", "你打开了手电筒。", "点。", "笔记本上写着：找回五件宝物。", "",
        "", "", "", "", "",
        "", "你的体力恢复了。", "水壶装满了水。", "地上什么也没有。", "现在是",
        "", "", "", "", "",
        "", "", "", "", "",
        "你铺上了木板。", "现在不能用水！", "保险箱上有五个凹槽。", "", "",
        "这里不能存储。", "，记忆恢复到", "", "你倒下了……", "五件宝物发出了光芒！",
        "钟没有动静。", "这里的地板在摇晃。"
    };
    /**
     * Shown when a new game starts; PlayTest checks that the game's texts are this very array.
     */
    static String introTexts[] = {
        "你醒来时，什么也想不起来。", "找回记忆，离开这座房子。"
    };
    /**
     * Played once door 54 opens; paging past them brings the player to level 19.
     */
    static String hintTexts[] = {
        "门开了，里面传来奇怪的声音。", "你被拉进了黑暗里。"
    };
    static String endTexts[] = {
        "怪物倒下了。", "今天月亮很圆，你想起了一切。", "你回到了家。"
    };
    static String winTexts[] = {
        "怪物倒下了。", "你想起了一切，离开了房子。"
    };
    /**
     * The ending PlayTest sees when the boss dies with percent at 40.
     */
    static String loseTexts[] = {
        "怪物倒下了。", "可你还是想不起自己是谁。"
    };
    /**
     * Shown on arriving at level 19, before its timer opens doors 57 and 58.
     */
    static String specialText = "快躲开它们，等门打开！";
    /**
     * Shown on arriving at level 22, where the boss is; it may wrap onto two lines.
     */
    static String bonusText = "最后的房间，用水打败怪物！";
    /**
     * The in-game menu opened with '*'. It opens on entry 1. Look gives texts[48] on bare ground,
     * save writes the record store, and map shows the level map.
     */
    static String menuItemsMain[] = {
        "查看", "物品", "存储", "地图"
    };
    /**
     * Item names, indexed by item number. The 34 entries pair one to one with the rows of
     * properties, and entry 0 is the way back out of the item menu.
     */
    static String optionTexts[] = {
        "返回", "水壶", "铜镜", "", "", "钥匙", "", "木板", "", "电池",
        "灯泡", "齿轮", "", "", "", "", "", "", "", "",
        "手电筒", "", "银铃", "", "", "玉佩", "星石", "", "", "",
        "", "", "手表", "笔记本"
    };
    /**
     * Names indexed by tile number, the number that starts each relation row: 5 is ground, 7 door,
     * 40 cabinet, 44 box, 45 machine, 47 altar, 50 clock and 51 safe.
     */
    static String tileNames[] = {
        "", "", "", "", "", "地面", "", "门", "楼梯", "楼梯",
        "", "", "屏风", "水", "", "", "", "屏风", "", "",
        "", "", "水", "", "", "", "", "", "", "水井",
        "", "", "", "", "床", "", "", "", "泉水", "桌子",
        "柜子", "", "照片", "", "箱子", "机器", "", "祭坛", "", "",
        "钟", "保险箱", "", "", "", "", "", "", "", ""
    };
    /**
     * One name for each of the 29 level numbers that levelBounds uses.
     */
    static String levelNames[] = {
        "大厅", "走廊", "书房", "客厅", "卧室", "厨房", "仓库", "工坊", "机房", "楼梯间",
        "阁楼", "花园", "温室", "画廊", "长廊", "地窖", "密室", "门厅", "黑暗之间", "钟楼",
        "祭坛室", "尽头", "角落", "钟房", "画室", "水池", "冰窖", "书架", "危楼"
    };
    /**
     * One title per map number, the first column of levelRects.
     */
    static String mapTitles[] = {
        "一层", "二层", "三层", "地下"
    };
    // Main floor, sub-floor, and the sub-floor's rectangle x1, y1, x2, y2 (all 0: none).
    static byte levelBounds[][] = {
        {1, 0, 0, 0, 0, 0}, {2, 23, 0, 0, 4, 4}, {3, 0, 0, 0, 0, 0}, {4, 24, 10, 10, 14, 14},
        {5, 0, 0, 0, 0, 0}, {6, 25, 0, 10, 4, 14}, {7, 0, 0, 0, 0, 0}, {8, 26, 0, 10, 5, 15},
        {9, 0, 0, 0, 0, 0}, {10, 0, 0, 0, 0, 0}, {11, 0, 0, 0, 0, 0}, {12, 27, 0, 0, 4, 4},
        {13, 0, 0, 0, 0, 0}, {14, 28, 10, 0, 15, 4}, {15, 0, 0, 0, 0, 0}, {16, 29, 6, 6, 11, 11},
        {17, 0, 0, 0, 0, 0}, {18, 0, 0, 0, 0, 0}, {19, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0},
        {21, 0, 0, 0, 0, 0}, {22, 0, 0, 0, 0, 0}
    };
    // Map, level, x, y, w, h.
    static byte levelRects[][] = {
        {0, 1, 0, 0, 9, 9}, {0, 2, 10, 0, 9, 9}, {0, 3, 20, 0, 9, 9}, {0, 4, 0, 12, 9, 9},
        {0, 5, 10, 12, 9, 9}, {1, 6, 0, 0, 9, 9}, {1, 7, 10, 0, 9, 9}, {1, 8, 20, 0, 9, 9},
        {1, 9, 30, 0, 9, 9}, {1, 10, 0, 12, 9, 9}, {1, 11, 10, 12, 9, 9}, {2, 12, 0, 0, 9, 9},
        {2, 13, 10, 0, 9, 9}, {2, 14, 20, 0, 9, 9}, {2, 15, 30, 0, 9, 9}, {2, 16, 0, 12, 9, 9},
        {2, 17, 10, 12, 9, 9}, {3, 18, 0, 0, 9, 9}, {3, 19, 10, 0, 9, 9}, {3, 20, 20, 0, 9, 9},
        {3, 21, 30, 0, 9, 9}, {3, 22, 0, 12, 9, 9}
    };

    /**
     * One 9-byte row per door number, laid out as the door comment below says; PlayTest sees
     * column 8 become 1 when a door opens.
     */
    byte doors[][];
    /**
     * Per-event bytes. Column 0 of a low row becomes 1 once that event happens, as stepping on the
     * footprints on level 3 sets row 3.
     */
    byte eventFlags[][];
    /**
     * One 5-byte row per item number, numbered as in optionTexts.
     */
    byte properties[][];
    /**
     * The things a level lets the player examine, step on or use items on, indexed by level minus
     * one, so relations[0] holds level 1's cabinet.
     */
    byte relations[][][];

    /**
     * Builds fresh per-game tables, so each new instance holds the state of a new game.
     */
    public GameConfig()
    {
        // Door row: 0, floor, column, row, facing mode, target floor, arrival column, row, open.
        doors = new byte[63][];
        // Doors 1 to 16 form a chain: door i stands open at column 14, row 8 of level i and lands
        // on column 2, row 8 of level i + 1. The facing mode matches the door's wall: 2 at column
        // 14, 1 at row 14, 3 at row 1 and 4 at column 1.
        for(int i = 1; i <= 16; i++)
            doors[i] = new byte[] {
                0, (byte)i, 14, 8, 2, (byte)(i + 1), 2, 8, 1
            };
        // Door 5 starts locked. Event 13 lists it, and that event comes from level 5's relation at
        // the door cell 14,8, whose requirement is the key, item 5.
        doors[5][8] = 0;
        // Door 10 is taken out of the chain and leads to level 17 instead of 11.
        doors[10][5] = 17;
        // Door 16 leads to level 18 instead of 17.
        doors[16][5] = 18;
        // Door 17 leads from level 17 back to level 10, landing at column 12, row 8.
        doors[17] = new byte[] {0, 17, 1, 8, 4, 10, 12, 8, 1};
        // Door 18 leads from level 18 down to level 20 and starts shut until event 12.
        doors[18] = new byte[] {0, 18, 8, 14, 1, 20, 8, 2, 0};
        doors[19] = new byte[] {0, 18, 8, 1, 3, 19, 8, 3, 1};
        // Door 43 joins level 10 to level 11 and starts shut.
        doors[43] = new byte[] {0, 10, 8, 14, 1, 11, 8, 2, 0};
        // Door 54, from level 18 to level 19, opens with event 12 together with door 18.
        doors[54] = new byte[] {0, 18, 14, 8, 2, 19, 2, 8, 0};
        // Doors 57 and 58 lead from level 19 back to level 18; PlayTest sees them open when level
        // 19's timer runs out.
        doors[57] = new byte[] {0, 19, 14, 8, 2, 18, 10, 10, 0};
        doors[58] = new byte[] {0, 19, 8, 14, 1, 18, 10, 11, 0};
        // Door 59, from level 21 to level 22, opens with event 14 at the altar.
        doors[59] = new byte[] {0, 21, 14, 8, 2, 22, 2, 8, 0};
        doors[62] = new byte[] {0, 20, 14, 8, 2, 21, 2, 8, 0};
        // Unused door numbers get a zeroed row, so any number up to 62 finds a row, and its level
        // 0 is none of the levels 1 to 29.
        for(int i = 0; i < doors.length; i++)
            if(doors[i] == null)
                doors[i] = new byte[9];

        // Rows 10 to 24 name the doors an event opens.
        eventFlags = new byte[28][3];
        // Event 12 opens doors 54 and 18; both marked ground cells of level 18 raise it.
        eventFlags[12][0] = 54;
        eventFlags[12][1] = 18;
        // Event 13 opens door 5, and event 14 opens door 59.
        eventFlags[13][0] = 5;
        eventFlags[14][0] = 59;

        // Item row: held, use text, 0, event set on use, 0 when used up.
        properties = new byte[34][];
        // Every item starts not held, with use text 35, and stays in hand after use.
        for(int i = 0; i < properties.length; i++)
            properties[i] = new byte[] {
                0, 35, 0, 0, 1
            };
        // Row 0 is the way back in the item menu and counts as held.
        properties[0][0] = 1;
        properties[1][1] = 31;
        // Items 2, 11, 22, 25 and 26 share text 32; these are the five treasures PlayTest gathers
        // before the star stone opens the way.
        properties[2][1] = properties[11][1] = properties[22][1] = properties[25][1] = properties[26][1] = 32;
        // The star stone is used up at the altar; PlayTest sees its held byte fall back to 0.
        properties[26][4] = 0;
        properties[5][1] = 33;
        properties[7][1] = 34;
        // Battery 9 and bulb 10 are used up in the machine.
        properties[9][4] = properties[10][4] = 0;
        properties[20][1] = 36;
        properties[32][1] = 37;
        // The notebook is held from the start, and PlayTest's item menu opens on it; using it
        // raises event 5.
        properties[33] = new byte[] {1, 38, 0, 5, 1};

        // Relation row: tile, column, row, kind, two requirements, item, texts default, [8], [9],
        // success, event, 0, done.
        relations = new byte[29][][];
        // Level 1: the cabinet at 5,8 gives the water can (item 1) with success text 4. The photo
        // at 11,10 shows text 6 and raises event 7, as the photos on levels 5, 10, 25 and 28 also
        // do.
        relations[0] = new byte[][] {
            {40, 5, 8, 2, 0, 0, 1, 5, 0, 0, 4, 0, 0, 0}, {42, 11, 10, 2, 0, 0, 0, 5, 0, 0, 6, 7, 0, 0}
        };
        relations[1] = new byte[][] {
            {44, 10, 4, 2, 0, 0, 32, 9, 0, 0, 0, 0, 0, 0}
        };
        // Level 3: stepping (kind 1) on the ground at 6,6 shows the footprints text 8 and raises
        // event 3. The box at 9,4 is the cell PlayTest sees blink.
        relations[2] = new byte[][] {
            {5, 6, 6, 1, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0}, {44, 9, 4, 2, 53, 0, 2, 9, 0, 0, 0, 0, 0, 0}
        };
        relations[3] = new byte[][] {
            {44, 4, 4, 2, 0, 0, 7, 9, 0, 0, 0, 0, 0, 0}
        };
        // Level 5: the door cell at 14,8 requires the key (item 5). It shows text 13 while locked,
        // and text 14 with event 13 on success.
        relations[4] = new byte[][] {
            {40, 4, 4, 2, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0}, {44, 12, 4, 2, -13, 0, 0, 11, 0, 0, 12, 0, 0, 0},
            {7, 14, 8, 1, 5, 0, 0, 13, 0, 0, 14, 13, 0, 0}, {42, 8, 12, 2, 0, 0, 0, 5, 0, 0, 15, 7, 0, 0}
        };
        relations[5] = new byte[][] {
            {44, 10, 4, 2, 0, 0, 9, 9, 0, 0, 0, 0, 0, 0}
        };
        relations[6] = new byte[][] {
            {44, 4, 4, 2, 0, 0, 10, 9, 0, 0, 0, 0, 0, 0}
        };
        // Level 8: the machine requires battery 9 and bulb 10. Texts 17 to 19 sit in its text
        // columns, and success text 20 follows the gear, item 11, that it drops.
        relations[7] = new byte[][] {
            {45, 10, 4, 2, 9, 10, 11, 17, 18, 19, 20, 0, 0, 0}
        };
        relations[8] = new byte[][] {
            {45, 6, 4, 2, -2, 0, 0, 22, 0, 0, 0, 0, 0, 0}, {44, 10, 4, 2, 0, 0, 20, 9, 0, 0, 0, 0, 0, 0}
        };
        relations[9] = new byte[][] {
            {5, 6, 6, 1, 0, 0, 0, 0, 0, 0, 23, 1, 0, 0}, {42, 10, 12, 2, 0, 0, 0, 5, 0, 0, 24, 7, 0, 0}
        };
        relations[10] = new byte[][] {
            {44, 10, 6, 2, 0, 0, 22, 9, 0, 0, 0, 0, 0, 0}
        };
        relations[16] = new byte[][] {
            {44, 8, 4, 2, 0, 0, 25, 9, 0, 0, 0, 0, 0, 0}
        };
        // Level 18: both ground cells show text 27 and raise event 12. PlayTest reaches the first
        // by walking right from 11,8.
        relations[17] = new byte[][] {
            {5, 12, 8, 1, 0, 0, 0, 0, 0, 0, 27, 12, 0, 0}, {5, 12, 9, 1, 0, 0, 0, 0, 0, 0, 27, 12, 0, 0}
        };
        // Level 21: the box at 6,4 holds the star stone. The altar at 12,6 requires it (item 26),
        // showing text 29 before and text 30 with event 14 on success.
        relations[20] = new byte[][] {
            {44, 6, 4, 2, 0, 0, 26, 9, 0, 0, 0, 0, 0, 0}, {51, 10, 4, 2, -4, 0, 0, 9, 0, 0, 28, 0, 0, 0},
            {47, 12, 6, 0, 26, 0, 0, 29, 0, 0, 30, 14, 0, 0}
        };
        // Rows 22 to 27 belong to levels 23 to 28, the sub-floors of levelBounds, and each cell
        // lies inside its rectangle. For example, the clock at 12,12 of level 24 is within 10,10
        // to 14,14.
        relations[22] = new byte[][] {
            {5, 2, 2, 1, 0, 0, 0, 0, 0, 0, 7, 25, 0, 0}
        };
        relations[23] = new byte[][] {
            {50, 12, 12, 2, 0, 0, 0, 5, 0, 0, 10, 26, 0, 0}
        };
        relations[24] = new byte[][] {
            {42, 2, 12, 2, 0, 0, 0, 5, 0, 0, 16, 7, 0, 0}
        };
        relations[25] = new byte[][] {
            {22, 2, 12, 0, -2, 0, 0, 21, 0, 0, 0, 0, 0, 0}
        };
        relations[26] = new byte[][] {
            {5, 2, 2, 1, 0, 0, 0, 0, 0, 0, 25, 27, 0, 0}
        };
        relations[27] = new byte[][] {
            {42, 12, 2, 2, 0, 0, 0, 5, 0, 0, 26, 7, 0, 0}
        };
        // Levels with nothing to examine get an empty array, so a loop over any level's rows needs
        // no null check.
        for(int i = 0; i < relations.length; i++)
            if(relations[i] == null)
                relations[i] = new byte[0][14];
    }
}

/**
 * Holds the game's shared constants: codes for directions, states, actions, keys and flags, sizes
 * and limits, resource names, lookup tables, and display text written as Unicode-escaped string
 * arrays. It declares only constants, so there is no state and no call order. AnimationSet reads
 * ID_TABLE, NAME_TABLE, ACTION_NAMES and INDEX_ZERO to find and parse its .anj resources.
 */
public final class GameConstants {

    /**
     * Direction codes -1, 0 and 1 are bytes.
     */
    public static final byte NO_DIRECTION = -1;
    public static final byte DIR_NONE = 0;
    public static final byte DIR_RIGHT = 1;

    /**
     * State codes run from 3 to 8 with no gaps.
     */
    public static final byte STATE_JUMP_UP = 3;
    public static final byte STATE_FALL = 4;
    public static final byte STATE_HIT = 5;
    public static final byte STATE_DEAD = 6;
    public static final byte STATE_IDLE = 7;
    public static final byte STATE_RUN = 8;

    /**
     * Action codes are consecutive, so subtracting ACTION_FIRST maps 40..45 onto 0..5.
     */
    public static final byte ACTION_FIRST = 40;
    public static final byte ACTION_SECOND = 41;
    public static final byte ACTION_THIRD = 42;
    public static final byte ACTION_FOURTH = 43;
    public static final byte ACTION_FIFTH = 44;
    public static final byte ACTION_SIXTH = 45;
    public static final int LAYER_COUNT = 2;
    public static final int FRAME_SIZE = 4;
    public static final int MAX_HITS = 6;
    public static final int MAX_LIVES = 8;
    public static final int START_INDEX = 1;
    public static final int ITEM_COUNT = 11;

    public static final int SPEED_LEVEL = 5;
    public static final int SCREEN_ID = 7;
    public static final int TILE_SIZE = 12;
    /**
     * AnimationSet stores the first image name it meets at this slot.
     */
    public static final int INDEX_ZERO = 0;

    /**
     * Flag bytes with three values, 0, 1 and 2.
     */
    public static final byte FLAG_OFF = 0;
    public static final byte FLAG_ON = 1;
    public static final byte FLAG_LOCKED = 2;

    /**
     * Two resource names, indexed 0 and 1.
     */
    public static final String[] LOGO_NAMES = {"Logo3", "Logo2"};
    public static final String TITLE_TEXT = "Title";
    public static final String UI_NAME = "UI";
    public static final String MENU_NAME = "menu";
    /**
     * Both ID_TABLE and NAME_TABLE have 27 entries and must keep the same length and order,
     * because nameForId finds an id's position here and reads the name at that same position. The
     * ids are not contiguous past 6, so position and id differ: 20 sits at position 7 and gives
     * "a", and 22 sits at position 8 and gives "c". An id added here without a name at the same
     * position would shift every later lookup.
     */
    public static final short[] ID_TABLE = {0, 1, 2, 3, 4, 5, 6, 20, 22, 23, 24,
            30, 31, 40, 50, 51, 60, 61, 63, 70, 71, 72, 73, 74, 80, 81, 82};

    // Resource base names, parallel to ID_TABLE
    public static final String[] NAME_TABLE = {"hero", "worm", "beetle", "bee",
            "gras", "drag", "mantis", "a", "c", "d", "e", "h", "s", "f", "g",
            "t", "j", "k", "m", "r", "p", "q", "o", "spade", "i", "u", "v"};

    // Action names as stored in .anj files
    public static final String[] ACTION_NAMES = {"none", "move", "shot", "jump",
            "moveup", "movedown", "moveback"};

    /**
     * These values equal the positions of "none" through "moveup" in ACTION_NAMES, 0 to 4;
     * "movedown" and "moveback", at 5 and 6, have no KEY_ constant here.
     */
    public static final byte KEY_NONE = 0;
    public static final byte KEY_MOVE = 1;
    public static final byte KEY_SHOT = 2;
    public static final byte KEY_JUMP = 3;
    public static final byte KEY_MOVE_UP = 4;
    /**
     * Energy and ammo share the same limit of 20.
     */
    public static final int MAX_ENERGY = 20;
    public static final int MAX_AMMO = 20;
    public static final int HUD_MARGIN = 4;

    /**
     * Two text lines, each joined from escaped literals with +; the escapes keep the source ASCII
     * while the values hold the same characters.
     */
    public static final String CONFIRM_QUIT_TEXT[] = 
        {"\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b," + 
            "\u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435",
            " \u043f\u0440\u0435\u043a\u0440\u0430\u0442\u0438\u0442\u044c " +
                "\u0438\u0433\u0440\u0443?\uff1f"};
    /**
     * One string split over two literals.
     */
    public static final String THANKS_TEXT = "\u0421\u043f\u0430\u0441\u0438\u0431" +
            "\u043e!";

    /**
     * Six titles: entries 0 to 2 are the same string, and entries 3 and 4 are the same string, so
     * each position has its own title even where the text repeats.
     */
    public static final String HELP_TITLES[] = {
        "\u0412\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u0435", 
        "\u0412\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u0435", 
        "\u0412\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u0435", 
        "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435", 
        "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435", 
        "\u0421\u043f\u0440\u0430\u0432\u043a\u0430"};
    public static final String STORY_TEXT[] = {
        "\u0412 2085 \u0433\u043e\u0434\u0443 \u043d\u0430\u0443\u043a\u0430 " +
            "\u0438",
        "\u0442\u0435\u0445\u043d\u0438\u043a\u0430 \u0434\u043e\u0441\u0442" +
            "\u0438\u0433\u043b\u0430",
        "\u0442\u0430\u043a\u043e\u0433\u043e \u0443\u0440\u043e\u0432\u043d" +
            "\u044f, \u043a\u043e\u0433\u0434\u0430",
        "\u0440\u043e\u0431\u043e\u0442\u044b \u0441\u0442\u0430\u043d\u043e" +
            "\u0432\u044f\u0442\u0441\u044f",
        "\u043d\u0435\u0437\u0430\u043c\u0435\u043d\u0438\u043c\u044b\u043c" +
            "\u0438. \u0421\u043e\u0437\u0434\u0430\u0442\u0435\u043b\u044c",
        "\u0440\u043e\u0431\u043e\u0442\u0430 \u041d\u0438\u043d\u044b -  " +
            "\u0438\u043d\u0436\u0435\u043d\u0435\u0440",
        "-\u043c\u0435\u0445\u0430\u043d\u0438\u043a \u042d\u0442\u0430\u043c " +
            "\u043e\u0434\u043d\u0430\u0436\u0434\u044b",
        "\u0438\u0437\u0447\u0435\u0437\u0430\u0435\u0442. \u0412 \u044d\u0442" +
            "\u043e \u0436\u0435",
        "\u0432\u0440\u0435\u043c\u044f \u0444\u0438\u043d\u0430\u043d\u0441" +
            "\u043e\u0432\u0430\u044f \u0433\u0440\u0443\u043f\u043f\u0430",
        "\u0421\u0430\u043a\u0442\u043e\u0440  "
                + "\u043f\u0440\u0438\u043e\u0431\u0440\u0435\u0442\u0430\u0435" +
                    "\u0442 \u0432\u0441\u0435",
        "\u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0435 " +
            "\u044d\u043b\u0435\u043c\u0435\u043d\u0442\u044b \u0438",
        "\u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b \u0434\u043b" +
            "\u044f \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f",
        "\u0441\u0443\u043f\u0435\u0440 \u043c\u0430\u0448\u0438\u043d\u044b. " +
            "\u041c\u043d\u043e\u0433\u0438\u0435",
        "\u043b\u0443\u0447\u0448\u0438\u0435  "
                + "\u0438\u043d\u0436\u0435\u043d\u0435\u0440\u044b",
        "-\u043c\u0435\u0445\u0430\u043d\u0438\u043a\u0438 \u0441\u0442\u0430" +
            "\u043b\u0438 \u043f\u0440\u043e\u043f\u0430\u0434\u0430\u0442\u044c",
        "\u0421\u0432\u044f\u0437\u0430\u043d\u043e \u043b\u0438 \u0438\u0441" +
            "\u0447\u0435\u0437\u043d\u043e\u0432\u0435\u043d\u0438\u0435",
        "\u042d\u0442\u0430\u043c\u0430 \u0441 \u0433\u0440\u0443\u043f\u043f" +
            "\u043e\u0439 \u0421\u0430\u043a\u0442\u043e\u0440?",
        "\u041d\u0430\u0448\u0438 \u043f\u0440\u0438\u043a\u043b\u044e\u0447" +
            "\u0435\u043d\u0438\u044f ",
        "\u043d\u0430\u0447\u0438\u043d\u0430\u044e\u0442\u0441\u044f " +
            "\u0437\u0434\u0435\u0441\u044c....",
        "\u041f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442",
        "\u043a\u043b\u0430\u0432\u0438\u0448\u0430/" +
            "\u041d\u0430\u0437\u0430\u0434",
        "\u041b\u0435\u0432\u0430\u044f \u0441\u043e\u0444\u0442 ",
        "\u043a\u043b\u0430\u0432\u0438\u0448\u0430/" + 
            "\u0412\u044b\u0431\u0440\u0430\u0442\u044c",
        "5/\u0412\u044b\u0431\u0440\u0430\u0442\u044c",
        "7/\u041e\u0433\u043e\u043d\u044c",
        "*/\u041f\u0440\u044b\u0436\u043e\u043a",
        "0/\u0421\u0443\u043f\u0435\u0440 \u0441\u0438\u043b\u044b",
        "\u0412\u0432\u0435\u0440\u0445/2",
        "\u0412\u043d\u0438\u0437/8",
        "\u041d\u0430\u043b\u0435\u0432\u043e/4",
        "\u041d\u0430\u043f\u0440\u0430\u0432\u043e/6",
        "\u042f\u0440\u043e\u0441\u0442\u043d\u044b\u0439 \u043d\u0438\u043d" + 
            "\u0434\u0437\u044f",
        "Version 1.0",
        "(C)Sample Studio",
        "\u0412\u0441\u0435 \u043f\u0440\u0430\u0432\u0430 \u0437\u0430\u0449" +
            "\u0438\u0449\u0435\u043d\u044b",
        "\u0418\u0437\u0434\u0430\u0442\u0435\u043b\u044c",
        "Example Publisher",
        "www.publisher.example"};
    /**
     * Three level names, indexed 0 to 2.
     */
    public static final String[] LEVEL_NAMES = {"lv1", "lv2", "lv3"};
    /**
     * Screen size is 176 by 208; dividing by HALF_SCALE gives 88 and 104.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    public static final int HALF_SCALE = 2;
    public static final int FIRST_INDEX = 1;
    /**
     * 100 is twenty steps of VOLUME_STEP, and both values fit a byte's range of -128..127.
     */
    public static final byte DEFAULT_VOLUME = 100;
    public static final byte VOLUME_STEP = 5;
    public static final int START_LEVEL = 1;
}

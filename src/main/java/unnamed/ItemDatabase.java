package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Item, equipment and skill records (kinds 0, 1 and 2), shop, collection and team tables. Records
 * come from /items.txt and tables from /tables.txt (text, see readFile); team records from
 * /teams.dat. Every getter builds new objects, since callers change what they get.
 */
public class ItemDatabase {
    public static Vector[] records = { new Vector(), new Vector(), new Vector() };
    public static int potionTotal;
    public static int gearTotal;
    public static int[] teamOffsets;
    public static String[] statNames;
    public static String[][] levelNames;
    public static int[][] slotTable;
    public static int[][] itemStats;
    public static int[] collectionIds;
    /** Rows {kind, id, upgraded id}. */
    public static int[][] upgrades;

    public static void load() {
        readFile("/items.txt");
        potionTotal = records[0].size();
        gearTotal = records[1].size();
        try {
            DataInputStream in = new DataInputStream(GameData.open("/teams.dat"));
            GameData.teamData = new byte[in.available()];
            in.readFully(GameData.teamData);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each team record is: short value, short n, n shorts; the last offset is the end.
        Vector offsets = new Vector();
        int at = 0;
        while (at + 4 <= GameData.teamData.length) {
            offsets.addElement(new Integer(at));
            at += 4 + 2 * (short) (((GameData.teamData[at + 2] & 255) << 8) | (GameData.teamData[at + 3] & 255));
        }
        offsets.addElement(new Integer(at));
        teamOffsets = new int[offsets.size()];
        for (int i = 0; i < teamOffsets.length; i++) {
            teamOffsets[i] = ((Integer) offsets.elementAt(i)).intValue();
        }
    }

    /**
     * Reads "name = value" (a static field of GameData or ItemDatabase) and
     * "item kind id { field = value ... }" (an Equipment record). A value is a number, a quoted
     * string, or a {a, b, ...} list; a number given for an array field makes an array of that
     * many zeros. '#' starts a comment.
     */
    public static void readFile(String path) {
        try {
            StreamTokenizer t = new StreamTokenizer(new InputStreamReader(GameData.open(path), "UTF-8"));
            t.commentChar('#');
            t.wordChars('_', '_');
            while (t.nextToken() != StreamTokenizer.TT_EOF) {
                if ("item".equals(t.sval)) {
                    int kind = ((Integer) readValue(t)).intValue();
                    int id = ((Integer) readValue(t)).intValue();
                    Vector fields = new Vector();
                    t.nextToken();
                    while (t.nextToken() != '}') {
                        fields.addElement(Equipment.class.getField(t.sval));
                        t.nextToken();
                        fields.addElement(readValue(t));
                    }
                    if (records[kind].size() <= id) {
                        records[kind].setSize(id + 1);
                    }
                    records[kind].setElementAt(fields, id);
                } else {
                    Field f;
                    try {
                        f = GameData.class.getField(t.sval);
                    } catch (NoSuchFieldException e) {
                        f = ItemDatabase.class.getField(t.sval);
                    }
                    t.nextToken();
                    f.set(null, convert(readValue(t), f.getType()));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    private static Object readValue(StreamTokenizer t) throws IOException {
        t.nextToken();
        if (t.ttype == '{') {
            Vector list = new Vector();
            while (t.nextToken() != '}') {
                if (t.ttype != ',') {
                    t.pushBack();
                    list.addElement(readValue(t));
                }
            }
            return list;
        }
        return t.ttype == StreamTokenizer.TT_NUMBER ? new Integer((int) t.nval) : t.sval;
    }

    private static Object convert(Object value, Class type) {
        if (type.isArray()) {
            Vector list = value instanceof Vector ? (Vector) value : null;
            Object array = Array.newInstance(type.getComponentType(), list != null ? list.size() : ((Integer) value).intValue());
            for (int i = 0; list != null && i < list.size(); i++) {
                Array.set(array, i, convert(list.elementAt(i), type.getComponentType()));
            }
            return array;
        }
        if (type == String.class) {
            return value;
        }
        if (type == boolean.class) {
            return Boolean.valueOf("true".equals(value) || new Integer(1).equals(value));
        }
        int n = ((Integer) value).intValue();
        return type == byte.class ? (Object) new Byte((byte) n) : type == short.class ? (Object) new Short((short) n) : new Integer(n);
    }

    /** A new copy of the record, or null for an unknown id. */
    public static Equipment getItem(int kind, int id) {
        if (id < 0 || id >= records[kind].size() || records[kind].elementAt(id) == null) {
            return null;
        }
        Equipment item = new Equipment();
        item.rank = (byte) kind;
        item.durability = (short) id;
        item.description = "";
        item.lowerTierPower = "";
        item.lowerTierDesc = "";
        Vector fields = (Vector) records[kind].elementAt(id);
        try {
            for (int i = 0; i < fields.size(); i += 2) {
                Field f = (Field) fields.elementAt(i);
                f.set(item, convert(fields.elementAt(i + 1), f.getType()));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return item;
    }

    public static Equipment[] getShopItems(int kind, int[] ids) {
        Equipment[] items = new Equipment[ids.length];
        for (int i = 0; i < ids.length; i++) {
            items[i] = getItem(kind, ids[i]);
        }
        return items;
    }

    /** The records of the ids that exist; the mask is not used. */
    public static Equipment[] getItemsByIds(int kind, short[] ids, int mask) {
        Vector items = new Vector();
        for (int i = 0; i < ids.length; i++) {
            Equipment item = getItem(kind, ids[i]);
            if (item != null) {
                items.addElement(item);
            }
        }
        return toArray(items);
    }

    public static Equipment[] toArray(Vector items) {
        Equipment[] array = new Equipment[items.size()];
        items.copyInto(array);
        return array;
    }

    public static int getCategory(int kind, int id) {
        return getItem(kind, id).subRank;
    }

    /**
     * Flat bonuses in the order of Hero.getCombatStats; zeros for null. scaled divides entries 5
     * and 6 by 100, as getCombatStats(true) does.
     */
    public static int[] getStats(Equipment item, boolean scaled) {
        if (item == null) {
            return new int[8];
        }
        int[] stats = { item.attackBonusMin, item.attackBonusMax, item.lifeBonus, item.essenceBonus, item.defenseBonus, item.critBonus, item.evadeBonus, item.speedBonus };
        if (scaled) {
            stats[5] /= 100;
            stats[6] /= 100;
        }
        return stats;
    }

    /** b minus a per stat. */
    public static int[] compareStats(Equipment a, Equipment b) {
        int[] stats = getStats(b, true);
        int[] old = getStats(a, true);
        for (int i = 0; i < stats.length; i++) {
            stats[i] -= old[i];
        }
        return stats;
    }

    /** The kind-1 collection entries, each with its state from GameData.collectionCounts. */
    public static Equipment[] getCollection() {
        Equipment[] items = new Equipment[collectionIds.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getItem(1, collectionIds[i]);
            items[i].experience = GameData.collectionCounts[collectionIds[i]];
        }
        return items;
    }

    public static Equipment getUpgrade(Equipment item) {
        for (int i = 0; i < upgrades.length; i++) {
            if (upgrades[i][0] == item.rank && upgrades[i][1] == item.durability) {
                return getItem(item.rank, upgrades[i][2]);
            }
        }
        return null;
    }
}

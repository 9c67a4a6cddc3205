import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's packs (map.pkg, mapImg.pkg, playerImg.pkg) and title.png into the folder
 * given. Maps are laid out from GameConfig: ground everywhere, a door tile on each door cell, each
 * relation's tile on its cell, and the few objects listed in EXTRA. Every image is a blank
 * placeholder of one flat colour.
 */
public class MakePacks
{
    // Level, column, row, tile: well 29, beds 34/38, a mirrored screen 17, the two-cell table 39
    // (with its extra cell 99), stairs 8 left of a door, and water 22 for the plank.
    static final int EXTRA[][] = {
        {1, 3, 3, 29}, {1, 12, 3, 34}, {1, 10, 14, 17}, {1, 4, 12, 39}, {1, 3, 12, 99},
        {2, 13, 8, 8}, {8, 6, 3, 22}, {8, 7, 3, 22}, {13, 4, 4, 38}, {22, 3, 3, 29}, {22, 3, 13, 38}
    };
    static final int SIZE = 16;

    public static void main(String args[]) throws Exception
    {
        String dir = args[0] + "/";
        GameConfig data = new GameConfig();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<byte[]> entries = new ArrayList<byte[]>();
        TreeSet<Integer> used = new TreeSet<Integer>();
        used.add(5);

        // refe.dat: per tile id its column span, row span, pixel offsets and flat flag.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(60);
        out.writeInt(5);
        for(int id = 0; id < 60; id++)
        {
            int info[] = tileInfo(id);
            for(int k = 0; k < 5; k++)
                out.writeInt(info[k]);
        }
        names.add("refe.dat");
        entries.add(bytes.toByteArray());

        for(int level = 1; level <= 22; level++)
        {
            byte tiles[][] = new byte[SIZE][SIZE];
            for(int i = 0; i < SIZE; i++)
                for(int j = 0; j < SIZE; j++)
                    tiles[i][j] = 5;
            for(int f = 1; f <= data.relations.length; f++)
            {
                if(GameConfig.levelBounds[level - 1][0] != f && GameConfig.levelBounds[level - 1][1] != f)
                    continue;
                for(int d = 0; d < data.doors.length; d++)
                    if(data.doors[d][1] == f)
                        tiles[data.doors[d][2]][data.doors[d][3]] = 7;
                for(int r = 0; r < data.relations[f - 1].length; r++)
                    tiles[data.relations[f - 1][r][1]][data.relations[f - 1][r][2]] = data.relations[f - 1][r][0];
            }
            for(int e = 0; e < EXTRA.length; e++)
                if(EXTRA[e][0] == level)
                    tiles[EXTRA[e][1]][EXTRA[e][2]] = (byte)EXTRA[e][3];
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeUTF("a" + level);
            out.writeByte(0);
            out.writeInt(SIZE);
            out.writeInt(SIZE);
            out.writeInt(32);
            out.writeInt(16);
            for(int i = 0; i < SIZE; i++)
                for(int j = 0; j < SIZE; j++)
                {
                    out.writeByte(tiles[i][j]);
                    used.add(loadedId(tiles[i][j]));
                }
            names.add("a" + level + ".dat");
            entries.add(bytes.toByteArray());
        }
        writePack(dir + "map.pkg", names, entries);

        names.clear();
        entries.clear();
        for(int id : used)
        {
            if(id <= 0 || id >= 60)
                continue;
            int info[] = tileInfo(id);
            int height = info[4] == 1 || id == 13 || id == 22 ? 16 : 32;
            names.add("f-" + id + ".png");
            entries.add(png(16 * info[0] + 16, height, 0x404040 + id * 0x030507));
        }
        writePack(dir + "mapImg.pkg", names, entries);

        // Name prefix, frame count, width, height, colour.
        Object images[][] = {
            {"o", 2, 8, 8, 0xFFFF00}, {"y", 24, 12, 24, 0x3060F0}, {"l", 1, 12, 24, 0xC0A080},
            {"m", 1, 12, 24, 0xA0C080}, {"f", 1, 12, 24, 0x80A0C0}, {"a", 9, 14, 20, 0xD03030},
            {"state", 2, 6, 24, 0xF04040}, {"water", 5, 12, 12, 0x40C0FF}, {"icon", 4, 20, 20, 0xF0C040},
            {"b", 5, 34, 48, 0x802080}, {"lg", 4, 16, 28, 0x606060}, {"mg", 4, 14, 20, 0x909090},
            {"fg", 1, 14, 24, 0xB0B0B0}
        };
        names.clear();
        entries.clear();
        for(int k = 0; k < images.length; k++)
        {
            int count = (Integer)images[k][1];
            // icon-4 is the only icon the game loads.
            for(int n = images[k][0].equals("icon") ? count : 1; n <= count; n++)
            {
                names.add(images[k][0] + "-" + n + ".png");
                entries.add(png((Integer)images[k][2], (Integer)images[k][3], (Integer)images[k][4]));
            }
        }
        writePack(dir + "playerImg.pkg", names, entries);

        FileOutputStream title = new FileOutputStream(dir + "title.png");
        title.write(png(100, 36, 0x205080));
        title.close();
    }

    // Column span, row span, x and y offset from the cell's anchor, flat flag. Id 0, off the map,
    // counts as bare ground when examined.
    static int[] tileInfo(int id)
    {
        if(id == 0 || id == 5 || id == 7 || id == 8 || id == 9)
            return new int[] {1, 1, 16, 16, 1};
        if(id == 13 || id == 22)
            return new int[] {1, 1, 16, 16, 0};
        if(id == 39)
            return new int[] {2, 1, 32, 32, 0};
        return new int[] {1, 1, 16, 32, 0};
    }

    // The id whose image the game loads for a cell, after its mirror table swaps a few ids.
    static int loadedId(byte tile)
    {
        for(int k = 0; k < MapRenderer.mirrorTable.length; k++)
            if(tile == MapRenderer.mirrorTable[k][0])
                return Math.abs(MapRenderer.mirrorTable[k][1]);
        return tile;
    }

    static byte[] png(int width, int height, int colour) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++)
                image.setRGB(x, y, colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // PKG0: UTF "PKG0", int count, count pairs of (UTF name, int size), then the entries' bytes.
    static void writePack(String file, ArrayList<String> names, ArrayList<byte[]> entries) throws Exception
    {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeUTF("PKG0");
        out.writeInt(names.size());
        for(int k = 0; k < names.size(); k++)
        {
            out.writeUTF(names.get(k));
            out.writeInt(entries.get(k).length);
        }
        for(int k = 0; k < entries.size(); k++)
            out.write(entries.get(k));
        out.close();
    }
}

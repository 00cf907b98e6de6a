import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource pack, res.png and resimg.png, into the folder given as the first
 * argument (the build passes target/classes, the classpath root). Neither file is an image: both
 * are the DataInputStream files that GameCanvas reads, in the format its reading code sets out
 * (see RESOURCES.md beside the project). The art is a blank placeholder of one-colour PNGs.
 *
 * Run again by hand: java tools/ResourcePack.java target/classes
 */
public class ResourcePack {

	static final List<int[]> images = new ArrayList<>(); // rgb, width, height
	static final List<int[]> tiles = new ArrayList<>(); // image, x, y, transform, width, height
	static final List<int[]> tileTable = new ArrayList<>();

	static final String[] STRINGS = {
			"继续游戏\n新游戏\n游戏介绍\n游戏帮助\n退出游戏",
			"保存游戏\n重新开始\n游戏介绍\n游戏帮助\n返回主菜单",
			"方向键：移动光标\n选择键：选子、走子\n左软键：游戏菜单\n右软键：棋盘全图\n开局选择阵营：\n左软键扮演赵云\n右软键扮演曹兵\n"
					+ "赵云可八方移动\n跳过曹兵即吃掉\n可以连跳连吃\n曹兵四方移动\n曹兵不能吃赵云\n围死赵云曹兵胜\n曹兵剩六个赵云胜\n来回重复三次判负",
			"建安十三年，曹操率大军南下，刘备携十万百姓败走当阳，一日只行十余里。曹操亲率五千精骑，一日一夜追至长坂坡。"
					+ "乱军之中，甘夫人与幼主阿斗失散，下落不明。\n"
					+ "赵云奉命保护家小，单枪匹马返身杀入重围，七进七出，往来冲杀。"
					+ "曹兵层层设阵，要将赵云困死在长坂坡下。\n"
					+ "赵云可以向八个方向移动，跳过相邻的曹兵即可将其斩杀；曹兵只能前后左右移动，要凭人多将赵云团团围住。\n"
					+ "你可以扮演赵云冲杀突围，也可以率领曹兵将他围困。九重包围，看你能否闯过。",
			"游戏即将开始 %0\n载入中，请稍候\n没有保存的游戏！\n游戏无法开始！\n\n保存失败！",
			"是\n否\n返回\n跳过",
			"",
			"是否保存当前游戏？",
			"",
			"找不到地图 %0" };

	/** The 14 stage texts, each with its portrait: 0 曹兵, 1 narrator, 2 赵云. */
	static final Object[][] STAGES = {
			{ "建安十三年，曹操大军南下，刘备弃新野败走当阳。", 1 },
			{ "乱军之中甘夫人与阿斗失散，赵云单骑返身杀入重围。", 2 },
			{ "曹操：赵子龙虽勇，岂能敌我百万之众？给我围住他！", 0 },
			{ "赵云：吾乃常山赵子龙也！挡我者死！", 2 },
			{ "曹兵：休走了赵云！众军合围！", 0 },
			{ "赵云：又破一阵！", 2 },
			{ "赵云杀出一条血路，冲破了这一层包围。", 1 },
			{ "赵云：前面还有曹兵，继续冲杀！", 2 },
			{ "赵云被曹兵团团围住，动弹不得。", 1 },
			{ "曹操：好！赵云已被困住了！", 0 },
			{ "赵云怀抱阿斗，终于杀出重围，直奔长坂桥。", 1 },
			{ "赵云：主公，阿斗在此，幸无损伤！", 2 },
			{ "功亏一篑，赵云终被困于长坂坡下。", 1 },
			{ "曹操：赵子龙纵然英勇，今日也插翅难飞！", 0 } };

	/** Levels 0-8, rows and columns 1..7: Z 赵云, S soldier, . empty. */
	static final String[][] LEVELS = {
			{ "...S...", ".S.S.S.", ".......", "..S.S..", "S..Z..S", ".......", "..S.S.." },
			{ "S.S.S.S", ".S...S.", ".......", ".......", "...Z...", "S.....S", ".S...S." },
			{ "SS...SS", ".S.S.S.", ".......", "...Z...", ".......", "S.S.S.S", "......." },
			{ ".S.S.S.", "S.S.S.S", ".......", "...Z...", ".......", "S.S.S.S", ".S...S." },
			{ "SSS.SSS", ".......", "S.....S", "...Z...", "S.....S", ".......", "SS...SS" },
			{ "SSSSSSS", ".......", ".S...S.", "...Z...", ".S...S.", ".......", ".S.S.S." },
			{ "SSSSSSS", "S.....S", ".......", "...Z...", ".......", "S.....S", "SS.S.SS" },
			{ "SSSSSSS", "SS...SS", ".......", "...Z...", ".......", "S.S.S.S", ".S.S.S." },
			{ "SSSSSSS", "SSS.SSS", ".......", "S..Z..S", ".......", "S.S.S.S", "SS...SS" } };

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();

		// Images: one colour each. A tile is the top-left corner of an image at its own size.
		int splash = plain(0x8B1A1A, 120, 60);
		int title = plain(0x2E5E4E, 160, 120);
		int help = plain(0x806040, 64, 32);
		int newGame = plain(0x305080, 140, 80);
		int gameOver = plain(0x502020, 140, 80);
		int quit = plain(0x404040, 140, 80);
		int logo = plain(0xC0A040, 100, 40);
		int panelImage = image(0x3F6F1F, 10, 10);
		int corner = tile(panelImage, 4, 4);
		int edgeH = tile(panelImage, 10, 2);
		int edgeV = tile(panelImage, 2, 8);
		int marker = tile(panelImage, 5, 5);
		int keyImage = image(0x206020, 10, 10);
		int key = tile(keyImage, 10, 10);
		int slot = plain(0x808080, 22, 12);
		int slotFull = plain(0xF0D020, 22, 12);
		int cursor = plain(0xFF2020, 24, 24);
		int open = plain(0x60E060, 8, 8);
		int step = plain(0x2080FF, 12, 12);
		int jump = plain(0xFF8000, 12, 12);
		int cell = plain(0xD8B070, 22, 22);
		int zhaoImage = image(0xFFFFFF, 20, 20);
		int zhao = tile(zhaoImage, 16, 16);
		int soldierImage = image(0x1040A0, 20, 20);
		int soldier = tile(soldierImage, 16, 16);
		int[] portraits = { plain(0x1040A0, 32, 32), plain(0x808040, 32, 32),
				plain(0xC0C0C0, 32, 32) };
		int captureImage = image(0xFFFF00, 32, 32);

		// Frame sets of section 4: 0 splash, 1 title, 2 UI parts, 3 help, 4 new game, 5 game over,
		// 6 quit, 7 logo.
		List<byte[]> frameSets = new ArrayList<>();
		frameSets.add(frameSet(new int[] { part(splash, 0, 0) }, imageOf(splash)));
		frameSets.add(frameSet(new int[] { part(title, 0, 0) }, imageOf(title)));
		frameSets.add(frameSet(new int[] {
				// 0 panel: four corners, top and bottom edge, side edge
				multi(part(corner, -2, -2), part(corner, 2, -2), part(corner, 2, 2), part(corner, -2, 2),
						part(edgeH, 5, -2), part(edgeV, -2, 4)),
				// 1 key marks: left, left-menu, right, scroll
				multi(part(key, 6, -6), part(key, 6, -6), part(key, -6, -6), part(key, -6, -6)),
				// 2 menu markers
				multi(part(marker, -4, 0), part(marker, 4, 0)),
				part(corner, 0, 0),
				// 4 thinking bar: first, last and middle slot
				multi(part(slot, 0, 0), part(slot, 0, 0), part(slot, 0, 0)),
				// 5 move hints: cursor, open cell, step mark twice, jump mark three times
				multi(part(cursor, 0, 0), part(open, 0, 0), part(step, 0, 0), part(step, 0, 0),
						part(jump, 0, 0), part(jump, 0, 0), part(jump, 0, 0)),
				// 6 side choice: 赵云 on the left key, the soldiers on the right key
				multi(part(tile(zhaoImage, 20, 20), 11, -11), part(tile(soldierImage, 20, 20), -11, -11)),
				// 7 a filled thinking-bar slot
				part(slotFull, 0, 0) }, panelImage, keyImage, zhaoImage, soldierImage));
		frameSets.add(frameSet(new int[] { part(help, 0, 16) }, imageOf(help)));
		frameSets.add(frameSet(new int[] { part(newGame, 0, 0) }, imageOf(newGame)));
		frameSets.add(frameSet(new int[] { part(gameOver, 0, 0) }, imageOf(gameOver)));
		frameSets.add(frameSet(new int[] { part(quit, 0, 0) }, imageOf(quit)));
		frameSets.add(frameSet(new int[] { part(logo, 0, 0) }, imageOf(logo)));

		// Sprite sets: 0 赵云, 1 soldier (a frame list per direction), 2 portraits, 3 capture.
		// Flags: bits 0-3 the frame delay, bits 10-15 the step in pixels per tick.
		int pieceFlags = 6 << 10 | 2;
		int[] spriteFlags = { pieceFlags, pieceFlags, 0, 3 };
		int[][][] spriteLists = {
				{ { part(zhao, 0, 0) }, { part(zhao, 0, 0) }, { part(zhao, 0, 0) }, { part(zhao, 0, 0) } },
				{ { part(soldier, 0, 0) }, { part(soldier, 0, 0) }, { part(soldier, 0, 0) },
						{ part(soldier, 0, 0) } },
				{ { part(portraits[0], 0, 0) }, { part(portraits[1], 0, 0) }, { part(portraits[2], 0, 0) } },
				{ { part(tile(captureImage, 8, 8), 0, 0), part(tile(captureImage, 16, 16), 0, 0),
						part(tile(captureImage, 24, 24), 0, 0), part(tile(captureImage, 32, 32), 0, 0) } } };

		// resimg.png: per image a short length and the PNG bytes.
		ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
		DataOutputStream imageOut = new DataOutputStream(imageFile);
		int[] imageOffsets = new int[images.size()];
		for (int i = 0; i < images.size(); i++) {
			imageOffsets[i] = imageOut.size();
			byte[] png = png(images.get(i));
			imageOut.writeShort(png.length);
			imageOut.write(png);
		}

		// res.png, first the part read in order after the offset tables.
		ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bodyBytes);
		body.writeUTF("jdev");
		body.writeShort(STRINGS.length);
		for (String s : STRINGS)
			body.writeUTF(s);
		body.writeShort(0); // frameIndex, unused
		body.writeShort(tiles.size());
		for (int[] t : tiles) {
			body.writeInt(t[0] << 24 | (t[1] + 2048) << 12 | (t[2] + 2048));
			body.writeInt(t[3] << 24 | t[4] << 12 | t[5]);
		}
		body.writeShort(tileTable.size());
		for (int[] parts : tileTable)
			writeInts(body, parts);
		body.writeByte(spriteLists.length);
		for (int j = 0; j < spriteLists.length; j++) {
			body.writeInt(spriteFlags[j]);
			body.writeByte(spriteLists[j].length);
			for (int[] list : spriteLists[j])
				writeInts(body, list);
		}

		List<List<byte[]>> sections = new ArrayList<>();
		sections.add(List.of());
		sections.add(List.of(stageTable(), boardTable()));
		sections.add(List.of(startTune()));
		sections.add(List.of());
		sections.add(frameSets);
		sections.add(List.of(boardMap(cell, imageOf(cell), zhaoImage, soldierImage, captureImage)));

		int headerSize = 4;
		for (int i = 0; i < sections.size(); i++)
			headerSize += 2 + 4 * (i == 3 ? imageOffsets.length : sections.get(i).size());
		int position = headerSize + body.size();
		int[][] offsets = new int[sections.size()][];
		for (int i = 0; i < sections.size(); i++) {
			offsets[i] = new int[sections.get(i).size()];
			for (int j = 0; j < offsets[i].length; j++) {
				offsets[i][j] = position;
				position += sections.get(i).get(j).length;
			}
		}
		offsets[3] = imageOffsets;

		ByteArrayOutputStream resFile = new ByteArrayOutputStream();
		DataOutputStream res = new DataOutputStream(resFile);
		// Header: section count in bits 24-31, no device block (bit 23), the file length below.
		res.writeInt(sections.size() << 24 | position);
		for (int[] o : offsets)
			writeInts(res, o);
		res.write(bodyBytes.toByteArray());
		for (List<byte[]> section : sections)
			for (byte[] entry : section)
				res.write(entry);
		if (res.size() != position)
			throw new IllegalStateException("res.png is " + res.size() + " bytes, expected " + position);

		write(new File(dir, "res.png"), resFile.toByteArray());
		write(new File(dir, "resimg.png"), imageFile.toByteArray());
	}

	static int image(int rgb, int width, int height) {
		images.add(new int[] { rgb, width, height });
		return images.size() - 1;
	}

	/** A one-colour image and the tile that shows all of it. */
	static int plain(int rgb, int width, int height) {
		return tile(image(rgb, width, height), width, height);
	}

	static int imageOf(int tile) {
		return tiles.get(tile)[0];
	}

	static int tile(int image, int width, int height) {
		tiles.add(new int[] { image, 0, 0, 0, width, height });
		return tiles.size() - 1;
	}

	/** One part: a tile drawn centred on the point moved by (x, y). */
	static int part(int tile, int x, int y) {
		return tile << 20 | (x + 512) << 10 | (y + 512);
	}

	/** A frame of several parts, stored in the tile table. */
	static int multi(int... parts) {
		tileTable.add(parts);
		return 1 << 31 | (tileTable.size() - 1);
	}

	static byte[] frameSet(int[] frames, int... imageIndexes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(imageIndexes.length);
		for (int i : imageIndexes)
			out.writeShort(i);
		writeInts(out, frames);
		return bytes.toByteArray();
	}

	/**
	 * A record table as loadDialog reads it. Field k is described by descriptors[k]: kind (0 a
	 * string), index in the record's strings or ints, bit offset 0 and width 32.
	 */
	static byte[] recordTable(int[] descriptors, String[][] texts, int[][] values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(descriptors.length);
		out.writeShort(values.length);
		for (int k = 0; k < descriptors.length; k++)
			out.writeUTF("f" + k);
		for (int d : descriptors)
			out.writeInt(d);
		out.writeShort(texts[0].length);
		out.writeShort(values[0].length);
		for (int r = 0; r < values.length; r++) {
			for (String s : texts[r])
				out.writeUTF(s);
			for (int v : values[r])
				out.writeInt(v);
		}
		return bytes.toByteArray();
	}

	static int field(boolean number, int index) {
		return 32 << 24 | index << 8 | (number ? 1 : 0);
	}

	/** Section 1 entry 0: field 0 the stage number, 1 the portrait, 2 the text. */
	static byte[] stageTable() throws IOException {
		String[][] texts = new String[STAGES.length][];
		int[][] values = new int[STAGES.length][];
		for (int i = 0; i < STAGES.length; i++) {
			texts[i] = new String[] { (String) STAGES[i][0] };
			values[i] = new int[] { i, (Integer) STAGES[i][1] };
		}
		return recordTable(new int[] { field(true, 0), field(true, 1), field(false, 0) }, texts, values);
	}

	/** Section 1 entry 1: per level 81 cells, y * 9 + x: -1 outside, 0 empty, 1 赵云, 2 soldier. */
	static byte[] boardTable() throws IOException {
		int[] descriptors = new int[81];
		for (int i = 0; i < 81; i++)
			descriptors[i] = field(true, i);
		String[][] texts = new String[LEVELS.length][0];
		int[][] values = new int[LEVELS.length][81];
		for (int level = 0; level < LEVELS.length; level++) {
			int zhao = 0, soldiers = 0;
			for (int i = 0; i < 81; i++) {
				int x = i % 9, y = i / 9;
				int v = -1;
				if (x >= 1 && x <= 7 && y >= 1 && y <= 7)
					v = ".ZS".indexOf(LEVELS[level][y - 1].charAt(x - 1));
				zhao += v == 1 ? 1 : 0;
				soldiers += v == 2 ? 1 : 0;
				values[level][i] = v;
			}
			if (zhao != 1 || soldiers <= 6)
				throw new IllegalStateException("level " + level + " needs one 赵云 and more than six soldiers");
		}
		return recordTable(descriptors, texts, values);
	}

	/**
	 * Section 2 entry 0: a short tune in the phone's tone format (a Smart Messaging ringing tone):
	 * C E G A, then G held, at 125 beats a minute.
	 */
	static byte[] startTune() throws IOException {
		Bits bits = new Bits();
		bits.put(8, 2); // two commands
		bits.put(7, 0x25); // ringing tone programming
		bits.put(1, 0);
		bits.put(7, 0x1D); // sound
		bits.put(1, 0);
		bits.put(3, 1); // basic song
		bits.put(4, 0); // no title
		bits.put(8, 1); // one pattern
		bits.put(3, 0); // pattern header
		bits.put(2, 0); // pattern A
		bits.put(4, 0); // played once
		int[][] notes = { { 1, 2 }, { 5, 2 }, { 8, 2 }, { 10, 2 }, { 8, 1 } };
		bits.put(8, 4 + notes.length); // instructions in the pattern
		bits.put(3, 2); // scale 2 (A = 880 Hz)
		bits.put(2, 1);
		bits.put(3, 3); // natural style
		bits.put(2, 0);
		bits.put(3, 4); // tempo 125
		bits.put(5, 14);
		bits.put(3, 5); // volume
		bits.put(4, 12);
		for (int[] note : notes) {
			bits.put(3, 1);
			bits.put(4, note[0]);
			bits.put(3, note[1]);
			bits.put(2, 0);
		}
		bits.align();
		bits.put(8, 0); // command end
		byte[] tone = bits.bytes.toByteArray();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(tone.length);
		out.write(tone);
		return bytes.toByteArray();
	}

	/**
	 * Section 5 entry 0: the 9 x 9 board map of 24 x 24 cells, with background tile 1 (the board
	 * cell) on every playing cell, and the sprite sets {赵云, soldier, portraits, capture}.
	 */
	static byte[] boardMap(int cell, int... imageIndexes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("长坂坡");
		out.writeShort(imageIndexes.length);
		for (int i : imageIndexes)
			out.writeShort(i);
		out.writeShort(0); // strings
		out.writeShort(0); // ints
		// kind 0 (a plain grid); field shifts 0, 8, 16, 20, 24; steps 24, 0, 24, 0; cell 24 x 24
		out.write(new byte[] { 0, 0, 8, 16, 20, 24, 24, 0, 24, 0, 24, 24 });
		for (int mask : new int[] { 0xFF, 0xFF, 0, 0, 0 })
			out.writeInt(mask);
		out.writeShort(1); // background tiles, two shorts each
		out.writeShort(cell);
		out.writeShort(0);
		out.writeShort(0); // decorations
		out.writeShort(4);
		out.write(new byte[] { 0, 1, 2, 3 });
		out.writeShort(0); // extra tables
		out.writeByte(9);
		out.writeByte(9);
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 9; x++)
				out.writeInt(x >= 1 && x <= 7 && y >= 1 && y <= 7 ? 1 : 0);
		return bytes.toByteArray();
	}

	static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int v : values)
			out.writeInt(v);
	}

	static byte[] png(int[] image) throws IOException {
		BufferedImage img = new BufferedImage(image[1], image[2], BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image[2]; y++)
			for (int x = 0; x < image[1]; x++)
				img.setRGB(x, y, image[0]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/** Writes values most significant bit first. */
	static class Bits {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int current, count;

		void put(int width, int value) {
			for (int i = width - 1; i >= 0; i--) {
				current = current << 1 | (value >> i & 1);
				if (++count == 8) {
					bytes.write(current);
					current = count = 0;
				}
			}
		}

		void align() {
			while (count != 0)
				put(1, 0);
		}
	}
}

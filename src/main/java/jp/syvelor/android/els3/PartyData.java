/*
 * Holds the game's fixed lookup data as public static arrays: name tables for zodiac signs,
 * locations and regions, numeric tables of stage settings, field-mode encounters and warp
 * destinations, and a list of menu message strings. The string tables come from array literals,
 * while the short tables and messageStrings are built once in the static initializer when the
 * class is first initialized. Numeric rows point into the name tables by index; for example, a
 * stage row's location column selects an entry of locationNames. The class has no methods, only
 * these fields.
 */
package jp.syvelor.android.els3;

// Static lookup tables: zodiac names, location names (Japanese block followed by English block)
// and region names (Japanese and English).
public final class PartyData {
	
	/**
	 * Twelve signs, from Aries (牡羊座) at 0 to Pisces (魚座) at 11. This is the same order as
	 * locationNames 70–81, which run from 白羊宮 to 双魚宮.
	 */
	public static final String[] zodiacNames = {
		"牡羊座", "牡牛座", "双子座", "蟹座",
		"獅子座", "乙女座", "天秤座", "蠍座",
		"射手座", "山羊座", "水瓶座", "魚座",
	};
	
	/**
	 * Holds 200 entries in two halves of 100, where entry i+100 is the English name for entry i.
	 * For example, 1 is ラゼルの街 and 101 is Razzel City. Indexes 0, 5, 100 and 105 are empty strings,
	 * and the runs of dashes fill unused ids in both halves.
	 */
	public static final String[] locationNames = {
		"", "ラゼルの街", "ラゼル駐屯地", "ラゼル廃坑", 
		"港町トルク", "", "ラゼル湖底洞", "ラゼル国境", 
		"北トルクの森", "レーニス港", "サマユの塔", "魔湘殿", 
		"バナン地下洞", "バナン山麓亭", "バナン城下町", "バナン王城", 
		"パラの村", "ツインタワー", "湖都レーニス", "セビ城下町", 
		"セビ王城", "セビの洞窟", "港町エルゼア", "緑露の洞窟", 
		"野兎亭", "バナン橋", "神殿の波止場", "エルフの里", 
		"旧監獄の遺跡", "ミザン国境", "旧ミザン城", "ミザンの街", 
		"山茶花亭", "ボルゴ火山洞", "メガロンの体内", "ボルゴ教国",
		"双頭鏡の洞窟", "ドワーフの巌窟", "リッツの村", "ネトラン監獄",
		"ギルディアの街", "琵京阪の街", "古代の塔", "ナッシュの町", 
		"ナッシュの洞窟", "暗海の神殿", "ピラミッド", "沖ノ白鳥亭", 
		"雹雪の祠", "ダルデリア城", "ダルデリアの祠", "ツォッテの村", 
		"坑道入口", "ユーテル坑道", "ツォッテの洞窟", "海賊の洞窟", 
		"フォマの町", "北平の祠", "アマラドの集落", "アマラド連絡洞",
		"西海岸市場", "忘却の遺跡", "レーニス塩湖", "ヅカル海峡釣場", 
		"賽の河原", "試練の城", "無限焔獄回廊", "闘技城", 
		"対極の地下水路", "ギガロンの体内", "白羊宮", "金牛宮", 
		"双児宮", "巨蟹宮", "獅子宮", "処女宮", 
		"天秤宮", "天蝎宮", "人馬宮", "磨羯宮", 
		"宝瓶宮", "双魚宮", "天秤宮", "エルスの天秤", 
		"挑戦者の神殿", "古代王家の墓", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"",
		"Razzel City", "Camp Razzel", "Razzel's mine", "Torque port town", 
		"", "Razzel lake", "Razzel border", "Torque forest",
		"Lanis harbor", "Tower of Smaeu", "Mashou-den", "Vanan underground", 
		"Vanan cottage", "Vanan City", "Castle of Vanan", "Palla Village", 
		"Twin Tower", "Lake City Lanis", "Sebi City", "Castle of Sebi",
		"Sebi's Cave", "Erzea port town", "Green-Dew Cave", "Moor's Lodge", 
		"Vanan Bridge", "Temples port", "Elf's Village", "Ruins of Prison",
		"Mizan border", "Mizan Castle", "Mizan port town", "Mizan's Lodge",
		"Volgo's cave", "Megaron internal", "Volgo Empire", "Mirrors cave",
		"Dwarf's cave", "Ritz Village", "Net-run Prison", "Guildia City", 
		"Bikeihan City", "Ancient Tower", "Nash Town", "Cave of Nash", 
		"Darksea Shrine", "Pyramid", "Desert's Cotage", "Snowly Shrine",
		"Dardelia Castle", "Dardelia Shrine", "Zott Village", "Ruins entrance",
		"Youteal ruins", "Zott's cave", "Amarado cave", "Foma City", 
		"North Shrine", "Amarado Village", "Amarado underground", "Amarado Market",
		"Oblivion ruins", "Lanis salt lake", "Zukaru Beach", "Mysterious cave", 
		"Ordeal Castle", "Infinite ruins", "The Colosseum", "Opposite Route",
		"Gigaron internal", "Aries", "Taurus", "Gemini", 
		"Cancer", "Leo", "Virgo", "Libra", 
		"Scorpio", "Sagittarius", "Capricorn", "Aquarius", 
		"Pisces", "King's Castle", "ELS Libra", "Another Libra", 
		"Pyramid under", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"－－－－－－－", "－－－－－－－", "－－－－－－－",
	};
	
	/**
	 * Holds 100 entries: 0–59 are outdoor regions, and 60–99 are floor and room names (地下１階 at 60,
	 * １階 at 70). Only 0–59 have an English counterpart.
	 */
	public static final String[] regionNames = {
		"ラゼル平原", "トルク地方", "北トルク地方", "セビ大雪原", 
		"バナン中央平原", "レーニス地方", "エルゼア地方", "エルゼア大湿原", 
		"ミザン地方", "ボルゴ教国", "イースト海域", "ウエスト海域",
		"ボルゴ岩礁海域", "ボルゴ教国離島", "ユミル島", "ギルディア砂漠", 
		"ジハング", "リッツ半島", "ギルディア砂漠", "ナッシュ大陸", 
		"ナッシュ北雪原", "フォマの森", "ツォッテ雪原", "ダルデリア孤島", 
		"フリエー雪原", "アマラド大陸", "ユーテル島", "アマラド西海岸", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"魔界", "魔界", "魔界", "魔界", 
		"魔界", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"地下１階", "地下２階",
		"地下３階", "地下４階", "地下５階", "地下６階",
		"地下７階", "地下８階", "地下９階", "－－－－",
		"１階", "２階", "３階", "４階",
		"５階", "６階", "７階", "８階",
		"９階", "１０階", "封印の間", "祭壇岩窟",
		"五重塔", "魔湘殿", "魔宝の巣", "西の砦",
		"東の砦", "テラス", "天秤軸", "闘技場",
		"武術路", "魔術路", "－－－－", "－－－－",
		"－－－－", "－－－－", "－－－－", "－－－－", 
		"－－－－", "－－－－",
	};
	
	/**
	 * Holds 60 entries, index-aligned with regionNames 0–59, so 0 is Razzel plains for ラゼル平原. An
	 * index of 60 or more is valid in regionNames but throws ArrayIndexOutOfBoundsException here.
	 */
	public static final String[] regionNamesEnglish = {
		"Razzel plains", "Torque district", "North Torque", "Sebi Snowly field", 
		"Vanan plains", "Lanis district", "Erzea district", "Erzea's moor", 
		"Mizan district", "Volgo Empire", "Eastern Ocean", "Western Ocean",
		"Volgo's Reef", "Volgo Island", "Yumir Island", "Guildia Desert", 
		"Zihang Island", "Ritz peninsula", "Guildia Desert", "Nash Island", 
		"Nash Snowly field", "Foma's Forest", "Zott Snowly field", "Dardelia Island", 
		"Friae Snowly field", "Amarado Island", "Youteal Island", "West Amarado", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"Walhall Devildom", "Walhall Devildom", "Walhall Devildom", "Walhall Devildom",
		"Walhall Devildom", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－", 
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
		"－－－－－－－", "－－－－－－－", "－－－－－－－", "－－－－－－－",
	};
	
	/**
	 * These five blank finals must each be assigned exactly once in the static block below, or the
	 * class does not compile.
	 */
	public static final short[][] mapIndexTable;
	
	public static final short[][] commandRows;
	
	public static final short[][] elementRows;
	
	public static final short[][] mapCostTable;
	
	public static final String[] messageStrings;

	static {
		// One row per stage id, 20 columns: [0] map file number (m000, m001, ...), [1] area group,
		// [2] BGM track, [3] field mode (stages 10 and up), [4] flag word, [5] encounter rate,
		// [7] location name, [8] region name, [9] tile size, [10..19] battle ids. Stage 0 is the
		// field on m000, stage 10 the town on m001; the other rows are empty.
		commandRows = new short[240][20];
		// Stage 0 reads BGM 11, encounter rate 10, tile size 36, location 0 (an empty name) and
		// region 0 (ラゼル平原). The replacement array must keep 20 entries so that reads of columns up
		// to [19] stay in range.
		commandRows[0] = new short[] {0, 0, 11, 0, 0, 10, 0, 0, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Stage 10 uses BGM 10 with encounter rate 0. Its location 1 is ラゼルの街, or Razzel City at
		// 101, and it keeps the same tile size of 36.
		commandRows[10] = new short[] {1, 0, 10, 0, 0, 0, 0, 1, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// One row per field mode (region) on stages 0..9: [0..11] battle ids, [12] encounter rate.
		mapIndexTable = new short[60][13];
		// Gives battle id 1 in all twelve slots and rate 10, the same rate as stage 0's column
		// [5].
		mapIndexTable[0] = new short[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10};
		// One warp destination per bit of GameState2.lives: [0] area group, [1] stage, [2] mode,
		// [3] x, [4] y, [5] location name, [6] stage that unlocks it (-1 none). Bit 0 lands on the
		// field just outside the town's gate, bit 1 inside the town's gate; both are area group 0.
		elementRows = new short[32][7];
		// Rows 2–31 keep this -1 along with their all-zero other columns. Rows 0 and 1 are
		// replaced with whole new arrays afterwards, so their own [6] values win over the loop.
		for (int i = 0; i < 32; i++) {
			elementRows[i][6] = -1;
		}
		// Bit 0 goes to area group 0, stage 0, mode 0, at (15, 4), with location 7 (ラゼル国境 / Razzel
		// border). It is unlocked by stage 0.
		elementRows[0] = new short[] {0, 0, 0, 15, 4, 7, 0};
		// Bit 1 goes to stage 10 at (16, 21), with location 1 (ラゼルの街). It is unlocked by stage 10,
		// the same stage it lands on.
		elementRows[1] = new short[] {0, 10, 0, 16, 21, 1, 10};
		// No reader.
		mapCostTable = new short[0][];
		// Holds 84 strings at indexes 0–83, and each inline marker gives the index of the first
		// string on its line. Labels 30–35 pair with descriptions at 38–43; for example, 攻撃のみ at
		// 30 goes with 通常攻撃だけで戦います at 38. Empty strings keep the unused indexes in place.
		messageStrings = new String[] {
			/*  0 */ "ステータス", "入れ替え", "隊列", "魔法", "アイテム", "設定", "システム", "",
			/*  8 */ "", "項目を選び、左右で設定を変えます", "装備する部位を選んで下さい",
			/* 11 */ "空き同士は入れ替えられません", "前列に戦える仲間が必要です", "", "", "",
			/* 16 */ "", "", "", "", "命中率", "", "", "", "", "", "", "", "", "",
			/* 30 */ "攻撃のみ", "魔法も使う", "魔法と道具", "攻撃魔法優先", "回復支援", "防御",
			/* 36 */ "", "",
			/* 38 */ "通常攻撃だけで戦います", "魔法も使って戦います", "魔法と道具を使って戦います",
			/* 41 */ "攻撃魔法を優先して使います", "仲間の回復と支援に回ります", "身を守り続けます",
			/* 44 */ "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			/* 58 */ "ゲーム情報", "会話ログ", "中断する", "タイトルへ", "ゲーム終了", "",
			/* 64 */ "消耗品", "貴重品", "素材", "装備品", "", "",
			/* 70 */ "物理攻撃", "物理防御", "知力", "魔法抵抗", "素早さ", "体力", "幸運", "命中率",
			/* 78 */ "回避率", "", "", "回避率", "", "戦闘不能か、転送先に空きがありません",
		};
	}

}

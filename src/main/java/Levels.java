// Career data: difficulty names, the levels' maximum scores and the tiers of the summed best scores.
public final class Levels {
	
	// Text ids of the difficulty names.
	public static final int[] difficultyNames = { 78, 79, 80 };
	
	// Highest score of each level, [row][column].
	public static final int[][] maxScores = {
			{ 1000, 1030, 1060, 1090, 1120, 1150, 1180, 1210, 1240, 1270, 1300, 1330, 1360, 1390, 1420, 1450, 1480, 1510, 1540, 1570, 1600, 1630, 1660, 1690, 1720, 1750, 1780, 1810, 1840, 1870, 1900, 1930, 1960 },
			{ 1500, 1530, 1560, 1590, 1620, 1650, 1680, 1710, 1740, 1770, 1800, 1830, 1860, 1890, 1920, 1950, 1980, 2010, 2040, 2070, 2100, 2130, 2160, 2190, 2220, 2250, 2280, 2310, 2340, 2370, 2400, 2430, 2460 },
			{ 2000, 2030, 2060, 2090, 2120, 2150, 2180, 2210, 2240, 2270, 2300, 2330, 2360, 2390, 2420, 2450, 2480, 2510, 2540, 2570, 2600, 2630, 2660, 2690, 2720, 2750, 2780, 2810, 2840, 2870, 2900, 2930, 2960 } };
	
	// Summed best scores at which the bike's power rises.
	public static final int[] scoreTiers = { 20000, 60000 };
	
	// Summed best scores at which the bike's grip rises.
	public static final int[] timeTiers = { 10000, 40000, 90000 };
}

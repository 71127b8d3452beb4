// Background colours: [row][group of 11 levels][top, bottom].
public final class Palette {
	
	// Gradients of the rows' skies, getting later in the day along a row.
	public static final int[][][] colors = {
			{ { 0x4f9fe0, 0xcfe8f8 }, { 0x3f86cc, 0xf0d8a0 }, { 0x2a5a9a, 0xe8a060 } },
			{ { 0x70b0e8, 0xf8e8b0 }, { 0x5890d0, 0xf8c870 }, { 0x385890, 0xe07840 } },
			{ { 0x8ab8e0, 0xffffff }, { 0x6890c0, 0xe0e8f0 }, { 0x203050, 0x7080a0 } } };
}

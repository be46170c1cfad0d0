// Stand-in for the purchase and extras service behind the main menu's Buy and Extras items.
// Like any billing stand-in it answers unpaid: it unlocks nothing and sets no flag.
public final class Extras {
	public static void buy() {}

	public static void open() {}
}

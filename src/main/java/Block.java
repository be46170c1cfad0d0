// one cell of the board; x, y and targetY are pixels from the board's bottom left
public final class Block {
	public int data;
	public short x;
	public short y;
	public short targetY;
	public int fallSpeed;

	public final void set(int x, int y, int data) {
		this.x = (short) x;
		this.y = (short) y;
		targetY = this.y;
		fallSpeed = 0;
		this.data = data;
	}

	// the target is taken from where the block stands, so a later call for more cleared rows replaces an earlier one
	public final void drop(int pixels) {
		targetY = (short) (y + pixels);
		fallSpeed = -1;
	}
}

/**
 * Holds one menu level: a title, an array of item strings with a selected index, a menu kind,
 * and back and linked references that chain levels together; itemCount counts the items and
 * setLabel overwrites the selected string in place.
 */
public final class DemoMenu {
	public String title;        // label text / option text
	public String items[];         // option strings
	public int selected; // currently selected index
	public int kind;      // menu kind
	public DemoMenu back;
	public boolean useFirst = false;
	public DemoMenu linked;

	public DemoMenu(String title, String[] items, int kind) {
		this.title = title;
		this.items = items;
		this.kind = kind;
	}


	public final int itemCount() {
		return items.length;
	}

	public final void setLabel(String newValue) {
		items[selected] = newValue;
	}
}

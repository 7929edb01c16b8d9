/**
 * Holds one menu level: a label, an array of option strings with a selected index, a nesting
 * depth, and parent and next links that chain levels together; size counts the options and
 * setOption overwrites the selected string in place.
 */
public final class DemoMenu {
	public String label;        // label text / option text
	public String options[];         // option strings
	public int selected; // currently selected index
	public int depth;      // nesting depth
	public DemoMenu parent;
	public boolean expanded = false;
	public DemoMenu next;

	public DemoMenu(String label, String[] options, int depth) {
		this.label = label;
		this.options = options;
		this.depth = depth;
	}


	public final int size() {
		return options.length;
	}

	public final void setOption(String newValue) {
		options[selected] = newValue;
	}
}

// Stand-in for the ui.list.picker library's PickerItem: a label and what picking it does.
package ui.list.picker;

public class PickerItem {
    public interface OnPickListener {
        void onPick();
    }

    final String label;
    private final OnPickListener listener;

    public PickerItem(String label, OnPickListener listener) {
        this.label = label;
        this.listener = listener;
    }

    public void onPick() {
        listener.onPick();
    }
}

// Stand-in for the ui.list.picker library's PickerDialog: a titled list dialog that picks the tapped item.
package ui.list.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

public class PickerDialog {
    public static void show(Context context, String title, final List<PickerItem> items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).label;
        }
        new AlertDialog.Builder(context).setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        items.get(which).onPick();
                    }
                }).show();
    }
}

/*
 * Builds a light list dialog from the options' labels and shows it. Tapping a row runs the option
 * at the same index, and the item list closes the dialog after the tap.
 */
package ui.picker.country;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A list dialog of country options; a pick runs that option.
 */
public class CountryPicker {

    public static AlertDialog show(Context context, String title, final List<CountryOption> options) {
        String[] labels = new String[options.size()];
        // The labels are kept in list order, so the index a tap reports maps back to the same
        // option.
        for (int i = 0; i < labels.length; i++) labels[i] = options.get(i).getLabel();

        // The dialog is returned already showing, so a caller can keep it to dismiss it or inspect
        // it.
        return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        options.get(which).select();
                    }
                })
                .show();
    }
}

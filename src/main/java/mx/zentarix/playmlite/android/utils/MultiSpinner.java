/*
 * A Spinner that opens a multi-choice dialog instead of its dropdown. setItems must be called
 * first: it stores the items, resets selected to match their count and shows the "all" text.
 * Checkbox clicks write into selected. Closing the dialog, by OK or by cancelling, runs onCancel,
 * which rebuilds the single shown item and reports the array to the listener.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that lets the user pick several items in a dialog. Its one item reads as the "all"
 * text while nothing is chosen, else as the chosen items joined by ", ".
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener {

    private List<String> items = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private String allText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                chosen.add(items.get(i));
            }
        }
        // With items A, B and C and only A and C checked, the spinner shows "A, C"; with nothing
        // checked it shows allText.
        showText(chosen.isEmpty() ? allText : TextUtils.join(", ", chosen));
        if (listener != null) {
            // The listener receives the live array, not a copy, so later clicks change what it
            // holds.
            listener.onItemsSelected(selected);
        }
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[0]), selected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK cancels the dialog, so both ways of closing go through onCancel.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(this)
                .show();
        return true;
    }

    public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        // A new array clears earlier choices whenever the items change.
        selected = new boolean[items.size()];
        showText(allText);
    }

    private void showText(String text) {
        // The adapter holds only the text to show, so the spinner always has exactly one item.
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{text}));
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }
}

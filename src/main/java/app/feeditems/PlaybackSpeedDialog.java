/*
 * Shows a single-choice list of the names in LAYOUTS, with the module's current layout checked. A
 * tap does three things in order: it stores the chosen name for moduleId in the application's
 * article store, passes the name to layoutListener and closes the dialog. The caller sets module,
 * moduleId and layoutListener before showing the dialog. An optional dismiss listener is called
 * after the fragment's own dismiss handling.
 */
package app.feeditems;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * The article layout picker: lists the layout names and reports the one chosen.
 */
public class PlaybackSpeedDialog extends DialogFragment {

    /**
     * The row order comes from this array, and the tapped index is read straight back from it.
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface LayoutListener {
        void onLayoutSelected(String gridType);
    }

    public Long moduleId;
    public Module module;
    public LayoutListener layoutListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null module, or a layout name not in LAYOUTS, gives -1, so no row is checked; a module
        // whose layout is "GRID" gives 2.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setSingleChoiceItems(LAYOUTS, checked, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).articleStore.setModuleLayout(moduleId, LAYOUTS[which]);
                    // layoutListener is called without a null check, so it must be set before any
                    // row can be tapped.
                    layoutListener.onLayoutSelected(LAYOUTS[which]);
                    dialog.dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}

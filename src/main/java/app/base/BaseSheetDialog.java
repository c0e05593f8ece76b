/*
 * A bottom sheet dialog built from a fragment activity and a theme resource, both handed straight
 * to BottomSheetDialog.
 */
package app.base;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BaseSheetDialog extends BottomSheetDialog {

    public BaseSheetDialog(FragmentActivity activity, int themeResId) {
        super(activity, themeResId);
    }
}

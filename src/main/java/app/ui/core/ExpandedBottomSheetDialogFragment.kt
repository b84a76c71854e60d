/*
 * Bottom sheet dialog fragment that reconfigures its sheet each time the dialog is shown: the show
 * listener looks up the sheet container by view id and, if it exists, adjusts its
 * BottomSheetBehavior. Subclasses inherit this because the class is open.
 */
package app.ui.core

import android.app.Dialog
import android.os.Bundle
import android.widget.FrameLayout
import app.ids.ViewIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class ExpandedBottomSheetDialogFragment : BottomSheetDialogFragment() {


  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
      // If the id finds no FrameLayout, the listener returns early and the sheet keeps its default
      // behavior.
      setOnShowListener { sheet ->
        val sheetInternal: FrameLayout = (sheet as BottomSheetDialog)
            .findViewById(ViewIds.bottomSheet) ?: return@setOnShowListener

        BottomSheetBehavior.from(sheetInternal).apply {
          setState(3)
          // With skip-collapsed and hideable both set, dragging the sheet down hides it instead of
          // stopping at a collapsed height.
          setSkipCollapsed(true)
          setHideable(true)
        }
      }
    }
  }

}

/*
 * A horizontal radio group whose buttons are rebuilt by each setOptions call. It reports the
 * chosen option's position rather than its view id.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.widget.RadioButton
import android.widget.RadioGroup

/** A row of options of which one is selected. */
class MultiToggle(context: Context) : RadioGroup(context) {

    fun interface SelectionListener {
        fun onSelectionChanged(index: Int)
    }

    init {
        orientation = HORIZONTAL
    }

    fun setOptions(titles: List<String>, selectedIndex: Int, listener: SelectionListener?) {
        // Detached while rebuilding, so the initially checked button added below is not reported
        // as a choice.
        setOnCheckedChangeListener(null)
        removeAllViews()
        titles.forEachIndexed { index, title ->
            addView(RadioButton(context).apply { id = generateViewId(); text = title; isChecked = index == selectedIndex })
        }
        setOnCheckedChangeListener { _, checkedId -> listener?.onSelectionChanged(indexOfChild(findViewById(checkedId))) }
    }
}

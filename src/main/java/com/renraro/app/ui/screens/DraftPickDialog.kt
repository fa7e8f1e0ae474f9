/*
 * Provides a reusable picker dialog for AI drafts. The caller supplies rows keyed by an integer
 * index plus an initial selection, and the dialog keeps the ticked set as local state. The confirm
 * button passes that set back. Each row is drawn by DraftRow, whose checkbox moves its index in or
 * out of the set.
 */
package com.renraro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lists the entries of an AI draft, each (index, title, detail) with a tick box; 导入所选 hands on
 * the ticked indexes. [initial] is the selection the dialog opens with.
 */
@Composable
internal fun DraftPickDialog(
    title: String,
    rows: List<Triple<Int, String, String>>,
    initial: Set<Int>,
    onDismiss: () -> Unit,
    onImport: (Set<Int>) -> Unit
) {
    // Keyed on rows, so a new row list resets the ticks to initial. A change to initial alone,
    // with equal rows, keeps the current ticks.
    var selected by remember(rows) { mutableStateOf(initial) }
    // Import is disabled while nothing is ticked, so onImport never receives an empty set.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button({ onImport(selected) }, enabled = selected.isNotEmpty()) { Text("导入所选") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                rows.forEach { (index, rowTitle, detail) ->
                    DraftRow(index in selected, rowTitle, detail) { selected = if (it) selected + index else selected - index }
                }
            }
        }
    )
}

/** One entry of an AI draft with its tick box. */
@Composable
internal fun DraftRow(checked: Boolean, title: String, detail: String, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the checkbox toggles; tapping the title or detail does nothing.
        Checkbox(checked, onCheckedChange)
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            if (detail.isNotBlank()) Text(detail, fontSize = 13.sp)
        }
    }
}

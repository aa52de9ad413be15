/*
 * Records every edit made to a TextView so that it can be undone and redone. A TextWatcher
 * attached in the constructor turns each change into a TextChange holding the position, the
 * replaced text and the inserted text, and appends it to an EditHistory. Undo and redo move a
 * cursor through that history and write the stored text back into the view's Editable. While they
 * do this, the shared ignoreChanges flag is set, so their own edits are not recorded as new
 * changes.
 */
package org.renvaren.app.android.common.components;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.LinkedList;

public class UndoRedoTextHelper {

    /**
     * Changes before index can be undone and changes from index onward can be redone, so index
     * always lies between 0 and the number of changes.
     */
    private final class EditHistory {
        private int index = 0;
        /**
         * A negative limit means the history is never trimmed.
         */
        private int limit = -1;
        private final LinkedList<TextChange> changes = new LinkedList<TextChange>();

        private void clear() {
            index = 0;
            changes.clear();
        }

        private void add(TextChange change) {
            // Throw out any redo changes past the current position.
            while (changes.size() > index) {
                changes.removeLast();
            }
            changes.add(change);
            index++;
            if (limit >= 0) {
                trimToLimit();
            }
        }

        /**
         * Drops the oldest entries and shifts index down to match. For example, with a limit of 2,
         * three changes and index 3, one change is removed and index becomes 2.
         */
        private void trimToLimit() {
            while (changes.size() > limit) {
                changes.removeFirst();
                index--;
            }
            if (index < 0) {
                index = 0;
            }
        }

        /**
         * Steps the cursor back and returns the change to undo, or null at the start of the
         * history.
         */
        private TextChange previous() {
            TextChange result;
            if (index == 0) {
                result = null;
            } else {
                index--;
                result = changes.get(index);
            }
            return result;
        }

        /**
         * Returns the change to redo and steps the cursor forward, or null when nothing is left to
         * redo.
         */
        private TextChange next() {
            TextChange result;
            if (index >= changes.size()) {
                result = null;
            } else {
                result = changes.get(index);
                index++;
            }
            return result;
        }
    }

    private final class TextChange {
        private final int position;
        private final CharSequence oldText;
        private final CharSequence newText;

        public TextChange(int position, CharSequence oldText, CharSequence newText) {
            this.position = position;
            this.oldText = oldText;
            this.newText = newText;
        }
    }

    private final class TextChangeRecorder implements TextWatcher {
        private CharSequence before;
        private CharSequence after;

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!ignoreChanges) {
                // Keeps the text about to be replaced so that onTextChanged can pair it with the
                // new text.
                before = s.subSequence(start, start + count);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!ignoreChanges) {
                after = s.subSequence(start, start + count);
                // The range start..start+count is the inserted text. Typing "dog" over "cat" at
                // position 4 records the change (4, "cat", "dog").
                history.add(new TextChange(start, this.before, after));
            }
        }
    }


    private TextView textView;
    private EditHistory history;
    private TextChangeRecorder watcher;

    private boolean ignoreChanges = false;

    public UndoRedoTextHelper(TextView textView) {
        this.textView = textView;
        history = new EditHistory();
        watcher = new TextChangeRecorder();
        this.textView.addTextChangedListener(watcher);
    }

    public void clear() {
        history.clear();
    }

    public boolean canUndo() {
        return (history.index > 0);
    }
    /**
     * Replaces the inserted text with the old text. For the change (4, "cat", "dog"), positions 4
     * to 7 become "cat" and the cursor moves to 7.
     */
    public void undo() {
        TextChange change = history.previous();
        if (change != null) {
            Editable s = textView.getEditableText();
            int endPos = change.position +
                  ((change.newText != null) ? change.newText.length() : 0);
            // The flag stops the watcher from recording this replacement, which would otherwise
            // cut off the redo entries.
            ignoreChanges = true;
            s.replace(change.position, endPos, change.oldText);
            ignoreChanges = false;
            // Remove all underline spans from the text.
            for (UnderlineSpan us : s.getSpans(0, s.length(), UnderlineSpan.class)) {
                s.removeSpan(us);
            }
            Selection.setSelection(s, change.position +
                    ((change.oldText != null) ? change.oldText.length() : 0));
        }
    }

    public boolean canRedo() {
        return (history.index < history.changes.size());
    }

    /**
     * Reverses an undo: the old text's range (positions 4 to 7 for "cat") is replaced with the new
     * text, and the cursor is placed after it.
     */
    public void redo() {
        TextChange change = history.next();
        if (change != null) {
            Editable s = textView.getEditableText();
            int endPos = change.position +
                    ((change.oldText != null) ? change.oldText.length() : 0);
            ignoreChanges = true;
            s.replace(change.position, endPos, change.newText);
            ignoreChanges = false;
            // As in undo, underline spans are removed across the whole text, not only the replaced
            // range.
            for (UnderlineSpan us : s.getSpans(0, s.length(), UnderlineSpan.class)) {
                s.removeSpan(us);
            }
            Selection.setSelection(s, change.position +
                    ((change.newText != null) ? change.newText.length() : 0));
        }
    }
}

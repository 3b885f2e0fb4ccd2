/*
 * Turns keyboard actions into edits of the KeyboardTarget text. insertText, insertDash and
 * backspace go through applyEdit, which copies the text, lets a stateless TextEdit change the copy
 * and return the new caret, then writes the text back and sets the caret; clear empties the text
 * directly. This constructor leaves the target null, so setTarget must run before KeyHandler will
 * call any of these edits.
 */
package cn.dradeno.like3phone.widget.keyboard;

/**
 * 输入编辑
 */
public class EditKeyHandler extends KeyHandler {

    public EditKeyHandler(MyKeyboard keyboard) {
        super(keyboard);
    }

    @Override
    protected void insertText(String text) {
        applyEdit(text, insertAction);
    }

    @Override
    protected void clear() {
        target.setText("");
    }

    @Override
    protected void backspace() {
        applyEdit("", deleteAction);
    }

    @Override
    protected void insertDash() {
        applyEdit("-", insertAction);
    }

    @Override
    protected void sendCode(int code) {
        super.sendCode(code);
    }

    /**
     * Writes the text back even when nothing changed, then clamps the returned caret into
     * 0..length, so the -1 that deleteAction returns at the start of the text becomes 0.
     */
    private void applyEdit(String text, TextEdit action) {
        int selStart = target.getSelectionStart();
        int selEnd = target.getSelectionEnd();
        StringBuilder str = new StringBuilder(target.getText().toString());
        int selection = action.applyEdit(str, selStart, selEnd, text);

        target.setText(str.toString());
        if (selection < 0) {
            selection = 0;
        } else if (selection > str.length()) {
            selection = str.length();
        }
        target.setSelection(selection);
    }

    /**
     * With a selection the text replaces it and the caret lands after it; otherwise the text goes
     * in at selEnd and the caret moves one place, e.g. "ab" with caret 2 plus "c" gives "abc" with
     * caret 3.
     */
    private static final TextEdit insertAction = new TextEdit() {
        @Override
        public int applyEdit(StringBuilder builder, int selStart, int selEnd,
                             String editText) {
            int selection;
            int len = builder.length();
            if (selStart < selEnd) {
                builder.replace(selStart, selEnd, editText);
                selection = selStart + editText.length();
            } else if (selEnd == len) {
                builder.append(editText);
                selection = selEnd + 1;
            } else {
                builder.insert(selEnd, editText);
                selection = selEnd + 1;
            }
            return selection;
        }
    };

    /**
     * Deletes the selection, or else the one character before the caret, e.g. "abc" with caret 3
     * gives "ab" with caret 2; caret 0 with no selection changes nothing.
     */
    private static final TextEdit deleteAction = new TextEdit() {

        @Override
        public int applyEdit(StringBuilder builder, int selStart, int selEnd,
                             String editText) {
            int selection;
            if (selStart < selEnd) {
                builder.delete(selStart, selEnd);
                selection = selStart;
            } else if (selEnd > 0) {
                builder.delete(selEnd - 1, selEnd);
                selection = selEnd - 1;
            } else {
                selection = -1;
            }
            return selection;
        }
    };

    private interface TextEdit {
        /**
         * Applies the edit to the string and returns the selection relative to
         * the string.
         */
        int applyEdit(StringBuilder builder, int selStart, int selEnd,
                      String text);
    }
}

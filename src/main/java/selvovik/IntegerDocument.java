package selvovik;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field content that takes digits only: an insert holding anything else is refused whole.
 */
public class IntegerDocument extends PlainDocument {

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        if (text != null && text.matches("[0-9]+")) {
            super.insertString(offset, text, attributes);
        }
    }
}

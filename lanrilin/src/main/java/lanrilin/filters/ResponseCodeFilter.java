/*
 * Swing document filter that uppercases typed or pasted text, and beeps without changing the
 * document when that text holds anything but ASCII letters, digits or a hyphen.
 */
package lanrilin.filters;

import java.awt.Toolkit;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Filter that capitalizes text and rejects
 * anything but letters, digits and "-".
 * 
 */
public class ResponseCodeFilter extends DocumentFilter {

	@Override
	public void insertString(FilterBypass fb, int offset,
	        String text, AttributeSet attr) throws BadLocationException {

		Pattern p = Pattern.compile("[^a-zA-Z0-9\\-]");
		
		// One bad character rejects the whole insert: pasting "ab-1" stores "AB-1", while "ab 1"
		// stores nothing.
		if (p.matcher(text).find()) {
			Toolkit.getDefaultToolkit().beep();	
		}
		else {		
			fb.insertString(offset, text.toUpperCase(), attr);
		}
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		
		Pattern p = Pattern.compile("[^a-zA-Z0-9\\-]");
		
		if (p.matcher(text).find()) {
			Toolkit.getDefaultToolkit().beep();	
		}
		else {
			fb.replace(offset, length, text.toUpperCase(), attrs);
		}
	}
}

// Stand-in for the maker's UI library (not available): text with <b>...</b> marks, made bold.
package com.lanrivia.common.ui.util;

import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;

public class StyledTextHolder {
	private static final String BOLD_START = "<b>";
	private static final String BOLD_END = "</b>";

	private final StringBuilder text = new StringBuilder();
	private final TextPresentation presentation = new TextPresentation();

	public StyledTextHolder(String markedText) {
		int index = 0;
		while (index < markedText.length()) {
			int start = markedText.indexOf(BOLD_START, index);
			int end = start < 0 ? -1 : markedText.indexOf(BOLD_END, start);
			if (end < 0) {
				text.append(markedText.substring(index));
				break;
			}
			text.append(markedText, index, start);
			String bold = markedText.substring(start + BOLD_START.length(), end);
			presentation.addStyleRange(new StyleRange(text.length(), bold.length(), null, null, SWT.BOLD));
			text.append(bold);
			index = end + BOLD_END.length();
		}
	}

	public String getText() {
		return text.toString();
	}

	public TextPresentation getPresentation() {
		return presentation;
	}
}
